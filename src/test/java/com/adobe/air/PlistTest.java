/*
 * Tests that a property list's root dictionary accepts XML fragments, which replace existing keys
 * in place and append new ones, and that the result writes to disk and reads back unchanged.
 * Fragments that are cut short, lack a key or a value, or use an unknown element must fail with a
 * "Malformed property list" IOException.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class PlistTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void fragmentMergeReplacesAndAddsKeysAndSurvivesAWriteAndRead() throws Exception
    {
        Plist plist = new Plist();
        Plist.DictionaryNode root = plist.getRootDictionary();
        root.putString("CFBundleName", "Old");
        root.putBoolean("UIStatusBarHidden", false);
        // The escaped text in the first value must come back decoded, and the nested array and
        // dict must become nodes that answer support queries.
        root.addDictionaryFragment("<key>CFBundleName</key><string>R&amp;D &lt;1&gt;</string>"
            + " <key>UIDeviceFamily</key><array><string>1</string><string>2</string></array>"
            + " <key>UIRequiredDeviceCapabilities</key><dict><key>gps</key><true/></dict>"
            + " <key>Count</key><integer>3</integer>");

        assertEquals("R&D <1>", ((Plist.StringNode) root.getNode("CFBundleName")).getValue());
        assertTrue(root.getNode("UIDeviceFamily").indicatesSupportFor("2"));
        assertFalse(root.getNode("UIDeviceFamily").indicatesSupportFor("3"));
        Plist.PlistNode capabilities = root.getNode("UIRequiredDeviceCapabilities");
        // setSupport adds a capability beside the parsed gps entry, and both must then report
        // support.
        capabilities.setSupport("armv7");
        assertTrue(capabilities.indicatesSupportFor("gps") && capabilities.indicatesSupportFor("armv7"));

        String xml = plist.getXMLString();
        Plist read = Plist.newFromFile(TestSupport.write(tmp.newFile("Info.plist"), xml));
        // The XML read back from the file must match exactly, so writing and reading keep the
        // keys, their order and the escaping.
        assertEquals(xml, read.getXMLString());
        // The replaced key keeps its place and new keys follow the existing ones, so
        // UIStatusBarHidden comes before the appended UIDeviceFamily.
        assertTrue(xml.indexOf("<key>UIStatusBarHidden</key>") < xml.indexOf("<key>UIDeviceFamily</key>"));
    }

    @Test
    public void malformedFragmentsAreRefused()
    {
        // In order: a value left open, a key with no value, a value with no key, and an element
        // outside the plist types.
        for (String fragment : new String[] { "<key>a</key><string>b", "<key>a</key>", "<string>b</string>",
                                              "<key>a</key><unknown/>" }) {
            try {
                new Plist().getRootDictionary().addDictionaryFragment(fragment);
                fail("accepted " + fragment);
            } catch (IOException e) {
                assertTrue(e.getMessage().startsWith("Malformed property list"));
            }
        }
    }
}
