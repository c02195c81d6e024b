// Stand-in for the LLVM JNI bindings: a list of global values (as handed to GV extraction).
package llvm;

import java.util.ArrayList;
import java.util.List;

public class GlobalValue_vector
{
    List<GlobalValue> items = new ArrayList<GlobalValue>();

    public void add(GlobalValue value)
    {
        items.add(value);
    }

    public long size()
    {
        return items.size();
    }

    public GlobalValue get(int i)
    {
        return items.get(i);
    }

    public void delete()
    {
        items.clear();
    }
}
