/*
 * Builds an application package for a target platform, either from an application descriptor plus
 * source files or by repackaging an existing .airi or .air archive. createPackage drives the work.
 * In the sources path it parses and validates the descriptor and resolves each native extension
 * the descriptor requires against candidate .ane files. Those candidates come from directories
 * added through addExtensionDir and from the AIR_EXTENSION_PATH variable. It then writes the
 * descriptor, checks extension signatures with an external SDK tool, and copies the extension
 * files and then the sources into the ADT stream. Inputs must be set through the setters before
 * createPackage is called, and subclasses supply validation parameters and may override the hook
 * methods.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Generates an application package.
 * Note: the input sources for creating a package should include the application 
 *       descriptor file and assets. Native extension contents are automatically 
 *       added if the specified application descriptor requires native extensions.
 */

public abstract class ApplicationPackager extends ADTPackager
{
    /**
     * The two flags decide which deployment kinds of native extension are accepted; with both
     * false, any required extension makes processExtensions fail.
     */
    protected ApplicationPackager( String subtype, String targetPlatform, boolean allowAppBundledExtensions, boolean allowDeviceBundledExtensions )
    {
        super( subtype );
        m_allowAppBundledExtensions =  allowAppBundledExtensions;
        m_allowDeviceBundledExtensions = allowDeviceBundledExtensions;
        m_targetPlatform = targetPlatform;
    }
     
    /**
     * Invoked in the end to actually create the package
     */
    @Override
    public void createPackage() throws GeneralSecurityException, InvalidInputException, IOException
    {
        reportProgress( 0 );

        // Inputs count as complete with either a .air or .airi file, or a descriptor together with
        // at least one source.
        if ( getOutput() == null )
        {
            throw new IllegalStateException( "output not set" );
        }

        if (( m_airFile == null && m_airiFile == null )
            && ( m_applicationDescriptorFile == null || getSources().isEmpty() ))
        {
            throw new IllegalStateException( "inputs not set" );
        }

        getADTStream().setPackager(this);

        // A non-empty source map selects the build-from-sources path even if a .air file was set
        // earlier, because addSourceWithPath only refuses sources after a .airi file.
        if ( !getSources().isEmpty() )
        {
            // The order matters: the descriptor must be parsed before processExtensions reads its
            // required extensions and root SWF version, and signatures are checked before
            // addExtensions copies any extension file.
            validateApplicationDescriptor();
            processExtensions();
            addSpecialFiles();
            validateExtensionSignatures();
            addExtensions();
        
            // Each source is written under its package path; sources for which validateAssetFile
            // returns false are skipped without error.
            for ( String path : getSources().keySet() )
            {
                File file = getSources().get( path );
                if( validateAssetFile( getApplicationDescriptor(), path ) )
                {
                    getStream().addFile( file, path, m_sign );
                }
            }
        }
        else
        {
            ZipFile incomingPackage;
            String expectedMimetype;
            // When both archives are set, the .airi file is the one used.
            if ( m_airiFile != null ) {
                incomingPackage = new ZipFile( m_airiFile );
                expectedMimetype = "application/vnd.adobe.air-application-intermediate-package+zip";
            } else if ( m_airFile != null ) {
                incomingPackage = new ZipFile( m_airFile );
                expectedMimetype = "application/vnd.adobe.air-application-installer-package+zip";
            } else {
                throw new IllegalStateException( "inputs not set" );
            }
            
            try
            {
                getADTStream().addMimeTypeFile( getMimetype(), true );
                getADTStream().addAIRFile( incomingPackage, expectedMimetype, m_targetPlatform, null );
                // In this path the descriptor comes from the archive rather than from
                // m_applicationDescriptorFile, so getApplicationDescriptor returns it only after
                // addAIRFile has run.
                m_applicationDescriptor = getADTStream().getApplicationDescriptor();
            }
            finally
            {
                // Zip file is no longer used once its contents are added.
                incomingPackage.close();
            }
       }
        // The signature is finalized before the stream is closed, and renameOutput is not reached
        // if any earlier step throws.
        if ( m_sign )
        {
            getStream().finalizeSig();
        }

        getStream().close();

        renameOutput();

        reportProgress( 100 );
    }

