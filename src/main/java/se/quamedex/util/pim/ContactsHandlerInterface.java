/*
 * Entry point for contact folders: lists them, optionally reloading, finds one by ID or by ID and
 * name, gives the default folder's ID, and saves contacts through update, which returns an int.
 */
package se.quamedex.util.pim;

import java.util.List;

public interface ContactsHandlerInterface {
  public List getContactsFolders();
  public List getContactsFolders(boolean reload);
  public ContactsFolderInterface getContacts();
  public ContactsFolderInterface getContacts(ContactsFolderInterface folder);
  public ContactsFolderInterface getContactsFolder(String id);
  public ContactsFolderInterface getContactsFolder(String id,String name);
  public String getDefaultContactsFolderID();
  public void println(String s);
  public int update(ContactInterface contact);
}
