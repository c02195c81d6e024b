/*
 * Adds an optional publisherID to the inherited tree and reverses both certificate flags set in
 * the 1.0 validator. publisherID gets no value check of its own here.
 */
package com.adobe.air.validator;

/**
 * Validator for descriptors in the 1.5.3 namespace, from which the older certificate migration
 * rules no longer apply.
 */
public class ApplicationDescriptorValidator153 extends ApplicationDescriptorValidator152
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        root.addChild(new ElementInfo("publisherID", 0, 1));
        return root;
    }

    public boolean migrationGracePeriodInEffect()
    {
        return false;
    }

    public boolean usePackageSignatureForTimestamps()
    {
        return true;
    }
}
