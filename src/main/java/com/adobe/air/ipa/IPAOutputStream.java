/*
 * Writes an iOS application package: files go into a zip under Payload/<filename>.app/, and adding
 * the application descriptor also writes the generated Info.plist, ResourceRules.plist, the
 * CodeResources entry, the two nib files, a descriptor copy and per-language strings. Icons named
 * in the descriptor are copied again under fixed bundle icon names, and the root SWF is kept aside
 * as a file for the ahead-of-time compiler instead of being packaged, unless the interpreter is
 * used. The setters only record options in fields, so they must be called before
 * addApplicationDescriptor, whose Info.plist reads the debug, interpreter, remote-content and
 * SDK-version fields, and before finalizeSig, which compiles the executable. finalizeSig embeds
 * the provisioning profile, builds entitlements, lets the signer hash the collected resources,
 * then compiles, signs and adds the binary; close deletes the extracted temporary SWF.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ErrorCodes;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Message;
import com.adobe.air.Plist;
import com.adobe.air.SDK;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.mobile.DebuggingModes;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;
import com.adobe.png.PNGUtils;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCFOutputStream;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.ZipEntry;

/**
 * Package stream whose zip layout, signing hooks and added-file checks are specialised for iOS
 * bundles; the package configuration and build options live in the fields at the end of the class.
 */
public class IPAOutputStream extends ADTOutputStream
{
    // Directories and filenames
    protected static final String CODE_RESOURCES_LINK = "CodeResources";
    protected static final String MAIN_WINDOW_NIB = "MainWindow.nib";
    protected static final String MAIN_WINDOW_IPAD_NIB = "MainWindow-iPad.nib";
    protected static final String RESOURCE_RULES_PLIST = "ResourceRules.plist";
    protected static final String EMBEDDED_PROVISIONING_PROFILE = "embedded.mobileprovision";
    protected static final String INFO_PLIST = "Info.plist";

    // Specific to code signing
    protected static final String SIGNATURES_PATH = "_CodeSignature/CodeResources";

    // More special paths
    protected static final String IOS_SDK_FOLDER_NAME = "lib/aot";

    protected static final String APP_CONTENT_PATH = "appContent/";
    protected static final String SDK_SETTINGS_PLIST = "SDKSettings.plist";
    protected static final String VERSION = "Version";

    /** Constant indicating the application should run in either landscape or
     * portrait mode. */
    public static final String ANY = "any";

    /** Constant indicating the application should run in portrait mode. */
    public static final String PORTRAIT = "portrait";

    /** Constant indicating the application should run in landscape mode. */
    public static final String LANDSCAPE = "landscape";

    public static final String ORIENTATION_PORTRAIT =
        "UIInterfaceOrientationPortrait";
    public static final String ORIENTATION_PORTRAIT_UPSIDE_DOWN =
        "UIInterfaceOrientationPortraitUpsideDown";
    public static final String ORIENTATION_LANDSCAPE_LEFT =
        "UIInterfaceOrientationLandscapeLeft";
    public static final String ORIENTATION_LANDSCAPE_RIGHT =
        "UIInterfaceOrientationLandscapeRight";
    public static final String DEVICE_FAMILY = "UIDeviceFamily";

    /** Key depicting the set of capabilities required by the application for some
     * feature wherein a capability represents what the hardware device can
     * provide. */
    public static final String REQUIRED_DEVICE_CAPABILITIES = "UIRequiredDeviceCapabilities";

    /** ARM v7 architecture */
    public static final String ARMV7 = "armv7";

    /** OpenGL ES2 instruction set */
    public static final String OPENGLES2 = "opengles-2";


    /**
     * Yields no bytes at all, giving the directory entries created in addFile a zero-length body.
     */
    private class EmptyInputStream extends InputStream {
        public int read() throws IOException {
            return -1;
        }
    }

    /**
     * The casts of codeSigner to IPASigner elsewhere in this class expect the signer to be of the
     * type created here.
     */
    @Override
    protected CodeSigner getCodeSigner()
    {
        return new IPASigner();
    }

    /**
     * Starts at None and is changed only by the two debugger-connection setters; addInfoPlist
     * turns it into plist keys, or rejects ConflictMode.
     */
    private DebuggingModes.DebugMode mDebugMode = DebuggingModes.DebugMode.None;

    /**
     * Handles any extra linker options from the response file.
     * Only "-Xlinker <option>" pairs are accepted.
     */
    private void addExtraLinkerArgsFromResponseFile() throws InvalidInputException
    {
        // Response-file arguments are looked up by the application id, so the descriptor must
        // already be set; a null result means no entry and nothing is added.
        String[] args = ResponseFileDatabase.getArgumentsForAppId(
            getApplicationDescriptor().id() );

        if (args != null) {
            List<String> extraLinkerOptions = new ArrayList<String>();
            Arguments arguments = new Arguments(args);

            // Options are gathered first and added afterwards, so one bad token anywhere leaves no
            // linker option added. For example -Xlinker -a -Xlinker -b adds -a then -b, while a
            // lone -foo raises UsageError, rethrown as InvalidInputException.
            try {
                while (arguments.peek()) {
                    if (! arguments.acceptEquals("-Xlinker") )
                        throw new UsageError("Unsupported option or argument in response file.");
                    extraLinkerOptions.add( arguments.accept() );
                }

                for (String extraLinkerOption : extraLinkerOptions)
                    addLinkerOption(extraLinkerOption);
            } catch (UsageError ue) {
                throw new InvalidInputException(ue.getMessage());
            }
        }
    }

