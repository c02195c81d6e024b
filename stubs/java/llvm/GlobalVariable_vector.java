// Stand-in for the LLVM JNI bindings: a snapshot of a module's global variable list.
package llvm;

import java.util.List;

public class GlobalVariable_vector extends ValueVector<GlobalVariable>
{
    GlobalVariable_vector(List<GlobalVariable> items)
    {
        super(items);
    }
}
