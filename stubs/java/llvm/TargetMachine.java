// Stand-in for the LLVM JNI bindings: code generation, writing an assembly listing of each function.
package llvm;

public class TargetMachine
{
    public enum CodeGenFileType { CGFT_AssemblyFile }

    private Target m_target;
    private String m_triple;
    private String m_features;

    TargetMachine(Target target, String triple, String features)
    {
        m_target = target;
        m_triple = triple;
        m_features = features;
    }

    public TargetData getTargetData()
    {
        return new TargetData(m_target.arm ? "e-p:32:32-n32" : "e-p:32:32-n8:16:32");
    }

    /**
     * The verify flag is never read here, whereas LLVM uses it to decide on verifier passes.
     */
    public void addPassesToEmitFile(FunctionPassManager fpm, final formatted_raw_ostream os, CodeGenFileType type,
                                    final Level level, boolean verify)
    {
        // Without assembly printers this throws, where LLVM's addPassesToEmitFile returns true to
        // report that it cannot emit.
        if (!LLVM.asmPrintersInitialized)
        {
            throw new IllegalStateException("no assembly printer for " + m_triple);
        }
        final boolean arm = m_target.arm;
        fpm.add(new Pass()
        {
            void doInitialization(Module m)
            {
                os.write((arm ? "@" : "#") + " " + m_triple + ", features \"" + m_features + "\", optimization "
                         + level + (LLVM.enableFastISel ? ", fast isel" : "") + (LLVM.disableSSCOpt ? ", no ssc" : "")
                         + "\n\t.section\t__TEXT,__text\n");
            }

            void runOnFunction(Function f)
            {
                // Emits only a fixed frame push and pop with one call per reference, not code
                // lowered from instructions.
                if (!f.defined)
                {
                    return;
                }
                label(f);
                os.write(arm ? "\tpush\t{r7, lr}\n" : "\tpushl\t%ebp\n");
                if (LLVM.noFramePointerElim)
                {
                    os.write(arm ? "\tmov\tr7, sp\n" : "\tmovl\t%esp, %ebp\n");
                }
                for (String ref : f.refs)
                {
                    os.write((arm ? "\tbl\t_" : "\tcalll\t_") + GlobalValue.target(ref) + "\n");
                }
                os.write(arm ? "\tpop\t{r7, pc}\n" : "\tpopl\t%ebp\n\tretl\n");
            }

            void doFinalization(Module m)
            {
                boolean data = false;
                for (GlobalVariable g : m.globals)
                {
                    if (g.defined)
                    {
                        if (!data)
                        {
                            os.write("\t.section\t__DATA,__data\n");
                            data = true;
                        }
                        label(g);
                        for (String ref : g.refs)
                        {
                            os.write("\t.long\t_" + ref + "\n");
                        }
                        if (g.refs.isEmpty())
                        {
                            os.write("\t.long\t0\n");
                        }
                    }
                }
            }

            private void label(GlobalValue value)
            {
                if (!value.isLocal())
                {
                    os.write("\t.globl\t_" + value.name + "\n");
                }
                os.write("_" + value.name + ":\n");
            }
        });
    }

    public void delete()
    {
    }
}
