package com.adobe.air.ipa;

import java.io.File;
import java.io.IOException;

public class ASMGenerator
{

	/**
	 * ASMGenerator is a command line interface to the
	 * AOTCompiler.compileBitcodeImpl() method.
	 * 
	 * Arguments:
	 *   args[0] - file holding a serialized
	 *             com.adobe.air.ipa.AOTCompilerOptions instance.
	 *   args[1] - path to the bitcode to compile.
	 *   args[2] - the number of modules.
	 *   args[3] - path for the assembly file that is written out.
	 *   args[4] - path for the object file.
	 * 
	 * @throws ProcessError
	 * 
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException, ProcessError
	{
		File optsSerFile = new File(args[0]);

		AOTCompilerOptions opts = null;
		try {
			// Exit status 5 means the options file could not be read or cast; all four tools use
			// it.
			opts = (AOTCompilerOptions)AOTCompiler.readObject(optsSerFile);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(5);
		}

		AOTCompiler aotcompiler = new AOTCompiler(opts);

		File bitcode = new File(args[1]);
		// A missing or non-numeric argument throws before compilation starts.
		int moduleCount = Integer.parseInt(args[2]);
		File asmFile = new File(args[3]);
		File macOFile = new File(args[4]);

		// All paths come from the command line; the first argument is always null here.
		aotcompiler.compileBitcodeImpl(
			null, 
			bitcode, 
			moduleCount, 
			asmFile,
			macOFile
		);
	}

}
