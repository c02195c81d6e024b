// Stand-in for the LLVM JNI bindings: a snapshot of a module's function list.
package llvm;

import java.util.ArrayList;
import java.util.List;

public class Function_vector
{
    List<Function> items;

    Function_vector(List<Function> items)
    {
        this.items = new ArrayList<Function>(items);
    }

    public long size()
    {
        return items.size();
    }

    public Function get(int i)
    {
        return items.get(i);
    }

    public void delete()
    {
        items.clear();
    }
}
