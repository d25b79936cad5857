package se.quamedex.util.pim;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * The description of an outlook contacts container
 *
 */
public class ContactsFolder implements ContactsFolderInterface
{

    /**
     * Constructor
     */
    public ContactsFolder() 
    {
        this(null, null);
    }
    
    /**
     * Constructor.
     * @param ID String, ID
     * @param Name String, Name
     */
    public ContactsFolder(String ID, String Name)
    {
        mID = ID;
        mName = Name;
        // Starts with room for 64 entries. The keys are contact IDs and the values are
        // ContactInterface objects.
        mContactsMap = new HashMap(64);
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
    
    /**
  	 * Get Contact
  	 * @param contactID String, Contact ID
  	 * @return ContactInterface, Contact
  	 */
  	public synchronized ContactInterface getContact(String contactID)
  	{
        // A missing contact is never reported. An empty Contact is created and stored under the
        // requested ID, so later calls return the same object.
        ContactInterface sentech_contact = null;
        
  	    if (mContactsMap != null)
  	    {
  	        sentech_contact = (ContactInterface)mContactsMap.get(contactID);
  	    } 
  	    
  	    if (sentech_contact == null)
  	    {
  	        sentech_contact = new Contact(contactID);
  	        // A null contactID is stored as a key here, because HashMap accepts a null key.
  	        mContactsMap.put(contactID, sentech_contact);
  	    }
  	    
  	    return sentech_contact;
  	}
  	
  	/**
     * Get Contacts
     * @return List (ContactInterface), Contacts
     */
    public List getContacts() 
    {
        // Returns null rather than an empty list when the folder holds no contacts.
        List contact_list = null;
        
        synchronized (this)
        {
            int size = mContactsMap.size();
            if (size == 0)
            {
                return null;
            }

            // The list is a copy of the values at this moment, so later map changes do not show in
            // it.
            contact_list = new ArrayList(size);
            
            for (Object contact : mContactsMap.values())
            {
                contact_list.add(contact);
            }
    
            return contact_list;
        }
    }

    // Instance
    private String mID;
    private String mName;

    // Contacts Map <ContactID><ContactInterface>    
    private HashMap mContactsMap;
}
