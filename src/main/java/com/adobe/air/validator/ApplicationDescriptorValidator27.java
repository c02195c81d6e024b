/*
 * Changes nothing but the highest accepted SWF version, raised from 11 to 12.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 2.7 namespace, whose runtime plays SWF 12.
 */
public class ApplicationDescriptorValidator27 extends ApplicationDescriptorValidator26
{
    public int getMaximumSWFVersion()
    {
        return 12;
    }
}
