// Stand-in for the LLVM JNI bindings: the context that owns modules.
package llvm;

public class LLVMContext
{
    public void delete()
    {
    }
}
