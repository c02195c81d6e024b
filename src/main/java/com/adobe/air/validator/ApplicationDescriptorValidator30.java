/*
 * Adds an optional colorDepth under the android element and accepts exactly "16bit" or "32bit" for
 * it. The highest accepted SWF version becomes 13.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 3.0 namespace: the Android color depth.
 */
public class ApplicationDescriptorValidator30 extends ApplicationDescriptorValidator27
{
    public static final String COLOR_16_BIT = "16bit";
    public static final String COLOR_32_BIT = "32bit";

    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        root.getChild("android").addChild(new ElementInfo("colorDepth", 0, 1));
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.android.colorDepth"))
        {
            // The value is stored even when invalid, so androidColorDepth() can return text
            // outside the two constants.
            valid = value.equals(COLOR_16_BIT) || value.equals(COLOR_32_BIT);
            _androidColorDepth = value;
        }
        return valid;
    }

    public int getMaximumSWFVersion()
    {
        return 13;
    }

    public String androidColorDepth() { return _androidColorDepth; }

    /**
     * The accessor returns 16bit when the element is absent.
     */
    private String _androidColorDepth = COLOR_16_BIT;
}
