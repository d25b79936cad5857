package se.quamedex.pyromgr.client.contacts;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.ui.ContactsBrowser;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.net.PMPacketContactGroupRef;
import se.quamedex.pyromgr.net.PMPacketGetContactIDList;
import se.quamedex.pyromgr.net.PMPacketGetContactNotes;
import se.quamedex.pyromgr.net.PMPacketUpdateContact;
import se.quamedex.pyromgr.net.PMPacketUpdateContactGroup;
import se.quamedex.pyromgr.net.PMPacketUpdateContactNote;

/**
 * <p>Title: ContactsHandler.java</p>
 * <p>Description: Keeps track of all contacts in the local database</p>
 */

public class ContactsHandler implements ContactsHandlerInterface {

	private static final String CUSTOMERS;
	private static final String CUSTOMERSTT;
	private static final String EMPLOYEES;
	private static final String EMPLOYEESTT;
	private static final String SUPPLIERS;
	private static final String SUPPLIERSTT;
	private static final String OTHERS;
	private static final String OTHERSTT;
	private static final String ALLCONTACTS;
	private static final String ALLCONTACTSTT;

	private ServerConnectionInterface mConnection;
	private ContactsBrowser mBrowser;

	private ContactGroupInterface mCustomerGroup;
	private ContactGroupInterface mEmployeeGroup;
	private ContactGroupInterface mSupplierGroup;
	private ContactGroupInterface mOthersGroup;
	private ContactGroupInterface mMainContactGroup;

	private ArrayList mContactsList;
	private HashMap mContactsMap;
	private HashMap mGroupsMap;

	private LinkedList mListeners;

	private boolean mInitialized;

	static {
		// Labels are read once per class load in the user's locale; a missing bundle or key throws
		// here and the class cannot be loaded.
		ResourceBundle bundle = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
		CUSTOMERS = bundle.getString("customers");
		CUSTOMERSTT = bundle.getString("customersnote");
		EMPLOYEES = bundle.getString("employees");
		EMPLOYEESTT = bundle.getString("employeesnote");
		SUPPLIERS = bundle.getString("suppliers");
		SUPPLIERSTT = bundle.getString("suppliersnote");
		OTHERS = bundle.getString("others");
		OTHERSTT = bundle.getString("othersnote");
		ALLCONTACTS = bundle.getString("allcontacts");
		ALLCONTACTSTT = bundle.getString("allcontactsnote");
	}

	/**
	 * Creates an uninitialized ContactsHandler.
	 */

	public ContactsHandler(ServerConnectionInterface conn) {
		mConnection = conn;
		// Starting capacities are only sizing hints; the list and map grow as contacts arrive.
		mContactsList = new ArrayList(255);
		mContactsMap = new HashMap(255);
		mGroupsMap = new HashMap(32);
		mListeners = new LinkedList();
		mInitialized = false;

		// create default groups.

		mCustomerGroup = new ContactGroup(0, CUSTOMERS, CUSTOMERSTT);
		mCustomerGroup.setSystemGroup(true);
		mEmployeeGroup = new ContactGroup(0, EMPLOYEES, EMPLOYEESTT);
		mEmployeeGroup.setSystemGroup(true);
		mSupplierGroup = new ContactGroup(0, SUPPLIERS, SUPPLIERSTT);
		mSupplierGroup.setSystemGroup(true);
		mOthersGroup = new ContactGroup(0, OTHERS, OTHERSTT);
		mOthersGroup.setSystemGroup(true);

		// The all-contacts group is not marked as a system group, unlike the four above.
		mMainContactGroup = new ContactGroup(0, ALLCONTACTS, ALLCONTACTSTT);
	}

	/**
	 * Adds a ContactsHandlerListener.
	 * The listener will receive notifications about contact
	 * additions and removals.
	 * @param chl The new ContactsHandlerListener.
	 */

	public void addContactsHandlerListener(ContactsHandlerListener chl) {
		// The listener list is locked here and while notifying, so a listener is never added
		// mid-iteration and is never registered twice.
		synchronized (mListeners) {
			if (!mListeners.contains(chl)) {
				mListeners.add(chl);
			}
		}
	}

