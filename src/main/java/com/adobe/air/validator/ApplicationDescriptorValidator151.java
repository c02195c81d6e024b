package com.adobe.air.validator;

/**
 * Validator for descriptors in the 1.5.1 namespace.
 */
public class ApplicationDescriptorValidator151 extends ApplicationDescriptorValidator15
{
}
