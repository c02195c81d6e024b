// Stand-in for the runtime classes a captive-runtime app carries: keeps what the app entry hands it.
package com.adobe.air.runtime;

public final class Runtime
{
    private static Object s_activity;
    private static String s_appVersion;
    private static boolean s_debug;

    public static void start(Object activity, String appVersion, boolean debug)
    {
        s_activity = activity;
        s_appVersion = appVersion;
        s_debug = debug;
    }

}
