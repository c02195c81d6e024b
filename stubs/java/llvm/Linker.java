// Stand-in for the LLVM JNI bindings: links stand-in modules and archives into one module.
package llvm;

import java.util.Iterator;
import java.util.List;

public class Linker
{
    private Module m_module;
    private boolean m_verbose;

    public Linker(JNIStringRef programName, Module module, int flags)
    {
        m_module = module;
        // Any nonzero flag turns on verbose output here, while LLVM's linker reads the flags as a
        // bit set in which only one bit asks for verbosity.
        m_verbose = flags != 0;
    }

    // links in the archive members that define what the module still lacks, until none does
    public void LinkInArchive(String path)
    {
        List<Module> members = read(path);
        boolean linked = true;
        while (linked)
        {
            linked = false;
            for (Iterator<Module> it = members.iterator(); it.hasNext();)
            {
                Module member = it.next();
                if (resolvesUndefined(member))
                {
                    link(member);
                    it.remove();
                    linked = true;
                }
            }
        }
    }

    public void LinkInFile(String path)
    {
        if (text(path).startsWith(Module.ARCHIVE))
        {
            LinkInArchive(path);
        }
        else
        {
            link(read(path).get(0));
        }
    }

    public Module releaseModule()
    {
        Module m = m_module;
        m_module = null;
        return m;
    }

    public void delete()
    {
    }

    private boolean resolvesUndefined(Module member)
    {
        for (GlobalValue value : member.values())
        {
            GlobalValue existing = value.defined && !value.isLocal() ? m_module.lookup(value.name) : null;
            if (existing != null && !existing.defined)
            {
                return true;
            }
        }
        return false;
    }

    private void link(Module source)
    {
        for (GlobalValue value : source.values())
        {
            // Values are matched by name whatever their linkage, so two defined internal values
            // with one name throw here, where LLVM's linker renames the internal one.
            GlobalValue existing = value.hasName() ? m_module.lookup(value.name) : null;
            if (existing == null)
            {
                m_module.add(value);
            }
            else if (value.defined && existing.defined)
            {
                throw new IllegalStateException("symbol multiply defined: " + value.name);
            }
            else if (value.defined)
            {
                existing.defined = true;
                existing.linkage = value.linkage;
                existing.refs = value.refs;
                if (existing instanceof Function)
                {
                    ((Function) existing).readOnly |= ((Function) value).readOnly;
                }
            }
        }
        if (m_verbose)
        {
            System.out.println("# linked " + source.values().size() + " values");
        }
    }

    private static String text(String path)
    {
        MemoryBuffer buffer = MemoryBuffer.getFile(new JNIStringRef(path));
        if (buffer == null)
        {
            throw new IllegalStateException("cannot read " + path);
        }
        return buffer.text;
    }

    private List<Module> read(String path)
    {
        List<Module> modules = Module.parse(text(path), m_module.getContext());
        if (modules == null)
        {
            throw new IllegalStateException("cannot link " + path + ": not a stand-in module or archive");
        }
        return modules;
    }
}
