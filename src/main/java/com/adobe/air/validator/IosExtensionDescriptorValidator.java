/*
 * Checks an iOS platform options document whose root holds at most one linkerOptions element
 * containing any number of option elements. Each option's trimmed text is collected in document
 * order into the list that linkerOptions returns.
 */
package com.adobe.air.validator;

import java.util.ArrayList;

/**
 * Validator for the iOS platform options of a native extension (platform.xml): the options it
 * passes to the linker.
 */
public class IosExtensionDescriptorValidator extends DescriptorValidator
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = new ElementInfo("platform", 1, 1);
        root.addChild(new ElementInfo("linkerOptions", 0, 1)).addChild(new ElementInfo("option", 0, -1));
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        if (elementPath.equals("platform.linkerOptions.option"))
        {
            // The option is added before the check, so an empty option is both stored and reported
            // as invalid.
            _linkerOptions.add(value);
            return value.length() > 0;
        }
        return true;
    }

    public ArrayList<String> linkerOptions() { return _linkerOptions; }

    private ArrayList<String> _linkerOptions = new ArrayList<String>();
}