    /**
     * Reports the progress of the operation to the interested party
     */
    private void reportProgress( int percentDone )
    {
        // Progress is given as a value out of 100; createPackage only ever reports 0 and 100.
        if ( m_listener != null )
        {
            m_listener.progress( percentDone, 100 );
        }
    }

    protected void validateApplicationDescriptor()
               throws DescriptorValidationException
    {
        // Replaces any descriptor from an earlier run; m_validate, inherited from the superclass,
        // is handed to the parse.
        m_applicationDescriptor = new ApplicationDescriptor( m_applicationDescriptorFile, m_validate );
        getApplicationDescriptor().validate( getValidationParams( m_applicationDescriptor ), getSources() );
    }

    protected void processExtensions()
              throws IOException, DescriptorValidationException, InvalidInputException
    {
        // Directories from AIR_EXTENSION_PATH are appended to the candidate list on each call,
        // before the required ids are read.
        processAirExtensionPath();
        Set<String> extensionIds = m_applicationDescriptor.getRequiredExtensions();
        // With no required extensions, m_extensions stays empty, so the later signature and copy
        // steps do nothing.
        if ( extensionIds == null 
             || extensionIds.size() == 0 )
        {
            return;
        }

        if ( !m_allowAppBundledExtensions 
             && !m_allowDeviceBundledExtensions )
        {
            throw new InvalidInputException( "Native extensions are not allowed for the current target." );
        }

        // Holds the ANE read from each file whose id was not being searched for, so a later id can
        // be checked from here without opening its file again.
        HashMap<File, ANEFile> aneCache = new HashMap<File, ANEFile>();
        // Both limits are computed once: an extension's namespace API version may not exceed the
        // application's, and its largest SWF version may not exceed the root SWF version.
        int cAppRootSWFVersion = m_applicationDescriptor.getApplicationRootSWFVersion( getSources() );
        int cAppNSVersion = ApplicationDescriptor.GetAPIVersionForNSURI( m_applicationDescriptor.getNamespaceURI() );
        
        // Example: ids {a, b} and candidates [x.ane with id b, y.ane with id a]; for a, x is read,
        // found to be b and cached, then y matches and is removed afterwards; for b, x comes from
        // the cache without being opened again.
        for( String id : extensionIds )
        {
            boolean foundANE = false;
            
            // Collects every file whose id matches, including ones skipped for lacking platform
            // support, so all of them leave the candidate list once the id is resolved.
            List<File> processedExtensions = new LinkedList<File>();

            for( File file : m_availableExtensions )
            {
                // Will throw an exception if it's not a valid ANE
                ANEFile ane = aneCache.containsKey( file ) ? aneCache.get( file ) : new ANEFile( file );

                if ( !id.equals( ane.id() ))
                {
                    aneCache.put( file, ane );
                    continue;
                }
                processedExtensions.add( file );

                // We found an ane with the requested ID
                boolean supportsPlatform = ane.supportsPlatform( m_targetPlatform, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions );
                boolean supportsDefault = ane.supportsPlatform( ANEFile.DEFAULT_PLATFORM, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions );
                
                if( m_targetPlatform != "ALL" 
                    && !supportsPlatform 
                    && !supportsDefault 
                  )
                {                    
                    // This is the correct extension, but doesn't support the target platform
                    // So keep looking for another extension with this id.
                    continue;
                }

                // Without direct support for the target, the default platform's implementation is
                // used, and addExtensions repeats the same choice when copying files.
                if( !supportsPlatform )
                {
                    System.out.println( "Warning: Using default implementation for native extension '"+id+"'" );
                }

                // Found the ane that matches the application; Do some validations;
                if ( cAppNSVersion < ane.getDescriptor().getAPIVersionForExtensionNS())
                {
                    throw new InvalidInputException( "Included native extension '" + id + "' specifies namespace '"
                                                     + ane.getDescriptor().getNamespaceURI() + "' which is greater than the application namespace: " 
                                                     + m_applicationDescriptor.getNamespaceURI() );
                }

                // Example: with a root SWF version of 13, an extension whose largest SWF version
                // for the chosen platform is 14 stops packaging.
                int cExtMaxSWFVersion = ane.getMaxSWFVersion( supportsPlatform ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM );
                if( cExtMaxSWFVersion > cAppRootSWFVersion )
                {
                    throw new InvalidInputException( "Included native extension '"+id+"' includes a SWF version "
                                                     +cExtMaxSWFVersion+" which is greater than the version of the root SWF of this application: "+cAppRootSWFVersion );
                }
                
                // we're all good, we can use this ANE.
                // add it to the list of extensions, and stop looking for this id;
                m_extensions.add( ane );
                foundANE = true;
                break;
            }

            // This check comes before removeAll, so on failure the candidate list is left
            // unchanged.
            if ( !foundANE )
            {
                throw new InvalidInputException( "An implementation for native extension '" + id + "' required "
                                                 + "by the application was not found for the target platform." );
            }

            // Files of this id are dropped; files of other ids stay for the searches for later ids.
            m_availableExtensions.removeAll(processedExtensions);
        }
    }

