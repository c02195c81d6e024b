/*
 * Static helpers that find SDK directories from where this class was loaded, delete, read and
 * write files, run external commands, extract zip archives, and check SWF headers, package
 * mimetypes, version strings and localized resource paths. The SDK lookups form a chain:
 * getSDKRuntimesDir calls getSDKLibDir, which calls getJarFile. Both execSafely overloads choose a
 * Unix or Windows launcher from the os.name property, and the Unix launcher writes the command
 * into a temporary shell script built with quote. No state is shared between calls apart from the
 * temporary files and directories some methods create.
 */
package com.adobe.air;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * writeThrough, used by readIn, writeOut and getMimetype, is inherited from this superclass.
 */
public class Utils extends com.adobe.ucf.Utils {
    public static File getSDKLibDir () throws IOException {
        try {
            // Returns the directory that holds the jar or class directory this class was loaded
            // from, and turns any failure into an IOException without its cause.
            return getJarFile().getParentFile();
        } catch (Exception e) {
            throw new IOException("failed to get jar directory");
        }
    }

    public static File getSDKRuntimesDir () throws IOException {
        // The runtimes directory sits next to the lib directory, so a jar in sdk/lib gives
        // sdk/runtimes.
        return new File(getSDKLibDir().getParentFile(), "runtimes");
    }

