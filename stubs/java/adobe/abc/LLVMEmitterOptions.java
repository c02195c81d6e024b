// Stand-in for the ABC-to-LLVM emitter: what AOTCompiler asks of it.
package adobe.abc;

import java.io.File;
import java.util.ArrayList;

public class LLVMEmitterOptions
{
    public boolean useARMCallingConvention;
    public boolean debugger;
    public boolean runtimeDebugging;
    public boolean debugBuiltins;
    public boolean samplerEnabled;
    public int optLevel;
    public boolean disableLazyEval;
    public int apiVersion;
    public File runtimeBitcode;
    public boolean logPerf;
    public ArrayList<String> builtInABCs = new ArrayList<String>();
    public ArrayList<String> appABCs = new ArrayList<String>();
}
