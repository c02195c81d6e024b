package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.ExtensionDescriptorValidator25;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * This class takes an ANE file and validates the metadata.
 *
 */
public class ANEFile
{
    public static String DEFAULT_PLATFORM = "default";
    
    /**
     * Construct a new ANE file object
     * 
     * @param file The ANE file.
     * @throws DescriptorValidationException
     * @throws InvalidInputException
     * @throws IOException
     */
    public ANEFile(File file) throws DescriptorValidationException, InvalidInputException, IOException
    {
        m_file = file;
        
        // getZipFile rejects files that are not ZIPs or that lack catalog.xml, library.swf or
        // extension.xml, so descEntry below is not null.
        ZipFile zipFile = getZipFile(m_file);
        try {
            ZipEntry descEntry = zipFile.getEntry("META-INF/ANE/extension.xml");
            // The descriptor is parsed before the ZIP is closed. The label combines the canonical path
            // with the entry name.
            m_descriptor = new ExtensionDescriptor(zipFile.getInputStream(descEntry), true, file.getCanonicalPath() + " [" + descEntry.getName() + "]");
            // The ANE is treated as signed when it contains a signature file.
            m_isSigned = zipFile.getEntry("META-INF/signatures.xml") != null;
        } finally {
            zipFile.close();
        }
    }
    
    /**
     * Opens the given file and checks that it is a valid ANE file.
     * 
     * @param file The ANE file.
     * @return The zip file.
     * @throws InvalidInputException 
     */
    public static ZipFile getZipFile(File file) throws InvalidInputException, IOException
    {
        ZipFile zipFile;
        try
        {
            // Any failure to open the file is reported as InvalidInputException, and the cause is
            // dropped.
            zipFile = new ZipFile(file);
        }
        catch (Exception e)
        {
            throw new InvalidInputException(file.getCanonicalPath() + " is not a valid ANE file.");
        }
        
        if (zipFile.getEntry("catalog.xml") == null) {
            zipFile.close();
            throw new InvalidInputException(file.getCanonicalPath() + " doesn't contain a catalog.xml file");
        }
        if (zipFile.getEntry("library.swf") == null) {
            zipFile.close();
            throw new InvalidInputException(file.getCanonicalPath() + " doesn't contain a library.swf file");
        }
        if (zipFile.getEntry("META-INF/ANE/extension.xml") == null) {
            zipFile.close();
            throw new InvalidInputException(file.getCanonicalPath() + " doesn't contain a descriptor file: " + "META-INF/ANE/extension.xml");
        }
        
        return zipFile;
    }
    
    public ExtensionDescriptor getDescriptor() {
        return m_descriptor;
    }
    
    public boolean supportsPlatform(String targetPlatform, boolean isApplicationPackage, boolean isDeviceDeployment) {
        ExtensionDescriptor.Platform platform = m_descriptor.platforms().get(targetPlatform);
        // This returns true only when the descriptor lists the platform and its deployment model
        // matches a requested kind. Here && binds tighter than ||, so each flag pairs with its own
        // model.
        return platform != null && (isApplicationPackage && platform.deploymentModel.equals(ExtensionDescriptorValidator25.DEPLOYMENT_MODEL_APPLICATION) ||
                isDeviceDeployment && platform.deploymentModel.equals(ExtensionDescriptorValidator25.DEPLOYMENT_MODEL_DEVICE));
    }
    
    /**
     * Returns the file of the ANE.
     * @return
     */
    public File getFile()
    {
        return m_file;
    }

    /**
     * Get the id of this extension.
     * 
     * @return
     */
    public String id()
    {
        return m_descriptor.id();
    }

    public boolean isSigned() {
        return m_isSigned;
    }
    
    /**
     * An Iterator over the entries of the ANE file that belong to a platform, skipping the
     * mimetype and the signature file.
     *
     */
    public class ZipEntryIterator implements Iterator<ZipEntry>, Iterable<ZipEntry>
    {
        /**
         * iterator() returns this object, so the entries can be walked only once, and a second
         * for-each loop sees nothing. Each instance opens its own ZipFile over m_file.
         */
        public Iterator<ZipEntry> iterator() {
            return this;
        }

        public boolean hasNext() {
            return m_next != null;
        }

        public ZipEntry next() {
            if (m_next != null) {
                ZipEntry result = m_next;
                // This keeps one entry of look-ahead. m_next holds the next accepted entry, or
                // null when none remain.
                m_next = _next();
                return result;
            }
            throw new NoSuchElementException();
        }

        public void remove() {
            throw new UnsupportedOperationException();
        }
        public ZipFile getZipFile() {
            return m_zipFile;
        }

        private ZipEntry _next() {
            ZipEntry result = null;
            while (m_entries.hasMoreElements() && result == null) {
                // skip signatures.xml and mimetype
                ZipEntry entry = m_entries.nextElement();
                if (isValidEntry(entry.getName())) {
                    result = entry;
                }
            }
            return result;
        }

