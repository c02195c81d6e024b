/*
 * Produces the code-signing pieces of an iOS app: the CodeResources plist of file digests, and a
 * signature embedded in a 32-bit little-endian Mach-O executable. Info.plist and CodeResources
 * bytes go into running SHA-1 digests while they are written; prepareToSign then finishes those
 * digests and builds the entitlements blob, so setEntitlementsPlist must come first. signMacho
 * needs prepareToSign, setAppIdentifier and setMachoFile to have run, since it reads the special
 * slots, the entitlements blob and the identifier, and it rewrites the executable in place.
 */
package com.adobe.air.ipa;

import com.adobe.air.Plist;
import com.adobe.ucf.CodeSigner;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Map;

public class IPASigner extends CodeSigner
{
    private static final int CSMAGIC_EMBEDDED_SIGNATURE = 0xfade0cc0;
    private static final int CSMAGIC_CODEDIRECTORY = 0xfade0c02;
    private static final int CSMAGIC_EMBEDDED_ENTITLEMENTS = 0xfade7171;
    private static final int CSMAGIC_BLOBWRAPPER = 0xfade0b01;
    private static final int CSSLOT_CODEDIRECTORY = 0;
    private static final int CSSLOT_ENTITLEMENTS = 5;
    /**
     * Index type of the CMS blob wrapper in the SuperBlob.
     */
    private static final int CSSLOT_SIGNATURESLOT = 0x10000;
    private static final int PAGE_SIZE = 4096;
    /**
     * The 32-bit Mach-O magic, read little-endian, so only 32-bit little-endian executables pass
     * the check.
     */
    private static final int MH_MAGIC = 0xfeedface;
    private static final int LC_SEGMENT = 1;
    private static final int LC_CODE_SIGNATURE = 0x1d;

    public IPASigner()
    {
        // Both digests start empty and take bytes through the update methods until prepareToSign
        // finishes them.
        m_infoPlistDigest = sha1();
        m_codeResourcesDigest = sha1();
    }

    @Override
    protected String getDigestAlgorithm()
    {
        // SHA-1 matches the 20-byte hashes that the CodeDirectory holds.
        return "SHA-1";
    }

    /**
     * The CodeResources plist: each signed file's path and SHA-1 digest under "files".
     */
    public byte[] getSignatures() throws IOException
    {
        Plist codeResources = new Plist();
        Plist.DictionaryNode files = codeResources.getRootDictionary().putDictionary("files");
        for (Map.Entry<String, byte[]> digest : m_digests.entrySet())
        {
            // Each digest is stored as raw bytes, which becomes a plist data element.
            files.putData(digest.getKey(), digest.getValue());
        }
        return codeResources.getXMLString().getBytes("UTF-8");
    }

    public void updateInfoPlistDigest(byte[] buf, int length)
    {
        // Only the first length bytes of buf are hashed, so one buffer can be reused chunk after
        // chunk.
        m_infoPlistDigest.update(buf, 0, length);
    }

    public void updateCodeResourcesDigest(byte[] buf, int length)
    {
        m_codeResourcesDigest.update(buf, 0, length);
    }

    public void setEntitlementsPlist(EntitlementsPlist entitlements)
    {
        m_entitlements = entitlements;
    }

    public void setAppIdentifier(String appIdentifier)
    {
        m_appIdentifier = appIdentifier;
    }

    /**
     * Completes the hashes of Info.plist and CodeResources, now that both are written, and makes
     * the entitlements blob.
     */
    public void prepareToSign() throws IOException
    {
        // Array index i holds special slot -(i+1); slots -2 and -4 stay as all-zero 20-byte
        // hashes.
        m_specialSlots = new byte[CSSLOT_ENTITLEMENTS][];
        // digest() also resets the running digest, so a second prepareToSign would hash empty
        // input.
        m_specialSlots[0] = m_infoPlistDigest.digest();
        m_specialSlots[1] = new byte[20];
        m_specialSlots[2] = m_codeResourcesDigest.digest();
        m_specialSlots[3] = new byte[20];
        m_entitlementsBlob = blob(CSMAGIC_EMBEDDED_ENTITLEMENTS, m_entitlements.getXMLString().getBytes("UTF-8"));
        // Slot -5 hashes the whole blob, its magic and length included, not just the XML.
        m_specialSlots[4] = sha1().digest(m_entitlementsBlob);
    }

    public void setMachoFile(File executable)
    {
        m_executable = executable;
    }

