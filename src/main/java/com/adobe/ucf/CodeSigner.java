package com.adobe.ucf;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Signs a package: holds the signer's key and certificate chain and the digest of every entry
 * added to the signature, in the order the entries were written.
 */
public abstract class CodeSigner
{
    /**
     * Takes the first key entry of the keystore.
     */
    public void setKeyStore(KeyStore keyStore, char[] password) throws GeneralSecurityException
    {
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                m_privateKey = (PrivateKey) keyStore.getKey(alias, password);
                m_certificateChain = keyStore.getCertificateChain(alias);
                return;
            }
        }
        throw new KeyStoreException("The keystore holds no private key");
    }

    protected String getDigestAlgorithm()
    {
        return "SHA-256";
    }

    public MessageDigest newDigest() throws GeneralSecurityException
    {
        return MessageDigest.getInstance(getDigestAlgorithm());
    }

    public void addDigest(String path, byte[] digest)
    {
        m_digests.put(path, digest);
    }

    /**
     * The bytes of the signature entry that UCFOutputStream.finalizeSig writes.
     */
    public abstract byte[] getSignatures() throws IOException, GeneralSecurityException;

    protected PrivateKey m_privateKey;
    protected Certificate[] m_certificateChain;
    protected Map<String, byte[]> m_digests = new LinkedHashMap<String, byte[]>();
}