    public void addApplicationDescriptor(ApplicationDescriptor ad, boolean addToSignature) throws IOException
    {
        // The superclass call must come first, because the later steps read the descriptor back
        // through getApplicationDescriptor.
        super.addApplicationDescriptor(ad, addToSignature);

        addExtraLinkerArgsFromResponseFile();

        // Info.plist is built here, so the debug, interpreter, remote-content and SDK-version
        // options must be set before this method runs.
        addInfoPlist();

        addResourceRulesPlist();

        addCodeResources();

        addMainWindowNib();

        // A copy of the descriptor goes into META-INF/AIR inside the package, alongside the
        // generated Info.plist.
        addData(ad.getBytes(), "META-INF/AIR/application.xml", new Date(), addToSignature, true);

        // Generate a InfoPlist.strings file for each localized name
        // whose language the app supports.

        List<String> supportedLanguages =
                ((IPAPackager) m_packager).getSupportedLanguagesList(getApplicationDescriptor());

        // A localized name yields a lang.lproj/InfoPlist.strings file only when its language
        // matches an entry of the packager's supported list, ignoring case; e.g. a name under FR
        // is written when the list holds fr, and the folder is named FR.lproj, using the
        // descriptor's spelling.
        for( String lang : getApplicationDescriptor().localizedNames().keySet() )
        {
            boolean include = false;

            ListIterator<String> i = supportedLanguages.listIterator();
            while (i.hasNext()) {
              if (i.next().equalsIgnoreCase(lang)) {
                include = true;
                break;
              }
            }

            if (include)
            {
                String name = getApplicationDescriptor().localizedNames().get(lang);

                // Both bundle name keys receive the same localized name as their value in this
                // language's strings file.
                String infoPlistStrings = "CFBundleName = \"" +name+ "\";"
                        + "\nCFBundleDisplayName = \"" +name+ "\";";

                addData(infoPlistStrings.getBytes("UTF-8"), lang + ".lproj/InfoPlist.strings", new Date(), true, true);
            }
        }

        // Runs after the per-name files and adds the bundled Localizable.strings for each
        // supported language, whether or not a localized name exists for it.
        addLocalizationResources();
    }

    /**
     * Writes nothing, so no hash file entry appears in this package.
     */
    public void addHashFile(String filename) throws IOException {
    }

    /**
     * Writes nothing, so the package gets no mimetype entry.
     */
    public void addMimeTypeFile(String filename, boolean addToSignature) throws IOException{
    }

    /**
     * A descriptor read from a zip is added like any descriptor and then validated; the validation
     * parameters are fetched from the packager on the first call and reused afterwards.
     */
    public void addDescriptorFromZipEntry(ZipEntry entry, InputStream in) throws IOException{
        addApplicationDescriptor(new ApplicationDescriptor(in), true);
        if (m_validationParams == null)
        {
          this.setValidationParams(((IPAPackager) m_packager).getValidationParams(m_applicationDescriptor));
        }
        getApplicationDescriptor().validate(m_validationParams);
    }

    /**
     * The stream is read three times, for validation, for the icon copy and for the entry itself,
     * so it must support reset back to its start.
     */
    public void addIconFromZipEntry(ZipEntry entry, InputStream in, long permissions) throws IOException{
        getApplicationDescriptor().validateIcon(in, entry.getName(), false);
        in.reset();
        addSpecialIcon( in, entry.getName() );
        in.reset();
        addFileFromZipEntry(entry, in, permissions);
    }

    /**
     * Each call writes the SWF to a new temporary file in outputDir, which becomes the compiler's
     * root SWF and is deleted in close; only with the interpreter is the entry packaged as well.
     */
    public void addInitialContentFromZipEntry(ZipEntry entry, InputStream in, long permissions) throws IOException{
        getApplicationDescriptor().validateInitialContent(in, false);
        in.reset();
        // The root.swf has to be extracted in order to embed it into the compiled ipa.
        m_rootSwf = m_tempSwf = File.createTempFile("swf", null, outputDir);
        Utils.writeOut(in, m_tempSwf);
        if (m_useInterpreter) {
            in.reset();
            addFileFromZipEntry(entry, in, permissions);
        }
    }

    /**
     * When compiled ahead of time, the initial content file is not packaged but only remembered as
     * the compiler's root SWF. Any other file is first offered to addSpecialIcon and then added
     * normally.
     */
    public void addFile(File src, String path, boolean addToSignature) throws IOException
    {
        if (path.equals(getApplicationDescriptor().initialContent()) && !m_useInterpreter) {
            m_rootSwf = src;
        } else{
            try{
                // The stream opened here serves only the icon copy and is closed before the
                // superclass reads the file itself.
                InputStream in = new FileInputStream(src);
                try {
                    addSpecialIcon( in, path );
                } finally {
                    in.close();
                }
                super.addFile(src, path, addToSignature);
            }catch(FileNotFoundException fe){
                // A missing source file is reported as invalid input instead of a general I/O
                // failure.
                throw new InvalidInputException(fe.getMessage());
            }
        }
    }

