/*
 * Each test writes an app into its own temporary folder: a descriptor from the DESCRIPTOR
 * template, a SWF, two icons, an asset and a provisioning profile. It then runs ADT there through
 * TestSupport.adt and opens the resulting App.ipa as a zip. Info.plist is read back through Plist.
 * verifySignature walks the executable's load commands to the embedded signature, verifies its CMS
 * signature with the class-wide keystore's certificate, and compares the code directory's hashes
 * of the first page, Info.plist and CodeResources. m_err keeps the stderr of the latest ADT run
 * and serves as the failure message.
 */
package com.adobe.air;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.PrintStream;
import java.nio.ByteBuffer;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The iOS packaging and simulator commands, run through ADT on the stand-in SDK, and the rules
 * they rest on.
 */
public class IOSPackageTest
{
    /**
     * The keystore is built once per class in this folder, while each test gets a fresh tmp, so no
     * test sees another's app files.
     */
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File keystore;
    private static X509Certificate certificate;

    /**
     * The format slots, in order, are versionNumber, extra elements placed after
     * supportedProfiles, and InfoAdditions inside a CDATA section.
     */
    private static final String DESCRIPTOR = "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n"
        + "<application xmlns=\"http://ns.adobe.com/air/application/3.3\">\n"
        + "  <id>com.example.App</id><filename>App</filename><name>Sample App</name>\n"
        + "  <versionNumber>%s</versionNumber>\n"
        + "  <initialWindow><content>app.swf</content></initialWindow>\n"
        + "  <supportedProfiles>mobileDevice</supportedProfiles>%s\n"
        + "  <icon><image57x57>icons/i57.png</image57x57><image512x512>icons/i512.png</image512x512></icon>\n"
        + "  <iPhone><InfoAdditions><![CDATA[%s]]></InfoAdditions></iPhone>\n"
        + "</application>\n";

    /**
     * ApplicationIdentifierPrefix ABCDE12345 reappears in the signed entitlements joined to the
     * bundle id, as aotPackageHoldsTheSignedBundle checks.
     */
    private static final String PROFILE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<plist version=\"1.0\">\n<dict>\n"
        + "\t<key>ApplicationIdentifierPrefix</key>\n\t<array>\n\t<string>ABCDE12345</string>\n\t</array>\n"
        + "\t<key>Name</key>\n\t<string>Test Profile</string>\n</dict>\n</plist>\n";

    /**
     * Overwritten by every adt call, so a message check always reads the output of the latest
     * command.
     */
    private String m_err;

    @BeforeClass
    public static void makeKeystore() throws Exception
    {
        keystore = TestSupport.keystore(shared.getRoot());
        KeyStore store = KeyStore.getInstance("pkcs12");
        store.load(new FileInputStream(keystore), "secret".toCharArray());
        // The certificate under alias dev is what verifySignature checks every package signature
        // against.
        certificate = (X509Certificate) store.getCertificate("dev");
    }

    /** Writes the app's files: descriptor, SWF, icons, an asset and a provisioning profile. */
    private void app(String version, String extra, String infoAdditions) throws Exception
    {
        TestSupport.write(file("app.xml"), String.format(DESCRIPTOR, version, extra, infoAdditions));
        TestSupport.write(file("app.swf"), TestSupport.swf(15, TestSupport.abc("main")));
        TestSupport.write(file("icons/i57.png"), TestSupport.png(57, 57));
        TestSupport.write(file("icons/i512.png"), TestSupport.png(512, 512));
        TestSupport.write(file("assets/data.txt"), "data");
        TestSupport.write(file("app.mobileprovision"), PROFILE);
    }

    private void app() throws Exception
    {
        app("1.2.3", "", "");
    }

    private File file(String path)
    {
        return new File(tmp.getRoot(), path);
    }

    /** Runs ADT in the test's folder; what it prints to stderr goes to m_err. */
    private int adt(String... args)
    {
        StringBuilder err = new StringBuilder();
        // TestSupport.adt runs with the test folder as the working folder and collects stderr into
        // err; its exit code is returned unchanged.
        int exitCode = TestSupport.adt(tmp.getRoot(), err, args);
        m_err = err.toString();
        return exitCode;
    }

