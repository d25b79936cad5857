/*
 * Callback for contacts being added to or deleted from the contacts handler.
 */
package se.quamedex.pyromgr.client.contacts;

public interface ContactsHandlerListener {
	public void contactAdded(ContactInterface c);
	public void contactDeleted(ContactInterface c);
}
