/*
 * A child-process entry point that splits the root SWF named in the serialized options. It parses
 * that SWF with DoABC stripping on, writes the remaining movie to the second path, and writes each
 * ABC block into the folder given third. If the options cannot be read, it prints the trace and
 * exits with status 5 before touching any file.
 */
package com.adobe.air.ipa;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.NoSuchAlgorithmException;

/**
 * Child tool of AOTCompiler.convertRootSwfToAbc: writes the root SWF without its ABC blocks, and
 * the ABC blocks as numbered files, so that their sorted order is their order in the SWF.
 *
 * Arguments: the serialized AOTCompilerOptions, the path of the stripped SWF, the ABC folder.
 */
public class SWFSplitter
{
    public static void main(String[] args) throws IOException, NoSuchAlgorithmException
    {
        AOTCompilerOptions opts = null;
        try
        {
            opts = (AOTCompilerOptions)AOTCompiler.readObject(new File(args[0]));
        }
        catch (Exception e)
        {
            e.printStackTrace();
            System.exit(5);
        }

        InputStream in = new FileInputStream(opts.rootSwf);
        SWFUtils swf;
        try
        {
            swf = new SWFUtils(in, opts.compressSWF, true);
        }
        finally
        {
            // The stream can be closed before exporting because the constructor has already read
            // the whole body into memory.
            in.close();
        }
        swf.exportToFile(new File(args[1]));

        int index = 0;
        for (byte[] abc : swf.getABCs())
        {
            // With four zero-padded digits, index 2 gives "-0002.abc", which sorts before
            // "-0010.abc". That order holds for up to 10000 blocks.
            FileOutputStream out = new FileOutputStream(new File(args[2], String.format("%s-%04d.abc", opts.baseName, index++)));
            out.write(abc);
            out.close();
        }
    }
}
