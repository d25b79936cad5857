/*
 * Identifies a calendar folder by a read-only ID and a renamable name.
 */
package se.quamedex.util.pim;

public interface CalendarFolderInterface {
  public String getID();
  public String getName();
  public void setName(String name);
}
