// Stand-in for the ABC-to-LLVM emitter: builds a stand-in module with a function for each method body of the ABC files.
package adobe.abc;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import llvm.LLVM;
import llvm.LLVMContext;
import llvm.MemoryBuffer;
import llvm.Module;

public class LLVMEmitter
{
    // opcodes by operand format: none, u30, s24 offset, byte
    private static final String NO_OPERANDS = "02 07 09 1c 1d 20 21 26 27 28 29 2a 2b 30 47 48 64 73 74 75 76 82 90 91 93 96 97 "
        + "a1 a2 a3 a4 a5 a6 a7 a8 a9 aa c0 c1 c4 c5 c6 c7 d0 d1 d2 d3 d4 d5 d6 d7";
    private static final String U30_OPERAND = "06 08 25 2d 2e 2f 31 62 63 6c 6d 6e 6f 92 94 c2 c3 f0 f1";
    private static final String OFFSET_OPERAND = "0c 0d 0e 0f 10 11 12 13 14 15 16 17 18 19 1a";
    private static final String BYTE_OPERAND = "24 65";
    // opcodes done by a runtime call: "hex name operands", where the operands are u (u30) and a
    // trailing '!' marks a call without a result
    private static final String[] RUNTIME_CALLS = {
        "03 throw !", "04 getsuper u", "05 setsuper u!", "1e nextname", "1f hasnext", "23 nextvalue", "32 hasnext2 uu",
        "40 newfunction u", "41 call u", "42 construct u", "43 callmethod uu", "45 callsuper uu", "46 callproperty uu",
        "49 constructsuper u!", "4a constructprop uu", "4c callproplex uu", "4e callsupervoid uu!", "4f callpropvoid uu!",
        "53 applytype u", "55 newobject u", "56 newarray u", "57 newactivation", "58 newclass u", "59 getdescendants u",
        "5a newcatch u", "5d findpropstrict u", "5e findproperty u", "5f finddef u", "60 getlex u", "61 setproperty u!",
        "66 getproperty u", "68 initproperty u!", "6a deleteproperty u", "70 convert_s", "71 esc_xelem", "72 esc_xattr",
        "77 convert_o", "78 checkfilter", "80 coerce u", "85 coerce_s", "86 astype u", "87 astypelate", "95 typeof",
        "a0 add", "ab equals", "ac strictequals", "ad lessthan", "ae lessequals", "af greaterthan", "b0 greaterequals",
        "b1 instanceof", "b2 istype u", "b3 istypelate", "b4 in" };
    private static final int OP_POP = 0x29, OP_PUSHSTRING = 0x2c, OP_NEWFUNCTION = 0x40, OP_CALLSTATIC = 0x44,
        OP_NEWCLASS = 0x58, OP_LOOKUPSWITCH = 0x1b, OP_DEBUG = 0xef;
    private static final String GET_STRING = "_ZNK7avmplus10PoolObject9getStringEi";

    private static final String[] s_format = new String[256];
    private static final String[] s_call = new String[256];
    private static final boolean[] s_void = new boolean[256];

    static
    {
        String[][] formats = { { NO_OPERANDS, "" }, { U30_OPERAND, "u" }, { OFFSET_OPERAND, "s" }, { BYTE_OPERAND, "b" } };
        for (String[] format : formats)
        {
            for (String op : format[0].split(" "))
            {
                s_format[Integer.parseInt(op, 16)] = format[1];
            }
        }
        for (String call : RUNTIME_CALLS)
        {
            String[] w = call.split(" ");
            int op = Integer.parseInt(w[0], 16);
            String operands = w.length > 2 ? w[2] : "";
            s_void[op] = operands.endsWith("!");
            s_format[op] = operands.replace("!", "");
            s_call[op] = "abcOP_" + w[1];
        }
        s_format[OP_PUSHSTRING] = "u";
        s_format[OP_CALLSTATIC] = "uu";
    }

    // the stand-in bindings are Java code: there is no native library to load
    public static void loadJNI()
    {
    }

