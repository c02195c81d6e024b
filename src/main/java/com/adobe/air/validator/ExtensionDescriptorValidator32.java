/*
 * Keeps every rule of ExtensionDescriptorValidator31 and reports 15 as the highest SWF version.
 */
package com.adobe.air.validator;

/**
 * Validator for extension descriptors in the 3.2 namespace, whose runtime plays SWF 15.
 */
public class ExtensionDescriptorValidator32 extends ExtensionDescriptorValidator31
{
    public int getMaximumSWFVersion()
    {
        return 15;
    }
}