	/**
	 * Remove a previously added ContactsHandlerListener.
	 * @param chl The ContactsHandlerListener.
	 */

	public void removeContactsHandlerListener(ContactsHandlerListener chl) {
		synchronized (mListeners) {
			mListeners.remove(chl);
		}
	}

	/**
	 * Initialize handler contents from a specified path. Not supported
	 * by this handler.
	 * @param path the path
	 */

	public boolean initFrom(File path) {
		throw new UnsupportedOperationException("NOT YET!");
	}

	/**
	 * Save all contact information to the given path.
	 * @param path the path
	 */

	public void saveTo(File path) {
		// The trailing separator makes the directory path explicit; mkdirs creates any missing
		// parents, and its result is not checked.
		String fullPath = path.getAbsolutePath() + File.separator;

		File dir = new File(fullPath);

		if (!dir.exists()) {
			dir.mkdirs();
		}

		// see if the system supports UTF-8 encoding

		try {
			Charset.forName("UTF-8");
		} catch (Exception exc) {
		};

		// need to collect notes before we save - every contact
		// needs to request its notes from the server.

		ContactInterface current = null;

		// Every contact must have its notes requested before saving, since the notes are written
		// out with the contact.
		for (int c = 0; c < getNumContacts(); c++) {
			current = getContactAt(c);

			if (current.getHasRequestedNotes() == false) {
				getNotesForContact(current);

				// Throttle: after each request, wait in 50 ms steps until the connection has at
				// most 10 outstanding tasks, so the server is not flooded with note requests.
				int currentOutstandingRequests = mConnection.getOutstandingTasks();

				while (currentOutstandingRequests > 10) {
					try {
						Thread.sleep(50);
					} catch (Exception exc) {
					};

					currentOutstandingRequests = mConnection.getOutstandingTasks();
				}
			}
		}

		// Saving starts once all outstanding replies have arrived.
		while (mConnection.getOutstandingTasks() > 0) {
			try {
				Thread.sleep(50);
			} catch (Exception exc) {
			};
		}

		for (int c = 0; c < getNumContacts(); c++) {
			current = getContactAt(c);

			if (current != null) {
				XMLContactsHandler.saveTo(path, current);
			}
		}
	}

	/**
	 * Change (set) the key of a specific contact.
	 *
	 * @param curKey The current key.
	 * @param newKey The new key.
	 */

	public void changeContactKey(int curKey, int newKey) {
		synchronized (mContactsMap) {
			// Remove and re-insert under the same lock so no lookup sees the contact under both
			// keys or neither.
			ContactInterface ci = (ContactInterface) mContactsMap.remove(new Integer(curKey));

			if (ci != null) {
				mContactsMap.put(new Integer(newKey), ci);
				// The contact's own key is updated as well, so the map key and the record key stay
				// equal.
				ci.setKey(newKey);
			}
		}
	}

	/**
	 * Change key for a specific group.
	 *
	 * @param curKey The current key of the group.
	 * @param newKey The new key of the group.
	 */

	public void changeGroupKey(int curKey, int newKey) {
		synchronized (mGroupsMap) {
			ContactGroupInterface cgi = (ContactGroupInterface) mGroupsMap.remove(new Integer(curKey));

			if (cgi != null) {
				mGroupsMap.put(new Integer(newKey), cgi);
				cgi.setKey(newKey);
			}
		}
	}

	/**
	 * Returns the contacts browser for this handler, creating it if necessary.
	 */

	public ContactsBrowserInterface getBrowser() {
		if (mBrowser == null) {
			mBrowser = new ContactsBrowser(mConnection);

			// Closing the window drops the reference so the next getBrowser call builds a fresh
			// browser.
			mBrowser.addWindowListener(new WindowAdapter() {
				public void windowClosed(WindowEvent we) {
					if (mBrowser != null) {
						mBrowser.dispose();
					}

					mBrowser = null;
				}

				public void windowClosing(WindowEvent we) {
					if (mBrowser != null) {
						mBrowser.dispose();
					}

					mBrowser = null;
				}
			});
		}

		return mBrowser;
	}

