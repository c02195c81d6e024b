/*
 * Builds a zip file in one forward pass. open creates the file, and each add call appends one
 * local header with its data and keeps a FileRecord. finalizeSig appends the signature entry, and
 * close writes the central directory from the kept records. Entries land in call order, so the
 * mimetype must be added first, and finalizeSig must follow every signed entry and precede close.
 */
package com.adobe.ucf;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.zip.CRC32;
import java.util.zip.Deflater;
import java.util.zip.DeflaterOutputStream;

/**
 * Writes a zip container. Every entry funnels through addFile(FileRecord, ...), which reads the
 * whole entry first, so its size, CRC and compressed size are known when its local header is
 * written. The unix permissions of each entry go into the central directory.
 */
public class UCFOutputStream
{
    /**
     * These are Unix mode words in octal, with file-type bits above the rwx bits; e.g. 0100644 is
     * a regular file with rw-r--r--.
     */
    public static final long DEFAULT_FILE_PERMISSONS = 0100644;
    public static final long SYMLINK_FILE_PERMISSIONS = 0120755;
    public static final long FOLDER_FILE_PERMISSIONS = 040755;
    public static final long EXECUTABLE_FILE_PERMISSIONS = 0100755;

    public static class FileRecord
    {
        public FileRecord(Date date)
        {
            this.date = date;
        }

        public FileRecord(FileRecord other)
        {
            // Only the public fields are copied. addFile sets crc again and sets deflated when the
            // copy is written.
            date = other.date;
            path = other.path;
            size = other.size;
            compressedSize = other.compressedSize;
            lfhOffset = other.lfhOffset;
            permissions = other.permissions;
            absolute = other.absolute;
        }

        public Date date;
        public String path;
        public long size;
        public long compressedSize;
        public long lfhOffset;
        public long permissions = DEFAULT_FILE_PERMISSONS;
        /** an absolute path is written as is, not through getZipPath's mapping */
        public boolean absolute;
        long crc;
        boolean deflated;
    }

    /**
     * Starts writing the container into the given file; files made on the way go beside it.
     */
    public void open(File file) throws IOException
    {
        // The absolute parent is kept, so a relative file name still yields a usable directory.
        outputDir = file.getAbsoluteFile().getParentFile();
        os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
    }

    /**
     * Signs the entries added with addToSignature by the first key of the keystore.
     */
    public void setKeyStore(KeyStore keyStore, char[] password) throws GeneralSecurityException
    {
        codeSigner = getCodeSigner();
        codeSigner.setKeyStore(keyStore, password);
    }

    protected CodeSigner getCodeSigner()
    {
        // codeSigner stays null unless this is overridden. With no signer, nothing is digested and
        // finalizeSig writes nothing.
        return null;
    }

    public void addFile(File file, String path, boolean addToSignature) throws IOException
    {
        addFile(file, path, addToSignature, determineFilePermissions(file));
    }

    public void addFile(File file, String path, boolean addToSignature, long permissions) throws IOException
    {
        FileRecord record = new FileRecord(new Date(file.lastModified()));
        record.path = path;
        record.permissions = permissions;
        InputStream in = new FileInputStream(file);
        try {
            addFile(record, in, addToSignature, true);
        } finally {
            in.close();
        }
    }

    public void addData(byte[] data, String path, Date date, boolean addToSignature, boolean compress) throws IOException
    {
        FileRecord record = new FileRecord(date);
        record.path = path;
        addFile(record, new ByteArrayInputStream(data), addToSignature, compress);
    }

    /**
     * The mimetype goes first and uncompressed, so that it can be read at a fixed offset.
     */
    public void addMimeTypeFile(String mimetype, boolean addToSignature) throws IOException
    {
        if (mimetype == null) {
            mimetype = "application/vnd.adobe.air-application-installer-package+zip";
        }
        addData(mimetype.getBytes("UTF-8"), "mimetype", new Date(), addToSignature, false);
    }

    /**
     * Reads the entry to its end, then writes it stored, or deflated when compress is set and
     * deflating makes it smaller.
     */
    protected void addFile(FileRecord record, InputStream in, boolean addToSignature, boolean compress) throws IOException
    {
        MessageDigest digest = null;
        // A digest is taken only for entries marked for signing, and only when a signer exists.
        if (addToSignature && codeSigner != null) {
            try {
                digest = codeSigner.newDigest();
            } catch (GeneralSecurityException e) {
                throw new IOException(e.getMessage());
            }
        }
        CRC32 crc = new CRC32();
        ByteArrayOutputStream raw = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // The whole entry is buffered in memory. The CRC and any digest cover the uncompressed
        // bytes, in the same chunks that processBytes sees.
        while ((n = in.read(buf)) > 0) {
            processBytes(record.path, buf, n);
            crc.update(buf, 0, n);
            if (digest != null) {
                digest.update(buf, 0, n);
            }
            raw.write(buf, 0, n);
        }
        byte[] data = raw.toByteArray();
        record.size = data.length;
        record.crc = crc.getValue();
        // An empty entry is never deflated. A non-empty one keeps the deflated bytes only when
        // they are strictly shorter; e.g. 100 bytes that deflate to 120 stay stored.
        if (compress && data.length > 0) {
            ByteArrayOutputStream deflated = new ByteArrayOutputStream();
            // Setting nowrap to true gives raw deflate data without the zlib header and checksum,
            // which is what zip method 8 holds.
            DeflaterOutputStream deflater = new DeflaterOutputStream(deflated, new Deflater(Deflater.DEFAULT_COMPRESSION, true));
            deflater.write(data);
            deflater.close();
            if (deflated.size() < data.length) {
                data = deflated.toByteArray();
                record.deflated = true;
            }
        }
        record.compressedSize = data.length;
        if (digest != null) {
            // Digests are keyed by record.path, not by the name that getZipPath writes.
            codeSigner.addDigest(record.path, digest.digest());
        }

        byte[] name = getZipPath(record).getBytes("UTF-8");
        // os.size() counts every byte written since open, which makes it this header's offset in
        // the file.
        record.lfhOffset = os.size();
        // Local file header signature. The sizes and CRC can go in the header because the data was
        // fully read above, so no data descriptor follows.
        writeInt(0x04034b50);
        writeHeaderFields(record, name);
        // This length must equal the bytes that writeLFExtraField writes next, or the data would
        // start at the wrong offset for readers.
        writeShort(getLFExtraFieldLength(record));
        os.write(name);
        writeLFExtraField(record);
        os.write(data);
        // The record is kept only after the entry is fully written, so that close can list it in
        // the central directory.
        m_records.add(record);
    }

