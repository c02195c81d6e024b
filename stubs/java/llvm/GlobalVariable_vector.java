// Stand-in for the LLVM JNI bindings: a snapshot of a module's global variable list.
package llvm;

import java.util.ArrayList;
import java.util.List;

public class GlobalVariable_vector
{
    List<GlobalVariable> items;

    GlobalVariable_vector(List<GlobalVariable> items)
    {
        this.items = new ArrayList<GlobalVariable>(items);
    }

    public long size()
    {
        return items.size();
    }

    public GlobalVariable get(int i)
    {
        return items.get(i);
    }

    public void delete()
    {
        items.clear();
    }
}
