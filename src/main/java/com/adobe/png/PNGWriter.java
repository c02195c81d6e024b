/*
 * Writes each chunk as its length, type and data followed by a CRC over type and data, which is
 * what PNGReader checks.
 */
package com.adobe.png;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;

/**
 * Writes a PNG stream chunk by chunk; the signature goes before the first chunk.
 */
public class PNGWriter
{
    public PNGWriter(OutputStream out)
    {
        m_out = new DataOutputStream(out);
    }

    public void writeChunk(PNGChunk chunk) throws IOException
    {
        if (!m_wroteSignature) {
            m_out.write(PNGReader.SIGNATURE);
            m_wroteSignature = true;
        }
        // Latin-1 gives one byte per type letter, the same way PNGReader decodes it.
        byte[] type = chunk.typeStr.getBytes("ISO-8859-1");
        CRC32 crc = new CRC32();
        crc.update(type);
        crc.update(chunk.data);
        m_out.writeInt(chunk.data.length);
        m_out.write(type);
        m_out.write(chunk.data);
        m_out.writeInt((int) crc.getValue());
        // Flushed after every chunk so that complete chunks reach the stream; the writer never
        // closes that stream.
        m_out.flush();
    }

    private DataOutputStream m_out;
    private boolean m_wroteSignature;
}
