/*
 * Reads an iOS native extension platform descriptor through the Descriptor base, picking
 * IosExtensionDescriptorValidator for the 3.1, 3.2 and 3.3 extension namespaces and no validator
 * for any other, and exposes the linker options that validator collected.
 */
package com.adobe.air.ipa;

import com.adobe.air.Descriptor;
import com.adobe.air.ExtensionDescriptor;
import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.IosExtensionDescriptorValidator;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * The iOS platform options of a native extension (platform.xml), in the extension namespaces from
 * 3.1 on.
 */
public class IosExtensionDescriptor extends Descriptor
{
    public IosExtensionDescriptor(InputStream in, boolean validate, String name) throws DescriptorValidationException
    {
        super(in, validate, name);
    }

    public ArrayList<String> linkerOptions()
    {
        // Works only when the namespace selected IosExtensionDescriptorValidator as _validator.
        return ((IosExtensionDescriptorValidator) _validator).linkerOptions();
    }

    @Override
    protected String getValidatorClassNameFromNamespaceUri(String namespaceUri)
    {
        if (namespaceUri.equals(ExtensionDescriptor.NAMESPACE_3_1) || namespaceUri.equals(ExtensionDescriptor.NAMESPACE_3_2)
            || namespaceUri.equals(ExtensionDescriptor.NAMESPACE_3_3))
        {
            return IosExtensionDescriptorValidator.class.getName();
        }
        // Null for every other namespace, including earlier extension namespaces.
        return null;
    }
}
