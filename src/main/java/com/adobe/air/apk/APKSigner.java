/*
 * Builds the JAR-signing files of an APK from the per-file digests that CodeSigner collects in
 * m_digests. MANIFEST.MF lists each entry's digest, CERT.SF lists the digest of the whole manifest
 * and of each manifest section, and CERT.<key algorithm> is a detached signature over CERT.SF. The
 * manifest and signature file are built once and cached, so they reflect the digests present at
 * the first call; getSignatures returns the signature block.
 */
package com.adobe.air.apk;

import com.adobe.ucf.CodeSigner;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Map;


public class APKSigner extends CodeSigner
{
	private static final String CRLF = "\r\n";

	private byte[] m_manifest;
	private byte[] m_signedManifest;

	public String getManifestFilePath()
	{
		return "META-INF/MANIFEST.MF";
	}

	public String getSignedManifestFilePath()
	{
		return "META-INF/CERT.SF";
	}

	public String getSignatureBlockFilePath()
	{
		// An RSA key gives META-INF/CERT.RSA, an EC key META-INF/CERT.EC.
		return "META-INF/CERT." + m_privateKey.getAlgorithm();
	}

	public byte[] getManifestFile() throws IOException, GeneralSecurityException
	{
		if (m_manifest == null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header("Manifest-Version", "1.0"));
			out.write(header("Created-By", "ADT"));
			// The blank line ends the main section; one section per entry follows.
			out.write(CRLF.getBytes("UTF-8"));
			for (Map.Entry<String, byte[]> entry : m_digests.entrySet())
			{
				out.write(section(entry.getKey(), entry.getValue()));
			}
			m_manifest = out.toByteArray();
		}
		return m_manifest;
	}

	public byte[] getSignedManifestFile() throws IOException, GeneralSecurityException
	{
		if (m_signedManifest == null)
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			out.write(header("Signature-Version", "1.0"));
			out.write(header("Created-By", "ADT"));
			// Hashes the complete manifest bytes, which builds and caches the manifest first if it
			// isn't yet.
			out.write(header(getDigestAlgorithm() + "-Digest-Manifest", base64(digest(getManifestFile()))));
			out.write(CRLF.getBytes("UTF-8"));
			for (Map.Entry<String, byte[]> entry : m_digests.entrySet())
			{
				// Each section carries the digest of the matching manifest section, rebuilt byte
				// for byte through section() with the same path and digest.
				out.write(section(entry.getKey(), digest(section(entry.getKey(), entry.getValue()))));
			}
			m_signedManifest = out.toByteArray();
		}
		return m_signedManifest;
	}

	public byte[] getSignatureBlockFile() throws IOException, GeneralSecurityException
	{
		String keyAlgorithm = m_privateKey.getAlgorithm();
		// RSA gives SHA256withRSA, EC gives SHA256withECDSA, and DSA gives SHA256withDSA.
		String signatureAlgorithm = "SHA256with" + (keyAlgorithm.equals("EC") ? "ECDSA" : keyAlgorithm);
		return signDetached(getSignedManifestFile(), signatureAlgorithm);
	}

	@Override
	public byte[] getSignatures() throws IOException, GeneralSecurityException
	{
		return getSignatureBlockFile();
	}

	private byte[] section(String path, byte[] digest) throws IOException
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(header("Name", path));
		out.write(header(getDigestAlgorithm() + "-Digest", base64(digest)));
		out.write(CRLF.getBytes("UTF-8"));
		return out.toByteArray();
	}

	private byte[] digest(byte[] data) throws GeneralSecurityException
	{
		MessageDigest md = newDigest();
		return md.digest(data);
	}

	private static String base64(byte[] data)
	{
		return Base64.getEncoder().encodeToString(data);
	}

	// A line holds at most 72 bytes; longer ones go on in lines that start with a space.
	private static byte[] header(String name, String value) throws IOException
	{
		byte[] line = (name + ": " + value).getBytes("UTF-8");
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int offset = 0;
		// The first line holds 70 bytes and each continuation holds a space plus 69, so both are
		// 72 with CRLF; a 150-byte header splits into 70, 69 and 11 bytes.
		int width = 70;
		while (line.length - offset > width)
		{
			out.write(line, offset, width);
			out.write(CRLF.getBytes("UTF-8"));
			out.write(' ');
			offset += width;
			width = 69;
		}
		out.write(line, offset, line.length - offset);
		out.write(CRLF.getBytes("UTF-8"));
		return out.toByteArray();
	}
}
