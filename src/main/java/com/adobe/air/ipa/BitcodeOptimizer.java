package com.adobe.air.ipa;

import java.io.File;
import java.io.IOException;

public class BitcodeOptimizer
{

	/**
	 * BitcodeOptimizer is a command line interface to the
	 * AOTCompiler.linkAndOptimizeBitcodeImpl() method.
	 * 
	 * Arguments:
	 *   args[0] - file holding a serialized
	 *             com.adobe.air.ipa.AOTCompilerOptions instance.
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
			opts = (AOTCompilerOptions)AOTCompiler.readObject(optsSerFile);
		} catch (Exception e) {
			e.printStackTrace();
			System.exit(5);
		}

		// Apart from the options file, nothing is read from the command line; all inputs come from
		// the deserialized options.
		AOTCompiler aotcompiler = new AOTCompiler(opts);

		aotcompiler.linkAndOptimizeBitcodeImpl();
	}

}
