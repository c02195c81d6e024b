// Stand-in for the LLVM JNI bindings: a module, kept as plain text in place of bitcode (see parse).
package llvm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Module
{
    static final String MODULE = "; stand-in LLVM module";
    static final String ARCHIVE = "; stand-in LLVM archive";
    /**
     * Only three linkages are understood, and any other word makes parse return null, while LLVM
     * has many more linkage kinds.
     */
    private static final String[] LINKAGES = { "external", "internal", "private" };

    String triple = "";
    List<Function> functions = new ArrayList<Function>();
    List<GlobalVariable> globals = new ArrayList<GlobalVariable>();
    private LLVMContext m_context;

    Module(LLVMContext context)
    {
        m_context = context;
    }

    public LLVMContext getContext()
    {
        return m_context;
    }

    public Function_vector getFunctionList()
    {
        return new Function_vector(functions);
    }

    public GlobalVariable_vector getGlobalList()
    {
        return new GlobalVariable_vector(globals);
    }

    public Function getFunction(JNIStringRef name)
    {
        GlobalValue value = lookup(name.data());
        return value instanceof Function ? (Function) value : null;
    }

    public GlobalVariable getGlobalVariable(JNIStringRef name)
    {
        // Internal and private globals are found too, unlike LLVM's getGlobalVariable, which by
        // default skips values with local linkage.
        GlobalValue value = lookup(name.data());
        return value instanceof GlobalVariable ? (GlobalVariable) value : null;
    }

    public String getTargetTriple()
    {
        return triple;
    }

    public void dropAllReferences()
    {
        for (GlobalValue value : values())
        {
            value.refs.clear();
        }
    }

    public void delete()
    {
        // This only empties the lists, so values fetched earlier stay usable, whereas deleting an
        // LLVM module destroys its functions and globals.
        functions.clear();
        globals.clear();
    }

    List<GlobalValue> values()
    {
        List<GlobalValue> values = new ArrayList<GlobalValue>(functions);
        values.addAll(globals);
        return values;
    }

    Map<String, GlobalValue> index()
    {
        Map<String, GlobalValue> index = new HashMap<String, GlobalValue>();
        for (GlobalValue value : values())
        {
            index.put(value.name, value);
        }
        return index;
    }

    GlobalValue lookup(String name)
    {
        for (GlobalValue value : values())
        {
            if (value.hasName() && value.name.equals(name))
            {
                return value;
            }
        }
        return null;
    }

    void add(GlobalValue value)
    {
        value.parent = this;
        if (value instanceof Function)
        {
            functions.add((Function) value);
        }
        else
        {
            globals.add((GlobalVariable) value);
        }
    }

    // declares every referenced name the module lacks as an external function
    void declareMissing()
    {
        Map<String, GlobalValue> index = index();
        for (GlobalValue value : values())
        {
            for (String ref : value.refs)
            {
                String name = GlobalValue.target(ref);
                if (!index.containsKey(name))
                {
                    Function f = new Function(name);
                    add(f);
                    index.put(name, f);
                }
            }
        }
    }

    /**
     * A module is "; stand-in LLVM module" and then lines "target triple = T",
     * "define LINKAGE NAME [readonly] : CALLS...", "declare NAME [readonly]",
     * "global LINKAGE NAME [= REFS...]" ("-" names an unnamed value). An archive is
     * "; stand-in LLVM archive", a triple, and members, each starting with "member NAME".
     * Returns the module (or the members), or null when the text is not in this form.
     */
    static List<Module> parse(String text, LLVMContext context)
    {
        String[] lines = text.split("\n");
        boolean archive = lines[0].equals(ARCHIVE);
        if (!archive && !lines[0].equals(MODULE))
        {
            return null;
        }
        List<Module> modules = new ArrayList<Module>();
        String triple = "";
        Module m = archive ? null : new Module(context);
        if (m != null)
        {
            modules.add(m);
        }
        for (int i = 1; i < lines.length; i++)
        {
            String[] w = lines[i].trim().split("\\s+");
            int k;
            GlobalValue value;
            if (w[0].length() == 0 || w[0].startsWith(";"))
            {
                continue;
            }
            else if (w[0].equals("target") && w.length == 4)
            {
                triple = w[3];
                if (m != null)
                {
                    m.triple = triple;
                }
                continue;
            }
            else if (archive && w[0].equals("member"))
            {
                m = new Module(context);
                m.triple = triple;
                modules.add(m);
                continue;
            }
            else if (m != null && (w[0].equals("define") || w[0].equals("declare")) && w.length > 1)
            {
                boolean body = w[0].equals("define");
                k = body ? 3 : 2;
                Function f = new Function(name(w[k - 1]));
                f.readOnly = k < w.length && w[k].equals("readonly");
                if (f.readOnly)
                {
                    k++;
                }
                if (body)
                {
                    f.linkage = linkage(w[1]);
                    f.defined = true;
                    if (f.linkage == null || k >= w.length || !w[k++].equals(":"))
                    {
                        return null;
                    }
                }
                value = f;
            }
            else if (m != null && w[0].equals("global") && w.length > 2)
            {
                value = new GlobalVariable(name(w[2]));
                value.linkage = linkage(w[1]);
                value.defined = w.length > 3 && w[3].equals("=");
                if (value.linkage == null)
                {
                    return null;
                }
                k = 4;
            }
            else
            {
                return null;
            }
            for (; k < w.length; k++)
            {
                value.refs.add(w[k]);
            }
            m.add(value);
        }
        for (Module module : modules)
        {
            module.declareMissing();
        }
        return modules;
    }

    String print()
    {
        StringBuilder s = new StringBuilder(MODULE + "\ntarget triple = " + triple + "\n");
        for (Function f : functions)
        {
            String name = f.hasName() ? f.name : "-";
            if (f.defined)
            {
                s.append("define " + LINKAGES[f.linkage.ordinal()] + " " + name + (f.readOnly ? " readonly" : "") + " :");
            }
            else
            {
                s.append("declare " + name + (f.readOnly ? " readonly" : ""));
            }
            appendRefs(s, f);
        }
        for (GlobalVariable g : globals)
        {
            s.append("global " + LINKAGES[g.linkage.ordinal()] + " " + (g.hasName() ? g.name : "-") + (g.defined ? " =" : ""));
            appendRefs(s, g);
        }
        return s.toString();
    }

    private static void appendRefs(StringBuilder s, GlobalValue value)
    {
        for (String ref : value.refs)
        {
            s.append(' ').append(ref);
        }
        s.append('\n');
    }

    private static String name(String word)
    {
        return word.equals("-") ? "" : word;
    }

    private static GlobalValue.LinkageTypes linkage(String word)
    {
        for (int i = 0; i < LINKAGES.length; i++)
        {
            if (LINKAGES[i].equals(word))
            {
                return GlobalValue.LinkageTypes.values()[i];
            }
        }
        return null;
    }
}
