package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

/**
 * Contract for the contacts browser window, which holds one current contact at a time.
 * ContactsHandler clears that selection when the selected contact is deleted.
 */
public interface ContactsBrowserInterface {
	/**
	 * This operation returns the reference to the current connection of the
	 * contacts browser.
	 * 
	 * @return The connection used by the contacts browser
	 */
	public ServerConnectionInterface getConnection();

	/**
	 * This operation retrieves the current contact, or <code>null</code> if no
	 * contact is selected.
	 * 
	 * @return The current contact of this contacts browser.
	 */
	public ContactInterface getCurrentContact();

	/**
	 * This operation sets the current contact as given by the <code>contact</code>
	 * argument.
	 * 
	 * This operation may be used to globally select any other contact than the contact currently selected 
	 * in an open contacts browser. However, if no contacts browser is currently open this operation does
	 * nothing.
	 * 
	 * @param contact The new contact to be globally selected.
	 */
	public void setCurrentContact(ContactInterface contact);
}
