/*
 * Builds on the 2.0 validator. It replaces the required version element with versionNumber, adds a
 * versionLabel, a 36x36 application icon, Android manifest additions and a list of extension IDs,
 * and lets the tv profiles be used. As in the other validators, validateElement runs the inherited
 * checks first and overrides the result only for the new paths, storing raw values for the
 * accessors.
 */
package com.adobe.air.validator;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Validator for descriptors in the 2.5 namespace: versionNumber and versionLabel replace version,
 * and Android manifest additions, native extensions, tv profiles and a 36x36 icon come in.
 */
public class ApplicationDescriptorValidator25 extends ApplicationDescriptorValidator20
{
    public ApplicationDescriptorValidator25()
    {
        // Extends the inherited set of valid profile names in place.
        getValidProfiles().add("tv");
        getValidProfiles().add("extendedTV");
    }

    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        // Removing version makes versionNumber the single required version element.
        root.removeChild("version");
        root.addChild(new ElementInfo("versionNumber", 1, 1));
        root.addChild(new ElementInfo("versionLabel", 0, 1));
        root.getChild("icon").addChild(new ElementInfo("image36x36", 0, 1));
        root.addChild(new ElementInfo("android", 0, 1)).addChild(new ElementInfo("manifestAdditions", 0, 1));
        root.addChild(new ElementInfo("extensions", 0, 1)).addChild(new ElementInfo("extensionID", 0, -1));
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.versionNumber"))
        {
            valid = value.matches(VERSION_NUMBER_PATTERN);
            _versionNumber = value;
        }
        else if (elementPath.equals("application.versionLabel"))
        {
            _versionLabel = value;
        }
        else if (elementPath.equals("application.icon.image36x36"))
        {
            // Registered like the other application icons, as a 36x36 square.
            valid = validateAppIcon(elementPath, value);
        }
        else if (elementPath.equals("application.android.manifestAdditions"))
        {
            _manifestAdditions = value;
        }
        else if (elementPath.equals("application.extensions.extensionID"))
        {
            // An empty ID fails without being added. A repeated ID fails because add returns
            // false, so "ext.a" given twice is invalid the second time.
            valid = value.length() > 0 && _requiredExtensions.add(value);
        }
        return valid;
    }

    public int getMaximumSWFVersion()
    {
        // The highest SWF version accepted for this namespace.
        return 10;
    }

    public String versionNumber() { return _versionNumber; }
    public String versionLabel() { return _versionLabel; }
    public String manifestAdditions() { return _manifestAdditions; }
    public Set<String> getRequiredExtensions() { return _requiredExtensions; }

    private String _versionNumber;
    /**
     * Empty rather than null when no label is given.
     */
    private String _versionLabel = "";
    private String _manifestAdditions;
    /**
     * Keeps descriptor order and holds each ID once.
     */
    private Set<String> _requiredExtensions = new LinkedHashSet<String>();
}