     /**
      * Runs only when validateExtensions, from the superclass, returns true; an unsigned ANE fails
      * before the external tool is started, and the first failing extension stops packaging.
      */
     private void validateExtensionSignatures() throws IOException, InvalidInputException
     {
        if ( validateExtensions() )
        {
            for( ANEFile ane : m_extensions )
            {
                if ( !ane.isSigned() )
                {
                    throw new InvalidInputException(ane.getFile().getCanonicalPath() + " is not signed.");
                }
                invokeANESignatureValidation( ane.getFile().getCanonicalPath() );
            }
        }
    }

    protected void addExtensions() throws IOException, DescriptorValidationException, InvalidInputException
    {
     
        for( ANEFile ane : m_extensions )
        {

            boolean supportsPlatform = ane.supportsPlatform( m_targetPlatform, m_allowAppBundledExtensions, m_allowDeviceBundledExtensions );
            // Picks the same platform that processExtensions validated for this ANE, so the copied
            // files match that implementation.
            ANEFile.ZipEntryIterator entries = ane.getFilesForPlatform( supportsPlatform ? m_targetPlatform : ANEFile.DEFAULT_PLATFORM );
            ZipFile zipfile = entries.getZipFile();
            // The central directory is searched for each entry to recover its stored permissions,
            // which are passed along with the copied file; an entry missing there aborts packaging
            // with an IOException.
            CentralDirectoryReader cdr = new CentralDirectoryReader(zipfile);
            try
            {
                for( ZipEntry entry : entries )
                {
                    String zippedEntry = entry.getName();
                    if(!cdr.searchHeader(zippedEntry))
                    {
                        throw new IOException("Could not find entry for " + zippedEntry + "in ZIP file central directory");
                    }

                    // Example: an entry named library.swf in an ANE with id x is stored at
                    // META-INF/AIR/extensions/x/library.swf.
                    getADTStream().addFileFromZipEntry(entry, entries.getZipFile(), "META-INF/AIR/extensions/" + ane.id() + "/" + entry.getName(), cdr.getPermissions());
                }
            }
            finally
            {
                // Both readers are closed even when a copy fails, before the next ANE is opened.
                cdr.close();
                zipfile.close();
            }
        }
    }

    private void processAirExtensionPath() throws InvalidInputException
    {
        // Entries are split on the platform path separator and trimmed; entries that aren't
        // existing directories are ignored, unlike a direct call to addExtensionDir, which throws.
        String extpath = System.getenv( "AIR_EXTENSION_PATH" ); 

        if ( extpath != null )
        {
            String extdirs[] = extpath.split( File.pathSeparator );
            for( String extdir : extdirs )
            {
                extdir = extdir.trim();
                File f = new File ( extdir );
                if ( f.exists() && f.isDirectory() )
                {
                    addExtensionDir(f);
                }
            }
        }
    }

