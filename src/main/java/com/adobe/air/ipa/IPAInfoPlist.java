/*
 * Builds an Info.plist template for an app bundle by filling the root dictionary of a fresh plist
 * with fixed bundle, build-platform, minimum-OS and nib keys, leaving identity and version strings
 * empty.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;

public class IPAInfoPlist extends Plist
{

	public static IPAInfoPlist newTemplate()
	{
		/* create the plist */
		IPAInfoPlist plist = new IPAInfoPlist();
		// Every key below is written into this root dictionary inherited from Plist.
		DictionaryNode dict = plist.getRootDictionary();

		/* Bundle Versions String, short */
		dict.putBoolean("CFBundleAllowMixedLocalizations", true);
		dict.putString("CFBundleVersion", "");
		dict.putString("CFBundleShortVersionString", "");

		/* Bundle Identifier */
		dict.putString("CFBundleIdentifier", "");

		/* Info Dictionary Version */
		dict.putString("CFBundleInfoDictionaryVersion", "6.0");

		/* Executable and bundle name */
		dict.putString("CFBundleExecutable", "");
		dict.putString("CFBundleName", "");

		/* Package Type */
		dict.putString("CFBundlePackageType", "APPL");

		/* Build Platform */
		dict.putString("DTCompiler", "4.3");
		dict.putString("DTPlatformBuild", "8F192");
		dict.putString("DTPlatformName", "iphoneos");
		dict.putString("DTPlatformVersion", "4.3");
		dict.putString("DTSDKName", "iphoneos4.3");
		dict.putString("DTXcode", "0326");
		dict.putString("DTXcodeBuild", "10M2518");

		/* Minimum OS version */
		dict.putBoolean("LSRequiresIPhoneOS", true);
		dict.putString("MinimumOSVersion", "4.0");

		/* Main nib file */
		dict.putString("NSMainNibFile", "MainWindow");
		// The ~ipad suffix gives the iPad-specific variant of the main nib key.
		dict.putString("NSMainNibFile~ipad", "MainWindow-iPad");

		// Names the resource rules file the bundle is expected to contain.
		dict.putString("CFBundleResourceSpecification", "ResourceRules.plist");

		return plist;
	}
}