         /**
         * Returns true if this entry is not mimetype or signatures.xml.
         * Entries under META-INF/ANE are only accepted for the target platform or extension.xml;
         * for Android-ARM the native library and the res and libs folders are skipped.
         * 
         * @param name File name of the entry.
         * @return True if the zip entry is valid, false otherwise.
         */
        private boolean isValidEntry(String name)  {
            // Every entry except mimetype and signatures.xml is kept for "ALL". For "Android-ARM"
            // with native library "a.jar", "META-INF/ANE/Android-ARM/a.jar" and everything under
            // its res/ and libs/ folders are dropped. Other entries under META-INF/ANE are kept
            // only for extension.xml or the target platform's folder, and entries outside
            // META-INF/ANE are always kept.
            if (name.equals("mimetype") || name.equals("META-INF/signatures.xml")) {
                return false;
            } else if (m_platform.equals("ALL")) {
                return true;
            } else if (m_platform.equals("Android-ARM") && 
                       (name.equals("META-INF/ANE/" + m_platform + "/" + 
                        m_descriptor.platforms().get(m_platform).nativeLibrary) ||
                       name.startsWith("META-INF/ANE/" + m_platform + "/res/") ||
                       name.startsWith("META-INF/ANE/" + m_platform + "/libs/"))) {
                // skip the Android native library and its resources
                return false;
            } else if (name.startsWith("META-INF/ANE") && 
                       !name.startsWith("/" + m_platform + "/", "META-INF/ANE".length()) &&
                       !name.startsWith("/extension.xml", "META-INF/ANE".length())) {
                // Only accept the extension.xml or something for this platform
                return false;
            }
            return true;
        }

        private ZipEntryIterator(String targetPlatform) throws IOException {
            m_platform = targetPlatform;
            m_zipFile = new ZipFile(m_file);
            m_entries = m_zipFile.entries();
            // The look-ahead is primed here so hasNext() is correct before the first next() call.
            m_next = _next();
        }
        private String m_platform;
        private Enumeration<? extends ZipEntry> m_entries;
        private ZipEntry m_next = null;
        private ZipFile m_zipFile;
    }
    
    /**
     * Returns an iterator of ZipEntries for files that belong to the given platform.
     * The iterator allows for streaming of the files without having to extract them 
     * all (eg for signing).
     * @param targetPlatform
     * @return
     * @throws IOException
     */
    public ZipEntryIterator getFilesForPlatform(String targetPlatform) throws IOException {
        return new ZipEntryIterator(targetPlatform);
    }
    
    /**
     * Returns the native library for the given platform.
     * @param targetPlatform The platform for which to get the library.
     * @return
     */
    public String getNativeLibraryPath(String targetPlatform) throws ZipException, IOException {
        String libraryPath = m_descriptor.getNativeLibrary(targetPlatform);
        // This returns null when the descriptor has no native library for the platform. Otherwise
        // "x.so" becomes "META-INF/ANE/<platform>/x.so".
        return libraryPath != null ? getPlatformPath(targetPlatform) + "/" + libraryPath :  null;
    }
    
    /**
     * Returns the path to the library.swf for the given platform.
     * @param targetPlatform The platform for which to get the swf.
     * @return
     * @throws IOException
     */
    public String getExtensionSwfPath(String targetPlatform) throws ZipException, IOException {
        return getPlatformPath(targetPlatform) + "/library.swf";
    }

    /**
     * Returns the folder of the given platform inside the ANE.
     * @param targetPlatform
     * @return
     * @throws ZipException
     * @throws IOException
     */
    public String getPlatformPath(String targetPlatform) throws ZipException, IOException {
        // The path is built from the platform name alone and is not checked against the ZIP
        // contents.
        return "META-INF/ANE" + "/" + targetPlatform;
    }

    /**
     * Get the initializer class for this platform.
     * @param platform The platform for which to get the initializer.
     * @return The class name of the initializer.
     */
    public String getInitializer(String platform) throws ZipException, IOException {
        return m_descriptor.getInitializer(platform);
    }

    /**
     * Get the finalizer class for this platform.
     * @param platform The platform for which to get the finalizer.
     * @return The class name of the finalizer.
     */
    public String getFinalizer(String platform) throws ZipException, IOException {        
        return m_descriptor.getFinalizer(platform);
    }

    public int getMaxSWFVersion(String platform) throws IOException {
        // The result stays 10 when the platform's library.swf is not among the iterated entries.
        // For platform "ALL" the name looked for is "META-INF/ANE/ALL/library.swf".
        int swfVersion = 10;
        ZipEntryIterator entries = getFilesForPlatform(platform);
        ZipFile zipfile = entries.getZipFile();
        String cPlatformLibrarySWFName = getPlatformPath(platform) + "/library.swf";
        for (ZipEntry entry : entries) {
            String entryName = entry.getName();
            if (entryName.compareTo(cPlatformLibrarySWFName) == 0) {
                swfVersion = Utils.getSWFVersion(zipfile.getInputStream(entry));
            }
        }
        zipfile.close();
        return swfVersion;
    }
    
    private File m_file;
    private ExtensionDescriptor m_descriptor;
    private boolean m_isSigned;
}