    private void invokeANESignatureValidation(String anePath) throws IOException, SDKDamagedException, InvalidInputException
    {

        // The tool lives under the SDK lib directory at nai/bin/naip, with an .exe suffix when
        // os.name starts with Win; a missing tool is reported as a damaged SDK.
        boolean isWin = System.getProperty( "os.name" ).startsWith( "Win");
            
        String toolPath = Utils.getSDKLibDir() + File.separator + "nai" + File.separator + "bin" + File.separator + "naip" + (isWin ? ".exe" : "");
    
        File tool = new File( toolPath );    
              
        if ( !tool.exists() )
        {
            throw new SDKDamagedException( tool.getPath() );
        }

        List<String> command = new ArrayList<String>( 6 );
        command.add( tool.getAbsolutePath() );
        // An explicit runtime directory is passed to the tool and must exist; otherwise the
        // runtimes directory beside the SDK lib directory must be present.
        if ( m_runtimeDir != null )
        {
            command.add( "-runtime" );
            command.add( m_runtimeDir.getAbsolutePath() );
            if ( !m_runtimeDir.exists() ) {
                throw new InvalidInputException( "Runtime directory doesn't exist: " +
                    m_runtimeDir.getAbsolutePath() );
            }
        } else {
            //make sure runtime dir exists in the sdk
            File runtimes = new File( Utils.getSDKLibDir().getParent(), "runtimes");
            if( !runtimes.exists()) {
                throw new SDKDamagedException( "runtimes/" );
            }
        }
        command.add( "-validateAneSignature" );
        command.add( anePath );
        try {

            Process toolProcess = Utils.execSafely( null, command );
            ByteArrayOutputStream processOutputBytes = new ByteArrayOutputStream();
            ByteArrayOutputStream processErrorOutputBytes = new ByteArrayOutputStream();
            
            // The tool hangs once either pipe is full, so its error stream is drained on a thread
            // of its own while its output is read here.
            Thread errorEater = new com.adobe.ucf.Utils.OutputEater(toolProcess.getErrorStream(), processErrorOutputBytes);
            errorEater.start();
            // Standard output is drained on the current thread by calling run directly, so this
            // returns only when the tool closes its output.
            new com.adobe.ucf.Utils.OutputEater(toolProcess.getInputStream(), processOutputBytes).run();

            // Waiting for the process and then joining the error thread makes both buffers
            // complete before they are decoded.
            toolProcess.waitFor();
            errorEater.join();

            String processOutput = processOutputBytes.toString( "UTF-8" )
                                    + " "
                                    + processErrorOutputBytes .toString( "UTF-8" );
            // Exit code 0 means the signature passed; codes 2 and 6 are reported as an invalid or
            // untrusted signature with the combined tool output; any other code is reported along
            // with its value.
            switch ( toolProcess.exitValue() )
            {
                case 0:
                    return;
                case 2:
                case 6:
                    throw new InvalidInputException(
                        anePath
                        + " does not contain a valid and trusted signature. "
                        + processOutput );
                default:
                    throw new InvalidInputException( "Unable to verify ANE signature for "
                        + anePath + ". Tool exited with error "
                        + toolProcess.exitValue() + ". Tool output was: \n"
                        + processOutput );
            }
        } catch( InterruptedException e ) {
            // An interrupted wait reaches callers of createPackage as an IOException.
            throw new IOException( "ANE signature validation was interrupted." );
        }
    }

    protected void setPackageConfiguration( String config )
    {
        // optionally overriden
    }
    
    protected void setForOutgoingDebuggingConnection( String host, int port ) throws IOException
    {
        // optionally overriden
    }

    protected void setPreloadSWFPath( String path )
    {
        // optionally overriden
    }

    protected void setForIncomingDebuggerConnection( int portToListenOn ) throws IOException
    {
        // optionally overriden
    }

    /**
     * Called after extensions are resolved and before signatures are checked; overrides can write
     * further generated files at this point.
     */
    protected void addSpecialFiles() throws IOException
    {
        getADTStream().addApplicationDescriptor(m_applicationDescriptor, m_sign );
    }

    public void setDebug( boolean debug )
    {
        m_debug = debug;
    }
    
    protected void setRuntimeDir( File runtimeDir )
    {
        m_runtimeDir = runtimeDir;
    }

    /**
     * An intermediate file is handled as a .airi input.
     */
    @Override
    public void setIntermediateFile( File file )
    {
        setAIRIFile( file );
    }

    /**
     * Must be called before any source is added; in turn, addSourceWithPath refuses sources once a
     * .airi file is set.
     */
    public void setAIRIFile( File airiFile )
    {
        if ( !getSources().isEmpty() )
        {
            throw new IllegalStateException( "sources already added" );
        }

        m_airiFile = airiFile;
    }

