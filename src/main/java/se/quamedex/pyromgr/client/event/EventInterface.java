package se.quamedex.pyromgr.client.event;

import java.util.List;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.db.RecordInterface;
import se.quamedex.pyromgr.client.location.LocationInterface;

/**
 * An Event is a single event. It contains data about the type of the
 * event as well as a period of time when it occurs.<br>
 * <p>
 * The Event may also display itself given an Calendar object to be able to display
 * all events on the Calendar.
 */
public interface EventInterface extends RecordInterface {	
	/**
	 * Get the unique text associated with this event. The name can
	 * be anything, but is usually the type of event, more specific
	 * data should be stored in the location field.
	 * <p>
	 * @return The event name.
	 */
	public String getName();
	
	/**
	 * Set the event name. This name should be what the type of event occured. More
	 * specific data is usually found in the location field.
	 * <p>
	 * @param name		The event name.
	 */
	public void setName(String name);
	
	/**
	 * Get the note stored with this event. Most of the time the note is not displayed
	 * with this event, but in dialogs where it is used.
	 * <p>
	 * @return The event note.
	 */
	public String getNote();
	
	/**
	 * Store a note with this event. The note can have anything, it will not be trimmed.
	 * <p>
	 * @param note		The event note.
	 */
	public void setNote(String note);
	
	/**
	 * Get the status of this event.
	 * <p>
	 * @return The event status as a constant from EventConstants.
	 * @see se.quamedex.pyromgr.client.event.EventConstants
	 * @see #setStatus(int status)
	 */
	public int getStatus();
	
	/**
	 * Set the current status for this event.
	 * <p>
	 * @param status		The status of this event.
	 * @see se.quamedex.pyromgr.client.event.EventConstants
	 * @see #getStatus()
	 */
	public void setStatus(int status);
	
	/**
	 * Get the location of this event. Each event has one location, it may or may
	 * not exist in the location database.
	 * <p>
	 * @return The event location.
	 */
	public LocationInterface getLocation();
	
	/**
	 * Set the location of this event. The location is used to display a nice text
	 * in calendars and other lists of events.
	 * <p>
	 * @param location		The event location.
	 */
	public void setLocation(LocationInterface location);
	
	/**
	 * Get the event type.
	 * <p>
	 * @return The event type.
	 */
	public EventTypeInterface getType();
	
	/**
	 * Set the event type for this event.
	 * <p>
	 * @param type		The type of this event.
	 */
	public void setType(EventTypeInterface type);
		
	/**
	 * Check if this event is configured as a whole-day event. If the event
	 * whole-day is set to true, the event start should signify the date of this
	 * event. Start time must be equal to end time if whole-day is true, no matter
	 * what getStart and getEnd in DescriptiveInterface says. If this is true, the end
	 * time will be the same as the start time.
	 * <p>
	 * @return true if the event will last all whole days.
	 * @see #setAllDay(boolean isWholeDay)
	 */
	public boolean isAllDay();
	
	/**
	 * Set whether or not this event is defined to occur over whole days.
	 * <p>
	 * @param isWholeDay	True means whole day events.
	 * @see #isAllDay()
	 */
	public void setAllDay(boolean isWholeDay);
	
	/**
	 * Get start time in milliseconds after January 1, 1970 (default format).
	 * <p>
	 * @return Time in milliseconds.
	 */
	public long getStart();
	
	/**
	 * Get end time in milliseconds after January 1, 1970 (default format).
	 * <p>
	 * @return Time in milliseconds.
	 */
	public long getEnd();
	
	/**
	 * Set the duration of this event.
	 * <p>
	 * @param start		The start time in milliseconds after January 1, 1970 (default format).
	 * @param end		The end time in milliseconds after January 1, 1970 (default format).
	 */
	public void setDuration(long start, long end);
	
	/**
	 * Set the rectangle where this event is displayed in its parent. Used
	 * when drawing events in a window. The rectangle values are in POINTS (pt).
	 * <p>
	 * @param x			X coordinate of left edge.
	 * @param y			Y coordinate of top edge.
	 * @param width		The distance from x to the right edge.
	 * @param height	The distance from y to the bottom edge.
	 */
	public void setDisplayRect(int x, int y, int width, int height);
	
	/**
	 * Check if this event is "in" a screen position. The position is relative to the
	 * parent component (the one that was passed to setParentView).
	 * <p>
	 * @param x			The x position to test.
	 * @param y			The y position to test.
	 * @return			True if the position is inside bounds of this event.
	 * @see #setParentView(EventViewInterface)
	 * @see #getParentView()
	 */
	public boolean isDispRectContaining(int x, int y);
	
	/**
	 * Set the EventViewInterface in which this event is displayed in a calendar. By using this
	 * the event can know which calendar it is ultimately displayed in. The EventViewInterface
	 * will be used to fetch the graphical component and to turn coordinates system-wide for
	 * the intersects function, which is used on system coordinates.
	 * <p>
	 * @param view		The EventViewInterface in which this event is displayed.
	 */
	public void setParentView(EventViewInterface view);
	
	/**
	 * Get the EventViewInterface in which this event is displayed.
	 * <p>
	 * @return The EventViewInterface or null if not displayed in an event view.
	 * @see #setParentView(EventViewInterface)
	 */
	public EventViewInterface getParentView();
	
	/**
	 * Get the total budget for this event. The budget is meant to guide what should
	 * be spent for the event.
	 * <p>
	 * @return The total budget.
	 */
	public double getBudget();

	/**
	 * Set the budget for this event. The budget should be set to what should be spent for
	 * the event.
	 * <p>
	 * @param budget		The budget to set.
	 */
	public void setBudget(double budget);
	
	/**
	 * Get the budget for fireworks for this event. The budget may be 0.00 if
	 * no fireworks are launched for this event.
	 * <p>
	 * @return The budget or 0.00 if no fireworks.
	 */
	public double getFireworksBudget();

	/**
	 * Set the budget for fireworks for this event. The budget may be 0.00 if
	 * no fireworks are launched for this event.
	 * <p>
	 * @param budget		The budget or 0.00 if no fireworks.
	 */
	public void setFireworksBudget(double budget);
	
	/**
	 * Set the budget for staff for this event.
	 * <p>
	 * @param budget		The budget for staff.
	 */
	public void setStaffBudget(double budget);
	
	/**
	 * Get the budget for staff for this event.
	 * <p>
	 * @return The budget for staff.
	 */
	public double getStaffBudget();

	/**
	 * Get a list of all expenses for this event. The list is a static
	 * list of EventExpenseInterfaces.
	 * <p>
	 * @return The List of expenses.
	 * @see se.quamedex.pyromgr.client.event.EventExpenseInterface
	 */
	public List getExpenses();
	
	/**
	 * Get a list of all staff working at this event.
	 * <p>
	 * @return A List of EventStaffInterfaces for this event.
	 * @see #getStaffCount()
	 */
	public List getStaff();

	/**
	 * Return the number of staff working this event. This is the number
	 * of entries in the list returned by getStaff(). Use this function
	 * to quickly find out how large it is, which is faster than retreiving
	 * the whole list.
	 * <p>
	 * @return The number of staff working at this event.
	 */
	public int getStaffCount();
	
	/**
	 * Get the responsible person for this event. If the staff is not
	 * populated, this function will return null even if there is a
	 * responsible person.
	 * <p>
	 * @return The responsible person or null.
	 * @see #getStaff()
	 */
	public ContactInterface getResponsible();
}
