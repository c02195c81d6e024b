/*
 * Validates descriptors of the 1.0 schema in two parts. createElementInfoTree builds the tree of
 * allowed elements, and each dotted path in validateElement, such as
 * "application.initialWindow.content", follows that tree's nesting. validateElement is called once
 * per element with its text. For known paths it replaces the inherited result with its own check
 * and stores the raw value, even when that value is invalid, for the accessors. Later namespaces
 * subclass this one, extending the tree and calling super.validateElement first. Image elements
 * register their expected sizes for the later file checks.
 */
package com.adobe.air.validator;

import com.adobe.air.ErrorCodes;

import java.util.Map;

/**
 * Validator for descriptors in the 1.0 namespace: the application's identity, its initial window
 * and its icons.
 */
public class ApplicationDescriptorValidator10 extends ApplicationDescriptorValidator
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = new ElementInfo("application", 1, 1);
        root.addChild(new ElementInfo("id", 1, 1));
        root.addChild(new ElementInfo("filename", 1, 1));
        root.addChild(new ElementInfo("name", 0, 1));
        root.addChild(new ElementInfo("version", 1, 1));
        root.addChild(new ElementInfo("description", 0, 1));
        root.addChild(new ElementInfo("copyright", 0, 1));
        root.addChild(new ElementInfo("allowBrowserInvocation", 0, 1));
        for (String name : new String[] { "installFolder", "programMenuFolder", "customUpdateUI" })
        {
            root.addChild(new ElementInfo(name, 0, 1));
        }

        ElementInfo window = root.addChild(new ElementInfo("initialWindow", 1, 1));
        for (String name : new String[] { "title", "systemChrome", "transparent", "visible", "minimizable",
            "maximizable", "resizable", "width", "height", "x", "y", "minSize", "maxSize" })
        {
            window.addChild(new ElementInfo(name, 0, 1));
        }
        window.addChild(new ElementInfo("content", 1, 1));

        ElementInfo icon = root.addChild(new ElementInfo("icon", 0, 1));
        ElementInfo fileType = root.addChild(new ElementInfo("fileTypes", 0, 1))
            .addChild(new ElementInfo("fileType", 0, -1));
        fileType.addChild(new ElementInfo("name", 1, 1));
        fileType.addChild(new ElementInfo("extension", 1, 1));
        fileType.addChild(new ElementInfo("description", 0, 1));
        fileType.addChild(new ElementInfo("contentType", 0, 1));
        ElementInfo fileTypeIcon = fileType.addChild(new ElementInfo("icon", 0, 1));
        // Application icons and file type icons share the same four square sizes here. Later
        // namespaces add sizes only to the application icon.
        for (int size : new int[] { 16, 32, 48, 128 })
        {
            icon.addChild(new ElementInfo("image" + size + "x" + size, 0, 1));
            fileTypeIcon.addChild(new ElementInfo("image" + size + "x" + size, 0, 1));
        }
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        // Paths not handled below keep the inherited result. Handled paths overwrite it rather
        // than combining with it.
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.id"))
        {
            valid = value.matches(ID_PATTERN);
            // Stored even when invalid, so id() shows exactly what was given.
            _id = value;
        }
        else if (elementPath.equals("application.filename"))
        {
            // The filename must be non-empty, must not end with '.', and must contain none of * "
            // / : < > ? \ |. "My App" passes, while "app." and "a/b" fail.
            valid = value.length() > 0 && !value.endsWith(".") && !value.matches(".*[*\"/:<>?\\\\|].*");
            _filename = value;
        }
        else if (elementPath.equals("application.name"))
        {
            _name = value;
        }
        else if (elementPath.equals("application.version"))
        {
            // Any non-empty text is a valid version.
            valid = value.length() > 0;
            _version = value;
        }
        else if (elementPath.equals("application.copyright"))
        {
            _copyright = value;
        }
        else if (elementPath.equals("application.allowBrowserInvocation"))
        {
            valid = validateBooleanType(value);
            // Invalid text such as "yes" is reported, and it is stored as false.
            _allowBrowserInvocation = evaluateBooleanType(value);
        }
        else if (elementPath.equals("application.initialWindow.title"))
        {
            _initialWindowTitle = value;
        }
        else if (elementPath.equals("application.initialWindow.visible"))
        {
            valid = validateBooleanType(value);
            // Stays null unless the element is given.
            _visible = evaluateBooleanType(value);
        }
        else if (elementPath.equals("application.initialWindow.content"))
        {
            // The content path follows the same package path rule as images, but it is not
            // registered as an image.
            valid = isPackagePath(value);
            _initialContent = value;
        }
        else if (elementPath.equals("application.initialWindow.minSize"))
        {
            _minSize = parseSize(value);
            valid = _minSize != null;
            // Checked after either size is set, so the comparison happens whichever of minSize and
            // maxSize comes second.
            checkWindowSizes();
        }
        else if (elementPath.equals("application.initialWindow.maxSize"))
        {
            _maxSize = parseSize(value);
            valid = _maxSize != null;
            checkWindowSizes();
        }
        else if (elementPath.matches("application\\.icon\\.image(16x16|32x32|48x48|128x128)"))
        {
            // The anchored regex limits application icons to the four 1.0 sizes.
            valid = validateAppIcon(elementPath, value);
        }
        else if (elementPath.matches("application\\.fileTypes\\.fileType\\.icon\\.image(16x16|32x32|48x48|128x128)"))
        {
            int size = getIntFromIconSize(elementPath);
            // File type icons are registered for the size check but are not added to _appIcons.
            valid = validateImageUri(value, size, size) != null;
        }
        return valid;
    }

    /**
     * Records a square application icon by its size.
     */
    protected boolean validateAppIcon(String elementPath, String value)
    {
        int size = getIntFromIconSize(elementPath);
        String imageUri = validateImageUri(value, size, size);
        // An invalid path still records the size, with a null value. "/a.png" for image48x48
        // leaves {48: null} and returns false.
        _appIcons.put(size, imageUri);
        return imageUri != null;
    }

    /**
     * @return width and height from "width height", or null when malformed
     */
    private static int[] parseSize(String value)
    {
        // The whole string must be two runs of digits with white space between them, so " 800 600"
        // and "-1 5" fail. At most 9 digits stays under Integer.MAX_VALUE, so parseInt cannot
        // overflow.
        if (!value.matches("\\d{1,9}\\s+\\d{1,9}"))
        {
            return null;
        }
        String[] parts = value.split("\\s+");
        return new int[] { Integer.parseInt(parts[0]), Integer.parseInt(parts[1]) };
    }

    /**
     * Once both window sizes are known, the minimum may not exceed the maximum.
     */
    private void checkWindowSizes()
    {
        // Each dimension is compared on its own. Min "800 600" against max "1024 500" fails on
        // height. The error is reported in addition to the element's own result.
        if (_minSize != null && _maxSize != null && (_minSize[0] > _maxSize[0] || _minSize[1] > _maxSize[1]))
        {
            dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_MIN_SIZE_GREATER_THAN_MAX_SIZE, "application.initialWindow.minSize");
        }
    }

    public int getMaximumSWFVersion()
    {
        // The highest SWF version accepted as root content for this namespace.
        return 9;
    }

    public boolean migrationGracePeriodInEffect()
    {
        return true;
    }

    public boolean usePackageSignatureForTimestamps()
    {
        return false;
    }

    public String id() { return _id; }
    public String filename() { return _filename; }
    public String name() { return _name; }
    public String version() { return _version; }
    public String copyright() { return _copyright; }
    public boolean allowBrowserInvocation() { return _allowBrowserInvocation; }
    public String initialWindowTitle() { return _initialWindowTitle; }
    /**
     * Boxed so that null means the element was not given.
     */
    public Boolean visible() { return _visible; }
    public String initialContent() { return _initialContent; }
    public Map<Integer, String> appIcons() { return _appIcons; }

    private String _id;
    private String _filename;
    private String _name;
    private String _version;
    private String _copyright;
    /**
     * False when the element is absent.
     */
    private boolean _allowBrowserInvocation;
    private String _initialWindowTitle;
    private Boolean _visible;
    private String _initialContent;
    private int[] _minSize;
    private int[] _maxSize;
}
