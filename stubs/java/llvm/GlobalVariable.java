// Stand-in for the LLVM JNI bindings: a global variable, with an initializer or declared.
package llvm;

public class GlobalVariable extends GlobalValue
{
    GlobalVariable(String name)
    {
        super(name);
    }

    public void setInitializer(Object initializer)
    {
        defined = initializer != null;
        if (!defined)
        {
            refs.clear();
        }
    }

    public void eraseFromParent()
    {
        parent.globals.remove(this);
    }
}
