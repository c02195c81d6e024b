/*
 * Builds small ANE zips in a temporary folder and checks how ANEFile and ExtensionDescriptor read
 * them. ane() writes each named entry with content chosen from its name. extension() wraps
 * platform XML in a 3.3 extension descriptor, and names() flattens entry lists for comparison. The
 * tests cover the accessors and per-platform file lists, the refusal of a zip without catalog.xml,
 * the codes reported for inconsistent platform deployment, and the linker options in an iOS
 * platform descriptor.
 */
package com.adobe.air;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.adobe.air.ipa.IosExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ANEFileTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * iPhone-ARM declares a native library, an initializer and a finalizer, and Android-ARM
     * declares no finalizer. default has an empty applicationDeployment, so the test expects no
     * native library path for it.
     */
    static final String PLATFORMS = "<platform name=\"iPhone-ARM\"><applicationDeployment>"
        + "<nativeLibrary>libExt.a</nativeLibrary><initializer>ExtInit</initializer>"
        + "<finalizer>ExtFini</finalizer></applicationDeployment></platform>"
        + "<platform name=\"Android-ARM\"><applicationDeployment><nativeLibrary>ext.jar</nativeLibrary>"
        + "<initializer>com.example.Ext</initializer></applicationDeployment></platform>"
        + "<platform name=\"default\"><applicationDeployment/></platform>";

    static String extension(String platforms)
    {
        return "<extension xmlns=\"" + ExtensionDescriptor.NAMESPACE_3_3 + "\"><id>com.example.ext</id>"
            + "<versionNumber>1.0.0</versionNumber><platforms>" + platforms + "</platforms></extension>";
    }

    /**
     * The file name is always ext.ane, so this can run only once per test: TemporaryFolder.newFile
     * throws if the file already exists.
     */
    File ane(String... entries) throws Exception
    {
        File file = tmp.newFile("ext.ane");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file));
        for (String name : entries) {
            zip.putNextEntry(new ZipEntry(name));
            // Descriptors get the PLATFORMS extension, and SWFs get TestSupport.swf(14) when the
            // path contains iPhone, 13 otherwise. mimetype gets the ANE media type, and any other
            // entry gets its own name as content, so no entry is empty.
            if (name.endsWith("extension.xml")) {
                zip.write(extension(PLATFORMS).getBytes("UTF-8"));
            } else if (name.endsWith(".swf")) {
                zip.write(TestSupport.swf(name.contains("iPhone") ? 14 : 13));
            } else if (name.equals("mimetype")) {
                zip.write("application/vnd.adobe.air-native-extension-package+zip".getBytes("UTF-8"));
            } else {
                zip.write(name.getBytes("UTF-8"));
            }
            zip.closeEntry();
        }
        zip.close();
        return file;
    }

    static List<String> names(Iterable<ZipEntry> entries)
    {
        List<String> names = new ArrayList<String>();
        for (ZipEntry entry : entries) {
            names.add(entry.getName());
        }
        return names;
    }

    @Test
    public void anANEServesItsDescriptorAndThePlatformsFiles() throws Exception
    {
        // The zip also holds an Android-ARM res folder and a default platform; the expected lists
        // below show which entries each platform receives.
        ANEFile ane = new ANEFile(ane("mimetype", "META-INF/ANE/extension.xml", "catalog.xml", "library.swf",
            "META-INF/ANE/iPhone-ARM/library.swf", "META-INF/ANE/iPhone-ARM/libExt.a",
            "META-INF/ANE/Android-ARM/library.swf", "META-INF/ANE/Android-ARM/ext.jar",
            "META-INF/ANE/Android-ARM/res/values/strings.xml", "META-INF/ANE/default/library.swf"));

        assertEquals("com.example.ext", ane.id());
        assertFalse(ane.isSigned());
        // The expected list keeps the descriptor's order, so platforms() must keep insertion
        // order.
        assertEquals(Arrays.asList("iPhone-ARM", "Android-ARM", "default"),
            new ArrayList<String>(ane.getDescriptor().platforms().keySet()));
        // iPhone-ARM is supported with the arguments true, false but not with false, true, and
        // Windows-x86, which is not declared, is refused even with true, true.
        assertTrue(ane.supportsPlatform("iPhone-ARM", true, false));
        assertFalse(ane.supportsPlatform("iPhone-ARM", false, true));
        assertFalse(ane.supportsPlatform("Windows-x86", true, true));
        assertEquals("META-INF/ANE/iPhone-ARM/libExt.a", ane.getNativeLibraryPath("iPhone-ARM"));
        // default has an empty applicationDeployment and gives null; Android-ARM declares no
        // finalizer and also gives null.
        assertNull(ane.getNativeLibraryPath("default"));
        assertEquals("ExtFini", ane.getFinalizer("iPhone-ARM"));
        assertNull(ane.getFinalizer("Android-ARM"));
        assertEquals(3, ane.getDescriptor().applicationDeployedPlatforms().size());
        assertEquals(2, ane.getDescriptor().namespaceCompare(ExtensionDescriptor.NAMESPACE_3_1));

        // The shared entries come first in zip order, then the platform's own folder. mimetype is
        // left out for both platforms. Android-ARM also loses ext.jar and its res folder, while
        // iPhone-ARM keeps libExt.a.
        assertEquals(Arrays.asList("META-INF/ANE/extension.xml", "catalog.xml", "library.swf",
            "META-INF/ANE/iPhone-ARM/library.swf", "META-INF/ANE/iPhone-ARM/libExt.a"),
            names(ane.getFilesForPlatform("iPhone-ARM")));
        assertEquals(Arrays.asList("META-INF/ANE/extension.xml", "catalog.xml", "library.swf",
            "META-INF/ANE/Android-ARM/library.swf"), names(ane.getFilesForPlatform("Android-ARM")));
        // iPhone-ARM's library.swf was written with version 14, which becomes its maximum; default
        // has only version 13 SWFs.
        assertEquals(14, ane.getMaxSWFVersion("iPhone-ARM"));
        assertEquals(13, ane.getMaxSWFVersion("default"));
    }

    @Test
    public void aZipWithoutCatalogIsNoANE() throws Exception
    {
        try {
            // The zip holds a mimetype, the descriptor and a library but no catalog.xml; only the
            // end of the message is compared.
            new ANEFile(ane("mimetype", "META-INF/ANE/extension.xml", "library.swf"));
            fail();
        } catch (InvalidInputException e) {
            assertTrue(e.getMessage().endsWith("doesn't contain a catalog.xml file"));
        }
    }

    @Test
    public void platformsMustBeDeployedConsistently() throws Exception
    {
        // Three problems at once: iPhone-ARM appears twice, once with applicationDeployment and
        // once with deviceDeployment, and platform tv has no deployment element.
        String xml = extension("<platform name=\"iPhone-ARM\"><applicationDeployment>"
            + "<nativeLibrary>libExt.a</nativeLibrary></applicationDeployment></platform>"
            + "<platform name=\"iPhone-ARM\"><deviceDeployment/></platform><platform name=\"tv\"/>");
        try {
            new ExtensionDescriptor(new ByteArrayInputStream(xml.getBytes("UTF-8")), true, "extension.xml");
            fail();
        } catch (DescriptorValidationException e) {
            List<Integer> codes = new ArrayList<Integer>();
            for (Message message : e.getMessages()) {
                codes.add(message.code);
                assertEquals("extension.xml", message.file);
            }
            // All messages arrive in one exception in this order, and each carries the file name
            // given to the constructor.
            assertEquals(Arrays.asList(105, 113, 104), codes);
        }
    }

    @Test
    public void iosPlatformOptionsGiveLinkerOptions() throws Exception
    {
        // An iOS platform descriptor in the 3.1 namespace; each option element becomes one list
        // entry with its inner spaces kept.
        String xml = "<platform xmlns=\"" + ExtensionDescriptor.NAMESPACE_3_1 + "\"><linkerOptions>"
            + "<option>-ios_version_min 4.0</option><option>-framework Foo</option></linkerOptions></platform>";
        IosExtensionDescriptor desc = new IosExtensionDescriptor(new ByteArrayInputStream(xml.getBytes("UTF-8")),
            true, "platform.xml");
        assertEquals(Arrays.asList("-ios_version_min 4.0", "-framework Foo"), desc.linkerOptions());
        try {
            // The same XML under the 2.5 namespace is refused, with 102 as its first code.
            new IosExtensionDescriptor(new ByteArrayInputStream(xml.replace("3.1", "2.5").getBytes("UTF-8")),
                true, "platform.xml");
            fail();
        } catch (DescriptorValidationException e) {
            assertEquals(102, e.getMessages().get(0).code);
        }
    }
}
