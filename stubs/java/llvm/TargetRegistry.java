// Stand-in for the LLVM JNI bindings: finds the target for a triple.
package llvm;

public class TargetRegistry
{
    public static Target lookupTarget(String triple)
    {
        String arch = triple.substring(0, Math.max(0, triple.indexOf('-')));
        // Only ARM, Thumb and 32-bit x86 triples resolve here, unlike LLVM's full target registry.
        if (LLVM.targetsInitialized && (arch.startsWith("arm") || arch.startsWith("thumb")))
        {
            return new Target(true);
        }
        if (LLVM.targetsInitialized && arch.matches("i[3-6]86|x86"))
        {
            return new Target(false);
        }
        throw new IllegalArgumentException("No available targets are compatible with this triple: " + triple);
    }
}