    /**
     * The runtime bitcode, then for each ABC file (builtins first) a function for each method
     * body, calling the runtime for what its byte code does, and a table of the file's methods;
     * aotABCTable lists the tables. verify checks the module before handing it out.
     */
    public static Module generateBitcode(LLVMEmitterOptions opts, boolean verify) throws IOException
    {
        StringBuilder text = header(opts.useARMCallingConvention);
        for (String line : new String(Files.readAllBytes(opts.runtimeBitcode.toPath()), "UTF-8").split("\n"))
        {
            if (!line.startsWith(";") && !line.startsWith("target "))
            {
                text.append(line).append('\n');
            }
        }
        List<String> abcs = new ArrayList<String>(opts.builtInABCs);
        abcs.addAll(opts.appABCs);
        StringBuilder table = new StringBuilder("global external aotABCTable =");
        for (int i = 0; i < abcs.size(); i++)
        {
            boolean builtin = i < opts.builtInABCs.size();
            String tag = i + "_" + new File(abcs.get(i)).getName().replaceAll("\\.abc$", "").replaceAll("[^A-Za-z0-9_]", "_");
            emitAbc(text, Files.readAllBytes(new File(abcs.get(i)).toPath()), tag,
                    opts.debugger && (!builtin || opts.debugBuiltins), opts.samplerEnabled);
            table.append(" abcInfo_" + tag);
        }
        text.append(table).append('\n');
        Module module = parse(text);
        if (verify && LLVM.verifyModule(module))
        {
            throw new IOException("generated bitcode is broken");
        }
        return module;
    }

    // a global mapName listing the given symbols, which are declared
    public static Module generateSymbolToFunctionPtrMap(String mapName, boolean arm, ArrayList<String> symbols)
    {
        StringBuilder text = header(arm).append("global external ").append(mapName).append(" =");
        for (String symbol : symbols)
        {
            text.append(' ').append(symbol);
        }
        return parse(text.append('\n'));
    }

    private static StringBuilder header(boolean arm)
    {
        return new StringBuilder("; stand-in LLVM module\ntarget triple = " + (arm ? "armv7" : "i686") + "-apple-darwin10\n");
    }

    private static Module parse(StringBuilder text)
    {
        // The text built here, with its "define external name :" lines and the "^" and "~" marks,
        // is neither LLVM bitcode nor LLVM assembly; real LLVM's ParseBitcodeFile takes only
        // binary bitcode and would reject this text.
        return LLVM.ParseBitcodeFile(MemoryBuffer.getMemBuffer(text.toString()), new LLVMContext());
    }

    private static void emitAbc(StringBuilder text, byte[] abc, String tag, boolean debugger, boolean sampler)
        throws IOException
    {
        Reader in = new Reader(abc);
        in.pos = 4; // minor and major version
        int count = in.u30();
        for (int i = 1; i < count; i++)
        {
            in.u30(); // int
        }
        count = in.u30();
        for (int i = 1; i < count; i++)
        {
            in.u30(); // uint
        }
        count = in.u30();
        in.pos += 8 * Math.max(0, count - 1); // doubles
        count = in.u30();
        String[] strings = new String[Math.max(1, count)];
        strings[0] = "";
        for (int i = 1; i < count; i++)
        {
            int length = in.u30();
            strings[i] = new String(abc, in.pos, length, "UTF-8");
            in.pos += length;
        }
        count = in.u30();
        for (int i = 1; i < count; i++)
        {
            in.pos++; // namespace kind
            in.u30();
        }
        count = in.u30();
        for (int i = 1; i < count; i++)
        {
            in.skip(in.u30()); // namespace set
        }
        count = in.u30();
        for (int i = 1; i < count; i++)
        {
            multiname(in);
        }

        int methodCount = in.u30();
        String[] methods = new String[methodCount];
        for (int i = 0; i < methodCount; i++)
        {
            int params = in.u30();
            in.skip(params + 1); // return and parameter types
            String name = strings[in.u30()].replaceAll("[^A-Za-z0-9_$]", "_");
            methods[i] = "abcMethod_" + tag + "_" + i + (name.length() > 0 ? "_" + name : "");
            int flags = in.u8();
            if ((flags & 0x08) != 0)
            {
                int options = in.u30();
                for (int j = 0; j < options; j++)
                {
                    in.u30();
                    in.pos++;
                }
            }
            if ((flags & 0x80) != 0)
            {
                in.skip(params); // parameter names
            }
        }
        count = in.u30();
        for (int i = 0; i < count; i++)
        {
            in.u30(); // metadata name
            in.skip(2 * in.u30());
        }
        int classCount = in.u30();
        for (int i = 0; i < classCount; i++)
        {
            in.skip(2); // name, super name
            if ((in.u8() & 0x08) != 0)
            {
                in.u30(); // protected namespace
            }
            in.skip(in.u30()); // interfaces
            in.u30(); // iinit
            traits(in);
        }
        int[] cinits = new int[classCount];
        for (int i = 0; i < classCount; i++)
        {
            cinits[i] = in.u30();
            traits(in);
        }
        count = in.u30();
        for (int i = 0; i < count; i++)
        {
            in.u30(); // init
            traits(in);
        }

        StringBuilder info = new StringBuilder("global internal abcInfo_" + tag + " =");
        count = in.u30();
        for (int i = 0; i < count; i++)
        {
            String function = methods[in.u30()];
            in.skip(4); // max stack, locals, scope depths
            int length = in.u30();
            int code = in.pos;
            in.pos += length;
            boolean handlers = in.u30() > 0;
            List<String> calls = new ArrayList<String>();
            calls.add("aotEnterMethod");
            if (debugger)
            {
                calls.add("aotDebugEnter");
            }
            if (sampler)
            {
                calls.add("aotSample");
            }
            walk(new Reader(abc), code, code + length, methods, cinits, calls);
            in.pos = code + length;
            in.skip(5 * in.u30()); // exception handlers
            traits(in);

            text.append("define external ").append(function).append(" :");
            for (String call : calls)
            {
                text.append(handlers && !call.startsWith("aot") ? " ^" : " ").append(call);
            }
            text.append('\n');
            info.append(' ').append(function);
        }
        text.append(info).append('\n');
    }

