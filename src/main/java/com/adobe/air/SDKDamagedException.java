/*
 * Builds an IOException whose message names an SDK file and says whether it is missing or has an
 * unsupported version, with an optional note that it is a separately installed component; the
 * shorter constructors pass false for the flags they lack.
 */
package com.adobe.air;

import java.io.IOException;

/**
 * A file of the SDK is missing, or is there in an unsupported version.
 */
public class SDKDamagedException extends IOException
{
    public SDKDamagedException(String path)
    {
        this(path, false);
    }

    public SDKDamagedException(String path, boolean badVersion)
    {
        this(path, badVersion, false);
    }

    /**
     * @param separateComponent the file is a component that is installed apart from the SDK
     */
    public SDKDamagedException(String path, boolean badVersion, boolean separateComponent)
    {
        // For example, path lib/x.jar with badVersion true and separateComponent false gives "SDK
        // is damaged: lib/x.jar has an unsupported version".
        super("SDK is damaged: " + path + (badVersion ? " has an unsupported version" : " is missing")
              + (separateComponent ? " (a component installed separately)" : ""));
    }
}
