/*
 * Keeps every rule of ExtensionDescriptorValidator32 and reports 16 as the highest SWF version.
 */
package com.adobe.air.validator;

/**
 * Validator for extension descriptors in the 3.3 namespace, whose runtime plays SWF 16.
 */
public class ExtensionDescriptorValidator33 extends ExtensionDescriptorValidator32
{
    public int getMaximumSWFVersion()
    {
        return 16;
    }
}
