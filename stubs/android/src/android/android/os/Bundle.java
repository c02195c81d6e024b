// Stand-in for the Android framework class the app entry compiles against (not packaged).
package android.os;

/**
 * Empty here, unlike Android's Bundle, which is a key-value map.
 */
public class Bundle
{
}
