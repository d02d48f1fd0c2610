/*
 * Holds a single permission-name constant inside a nested permission class.
 */
package homemanager.android;

public final class Manifest 
{
    public static final class permission 
    {
        public static final String C2D_MESSAGE = "com.androidexample.gcm.permission.C2D_MESSAGE";
    }
}
