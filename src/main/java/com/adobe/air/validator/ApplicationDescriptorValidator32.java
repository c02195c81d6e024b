/*
 * Adds supportedLanguages, a depthAndStencil flag under initialWindow and a 144x144 application
 * icon, and sets the highest accepted SWF version to 15. Unlike the other handled paths,
 * supportedLanguages folds its checks into the inherited result instead of replacing it. The raw
 * values are stored for the accessors.
 */
package com.adobe.air.validator;

import com.adobe.air.ApplicationDescriptor;

import java.util.ArrayList;
import java.util.List;

/**
 * Validator for descriptors in the 3.2 namespace: the supported languages, depth and stencil
 * buffers and a 144x144 icon.
 */
public class ApplicationDescriptorValidator32 extends ApplicationDescriptorValidator31
{
    protected ElementInfo createElementInfoTree()
    {
        ElementInfo root = super.createElementInfoTree();
        root.addChild(new ElementInfo("supportedLanguages", 0, 1));
        root.getChild("initialWindow").addChild(new ElementInfo("depthAndStencil", 0, 1));
        root.getChild("icon").addChild(new ElementInfo("image144x144", 0, 1));
        return root;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("application.supportedLanguages"))
        {
            // a space separated list of known languages
            _supportedLanguages = new ArrayList<String>();
            for (String language : value.split("\\s+"))
            {
                // With "en fr en", the second "en" fails the duplicate test. Because of &=, one
                // bad language fails the whole element while the rest are still collected.
                valid &= ApplicationDescriptor.ALL_SUPPORTED_LANGUAGES.contains(language)
                    && !_supportedLanguages.contains(language);
                // Added even when invalid or repeated, so the list mirrors the given text.
                _supportedLanguages.add(language);
            }
        }
        else if (elementPath.equals("application.initialWindow.depthAndStencil"))
        {
            valid = validateBooleanType(value);
            // Stays null unless the element is given.
            _depthAndStencil = evaluateBooleanType(value);
        }
        else if (elementPath.equals("application.icon.image144x144"))
        {
            valid = validateAppIcon(elementPath, value);
        }
        return valid;
    }

    public int getMaximumSWFVersion()
    {
        // The highest SWF version accepted for this namespace.
        return 15;
    }

    /**
     * Null when the descriptor names none.
     */
    public List<String> supportedLanguages() { return _supportedLanguages; }
    /**
     * Null when the element was not given.
     */
    public Boolean depthAndStencil() { return _depthAndStencil; }

    private List<String> _supportedLanguages;
    private Boolean _depthAndStencil;
}
