/*
 * Drives the iOS simulator through an external bridge executable: each public operation checks its
 * input, builds an argument list that starts with the bridge path, appends an action flag plus
 * -sdkpath when an SDK is set, and runs it through execCommandSafely. That helper sets
 * DYLD_FALLBACK_FRAMEWORK_PATH from the SDK location, captures both output streams, and turns any
 * stderr output into an ADTException. setSimulatorBridgePath must be called before any operation,
 * and setIOSSimulatorSDK before any command runs, because the environment is derived from
 * m_sdkPath. Runtime operations are rejected or return null.
 */
package com.adobe.air.ios;

import com.adobe.air.ADTDeviceOperations;
import com.adobe.air.ADTException;
import com.adobe.air.InvalidInputException;
import com.adobe.air.SDKDamagedException;
import com.adobe.air.Utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IOSSimulatorOperations implements ADTDeviceOperations
{

	//TODO: Need getter functions for isb output, so that user can get this exception in case of isb failures
	
	private File m_isb = null;
	/**
	 * Absolute path of the accepted simulator SDK directory; while null, operations send no
	 * -sdkpath argument.
	 */
	private String m_sdkPath = null;
	private static final String SDK_DIR_PREFIX = "iPhoneSimulator";
    private static final String SDK_DIR_SUFFIX = ".sdk";
    private static final String DYLD_FALLBACK_FRAMEWORK_PATH_ENV = "DYLD_FALLBACK_FRAMEWORK_PATH";	
	
	private static final String PRIVATE_FWK_PATH_WRT_DEVELOPER = "/Library/PrivateFrameworks";
	/**
	 * Appended as text to the SDK path, it climbs six directory levels above the SDK;
	 * getAbsolutePath keeps the .. segments rather than collapsing them.
	 */
	private static final String OTHER_FRAMEWORK_REL_PATH = "/../../../../../../OtherFrameworks";

	
	/**
	 * Returns a new mutable list on each call whose first element is the bridge's absolute path,
	 * so callers can append their own arguments without affecting one another.
	 */
	private List<String> getIOSSimulatorOperationCommand() throws InvalidInputException 
	{
		if( null == m_isb )
		{
			throw new InvalidInputException( "isb path must be non-null" );
		}
		List<String> command = new ArrayList<String>();
		command.add( m_isb.getAbsolutePath() );
		return command;
	}

	// Runs the command and fails if it writes anything to stderr
	private String execCommandSafely( List<String> command ) throws InterruptedException, IOException, ADTException 
	{	
		return execCommandSafely(command, false);
	}

	/**
	 * When ignoreStdErr is true, stderr is still collected but discarded; the exit status is not
	 * examined in either mode, and stdout is returned decoded as UTF-8.
	 */
	private String execCommandSafely( List<String> command, boolean ignoreStdErr ) throws InterruptedException, IOException, ADTException 
	{	
		Map<String, String> env = new HashMap<String, String>();
		// dyld first looks at the absolute path specified in the load commands (MH_ID_DYLIB)
		// If it fails to find the dylibs, it then checks the DYLD_FALLBACK_FRAMEWORK_PATH environment variable
		File sdkDir = new File( m_sdkPath );
		// Two parent steps from the SDK reach the enclosing directory, e.g.
		// /P/Developer/SDKs/iPhoneSimulator.sdk gives /P/Developer/Library/PrivateFrameworks.
		StringBuffer fallbackFmwkPath = new StringBuffer( 
				sdkDir.getParentFile().getParentFile().getAbsolutePath() + PRIVATE_FWK_PATH_WRT_DEVELOPER );
		File otherFrameworksDir = new File( m_sdkPath + OTHER_FRAMEWORK_REL_PATH );
		// The OtherFrameworks entry is added after a colon only when that directory exists, so the
		// variable holds one or two paths.
		if ( otherFrameworksDir.exists() )
		{
			fallbackFmwkPath.append( ":" + otherFrameworksDir.getAbsolutePath() );
		} 
		env.put( DYLD_FALLBACK_FRAMEWORK_PATH_ENV, fallbackFmwkPath.toString() );

		Process simLauncher = Utils.execSafely(null, command, true, env);
		ByteArrayOutputStream outBytes = new ByteArrayOutputStream();
		ByteArrayOutputStream errBytes = new ByteArrayOutputStream();
		// stderr is drained on a thread of its own while stdout is read here, so the child never
		// stalls on a full pipe. Both are complete once waitFor and join return.
		Thread errEater = new com.adobe.ucf.Utils.OutputEater( simLauncher.getErrorStream(), errBytes );
		errEater.start();
		new com.adobe.ucf.Utils.OutputEater( simLauncher.getInputStream(), outBytes ).run();
		simLauncher.waitFor();
		errEater.join();
		
		if ( !ignoreStdErr && (errBytes.size() > 0) ) 
		{
			// The message is the raw stderr text, decoded with the platform default charset.
			throw new ADTException( errBytes.toString(),
					14 );
		}
		return outBytes.toString( "UTF-8" );
	}


	@Override
	public void installApplication( File application ) throws IOException, InvalidInputException, ADTException 
	{
		if (application == null) 
		{
			throw new InvalidInputException("Missing <ipa-file> ");
		}
		if ( ! application.exists() ) 
		{
			throw new InvalidInputException("Cannot find <ipa-file> " + application.getPath());
		}
		
		// Create temp folder and unzip our application to the tmp location
		// Then pass the path to the tmp location to iosSimulatorLauncher
		File tempDir = Utils.createTempDirectory();
		try 
		{
			List<String> unzipCommand;
			// -o overwrites existing files without prompting, and -d sends the extraction into the
			// fresh temp directory.
			unzipCommand = new ArrayList<String>(Arrays.asList("unzip","-uo",application.getAbsolutePath(),"-d",tempDir.getAbsolutePath()));

			// Unzip may print warnings to stderr, so stderr output does not count as failure for
			// this step.
			execCommandSafely(unzipCommand, true);
			
			// Takes the first child of the first top-level entry of the extracted archive as the
			// app directory.
			File appDir = tempDir.listFiles()[0].listFiles()[0];
			// the unzipped ipa must contain the .app directory
			if ( !appDir.exists() ) 
			{
				throw new IOException( "Invalid ipa file" );
			}

			List<String> command = getIOSSimulatorOperationCommand();
			command.add( "-install" );
			command.add( "-apppath" );
			command.add( appDir.getAbsolutePath() );
			
			if ( m_sdkPath != null ) 
			{
				command.add( "-sdkpath" );
				command.add( m_sdkPath );
			}
			
			execCommandSafely( command );
		}

		catch (ADTException adtEx) 
		{
			// ADTExceptions, including one carrying the bridge's stderr text, pass through
			// unchanged; any other failure, such as a missing bridge path, is replaced by a
			// generic install failure.
			throw adtEx;
		}
		
		catch (Exception e) 
		{
			throw new ADTException( "Failed to install " + application.getCanonicalPath(),
					14 );
		} 
		
		finally
		{
			// Runs on success and failure alike, so the extracted copy does not outlive the call.
			Utils.deleteAll(tempDir);
		}
	}

	@Override
	public void installRuntime( File runtime ) throws IOException, InvalidInputException, SDKDamagedException 
	{
		// Ios simulator does not support runtime
		throw new InvalidInputException( "Runtime install/uninstall is not supported on ios-simulator" );
	}


	@Override
	public void uninstallApplication( String appId ) throws InvalidInputException, ADTException 
	{
		// Null and empty IDs are rejected before any process is started.
		if ( (appId == null) || appId.equals("") ) 
		{
			throw new InvalidInputException(
					"<app-id> must be of non-zero length");
		}

		try 
		{
			List<String> command = getIOSSimulatorOperationCommand();
			command.add( "-uninstall" );
			command.add( "-appid" );
			command.add( appId );
			
			if ( m_sdkPath != null )
			{
				command.add( "-sdkpath" );
				command.add( m_sdkPath );
			}
			
			execCommandSafely( command );
		}

		catch (ADTException adtEx) 
		{
			throw adtEx;
		}
		
		catch (Exception e) 
		{
			throw new ADTException( "Failed to uninstall " + appId,
					14 );
		}
	}

	@Override
	public void uninstallRuntime() throws IOException, InvalidInputException 
	{
		// Ios simulator does not support runtime
		throw new InvalidInputException( "Runtime install/uninstall not supported on ios-simulator" );
	}

	@Override
	public void launchApplication( String appId, int debuggerPort )	throws InvalidInputException, ADTException 
	{
		// The debugger port is ignored; launching behaves exactly as without it.
		launchApplication( appId );
	}

	@Override
	public void launchApplication( String appId ) throws InvalidInputException, ADTException 
	{
		if ( (appId == null) || appId.equals("") ) 
		{
			throw new InvalidInputException("<app-id> must be non-zero length");
		}

		try 
		{
			List<String> command = getIOSSimulatorOperationCommand();
			command.add( "-launch" );
			command.add( "-appid" );
			command.add( appId );
			
			if ( m_sdkPath != null )
			{
				command.add( "-sdkpath" );
				command.add( m_sdkPath );
			}
			
			execCommandSafely(command);
		}

		catch (ADTException adtEx) 
		{
			throw adtEx;
		}
		catch (Exception e) 
		{
			throw new ADTException( "Failed to launch " + appId,
					14 );
		}
	}

	@Override
	public String getApplicationVersion( String appId ) throws ADTException, InvalidInputException 
	{
		String appVersion = null;
		if ( (appId == null) || appId.equals("") ) 
		{
			throw new InvalidInputException("<app-id> must be non-zero length");
		}
		try 
		{
			List<String> command = getIOSSimulatorOperationCommand();
			command.add( "-appversion" );
			command.add( "-appid" );
			command.add( appId );
			
			if ( m_sdkPath != null ) 
			{
				command.add( "-sdkpath" );
				command.add( m_sdkPath );
			}
			
			// The version is the bridge's whole stdout as returned, with no trimming or parsing.
			appVersion = execCommandSafely( command );
		}

		catch (ADTException adtEx) 
		{
			throw adtEx;
		} 
		catch (Exception e) 
		{
			throw new ADTException( "Failed to find package " + appId,
					14 );
		}
		return appVersion;
	}

	@Override
	public String getRuntimeVersion() throws IOException 
	{
		// Ios simulator does not support runtime
		return null;
	}

	@Override
	public void setSimulatorBridgePath( String isbPath ) throws IOException, InvalidInputException 
	{
		if (isbPath == null) 
		{
			throw new InvalidInputException( "isb path must be non-null" );
		}
		m_isb = new File( isbPath );
		if ( !m_isb.exists() ) 
		{
			throw new InvalidInputException("Could not locate isb");
		}
	}

	/**
	 * Accepts only an existing directory whose name starts with iPhoneSimulator and ends in .sdk:
	 * iPhoneSimulator.sdk passes, iPhoneOS.sdk throws. On rejection m_sdkPath keeps its previous
	 * value.
	 */
	public void setIOSSimulatorSDK( File sdk ) throws InvalidInputException
	{
		if ( sdk != null && sdk.exists() && sdk.isDirectory() ) {
		    String sdkDirName = sdk.getName();
		    if ( sdkDirName.startsWith( SDK_DIR_PREFIX ) && 
		            sdkDirName.endsWith( SDK_DIR_SUFFIX ) )
		    {
		        m_sdkPath = sdk.getAbsolutePath();
		        return;
		    }
		}
		
		throw new InvalidInputException( "SDK should point to valid path." ); 
	}
}
