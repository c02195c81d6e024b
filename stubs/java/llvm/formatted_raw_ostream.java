// Stand-in for the LLVM JNI bindings: a buffered stream over a raw_fd_ostream.
package llvm;

public class formatted_raw_ostream
{
    private raw_fd_ostream m_out;
    private StringBuilder m_buffer = new StringBuilder();

    public formatted_raw_ostream(raw_fd_ostream out)
    {
        m_out = out;
    }

    void write(String text)
    {
        m_buffer.append(text);
    }

    public void flush()
    {
        m_out.write(m_buffer.toString());
        m_buffer.setLength(0);
    }

    /**
     * Drops unflushed text here, whereas LLVM's destructor flushes first.
     */
    public void delete()
    {
    }
}
