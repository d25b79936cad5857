/*
 * Hands out one shared factory that tries to load the JHI native library once, and turns a
 * successful native key search into a HASPKey; without the library every search yields null.
 */
package se.quamedex.util.hasp;

/*
 * KeyFactory for hasp encoded software keys.
 *
 */

public class KeyFactory
{
    // Class instance
    private static KeyFactory sInstance;

    private static boolean sHasLibrary = false;
    // Stop the instantiation madness
    protected KeyFactory()
    {

    }

    public static KeyFactory getInstance()
    {
        return sInstance;
    }


    // Default key
    public HASPKey getKey()
    {
        return getKey(0x0, 0x72AB, 0x5195);
    }

    // Search for key
    public HASPKey getKey(int access, int passwd1, int passwd2)
    {
        if(!sHasLibrary) return null;

        // The native search result replaces access and, when nonzero, becomes the port given to
        // HASPKey; zero means no key was found.
        access = ishasp(access, passwd1, passwd2);

        if(access != 0)
            return new HASPKey(access, passwd1, passwd2);
        else
            return null;
    }

    // Native methods

    static
    {
        try
        {
            System.loadLibrary("JHI");
            sHasLibrary = true;
        }
        catch(UnsatisfiedLinkError e)
        {
            System.err.println("Unable to locate JHI library.");
        }
        sInstance = new KeyFactory();
    }

    native int ishasp(int access, int passwd1, int passwd2);
}
