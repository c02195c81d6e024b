/*
 * Validates application descriptors in the 2.0 namespace, adding profile, window, icon and iPhone
 * settings on top of the inherited validator. The constructor fills the sets of allowed profiles,
 * aspect ratios and render modes, and `validateElement` checks values against them.
 * `createElementInfoTree` extends the inherited element tree with the new elements. As each
 * element's text is validated by its dotted path, the value is recorded into fields that the
 * public accessors return.
 */
package com.adobe.air.validator;

import java.util.HashSet;
import java.util.Set;

public class ApplicationDescriptorValidator20 extends ApplicationDescriptorValidator153 {

    /**
     * Instance field initializers run before this body, so the sets exist here; whatever is added
     * becomes the whole accepted vocabulary for `validateElement`.
     */
    public ApplicationDescriptorValidator20()
    {
        _validProfiles.add("desktop");
        _validProfiles.add("extendedDesktop");
        _validProfiles.add("mobileDevice");
        _validProfiles.add("extendedMobileDevice");
        _validAspectRatios.add("portrait");
        _validAspectRatios.add("landscape");
        
        _validRenderModes.add("auto");
        _validRenderModes.add("cpu");
        _validRenderModes.add("gpu");
        _validRenderModes.add("direct");
    }
    
    protected String getNamespace() {
        return "http://ns.adobe.com/air/application/2.0";
    }
    
    protected Set<String> getValidProfiles() { return _validProfiles; }

    /**
     * Create a full tree of ElementInfo objects describing the descriptor
     * @return the root element
     */
    protected ElementInfo createElementInfoTree()
    {
        // The inherited tree must already hold `initialWindow`, `fileTypes.fileType.icon` and
        // `icon`, because their `getChild` results below are used directly with no null checks.
        ElementInfo root = super.createElementInfoTree();
        ElementInfo element;

        // profile
        root.addChild(new ElementInfo("supportedProfiles", 0, 1));
        element = root.getChild("supportedProfiles");
        element.contentTypeMixed = true;
        element.addChild(new ElementInfo("text", 0, -1));
        element = element.getChild("text");
        element.addAttribute(new AttributeInfo("xml:lang", true));
        
        // initialWindow
        element = root.getChild("initialWindow");
        element.addChild(new ElementInfo("aspectRatio", 0, 1));
        element.addChild(new ElementInfo("autoOrients", 0, 1));
        element.addChild(new ElementInfo("fullScreen", 0, 1));
        element.addChild(new ElementInfo("renderMode", 0, 1));
        
        // fileTypes    
        element = root.getChild("fileTypes").
            getChild("fileType").
            getChild("icon");
        element.addChild(new ElementInfo("image29x29", 0, 1));
        element.addChild(new ElementInfo("image512x512", 0, 1));
        
        // global icon
        element = root.getChild("icon");
        element.addChild(new ElementInfo("image29x29", 0, 1));        
        element.addChild(new ElementInfo("image57x57",  0, 1));        
        element.addChild(new ElementInfo("image72x72",  0, 1));        
        element.addChild(new ElementInfo("image512x512",0, 1));
        
        // Add iPhone configuration string.
        root.addChild(new ElementInfo("iPhone", 0, 1));
        element = root.getChild("iPhone");
        element.addChild(new ElementInfo("InfoAdditions", 0, 1));
        
        return root;
    }
    
