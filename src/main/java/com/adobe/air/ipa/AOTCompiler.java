/*
 * Drives ahead-of-time compilation of an application's ActionScript bytecode into a native Mach-O
 * executable, without packaging. The constructor parses the target string, picks the SDK roots and
 * a temp folder, and fills m_tools with tool and library paths. generateMachineBinaries then runs
 * the steps in a fixed order, most of them by launching child JVMs with a class name and the
 * serialized options; the *Impl methods hold the in-process work. Steps pass work to each other
 * through files in the temp folder named from m_baseName ('.bc', '-all.bc', '_size.txt',
 * '-split-N.bc', '.asm', '.o'), so each step depends on what the step before it wrote. Split
 * modules are compiled in parallel on a thread pool, and the object files gathered in m_macOFiles
 * are linked by ld64 and then optionally stripped.
 */
package com.adobe.air.ipa;

import adobe.abc.APIVersions;
import adobe.abc.LLVMEmitter;
import adobe.abc.LLVMEmitterOptions;

import com.adobe.air.InvalidInputException;
import com.adobe.air.Listener;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import llvm.Function;
import llvm.FunctionPassManager;
import llvm.Function_vector;
import llvm.GlobalValue;
import llvm.GlobalValue_vector;
import llvm.GlobalVariable;
import llvm.GlobalVariable_vector;
import llvm.JNIStringRef;
import llvm.LLVM;
import llvm.LLVMContext;
import llvm.Level;
import llvm.Linker;
import llvm.MemoryBuffer;
import llvm.Module;
import llvm.Pass;
import llvm.PassManager;
import llvm.Target;
import llvm.TargetData;
import llvm.TargetMachine;
import llvm.TargetRegistry;
import llvm.Twine;
import llvm.formatted_raw_ostream;
import llvm.raw_fd_ostream;

/**
 * Compile AIR app to native device code (doesn't do any packaging)
 * 
 * 1. Convert SWF to ABC
 * 2. Convert ABC to LLVM bitcode
 * 3. Link and optimize bitcode (link in stub libraries and remove extraneous calls)
 * 4. Splits bitcode
 * 5. Compile bitcode to LLVM Machine Dependent Binary
 * 6. Link LLVM MDB to Mach-O
 * 7. Set executable permission (Mac OS only)
 * 
 */
public class AOTCompiler {

    /**
     * Options given to every child process: they are serialized to a .ser file before each
     * invokeADT call. The constructor writes the final baseName and the resolved tempFolder back
     * into them, so children see the same values.
     */
    private AOTCompilerOptions  m_opts = null;
    
    /**
     * Set only by convertRootSwfToAbc. linkMachO embeds this file for the air runtime, so that
     * step must run first.
     */
    private File                m_strippedRootSWFFile = null;
    
    /**
     * Object files to link, in the order they were added: the extension glue first, then compiled
     * modules as their tasks finish, so split-module order follows completion order. Pool threads
     * add to it under synchronized(this).
     */
    private Vector<File> m_macOFiles = new Vector<File>(); // assemble output files
    /**
     * Output executable. It is null until linkMachO runs, and the strip, chmod and getExecutable
     * steps rely on it being set.
     */
    private File                m_macExe = null;

    /**
     * Prefix of every intermediate file name. The constructor replaces it with the options value
     * or, for compiled shell runs, with the last shell ABC's name.
     */
    private String              m_baseName = "AOTBuildOutput"; // source filename base name

    /**
     * Text before the last '-' of the target string, e.g. 'x86-simulator' for 'x86-simulator-air'.
     * After the constructor it is one of arm, x86 or x86-simulator.
     */
    private String              m_targetArch = "arm"; // target instruction set architecture
    
    /**
     * Text after the last '-' of the target string: either air or shell.
     */
    private String              m_targetRuntime = "air"; // target runtime type
    
    private boolean             m_verbose = false;
    
    /**
     * True when a non-bitcode libavmplus archive exists in the SDK. In that case avmplus and MMgc
     * are linked natively by ld64 instead of as bitcode, and split preparation drops some function
     * bodies.
     */
    private boolean             m_debugSDK = false;
    
    /**
     * Set only for arm when no platform SDK root is given. It selects the SDK's stub libraries for
     * linking and turns on lazy evaluation in the emitter.
     */
    private boolean             m_useCaptiveSdk = false;
    
    /**
     * Number of stub bitcode archives, which the two-digit format names libAOTCompiler00 through
     * libAOTCompiler09.
     */
    private int                 m_numstublibs = 10;
    
    /**
     * Holds all intermediate files and is the working directory of every launched tool.
     */
    private File                m_tempFolder = null;
    private File                m_outputFolder = null;
    
    private String              m_captiveSdkRoot = null; 
    private String              m_platformSdkRoot = null;
    
    /**
     * In-process module and its context. In a fresh child process they stay null until loaded from
     * file. splitBitcode deletes both, and the context must outlive the module.
     */
    private Module              m_module = null;
    private LLVMContext         m_ctx = null;
    
    private File                m_abcDir = null;
    
    private int                 m_apiVersion = APIVersions.kApiVersion_VM_INTERNAL;

    /**
     * Function count read from _size.txt in splitBitcode. Together with m_moduleSplitLimit it
     * sizes the compile pool.
     */
    private int                 m_numFuncs = 0;
    
    /**
     * Functions per split module, chosen in splitBitcode and reused by compileAllBitcode.
     */
    private int                 m_moduleSplitLimit = 0;
    
    /**
     * Progress counters for reportProgress; m_totalSteps must equal the number of reportProgress
     * calls in a run.
     */
    private int                 m_currStep;
    
    private int                 m_totalSteps;

    private Listener            m_listener;

    /**
     * Maps short keys such as 'as', 'libaot3' or 'libavmplus' to tool and library paths under the
     * SDK root. validateIosSDK checks that these entries exist.
     */
    private HashMap<String, String> m_tools = new HashMap<String, String>();
    
    /**
     * ABC inputs. Only compiled shell runs fill it, when the constructor copies each shell ABC
     * into the temp folder.
     */
    public Vector<File> m_abcFiles = new Vector<File>();

    private static final String LIB_DIR     = "/lib";
    private static final String BIN_DIR     = "/bin";
    private static final String STUB_DIR    = "/stub";
    
    private static final String DEFAULT_FRAMEWORK_DIR = "/System/Library/Frameworks";
    
    /**
     * 262144 bytes, passed as the buffer size whenever bitcode is written.
     */
    private static final int WRITE_MODULE_BUFFER_SIZE = 1 << 18;
    
    /**
     * Factor applied to a child JVM's max heap on 64-bit JVMs, e.g. 1024 MB becomes 2048 MB.
     */
    private static final double MAX_HEAP_MULTIPLIER = 2.0;

    /**
     * Upper bound on the automatic pool size; an explicit poolSize option bypasses it.
     */
    private static final int MAX_POOL_SIZE = 12;
    /**
     * Clamp range for the automatic number of functions per module; an explicit moduleSplitLimit
     * bypasses it.
     */
    private static final int MODULE_SPLIT_LIMIT_MAX = 10000;
    private static final int MODULE_SPLIT_LIMIT_MIN = 4000;
    
    /**
     * Global name of the map that generateExtensionsGlue builds from the exported symbols.
     */
    private static final String MAP_FUNC_POINTER = "g_com_adobe_air_fre_fmap";
    
    /**
     * Code-generation time of one function, used only in verbose compileModule. compareTo
     * subtracts this time from the other one, so a PriorityQueue yields the slowest first: 900 ms
     * polls before 40 ms.
     */
    class Timing implements Comparable<Timing> {
        public long timeMS;
        public String name;
        public Timing(long timeMS, String name) {
            this.timeMS = timeMS;
            this.name = name;
        }
        public int compareTo(Timing t) {
            return (int)(t.timeMS - timeMS);
        }
    }
    
    /**
     * Copies into an ArrayList because the list from Arrays.asList has a fixed size, and
     * appendArgs must be able to grow it.
     */
    private static ArrayList<String> createArgs(String... args)
    {
        return new ArrayList<String>(Arrays.asList(args));
    }
    
    private static void appendArgs(ArrayList<String> args, String... moreargs)
    {
        args.addAll(Arrays.asList(moreargs));
    }
    
    public void setListener(Listener listener) {
        this.m_listener = listener;
    }
    
    /**
     * Throws SDKDamagedException naming the path when a required component file is absent.
     */
    private static void checkAndReportMissingGPLComponent(String path) throws SDKDamagedException
    {
        if (!(new File(path)).exists())
        {
            throw new SDKDamagedException( path, false, true) ;
        }
    }   
    
