/*
 * Splits a tEXt chunk's data at its first zero byte into keyword and text, or builds such a chunk
 * from a keyword and text.
 */
package com.adobe.png;

import java.io.UnsupportedEncodingException;

/**
 * A tEXt chunk: a Latin-1 keyword, a zero byte, and the text. The keyword is interned.
 */
public class PNGTextChunk extends PNGChunk
{
    public PNGTextChunk(PNGChunk chunk) throws PNGReader.ParseException
    {
        super(chunk.typeStr, chunk.data);
        int zero = 0;
        while (zero < data.length && data[zero] != 0) {
            zero++;
        }
        // Without a zero byte the keyword has no end. For example, data "Title\0Hi" gives zero 5,
        // keyword "Title", and a value at offset 6 of length 8-5-1 = 2.
        if (zero == data.length) {
            throw new PNGReader.ParseException("tEXt chunk without keyword");
        }
        keyword = latin1(data, 0, zero).intern();
        value = latin1(data, zero + 1, data.length - zero - 1);
    }

    public PNGTextChunk(String key, String value) throws UnsupportedEncodingException
    {
        super("tEXt", (key + "\0" + value).getBytes("ISO-8859-1"));
        this.keyword = key.intern();
        this.value = value;
    }

    private static String latin1(byte[] data, int offset, int length)
    {
        try {
            return new String(data, offset, length, "ISO-8859-1");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support ISO-8859-1, so this exception is not expected.
            throw new IllegalStateException(e);
        }
    }

    public final String keyword;
    public final String value;
}
