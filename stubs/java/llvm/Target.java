// Stand-in for the LLVM JNI bindings: a code generation target (ARM or x86).
package llvm;

public class Target
{
    final boolean arm;

    Target(boolean arm)
    {
        this.arm = arm;
    }

    public TargetMachine createTargetMachine(String triple, String features)
    {
        return new TargetMachine(this, triple, features);
    }
}