    public static File getJarFile () throws IOException {
        try {
            // The location URL goes through a URI so that File decodes escaped characters such as
            // spaces; a null code source or a non-file URL throws, and the catch below turns that
            // into the IOException.
            return new File(new Utils().getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
        } catch (Exception e) {
            throw new IOException("failed to find jar file");
        }
    }


    /**
     * Deletes depth first, children before their directory, and stops at the first failure with
     * false, leaving anything not yet reached in place; an unlistable directory or a path that
     * does not exist also gives false.
     */
    public static boolean deleteAll (File file) {
        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children == null) {
                return false;
            }
            for (File child : children) {
                if (!deleteAll(child)) {
                    return false;
                }
            }
        }
        if (!file.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Buffers the whole stream in memory and returns its bytes; this method itself does not close
     * the input stream.
     */
    public static byte[] readIn (InputStream in) throws IOException {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        writeThrough(in, data);
        return data.toByteArray();
    }

    public static void writeOut (InputStream in, File f) throws IOException {
        // Creates or truncates f, and the finally block closes it even when copying throws; only
        // the output stream is closed here.
        OutputStream out = new FileOutputStream(f);
        try {
            writeThrough(in, out);
        } finally {
            out.close();
        }
    }

    public static File getFileWithExtension (String outputFilename, String extension) {
        File outputFile = new File(outputFilename);
        String name = outputFile.getName();
        // The pattern needs at least one character before a dot and a non-empty suffix without
        // dots, so "app" gets the extension, "app.apk" is kept, and ".hidden" has nothing before
        // its dot so it also gets the extension; the extension is appended as given, so ".apk"
        // turns out/app into out/app.apk.
        if (!name.matches(".+\\.[^\\.]+")) {
            name += extension;
        }
        // A bare name has a null parent, so the result stays relative to the working directory.
        return new File(outputFile.getParentFile(), name);
    }

    public static Process execSafely (File directory, List<String> args) throws IOException {
        // Quotes every argument and adds no environment entries.
        return execSafely(directory, args, true, null);
    }

    public static Process execSafely (File directory, List<String> args, boolean quoteArgs,
                                      Map<String, String> env) throws IOException {
        // Any os.name containing "Windows" goes to cmd, and every other system is assumed to have
        // /bin/sh.
        if (System.getProperty("os.name").indexOf("Windows") != -1) {
            return execSafelyWin(directory, args, quoteArgs, env);
        } else {
            return execSafelyUnix(directory, args, quoteArgs, env);
        }
    }

    private static Process execSafelyUnix (File directory, List<String> args, boolean quoteArgs,
                                           Map<String, String> env) throws IOException {
        // The command line becomes a temporary script that /bin/sh runs; deleteOnExit removes it
        // only when the JVM exits, so it outlives the returned process.
        File cmdFile = File.createTempFile("cmd", null);
        cmdFile.deleteOnExit();
        FileOutputStream out = new FileOutputStream(cmdFile);
        if (directory != null) {
            // The cd line sets the script's working directory; the builder's own directory is left
            // as inherited.
            out.write(("cd " + quote(directory.getPath()) + "\n").getBytes("UTF-8"));
        }
        // args must hold at least the program, which is always quoted; for [ls, -l, a b] with
        // quoting the script line is "ls" "-l" "a b" followed by a space.
        out.write((quote(args.get(0)) + " ").getBytes("UTF-8"));
        for (int count = 1; count < args.size(); count++) {
            String arg = quoteArgs ? quote(args.get(count)) : args.get(count);
            out.write((arg + " ").getBytes("UTF-8"));
        }
        out.close();
        // The script is passed as an argument to sh, so it does not need execute permission.
        ProcessBuilder builder = new ProcessBuilder("/bin/sh", cmdFile.getAbsolutePath());
        if (env != null) {
            builder.environment().putAll(env);
        }
        return builder.start();
    }

    private static Process execSafelyWin (File directory, List<String> args, boolean quoteArgs,
                                          Map<String, String> env) throws IOException {
        // Each argument goes into an environment variable ADT_ENV_VAR_n, and the command line
        // holds only %ADT_ENV_VAR_n% references that cmd expands; for [app.exe, x] the command is
        // cmd /c %ADT_ENV_VAR_0% %ADT_ENV_VAR_1%.
        ProcessBuilder builder = new ProcessBuilder("cmd", "/c");
        if (directory != null) {
            // Unlike the Unix path, the working directory is set on the builder itself.
            builder.directory(directory);
        }
        String varName = "ADT_ENV_VAR_" + 0;
        builder.command().add("%" + varName + "%");
        // The program name is always wrapped in double quotes, and the other arguments only when
        // quoteArgs is true.
        builder.environment().put(varName, "\"" + args.get(0) + "\"");
        for (int count = 1; count < args.size(); count++) {
            varName = "ADT_ENV_VAR_" + count;
            builder.command().add("%" + varName + "%");
            builder.environment().put(varName, quoteArgs ? "\"" + args.get(count) + "\"" : args.get(count));
        }
        if (env != null) {
            // env is applied last, so a caller key named ADT_ENV_VAR_n would replace the argument
            // stored under it.
            builder.environment().putAll(env);
        }
        return builder.start();
    }

    // Double-quotes a string for the shell, escaping characters that stay special inside double quotes.
    public static String quote (String string) {
        // Backslashes are doubled first so the backslashes added for quotes, dollars and backticks
        // are not doubled again; in replaceAll replacements a backslash is itself an escape, hence
        // the long literals, and the net result turns a\b into "a\\b" and $HOME into "\$HOME".
        return "\"" + string.replaceAll("\\\\", "\\\\\\\\").replaceAll("\"", "\\\\\\\"")
                .replaceAll("\\$", "\\\\\\$").replaceAll("`", "\\\\`") + "\"";
    }

    protected static String getRelativePath (final File source, final File root) {
        // URI.relativize returns the source URI unchanged when it does not lie under root, so such
        // a source comes back as its full path.
        return root.toURI().relativize(source.toURI()).getPath();
    }

    public static String performPlatformUnicodePathNormalization (String path) {
        File temp = null;
        try {
            // A throwaway temp file serves as an existing base, and both it and the joined path
            // are canonicalized by the file system; "a/../b" comes back as "b", spelled as the
            // platform stores it.
            temp = File.createTempFile("temp", null);
            return getRelativePath(new File(temp, path).getCanonicalFile(),
                                   temp.getCanonicalFile());
        } catch (IOException e) {
            // Any I/O failure, including failing to create the temp file, becomes an unchecked
            // IllegalStateException.
            throw new IllegalStateException("couldn\'t cannonicalize path");
        } finally {
            if ((temp != null) && (temp.exists() == true)) {
                temp.delete();
            }
        }
    }

    public static File createTempDirectory (File parentDir) throws IOException {
        // A random UUID makes a name clash unlikely, but mkdir still fails, and IOException is
        // thrown, if the name exists or parentDir is missing.
        String dirName = UUID.randomUUID().toString();
        File temp = new File(parentDir, dirName);
        if (!temp.mkdir()) {
            throw new IOException("Could not create temp directory: " + temp.getAbsolutePath());
        }
        return temp;
    }

    public static File createTempDirectory () throws IOException {
        return createTempDirectory(new File(System.getProperty("java.io.tmpdir")));
    }

    /**
     * When srcDir is non-null only entries starting with it are taken, and they keep their full
     * names, so srcDir a/ and entry a/b.txt land at dstDir/a/b.txt.
     */
    public static void extractZipFile (File file, File dstDir, String srcDir) throws IOException {
        byte buf[] = new byte[1024];
        ZipFile zipFile = new ZipFile(file.getAbsolutePath());
        try {
            Enumeration<? extends ZipEntry> entries = zipFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                if (srcDir != null && !entry.getName().startsWith(srcDir)) {
                    continue;
                }
                File outFile = new File(dstDir + File.separator + entry.getName());
                String basePath = new File(String.valueOf(dstDir)).getCanonicalPath();
                String outPath = outFile.getCanonicalPath();
                // Comparing canonical paths rejects an entry such as ../x under /tmp/d, which
                // resolves to /tmp/x, and the appended separator keeps /tmp/dx from passing as
                // inside /tmp/d; entries already written before the rejected one stay on disk.
                if (!outPath.equals(basePath) && !outPath.startsWith(basePath.endsWith(File.separator) ? basePath : basePath + File.separator)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                // A directory entry only makes its folder.
                if (entry.isDirectory()) {
                    outFile.mkdirs();
                    continue;
                }
                InputStream inStream = zipFile.getInputStream(entry);

                (new File(outFile.getParent())).mkdirs();
                // Parent directories are made just before, since an archive need not list a
                // directory entry ahead of its files.
                OutputStream outStream =
                    new BufferedOutputStream(new FileOutputStream(dstDir + File.separator + entry.getName()));
                try {
                    int n = 0;
                    while ((n = inStream.read(buf, 0, 1024)) > -1) {
                        outStream.write(buf, 0, n);
                    }
                } finally {
                    // Both streams close for each entry even when copying fails; the archive
                    // itself closes in the outer finally.
                    inStream.close();
                    outStream.close();
                }
            }
        } finally {
            zipFile.close();
        }
    }
    
    public static int getSWFVersion (File file) throws InvalidInputException {
        try {
            // Any failure, including a missing file, becomes InvalidInputException naming the
            // path.
            return getSWFVersion(new FileInputStream(file));
        }
        catch (Exception e) {
            throw new InvalidInputException("Invalid swf file " + file.getAbsolutePath());
        }
    }

    public static int getSWFVersion (InputStream is) throws InvalidInputException {
        try {
            byte[] b = new byte[4];
            // One read may fill fewer than four bytes; unfilled slots stay zero, fail the
            // signature test and end in the exception below.
            is.read(b);
            is.close();
            // The first three bytes must be F or C, then W, then S, and the fourth byte is
            // returned as the version, so bytes F W S 10 give 10.
            if ((b[0] == 'F' || b[0] == 'C') && b[1] == 'W' && b[2] == 'S') {
                return b[3];
            }
        } catch (Exception e) {}
        throw new InvalidInputException("Invalid input stream");
    }

    /**
     * Null, missing and directory inputs return null before anything is opened.
     */
    public static String getMimetype (File file) {
        if (file == null) return null;
        if (!file.exists()) return null;
        if (file.isDirectory()) return null;

        ZipFile zip = null;
        try {
            zip = new ZipFile(file);
            // Only the first entry in the archive's order is examined; an archive with no entries
            // makes nextElement throw, which the catch turns into null.
            ZipEntry mimetypeEntry = zip.entries().nextElement();
            if (mimetypeEntry == null) return null;
            if (mimetypeEntry.getMethod() != ZipEntry.STORED) return null;

            InputStream mimetypeIn = zip.getInputStream(mimetypeEntry);
            ByteArrayOutputStream mimetypeBytes = new ByteArrayOutputStream();
            writeThrough(mimetypeIn, mimetypeBytes);
            String mimetype = mimetypeBytes.toString("UTF-8");

            String[] validMimetypes = new String[] {
                "application/vnd.adobe.air-application-installer-package+zip",
                "application/vnd.adobe.air-application-intermediate-package+zip",
                "application/vnd.adobe.air-native-application-installer-package+zip",
                "application/vnd.adobe.air-native-extension-package+zip"
            };

            for (String validMimetype : validMimetypes) {
                // Matching is exact and case sensitive with no trimming, so a trailing newline in
                // the entry means no match and null.
                if (mimetype.equals(validMimetype)) {
                    return mimetype;
                }
            }
        } catch (Exception e) {
            return null;
        } finally {
            // Closing the zip also closes the entry stream, on every return.
            try {
                if (zip != null) zip.close();
            } catch (IOException e) {}
        }

        return null;
    }

    /**
     * {"a","b","c"} with ", " gives "a, b, c", a single element comes back as is, and a null or
     * empty array gives "".
     */
    public static String stringJoin (String[] list, String separator) {
        if (list == null || list.length == 0) {
            return "";
        }

        String joinedString = list[0];

        for (int i = 1; i < list.length; i++) {
            joinedString += separator;
            joinedString += list[i];
        }

        return joinedString;
    }

    /**
     * Splits on runs of non-digits and compares the numbers pair by pair, treating missing parts
     * as zero: 1.10 against 1.9 compares 10 with 9 and is positive, while 2.0 against 2 gives 0.
     */
    public static int compareVersionStrings (String version1, String version2) {
        String[] parts1 = version1.split("\\D+");
        String[] parts2 = version2.split("\\D+");

        for (int i = 0; i < parts1.length || i < parts2.length; i++) {
            int num1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int num2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;

            if (num1 != num2) {
                return new Integer(num1).compareTo(num2);
            }
        }

        return 0;
    }

    public static boolean validateMacResourceAgainstSupportedLanguages (String inFilePath, List<String> inSupportedLanguages) {
        // Only paths whose first segment ends in .lproj are checked, so fr.lproj/Main.nib gives
        // fr, while icons/x.png or a/fr.lproj/x return true without checking.
        if (inFilePath.matches("[^/]+\\.lproj/.*")) {
            String lang = inFilePath.substring(0, inFilePath.indexOf(".lproj/"));
            boolean fileIsValid = false;

            ListIterator<String> it = inSupportedLanguages.listIterator();
            while (it.hasNext()) {
                // Languages are matched ignoring case, so FR in the list accepts fr.lproj; a miss
                // prints a warning to standard output and returns false.
                if (it.next().equalsIgnoreCase(lang)) {
                    fileIsValid = true;
                    break;
                }
            }

            if (fileIsValid == false) {
                System.out.println("Warning: Resource " + lang + ".lproj has been skipped because of mismatch with supported languages information in application descriptor.");
            }

            return fileIsValid;
        }
        return true;
    }
}
