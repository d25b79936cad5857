package se.quamedex.util.pim;

/**
 * Interface to personal information manager.
 *
 */
public class PIM implements PIMInterface
{
    /**
     * Constructor.
     */
    protected PIM()
    {

    }

    /**
     * Retrieve pim reference.
     * @return PIM
     */
    public static synchronized PIM getInstance()
    {
        // Lazily created under the class lock, so concurrent callers get the same instance.
        if( sInstance == null )
        {
            sInstance = new PIM();
        }
        return sInstance;
    }

    /**
     * Get a handle to the calendars part of PIM.
     * Calendars are appointments belonging to folders.
     * @return CalendarsHandlerInterface
     */
    public synchronized CalendarsHandlerInterface getCalendarsHandler()
    {
        // Once set, the handler is returned on any platform without checking the OS again.
        if( sCalendars != null )
        {
            return sCalendars;
        }
    
        if( isWindows() )
        {
            // On Windows, the calendars and contacts handlers are the same WinOutlook object.
            // Whichever getter runs first creates it, and the other reuses it.
            if( sContacts != null )
            {
                sCalendars = (CalendarsHandlerInterface) sContacts;
            }
            else
            {
                sCalendars = new WinOutlook();
            }
            return sCalendars;
        }
        // Returns null on platforms other than Windows, so callers must check for null.
        return null;
    }

    /**
     * Get a handle to the contacts part of PIM.
     * @return ContactsHandlerInterface
     */
    public synchronized ContactsHandlerInterface getContactsHandler()
    {
        if( sContacts != null )
        {
            return sContacts;
        }
    
        if( isWindows() )
        {
            if( sCalendars != null )
            {
                sContacts = (ContactsHandlerInterface) sCalendars;
            }
            else
            {
                sContacts = new WinOutlook();
            }
            return sContacts;
        }
        return null;
    }


    // Instance

    private static PIM sInstance = null;

    private static CalendarsHandlerInterface sCalendars = null;
    private static ContactsHandlerInterface  sContacts = null;

    // Utils

    private static boolean isWindows()
    {
        // Matches any os.name that starts with "Win". A missing property counts as not Windows.
        String osname = System.getProperty("os.name");
        if( (osname != null) && osname.startsWith("Win") )
        {
            return true;
        }
        return false;
    }
}