	/**
	 * Returns true if the contacts browser for this handler is currently
	 * visible, or false if it has not been created yet.
	 */

	public boolean isBrowserVisible() {
		return (mBrowser != null && mBrowser.isVisible());
	}

	/**
	 * Closes the contacts browser for this handler, if it was currently opened.
	 */

	public void closeBrowser() {
		if (mBrowser != null) {
			// Only hidden, not disposed; the reference is dropped so a new browser is created next
			// time.
			mBrowser.setVisible(false);
			mBrowser = null;
		}
	}

	/**
	 * Get the connection associated with this handler.
	 * @return the server connection
	 */

	public ServerConnectionInterface getConnection() {
		return mConnection;
	}

	/**
	 * Send a request to the server for a list of contact ID:s that
	 * match specified parameters.
	 * @param groupID First request parameter, also passed back to the
	 *                requestor with the result.
	 * @param pattern Name matching pattern.
	 * @param types Third request parameter.
	 * @param requestor The ContactIDListRequestor implementor that
	 *                  will handle the response to the ID listing
	 *                  request.
	 */

	public void getContactIDList(int groupID, String pattern, int types, ContactIDListRequestor requestor) {
		try {
			// The last packet argument selects the list kind: 0 here for all contacts, 1 to 4 in
			// the methods below for customers, employees, suppliers and contacts without CES data.
			TaskInterface ti = getConnection().send(new PMPacketGetContactIDList(groupID, pattern, types, 0), requestor);

			if (ti != null) {
				// send may return null; the description is then skipped. An IOException is
				// swallowed and the requestor gets no reply.
				ti.setDescription(TaskStrings.getRequestContactsString());
			}
		}
		catch (IOException ioe) {
			// TODO: handle this
		}
	}

	/**
	 * Send a request to the server for a list of Customer-type contact ID:s that
	 * match specified parameters.
	 * @param groupID First request parameter, also passed back to the
	 *                requestor with the result.
	 * @param pattern Name matching pattern.
	 * @param requestor The ContactIDListRequestor implementor that
	 *                  will handle the response to the ID listing
	 *                  request.
	 */

	public void getCustomerIDList(int groupID, String pattern, ContactIDListRequestor requestor) {
		try {
			TaskInterface ti = getConnection().send(new PMPacketGetContactIDList(groupID, pattern, 0, 1), requestor);

			if (ti != null) {
				ti.setDescription(TaskStrings.getRequestContactsString());
			}
		}
		catch (IOException ioe) {
			// TODO: handle this
		}
	}

	/**
	 * Send a request to the server for a list of Employee-type contact ID:s that
	 * match specified parameters.
	 * @param groupID First request parameter, also passed back to the
	 *                requestor with the result.
	 * @param pattern Name matching pattern.
	 * @param requestor The ContactIDListRequestor implementor that
	 *                  will handle the response to the ID listing
	 *                  request.
	 */

	public void getEmployeeIDList(int groupID, String pattern, ContactIDListRequestor requestor) {
		try {
			TaskInterface ti = getConnection().send(new PMPacketGetContactIDList(groupID, pattern, 0, 2), requestor);

			if (ti != null) {
				ti.setDescription(TaskStrings.getRequestContactsString());
			}
		}
		catch (IOException ioe) {
			// TODO: handle this
		}
	}

	/**
	 * Send a request to the server for a list of Supplier-type contact ID:s that
	 * match specified parameters.
	 * @param groupID First request parameter, also passed back to the
	 *                requestor with the result.
	 * @param pattern Name matching pattern.
	 * @param requestor The ContactIDListRequestor implementor that
	 *                  will handle the response to the ID listing
	 *                  request.
	 */

	public void getSupplierIDList(int groupID, String pattern, ContactIDListRequestor requestor) {
		try {
			TaskInterface ti = getConnection().send(new PMPacketGetContactIDList(groupID, pattern, 0, 3), requestor);

			if (ti != null) {
				ti.setDescription(TaskStrings.getRequestContactsString());
			}
		}
		catch (IOException ioe) {
			// TODO: handle this
		}
	}

