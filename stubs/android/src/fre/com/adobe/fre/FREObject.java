// Stand-in for the native extension API: a value passed between the app's code and an extension.
package com.adobe.fre;

public class FREObject
{
    private final Object m_value;

    protected FREObject(Object value)
    {
        m_value = value;
    }

    public static FREObject newObject(String value)
    {
        return new FREObject(value);
    }

    public static FREObject newObject(int value)
    {
        return new FREObject(Integer.valueOf(value));
    }

    public static FREObject newObject(boolean value)
    {
        return new FREObject(Boolean.valueOf(value));
    }

    public String getAsString()
    {
        return String.valueOf(m_value);
    }

    public int getAsInt()
    {
        return ((Number) m_value).intValue();
    }

    public boolean getAsBool()
    {
        return ((Boolean) m_value).booleanValue();
    }
}
