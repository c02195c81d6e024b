package com.adobe.air;

/**
 * Build properties used by ADT.
 *
 */
public class ADTProperties
{
    /**
     * The AIR version.
     */
    public final static String AIR_VERSION = "3.3.0.3650";
    
    /**
     * The AIR simulator SDK property is set as a token to be replaced by build
     */
    public final static String AIR_PATH_TO_SIMULATOR_SDK = "${env.AIR_PATH_TO_SIMULATOR_SDK}";

    /**
     * The AIR device SDK property is set as a token to be replaced by build
     */   
    public final static String AIR_PATH_TO_DEVICE_SDK = "${env.AIR_PATH_TO_DEVICE_SDK}";
}
