// Stand-in for the LLVM JNI bindings: module I/O, the passes, and code generation settings.
package llvm;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LLVM
{
    // an inlined callee costs this much per call it makes
    private static final int INLINE_CALL_COST = 25;

    static boolean targetsInitialized;
    static boolean asmPrintersInitialized;
    static boolean noFramePointerElim;
    static boolean disableSSCOpt;
    static boolean enableFastISel;

    // true when the module is broken: a reference to a missing value, or a name used twice
    public static boolean verifyModule(Module m)
    {
        boolean broken = false;
        Set<String> names = new HashSet<String>();
        Map<String, GlobalValue> index = m.index();
        for (GlobalValue value : m.values())
        {
            if (value.hasName() && !names.add(value.name))
            {
                System.err.println("stand-in verifier: " + value.name + " is defined twice");
                broken = true;
            }
            for (String ref : value.refs)
            {
                if (!index.containsKey(GlobalValue.target(ref)))
                {
                    System.err.println("stand-in verifier: " + value.name + " refers to missing " + ref);
                    broken = true;
                }
            }
        }
        return broken;
    }

    public static void WriteModuleToFile(String path, Module m, int bufferSize) throws IOException
    {
        Writer out = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(path), "UTF-8"), bufferSize);
        out.write(m.print());
        out.close();
    }

    public static Module ParseBitcodeFile(MemoryBuffer buffer, LLVMContext context)
    {
        List<Module> modules = buffer == null ? null : Module.parse(buffer.text, context);
        return modules == null || modules.size() != 1 || !buffer.text.startsWith(Module.MODULE) ? null : modules.get(0);
    }

    public static Function_vector toVector(Function_vector list)
    {
        return new Function_vector(list.items);
    }

    public static GlobalVariable_vector toVector(GlobalVariable_vector list)
    {
        return new GlobalVariable_vector(list.items);
    }

    /**
     * This only records the call in a flag, while LLVM's function registers every target it was
     * built with.
     */
    public static void InitializeAllTargets()
    {
        targetsInitialized = true;
    }

    /**
     * This only records the call in a flag, while LLVM's function registers the assembly printers
     * of every target.
     */
    public static void InitializeAllAsmPrinters()
    {
        asmPrintersInitialized = true;
    }

    public static void setNoFramePointerElim(boolean value)
    {
        noFramePointerElim = value;
    }

    public static void setDisableSSCOpt(boolean value)
    {
        disableSSCOpt = value;
    }

    public static void setEnableFastISel(boolean value)
    {
        enableFastISel = value;
    }

    // defined values not named in the API file (one name a line) become internal
    public static Pass createInternalizePass(String apiFile)
    {
        final Set<String> keep = new HashSet<String>();
        try
        {
            for (String line : Files.readAllLines(Paths.get(apiFile)))
            {
                keep.add(line.trim());
            }
        }
        catch (IOException e)
        {
            throw new UncheckedIOException("cannot read " + apiFile, e);
        }
        return new Pass()
        {
            void run(Module m)
            {
                for (GlobalValue value : m.values())
                {
                    if (value.defined && !value.isLocal() && !keep.contains(value.name))
                    {
                        value.linkage = GlobalValue.LinkageTypes.InternalLinkage;
                    }
                }
            }
        };
    }

    // keeps what external definitions reach; removes everything else
    public static Pass createGlobalDCEPass()
    {
        return new Pass()
        {
            void run(Module m)
            {
                Map<String, GlobalValue> index = m.index();
                Set<GlobalValue> alive = new HashSet<GlobalValue>();
                Deque<GlobalValue> work = new ArrayDeque<GlobalValue>();
                for (GlobalValue value : m.values())
                {
                    if (value.defined && !value.isLocal() && alive.add(value))
                    {
                        work.add(value);
                    }
                }
                while (!work.isEmpty())
                {
                    for (String ref : work.pop().refs)
                    {
                        GlobalValue callee = index.get(GlobalValue.target(ref));
                        if (callee != null && alive.add(callee))
                        {
                            work.add(callee);
                        }
                    }
                }
                m.functions.retainAll(alive);
                m.globals.retainAll(alive);
            }
        };
    }

    /**
     * LLVM's aggressive DCE removes any dead instruction, but here only calls with an unused
     * result to read-only functions are dropped.
     */
    public static Pass createAggressiveDCEPass()
    {
        return deadCallElimination();
    }

    /**
     * At a level above zero only dead call elimination is added here, while LLVM's helper adds CFG
     * simplification, scalar replacement of aggregates and instruction combining.
     */
    public static void createStandardFunctionPasses(FunctionPassManager fpm, int level)
    {
        if (level > 0)
        {
            fpm.add(deadCallElimination());
        }
    }

    // replaces calls to small internal functions by the calls those make
    public static Pass createFunctionInliningPass(final int threshold)
    {
        // Unlike LLVM's inliner, this one inlines only defined local functions, and it prices a
        // callee at 25 per call the callee makes.
        return new Pass()
        {
            void run(Module m)
            {
                Map<String, GlobalValue> index = m.index();
                for (Function f : m.functions)
                {
                    List<String> calls = new ArrayList<String>();
                    for (String ref : f.refs)
                    {
                        GlobalValue callee = index.get(GlobalValue.target(ref));
                        if (callee instanceof Function && callee != f && callee.defined && callee.isLocal()
                            && callee.refs.size() * INLINE_CALL_COST <= threshold && !calls(callee, callee.name))
                        {
                            for (String inner : callee.refs)
                            {
                                calls.add(ref.startsWith("^") && !inner.startsWith("^") ? "^" + inner : inner);
                            }
                        }
                        else
                        {
                            calls.add(ref);
                        }
                    }
                    f.refs = calls;
                }
            }
        };
    }

    /**
     * optimizeSize, unrollLoops, simplifyLibCalls and haveExceptions are ignored, and a nonzero
     * level adds only the inliner and global DCE, far fewer than LLVM's standard list.
     */
    public static void createStandardModulePasses(PassManager pm, int level, boolean optimizeSize, boolean unitAtATime,
                                                  boolean unrollLoops, boolean simplifyLibCalls, boolean haveExceptions,
                                                  Pass inliningPass)
    {
        if (level == 0)
        {
            return;
        }
        if (inliningPass != null)
        {
            pm.add(inliningPass);
        }
        if (unitAtATime)
        {
            pm.add(createGlobalDCEPass());
        }
    }

    // invokes become calls; with expensive EH the function registers with the SjLj unwinder
    public static Pass createLowerInvokePass(Object targetLowering, final boolean expensiveEH)
    {
        return new Pass()
        {
            void run(Module m)
            {
                boolean declare = false;
                for (Function f : m.functions)
                {
                    boolean lowered = false;
                    for (int i = 0; i < f.refs.size(); i++)
                    {
                        String ref = f.refs.get(i);
                        if (ref.indexOf('^') >= 0)
                        {
                            f.refs.set(i, ref.replace("^", ""));
                            lowered = true;
                        }
                    }
                    if (lowered && expensiveEH)
                    {
                        f.refs.add(0, "_Unwind_SjLj_Register");
                        f.refs.add("_Unwind_SjLj_Unregister");
                        declare = true;
                    }
                }
                if (declare)
                {
                    m.declareMissing();
                }
            }
        };
    }

    // keeps the bodies and initializers of the given values (deleteFn false) or of all others
    public static Pass createGVExtractionPass(GlobalValue_vector gvs, final boolean deleteFn, boolean relinkCallees)
    {
        final Set<GlobalValue> named = new HashSet<GlobalValue>(gvs.items);
        return new Pass()
        {
            void run(Module m)
            {
                for (GlobalValue value : m.values())
                {
                    boolean delete = named.contains(value) == deleteFn;
                    if (delete && value instanceof Function)
                    {
                        ((Function) value).deleteBody();
                    }
                    else if (delete)
                    {
                        ((GlobalVariable) value).setInitializer(null);
                    }
                    value.linkage = GlobalValue.LinkageTypes.ExternalLinkage;
                }
            }
        };
    }

    // the stand-in modules carry no types
    public static Pass createDeadTypeEliminationPass()
    {
        return new Pass();
    }

    // removes declarations that nothing calls
    public static Pass createStripDeadPrototypesPass()
    {
        return new Pass()
        {
            void run(Module m)
            {
                for (Iterator<Function> it = m.functions.iterator(); it.hasNext();)
                {
                    Function f = it.next();
                    if (!f.defined && f.getNumUses() == 0)
                    {
                        it.remove();
                    }
                }
            }
        };
    }

    // drops calls whose result is unused ("~") to functions that only read memory
    private static Pass deadCallElimination()
    {
        return new Pass()
        {
            void run(Module m)
            {
                for (Function f : m.functions)
                {
                    runOnFunction(f);
                }
            }

            void runOnFunction(Function f)
            {
                for (Iterator<String> it = f.refs.iterator(); it.hasNext();)
                {
                    String ref = it.next();
                    GlobalValue callee = ref.startsWith("~") ? f.parent.lookup(GlobalValue.target(ref)) : null;
                    if (callee instanceof Function && ((Function) callee).readOnly)
                    {
                        it.remove();
                    }
                }
            }
        };
    }

    private static boolean calls(GlobalValue value, String name)
    {
        for (String ref : value.refs)
        {
            if (GlobalValue.target(ref).equals(name))
            {
                return true;
            }
        }
        return false;
    }
}