    /**
     * Resolves everything later steps read: target arch and runtime, SDK roots, base name, temp
     * and ABC folders, and tool paths. It creates folders on disk. It throws
     * UnsupportedOperationException for an unknown target or host OS, and SDKDamagedException when
     * the assembler or libgcc is missing.
     */
    public AOTCompiler(AOTCompilerOptions options) throws IOException
    {
        m_opts = options;
        m_verbose = m_opts.verbosity > 0;
        
        m_outputFolder   = new File(m_opts.outputPath);
        m_captiveSdkRoot = m_opts.airIosSdkRoot;
        
        // determine target arch from target string
        try {
            // Splits at the last '-': 'arm-air' gives arch 'arm' and runtime 'air'. A target with
            // no '-' makes substring(0, -1) throw, which is reported as an invalid target.
            int delim = m_opts.target.lastIndexOf('-');
            m_targetArch    = m_opts.target.substring(0, delim);
            m_targetRuntime = m_opts.target.substring(delim+1,m_opts.target.length());
        } catch (Exception e) {
            throw new UnsupportedOperationException("Invalid target '" + m_opts.target + "'" );
        }
        // Arch and runtime are checked separately, so any pairing of the listed values passes,
        // e.g. 'x86-shell'.
        if (m_targetArch.equals("arm") || m_targetArch.equals("x86") || m_targetArch.equals("x86-simulator")) {
            // supported
        } else {
            throw new UnsupportedOperationException("Unknown architechture '" + m_targetArch + "'" );
        }
        
        if (m_targetRuntime.equals("air") || m_targetRuntime.equals("shell")) {
            // supported
        } else {
            throw new UnsupportedOperationException("Unknown runtime type '" + m_targetRuntime + "'" );
        }
        
        // initialize the platformSdkRoot
        if ( m_opts.platformSdkRoot != null ) {
            m_platformSdkRoot = m_opts.platformSdkRoot;
        } else if ( m_targetArch.equals("arm")) {
            m_useCaptiveSdk = true;
        } else if ( m_targetArch.equals("x86-simulator") ) {
            File platformSDKRootFolder = new File("${env.AIR_PATH_TO_SIMULATOR_SDK}");
            if (!platformSDKRootFolder.exists()) {
                throw new InvalidInputException("SDK: ${env.AIR_PATH_TO_SIMULATOR_SDK} not found. Use -platformsdk option while packaging."); 
            }
            m_platformSdkRoot = "${env.AIR_PATH_TO_SIMULATOR_SDK}";
        } else if ( m_targetArch.equals("x86") ) {
            if ( m_opts.platformSdkRoot != null ) {
                m_platformSdkRoot = m_opts.platformSdkRoot;
            } else {
                m_platformSdkRoot = "/Applications/Xcode.app/Contents/Developer/Platforms/MacOSX.platform/Developer/SDKs/MacOSX10.6.sdk";
            }
        }
        
        // For compiled shell runs the base name is the last shell ABC's file name without its
        // extension, e.g. 'Main.abc' gives 'Main'.
        if (m_opts.baseName != null) {
            m_baseName = m_opts.baseName;
        } else if (!m_opts.interpreter && m_targetRuntime.equals("shell")) {
            m_baseName = m_opts.shellAbcs.get(m_opts.shellAbcs.size()-1).getName();
            m_baseName = m_baseName.substring(0, m_baseName.lastIndexOf('.'));
        }
        
        // Written back so the serialized options carry the final base name to child processes.
        m_opts.baseName = m_baseName;
        
        // initialize the temp folder for LLVM builds
        if (m_opts.tempFolder != null) {
            m_tempFolder = new File(m_opts.tempFolder);
        } else if (!m_opts.interpreter && m_targetRuntime.equals("shell")) {
            // For shell runs the temp folder is placed in the output folder
            m_tempFolder = new File(m_outputFolder, m_baseName + ".tmp");
            // Shell runs keep their intermediates in '<baseName>.tmp' inside the output folder.
            m_tempFolder.mkdirs();
            
            // Copy ABCs from input folder to tmp folder
            for (File abcFile : m_opts.shellAbcs) {
                File f = new File(m_tempFolder, abcFile.getName());
                Utils.copyTo(abcFile, f);
                m_abcFiles.add(f);
            }
        } else {
            // createTempFile reserves a unique name. The file is then deleted and recreated as a
            // directory under that name.
            m_tempFolder = File.createTempFile(m_baseName, null, m_outputFolder);
            m_tempFolder.delete();
            m_tempFolder.mkdirs();
        }
        // update with actual path in case the user just set a relative path
        m_opts.tempFolder = m_tempFolder.getPath();
                
        // ABCs are gathered here. This folder is passed to the SWF splitter and bitcode generator
        // children.
        m_abcDir = new File(m_tempFolder, "ABCFiles");
        m_abcDir.mkdir();
        
        // has .exe suffix on windows
        String osName = System.getProperty("os.name");
        String exeSuffix = "";
        // Only Windows and Mac hosts are accepted; the suffix is appended to the bundled tool
        // binaries.
        if (osName.contains("Windows")) { exeSuffix = ".exe"; }
        else if (osName.contains("Mac")) { exeSuffix = ""; }
        else { throw new UnsupportedOperationException("Functionality not supported on : " + osName); }
        
        // check for Debug builds of SDK
        m_debugSDK = new File(m_opts.airIosSdkRoot + LIB_DIR + "/libavmplus." + m_opts.target + ".a").exists();
        
        // initialize all supported tool chain paths. 
        // PLEASE make sure that the path is defined is OS agnostic way.
        // If you need OS specific extensions, append those using platform definitions. (See above)
        //
        m_tools.put("as",           m_opts.airIosSdkRoot + BIN_DIR + "/as/"     + ((m_targetArch.equals("arm")) ? "arm" : "i686") + "-apple-darwin9-as" + exeSuffix);
        // ld64 and strip use one binary for every arch, unlike the assembler above, whose prefix
        // follows the arch.
        m_tools.put("ld64",         m_opts.airIosSdkRoot + BIN_DIR + "/ld64/i686-apple-darwin10-ld64" + exeSuffix);
        m_tools.put("strip",        m_opts.airIosSdkRoot + BIN_DIR + "/strip/i686-apple-darwin10-strip" + exeSuffix);
         
        // VM builtin ABCs
        m_tools.put("builtin",      m_opts.airIosSdkRoot + LIB_DIR + "/builtin.abc");
        m_tools.put("avmglue",      m_opts.airIosSdkRoot + LIB_DIR + "/avmglue.abc");
         
        // AOT compiler runtime bitcode library
        m_tools.put("bitcode.api",  m_opts.airIosSdkRoot + LIB_DIR + "/bitcode.api." + m_opts.target + ".txt");
        // Runtime bitcode, handed to the emitter as opts.runtimeBitcode.
        m_tools.put("aotcompiler",  m_opts.airIosSdkRoot + LIB_DIR + "/AOTCompiler." + m_opts.target + ".bc");
        // Registers libaot0 to libaot9; linkBitcodeFiles links them in this same order.
        for (int i = 0; i < m_numstublibs; i++)
        {
            m_tools.put("libaot"+i, m_opts.airIosSdkRoot + LIB_DIR + "/libAOTCompiler" + String.format("%02d",i) + "." + m_opts.target + ".bc.a");
        }
         
        // AVMPlus and MMgc runtime bitcode libraries
        m_tools.put("libavmplus",   m_opts.airIosSdkRoot + LIB_DIR + "/libavmplus." + m_opts.target + (m_debugSDK ? ".a" : ".bc.a"));
        // With a debug SDK these are plain .a archives linked by ld64; otherwise they are .bc.a
        // bitcode archives linked by linkBitcodeFiles.
        m_tools.put("libmmgc",      m_opts.airIosSdkRoot + LIB_DIR + "/libMMgc." + m_opts.target + (m_debugSDK ? ".a" : ".bc.a"));
        
        // GPL Components that we need to double check they exist.
        checkAndReportMissingGPLComponent(m_tools.get("as"));
        // Checked here so that a missing assembler or libgcc fails at construction, before any
        // compilation starts.
        checkAndReportMissingGPLComponent(m_opts.airIosSdkRoot + LIB_DIR + "/gcc/libgcc.a");
        
        // The runtime and debugger libraries exist only for air. linkMachO picks the debugger or
        // no-debugger pair according to m_opts.debugger.
        if (m_targetRuntime.equals("air")) {
            // Required only under AIR Runtime 
            m_tools.put("libruntimeaot",m_opts.airIosSdkRoot + LIB_DIR + "/libRuntimeAOT." + m_opts.target + ".a");

            // AVM2.ext debugger functionality
            m_tools.put("libdebugger1",     m_opts.airIosSdkRoot + LIB_DIR + "/libDebugger1." + m_opts.target + ".a");
            m_tools.put("libnodebugger1",   m_opts.airIosSdkRoot + LIB_DIR + "/libNoDebugger1." + m_opts.target + ".a");
            m_tools.put("libdebugger2",     m_opts.airIosSdkRoot + LIB_DIR + "/libDebugger2." + m_opts.target + ".a");
            m_tools.put("libnodebugger2",   m_opts.airIosSdkRoot + LIB_DIR + "/libNoDebugger2." + m_opts.target + ".a");
        }
        // Shell runs use this ABC where air runs use avmglue.
        if (m_targetRuntime.equals("shell")) {
            // Required only under Shell Runtime
            m_tools.put("toplevel",         m_opts.airIosSdkRoot + LIB_DIR + "/shell_toplevel.abc");
        }
        // AVM2 interpreter
        if (m_opts.interpreter) {
            // Interpreter builds skip code generation; linkMachO links the interpreter runtime by
            // its -l name from the SDK lib folder.
            m_tools.put("interpreter", m_opts.airIosSdkRoot + LIB_DIR + "/libRuntimeInterpreter." + m_opts.target + ".a");
        }
    }
    
    /**
     * Launches the specified program passing it the specified arguments.
     * If the process fails it will throw a ProcessError with the specified
     * name, message and program exit code.
     */
    public void launchProcess(List<String> argv, String name, String msg,
            boolean displayProcessErrors)
            throws ProcessError, IOException {
        // Quotes arguments by default. It returns only when the tool exits with 0; any other exit
        // code throws ProcessError.
        int retcode = launchProcess(argv, displayProcessErrors, true);
        if (retcode != 0) {
            throw new ProcessError(name, msg, retcode);
        }
    }
    
    /**
     * Variant that lets the caller turn off quoting, for arguments already quoted with
     * Utils.quote.
     */
    public void launchProcess(List<String> argv, String name, String msg,
            boolean displayProcessErrors, boolean quoteArgs)
            throws ProcessError, IOException {
        int retcode = launchProcess(argv, displayProcessErrors, quoteArgs);
        if (retcode != 0) {
            throw new ProcessError(name, msg, retcode);
        }
    }