    /**
     * Embeds the code signature as a Mach-O signature: an LC_CODE_SIGNATURE command in the free
     * header space points at the signature, placed at the 16-byte aligned end of the file, inside
     * __LINKEDIT. The signature is a big-endian SuperBlob holding the CodeDirectory (the app id, the
     * SHA-1 hashes of each 4096-byte page before it and of the special slots -1 Info.plist, -3
     * CodeResources and -5 entitlements), the entitlements blob and a blob wrapper with a detached
     * CMS signature of the CodeDirectory.
     */
    public void signMacho() throws IOException, GeneralSecurityException
    {
        byte[] file = Files.readAllBytes(m_executable.toPath());
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        // The 28-byte 32-bit header holds ncmds at offset 16 and sizeofcmds at 20, and load
        // commands start at 28.
        if (file.length < 28 || header.getInt(0) != MH_MAGIC)
        {
            throw new IOException(m_executable.getName() + " is not a Mach-O executable.");
        }
        int ncmds = header.getInt(16);
        int sizeofcmds = header.getInt(20);
        int linkedit = -1;
        // Each command's size at at+4 leads to the next; segname starts at offset 8, and comparing
        // 11 bytes including the NUL makes the name match exactly __LINKEDIT. If several match,
        // the last one is used.
        for (int i = 0, at = 28; i < ncmds; i++, at += header.getInt(at + 4))
        {
            if (header.getInt(at) == LC_SEGMENT && new String(file, at + 8, 11, "ISO-8859-1").equals("__LINKEDIT\0"))
            {
                linkedit = at;
            }
        }
        int command = 28 + sizeofcmds;
        // The new 16-byte command goes straight after the existing ones, and those 16 bytes must
        // be zero, so no header content is overwritten.
        if (linkedit < 0 || command + 16 > file.length || header.getLong(command) != 0 || header.getLong(command + 8) != 0)
        {
            throw new IOException(m_executable.getName() + " has no room for a code signature.");
        }

        // the CMS signature of any directory of the same length has the same length
        int dataoff = (file.length + 15) & ~15;
        int directoryLength = codeDirectoryLength(dataoff);
        // The SuperBlob header, three index entries, directory, entitlements, wrapper header and
        // CMS are summed, 64 bytes are added and the total is rounded down to 16, which leaves 49
        // to 64 spare bytes.
        int datasize = (12 + 8 * 3 + directoryLength + m_entitlementsBlob.length + 8 + cms(new byte[directoryLength]).length + 64) & ~15;

        byte[] code = Arrays.copyOf(file, dataoff);
        ByteBuffer machO = ByteBuffer.wrap(code).order(ByteOrder.LITTLE_ENDIAN);
        // The header is patched before hashing, so the page hashes cover the final load commands.
        machO.putInt(16, ncmds + 1);
        machO.putInt(20, sizeofcmds + 16);
        // The command holds cmd, cmdsize 16, dataoff and datasize.
        machO.putInt(command, LC_CODE_SIGNATURE).putInt(command + 4, 16).putInt(command + 8, dataoff).putInt(command + 12, datasize);
        // __LINKEDIT holds vmsize at +28, fileoff at +32 and filesize at +36; it is stretched to
        // end where the signature ends. With fileoff 8192, dataoff 10016 and datasize 5008,
        // filesize is 6832 and vmsize rounds up to 8192.
        int linkeditSize = dataoff + datasize - machO.getInt(linkedit + 32);
        machO.putInt(linkedit + 28, (linkeditSize + 4095) & ~4095);
        machO.putInt(linkedit + 36, linkeditSize);

        // The pages hashed run up to dataoff, so the signature itself is never covered.
        byte[] codeDirectory = codeDirectory(code);
        byte[][] blobs = { codeDirectory, m_entitlementsBlob, blob(CSMAGIC_BLOBWRAPPER, cms(codeDirectory)) };
        int[] types = { CSSLOT_CODEDIRECTORY, CSSLOT_ENTITLEMENTS, CSSLOT_SIGNATURESLOT };

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream superBlob = new DataOutputStream(bytes);
        // The 12-byte header (magic, length, count) plus 8 bytes per index entry puts the first
        // blob at 36 for three blobs.
        int offset = 12 + 8 * blobs.length;
        int length = offset;
        for (byte[] blob : blobs)
        {
            length += blob.length;
        }
        superBlob.writeInt(CSMAGIC_EMBEDDED_SIGNATURE);
        superBlob.writeInt(length);
        superBlob.writeInt(blobs.length);
        for (int i = 0; i < blobs.length; i++)
        {
            superBlob.writeInt(types[i]);
            superBlob.writeInt(offset);
            offset += blobs[i].length;
        }
        for (byte[] blob : blobs)
        {
            superBlob.write(blob);
        }
        // Zero fill brings the SuperBlob up to datasize, so the file ends exactly where the load
        // command says; length counts only the real blobs.
        superBlob.write(new byte[datasize - length]);

        // The file written is code followed by the SuperBlob, dataoff + datasize bytes in all.
        FileOutputStream out = new FileOutputStream(m_executable);
        try
        {
            out.write(code);
            bytes.writeTo(out);
        }
        finally
        {
            out.close();
        }
    }

