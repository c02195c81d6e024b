// Stand-in for the LLVM JNI bindings: a snapshot of a module's function list.
package llvm;

import java.util.List;

public class Function_vector extends ValueVector<Function>
{
    Function_vector(List<Function> items)
    {
        super(items);
    }
}
