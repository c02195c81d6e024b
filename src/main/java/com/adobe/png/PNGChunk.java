/*
 * Holds a chunk's four-letter type and its data array as given, without copying the array.
 */
package com.adobe.png;

/**
 * One chunk of a PNG file. The type is interned, so that it compares with ==.
 */
public class PNGChunk
{
    public PNGChunk(String type, byte[] data)
    {
        this.typeStr = type.intern();
        this.data = data;
    }

    public final String typeStr;
    public final byte[] data;
}
