/*
 * Collects a stream's bytes by passing the stream and a byte buffer to Utils.writeThrough, then
 * decodes the buffer as UTF-8.
 */
package com.adobe.ucf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class UCF
{
    public static String stringFromInputStream(InputStream in) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Utils.writeThrough(in, bytes);
        return bytes.toString("UTF-8");
    }
}
