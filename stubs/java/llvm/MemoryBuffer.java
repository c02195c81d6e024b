// Stand-in for the LLVM JNI bindings: the contents of a (stand-in) bitcode file.
package llvm;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class MemoryBuffer
{
    final String text;

    private MemoryBuffer(String text)
    {
        this.text = text;
    }

    // null when the file cannot be read
    public static MemoryBuffer getFile(JNIStringRef path)
    {
        try
        {
            // Decodes the file as UTF-8 text, whereas LLVM's MemoryBuffer keeps raw bytes.
            return new MemoryBuffer(new String(Files.readAllBytes(Paths.get(path.data())), "UTF-8"));
        }
        catch (IOException e)
        {
            return null;
        }
    }

    public static MemoryBuffer getMemBuffer(String text)
    {
        return new MemoryBuffer(text);
    }

    public void delete()
    {
    }
}
