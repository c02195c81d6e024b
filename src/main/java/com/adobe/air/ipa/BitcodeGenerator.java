package com.adobe.air.ipa;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

public class BitcodeGenerator
{

	/**
	 * BitcodeGenerator is a command line interface to the
	 * AOTCompiler.convertAbcToLlvmBitcodeImpl() method.
	 * 
	 * Arguments:
	 *   args[0] - file holding a serialized
	 *             com.adobe.air.ipa.AOTCompilerOptions instance.
	 *   args[1] - directory containing the ABC files to convert; they are
	 *             processed in sorted order.
	 * 
	 * @throws ProcessError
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

		// Shell ABCs are dropped so that only the files in args[1] are converted. This fails if
		// shellAbcs is null.
		opts.shellAbcs.clear();

		AOTCompiler aotcompiler = new AOTCompiler(opts);
		aotcompiler.m_abcFiles.clear();

		File abcDir = new File(args[1]);
		File[] files = abcDir.listFiles();
		// Sorted by path so the conversion order is the same on every run. listFiles returns null
		// if args[1] is not a directory.
		Arrays.sort(files);
		for (int i = 0; i < files.length; ++i) {
			aotcompiler.m_abcFiles.add(files[i]);
		}

		aotcompiler.convertAbcToLlvmBitcodeImpl();
	}

}
