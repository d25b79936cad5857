/*
 * Keeps the client's cache of events and event types and sends changes and requests to the server
 * over the connection. Events are held twice: in a list sorted by start time for range queries and
 * in a map by key, with both guarded by locking the map. Event types sit in a list sorted by name.
 * Commits and requests only send packets; delete, update and getEventType with create also change
 * the caches and then notify listeners or refresh the browser. Requested time ranges are recorded
 * so repeated range requests fetch only uncovered times.
 */
package se.quamedex.pyromgr.client.event;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.event.ui.EventBrowser;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.net.PMPacketGetEventTypes;
import se.quamedex.pyromgr.net.PMPacketGetEvents;
import se.quamedex.pyromgr.net.PMPacketGetMonthState;
import se.quamedex.pyromgr.net.PMPacketUpdateEvent;
import se.quamedex.pyromgr.net.PMPacketUpdateEventType;

/**
 * <code>EventsHandler</code> maintains and manages a list of Events.
 *
 *
 */
public class EventsHandler implements EventsHandlerInterface {

    /**
     * Every packet goes out through this connection: commits, range and month requests, and the
     * constructor's type request.
     */
    private ServerConnectionInterface mConnection;

    /**
     * Events sorted by start time.
     */
    private ArrayList mEventsList;

    /**
     * Event types sorted by name.
     */
    private ArrayList mEventTypeList;

    /**
     * Maps the event key, as an Integer, to the event. It is always changed together with
     * mEventsList while holding this map's lock, which serves as the lock for both.
     */
    private HashMap mEventsMap;

    /**
     * Created on the first getBrowser call and set back to null when that window is closing or
     * closed, or by closeBrowser.
     */
    private EventBrowser mEventBrowser;

    /**
     * Holds each listener once; every iteration and change locks the list itself.
     */
    private LinkedList mListeners;

    /**
     * Sorted, non-overlapping time ranges already requested from the server.
     */
    private LinkedList mRequestList;

    /**
     * Only set and read through setIsInitialized and isInitialized; nothing else in this class
     * depends on it.
     */
    private boolean mIsInitialised;


    /**
     * Constructor
     *
     * @param connection The server connection
     */
    public EventsHandler(ServerConnectionInterface connection) {

        // The event types request is sent at once. On IOException the task stays null, no
        // description is set, and the handler is still built. The type list starts empty and is
        // filled only through getEventType with create.
        mConnection = connection;
        mEventsList = new ArrayList(512);
        mEventTypeList = new ArrayList(32);
        mEventsMap = new HashMap(512);
        mListeners = new LinkedList();
        mRequestList = new LinkedList();

        // Send a request for the eventtypes:
        PMPacketGetEventTypes getEventTypesPacket = null;
        TaskInterface task = null;

        try {
            getEventTypesPacket = new PMPacketGetEventTypes();
            task = connection.send(getEventTypesPacket);
        } catch (IOException e) {
        }

        if (task != null) {
            task.setDescription(TaskStrings.getRequestEventTypesString());
        }
    }

