package se.quamedex.pyromgr.client.event;

import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

//
// Handles requested date ranges of events and keep track
// of which portions of the calendar that have been loaded.
//
public interface EventsHandlerInterface
{
	//
	// Adds an EventsHandlerListener to this object
	//
	public void addEventsHandlerListener(EventsHandlerListener theListener);

	//
	// Removes a listener from the list
	//
	public void removeEventsHandlerListener(EventsHandlerListener theListener);

	//
	// Changes the key of an event
	//
	public void changeEventKey(int theOldKey, int theNewKey);

	//
	// Adds a new event to the calendar data.
	//
	public EventInterface add(EventInterface theEvent);

	//
	// Commits a change to the specified event
	//
	public EventInterface commit(EventInterface theEvent);

	//
	// Detaches an event from the calendar data
	//
	public EventInterface delete(int theKey);

	//
	// Returns the event specified by the key. Returns null if no
	// such event is found.
	//
	public EventInterface get(int theKey);

	//
	// Returns the event specified by the key. If no such key
	// is found and theCreateOnDemandFlag is true, a new event
	// is created and returned.
	//
	public EventInterface get(int theKey, boolean theCreateOnDemandFlag);

	//
	// Fetches the events between startdate and enddate.
	//
	public int getEvents(List theDst, long theStartDate, long theEndDate);

	//
	// Requests the state of the specified month
	//
	public void getMonthState(int theYear, int theMonth);

	//
	// Sets the month state
	//
	public void setMonthState(int theYear, int theMonth, int theState);

	//
	// Requests the events in the specified range from the server.
	//
	public void requestEvents(long theStartDate, long theEndDate);

	//
	// Updates the handler after a change to an event.
	//
	public void update(EventInterface event);

	//
	// Factory method to create view-specific objects
	//
	public EventExpenseInterface createExpenseObject(int theKey, int theEventKey);
	/**
	 * Creates a staff object with the given key. The event key is passed in but is not used to
	 * link the object.
	 */
	public EventStaffInterface createStaffObject(int theKey, int theEventKey);

	//
	// Changes or inserts an event type
	//
	public EventTypeInterface commit(EventTypeInterface type);

	//
	// Returns an event type with the specified key.
	//
	public EventTypeInterface getEventType(int theKey);

	//
	// Returns an event type with the specified key. If no event type with
	// the specified key is found and doCreate is true, a new type with
	// the specified key and name is created (but not committed).
	//
	public EventTypeInterface getEventType(int theKey, String theName, boolean doCreate);

	//
	// Returns the event type at the specified index
	//
	public EventTypeInterface getEventTypeAt(int theIdx);

	//
	// Returns the number of event types in this handler
	//
	public int getEventTypeCount();

	//
	// Returns the events overview
	//
	public EventBrowserInterface getBrowser();
	/**
	 * True only while a browser exists and is showing.
	 */
	public boolean isBrowserVisible();
	/**
	 * Hides the browser and drops the reference, so the next getBrowser() creates a new one.
	 */
	public void closeBrowser();

	//
	// Returns the server connection handler
	//
	public ServerConnectionInterface getConnection();

	//
	// Returns if this handler is initialised or not
	//
	public boolean isInitialized();

	//
	// Sets if this handler is initialised or not
	//
	public void setIsInitialized(boolean state);
}
