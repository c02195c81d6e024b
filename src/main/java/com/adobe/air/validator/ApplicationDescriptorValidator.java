/*
 * The base for descriptor validators. Subclasses supply the initial content path and the highest
 * SWF version, and their element checks register each image path with its expected size through
 * validateImageUri. validateImageFiles later checks those registered paths against the package
 * files, so it has to run after element validation. All problems go through dispatchError instead
 * of being thrown, so one call can report several.
 */
package com.adobe.air.validator;

import com.adobe.air.Descriptor;
import com.adobe.air.ErrorCodes;
import com.adobe.air.InvalidInputException;
import com.adobe.air.Utils;
import com.adobe.png.PNGChunk;
import com.adobe.png.PNGReader;

import java.awt.Dimension;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.SortedMap;

/**
 * The checks common to application descriptors: the package files they name (root content and
 * images) and the value types their elements share.
 */
public abstract class ApplicationDescriptorValidator extends DescriptorValidator
{
    /**
     * The package path of the initial window's content.
     */
    public abstract String initialContent();

    /**
     * The highest SWF version that the namespace's runtime plays.
     */
    public abstract int getMaximumSWFVersion();

    /**
     * For example, the 2.7 validator (12) gets "10.5" and the 3.0 validator (13) gets "10.6".
     */
    public String getLSMinimumSystemVersion()
    {
        // runtimes from 3.0 (SWF 13) on need Mac OS X 10.6
        return getMaximumSWFVersion() >= 13 ? "10.6" : "10.5";
    }

    public File getRootContentFile(SortedMap<String, File> files)
    {
        return files.get(initialContent());
    }

    public void validateRootContentFile(SortedMap<String, File> files, boolean allowHTML)
    {
        File file = getRootContentFile(files);
        // A path that is absent from the map, or that names a folder, is reported as missing and
        // is not opened.
        if (file == null || !file.isFile())
        {
            dispatchError(ErrorCodes.FILE_ROOT_CONTENT_MISSING, initialContent());
            return;
        }
        try
        {
            InputStream in = new FileInputStream(file);
            try
            {
                // The finally block closes the file even when the stream check throws.
                validateRootContentFile(in, allowHTML);
            }
            finally
            {
                in.close();
            }
        }
        catch (IOException e)
        {
            // A failure to open, read or close the file is reported the same way.
            dispatchError(ErrorCodes.FILE_MISSING_CANNOT_OPEN, initialContent());
        }
    }

    /**
     * The content must be a SWF no newer than the namespace allows, or HTML where allowed.
     */
    public void validateRootContentFile(InputStream in, boolean allowHTML)
    {
        String path = initialContent();
        int version;
        try
        {
            // Content whose SWF version cannot be read is treated as non-SWF and falls through to
            // the HTML rule.
            version = Utils.getSWFVersion(in);
        }
        catch (InvalidInputException e)
        {
            String lower = path.toLowerCase();
            // HTML is accepted by extension alone, case-insensitively, and its content is never
            // inspected: "Index.HTM" passes when allowHTML is set.
            if (!allowHTML || !(lower.endsWith(".html") || lower.endsWith(".htm")))
            {
                dispatchError(ErrorCodes.ROOT_CONTENT_INVALID, path);
            }
            return;
        }
        // A SWF 11 file under a namespace whose maximum is 10 is reported with both numbers.
        if (version > getMaximumSWFVersion())
        {
            dispatchError(ErrorCodes.SWF_VERSION_EXCEEDS_NS_VERSION, path, String.valueOf(version),
                String.valueOf(getMaximumSWFVersion()));
        }
    }

    /**
     * Every image the descriptor names must be among the files, a PNG of the size stated.
     */
    public void validateImageFiles(SortedMap<String, File> files, boolean allowCrushedPNG)
    {
        // The LinkedHashMap keys come in the order the descriptor named them, so errors follow
        // that order. A path named twice is checked once, against its last registered size.
        for (String path : _images.keySet())
        {
            File file = files.get(path);
            if (file == null || !file.isFile())
            {
                dispatchError(ErrorCodes.FILE_ICON_MISSING, path);
                continue;
            }
            try
            {
                InputStream in = new FileInputStream(file);
                try
                {
                    validateImage(in, path, allowCrushedPNG);
                }
                finally
                {
                    in.close();
                }
            }
            catch (IOException e)
            {
                dispatchError(ErrorCodes.ICON_FILE_CANNOT_OPEN, path);
            }
        }
    }