    /**
     * Helper routine to execute a process with the specified arguments.
     * 
     */
    private int launchProcess(List<String> argv, boolean displayProcessErrors, boolean quoteArgs)
            throws IOException {

        // Dump contents of argv to terminal, with separating spaces.
        // We do this even if dryRun is on.
        if (m_verbose) {
            // In verbose mode the command line is echoed first, even in a dry run.
            for (String arg : argv) {
                System.out.print(arg + " ");
            }
            System.out.println("");
        }
        
        // A dry run starts nothing and reports success, so later steps find no tool output on
        // disk.
        if (m_opts.dryRun) {
            return 0;
        }
        
        int retCode = 1;
        try {
            // The tool runs with the temp folder as its working directory, so bare file names in
            // argv resolve there.
            Process rProcess 
                = Utils.execSafely(m_tempFolder, argv, quoteArgs, null);
            // Both streams are read on their own threads so the child cannot block on a full pipe.
            // stderr is echoed to System.out when verbose or displayProcessErrors is set.
            com.adobe.ucf.Utils.OutputEater consumeInput = new com.adobe.ucf.Utils.OutputEater(rProcess.getInputStream());
            com.adobe.ucf.Utils.OutputEater consumeErr   = new com.adobe.ucf.Utils.OutputEater(rProcess.getErrorStream(),
                                                                        m_verbose || displayProcessErrors ? System.out : null);
            consumeInput.start();
            consumeErr.start();
            retCode = rProcess.waitFor();
            // Joining the readers after waitFor makes sure all output has been consumed before the
            // exit code is returned.
            consumeInput.join();
            consumeErr.join();
            
        } catch (InterruptedException e) {
            retCode = 0;
        }
        
        return retCode;
    }
    
    /**
     * Returns an empty, freshly created file in the temp folder, deleting any existing file of
     * that name first. compileBitcode checks the .o length, so a tool that writes nothing leaves
     * the file empty and it is not linked.
     */
    public File getNewTempFile(String path) throws IOException
    {
        File rFile = new File(m_tempFolder, path);
        if (rFile.exists()) {
            rFile.delete();
        }
        rFile.createNewFile();
        return rFile;
    }
    
    protected void dumpBitcode(String name) throws IOException
    {
        dumpBitcode(name,m_module);
    }
    
    /**
     * Debug snapshot: only above verbosity 3 is the module verified and written out under the
     * given name.
     */
    protected void dumpBitcode(String name, Module m) throws IOException
    {
        if (m_opts.verbosity > 3) {
            System.out.println("# Verifying bitcode...");
            LLVM.verifyModule(m);
            writeBitcode(name,m);
        }
    }
    
    /**
     * Writes the module to a fresh temp file and returns that file; the path is logged when
     * verbosity is above 0.
     */
    protected File writeBitcode(String name, Module m) throws IOException
    {
        File generatedBitcode = getNewTempFile(name);
        if (m_opts.verbosity > 0) {
            System.out.println("# Writing bitcode: " + generatedBitcode.getCanonicalPath());
        }
        LLVM.WriteModuleToFile(generatedBitcode.getCanonicalPath(), m, WRITE_MODULE_BUFFER_SIZE);
        return generatedBitcode;
    }
    
    /**
     * Parses a bitcode file into the given context and throws IOException when parsing yields no
     * module. The caller owns the returned module and must delete it before its context.
     */
    protected static Module readBitcode(File f, LLVMContext ctx) throws IOException {
        MemoryBuffer buff = null;
        Module m = null;
        try {
            buff = MemoryBuffer.getFile(new JNIStringRef(f.getCanonicalPath()));
            assert(buff != null);
            m = LLVM.ParseBitcodeFile(buff, ctx);
            buff.delete();
        } finally {
            if (buff != null) {
                buff.delete();
            }
        }
        if (m == null)
        {
            throw new IOException("unable to read bitcode " + f.getCanonicalPath());
        }
        return m;
    }
    
    /**
     * Renames each ABC into ABCFiles and throws as soon as a rename fails.
     */
    protected void moveAbcsToSubDir() throws IOException {
        for (File f : m_abcFiles) {
            if (!f.renameTo(new File(m_abcDir,f.getName()))) {
                throw new IOException("Couldn't move " + f.getName());
            }
        }
    }
    
    /**
     * Runs only when exported symbols are present. It builds a module that maps each symbol to its
     * function pointer under MAP_FUNC_POINTER, compiles it in-process to extensionglue.o and
     * queues that file for linking. The moduleCount of -1 only labels the timing log.
     */
    protected void generateExtensionsGlue() throws IOException, ProcessError {
        
        Module module = null;
        if (m_opts.exportedSymbols != null) {
            if (m_verbose)
                System.out.println("# Generating extensions glue...");
            module = LLVMEmitter.generateSymbolToFunctionPtrMap(MAP_FUNC_POINTER, "arm".equals(m_targetArch), m_opts.exportedSymbols);
            if (module == null) {
                throw new IOException("Failed to generate extensions glue");
            }

            File asmFile = getNewTempFile("extensionglue.asm");
            File macOFile = getNewTempFile("extensionglue.o");
            compileModule(module, asmFile, macOFile, -1);
            m_macOFiles.add(macOFile);
        }
        
    }
    
    /**
     * Runs SWFSplitter in a child JVM, passing the options file, the output path for the stripped
     * SWF and the ABC folder. Shell runs already have their ABCs and return at once.
     */
    protected void convertRootSwfToAbc() throws InvalidInputException, IOException, ProcessError
    {
        if (m_targetRuntime.equals("shell")) return;
        
        m_strippedRootSWFFile = getNewTempFile(m_baseName + "-stripped.swf");
       
        // Serialize opts to a temp file for the child process.
        File serFile = getNewTempFile("SWFSplitter_opts.ser");
        
        ArrayList<String> args = createArgs( "com.adobe.air.ipa.SWFSplitter",
                                             writeObject(m_opts, serFile),
                                             m_strippedRootSWFFile.toString(),
                                             m_abcDir.getPath());
        // 256 MB initial and 1024 MB max heap, the max doubled on a 64-bit JVM, and no stack size.
        invokeADT(256, 1024, MAX_HEAP_MULTIPLIER, null, args.toArray(new String[0]));
        
        // Only the child reads the options file, so it is removed after a successful run; when the
        // child fails, invokeADT throws first and the file stays.
        serFile.delete();
    }
    
    /**
     * Convert ABC to LLVM Bitcode in a child ADT process
     */
    protected void convertAbcToLlvmBitcode() throws IOException, ProcessError
    {
        // The ABCs must be in ABCFiles before the child starts, since the child receives only the
        // options and that folder.
        moveAbcsToSubDir();
        
        // Serialize opts to a temp file for the child process.
        File serFile = getNewTempFile("BitcodeGenerator_opts.ser");
        
        ArrayList<String> args = createArgs( "com.adobe.air.ipa.BitcodeGenerator",
                                             writeObject(m_opts, serFile),
                                             m_abcDir.getPath());
        // Same heap as the SWF step, plus the configured stack size, which becomes -Xss when not
        // null.
        invokeADT(256, 1024, MAX_HEAP_MULTIPLIER, m_opts.stackSize, args.toArray(new String[0]));
        
        serFile.delete();
    }
    
    /**
     * Impl of {@link #convertAbcToLlvmBitcode}.
     */
    protected void convertAbcToLlvmBitcodeImpl() throws IOException, ProcessError
    {
        // In-process work of the bitcode step. It configures the emitter from the options and
        // generates one module from the builtin ABC, the glue or toplevel ABC, and the application
        // and extension ABCs. It writes the result to '<baseName>.bc', which
        // linkAndOptimizeBitcodeImpl reads when it holds no module.
        LogTiming("convertAbcToLlvmBitcodeImpl_Start");
        
        // Requests a collection before the memory-heavy emitter run.
        System.gc();
        
        LLVMEmitter.loadJNI();
        
        if (m_verbose) {
            System.out.println("# Generating bitcode...");
        }
        
        LLVMEmitterOptions opts = new LLVMEmitterOptions();
        // The ARM calling convention is used only for the arm arch.
        opts.useARMCallingConvention = m_targetArch.equals("arm");
        opts.debugger = m_opts.debugger;
        opts.runtimeDebugging = m_opts.debugRuntime;
        opts.debugBuiltins = m_opts.debugBuiltins;
        opts.samplerEnabled = m_opts.samplerEnabled;
        opts.optLevel = m_opts.optLevel;
        // Lazy evaluation only with the captive SDK
        opts.disableLazyEval = !m_useCaptiveSdk; 
        opts.apiVersion = m_apiVersion; 
        opts.runtimeBitcode = new File(m_tools.get("aotcompiler"));
        
        // Logging controlled based on user settings
        opts.logPerf = m_opts.logPerf;
        
        // The VM builtins must be first in the abc request list
        opts.builtInABCs.add(m_tools.get("builtin"));
        // Under AIR runtime, include AVM Glue ABC
        // Under Shell runtime, always include a proprietary toplevel ABC
        opts.builtInABCs.add(m_targetRuntime.equals("shell") ? m_tools.get("toplevel") : m_tools.get("avmglue"));
        
        // Sizes are summed only when perf logging is on, the only case in which the total is
        // printed.
        long abcFileSize = 0;
        for (File abcFile : m_abcFiles) {
            opts.appABCs.add(abcFile.getPath());
            if (m_opts.logPerf) {
                abcFileSize = abcFileSize + abcFile.length();
            }
        }

        LogPerfMsg("numABCFiles " + m_abcFiles.size());
        LogPerfMsg("ABCFileSize " + abcFileSize);
        
        // Extensions
        if (m_opts.extensionAbcs != null) {
            for (File extAbc : m_opts.extensionAbcs) {
                opts.appABCs.add(extAbc.getAbsolutePath());
            }
        }
        
        m_module = LLVMEmitter.generateBitcode(opts,false);
        // The module's context is kept so that later steps in this same process can reuse it.
        m_ctx = m_module.getContext();
        
        // Above verbosity 2, records the use count of each function whose name contains 'abcOP_'
        // and writes 'name | count' lines to '<baseName>.stats.txt'. A write failure only prints a
        // message.
        if (m_opts.verbosity > 2) {
            
            System.out.println("# Generating stub stats...");
            
            HashMap<String, Integer> stats = new HashMap<String, Integer>();
            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            int size = (int)funcs.size();
            for (int i=0; i < size; i++) {
                Function fn = funcs.get(i); 
                String fname = fn.getName().data();
                if (fname.indexOf("abcOP_")>=0) {
                    stats.put(fname,(int)fn.getNumUses());
                }
            }
            // Native vector wrappers are freed explicitly once iteration ends.
            funcs.delete();
            try {
                File file = getNewTempFile(m_baseName + ".stats.txt");
                BufferedWriter writer = new BufferedWriter(new FileWriter(file));
                for (String k : stats.keySet()) {
                    writer.write(k + " | " + stats.get(k)+"\n");
                }
                writer.flush();
                writer.close();
            }
            catch (IOException e) {
                System.out.println("# Generating stub stats... FAILED");
            }
        }
        
        writeBitcode(m_baseName + ".bc", m_module);
    }
    
