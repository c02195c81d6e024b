/*
 * Exercises ApplicationDescriptor in two stages. Construction parses the file and reports
 * structural or value problems as codes in a DescriptorValidationException. validate(params,
 * files) then checks the descriptor against the packaged files and the target's rules.
 * descriptor() wraps a body in a namespaced application element with a fixed id and filename, and
 * files() writes path and byte pairs under src/ and maps each path to its file. constructionErrors
 * and validationErrors return the codes of the expected failure and fail the test when nothing is
 * thrown; most tests compare exact code lists, so the count and order of messages matter.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ApplicationDescriptorTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static final String NS = "http://ns.adobe.com/air/application/";

    /**
     * A minimum namespace of 2.0 and mobileDevice as the required profile; the other three values
     * are passed as they stand.
     */
    static final ApplicationDescriptor.ValidationParams MOBILE = new ApplicationDescriptor.ValidationParams(
        NS + "2.0", NS + "3.0", new String[] { "mobileDevice" }, false, true);

    /**
     * A descriptor in the given namespace; body goes inside the application element.
     */
    static String descriptor(String version, String body)
    {
        // id and filename come first, so the body may add any other element. The version string is
        // appended to NS to form the namespace.
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<application xmlns=\"" + NS + version + "\">\n"
            + "<id>com.example.app</id><filename>Example</filename>\n" + body + "</application>";
    }

    /**
     * The smallest body the tests construct without errors under 3.3 and 3.0: a versionNumber, the
     * initial content and one profile.
     */
    static final String MINIMAL = "<versionNumber>1.0</versionNumber>"
        + "<initialWindow><content>app.swf</content></initialWindow>"
        + "<supportedProfiles>mobileDevice</supportedProfiles>";

    ApplicationDescriptor read(String xml) throws Exception
    {
        return new ApplicationDescriptor(TestSupport.write(tmp.newFile(), xml));
    }

    /**
     * Takes alternating path and byte-array arguments. Each file is written under src/ in the
     * temporary folder and keyed by its package path, and the TreeMap orders the keys. An odd
     * argument count throws ArrayIndexOutOfBoundsException, and a value that is not a byte[]
     * throws ClassCastException.
     */
    SortedMap<String, File> files(Object... pathsAndBytes) throws Exception
    {
        SortedMap<String, File> files = new TreeMap<String, File>();
        for (int i = 0; i < pathsAndBytes.length; i += 2) {
            String path = (String) pathsAndBytes[i];
            files.put(path, TestSupport.write(new File(tmp.getRoot(), "src/" + path), (byte[]) pathsAndBytes[i + 1]));
        }
        return files;
    }

    static List<Integer> codes(DescriptorValidationException e)
    {
        List<Integer> codes = new ArrayList<Integer>();
        for (Message message : e.getMessages()) {
            codes.add(message.code);
        }
        return codes;
    }

    /**
     * Returns the codes from the failed construction. If construction succeeds, fail throws, so
     * the trailing return is never reached.
     */
    List<Integer> constructionErrors(String xml) throws Exception
    {
        try {
            read(xml);
        } catch (DescriptorValidationException e) {
            return codes(e);
        }
        fail("accepted: " + xml);
        return null;
    }

    /**
     * Construction and validation share one try block, so the returned codes may come from either
     * stage.
     */
    List<Integer> validationErrors(ApplicationDescriptor.ValidationParams params, String xml,
        SortedMap<String, File> files) throws Exception
    {
        try {
            read(xml).validate(params, files);
        } catch (DescriptorValidationException e) {
            return codes(e);
        }
        fail("accepted: " + xml);
        return null;
    }

    @Test
    public void aFullDescriptorValidatesAndServesItsValues() throws Exception
    {
        // Touches most optional elements: a localized name, a label, 3.x window options, two
        // profiles, languages, app and file-type icons, iOS InfoAdditions and Entitlements,
        // Android colour depth and manifest, and one extension.
        String xml = descriptor("3.3", "<name>Plain<text xml:lang=\"fr\">Exemple</text></name>"
            + "<versionNumber>1.2.3</versionNumber><versionLabel>beta</versionLabel>"
            + "<initialWindow><content>bin/app.swf</content>"
            + "<aspectRatio>any</aspectRatio><renderMode>direct</renderMode>"
            + "<depthAndStencil>true</depthAndStencil></initialWindow>"
            + "<supportedProfiles>mobileDevice desktop</supportedProfiles>"
            + "<supportedLanguages>en de zh</supportedLanguages>"
            + "<icon><image57x57>icons/57.png</image57x57><image512x512>icons/512.png</image512x512></icon>"
            + "<fileTypes><fileType><name>doc</name><extension>exd</extension>"
            + "<icon><image29x29>icons/doc.png</image29x29></icon></fileType></fileTypes>"
            + "<iPhone><InfoAdditions><![CDATA[<key>UIDeviceFamily</key><array><string>1</string></array>]]>"
            + "</InfoAdditions><Entitlements><![CDATA[<key>aps-environment</key><string>development</string>]]>"
            + "</Entitlements><requestedDisplayResolution>high</requestedDisplayResolution></iPhone>"
            + "<android><colorDepth>32bit</colorDepth><manifestAdditions><![CDATA[<manifest>"
            + "<uses-permission android:name=\"android.permission.INTERNET\""
            + " xmlns:android=\"http://schemas.android.com/apk/res/android\"/></manifest>]]></manifestAdditions></android>"
            + "<extensions><extensionID>com.example.ext</extensionID></extensions>");
        ApplicationDescriptor ad = read(xml);
        // Every referenced file is supplied, each PNG with the size its element names and the SWF
        // at version 16, so validate must throw nothing.
        ad.validate(MOBILE, files("bin/app.swf", TestSupport.swf(16), "icons/57.png", TestSupport.png(57, 57),
            "icons/512.png", TestSupport.png(512, 512), "icons/doc.png", TestSupport.png(29, 29)));

        assertEquals("com.example.app", ad.id());
        assertEquals("Example", ad.filename());
        // name() gives the text outside the text children, while localizedNames maps each xml:lang
        // to its text.
        assertEquals("Plain", ad.name());
        assertEquals(Collections.singletonMap("fr", "Exemple"), ad.localizedNames());
        assertEquals("1.2.3", ad.versionNumber());
        assertEquals("beta", ad.versionLabel());
        assertEquals("bin/app.swf", ad.initialContent());
        assertEquals("any", ad.aspectRatio());
        assertEquals("direct", ad.renderMode());
        assertEquals(Boolean.TRUE, ad.depthAndStencil());
        assertEquals(Arrays.asList("en", "de", "zh"), ad.supportedLanguages());
        assertEquals("icons/57.png", ad.getIcon(57));
        // getIcon(57) finds the image57x57 entry; there is no 72x72 entry, so getIcon(72) gives
        // null.
        assertNull(ad.getIcon(72));
        // appIcons counts only the application's own two icons, while icons() also includes the
        // file type's icon.
        assertEquals(2, ad.appIcons().size());
        assertTrue(ad.icons().containsAll(Arrays.asList("icons/57.png", "icons/512.png", "icons/doc.png")));
        assertEquals(512, ad.getIconDimension("icons/512.png").width);
        assertTrue(ad.iosInfoAdditions().startsWith("<key>UIDeviceFamily</key>"));
        assertTrue(ad.iosEntitlements().contains("aps-environment"));
        assertEquals("high", ad.iosDisplayTagVal());
        assertTrue(ad.useAndroid32bitColorDepth());
        assertTrue(ad.androidManifestInfo().contains("android.permission.INTERNET"));
        assertEquals(Collections.singleton("com.example.ext"), ad.getRequiredExtensions());
        // Read after validate, maxSWFVersion matches the version 16 SWF that was supplied.
        assertEquals(16, ad.maxSWFVersion());
        assertTrue(new String(ad.getBytes(), "UTF-8").contains("<versionLabel>beta</versionLabel>"));
    }

    @Test
    public void unparsableOrUnknownDescriptorsFailAtConstruction() throws Exception
    {
        // Each of these stops at one code: an unknown namespace version gives 102, no namespace
        // gives 101, and a document cut off before its end tag gives 100.
        assertEquals(Arrays.asList(102), constructionErrors(descriptor("9.9", MINIMAL)));
        assertEquals(Arrays.asList(101), constructionErrors("<application><id>a</id></application>"));
        assertEquals(Arrays.asList(100), constructionErrors("<application xmlns=\"" + NS + "3.3\">"));
        // no external entity is read
        File secret = TestSupport.write(tmp.newFile(), "secret");
        // Entity x points at a temporary file and stands in versionNumber; the expected result is
        // the parse failure 100, not a version holding the file's text.
        assertEquals(Arrays.asList(100), constructionErrors(descriptor("3.3", MINIMAL.replace("1.0", "&x;"))
            .replace("<application ", "<!DOCTYPE application [<!ENTITY x SYSTEM \"" + secret.toURI() + "\">]>\n<application ")));
    }

    @Test
    public void structuralProblemsAreAllReported() throws Exception
    {
        // No id, a second versionNumber, an unknown colour element and a name text without
        // xml:lang; one exception carries all four codes.
        String xml = "<application xmlns=\"" + NS + "3.3\"><filename>Example</filename>"
            + MINIMAL + "<versionNumber>2</versionNumber><colour>red</colour>"
            + "<name><text>no language</text></name></application>";
        assertEquals(Arrays.asList(109, 103, 104, 104), constructionErrors(xml));
        // an element of a later namespace is unexpected in an earlier one
        assertEquals(Arrays.asList(103), constructionErrors(descriptor("3.1", MINIMAL
            .replace("</initialWindow>", "<depthAndStencil>true</depthAndStencil></initialWindow>"))));
    }

    @Test
    public void invalidValuesAreReported() throws Exception
    {
        // Four bad values, each giving 105: a four-part version number, content that climbs out
        // with ../, the language xx, and InfoAdditions that are not well-formed XML.
        assertEquals(Arrays.asList(105, 105, 105, 105), constructionErrors(descriptor("3.3",
            MINIMAL.replace("1.0", "1.0.0.0").replace("app.swf", "../app.swf")
                + "<supportedLanguages>en xx</supportedLanguages>"
                + "<iPhone><InfoAdditions>&lt;key&gt;unclosed</InfoAdditions></iPhone>")));
        // aspectRatio under 3.1 gives the value code 105, not the 103 that depthAndStencil gives.
        assertEquals(Arrays.asList(105), constructionErrors(descriptor("3.1", MINIMAL
            .replace("</initialWindow>", "<aspectRatio>any</aspectRatio></initialWindow>"))));
    }

    @Test
    public void installAndWindowElementsAreAcceptedAndWindowSizesChecked() throws Exception
    {
        // A 1.5.3 descriptor uses version instead of versionNumber and has no supportedProfiles;
        // all the desktop window and install elements are accepted.
        read(descriptor("1.5.3", "<version>1.0</version><initialWindow><content>app.swf</content>"
            + "<minimizable>true</minimizable><maximizable>false</maximizable><resizable>true</resizable>"
            + "<x>10</x><y>20</y><minSize>100 200</minSize><maxSize>800 600</maxSize></initialWindow>"
            + "<installFolder>Example</installFolder><programMenuFolder>Example</programMenuFolder>"
            + "<customUpdateUI>true</customUpdateUI><publisherID>ABC123</publisherID>"));
        // A minSize width of 900 above the maxSize width of 800 gives 107, even though the
        // heights, 200 and 600, are in order.
        assertEquals(Arrays.asList(107), constructionErrors(descriptor("3.3", MINIMAL.replace("</initialWindow>",
            "<minSize>900 200</minSize><maxSize>800 600</maxSize></initialWindow>"))));
    }

    @Test
    public void rootContentMustBeAPackagedSWFTheNamespaceAllows() throws Exception
    {
        // No packaged files gives 302, and an app.swf that is not a SWF gives 304. A version 14
        // SWF under the 3.0 namespace gives 305, while version 16 passes under 3.3 in the first
        // test.
        assertEquals(Arrays.asList(302), validationErrors(MOBILE, descriptor("3.3", MINIMAL), files()));
        assertEquals(Arrays.asList(304), validationErrors(MOBILE, descriptor("3.3", MINIMAL),
            files("app.swf", "<html/>".getBytes())));
        assertEquals(Arrays.asList(305), validationErrors(MOBILE, descriptor("3.0", MINIMAL),
            files("app.swf", TestSupport.swf(14))));
    }

    @Test
    public void iconsMustBePackagedPNGsOfTheirSize() throws Exception
    {
        String xml = descriptor("3.3", MINIMAL + "<icon><image29x29>a.png</image29x29>"
            + "<image72x72>b.png</image72x72><image114x114>c.png</image114x114></icon>");
        // a.png is 57x57 under image29x29, b.png is a GIF header, and c.png is missing from the
        // files map; each problem adds one code.
        assertEquals(Arrays.asList(201, 202, 303), validationErrors(MOBILE, xml, files("app.swf",
            TestSupport.swf(16), "a.png", TestSupport.png(57, 57), "b.png", "GIF89a".getBytes())));
    }

    @Test
    public void theNamespaceMustReachTheMinimum() throws Exception
    {
        String xml = descriptor("2.0", "<version>1</version><initialWindow><content>app.swf</content>"
            + "</initialWindow><supportedProfiles>mobileDevice</supportedProfiles>");
        ApplicationDescriptor.ValidationParams params = new ApplicationDescriptor.ValidationParams(NS + "2.5",
            NS + "3.0", new String[0], false, true);
        // A 2.0 descriptor held against a minimum of 2.5 gives 307.
        assertEquals(Arrays.asList(307), validationErrors(params, xml, files("app.swf", TestSupport.swf(10))));
    }

    @Test
    public void oneRequiredProfileMustBeSupported() throws Exception
    {
        // Neither desktop nor extendedDesktop is mobileDevice, the profile MOBILE requires, so
        // validation gives 306.
        String xml = descriptor("3.3", MINIMAL.replace(">mobileDevice<", ">desktop extendedDesktop<"));
        assertEquals(Arrays.asList(306), validationErrors(MOBILE, xml, files("app.swf", TestSupport.swf(16))));
        // before 2.0 a descriptor counts as desktop only
        String old = descriptor("1.5.3", "<version>1</version><initialWindow><content>app.swf</content>"
            + "</initialWindow>");
        // With the fourth parameter true, a 1.5.3 descriptor without supportedProfiles is still
        // checked against mobileDevice and gives 306.
        assertEquals(Arrays.asList(306), validationErrors(new ApplicationDescriptor.ValidationParams(NS + "1.0",
            NS + "3.0", new String[] { "mobileDevice" }, true, true), old, files("app.swf", TestSupport.swf(10))));
    }

    @Test
    public void oldVersionsAreNormalisedToNumbers() throws Exception
    {
        // The free-form 1.x version becomes the label unchanged. versionNumber keeps 1 and 20,
        // turns 1500 into 999 and drops the rest, giving 1.20.999.
        String body = "<version>v1.20-1500 beta 7</version><initialWindow><content>app.swf</content></initialWindow>";
        ApplicationDescriptor ad = read(descriptor("2.0", body));
        assertEquals("1.20.999", ad.versionNumber());
        assertEquals("v1.20-1500 beta 7", ad.versionLabel());
        // Under the 1.0 namespace a version without digits, beta, gives versionNumber 1.
        assertEquals("1", read(descriptor("1.0", body.replace("v1.20-1500 beta 7", "beta"))).versionNumber());
        // Without an android element the 32-bit colour depth is off.
        assertFalse(ad.useAndroid32bitColorDepth());
    }

    @Test
    public void withoutValidationValuesAreStillRead() throws Exception
    {
        String xml = descriptor("3.3", MINIMAL.replace("1.0", "1.0.0.0") + "<colour>red</colour>");
        // The second argument false lets a descriptor with a four-part version and an unknown
        // element construct, and its values are still served.
        ApplicationDescriptor ad = new ApplicationDescriptor(TestSupport.write(tmp.newFile(), xml), false);
        assertEquals("com.example.app", ad.id());
        assertEquals("app.swf", ad.initialContent());
    }
}