    public void addEventsHandlerListener(EventsHandlerListener listener) {

        // Null is rejected, and a listener already present is not added a second time.
        if (listener == null) {
            throw new NullPointerException("addEventsHandlerListener(null)!");
        }

        synchronized (mListeners) {
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeEventsHandlerListener(EventsHandlerListener listener) {

        if (listener == null) {
            throw new NullPointerException("removeEventsHandlerListener(null)!");
        }

        synchronized (mListeners) {
            mListeners.remove(listener);
        }
    }

    public EventInterface add(EventInterface evt) {

        if (evt == null) {
            return null;
        }

        // Only events without a server key may be added; a key above zero throws. Null yields null
        // and sends nothing.
        if (evt.getKey() > 0) {
            throw new IllegalArgumentException("key > 0");
        }

        // The event is only sent to the server, not placed in the local caches.
        return commit(evt);
    }

    public void changeEventKey(int oldKey, int newKey) {

        // Stores the same object under its new key; the sorted list holds the object itself and
        // needs no change. An unknown old key changes nothing.
        synchronized (mEventsMap) {

            EventInterface event = (EventInterface) mEventsMap.remove(new Integer(oldKey));
            if (event != null) {
                event.setKey(newKey);
                mEventsMap.put(new Integer(newKey), event);
            }
        }
    }

    /**
     * Sends the event to the server.
     *
     * @param evt The event to store
     * @return The same event
     */
    public EventInterface commit(EventInterface evt) {
        PMPacketUpdateEvent packet;
        TaskInterface task = null;

        // A failed send is swallowed and the event is returned as given; the caches are not
        // touched either way.
        try {
            packet = new PMPacketUpdateEvent(evt);
            task = getConnection().send(packet);
        } catch (IOException e) {
        }

        if (task != null) {
            // The deleted flag only chooses the task's description; the same update packet carries
            // both cases.
            if (!evt.isDeleted()) {
                task.setDescription(TaskStrings.getUpdateEventString(evt.getName()));
            } else {
                task.setDescription(TaskStrings.getDeleteEventString(evt.getName()));
            }
        }
        return evt;
    }

    public EventInterface delete(int key) {

        final EventInterface event = get(key);

        if (event != null) {

            // Map and list change together under the map's lock so range queries never see the
            // event in one but not the other.
            synchronized (mEventsMap) {
                final Integer integer = new Integer(key);
                mEventsMap.remove(integer);
                mEventsList.remove(event);
            }

            // An open editor for the event is closed once it is removed from the handler, on the
            // event thread: this runs on the connection's reader thread, and a dispose from here
            // can wait forever for an editor that the user is closing at the same time.
            if (event.getParentView() != null) {
                javax.swing.SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // The view is checked again because it can be gone by the time the event
                        // thread runs this.
                        if (event.getParentView() != null)
                            event.getParentView().getFrame().doClose();
                    }
                });
            }

            // An open browser is refreshed so it shows the removal.
            if (mEventBrowser != null) {
                mEventBrowser.refresh();
            }
        }

