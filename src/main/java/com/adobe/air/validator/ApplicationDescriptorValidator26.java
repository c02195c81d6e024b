/*
 * Adds the soft keyboard behavior under initialWindow, the requested display resolution under the
 * iPhone element that the inherited tree must already contain, and a 114x114 application icon.
 * Each new value is checked against a fixed, case-sensitive word list and stored even when
 * invalid.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 2.6 namespace: the soft keyboard behavior, the iOS display
 * resolution and a 114x114 icon.
 */
public class ApplicationDescriptorValidator26 extends ApplicationDescriptorValidator25
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        root.getChild("initialWindow").addChild(new ElementInfo("softKeyboardBehavior", 0, 1));
        root.getChild("iPhone").addChild(new ElementInfo("requestedDisplayResolution", 0, 1));
        root.getChild("icon").addChild(new ElementInfo("image114x114", 0, 1));
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.initialWindow.softKeyboardBehavior"))
        {
            // Only "pan" or "none" is valid. "Pan" fails.
            valid = value.equals("pan") || value.equals("none");
            _softKeyboardBehavior = value;
        }
        else if (elementPath.equals("application.iPhone.requestedDisplayResolution"))
        {
            // Only "standard" or "high" is valid.
            valid = value.equals("standard") || value.equals("high");
            _iosDisplayMode = value;
        }
        else if (elementPath.equals("application.icon.image114x114"))
        {
            valid = validateAppIcon(elementPath, value);
        }
        return valid;
    }

    public int getMaximumSWFVersion()
    {
        // The highest SWF version accepted for this namespace.
        return 11;
    }

    public String softKeyboardBehavior() { return _softKeyboardBehavior; }
    public String iosDisplayMode() { return _iosDisplayMode; }

    private String _softKeyboardBehavior;
    private String _iosDisplayMode;
}
