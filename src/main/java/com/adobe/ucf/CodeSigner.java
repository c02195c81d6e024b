/*
 * Collects what a package signature needs. UCFOutputStream obtains a CodeSigner, gives it the
 * keystore, asks newDigest for a digest per signed entry and hands each result back through
 * addDigest. It then writes the bytes that getSignatures returns. Subclasses decide the signature
 * format and may use signDetached to make a CMS signature from the stored key and chain.
 */
package com.adobe.ucf;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;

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
        // Aliases are tried in the keystore's enumeration order, and certificate-only entries are
        // passed over.
        for (String alias : Collections.list(keyStore.aliases())) {
            if (keyStore.isKeyEntry(alias)) {
                // The password given for the store is also used to unlock the key entry.
                m_privateKey = (PrivateKey) keyStore.getKey(alias, password);
                m_certificateChain = keyStore.getCertificateChain(alias);
                return;
            }
        }
        throw new KeyStoreException("The keystore holds no private key");
    }

    protected String getDigestAlgorithm()
    {
        // Overriding this changes the digest taken of every signed entry through newDigest.
        return "SHA-256";
    }

    public MessageDigest newDigest() throws GeneralSecurityException
    {
        return MessageDigest.getInstance(getDigestAlgorithm());
    }

    public void addDigest(String path, byte[] digest)
    {
        // Digests are keyed by path in insertion order. Adding the same path again replaces its
        // digest but keeps its first position.
        m_digests.put(path, digest);
    }

    /**
     * A detached CMS signature of the content by the key, with the certificate chain.
     */
    protected byte[] signDetached(byte[] content, String signatureAlgorithm) throws GeneralSecurityException
    {
        try
        {
            CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
            // The signer certificate is the first in the chain, so it must be an X509Certificate
            // that matches the private key.
            generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build())
                .build(new JcaContentSignerBuilder(signatureAlgorithm).build(m_privateKey), (X509Certificate) m_certificateChain[0]));
            generator.addCertificates(new JcaCertStore(Arrays.asList(m_certificateChain)));
            // Passing false leaves the content out of the signed data, which makes the signature
            // detached; the content must be supplied again to verify it.
            return generator.generate(new CMSProcessableByteArray(content), false).getEncoded();
        }
        catch (OperatorCreationException | CMSException | IOException e)
        {
            // BouncyCastle's checked exceptions are wrapped so that callers handle one exception
            // type.
            throw new GeneralSecurityException(e.getMessage(), e);
        }
    }

    /**
     * The bytes of the signature entry that UCFOutputStream.finalizeSig writes.
     */
    public abstract byte[] getSignatures() throws IOException, GeneralSecurityException;

    protected PrivateKey m_privateKey;
    protected Certificate[] m_certificateChain;
    protected Map<String, byte[]> m_digests = new LinkedHashMap<String, byte[]>();
}
