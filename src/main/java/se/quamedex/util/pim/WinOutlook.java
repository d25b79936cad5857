/*
 * Serves calendar and contact data from the native JPIMI library through Java-side caches. Two
 * maps, keyed by folder ID, hold the folder objects. The get-folder methods look up or create
 * entries there, and the folder-list methods ask native code to report folders to this handler
 * before copying the map into a new list. Fetching appointments or contacts first resolves the
 * default folder ID natively, gets or creates that folder here, then passes it to native code to
 * be filled.
 */
package se.quamedex.util.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/*
 * WinOutlook.
 *
 * Implements contacts and appointments via Windows COM.
 *
 * This implementation is incomplete.
 *
 */

public class WinOutlook implements CalendarsHandlerInterface,
                                   ContactsHandlerInterface
{
    // Class

    private static boolean sHasLibrary = false;

    public WinOutlook()
    {
        // An empty map makes the next folder-list call run a native scan; a folder created earlier
        // through getCalendarFolder or getContactsFolder makes the map non-empty and skips that
        // scan unless force is set.
        mCalendarFolders = new HashMap(8);
        mContactFolders = new HashMap(8);
    }

    // CalendarsHandlerInterface

    public CalendarFolderInterface getAppointments()
    {
        // The default folder is looked up with an empty name, so a folder first created here has
        // an empty name.
        CalendarFolderInterface calendar = getCalendarFolder(getDefaultCalendarFolderID());
        return getAppointments(calendar);
    }

    public CalendarFolderInterface getAppointments(CalendarFolderInterface calendar)
    {
        // The native call fills the given folder. Returns the folder that the native code
        // filled, which may be null.
        CalendarFolderInterface eval = extGetAppointments(calendar);
        String name = (eval != null) ? eval.getName() : null;
        return eval;
    }

    public List getCalendarFolders()
    {
        return getCalendarFolders(false);
    }

    public List getCalendarFolders(boolean force)
    {
        int size = 0;
        // The size is read under the map lock, but the native scan below runs outside it, and the
        // copy afterwards takes the lock again.
        synchronized(mCalendarFolders)
        {
            size = mCalendarFolders.size();
        }
        if( (size == 0) || (force == true) )
        {
            extGetCalendarFolders(this);
        }

        int num = 0;
        List calendars = null;
        synchronized(mCalendarFolders)
        {
            num = mCalendarFolders.size();
            // A fresh list is returned on each call, empty rather than null when no folders exist;
            // its order follows HashMap iteration and is not fixed.
            calendars = new ArrayList(num);
            for(Object next : mCalendarFolders.values())
            {
                calendars.add(next);
            }
        }
        return calendars;
    }

    public CalendarFolderInterface getCalendarFolder(String id)
    {
        return getCalendarFolder(id, "");
    }

    public CalendarFolderInterface getCalendarFolder(String id, String name)
    {
        // Find it, create empty if not found
        CalendarFolderInterface calendarFolder = null;
        // Look-up and insert happen under one lock, so two threads asking for the same new ID
        // share a single folder. The name is used only on creation: asking for ("A", "x") then
        // ("A", "y") returns the same folder, still named "x".
        synchronized(mCalendarFolders)
        {
            calendarFolder = (CalendarFolderInterface) mCalendarFolders.get(id);
            if( calendarFolder == null )
            {
                calendarFolder = new CalendarFolder(id, name);
                mCalendarFolders.put(id, calendarFolder);
            }
        }
        return calendarFolder;
    }

    // ContactsHandlerInterface

    public List getContactsFolders()
    {
        return getContactsFolders(false);
    }

     public List getContactsFolders(boolean force)
     {
         int size = 0;
         synchronized(mContactFolders)
         {
             size = mContactFolders.size();
         }
         if( size == 0 || force)
         {
             extGetContactFolders(this);
         }

         int num = 0;
         List folders = null;
         synchronized(mContactFolders)
         {
             num = mContactFolders.size();
             folders = new ArrayList(num);
             for(Object next : mContactFolders.values())
             {
                 folders.add(next);
             }
         }
         return folders;
     }


    public ContactsFolderInterface getContacts()
    {
        ContactsFolderInterface folder = getContactsFolder(getDefaultContactsFolderID());
        return getContacts(folder);
    }

    public ContactsFolderInterface getContacts(ContactsFolderInterface folder)
    {
        // Whatever folder the native call returns is handed back, which may be null, rather than
        // the folder passed in.
        ContactsFolderInterface evaluated = extGetContacts(folder);
        String foldername = (evaluated != null) ? evaluated.getName() : null;
        return evaluated;
    }

    public ContactsFolderInterface getContactsFolder(String id)
    {
        return getContactsFolder(id, "");
    }

    public ContactsFolderInterface getContactsFolder(String id, String name)
    {
        ContactsFolderInterface retrieved = null;
        synchronized(mContactFolders)
        {
            // Same get-or-create rule as getCalendarFolder, here for contact folders.
            retrieved = (ContactsFolderInterface) mContactFolders.get(id);
            if( retrieved == null )
            {
                retrieved = new ContactsFolder(id, name);
                mContactFolders.put(id, retrieved);
            }
        }
        return retrieved;
    }

    public String getDefaultCalendarFolderID()
    {
        String id = "";
        // The empty initial value is overwritten by the native result, so the caller gets whatever
        // native code returns, including null.
        id = extGetDefaultCalendarFID();
        return id;
    }

     public String getDefaultContactsFolderID()
     {
         String id = "";
         id = extGetDefaultContactsFID();
         return id;
     }

    public void println(String s)
    {
        System.err.println(s);
    }

    public int update(AppointmentInterface appointment)
    {
        return 0;
    }

     public int update(ContactInterface contact)
     {
         return 0;
     }

    public int update(TaskInterface task)
    {
        return 0;
    }


    // External methods

    static
    {
        // A missing library is only reported on standard error; the class still loads, and any
        // later call to an ext method then throws UnsatisfiedLinkError.
        try
        {
            System.loadLibrary("JPIMI");
            sHasLibrary = true;
        }
        catch(UnsatisfiedLinkError ex)
        {
            System.err.println("Unable to locate JPIMI library.");
        }
    }

    // Returns id of default calendar folder
    private native String extGetDefaultCalendarFID();

    // Writes all calendar folders found to the given handler
    private native int extGetCalendarFolders(CalendarsHandlerInterface source);

    // Writes all appointments to a calendar folder in the superobject branch
    private native CalendarFolderInterface extGetAppointments(CalendarFolderInterface superobject);

    // Returns id of default contacts folder
    private native String extGetDefaultContactsFID();

    // Writes all contact folders found to the given handler
    private native int extGetContactFolders(ContactsHandlerInterface source);

    // Writes all contacts to a contact folder in the superobject branch
    private native ContactsFolderInterface extGetContacts(ContactsFolderInterface superobject);


    // Instance

    // Calendar Folders Map <CalendarID><CalendarFolderInterface>
    private HashMap mCalendarFolders;

    // Contacts Folders Map <ContactsID><ContactsFolderInterface>
    private HashMap mContactFolders;
}