    // the runtime calls and direct calls a method's code makes; stops at an opcode it does not know
    private static void walk(Reader in, int start, int end, String[] methods, int[] cinits, List<String> calls)
    {
        in.pos = start;
        boolean result = false;
        while (in.pos < end)
        {
            int op = in.u8();
            if (op == OP_LOOKUPSWITCH)
            {
                in.pos += 3;
                in.pos += 3 * (in.u30() + 1);
                result = false;
                continue;
            }
            if (op == OP_DEBUG)
            {
                in.pos++;
                in.u30();
                in.pos++;
                in.u30();
                result = false;
                continue;
            }
            String format = s_format[op];
            if (format == null)
            {
                return;
            }
            int operand = format.startsWith("u") ? in.u30() : 0;
            in.pos += format.equals("s") ? 3 : format.equals("b") ? 1 : 0;
            if (format.equals("uu"))
            {
                in.u30();
            }
            if (op == OP_POP && result)
            {
                calls.set(calls.size() - 1, "~" + calls.get(calls.size() - 1));
            }
            result = true;
            if (op == OP_PUSHSTRING)
            {
                calls.add(GET_STRING);
            }
            else if (op == OP_CALLSTATIC && operand < methods.length)
            {
                calls.add(methods[operand]);
            }
            else if (s_call[op] != null)
            {
                calls.add(s_call[op]);
                result = !s_void[op];
                if (op == OP_NEWFUNCTION && operand < methods.length)
                {
                    calls.add(methods[operand]);
                }
                if (op == OP_NEWCLASS && operand < cinits.length)
                {
                    calls.add(methods[cinits[operand]]);
                }
            }
            else
            {
                result = false;
            }
        }
    }

    private static void multiname(Reader in)
    {
        int kind = in.u8();
        switch (kind)
        {
            case 0x07: case 0x0d: case 0x09: case 0x0e:
                in.skip(2);
                break;
            case 0x0f: case 0x10: case 0x1b: case 0x1c:
                in.u30();
                break;
            case 0x11: case 0x12:
                break;
            case 0x1d:
                in.u30();
                in.skip(in.u30());
                break;
            default:
                throw new IllegalArgumentException("bad multiname kind " + kind);
        }
    }

    private static void traits(Reader in)
    {
        int count = in.u30();
        for (int i = 0; i < count; i++)
        {
            in.u30(); // name
            int kind = in.u8();
            switch (kind & 0x0f)
            {
                case 0: case 6: // slot, const
                    in.skip(2);
                    if (in.u30() != 0)
                    {
                        in.pos++;
                    }
                    break;
                case 1: case 2: case 3: case 4: case 5:
                    in.skip(2);
                    break;
                default:
                    throw new IllegalArgumentException("bad trait kind " + kind);
            }
            if ((kind & 0x40) != 0)
            {
                in.skip(in.u30()); // metadata
            }
        }
    }

    private static final class Reader
    {
        private final byte[] m_data;
        int pos;

        Reader(byte[] data)
        {
            m_data = data;
        }

        int u8()
        {
            return m_data[pos++] & 0xff;
        }

        int u30()
        {
            int value = 0;
            for (int shift = 0; shift < 35; shift += 7)
            {
                int b = u8();
                value |= (b & 0x7f) << shift;
                if ((b & 0x80) == 0)
                {
                    break;
                }
            }
            return value;
        }

        void skip(int u30s)
        {
            for (int i = 0; i < u30s; i++)
            {
                u30();
            }
        }
    }
}