	/**
	 * Send a request to the server for a list of contact ID:s for
	 * contacts that have no CES information associated.
	 * @param nameOnly First request parameter, also passed back to the
	 *                 requestor with the result.
	 * @param pattern Name matching pattern.
	 * @param requestor The ContactIDListRequestor implementor that
	 *                  will handle the response to the ID listing
	 *                  request.
	 */

	public void getNoCESDataIDList(int nameOnly, String pattern, ContactIDListRequestor requestor) {
		try {
			TaskInterface ti = getConnection().send(new PMPacketGetContactIDList(nameOnly, pattern, 0, 4), requestor);

			if (ti != null) {
				ti.setDescription(TaskStrings.getRequestContactsString());
			}
		}
		catch (IOException ioe) {
			// TODO: handle this
		}
	}

	/**
	 * Send a modified or wholly new contact to the server.
	 * @param contact The contact to commit
	 */

	public void commit(ContactInterface contact) {
		if (contact != null) {
			TaskInterface ti = null;

			try {
				// On an IOException ti stays null, so the failure is silent and no task
				// description is set.
				ti = mConnection.send(new PMPacketUpdateContact(contact));
			}
			catch (IOException ioe) {

			}

			if (ti != null) {
				if (contact.isDeleted() == false) {
					ti.setDescription(TaskStrings.getUpdateContactString(contact.toString()));
				}
				else {
					ti.setDescription(TaskStrings.getDeleteContactString(contact.toString()));
				}
			}
		}
	}

	/**
	 * Send a modified or wholly new contact group to the server.
	 * @param group The group to commit
	 */

	public void commit(ContactGroupInterface group) {
		if (group != null) {
			TaskInterface ti = null;

			try {
				ti = mConnection.send(new PMPacketUpdateContactGroup(group));
			}
			catch (IOException ioe) {

			}

			if (ti != null) {
				if (group.isDeleted() == false) {
					ti.setDescription(TaskStrings.getUpdateContactGroupString(group.getName()));
				}
				else {
					ti.setDescription(TaskStrings.getDeleteContactGroupString(group.getName()));
				}
			}
		}
	}

	/**
	 * Send a modified or wholly new contact note to the server.
	 * @param note The note to commit
	 */

	public void commit(ContactNoteInterface note) {
		if (note != null) {
			TaskInterface ti = null;

			try {
				ti = mConnection.send(new PMPacketUpdateContactNote(note));
			}
			catch (IOException ioe) {

			}

			if (ti != null) {
				// With autoCreate, an unknown owner key makes a new empty contact, so contact is
				// never null here.
				ContactInterface contact = getContact(note.getOwner());

				if (note.isDeleted() == false) {
					ti.setDescription(TaskStrings.getUpdateContactNoteString(note.getSubject(), contact.toString()));
				}
				else {
					ti.setDescription(TaskStrings.getDeleteContactNoteString(note.getSubject(), contact.toString()));
				}
			}
		}
	}

	/**
	 * Get contact by key. If no contact matching the given key is found,
	 * a new contact with the given key is created. Otherwise, the contact
	 * that matches the given key is returned to the caller.
	 */

	public ContactInterface getContact(int key) {
		return getContact(key, true);
	}

	/**
	 * Get contact by key. If no contact matching the given key is found,
	 * a new contact with the given key is created if requested. Otherwise,
	 * the contact that matches the given key is returned to the caller.
	 * @param key record key of the contact
	 * @param autoCreate true if a new contact should be created/stored
	 *                   when no contact matches the given key.
	 *
	 * @return the matching or newly created contact, or null if none was
	 *         found and autoCreate was false.
	 */

	public ContactInterface getContact(int key, boolean autoCreate) {
		Contact ci = null;
		Integer keyInt = new Integer(key);

		synchronized (mContactsMap) {
			ci = (Contact) mContactsMap.get(keyInt);

			// no contact info matching the given key is found in memory,
			// create a new contact object if requested.

			if (ci == null && autoCreate) {
				ci = new Contact(key);

				// Key 0 means "new record": the Contact picks its own key, and the map stores it
				// under that key instead of 0.
				if (key == 0) {
					keyInt = new Integer(ci.getKey());
				}

				// The list keeps insertion order for getContactAt; the map and list are changed
				// together under the map lock.
				mContactsList.add(ci);

				mContactsMap.put(keyInt, ci);

				// Listeners are called while both locks are held, so a listener calling back into
				// this handler from another thread could block.
				synchronized (mListeners) {
					Iterator i = mListeners.iterator();

					while (i.hasNext()) {
						ContactsHandlerListener chl = (ContactsHandlerListener) i.next();

						if (chl != null) {
							chl.contactAdded(ci);
						}
					}
				}
			}
		}

		return ci;
	}

