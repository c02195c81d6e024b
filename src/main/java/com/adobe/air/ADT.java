/*
 * Parses the adt command line and takes one of two paths. For packaging, a target picks an IPA or
 * APK packager, which is configured from the options, signed with a loaded keystore, given a
 * descriptor and sources or a prebuilt .airi or .air file, and then built. For device commands,
 * the iOS simulator bridge does the work. run maps every outcome to an exit code: 0 on success, 1
 * for reported ERROR messages or unexpected failures, 2 for usage errors, or an ADTException's own
 * code. The packager is kept in a field so run's finally block can clean it up.
 */
package com.adobe.air;

import com.adobe.air.apk.APKPackager;
import com.adobe.air.ios.IOSSimulatorOperations;
import com.adobe.air.ipa.IPAPackager;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.argv.Arguments;
import com.adobe.argv.UsageError;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.List;

public class ADT
{
    /**
     * Targets that select the iOS packager; createPackager reads the -interpreter and -simulator
     * parts of these names again.
     */
    private static final List<String> IPA_TARGETS = Arrays.asList("ipa-test", "ipa-debug", "ipa-ad-hoc",
        "ipa-app-store", "ipa-test-interpreter", "ipa-debug-interpreter", "ipa-test-interpreter-simulator",
        "ipa-debug-interpreter-simulator");

    private static final List<String> APK_TARGETS = Arrays.asList("apk", "apk-debug", "apk-emulator",
        "apk-captive-runtime", "apk-profile");

    /**
     * The target lists are joined in from the two lists above, so the printed usage stays in step
     * with the accepted targets.
     */
    private static final String USAGE =
        "usage:\n"
        + "  adt -package -target TARGET [-provisioning-profile FILE] [-platformsdk DIR] [-connect HOST | -listen PORT]\n"
        + "      [-extdir DIR]... -storetype pkcs12 -keystore FILE -storepass PASS OUTPUT\n"
        + "      (DESCRIPTOR FILE_OR_DIR... | INPUT.airi | INPUT.air)\n"
        + "  TARGET: " + String.join(", ", IPA_TARGETS) + ", " + String.join(", ", APK_TARGETS) + "\n"
        + "  adt -installApp -platform ios -platformsdk DIR -device ios-simulator -package FILE.ipa\n"
        + "  adt (-uninstallApp | -launchApp | -appVersion) -platform ios -platformsdk DIR -device ios-simulator -appid ID";

    /**
     * A first argument from this list sends run down the device path; only -installApp takes
     * -package, and the others take -appid.
     */
    private static final List<String> DEVICE_COMMANDS = Arrays.asList("-installApp", "-uninstallApp", "-launchApp",
        "-appVersion");

    /**
     * The simulator bridge, under the SDK's lib folder.
     */
    private static final String SIMULATOR_BRIDGE = "aot/bin/isb";

    /**
     * Paired with the host given to -connect; -listen reads its port from the command line
     * instead.
     */
    private static final int DEBUG_PORT = 7935;

    public static void main(String[] args)
    {
        System.exit(run(args));
    }

    /**
     * Runs one command and returns its exit code. Relative paths are taken from the current
     * folder, the user.dir property.
     */
    public static int run(String[] args)
    {
        ADT adt = new ADT();
        try
        {
            Arguments arguments = new Arguments(args);
            if (arguments.acceptEquals("-package"))
            {
                adt.packageApplication(arguments);
            }
            else if (arguments.peek() && DEVICE_COMMANDS.contains(args[0]))
            {
                adt.deviceCommand(arguments.accept(), arguments);
            }
            else
            {
                throw new UsageError("Unknown command.");
            }
            // Packaging can fail without an exception: the listener counts ERROR messages into
            // m_errors, and any count above zero gives exit code 1.
            return adt.m_errors == 0 ? 0 : 1;
        }
        catch (UsageError e)
        {
            System.err.println(e.getMessage());
            System.err.println(USAGE);
            return 2;
        }
        catch (DescriptorValidationException e)
        {
            for (Message message : e.getMessages())
            {
                if (message.file == null)
                {
                    // Validation messages can arrive without a file; they are labelled with the
                    // descriptor path as typed, so each printed line names it.
                    message.file = adt.m_descriptorName;
                }
                System.err.println(message);
            }
            return 1;
        }
        catch (ADTException e)
        {
            System.err.println(e.getMessage());
            return e.getExitCode();
        }
        catch (Exception e)
        {
            System.err.println(e.getMessage() != null ? e.getMessage() : e.toString());
            return 1;
        }
        finally
        {
            // The device path never sets m_packager, hence the null check; for packaging it is set
            // as soon as the target is known, so temp and cleanup files go even when a later step
            // throws.
            if (adt.m_packager != null)
            {
                adt.m_packager.cleanup();
            }
        }
    }

