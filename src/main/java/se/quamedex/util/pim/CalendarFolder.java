package se.quamedex.util.pim;

/**
 * The description of an outlook calendar container
 *
 */
public class CalendarFolder implements CalendarFolderInterface
{

    /**
     * Constructor.
     * @param ID String, ID
     * @param Name String, Name
     */
    public CalendarFolder(String ID, String Name)
    {
        // The ID is set only here and has no setter; only the name can change later.
        mID = ID;
        mName = Name;
    }

    /**
     * Get ID
     * @return String, ID
     */
    public String getID() 
    {
        return mID;
    }

    /**
     * Get Name
     * @return String, Name
     */
    public String getName()
    {
        return mName;
    }

    /**
     * Set Name
     * @param name String, Name
     */
    public void setName(String name) 
    {
        mName = name;
    }

    // Instance
    private String mID;
    private String mName;
}