    /**
     * Unlike the .airi case, sources added after this call are still accepted, and createPackage
     * then builds from those sources.
     */
    public void setAIRFile( File airFile )
    {
        if ( !getSources().isEmpty()) {
            throw new IllegalStateException( "sources already added" );
        }
        m_airFile = airFile;
    }

    @Override
    public void addSourceWithPath( File source, String path )
    {
        if ( m_airiFile != null ) {
            throw new IllegalStateException( ".airi input already set" );
        }
        // Only a leading slash counts as absolute here.
        if ( path.startsWith( "/" ) )
        {
            throw new IllegalArgumentException( "absolute path" );
        }

        // only the platform's Unicode normalization is applied to the path
        super.addSourceWithPath(source, Utils.performPlatformUnicodePathNormalization(path));
    }

    public void setApplicationDescriptor( File appDescriptorFile )
    {
        m_applicationDescriptorFile = appDescriptorFile;
    }

    public void setDescriptor( File appDescriptorFile )
    {
        setApplicationDescriptor( appDescriptorFile );
    }

    public ApplicationDescriptor getApplicationDescriptor()
    {
        return m_applicationDescriptor;
    }

    protected abstract ApplicationDescriptor.ValidationParams getValidationParams( ApplicationDescriptor appDescriptor );

    /**
     * createPackage reports 0 and 100 through this listener, and the same listener is also given
     * to the ADT stream.
     */
    public void setListener( Listener listener )
    {
        m_listener = listener;
        getADTStream().setListener(listener);
    }

    /**
     * Adds every file whose name ends in .ane, with a case-sensitive match, without opening it; an
     * invalid ANE fails only when processExtensions reads it, and adding a directory twice lists
     * its files twice.
     */
    public void addExtensionDir( File dir ) throws InvalidInputException
    {
        if ( !dir.exists() || !dir.isDirectory() )
        {
            throw new InvalidInputException( dir.getPath() + " is not a valid directory." );
        }
        for ( File f : dir.listFiles() )
        {
            if ( f.getName().endsWith( ".ane" ) )
            {
                m_availableExtensions.add(f);
            }
        }
    }

    public void setDeviceSDKDirectory( File sdkDir ) throws InvalidInputException
    {
    }

    public void setAIRDownloadURL( String airDownloadURL )
    {
    }

    public void setAllowAppBundledExtensions( boolean value )
    {
        m_allowAppBundledExtensions = value;
    }

    public void setAllowDeviceBundledExtensions( boolean value )
    {
        m_allowDeviceBundledExtensions = value;
    }

    public List<ANEFile> getExtensions()
    {
        return m_extensions;
    }

    protected String getMimetype()
    {
        // null means to derive a mimetype based on the application's namespace
        return null;
    }

    /**
     * Accepts every source here; an override that returns false makes createPackage skip the file,
     * and one that throws stops packaging.
     */
    protected boolean validateAssetFile( ApplicationDescriptor appDescriptor, String filePath ) throws InvalidInputException
    {
        return true;
    }


    protected ApplicationDescriptor m_applicationDescriptor = null;
    protected File m_airiFile, m_airFile;
    protected boolean m_debug = false;
    protected File m_runtimeDir = null;
    /**
     * Candidate .ane files, filled by addExtensionDir and trimmed by processExtensions as each id
     * is resolved.
     */
    private List<File> m_availableExtensions = new LinkedList<File>();
    /**
     * Resolved extensions in the order their ids were processed; read by
     * validateExtensionSignatures and addExtensions.
     */
    private List<ANEFile> m_extensions = new LinkedList<ANEFile>();
    private boolean m_allowAppBundledExtensions, m_allowDeviceBundledExtensions;
    /**
     * Overwritten by the constructor with the target platform the subclass passes in.
     */
    protected String m_targetPlatform = "ALL";
    protected File m_applicationDescriptorFile;
    protected Listener m_listener;

    protected static final boolean ALLOW_APP_BUNDLED_EXTENSIONS = true;
    protected static final boolean ALLOW_DEVICE_BUNDLED_EXTENSIONS = true;
}
