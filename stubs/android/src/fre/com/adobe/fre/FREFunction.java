// Stand-in for the native extension API: a function the app's code calls.
package com.adobe.fre;

public interface FREFunction
{
    FREObject call(FREContext context, FREObject[] args);
}
