package com.adobe.air.validator;

/**
 * Validator for descriptors in the 1.5.2 namespace.
 */
public class ApplicationDescriptorValidator152 extends ApplicationDescriptorValidator151
{
}
