/*
 * Callbacks registered through addEventsHandlerListener, one per change kind: month state, single
 * event, event type.
 */
package se.quamedex.pyromgr.client.event;

//
// Event listener interface
//
public interface EventsHandlerListener
{
	public void monthStateChanged(int theYear, int theMonth, int theState);
	public void eventChanged(EventInterface theEvent);
	public void eventTypeChanged(EventTypeInterface theEventType);
}