    private int codeDirectoryLength(int codeLimit) throws IOException
    {
        // Has to equal the length codeDirectory produces: a 44-byte header, the NUL-terminated
        // identifier, and 20 bytes per special slot and per 4096-byte page. For identifier
        // com.x.app (10 bytes with NUL), 5 slots and codeLimit 10016 (3 pages), that is 44 + 10 +
        // 100 + 60 = 214.
        return 44 + (m_appIdentifier + "\0").getBytes("UTF-8").length + 20 * (m_specialSlots.length + (codeLimit + PAGE_SIZE - 1) / PAGE_SIZE);
    }

    private byte[] codeDirectory(byte[] code) throws IOException
    {
        byte[] ident = (m_appIdentifier + "\0").getBytes("UTF-8");
        // Pages round up, so the last page may be partial.
        int nCodeSlots = (code.length + PAGE_SIZE - 1) / PAGE_SIZE;
        int hashOffset = 44 + ident.length + 20 * m_specialSlots.length;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream directory = new DataOutputStream(bytes);
        directory.writeInt(CSMAGIC_CODEDIRECTORY);
        directory.writeInt(hashOffset + 20 * nCodeSlots);
        // Version 0x20001, followed by flags 0, hashOffset, identOffset 44, nSpecialSlots,
        // nCodeSlots and codeLimit.
        directory.writeInt(0x20001);
        directory.writeInt(0);
        directory.writeInt(hashOffset);
        directory.writeInt(44);
        directory.writeInt(m_specialSlots.length);
        directory.writeInt(nCodeSlots);
        directory.writeInt(code.length);
        // hashSize 20, hashType 1 for SHA-1, a zero byte, and pageSize 12 as a power of two (2^12
        // = 4096), then a zero word.
        directory.writeByte(20);
        directory.writeByte(1);
        directory.writeByte(0);
        directory.writeByte(12);
        directory.writeInt(0);
        directory.write(ident);
        // Special slots are written in reverse, so slot -1 (Info.plist) sits just before
        // hashOffset and slot -5 farthest from it.
        for (int slot = m_specialSlots.length - 1; slot >= 0; slot--)
        {
            directory.write(m_specialSlots[slot]);
        }
        MessageDigest pageDigest = sha1();
        for (int page = 0; page < nCodeSlots; page++)
        {
            int start = page * PAGE_SIZE;
            // digest() resets pageDigest, so one instance serves every page.
            pageDigest.update(code, start, Math.min(PAGE_SIZE, code.length - start));
            directory.write(pageDigest.digest());
        }
        return bytes.toByteArray();
    }

    private byte[] cms(byte[] content) throws GeneralSecurityException
    {
        try
        {
            // An RSA key gives SHA1withRSA; the detached signature comes from CodeSigner.
            return signDetached(content, "SHA1with" + m_privateKey.getAlgorithm());
        }
        catch (GeneralSecurityException e)
        {
            // Only the original message is kept in the new exception.
            throw new GeneralSecurityException("Unable to sign the executable: " + e.getMessage());
        }
    }

    private static byte[] blob(int magic, byte[] data) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream blob = new DataOutputStream(bytes);
        blob.writeInt(magic);
        // The length counts the 8-byte header, so a 100-byte payload gives 108.
        blob.writeInt(8 + data.length);
        blob.write(data);
        return bytes.toByteArray();
    }

    private static MessageDigest sha1()
    {
        try
        {
            return MessageDigest.getInstance("SHA-1");
        }
        catch (NoSuchAlgorithmException e)
        {
            // SHA-1 is a MessageDigest algorithm every Java platform must provide.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Fed by the update methods and finished by prepareToSign.
     */
    private MessageDigest m_infoPlistDigest;
    private MessageDigest m_codeResourcesDigest;
    /**
     * Array index 0 to 4 holds the hashes for slots -1 to -5; null until prepareToSign runs.
     */
    private byte[][] m_specialSlots;
    private byte[] m_entitlementsBlob;
    private EntitlementsPlist m_entitlements;
    private String m_appIdentifier;
    private File m_executable;
}
