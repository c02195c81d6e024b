/*
 * Loads an XML descriptor from a file or a stream, parses it with the parser from
 * newDocumentBuilder, and creates the validator from the root element's namespace, which a
 * subclass maps to a class name. Problems are collected rather than thrown one by one:
 * dispatchError gathers each into a single DescriptorValidationException, and failIfError throws
 * it at each checkpoint, so one exception can carry several messages. The validator walks the
 * document in both modes, but its problems are thrown only in validate mode.
 */
package com.adobe.air;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.DescriptorValidator;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.XMLConstants;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

/**
 * An XML descriptor whose root namespace selects the validator that checks it and serves its
 * values. Unparsable XML, a missing or an unknown namespace fail at construction; with validate
 * set, so does any problem the validator finds.
 */
public abstract class Descriptor
{
    protected Descriptor(File descriptorFile, boolean validate) throws DescriptorValidationException
    {
        _descriptorFileName = descriptorFile.getPath();
        byte[] bytes;
        try
        {
            InputStream in = new FileInputStream(descriptorFile);
            try
            {
                bytes = Utils.readIn(in);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // dispatchError has just created _errors, so this throw is never given null.
            dispatchError(ErrorCodes.FILE_DESCRIPTOR_MISSING_CANNOT_OPEN, -1, -1, new String[] { descriptorFile.getPath() });
            throw _errors;
        }
        load(bytes, validate);
    }

    protected Descriptor(InputStream in, boolean validate) throws DescriptorValidationException
    {
        this(in, validate, null);
    }

    /**
     * The stream is read fully but not closed here, so the caller still owns it; a null name
     * leaves messages without a file, which ADT.run fills in.
     */
    protected Descriptor(InputStream in, boolean validate, String name) throws DescriptorValidationException
    {
        _descriptorFileName = name;
        byte[] bytes;
        try
        {
            bytes = Utils.readIn(in);
        }
        catch (IOException e)
        {
            // With no path to name, the read failure's own message becomes the argument.
            dispatchError(ErrorCodes.FILE_DESCRIPTOR_MISSING_CANNOT_OPEN, -1, -1, new String[] { e.getMessage() });
            throw _errors;
        }
        load(bytes, validate);
    }

    private void load(byte[] bytes, boolean validate) throws DescriptorValidationException
    {
        // Kept as read, so getBytes returns the exact input bytes rather than a reserialised
        // document.
        _descriptorBytes = bytes;
        try
        {
            _document = newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        }
        catch (SAXParseException e)
        {
            // A parse error keeps its line and column; any other failure, such as parser setup, is
            // reported at -1, -1. Either way, failIfError below ends the load.
            dispatchError(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, e.getLineNumber(), e.getColumnNumber(), new String[] { e.getMessage() });
        }
        catch (Exception e)
        {
            dispatchError(ErrorCodes.DESCRIPTOR_CANNOT_PARSE, -1, -1, new String[] { e.getMessage() });
        }
        failIfError();

        String namespace = _document.getDocumentElement().getNamespaceURI();
        // Only a namespaced root can select a validator; the failIfError that follows always
        // throws, since an error was just dispatched.
        if (namespace == null)
        {
            dispatchError(ErrorCodes.DESCRIPTOR_NAMESPACE_MISSING);
            failIfError();
        }
        String className = getValidatorClassNameFromNamespaceUri(namespace);
        if (className == null)
        {
            dispatchError(ErrorCodes.DESCRIPTOR_NAMESPACE_INVALID, -1, -1, new String[] { namespace });
            failIfError();
        }
        try
        {
            // The validator class needs a public no-argument constructor; a failure here is thrown
            // unchecked, not as a descriptor message.
            _validator = (DescriptorValidator) Class.forName(className).newInstance();
        }
        catch (ReflectiveOperationException e)
        {
            throw new IllegalStateException("Cannot create validator " + className, e);
        }

        // Without validation the walk still runs, to collect the values, but reports nothing.
        if (validate)
        {
            _validator.setDescriptor(this);
            _validator.validate(_document);
            failIfError();
        }
        else
        {
            _validator.validate(_document);
            _validator.setDescriptor(this);
        }
    }

    /**
     * A namespace-aware parser that refuses DOCTYPE declarations, so no external entity is read.
     */
    public static DocumentBuilder newDocumentBuilder() throws ParserConfigurationException
    {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        factory.setFeature(XMLConstants.FEATURE_SECURE_PROCESSING, true);
        factory.setXIncludeAware(false);
        factory.setExpandEntityReferences(false);
        DocumentBuilder builder = factory.newDocumentBuilder();
        // Warnings are dropped, but recoverable errors are rethrown like fatal ones, so parse
        // fails and load reports them with their position.
        builder.setErrorHandler(new ErrorHandler()
        {
            public void warning(SAXParseException e)
            {
            }

            public void error(SAXParseException e) throws SAXException
            {
                throw e;
            }

            public void fatalError(SAXParseException e) throws SAXException
            {
                throw e;
            }
        });
        return builder;
    }

    public void dispatchError(int code)
    {
        dispatchError(code, -1, -1, null);
    }

    /**
     * The first message creates the exception and later ones are appended, so they print in
     * dispatch order, all with severity Error.
     */
    public void dispatchError(int code, int line, int column, String[] args)
    {
        Message message = new Message(code, "Error", _descriptorFileName, line, column, args);
        if (_errors == null)
        {
            _errors = new DescriptorValidationException(message);
        }
        else
        {
            _errors.appendErrorMessage(message);
        }
    }

    /**
     * Throws every problem reported so far, in one exception.
     */
    public void failIfError() throws DescriptorValidationException
    {
        if (_errors != null)
        {
            throw _errors;
        }
    }

    protected DescriptorValidator getValidator()
    {
        return _validator;
    }

    public byte[] getBytes()
    {
        return _descriptorBytes;
    }

    protected abstract String getValidatorClassNameFromNamespaceUri(String namespaceUri);

    protected Document _document;
    protected DescriptorValidator _validator;
    protected byte[] _descriptorBytes;
    protected String _descriptorFileName;
    protected Map<String, String> _localizedNames;
    private DescriptorValidationException _errors;
}
