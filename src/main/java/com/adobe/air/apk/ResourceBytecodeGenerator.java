/*
 * Compiles an R.java file with the compiler of the running JDK into outDir/R-classes, then packs
 * every file found there into outDir/R.jar and returns that jar. Compilation errors are collected
 * and surface in the IOException message.
 */
package com.adobe.air.apk;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.JavaCompiler;
import javax.tools.StandardJavaFileManager;
import javax.tools.ToolProvider;

import com.adobe.air.Utils;

public class ResourceBytecodeGenerator
{
	public static File generateFromRFile(File rJava, File outDir) throws IOException
	{
		JavaCompiler compiler = ToolProvider.getSystemJavaCompiler();
		// getSystemJavaCompiler returns null on a Java runtime that ships without the compiler.
		if (compiler == null)
		{
			throw new IOException("A Java compiler is needed to compile " + rJava.getPath() + "; run with a JDK.");
		}
		File classesDir = new File(outDir, "R-classes");
		classesDir.mkdirs();
		List<String> options = new ArrayList<String>();
		// isSupportedOption returns -1 for an unknown option, so compilers without --release get
		// -source and -target 1.8 instead.
		if (compiler.isSupportedOption("--release") >= 0)
		{
			options.addAll(Arrays.asList("--release", "8"));
		}
		else
		{
			options.addAll(Arrays.asList("-source", "1.8", "-target", "1.8"));
		}
		options.addAll(Arrays.asList("-nowarn", "-encoding", "UTF-8", "-d", classesDir.getPath()));

		StandardJavaFileManager fileManager = compiler.getStandardFileManager(null, null, null);
		// Diagnostics are written here so that a failed compile can report them.
		StringWriter errors = new StringWriter();
		boolean compiled = compiler.getTask(errors, fileManager, null, options, null, fileManager.getJavaFileObjects(rJava)).call();
		fileManager.close();
		if (!compiled)
		{
			throw new IOException("could not compile " + rJava.getPath() + ": " + errors);
		}

		File jar = new File(outDir, "R.jar");
		JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
		// The empty prefix puts classes at the jar root, and the recursion adds package folders,
		// e.g. a/b/R$id.class.
		addClasses(out, classesDir, "");
		out.close();
		return jar;
	}

	private static void addClasses(JarOutputStream out, File dir, String prefix) throws IOException
	{
		// No entries are written for folders; each file goes in under its path relative to
		// R-classes.
		for (File file : dir.listFiles())
		{
			if (file.isDirectory())
			{
				addClasses(out, file, prefix + file.getName() + "/");
			}
			else
			{
				out.putNextEntry(new JarEntry(prefix + file.getName()));
				InputStream in = new FileInputStream(file);
				Utils.writeThrough(in, out);
				in.close();
				out.closeEntry();
			}
		}
	}
}
