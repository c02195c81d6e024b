/*
 * Turns an intermediate or signed input package, or a native extension package, into a new
 * package. It walks the input ZIP entries in order and hands each one to add methods, some of them
 * abstract and implemented by a subclass. Each entry is checked for its name and position, and a
 * central directory reader is advanced in step so that copied files keep their stored permissions.
 * Initial content and icons are recognised only through m_applicationDescriptor, so they are
 * routed specially only once a descriptor is present. Paths added through the ZIP-entry copies and
 * addFile(File...) pass through checkPath, the File form only while validation is on.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.UCF;
import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

// An abstract output stream that knows the AIR package file structure and can produce an AIR package
// from an AIR intermediate file or ANE file.
// An AIR intermediate file contains, in this order:
//    a mimetype file
//    the META-INF/AIR/application.xml file
//    the META-INF/AIR/hash file
//    the application files
//
// Thus adding an AIR intermediate file is accomplished in this manner:
//    addDescriptorFromZipEntry()
//    addInitialContentFromZipEntry()
//    foreach(content)
//       addIconFromZipEntry() or addFileFromZipEntry()
//       
public abstract class ADTOutputStream extends UCFOutputStream {
    
    // An input stream over a single ZIP entry whose reset() reopens the entry, so that
    // the entry can be read again from the start.
    private class ZipEntryInputStream extends InputStream {
        
        
        /**
         * Opens a first stream on the entry at once; the ZipFile must stay open for as long as
         * this stream and any reset are in use.
         */
        public ZipEntryInputStream(ZipFile zip, ZipEntry entry) throws IOException
        {
            _zip = zip;
            _entry = entry;
            _in = zip.getInputStream(entry);
        }
        
        public int read() throws IOException {
            return _in.read();
        }

        public int read(byte buf[], int off, int len) throws IOException {
            return _in.read(buf, off, len);
        }
        
        public int read(byte buf[]) throws IOException {
            return _in.read(buf);
        }
        
        public int available() throws IOException {
            return _in.available();
        }

        public void close() throws IOException
        { 
            _in.close();
        }
        
        /**
         * Needs no mark, unlike InputStream.reset: the current stream is closed and a fresh one is
         * opened on the same entry, so reading restarts at the entry's first byte.
         */
        public void reset() throws IOException
        { 
            _in.close();
            _in = _zip.getInputStream(_entry);
        }
        
        
        /**
         * The live stream on the entry, replaced on each reset, while _zip and _entry are kept so
         * that it can be reopened.
         */
        private InputStream _in;
        private ZipFile     _zip;
        private ZipEntry    _entry;
        
        
    }
    
    // Produce an AIR package from an AIR intermediate (airi) or AIR input file. We verify the input
    // meets the expected spec (eg. mimetype is first, a application.xml file is there, etc.).
    public void addAIRFile(ZipFile inputFile, String expectedMimetype) 
            throws InvalidInputException, SDKDamagedException
    {
        // "ALL" keeps every platform-specific extension file, and a null exclusion set excludes
        // nothing.
        addAIRFile(inputFile, expectedMimetype, "ALL", null);
    }
    
    /**
     * The first three entries must be exactly mimetype, the descriptor and the hash, at indexes 0,
     * 1 and 2. Each of those names is accepted only at its own index, and any other name below
     * index 3 is rejected. targetPlatform filters extension files, and names in exclusionSet are
     * skipped unless they are the initial content or an icon.
     */
    protected void addAIRFile(ZipFile inputFile, String expectedMimetype, String targetPlatform, Set<String> exclusionSet) 
            throws InvalidInputException, SDKDamagedException
    {
        // The central directory is read alongside the entries to obtain the file permissions
        CentralDirectoryReader cdr = null;
        try {
            // Matches files inside an extension's per-platform folder, with group 1 as the
            // platform folder name. For example,
            // META-INF/AIR/extensions/ext1/META-INF/ANE/PlatformA/lib.so gives PlatformA.
            Pattern platformSpecificExtensionFile = Pattern.compile("META-INF/AIR/extensions/[^/]+/META-INF/ANE/([^/]+)/.+");
            cdr = new CentralDirectoryReader(inputFile);

            Enumeration<? extends ZipEntry> entries = inputFile.entries();
            // Any mimetype other than the intermediate one marks a finished package, which must
            // carry exactly one signature file.
            boolean expectSignature = !expectedMimetype.equals("application/vnd.adobe.air-application-intermediate-package+zip");
            boolean sawInitialContent = false; 
            Set<String> seenIconPaths = new HashSet<String>();
            // Declared outside the loop so that after it ends, index holds the number of entries
            // for the completeness checks.
            int index = 0;
            for (; entries.hasMoreElements(); ++index)
            {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                // Must be advanced for every entry, in the same order as the enumeration, before
                // getPermissions is called, so that the permissions belong to this entry.
                cdr.advanceHeader(name);
                InputStream is = new ZipEntryInputStream(inputFile, entry);
                String currentMimeType;
                if (name.equals("mimetype")) {
                    if (index != 0) {
                        throw new InvalidInputException("mimetype out of place");
                    }
                    // The mimetype is read here only to compare it; this loop never copies it.
                    currentMimeType = UCF.stringFromInputStream(is);
                    if (!currentMimeType.equals(expectedMimetype)) {
                        throw new InvalidInputException("wrong mimetype");
                    }
                } else if (name.equals("META-INF/AIR/application.xml")) {
                    if (index != 1) {
                        throw new InvalidInputException("application descriptor out of place");
                    }
                    // The descriptor goes to the subclass first, then the hash entry is added
                    // straight after it, so the output keeps the input's order. The input's own
                    // hash at index 2 is dropped.
                    addDescriptorFromZipEntry(entry, is);
                    addHashFile("META-INF/AIR/hash");
                } else if (name.equals("META-INF/AIR/hash")) {
                    // No-op since we rebuild this
                    if (index != 2) {
                        throw new InvalidInputException("hash file out of place");
                    }
                } else {
                    if (index < 3) {
                        throw new InvalidInputException("incorrect file order");
                    } else if (name.equals("META-INF/signatures.xml")) {
                        if (!expectSignature) {
                            throw new InvalidInputException("intermediate file contains a signature");
                        } else if (m_signatureEntry != null) {
                            throw new InvalidInputException("contains more than one signature file");
                        } 
                        // The signature is remembered, not copied; callers read it back through
                        // getSignatureEntry.
                        m_signatureEntry = entry;
                    } else {
                        // Initial content is tested before icons, so a file named as both goes
                        // through addInitialContentFromZipEntry.
                        if (m_applicationDescriptor != null && m_applicationDescriptor.initialContent().equals(name)) {
                            // the initial content may occur in the list of icons as well, so we check for this
                            // earlier on.
                            addInitialContentFromZipEntry(entry, is, cdr.getPermissions());
                            sawInitialContent = true;
                        } else if (m_applicationDescriptor != null && m_applicationDescriptor.icons().contains(name)) {
                            addIconFromZipEntry(entry, is, cdr.getPermissions());
                            seenIconPaths.add(name);                            
                        } else if (exclusionSet == null || !exclusionSet.contains(name)) {
                            // With ALL, every remaining file is copied. Otherwise a file in
                            // another platform's extension folder is dropped, and files outside
                            // such folders are always kept. For example, with target PlatformA,
                            // .../META-INF/ANE/PlatformA/x is kept and
                            // .../META-INF/ANE/PlatformB/x is dropped.
                            if (targetPlatform.equals("ALL")) {
                                addFileFromZipEntry(entry, is, cdr.getPermissions());
                            } else {
                                Matcher m = platformSpecificExtensionFile.matcher(name);
                                if (!m.matches() || m.group(1).equals(targetPlatform)) {
                                    addFileFromZipEntry(entry, is, cdr.getPermissions());
                                }
                            }
                        }
                    }
                }
                is.close();
            }
            
            // index now equals the entry count. An intermediate file needs at least its three
            // header entries; a signed one needs at least four, one of them the signature.
            if (!expectSignature && index < 3) {
                throw new InvalidInputException("not a complete airi file");
            } else if (expectSignature && (index < 4 || m_signatureEntry == null)) {
                throw new InvalidInputException("not a complete air(n) file");
            } 
            if (!sawInitialContent) {
                throw new InvalidInputException("initial content missing: " + m_applicationDescriptor.initialContent());
            }
            // Every icon the descriptor lists must have appeared among the entries and been routed
            // as an icon.
            Iterator<String> ii = m_applicationDescriptor.icons().iterator();
            while (ii.hasNext()) {
                String path = ii.next();
                if (!seenIconPaths.contains(path)) {
                    throw new InvalidInputException("icon missing: " + path);
                }
            }
        } catch (DescriptorValidationException e) {
            // Each failure is rewrapped with the input file name. An I/O error loses its message
            // and is reported only as malformed.
            throw new InvalidInputException("File " + inputFile.getName() + " has an invalid descriptor: " + e.getMessage());
        } catch (InvalidInputException e) {
            throw new InvalidInputException("File " + inputFile.getName() + " is malformed: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidInputException("File " + inputFile.getName() + " is malformed");
        } finally {
            // The central directory reader is closed whether or not the copy succeeded.
            try {
                if (cdr != null) {
                    cdr.close();
                }
            } catch (IOException ioe) {
                // Failures while closing the reader are ignored.
            }
        }
    }
    
    /**
     * The mimetype must be at index 0 and match the extension mimetype, and the extension
     * descriptor must be at index 1; both are copied with default permissions. Unlike addAIRFile,
     * other names are not tied to positions and no platform filtering takes place. inputSigned
     * says whether a signatures.xml entry is expected, and that entry is recorded, not copied.
     */
    public void addANEFile(ZipFile inputFile, boolean inputSigned) 
            throws InvalidInputException 
    {
        // The central directory is read alongside the entries to obtain the file permissions
        CentralDirectoryReader cdr = null;
        try {
            cdr = new CentralDirectoryReader(inputFile);

            Enumeration<? extends ZipEntry> entries = inputFile.entries();
            int index = 0;
            for (; entries.hasMoreElements(); ++index)
            {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                cdr.advanceHeader(name);
                InputStream is = new ZipEntryInputStream(inputFile, entry);
                String currentMimeType;
                if (name.equals("mimetype")) {
                    if (index != 0) {
                        throw new InvalidInputException("mimetype out of place");
                    }
                    String inputMimeType = "application/vnd.adobe.air-native-extension-package+zip";
                    currentMimeType = UCF.stringFromInputStream(is);
                    if (!currentMimeType.equals(inputMimeType)) {
                        throw new InvalidInputException("wrong mimetype");
                    }
                    // Reading the mimetype for the check consumed the stream, so it is reopened
                    // before the same bytes are copied.
                    is.reset();
                    addFileFromZipEntry(entry, is, DEFAULT_FILE_PERMISSONS);
                } else if (name.equals("META-INF/ANE/extension.xml")) {
                    if (index != 1) {
                        throw new InvalidInputException("extension descriptor out of place");
                    }
                    addFileFromZipEntry(entry, is, DEFAULT_FILE_PERMISSONS);
                } else if (name.equals("META-INF/signatures.xml")) {
                    if (!inputSigned) {
                        throw new InvalidInputException("intermediate file contains a signature");
                    } else if (m_signatureEntry != null) {
                        throw new InvalidInputException("contains more than one signature file");
                    } 
                    m_signatureEntry = entry;
                } else {
                    addFileFromZipEntry(entry, is, cdr.getPermissions());
                }
                is.close();
            }
            
            // Same counting as in addAIRFile: an unsigned extension needs at least three entries,
            // and a signed one at least four including the signature.
            if (!inputSigned && index < 3) {
                throw new InvalidInputException("not a complete ane file");
            } else if (inputSigned && (index < 4  || m_signatureEntry == null)) {
                throw new InvalidInputException("not a complete air file");
            } 
        } catch (DescriptorValidationException e) {
            throw new InvalidInputException("File " + inputFile.getName() + " has an invalid descriptor: " + e.getMessage());
        } catch (InvalidInputException e) {
            throw new InvalidInputException("File " + inputFile.getName() + " is malformed: " + e.getMessage());
        } catch (IOException e) {
            throw new InvalidInputException("File " + inputFile.getName() + " is malformed");
        } finally {
            try {
                if (cdr != null) {
                    cdr.close();
                }
            } catch (IOException ioe) {
                // Failures while closing the reader are ignored.
            }
        }
    }
    
    /**
     * The signatures.xml entry recorded while copying a signed input, or null if none was seen.
     */
    public ZipEntry getSignatureEntry() {
        return m_signatureEntry;
    }
    
    /**
     * Sets the descriptor used for icon and initial-content routing and for checkPath. When no
     * validation params are set yet, they are requested from the packager, so setPackager must
     * have been called first in that case.
     */
    public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean sign) throws IOException
    {
        m_applicationDescriptor = descriptor;
        if (m_validationParams == null) {
            setValidationParams(m_packager.getValidationParams(m_applicationDescriptor));
        }
        if (m_validate) {
            // These go into the static RESTRICTED_PATTERNS set, so they stay in force for every
            // instance and later call. They match case-insensitively as regular expressions, e.g.
            // filename and filename.exe.
            addRestrictedFileName(getApplicationDescriptor().filename() + ".exe");
            addRestrictedFileName(getApplicationDescriptor().filename());
        }
    }
    
    /**
     * Called by addAIRFile right after the descriptor, in place of the input's own hash entry.
     */
    public abstract void addHashFile(String name) throws IOException;
    // methods to copy ZipEntries directly into the ZIP.
    public abstract void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException;
    
    public abstract void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException;
    
    public abstract void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException;

    // add a file, and grab permissions, timestamp etc from the source zip entry
    public void addFileFromZipEntry(ZipEntry entry, ZipFile file, String path) throws IOException {
        // Uses DEFAULT_FILE_PERMISSONS for the copied file.
        addFileFromZipEntry(entry, file, path, DEFAULT_FILE_PERMISSONS);
    }
    
    // add a file, with specific permission, and get timestamp from the source zip entry
    public void addFileFromZipEntry(ZipEntry entry, ZipFile file, String path, long permission) throws IOException {
        // path is the output name, which may differ from the entry's own name; the entry is read
        // afresh from the ZipFile.
        checkPath(path);
        addFileFromStream(path, file.getInputStream(entry), entry.getSize(), permission, entry.getTime(), true);
    }
    
    public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
        // ZIP-entry copies run checkPath whatever m_validate is.
        checkPath(entry.getName());
        addFileFromStream(entry.getName(), data, entry.getSize(), permissions, entry.getTime(), true);
    }
    
    protected void addFileFromStream(String path, InputStream data, 
            long permissions, boolean addToSignature) throws IOException
    {
        // Size comes from data.available(), and the timestamp is the current time.
        addFileFromStream(path, data, data.available(), permissions, new Date().getTime(), addToSignature);
    }
    
    protected void addFileFromStream(String path, InputStream data, long size, 
                                        long permissions, long time, boolean addToSignature) throws IOException
    {
        UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(time));
        record.path = path;
        // A permission of 0 is replaced by DEFAULT_FILE_PERMISSONS, so no file is written without
        // permission bits.
        record.permissions = (permissions != 0 ? permissions : DEFAULT_FILE_PERMISSONS);
        addFile(record, data, addToSignature, true);
    }
    
    @Override
    public void addFile(File file, String path, boolean addToSignature)
            throws IOException
    {
        // Files from disk are path-checked only while validation is on, unlike the ZIP-entry
        // copies.
        if (m_validate) {
            checkPath(path);
        }
        super.addFile(file, path, addToSignature);
    }
    
    /**
     * First, a path equal to a special icon name ignoring case must match it exactly and must be
     * the descriptor's icon of that size. For example, icon.png is rejected for its case, and
     * Icon.png is rejected unless getIcon(57) returns Icon.png. Second, the whole path must match
     * no restricted pattern, so dir/Info.plist is not caught by the Info.plist pattern.
     */
    protected void checkPath(String path) throws InvalidInputException {
        for (String restrictedPath : SPECIAL_ICON_SIZES.keySet()) {
            if (restrictedPath.compareToIgnoreCase(path) == 0) {
                int size = SPECIAL_ICON_SIZES.get(restrictedPath);
                if (restrictedPath.compareTo(path) != 0) {
                    // same name as a special icon, but with different case
                    throw new InvalidInputException("The path " + path + " is restricted. If you were trying to package " +
                            restrictedPath + " you should correct the case.");
                } else if (!path.equals(this.getApplicationDescriptor().getIcon(size))) {
                    throw new InvalidInputException("The file with the path " + path + " cannot be packaged unless the " +
                            "descriptor field application.icon.image" + size + "x" + size + " is set to " + path);
                }
            }
        }

        for (Pattern p : RESTRICTED_PATTERNS) {
            if (p.matcher(path).matches()) {
                throw new InvalidInputException("The path " + path + " is restricted. Choose another name for this file.");
            }
        }
    }
    
    public ApplicationDescriptor getApplicationDescriptor() {
        return m_applicationDescriptor;
    }
    
    public void setListener(Listener listener) {
        m_listener = listener;
    }
    
    public void setValidationParams(ApplicationDescriptor.ValidationParams validationParams) {
        m_validationParams = validationParams;
    }
    
    public void setPackager(ApplicationPackager packager) {
        m_packager = packager;
    }

    /**
     * Names are compiled as regular expressions, not literals, so characters such as . and * keep
     * their pattern meaning.
     */
    private static void addRestrictedFileName(String filename) {
        RESTRICTED_PATTERNS.add(Pattern.compile(filename, Pattern.CASE_INSENSITIVE));
    }
    
    /**
     * Shared by every instance; it starts with the fixed names below and grows through
     * addApplicationDescriptor.
     */
    static private Set<Pattern> RESTRICTED_PATTERNS = new HashSet<Pattern>();
    static {
        // Entries are regexes. DocumentIcon\d*\.icns covers both DocumentIcon.icns and
        // DocumentIcon12.icns, and the .lproj pattern covers a single folder level, since [^/]*
        // stops at a slash.
        String[] restrictedFileNames = new String[] {
                "setup.msi",
                "setup.reg",
                "Adobe AIR",
                "Icon.icns",
                "DocumentIcon\\d*\\.icns", 
                "CodeResources", "_CodeSignature", "_Codesignature/.*", 
                "Info.plist",
                "ResourceRules.plist",
                "MainWindow.nib",
                "[^/]*\\.lproj/InfoPlist.strings"  };
        for (String fileName : restrictedFileNames) {
            addRestrictedFileName(fileName);
        }
    }
    
    protected static final String ICON_PNG = "Icon.png"; 
    protected static final String ICON_2X_PNG = "Icon@2x.png"; 
    protected static final String ICON_SMALL_PNG = "Icon-Small.png"; 
    protected static final String ICON_SMALL_50 = "Icon-Small-50.png"; 
    protected static final String ICON_LARGE_PNG = "Icon-Large.png"; 
    protected static final String ICON_2X_LARGE_PNG = "Icon@2x-Large.png"; 
    protected static final String ITUNES_ARTWORK = "iTunesArtwork"; 
    
    protected static final Map<String, Integer> SPECIAL_ICON_SIZES;
    
    static {
        Map<String, Integer> tempMap = new HashMap<String, Integer>();
        tempMap.put(ICON_PNG, 57);
        tempMap.put(ICON_2X_PNG, 114);
        tempMap.put(ICON_SMALL_PNG, 29);
        tempMap.put(ICON_SMALL_50, 48);
        tempMap.put(ICON_LARGE_PNG, 72);
        tempMap.put(ICON_2X_LARGE_PNG, 144);
        tempMap.put(ITUNES_ARTWORK, 512);
        SPECIAL_ICON_SIZES = Collections.unmodifiableMap(tempMap);
    }
    
    /**
     * When false, addApplicationDescriptor adds no restricted names and addFile(File...) skips
     * checkPath; ZIP-entry copies are checked either way.
     */
    protected void setValidate(boolean b) {
        m_validate = b;
    }

    /**
     * Null until it is set directly or fetched from the packager in addApplicationDescriptor.
     */
    protected ApplicationDescriptor.ValidationParams m_validationParams = null;
    protected ApplicationPackager m_packager;
    protected boolean m_validate = true;
    protected Listener m_listener;
    protected ApplicationDescriptor m_applicationDescriptor;
    /**
     * Set by the first signatures.xml entry seen; any later one on the same stream is rejected as
     * a second signature.
     */
    private ZipEntry m_signatureEntry = null;
}
