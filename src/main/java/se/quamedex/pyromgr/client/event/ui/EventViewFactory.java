/*
 * Creates and shows EventView windows for a server connection, with or without an event to
 * display.
 */
package se.quamedex.pyromgr.client.event.ui;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventViewInterface;

public class EventViewFactory {
    /**
     * Users are not supposed to create this factory themselves, therefore
     * the constructor is <b>protected</b>.
     */
    protected EventViewFactory() {
    }


    /**
     * Same as the two-argument form with a null event.
     */
    public static EventViewInterface create(ServerConnectionInterface aConnection) {
        return create(aConnection, null);
    }


    /**
     * The view is made visible before it is returned.
     */
    public static EventViewInterface create(ServerConnectionInterface aConnection, EventInterface anEvent) {
        EventView view = new EventView(aConnection, anEvent);
        view.setVisible(true);
        return view;
    }
}
