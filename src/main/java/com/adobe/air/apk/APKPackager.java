/*
 * Packages an AIR application as an Android APK by installing an APKOutputStream in the generic
 * ApplicationPackager and handing settings to it. The setters for config type, debugger
 * connections, preload SWF, download URL and SDK folder only pass their values on to the stream.
 * During packaging, processExtensions unpacks each native extension's Android jar, .so libraries
 * and res files to a temp folder for the stream; addSpecialFiles gives the stream the sources,
 * lets the base class write its special files, then adds the application descriptor; addExtensions
 * finally has the stream add the extensions' native libraries.
 */
package com.adobe.air.apk;

import com.adobe.air.ANEFile;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;
import com.adobe.air.android.AndroidDeviceSDK;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class APKPackager extends ApplicationPackager
{
	/**
	 * Every APK uses these same parameters whatever the descriptor says: namespace 2.5 in both
	 * places, only the mobile-device profile, and two false flags.
	 */
	public static final ApplicationDescriptor.ValidationParams APK_VALIDATION_PARAMS =
		new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_5, ApplicationDescriptor.NAMESPACE_2_5,
		                                           new String[] {ApplicationDescriptor.PROFILE_MOBILE_DEVICE}, false, false);

	private static final String TARGET_PLATFORM = "Android-ARM";

	public APKPackager()
	{
		super("AIR", TARGET_PLATFORM, true, false);
		setStream(new APKOutputStream());
		// The stream keeps its config type in a static field, so each packager starts from "apk".
		getAPKStream().setConfigType("apk");
	}

	@Override
	public void setOutput(File output) throws FileNotFoundException, IOException
	{
		super.setOutput(output);
		// Runs after super.setOutput, with "apk" as the temp file kind.
		initTempFile("apk");
	}

	@Override
	protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
	{
		return APK_VALIDATION_PARAMS;
	}

	@Override
	public void setPackageConfiguration(String configType)
	{
		getAPKStream().setConfigType(configType);
	}

	@Override
	public void setForOutgoingDebuggingConnection(String host, int port) throws IOException
	{
		getAPKStream().setForOutgoingDebuggingConnection(host, port);
	}

	@Override
	public void setForIncomingDebuggerConnection(int portToListenOn) throws IOException
	{
		getAPKStream().setForIncomingDebuggerConnection(portToListenOn);
	}

	@Override
	public void setPreloadSWFPath(String path)
	{
		getAPKStream().setPreloadSWFPath(path);
	}

	@Override
	public void setAIRDownloadURL(String airDownloadURL)
	{
		getAPKStream().setAIRDownloadURL(airDownloadURL);
	}

	@Override
	public void setDeviceSDKDirectory(File sdkDir) throws InvalidInputException
	{
		// The AndroidDeviceSDK is built here, so a bad or missing SDK folder fails with
		// InvalidInputException at setup; a null folder falls back to the environment variables.
		getAPKStream().setAndroidDeviceSDK(new AndroidDeviceSDK(sdkDir));
	}

	/**
	 * Extracts each extension's Android jar, native libraries and resources for the stream, which
	 * builds classes.dex and the resources from them when the descriptor is added.
	 */
	@Override
	protected void processExtensions() throws IOException, DescriptorValidationException, InvalidInputException
	{
		// The base processing runs before any extension is unpacked.
		super.processExtensions();

		// The temp folder is registered for cleanup as soon as it exists, before any extraction
		// can fail.
		File tempDir = Utils.createTempDirectory();
		addFileForCleanup(tempDir);
		// The default "apk" config, or any config with a captive runtime, prefers armeabi-v7a
		// libraries; every other config prefers armeabi.
		String abi = getAPKStream().getConfigType().equals("apk") || getAPKStream().hasCaptiveRuntime() ? "armeabi-v7a" : "armeabi";
		List<File> jars = new ArrayList<File>();
		// one library per name, the one built for the ABI the stream packages them under if there is one
		Map<String, File> libs = new LinkedHashMap<String, File>();
		List<File> resources = new ArrayList<File>();
		for (ANEFile ane : getExtensions())
		{
			String nativeLibraryPath = ane.getNativeLibraryPath(TARGET_PLATFORM);
			// An extension without an Android native library path is skipped entirely, including
			// its libs and res entries.
			if (nativeLibraryPath == null)
			{
				continue;
			}
			// Only entries under the extension's Android-ARM platform folder are considered, and
			// path below is relative to that folder.
			String prefix = ane.getPlatformPath(TARGET_PLATFORM) + "/";
			ZipFile zipFile = new ZipFile(ane.getFile());
			for (ZipEntry entry : Collections.list(zipFile.entries()))
			{
				String name = entry.getName();
				if (entry.isDirectory() || !name.startsWith(prefix))
				{
					continue;
				}
				String path = name.substring(prefix.length());
				// The jar test compares the full entry name, not the stripped path, so
				// nativeLibraryPath matches only when it includes the platform folder.
				boolean isJar = name.equals(nativeLibraryPath);
				// Matches a .so exactly one folder below libs, e.g. libs/armeabi-v7a/libfoo.so,
				// but not libs/libfoo.so or a deeper path.
				boolean isLib = path.matches("libs/[^/]+/[^/]+\\.so");
				if (!isJar && !isLib && !path.startsWith("res/"))
				{
					continue;
				}
				// Files land under tempDir/<extension id>/<path>, so identical paths in two
				// extensions don't overwrite each other on disk.
				File file = new File(new File(tempDir, ane.id()), path);
				file.getParentFile().mkdirs();
				InputStream in = zipFile.getInputStream(entry);
				Utils.writeOut(in, file);
				in.close();
				if (isJar)
				{
					jars.add(file);
				}
				else if (isLib)
				{
					// The first library seen for a file name is kept, and only one from the
					// preferred ABI folder replaces it; with abi armeabi-v7a, libs/armeabi/libx.so
					// followed by libs/armeabi-v7a/libx.so keeps the latter. Names are shared
					// across all extensions, so equal names from different extensions also compete
					// here.
					if (!libs.containsKey(file.getName()) || path.startsWith("libs/" + abi + "/"))
					{
						libs.put(file.getName(), file);
					}
				}
				else
				{
					resources.add(file);
				}
			}
			zipFile.close();
		}
		// Everything collected goes to the stream now, before addSpecialFiles adds the descriptor.
		getAPKStream().setExtensionsJars(jars.toArray(new File[jars.size()]));
		getAPKStream().addExtraLibs(new ArrayList<File>(libs.values()));
		getAPKStream().addExtraResources(resources);
	}

	@Override
	protected void addSpecialFiles() throws IOException
	{
		// Sources reach the stream first, and the descriptor is added last, after the base special
		// files.
		getAPKStream().setSources(getSources());
		super.addSpecialFiles();
		getAPKStream().addApplicationDescriptorFile(m_applicationDescriptorFile);
	}

	@Override
	protected void addExtensions() throws IOException, DescriptorValidationException, InvalidInputException
	{
		super.addExtensions();
		// The native libraries are added only after the base class has added the extensions.
		getAPKStream().addExtensionsNativeLibs();
	}

	private APKOutputStream getAPKStream()
	{
		// The cast holds because the constructor installs an APKOutputStream; it would fail if
		// setStream were later given another kind of stream.
		return (APKOutputStream) getStream();
	}
}
