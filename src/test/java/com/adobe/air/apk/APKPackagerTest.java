/*
 * Builds Android packages by running the packaging tool through TestSupport.adt on a descriptor,
 * SWF and icon written into a fresh folder, then inspects the .apk with aapt, jarsigner and plain
 * zip reads; three tests call APKOutputStream and AppManifestHandler directly instead. packageApk
 * stores the tool's exit code and error text in fields that each test must check right after the
 * call, since the next call overwrites them. The signing keystore is made once for the whole
 * class, in a folder that outlives each test's own folder. The aapt and jarsigner commands are
 * looked up on the PATH.
 */
package com.adobe.air.apk;

import static com.adobe.air.TestSupport.*;
import static org.junit.Assert.*;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.Message;
import com.adobe.ucf.UCFOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.tools.ToolProvider;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class APKPackagerTest
{
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();

    /**
     * A new folder for each test method, so one test's app.xml, app.swf or app.apk never leaks
     * into another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private static File keystore;
    /**
     * Exit code of the last packageApk call only; a loop that packages several times must check it
     * after each call.
     */
    private int m_exitCode;
    private String m_err;

    /**
     * Runs once, after the class rule has created the shared folder, so shared.getRoot() is valid
     * here.
     */
    @BeforeClass
    public static void makeKeystore() throws Exception
    {
        keystore = keystore(shared.getRoot());
    }

    /**
     * A manifest addition asking for the camera permission; releaseApk checks that it reaches the
     * merged manifest.
     */
    private static final String PERMISSION = "<manifest><uses-permission android:name=\"android.permission.CAMERA\"/></manifest>";

    @Test
    public void releaseApk() throws Exception
    {
        // The test name's target "apk" is passed as -target; m_err is used as the assertion
        // message so a failure shows the tool's errors.
        File apk = packageApk("apk", PERMISSION);
        assertEquals(m_err, 0, m_exitCode);
        // aapt d xmltree prints the binary AndroidManifest.xml as an indented text tree, which the
        // following lines search.
        String manifest = run("aapt", "d", "xmltree", apk.getPath(), "AndroidManifest.xml");
        // The id com.example.my-app is expected as package air.com.example.my_app: an "air."
        // prefix and the hyphen turned into an underscore.
        assertTrue(manifest, manifest.contains("package=\"air.com.example.my_app\""));
        // versionNumber 1.2.3 is expected as version code 1002003, that is 1*1000000 + 2*1000 + 3;
        // aapt prints integers in hex, so the text searched for ends in 0xf4a13.
        assertTrue(manifest, manifest.contains("versionCode(0x0101021b)=(type 0x10)0x" + Integer.toHexString(1002003)));
        assertTrue(manifest, manifest.contains("\"android.permission.CAMERA\""));
        assertTrue(manifest, manifest.contains("\".AppEntry\"") && manifest.contains("\"android.intent.category.LAUNCHER\""));
        // Read as ISO-8859-1 so each byte of the dex becomes one character and class descriptors
        // can be found with contains.
        String dex = entryText(apk, "classes.dex");
        assertTrue(dex.contains("Lair/com/example/my_app/AppEntry;") && dex.contains("Lair/com/example/my_app/GetVersionCode;"));
        // The entry classes must be moved out of the air.com.adobe.appentry package into the app's
        // own package, leaving no descriptor behind.
        assertFalse(dex.contains("air/com/adobe/appentry"));
        // The placeholder string returned by GetVersionCode must be gone and the app's version
        // string present.
        assertTrue(dex.contains("1.2.3") && !dex.contains("__VERSION_CODE_TO_REPLACE__"));
        // swf(14) builds the same bytes on every call, so the asset can be compared byte for byte
        // with what packageApk wrote.
        assertArrayEquals(swf(14), entry(apk, "assets/app.swf"));
        assertTrue(entryText(apk, "assets/META-INF/AIR/application.xml").contains("<id>com.example.my-app</id>"));
        // The 48-pixel icon lands unchanged in the mdpi folder; the hdpi icon is only checked to
        // exist.
        assertArrayEquals(png(48, 48), entry(apk, "res/drawable-mdpi/icon.png"));
        assertNotNull(entry(apk, "res/drawable-hdpi/icon.png"));
        assertNotNull(entry(apk, "lib/armeabi-v7a/libNativeABI.so"));
        // jarsigner prints "jar verified." only when every signed entry checks out; its error
        // output is merged in by run.
        assertTrue(run("jarsigner", "-verify", apk.getPath()).contains("jar verified."));
    }

    @Test
    public void captiveRuntimeApk() throws Exception
    {
        // A null manifest addition leaves the android element out of the descriptor.
        File apk = packageApk("apk-captive-runtime", null);
        assertEquals(m_err, 0, m_exitCode);
        assertNotNull(entry(apk, "lib/armeabi-v7a/libCore.so"));
        // The captive-runtime target carries libCore.so instead of the libNativeABI.so found in
        // the plain apk target.
        assertNull(entry(apk, "lib/armeabi-v7a/libNativeABI.so"));
        assertTrue(entryText(apk, "classes.dex").contains("Lcom/adobe/air/runtime/Runtime;"));
        String manifest = run("aapt", "d", "xmltree", apk.getPath(), "AndroidManifest.xml");
        // Captive-runtime packages gain the BROADCAST_STICKY permission; appManifestHandler checks
        // the same rule through the captive flag.
        assertTrue(manifest, manifest.contains("\"android.permission.BROADCAST_STICKY\""));
        assertTrue(run("jarsigner", "-verify", apk.getPath()).contains("jar verified."));
    }

    @Test
    public void debugApkListening() throws Exception
    {
        // Extra options go between -target and the signing options, as packageApk builds the
        // argument list.
        File apk = packageApk("apk-debug", null, "-listen", "7936");
        assertEquals(m_err, 0, m_exitCode);
        // The port given to -listen is written as a key=value line, with its trailing newline, to
        // a raw resource.
        assertEquals("incomingDebugPort=7936\n", entryText(apk, "res/raw/debuginfo"));
        assertTrue(entryText(apk, "classes.dex").contains("Lair/com/example/my_app/AppEntry;"));
    }

    @Test
    public void apkWithNativeExtension() throws Exception
    {
        // The extension package is built by hand as a zip whose name and content arguments
        // alternate; its mimetype entry comes first.
        File extDir = tmp.newFolder("ext");
        String extensionXml = "<extension xmlns=\"http://ns.adobe.com/air/extension/3.1\"><id>com.example.ext</id>"
            + "<versionNumber>1.0.0</versionNumber><platforms><platform name=\"Android-ARM\"><applicationDeployment>"
            + "<nativeLibrary>ext.jar</nativeLibrary><initializer>com.example.ext.Ext</initializer>"
            + "</applicationDeployment></platform></platforms></extension>";
        zip(new File(extDir, "ext.ane"), "mimetype", "application/vnd.adobe.air-native-extension-package+zip",
            "catalog.xml", "<catalog/>", "library.swf", swf(10), "META-INF/ANE/extension.xml", extensionXml,
            "META-INF/ANE/Android-ARM/library.swf", swf(10), "META-INF/ANE/Android-ARM/ext.jar", extensionJar(),
            "META-INF/ANE/Android-ARM/libs/armeabi-v7a/libext.so", "ELF", "META-INF/ANE/Android-ARM/res/raw/ext.txt", "ext");
        // A first option of -extdir also makes packageApk name com.example.ext in the descriptor's
        // extensions element.
        File apk = packageApk("apk", null, "-extdir", extDir.getPath());
        assertEquals(m_err, 0, m_exitCode);
        // The extension's Java class is compiled into the app's classes.dex.
        assertTrue(entryText(apk, "classes.dex").contains("Lcom/example/ext/Ext;"));
        // Native libraries under the platform's libs folder go to the apk's lib folder for the
        // same ABI.
        assertEquals("ELF", entryText(apk, "lib/armeabi-v7a/libext.so"));
        assertEquals("ext", entryText(apk, "res/raw/ext.txt"));
        // The extension jar is not copied into the assets, since its classes are already in the
        // dex, while the extension descriptor is.
        assertNull(entry(apk, "assets/META-INF/AIR/extensions/com.example.ext/META-INF/ANE/Android-ARM/ext.jar"));
        assertNotNull(entry(apk, "assets/META-INF/AIR/extensions/com.example.ext/META-INF/ANE/extension.xml"));
        assertTrue(run("jarsigner", "-verify", apk.getPath()).contains("jar verified."));
    }

    @Test
    public void manifestAdditionErrors() throws Exception
    {
        // Each case pairs a manifest addition with the error code and arguments expected in the
        // message, for example 406 with the attribute, element and value of a uses-sdk that is not
        // allowed.
        String[][] cases = {
            { "<manifest installLocation=\"auto\"/>", "400: installLocation" },
            { "<manifest><uses-widget/></manifest>", "402: uses-widget" },
            { "<manifest android:versionCode=\"7\"/>", "404: android:versionCode" },
            { "<application/>", "405: manifest" },
            { "<manifest><uses-sdk android:minSdkVersion=\"7\"/></manifest>", "406: android:minSdkVersion, uses-sdk, 7" },
        };
        for (String[] c : cases) {
            // The same folder is reused for every case, so this only holds because no case ever
            // produces app.apk; packageApk rewrites app.xml each time.
            assertFalse(packageApk("apk", c[0]).exists());
            assertEquals(1, m_exitCode);
            // Errors are reported against the descriptor's file name, as "app.xml: error <code>:
            // <arguments>".
            assertTrue(m_err, m_err.contains("app.xml: error " + c[1]));
        }
    }

    @Test
    public void packageName()
    {
        // Traced: a hyphen becomes an underscore, the empty segment between ".." and after the
        // trailing dot are dropped, and the segment 9x, starting with a digit, gets an A in front,
        // then "air." is prefixed.
        assertEquals("air.com.my_app.A9x", APKOutputStream.getPackageName("com.my-app..9x."));
        // A segment starting with an underscore also gets the A prefix, giving air.A_b.c.
        assertEquals("air.A_b.c", APKOutputStream.getPackageName("_b.c"));
    }

    @Test
    public void appManifestHandler() throws Exception
    {
        // The input binds the Android namespace to the prefix a, while the output is checked for
        // android: attributes, so the handler matches attributes by namespace.
        File in = write(tmp.newFile("AndroidManifest.xml"), "<manifest xmlns:a=\"http://schemas.android.com/apk/res/android\""
            + " package=\"p\" a:versionCode=\"1\" a:versionName=\"1.0\"><uses-permission a:name=\"android.permission.INTERNET\"/></manifest>");
        final List<Message> messages = new ArrayList<Message>();
        // Collects every message the handler reports; progress is ignored.
        Listener listener = new Listener() {
            public void progress(int done, int total) { }
            public void message(Message message) { messages.add(message); }
        };
        // Arguments are the manifest path, package, version code, version name, listener,
        // descriptor name and captive flag; the result is the path of the written manifest, which
        // read loads.
        String captive = read(AppManifestHandler.createAppSpecificManifestXml(in.getPath(), "air.x", 1002003, "1.2.3 \"b\"", listener, "app.xml", true));
        // The quotes in the version name must come out escaped as &quot; in the attribute.
        assertTrue(captive, captive.contains("package=\"air.x\"") && captive.contains("android:versionCode=\"1002003\"")
            && captive.contains("android:versionName=\"1.2.3 &quot;b&quot;\""));
        // Splitting on the name and subtracting one counts its occurrences, since the text does
        // not end with it: the INTERNET permission already in the input must not be added twice.
        assertEquals(1, captive.split("android.permission.INTERNET").length - 1);
        assertEquals(1, captive.split("android.permission.BROADCAST_STICKY").length - 1);
        // With the captive flag false, no BROADCAST_STICKY permission is added.
        String shared = read(AppManifestHandler.createAppSpecificManifestXml(in.getPath(), "air.x", 1, "1", listener, "app.xml", false));
        assertFalse(shared.contains("BROADCAST_STICKY"));
        // An unclosed manifest gives null rather than a path.
        assertNull(AppManifestHandler.createAppSpecificManifestXml(write(tmp.newFile(), "<manifest>").getPath(), "air.x", 1, "1", listener, "app.xml", false));
        // The first message collected over all three calls must have code 100.
        assertEquals(100, messages.get(0).code);
    }

    @Test
    public void assetNames() throws Exception
    {
        // Opened on a real file so addFile can write; the first call shows a plain ASCII name
        // under a folder is accepted.
        APKOutputStream stream = new APKOutputStream();
        stream.open(tmp.newFile("assets.apk"));
        File file = write(tmp.newFile(), "x");
        stream.addFile(file, "dir/name.txt", false, UCFOutputStream.DEFAULT_FILE_PERMISSONS);
        // A 101-character file name is expected to be refused, as are a non-ASCII letter and a
        // tab.
        char[] longName = new char[101];
        Arrays.fill(longName, 'a');
        for (String bad : new String[] { "dir/caf\u00e9.txt", "tab\t.txt", "dir/" + new String(longName) }) {
            try {
                stream.addFile(file, bad, false, UCFOutputStream.DEFAULT_FILE_PERMISSONS);
                // Reached only when addFile accepts the name.
                fail(bad);
            } catch (InvalidInputException e) {
                // Each refusal is an InvalidInputException whose message names the asset file or
                // directory.
                assertTrue(e.getMessage().contains("Asset file or directory name"));
            }
        }
        stream.close();
    }

    /**
     * Runs "adt -package -target TARGET [OPTIONS] -storetype pkcs12 -keystore cert.p12 -storepass secret app.apk app.xml
     * app.swf icons" in the test's folder, for an app with a 48-pixel icon; returns the .apk.
     */
    private File packageApk(String target, String manifestAdditions, String... options) throws Exception
    {
        // The descriptor's manifest additions go inside CDATA so their markup stays text within
        // the descriptor.
        write(new File(tmp.getRoot(), "app.xml"), "<application xmlns=\"http://ns.adobe.com/air/application/3.3\">"
            + "<id>com.example.my-app</id><filename>MyApp</filename><name>My App</name><versionNumber>1.2.3</versionNumber>"
            + "<initialWindow><content>app.swf</content></initialWindow><supportedProfiles>mobileDevice</supportedProfiles>"
            + "<icon><image48x48>icons/icon48.png</image48x48></icon>"
            + (options.length > 0 && options[0].equals("-extdir") ? "<extensions><extensionID>com.example.ext</extensionID></extensions>" : "")
            + (manifestAdditions != null ? "<android><manifestAdditions><![CDATA[" + manifestAdditions + "]]></manifestAdditions></android>" : "")
            + "</application>");
        write(new File(tmp.getRoot(), "app.swf"), swf(14));
        write(new File(tmp.getRoot(), "icons/icon48.png"), png(48, 48));
        // Argument order: -package, -target and its value, extra options, signing options, then
        // output name, descriptor and the files to package.
        List<String> args = new ArrayList<String>(Arrays.asList("-package", "-target", target));
        args.addAll(Arrays.asList(options));
        // The output is given as app; the tool writes app.apk, which is the file returned.
        args.addAll(Arrays.asList("-storetype", "pkcs12", "-keystore", keystore.getPath(), "-storepass", "secret",
            "app", "app.xml", "app.swf", "icons"));
        StringBuilder err = new StringBuilder();
        // The tool runs with the test folder as its working directory, so the relative names
        // app.xml, app.swf and icons resolve there; its error output is gathered in err.
        m_exitCode = adt(tmp.getRoot(), err, args.toArray(new String[0]));
        m_err = err.toString();
        // Returned whether or not packaging succeeded; callers check m_exitCode or exists().
        return new File(tmp.getRoot(), "app.apk");
    }

    private static byte[] extensionJar() throws Exception
    {
        File dir = Files.createTempDirectory("ext").toFile();
        File fre = new File(dir, "fre.jar");
        // The FlashRuntimeExtensions.jar resource next to APKOutputStream supplies the
        // com.adobe.fre types the source implements.
        Files.copy(APKOutputStream.class.getResourceAsStream("Dex/FlashRuntimeExtensions.jar"), fre.toPath());
        File source = write(new File(dir, "com/example/ext/Ext.java"), "package com.example.ext; public class Ext implements com.adobe.fre.FREExtension {"
            + " public void initialize() { } public com.adobe.fre.FREContext createContext(String type) { return null; } public void dispose() { } }");
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "--release", "8", "-cp", fre.getPath(), source.getPath()));
        ByteArrayOutputStream jar = new ByteArrayOutputStream();
        // Built without a Manifest, so the jar holds only the one class entry.
        JarOutputStream out = new JarOutputStream(jar);
        out.putNextEntry(new ZipEntry("com/example/ext/Ext.class"));
        out.write(Files.readAllBytes(new File(dir, "com/example/ext/Ext.class").toPath()));
        out.close();
        return jar.toByteArray();
    }

    /**
     * Returns the entry's bytes, or null when there is no such entry, so tests can assert absence;
     * the zip is closed on every path.
     */
    private static byte[] entry(File zip, String name) throws Exception
    {
        ZipFile zipFile = new ZipFile(zip);
        try {
            ZipEntry entry = zipFile.getEntry(name);
            if (entry == null) {
                return null;
            }
            InputStream in = zipFile.getInputStream(entry);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            com.adobe.ucf.Utils.writeThrough(in, out);
            return out.toByteArray();
        } finally {
            zipFile.close();
        }
    }

    private static String entryText(File zip, String name) throws Exception
    {
        // Only for entries that exist, because entry returns null otherwise; ISO-8859-1 maps each
        // byte to one character so binary data can be searched as text.
        return new String(entry(zip, name), "ISO-8859-1");
    }

    private static String read(String path) throws Exception
    {
        // Loads the manifest whose path AppManifestHandler returned.
        return new String(Files.readAllBytes(new File(path).toPath()), "UTF-8");
    }

    /**
     * Runs a command found on the PATH and returns its combined output; the exit code is not
     * checked, callers look for text instead.
     */
    private static String run(String... command) throws Exception
    {
        // Error output is merged into standard output so one stream holds everything and the child
        // cannot stall on an unread error pipe.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        com.adobe.ucf.Utils.writeThrough(process.getInputStream(), out);
        // Called only after the output has been read to its end, so the child never waits on a
        // full pipe.
        process.waitFor();
        return out.toString("UTF-8");
    }
}
