// Stand-in for the LLVM JNI bindings: a list of global values (as handed to GV extraction).
package llvm;

import java.util.Collections;

public class GlobalValue_vector extends ValueVector<GlobalValue>
{
    public GlobalValue_vector()
    {
        super(Collections.<GlobalValue>emptyList());
    }

    public void add(GlobalValue value)
    {
        items.add(value);
    }
}
