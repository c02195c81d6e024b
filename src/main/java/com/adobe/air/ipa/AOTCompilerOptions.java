/*
 * Holds the ahead-of-time compilation settings as public mutable fields with defaults. It is
 * Serializable so an instance can be written to a file and read back by the separate command-line
 * stages, each of which takes such a file as its first argument.
 */
package com.adobe.air.ipa;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * No serialVersionUID is declared, so Java computes one from the class shape; the writing and
 * reading processes must use the same version of this class.
 */
public final class AOTCompilerOptions implements Serializable
{
	public String target = "arm-air"; 
	public String filename = null;
	public boolean interpreter = false;
	public File rootSwf = null;
	public String namespaceURI = null;
	public String airIosSdkRoot = null;
	public String platformSdkRoot = null; 
	public String outputPath = null;
	public int optLevel = 0;
	public int verbosity = 0;
	public boolean compressSWF = false;
	public boolean debugger = false;
	public boolean noStrip = false;
	public boolean enableSSC = false;
	public int moduleSplitLimit = 0;
	public int poolSize = 0;
	public boolean force32Bit = false;
	public boolean debugRuntime = false;
	public boolean debugBuiltins = false;
	public boolean samplerEnabled = false;
	public boolean dryRun = false;
	public boolean linkAllFrameworks = false;
	public ArrayList<File> shellAbcs = null;
	public ArrayList<String> linkerOptions = null;
	public String extLibDir = null;
	public ArrayList<String> extensionLibs = null;
	public ArrayList<String> exportedSymbols = null;
	public ArrayList<File> extensionAbcs = null;
	public int timeoutSeconds = 0;
	public String baseName = null;
	public String tempFolder = null;
	public String stackSize = null;
	public boolean logPerf = false;
}
