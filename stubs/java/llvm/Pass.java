// Stand-in for the LLVM JNI bindings: a pass over a stand-in module or over one function.
package llvm;

public class Pass
{
    /**
     * Does nothing here, while an LLVM module pass must supply its own runOnModule.
     */
    void run(Module module)
    {
    }

    void runOnFunction(Function function)
    {
    }

    void doInitialization(Module module)
    {
    }

    void doFinalization(Module module)
    {
    }
}
