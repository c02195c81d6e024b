package com.adobe.air.ipa;

import java.io.File;
import java.io.IOException;

public class BitcodeTrimmer
{

	/**
	 * The BitcodeTrimmer is a command line interface to the
	 * AOTCompiler.trimBitcodeImpl() method.
	 * 
	 * Arguments:
	 *   args[0] - file holding a serialized
	 *             com.adobe.air.ipa.AOTCompilerOptions instance.
	 *   args[1] - the number of modules.
	 *   args[2] - the start position of the range to process.
	 *   args[3] - the end position of the range to process.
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

		AOTCompiler aotcompiler = new AOTCompiler(opts);

		// All three values must parse as ints. Their meaning as a range is defined by
		// trimBitcodeImpl.
		int moduleCount = Integer.parseInt(args[1]);
		int startPos = Integer.parseInt(args[2]);
		int endPos = Integer.parseInt(args[3]);
		aotcompiler.trimBitcodeImpl(
			moduleCount, 
			startPos, 
			endPos
		);
	}

}
