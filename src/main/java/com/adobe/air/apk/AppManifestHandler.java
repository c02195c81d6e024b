/*
 * Copies an Android manifest XML to a file named after the input with AppSpecific appended,
 * writing each SAX event straight back out as markup. On the way, every attribute named package,
 * versionCode or versionName gets the value given to the constructor, and when a captive runtime
 * is requested, missing INTERNET and BROADCAST_STICKY uses-permission elements are added before
 * the closing manifest tag. createAppSpecificManifestXml runs one parse per handler: startDocument
 * opens the print stream, the element callbacks write to it and record which permissions they saw,
 * and endDocument closes it. Only elements and attributes are written, since the character-data
 * and processing-instruction callbacks are not overridden.
 */
package com.adobe.air.apk;

import com.adobe.air.ErrorCodes;
import com.adobe.air.Listener;
import com.adobe.air.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class AppManifestHandler extends DefaultHandler
{
	private FileOutputStream m_outputFileStream;
	private PrintStream m_printStream;
	/**
	 * Hold the latest prefix mapping from the parser, which startElement writes as the single
	 * xmlns declaration on the manifest element.
	 */
	private String m_NamespacePrefix;
	private String m_NamespaceUri;
	private File m_outputFile;
	private String m_packageName;
	/**
	 * The decimal string of the int given to the constructor, so it is written without escaping.
	 */
	private String m_applicationVersionCode;
	private String m_applicationVersionName;
	private boolean m_hasCaptiveRuntime;
	
	private static final String INTERNET_PERMISSION = "android.permission.INTERNET";
	private static final String BROADCAST_STICKY_PERMISSION = "android.permission.BROADCAST_STICKY";

	/**
	 * Returns the output path, or null after reporting DESCRIPTOR_CANNOT_PARSE to listener when
	 * setup or parsing throws anywhere.
	 */
	public static String createAppSpecificManifestXml(String inputFile, String packageName, int applicationVersionCode, String applicationVersionName, Listener listener, String descriptorFileName, boolean hasCaptiveRuntime)
	{
		// Determine the name of the output manifest xml file.
		String outputFilePath = inputFile + "AppSpecific";
		// Declared outside the try so the catch can close a stream the handler may already have
		// opened.
		AppManifestHandler outputHandler = null;
		
		try
		{
			// Initialize the necessary XML parsing objects.
			javax.xml.parsers.SAXParserFactory factory = javax.xml.parsers.SAXParserFactory.newInstance();
			// Namespace awareness makes the parser report attribute URIs and prefix mappings,
			// which startElement and startPrefixMapping depend on.
			factory.setNamespaceAware( true );
			// Do not resolve external entities.
			factory.setFeature( "http://xml.org/sax/features/external-general-entities", false );
			factory.setFeature( "http://xml.org/sax/features/external-parameter-entities", false );
			javax.xml.parsers.SAXParser parser = factory.newSAXParser();
			
			// Parse the input manifest xml file and create an output xml file
			// that contains our modifications.
			outputHandler = new AppManifestHandler(
					new File(outputFilePath),
					packageName,
					applicationVersionCode,
					applicationVersionName,
					hasCaptiveRuntime);
			parser.parse(new File(inputFile), outputHandler);
		}
		catch (Exception ex)
		{
			// A failed parse never reaches endDocument, so the partial output is closed and removed
			// here.
			if (outputHandler != null && outputHandler.m_printStream != null)
			{
				outputHandler.m_printStream.close();
			}
			new File(outputFilePath).delete();
			listener.message(new Message(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, "ERROR", descriptorFileName, -1, -1, null));
			// Null tells the caller that no file was produced.
			outputFilePath = null;
		}
		
		return outputFilePath;
	}
	
	/**
	 * Set by startElement when a uses-permission name matches, and read at the closing manifest
	 * tag so no permission is written twice.
	 */
	private boolean m_sawInternetPermission = false;
	private boolean m_sawBroadcastStickyPermission = false;
	
	private String getPermissionString(String permission)
	{
		// The prefix here is always android:, whatever prefix the input declared.
		return "<uses-permission android:name=\"" + permission + "\" />";
	}

	// Escapes characters that are not allowed literally inside a double-quoted attribute value.
	private static String escapeAttribute(String value)
	{
		if (value == null)
		{
			return value;
		}
		// & is replaced first, since replacing it later would turn the &lt; made for < into
		// &amp;lt;; a<"b becomes a&lt;&quot;b.
		return value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	public AppManifestHandler(File outputFile, String packageName, int applicationVersionCode, String applicationVersionName, boolean hasCaptiveRuntime)
	{
		m_outputFile = outputFile;
		m_packageName = packageName;
		m_applicationVersionCode = String.valueOf(applicationVersionCode);
		m_applicationVersionName = applicationVersionName;
		m_hasCaptiveRuntime = hasCaptiveRuntime;
	}

	public void startDocument() throws SAXException
	{
		try
		{
			// Creates or truncates the output file; a failure becomes a SAXException carrying only
			// its message, which stops the parse and reaches the caller's catch.
			m_outputFileStream = new FileOutputStream( m_outputFile );
			m_printStream = new PrintStream(m_outputFileStream);
			m_printStream.println("<?xml version=\"1.0\" encoding=\"utf-8\" ?>");
		}
		catch (Exception ex)
		{
			throw new SAXException(ex.getMessage());
		}
	}

	public void startPrefixMapping( String prefix, String uri ) throws SAXException
	{
		// Each call overwrites the last, so only the most recent mapping is declared.
		m_NamespacePrefix = prefix;
		m_NamespaceUri = uri;
	}

	public void startElement(
		String uri,
		String localName,
		String rawName,
		Attributes attrs )
	throws SAXException
	{
		// Tags keep their qualified names and each attribute goes on its own line, so whitespace
		// differs from the input.
		m_printStream.print("<" + rawName + " ");

		if( rawName.equals( "manifest" ))
		{
			m_printStream.println( "xmlns:" + m_NamespacePrefix + "=\"" + m_NamespaceUri + "\"" );
		}
		
		for( int i=0; i < attrs.getLength(); i++ )
		{
			String name = attrs.getLocalName( i );
			String value = attrs.getValue( i );
			// Any namespaced attribute is written with the android: prefix, whatever prefix it had
			// in the input.
			if(!attrs.getURI( i ).equals( "" ))
			{
				m_printStream.print( "android:" );
			}
			
			// The permission check reads the raw input value.
			if( rawName.equals("uses-permission") && name.equals("name") )
			{
				if( value.equals(INTERNET_PERMISSION) )
				{
					m_sawInternetPermission = true;
				}
				if( value.equals(BROADCAST_STICKY_PERMISSION) )
				{
					m_sawBroadcastStickyPermission = true;
				}
			}

			m_printStream.print(name + "=\"");
			// Matching is by local name on any element, so android:versionCode="1" anywhere
			// becomes the given code.
			if(name.equals("package"))
			{
				m_printStream.print(escapeAttribute(m_packageName));
			}
			else if(name.equals("versionCode"))
			{
				m_printStream.print(m_applicationVersionCode);
			}
			else if(name.equals("versionName"))
			{
				m_printStream.print(escapeAttribute(m_applicationVersionName));
			}
			else
			{
				m_printStream.print(escapeAttribute(value));
			}
			m_printStream.println( "\"" );
		}
		
		m_printStream.println(">");
	}

	public void endElement(
		String uri,
		String localName,
		String rawName )
	throws SAXException
	{
		// If we're at the end of the manifest and we don't have the necessary permissions to run an AIR application
		// then add them in.
		if( rawName.equals("manifest") && m_hasCaptiveRuntime )
		{
			// These land after all children of manifest, because the closing tag is printed below.
			if( !m_sawInternetPermission )
			{
				m_printStream.println( getPermissionString(INTERNET_PERMISSION) );
			}
			if( !m_sawBroadcastStickyPermission )
			{
				m_printStream.println( getPermissionString(BROADCAST_STICKY_PERMISSION) );
			}
		}

		// Every element gets an explicit closing tag, so empty elements are written as start and
		// end pairs.
		m_printStream.println("</" + rawName + ">");
	}

	public void endDocument() throws SAXException
	{
		// Closing the PrintStream also closes the file stream under it, so the second close has no
		// further effect.
		m_printStream.close();
		try
		{
			m_outputFileStream.close();
		}
		catch (Exception e)
		{
			throw new SAXException(e.getMessage());
		}
	}
}
