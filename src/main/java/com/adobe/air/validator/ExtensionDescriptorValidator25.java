package com.adobe.air.validator;

import com.adobe.air.ErrorCodes;
import com.adobe.air.ExtensionDescriptor;

import java.util.LinkedHashMap;
import java.util.Map;

import org.w3c.dom.Document;

/**
 * Validator for extension descriptors in the 2.5 namespace: the extension's identity and its
 * platforms, each deployed with the application (native library, initializer, finalizer) or on
 * the device.
 */
public class ExtensionDescriptorValidator25 extends ExtensionDescriptorValidator
{
    protected ElementInfo createElementInfoTree()
    {
        // Names and counts mirror the allowed document. For example, platforms must appear exactly
        // once and hold at least one platform, with no upper limit.
        ElementInfo root = new ElementInfo("extension", 1, 1);
        root.addChild(new ElementInfo("id", 1, 1));
        root.addChild(new ElementInfo("versionNumber", 1, 1));
        for (String name : new String[] { "name", "description" })
        {
            ElementInfo element = root.addChild(new ElementInfo(name, 0, 1));
            element.contentTypeMixed = true;
            // Each localized text element needs an xml:lang attribute, and contentTypeMixed lets
            // plain text stand beside those elements.
            element.addChild(new ElementInfo("text", 0, -1)).addAttribute(new AttributeInfo("xml:lang", true));
        }
        root.addChild(new ElementInfo("copyright", 0, 1));
        ElementInfo platform = root.addChild(new ElementInfo("platforms", 1, 1))
            .addChild(new ElementInfo("platform", 1, -1));
        platform.addAttribute(new AttributeInfo("name", true));
        ElementInfo deployment = platform.addChild(new ElementInfo("applicationDeployment", 0, 1));
        deployment.addChild(new ElementInfo("nativeLibrary", 0, 1));
        deployment.addChild(new ElementInfo("initializer", 0, 1));
        deployment.addChild(new ElementInfo("finalizer", 0, 1));
        platform.addChild(new ElementInfo("deviceDeployment", 0, 1));
        return root;
    }

    /**
     * After the walk, each platform must be deployed one way, and an application deployment
     * names a native library and its initializer together or neither.
     */
    public void validate(Document document)
    {
        // The walk fills _platforms first, so only platforms whose name was accepted are checked
        // here.
        super.validate(document);
        for (ExtensionDescriptor.Platform platform : _platforms.values())
        {
            String path = "extension.platforms.platform[" + platform.name + "]";
            if (platform.deploymentModel == null)
            {
                // Neither deployment element was seen, and the error names applicationDeployment
                // as the missing one.
                dispatchError(ErrorCodes.DESCRIPTOR_ELEMENT_ATTRIBUTE_REQUIRED, path + ".applicationDeployment");
            }
            else if ((platform.nativeLibrary == null) != (platform.initializer == null))
            {
                // Reached when exactly one of nativeLibrary and initializer is set, e.g. a library
                // without an initializer. Neither or both pass, and a finalizer alone changes
                // nothing.
                dispatchError(ErrorCodes.DESCRIPTOR_EXT_LIBRARY_INIT_COMBINATION_ILLEGAL, path);
            }
        }
    }

    protected boolean validateAttribute(String elementPath, String name, String value)
    {
        if (elementPath.equals("extension.platforms.platform") && name.equals("name"))
        {
            // The name is kept for the platform's validateElement, which walk calls right after
            // this element's attributes.
            _platformName = value;
            // An empty name, or one already registered by an earlier platform, is invalid.
            return value.length() > 0 && !_platforms.containsKey(value);
        }
        return true;
    }

    protected boolean validateElement(String elementPath, String value)
    {
        // The base result is always true, and each branch below replaces it.
        boolean valid = super.validateElement(elementPath, value);
        if (elementPath.equals("extension.id"))
        {
            valid = value.matches(ID_PATTERN);
            // The id is stored even when it fails the pattern.
            _id = value;
        }
        else if (elementPath.equals("extension.versionNumber"))
        {
            valid = value.matches(VERSION_NUMBER_PATTERN);
            _versionNumber = value;
        }
        else if (elementPath.equals("extension.copyright"))
        {
            _copyright = value;
        }
        else if (elementPath.equals("extension.platforms.platform"))
        {
            // A new Platform is made every time but is registered only under a fresh name. With a
            // duplicate or missing name it stays out of _platforms, though its children still fill
            // it in.
            _platform = new ExtensionDescriptor.Platform();
            if (_platformName != null && !_platforms.containsKey(_platformName))
            {
                _platform.name = _platformName;
                _platforms.put(_platformName, _platform);
            }
            // Cleared so that the next platform cannot reuse this name.
            _platformName = null;
        }
        else if (elementPath.equals("extension.platforms.platform.applicationDeployment"))
        {
            _platform.deploymentModel = DEPLOYMENT_MODEL_APPLICATION;
        }
        else if (elementPath.equals("extension.platforms.platform.deviceDeployment"))
        {
            // If both deployment elements appear, whichever comes later in the document wins.
            _platform.deploymentModel = DEPLOYMENT_MODEL_DEVICE;
        }
        else if (elementPath.startsWith("extension.platforms.platform.applicationDeployment."))
        {
            // Library, initializer and finalizer names must not be empty. The last branch takes
            // the finalizer, the only other child the tree allows here.
            valid = value.length() > 0;
            if (elementPath.endsWith(".nativeLibrary"))
            {
                _platform.nativeLibrary = value;
            }
            else if (elementPath.endsWith(".initializer"))
            {
                _platform.initializer = value;
            }
            else
            {
                _platform.finalizer = value;
            }
        }
        return valid;
    }

    public int getMaximumSWFVersion()
    {
        return 10;
    }

    public String id() { return _id; }
    public String versionNumber() { return _versionNumber; }
    public String copyright() { return _copyright; }
    /**
     * The platforms by name; the one named "default" serves any other platform.
     */
    public Map<String, ExtensionDescriptor.Platform> platforms() { return _platforms; }

    /**
     * Returns a new map on each call, holding only application-deployed platforms in declaration
     * order.
     */
    public Map<String, ExtensionDescriptor.Platform> applicationDeployedPlatforms()
    {
        Map<String, ExtensionDescriptor.Platform> result = new LinkedHashMap<String, ExtensionDescriptor.Platform>();
        for (ExtensionDescriptor.Platform platform : _platforms.values())
        {
            if (DEPLOYMENT_MODEL_APPLICATION.equals(platform.deploymentModel))
            {
                result.put(platform.name, platform);
            }
        }
        return result;
    }

    private String _id;
    private String _versionNumber;
    private String _copyright;
    private Map<String, ExtensionDescriptor.Platform> _platforms = new LinkedHashMap<String, ExtensionDescriptor.Platform>();
    /**
     * The platform element being walked, and its name attribute read just before it.
     */
    private ExtensionDescriptor.Platform _platform;
    private String _platformName;
}
