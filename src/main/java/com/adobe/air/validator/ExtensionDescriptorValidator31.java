/*
 * Keeps every rule of ExtensionDescriptorValidator25 and reports 14 as the highest SWF version.
 */
package com.adobe.air.validator;

/**
 * Validator for extension descriptors in the 3.1 namespace, whose runtime plays SWF 14.
 */
public class ExtensionDescriptorValidator31 extends ExtensionDescriptorValidator25
{
    public int getMaximumSWFVersion()
    {
        return 14;
    }
}
