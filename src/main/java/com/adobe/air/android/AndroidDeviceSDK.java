/*
 * Locates and checks an Android SDK folder, either the one given or one from the environment, and
 * finds its newest platforms/android-N folder. The constructor rejects anything that doesn't look
 * like an SDK, so a built object always holds a folder with platforms or platform-tools inside.
 */
package com.adobe.air.android;

import com.adobe.air.InvalidInputException;

import java.io.File;

public class AndroidDeviceSDK
{
	private File m_sdkLocation;

	/**
	 * Without a folder, the one named by ANDROID_HOME or ANDROID_SDK_ROOT.
	 */
	public AndroidDeviceSDK(File sdkDir) throws InvalidInputException
	{
		if (sdkDir == null)
		{
			// ANDROID_HOME is tried first, and the sdkDir == null test keeps the first non-empty
			// value, so ANDROID_SDK_ROOT counts only when ANDROID_HOME is unset or empty.
			for (String variable : new String[] { "ANDROID_HOME", "ANDROID_SDK_ROOT" })
			{
				String value = System.getenv(variable);
				if (sdkDir == null && value != null && value.length() > 0)
				{
					sdkDir = new File(value);
				}
			}
			if (sdkDir == null)
			{
				throw new InvalidInputException("No Android SDK found: set ANDROID_HOME or use -platformsdk.");
			}
		}
		// Either subfolder is enough; a folder with neither is rejected, even when it exists.
		if (!new File(sdkDir, "platforms").isDirectory() && !new File(sdkDir, "platform-tools").isDirectory())
		{
			throw new InvalidInputException(sdkDir.getPath() + " is not an Android SDK.");
		}
		m_sdkLocation = sdkDir;
	}

	public File getSDKLocation()
	{
		return m_sdkLocation;
	}

	/**
	 * The platforms/android-N folder with the highest N, or null when there is none.
	 */
	public File getPlatformDirectoryForLatestAPI()
	{
		File latest = null;
		int latestLevel = -1;
		// listFiles gives null when platforms is missing or unreadable, and the method then
		// returns null.
		File[] platforms = new File(m_sdkLocation, "platforms").listFiles();
		if (platforms != null)
		{
			for (File platform : platforms)
			{
				String name = platform.getName();
				// substring(8) drops the "android-" prefix, so android-30 gives level 30; names
				// such as android-S and plain files are skipped.
				if (platform.isDirectory() && name.matches("android-\\d+") && Integer.parseInt(name.substring(8)) > latestLevel)
				{
					latestLevel = Integer.parseInt(name.substring(8));
					latest = platform;
				}
			}
		}
		return latest;
	}
}
