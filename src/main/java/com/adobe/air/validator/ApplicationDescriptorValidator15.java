/*
 * Keeps the 1.1 tree and checks, raising only the highest accepted SWF version to 10.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 1.5 namespace, whose runtime plays SWF 10.
 */
public class ApplicationDescriptorValidator15 extends ApplicationDescriptorValidator11
{
    public int getMaximumSWFVersion()
    {
        return 10;
    }
}
