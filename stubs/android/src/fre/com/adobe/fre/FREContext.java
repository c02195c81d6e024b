// Stand-in for the native extension API: an extension context and its functions.
package com.adobe.fre;

import java.util.Map;

/**
 * Android AIR's FREContext also has getActivity and dispatchStatusEventAsync, which this stub
 * lacks.
 */
public abstract class FREContext
{
    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();
}
