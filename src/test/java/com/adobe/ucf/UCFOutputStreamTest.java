/*
 * Writes a container with UCFOutputStream in the order open, mimetype, entries, close, then reads
 * it back with java.util.zip and CentralDirectoryReader. It checks the entry order, which entries
 * are stored or deflated, their checksums and content, and the permission bits of each entry.
 */
package com.adobe.ucf;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.adobe.air.CentralDirectoryReader;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class UCFOutputStreamTest
{
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void writesAZipThatJavaReadsBackWithItsPermissions() throws Exception
    {
        File zip = tmp.newFile("out.zip");
        byte[] text = new byte[4000];
        Arrays.fill(text, (byte) 'a');
        byte[] noise = new byte[64];
        // A fixed seed gives the same 64 bytes on every run.
        new java.util.Random(1).nextBytes(noise);

        UCFOutputStream out = new UCFOutputStream();
        out.open(zip);
        out.addMimeTypeFile("application/x-test", false);
        out.addData(text, "dir/text.txt", new Date(), false, true);
        out.addData(noise, "noise.bin", new Date(), false, true);
        // A record built by hand so the entry can carry the executable permission bits.
        UCFOutputStream.FileRecord tool = new UCFOutputStream.FileRecord(new Date());
        tool.path = "bin/tool";
        tool.permissions = UCFOutputStream.EXECUTABLE_FILE_PERMISSIONS;
        out.addFile(tool, new java.io.ByteArrayInputStream("#!/bin/sh\n".getBytes("UTF-8")), false, true);
        out.close();

        ZipFile read = new ZipFile(zip);
        // The mimetype must be the first entry and stored uncompressed.
        ZipEntry mimetype = read.entries().nextElement();
        assertEquals("mimetype", mimetype.getName());
        assertEquals(ZipEntry.STORED, mimetype.getMethod());
        assertEquals("application/x-test", UCF.stringFromInputStream(read.getInputStream(mimetype)));

        ZipEntry textEntry = read.getEntry("dir/text.txt");
        assertEquals(ZipEntry.DEFLATED, textEntry.getMethod());
        // 4000 identical bytes deflate to far less than their size.
        assertTrue(textEntry.getCompressedSize() < text.length);
        CRC32 crc = new CRC32();
        crc.update(text);
        // The CRC is computed over the uncompressed bytes.
        assertEquals(crc.getValue(), textEntry.getCrc());
        assertEquals(new String(text, "UTF-8"), UCF.stringFromInputStream(read.getInputStream(textEntry)));

        // random bytes don't deflate smaller, so they are stored
        ZipEntry noiseEntry = read.getEntry("noise.bin");
        assertEquals(ZipEntry.STORED, noiseEntry.getMethod());
        assertEquals(64, noiseEntry.getSize());

        // ZipEntry exposes no permission bits, so each entry's record is looked up by name;
        // getPermissions reports the entry most recently found.
        CentralDirectoryReader cdr = new CentralDirectoryReader(read);
        assertTrue(cdr.searchHeader("bin/tool"));
        assertEquals(UCFOutputStream.EXECUTABLE_FILE_PERMISSIONS, cdr.getPermissions());
        assertTrue(cdr.searchHeader("dir/text.txt"));
        assertEquals(UCFOutputStream.DEFAULT_FILE_PERMISSONS, cdr.getPermissions());
        // A name with no entry makes searchHeader return false.
        assertFalse(cdr.searchHeader("missing"));
        cdr.close();
        read.close();
    }
}