    /**
     * Validate the contents of an element
     * @param elementPath name of the element
     * @param value value of the element
     * @return true if the element is valid
     */
    protected boolean validateElement(String elementPath, String value)
    {   
        // The paths tested below are all distinct, so at most one branch runs. A matching branch
        // replaces the inherited result, while any other path keeps it.
        boolean valid = super.validateElement(elementPath, value);

        if ( elementPath.equals("application.initialWindow.fullScreen") )
        {
            valid = validateBooleanType(value);
            // The value is recorded even when `validateBooleanType` rejects it, as with the other
            // recorded settings here.
            _fullScreen = evaluateBooleanType(value);
        }

        if ( elementPath.equals("application.initialWindow.aspectRatio") )
        {
            valid = _validAspectRatios.contains(value);
            _aspectRatio = value;
        }

        if ( elementPath.equals("application.initialWindow.autoOrients") )
        {
            valid = validateBooleanType(value);
            _autoOrients = evaluateBooleanType(value);
        }

        if ( elementPath.equals("application.initialWindow.renderMode") )
        {
            valid = _validRenderModes.contains(value);
            _renderMode = value;
        }

        if ( elementPath.equals("application.supportedProfiles") )
        {
            // A fresh set replaces the field instead of clearing it, so the shared
            // `_validProfiles` set it starts out aliasing is never modified.
            _supportedProfiles = new HashSet<String>();
            // Splitting on whitespace: "desktop mobileDevice" gives two accepted tokens. "desktop
            // desktop" fails on the duplicate. " desktop" yields a leading empty token, and an
            // empty value yields one, which is not a valid profile.
            String[] list = value.split("\\s+");
            valid = (list.length > 0);
            for ( int i = 0; i < list.length; ++i )
            {
                if ( _supportedProfiles.contains(list[i]) ||
                     !_validProfiles.contains(list[i]) )
                {
                    valid = false;
                    // On failure, the set keeps only the tokens accepted before the bad one.
                    break;
                }
                _supportedProfiles.add(list[i]);
            }
        }

        if ( elementPath.equals("application.icon.image29x29") ||
             elementPath.equals("application.icon.image57x57") ||
             elementPath.equals("application.icon.image72x72") ||
             elementPath.equals("application.icon.image512x512") )
        {
            int size = getIntFromIconSize(elementPath);
            String imageUri = validateImageUri(value, size, size);
            valid = (imageUri != null);
            // The URI is stored under its size even when validation returned null, so `_appIcons`
            // can hold null entries.
            _appIcons.put(size, imageUri);
        }
        
        if ( elementPath.equals("application.fileTypes.fileType.icon.image29x29") ||
             elementPath.equals("application.fileTypes.fileType.icon.image512x512") )
        {
            int size = getIntFromIconSize(elementPath);
            String imageUri = validateImageUri(value, size, size);
            // File type icons are checked for validity but not recorded anywhere.
            valid = (imageUri != null);
        }

        if ( elementPath.equals("application.iPhone.InfoAdditions") )
        {
            // Wrapping in a plist and a dict lets a bare sequence of key and value entries be
            // parsed as a complete property list.
            String infoAdditionsPList = "<plist><dict>" + value + "</dict></plist>";
            valid = validatePListString(infoAdditionsPList);
            _infoAdditions = value;
        }

        return valid;
    }

    public String infoAdditions() { return _infoAdditions; }
    public boolean fullScreen() { return _fullScreen; }
    public String aspectRatio() { return _aspectRatio; }
    public String renderMode() { return _renderMode; }
    /**
     * Returns null when no `autoOrients` element was validated, unlike the primitive `fullScreen`,
     * which defaults to false.
     */
    public Boolean autoOrients() { return _autoOrients; }
    public Set<String> supportedProfiles() { return _supportedProfiles; }

    protected Set<String> _validAspectRatios = new HashSet<String>();

    private Set<String> _validProfiles = new HashSet<String>();
    private Set<String> _validRenderModes = new HashSet<String>();

    private String _infoAdditions;
    private boolean _fullScreen;
    private String _aspectRatio;
    /**
     * Stays "auto" unless a `renderMode` element is validated.
     */
    private String _renderMode = "auto";
    private Boolean _autoOrients;
    /**
     * Until a `supportedProfiles` element is validated, the accessor returns every valid profile,
     * because this is the same set object as `_validProfiles`.
     */
    private Set<String> _supportedProfiles = _validProfiles;
}
