/*
 * Packages a mobile application for iOS by configuring an IPAOutputStream and running the base
 * packager's flow. Almost every setter forwards an option to that stream, so all build settings
 * live in the stream rather than in this class. processExtensions extracts each extension's native
 * static library into a temporary directory and registers its library, linker options and exported
 * symbols with the stream. addExtensions copies each extension's remaining files into the package,
 * splitting the extension SWF into ABC files unless the interpreter is used. Localized resource
 * files are filtered against the app's supported languages, with "zh" expanded into its two script
 * variants.
 */
package com.adobe.air.ipa;

import com.adobe.air.ADTException;
import com.adobe.air.ANEFile;
import com.adobe.air.ApplicationDescriptor;
import com.adobe.air.ApplicationPackager;
import com.adobe.air.ExtensionDescriptor;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;
import com.adobe.air.validator.DescriptorValidationException;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public final class IPAPackager extends ApplicationPackager
{
  /**
   * Returned by getValidationParams for every descriptor, whatever its content: the two namespace
   * constants, the mobile-device profile as the only allowed profile, and two flags.
   */
  public static final ApplicationDescriptor.ValidationParams IPA_VALIDATION_PARAMS =
    new ApplicationDescriptor.ValidationParams(ApplicationDescriptor.NAMESPACE_2_0,
                                               ApplicationDescriptor.NAMESPACE_3_0,
                                               new String[] {ApplicationDescriptor.PROFILE_MOBILE_DEVICE}, false, true);
  
  public IPAPackager()
  {
    super("AIR", "iPhone-ARM", true, false);
    // getIPAStream casts getStream() to IPAOutputStream, so every delegating setter depends on
    // this stream being installed here.
    setStream(new IPAOutputStream());
  }
  
  @Override
  public void setOutput(File output)
    throws FileNotFoundException, IOException
  {
    super.setOutput(output);
    // Runs only after the base class has recorded the output file.
    this.initTempFile("air");
  }  
  
  @Override
  protected ApplicationDescriptor.ValidationParams getValidationParams(ApplicationDescriptor appDescriptor)
  {
    return IPA_VALIDATION_PARAMS;
  }

  public void setOptimizeLevel(int optLevel)
  {
    getIPAStream().setOptimizeLevel(optLevel);
  }
  
  public void setCompressSWF(boolean compressFlag)
  {
    getIPAStream().setCompressSWF(compressFlag);
  }
  
  public void setVerbose(int verbosity)
  {
    getIPAStream().setVerbose(verbosity);
  }
  
  public int getVerbose()
  {
    return getIPAStream().getVerbose();
  }
  
  @Override
  public void setDebug(boolean debugFlag)
  {
    getIPAStream().setDebug(debugFlag);
  }
  
  public void setNoStrip(boolean noStripFlag)
  {
    getIPAStream().setNoStrip(noStripFlag);
  }
  
  public void setEnableSSC(boolean enableSSC)
  {
    getIPAStream().setEnableSSC(enableSSC);
  }
  
  public void setModuleSplitLimit(int splitLimit)
  {
    getIPAStream().setModuleSplitLimit(splitLimit);
  }
  
  public void setPoolSize(int poolSize)
  {
    getIPAStream().setPoolSize(poolSize);
  }
  
  public void setForce32Bit(boolean force32Bit)
  {
    getIPAStream().setForce32Bit(force32Bit);
  }
  
  public void setStackSize(String stackSize)
  {
    getIPAStream().setStackSize(stackSize);
  }

  public void setLogAOTPerf(boolean logPerf)
  {
    getIPAStream().setLogAOTPerf(logPerf);
  }
  
  public void setDebugRuntime(boolean debugRuntimeFlag)
  {
    getIPAStream().setDebugRuntime(debugRuntimeFlag);
  }
  
  public void setDebugBuiltins(boolean debugBuiltinsFlag)
  {
    getIPAStream().setDebugBuiltins(debugBuiltinsFlag);
  }
  
  public void setSamplerEnabled(boolean samplerEnabledFlag)
  {
    getIPAStream().setSamplerEnabled(samplerEnabledFlag);
  }
  
  @Override
  public void setForOutgoingDebuggingConnection(String debugHost, int debugPort)
    throws IOException
  {
    getIPAStream().setForOutgoingDebuggingConnection(debugHost, debugPort);
  }
  
  @Override
  public void setForIncomingDebuggerConnection(int portToListenOn)
    throws IOException
  {
    getIPAStream().setForIncomingDebuggerConnection(portToListenOn);
  }
  
  public void setUseInterpreter(boolean interpreterFlag)
  {
    getIPAStream().setUseInterpreter(interpreterFlag);
  }
  
  public void setDryRun(boolean dryRun)
  {
    getIPAStream().setDryRun(dryRun);
  }
  
  /**
   * Only "x86-simulator-air" changes the native platform to "iPhone-x86", which the extension
   * methods then use to find native libraries. Any other target leaves m_targetPlatform unchanged
   * and only reaches the stream.
   */
  public void setTarget(String target)
  {
    if (target.equals("x86-simulator-air")) {
      m_targetPlatform = "iPhone-x86";
    }
    getIPAStream().setTarget(target);
  }
  
  public void setSDKLocation(String location)
  {
    getIPAStream().setSDKLocation(new File(location));
  }
  
  @Override
  public void setDeviceSDKDirectory(File sdkDir)
    throws InvalidInputException
  {
    // The existence check comes first, so a missing path reports "does not exist" rather than "is
    // not a directory".
    if (!sdkDir.exists()) {
      throw new InvalidInputException("Directory " + sdkDir.getPath() + " does not exist.");
    } else if (!sdkDir.isDirectory()) {
      throw new InvalidInputException(sdkDir.getPath() + " is not a directory.");
    } 
    getIPAStream().setPlatformSDKLocation(sdkDir);
  }
  
  public void setRemoteContentURI(String remoteContent)
  {
    getIPAStream().setRemoteContentURI(remoteContent);
  }
  
  public void setTimeout(int timeoutSeconds)
  {
    getIPAStream().setTimeout(timeoutSeconds);
  }
  
  public void addExtraABC(String abc)
  {
    getIPAStream().addExtraABC(abc);
  }
  
  public void addLinkerOption(String linkoption)
  {
    getIPAStream().addLinkerOption(linkoption);
  }
  
  public void compileShellApp()
    throws IOException
  {
    getIPAStream().compileShellApp();
  }

  @Override
  public void setPackageConfiguration(String configType)
  {
    getIPAStream().setPackageConfiguration(configType);
  }
  
  public void setMobileProvisioningProfile(File profile)
  {
    getIPAStream().setMobileProvisioningProfile(profile);
  }

  /**
   * Same as createPackage, including the OS version check.
   */
  public void createIPA()
    throws GeneralSecurityException, IOException
  {
    this.createPackage();
  }

  @Override
  public void createPackage()
    throws IOException, GeneralSecurityException
  {
    // On Mac hosts the first two dot-separated parts of os.version are parsed as integers. For
    // example "10.4.11" gives 10 and 4, which is rejected, while "10.6" or "11.2" passes. Other
    // hosts skip the check entirely.
    if (System.getProperty("os.name").indexOf("Mac") != -1)
    {
      String[] versionNumbers = System.getProperty("os.version").split("\\.");
      int majorVersion = Integer.parseInt(versionNumbers[0]);
      int minorVersion = Integer.parseInt(versionNumbers[1]);
      if ((majorVersion < 10) || ((majorVersion == 10) && (minorVersion < 5)))
      {
        throw new ADTException("IPA packaging is not supported on mac 10.4 and earlier", 5);
      }
    }
    super.createPackage();
  }
  
  @Override
  public void setValidate(boolean validate)
  {
    super.setValidate(validate);
  }
  
  @Override
  protected void processExtensions()
    throws IOException, DescriptorValidationException, InvalidInputException
  {
    // The base processing runs first, so getExtensions() is already filled in before the native
    // libraries are extracted below.
    super.processExtensions();

    File tempDir = Utils.createTempDirectory();
    // Registered for cleanup because the extracted .a files must outlive this method until the
    // stream links them.
    addFileForCleanup(tempDir);
    
    // One buffer is reused for every extension's copy loop.
    byte[] buf = new byte[1024];
    for (ANEFile ane : getExtensions())
    {
      try
      {
        // Extensions with no native library for the current platform are skipped and register
        // nothing with the stream.
        String nativeLibraryPath = ane.getNativeLibraryPath(m_targetPlatform);
        if (nativeLibraryPath != null) {

            ZipFile zipFile = new ZipFile(ane.getFile());
            
            InputStream in = zipFile.getInputStream(zipFile.getEntry(nativeLibraryPath));
            // The file name follows the lib<id>.a pattern, so an extension with id "foo" becomes
            // libfoo.a, matching the id passed to addExtensionsLib below.
            OutputStream out = new BufferedOutputStream(new FileOutputStream(new File(tempDir, "lib" + ane.id() + ".a")));
            
            int n = 0;
            while ((n = in.read(buf, 0, 1024)) > -1) {
              out.write(buf, 0, n);
            }
            
            in.close();
            out.close();
            
            // for >= 3.1, read the platform options from the ane and add the linker options.
            // otherwise, link against all frameworks
            if (ane.getDescriptor().namespaceCompare(ExtensionDescriptor.NAMESPACE_3_1) >= 0)
            {
              // Linker options come from platform.xml inside the extension's platform directory;
              // if that entry is absent, no options are added and linking of all frameworks is not
              // switched on either.
              String platformOptionsPath = ane.getPlatformPath(m_targetPlatform) + "/" + "platform.xml";
              ZipEntry platformOptionsFile = zipFile.getEntry(platformOptionsPath);
              if (platformOptionsFile != null)
              {
                IosExtensionDescriptor desc = new IosExtensionDescriptor(zipFile.getInputStream(platformOptionsFile), true, platformOptionsFile.getName());
                ArrayList<String> linkerOptions = desc.linkerOptions();
                for (String option : linkerOptions)
                {
                  getIPAStream().addLinkerOption(option);
                }
              }  
            }
            else 
            {
              getIPAStream().setLinkAllFrameworks(true);
            }
            zipFile.close();
            
            // Each native extension adds its library id and its initializer and finalizer names as
            // exported symbols for the link step.
            getIPAStream().addExtensionsLib(ane.id());
            getIPAStream().addExportedSymbol(ane.getInitializer(m_targetPlatform));
            getIPAStream().addExportedSymbol(ane.getFinalizer(m_targetPlatform));
        }
      }
      catch (IOException ioe)
      {
        // Any I/O failure while reading the extension archive is reported as an invalid native
        // extension file, and packaging stops at that extension.
        throw new InvalidInputException(ane.getFile().getAbsoluteFile() + " is not a valid native extension file.");
      }
    }
    // Set once after the loop, so the stream sees one directory that holds every extracted
    // library.
    getIPAStream().setExtLibDir(tempDir.getPath());
  }

  @Override
  protected void addExtensions() throws IOException, DescriptorValidationException,
                                        InvalidInputException
  {
    File tempDir = Utils.createTempDirectory();
    for (ANEFile ane : getExtensions())
    {
      // If the extension does not declare the target platform, its default platform's files are
      // packaged instead, and pathPrefix follows that choice.
      String platform = ane.supportsPlatform(m_targetPlatform, true, false) ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM;

      String platformOptionsPath = ane.getPlatformPath(platform) + "/" + "platform.xml";
      String pathPrefix = "META-INF/ANE/" + platform + "/";
      ZipFile zipFile = new ZipFile(ane.getFile());
      ANEFile.ZipEntryIterator entries = ane.getFilesForPlatform(platform);
      for(ZipEntry entry : entries)
      {
        String entryName = entry.getName();

        // skip the native library file
        if (entryName.equals(ane.getNativeLibraryPath(platform)))
        {
          continue;
        }
        // skip the library.swf
        else if (entryName.equals("library.swf"))
        {
          continue;
        }
        // add the extension.swf to the correct file in the package
        else if(entryName.equals(ane.getExtensionSwfPath(platform)))
        {
          // When compiling ahead of time, each ABC block of the SWF goes to a numbered file,
          // <id>-0.abc, <id>-1.abc and so on, which is handed to the stream. The stripped SWF is
          // what gets packaged. With the interpreter, the SWF is copied unchanged.
          if (!getIPAStream().getUseInterpreter())
          {
            InputStream swfStream = zipFile.getInputStream(entry);
            SWFUtils util = null;
            try
            {
              util = new SWFUtils(swfStream, getIPAStream().getCompressSWF(), true);
            }
            catch(NoSuchAlgorithmException nsae)
            {
              throw new InvalidInputException("Invalid swf " + entry.getName() + " in extension " + ane.id());
            }
            int index = 0;
            for(byte[] abcData : util.getABCs())
            {
              File temp = new File(tempDir, ane.id() + "-" + index + ".abc");
              // The file is registered with the stream before its bytes are written. Only its path
              // is passed here.
              getIPAStream().addExtensionAbc(temp);
              FileOutputStream fop = new FileOutputStream(temp);
              fop.write(abcData);
              fop.flush();
              fop.close();
              index++;
            }

            File strippedSwfFile = new File(tempDir, ane.id() + "-stripped.swf");
            util.exportToFile(strippedSwfFile);

            getADTStream().addFile(strippedSwfFile, "META-INF/AIR/extensions/" 
                + ane.id() + "/" + entryName, true);
          }
          else
          {
            getADTStream().addFileFromZipEntry(entry, entries.getZipFile(), "META-INF/AIR/extensions/"
                + ane.id() + "/" + entryName);
          }
        }
        // files outside this platform's directory, and the platform options file, go under the extension's directory
        else if (!entryName.startsWith(pathPrefix) || 
                  (ane.getDescriptor().namespaceCompare(ExtensionDescriptor.NAMESPACE_3_1) >= 0 && entryName.equals(platformOptionsPath)))
        {
          getADTStream().addFileFromZipEntry(entry, entries.getZipFile(), "META-INF/AIR/extensions/"
                                              + ane.id() + "/" + entryName);
        }
        // copy all other files of this platform into the package root
        else
        {
          // Files in the platform directory move to the package root with the prefix removed. For
          // example, with prefix "META-INF/ANE/iPhone-ARM/", the entry
          // "META-INF/ANE/iPhone-ARM/en.lproj/a.strings" becomes "en.lproj/a.strings". Each file
          // is first checked against the supported language list, and any file that fails the
          // check is dropped.
          if (!validateAssetFile(getApplicationDescriptor(), entryName.substring(pathPrefix.length()))) {
            continue;  
          }
          getADTStream().addFileFromZipEntry(entry, entries.getZipFile(), entryName.substring(pathPrefix.length()));

        }
      }
      zipFile.close();
      // The iterator holds its own ZipFile, separate from the one opened at 322, so both are
      // closed.
      entries.getZipFile().close();
    }
  }
  
  private IPAOutputStream getIPAStream()
  {
    return (IPAOutputStream)getStream();
  }
  
  /**
   * The result may be the list returned by the descriptor, changed in place, or a new copy of the
   * full language list when the descriptor gives none.
   */
  public List<String> getSupportedLanguagesList(ApplicationDescriptor appDescriptor)
  {
    List<String> supportedLanguages = appDescriptor.supportedLanguages();
    
    if (supportedLanguages == null) {
      // if the supportedLanguages list is not specified in the app descriptor, include all supported languages
      // A fresh list is built so the additions below do not change the shared constant.
      supportedLanguages = new ArrayList<>(ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES);
    }
  
    // if "zh" is in the list of languages then replace it with zh_Hans and zh_Hant
    ListIterator<String> langListIter = supportedLanguages.listIterator();
    while (langListIter.hasNext()) {
      // Only the first "zh" is replaced. For example ["en","zh","fr"] becomes
      // ["en","fr","zh_Hans","zh_Hant"], with the new entries appended at the end. The break is
      // needed because adding to the list makes the iterator unusable.
      if (langListIter.next().equals("zh")) {
        langListIter.remove();
        supportedLanguages.add("zh_Hans");
        supportedLanguages.add("zh_Hant");
        break;
      }
    }
    return supportedLanguages;
  }

  @Override
  protected boolean validateAssetFile(ApplicationDescriptor appDescriptor, String filePath) {
    // The language list is rebuilt on every call, once for each root-level resource file copied by
    // addExtensions.
    return Utils.validateMacResourceAgainstSupportedLanguages(filePath, getSupportedLanguagesList(appDescriptor));
  }
}
