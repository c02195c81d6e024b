/*
 * Extends ApplicationDescriptorValidator32 by accepting one more aspect ratio value and reporting
 * 16 as the highest SWF version.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 3.3 namespace: the aspect ratio "any".
 */
public class ApplicationDescriptorValidator33 extends ApplicationDescriptorValidator32
{
    public ApplicationDescriptorValidator33()
    {
        _validAspectRatios.add("any");
    }

    public int getMaximumSWFVersion()
    {
        return 16;
    }
}
