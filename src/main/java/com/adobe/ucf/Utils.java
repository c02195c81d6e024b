/*
 * Byte-copying helpers. writeThrough pumps one stream into another through an 8 KB buffer. copyTo
 * walks a directory tree recursively and hands each regular file to writeThrough. OutputEater runs
 * the same read loop on its own thread, so the caller can keep working while a stream is consumed.
 */
package com.adobe.ucf;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Utils
{
    /**
     * Copies in to out until the end of in; neither stream is closed.
     */
    public static void writeThrough(InputStream in, OutputStream out) throws IOException
    {
        byte[] buf = new byte[8192];
        int n;
        // read returns -1 at end of stream, which ends the loop; with a non-empty buffer a read
        // blocks rather than returning 0.
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
    }

    /**
     * Copies a file, or a folder with everything under it.
     */
    public static void copyTo(File source, File dest) throws IOException
    {
        if (source.isDirectory()) {
            // mkdirs also creates any missing parents of dest. Files already under dest are
            // overwritten, because FileOutputStream truncates them, but they are not removed.
            dest.mkdirs();
            for (File child : source.listFiles()) {
                // Each child keeps its own name under dest, so the tree keeps its shape.
                copyTo(child, new File(dest, child.getName()));
            }
        } else {
            InputStream in = new FileInputStream(source);
            OutputStream out = new FileOutputStream(dest);
            // The finally block closes both streams even when the copy throws.
            try {
                writeThrough(in, out);
            } finally {
                in.close();
                out.close();
            }
        }
    }

    /**
     * Drains a stream, such as a child process's output, into another stream or into nothing.
     */
    public static class OutputEater extends Thread
    {
        public OutputEater(InputStream in)
        {
            this(in, null);
        }

        public OutputEater(InputStream in, OutputStream out)
        {
            m_in = in;
            m_out = out;
        }

        public void run()
        {
            byte[] buf = new byte[8192];
            int n;
            try {
                while ((n = m_in.read(buf)) > 0) {
                    // With no target stream the bytes are still read, then discarded.
                    if (m_out != null) {
                        m_out.write(buf, 0, n);
                    }
                }
            } catch (IOException e) {
                // the stream ended with its process
            }
        }

        private InputStream m_in;
        private OutputStream m_out;
    }
}