    /**
     * Writes the signature entry that the code signer makes from the digests of the signed
     * entries.
     */
    public void finalizeSig() throws IOException, GeneralSecurityException
    {
        if (codeSigner != null) {
            // The signature entry is not added to the signature itself, and only digests collected
            // before this call are signed.
            addData(codeSigner.getSignatures(), getSignaturesPath(), new Date(), false, true);
        }
    }

    /**
     * Writes the central directory and closes the file.
     */
    public void close() throws IOException
    {
        // Without open, or after a first close, there is nothing to write.
        if (os == null) {
            return;
        }
        long start = os.size();
        for (FileRecord record : m_records) {
            byte[] name = getZipPath(record).getBytes("UTF-8");
            writeInt(0x02014b50);
            // Version made by: high byte 3 marks a Unix host, so readers take the external
            // attributes as a Unix mode, and low byte 20 is zip version 2.0.
            writeShort((3 << 8) | 20);
            writeHeaderFields(record, name);
            // Extra field length, comment length, starting disk and internal attributes are all
            // zero.
            writeShort(0);
            writeShort(0);
            writeShort(0);
            writeShort(0);
            // The Unix mode goes in the high 16 bits of the external attributes; e.g. 0100644
            // becomes 0x81A40000.
            writeInt((int) (record.permissions << 16));
            writeInt((int) record.lfhOffset);
            os.write(name);
        }
        long end = os.size();
        // End of central directory record: one disk, the entry count twice, the directory's size
        // and start offset, and an empty comment.
        writeInt(0x06054b50);
        writeShort(0);
        writeShort(0);
        writeShort(m_records.size());
        writeShort(m_records.size());
        writeInt((int) (end - start));
        writeInt((int) start);
        writeShort(0);
        os.close();
        os = null;
    }

    protected String getZipPath(FileRecord record)
    {
        // The returned name is used in both the local and the central header.
        return record.path;
    }

    protected String getSignaturesPath()
    {
        return "META-INF/signatures.xml";
    }

    /**
     * Sees every chunk of an entry's bytes as it is read.
     */
    protected void processBytes(String path, byte[] buf, int bytesRead)
    {
    }

    protected long determineFilePermissions(File file)
    {
        return file.canExecute() ? EXECUTABLE_FILE_PERMISSIONS : DEFAULT_FILE_PERMISSONS;
    }

    protected short getLFExtraFieldLength(FileRecord record)
    {
        return 0;
    }

    protected void writeLFExtraField(FileRecord record) throws IOException
    {
    }

    /**
     * The fields that the local and the central headers share: version needed, flags (UTF-8
     * names), method, time, CRC, sizes and name length.
     */
    private void writeHeaderFields(FileRecord record, byte[] name) throws IOException
    {
        writeShort(20);
        // Bit 11 of the flags tells readers that the name is UTF-8, matching the getBytes calls.
        writeShort(0x0800);
        writeShort(record.deflated ? 8 : 0);
        writeInt(dosTime(record.date));
        writeInt((int) record.crc);
        writeInt((int) record.compressedSize);
        writeInt((int) record.size);
        writeShort(name.length);
    }

    private void writeShort(int value) throws IOException
    {
        // Zip fields are little-endian, and writeByte keeps only the low 8 bits, so 0x1234 is
        // written as 34 12.
        os.writeByte(value);
        os.writeByte(value >>> 8);
    }

    private void writeInt(int value) throws IOException
    {
        writeShort(value);
        writeShort(value >>> 16);
    }

    private static int dosTime(Date date)
    {
        Calendar c = Calendar.getInstance();
        c.setTime(date);
        // DOS time counts years from 1980, so any earlier year clamps to 1980.
        int year = Math.max(c.get(Calendar.YEAR), 1980) - 1980;
        // Packs the fields into bit ranges with two-second resolution in local time; e.g. 12:30:45
        // gives (12<<11)|(30<<5)|22, and the odd second is lost.
        return (year << 25) | ((c.get(Calendar.MONTH) + 1) << 21) | (c.get(Calendar.DAY_OF_MONTH) << 16)
            | (c.get(Calendar.HOUR_OF_DAY) << 11) | (c.get(Calendar.MINUTE) << 5) | (c.get(Calendar.SECOND) / 2);
    }

    protected CodeSigner codeSigner;
    protected File outputDir;
    protected DataOutputStream os;
    private List<FileRecord> m_records = new ArrayList<FileRecord>();
}
