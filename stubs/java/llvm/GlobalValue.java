// Stand-in for the LLVM JNI bindings: a function or global variable of a stand-in module.
package llvm;

import java.util.ArrayList;
import java.util.List;

public class GlobalValue
{
    /**
     * LLVM has many more linkage kinds, such as weak, linkonce and common.
     */
    public enum LinkageTypes { ExternalLinkage, InternalLinkage, PrivateLinkage }

    String name;
    LinkageTypes linkage = LinkageTypes.ExternalLinkage;
    boolean defined;
    // a function's calls ("~" marks an unused result, "^" an invoke), a global's referenced names
    List<String> refs = new ArrayList<String>();
    Module parent;

    GlobalValue(String name)
    {
        this.name = name;
    }

    public JNIStringRef getName()
    {
        return new JNIStringRef(name);
    }

    public boolean hasName()
    {
        return name.length() > 0;
    }

    public void setName(Twine twine)
    {
        // The name is taken as given, while LLVM adds a suffix when the name is already used in
        // the module.
        name = twine.text;
    }

    public boolean hasInternalLinkage()
    {
        return linkage == LinkageTypes.InternalLinkage;
    }

    public boolean hasPrivateLinkage()
    {
        return linkage == LinkageTypes.PrivateLinkage;
    }

    public void setLinkage(LinkageTypes linkage)
    {
        this.linkage = linkage;
    }

    boolean isLocal()
    {
        return linkage != LinkageTypes.ExternalLinkage;
    }

    static String target(String ref)
    {
        int i = 0;
        while (i < ref.length() && (ref.charAt(i) == '~' || ref.charAt(i) == '^'))
        {
            i++;
        }
        return ref.substring(i);
    }
}
