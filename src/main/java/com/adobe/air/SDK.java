/*
 * Reports the SDK version, taken as it stands from ADTProperties.AIR_VERSION.
 */
package com.adobe.air;

public class SDK
{
    public static String getVersion()
    {
        return ADTProperties.AIR_VERSION;
    }
}
