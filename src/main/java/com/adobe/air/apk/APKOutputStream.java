package com.adobe.air.apk;

import com.adobe.air.ADTException;
import com.adobe.air.ADTOutputStream;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ErrorCodes;
import com.adobe.air.ExtensionDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.Message;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.air.mobile.DebuggingModes;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.ucf.CodeSigner;
import com.adobe.ucf.UCFOutputStream;

import java.awt.Dimension;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.jf.baksmali.main;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class APKOutputStream extends ADTOutputStream {

	protected static final String ASSETS_FOLDER = "assets/";
	protected static final String METAINF_FOLDER = "META-INF/AIR/";
	protected static final String RES_RAW_FOLDER = "res/raw/";
	protected static final String DEBUG_INFO = "debuginfo";
	// marker file telling the runtime to use 32-bit color depth
	protected static final String RGBA8888 = "rgba8888";
	protected static final String RES_FOLDER = "res/";
	protected static final String RES_DRAWABLE_FOLDER = "res/drawable/";
	protected static final String RES_DRAWABLE_H_FOLDER = "res/drawable-hdpi/";
	protected static final String RES_DRAWABLE_L_FOLDER = "res/drawable-ldpi/";
	protected static final String RES_DRAWABLE_M_FOLDER = "res/drawable-mdpi/";
	protected static final String ICON_NAME = "icon.png";
	protected static final String ANDROID_MANIFEST_PATH = "AndroidManifest_template.xml";
	protected static final String ANDROID_MANIFEST_BIN = "AndroidManifest.xml";
	protected static final String RESOURCES_ARSC = "resources.arsc";
	protected static final String CLASSES_DEX_RELEASE_PATH = "Dex/classes_release.dex";
	protected static final String CLASSES_DEX_DEBUG_PATH = "Dex/classes_debug.dex";
	protected static final String CLASSES_DEX_OUT = "classes.dex";
	
	protected static final String PACKAGE_NAME_PRE = "air.";
	protected static final String APPLICATION_XML_FILE = "application.xml";
	
	/**
	 * smali output subfolder, relative to the temp folder, that holds the app entry classes whose
	 * package is rewritten; its path segments match PACKAGE_TO_REPLACE.
	 */
	protected static final String SMALI_OUT_DIR = "/out/air/com/adobe/appentry/";
	/**
	 * Slash-separated package written in the app entry smali files; renameAppEntryPackage replaces
	 * it with the app's package name with dots turned to slashes, e.g. air.com.example.game
	 * becomes air/com/example/game.
	 */
	protected static final String PACKAGE_TO_REPLACE = "air/com/adobe/appentry";
	/**
	 * Placeholder inside GetVersionCode.smali that replaceVersionCode swaps for the descriptor's
	 * version number text.
	 */
	protected static final String VERSION_CODE_TO_REPLACE = "__VERSION_CODE_TO_REPLACE__";
	
	
	// marker library added to release ("apk") packages
	protected static final String ARMEABI_V7A_MARKER = "lib/armeabi-v7a/libNativeABI.so";
	
	/**
	 * Native library folder used by addExtensionsNativeLibs for every configuration other than apk
	 * and captive runtime.
	 */
	protected static final String NATIVE_LIBS_FOLDER = "lib/armeabi/";
	
	/**
	 * Native library folder for the apk and captive-runtime configurations; addCaptiveRuntimeLibs
	 * also copies every .so found under this prefix in the runtime APK.
	 */
	protected static final String NATIVE_LIBS_DEVICE_FOLDER = "lib/armeabi-v7a/";
	
	/**
	 * Runtime APK location under Utils.getSDKRuntimesDir(), opened only for captive-runtime
	 * packages.
	 */
	protected static final String RUNTIME_APK_PATH = "air/android/device/Runtime.apk";
	
	/**
	 * Attribute names on uses-sdk that addAttributes checks against a minimum API level of 8.
	 */
	protected static final String MIN_SDK_VERSION = "android:minSdkVersion";
	protected static final String TARGET_SDK_VERSION = "android:targetSdkVersion";
	// preload swf details
	protected static final String PRELOAD_PROFILE_SWF = "prof/profileragent.swf";
	/**
	 * Entry name the profiler SWF gets in res/raw/, and the file name addPreloadSWFPath looks for
	 * inside a user-supplied preload folder.
	 */
	protected static final String PRELOAD_PROFILE_SWF_NAME = "profileragent.swf";

	// max length of asset file or directory name supported by android opearating system
	private final int MAX_ASSET_FILE_NAME = 100;
	
	//Android density bucket icons
	protected static final int ANDROID_LOW_DENSITY_ICON_SIZE = 36;
	/**
	 * Icon edge sizes in pixels for the ldpi, mdpi and hdpi buckets; addAndroidIcon maps only
	 * these three sizes to a res/drawable-* folder.
	 */
	protected static final int ANDROID_MEDIUM_DENSITY_ICON_SIZE = 48;
	protected static final int ANDROID_HIGH_DENSITY_ICON_SIZE = 72;
	
	// Temporary folder to copy anything
	protected File OsTempDir = new File(System.getProperty("java.io.tmpdir"));
	
	// collection of icons
	private Map<String,File> _sources;	
	
	// Set to remove duplicate attributes from app descriptor
	private HashMap<String, Set<String>> mExcludedAttributeList = null;
	/**
	 * Template element names (manifest, activity, application) whose attributes the descriptor may
	 * not replace; filled in editAndroidManifest before PopulateExcludeAttributeList walks the
	 * template.
	 */
	private Set<String> mRestrictedNodeNames = null;
	/**
	 * Per-element attributes exempt from exclusion even on restricted elements; no entry for an
	 * element means none of its attributes are exempt.
	 */
	private HashMap<String, Set<String>> mOverrideableAttributeList =  null;
	
	// Captive runtime or release
	private static String m_configType = "apk";
	
	// If debug-mode, will contain host and port to connect back to
	private String m_debugHost;
	/**
	 * -1 means no debug port has been set; either debug setter overwrites it.
	 */
	private int m_debugPort = -1;
	
	// path of preload swf to bundle (if provided)
	private static String m_preloadSWFPath = null;
	
	// Location of Android SDK used to do all the processing
    private AndroidDeviceSDK m_androidSDK;
	
	// Set by setExtensionsJars method.
	private File[] m_extensionsJars;
	// Set by setExtensionsLibs method
	private File[] m_extensionsLibs;
	// Set by addExtraResources method
	private List<File> m_extraResources;
	// Set by addExtraLibs method
	private List<File> m_extraLibs;
	
	// Set by addExtraResources
	private Set<String> m_extraResourceDirectoriesSet;
	
	// Set by addExtraResources
	private List<String> m_extraResourceDirectories;
	
	// Temporary directory used by this class
	private File m_tmpJarsDir;
	
	// Set by generateResourcesAndManifest
	private File m_resourceApk;
	
	// Set by generateResourcesAndManifest
	private File m_resourceJar;

	// Tag list that we support in AndroidManifest
    static Set<String> s_androidSupportedTags = null;
	
	// Collects errors reported during AndroidManifest generation.
	private DescriptorValidationException mFailureException = null;
	
	// Descriptor file name used in error messages.
	private String mDescriptorFileName = null;
	
	// Used for sending AndroidManifest error messages
	private Listener mLocalListener = null;
	
	// Used to get the activity that has its action, category set to MAIN, LAUNCHER.
	private int launcherActivityIndex = 0;
	
	// AIR runtime download URL written into the manifest meta-data.
	private String m_airDownloadURL = null;
	
	// Used to bring up incoming or outgoing debug-mode.
	private DebuggingModes.DebugMode mDebugMode = DebuggingModes.DebugMode.None;
	
    /**
     * Deletes the extension jar folder made in addAIRFile and the whole temp folder made by
     * generateResourcesAndManifest before the zip stream closes; each is removed only if its step
     * got far enough to set the field.
     */
    @Override
	public void close() throws IOException {		
		if (m_tmpJarsDir != null) {
			recursiveFileOrFolderDelete(m_tmpJarsDir);
		}
		// The resources folder holds R.java, the R jar, resources.apk and the copied resources.
		if (m_resourceApk != null) {
			recursiveFileOrFolderDelete(m_resourceApk.getParentFile());
		}

		super.close();
	}
    
    /**
     * Inject Android Device SDK information into APKOutputStream.
     */
    public void setAndroidDeviceSDK(AndroidDeviceSDK sdk) throws InvalidInputException {
        // A supplied SDK takes priority over detection in getAndroidSDKDirectory, which only
        // constructs one while m_androidSDK is still null.
        if (sdk == null) {
			throw new InvalidInputException("sdk must be non-null");
		}
        m_androidSDK = sdk;
    }
    
	/**
	 * Update the instance of Android Device SDK.
	 * 
	 * @return the Android Device SDK
	 */
	private AndroidDeviceSDK getAndroidSDKDirectory()
    {
        // Detection with a null location runs lazily; on any failure the field is reset to null,
        // so each later call tries again and callers such as getAapt and generateClassesDex fall
        // back to the tools under Utils.getSDKLibDir().
        try {
            if (null == m_androidSDK)
            {
                m_androidSDK = new AndroidDeviceSDK(null);
            }
        
        } catch (Exception ex) {
            // if we cannot detect it, return null to let upper level decide what to do.
            m_androidSDK = null;
        }

        return m_androidSDK;
    }

    /**
     * m_configType is static, so the value set here is shared by every APKOutputStream instance;
     * it selects the entry jar in generateClassesDex and gates the marker, profiler, debug-icon
     * and captive-runtime steps, and any value other than the five known ones makes
     * generateClassesDex throw.
     */
    protected void setConfigType(String config) {
		m_configType = config;
	}
    
    protected String getConfigType() {
    	return m_configType;
    }
    
    /**
     * The two debug setters form a small state machine on mDebugMode: None moves to ConnectMode
     * here or to ListenMode in the incoming setter, and calling the other one afterwards moves to
     * ConflictMode and throws. ConflictMode stays, so addApplicationDescriptor refuses the package
     * later as well. Host and port are stored before the check.
     */
    protected void setForOutgoingDebuggingConnection(String host, int port) throws IOException {
        
        m_debugHost = host;
        m_debugPort = port;
        if (mDebugMode == DebuggingModes.DebugMode.ListenMode || mDebugMode == DebuggingModes.DebugMode.ConflictMode) {
        	mDebugMode = DebuggingModes.DebugMode.ConflictMode;
        	throw new IOException("setForIncomingDebuggerConnection and setForOutgoingDebuggingConnection are mutually exclusive.");
        }
        else
        	mDebugMode = DebuggingModes.DebugMode.ConnectMode;
        
    }
    
    /**
     * Also static; read only for the apk-profile configuration, where null selects the profiler
     * SWF bundled next to this class.
     */
    protected void setPreloadSWFPath(String swfPath) {
    	m_preloadSWFPath = swfPath;
    }
    
    /**
     * Incoming counterpart of setForOutgoingDebuggingConnection; the port is overwritten even when
     * the call ends in ConflictMode.
     */
    protected void setForIncomingDebuggerConnection(int port) throws IOException {
        
    	m_debugPort = port;
    	if (mDebugMode == DebuggingModes.DebugMode.ConnectMode || mDebugMode == DebuggingModes.DebugMode.ConflictMode) {
    		mDebugMode = DebuggingModes.DebugMode.ConflictMode;
        	throw new IOException("setForIncomingDebuggerConnection and setForOutgoingDebuggingConnection are mutually exclusive.");
    	}
    	else
    		mDebugMode = DebuggingModes.DebugMode.ListenMode;
        
    }

    /**
     * When non-null, editAndroidManifest writes this value as the airDownloadURL meta-data on the
     * template's first activity.
     */
    public void setAIRDownloadURL(String downloadURL) {
    	m_airDownloadURL = downloadURL;
    }
    
	/**
	 * finalizeSig casts codeSigner to APKSigner, so this factory has to keep returning that type.
	 */
	@Override
	protected CodeSigner getCodeSigner() {
		return new APKSigner();
	}

	// Builds the Android package name from the application id.
	public static String getPackageName(String appIdentifier) {
		// Worked example: com.my-app..2go. becomes air.com.my-app..2go., then
		// air.com.my_app..2go., repeated dots collapse to air.com.my_app.2go., the trailing dot is
		// dropped, and the segment starting with a digit gets an A, giving air.com.my_app.A2go.
		// The same name goes to the manifest, aapt's R.java and the smali package rewrite.
		String packageName = PACKAGE_NAME_PRE + appIdentifier;
		packageName = packageName.replace('-', '_');
		// replace consecutive multiple dots by single dot.
		packageName = packageName.replaceAll("\\.\\.*", ".");
		if (packageName.endsWith("."))
			packageName = packageName.substring(0, packageName.length() - 1);
		// no digits or underscores right after dots.
		packageName = packageName.replaceAll("\\.([0-9_])", "\\.A$1");		
		return packageName;
	}

	@Override
	public void addApplicationDescriptor(ApplicationDescriptor descriptor, boolean isCodeSigningApplication)
			throws IOException {
		// Order matters: super registers the descriptor that getApplicationDescriptor() returns,
		// the icon steps need it for size lookups, and the listener must exist before manifest
		// generation reports into it.
		super.addApplicationDescriptor(descriptor, isCodeSigningApplication);

		// validate descriptor in case we are not given with the source. 
		if (_sources == null)
			getApplicationDescriptor().validate(m_validationParams);
		
		// With a source map, the three density icons are read from _sources right away; otherwise
		// icons come from the zip through addIconFromZipEntry or as defaults from addAIRFile.
		if (_sources != null)
			addIconFolder();
		
		// get the descriptor file name for nice error messages.
		// This name will appear in the error messages.
		mDescriptorFileName = descriptor.getDescriptorFileName();
		
		// The listener folds every manifest message into one DescriptorValidationException,
		// creating it on the first message and appending later ones, which failIfError throws; it
		// is created once per stream, so messages accumulate across calls.
		if (mLocalListener == null)
			mLocalListener = new Listener() {
	            public void progress(int completed, int total) {
	            }
	            public void message(Message message) {
	            if (mFailureException == null) {
	                    mFailureException = new DescriptorValidationException(message);
	                } else {
	                    mFailureException.appendErrorMessage(message);
	                }
	            }
	        };

		String packageName = getPackageName(descriptor.id());
		String[] version = descriptor.versionNumber().split("\\.");
		int versionNumber = 0;
		int multiplier = 1000000;
		// convert version name to version code, e.g.:
		//     1.1.1 -> 1001001, 1.1.100 -> 1001100
		for (int i = 0; i < version.length; i++) {
			versionNumber += Integer.parseInt(version[i]) * multiplier;
			multiplier = multiplier / 1000;
		}
		// generateResourcesAndManifest must run first: it sets m_resourceJar, which
		// generateClassesDex passes to dx, and m_resourceApk, which addResourcesAndManifest copies
		// from.
		generateResourcesAndManifest(packageName, descriptor, versionNumber);
		generateClassesDex(packageName);
		addResourcesAndManifest();
		addARMEABIv7AMarker();
		StringBuilder buf = new StringBuilder();		
		// The debuginfo body depends on the mode, e.g. ConnectMode with host H and port 7936 gives
		// the lines outgoingDebugHost=H and outgoingDebugPort=7936; in None mode the buffer stays
		// empty but the entry is still written below.
		switch(mDebugMode) {
			case ListenMode:
				buf.append("incomingDebugPort=")
					.append(m_debugPort)
					.append("\n");
				break;
			case ConnectMode:
				buf.append("outgoingDebugHost=")
					.append(m_debugHost)
					.append("\n");
				buf.append("outgoingDebugPort=")
					.append(m_debugPort)
					.append("\n");
				break;
			case ConflictMode:
				throw new InvalidInputException(" -connect and -listen options cannot be used together.");
		}
                // if set use32bitColorDepth to true in app descriptor, add this pin as an indicator
                if (descriptor.useAndroid32bitColorDepth())
                {
                        // An empty entry is enough, as only the presence of res/raw/rgba8888
                        // carries the setting; addResourcesAndManifest skips any aapt copy of that
                        // path.
                        InputStream pInfo = new ByteArrayInputStream( new byte[0]);
                        this.addFileFromStream( RGBA8888, pInfo, DEFAULT_FILE_PERMISSONS, true, RES_RAW_FOLDER );
                }
		
		// addResourcesAndManifest filters res/raw/debuginfo out of resources.apk, so this entry is
		// the only one with that path.
		this.writeDebuggerValuesToPackage(buf);
		addPreloadSWFPath();
		addCaptiveRuntimeLibs();
	}
	
	
	/**
	 * Only apk-profile packages get res/raw/profileragent.swf: the bundled copy when no path was
	 * set, otherwise the file of that name inside the given folder, which must be a directory
	 * containing it.
	 */
	private void addPreloadSWFPath() throws IOException {		
		if (!m_configType.equals("apk-profile")) {
			return;
		}
		
		if (m_preloadSWFPath == null) {
			addFileFromStream(PRELOAD_PROFILE_SWF_NAME, getClass().getResourceAsStream(PRELOAD_PROFILE_SWF), DEFAULT_FILE_PERMISSONS, true, RES_RAW_FOLDER);
		}else {
			File swfDir = new File(m_preloadSWFPath);
			if(!swfDir.isDirectory()){
				throw new InvalidInputException(" Preload SWF path is not a valid directory ");
			}
			
			File swfFilePath = new File(swfDir.getAbsolutePath() +File.separator+PRELOAD_PROFILE_SWF_NAME);
			if (!swfFilePath.exists()) {
				throw new InvalidInputException(" Preload SWF does not exist in the path. ");
			}
			
			addFileFromStream(PRELOAD_PROFILE_SWF_NAME, new FileInputStream(swfFilePath), DEFAULT_FILE_PERMISSONS, true, RES_RAW_FOLDER);
		}
	}
	
	
	/**
	 * Maps descriptor icon paths to files on disk; addAndroidIcon looks icons up here by the path
	 * getIcon returns, and a non-null map makes addApplicationDescriptor add icons instead of
	 * validating the descriptor.
	 */
	public void setSources(Map<String,File> sources) {
		_sources = sources;
		
	}

	/**
	 * Before the normal copy of the input package, each extension descriptor at
	 * META-INF/AIR/extensions/<id>/META-INF/ANE/extension.xml is parsed for its Android-ARM native
	 * library, which is the extension's jar; these are written to a temp folder as <id>.jar for dx
	 * and kept out of assets/.
	 */
	@Override
	protected void addAIRFile(ZipFile inputFile, String expectedMimetype, String targetPlatform, Set<String> exclusionList)  throws InvalidInputException, SDKDamagedException {
		HashMap<String, String> nativeLibs = new HashMap<String, String>();
		
		try {
			// To find extension descriptors and their associated native libraries
			Pattern extensionDescriptorPattern = Pattern.compile("META-INF/AIR/extensions/([^/]+)/META-INF/ANE/extension.xml");

			Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>)inputFile.entries();
			while(entries.hasMoreElements()) {
				ZipEntry entry = entries.nextElement();
				String name = entry.getName();
				Matcher em = extensionDescriptorPattern.matcher(name);

				if (em.matches()) {
					ExtensionDescriptor ed = new ExtensionDescriptor(inputFile.getInputStream(entry), true, entry.getName());
					String nativeLibrary = ed.getNativeLibrary("Android-ARM");
						
					if (nativeLibrary != null) {
						String extensionId = em.group(1);
						// group 1 is extensionId
						nativeLibs.put(extensionId, "META-INF/AIR/extensions/" + extensionId + "/" + "META-INF/ANE" + "/" + "Android-ARM" + "/" + nativeLibrary);
					}
				}
			}		
			
			// Extract Extensions native libraries
			m_tmpJarsDir = Utils.createTempDirectory();			
			// Each mapped jar is streamed in 1 KB chunks to m_tmpJarsDir/<extensionId>.jar; the id
			// keeps names apart, e.g. id com.example.vibe gives com.example.vibe.jar.
			for (String extId : nativeLibs.keySet()) {				
				String nativeLibPath = nativeLibs.get(extId);
				InputStream inStream = inputFile.getInputStream(inputFile.getEntry(nativeLibPath));
				OutputStream outStream = new BufferedOutputStream(new FileOutputStream(m_tmpJarsDir + File.separator + extId + ".jar"));

	            byte[] buf = new byte[1024];
	            int n = 0;
	            while ((n = inStream.read(buf, 0, 1024)) > -1) {
	                outStream.write(buf, 0, n);
	            }
	            
	            inStream.close();
	            outStream.close();			
			}
			
			// Whatever the temp folder holds becomes the dex input list, replacing any earlier
			// setExtensionsJars value; close deletes the folder.
			m_extensionsJars = m_tmpJarsDir.listFiles();
			
		} catch (DescriptorValidationException e) {
			throw new InvalidInputException("File " + inputFile.getName() + " has an invalid extension descriptor: " + e.getMessage());
		} catch (IOException e) {
			throw new InvalidInputException("File " + inputFile.getName() + " is malformed. " + e.getMessage());
		}

		// The caller's exclusionList is replaced by the native-library paths, so the extension
		// jars are not copied into assets/. The jars are already in m_extensionsJars here, so if
		// the descriptor is added during this call, generateClassesDex sees them.
		super.addAIRFile(inputFile, expectedMimetype, targetPlatform, new HashSet<String>(nativeLibs.values()));
		
		// Add default icons when the descriptor lists none
		if(m_applicationDescriptor != null && m_applicationDescriptor.appIcons().isEmpty())
		{
			try {
				addIconFolder();
			} catch (IOException e) {
				throw new InvalidInputException("Unable to add default icon");
			}			
		}
	}
	
	
	/**
	 * The descriptor goes to assets/META-INF/AIR/application.xml; that folder is not exactly
	 * ASSETS_FOLDER, so validateAssetsFileName does not run on it.
	 */
	public void addApplicationDescriptorFile(File desFile) throws IOException {
    	InputStream in = new FileInputStream(desFile);	   	
    	addFileFromStream(APPLICATION_XML_FILE, in, DEFAULT_FILE_PERMISSONS, true, ASSETS_FOLDER + METAINF_FOLDER);		
	}

	
	/**
	 * An exact match wins; otherwise the smallest listed size above wantedSize is preferred, the
	 * largest below it is the fallback, and 0 comes back when no size has an icon. E.g. with icons
	 * 29, 57 and 114, 36 and 48 both resolve to 57 and 72 resolves to 114; with only 29 and 32, 48
	 * resolves to 32.
	 */
	private int getClosestIconSize(int wantedSize){
		int closestLargerSize = 0;
		int closestSmallerSize = 0;
		
		if (getApplicationDescriptor().getIcon(wantedSize) != null)
			return wantedSize;
		else {
			Map<Integer, String> iconSizes = getApplicationDescriptor().appIconsMap();
			
			Set<Map.Entry<Integer, String>> entries = iconSizes.entrySet();
			for (Map.Entry<Integer, String> entry : entries) {
				int iconSize = entry.getKey();
				if (iconSize <= wantedSize) {
					if ((closestSmallerSize == 0 
								|| ((iconSize-wantedSize) > closestSmallerSize - wantedSize)) 
							&& getApplicationDescriptor().getIcon(iconSize) != null)
						closestSmallerSize = iconSize;			
				}
				else {
					if ((closestLargerSize == 0 
							|| ((iconSize - wantedSize) < closestLargerSize - wantedSize)) 
						 && getApplicationDescriptor().getIcon(iconSize) != null)
						closestLargerSize = iconSize;
				}
			}			
		}
		
		return closestLargerSize != 0 ? closestLargerSize : closestSmallerSize;
	}
	
	
	/**
	 * Writes icon.png into the density folder for iconSize using the closest descriptor icon from
	 * _sources; when getIcon yields null, the icon.png bundled next to this class is used.
	 * _sources must hold every path getIcon can return, since the lookup result goes straight into
	 * FileInputStream.
	 */
	private void addAndroidIcon(int iconSize) throws IOException{
		String folder = null;
		switch(iconSize){
			case ANDROID_LOW_DENSITY_ICON_SIZE: folder = RES_DRAWABLE_L_FOLDER; break;
			case ANDROID_MEDIUM_DENSITY_ICON_SIZE: folder = RES_DRAWABLE_M_FOLDER; break;
			case ANDROID_HIGH_DENSITY_ICON_SIZE: folder = RES_DRAWABLE_H_FOLDER; break;
		}
		
		String iconPath = getApplicationDescriptor().getIcon(getClosestIconSize(iconSize));						
		if (iconPath != null) {
			File file = _sources.get(iconPath);
			addFileFromStream(ICON_NAME, new FileInputStream(file), DEFAULT_FILE_PERMISSONS, true, folder);
		}else
			addFileFromResource(ICON_NAME, true, folder);		
	}
	
	// Adds the warning icon for debug builds.
	private void addMiscIcons() throws IOException {
		final String ERROR_ICON_PATH = "miscIcons/mp_warning_32x32_n.png";
		final String ERROR_ICON = "mp_warning_32x32_n.png";
		
		// Only apk-debug gets the warning image, in the density-neutral res/drawable/ folder.
		if (m_configType.equals("apk-debug")) {
			addFileFromStream(ERROR_ICON, getClass().getResourceAsStream(ERROR_ICON_PATH), DEFAULT_FILE_PERMISSONS, true, RES_DRAWABLE_FOLDER);
		}
	}
	
	/**
	 * Adds the low, medium and high bucket icons in that order; several buckets may reuse the same
	 * source image.
	 */
	private void addIconFolder() throws IOException {
		addAndroidIcon(ANDROID_LOW_DENSITY_ICON_SIZE);
		addAndroidIcon(ANDROID_MEDIUM_DENSITY_ICON_SIZE);
		addAndroidIcon(ANDROID_HIGH_DENSITY_ICON_SIZE);
	}
	
	/**
	 * Copies the resources.arsc stored next to this class in the jar to the package root,
	 * unchanged.
	 */
	public void addResourcesArsc() throws IOException {
		addFileFromResource(RESOURCES_ARSC, true, ""); 
	}
	
	/**
	 * Checkpoint for the listener's collected errors: throwing the accumulated exception surfaces
	 * several manifest problems together rather than one at a time.
	 */
	private void failIfError() throws DescriptorValidationException {
    	if (mFailureException != null) {
            throw mFailureException;
        }
    }
	
	// Create application-specific AndroidManifest.xml file.
	private File createAndroidManifestXml(String packageName, ApplicationDescriptor descriptor, int appVersionCode, File tempDir) throws IOException {
		// Create a file that we will use to store an app-specific AndroidManifest.xml
		File tempAMF = new File(tempDir, ANDROID_MANIFEST_BIN);
		
		if (tempAMF != null) {
			// Edit application-specific AndroidManifest.xml too.
			editAndroidManifest(descriptor, tempAMF);
			
			// editAndroidManifest reports problems through mLocalListener instead of throwing, so
			// this check stops the build before AppManifestHandler runs on a broken file.
			failIfError();
			
			// if version label starts with @, add a \ before it
			String appVersionName = descriptor.versionLabel();
			// aapt reads a value starting with @ as a resource reference, so a label such as @home
			// becomes \@home to stay literal.
			if (appVersionName.startsWith("@"))
				appVersionName = "\\" + appVersionName;
			
			// AppManifestHandler builds the final manifest from the edited template and returns
			// the path of a new file, or null on failure; it can report errors through the same
			// listener, hence the second check.
			String appSpecificAndroidManifest = AppManifestHandler.createAppSpecificManifestXml(tempAMF.getCanonicalPath(), packageName, appVersionCode, appVersionName, mLocalListener, mDescriptorFileName, hasCaptiveRuntime());									
			failIfError();
			
			if (appSpecificAndroidManifest == null)
				throw new IOException("Unable to create AndroidManifest ");
			
			File source = new File(appSpecificAndroidManifest);
			
			// NB: Clear tempAMF firstly to make renaming source successful 
			tempAMF.delete();			
			// The result takes the template file's name so aapt receives a file called
			// AndroidManifest.xml; generateResourcesAndManifest then checks that this file exists.
			source.renameTo(tempAMF);
		}
		
		return tempAMF;
	}
	
	/**
	 * Reads the whole file with the platform default charset, replaces every occurrence of the
	 * placeholder and writes it back in place; e.g. version 1.2.3 puts the text 1.2.3 where
	 * __VERSION_CODE_TO_REPLACE__ was.
	 */
	private void replaceVersionCode(File smaliFile, String versionCode) throws IOException {
		char[] buffer = new char[(int)smaliFile.length()];
		FileReader inFile = new FileReader(smaliFile);
		inFile.read(buffer);
		inFile.close();
		
		String s = new String(buffer);
		s = s.replace(VERSION_CODE_TO_REPLACE, versionCode);

		FileWriter outFile = new FileWriter(smaliFile);
		outFile.write(s);
		outFile.close();
	}
	
	/**
	 * Turns the dx output into .smali text with baksmali under tmpFolder/out, rewrites the package
	 * path in each file directly inside the app entry folder, and assembles the whole out tree
	 * with smali into out/classes.dex, which is returned. Subfolders of the app entry folder are
	 * not rewritten, and baksmali must create that folder, since listFiles returns null otherwise.
	 */
	private File renameAppEntryPackage(String outputDexPath, String tmpFolderPath, String packageName) throws IOException {

		// baksmali takes the dex and an -o output folder; the smali call below takes the folder
		// and an -o dex path.
		String[] argsDecompile = {outputDexPath, "-o", tmpFolderPath + "/out"};
		
        // 1. decompile to get .smali files
		main.main(argsDecompile);
        
		File inputDir = new File(tmpFolderPath + SMALI_OUT_DIR);
		File[] listOfFiles = inputDir.listFiles(); 
		
		for (int i = 0; i < listOfFiles.length; i++)
		{
			File input = listOfFiles[i];
			if(input.isFile())
			{
				// Each file is first moved aside to name.smali.temp, and ReplaceStringFile writes
				// the rewritten text back under the original name.
				File output = new File(input.getCanonicalPath() + ".temp");
				input.renameTo(output);				
				ReplaceStringFile.replace(output.getCanonicalPath(), input.getCanonicalPath(), PACKAGE_TO_REPLACE, packageName.replace('.', '/'));
				// replace the VERSION_CODE_TO_REPLACE string with application version code
				if (input.getName().equals("GetVersionCode.smali")) {
					replaceVersionCode(input, m_applicationDescriptor.versionNumber());
				}
			}
		}
		
        // 2. compile to get new classes.dex file, with new package name: air.appId
		File input = new File(tmpFolderPath + "/out");
		File target = new File(tmpFolderPath + "/out/classes.dex");
		String[] args = { input.getCanonicalPath(), "-o", target.getCanonicalPath() };
		org.jf.smali.main.main(args);
		
		return target;
	}
	

	/**
	 * Prefers tools/ in the latest API platform folder and falls back to platform-tools/ at the
	 * SDK root; if an SDK is detected but neither exists this throws, whereas getAapt's fallback
	 * applies only when no SDK is detected.
	 */
	private String getAndroidSDKPlatformToolPath() throws IOException, ADTException {
		if (null == getAndroidSDKDirectory()) {
			throw new ADTException("Could not locate Android SDK platforms tools directory", 13);
		}
		File androidSDKPlatformToolPath = new File(m_androidSDK.getPlatformDirectoryForLatestAPI(), "tools");
		if (!androidSDKPlatformToolPath.exists()) {
			androidSDKPlatformToolPath = new File(m_androidSDK.getSDKLocation(), "platform-tools");
			if (!androidSDKPlatformToolPath.exists())
				throw new ADTException("Could not locate Android SDK platforms tools directory", 13);
		}
		return androidSDKPlatformToolPath.getCanonicalPath();
	}
	
	/**
	 * Resolves data/ inside the latest API platform folder; any failure, including no SDK, ends in
	 * the IOException below.
	 */
	private String getAndroidSDKPlatformDataPath() throws IOException {
		if (null != getAndroidSDKDirectory()) {
			File androidSDKPlatformDataPath = new File(m_androidSDK.getPlatformDirectoryForLatestAPI(), "data");

			if (androidSDKPlatformDataPath.exists()) {
				return androidSDKPlatformDataPath.getCanonicalPath();
			}
		}
		throw new IOException("Could not locate Android SDK platforms data directory");
	}

	
	/**
	 * aapt.exe when os.name contains Windows, plain aapt elsewhere; a detected SDK's tool folder
	 * wins over the copy under Utils.getSDKLibDir()/android/bin.
	 */
	private File getAapt() throws IOException {
		String name = "aapt" + (System.getProperty("os.name").indexOf("Windows") != -1 ? ".exe" : "");  
				
		if (getAndroidSDKDirectory() != null) {
			return new File (getAndroidSDKPlatformToolPath(), name);
		}
		else { // use the aapt bundled with the AIR SDK
			return new File(Utils.getSDKLibDir(), "android/bin/" + name);
		}
	}
	
	/**
	 * Copy the app entry "res" folder and put the application name into each strings.xml.
	 * 
	 * @param descriptor
	 * @param tempDir
	 * @return
	 * @throws IOException
	 */
	private File editAppEntryResources(ApplicationDescriptor descriptor, File tempDir) throws IOException
	{
		// Works on a language-filtered copy under tempDir, so the SDK's own strings.xml files are
		// left unmodified. The en localized name, when present, replaces descriptor.name() as the
		// default for every folder without its own translation.
		File copiedAppEntryResources = copySupportedLanguagesResources(new File(Utils.getSDKLibDir(), "android/lib/resources/app_entry/res"), tempDir, "app_entry_res");
		
		String defaultAppName = descriptor.name();
		Map<String,String> localizedNames = descriptor.localizedNames();
		if (localizedNames.containsKey("en")) {
			defaultAppName = localizedNames.get("en");
		}
		
		// Language folder name prefix
		final int prefixLength = "values-".length();
		
		// Process each language folder
		for (String langFolder : copiedAppEntryResources.list()) {
			// Folder-to-language mapping: values is shorter than values- and counts as en,
			// values-fr gives fr, and values-zh-rCN gives zh-CN after the special case below.
			if (!langFolder.startsWith("values"))
				continue;

			// Default language: English
			String appName = defaultAppName;
			// Language, like "en", extracted from values-en folder name
			String lang = langFolder.length() < prefixLength ? "en" : langFolder.substring(prefixLength, langFolder.length());
			// Handle special Chinese languages
			if (lang.equals("zh-rCN")) lang = "zh-CN";
			if (lang.equals("zh-rTW")) lang = "zh-TW";

			if (descriptor.localizedNames().containsKey(lang)) {
				appName = descriptor.localizedNames().get(lang);
			}

			// if the name starts with @, add a \ before it
			if (appName.startsWith("@")) {
				appName = "\\" + appName;
			}
			
			// Replace
			// '&', '&amp;'
			// '<', '&lt;'
			// '>', '&gt;'
			// '"', '&quot;'
			// ''', '\\''
			appName = appName.replaceAll("&", "&amp;");
			// & was escaped on the line above before these, so the entities added here are not
			// escaped again; e.g. Tom & "Jerry's" ends as Tom &amp; &quot;Jerry\'s&quot;.
			appName = appName.replaceAll("<", "&lt;");
			appName = appName.replaceAll(">", "&gt;");
			appName = appName.replaceAll("\"", "&quot;");
			appName = appName.replaceAll("'", "\\\\'");

			final String APP_VERSION_TAG = "APP_VERSION";
			final String APP_NAME_TAG = "APP_NAME";

			File stringsFile = new File(copiedAppEntryResources, langFolder + "/strings.xml");

			// Read in strings
			FileInputStream stringsIn = new FileInputStream(stringsFile);
			StringBuilder strings = new StringBuilder(new String(Utils.readIn(stringsIn), "UTF-8"));
			stringsIn.close();

			// Only the first APP_NAME in strings.xml is replaced; each strings.xml must contain
			// it, because indexOf returns -1 otherwise and StringBuilder.replace throws.
			int startidx = strings.indexOf(APP_NAME_TAG);
			strings.replace(startidx, startidx + APP_NAME_TAG.length(), appName);

			// Write out strings
			FileOutputStream stringsOut = new FileOutputStream(stringsFile);
			// Written back as UTF-8, the same encoding it was read with, so non-ASCII names
			// survive.
			Utils.writeThrough(new ByteArrayInputStream(strings.toString().getBytes("UTF-8")), stringsOut);
			stringsOut.close();
		}

		return copiedAppEntryResources;
	}


	/**
	 * Copy localized resources to temporary folder.
	 * 
	 * @param sourceFolder
	 *            source folder
	 * @param tempDir
	 *            temporary folder
	 * @param destFolderName
	 *            name of the destination folder inside tempDir
	 * @return
	 * @throws IOException
	 */
	private File copySupportedLanguagesResources(File sourceFolder, File tempDir, String destFolderName) throws IOException {
		// Copies every child of sourceFolder except values folders for languages the app does not
		// list: zh-rCN and zh-rTW both count as zh, plain values counts as en, and en is always
		// kept. A null supportedLanguages means ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES;
		// e.g. with [fr], values and values-fr are kept, values-de is dropped, and so is any other
		// values- qualifier that is not a listed language.
		File destFolder = new File(tempDir, destFolderName);

		if (!sourceFolder.exists()) {
			throw new SDKDamagedException(sourceFolder.getPath());
		}

		// mkdirs runs after the existence check, so an absent SDK folder leaves nothing behind in
		// tempDir.
		destFolder.mkdirs();
		
		for (File sourceChild : sourceFolder.listFiles()) {			
			String folderName = sourceChild.getName();
			if (folderName.startsWith("values")) {
				int prefixLength = "values-".length();			
				// default values folder is English
				String lang = folderName.length() < prefixLength ? "en" : folderName.substring(prefixLength, folderName.length());
				if (lang.equals("zh-rCN") || lang.equals("zh-rTW"))
					lang = "zh";
				
				List<String> supportedLanguages = getApplicationDescriptor().supportedLanguages();
				if(supportedLanguages==null){
					supportedLanguages = new ArrayList<String>(ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES);
				}
				if ((!supportedLanguages.contains(lang.toLowerCase())) 
						&& !lang.equals("en")) {
					continue;
				}			
			}
			
			File destChild = new File(destFolder, sourceChild.getName());		
			Utils.copyTo(sourceChild, destChild);
		}

		return destFolder;
	}
	
	/**
	 * Uses aapt tool to generate a resource file that contains all resources. It also generates an
	 * R.java file that can be used as the resource class that contains IDs of resources. The
	 * R.java resource class is compiled into R.jar which is later added to classes.dex as part
	 * of packaging process.
	 */
	private void generateResourcesAndManifest(String packageName, ApplicationDescriptor descriptor, int appVersionCode) throws IOException {
		
		// Android tool required for resource compilation.
		String pathToAaptTool = getAapt().getPath();
		// Fails as a damaged SDK when the aapt file does not exist, before any temp files are
		// made.
		if (!new File(pathToAaptTool).exists()){
			throw new SDKDamagedException(pathToAaptTool);
		}
		
		// Create temporary work directory.
		File tempDir = Utils.createTempDirectory(OsTempDir);
		// deleteOnExit only removes the folder if it is empty at exit; close deletes it
		// recursively through m_resourceApk's parent.
		tempDir.deleteOnExit();
		
		// Create application-specific AndroidManifest.xml file 
        File androidManifestXmlFile = createAndroidManifestXml(packageName, descriptor, appVersionCode, tempDir);	
        if (!androidManifestXmlFile.exists()) {
        	throw new IOException("Unable to create AndroidManifest.");
        }
        
        // R.java and the compiled R classes both go straight into tempDir, next to resources.apk.
        String destDirForRJavaFile = tempDir.getCanonicalPath();
        String destDirForRJavaClasses = tempDir.getCanonicalPath();
        
        // Replace texts in the default strings.xml to provide application-specific lauguage resources.
        File appEntryResources = editAppEntryResources(descriptor, tempDir);
        
        // Copy resouce from captive runtime folder
        File captiveRuntimeResources = copySupportedLanguagesResources(new File(Utils.getSDKLibDir(), "android/lib/resources/captive_runtime/res"), tempDir, "captive_runtime_res");
        
        // Android Resource jar stub.
        File androidResJar = new File(Utils.getSDKLibDir(), "android/lib/resources/android-res.jar");
        
        // Generated resource file.
        File apkFileToOutput = new File(tempDir, "resources.apk");
        
        if (hasCaptiveRuntime()) {
        	if (!captiveRuntimeResources.exists())
        		throw new SDKDamagedException(captiveRuntimeResources.getPath());
        }
        
        if(!androidResJar.exists()){
        	throw new SDKDamagedException(androidResJar.getPath());
        }
                
        
        // aapt arguments:
        // * the first resources folder (-S) is the app entry folder holding strings.xml
        //   with the application name
        List<String> aaptCommand = new LinkedList<String>();
        // Arguments in order: package mode, -z, -u, -J for the R.java folder, -M for the manifest,
        // one -S per resource folder, -I for the framework resource jar, API levels 8 and 11 for
        // min and target SDK, the version code and label, and -F for the output resources.apk.
        aaptCommand.add(pathToAaptTool);
        aaptCommand.add("package"); 
        aaptCommand.add("-z");
        aaptCommand.add("-u");
        aaptCommand.add("-J"); aaptCommand.add(destDirForRJavaFile);
        aaptCommand.add("-M"); aaptCommand.add(androidManifestXmlFile.getPath());
        aaptCommand.add("-S"); aaptCommand.add(appEntryResources.getPath());
        boolean needsAutoAddOverlayArg = false;
        
        // Captive-runtime resources and every extra resource folder become further -S folders;
        // once more than one -S is given, --auto-add-overlay lets aapt add resources that exist
        // only in a later folder instead of rejecting them.
        if (hasCaptiveRuntime()) {
            aaptCommand.add("-S"); aaptCommand.add(captiveRuntimeResources.getPath());
            needsAutoAddOverlayArg = true;
        }
        
        if (m_extraResourceDirectories != null) {
        	Iterator<String> i = m_extraResourceDirectories.iterator();
        	while (i.hasNext()) {
        		String artifactsResource = i.next();
                aaptCommand.add("-S"); aaptCommand.add(artifactsResource);
                needsAutoAddOverlayArg = true;
        	}
        }
        
        if (needsAutoAddOverlayArg)
        	aaptCommand.add("--auto-add-overlay");
        
        aaptCommand.add("-I"); aaptCommand.add(androidResJar.getPath());
        aaptCommand.add("--min-sdk-version"); aaptCommand.add("8");
        aaptCommand.add("--target-sdk-version"); aaptCommand.add("11");
        // The integer computed in addApplicationDescriptor, e.g. 1001001 for 1.1.1.
        aaptCommand.add("--version-code"); aaptCommand.add(Integer.toString(appVersionCode));
        aaptCommand.add("--version-name"); aaptCommand.add(descriptor.versionLabel());
        aaptCommand.add("-F"); aaptCommand.add(apkFileToOutput.getPath());
        
        
        // Run the aapt tool
        String aaptOutputString = null;
        try {
            // stderr is captured for the error message and stdout is drained on its own thread, so
            // a full pipe cannot stall aapt before waitFor returns.
            ProcessBuilder pb = new ProcessBuilder(aaptCommand);
            Process p = pb.start();       
            ByteArrayOutputStream aaptOutput = new ByteArrayOutputStream();
            new com.adobe.ucf.Utils.OutputEater(p.getErrorStream(), aaptOutput).start();
            new com.adobe.ucf.Utils.OutputEater(p.getInputStream()).start();    
            p.waitFor();
            
            // A non-zero exit keeps the stderr text; the ADTException is raised outside the try,
            // so the catch-all below does not turn it into the generic "Unable to run aapt".
            if (p.exitValue() != 0){
				aaptOutputString = new String( aaptOutput.toByteArray(), "UTF-8");
			}
        } catch (Exception e) {
            throw new IOException("Unable to run aapt");
        }
        
        // Raise an error if anything went wrong.
        if (aaptOutputString != null) {
        	throw new ADTException("aapt tool failed:" + aaptOutputString, 17);
        }
        
        // Now, use the R.java resource id class, and compile it to bytecode
        File rJavaFile = new File(destDirForRJavaFile, "R.java");		
       
		if (!rJavaFile.exists()) {
			throw new IOException("could not generate an R.java file.");
		}

        // ResourceBytecodeGenerator compiles R.java into a jar in tempDir; generateClassesDex
        // passes that jar to dx.
        File resourceJarFile = ResourceBytecodeGenerator.generateFromRFile(rJavaFile, new File(destDirForRJavaClasses));
        if (!resourceJarFile.exists()) {
        	throw new IOException("could not generate bytecode for R.java class.");
        } 
        
        if (!apkFileToOutput.exists()) {
        	throw new IOException("could not generate a resource apk.");
        }
        
        // Both fields are set only after every check passes, and close deletes this temp folder
        // only once m_resourceApk is set.
        m_resourceJar = resourceJarFile;
        m_resourceApk = apkFileToOutput;
	}
	
	// Use dx tool to create a classes.dex from a jar file
	private void generateClassesDex(String packageName) throws IOException {
		
		// Writes the chosen entry jar and FlashRuntimeExtensions.jar to a temp folder, runs dx
		// over them with the R jar, runtime classes and extension jars, rewrites the package in
		// the result and adds it as classes.dex at the package root; the temp folder is deleted at
		// the end only when every step succeeds.
		InputStream inClsJarStream = null;
				
		// Release entry jar for apk, apk-emulator and apk-captive-runtime, debug entry jar for
		// apk-debug and apk-profile; any other value throws before temp files exist.
		if (m_configType.equals("apk") || m_configType.equals("apk-emulator") || m_configType.equals("apk-captive-runtime")) {	
			inClsJarStream = getClass().getResourceAsStream("Dex/AppEntry_release.jar");
		}
		else if (m_configType.equals("apk-debug") || m_configType.equals("apk-profile")) {
			inClsJarStream = getClass().getResourceAsStream("Dex/AppEntry_debug.jar");	
		}
		else {
			throw new IOException("Unknown APK Config Type");
		}

		// create a temp dir
		File tempDir  = Utils.createTempDirectory(OsTempDir);
		tempDir.deleteOnExit();
		
        // Paths of the intermediate files used to build classes.dex
		String inputJarPath = tempDir.getCanonicalPath() + "/inputJAR.jar";
		String outputDexPath = tempDir.getCanonicalPath() + "/outputDEX.dex";
		String flashRuntimeExtensionsJarPath = tempDir.getCanonicalPath() + "/FlashRuntimeExtensions.jar";
		
		// Write the source app entry jar file out
		File inputJar = new File(inputJarPath);
		OutputStream outTmpClsJarStream = new FileOutputStream(inputJar);
        byte[] buf = new byte[1024];
        int len;
        while ((len = inClsJarStream.read(buf)) > 0) {
        	outTmpClsJarStream.write(buf, 0, len);
        }
		outTmpClsJarStream.close();
		inClsJarStream.close();
		
		// Read FlashRuntimeExtensions.jar from resources
		InputStream inFlashRuntimeJarStream = getClass().getResourceAsStream("Dex/FlashRuntimeExtensions.jar");
		
		// Write out FlashRuntimeExtensions.jar
		File flashRuntimeExtensionsJar = new File(flashRuntimeExtensionsJarPath);
		OutputStream outTmpFlashRuntimeJarStream = new FileOutputStream(flashRuntimeExtensionsJar);

        while ((len = inFlashRuntimeJarStream.read(buf)) > 0) {
        	outTmpFlashRuntimeJarStream.write(buf, 0, len);
        }
        
        outTmpFlashRuntimeJarStream.close();
        inFlashRuntimeJarStream.close();

		// use the dx tool to convert a jar file to a dex file.
        String dxJarPath;
		// dx.jar comes from the detected SDK's tools lib folder, otherwise from
		// Utils.getSDKLibDir()/android/bin; whichever path is chosen must exist.
		if (getAndroidSDKDirectory() != null) {
			dxJarPath = 
				getAndroidSDKPlatformToolPath() 
					+ File.separator +
				"lib" 
					+ File.separator +
				"dx.jar";
		}
		else {
			dxJarPath = 
				Utils.getSDKLibDir() 
					+ File.separator +
				"android" 
					+ File.separator +
				"bin" 
					+ File.separator +
				"dx.jar";
		}

		if (!new File(dxJarPath).exists()) {
			throw new SDKDamagedException(dxJarPath);
		}
		
        List<String> dexCommand = new LinkedList<String>();
        // dx runs in a separate JVM started through the java command found on the PATH, with the
        // output dex path followed by every input jar.
        dexCommand.add("java"); 
        dexCommand.add("-jar"); dexCommand.add(dxJarPath);
        dexCommand.add("--dex");
        dexCommand.add("--output=" + outputDexPath);
        dexCommand.add(inputJarPath); 

        if (m_resourceJar != null) {
        	dexCommand.add(m_resourceJar.getCanonicalPath());       
        }
        
        // Captive-runtime packages also dex the runtime classes jar from the SDK lib folder.
        if (hasCaptiveRuntime()) {
        	File runtimeClassesJar = new File(Utils.getSDKLibDir(), "android/lib/runtimeClasses.jar");
        	if (!runtimeClassesJar.exists()) {
        		throw new SDKDamagedException(runtimeClassesJar.getCanonicalPath());
        	}

        	dexCommand.add(runtimeClassesJar.getAbsolutePath());
		}
        
        // Determine whether or not extensions are used
        int numberOfExtensions = (m_extensionsJars == null) ? 0 : m_extensionsJars.length;
        
        // FlashRuntimeExtensions.jar is passed only when at least one extension jar exists, though
        // it is always written to the temp folder.
        if (numberOfExtensions > 0) {
            dexCommand.add(flashRuntimeExtensionsJarPath);
            
            for (int i = 0; i < numberOfExtensions; i++) {
                File jar = m_extensionsJars[i];
                dexCommand.add(jar.getCanonicalPath());
            }
        }
        
        String dxOutputString = null;
        
        try {            
            ProcessBuilder pb = new ProcessBuilder(dexCommand);            
            
            pb.environment();
            
            Process p = pb.start();
                        
            ByteArrayOutputStream dxOutput = new ByteArrayOutputStream();
            new com.adobe.ucf.Utils.OutputEater(p.getErrorStream(), dxOutput).start();
            new com.adobe.ucf.Utils.OutputEater(p.getInputStream()).start();   

			p.waitFor();
            
            if (p.exitValue() != 0){
				dxOutputString = new String( dxOutput.toByteArray(), "UTF-8");
			}
        } catch (Exception e) {
            throw new IOException("Unable to run dx");
        }

     	// Raise an error if anything went wrong.
		if (dxOutputString != null) {
			throw new ADTException("dx tool failed:" + dxOutputString,
					17);
		}

		File outputDexFile = new File(outputDexPath);
		
		if (!outputDexFile.exists()) {
			throw new IOException("failed to create: " + outputDexPath);
		}
				
		// rename the package to air.packageName
		File target = renameAppEntryPackage(outputDexPath, tempDir.getCanonicalPath(), packageName);
		
		// Add classes.dex to APK
		InputStream inClsDexStream = new FileInputStream(target);
		addFileFromStream(CLASSES_DEX_OUT, inClsDexStream, DEFAULT_FILE_PERMISSONS, true, "");		
		inClsDexStream.close();		
		
		// Removes the temp folder along with the smali tree built in it.
		recursiveFileOrFolderDelete(tempDir);
	}
	
	
	/**
	 * Stores the buffer as UTF-8 in res/raw/debuginfo; an empty buffer still produces the entry.
	 */
	public void writeDebuggerValuesToPackage(StringBuilder buf) throws IOException {
		try {	
			InputStream pInfo = new ByteArrayInputStream(buf.toString().getBytes("UTF-8"));
			addFileFromStream(DEBUG_INFO, pInfo, DEFAULT_FILE_PERMISSONS, true, RES_RAW_FOLDER);		
		} catch (UnsupportedEncodingException e) {
			throw new IOException("Unable to add information.");
		}
	}
	
	/**
	 * Only the plain apk configuration adds lib/armeabi-v7a/libNativeABI.so, read from next to
	 * this class.
	 */
	public void addARMEABIv7AMarker() throws IOException {
		if (m_configType.equals("apk")) {
			addFileFromResource(ARMEABI_V7A_MARKER, true, "");
		}
	}
	
	private void addCaptiveRuntimeLibs() throws SDKDamagedException {
		if (hasCaptiveRuntime()) {
			File runtimeAPK;
			ZipFile runtimeAPKZip;
			String apkVersionString;
			
			try {
				runtimeAPK = new File(Utils.getSDKRuntimesDir(), RUNTIME_APK_PATH);
				runtimeAPKZip = new ZipFile(runtimeAPK);
				apkVersionString = getRuntimeVersion(runtimeAPK);
			} catch (IOException e) {
				throw new SDKDamagedException(RUNTIME_APK_PATH);
			}
			
			// A null version, meaning aapt printed no matching versionName, is handled like a
			// version below 3, both through the two-argument exception.
			if (apkVersionString == null || Utils.compareVersionStrings(apkVersionString, "3") < 0) {
				throw new SDKDamagedException(RUNTIME_APK_PATH, true);
			}
			
			try {
				// Add all armeabi-v7a/*.so files to our package now.
				Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>)runtimeAPKZip.entries();
				while (entries.hasMoreElements()) {
					ZipEntry entry = entries.nextElement();
					String path = entry.getName();
					boolean isNativeLib = path.startsWith(NATIVE_LIBS_DEVICE_FOLDER) && path.endsWith(".so");
					if (isNativeLib) {
						InputStream in = runtimeAPKZip.getInputStream(entry);
						addFileFromStream(path, in, DEFAULT_FILE_PERMISSONS, true, "");
						in.close();
					}
				}
				runtimeAPKZip.close();
			} catch (IOException e) {
				// I/O failures while copying become an unchecked IllegalStateException, since this
				// method only declares SDKDamagedException.
				throw new IllegalStateException("Unable to add captive runtime");
			}
		}
	}
	
	/**
	 * Returns the displayed version of a runtime APK.
	 * 
	 * @param runtime
	 *            Runtime APK to check the version of
	 * @return versionName in AndroidManifest from runtime APK or null if the runtime is not valid
	 * @throws IOException
	 */
	private String getRuntimeVersion(File runtime) throws IOException {
		BufferedReader in = null;
		try {
			Process aaptProcess = new ProcessBuilder(getAapt().getPath(), "l", "-a", runtime.getPath()).start();
			ByteArrayOutputStream output = new ByteArrayOutputStream();
			Thread outputEater = new com.adobe.ucf.Utils.OutputEater(aaptProcess.getInputStream(), output);
			outputEater.start();
			new com.adobe.ucf.Utils.OutputEater(aaptProcess.getErrorStream()).start();
			aaptProcess.waitFor();
			outputEater.join();
			in = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(output.toByteArray())));
			String line; // output line
			Matcher versionMatcher; // regex matcher on line
			final Pattern printedVersion = Pattern.compile(".*android:versionName.*=\\\"(\\d*\\.\\d*\\.\\d*\\.\\d*)\\\".*");
			while ((line = in.readLine()) != null) {
				versionMatcher = printedVersion.matcher(line);
				if (versionMatcher.matches()) {
					return versionMatcher.group(1);
				}
			}
		} catch (InterruptedException e) {
			// We are done...
		} finally {
			try {
				if (in != null) {
					in.close();
				}
			} catch (IOException e) {
				// If we are trying to close, there is nothing to be done here.
			}
		}
		return null;
	}
	
	/**
	 * filename serves as both the class-relative resource name and the entry name, so
	 * ARMEABI_V7A_MARKER is read from and written to lib/armeabi-v7a/libNativeABI.so.
	 */
	private void addFileFromResource(String filename, boolean addToSignature, String folderInPackage) throws IOException
	{
		addFileFromStream(filename, getClass().getResourceAsStream(filename), DEFAULT_FILE_PERMISSONS, addToSignature, folderInPackage);
	}
	
	/**
	 * Stamps the entry with the current time; the size comes from in.available(), so the stream
	 * must report its full remaining length there, as ByteArrayInputStream does.
	 */
	protected void addFileFromStream(String filename, InputStream in, long permissions, boolean addToSignature, String folderInPackage) throws IOException{
		addFileFromStream(filename, in, in.available(), permissions, new Date().getTime(), addToSignature, folderInPackage);
	}
	
	/**
	 * Entries whose folder is exactly assets/ get name validation; other folders, including
	 * assets/META-INF/AIR/, do not. The record size is read from in.available(), permissions of 0
	 * become DEFAULT_FILE_PERMISSONS, and writing goes through super.addFile, since this class's
	 * own four-argument addFile writes nothing.
	 */
	protected void addFileFromStream(String filename, InputStream in, long size, long permissions, long time, boolean addToSignature, String folderInPackage) throws IOException {
		UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(time));
		record.path = folderInPackage + filename;
		
		// validate all assets file
		if (folderInPackage.equals(ASSETS_FOLDER)) {
			validateAssetsFileName(filename);
		}	
		
		record.size = in.available();
		record.permissions = (permissions==0) ? DEFAULT_FILE_PERMISSONS : permissions;
		super.addFile(record, in, addToSignature, true);
	}	
	
	// implementation of methods inherited/overwritten from ADTOutputStream
	@Override
	public void addFile(File file, String path, boolean addToSignature, long permissions) throws IOException {
		// Files on disk always land under assets/ with their modification time and length; unlike
		// addFileFromStream, the permissions are used as given, with no default for 0.
		UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date(file.lastModified()));
		record.path = ASSETS_FOLDER + path;
		// validate all assets file
		validateAssetsFileName(path);		
		record.size = file.length();
		record.permissions = permissions;
		super.addFile(record, new FileInputStream(file), addToSignature, true);
	}
	

	/**
	 * Checks each /-separated segment: at most MAX_ASSET_FILE_NAME (100) characters, and only
	 * printable ASCII from space to ~, so the character count equals the byte count. E.g.
	 * img/logo.png passes, a segment containing é or a tab fails, and empty segments from a
	 * leading or doubled slash pass, since length 0 trips neither check.
	 */
	private void validateAssetsFileName(String path) throws InvalidInputException {
		// for file or folder name
		String[] parts = path.split("/");
		int len = 0;
		
		// NB: only printable ASCII characters are allowed
		for (int i=0; i<parts.length; i++) {
			len = parts[i].length();
			
			// asset file can not have file name that longer than 100 bytes.
			if (len > MAX_ASSET_FILE_NAME) {
				throw new InvalidInputException(" Asset file or directory name cannot be more than 100 bytes long. Error occurred for : " + parts[i]);
			}
			
			for (int j=0; j< len; j++) {
				char ch = parts[i].charAt(j);
				if ((ch & 0x80) != 0 || ch < ' ' || ch >= 127) {
					throw new InvalidInputException(" Asset file or directory name contains invalid characters. Error occurred for : " + parts[i]);
				}
			}			
		}
	}
	
	
	/**
	 * apk and captive-runtime packages put libraries in lib/armeabi-v7a/, the others in
	 * lib/armeabi/. Extension libraries gain a lib prefix, so foo.so is stored as libfoo.so, while
	 * extra libraries keep their own names.
	 */
	public void addExtensionsNativeLibs() throws IOException {
    	String destApkDirectory = (m_configType.equals("apk") || hasCaptiveRuntime()) ? NATIVE_LIBS_DEVICE_FOLDER : NATIVE_LIBS_FOLDER;
		boolean addToSignature = true;
		
		// Add native libraries for extensions found in ANE files, if needed
		if (m_extensionsLibs != null) {
			int numberOfExtensions = m_extensionsLibs.length;
			
			for (int j = 0; j < numberOfExtensions; j++) { 
				File nativeLib = m_extensionsLibs[j];
				addFileFromStream("lib" + nativeLib.getName(), new FileInputStream(nativeLib), DEFAULT_FILE_PERMISSONS, addToSignature, destApkDirectory);
			}
		}
		
		// Add any extra libraries
		if (m_extraLibs != null) {
			int numberOfLibs = m_extraLibs.size();

			for (int k = 0; k < numberOfLibs; k++) {
				File nativeLib = m_extraLibs.get(k);
				addFileFromStream(nativeLib.getName(), new FileInputStream(nativeLib), DEFAULT_FILE_PERMISSONS, addToSignature, destApkDirectory);
			}
		}		
	}

	
	/**
	 * Copies the compiled AndroidManifest.xml, resources.arsc and every res/ entry from
	 * resources.apk, skipping debug info files, the rgba8888 marker, three raw png files and
	 * icon.png in the four drawable folders; the density icons, debuginfo and rgba8888 are written
	 * by this class itself.
	 */
	private void addResourcesAndManifest() throws IOException {
        
        // Add resources to the output stream
        if (m_resourceApk != null) {
        	boolean addToSignature = true;        	
        	ZipFile resourceApkZip = new ZipFile(m_resourceApk);
        	        	
        	Enumeration<ZipEntry> entries = (Enumeration<ZipEntry>)resourceApkZip.entries();
            while (entries.hasMoreElements()) {
          	  ZipEntry entry = entries.nextElement();
          	  String path = entry.getName();
          	  boolean isDebugInfo = path.equals("res/raw/debugger.info") || path.equals("res/raw/debuginfo");
          	  boolean isSpecialResource = path.equals("res/raw/rgba8888") ||  path.equals("res/raw/ss_cfg.png") || path.equals("res/raw/ss_sgn.png") || path.equals("res/raw/mms_cfg.png");		  
          	  isSpecialResource = isSpecialResource || path.equals("res/drawable/icon.png") || path.equals("res/drawable-ldpi/icon.png") || path.equals("res/drawable-mdpi/icon.png") || path.equals("res/drawable-hdpi/icon.png");
          	  boolean isResourceFile = path.startsWith("res/") || path.equals("resources.arsc") || path.equals("AndroidManifest.xml");

          	  if (!isDebugInfo && !isSpecialResource && isResourceFile) {
          		  InputStream in = resourceApkZip.getInputStream(entry);
          		  addFileFromStream(path, in, DEFAULT_FILE_PERMISSONS, addToSignature, "");
          		  in.close();
          	  }
            }
            
            resourceApkZip.close();
        }
	} 
	
	// stub methods from ADTOutputStream
	@Override
	protected void addFile(UCFOutputStream.FileRecord record, InputStream data, boolean addToSignature, boolean compress) throws IOException { }
	


	/**
	 * Zip entries keep their own path below assets/, after checkPath, and carry the entry's
	 * timestamp into the record.
	 */
	@Override public void addFileFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
		checkPath(entry.getName());
		addFileFromStream(entry.getName(), data, entry.getSize(), permissions, entry.getTime(), true, ASSETS_FOLDER);
	}
	
	@Override public void addFileFromZipEntry(ZipEntry entry, ZipFile file, String path) throws IOException {
		addFileFromZipEntry(entry, file, path, DEFAULT_FILE_PERMISSONS);
	}
	
	/**
	 * Like the stream variant, but the data is stored under the caller-given path below assets/.
	 */
	@Override public void addFileFromZipEntry(ZipEntry entry, ZipFile file, String path, long permissions) throws IOException {
		checkPath(entry.getName());
    	addFileFromStream(path, file.getInputStream(entry), entry.getSize(), permissions, entry.getTime(), true, ASSETS_FOLDER);		
	}
	
	/**
	 * Parsing the descriptor runs the whole addApplicationDescriptor pipeline; the stream is then
	 * rewound with reset to store the raw descriptor under assets/, so it must support mark and
	 * reset from its start.
	 */
	@Override public void addDescriptorFromZipEntry(ZipEntry entry, InputStream data) throws IOException {
		addApplicationDescriptor(new ApplicationDescriptor(data), true);
		data.reset();
		addFileFromStream(entry.getName(), data, DEFAULT_FILE_PERMISSONS, true, ASSETS_FOLDER);
	}
	
	/**
	 * Only icons the descriptor lists are used, and one image can fill several buckets: with icons
	 * 29, 57 and 114, the 57 image is written to ldpi and mdpi, the 114 image to hdpi and the 29
	 * image nowhere, with the stream rewound before each write.
	 */
	@Override public void addIconFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
		String entryName = entry.getName();
		if (!getApplicationDescriptor().appIcons().contains(entryName)) {
			return;
		}
		getApplicationDescriptor().validateIcon(data, entryName,false);
		Dimension iconDim = getApplicationDescriptor().getIconDimension(entryName);
		if (iconDim.width == getClosestIconSize(ANDROID_LOW_DENSITY_ICON_SIZE)) {
			data.reset();
			addFileFromStream(ICON_NAME, data, DEFAULT_FILE_PERMISSONS, true, RES_DRAWABLE_L_FOLDER);
		}
		if (iconDim.width == getClosestIconSize(ANDROID_MEDIUM_DENSITY_ICON_SIZE)) {
			data.reset();
			addFileFromStream(ICON_NAME, data, DEFAULT_FILE_PERMISSONS, true, RES_DRAWABLE_M_FOLDER);
		}
		if (iconDim.width == getClosestIconSize(ANDROID_HIGH_DENSITY_ICON_SIZE)) {
			data.reset();
			addFileFromStream(ICON_NAME, data, DEFAULT_FILE_PERMISSONS, true, RES_DRAWABLE_H_FOLDER);
		}
	}	
	
	/**
	 * Validates the initial content, rewinds, and stores it under assets/ at the entry's own path.
	 */
	@Override public void addInitialContentFromZipEntry(ZipEntry entry, InputStream data, long permissions) throws IOException {
		getApplicationDescriptor().validateInitialContent(data, false);
		data.reset();
		addFileFromStream(entry.getName(), data, DEFAULT_FILE_PERMISSONS, true, ASSETS_FOLDER);
	}	
			
	/**
	 * An APK gets neither a hash file nor a mimetype entry; its signature files are written by
	 * finalizeSig.
	 */
	@Override public void addHashFile(String path) throws IOException { }
	@Override public void addMimeTypeFile(String mimeType, boolean addToSignature) throws IOException { }
	
	/**
	 * Only stored entries, whose size equals compressedSize, get padding. The local file header is
	 * 30 bytes plus the name, so data would start at lfhOffset + 30 + path length, and the padding
	 * brings that to a multiple of 4: lfhOffset 100 with classes.dex (11 characters) gives 141, so
	 * 3 zero bytes are added and the data starts at 144.
	 */
	private short paddingSize(UCFOutputStream.FileRecord r) {
		if (r.size != r.compressedSize)
			return 0;
		long lfhSize = 30 + r.path.length();
		long dataOffset = r.lfhOffset + lfhSize;
		return (short)((4 - (int)(dataOffset % 4)) % 4);
	}
		
	/**
	 * The padding length is reported as the extra-field length and then written as that many zero
	 * bytes, so both calls must see the same record state.
	 */
	@Override
	protected short getLFExtraFieldLength(UCFOutputStream.FileRecord r) { return paddingSize(r); }
	@Override
	protected void writeLFExtraField(UCFOutputStream.FileRecord r) throws IOException {
		int padding = paddingSize(r);
		for (short i = 0; i < padding; i++)
			os.writeByte(0);
	}
	
	/**
	 * Adds the signature manifest, the signature file and the signature block.
	 */
	@Override
	public void finalizeSig() throws IOException, GeneralSecurityException {
		// Appends the manifest, the signed manifest and the signature block, in that order, at the
		// paths the signer supplies; none of them is added to the signature. Without a code signer
		// nothing is written.
		if (codeSigner != null) {
			byte[] manifest = ((APKSigner) codeSigner).getManifestFile();
			
			UCFOutputStream.FileRecord record = new UCFOutputStream.FileRecord(new Date());
			
			// Add the MF file
			record.path = ((APKSigner) codeSigner).getManifestFilePath();
			record.size = manifest.length;
			record.permissions = DEFAULT_FILE_PERMISSONS;
			super.addFile(record, new ByteArrayInputStream(manifest), false, true);
			
			// Add the sf file
			byte[] certsf = ((APKSigner) codeSigner).getSignedManifestFile();
			
			record = new UCFOutputStream.FileRecord(new Date());
			
			record.path = ((APKSigner) codeSigner).getSignedManifestFilePath();
			record.size = certsf.length;
			record.permissions = DEFAULT_FILE_PERMISSONS;
			super.addFile(record, new ByteArrayInputStream(certsf), false, true);

			// Add the signature block file
			byte[] certalgo = ((APKSigner) codeSigner).getSignatureBlockFile();
			record = new UCFOutputStream.FileRecord(new Date());
			record.path = ((APKSigner) codeSigner).getSignatureBlockFilePath();
			record.size = certalgo.length;
			record.permissions = DEFAULT_FILE_PERMISSONS;
			super.addFile(record, new ByteArrayInputStream(certalgo), false, true);		
		}
	}  
	
	/**
	 * Each call makes a fresh UUID-named folder in the system temp directory and an apk...tmp file
	 * inside it; neither is removed here.
	 */
	public File createTempFileInTempFolder() throws IOException {
		String dirName = UUID.randomUUID().toString();
		File tempFolder = new File(OsTempDir,dirName);
		tempFolder.mkdir();
		File tempFile = null;
		
		try {
			tempFile = File.createTempFile("apk", "tmp", tempFolder);
		} catch (IOException e) {
			throw new IOException (" Unable to create Temporary file in Temporary Folder");
		}
		return tempFile;
	}
	
	
	/**
	 * Depth-first delete: children first, then the folder itself. fileOrDir must be a directory,
	 * since listFiles returns null for a plain file or a nonexistent path; failed deletes are
	 * ignored.
	 */
	public static void recursiveFileOrFolderDelete(File fileOrDir){
		  File[] filesList = fileOrDir.listFiles();
		  for (File innerFile : filesList) {
			if (innerFile.isDirectory()) {
				recursiveFileOrFolderDelete(innerFile);
			}
			innerFile.delete();
		  }
		  fileOrDir.delete();
	}
	
	// Check the first node is 'manifest' or not, if not, report error.
	private boolean isManifestFirstNode(Document manifestInfoDoc) 
	{
		// The fragment was wrapped in <list><dict>, so a valid one has manifest directly under
		// dict with only text (whitespace) before it. A comment or another element before
		// <manifest> makes this false, as does a first manifest element nested deeper than dict.
		NodeList manifestList = manifestInfoDoc.getElementsByTagName("manifest");
		Boolean isManifestFirstNode = false;
		Node prevNode;
		if (manifestList.getLength() > 0 && manifestList.item(0).getParentNode().getNodeName().equals("dict")) {
			isManifestFirstNode = true;
		}
		if (isManifestFirstNode) {
			prevNode = manifestList.item(0).getPreviousSibling();
			if (prevNode != null) {
				while (prevNode != null) {
					if (!prevNode.getNodeName().equals("#text")) {   // #text means "string" node
						isManifestFirstNode = false;
						break;
					}
					prevNode = prevNode.getPreviousSibling();
				}
			}
			else
				isManifestFirstNode = true;
		}
		return isManifestFirstNode;
	}
	
	private void editAndroidManifest(ApplicationDescriptor descriptor, File tempAMF) throws IOException {
		// Parses the bundled template, merges the descriptor's manifest fragment into it under the
		// restriction rules, appends meta-data to the template's first activity and writes the
		// result over tempAMF. Parse and transform errors go to mLocalListener rather than being
		// thrown, so the caller's failIfError stops the build; I/O errors are rethrown.
		try 
        {
		String namespaceVersion = descriptor.getNamespaceVersion();
		String manifestInfo = descriptor.androidManifestInfo();
		String aspectRatio = descriptor.aspectRatio();
		Boolean autoOrients = descriptor.autoOrients();
		Boolean fullScreen = descriptor.fullscreen();
		String initialContent = descriptor.initialContent();
		// A new random ID for each package build, stored as the uniqueappversionid meta-data.
		String uniqueAppVersionID = UUID.randomUUID().toString();
		
		// Obtain the AndroidManifest.xml template
		InputStream inAndMan = getClass().getResourceAsStream(ANDROID_MANIFEST_PATH);
		
		String dataPath = null;
		try {
			dataPath = getAndroidSDKPlatformDataPath();
		} catch (Exception ex){
			dataPath = null;
		}
		
		if (manifestInfo == null && aspectRatio == null && autoOrients == null
				&& fullScreen == null && uniqueAppVersionID == null && initialContent == null)
        {
            System.out.println("Warning: Application has not specified its permission requirements in application.xml");
            OutputStream out = new FileOutputStream(tempAMF);
            byte[] buf = new byte[1024];
            int len;

            while ((len = inAndMan.read(buf)) > 0) {
                out.write(buf, 0, len);
            }
            out.close();
            inAndMan.close();
            return;
		}
		
		DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
		DocumentBuilder docBuilder = factory.newDocumentBuilder();
		// The factory is left at its default, not namespace-aware, so names such as android:name
		// are matched as plain strings throughout.
		Document androidManifestDoc = docBuilder.parse(inAndMan);
		
		// Add meta-data: namespace version
		if (namespaceVersion != null) {
			addMetaDataString(androidManifestDoc, "namespaceVersion", namespaceVersion);
		}
		
		// Parse the android Xml from ADF
		if (manifestInfo != null) 
        { 
			// These three element names are the only restricted ones; attributes of other template
			// elements, such as uses-sdk, can be overridden.
			mRestrictedNodeNames = new HashSet<String>();
			// Add the manifest node names that are not allowed to be changed by the app.
			mRestrictedNodeNames.add("manifest");
			mRestrictedNodeNames.add("activity");
			mRestrictedNodeNames.add("application");

		    // Attributes of restricted nodes whose values may be overridden by the app,
			// e.g., android:hardwareAccelerated.
			// It is important to initialize mOverrideableAttributeList or PopulateExcludeAttributeList cannot run correctly
			
			mOverrideableAttributeList = new HashMap<String, Set<String>>();

			mOverrideableAttributeList.put("application",  new HashSet<String>(Arrays.asList("android:hardwareAccelerated")));
		    mOverrideableAttributeList.put("activity", new HashSet<String>(Arrays.asList("android:launchMode")));
		    
		    // Populate the mExcludedAttributeList map
		    PopulateExcludeAttributeList(androidManifestDoc);
									
			// Wrapping lets the fragment parse as one document even with surrounding whitespace,
			// e.g. <manifest>...</manifest> becomes
			// <list><dict><manifest>...</manifest></dict></list>.
			String manifestInfoList = "<list><dict>" + manifestInfo + "</dict></list>";
			Document manifestInfoDoc = docBuilder.parse(new InputSource(new StringReader(manifestInfoList)));
			
			if (isManifestFirstNode(manifestInfoDoc)) {
		        // Iterate the manifest doc and add attributes/nodes to the 
		        // new AndroidManifest.xml file
				addNodes(androidManifestDoc, manifestInfoDoc, "manifest");
			}
			else {
				Message m = new Message(
						ErrorCodes.ANDROID_TAG_REQUIRED,
						"ERROR",
						mDescriptorFileName,
						-1, -1, new String[]{"manifest"});
					
				mLocalListener.message(m);
			}
        }
		
		// air download url
		if (m_airDownloadURL != null) {
			// The remaining meta-data follow any merged children on the template's first activity,
			// in the order below.
			addMetaDataString(androidManifestDoc, "airDownloadURL", m_airDownloadURL);
		}
		
		// Add meta-data: aspect ratio
		if (aspectRatio != null) {
			addMetaDataString(androidManifestDoc, "aspectRatio", aspectRatio);
		}
		// Add meta-data: auto orients
		if (autoOrients != null) {
			addMetaDataBoolean(androidManifestDoc, "autoOrients", autoOrients);
		}
		// Add meta-data: full screen
		if (fullScreen != null) {
			addMetaDataBoolean(androidManifestDoc, "fullScreen", fullScreen);
		}
		// Add meta-data: unique app version ID
		if (uniqueAppVersionID != null) {
			addMetaDataString(androidManifestDoc, "uniqueappversionid", uniqueAppVersionID);
		}
		// Add meta-data: initial content
		if (initialContent != null) {
			addMetaDataString(androidManifestDoc, "initialcontent", initialContent);
		}		
		
		// The check runs on the merged document, so a uses-permission already present in the
		// template also counts.
		NodeList usesPermissionList = androidManifestDoc.getElementsByTagName("uses-permission");
        if (usesPermissionList.getLength() == 0) {
            System.out.println("Warning: Application has not specified its permission requirements in application.xml");
        }
		
		writeAndroidManifest(androidManifestDoc, tempAMF);
		inAndMan.close();
        } catch (IOException e) {
        	throw e;
        } catch (SAXException e){
            mLocalListener.message(new Message(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, "ERROR", mDescriptorFileName, -1, -1, null));
        } catch (ParserConfigurationException e){
            mLocalListener.message(new Message(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, "ERROR", mDescriptorFileName, -1, -1, null));
		} 
	}
	
	// Iterate the AndroidManifest doc and find all the attributes in restricted nodes.
	// Attributes that are not overridable are put in mExcludedAttributeList.
	private void PopulateExcludeAttributeList(Document androidManifestDoc) {
		// Rebuilt from the template on each call. E.g. if the template's activity had
		// android:theme and android:launchMode, only android:theme would be excluded, since
		// launchMode is overridable on activity; every attribute of the template's manifest
		// element is excluded, as manifest has no overridable set.
		mExcludedAttributeList = new HashMap<String, Set<String>>();
		
		NodeList lst = androidManifestDoc.getChildNodes();
		for (int i = 0; i < lst.getLength(); i++) {
			Node node = lst.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				PopulateExcludeAttributeListHelper(node);
			}
		}
	}
	
	/**
	 * Recurses through every element; attributes are recorded only for restricted names and merged
	 * per name, so two template activities add to one set.
	 */
	private void PopulateExcludeAttributeListHelper(Node root) {
		
		String nodeName = root.getNodeName();

		// Check if any of the attributes in this element are in restricted nodes?
		if (mRestrictedNodeNames.contains(nodeName)) {

		    NamedNodeMap nodeAttrList = root.getAttributes();
		    // Return the list of overridable attributes
		    Set<String> overrideableList = mOverrideableAttributeList.get(nodeName);

		    for (int i =0; i<nodeAttrList.getLength(); i++ ) {
		        String attrName = nodeAttrList.item(i).getNodeName();

		        if (overrideableList==null || !overrideableList.contains(attrName)) {

					if (!mExcludedAttributeList.containsKey(nodeName)) {
						Set<String> attrLst = new HashSet<String>();
						attrLst.add(attrName);
						mExcludedAttributeList.put(nodeName, attrLst);
					} else {
						Set<String> attrLst = mExcludedAttributeList.get(nodeName);
						attrLst.add(attrName);
					}
		        }
	    	}
		}
		NodeList lst = root.getChildNodes();
		for (int i =0; i<lst.getLength(); i++) {
			Node node = lst.item(i);
			if (node.getNodeType() == Node.ELEMENT_NODE) {
				PopulateExcludeAttributeListHelper(node);
			}
		}			
	}
	
	// Add all the attributes to new AndroidManifest.xml file
	// Remove duplicate attributes (e.g., versionName, versionCode ...)
	private void addAttributes(Document androidManifestDoc, Document appDescriptorDoc, String tag) {
		// Copies each attribute of the descriptor's element onto the template's first element of
		// the same name, replacing equal names, unless it is excluded. The template must contain
		// that element, as item(0) is used directly.
		NodeList androidManifestList = androidManifestDoc.getElementsByTagName(tag);
		Node androidmanifest = androidManifestList.item(0);
		Element e = (Element) androidmanifest;
        Node root;
        // For activity, launcherActivityIndex selects the first launcher activity among the
        // descriptor's activities.
        if (tag.equals("activity")) 
        	root = appDescriptorDoc.getElementsByTagName(tag).item(launcherActivityIndex);
        else
        	root = appDescriptorDoc.getElementsByTagName(tag).item(0);				
		NamedNodeMap nodeAttrList = root.getAttributes();
		for (int i = 0; i < nodeAttrList.getLength(); i++)
		{
			Node node = nodeAttrList.item(i);
			String attrName = node.getNodeName();
			
			// Attributes without the android: prefix are reported as errors, except package on
			// manifest, but are still copied; the errors stop the build at failIfError.
			if (!attrName.startsWith("android:")) {
			    // the package attribute of manifest does not report an error
			    if (!tag.equals("manifest") || !attrName.equals("package"))
				{
				    Message m = new Message(ErrorCodes.ANDROID_ATTRIBUTE_NOT_SUPPORTED, 
					    "ERROR",
					    mDescriptorFileName,
					    -1, -1, new String[]{attrName});				
				    
				    mLocalListener.message(m);
				}
			}

			// if the attribute is in the exclude list, do not include it
			if (IsAttributeInExcludeList(attrName, tag)) {
				continue;
			}

			String attrValue = node.getNodeValue() ;

			if (tag.equals("uses-sdk")){
				// A non-numeric value, such as a codename, makes parseInt throw
				// NumberFormatException instead of producing an error message.
				for (String sdkVersionTag : new String[] { MIN_SDK_VERSION, TARGET_SDK_VERSION }) {
					// sdk versions below 8 are reported as errors.
					if (attrName.equals(sdkVersionTag) && (Integer.parseInt(attrValue)<8)) {
						Message m = new Message(ErrorCodes.ANDROID_ATTRIBUTE_VALUE_INVALID, 
								"ERROR",
								mDescriptorFileName,
								-1, -1, new String[]{sdkVersionTag, "uses-sdk", attrValue});

						mLocalListener.message(m);
					}
				}
			}

			if (e.hasAttribute(attrName)) {
				e.removeAttribute(attrName);
			}

			e.setAttribute(attrName, attrValue);
		}	
	}	
	
	// Check if the tag name is supported by Android or not.	
	private boolean IsAndroidSupportedTag(String tagName) {
		// Remove "-" from the source tag as in android, the tags are with no "-" in the tag name.
		if (s_androidSupportedTags == null) {
			// Built once and shared by all instances through the static field.
			s_androidSupportedTags = new HashSet<String>();
			s_androidSupportedTags.add("manifest");
			s_androidSupportedTags.add("application");
			s_androidSupportedTags.add("permission");
			s_androidSupportedTags.add("permissiongroup");
			s_androidSupportedTags.add("permissiontree");
			s_androidSupportedTags.add("usespermission");
			s_androidSupportedTags.add("usesconfiguration");
			s_androidSupportedTags.add("usesfeature");
			s_androidSupportedTags.add("usessdk");
			s_androidSupportedTags.add("useslibrary");
			s_androidSupportedTags.add("supportsscreens");
			s_androidSupportedTags.add("protectedbroadcast");
			s_androidSupportedTags.add("provider");
			s_androidSupportedTags.add("granturipermission");
			s_androidSupportedTags.add("pathpermission");
			s_androidSupportedTags.add("service");
			s_androidSupportedTags.add("receiver");
			s_androidSupportedTags.add("activity");
			s_androidSupportedTags.add("activityalias");
			s_androidSupportedTags.add("metadata");
			s_androidSupportedTags.add("intentfilter");
			s_androidSupportedTags.add("action");
			s_androidSupportedTags.add("data");
			s_androidSupportedTags.add("category");
			s_androidSupportedTags.add("instrumentation");
			s_androidSupportedTags.add("compatiblescreens");
			s_androidSupportedTags.add("screen");			
		}
		
		String dashlessTagName = tagName.replace("-", "");
		
		return s_androidSupportedTags.contains(dashlessTagName);
	}
	
	// Check if the attribute is in the exclude list or not.
	private boolean IsAttributeInExcludeList(String attribute, String tag) {
		// Each excluded hit is also reported as an error, so the caller only has to skip the
		// attribute.
		boolean isExcluded = mExcludedAttributeList.containsKey(tag) && mExcludedAttributeList.get(tag).contains(attribute);
			
		if (isExcluded) {
			Message m = new Message(ErrorCodes.ANDROID_ATTRIBUTE_NOT_TO_OVERRIDE,
					"ERROR",
					mDescriptorFileName,
					-1,-1, new String[]{attribute});

			mLocalListener.message(m);
		}
		return isExcluded;
	}
	
	private boolean isLauncherActivity(Element activity) {
		// MAIN and LAUNCHER must sit in the same intent-filter, since both flags reset for each
		// filter: one filter with only MAIN and another with only LAUNCHER gives false.
		// getElementsByTagName also finds nested descendants, not only direct children.
		boolean isActionMain = false;
		boolean isCategoryLauncher = false;
		
		NodeList intentFilterList = activity.getElementsByTagName("intent-filter");
		for (int i=0; i<intentFilterList.getLength(); i++) {
			isActionMain = false;
			isCategoryLauncher = false;
			Element intentFilter = (Element) intentFilterList.item(i);
			NodeList actionList = intentFilter.getElementsByTagName("action");
			NodeList categoryList = intentFilter.getElementsByTagName("category");			
			
			for (int j=0; j<actionList.getLength(); j++) {
				Element action = (Element) actionList.item(j);
				if (action.getAttribute("android:name").equals("android.intent.action.MAIN")) {
					isActionMain = true;
					break;
				}
			}

			for (int j=0; j<categoryList.getLength(); j++) {
				Element category = (Element) categoryList.item(j);
				if (category.getAttribute("android:name").equals("android.intent.category.LAUNCHER")) {
					isCategoryLauncher = true;
					break;
				}
			}			
			
			if (isActionMain && isCategoryLauncher)
				break;
		}
		
		if (isActionMain && isCategoryLauncher)
			return true;
		else
			return false;
	}
	
	private void addNodes(Document androidManifestDoc, Document appDescriptorDoc, String tag) {
		// Merges the descriptor element named tag into the template's first such element:
		// attributes through addAttributes, then child elements. Text nodes are dropped,
		// unsupported tags are reported, and supported ones are deep-copied in.
		NodeList androidManifestList = androidManifestDoc.getElementsByTagName(tag);
		Node androidmanifest = androidManifestList.item(0);		
		Node root;
		// For activity, the template activity loses its first intent-filter, and the descriptor's
		// launcher activity supplies the intent-filter children copied below.
		if (tag.equals("activity")) {
			root = appDescriptorDoc.getElementsByTagName(tag).item(launcherActivityIndex);
			// Remove the existing activity's first intentfiler child node.
			Node intentFilter = ((Element)androidmanifest).getElementsByTagName("intent-filter").item(0);
			androidmanifest.removeChild(intentFilter);
		}
		else {
			root = appDescriptorDoc.getElementsByTagName(tag).item(0);
		}
		NodeList nodeList = root.getChildNodes();
		addAttributes(androidManifestDoc, appDescriptorDoc, tag);
		boolean firstLauncherActivity = false;
		boolean firstApplication = false;
		for (int i = 0; i<nodeList.getLength(); i++)
		{
			Node node = nodeList.item(i);
			
			// Only the first application under manifest is merged recursively; any later
			// application element falls through and is copied as a plain child.
			if (tag.equals("manifest") && node.getNodeName().equals("application") && !firstApplication) {
				firstApplication = true;
				addNodes(androidManifestDoc, appDescriptorDoc, "application");
			}
			else {
				// Only the first launcher activity is merged into the template activity. Every
				// non-launcher activity before it increments launcherActivityIndex, so
				// item(launcherActivityIndex) points at it. launcherActivityIndex is never reset.
				if (tag.equals("application") && node.getNodeName().equals("activity") && !firstLauncherActivity) {
					if (isLauncherActivity((Element)node)) {
						firstLauncherActivity = true;
						addNodes(androidManifestDoc, appDescriptorDoc, "activity");
						continue;
					}
					// non-launcher activities are counted and copied like other nodes
					launcherActivityIndex++;
				}
				// uses-sdk is merged attribute by attribute into the template's uses-sdk instead
				// of being appended as a second element.
				if (tag.equals("manifest") && node.getNodeName().equals("uses-sdk")){
					// Process android:minSdkVersion and android:targetSdkVersion in uses-sdk tag.
					addAttributes(androidManifestDoc, appDescriptorDoc, "uses-sdk");
				}
				else if (node.getNodeType() == Node.ELEMENT_NODE) {
					
					// Check if the tag exists as a valid Android supported tag or not?
					if (!IsAndroidSupportedTag(node.getNodeName())) {

			                Message m = new Message(ErrorCodes.ANDROID_XML_TAG_NOT_SUPPORTED, 
				            			"ERROR",
				            			mDescriptorFileName,
				            			-1, -1, new String[]{node.getNodeName()});				
			             
			                mLocalListener.message(m);
				            			
					} else {					
						// importNode with deep set to true copies the subtree into the template
						// document, which appendChild requires for a node from another document.
						androidmanifest.appendChild(androidManifestDoc.importNode(node, true));
					}
				}
			}
		}		
	}
	
	private void writeAndroidManifest(Document androidManifestDoc, File tempAMF) throws IOException {
		// Serializes the DOM with an identity Transformer into a string and writes it as UTF-8
		// over tempAMF; transformer failures go to the listener like parse failures.
		try 
        {
			// Create a transformer
			TransformerFactory transfac = TransformerFactory.newInstance();
			Transformer trans = transfac.newTransformer();
			
			// Transform the DOM into a String
			StringWriter sw = new StringWriter();
	        StreamResult result = new StreamResult(sw);
	        DOMSource source = new DOMSource(androidManifestDoc);
	        trans.transform(source, result);
			String xmlString = sw.toString();

            // Write the String into the AndroidManifest.xml file, in the UTF-8 that the
            // transformer's default declaration names.
            byte[] buf = xmlString.getBytes("UTF-8");
            
			OutputStream out = new FileOutputStream(tempAMF);
            out.write(buf, 0, buf.length);
            out.close();
        } catch (IOException e) {
        	throw e;
		} catch (TransformerConfigurationException e){
	        mLocalListener.message(new Message(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, "ERROR", mDescriptorFileName, -1, -1, null));
		} catch (TransformerException e){
            mLocalListener.message(new Message(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, "ERROR", mDescriptorFileName, -1, -1, null));
        } 
	}

	private void addMetaDataString(Document androidManifestDoc, String name, String value) {
		// Appends a meta-data element with android:name and android:value after any existing
		// children of the template's first activity, which must exist.
		NodeList activityElem = androidManifestDoc.getElementsByTagName("activity");
		Element elem = androidManifestDoc.createElement("meta-data");
		elem.setAttribute("android:name", name);
		elem.setAttribute("android:value", value);
		activityElem.item(0).appendChild(elem);
	}
	
	private void addMetaDataBoolean(Document androidManifestDoc, String name, Boolean value) {
		// Boolean variant; the value is written as the text true or false.
		NodeList activityElem = androidManifestDoc.getElementsByTagName("activity");
		Element elem = androidManifestDoc.createElement("meta-data");
		elem.setAttribute("android:name", name);
		if (value == true)
			elem.setAttribute("android:value", "true");
		else
			elem.setAttribute("android:value", "false");
		activityElem.item(0).appendChild(elem);
	}
	
	/**
	 * Sets the jar list directly; addAIRFile replaces it again when it runs.
	 */
	public void setExtensionsJars(File[] extensions) {
		m_extensionsJars = extensions;
	}
	
	/**
	 * Native libraries copied by addExtensionsNativeLibs, each gaining a lib prefix.
	 */
	public void setExtensionsLibs(File[] extensions) {
		m_extensionsLibs = extensions;
	}
	
	/**
	 * Reads the static configuration, so it follows the last setConfigType made on any instance.
	 */
	public boolean hasCaptiveRuntime() {
		return m_configType.equals("apk-captive-runtime");
	}
	
	/**
	 * The set detects duplicates and the list keeps first-seen order, which becomes the order of
	 * the -S folders passed to aapt.
	 */
	private void addExtraResourceDirectory(String extraResourceDirectory) {
		if (m_extraResourceDirectoriesSet == null) {
			m_extraResourceDirectoriesSet = new HashSet<String>();
			m_extraResourceDirectories = new LinkedList<String>();
		}
		
		if (!m_extraResourceDirectoriesSet.contains(extraResourceDirectory)) {
			m_extraResourceDirectories.add(extraResourceDirectory);
			m_extraResourceDirectoriesSet.add(extraResourceDirectory);
		}
	}
	
	/**
	 * Each file's nearest ancestor named res becomes an extra resource folder, e.g.
	 * /x/ane/res/drawable/a.png contributes /x/ane/res in canonical form; files without such an
	 * ancestor add none. The first list is stored as given and later lists are appended to it.
	 */
	public void addExtraResources(List<File> extraResources) throws IOException {
		Iterator<File> i = extraResources.iterator();
		
		while (i.hasNext()) {
			File item = i.next();
			File itemDir = item.getParentFile();
			
			while (itemDir != null && !itemDir.getName().equals("res")) {
				itemDir = itemDir.getParentFile();
			}
			
			if (itemDir != null) {
				addExtraResourceDirectory(itemDir.getCanonicalPath());
			}
		}
		
		if (m_extraResources != null) {
			m_extraResources.addAll(extraResources);
		} else {
			m_extraResources = extraResources;
		}
	}
	
	/**
	 * Same accumulation as addExtraResources; addExtensionsNativeLibs copies these files under
	 * their own names.
	 */
	public void addExtraLibs(List<File> extraLibs) {
		if (m_extraLibs != null) {
			m_extraLibs.addAll(extraLibs);
		} else {
			m_extraLibs = extraLibs;
		}
	}
}