    /**
     * A crushed PNG is one optimised for iOS, with a CgBI chunk ahead of its header.
     */
    public void validateImage(InputStream in, String path, boolean allowCrushedPNG)
    {
        try
        {
            PNGReader reader = new PNGReader(in);
            PNGChunk chunk = reader.readChunk();
            if (chunk != null && chunk.typeStr == "CgBI" && allowCrushedPNG)
            {
                chunk = reader.readChunk();
            }
            if (chunk == null || chunk.typeStr != "IHDR" || chunk.data.length < 8)
            {
                dispatchError(ErrorCodes.ICON_FORMAT_UNSUPPORTED, path);
                return;
            }
            // A path never registered through validateImageUri has no expected size, so only its
            // format is checked.
            Dimension expected = _images.get(path);
            // IHDR data starts with a big-endian width and then a big-endian height.
            int width = readInt(chunk.data, 0);
            int height = readInt(chunk.data, 4);
            if (expected != null && (expected.width != width || expected.height != height))
            {
                // The error states the expected size, e.g. "48x48".
                dispatchError(ErrorCodes.ICON_SIZE_WRONG, path, expected.width + "x" + expected.height);
            }
        }
        catch (PNGReader.ParseException e)
        {
            dispatchError(ErrorCodes.ICON_FORMAT_UNSUPPORTED, path);
        }
        catch (IOException e)
        {
            dispatchError(ErrorCodes.ICON_FILE_CANNOT_OPEN, path);
        }
    }

    private static int readInt(byte[] data, int offset)
    {
        // Big-endian, as PNG stores its fields. Bytes 00 00 00 30 give 48.
        return (data[offset] & 0xff) << 24 | (data[offset + 1] & 0xff) << 16 | (data[offset + 2] & 0xff) << 8
            | (data[offset + 3] & 0xff);
    }

    /**
     * The paths of every image the descriptor names, application and file type icons alike.
     */
    public Collection<String> getIcons()
    {
        // The live key set, including file type icons as well as application icons.
        return _images.keySet();
    }

    public Dimension getIconDimension(String path)
    {
        return _images.get(path);
    }

    /**
     * @return the image's package path, or null when the value is no relative package path
     */
    protected String validateImageUri(String value, int width, int height)
    {
        // Invalid paths are not registered, so they get no file check later.
        if (!isPackagePath(value))
        {
            return null;
        }
        // Putting the same path again replaces its size but keeps its original position.
        _images.put(value, new Dimension(width, height));
        return value;
    }

    /**
     * A relative path inside the package: no leading slash, backslash, empty, "." or ".." part.
     */
    protected static boolean isPackagePath(String path)
    {
        // The colon check rejects drive letters and schemes such as "C:/a.png" or "app:/a.png".
        if (path.length() == 0 || path.indexOf('\\') >= 0 || path.indexOf(':') >= 0)
        {
            return false;
        }
        // The -1 limit keeps trailing empty parts, so "a/", "/a" and "a//b" all fail.
        // "icons/a.png" passes as ["icons", "a.png"].
        for (String part : path.split("/", -1))
        {
            if (part.length() == 0 || part.equals(".") || part.equals(".."))
            {
                return false;
            }
        }
        return true;
    }

    /**
     * The size in an element path such as "application.icon.image29x29".
     */
    protected int getIntFromIconSize(String elementPath)
    {
        // lastIndexOf also finds the size in deeper paths.
        // "application.fileTypes.fileType.icon.image16x16" gives "16x16", then 16.
        String name = elementPath.substring(elementPath.lastIndexOf(".image") + ".image".length());
        return Integer.parseInt(name.substring(0, name.indexOf('x')));
    }

    protected boolean validateBooleanType(String value)
    {
        // Exact and case-sensitive, with no trimming, so "True" and " true" are invalid.
        return value.equals("true") || value.equals("false");
    }

    protected boolean evaluateBooleanType(String value)
    {
        // Any other text evaluates to false, so callers pair this with validateBooleanType.
        return value.equals("true");
    }

    protected boolean validatePListString(String plist)
    {
        // Only well-formedness and the root element's name are checked, not the plist's content.
        return "plist".equals(parseRootName(plist));
    }

    /**
     * @return the root element's name, or null when the text is not well-formed XML
     */
    protected static String parseRootName(String xml)
    {
        try
        {
            // Any failure, whether a parse error or an encoding error, ends as null through the
            // catch below.
            return Descriptor.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes("UTF-8")))
                .getDocumentElement().getNodeName();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    /**
     * Application icons by size.
     */
    protected HashMap<Integer, String> _appIcons = new HashMap<Integer, String>();
    /**
     * Package path to expected size, kept in registration order.
     */
    private Map<String, Dimension> _images = new LinkedHashMap<String, Dimension>();
}
