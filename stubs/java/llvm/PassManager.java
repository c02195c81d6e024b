// Stand-in for the LLVM JNI bindings: runs module passes in the order added.
package llvm;

import java.util.ArrayList;
import java.util.List;

public class PassManager
{
    private List<Pass> m_passes = new ArrayList<Pass>();

    public void add(Pass pass)
    {
        m_passes.add(pass);
    }

    /**
     * Returns nothing here, while LLVM's run reports whether the module changed.
     */
    public void run(Module module)
    {
        for (Pass pass : m_passes)
        {
            pass.run(module);
        }
    }

    public void delete()
    {
        m_passes.clear();
    }
}
