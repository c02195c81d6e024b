/*
 * Builds the inputs the tests need: files written with their parent folders, small PNGs, SWFs
 * wrapping hand-assembled ABC bytecode, zips, and a PKCS12 keystore made by the JDK keytool. It
 * also runs ADT in-process as if from a given folder while capturing its stderr. The SDK paths
 * come from the sdk.dir system property, and the simulator SDK sits next to that folder. The SWF
 * and ABC builders write lengths as little-endian integers and ABC's variable-length u30 values,
 * so each count must precede its items.
 */
package com.adobe.air;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.imageio.ImageIO;

/**
 * Files that the tests package: images, SWFs, keystores, and the stand-in SDK the build lays out.
 */
public class TestSupport
{
    public static File sdk()
    {
        // With no sdk.dir property set, the path is relative to the working directory.
        return new File(System.getProperty("sdk.dir", "target/sdk"));
    }

    /**
     * The stand-in iPhoneSimulator SDK that the build lays out beside the stand-in SDK.
     */
    public static File simulatorSdk()
    {
        return new File(sdk().getParentFile(), "iPhoneSimulator.platform/Developer/SDKs/iPhoneSimulator.sdk");
    }

    public static File write(File file, byte[] data) throws IOException
    {
        // The parent folders are created first so that callers can name nested paths inside a
        // temporary folder.
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    public static File write(File file, String text) throws IOException
    {
        return write(file, text.getBytes("UTF-8"));
    }

    public static byte[] png(int width, int height) throws IOException
    {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        // Only the top-left pixel is set and the rest stay zero, meaning fully transparent; the
        // PNG's size is what matters to callers.
        image.setRGB(0, 0, 0xff336699);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /**
     * An uncompressed SWF: a FileAttributes tag, a DoABC2 tag for each given ABC, ShowFrame, End.
     */
    public static byte[] swf(int version, byte[]... abcs) throws IOException
    {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(new byte[] { 0x00, 0x00, 0x18, 0x01, 0x00 }); // empty rect, 24 fps, 1 frame
        tag(body, 69, new byte[] { 0x08, 0, 0, 0 });
        for (byte[] abc : abcs) {
            ByteArrayOutputStream doabc = new ByteArrayOutputStream();
            doabc.write(new byte[] { 1, 0, 0, 0, 0 }); // lazy-initialize flag, empty name
            doabc.write(abc);
            tag(body, 82, doabc.toByteArray());
        }
        tag(body, 1, new byte[0]);
        tag(body, 0, new byte[0]);
        ByteArrayOutputStream swf = new ByteArrayOutputStream();
        swf.write(new byte[] { 'F', 'W', 'S', (byte) version });
        // The SWF length field counts the whole file: the 8 header bytes (signature, version,
        // length) plus the body, written as four little-endian bytes.
        int length = 8 + body.size();
        swf.write(new byte[] { (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
        body.writeTo(swf);
        return swf.toByteArray();
    }

    private static void tag(ByteArrayOutputStream out, int code, byte[] data)
    {
        // Every tag uses the long header form: the tag code fills the upper ten bits of a
        // little-endian 16-bit word, and the low six bits set to 0x3f mean a 4-byte length
        // follows. For code 82, this writes 0xbf then 0x14.
        out.write(code << 6 | 0x3f);
        out.write(code >> 2);
        for (int i = 0; i < 4; i++) {
            // The data length is written low byte first; ByteArrayOutputStream.write keeps only
            // the low 8 bits of each shifted value.
            out.write(data.length >> (8 * i));
        }
        out.write(data, 0, data.length);
    }

    /**
     * An ABC whose first method, the script initializer, calls each of the others by name;
     * each of those pushes and drops its own name. One method body each.
     */
    public static byte[] abc(String... methodNames)
    {
        // Method i is the body for methodNames[i], and index 0 is the script initializer, so at
        // least one name is expected.
        int n = methodNames.length;
        ByteArrayOutputStream abc = new ByteArrayOutputStream();
        abc.write(new byte[] { 16, 0, 46, 0, 0, 0, 0 }, 0, 7); // version; no ints, uints, doubles
        u30(abc, n + 2); // strings: the names, then ""
        for (String name : methodNames) {
            byte[] utf8 = name.getBytes(java.nio.charset.StandardCharsets.UTF_8);
            u30(abc, utf8.length);
            abc.write(utf8, 0, utf8.length);
        }
        // This zero length is the trailing empty string at index n+1. Index 0 of every ABC pool is
        // implicit, which is why each count is one more than the number of entries written.
        abc.write(0);
        abc.write(new byte[] { 2, 0x16 }, 0, 2); // one package namespace named ""
        u30(abc, n + 1);
        abc.write(0); // no namespace sets
        u30(abc, n + 1); // multinames: a QName for each method
        // Each QName, kind 7, uses namespace 1 and string i, so multiname i carries the i-th name.
        for (int i = 1; i <= n; i++) {
            abc.write(7);
            abc.write(1);
            u30(abc, i);
        }
        u30(abc, n);
        for (int i = 1; i <= n; i++) {
            abc.write(new byte[] { 0, 0 }, 0, 2); // no parameters, any return type
            u30(abc, i);
            abc.write(0);
        }
        abc.write(new byte[] { 0, 0, 1, 0 }, 0, 4); // no metadata or classes; one script, init method 0
        u30(abc, n - 1); // its traits: the other methods
        // Trait i binds method i, as a method trait with disp_id 0, to multiname i+1. For names
        // {"init","a","b"}, method 1 gets the name "a" and method 2 gets "b".
        for (int i = 1; i < n; i++) {
            u30(abc, i + 1);
            abc.write(new byte[] { 1, 0 }, 0, 2);
            u30(abc, i);
        }
        u30(abc, n);
        for (int i = 0; i < n; i++) {
            ByteArrayOutputStream code = new ByteArrayOutputStream();
            code.write(0xd0); // getlocal0
            code.write(0x30); // pushscope
            // Only the initializer emits calls, one findpropstrict/callpropvoid pair with zero
            // arguments for each multiname 2..n, so it runs every other method once.
            for (int j = 2; i == 0 && j <= n; j++) {
                code.write(0x5d); // findpropstrict
                u30(code, j);
                code.write(0x4f); // callpropvoid
                u30(code, j);
                code.write(0);
            }
            if (i > 0) {
                code.write(0x2c); // pushstring
                // String i+1 is the name of the trait bound to method i, so each method pushes its
                // own name and then discards it.
                u30(code, i + 1);
                code.write(0x29); // pop
            }
            code.write(0x47); // returnvoid
            u30(abc, i);
            abc.write(new byte[] { 2, 1, 0, 1 }, 0, 4); // stack, locals, scope depths
            u30(abc, code.size());
            abc.write(code.toByteArray(), 0, code.size());
            abc.write(new byte[] { 0, 0 }, 0, 2); // no exceptions or traits
        }
        return abc.toByteArray();
    }

    private static void u30(ByteArrayOutputStream out, int value)
    {
        // A u30 holds 7 bits per byte, low bits first, with the high bit set on every byte except
        // the last. For 300, this writes 0xac then 0x02.
        for (; value >= 0x80; value >>>= 7) {
            out.write(value & 0x7f | 0x80);
        }
        out.write(value);
    }

    /**
     * Whether this process holds the file open, as its open files in /proc show.
     */
    public static boolean isOpen(File file) throws IOException
    {
        // This works only where /proc exists. Each entry there is a link to an open file, and
        // getCanonicalFile resolves it so it can be compared with the target's resolved path.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            if (fd.getCanonicalFile().equals(file.getCanonicalFile())) {
                return true;
            }
        }
        return false;
    }

    /**
     * A zip of the given entries: name, then content (a String or bytes), for each.
     */
    public static File zip(File file, Object... entries) throws IOException
    {
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        // The entries come in name/content pairs. A String is stored as UTF-8 and anything else is
        // cast to byte[].
        for (int i = 0; i < entries.length; i += 2) {
            out.putNextEntry(new ZipEntry((String) entries[i]));
            out.write(entries[i + 1] instanceof String ? ((String) entries[i + 1]).getBytes("UTF-8") : (byte[]) entries[i + 1]);
        }
        out.close();
        return file;
    }

    /**
     * Runs ADT as from the given folder; what it prints to stderr is echoed and appended to err.
     */
    public static int adt(File dir, StringBuilder err, String... args)
    {
        String userDir = System.getProperty("user.dir");
        PrintStream stderr = System.err;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Both user.dir and System.err are process-wide, so they are swapped only around the call
        // and restored in finally, even if ADT.run throws.
        System.setProperty("user.dir", dir.getPath());
        System.setErr(new PrintStream(bytes, true));
        try {
            return ADT.run(args);
        } finally {
            System.setErr(stderr);
            System.setProperty("user.dir", userDir);
            // The captured text is appended and echoed only after stderr is restored, so the echo
            // goes to the real stream rather than back into the buffer.
            err.append(bytes.toString());
            stderr.print(bytes.toString());
        }
    }

    /**
     * A PKCS12 keystore with one RSA key and its self-signed certificate; password "secret".
     */
    public static File keystore(File dir) throws Exception
    {
        File file = new File(dir, "cert.p12");
        Process keytool = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
            "-genkeypair", "-keystore", file.getPath(), "-storetype", "pkcs12", "-storepass", "secret",
            "-keypass", "secret", "-alias", "dev", "-dname", "CN=Test Developer", "-keyalg", "RSA",
            "-keysize", "2048", "-validity", "30").redirectErrorStream(true).start();
        // keytool's merged output is drained before waitFor, so the process cannot stall on a full
        // pipe.
        com.adobe.ucf.Utils.writeThrough(keytool.getInputStream(), new ByteArrayOutputStream());
        if (keytool.waitFor() != 0) {
            throw new IOException("keytool failed");
        }
        return file;
    }
}
