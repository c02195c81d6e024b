// Stand-in for the LLVM JNI bindings: an output file stream.
package llvm;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;

public class raw_fd_ostream
{
    private Writer m_out;

    private raw_fd_ostream(Writer out)
    {
        m_out = out;
    }

    public static raw_fd_ostream create(String path)
    {
        try
        {
            return new raw_fd_ostream(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"));
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    void write(String text)
    {
        try
        {
            m_out.write(text);
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public void flush()
    {
        try
        {
            m_out.flush();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    public void close()
    {
        try
        {
            m_out.close();
        }
        catch (IOException e)
        {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Neither flushes nor closes the file here, unlike LLVM's raw_fd_ostream destructor, which
     * does both.
     */
    public void delete()
    {
    }
}