	/**
	 * Get the contact at the given position, or null if the position
	 * is past the end of the list.
	 */

	public ContactInterface getContactAt(int index) {
		ContactInterface ici = null;

		synchronized (mContactsMap) {
			// Locks the map object because it guards the list too; indices past the end yield
			// null, which ends index loops.
			ici = (mContactsList.size() > index) ? (ContactInterface) mContactsList.get(index) : null;
		}

		return ici;
	}

	/**
	 * Return the number of contacts handled by this object.
	 */

	public int getNumContacts() {
		int count = 0;

		synchronized (mContactsMap) {
			// The count comes from the map; it matches the list size only while both are changed
			// together.
			count = mContactsMap.size();
		}

		return count;
	}

	/**
	 * Get contact group by key. If no contact group matching the given key
	 * is found, a new contact group with the given key is created.
	 * @param key record key of the contact group
	 */

	public ContactGroupInterface getContactGroup(int key) {
		return getContactGroup(key, true);
	}

	/**
	 * Get contact group by key. If no contact group matching the given key
	 * is found, a new contact group with the given key is created if
	 * requested. Otherwise, the contact group that matches the given key
	 * is returned to the caller.
	 * @param key record key of the contact group
	 * @param autoCreate true if a new contact group should be created/stored
	 *                   when no contact group matches the given key.
	 * @returns a ContactGroup object matching the specified key, or null if
	 *          no contact group matching the key was found and autoCreate
	 *          was set to false.
	 */

	public ContactGroupInterface getContactGroup(int key, boolean autoCreate) {
		ContactGroup cgi = null;
		Integer keyInt = new Integer(key);

		synchronized (mGroupsMap) {
			cgi = (ContactGroup) mGroupsMap.get(keyInt);

			// no contact group info matching the given key is found in memory,
			// create a new contact group object if requested.

			if (cgi == null && autoCreate) {
				// Contact group names must be set from the outside,
				// the new group starts with an empty name and note.

				cgi = new ContactGroup(key, "", "");

				// Same as for contacts: key 0 lets the group choose its key. New groups are never
				// added to the contact list or sent to listeners.
				if (key == 0) {
					keyInt = new Integer(cgi.getKey());
				}

				mGroupsMap.put(keyInt, cgi);
			}
		}

		return cgi;
	}

	/**
	 * Get a list of default groups. The list will contain what the
	 * ContactsHandler sees as "most commonly used sub-groups", such as
	 * Customers, Employees and Suppliers.
	 */

	public List getDefaultGroups() {
		ArrayList list = new ArrayList(5);
		list.add(mCustomerGroup);
		list.add(mEmployeeGroup);
		list.add(mSupplierGroup);

		ContactGroupInterface cgi, cgj;

		// sort the first groups by name
		for (int i = 0; i < list.size() - 1; i++) {
			int max = i;
			cgi = (ContactGroupInterface) list.get(i);

			for (int j = i + 1; j < list.size(); j++) {
				cgj = (ContactGroupInterface) list.get(j);

				if (cgj.getName().compareTo(cgi.getName()) < 0) {
					max = j;
					cgi = cgj;
				}
			}

			if (i != max) {
				// set returns the old element at i, which is then put at the smallest element's
				// old place, swapping the two.
				cgi = (ContactGroupInterface) list.set(i, cgi);
				list.set(max, cgi);
			}
		}

		list.add(mOthersGroup);
		list.add(getMainContactGroup());

		return list;
	}

	/**
	 * Returns the default group for customers
	 */

	public ContactGroupInterface getCustomersGroup() {
		return mCustomerGroup;
	}

	/**
	 * Returns the default group for employees
	 */

