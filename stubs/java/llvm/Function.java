// Stand-in for the LLVM JNI bindings: a function, with a body (the functions it calls) or declared.
package llvm;

public class Function extends GlobalValue
{
    boolean readOnly;

    Function(String name)
    {
        super(name);
    }

    public long getNumUses()
    {
        long uses = 0;
        for (GlobalValue v : parent.values())
        {
            for (String ref : v.refs)
            {
                if (target(ref).equals(name))
                {
                    uses++;
                }
            }
        }
        return uses;
    }

    public void setOnlyReadsMemory(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    public void deleteBody()
    {
        defined = false;
        refs.clear();
        linkage = LinkageTypes.ExternalLinkage;
    }
}