    protected void linkAndOptimizeBitcode(boolean outOfProcess) throws IOException, ProcessError
    {
        // Runs BitcodeOptimizer in a 32 MB child JVM, where a multiplier of 1.0 leaves the heap
        // unscaled, or does the work in-process.
        if(outOfProcess)
        {
            // Serialize opts to a temp file for the child process.
            File serFile = getNewTempFile("BitcodeOptimizer_opts.ser");
            
            ArrayList<String> args = createArgs( "com.adobe.air.ipa.BitcodeOptimizer",
                                                 writeObject(m_opts, serFile));
            
           
            invokeADT(32, 32, 1.0, null, args.toArray(new String[0]));
            
            serFile.delete();
        }
        else
        {
            linkAndOptimizeBitcodeImpl();
        }
    }
    
    protected void linkAndOptimizeBitcodeImpl() throws IOException
    {
        // Loads '<baseName>.bc' when no module is in memory, as in a fresh child. It then links
        // the stub libraries, optimizes, prepares for splitting unless the split limit is
        // negative, and writes '<baseName>-all.bc' for the split and compile steps.
        LogTiming("linkAndOptimizeBitcodeImpl_Start");
        
        LLVMEmitter.loadJNI();
        
        if (m_ctx == null) {
            m_ctx = new LLVMContext();
        }
        if (m_module == null) {
            m_module = readBitcode(new File(m_tempFolder, m_baseName + ".bc"), m_ctx);
            LogTiming("readbitcode");
        }
        
        linkBitcodeFiles();
        LogTiming("linkBitcodeFiles");
        
        optimizeBitcode();
        LogTiming("optimizeBitcode");

        // Skipped for a negative limit, matching splitBitcode; in that case no _size.txt is
        // written.
        if(m_opts.moduleSplitLimit >= 0)
        {
            prepareBitcodeForSplitting();
            LogTiming("prepareBitcodeForSplitting");
        }
        
        writeBitcode(m_baseName + "-all.bc", m_module);
        LogTiming("writeBitcodeAllBitcode");
    }
    
    private void linkBitcodeFiles() throws IOException
    {   
        // Links the stub archives into m_module, plus the avmplus and MMgc bitcode when there is
        // no debug SDK. The linker takes the module, and releaseModule returns the linked result,
        // which is why the field is reassigned.
        if (m_verbose) {
            System.out.println("# Linking bitcode libraries...");
        }
        
        Linker lnk = new Linker(new JNIStringRef("jni-llvm-ld"), m_module, m_verbose ? 1 : 0);
        for (int i = 0; i < m_numstublibs; i++)
        {
            lnk.LinkInArchive(m_tools.get("libaot"+i));
        }
        // With a debug SDK these libraries are native and are linked later by ld64 instead.
        if (!m_debugSDK) {
            lnk.LinkInFile(m_tools.get("libavmplus"));
            lnk.LinkInFile(m_tools.get("libmmgc"));
        }

        m_module = lnk.releaseModule();
        lnk.delete();
        
        // Marking this function as only reading memory lets the optimizer treat its calls as free
        // of writes, for example to merge repeated calls. When the function is absent the build
        // continues without the change.
        Function f = m_module.getFunction(new JNIStringRef("_ZNK7avmplus10PoolObject9getStringEi")); // PoolObject->getString();
        if (f == null) {
            // not an error, continue without it
            if (m_verbose) {
                System.out.println("Failed to find PoolObject->getString()...");
            }
        } else {
            f.setOnlyReadsMemory(true);
        }
        
        dumpBitcode(m_baseName + "-linked.bc");
    }
    
    private void optimizeBitcode() throws IOException
    {
        // Runs internalization against the API list, then global and aggressive dead-code removal.
        // Above level 0 it also runs the standard function and module passes, and invoke lowering
        // comes last. Everything runs over m_module.
        System.gc();
        
        PassManager pm = new PassManager();
        TargetData td = new TargetData(m_module);
        pm.add(td);
        
        // Symbols not listed in the bitcode.api file become internal, so the dead-code passes that
        // follow can drop whatever the listed symbols don't reach.
        Pass p = LLVM.createInternalizePass(m_tools.get("bitcode.api"));
        pm.add(p);
        p = LLVM.createGlobalDCEPass();
        pm.add(p);
        p = LLVM.createAggressiveDCEPass();
        pm.add(p);
        
        if (m_opts.optLevel > 0)
        {   
            if (m_verbose) {
                System.out.println("# Optimizing functions...");
            }

            // Function passes run on each function in turn, before the module pass manager runs.
            FunctionPassManager fpm = FunctionPassManager.create(m_module);
            fpm.add(new TargetData(td));
            LLVM.createStandardFunctionPasses(fpm, m_opts.optLevel);
            
            // inlining threshold depends on the optimization level
            p = LLVM.createFunctionInliningPass(m_opts.optLevel > 2 ? 250 : 200);
            boolean internalize = true;
            LLVM.createStandardModulePasses(pm, m_opts.optLevel, 
                                            false, 
                                            internalize, 
                                            m_opts.optLevel > 1,
                                            true,
                                            true,
                                            p);
            
            fpm.doInitialization();
            
            Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
            int size = (int)funcs.size();
            for (int i=0; i < size; i++) {
                // The size >= 10 guard keeps size / 10 above zero. With 50 functions, progress
                // prints at 0, 5, 10 and so on up to 45.
                if (m_verbose && size >= 10 && (i % (size / 10)) == 0) {
                    System.out.println("# -- function "+i+"/"+size+"...");
                }
                fpm.run(funcs.get(i));
            }
            fpm.doFinalization();
            fpm.delete();
        }
        // Added after the standard passes, so invoke lowering runs last when pm runs.
        p = LLVM.createLowerInvokePass(null, true);
        pm.add(p);
        
        if (m_verbose) {
            System.out.println("# Optimizing module...");
        }
        
        pm.run(m_module);
        pm.delete();
        
        System.gc();
        
        dumpBitcode(m_baseName + "-opt.bc");
    }
    
    /**
     * Makes every function and global addressable from other modules, so each split can be
     * compiled on its own and still link. Unnamed values are named 'ug_N' or 'uf_N' from one
     * shared counter. Internal or private globals and internal functions become external.
     * '_Unwind_SjLj' bodies, and some avmplus helper bodies under a debug SDK, are dropped to
     * declarations, and the function count is saved for splitBitcode.
     */
    private void prepareBitcodeForSplitting() throws IOException
    {
        // find globals with no names or static linkage
        GlobalVariable_vector globals = LLVM.toVector(m_module.getGlobalList());
        int unnamedCount = 0;
        JNIStringRef name;
        Twine tn;
        for (int i=0; i<globals.size(); i++)
        {
            GlobalVariable gv = globals.get(i);
            if (!gv.hasName())
            {
                // The counter continues into the function loop, so global and function names never
                // reuse a number.
                name = new JNIStringRef("ug_"+(unnamedCount++));
                tn = new Twine(name);
                gv.setName(tn);
                
                tn.delete();
                name.delete();
            }
            if (gv.hasInternalLinkage() || gv.hasPrivateLinkage())
            {
                gv.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage); 
            }
        }
        globals.delete();
        
