// Stand-in for the LLVM JNI bindings: a name handed to setName.
package llvm;

public class Twine
{
    final String text;

    public Twine(JNIStringRef text)
    {
        this.text = text.data();
    }

    public void delete()
    {
    }
}