    /** adt -package for the target, signed, with the given options, from app.xml and its files. */
    private int packageApp(String target, String... options)
    {
        // Target options sit between the target and the signing flags, and the package name and
        // its inputs come last, which keeps options such as -connect or -extdir ahead of the
        // keystore.
        List<String> args = new ArrayList<String>(Arrays.asList("-package", "-target", target));
        args.addAll(Arrays.asList(options));
        args.addAll(Arrays.asList("-storetype", "pkcs12", "-keystore", keystore.getPath(), "-storepass", "secret",
                                  "App.ipa", "app.xml", "app.swf", "icons", "assets"));
        return adt(args.toArray(new String[0]));
    }

    private static byte[] read(ZipFile zip, String name) throws Exception
    {
        // Every name is relative to the bundle folder Payload/App.app/, and a missing entry fails
        // the test with the name as the message.
        ZipEntry entry = zip.getEntry("Payload/App.app/" + name);
        assertNotNull(name, entry);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Utils.writeThrough(zip.getInputStream(entry), out);
        return out.toByteArray();
    }

    private Plist.DictionaryNode infoPlist(ZipFile ipa) throws Exception
    {
        // Info.plist is copied out to a temporary file because Plist.newFromFile reads from a
        // file.
        return Plist.newFromFile(TestSupport.write(tmp.newFile(), read(ipa, "Info.plist"))).getRootDictionary();
    }

    private static String string(Plist.DictionaryNode dict, String key)
    {
        // Throws ClassCastException if the key holds anything other than a string node.
        return ((Plist.StringNode) dict.getNode(key)).getValue();
    }

    private static byte[] sha1(byte[] data, int from, int to) throws Exception
    {
        // The end index is exclusive, as in copyOfRange.
        return MessageDigest.getInstance("SHA-1").digest(Arrays.copyOfRange(data, from, to));
    }

