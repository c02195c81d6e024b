/*
 * Copies a UTF-8 text file to outPath with every literal occurrence of oldString replaced, holding
 * the whole file in memory.
 */
package com.adobe.air.apk;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class ReplaceStringFile
{
	public static void replace(String inPath, String outPath, String oldString, String newString) throws IOException
	{
		String text = new String(Files.readAllBytes(Paths.get(inPath)), "UTF-8");
		Files.write(Paths.get(outPath), text.replace(oldString, newString).getBytes("UTF-8"));
	}
}
