/*
 * Checks which package paths ADTOutputStream.checkPath accepts, given a 3.3 descriptor that
 * declares Icon.png and icons/72.png as icons. The nested Stream overrides the four add methods
 * with empty bodies, so only checkPath is exercised. refused expects an InvalidInputException for
 * each path it is given.
 */
package com.adobe.air;

import static org.junit.Assert.fail;

import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ADTOutputStreamTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    static class Stream extends ADTOutputStream
    {
        public void addHashFile(String name) {}
        public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) {}
        public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) {}
        public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) {}
    }

    /**
     * Passes only when checkPath throws InvalidInputException. Any other exception propagates and
     * fails the test, and a normal return reaches fail with the path in its message.
     */
    static void refused(ADTOutputStream stream, String path)
    {
        try {
            stream.checkPath(path);
            fail(path + " accepted");
        } catch (InvalidInputException e) {
            // expected
        }
    }

    @Test
    public void restrictedAndSpecialIconPathsAreRefused() throws Exception
    {
        ADTOutputStream stream = new Stream();
        // The descriptor goes into the field before any path is checked; it names Icon.png as the
        // 57x57 icon, and that exact name is then accepted.
        stream.m_applicationDescriptor = new ApplicationDescriptor(TestSupport.write(tmp.newFile(),
            ApplicationDescriptorTest.descriptor("3.3", ApplicationDescriptorTest.MINIMAL
                + "<icon><image57x57>Icon.png</image57x57><image72x72>icons/72.png</image72x72></icon>")));

        stream.checkPath("Icon.png");
        stream.checkPath("assets/setup.msi");
        stream.checkPath("de.lproj/Localizable.strings");
        // Names that differ from the accepted ones only in case are refused too, as are several
        // root-level names, a file under _CodeSignature, and InfoPlist.strings in an .lproj
        // folder, while Localizable.strings in de.lproj passed above.
        refused(stream, "icon.png");
        refused(stream, "Icon-Large.png");
        refused(stream, "iTunesArtwork");
        refused(stream, "Setup.MSI");
        refused(stream, "Info.plist");
        refused(stream, "DocumentIcon12.icns");
        refused(stream, "_CodeSignature/CodeResources");
        refused(stream, "fr.lproj/InfoPlist.strings");
    }
}
