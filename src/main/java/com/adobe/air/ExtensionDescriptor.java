package com.adobe.air;

import adobe.abc.APIVersions;

import com.adobe.air.validator.DescriptorValidationException;
import com.adobe.air.validator.ExtensionDescriptorValidator;
import com.adobe.air.validator.ExtensionDescriptorValidator25;

import java.io.File;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class ExtensionDescriptor extends Descriptor
{
    // For targeting AIR 2.5
    public static final String NAMESPACE_2_5 = "http://ns.adobe.com/air/extension/2.5";

    // For targeting AIR 3.1
    public static final String NAMESPACE_3_1 = "http://ns.adobe.com/air/extension/3.1";

    // For targeting AIR 3.2
    public static final String NAMESPACE_3_2 = "http://ns.adobe.com/air/extension/3.2";

    // For targeting AIR 3.3
    public static final String NAMESPACE_3_3 = "http://ns.adobe.com/air/extension/3.3";

    /**
     * @param descriptorFile reference to AIR descriptor XML file
     * @throws DescriptorValidationException Throws exception if the descriptor validation fails.
     */
    public ExtensionDescriptor( File descriptorFile ) throws DescriptorValidationException
    {
        // The one-argument form always validates.
        super( descriptorFile, true );
    }

    public ExtensionDescriptor( File descriptorFile, boolean validate ) throws DescriptorValidationException
    {
        super( descriptorFile, validate );
    }

    public ExtensionDescriptor( InputStream in, boolean validate, String name ) throws DescriptorValidationException
    {
        super( in, validate, name );
    }

    public String id()
    {
        return ( (ExtensionDescriptorValidator25) _validator ).id();
    }
    
    /**
     * A platform counts as supported only if its name is a key in platforms(); the three getters
     * below return null for any other name.
     */
    public boolean supportsPlatform( String platform )
    {
        return platforms().containsKey( platform );
    }
    
    public String getNativeLibrary( String platform )
    {
        return supportsPlatform( platform ) ? platforms().get( platform ).nativeLibrary : null;
    }
        
    public String getInitializer( String platform )
    {
        return supportsPlatform( platform ) ? platforms().get( platform ).initializer : null;
    }
    
    public String getFinalizer( String platform )
    {
        return supportsPlatform( platform ) ? platforms().get( platform ).finalizer : null;
    }
    
    public String versionNumber()
    {
        return ( (ExtensionDescriptorValidator25) _validator ).versionNumber();
    }    
    
    
    public String copyright()
    {
        return ( (ExtensionDescriptorValidator25) _validator ).copyright();
    }
    
    /**
     * One platform entry of the descriptor; name starts empty rather than null, and the other
     * fields stay null until set.
     */
    public static class Platform
    { 
        public String name = ""; 
        public String deploymentModel;
        public String nativeLibrary; 
        public String initializer; 
        public String finalizer;
    }
    
    public Map<String, Platform> platforms()
    {
        return ( (ExtensionDescriptorValidator25) _validator ).platforms();
    }

    public Map<String, Platform> applicationDeployedPlatforms()
    {
        return ( (ExtensionDescriptorValidator25) _validator ).applicationDeployedPlatforms();
    }

    public int maxSWFVersion()
    {
        return ( (ExtensionDescriptorValidator) _validator ).getMaximumSWFVersion();
    }

    /**
     * Example: a descriptor in the 3.1 namespace yields the AIR 3.1 API version; a namespace
     * missing from the table throws IllegalArgumentException. ApplicationPackager compares this
     * value against the application's own version.
     */
    public int getAPIVersionForExtensionNS()
    {
        Integer uriVersion = NAMESPACE_APIVERSIONS.get( getNamespaceURI() );
        if (uriVersion == null) {
            throw new IllegalArgumentException("Invalid namespaceURI");
        }
        return uriVersion;
    }

    public String getNamespaceURI()
    {
        return _document.getDocumentElement().getNamespaceURI();
    }

    /**
     * Example: a descriptor in the 3.3 namespace compared to the 2.5 namespace gives 3 - 0 = 3; a
     * URI not in NAMESPACES makes binarySearch return a negative insertion value, so the
     * difference no longer reflects order.
     */
    public int namespaceCompare( String compareTo )
    {
        int appDescInx = Arrays.binarySearch( NAMESPACES, _document.getDocumentElement().getNamespaceURI() );
        int compareInx = Arrays.binarySearch( NAMESPACES, compareTo );
        return appDescInx - compareInx;
    }

    /**
     * Must stay sorted for the binary search in namespaceCompare; the URIs differ only in their
     * version part, which sorts 2.5, 3.1, 3.2, 3.3.
     */
    private static final String[] NAMESPACES = new String[] { 
                                                              NAMESPACE_2_5,
                                                              NAMESPACE_3_1,
                                                              NAMESPACE_3_2,
                                                              NAMESPACE_3_3,
                                                            };

    /**
     * A new namespace needs entries here, in NAMESPACE_APIVERSIONS and in NAMESPACES; a namespace
     * absent from this map yields a null class name.
     */
    private static final Map<String, String> NAMESPACE_CLASSNAMES;
    static
    {
        Map<String, String> tempMap = new HashMap<String, String>();
        tempMap.put( NAMESPACE_2_5, "com.adobe.air.validator.ExtensionDescriptorValidator25" );

        // For targeting AIR 3.1
        tempMap.put( NAMESPACE_3_1, "com.adobe.air.validator.ExtensionDescriptorValidator31" );

        tempMap.put( NAMESPACE_3_2, "com.adobe.air.validator.ExtensionDescriptorValidator32" );

        tempMap.put( NAMESPACE_3_3, "com.adobe.air.validator.ExtensionDescriptorValidator33" );

        NAMESPACE_CLASSNAMES = Collections.unmodifiableMap( tempMap );
    }
    
    private static final Map<String, Integer> NAMESPACE_APIVERSIONS;
    static
    {
        Map<String, Integer> tempMap = new HashMap<String, Integer>();
        tempMap.put( NAMESPACE_2_5, APIVersions.kApiVersion_AIR_2_5 );
        tempMap.put( NAMESPACE_3_1, APIVersions.kApiVersion_AIR_3_1 );
        tempMap.put( NAMESPACE_3_2, APIVersions.kApiVersion_AIR_3_2 );
        tempMap.put( NAMESPACE_3_3, APIVersions.kApiVersion_AIR_3_3 );
        NAMESPACE_APIVERSIONS = Collections.unmodifiableMap(tempMap);
    }

    @Override
    protected String getValidatorClassNameFromNamespaceUri( String namespaceUri )
    {
        return NAMESPACE_CLASSNAMES.get( namespaceUri );
    }
}
