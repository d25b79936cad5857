/*
 * Contact folder with a fixed ID and renamable name, giving contacts by ID or all at once.
 */
package se.quamedex.util.pim;

import java.util.List;

public interface ContactsFolderInterface {
  public String getID();
  public String getName();
  public void setName(String name);
  public ContactInterface getContact(String id);
  public List getContacts();
}
