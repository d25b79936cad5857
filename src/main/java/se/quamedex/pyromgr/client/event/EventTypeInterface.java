package se.quamedex.pyromgr.client.event;

import se.quamedex.pyromgr.client.db.RecordInterface;

/**
 * An EventType defines what kind of event an Event is. This is particularly
 * useful for connecting events to each other for example to visually display
 * all events related to a client, or when looking at calendars to display lights
 * or different colors for different event types.
 */
public interface EventTypeInterface extends RecordInterface {
	/**
	 * The event type name is the text used to identify the type.
	 */
	public String getName();
	public void setName(String name);
}
