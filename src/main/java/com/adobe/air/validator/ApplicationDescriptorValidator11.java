/*
 * Reuses the 1.0 tree, letting name and description hold mixed content: plain text or any number
 * of text children carrying an xml:lang attribute. Value checks are unchanged.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 1.1 namespace: the name and description may be given per
 * language, as text elements with an xml:lang attribute.
 */
public class ApplicationDescriptorValidator11 extends ApplicationDescriptorValidator10
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        for (String name : new String[] { "name", "description" })
        {
            ElementInfo element = root.getChild(name);
            element.contentTypeMixed = true;
            element.addChild(new ElementInfo("text", 0, -1)).addAttribute(new AttributeInfo("xml:lang", true));
        }
        return root;
    }
}
