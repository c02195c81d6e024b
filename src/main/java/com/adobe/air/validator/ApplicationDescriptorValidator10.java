package com.adobe.air.validator;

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

        ElementInfo window = root.addChild(new ElementInfo("initialWindow", 1, 1));
        for (String name : new String[] { "title", "systemChrome", "transparent", "visible", "width", "height" })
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
        for (int size : new int[] { 16, 32, 48, 128 })
        {
            icon.addChild(new ElementInfo("image" + size + "x" + size, 0, 1));
            fileTypeIcon.addChild(new ElementInfo("image" + size + "x" + size, 0, 1));
        }
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.id"))
        {
            valid = value.matches(ID_PATTERN);
            _id = value;
        }
        else if (elementPath.equals("application.filename"))
        {
            valid = value.length() > 0 && !value.endsWith(".") && !value.matches(".*[*\"/:<>?\\\\|].*");
            _filename = value;
        }
        else if (elementPath.equals("application.name"))
        {
            _name = value;
        }
        else if (elementPath.equals("application.version"))
        {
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
            _allowBrowserInvocation = evaluateBooleanType(value);
        }
        else if (elementPath.equals("application.initialWindow.title"))
        {
            _initialWindowTitle = value;
        }
        else if (elementPath.equals("application.initialWindow.visible"))
        {
            valid = validateBooleanType(value);
            _visible = evaluateBooleanType(value);
        }
        else if (elementPath.equals("application.initialWindow.content"))
        {
            valid = isPackagePath(value);
            _initialContent = value;
        }
        else if (elementPath.matches("application\\.icon\\.image(16x16|32x32|48x48|128x128)"))
        {
            valid = validateAppIcon(elementPath, value);
        }
        else if (elementPath.matches("application\\.fileTypes\\.fileType\\.icon\\.image(16x16|32x32|48x48|128x128)"))
        {
            int size = getIntFromIconSize(elementPath);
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
        _appIcons.put(size, imageUri);
        return imageUri != null;
    }

    public int getMaximumSWFVersion()
    {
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
    private boolean _allowBrowserInvocation;
    private String _initialWindowTitle;
    private Boolean _visible;
    private String _initialContent;
}
