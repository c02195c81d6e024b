// Stand-in for the LLVM JNI bindings: runs function passes (and code generation) one function at a time.
package llvm;

import java.util.ArrayList;
import java.util.List;

public class FunctionPassManager
{
    private Module m_module;
    private List<Pass> m_passes = new ArrayList<Pass>();

    private FunctionPassManager(Module module)
    {
        m_module = module;
    }

    public static FunctionPassManager create(Module module)
    {
        return new FunctionPassManager(module);
    }

    public void add(Pass pass)
    {
        m_passes.add(pass);
    }

    public void doInitialization()
    {
        for (Pass pass : m_passes)
        {
            pass.doInitialization(m_module);
        }
    }

    public void run(Function function)
    {
        for (Pass pass : m_passes)
        {
            pass.runOnFunction(function);
        }
    }

    public void doFinalization()
    {
        for (Pass pass : m_passes)
        {
            pass.doFinalization(m_module);
        }
    }

    public void delete()
    {
        m_passes.clear();
    }
}