    /**
     * Copies a descriptor icon a second time under the fixed bundle name for its size. Branches
     * are tried in order and at most one copy is made, so a path named for both the 72 and 57
     * sizes gets only Icon-Large.png. A file already stored at the fixed name is not copied onto
     * itself.
     */
    private void addSpecialIcon( InputStream in, String path ) throws IOException
    {
        ApplicationDescriptor ad = getApplicationDescriptor();
        // Under the default ipa-app-store configuration the 512-pixel icon is not copied to
        // iTunesArtwork; the other configurations do copy it.
        if( !m_configType.equals( "ipa-app-store" ) &&
            path.equals( ad.getIcon( 512 ) ) && !path.equals( "iTunesArtwork" ) )
        {
            addFileFromStream("iTunesArtwork", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if ( path.equals( ad.getIcon( 72 ) ) && !path.equals( "Icon-Large.png" ) )
        {
            addFileFromStream("Icon-Large.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if( path.equals( ad.getIcon( 57 ) ) && !path.equals( "Icon.png" ) )
        {
            addFileFromStream("Icon.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if ( path.equals( ad.getIcon( 114 ) ) && !path.equals( "Icon@2x.png" ) )
        {
            addFileFromStream("Icon@2x.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if( path.equals( ad.getIcon( 48 ) ) && !path.equals( "Icon-Small-50.png" ) )
        {
            addFileFromStream("Icon-Small-50.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if( path.equals( ad.getIcon( 29 ) ) && !path.equals( "Icon-Small.png" ) )
        {
            addFileFromStream("Icon-Small.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
        else if( path.equals( ad.getIcon( 144 ) ) && !path.equals( "Icon@2x-Large.png" ) )
        {
            addFileFromStream("Icon@2x-Large.png", in, DEFAULT_FILE_PERMISSONS, true);
        }
    }

    /**
     * Builds the compiler options from the recorded fields, runs the ahead-of-time compiler and
     * returns the executable it reports. With createShellApp true, the namespace and filename are
     * left null.
     */
    private File createIosBinary(Boolean createShellApp)
            throws IOException
    {
        // An unset optimisation level is raised to 3 for ad-hoc and app-store builds; the field
        // itself is changed, so later reads also see 3.
        if ( m_optimizeLevel == 0 && (m_configType.equals("ipa-ad-hoc") || m_configType.equals("ipa-app-store")))
        {
            m_optimizeLevel = 3;
        }
        
        AOTCompilerOptions opt = new AOTCompilerOptions();
        opt.target      = m_target;
        opt.namespaceURI = createShellApp ? null : getApplicationDescriptor().getNamespaceURI();
        opt.filename    = createShellApp ? null : getApplicationDescriptor().filename();
        opt.airIosSdkRoot = getAirIosSDKDir().getAbsolutePath();

        opt.platformSdkRoot = m_platformSDKLocation != null ? m_platformSDKLocation.getAbsolutePath() : null;

        opt.outputPath = outputDir.getAbsolutePath();
        opt.optLevel = m_optimizeLevel;
        opt.verbosity = m_verbose;
        opt.compressSWF = m_compressSWF;
        // Debug builds keep symbols even when noStrip was not requested.
        opt.noStrip = m_noStrip || m_configType.equals("ipa-debug");
        opt.enableSSC = m_enableSSC;
        opt.moduleSplitLimit = m_moduleSplitLimit;
        opt.poolSize = m_poolSize;
        opt.force32Bit = m_force32Bit;
        opt.dryRun = m_dryRun;
        opt.interpreter = m_useInterpreter;
        opt.linkerOptions = m_linkerOptions;
        opt.extLibDir = m_extLibDir;
        opt.extensionLibs = m_extensionLibs;
        opt.exportedSymbols = m_exportedSymbols;
        opt.linkAllFrameworks = m_linkAllFrameworks;
        opt.timeoutSeconds = m_timeoutSeconds;
        // With the interpreter, the debugger, debug runtime, debug builtins and sampler are
        // switched off and no extra or extension ABCs are passed, whatever the setters recorded.
        opt.debugger = m_useInterpreter ? false : m_debug;
        opt.debugRuntime = m_useInterpreter ? false : m_debugRuntime;
        opt.debugBuiltins = m_useInterpreter ? false : m_debugBuiltins;
        opt.samplerEnabled = m_useInterpreter ? false : m_samplerEnabled;
        opt.shellAbcs = m_useInterpreter ? null : m_extraABCs;
        opt.extensionAbcs = m_useInterpreter ? null : m_extensionAbcs;
        opt.stackSize = m_stackSize;
        opt.logPerf = m_logPerf;
        // m_rootSwf is set by addFile or addInitialContentFromZipEntry, so the content must be
        // added before this compile.
        opt.rootSwf = m_rootSwf;

        AOTCompiler compiler = new AOTCompiler(opt);
        if(m_listener != null) compiler.setListener(m_listener);

        File executable = null;
        // InvalidInputException, SDKDamagedException and runtime exceptions pass through
        // unchanged; any other exception is printed and wrapped in an IOException whose message
        // starts with Error:.
        try
        {
            compiler.generateMachineBinaries();

            executable = compiler.getExecutable();
        }
        catch (InvalidInputException iie)
        {
            throw iie;
        }
        catch (SDKDamagedException sie)
        {
            throw sie;
        }
        catch (RuntimeException rte)
        {
            throw rte;
        }
        catch (Exception e)
        {
            e.printStackTrace();
            throw new IOException("Error:" + e.getMessage());
        }

        return executable;
    }
    
    /**
     * On first use the SDK root defaults to the parent of the SDK lib directory and is cached in
     * m_SDKLocation; the result is its lib/aot subfolder.
     */
    private File getAirIosSDKDir() throws IOException
    {
        if (m_SDKLocation == null)
            m_SDKLocation = Utils.getSDKLibDir().getParentFile();
        
        return new File(m_SDKLocation, IOS_SDK_FOLDER_NAME);
    }

    /**
     * Puts the delimiter between items but not after the last one; e.g. [1, 2, 99] with a dot
     * gives 1.2.99, and an empty collection gives an empty string.
     */
    private String join(Collection<?> s, String delimiter)
    {
        StringBuilder builder = new StringBuilder();
        Iterator<?> iter = s.iterator();
        while (iter.hasNext())
        {
            builder.append(iter.next());
            if (iter.hasNext())
            {
                builder.append(delimiter);
            }
        }
        return builder.toString();
    }

    private String parsePlistVersion(String versionNumber)
    {
        List<Integer> numbers = new ArrayList<Integer>();

        // Parse version number
        String[] versionArray = versionNumber.split("\\.");
        int versionArrayLength = versionArray.length;

        // split drops trailing empty strings, so input made only of dots, such as .., yields no
        // parts and takes the 1.1.1 default.
        if (versionArrayLength > 0)
        {
            for (int i = 0; i < 3; i++)
            {
                if (i < versionArrayLength)
                {
                    numbers.add(new Integer(versionArray[i]));
                }
                else
                {
                    numbers.add(new Integer(0));
                }
            }
        }
        else
        {
            // Default when the input value is not compatible
            numbers = Arrays.asList(1, 1, 1);
        }

        // The second and third parts are capped at 99 while the first is kept as it is, e.g.
        // 10.150.300 becomes 10.99.99.
        if (numbers.size() > 1 && numbers.get(1).intValue() > 99)
        {
            numbers.set(1, 99);
        }

        if (numbers.size() > 2 && numbers.get(2).intValue() > 99)
        {
            numbers.set(2, 99);
        }

        return join(numbers, ".");
    }

    // Checks whether the UIDeviceFamily node contains values other than "1" and "2".
    // Returns true if it does, or if the node is not an array of strings.
    private boolean containsInvalidDeviceFamilyValues(Plist.PlistNode UIDeviceFamily)
    {
        // A node that is not an array, or an element that is not a string, raises
        // ClassCastException and counts as invalid. For example ["1","2"] gives false, ["3"] gives
        // true and an empty array gives false.
        try
        {
            Plist.ArrayNode UIDeviceFamilyArray = (Plist.ArrayNode) UIDeviceFamily;
            int arrayCount = UIDeviceFamilyArray.nodeCount();
            Plist.StringNode deviceFamily_default = new Plist.StringNode("1"); //iPhone/iPod touch
            Plist.StringNode deviceFamily_iPad    = new Plist.StringNode("2"); //iPad

            // validate supported device family strings, viz. 1 and/or 2
            for (int index = 0; index < arrayCount; index++)
            {
                Plist.StringNode deviceType = (Plist.StringNode) UIDeviceFamilyArray.getNode(index);

                if (!(deviceType.equals(deviceFamily_default) || deviceType.equals(deviceFamily_iPad)))
                {
                    return true;
                }
            }
        }
        catch (ClassCastException cce)
        {
            return true;
        }

        return false;
    }

    /**
     * Builds Info.plist from a template and the descriptor, adds the debugging, content, device
     * and capability keys, then writes it into the package.
     */
    public void addInfoPlist() throws IOException, DescriptorValidationException
    {
        ApplicationDescriptor ad = getApplicationDescriptor();

        IPAInfoPlist ipa = IPAInfoPlist.newTemplate();
        Plist.DictionaryNode plistRoot = ipa.getRootDictionary();

        // setup version
        plistRoot.putString("CFBundleVersion", parsePlistVersion(ad.versionNumber()));
        // The short version string keeps the descriptor text unchanged, while CFBundleVersion
        // holds the normalised three-part form.
        plistRoot.putString("CFBundleShortVersionString", ad.versionNumber());
        plistRoot.putString("CFBundleIdentifier", ad.id());
        plistRoot.putString("CFBundleExecutable", ad.filename());

        // For the 3.1 namespace the display name is the filename; for other namespaces it is the
        // name, and it is written only when the descriptor has localized names.
        if (ad.namespaceCompare(ApplicationDescriptor.NAMESPACE_3_1) == 0)
        {
            plistRoot.putString("CFBundleName", ad.name());
            plistRoot.putString("CFBundleDisplayName", ad.filename());
        }
        else
        {
            // setup application name
            plistRoot.putString("CFBundleName", ad.name());

            if(!ad.localizedNames().isEmpty())
            {
                plistRoot.putString("CFBundleDisplayName", ad.name());
            }
        }

        // Setup FullScreen flag
        plistRoot.putBoolean("UIStatusBarHidden", ad.fullscreen() == null ? false : ad.fullscreen());

        // Setup image orientation
        String initialAspectRatio = ad.aspectRatio();
        // Only a fixed ratio sets the starting orientation: landscape maps to LandscapeRight and
        // any other value, portrait included, to Portrait, while null and any set nothing.
        if(initialAspectRatio != null && !initialAspectRatio.equals("any")){
            String orientation = ad.aspectRatio().equals(LANDSCAPE) ?
                "UIInterfaceOrientationLandscapeRight" : "UIInterfaceOrientationPortrait";

            plistRoot.putString("UIInterfaceOrientation", orientation);
        }

        //Setup renderMode
        if(ad.renderMode() != null)
            plistRoot.putString("renderMode", ad.renderMode());

        // Requested display resolution
        if (ad.iosDisplayTagVal() != null)
            plistRoot.putString("CTRequestedDisplayResolution", ad.iosDisplayTagVal());

        // setup debugging mode
        switch (mDebugMode) {
            // Listen mode publishes the stored port, connect mode writes DebugHost only when a
            // host was given, and a conflict between the two setters stops the build here.
            case ListenMode:
                plistRoot.putString("incomingDebugPort",
                    Integer.toString(m_debugPort));
                break;
            case ConnectMode:
                if (m_debugHost != null)
                    plistRoot.putString("DebugHost", m_debugHost);
                break;
            case ConflictMode:
                throw new InvalidInputException(
                    "-connect and -listen options cannot be used together.");
            default:
            case None:
                // nothing
                break;
        }

        // DebugMode follows m_debug alone, which setDebug or a debug package configuration sets,
        // independently of the connection mode.
        plistRoot.putBoolean("DebugMode", m_debug);

        if(ad.softKeyboardBehavior() != null)
            plistRoot.putString("CTSoftKeyboardBehavior", ad.softKeyboardBehavior());

        plistRoot.putString("CTNamespaceURI", ad.getNamespaceURI());
        plistRoot.putBoolean("CTAutoOrients", ad.autoOrients() == null ? false : ad.autoOrients());

        // Specify any optional initial window title in case the root content is a SWF
        plistRoot.putString("CTInitialWindowTitle", ad.initialWindowTitle());

        // Initial content
        if (m_remoteContentURI != null) {
            // A remote URI takes precedence; otherwise only the interpreter gets an explicit path
            // of the form filename.app/initialContent, and compiled builds get no content key.
            plistRoot.putString("CTInitialWindowContent", m_remoteContentURI);
        } else if (m_useInterpreter) {
            plistRoot.putString("CTInitialWindowContent",
                ad.filename() + ".app/" + ad.initialContent());
        }

        // Maximum SWF major version taken from the descriptor.
        plistRoot.putString("CTMaxSWFMajorVersion", String.valueOf(ad.maxSWFVersion()));

        // Supported platforms
        final Plist.ArrayNode supportedPlatforms =
          plistRoot.putArray("CFBundleSupportedPlatforms");
        supportedPlatforms.addString("iPhoneOS");

        // The descriptor's own additions are merged after the generated keys, so the checks below
        // see any UIDeviceFamily and UIRequiredDeviceCapabilities the developer supplied.
        if(ad.iosInfoAdditions() != null)
            plistRoot.addDictionaryFragment(ad.iosInfoAdditions());

        // Add default UIDeviceFamily node, if a developer did not set it
        if (plistRoot.getNode(DEVICE_FAMILY) == null)
        {
            // Set the default only if the node is not present,
            // and not if it contains invalid values
            final Plist.ArrayNode deviceFamily = plistRoot.putArray(DEVICE_FAMILY);
            deviceFamily.addNode(new Plist.StringNode( "1" ));
        }
        else
        {
            // A supplied device family holding anything but 1 or 2, or not an array of strings,
            // stops packaging with a descriptor error.
            if (containsInvalidDeviceFamilyValues(plistRoot.getNode(DEVICE_FAMILY)))
            {
                throw new DescriptorValidationException(
                    new Message(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_INVALID,
                        "ERROR", new String[] {DEVICE_FAMILY}));
            }
        }

        Plist.PlistNode requiredCapabilities = plistRoot.getNode(REQUIRED_DEVICE_CAPABILITIES);
        // An existing capability collection is extended with armv7 and opengles-2; when the key is
        // missing or is not a collection, a new array holding those two values is put under it.
        if( (requiredCapabilities != null) &&
            (requiredCapabilities.isCollection()) )
        {
	        // Extend UIRequiredDeviceCapabilities with the default values
	        requiredCapabilities.setSupport(ARMV7);
	        requiredCapabilities.setSupport(OPENGLES2);
        }
        else
        {
        	// Set the default, as it is missing
            final Plist.ArrayNode capabilities = plistRoot.putArray(
              REQUIRED_DEVICE_CAPABILITIES);
            capabilities.addString(ARMV7);
            capabilities.addString(OPENGLES2);
        }

        // UIDeviceFamily needs to have 2 present to add any of these values.
        final Plist.PlistNode deviceFamilyResolved = plistRoot.getNode(DEVICE_FAMILY);
        // The block above either found this node or put one. The icon list and the orientation
        // list are written only when the family includes 2.
        if (deviceFamilyResolved.indicatesSupportFor("2"))
        {
            // If the descriptor explicitly specifies a set of icons,
            // then additionally specify it in info.plist
            if( (ad.getIcon( 57 ) != null) ||
               (ad.getIcon( 72 ) != null) ||
               (ad.getIcon( 48 ) != null)  ||
               (ad.getIcon( 114 ) != null) )
            {
                final Plist.ArrayNode bundleIcons =
                        plistRoot.putArray("CFBundleIconFiles");

                if(ad.getIcon( 144 ) != null)
                  bundleIcons.addString("Icon@2x-Large.png");

                if(ad.getIcon( 114 ) != null)
                  bundleIcons.addString("Icon@2x.png");

                if(ad.getIcon( 72 ) != null)
                    bundleIcons.addString("Icon-Large.png");

                if ( ad.getIcon( 57 ) != null )
                    bundleIcons.addString("Icon.png");

                if(ad.getIcon( 48 ) != null)
                    bundleIcons.addString("Icon-Small-50.png");
            }

            final Plist.ArrayNode supportedOrientations =
                    plistRoot.putArray("UISupportedInterfaceOrientations");

            // A null ratio and any both list all four orientations; portrait lists the two
            // portrait ones, landscape the two landscape ones, and any other value leaves the
            // array empty.
            if(initialAspectRatio == null || initialAspectRatio.equals(PORTRAIT) || initialAspectRatio.equals(ANY))
            {
                supportedOrientations.addString(ORIENTATION_PORTRAIT);
                supportedOrientations.addString(ORIENTATION_PORTRAIT_UPSIDE_DOWN);
            }
            if(initialAspectRatio == null || initialAspectRatio.equals(LANDSCAPE) || initialAspectRatio.equals(ANY))
            {
                supportedOrientations.addString(ORIENTATION_LANDSCAPE_RIGHT);
                supportedOrientations.addString(ORIENTATION_LANDSCAPE_LEFT);
            }
        }


        // extensions
        Set<String> extensions = ad.getRequiredExtensions();

        // Each required extension id is listed; a null set writes no Extensions key, while an
        // empty set writes an empty array.
        if( extensions != null )
        {
            Plist.ArrayNode arr = plistRoot.putArray("Extensions");

            for (String extensionid : extensions)
                arr.addString(extensionid);
        }

        // other tags
        plistRoot.putString("CTIosSdkVersion",m_iosSdkVersion);
        
        // Not added to the signature list; processBytes instead feeds these bytes to the signer's
        // Info.plist digest.
        addData(ipa.getXMLString().getBytes("UTF-8"), INFO_PLIST, new Date(), false, true);
    }

    /**
     * Both nibs come from the lib folder inside the aot folder; a missing one raises
     * SDKDamagedException naming it, so the iPad nib is checked only after the first nib has been
     * added.
     */
    public void addMainWindowNib() throws IOException, SDKDamagedException
    {
        File MainWindow = new File(getAirIosSDKDir(), "lib" + File.separator + MAIN_WINDOW_NIB);
        if (!MainWindow.exists())
        {
            throw new SDKDamagedException(MAIN_WINDOW_NIB);
        }
        addFile(MainWindow, MAIN_WINDOW_NIB, true, DEFAULT_FILE_PERMISSONS);

        File MainWindowIPad = new File(getAirIosSDKDir(), "lib" + File.separator + MAIN_WINDOW_IPAD_NIB);
        if (!MainWindowIPad.exists())
        {
            throw new SDKDamagedException(MAIN_WINDOW_IPAD_NIB);
        }
        addFile(MainWindowIPad, MAIN_WINDOW_IPAD_NIB, true, DEFAULT_FILE_PERMISSONS);
    }

    public void addResourceRulesPlist() throws IOException
    {
        // Added outside the signature list, like Info.plist.
        addFileFromResource(RESOURCE_RULES_PLIST, false);
    }

    /**
     * Looks the resource up relative to this class's package first, then from the classpath root.
     */
    private void addFileFromResource(String path, boolean addToSignature) throws IOException
    {
        InputStream str = this.getClass().getResourceAsStream(path);
        if (str == null)
            str = this.getClass().getResourceAsStream("/" + path);
        addFileFromStream(path, str, DEFAULT_FILE_PERMISSONS, addToSignature);
    }

    /**
     * Adds an entry named CodeResources whose body is the text _CodeSignature/CodeResources,
     * stored with the symlink permission bits and kept out of the signature list.
     */
    public void addCodeResources() throws IOException
    {
        addFileFromStream("CodeResources", new ByteArrayInputStream(
            SIGNATURES_PATH.getBytes()), SYMLINK_FILE_PERMISSIONS, false);
    }

    /**
     * Each supported language contributes lang.lproj/Localizable.strings from the bundled
     * resources, and these entries are signed.
     */
    private void addLocalizationResources() throws IOException
    {
        // Add the bundled Localizable.strings for each supported language.
        List<String> supportedLanguages =
                ((IPAPackager) m_packager).getSupportedLanguagesList(getApplicationDescriptor());

        for (int index = 0; index < supportedLanguages.size(); ++index)
        {
            String localizationPath = supportedLanguages.get(index) +
                    ".lproj/Localizable.strings";
            addFileFromResource(localizationPath, true);
        }
    }
    /**
     * Path of the signer's resource list; processBytes routes bytes written here to the
     * CodeResources digest.
     */
    protected String getSignaturesPath() { return SIGNATURES_PATH; }

    /**
     * Directory entries already written, so each parent folder gets one zip entry however many
     * files share it.
     */
    private Set<String> m_addedFolders = new HashSet<String>();

    // Avoid adding duplicates into ipa.
    private HashSet<String> filesInIpa = new HashSet<String>();

    /**
     * Record-level write: it rejects a repeated path, writes a directory entry for each new parent
     * folder, and post-processes icon PNGs before the superclass writes the data.
     */
    protected void addFile(UCFOutputStream.FileRecord fileRecord, InputStream in, boolean addToSignature, boolean compress)
        throws IOException, InvalidInputException
    {
        String fileName = fileRecord.path;

        if (filesInIpa.contains(fileName))
        {
            throw new InvalidInputException("Conflict in file name : " + fileName);
        }

        // Create a folder entry for each parent directory of the file that has not been added yet.
        String zipPath = getZipPath(fileRecord);
        String[] folders = zipPath.split("\\/");
        String folderName = "";

        for (int i = 0; i < folders.length - 1; i++)
        {
            folderName += folders[i] + "/";

            // .. now create the entry here
            if (!m_addedFolders.contains(folderName))
            {
                // Folder records copy the file record and are marked absolute so that getZipPath
                // keeps the folder path as it is; they go straight to the superclass, bypassing
                // the duplicate check, with no body and outside the signature.
                UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(fileRecord);
                record.path = folderName;
                record.permissions = FOLDER_FILE_PERMISSIONS;
                record.absolute = true;

                super.addFile(record, new EmptyInputStream(), false, false);
                m_addedFolders.add(folderName);
            }
        }

        // The border is added before the metadata step below, so Icon-Small-50.png gets both.
        if (fileRecord.path.equals("Icon-Small-50.png"))  {
            // Add transparent border with thickness 1 to the small icon
            in = PNGUtils.addTransparentBorder(in, 1);
        }

        // Add build metadata to the icon PNGs.
        final String ICON_PATHS[] = { "Icon.png", "Icon@2x.png", "Icon-Small.png", "Icon-Large.png", "Icon@2x-Large.png", "Icon-Small-50.png", "iTunesArtwork" };

        // Only the fixed bundle icon names get the Software metadata with the SDK version; a
        // descriptor icon stored at its own path is left untouched.
        if (Arrays.asList(ICON_PATHS).contains(fileRecord.path))
        {
          in = PNGUtils.updatePNGMetadata(in, "Software", "Adobe AIR for iOS ", SDK.getVersion());
        }

        super.addFile(fileRecord, in, addToSignature, compress);
        // The name is recorded only after the write succeeds, so a failed write does not block a
        // later file with the same path.
        filesInIpa.add(fileName);
    }

    /**
     * Absolute records keep their path and all others go under Payload/filename.app/; e.g.
     * Icon.png with filename App becomes Payload/App.app/Icon.png.
     */
    protected String getZipPath(UCFOutputStream.FileRecord fileRecord)
    {
        if (fileRecord.absolute)
            return fileRecord.path;
        else
            return "Payload/" + getApplicationDescriptor().filename() + ".app/" + fileRecord.path;
    }

    /**
     * Only Info.plist and the CodeResources signature path feed the signer's two digests; bytes of
     * every other path are ignored here.
     */
    protected void processBytes(String path, byte[] buf, int bytesRead)
    {
        if (path.equals(INFO_PLIST))
        {
            ((IPASigner) codeSigner).updateInfoPlistDigest(buf, bytesRead);
        }
        else if (path.equals(SIGNATURES_PATH))
        {
            ((IPASigner) codeSigner).updateCodeResourcesDigest(buf, bytesRead);
        }
    }

    /**
     * Must run after all content has been added. The profile and entitlements reach the signer
     * before the superclass step, prepareToSign then recomputes the resource hashes, and only
     * after that is the binary compiled, signed and added.
     */
    public void finalizeSig() throws IOException, GeneralSecurityException, InvalidInputException
    {
        File executable = null;

        try{
            // Device builds need a provisioning profile; simulator configurations may go without
            // one.
            if (!m_simulator && m_mobileProvisionProfile == null)
            {
                throw new InvalidInputException("Mobile provisioning profile not specified.");
            }

            if (m_mobileProvisionProfile != null) {
              addFile(m_mobileProvisionProfile, EMBEDDED_PROVISIONING_PROFILE, true);
            }

            EntitlementsPlist ePlist = createNewEntitlementPlist();
            ((IPASigner) codeSigner).setEntitlementsPlist(ePlist);
            
            ((IPASigner) codeSigner).setAppIdentifier(getApplicationDescriptor().id());

            super.finalizeSig();

            // prepare resources to be added in CodeResources file and recompute hashes
            ((IPASigner) codeSigner).prepareToSign();

            // The executable is a temporary file from the compiler, and the finally block deletes
            // it even when signing or adding fails.
            executable = createIosBinary(false);
            ((IPASigner) codeSigner).setMachoFile(executable);
            ((IPASigner) codeSigner).signMacho();

            // Added under the bundle filename with executable permissions and outside the
            // signature list, since signMacho has already signed it.
            addFile(executable, getApplicationDescriptor().filename(), false, EXECUTABLE_FILE_PERMISSIONS);
        }
        finally
        {
            // clean up
            if (executable != null)
                executable.delete();
        }
    }
    
    /**
     * Entitlements are built from the profile's identifier prefix and the app id, with an empty
     * prefix when no profile is set. Descriptor entitlements are merged in, and a parse failure
     * becomes invalid input.
     */
    private EntitlementsPlist createNewEntitlementPlist() throws InvalidInputException {
      ApplicationDescriptor ad = getApplicationDescriptor();
      
      String applicationIdentifierPrefix = m_mobileProvisionProfile != null
          ? getAppIdentifierPrefix(m_mobileProvisionProfile)
          : "";

      EntitlementsPlist ePList = EntitlementsPlist.newTemplate(applicationIdentifierPrefix, ad.id());
      Plist.DictionaryNode root = ePList.getRootDictionary();

      if(ad.iosEntitlements() != null) {
          try {
              root.addDictionaryFragment(ad.iosEntitlements());
          } catch (IOException ie) {
              throw new InvalidInputException("Invalid entitlements fragment: " + ie.getMessage());
          }
      }

      return ePList;
    }
    
    /**
     * Scans whitespace-separated tokens for the ApplicationIdentifierPrefix key, requires <array>
     * right after it, and returns the text between the tags of the next token; e.g.
     * <string>P</string> splits into an empty string, string, P and /string, giving P.
     */
    private String getAppIdentifierPrefix(File mobileProvisioningProfile) throws InvalidInputException {
        String str = "";
        try {
          Scanner s = new Scanner(new BufferedReader(new FileReader(mobileProvisioningProfile)));
          try {
            // Use scanner here as mobile provisioning profiles could be massive files.
            do{
              // Reaching the end of input before the key means a malformed profile.
              if(!s.hasNext())
                throw new InvalidInputException("Malformed provisioning profile: ApplicationIdentifierPrefix not found.");
            } while(!s.next().equals("<key>ApplicationIdentifierPrefix</key>"));

            if(!s.next().equals("<array>"))
              throw new InvalidInputException("Malformed provisioning profile: unexpected token after ApplicationIdentifierPrefix.");

            String[] tokens = s.next().split("<|>");

            str = tokens[2];
          } finally {
            s.close();
          }
        }
        catch (FileNotFoundException ie)
        {
            throw new InvalidInputException("Unable to open mobile provisioning profile.");
        }
        return str;
    }

    /**
     * The extracted SWF is removed before the superclass closes the package; a root SWF given as a
     * plain file is left in place.
     */
    public void close() throws IOException
    {
        if (m_tempSwf != null)
            m_tempSwf.delete();

        super.close();
    }

    public void setOptimizeLevel( int optimizelevel )
    {
        m_optimizeLevel = optimizelevel;
    }

    /**
     * Source files all get the default permissions, whatever their own attributes are.
     */
    protected long determineFilePermissions(File f) {
        return DEFAULT_FILE_PERMISSONS;
    }

    public void setVerbose(int verbosity)
    {
        m_verbose = verbosity;
    }

    public int getVerbose()
    {
        return m_verbose;
    }

    public void setCompressSWF(boolean compressSWF)
    {
        m_compressSWF = compressSWF;
    }

    public boolean getCompressSWF()
    {
        return m_compressSWF;
    }

    public void setDebug(boolean isDebug)
    {
        m_debug = isDebug;
    }

    public void setNoStrip(boolean noStrip) {
        m_noStrip = noStrip;
    }

    public void setEnableSSC( boolean enableSSC )
    {
        m_enableSSC = enableSSC;
    }

    public void setModuleSplitLimit(int moduleSplitLimit)
    {
        m_moduleSplitLimit = moduleSplitLimit;
    }

    public void setPoolSize( int poolSize )
    {
        m_poolSize = poolSize;
    }

    public void setForce32Bit( boolean force32Bit )
    {
        m_force32Bit = force32Bit;
    }

    public void setStackSize(String stackSize)
    {
        m_stackSize = stackSize;
    }

    public void setLogAOTPerf(boolean logPerf) {
        m_logPerf = logPerf;
    }

    public void setDebugRuntime( boolean isDebugRuntime )
    {
        m_debugRuntime = isDebugRuntime;
    }

    public void setDebugBuiltins( boolean isDebugBuiltins )
    {
        m_debugBuiltins = isDebugBuiltins;
    }

    public void setSamplerEnabled( boolean isSamplerEnabled )
    {
        m_samplerEnabled = isSamplerEnabled;
    }

    /**
     * Records the host, then moves None or ConnectMode to ConnectMode; after a listen request it
     * sets ConflictMode and throws. The host is stored even in that case, and port is not used.
     */
    public void setForOutgoingDebuggingConnection(String host, int port)
        throws IOException {

        m_debugHost = host;
        if (mDebugMode != DebuggingModes.DebugMode.ListenMode
                && mDebugMode != DebuggingModes.DebugMode.ConflictMode) {
            mDebugMode = DebuggingModes.DebugMode.ConnectMode;
        }
        else {
            mDebugMode = DebuggingModes.DebugMode.ConflictMode;
            throw new IOException(
                    "setForIncomingDebuggerConnection and setForOutgoingDebuggingConnection are mutually exclusive.");
        }

    }

    /**
     * Mirror of the outgoing setter: records the port and moves to ListenMode, unless a connect
     * request came first, in which case the mode becomes ConflictMode and an IOException is
     * thrown.
     */
    public void setForIncomingDebuggerConnection(int port)
        throws IOException {

        m_debugPort = port;
        if (mDebugMode != DebuggingModes.DebugMode.ConnectMode
                && mDebugMode != DebuggingModes.DebugMode.ConflictMode) {
            mDebugMode = DebuggingModes.DebugMode.ListenMode;
        }
        else {
            mDebugMode = DebuggingModes.DebugMode.ConflictMode;
            throw new IOException(
                    "setForIncomingDebuggerConnection and setForOutgoingDebuggingConnection are mutually exclusive.");
        }

    }

    public void setUseInterpreter( boolean useInterpreter ) {
        m_useInterpreter = useInterpreter;
    }

    public boolean getUseInterpreter() {
        return m_useInterpreter;
    }


    public void setMobileProvisioningProfile(File mobileProvisionProfile) {
        m_mobileProvisionProfile = mobileProvisionProfile;
    }

    public void setDryRun(boolean dryRun) {
        m_dryRun = dryRun;
    }

    public void setTarget(String target)
    {
        m_target = target;
    }

    public void setSDKLocation(File sdkDir)
    {
        m_SDKLocation = sdkDir;
    }

    /**
     * Also reads the iOS SDK version from this folder's SDKSettings.plist, which reaches
     * Info.plist as CTIosSdkVersion.
     */
    public void setPlatformSDKLocation(File sdkDir)
    {
        m_platformSDKLocation = sdkDir;
		setSDKVersion(sdkDir);
    }

	/**
	 * Takes the Version string from SDKSettings.plist when the file exists and the value is a
	 * string node; otherwise, or after an I/O error that is only printed, m_iosSdkVersion keeps
	 * its previous value.
	 */
	public void setSDKVersion(File sdkDir)
    {
		try
		{
			String sdkPath = sdkDir.getAbsolutePath();  
			File settingsPlistFile = new File(sdkPath + "/" + SDK_SETTINGS_PLIST);
			if(settingsPlistFile.exists())
			{
              Plist settingsPlist = Plist.newFromFile(settingsPlistFile);
              Plist.DictionaryNode plistRoot = settingsPlist.getRootDictionary();
              if(plistRoot.getNode(VERSION) instanceof Plist.StringNode)
              {
            	  Plist.StringNode version = (Plist.StringNode)plistRoot.getNode(VERSION);
            	  m_iosSdkVersion = version.getValue();
              }
			}
		}
		catch (IOException e) 
		{
			e.printStackTrace();
		}
    }

    public void setTimeout(int timeoutSeconds)
    {
        m_timeoutSeconds = timeoutSeconds;
    }

    public void addExtraABC(String abc)
    {
        // Extra ABCs reach the compiler only when the interpreter is not used.
        m_extraABCs.add(new File(abc));
    }

    /**
     * Also receives the -Xlinker values from the response file, appended after any options added
     * earlier.
     */
    public void addLinkerOption(String linkoption)
    {
        m_linkerOptions.add(linkoption);
    }

    /**
     * Compiles without the descriptor namespace or filename; the resulting executable is neither
     * added to the package nor deleted here.
     */
    public void compileShellApp() throws IOException
    {
        createIosBinary(true);
    }

    public void setRemoteContentURI(String remoteContentURI)
    {
        m_remoteContentURI = remoteContentURI;
    }

    /**
     * The assert checks the name only when assertions are enabled. Debug configurations switch
     * m_debug on and simulator ones switch m_simulator on; no later call turns either off again.
     */
    public void setPackageConfiguration(String packageConfiguration)
    {
        assert(packageConfiguration.equals("ipa-test") ||
               packageConfiguration.equals("ipa-debug") ||
               packageConfiguration.equals("ipa-app-store") ||
               packageConfiguration.equals("ipa-ad-hoc") ||
               packageConfiguration.equals("ipa-test-interpreter") ||
               packageConfiguration.equals("ipa-debug-interpreter") ||
               packageConfiguration.equals("ipa-test-interpreter-simulator") ||
               packageConfiguration.equals("ipa-debug-interpreter-simulator") );

        if(packageConfiguration.equals("ipa-debug") ||
            packageConfiguration.equals("ipa-debug-interpreter") || packageConfiguration.equals("ipa-debug-interpreter-simulator"))
            m_debug = true;

        if(packageConfiguration.equals("ipa-test-interpreter-simulator") || packageConfiguration.equals("ipa-debug-interpreter-simulator"))
            m_simulator = true;

        m_configType = packageConfiguration;
    }

    /**
     * Null arguments are ignored by these adders, and setExtLibDir keeps its previous value when
     * given null.
     */
    public void addExtensionsLib(String ext) {
        if (ext != null)
            m_extensionLibs.add(ext);
    }

    public void addExtensionAbc( File abcFile) {
        if (abcFile != null)
            m_extensionAbcs.add(abcFile);
    }

    public void addExportedSymbol( String exportedSymbol) {
        if (exportedSymbol != null)
            m_exportedSymbols.add(exportedSymbol);
    }

    public void setExtLibDir(String extLibDir) {
        if (extLibDir != null)
            m_extLibDir = extLibDir;
    }

    public void setLinkAllFrameworks(boolean linkAllFrameworks) {
        m_linkAllFrameworks = linkAllFrameworks;
    }

    /**
     * Defaults to ipa-app-store, which affects the optimisation default and the iTunesArtwork copy
     * if the setter is never called.
     */
    private String m_configType = "ipa-app-store";
    private File m_mobileProvisionProfile = null;
    private boolean m_compressSWF = false;
    private int m_verbose = 0;
    private boolean m_debug = false;
    private boolean m_debugRuntime = false;
    private boolean m_debugBuiltins = false;
    private boolean m_samplerEnabled = false;
    private boolean m_useInterpreter = false;
    private boolean m_dryRun = false;
    private boolean m_noStrip = false;
    private boolean m_enableSSC = false;
    private int m_moduleSplitLimit = 0;
    private int m_poolSize = 0;
    private boolean m_force32Bit = false;
    private boolean m_logPerf = false;
    private String m_target = "arm-air";
    private String m_stackSize = "1500K";

    private File m_SDKLocation = null;
    private File m_platformSDKLocation = null;
    /**
     * 0 means unset; createIosBinary may raise it to 3.
     */
    private int m_optimizeLevel = 0;
    private int m_timeoutSeconds = 0;
    private String m_remoteContentURI = null;

    private ArrayList<String> m_linkerOptions = new ArrayList<String>();
    private ArrayList<File> m_extraABCs = new ArrayList<File>();

    private File m_rootSwf = null;   // Root SWF passed to the AOT compiler
    private File m_tempSwf = null;   // Temporary file that will be deleted
    
    private String m_debugHost = null;
    /**
     * -1 until setForIncomingDebuggerConnection stores a port.
     */
    private int m_debugPort = -1;
    private String m_extLibDir = null;
    private boolean m_linkAllFrameworks = false;

    private ArrayList<String> m_extensionLibs = new ArrayList<String>();
    private ArrayList<File> m_extensionAbcs = new ArrayList<File>();
    private ArrayList<String> m_exportedSymbols = new ArrayList<String>();
    /**
     * Lets finalizeSig proceed without a provisioning profile.
     */
    private boolean m_simulator = false;
    /**
     * Replaced by setSDKVersion when a platform SDK with a readable version string is given.
     */
    private String m_iosSdkVersion = "5.1";
}