        return event;
    }

    public EventInterface get(int key) {
        return get(key, false);
    }

    /**
     * @param key     The event key
     * @param autoGen Whether to create the event if it is unknown
     * @return The event, or null
     */
    public EventInterface get(int key, boolean autoGen) {
        EventInterface evt = null;

        synchronized (mEventsMap) {

            Integer integer = new Integer(key);
            evt = (EventInterface) mEventsMap.get(integer);

            // Without autoGen an unknown key yields null; with it, a new event is created and
            // cached under its key.
            if ((evt == null) && autoGen) {
                evt = new PMEvent(key);

                if (key == 0) {
                    // Must be a new key!
                    integer = new Integer(evt.getKey());
                }

                // The new event goes to the front of the start-sorted list rather than to its
                // sorted place; calling update with it moves it to its sorted place.
                mEventsList.add(0, evt);
                mEventsMap.put(integer, evt);
            }
        }
        return evt;
    }

    public int getEvents(List list, long from, long to) {
        return getEvents(list, from, to, true);
    }

    /**
     * Collects the events overlapping the given range.
     *
     * @return The number of events added to the list
     */
    public int getEvents(List list, long from, long to, boolean clearList) {

        // With clearList false, the found events are appended to what the list already holds, and
        // the result counts only those added by this call.
        int tot = 0;
        if (clearList) {
            list.clear();
        }

        synchronized (mEventsMap) {

            // Because the list is sorted by start time, the scan stops at the first event starting
            // at or after to. An event counts when it overlaps from to to, end exclusive. For from
            // 10 and to 20, an event from 5 to 12 is added, one from 5 to 10 is not, and one
            // starting at 20 ends the loop.
            for (int i = 0, num = mEventsList.size(); i < num; i++) {
                EventInterface evt = (EventInterface) mEventsList.get(i);

                if (evt.getStart() >= to) {
                    break;
                }

                if (evt.getStart() < to && evt.getEnd() > from) {
                    tot++;
                    list.add(evt);
                }
            }
        }
        return tot;
    }

    public EventBrowserInterface getBrowser() {

        // Only one browser exists at a time. The window listener drops the reference when the
        // window closes, so the next call builds a new one. A call made while a browser exists
        // only makes it visible again.
        if (mEventBrowser == null) {
            mEventBrowser = new EventBrowser(this);

            mEventBrowser.addWindowListener(new WindowAdapter() {
                public void windowClosed(WindowEvent e) {
                    mEventBrowser.removeWindowListener(this);
                    mEventBrowser = null;
                }

                public void windowClosing(WindowEvent e) {
                    mEventBrowser.removeWindowListener(this);
                    mEventBrowser = null;
                }
            });
        } else {
            mEventBrowser.setVisible(true);
        }
        return mEventBrowser;
    }


    public boolean isBrowserVisible() {
        return ((mEventBrowser != null) && mEventBrowser.isVisible());
    }

    public void closeBrowser() {
        if (mEventBrowser != null) {
            // Dropping the reference makes the next getBrowser call create a new window.
            mEventBrowser.setVisible(false);
            mEventBrowser = null;
        }
    }

    public ServerConnectionInterface getConnection() {
        return mConnection;
    }

    /**
     * Only sends the request and swallows send errors; no state is returned here, and
     * setMonthState is what passes a month state on to listeners.
     */
    public void getMonthState(int year, int month) {
        PMPacketGetMonthState packet;
        try {
            packet = new PMPacketGetMonthState(year, month);
            getConnection().send(packet);
        } catch (IOException e) {
        }
    }

    /**
     * Requests the events of the given range from the server, skipping
     * parts that were already requested.
     */
    public void requestEvents(long from, long to) {
        // Recorded ranges stay sorted and disjoint, so each request asks the server only for times
        // not yet covered. Ranges that touch or overlap are merged. For example, a recorded 0 to
        // 10 plus a request for 10 to 20 becomes 0 to 20, and only 10 to 20 is sent.
        synchronized (mRequestList) {
            Iterator iter = mRequestList.iterator();

            // First request: record it and fetch it whole.
            if (!iter.hasNext()) {
                // List is empty. Add current request to list and request from server

                mRequestList.add(new RequestedRange(from, to));

                try {
                    getConnection().send(new PMPacketGetEvents(from, to));
                } catch (IOException e) {}
                return;
            }

            RequestedRange range = null;
            int i = -1;

            // Each branch that changes the list returns right away, so the iterator is never
            // advanced after a change, which would throw ConcurrentModificationException.
            while (iter.hasNext()) {
                ++i;
                range = (RequestedRange) iter.next();

                // A range that ends before the request starts needs nothing.
                if (range.to < from) {
                    continue;
                } else if (range.from > to) {
                    // New item before this range
                    mRequestList.add(i, new RequestedRange(from, to));

                    // The request fits in the gap before this range and touches no earlier one, so
                    // it is inserted at index i and fetched whole.
                    try {
                        getConnection().send(new PMPacketGetEvents(from, to));
                    } catch (IOException e) {}
                    return;
                } else if (range.to >= from) {
                    // Overlapping, to >= range.from

                    if (from < range.from) {
                        // Every earlier range ends before from, so moving this range's start back
                        // cannot reach them; only the missing head up to range.from is fetched.
                        try {
                            getConnection().send(new PMPacketGetEvents(from, range.from));
                        } catch (IOException e) {}
                        range.from = from;
                    }

                    // The range now ends at to. Later ranges ending before to are removed, and one
                    // that starts before to is merged by taking its end. The single request then
                    // runs from the old end to the merged end, including the merged ranges. For
                    // example, 0 to 10, 20 to 30 and 40 to 50 with a request for 5 to 45 become
                    // one range 0 to 50, and 10 to 50 is sent.
                    if (range.to < to) {
                        long fr = range.to;
                        range.to = to;

                        RequestedRange range2 = null;
                        if (mRequestList.size() > i + 1) {
                            range2 = (RequestedRange) mRequestList.get(i + 1);
                        }

                        // Remove following ranges covered by the extended one.
                        while ((range2 != null) && (range2.to < to)) {
                                mRequestList.remove(i + 1);

                                if (mRequestList.size() > i + 1) {
                                    range2 = (RequestedRange) mRequestList.get(i + 1);
                                } else {
                                    range2 = null;
                                }
                        }

                        if (range2 != null && range2.from < to) {
                            // range2.to >= to, range2.from < to

                            range.to = ((RequestedRange) mRequestList.get(i + 1)).to;
                            mRequestList.remove(i + 1);
                        }

                        try {
                            getConnection().send(new PMPacketGetEvents(fr, range.to));
                        } catch (IOException e) {}
                    }
                    return;
                }
            }

            // We reached end of list...

            mRequestList.add(new RequestedRange(from, to));

            // The request lies after every recorded range, so it is appended and fetched whole.
            try {
                getConnection().send(new PMPacketGetEvents(from, to));
            } catch (IOException e) {}
        }
    }

    /**
     * Only sends the type to the server; the local type list is changed only through getEventType.
     */
    public EventTypeInterface commit(EventTypeInterface type) {
        PMPacketUpdateEventType packet;
        try {
            packet = new PMPacketUpdateEventType(type);
            getConnection().send(packet);
        } catch (IOException e) {
        }

        return type;
    }

    //
    // Object factories:
    //

    public EventExpenseInterface createExpenseObject(int key, int maxlevels) {
        return new EventExpense(key);
    }

    public EventStaffInterface createStaffObject(int key, int maxlevels) {
        return new EventStaff(key);
    }

    /**
     * Lookup only: with create false the name is never used, and a missing key gives null.
     */
    public EventTypeInterface getEventType(int key) {
        return getEventType(key, "", false);
    }

    /**
     * @param key    The type key
     * @param name   The name to set or create the type with
     * @param create Whether to rename an existing type or create a missing one
     * @return The event type, or null
     */
    public EventTypeInterface getEventType(int key, String name, boolean create) {

        EventTypeInterface t = null;

        // Listeners are called while this list's lock is held, with the listener lock taken inside
        // it.
        synchronized (mEventTypeList) {
            for (int i = 0, num = mEventTypeList.size(); i < num; i++) {

                t = (EventTypeInterface) mEventTypeList.get(i);

                if (t.getKey() == key) {
                    // With create, a found type is renamed in place and the list is not re-sorted.
                    if (create) {
                        t.setName(name);

                        synchronized (mListeners) {
                            Iterator iter = mListeners.iterator();
                            while (iter.hasNext()) {
                                EventsHandlerListener e = (EventsHandlerListener) iter.next();
                                if (e != null) {
                                    e.eventTypeChanged(t);
                                }
                            }
                        }
                    }
                    return t;
                }
            }

            // A new type goes before the first type whose name compares greater, keeping the name
            // order. For example, Party added to Gala and Wedding lands at index 1. If no name is
            // greater, the type is appended.
            if (create) {
                t = new PMEventType(key, name);

                int num = mEventTypeList.size();
                if (num > 0) {
                    for (int i = 0; i < num; i++) {
                        if (((EventTypeInterface) mEventTypeList.get(i)).getName().compareTo(name) > 0) {
                            mEventTypeList.add(i, t);

                            synchronized (mListeners) {
                                Iterator iter = mListeners.iterator();
                                while (iter.hasNext()) {
                                    EventsHandlerListener e = (EventsHandlerListener) iter.next();
                                    if (e != null) {
                                        e.eventTypeChanged(t);
                                    }
                                }
                            }

                            return t;
                        }
                    }
                }

                mEventTypeList.add(t);

                synchronized (mListeners) {
                    Iterator iter = mListeners.iterator();
                    while (iter.hasNext()) {
                        EventsHandlerListener e = (EventsHandlerListener) iter.next();
                        if (e != null) {
                            e.eventTypeChanged(t);
                        }
                    }
                }

                return t;
            }

            return null;
        }
    }

    public EventTypeInterface getEventTypeAt(int i) {
        synchronized (mEventTypeList) {
            // An index at or past the end gives null, while a negative one still reaches
            // ArrayList.get, which throws. getEventTypeCount takes the same lock again, which Java
            // permits for the thread already holding it.
            return (getEventTypeCount() > i) ? (EventTypeInterface) mEventTypeList.get(i) : null;
        }
    }

    public int getEventTypeCount() {
        synchronized (mEventTypeList) {
            return mEventTypeList.size();
        }
    }

    public void setMonthState(int year, int month, int newState) {
        // Nothing is stored; the new state is only passed on to each listener.
        synchronized (mListeners) {
            Iterator iter = mListeners.iterator();
            while (iter.hasNext()) {
                EventsHandlerListener e = (EventsHandlerListener) iter.next();
                if (e != null) {
                    e.monthStateChanged(year, month, newState);
                }
            }
        }
    }

    /**
     * Moves the changed event to its sorted position and notifies listeners.
     *
     * @param evt The changed event
     */
    public void update(EventInterface evt) {

        // The event is found by identity and moved by shifting its neighbours one place at a time
        // until start times are in order again. For example, with starts 1, 5, 9 and 12, changing
        // the 5 to 10 shifts 9 left and places the event at index 2, giving 1, 9, 10 and 12. An
        // event not in the list is not moved, but listeners are still told.
        synchronized (mEventsMap) {
            EventInterface e;
            final int size = mEventsList.size();

            for (int i = 0; i < size; i++) {
                if (mEventsList.get(i) == evt) {
                    // Found!

                    if (i > 0 && ((EventInterface) mEventsList.get(i - 1)).getStart() > evt.getStart()) {
                        // need to adjust pos in list backwards.

                        mEventsList.set(i, mEventsList.get(i - 1));

                        for (--i; i > 0 && ((EventInterface) mEventsList.get(i - 1)).getStart() > evt.getStart(); --i) {
                            mEventsList.set(i, mEventsList.get(i - 1));
                        }

                        // i now points at the slot left free by the shifting.
                        mEventsList.set(i, evt);

                    } else if (i < size - 1 && ((EventInterface) mEventsList.get(i + 1)).getStart() < evt.getStart()) {

                        mEventsList.set(i, mEventsList.get(i + 1));

                        for (++i; i < size - 1 && ((EventInterface) mEventsList.get(i + 1)).getStart() < evt.getStart(); ++i) {
                            mEventsList.set(i, mEventsList.get(i + 1));
                        }

                        mEventsList.set(i, evt);
                    }

                    break;
                }
            }

            // Debug:
            {
                // Walks the whole list while holding the lock and throws RuntimeException when any
                // event starts before its predecessor.
                e = null;
                if (size > 0) {
                    e = (EventInterface) mEventsList.get(0);
                }

                EventInterface k;
                for (int i = 1; i < size; i++) {
                    k = (EventInterface) mEventsList.get(i);

                    if (k.getStart() < e.getStart()) {
                        throw new RuntimeException("Incorrect sorting of events!");
                    }

                    e = k;
                }
            }
        }

        // Listeners are called after the map's lock is released, with only the listener lock held.
        synchronized (mListeners) {

            Iterator iter = mListeners.iterator();
            while (iter.hasNext()) {
                EventsHandlerListener evtlistener = (EventsHandlerListener) iter.next();
                if (evtlistener != null) {
                    evtlistener.eventChanged(evt);
                }
            }
        }

        if (mEventBrowser != null) {
            mEventBrowser.refresh();
        }
    }

    public boolean isInitialized() {
        return mIsInitialised;
    }

    public void setIsInitialized(boolean isInitialized) {
        mIsInitialised = isInitialized;
    }

    /**
     * A time range already requested from the server.
     */
    class RequestedRange {

        /**
         * Start and end of the range; requestEvents changes both in place when it merges ranges.
         */
        public long from;

        public long to;

        private RequestedRange(long from, long to) {
            this.from = from;
            this.to = to;
        }
    }
}
