package se.quamedex.pyromgr.client.event;

import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.ui.PMFrame;

/**
 * An EventView is the display currently holding an event.
 */
public interface EventViewInterface {
	/**
	 * Get the server connection associated with this view.
	 * <p>
	 * @return The server connection for this view.
	 */
	public ServerConnectionInterface getConnection();

	/**
	 * Returns the event currently displayed in this view, whose costs and staff are exposed by
	 * getCosts and getStaff.
	 */
	public EventInterface getEvent();
	
	/**
	 * Get a frame that is capable of displaying dialogs. The parent window should
	 * always be a frame.
	 * <p>
	 * @return The parent top-level window.
	 */
	public PMFrame getFrame();

	/**
	 * Get a static list of costs of the event displayed in this EventView.
	 * <p>
	 * @return The list of costs.
	 * @see EventExpenseInterface
	 */
	public List getCosts();

	/**
	 * Get a static list of the staff in the event displayed in this EventView.
	 * <p>
	 * @return The staff list.
	 * @see se.quamedex.pyromgr.client.event.EventStaffInterface
	 */
	public List getStaff();
}
