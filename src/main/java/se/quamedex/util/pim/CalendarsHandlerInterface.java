/*
 * Calendar access contract: lists folders as a raw List, optionally reloading, finds one by ID or
 * ID and name, returns appointments as a folder, and saves appointments or tasks through update,
 * which returns an int.
 */
package se.quamedex.util.pim;

import java.util.List;

public interface CalendarsHandlerInterface {
  public List getCalendarFolders();
  public List getCalendarFolders(boolean reload);
  public CalendarFolderInterface getAppointments();
  public CalendarFolderInterface getAppointments(CalendarFolderInterface folder);
  public CalendarFolderInterface getCalendarFolder(String id);
  public CalendarFolderInterface getCalendarFolder(String id,String name);
  public int update(AppointmentInterface appointment);
  public int update(TaskInterface task);
}
