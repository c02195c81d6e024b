// Stand-in for the LLVM JNI bindings: the data layout pass (the stand-in modules have no types to lay out).
package llvm;

public class TargetData extends Pass
{
    final String layout;

    public TargetData(Module module)
    {
        // The layout comes from the triple, not from the module's datalayout as in LLVM.
        layout = module.triple.startsWith("arm") ? "e-p:32:32-n32" : "e-p:32:32-n8:16:32";
    }

    public TargetData(TargetData other)
    {
        layout = other.layout;
    }

    TargetData(String layout)
    {
        this.layout = layout;
    }
}
