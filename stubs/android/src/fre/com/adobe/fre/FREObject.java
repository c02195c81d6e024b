// Stand-in for the native extension API: a value passed between the app's code and an extension.
package com.adobe.fre;

/**
 * Empty here, unlike AIR's FREObject, which converts between ActionScript and Java values.
 */
public class FREObject
{
}
