// Stand-in for the native extension API: an extension context and its functions.
package com.adobe.fre;

import java.util.Map;

public abstract class FREContext
{
    private Object m_actionScriptData;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Object getActionScriptData()
    {
        return m_actionScriptData;
    }

    public void setActionScriptData(Object data)
    {
        m_actionScriptData = data;
    }

    public void dispatchStatusEventAsync(String code, String level)
    {
    }
}
