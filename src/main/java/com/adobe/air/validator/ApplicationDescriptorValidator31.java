/*
 * Adds an Entitlements element under iPhone, whose text is a fragment of plist dictionary entries.
 * Its only check is that the fragment forms a well-formed plist once wrapped. The highest accepted
 * SWF version becomes 14.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 3.1 namespace: iOS entitlements, given as plist dictionary
 * entries like the InfoAdditions.
 */
public class ApplicationDescriptorValidator31 extends ApplicationDescriptorValidator30
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        root.getChild("iPhone").addChild(new ElementInfo("Entitlements", 0, 1));
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.iPhone.Entitlements"))
        {
            // The fragment is wrapped into a whole document: "<key>a</key><true/>" becomes
            // "<plist><dict><key>a</key><true/></dict></plist>". An empty value gives an empty
            // dict and passes.
            valid = validatePListString("<plist><dict>" + value + "</dict></plist>");
            _iosEntitlements = value;
        }
        return valid;
    }

    public int getMaximumSWFVersion()
    {
        return 14;
    }

    public String iosEntitlements() { return _iosEntitlements; }

    private String _iosEntitlements;
}