        // find functions with no names or static linkage
        Function_vector funcs = LLVM.toVector(m_module.getFunctionList());
        int size = (int)funcs.size();
        for (int i=0; i < size; i++)
        {
            Function f = funcs.get(i);
            String fName = f.getName().data();
            if (fName.startsWith("_Unwind_SjLj"))
            {
                // drop the SjLj body
                f.deleteBody();
            }
            else if (m_debugSDK && (fName.startsWith("_ZNK7avmplus8ListImpl") || fName.startsWith("_ZNK7avmplus18MultinameHashtableI")))
            {   
                // debug SDK: drop these bodies, e.g. ListImpl::lengthMatches()
                f.deleteBody();
            } else {
                if (!f.hasName())
                {
                    name = new JNIStringRef("uf_"+(unnamedCount++));
                    tn = new Twine(name);
                    f.setName(tn);
                    
                    tn.delete();
                    name.delete();
                }
                if (f.hasInternalLinkage())
                {
                    f.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage); 
                }
            }
        }
        funcs.delete();
        // Recorded in a file because splitBitcode may run in a different process from this one.
        writeSizeToFile(size);
    }
    
    private void writeSizeToFile(int numFuncs) throws IOException{
        FileWriter out = new FileWriter(new File(m_tempFolder, m_baseName + "_size.txt"));
        out.write(Integer.toString(numFuncs));
        out.close();
    }
    
    private int readSizeFromFile() throws IOException {
        
        // Reads the count written by writeSizeToFile. Non-numeric text makes parseInt throw, and a
        // non-positive value throws IOException.
        BufferedReader in =  new BufferedReader(new FileReader(new File(m_tempFolder, m_baseName + "_size.txt")));
        String sizeStr = in.readLine();
        in.close();
        int size = Integer.parseInt(sizeStr);
        if(size <= 0)
        {
            throw new IOException ("unable to read size, numFuncs");
        }
            
        return size;
    }
    
    /**
     * Split up bitcode into n modules.
     * If requestCompileAfterSplit is true, each module is compiled right after it is split.
     */
    protected boolean splitBitcode(boolean outOfProcess, boolean requestCompileAfterSplit) throws IOException,ProcessError, InterruptedException
    {    
        // a negative module split limit means no splitting
        if(m_opts.moduleSplitLimit < 0)
        {
            return false;
        }

        // Returns true only when each module was compiled right after being written, which tells
        // the caller to skip compileAllBitcode.
        LogTiming("splitBitcode_Start");
        
        m_numFuncs = readSizeFromFile();
        
        // Example: with 30000 functions and 8 CPUs the pool is 9, and ceil(30000/9) = 3334 is
        // raised to the minimum of 4000. The pool then shrinks to ceil(30000/4000) = 8 so no
        // thread is idle, and the modules cover [0,4000), [4000,8000) and so on up to
        // [28000,32000).
        int poolSize = computePoolSize();
        m_moduleSplitLimit = computeModuleSplitLimit(m_numFuncs, poolSize);
        poolSize = Math.min(poolSize, (int) Math.ceil(((double)m_numFuncs) / m_moduleSplitLimit));

        LogPerfMsg("nFuncs " + m_numFuncs);
        LogPerfMsg("SplitSize " + m_moduleSplitLimit);

        ExecutorService pool = null;
        if(requestCompileAfterSplit)
        {
            pool = Executors.newFixedThreadPool(poolSize);
        }
            
        int moduleCount = 0;
        // The last range may end past the function count; trimModule clamps it or simply stops at
        // the end.
        for (int i = 0; i < m_numFuncs; i+=m_moduleSplitLimit) {

            trimBitcode(moduleCount, i, i + m_moduleSplitLimit, outOfProcess);
            if(requestCompileAfterSplit)
            {
                // Module N is queued for compilation as soon as its file exists, overlapping with
                // the trimming of the next module.
                executeCompileTask(moduleCount, pool, outOfProcess);
            }
            moduleCount++;
        }
         
        // Frees the in-memory module and context, which exist only when earlier steps ran in this
        // process. The split and compile steps read from files instead.
        if( m_module != null )
        {
            m_module.dropAllReferences();
            m_module.delete();
            m_module = null;
        }
        if( m_ctx != null )
        {
            m_ctx.delete();
            m_ctx = null;
        }

        // Waits, with no practical time limit, for every queued compile task, so m_macOFiles is
        // complete before linking.
        if (pool != null){
            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
        
        if(m_verbose)
        {
            System.out.println("# splitBitcode done ");  
        }
        
        return requestCompileAfterSplit;
    }
    
    /* 
     * Computes pool size for a threaded execution: number of processors + 1,
     * capped at MAX_POOL_SIZE.
     */
    private int computePoolSize()
    {
        // A positive poolSize option is used as given. Otherwise 4 CPUs give 5 threads, and 16
        // CPUs give 17, capped to 12.
        if(m_opts.poolSize > 0)
        {
            return m_opts.poolSize;
        }
        
        int nCPU = Runtime.getRuntime().availableProcessors();
        int poolSize = nCPU + 1;
        
        if(poolSize > MAX_POOL_SIZE)
        {
            poolSize =  MAX_POOL_SIZE;
        }
        
        return poolSize;
    }
    
    /* 
     *  Max number of functions in every sub module: the functions spread over the pool,
     *  kept within MODULE_SPLIT_LIMIT_MIN <= SplitSize <= MODULE_SPLIT_LIMIT_MAX.
     */
    private int computeModuleSplitLimit(int nFuncs, int poolSize)
    {
        // A positive explicit limit is returned unclamped, and zero means automatic. For example,
        // 100000 functions on a pool of 5 give 20000, cut to 10000; 6000 functions on 5 give 1200,
        // raised to 4000.
        if(m_opts.moduleSplitLimit > 0)
        {
            return m_opts.moduleSplitLimit;
        }
        
        int moduleSplitLimit = (int)Math.ceil(((double)nFuncs) / poolSize);

        if(moduleSplitLimit > MODULE_SPLIT_LIMIT_MAX)
        {
            moduleSplitLimit = MODULE_SPLIT_LIMIT_MAX; 
        } else if(moduleSplitLimit < MODULE_SPLIT_LIMIT_MIN) 
        {
            moduleSplitLimit = MODULE_SPLIT_LIMIT_MIN;
        }
        
        return moduleSplitLimit;
    }
    
    private void trimBitcode(int moduleCount,  int startPos, int endPos, boolean outOfProcess) throws IOException,ProcessError
    {   
        // Cuts one range out either in a BitcodeTrimmer child JVM with a 32 MB heap or in-process.
        // One options file name serves every module because trimming handles one module at a time.
        if(outOfProcess){
            // Serialize opts to a temp file for the child process.
            File serFile = getNewTempFile("TrimBitCode_opts.ser");
            
            ArrayList<String> args = createArgs("com.adobe.air.ipa.BitcodeTrimmer",
                                                writeObject(m_opts, serFile),
                                                Integer.toString(moduleCount),
                                                Integer.toString(startPos),
                                                Integer.toString(endPos)); 
            
            invokeADT(32, 32, 1.0, null, args.toArray(new String[0]));
            
            serFile.delete();
        } else {
          trimBitcodeImpl(moduleCount, startPos, endPos); 
        }
        
    }

    protected void trimBitcodeImpl(int moduleCount,  int startPos, int endPos) throws IOException
    {
        
        // Loads a fresh copy of '<baseName>-all.bc' in its own context for each module and trims
        // it to one range. It writes the result as '<baseName>-split-N.bc' and then frees the
        // module before its context.
        LogTiming("trimBitcodeImpl_Start-" + moduleCount);
        
        LLVMEmitter.loadJNI();
        
        LLVMContext ctx = new LLVMContext();
        Module m        = readBitcode(new File(m_tempFolder, m_baseName + "-all.bc"), ctx);
        
        LogTiming("readAllBitcode-" + moduleCount);
        
        trimModule(m, moduleCount, startPos, endPos);
        
        LogTiming("trimModule-" + moduleCount);
        
        writeBitcode(m_baseName + "-split-" + moduleCount + ".bc", m);
        
        LogTiming("writeBitcode-" + moduleCount);
        
        m.dropAllReferences();
        m.delete();
        ctx.delete();
    }

    private Module trimModule(Module m, int moduleCount, int startPos, int endPos) throws IOException
    {
        // Module 0 keeps every function but deletes the bodies outside [startPos, endPos), leaving
        // those functions as declarations alongside all the globals. Every later module instead
        // extracts just the functions in its range through extractGlobals.
        Function_vector funcs = LLVM.toVector(m.getFunctionList());
        int size              = (int)funcs.size();
        
        if(moduleCount == 0)
        {
            // delete the bodies of all functions outside [startPos, endPos)
            for (int i=0; i < startPos; i++) {
                Function f = funcs.get(i);
                f.deleteBody();
            }
            // No clamp is needed here: when endPos exceeds size this loop does not run.
            for (int i=endPos; i < size; i++) {
                Function f    = funcs.get(i);
                f.deleteBody();
            }
            
        } else {
            int nFuncs                      = 0;
            GlobalValue_vector gvs          = new GlobalValue_vector();
            
            // Clamped so the last range stops at the function count, e.g. [28000,32000) with 30000
            // functions becomes [28000,30000).
            endPos = Math.min(endPos, size);
            
            for (int j=startPos; j < endPos; j++) {
                Function f  = funcs.get(j);
                
                gvs.add(f);
                
                nFuncs++;
            }
            
            if(nFuncs > 0)
            {
                extractGlobals(m, "-split-"+moduleCount, gvs);
            }
            gvs.delete();
        }
        funcs.delete();
        return m;
    }
    
    private void extractGlobals(Module m, String name, GlobalValue_vector gvs) throws IOException
    {
        // Extracts the given values, then removes dead globals, dead types and unused prototypes,
        // and finally adjusts linkage so this module links against the others.
        System.gc();
        
        if (m_verbose) {
            System.out.println("# extracting "+gvs.size()+" globals");
        }
        
        PassManager pm = new PassManager();
        
        TargetData td = new TargetData(m);
        pm.add(td);
        
        // extract the given globals
        Pass p = LLVM.createGVExtractionPass(gvs, false, false);
        pm.add(p);
        p = LLVM.createGlobalDCEPass();
        pm.add(p);
        // remove dead types and unused prototypes
        p = LLVM.createDeadTypeEliminationPass();
        pm.add(p);
        p = LLVM.createStripDeadPrototypesPass();
        pm.add(p);
        pm.run(m);
        pm.delete();
        
        // Removes the global named 'llvm.used1' when it is still present after the passes.
        GlobalVariable gv = m.getGlobalVariable(new JNIStringRef("llvm.used1"));
        if (gv != null) {
            gv.eraseFromParent();
        }
        
        // Extracted functions that are still internal become external, so other modules can call
        // them.
        for (int i = 0; i < gvs.size(); i++) 
        {
            GlobalValue gval = gvs.get(i);
            if (gval.hasInternalLinkage())
            {
                gval.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
            }
        }
        
        // change linkage of internal globals to external
        GlobalVariable_vector globals = LLVM.toVector(m.getGlobalList());
        // Clearing the initializer turns each such global into an external declaration, so this
        // module refers to the symbol instead of defining its own copy.
        for (int i=0; i<globals.size(); i++)
        {
            GlobalVariable global = globals.get(i);
            if (global.hasInternalLinkage()) {
                global.setLinkage(GlobalValue.LinkageTypes.ExternalLinkage);
                global.setInitializer(null);
            }
        }
        globals.delete();
        
        dumpBitcode(m_baseName + name + ".bc", m);
    }
    
    /** 
     * Compile all bitcode, either as a single module (module split limit negative)
     * or as the previously split sub modules.
     */
    protected void compileAllBitcode(boolean outOfProcess) throws IOException, ProcessError, InterruptedException {

        // A negative limit means nothing was split. '<baseName>-all.bc' is compiled as module 0,
        // using m_module when this process still holds one and reading the file otherwise.
        if(m_opts.moduleSplitLimit < 0)
        {
            File bitcode = new File(m_tempFolder, m_baseName + "-all.bc");
            compileBitcode(m_module, bitcode.toString(), 0, outOfProcess);
        } 
        else
        {
            // Pool sized as in splitBitcode, using the m_numFuncs and m_moduleSplitLimit values
            // set there.
            int poolSize = computePoolSize();
            poolSize = Math.min(poolSize, (int) Math.ceil(((double)m_numFuncs) / m_moduleSplitLimit));
            ExecutorService pool = Executors.newFixedThreadPool(poolSize);

            int moduleCount = 0;
            // Queues modules 0, 1, 2 and so on until a split file is missing, so the files must be
            // numbered without gaps.
            while (executeCompileTask(moduleCount, pool, outOfProcess)) 
            {
                moduleCount++;
            }
            pool.shutdown();
            pool.awaitTermination(Long.MAX_VALUE, TimeUnit.SECONDS);
        }
    }
    
    /**
     *  Run compilation for each sub module. 
     */
    private boolean executeCompileTask(int moduleCount, ExecutorService pool, boolean outOfProcess){
        // Returns false when '<baseName>-split-N.bc' does not exist, which ends the loop in
        // compileAllBitcode.
        boolean retval = false;
        File bitcode = new File(m_tempFolder, m_baseName + "-split-"+moduleCount + ".bc");
        if(bitcode.exists())
        {
            pool.execute(new CompileTask(bitcode.toString(), moduleCount, outOfProcess));
            retval = true;
        }
        return retval;
    }

    /**
     * Pool job that compiles one split module. Errors are printed only when verbose and are not
     * rethrown. An exception skips the step in compileBitcode that adds the .o, so that module is
     * left out of the link.
     */
    class CompileTask implements Runnable {

        private int m_moduleCount;
        private String m_bitcode;
        private boolean m_outOfProcess;
        
        public CompileTask(String bitcode, int moduleCount, boolean outOfProcess) {
            m_moduleCount = moduleCount;
            m_bitcode     = bitcode;
            m_outOfProcess = outOfProcess;
        }

        public void run() {
            try {
                compileBitcode(null, m_bitcode, m_moduleCount, m_outOfProcess);
            } catch (IOException e) {
                if(m_verbose)
                {
                    e.printStackTrace();
                }
            } catch (ProcessError e) {
                if(m_verbose)
                {
                    e.printStackTrace();
                }
            } 
        }
    }
    
    protected void compileBitcode(Module m, String bitcode, int moduleCount, boolean outOfProcess) throws IOException,ProcessError
    {   
        // Compiles one bitcode file to '<baseName>-N.asm' and '<baseName>-N.o', either in an
        // ASMGenerator child JVM or in-process. File names carry the module number, so parallel
        // tasks never share a file, and that includes the per-module options file.
        assert bitcode != null;
        File asmFile  = getNewTempFile(m_baseName + "-" + moduleCount + ".asm");
        File macOFile = getNewTempFile(m_baseName + "-" + moduleCount + ".o");
        
        if(outOfProcess)
        {
            // Serialize opts to a temp file for the child process.
            File serFile = getNewTempFile("ASMGenerator_" + moduleCount + "_opts.ser");
            
            // The order of parameters matters, don't rearrange them
            String[] args ={"com.adobe.air.ipa.ASMGenerator",
                            writeObject(m_opts, serFile),
                            bitcode,
                            Integer.toString(moduleCount),
                            asmFile.getPath(),
                            macOFile.getPath()
                           };
            invokeADT(32, 32, 1.0, null, args);
            
            serFile.delete();
        }
        else
        {
            compileBitcodeImpl(m, new File(bitcode), moduleCount, asmFile, macOFile);
        }
        
        // Tasks finish on pool threads, so additions to the shared list are serialized. An empty
        // .o is not linked.
        synchronized(this) {
            if (macOFile.length() > 0) {
                m_macOFiles.add(macOFile);
            }
        }
    }
    
    protected void compileBitcodeImpl(Module module, File bitcode, int moduleCount, File asmFile, File macOFile) throws IOException,ProcessError
    {   
        // Uses the given module or, when it is null, reads the bitcode into a new context. Only a
        // module created here is freed afterwards, before its context.
        assert (module != null || bitcode != null);
        
        LogTiming("compileBitcodeImpl_Start-" + moduleCount);
        
        LLVMEmitter.loadJNI();
        
        boolean moduleCreated = false;
        Module m = module;
        if (m == null) {
            LLVMContext ctx = new LLVMContext();
            if (m_verbose) {
                System.out.println("# Reading bitcode..." + bitcode.getCanonicalPath());
            }
            m = readBitcode(bitcode, ctx);    
            LogTiming("readBitcode-" + moduleCount);
            moduleCreated = true;
        }
        
        compileModule(m, asmFile, macOFile, moduleCount);
        
        if (moduleCreated) {
            LLVMContext ctx = m.getContext();
            m.dropAllReferences();
            m.delete();
            ctx.delete();
        }
    }
       
    
    private void compileModule(Module module, File asmFile, File macOFile, int moduleCount) throws IOException, ProcessError
    {
        // Generates assembly for every function with a target machine for the module's triple,
        // then runs the bundled assembler to produce the object file. The LLVM settings made here
        // apply to the whole process: frame pointers are always kept, SSC optimization follows
        // enableSSC, and fast instruction selection is switched on at level 0.
        PriorityQueue<Timing> compileTimes = new PriorityQueue<Timing>();
        if (m_verbose) {
            System.out.println("# Generating asm... " + asmFile.toString());
            System.out.println("SSC optimization is " + m_opts.enableSSC);
        }
        
        LLVM.InitializeAllTargets();
        LLVM.InitializeAllAsmPrinters();
        LLVM.setNoFramePointerElim(true);
        LLVM.setDisableSSCOpt(!m_opts.enableSSC);
        
        Target thetarget = TargetRegistry.lookupTarget(module.getTargetTriple());
        // arm targets get the feature string ',+v6,+vfp2'; other targets use the default features.
        TargetMachine themachine = thetarget.createTargetMachine(module.getTargetTriple(),m_targetArch.equals("arm") ? ",+v6,+vfp2" : "");
        
        FunctionPassManager fpm = FunctionPassManager.create(module);
        
        raw_fd_ostream rfdos = raw_fd_ostream.create(asmFile.getCanonicalPath());
        formatted_raw_ostream os = new formatted_raw_ostream(rfdos);
        if (m_opts.optLevel == 0){
            LLVM.setEnableFastISel(true);
        }

        fpm.add(new TargetData(themachine.getTargetData()));
        // The code generation level is None at opt level 0 and Aggressive otherwise.
        themachine.addPassesToEmitFile(fpm, os, TargetMachine.CodeGenFileType.CGFT_AssemblyFile, m_opts.optLevel==0 ? Level.None : Level.Aggressive, true);
        
        long startTime = System.currentTimeMillis();
        fpm.doInitialization();
        Function_vector funcs = LLVM.toVector(module.getFunctionList());
        int size = (int)funcs.size();
        // In verbose mode each function is timed separately for the report below; otherwise
        // functions run without timing.
        for (int i=0; i<size; i++) {
            if (m_verbose) {
                if ((size >= 10) && ((i % (size / 10)) == 0)) {
                    System.out.println("# -- function " + i + "/" + size
                            + "...");
                }
                long fstartTime = System.currentTimeMillis();
                fpm.run(funcs.get(i));
                compileTimes.add(new Timing(System.currentTimeMillis()
                        - fstartTime, funcs.get(i).getName().data()));
            } else {
                fpm.run(funcs.get(i));
            }
        }
        funcs.delete();
        
        fpm.doFinalization();
        fpm.delete();
        themachine.delete();
        os.flush();
        rfdos.flush();rfdos.close();
        os.delete();
        rfdos.delete();
        
        // Reports the total time and the time spent on functions not named 'abcMethod…'. It then
        // lists the ten slowest functions, polled slowest first, with their share of the total;
        // those shares are skipped when the total is 0 ms, avoiding a division by zero.
        if (m_verbose) {
            double llcTime = (System.currentTimeMillis() - startTime);
            System.out.println("# llc took " + (llcTime / 1000) + "s");
            long nonabctime = 0;
            for (Timing t : compileTimes) {
                if (!t.name.startsWith("abcMethod")) {
                    nonabctime += t.timeMS;
                }
            }
            System.out.println("# non-abcMethod functions took " + (nonabctime / 1000.0) + "s");
            if (llcTime > 0) {
                for (int i = 0; i < 10; i++) {
                    Timing t = compileTimes.poll();
                    if (t != null) {
                        System.out.println("# " + (t.timeMS / 1000.0) + "s (" + ((t.timeMS / llcTime) * 100) + "%) for " + t.name);
                    }
                }
            }
        }
        // The bundled assembler then runs in the temp folder, so bare file names suffice. arm
        // assembles as armv7 and the other arches as i686, and a nonzero exit throws ProcessError.
        LogTiming("compileModule-" + moduleCount);
        
        // assemble .asm -> .o
        launchProcess(createArgs( m_tools.get("as"),
                                  "-arch",(m_targetArch.equals("arm")) ? "armv7" : "i686",
                                  "-o", macOFile.getName(), asmFile.getName()),
                      "as",
                      "Assembler failed",
                      false);
        
        LogTiming("assembleAsm-" + moduleCount);
    }
    
    protected void linkMachO() throws IOException, ProcessError
    {
        // Builds the ld64 command and runs it in the temp folder, covering object files, SDK and
        // framework search paths, runtime and system libraries, frameworks and exported symbols.
        // Shell executables are named after the base name in the output folder; others get a
        // unique 'aot…' temp name there.
        if (m_targetRuntime.equals("shell")) {
            m_macExe = new File(m_outputFolder, m_baseName);
        } else {
            m_macExe = File.createTempFile("aot", null, m_outputFolder); // "/aot[0-9]+/"
        }
        
        ArrayList<String> args = createArgs(m_tools.get("ld64"), "-ObjC", "-dead_strip", "-Z");
        appendArgs(args, "-arch", (m_targetArch.equals("arm")) ? "armv7" : "i386");
        
        String frameworkDir = null;
        
        // Captive SDK: links against the stub libraries and frameworks shipped in the SDK, plus
        // the SDK's libgcc.
        if (m_useCaptiveSdk)
        {
            // link against the stub library.
            // -L Add path searchdir to the list of paths that ld will search for libraries.
            appendArgs(args, "-L" + Utils.quote(m_captiveSdkRoot + STUB_DIR));
            
            // -lgcc
            appendArgs(args, "-L" + Utils.quote(m_captiveSdkRoot + LIB_DIR + "/gcc"), "-lgcc");
            frameworkDir = m_captiveSdkRoot + STUB_DIR;
        }
        else
        {
            // Otherwise links against the platform SDK. On Windows its own lib and framework
            // folders are used, and on Mac the host's /usr/lib and system frameworks.
            appendArgs(args, "-syslibroot", Utils.quote(m_platformSdkRoot));
            String osName = System.getProperty("os.name");
            if (osName.contains("Windows")) {
                appendArgs(args, "-L" + Utils.quote(m_platformSdkRoot +"/usr/lib"));
                frameworkDir = m_platformSdkRoot+DEFAULT_FRAMEWORK_DIR;
            } else {
                // Use the system installed libraries and frameworks
                appendArgs(args, "-L" + "/usr/lib");
                frameworkDir = DEFAULT_FRAMEWORK_DIR;
            }
            if (!m_targetArch.equals("arm")) {
                if (m_targetArch.equals("x86")) {
                    appendArgs(args,
                               "-L/usr/lib/gcc/i686-apple-darwin10/4.2.1",
                               "-L/usr/lib/gcc/i686-apple-darwin11/4.2.1");

                }
                // Non-arm builds look for libgcc under two possible locations relative to the
                // platform SDK, then in a darwin10 or darwin11 subfolder. If no subfolder exists,
                // the error names the last one tried.
                String gccLibraryRoot = m_platformSdkRoot + "/../../usr/llvm-gcc-4.2/lib/gcc/";
                File gccLibraryRootDir = new File(gccLibraryRoot);
                if(!gccLibraryRootDir.exists())
                {
                    gccLibraryRoot = m_platformSdkRoot + "/../../../../../usr/llvm-gcc-4.2/lib/gcc/";
                    gccLibraryRootDir = new File(gccLibraryRoot);
                }
                if (!gccLibraryRootDir.exists())
                {
                    throw new SDKDamagedException( gccLibraryRoot, false, true);
                }
                File gccDir = null;
                String[] subdirs = new String[]{"i686-apple-darwin10",
                                                "i686-apple-darwin11"};
                for (String subdir: subdirs)
                {
                    String gccDirPath = gccLibraryRoot + subdir + "/4.2.1/";
                    gccDir = new File(gccDirPath);
                    if (gccDir.exists()) { break;}
                }
                if (!gccDir.exists())
                {
                    throw new SDKDamagedException( gccDir.getAbsolutePath() +"/libgcc.a", false, true );
                }
                appendArgs(args, gccDir.getAbsolutePath()+ "/libgcc.a", gccDir.getAbsolutePath()+ "/libgcc_eh.a");
            }
        }
        
        // framework directory
        appendArgs(args, "-F" + Utils.quote(frameworkDir));

        appendArgs(args, "-L" + Utils.quote(m_captiveSdkRoot + LIB_DIR));
        // ld64 runs in the temp folder, so '../' places the executable in the temp folder's
        // parent, which is the output folder whenever the temp folder was created inside it.
        appendArgs(args, "-o",  Utils.quote("../" + m_macExe.getName()));
        
        if (m_opts.extLibDir != null) {
            appendArgs(args, "-L" + Utils.quote(m_opts.extLibDir));
        }
        
        appendArgs(args, "-exported_symbol", "_main"); // always export main
        
        // Each extension symbol is exported with a leading underscore, e.g. 'initExt' becomes
        // '_initExt'.
        if (m_opts.exportedSymbols != null)
        {
            for (String symbol : m_opts.exportedSymbols)
            {
                appendArgs(args, "-exported_symbol", "_" + symbol);
            }
        }
        
        // Objects are listed by bare name, relative to the temp folder where ld64 runs.
        for(File f: m_macOFiles) 
        {
            appendArgs(args, Utils.quote(f.getName()));
        }
        
        if (m_opts.linkerOptions != null) 
        {
            args.addAll(m_opts.linkerOptions);
        }
        
        // A marker file in the SDK root turns on the gcov coverage library for compiled builds.
        File codeCoverageFile = new File(m_captiveSdkRoot+"/CODE_COVERAGE_ENABLED");
        if (!m_opts.interpreter && codeCoverageFile.exists()) 
        {
            appendArgs(args,  "-L\"" + (m_targetArch.equals("arm")
                                        ? "${env.AIR_PATH_TO_DEVICE_SDK}/../../usr/llvm-gcc-4.2/lib/gcc/arm-apple-darwin10/4.2.1\""
                                        : "${env.AIR_PATH_TO_SIMULATOR_SDK}/../../usr/llvm-gcc-4.2/lib/gcc/i686-apple-darwin11/4.2.1\""),
                      "-lgcov");
        }
        
        // runtime bits
        if (m_opts.interpreter)
        {
            appendArgs(args,  "-lRuntimeInterpreter." + m_opts.target);
        }
        else
        {      
            // For air, the stripped SWF is embedded as section __TEXT,__ic, followed by the
            // debugger or no-debugger libraries and the runtime library. This needs
            // convertRootSwfToAbc to have run first.
            if (m_targetRuntime.equals("air"))
            {
                // ic functionality
                appendArgs(args, "-sectcreate",
                           "__TEXT", "__ic", // text section, ic section
                           Utils.quote(m_strippedRootSWFFile.getName()), // swf file
                           Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger1" : "libnodebugger1")),
                           Utils.quote(m_tools.get(m_opts.debugger ? "libdebugger2" : "libnodebugger2")),
                           Utils.quote(m_tools.get("libruntimeaot")));
            }
            
            // Debug SDK archives are native, so they are linked here rather than as bitcode.
            if (m_debugSDK)
            {
                appendArgs(args, Utils.quote(m_tools.get("libavmplus")), Utils.quote(m_tools.get("libmmgc")));
            }
        }
        
        // C++ STL and system libraries
        if (m_targetArch.equals("x86"))
        {
            // x86 builds link the C++, startup, gcc and System libraries with a minimum OS version
            // of 10.5.6, plus CoreServices.
            appendArgs(args,
                       "-lstdc++.6",          
                       "-lcrt3.o",
                       "-lcrt1.10.5.o",
                       "-lgcc_s.10.5",
                       "-lSystem.B_debug",
                       "-lz",
                       "-macosx_version_min",
                       "10.5.6",
                       "-framework", "CoreServices");
        } else {
            // arm and x86-simulator share the mobile library and framework list; only the System
            // library variant differs.
            if (m_targetArch.equals("arm")) {
                appendArgs(args, "-lgcc_s.1", "-lSystem.B");
            } else {
                appendArgs(args, "-lSystem");
            }
            appendArgs(args,
                       "-lstdc++.6",
                       "-lcrt1.o",
                       "-lz",
                       "-lobjc",
                       "-framework", "CoreFoundation",
                       "-framework", "UIKit",
                       "-framework", "MobileCoreServices",
                       "-framework", "CoreGraphics",
                       "-framework", "Foundation",
                       "-framework", "SystemConfiguration",
                       "-framework", "AudioToolbox",
                       "-framework", "CFNetwork",
                       "-framework", "QuartzCore",
                       "-framework", "OpenGLES",
                       "-framework", "CoreLocation",
                       "-framework", "CoreMedia",
                       "-framework", "CoreVideo",
                       "-framework", "AVFoundation",
                       "-framework", "Security");

            // The extra frameworks are added only when linkAllFrameworks is set and extension
            // libraries are present.
            if ( m_opts.linkAllFrameworks && m_opts.extensionLibs!=null && m_opts.extensionLibs.size()>0 )
            {
                // link in all possible frameworks when extensions are present,
                // since their framework dependencies are not known.
                appendArgs(args,
                       "-framework", "Accelerate",
                       "-framework", "AddressBook",
                       "-framework", "AddressBookUI",
                       "-framework", "AssetsLibrary",
                       "-framework", "CoreAudio",
                       "-framework", "CoreData",
                       "-framework", "CoreMotion",
                       "-framework", "CoreTelephony",
                       "-framework", "CoreText",
                       "-framework", "EventKit",
                       "-framework", "EventKitUI",
                       "-framework", "ExternalAccessory",
                       "-framework", "GameKit",
                       "-framework", "IOKit",
                       "-framework", "ImageIO",
                       "-framework", "MapKit",
                       "-framework", "MediaPlayer",
                       "-framework", "MessageUI",
                       "-framework", "OpenAL",
                       "-framework", "QuickLook",
                       "-framework", "StoreKit",
                       "-framework", "iAd");
            }
        }
        
        // Warnings are suppressed only when not verbose and no extension libraries are linked.
        if (!m_verbose && (m_opts.extensionLibs==null || m_opts.extensionLibs.size()==0)) {
            appendArgs(args, "-w"); // suppress ld64 warnings
        }
        if (m_opts.extensionLibs!=null)
        {
            for (String lib : m_opts.extensionLibs) {
                appendArgs(args, "-l"+lib);
            }
        }
        
        if (m_verbose) {
            System.out.println("# Generating executable...");
        }
        
        // Quoting is off here because the paths were already quoted with Utils.quote.
        launchProcess(args, "ld64", "Unable to generate executable", true, false);
        
        // extract DWARF info
        if (System.getProperty("os.name").contains("Mac"))
        {
            // DWARF extraction runs only on Mac hosts with extension libraries and writes
            // '<filename>.app.dSYM' to the output path. A failure is only a warning, and it is
            // printed only when verbose.
            if (m_opts.extensionLibs!=null && m_opts.extensionLibs.size()>0 )
            {
                if (m_verbose)
                {
                    System.out.println("# Extracting DWARF info...");
                }
                try
                {
                    args = createArgs("dsymutil", "-o", m_opts.outputPath + "/" + m_opts.filename + ".app.dSYM", m_macExe.getCanonicalPath());

                    launchProcess(args, "dsymutil", "failed to extract DWARF info", m_verbose);
                }
                catch (ProcessError pe)
                {
                    if (m_verbose)
                    {
                        System.out.println("Warning: "+pe.getMessage());
                    }
                }
            }
        }
    }
    
    protected void stripExeSymbols() throws IOException, ProcessError
    {
        // Runs the bundled strip with -x and -r on the executable, so linkMachO must have run
        // first.
        launchProcess( createArgs( m_tools.get("strip"), "-x", "-r", m_macExe.getCanonicalPath()),
                "strip",
                "Unable to strip symbols from executable",
                false);
    }
    
    public void validateIosSDK() throws SDKDamagedException
    {
        // For compiled arm-air builds only, throws SDKDamagedException naming the first missing
        // registered path under the SDK root, in HashMap iteration order.
        if (m_opts.target.equals("arm-air") && !m_opts.interpreter)
        {
            for (String filePath : m_tools.values())
            {
                if (filePath.indexOf(m_captiveSdkRoot)>=0 && !(new File(filePath)).exists())
                {
                    throw new SDKDamagedException(filePath) ;
                }
            }
        }
    }

    public void generateMachineBinaries() throws IOException, InvalidInputException, SDKDamagedException
    {
        // Runs the whole pipeline in order; each compiled step works from files the previous one
        // wrote. ProcessError and other failures become InvalidInputException, while
        // SDKDamagedException passes through unchanged.
        boolean success = false;
        try {
            LogTiming("Step_0:Start");
            // Calculate ratio according to basic AIR task sequence:
            m_totalSteps = (m_opts.interpreter) ? ((m_opts.noStrip) ? 2 : 3) : ((m_opts.noStrip) ? 7 : 8);
            // m_totalSteps counts the reportProgress calls. A compiled build has 8 (glue, SWF,
            // ABC, optimize, split, compile, link, strip), one fewer with noStrip; interpreter
            // builds have 3, or 2 with noStrip.
            m_currStep = 0;
            
            // Generate extensions glue
            generateExtensionsGlue();
            reportProgress("generateExtensionsGlue");
            
            // Interpreted applications skip straight to generating the Mach-O file.
            if (!m_opts.interpreter) {

                // Checked before the first compiled step, so a damaged SDK stops the run before
                // any child JVM starts.
                this.validateIosSDK();
                
                // 1. Extract and store SWF, convert it to ABC
                convertRootSwfToAbc();
                reportProgress("convertRootSwfToAbc");

                // 2,3. Generate .bc files (combined ABC and stub bc libs)
                convertAbcToLlvmBitcode();
                reportProgress("convertAbcToLlvmBitcode");
                
                // Passing true runs these steps in child JVMs, and splitBitcode also queues
                // compiles as modules appear.
                linkAndOptimizeBitcode(true);
                reportProgress("linkAndOptimizeBitcode");
                
                boolean bitcodeCompiled = splitBitcode(true, true);
                reportProgress("splitBitcode");
                
                // Only a negative split limit makes splitBitcode return false, which leaves
                // compiling the whole module to compileAllBitcode.
                if (!bitcodeCompiled)
                {
                    compileAllBitcode(true);
                }
                reportProgress("compileAllBitcode");
            }
            linkMachO();
            reportProgress("linkMachO");
            
            if (!m_opts.noStrip) {
                stripExeSymbols();
                reportProgress("stripExeSymbols");
            }
            // On Mac hosts the executable is made runnable by everyone; the chmod process is not
            // waited for.
            if (System.getProperty("os.name").contains("Mac")) {
                Runtime.getRuntime().exec(new String[]{"chmod", "a+x", m_macExe.getAbsolutePath()});
            }

            LogPerfMsg("ExecutableSize " + m_macExe.length());
            
            success = true; // Used by the finally block
            
        } catch (ProcessError e) {
            if (m_verbose) e.printStackTrace();
            throw new InvalidInputException("Compilation failed while executing : " + e.getProcessName());
        } catch (SDKDamagedException e) {
            throw e;
        } catch (Exception e) {
            if (m_verbose) e.printStackTrace();
            throw new InvalidInputException("Compilation failed...");
        } finally {
            // Verbose runs keep the temp folder and any failed executable for inspection.
            // Otherwise the temp folder is deleted, and the executable is kept only on success.
            if (!m_verbose) {
                // Do cleanup
                Utils.deleteAll(m_tempFolder);
                if (!success) {
                    // Delete the executable
                    if ((m_macExe != null) && m_macExe.exists()) {
                        m_macExe.delete();
                    }
                }
            }
        }
    
    }
    
    /**
     * Logs the step and reports percent done as step / (total + 1), so it never reaches 100: with
     * a total of 8, step 1 gives 11 and step 8 gives 88.
     */
    private void reportProgress(String msg){
        LogTiming("Step_" + (m_currStep+1) + ":" + msg);
        int percentDone = (int)((++m_currStep / (m_totalSteps + 1.0f)) * 100);
        if(m_listener != null){
            m_listener.progress(percentDone,100);
        }
    }
    
    /**
     * Launches 'java' from the path with the jar returned by Utils.getJarFile as class path. It
     * passes the given heap sizes, the optional stack size and the main class with its arguments,
     * then waits for the child. A nonzero exit throws ProcessError listing the arguments, and the
     * child's stdout and stderr are forwarded to this process's streams.
     */
    private void invokeADT(final int minHeap, int maxHeap, double maxHeapMultiplier, String xss, 
                           final String[] args)
                    throws IOException, ProcessError
        {   
            List<String> newArgs = new ArrayList<String>();
            newArgs.add("java");
            if (m_opts.verbosity > 1)
            {
                // Assertions are enabled in the child above verbosity 1.
                newArgs.add("-ea");
            }
            // Determine the VM attributes to supply when reinvoking
            boolean is64BitJVM = System.getProperty("java.vm.name").contains("64");
    
            boolean need32BitFlag = false;
    
            if (m_opts.force32Bit){
                if (is64BitJVM){
                    assert false;
                    return;
                }
                // -d32 is added only on Mac hosts when 32-bit is forced.
                if (System.getProperty("os.name").indexOf("Mac") != -1) {
                    need32BitFlag = true;
                }
            }
            
            if (need32BitFlag){
                newArgs.add("-d32");
            }
            
            // Use the legacy merge sort on Java 1.7 and later
            String jvmVersion = System.getProperty("java.version");
            if (jvmVersion != null)
            {
                // For example, '1.8.0' gives 8 >= 7 and '11.0.2' gives 11 > 1, and both add the
                // flag. '17' has no second element, but the first test already holds; '1.6.0' adds
                // nothing.
                String[] vElements = jvmVersion.split("\\.");
                try {
                    if( Integer.parseInt(vElements[0]) > 1 || Integer.parseInt(vElements[1]) >= 7)
                    {
                        newArgs.add("-Djava.util.Arrays.useLegacyMergeSort=true");
                    }
                }
                catch (NumberFormatException e){
                    System.err.println("Unable to retrieve the java version correctly.");
                }
            }
    
                    
            // The compound assignment truncates back to int: 1024 with multiplier 2.0 gives
            // -Xmx2048m, while 32 with 1.0 stays 32.
            if (is64BitJVM && !need32BitFlag){
                // scale the max heap on 64-bit JVMs
                maxHeap *= maxHeapMultiplier;
            }
            // optional thread stack size
            if (xss != null)
                newArgs.add("-Xss" + xss);
            newArgs.addAll(Arrays.asList(new String[]{
                "-Xms" + minHeap + "m", "-Xmx" + maxHeap + "m", "-cp"}));
        
            // Put the jar file itself in the list of files of the
            // class path
            try {
                String jarFile = Utils.getJarFile().getAbsolutePath();
                // The class path must be a jar; any other location fails the invocation with an
                // IOException.
                if (!jarFile.endsWith("jar")){
                    String errorText = "Unable to locate ADT.jar";
                    System.err.println(errorText);
                    throw new IOException(errorText);
                }    
                newArgs.add(jarFile);
            } catch (IOException e){
                System.err.println("Error while reinvoking");
                e.printStackTrace();
                throw e;
            }
    
            // Add all the arguments to the new class path
            newArgs.addAll(Arrays.asList(args));
            
            // Execute the new command.
            try {
                Process child = Utils.execSafely(null, newArgs);
                new com.adobe.ucf.Utils.OutputEater(child.getInputStream(), System.out).start();
                new com.adobe.ucf.Utils.OutputEater(child.getErrorStream(), System.err).start();
                try {
                    child.waitFor();
                } catch (InterruptedException e){
                    System.err.println("Error while reinvoking");
                    e.printStackTrace();
                    return;
                }
                if (child.exitValue()!=0) 
                {
                    String msg = "failed to invoke ADT with the following args: ";
                    for (String s : args)
                    {
                        msg += (s + " ");
                    }
                    throw new ProcessError( "ADT", msg, child.exitValue());
                }
            } catch (IOException e){
                System.err.println("Error while reinvoking");
                e.printStackTrace();
                throw e;
            }
        }
         
    public File getExecutable()
    {
        return m_macExe;
    }
    
    /**
     * Counterpart of writeObject: reads one serialized object back from the file.
     */
    public static Object readObject(File serFile) throws IOException,ClassNotFoundException {
        FileInputStream fis = new FileInputStream(serFile);
        ObjectInputStream in = new ObjectInputStream(fis);
        Object retval = in.readObject();
        in.close();
        return retval;
    }
    
    /**
     * Serializes one object and returns the file's path, so callers can put it straight into an
     * argument list. The object must be Serializable.
     */
    public static String writeObject(Object obj, File serFile) throws IOException {
        String retval = serFile.getPath();
        FileOutputStream fos = new FileOutputStream(serFile);
        ObjectOutputStream out = new ObjectOutputStream(fos);
        out.writeObject(obj);
        out.close();
        return retval;
    }
    
    private void LogPerfMsg(String msg)
    {
        // Perf lines are printed only when logPerf is set; LogTiming also appends the current time
        // in milliseconds.
        if(m_opts.logPerf)
        {
            System.out.println("#PerfLog: " + msg);
        }
    }
    
    private void LogTiming(String msg)
    {
        if(m_opts.logPerf)
        {
            System.out.println("#PerfLog:Timing: " + msg + " " + System.currentTimeMillis());
        }
    }
    
}
