package se.quamedex.pyromgr.client.event;

/**
 * An interface for event browsers. Event browsers are any class that
 * wishes to display events.
 */
public interface EventBrowserInterface {
	/**
	 * Returns the events handler this browser is bound to. The events
	 * handler is used when fetching data.
	 * <p>
	 * @return The EventsHandlerInterface.
	 */
	public EventsHandlerInterface getEventsHandler();
	
	/**
	 * When this function is called the EventBrowser might need to
	 * reconfigure its view, if the display changed.
	 */
	public void refresh();
}
