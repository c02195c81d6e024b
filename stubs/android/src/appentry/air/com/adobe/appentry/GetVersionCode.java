// Stand-in for the app entry's version holder; packaging puts the app's version in the placeholder.
package air.com.adobe.appentry;

public final class GetVersionCode
{
    public static String get()
    {
        return "__VERSION_CODE_TO_REPLACE__";
    }
}
