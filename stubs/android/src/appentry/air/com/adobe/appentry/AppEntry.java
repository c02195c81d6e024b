// Stand-in for the app entry activity: starts the runtime for this app's version.
package air.com.adobe.appentry;

import android.app.Activity;
import android.os.Bundle;

public class AppEntry extends Activity
{
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        try {
            Class.forName("com.adobe.air.runtime.Runtime")
                .getMethod("start", Object.class, String.class, boolean.class)
                .invoke(null, this, GetVersionCode.get(), BuildMode.DEBUG);
        } catch (Exception e) {
            finish();
        }
    }
}
