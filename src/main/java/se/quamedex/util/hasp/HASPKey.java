package se.quamedex.util.hasp;

import java.nio.ByteBuffer;

/*
 * HASPKey represents connection to physical key.
 *
 */

public class HASPKey
{
    // Constants

    /**
     * Standard key type one.
     */
    public static final int TYPE_STD  = 1;
    /**
     * HASP M1 type two.
     */
    public static final int TYPE_M1   = 2;
    /**
     * HASP M4 type three.
     */
    public static final int TYPE_M4   = 3;
    /**
     * HASP Time type four.
     */
    public static final int TYPE_TIME = 4;

    public static final int MINTYPE = TYPE_STD;
    public static final int MAXTYPE = TYPE_TIME;

    // Class

    private static boolean sHasLibrary = false;

    public HASPKey(int port, int passwd1, int passwd2)
    {
        mPort = port;
        mPassword1 = passwd1;
        mPassword2 = passwd2;
        mID = 0;
        mAPI = 0;
        mType = 0;

        // Key details are read once here and cached, so the getters do not reach the key again.
        init();
    }

    // Tries to get info from key.
    private void init()
    {
        // Without the native library the type, API and ID stay 0.
        if(sHasLibrary)
        {
            mType = jnigethasptype(mPort, mPassword1, mPassword2);
            mAPI = jnigethaspapi(mPort, mPassword1, mPassword2);
            mID = jnigethaspid(mPort, mPassword1, mPassword2);
        }
    }

    // Returns Key API. KeyID and API is cached when created so this is fast.
    public int getAPI()
    {
        return mAPI;
    }

    // Returns key id number.
    public int getID()
    {
        return mID;
    }

    // Returns type, an integer constant found above.
    public int getType()
    {
        return mType;
    }

    // Common methods

    public int decode(ByteBuffer data)
    {
        // -1 means the native library could not be loaded. Otherwise the result is whatever the
        // native decode returns for this port and password pair.
        if(!sHasLibrary)
        {
            return -1;
        }
        return jnidecode(mPort, mPassword1, mPassword2, data);
    }

    /**
     * Same contract as decode: -1 when the library is missing, otherwise the native result.
     */
    public int encode(ByteBuffer data)
    {
        if(!sHasLibrary)
        {
            return -1;
        }
        return jniencode(mPort, mPassword1, mPassword2, data);
    }

    /**
     * Compares the ID cached at construction with a fresh read, so a key removed or swapped after
     * creation reports false.
     */
    public boolean isValid()
    {
        if(!sHasLibrary) return false;
        // Get id through new call rather than cached value
        return getID() == jnigethaspid(mPort, mPassword1, mPassword2);
    }

    // Instance

    private int mPort;
    private int mPassword1;
    private int mPassword2;

    private int mType;
    private int mAPI;
    private int mID;

    // Native methods

    static
    {
        // A missing library leaves sHasLibrary false instead of failing class loading, and every
        // call then takes its fallback path.
        try
        {
            System.loadLibrary("JHI");
            sHasLibrary = true;
        }
        catch(UnsatisfiedLinkError ex)
        {
            // Ignore
        }
    }

    native int jnigethasptype(int port, int passwd1, int passwd2);

    native int jnigethaspapi(int port, int passwd1, int passwd2);

    native int jnigethaspid(int port, int passwd1, int passwd2);

    native int jnidecode(int port, int passwd1, int passwd2, ByteBuffer data);

    native int jniencode(int port, int passwd1, int passwd2, ByteBuffer data);
}