    /**
     * Options may come in any order until the first token that is not a known option, which
     * becomes the output; the rest is input. Example: -target apk -storetype pkcs12 -keystore
     * k.p12 out app.xml bin gives output out with .apk, descriptor app.xml and the sources under
     * bin.
     */
    private void packageApplication(Arguments arguments) throws Exception
    {
        if (!arguments.acceptEquals("-target"))
        {
            throw new UsageError("-target is required.");
        }
        String target = arguments.accept();
        ApplicationPackager packager = createPackager(target);
        m_packager = packager;
        packager.setPackageConfiguration(target);

        String storeType = null;
        File keyStoreFile = null;
        String storePass = null;
        String output = null;
        while (output == null)
        {
            if (arguments.acceptEquals("-provisioning-profile"))
            {
                if (!(packager instanceof IPAPackager))
                {
                    throw new UsageError("-provisioning-profile is for iOS targets only.");
                }
                ((IPAPackager) packager).setMobileProvisioningProfile(file(arguments.accept()));
            }
            else if (arguments.acceptEquals("-platformsdk"))
            {
                packager.setDeviceSDKDirectory(file(arguments.accept()));
            }
            else if (arguments.acceptEquals("-connect"))
            {
                packager.setForOutgoingDebuggingConnection(arguments.accept(), DEBUG_PORT);
            }
            else if (arguments.acceptEquals("-listen"))
            {
                packager.setForIncomingDebuggerConnection(port(arguments.accept()));
            }
            else if (arguments.acceptEquals("-extdir"))
            {
                packager.addExtensionDir(file(arguments.accept()));
            }
            else if (arguments.acceptEquals("-storetype"))
            {
                storeType = arguments.accept();
            }
            else if (arguments.acceptEquals("-keystore"))
            {
                keyStoreFile = file(arguments.accept());
            }
            else if (arguments.acceptEquals("-storepass"))
            {
                storePass = arguments.accept();
            }
            else
            {
                output = arguments.accept();
                // A leading dash here means an unrecognised option, such as a misspelt -storpass,
                // not an output name.
                if (output.startsWith("-"))
                {
                    throw new UsageError("Unknown option " + output + ".");
                }
            }
        }

        // -storepass is optional; without it the keystore is loaded with a null password.
        if (storeType == null || keyStoreFile == null)
        {
            throw new UsageError("Signing is required: give -storetype and -keystore.");
        }
        char[] password = storePass == null ? null : storePass.toCharArray();
        KeyStore keyStore = KeyStore.getInstance(storeType);
        InputStream in = new FileInputStream(keyStoreFile);
        try
        {
            keyStore.load(in, password);
        }
        finally
        {
            in.close();
        }
        packager.setKeyStore(keyStore, password);

        packager.setOutput(Utils.getFileWithExtension(file(output).getPath(), m_extension));

        String input = arguments.accept();
        // Only a single remaining input ending in .airi or .air is a prebuilt file. Example: out
        // app.airi repackages app.airi, while out app.air extra.swf treats app.air as the
        // descriptor and extra.swf as a source.
        if (!arguments.peek() && input.endsWith(".airi"))
        {
            packager.setIntermediateFile(file(input));
        }
        else if (!arguments.peek() && input.endsWith(".air"))
        {
            packager.setAIRFile(file(input));
        }
        else
        {
            m_descriptorName = input;
            packager.setApplicationDescriptor(file(input));
            if (!arguments.peek())
            {
                throw new UsageError("No files to package.");
            }
            while (arguments.peek())
            {
                addSource(packager, arguments.accept());
            }
        }

        // Messages go to stderr as they arrive, and progress is ignored; severity is compared
        // ignoring case, so Error and ERROR both count toward the exit code.
        packager.setListener(new Listener()
        {
            public void progress(int completed, int total)
            {
            }

            public void message(Message message)
            {
                System.err.println(message);
                if (message.severity.equalsIgnoreCase("ERROR"))
                {
                    m_errors++;
                }
            }
        });
        packager.createPackage();
    }

