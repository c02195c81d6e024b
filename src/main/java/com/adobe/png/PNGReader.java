/*
 * Parses a PNG byte stream one chunk per readChunk call, checking the signature on the first call
 * and the CRC of every chunk. The signature is read only once, and after an IEND chunk every later
 * call returns null without reading the stream.
 */
package com.adobe.png;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.CRC32;

/**
 * Reads the chunks of a PNG stream in order.
 */
public class PNGReader
{
    public static class ParseException extends IOException
    {
        public ParseException(String message)
        {
            super(message);
        }
    }

    static final byte[] SIGNATURE = { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' };

    public PNGReader(InputStream in)
    {
        m_in = new DataInputStream(in);
    }

    /**
     * @return the next chunk, or null after the IEND chunk or at the end of the stream
     */
    public PNGChunk readChunk() throws IOException
    {
        try {
            if (!m_sawSignature) {
                byte[] signature = new byte[SIGNATURE.length];
                m_in.readFully(signature);
                if (!Arrays.equals(signature, SIGNATURE)) {
                    throw new ParseException("not a PNG");
                }
                m_sawSignature = true;
            }
            if (m_ended) {
                return null;
            }
            int length = m_in.readInt();
            // readInt is signed, so a length with the top bit set arrives negative and is refused
            // before any allocation.
            if (length < 0) {
                throw new ParseException("bad chunk length");
            }
            byte[] type = new byte[4];
            m_in.readFully(type);
            byte[] data = new byte[length];
            m_in.readFully(data);
            CRC32 crc = new CRC32();
            crc.update(type);
            crc.update(data);
            // The CRC covers the type and data but not the length. Truncating the unsigned value
            // to int matches the signed int read from the stream.
            if ((int) crc.getValue() != m_in.readInt()) {
                throw new ParseException("bad chunk CRC");
            }
            PNGChunk chunk = new PNGChunk(new String(type, "ISO-8859-1"), data);
            // The identity check works because PNGChunk interns typeStr and the string literal is
            // interned too.
            m_ended = chunk.typeStr == "IEND";
            return chunk;
        } catch (EOFException e) {
            // Running out of bytes during the signature means the stream is not a PNG. After the
            // signature, a stream that ends, even mid-chunk, simply ends the chunks.
            if (!m_sawSignature) {
                throw new ParseException("not a PNG");
            }
            return null;
        }
    }

    private DataInputStream m_in;
    private boolean m_sawSignature;
    private boolean m_ended;
}
