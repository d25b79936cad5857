/*
 * Defines the contacts handler contract: it loads from and saves to a directory, stores contacts,
 * contact groups and notes by integer key, offers a browser view, and lets listeners register for
 * contact additions and deletions. Callers read records through the key lookups and write them
 * back with commit.
 */
package se.quamedex.pyromgr.client.contacts;

import java.io.File;
import java.util.List;

public interface ContactsHandlerInterface
{
	public void addContactsHandlerListener(ContactsHandlerListener l);
	public void removeContactsHandlerListener(ContactsHandlerListener l);
	
	public boolean initFrom(File dir);
	public void saveTo(File dir);

	public ContactsBrowserInterface getBrowser();
	public boolean isBrowserVisible();
	public void closeBrowser();
	public void changeContactKey(int oldKey,int newKey);
	public void changeGroupKey(int oldKey,int newKey);
	
	// requests: these only deliver contact IDs to the requestor
	public void getContactIDList(int task,String extra,int where,ContactIDListRequestor r);
	public void getCustomerIDList(int task,String extra,ContactIDListRequestor r);
	public void getEmployeeIDList(int task,String extra,ContactIDListRequestor r);
	public void getSupplierIDList(int task,String extra,ContactIDListRequestor r);
	public void getNoCESDataIDList(int task,String extra,ContactIDListRequestor r);

	/**
	 * commit is overloaded for contacts, groups and notes; the argument's compile-time type
	 * selects which version runs.
	 */
	public void commit(ContactInterface ci);
	public ContactInterface getContact(int k);
	public ContactInterface getContact(int k,boolean canload);
	public ContactInterface getContactAt(int i);

	public void commit(ContactGroupInterface cgi);
	public ContactGroupInterface getContactGroup(int k);
	public ContactGroupInterface getContactGroup(int k,boolean canload);
	
	public int getNumContacts();
	
	/**
	 * Returns a raw List, so the compiler does not check element types and callers must cast each
	 * element.
	 */
	public List getDefaultGroups();
	public ContactGroupInterface getCustomersGroup();
	public ContactGroupInterface getEmployeesGroup();
	public ContactGroupInterface getMainContactGroup();
	public ContactGroupInterface getOthersGroup();
	public ContactGroupInterface getSuppliersGroup();
	public void addGroupRef(ContactGroupInterface cgi,ContactInterface ci);
	public void getNotesForContact(ContactInterface ci);
	
	public boolean isInitialized();
	public void setIsInitialized(boolean init);
	public void update(ContactInterface c);
	
	public void delContact(int key);
	public void delContactGroup(int key);
	
	public void addContactNote(ContactInterface ci,ContactNoteInterface cni);
	public void commit(ContactNoteInterface cni);
}
