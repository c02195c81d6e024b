/*
 * Tests helpers in Utils: adding an output file extension, numeric version comparison, zip
 * extraction that refuses entries outside the target folder, reading a stream to its end, and
 * mimetype lookup that must leave no file handle open. The zip and airi inputs are written into a
 * per-test temporary folder.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.SequenceInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UtilsTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void outputNamesGetTheExtensionOnlyWhenTheyHaveNone()
    {
        // The extension is added only when the name has none. A name that only starts with a dot,
        // like ".hidden", still counts as having none, and a folder prefix is kept as the parent.
        assertEquals("app.ipa", Utils.getFileWithExtension("app", ".ipa").getName());
        assertEquals("app.v2", Utils.getFileWithExtension("app.v2", ".ipa").getName());
        assertEquals(".hidden.ipa", Utils.getFileWithExtension(".hidden", ".ipa").getName());
        assertEquals("out", Utils.getFileWithExtension("out/app", ".apk").getParent());
    }

    @Test
    public void versionsCompareByNumberPart()
    {
        // Parts compare as numbers, and missing parts count as zero, so "1.0" equals "1" and
        // "1.10" beats "1.9", where a string comparison would say otherwise.
        assertEquals(0, Utils.compareVersionStrings("1.0", "1"));
        assertTrue(Utils.compareVersionStrings("1.10", "1.9") > 0);
        assertTrue(Utils.compareVersionStrings("3.3.0.3650", "3") > 0);
        assertTrue(Utils.compareVersionStrings("2.9", "3") < 0);
    }

    @Test
    public void zipExtractionMakesFoldersAndRefusesAnEntryOutsideTheTarget() throws Exception
    {
        File zip = tmp.newFile("evil.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        out.putNextEntry(new ZipEntry("lib/"));
        out.putNextEntry(new ZipEntry("lib/ok.txt"));
        out.write(1);
        out.putNextEntry(new ZipEntry("../escaped.txt"));
        out.write(2);
        out.close();

        File target = tmp.newFolder("target");
        try {
            // Entries are extracted in order, so "lib/" and "lib/ok.txt" are written before the
            // "../" entry makes extraction throw.
            Utils.extractZipFile(zip, target, null);
            fail("an entry outside the target was extracted");
        } catch (java.io.IOException e) {
            assertTrue(e.getMessage().contains("outside of the target directory"));
        }
        assertTrue(new File(target, "lib/ok.txt").exists());
        // The escaping entry must not reach the target's parent, which is the temporary root.
        assertFalse(new File(tmp.getRoot(), "escaped.txt").exists());
    }

    @Test
    public void readInReadsToTheEndOfTheStream() throws Exception
    {
        // SequenceInputStream serves at most one inner stream per read, so readIn passes only if
        // it keeps reading until end of stream instead of stopping after the first "ab".
        SequenceInputStream in = new SequenceInputStream(new ByteArrayInputStream("ab".getBytes("UTF-8")),
                                                         new ByteArrayInputStream("cd".getBytes("UTF-8")));
        assertEquals("abcd", new String(Utils.readIn(in), "UTF-8"));
    }

    @Test
    public void mimetypeLookupLeavesNoFileOpen() throws Exception
    {
        File airi = TestSupport.zip(tmp.newFile("app.airi"), "mimetype", "application/vnd.adobe.air-application-intermediate-package+zip");
        // The lookup on this airi must return null and, as the next check shows, close the zip
        // afterward; isOpen relies on /proc, so the check needs Linux.
        assertEquals(null, Utils.getMimetype(airi));
        assertFalse(TestSupport.isOpen(airi));
    }
}
