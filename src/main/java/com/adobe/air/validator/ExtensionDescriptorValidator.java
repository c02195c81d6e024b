package com.adobe.air.validator;

/**
 * Base of the validators of native extension descriptors.
 */
public abstract class ExtensionDescriptorValidator extends DescriptorValidator
{
    /**
     * The extension is packaged into the application.
     */
    public static final String DEPLOYMENT_MODEL_APPLICATION = "application";
    /**
     * The extension is installed on the device on its own.
     */
    public static final String DEPLOYMENT_MODEL_DEVICE = "device";

    /**
     * The highest SWF version that the namespace's runtime plays.
     */
    public abstract int getMaximumSWFVersion();
}
