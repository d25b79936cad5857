package se.quamedex.pyromgr.client.event;

import java.nio.IntBuffer;

/**
 * A simple interface to implement in order to recieve data from
 * EventsHandlerInterface::requestEventTypeList.
 * <p>
 * @see se.quamedex.pyromgr.client.event.EventsHandlerInterface#requestEventTypeList(EventTypeListRequestor requestor, int timeout)
 */
public interface EventTypeListRequestor {
	/**
	 * This function will be called if the server retreived the
	 * event type list succesfully. The idlist is a list of EventTypes
	 * that match a query.
	 * <p>
	 * @param errno		The error number for the transaction.
	 * @param idlist		The id list.
	 **/
	public void setTypeIDList(int errno, IntBuffer idlist);
}
