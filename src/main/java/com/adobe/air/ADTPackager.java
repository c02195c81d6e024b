/*
 * Holds the state shared by every packager: the sources keyed by in-package path, the output file,
 * and the stream that writes it. A subclass must call setStream before setValidate, setKeyStore or
 * initTempFile, since each uses the stream. initTempFile opens the stream on a temp file,
 * renameOutput moves the finished file over the output, and cleanup removes leftovers.
 */
package com.adobe.air;

import com.adobe.ucf.UCFOutputStream;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Base of the packagers: the sources to package, keyed by their path in the package, and the
 * stream that writes them into a temp file beside the output, moved into place when done.
 */
public abstract class ADTPackager
{
    protected ADTPackager(String subtype)
    {
    }

    public abstract void createPackage() throws GeneralSecurityException, InvalidInputException, IOException;

    public abstract void setIntermediateFile(File file);

    public void setStream(UCFOutputStream stream)
    {
        m_stream = stream;
    }

    public UCFOutputStream getStream()
    {
        return m_stream;
    }

    /**
     * Works only when setStream was given an ADTOutputStream; any other stream makes this cast
     * throw ClassCastException.
     */
    public ADTOutputStream getADTStream()
    {
        return (ADTOutputStream) m_stream;
    }

    public void setOutput(File output) throws FileNotFoundException, IOException
    {
        m_output = output;
    }

    public File getOutput()
    {
        return m_output;
    }

    protected void initTempFile(String extension) throws IOException
    {
        // The temp file goes in the output's own folder, created if missing, so the final renameTo
        // stays within one file system.
        File dir = m_output.getAbsoluteFile().getParentFile();
        dir.mkdirs();
        m_tempFile = File.createTempFile("adt", "." + extension, dir);
        getStream().open(m_tempFile);
    }

    protected void renameOutput() throws IOException
    {
        // Any old output is deleted first rather than relying on renameTo to replace it.
        if (m_output.exists() && !m_output.delete()) {
            throw new IOException("Unable to replace " + m_output.getPath());
        }
        if (!m_tempFile.renameTo(m_output)) {
            throw new IOException("Unable to write " + m_output.getPath());
        }
        // Cleared so that cleanup treats the run as finished and deletes no temp file.
        m_tempFile = null;
    }

    public void addFileForCleanup(File file)
    {
        m_cleanupFiles.add(file);
    }

    /**
     * Removes the files made during the run, and the temp output if the run failed.
     */
    public void cleanup()
    {
        for (File file : m_cleanupFiles) {
            Utils.deleteAll(file);
        }
        if (m_tempFile != null) {
            m_tempFile.delete();
        }
    }

    public SortedMap<String, File> getSources()
    {
        return m_sources;
    }

    public void addSourceWithPath(File source, String path)
    {
        // A second source with the same path replaces the first; TreeMap orders paths by char
        // code, so Assets/a.png sorts before app.swf.
        m_sources.put(path, source);
    }

    public void setValidate(boolean validate)
    {
        m_validate = validate;
        getADTStream().setValidate(validate);
    }

    /**
     * Signs the package with the first key of the keystore.
     */
    public void setKeyStore(KeyStore keyStore, char[] password) throws GeneralSecurityException
    {
        getStream().setKeyStore(keyStore, password);
        m_sign = true;
    }

    /**
     * Whether each native extension's signature is checked; no packager here asks for it.
     */
    protected boolean validateExtensions()
    {
        return false;
    }

    protected boolean m_sign = false;
    protected boolean m_validate = true;
    private UCFOutputStream m_stream;
    private File m_output;
    private File m_tempFile;
    private SortedMap<String, File> m_sources = new TreeMap<String, File>();
    private List<File> m_cleanupFiles = new ArrayList<File>();
}
