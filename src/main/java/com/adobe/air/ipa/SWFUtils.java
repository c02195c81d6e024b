/*
 * Parses a SWF entirely in its constructor. It reads the 8-byte header, inflates the body when it
 * is zlib-compressed, and walks the tags. As it goes, it collects every DoABC payload and rebuilds
 * a movie buffer that keeps or drops those tags. getABCs and exportToFile only read that state
 * afterwards. Exporting writes a new header with the original version and a length recomputed from
 * the rebuilt movie.
 */
package com.adobe.air.ipa;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Splits a SWF into its ABC byte code blocks (DoABC tags) and the rest of the movie.
 */
public class SWFUtils
{
    private static final int TAG_DO_ABC = 72;
    private static final int TAG_DO_ABC2 = 82;

    /**
     * compress: whether exportToFile writes a compressed (CWS) SWF. stripABCs: whether the
     * exported SWF leaves out the DoABC tags. A signature other than FWS (plain) or CWS (zlib)
     * names a compression this class cannot read.
     */
    public SWFUtils(InputStream in, boolean compress, boolean stripABCs)
            throws NoSuchAlgorithmException, IOException
    {
        m_compress = compress;
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[8];
        // The header is three signature bytes, the version, and a little-endian 32-bit length of
        // the whole uncompressed file.
        data.readFully(header);
        if (header[1] != 'W' || header[2] != 'S' || (header[0] != 'F' && header[0] != 'C'))
        {
            throw new NoSuchAlgorithmException("Unsupported SWF signature");
        }
        m_version = header[3] & 0xff;
        int length = readInt(header, 4);
        if (header[0] == 'C')
        {
            // Only the bytes after the header are compressed, so the inflater wraps the raw
            // stream, which has already given up exactly those 8 bytes.
            data = new DataInputStream(new InflaterInputStream(in));
        }
        // The stated length counts the 8 header bytes. A stated length under 8 makes the size
        // negative, and the allocation throws.
        byte[] body = new byte[length - 8];
        data.readFully(body);

        // frame size (a RECT of 4 fields of nbits bits each), frame rate, frame count
        int nbits = (body[0] & 0xff) >> 3;
        // The top 5 bits of the first byte give the bit width of the four RECT fields, and the
        // RECT is padded to whole bytes. Four more bytes follow for frame rate and frame count.
        // For nbits 15: 5+60 = 65 bits, (65+7)/8 = 9 bytes, so pos = 13.
        int pos = (5 + 4 * nbits + 7) / 8 + 4;
        m_movie.write(body, 0, pos);
        while (pos < body.length)
        {
            int start = pos;
            // A tag header is a little-endian 16-bit value with the code in the upper 10 bits and
            // the length in the lower 6. For bytes 0xBF 0x14 the value is 0x14BF = 5311, so code =
            // 82 and size = 63.
            int codeAndLength = (body[pos] & 0xff) | (body[pos + 1] & 0xff) << 8;
            pos += 2;
            int code = codeAndLength >> 6;
            int size = codeAndLength & 0x3f;
            // A 6-bit length of 0x3f means a 32-bit little-endian length follows.
            if (size == 0x3f)
            {
                size = readInt(body, pos);
                pos += 4;
            }
            // A 32-bit length with its high bit set reads as negative, so both checks keep the
            // copies below inside the body.
            if (size < 0 || pos + size > body.length)
            {
                throw new EOFException("SWF tag " + code + " runs past the end of the file");
            }
            if (code == TAG_DO_ABC || code == TAG_DO_ABC2)
            {
                int abcStart = pos;
                // A DoABC2 payload has 4 flag bytes and a zero-terminated name before the ABC
                // data. If no terminator is found, the scan stops at the tag's end and the ABC
                // block is empty.
                if (code == TAG_DO_ABC2)
                {
                    // flags, then a null-terminated name
                    abcStart += 4;
                    while (abcStart < pos + size && body[abcStart++] != 0);
                }
                // For a plain DoABC (72) tag, abcStart is still pos, so the whole tag body is the
                // ABC block.
                byte[] abc = new byte[pos + size - abcStart];
                System.arraycopy(body, abcStart, abc, 0, abc.length);
                m_abcs.add(abc);
            }
            // Other tags are always kept. DoABC tags are kept only when not stripping, and they
            // are still collected as ABCs either way.
            if (!stripABCs || (code != TAG_DO_ABC && code != TAG_DO_ABC2))
            {
                // Copying from start keeps the tag's own header, including a long-form length,
                // byte for byte.
                m_movie.write(body, start, pos + size - start);
            }
            pos += size;
        }
    }

    public List<byte[]> getABCs()
    {
        // Returns the live list, in the order the tags appear in the SWF.
        return m_abcs;
    }

    public void exportToFile(File file) throws IOException
    {
        OutputStream out = new FileOutputStream(file);
        try
        {
            // The stored length is always the uncompressed size, even for CWS output. A 1000-byte
            // movie gives 1008, written as 0xF0 0x03 0x00 0x00.
            int length = 8 + m_movie.size();
            out.write(new byte[] { (byte) (m_compress ? 'C' : 'F'), 'W', 'S', (byte) m_version,
                (byte) length, (byte) (length >> 8), (byte) (length >> 16), (byte) (length >> 24) });
            if (m_compress)
            {
                DeflaterOutputStream zip = new DeflaterOutputStream(out);
                m_movie.writeTo(zip);
                // finish flushes the remaining deflate data without closing the file stream, which
                // the finally block closes.
                zip.finish();
            }
            else
            {
                m_movie.writeTo(out);
            }
        }
        finally
        {
            out.close();
        }
    }

    private static int readInt(byte[] b, int pos)
    {
        // Little-endian, as SWF headers and long tag lengths are stored.
        return (b[pos] & 0xff) | (b[pos + 1] & 0xff) << 8 | (b[pos + 2] & 0xff) << 16 | (b[pos + 3] & 0xff) << 24;
    }

    private int m_version;
    private boolean m_compress;
    /**
     * The header fields and every tag kept so far, without the 8-byte file header.
     */
    private ByteArrayOutputStream m_movie = new ByteArrayOutputStream();
    /**
     * One array per DoABC tag, holding only the ABC bytes.
     */
    private List<byte[]> m_abcs = new ArrayList<byte[]>();
}