    /**
     * Runs an install, uninstall, launch or version query on the iOS simulator, through its bridge.
     */
    private void deviceCommand(String command, Arguments arguments) throws Exception
    {
        IOSSimulatorOperations simulator = new IOSSimulatorOperations();
        simulator.setSimulatorBridgePath(new File(Utils.getSDKLibDir(), SIMULATOR_BRIDGE).getPath());
        File application = null;
        String appId = null;
        boolean platformSdk = false;
        // Options are read strictly as name and value pairs, in any order.
        while (arguments.peek())
        {
            String option = arguments.accept();
            String value = arguments.accept();
            // -platform and -device are accepted only with the values ios and ios-simulator, and
            // are then ignored; any other value falls through to the unknown-option error.
            if ((option.equals("-platform") && value.equals("ios")) || (option.equals("-device") && value.equals("ios-simulator")))
            {
                continue;
            }
            else if (option.equals("-platformsdk"))
            {
                simulator.setIOSSimulatorSDK(file(value));
                platformSdk = true;
            }
            else if (option.equals("-package") && command.equals("-installApp"))
            {
                application = file(value);
            }
            else if (option.equals("-appid") && !command.equals("-installApp"))
            {
                appId = value;
            }
            else
            {
                throw new UsageError("Unknown option " + option + " " + value + ".");
            }
        }
        if (!platformSdk)
        {
            throw new UsageError("-platformsdk is required.");
        }
        if (command.equals("-installApp"))
        {
            simulator.installApplication(application);
        }
        else if (command.equals("-uninstallApp"))
        {
            simulator.uninstallApplication(appId);
        }
        else if (command.equals("-launchApp"))
        {
            simulator.launchApplication(appId);
        }
        else
        {
            System.out.println(simulator.getApplicationVersion(appId));
        }
    }

    private ApplicationPackager createPackager(String target) throws UsageError
    {
        // Sets m_extension for the output name as a side effect. Example:
        // ipa-debug-interpreter-simulator gets the interpreter and the x86-simulator-air target,
        // while ipa-app-store gets neither.
        if (IPA_TARGETS.contains(target))
        {
            IPAPackager packager = new IPAPackager();
            if (target.contains("-interpreter"))
            {
                packager.setUseInterpreter(true);
            }
            if (target.endsWith("-simulator"))
            {
                packager.setTarget("x86-simulator-air");
            }
            m_extension = ".ipa";
            return packager;
        }
        if (APK_TARGETS.contains(target))
        {
            m_extension = ".apk";
            return new APKPackager();
        }
        throw new UsageError("Unknown target " + target + ".");
    }

    /**
     * A file goes in under the path it was given by; a folder adds the files under it.
     */
    private void addSource(ApplicationPackager packager, String path) throws InvalidInputException
    {
        File source = file(path);
        if (!source.exists())
        {
            throw new InvalidInputException(path + " does not exist.");
        }
        // Uses forward slashes and drops leading ./ runs and trailing slashes: ./assets/ becomes
        // assets, and ./ becomes empty, so its children are named bare.
        path = path.replace(File.separatorChar, '/').replaceAll("^(\\./)+|/+$", "");
        // Refuses paths that climb out once normalised; for example, a/../../x normalises to ../x.
        if (Paths.get(path).normalize().startsWith(".."))
        {
            throw new InvalidInputException(path + " is outside the current folder.");
        }
        if (source.isDirectory())
        {
            // Each child recurses with its joined relative path; the order of list does not
            // matter, since the packager keeps sources sorted by path.
            for (String child : source.list())
            {
                addSource(packager, path.isEmpty() || path.equals(".") ? child : path + "/" + child);
            }
        }
        else
        {
            packager.addSourceWithPath(source, path);
        }
    }

    /**
     * Resolves against the user.dir property, so setting that property moves every relative input
     * and output.
     */
    private static File file(String path)
    {
        File file = new File(path);
        return file.isAbsolute() ? file : new File(System.getProperty("user.dir"), path);
    }

    /**
     * A non-numeric -listen value becomes a usage error with exit code 2, not a
     * NumberFormatException with exit code 1.
     */
    private static int port(String port) throws UsageError
    {
        try
        {
            return Integer.parseInt(port);
        }
        catch (NumberFormatException e)
        {
            throw new UsageError("Invalid port " + port + ".");
        }
    }

    private ApplicationPackager m_packager;
    private String m_extension;
    private String m_descriptorName;
    private int m_errors = 0;
}
