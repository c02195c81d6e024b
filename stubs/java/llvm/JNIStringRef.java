// Stand-in for the LLVM JNI bindings: a string handed to or returned by LLVM.
package llvm;

public class JNIStringRef
{
    private String m_text;

    public JNIStringRef(String text)
    {
        m_text = text;
    }

    public String data()
    {
        return m_text;
    }

    public void delete()
    {
    }
}
