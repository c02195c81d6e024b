// Stand-in for the Android framework class the app entry compiles against (not packaged).
package android.app;

public class Activity
{
    protected void onCreate(android.os.Bundle savedInstanceState)
    {
    }

    /**
     * Empty here; Android's Activity.finish closes the activity.
     */
    public void finish()
    {
    }
}
