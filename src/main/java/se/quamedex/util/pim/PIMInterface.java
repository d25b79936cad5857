/*
 * Top-level access point handing out the calendar and contacts handlers.
 */
package se.quamedex.util.pim;

public interface PIMInterface {
  public CalendarsHandlerInterface getCalendarsHandler();
  public ContactsHandlerInterface getContactsHandler();
}
