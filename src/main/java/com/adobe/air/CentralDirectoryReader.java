/*
 * Reads a zip's central directory once, at construction, into parallel lists of entry names and
 * the high 16 bits of each entry's external attributes. A cursor then selects one entry:
 * advanceHeader moves it forward in stored order, falling back to a name lookup, and
 * getPermissions reads the entry under it. The file is closed before the constructor returns.
 */
package com.adobe.air;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipFile;

/**
 * Reads the unix permissions of a zip's entries from its central directory, which
 * java.util.zip does not expose. advanceHeader walks the headers in their stored order;
 * searchHeader finds one by name.
 */
public class CentralDirectoryReader
{
    public CentralDirectoryReader(ZipFile zipFile) throws IOException
    {
        RandomAccessFile file = new RandomAccessFile(zipFile.getName(), "r");
        try {
            // the end record is the last 22 bytes, unless a comment follows it
            long pos = file.length() - 22;
            // Scans backward one byte at a time for the end-of-central-directory signature, so a
            // trailing zip comment of any length is skipped.
            while (pos >= 0 && readInt(file, pos) != 0x06054b50) {
                pos--;
            }
            if (pos < 0) {
                throw new IOException("No central directory in " + zipFile.getName());
            }
            // The end record holds the total entry count at offset 10 and the directory start at
            // offset 16; the mask reads that start as unsigned.
            int count = readShort(file, pos + 10);
            long offset = readInt(file, pos + 16) & 0xffffffffL;
            for (int i = 0; i < count; i++) {
                if (readInt(file, offset) != 0x02014b50) {
                    throw new IOException("Bad central directory in " + zipFile.getName());
                }
                // In each central header the name, extra and comment lengths sit at 28, 30 and 32,
                // the attributes at 38 and the name at 46, so the next header starts 46 plus those
                // three lengths further on.
                int nameLength = readShort(file, offset + 28);
                int extraLength = readShort(file, offset + 30);
                int commentLength = readShort(file, offset + 32);
                byte[] name = new byte[nameLength];
                file.seek(offset + 46);
                file.readFully(name);
                m_names.add(new String(name, "UTF-8"));
                m_attributes.add((readInt(file, offset + 38) & 0xffffffffL) >>> 16);
                offset += 46 + nameLength + extraLength + commentLength;
            }
        } finally {
            file.close();
        }
    }

    /**
     * Moves to the next header, which should be the named one; if it is not, looks the name up.
     */
    public void advanceHeader(String name) throws IOException
    {
        // m_current starts at -1, so the first call checks index 0.
        m_current++;
        if (m_current >= m_names.size() || !m_names.get(m_current).equals(name)) {
            if (!searchHeader(name)) {
                throw new IOException("Could not find entry for " + name + " in ZIP file central directory");
            }
        }
    }

    public boolean searchHeader(String name)
    {
        int index = m_names.indexOf(name);
        if (index >= 0) {
            m_current = index;
        }
        return index >= 0;
    }

    public long getPermissions()
    {
        return m_attributes.get(m_current);
    }

    public void close() throws IOException
    {
        m_names.clear();
        m_attributes.clear();
    }

    /**
     * Little-endian: the bytes 0x50 then 0x4b give 0x4b50.
     */
    private static int readShort(RandomAccessFile file, long pos) throws IOException
    {
        file.seek(pos);
        return file.read() | (file.read() << 8);
    }

    private static int readInt(RandomAccessFile file, long pos) throws IOException
    {
        return readShort(file, pos) | (readShort(file, pos + 2) << 16);
    }

    private List<String> m_names = new ArrayList<String>();
    private List<Long> m_attributes = new ArrayList<Long>();
    private int m_current = -1;
}