	public ContactGroupInterface getEmployeesGroup() {
		return mEmployeeGroup;
	}

	/**
	 * Returns the main contact group.
	 */

	public ContactGroupInterface getMainContactGroup() {
		return mMainContactGroup;
	}

	/**
	 * Returns the default group for "others"
	 */

	public ContactGroupInterface getOthersGroup() {
		return mOthersGroup;
	}

	/**
	 * Returns the default group for suppliers
	 */

	public ContactGroupInterface getSuppliersGroup() {
		return mSupplierGroup;
	}

	/**
	 * Add a group reference (commit a member to a group).
	 */

	public void addGroupRef(ContactGroupInterface group, ContactInterface contact) {
		// Both keys must be non-negative; a negative key throws before anything is sent.
		if (group.getKey() >= 0) {
			if (contact.getKey() >= 0) {
				TaskInterface ti = null;

				try {
					ti = mConnection.send(new PMPacketContactGroupRef(group.getKey(), contact.getKey()));
				}
				catch (IOException ioe) {

				}

				if (ti != null) {
					ti.setDescription(TaskStrings.getUpdateContactGroupString(group.getName()));
				}
			}
			else {
				throw new IllegalArgumentException("Invalid contact key " + contact.getKey() + " in addGroupRef()!");
			}
		}
		else {
			throw new IllegalArgumentException("Invalid group key " + group.getKey() + " in addGroupRef()!");
		}
	}

	/**
	 * Was this handler initialized (loaded)?
	 */

	public boolean isInitialized() {
		return mInitialized;
	}

	/**
	 * (Re)set the initialized flag.
	 */

	public void setIsInitialized(boolean val) {
		mInitialized = val;
	}

	/**
	 * Delete a specific contact.
	 */

	public void delContact(int key) {
		ContactInterface ci;

		synchronized (mContactsMap) {
			// The contact is removed from map and list under the map lock, so no reader sees it in
			// only one of them. Listeners and the browser are told after the lock is released: they
			// take table and Swing locks that the event thread holds while it reads the map.
			ci = (ContactInterface) mContactsMap.remove(new Integer(key));

			if (ci != null) {
				mContactsList.remove(ci);
			}
		}

		if (ci != null) {
			synchronized (mListeners) {
				Iterator i = mListeners.iterator();

				while (i.hasNext()) {
					ContactsHandlerListener chl = (ContactsHandlerListener) i.next();

					if (chl != null) {
						chl.contactDeleted(ci);
					}
				}
			}

			// If the browser is open, make sure it does not display
			// the deleted contact.

			if (mBrowser != null) {
				if (mBrowser.getCurrentContact() == ci) {
					mBrowser.setCurrentContact(null);
				}

				mBrowser.refresh();
			}
		}
	}

	/**
	 * Update (change) a contact
	 */

	public void update(ContactInterface contact) {
		if (mBrowser != null) {
			mBrowser.refresh();
		}
	}

	/**
	 * Delete a specific group.
	 */

	public void delContactGroup(int key) {
		synchronized (mGroupsMap) {
			ContactGroupInterface cgi = (ContactGroupInterface) mGroupsMap.remove(new Integer(key));

			if (cgi != null) {
				// The removed group must have a parent; a null parent throws here after the map
				// entry is gone.
				cgi.getParent().removeGroup(cgi);
			}
		}
	}

	/**
	 * Add (commit) a contact note to the given contact.
	 * @param contact The contact the note belongs to
	 * @param cni The note.
	 */

	public void addContactNote(ContactInterface contact, ContactNoteInterface cni) {
		// The note's owner is set to the contact's key before sending, so the server gets the
		// link.
		cni.setOwner(contact.getKey());
		commit(cni);
	}

	/**
	 * Request all notes for a specific contact from the server.
	 * @param contact The contact.
	 */

	public void getNotesForContact(ContactInterface contact) {
		TaskInterface ti = null;

		try {
			ti = mConnection.send(new PMPacketGetContactNotes(contact));
		}
		catch (IOException ioe) {

		}

		if (ti != null) {
			ti.setDescription(TaskStrings.getRequestContactNotesString(contact.toString()));
		}

	}

}
