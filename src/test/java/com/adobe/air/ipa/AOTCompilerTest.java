package com.adobe.air.ipa;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.adobe.air.TestSupport;
import com.adobe.air.Utils;

public class AOTCompilerTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void splitsCompressedSwfIntoAbcsAndStrippedMovie() throws Exception
    {
        byte[] first = TestSupport.abc("main", "one");
        byte[] second = TestSupport.abc("other");
        // a DoABC2 tag from TestSupport, then a DoABC tag (code 72, short form) before ShowFrame and End
        byte[] doabc2 = TestSupport.swf(14, first);
        ByteArrayOutputStream fws = new ByteArrayOutputStream();
        fws.write(doabc2, 0, doabc2.length - 12);
        fws.write(new byte[] { (byte) (72 << 6 | second.length), 72 >> 2 });
        fws.write(second);
        fws.write(doabc2, doabc2.length - 12, 12);
        int length = fws.size();
        ByteArrayOutputStream cws = new ByteArrayOutputStream();
        cws.write(new byte[] { 'C', 'W', 'S', 14, (byte) length, (byte) (length >> 8), 0, 0 });
        DeflaterOutputStream zip = new DeflaterOutputStream(cws);
        zip.write(fws.toByteArray(), 8, length - 8);
        zip.close();

        SWFUtils swf = new SWFUtils(new ByteArrayInputStream(cws.toByteArray()), true, true);
        assertEquals(2, swf.getABCs().size());
        assertArrayEquals(first, swf.getABCs().get(0));
        assertArrayEquals(second, swf.getABCs().get(1));

        File out = tmp.newFile("stripped.swf");
        swf.exportToFile(out);
        byte[] written = Files.readAllBytes(out.toPath());
        assertEquals("CWS", new String(written, 0, 3, "US-ASCII"));
        assertEquals(14, written[3]);
        byte[] body = Utils.readIn(new InflaterInputStream(new ByteArrayInputStream(written, 8, written.length - 8)));
        assertEquals(8 + body.length, (written[4] & 0xff) | (written[5] & 0xff) << 8);
        assertEquals(Arrays.asList(69, 1, 0), tagCodes(body));

        try
        {
            new SWFUtils(new ByteArrayInputStream("ZWS\u000e....".getBytes("US-ASCII")), false, true);
            assertTrue("an LZMA SWF is not read", false);
        }
        catch (NoSuchAlgorithmException expected)
        {
        }
    }

    @Test
    public void compilesSwfInModulesAndLinksExecutable() throws Exception
    {
        AOTCompilerOptions opts = options("arm-air");
        File swf = TestSupport.write(tmp.newFile("app.swf"), TestSupport.swf(14, TestSupport.abc("main", "alpha", "beta")));
        opts.rootSwf = swf;
        opts.moduleSplitLimit = 6;
        opts.shellAbcs = new ArrayList<File>();
        opts.extensionAbcs = new ArrayList<File>();
        AOTCompiler compiler = new AOTCompiler(opts);
        compiler.generateMachineBinaries();

        String exe = new String(Files.readAllBytes(compiler.getExecutable().toPath()), "ISO-8859-1");
        assertTrue(exe.startsWith("\u00ce\u00fa\u00ed\u00fe\u000c\u0000\u0000\u0000")); // 32-bit Mach-O, ARM
        for (String method : new String[] { "main", "alpha", "beta" })
        {
            assertTrue(method, exe.matches("(?s).*\n_abcMethod_2_AOTBuildOutput_0000_\\d_" + method + ":\n.*"));
        }
        assertTrue(exe.contains("\tbl\t_abcOP_callpropvoid\n"));
        // more than one compiled module, and the stripped SWF in a section of its own
        assertTrue(exe.contains("; AOTBuildOutput-0.o\n") && exe.contains("; AOTBuildOutput-1.o\n"));
        assertTrue(exe.contains("__ic\u0000") && !exe.contains("DoABC"));
        // strip left only the exported symbol of the symbol table
        assertTrue(exe.contains("T _main\n"));
        assertFalse(exe.matches("(?s).*\nt _.*"));
        assertEquals(1, new File(opts.outputPath).list().length); // the temp folder is gone
    }

    @Test
    public void linksInterpreterWithExtensionsGlueForSimulator() throws Exception
    {
        AOTCompilerOptions opts = options("x86-simulator-air");
        opts.interpreter = true;
        opts.platformSdkRoot = TestSupport.simulatorSdk().getAbsolutePath();
        opts.exportedSymbols = new ArrayList<String>(Arrays.asList("extInitializer"));
        AOTCompiler compiler = new AOTCompiler(opts);
        compiler.generateMachineBinaries();

        String exe = new String(Files.readAllBytes(compiler.getExecutable().toPath()), "ISO-8859-1");
        assertTrue(exe.startsWith("\u00ce\u00fa\u00ed\u00fe\u0007\u0000\u0000\u0000")); // 32-bit Mach-O, x86
        assertTrue(exe.contains("_g_com_adobe_air_fre_fmap:\n\t.long\t_extInitializer\n"));
        assertTrue(exe.contains("; libRuntimeInterpreter.x86-simulator-air.a\n") && !exe.contains("abcMethod"));
        assertTrue(exe.contains("L UIKit\n"));
    }

    @Test
    public void childExitsWithFiveOnUnreadableOptions() throws Exception
    {
        Process child = new ProcessBuilder("java", "-cp", new File(TestSupport.sdk(), "lib/adt.jar").getPath(),
            "com.adobe.air.ipa.SWFSplitter", new File(tmp.getRoot(), "missing.ser").getPath(), "out.swf", ".")
            .redirectErrorStream(true).start();
        Utils.readIn(child.getInputStream());
        assertEquals(5, child.waitFor());
    }

    private AOTCompilerOptions options(String target) throws Exception
    {
        AOTCompilerOptions opts = new AOTCompilerOptions();
        opts.target = target;
        opts.airIosSdkRoot = new File(TestSupport.sdk(), "lib/aot").getAbsolutePath();
        opts.outputPath = tmp.newFolder("out").getAbsolutePath();
        opts.exportedSymbols = new ArrayList<String>();
        return opts;
    }

    private static List<Integer> tagCodes(byte[] body)
    {
        List<Integer> codes = new ArrayList<Integer>();
        int pos = ((body[0] & 0xff) >> 3) * 4 / 8 + 5;
        while (pos < body.length)
        {
            int header = (body[pos] & 0xff) | (body[pos + 1] & 0xff) << 8;
            int length = header & 0x3f;
            pos += 2;
            if (length == 0x3f)
            {
                length = (body[pos] & 0xff) | (body[pos + 1] & 0xff) << 8;
                pos += 4;
            }
            codes.add(header >> 6);
            pos += length;
        }
        return codes;
    }
}