    /**
     * Checks the code signature in the executable (layout in IPASigner.signMacho) against
     * the certificate and the package, and returns the entitlements it carries.
     */
    private String verifySignature(ZipFile ipa) throws Exception
    {
        byte[] exe = read(ipa, "App");
        // The load commands are read little-endian. The scan starts at offset 28 and steps by each
        // command's second word, its size, until it reaches the signature command.
        ByteBuffer macho = ByteBuffer.wrap(exe).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        int command = 28;
        while (macho.getInt(command) != 0x1d) { // LC_CODE_SIGNATURE
            command += macho.getInt(command + 4);
        }
        // The word after the command's id and size is the offset of the signature data, which also
        // limits the hashed code.
        int codeLimit = macho.getInt(command + 8);
        // A second buffer keeps ByteBuffer's default big-endian order, which the signature
        // structures use.
        ByteBuffer buf = ByteBuffer.wrap(exe);
        // After this magic, the third word is the blob count, and an index of type and offset
        // pairs starts at byte 12, with offsets taken from the start of the signature.
        assertEquals(0xfade0cc0, buf.getInt(codeLimit));
        byte[][] blobs = new byte[3][];
        for (int i = 0; i < buf.getInt(codeLimit + 8); i++) {
            int type = buf.getInt(codeLimit + 12 + 8 * i);
            int offset = codeLimit + buf.getInt(codeLimit + 16 + 8 * i);
            // A blob's length is its second word, so the copy covers the whole blob including its
            // 8-byte header.
            byte[] blob = Arrays.copyOfRange(exe, offset, offset + buf.getInt(offset + 4));
            // Type 0 is kept as the code directory and type 5 as the entitlements. Any other type
            // goes to slot 2, where the last one wins, and is read as the CMS signature.
            blobs[type == 0 ? 0 : type == 5 ? 1 : 2] = blob;
        }
        byte[] codeDirectory = blobs[0];
        // The CMS signature is detached: its signed content is the code directory blob, and the
        // signature blob's 8-byte header is skipped.
        CMSSignedData cms = new CMSSignedData(new CMSProcessableByteArray(codeDirectory),
                                              Arrays.copyOfRange(blobs[2], 8, blobs[2].length));
        SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        // Only the first signer is checked.
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(certificate)));

        // The big-endian word at 16 points at code slot 0, which must hash the first 4096 bytes,
        // or fewer if the code is shorter. Each slot is a 20-byte SHA-1, so slot -1, 20 bytes
        // back, holds Info.plist and slot -3, 60 bytes back, holds CodeResources.
        int hashOffset = ByteBuffer.wrap(codeDirectory).getInt(16);
        assertArrayEquals(sha1(exe, 0, Math.min(4096, codeLimit)), Arrays.copyOfRange(codeDirectory, hashOffset, hashOffset + 20));
        byte[] info = read(ipa, "Info.plist");
        assertArrayEquals(sha1(info, 0, info.length), Arrays.copyOfRange(codeDirectory, hashOffset - 20, hashOffset));
        byte[] resources = read(ipa, "_CodeSignature/CodeResources");
        assertArrayEquals(sha1(resources, 0, resources.length), Arrays.copyOfRange(codeDirectory, hashOffset - 60, hashOffset - 40));
        // The entitlements blob's 8-byte header is skipped, and the rest is decoded as UTF-8.
        return new String(blobs[1], 8, blobs[1].length - 8, "UTF-8");
    }

    @Test
    public void aotPackageHoldsTheSignedBundle() throws Exception
    {
        // Version 1.234.5 shows how CFBundleVersion is derived: the middle part 234 comes out as
        // 99, giving 1.99.5, while CFBundleShortVersionString keeps the original.
        app("1.234.5", "", "");
        assertEquals(m_err, 0, packageApp("ipa-test", "-provisioning-profile", "app.mobileprovision"));

        ZipFile ipa = new ZipFile(file("App.ipa"));
        Plist.DictionaryNode info = infoPlist(ipa);
        assertEquals("com.example.App", string(info, "CFBundleIdentifier"));
        assertEquals("1.99.5", string(info, "CFBundleVersion"));
        assertEquals("1.234.5", string(info, "CFBundleShortVersionString"));
        assertEquals("Sample App", string(info, "CFBundleName"));
        assertEquals("App", string(info, "CFBundleExecutable"));
        String resources = new String(read(ipa, "_CodeSignature/CodeResources"), "UTF-8");
        // Each listed file must be both named in CodeResources and present in the bundle. The app
        // supplies none of Icon.png, iTunesArtwork, MainWindow.nib or
        // en.lproj/Localizable.strings, so packaging adds them.
        for (String signed : new String[] { "Icon.png", "iTunesArtwork", "icons/i57.png", "assets/data.txt",
                                            "embedded.mobileprovision", "MainWindow.nib", "en.lproj/Localizable.strings" }) {
            assertTrue(signed, resources.contains("<key>" + signed + "</key>"));
            read(ipa, signed);
        }
        assertArrayEquals(PROFILE.getBytes("UTF-8"), read(ipa, "embedded.mobileprovision"));
        // The ipa-test target leaves app.swf out of the bundle; the interpreter target below keeps
        // it.
        assertNull("the compiled SWF is not packaged", ipa.getEntry("Payload/App.app/app.swf"));
        // The entitlements join the profile's prefix and the bundle id.
        assertTrue(verifySignature(ipa).contains("<string>ABCDE12345.com.example.App</string>"));
        ipa.close();
    }

    @Test
    public void debugPackageCarriesTheDebuggerConnection() throws Exception
    {
        app();
        // -connect puts DebugHost and DebugMode into Info.plist.
        assertEquals(m_err, 0, packageApp("ipa-debug", "-connect", "devhost.example", "-provisioning-profile", "app.mobileprovision"));
        Plist.DictionaryNode info = infoPlist(new ZipFile(file("App.ipa")));
        assertEquals("devhost.example", string(info, "DebugHost"));
        assertTrue(info.getNode("DebugMode").equals(new Plist.ValueNode("true", "")));

        // This run passes both -connect and -listen and no profile; it exits with 1 and reports
        // that the two options are mutually exclusive.
        assertEquals(1, packageApp("ipa-debug", "-connect", "devhost.example", "-listen", "7936"));
        assertTrue(m_err, m_err.contains("mutually exclusive"));
    }

    @Test
    public void interpreterPackageKeepsTheSwfAndAddsTheIPadKeys() throws Exception
    {
        // InfoAdditions give UIDeviceFamily 1 and 2 and a gps capability. The output keeps gps and
        // adds armv7, an Icon.png icon file and landscape orientations.
        app("1.0.0", "", "<key>UIDeviceFamily</key><array><string>1</string><string>2</string></array>"
            + "<key>UIRequiredDeviceCapabilities</key><array><string>gps</string></array>");
        assertEquals(m_err, 0, packageApp("ipa-test-interpreter", "-provisioning-profile", "app.mobileprovision"));

        ZipFile ipa = new ZipFile(file("App.ipa"));
        assertArrayEquals(TestSupport.swf(15, TestSupport.abc("main")), read(ipa, "app.swf"));
        Plist.DictionaryNode info = infoPlist(ipa);
        // The interpreter target keeps the SWF byte for byte and names it by a path that starts at
        // the App.app folder.
        assertEquals("App.app/app.swf", string(info, "CTInitialWindowContent"));
        assertTrue(info.getNode("CFBundleIconFiles").indicatesSupportFor("Icon.png"));
        assertTrue(info.getNode("UISupportedInterfaceOrientations").indicatesSupportFor("UIInterfaceOrientationLandscapeLeft"));
        Plist.PlistNode capabilities = info.getNode("UIRequiredDeviceCapabilities");
        assertTrue(capabilities.indicatesSupportFor("gps") && capabilities.indicatesSupportFor("armv7"));
        verifySignature(ipa);
        ipa.close();
    }

    /** Packages App.ipa for the simulator; returns the simulator SDK folder. */
    private File simulatorApp() throws Exception
    {
        app();
        // a copy of the stand-in simulator platform, with its llvm-gcc folder
        File platform = TestSupport.simulatorSdk().getParentFile().getParentFile().getParentFile();
        Utils.copyTo(platform, file(platform.getName()));
        File sdk = file(platform.getName() + "/Developer/SDKs/iPhoneSimulator.sdk");
        // The 5.0 written here is what Info.plist later reports as CTIosSdkVersion.
        TestSupport.write(new File(sdk, "SDKSettings.plist"),
                          "<plist version=\"1.0\"><dict><key>Version</key><string>5.0</string></dict></plist>");
        // The simulator target is packaged without -provisioning-profile.
        assertEquals(m_err, 0, packageApp("ipa-test-interpreter-simulator", "-platformsdk", sdk.getPath()));
        return sdk;
    }

    @Test
    public void simulatorPackageNeedsNoProfile() throws Exception
    {
        simulatorApp();

        ZipFile ipa = new ZipFile(file("App.ipa"));
        assertEquals("5.0", string(infoPlist(ipa), "CTIosSdkVersion"));
        // Without a profile there is no embedded.mobileprovision, and the entitlements hold the
        // bare bundle id with no prefix.
        assertNull(ipa.getEntry("Payload/App.app/embedded.mobileprovision"));
        assertTrue(verifySignature(ipa).contains("<string>com.example.App</string>"));
        ipa.close();
    }

    @Test
    public void simulatorInstallsLaunchesAndUninstallsTheApp() throws Exception
    {
        String sdk = simulatorApp().getPath();
        String[] target = { "-platform", "ios", "-platformsdk", sdk, "-device", "ios-simulator" };
        // The app version is printed to System.out, so output is captured for these runs, and the
        // finally block restores the original stream even when an assertion fails.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            assertEquals(m_err, 0, adt(device("-installApp", target, "-package", "App.ipa")));
            assertEquals(m_err, 0, adt(device("-appVersion", target, "-appid", "com.example.App")));
            assertEquals(m_err, 0, adt(device("-launchApp", target, "-appid", "com.example.App")));
            assertEquals(m_err, 0, adt(device("-uninstallApp", target, "-appid", "com.example.App")));
        } finally {
            System.setOut(out);
        }
        // The trimmed capture is exactly the descriptor's version, so the install, launch and
        // uninstall commands printed nothing but whitespace.
        assertEquals("1.2.3", printed.toString().trim());
        // After uninstall, launching exits with 14 and names the app that is not installed.
        assertEquals(14, adt(device("-launchApp", target, "-appid", "com.example.App")));
        assertTrue(m_err, m_err.contains("com.example.App is not installed"));
    }

    @Test
    public void simulatorCommandsRefuseBadInput() throws Exception
    {
        // An empty folder named Xcode.sdk fails the SDK check with exit code 1, while the empty
        // iPhoneSimulator5.0.sdk below gets past it to the argument checks.
        File sdk = tmp.newFolder("Xcode.sdk");
        String[] target = { "-platform", "ios", "-platformsdk", sdk.getPath(), "-device", "ios-simulator" };
        assertEquals(1, adt(device("-launchApp", target, "-appid", "com.example.App")));
        assertTrue(m_err, m_err.contains("SDK should point to valid path."));

        sdk = tmp.newFolder("iPhoneSimulator5.0.sdk");
        target[3] = sdk.getPath();
        assertEquals(1, adt(device("-appVersion", target, "-appid", "")));
        assertTrue(m_err, m_err.contains("<app-id> must be non-zero length"));
        assertEquals(1, adt(device("-installApp", target, "-package", "missing.ipa")));
        assertTrue(m_err, m_err.contains("Cannot find <ipa-file>"));
        // the bridge's error output is the failure
        assertEquals(14, adt(device("-uninstallApp", target, "-appid", "com.example.Missing")));
        assertTrue(m_err, m_err.contains("isb: com.example.Missing is not installed"));
        // Leaving out -platformsdk exits with 2 rather than 1.
        assertEquals(2, adt("-launchApp", "-platform", "ios", "-device", "ios-simulator", "-appid", "com.example.App"));
        assertTrue(m_err, m_err.contains("-platformsdk is required."));
    }

    /**
     * Orders the arguments as the command, then the target options, then one option and its value.
     */
    private static String[] device(String command, String[] target, String option, String value)
    {
        List<String> args = new ArrayList<String>(Arrays.asList(command));
        args.addAll(Arrays.asList(target));
        args.addAll(Arrays.asList(option, value));
        return args.toArray(new String[0]);
    }

    @Test
    public void extensionLibraryAndLinkerOptionsReachTheLink() throws Exception
    {
        // The app requires com.example.Ext, and the ANE in folder ext supplies an iPhone-ARM
        // library and a platform.xml with one linker option.
        app("1.0.0", "<extensions><extensionID>com.example.Ext</extensionID></extensions>", "");
        String ns = "xmlns=\"http://ns.adobe.com/air/extension/3.1\"";
        byte[] swf = TestSupport.swf(15, TestSupport.abc("ext"));
        TestSupport.zip(new File(tmp.newFolder("ext"), "ext.ane"),
            "mimetype", "application/vnd.adobe.air-native-extension-package+zip",
            "META-INF/ANE/extension.xml", "<extension " + ns + "><id>com.example.Ext</id><versionNumber>1.0.0</versionNumber>"
              + "<platforms><platform name=\"iPhone-ARM\"><applicationDeployment><nativeLibrary>libExt.a</nativeLibrary>"
              + "<initializer>ExtInit</initializer><finalizer>ExtFini</finalizer></applicationDeployment></platform></platforms></extension>",
            "catalog.xml", "<catalog/>", "library.swf", swf, "META-INF/ANE/iPhone-ARM/library.swf", swf,
            "META-INF/ANE/iPhone-ARM/libExt.a", "stand-in Mach-O object libExt.a\nT _ExtInit\nT _ExtFini\n--\n_ExtInit:\n\tret\n_ExtFini:\n\tret\n",
            "META-INF/ANE/iPhone-ARM/platform.xml", "<platform " + ns + "><linkerOptions><option>-framework StoreKit</option></linkerOptions></platform>");
        assertEquals(m_err, 0, packageApp("ipa-test", "-extdir", "ext", "-provisioning-profile", "app.mobileprovision"));

        ZipFile ipa = new ZipFile(file("App.ipa"));
        assertTrue(infoPlist(ipa).getNode("Extensions").indicatesSupportFor("com.example.Ext"));
        // ISO-8859-1 maps every byte to one char, so the linked executable can be searched as text
        // without decoding errors.
        String exe = new String(read(ipa, "App"), "ISO-8859-1");
        // The library is linked under lib plus the extension id, and -framework StoreKit appears
        // as L StoreKit.
        assertTrue("the extension's library is linked", exe.contains("; libcom.example.Ext.a"));
        assertTrue("platform.xml's linker options are used", exe.contains("L StoreKit"));
        // The extension's files are placed under META-INF/AIR/extensions/ plus the extension id
        // inside the bundle.
        read(ipa, "META-INF/AIR/extensions/com.example.Ext/META-INF/ANE/iPhone-ARM/library.swf");
        verifySignature(ipa);
        ipa.close();
    }

    /** An ANE in its own folder for one platform; the iOS one holds a native library. */
    private void extension(String folder, String id, String platform) throws Exception
    {
        String ns = "xmlns=\"http://ns.adobe.com/air/extension/3.1\"";
        // iOS platforms get libExt.a and the others ext.jar; the initializer is named after the
        // folder, and the library content lists that symbol.
        String library = platform.startsWith("iPhone") ? "libExt.a" : "ext.jar";
        byte[] swf = TestSupport.swf(15, TestSupport.abc("ext"));
        TestSupport.zip(new File(tmp.newFolder(folder), "ext.ane"),
            "META-INF/ANE/extension.xml", "<extension " + ns + "><id>" + id + "</id><versionNumber>1.0.0</versionNumber>"
              + "<platforms><platform name=\"" + platform + "\"><applicationDeployment><nativeLibrary>" + library
              + "</nativeLibrary><initializer>" + folder + "Init</initializer></applicationDeployment></platform></platforms></extension>",
            "catalog.xml", "<catalog/>", "library.swf", swf, "META-INF/ANE/" + platform + "/library.swf", swf,
            "META-INF/ANE/" + platform + "/" + library, "stand-in Mach-O object libExt.a\nT _" + folder + "Init\n--\n_" + folder + "Init:\n\tret\n");
    }

    @Test
    public void eachExtensionIsTakenFromAFileForThePlatform() throws Exception
    {
        // The app needs two extensions. com.example.Ext exists once for Android-ARM and once for
        // iPhone-ARM in separate -extdir folders, and packaging must take the iPhone-ARM file.
        app("1.0.0", "<extensions><extensionID>com.example.Other</extensionID><extensionID>com.example.Ext</extensionID></extensions>", "");
        extension("android", "com.example.Ext", "Android-ARM");
        extension("ios", "com.example.Ext", "iPhone-ARM");
        extension("other", "com.example.Other", "iPhone-ARM");
        assertEquals(m_err, 0, packageApp("ipa-test-interpreter", "-extdir", "android", "-extdir", "ios", "-extdir", "other",
                                          "-provisioning-profile", "app.mobileprovision"));
        ZipFile ipa = new ZipFile(file("App.ipa"));
        read(ipa, "META-INF/AIR/extensions/com.example.Ext/META-INF/ANE/iPhone-ARM/library.swf");
        ipa.close();
    }

    @Test
    public void intermediateFileIsPackaged() throws Exception
    {
        app();
        // Pairs of entry name and source. mimetype and hash hold literal text, and every other
        // source names a file in the test folder.
        Object[] entries = { "mimetype", "application/vnd.adobe.air-application-intermediate-package+zip",
                             "META-INF/AIR/application.xml", "app.xml", "META-INF/AIR/hash", "", "app.swf", "app.swf",
                             "icons/i57.png", "icons/i57.png", "icons/i512.png", "icons/i512.png", "assets/data.txt", "assets/data.txt" };
        // Index 1, the mimetype text, is skipped. Each later source that names a file is replaced
        // by that file's bytes, and the empty hash source stays an empty string.
        for (int i = 3; i < entries.length; i += 2) {
            entries[i] = ((String) entries[i]).isEmpty() ? "" : java.nio.file.Files.readAllBytes(file((String) entries[i]).toPath());
        }
        TestSupport.zip(file("app.airi"), entries);
        // The output is named App without an extension, yet the package is then read as App.ipa.
        assertEquals(m_err, 0, adt("-package", "-target", "ipa-test-interpreter", "-provisioning-profile", "app.mobileprovision",
                                   "-storetype", "pkcs12", "-keystore", keystore.getPath(), "-storepass", "secret", "App", "app.airi"));

        ZipFile ipa = new ZipFile(file("App.ipa"));
        assertEquals("com.example.App", string(infoPlist(ipa), "CFBundleIdentifier"));
        for (String name : new String[] { "app.swf", "Icon.png", "assets/data.txt" }) {
            read(ipa, name);
        }
        verifySignature(ipa);
        ipa.close();
    }

    @Test
    public void languageFoldersFollowTheSupportedLanguages() throws Exception
    {
        // en and zh are supported. The bundle gets Localizable.strings in en, zh_Hans and zh_Hant
        // folders. The supplied zh_Hant.lproj is kept and fr.lproj is dropped.
        app("1.0.0", "<supportedLanguages>en zh</supportedLanguages>", "");
        TestSupport.write(file("zh_Hant.lproj/a.strings"), "/* zh */");
        TestSupport.write(file("fr.lproj/a.strings"), "/* fr */");
        assertEquals(m_err, 0, adt("-package", "-target", "ipa-test-interpreter", "-provisioning-profile", "app.mobileprovision",
                                   "-storetype", "pkcs12", "-keystore", keystore.getPath(), "-storepass", "secret",
                                   "App.ipa", "app.xml", "app.swf", "icons", "zh_Hant.lproj", "fr.lproj"));
        ZipFile ipa = new ZipFile(file("App.ipa"));
        read(ipa, "zh_Hant.lproj/a.strings");
        assertNull(ipa.getEntry("Payload/App.app/fr.lproj/a.strings"));
        for (String lang : new String[] { "en", "zh_Hans", "zh_Hant" }) {
            read(ipa, lang + ".lproj/Localizable.strings");
        }
        assertNull(ipa.getEntry("Payload/App.app/fr.lproj/Localizable.strings"));
        ipa.close();
    }

    @Test
    public void badInputsFailWithTheirMessages() throws Exception
    {
        // UIDeviceFamily 3 is reported as error 105 against app.xml, and no App.ipa is left
        // behind.
        app("1.0.0", "", "<key>UIDeviceFamily</key><array><string>3</string></array>");
        assertTrue(packageApp("ipa-test-interpreter", "-provisioning-profile", "app.mobileprovision") != 0);
        assertTrue(m_err, m_err.contains("app.xml: error 105: UIDeviceFamily"));
        assertFalse(file("App.ipa").exists());

        app();
        // The interpreter target without -provisioning-profile fails.
        assertTrue(packageApp("ipa-test-interpreter") != 0);
        assertTrue(m_err, m_err.contains("Mobile provisioning profile not specified."));

        // A profile without ApplicationIdentifierPrefix is refused, and the message names the
        // missing key.
        TestSupport.write(file("app.mobileprovision"), "<plist><dict><key>Name</key><string>x</string></dict></plist>");
        assertTrue(packageApp("ipa-test-interpreter", "-provisioning-profile", "app.mobileprovision") != 0);
        assertTrue(m_err, m_err.contains("ApplicationIdentifierPrefix not found"));

        // Without keystore options adt exits with 2, reports that signing is required and leaves
        // no App.ipa.
        assertEquals(2, adt("-package", "-target", "ipa-test", "App.ipa", "app.xml", "app.swf"));
        assertTrue(m_err, m_err.contains("Signing is required"));
        assertFalse(file("App.ipa").exists());

        // a path out of the current folder and back in is still refused
        assertEquals(1, adt("-package", "-target", "ipa-test-interpreter", "-storetype", "pkcs12", "-keystore",
            keystore.getPath(), "-storepass", "secret", "App.ipa", "app.xml", "../" + tmp.getRoot().getName() + "/app.swf"));
        // The path names the same app.swf through the test folder's parent, and it is still
        // refused with exit code 1.
        assertTrue(m_err, m_err.contains("is outside the current folder."));
        assertFalse(file("App.ipa").exists());
    }
}
