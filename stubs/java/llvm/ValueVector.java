// Stand-in for the LLVM JNI bindings: the list behind Function_vector, GlobalVariable_vector and GlobalValue_vector.
package llvm;

import java.util.ArrayList;
import java.util.List;

public class ValueVector<T>
{
    List<T> items;

    ValueVector(List<T> items)
    {
        this.items = new ArrayList<T>(items);
    }

    public long size()
    {
        return items.size();
    }

    public T get(int i)
    {
        return items.get(i);
    }

    public void delete()
    {
        items.clear();
    }
}
