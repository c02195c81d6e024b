package com.adobe.air.validator;

/**
 * Validator for descriptors in the 1.5.3 namespace, from which the older certificate migration
 * rules no longer apply.
 */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator152
{
    public boolean migrationGracePeriodInEffect()
    {
        return false;
    }

    public boolean usePackageSignatureForTimestamps()
    {
        return true;
    }
}
