/*
 * Keeps the client's in-memory collection of locations, keyed by integer key, and links it to the
 * server connection and to the browser window. Construction sends a request for the location list
 * right away. Entries are added to the map by get with create set, taken out by remove and
 * re-keyed by changeLocationKey, and storage listeners hear of additions and removals. commit
 * sends one location's state to the server as an update packet, and saveTo writes every mapped
 * location to disk. The browser window and the root location are both created on first request.
 */
package se.quamedex.pyromgr.client.location;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.location.ui.LocationBrowser;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.net.PMPacketGetLocations;
import se.quamedex.pyromgr.net.PMPacketUpdateLocation;

public
class
LocationStorage
    implements LocationStorageInterface
{
    private ServerConnectionInterface                mConnection;
    /**
     * Maps Integer keys to LocationInterface objects; every read and write of it in this class
     * holds its monitor.
     */
    private HashMap                                  mLocMap;
    /**
     * Null whenever no browser is open; getBrowser creates it, and both the window listener and
     * closeBrowser reset it.
     */
    private LocationBrowser                          mBrowser;
    /**
     * Created by the first getRootLocation call and not stored in mLocMap.
     */
    private LocationInterface                        mRootLocation;
    private LinkedList                               mListeners;

    public
    LocationStorage(ServerConnectionInterface connection)
    {
        TaskInterface                    task;

        mConnection                      =    connection;

        task                             =    null;

        try
        {
            // If send throws IOException, the task stays null, the description step is skipped and
            // the storage is still built with an empty map.
            task                         =    connection.send(new PMPacketGetLocations());
        }
        catch(IOException e)
        {
        }

        if (task != null)
        {
            task.setDescription(TaskStrings.getRequestLocationsString());
        }

        mLocMap                          = new HashMap(512);
        mListeners                       = new LinkedList();
    }

    public
    void
    addLocationStorageListener(LocationStorageListener listener)
    {
        synchronized(mListeners)
        {
            // The contains check keeps a listener from being registered twice, so it hears each
            // addition or removal once.
            if (!mListeners.contains(listener))
            {
                mListeners.add(listener);
            }
        }
    }

    public
    void
    removeLocationStorageListener(LocationStorageListener listener)
    {
        synchronized(mListeners)
        {
            mListeners.remove(listener);
        }
    }

    public
    void
    changeLocationKey(int oldKey, int newKey)
    {
        Integer                 oKey;
        Integer                 nKey;
        LocationInterface       loc;

        oKey                    =    new Integer(oldKey);
        nKey                    =    new Integer(newKey);

        synchronized(mLocMap)
        {
            // The entry is removed under the old key before the object's key changes, so the map
            // never holds it under both keys. An unknown oldKey changes nothing, and an existing
            // entry under newKey is replaced by HashMap.put.
            loc                 =    (LocationInterface)mLocMap.remove(oKey);

            if (loc != null)
            {
                loc.setKey(newKey);
                mLocMap.put(nKey, loc);
            }
        }
    }

    public
    void
    commit(LocationInterface location)
    {
        if (location == null)
        {
            return;
        }

        TaskInterface                task;

        task                         =    null;

        try
        {
            // The same packet type carries updates and deletions; the task description chosen
            // below depends on location.isDeleted().
            task                     =    getConnection().send(new PMPacketUpdateLocation(location));
        }
        catch(IOException e)
        {
        }

        if (task != null)
        {
            if (!location.isDeleted())
            {
                task.setDescription(TaskStrings.getUpdateLocationString(location.getName()));
            }
            else
            {
                task.setDescription(TaskStrings.getDeleteLocationString(location.getName()));
            }
        }
    }

    public
    LocationInterface
    createLocation(int key)
    {
        return(new Location(key));
    }

    public
    LocationInterface
    get(int key)
    {
        return(get(key, false));
    }

    public
    LocationInterface
    get(int key, boolean create)
    {
        LocationInterface        loc;
        Integer                  nKey;
        boolean                  added;

        loc                      =    null;
        nKey                     =    new Integer(key);
        added                    =    false;

        synchronized(mLocMap)
        {
            // Lookup and creation share one lock, so two threads asking for the same missing key
            // get the same new Location.
            loc                  =   (LocationInterface)mLocMap.get(nKey);

            if ((loc == null) && create)
            {
                loc              =    new Location(key);
                added            =    true;
                mLocMap.put(nKey, loc);
            }
        }

        // Listeners are told outside the map lock and only about a location this call created;
        // calling get(7, true) twice fires locationAdded once.
        if (added && (loc != null))
        {
            synchronized(mListeners)
            {
                Iterator                       iter;
                LocationStorageListener        listener;

                iter = mListeners.iterator();

                while(iter.hasNext())
                {
                    listener = (LocationStorageListener)iter.next();

                    if (listener != null)
                    {
                        listener.locationAdded(loc);
                    }
                }
            }
        }

        return(loc);
    }

    public
    List
    getAll()
    {
        synchronized(mLocMap)
        {
            int                size;
            ArrayList          locList;
            Iterator           iter;

            size               =    mLocMap.size();

            // An empty map yields null rather than an empty list, so callers must check for null,
            // as getAll(boolean) does.
            if (size == 0)
            {
                return(null);
            }

            // The list is a new snapshot, so later map changes do not alter it.
            locList            =    new ArrayList(size);
            iter               =    this.mLocMap.values().iterator();

            while(iter.hasNext())
            {
                locList.add(iter.next());
            }

            return(locList);
        }
    }

    public
    List
    getAll(boolean sort)
    {
        List                locList;
        int                 nLocs;

        locList             =    getAll();

        if ((locList != null) && sort)
        {
            nLocs           =    locList.size();

            // Exchange sort by toString, ascending by String.compareTo, taking O(n²) comparisons.
            // Example: c, a, b becomes a, c, b at i=0, and the swap at i=1 gives a, b, c.
            for (int i = 0; i < (nLocs - 1); i++)
            {
                for (int ii = i + 1; ii < nLocs; ii++)
                {
                    String      nameFirst;

                    nameFirst                       =    locList.get(ii).toString();

                    if (nameFirst.compareTo(locList.get(i).toString()) < 0)
                    {
                        Object          tmp;

                        tmp                         =    locList.set(i, locList.get(ii));
                        locList.set(ii, tmp);
                    }
                }
            }
        }

        return(locList);
    }

    public
    LocationBrowserInterface
    getBrowser()
    {
        if (mBrowser == null)
        {
            // The window listener clears mBrowser when the window closes, so the next call builds
            // a fresh browser instead of returning a disposed one.
            mBrowser      =    new LocationBrowser(getConnection());
            mBrowser.addWindowListener(new WindowAdapter()
                                    {
                                         public void windowClosed(WindowEvent we)
                                         {
                                             if (mBrowser != null)
                                             {
                                                 mBrowser.dispose();
                                             }

                                             mBrowser = null;
                                         }

                                         public void windowClosing(WindowEvent we)
                                         {
                                             if (mBrowser != null)
                                             {
                                                 mBrowser.dispose();
                                             }

                                             mBrowser = null;
                                         }
                                     });
        }

        return(mBrowser);
    }

    public
    boolean
    isBrowserVisible()
    {
        return((mBrowser != null) && mBrowser.isVisible());
    }

    public
    void
    closeBrowser()
    {
        if (mBrowser != null)
        {
            // Hides the window and drops the reference; the next getBrowser call then creates a
            // new browser.
            mBrowser.setVisible(false);
            mBrowser = null;
        }
    }

    public
    ServerConnectionInterface
    getConnection()
    {
        return(mConnection);
    }

    public
    LocationInterface
    getRootLocation()
    {
        if (mRootLocation == null)
        {
            // The no-argument constructor gives key 0 and the unnamed-location text, and the root
            // is excluded from paths by default.
            mRootLocation      =    new Location();
        }

        return(mRootLocation);
    }

    public
    LocationInterface
    remove(int key)
    {
        Integer                  nKey;
        LocationInterface        loc;

        loc                      =    null;
        nKey                     =    new Integer(key);

        synchronized(mLocMap)
        {
            // Listeners are notified after the map lock is released and only when the key was
            // present; a missing key returns null with no event.
            loc                  =   (LocationInterface)mLocMap.remove(nKey);
        }

        if (loc != null)
        {
            synchronized(mListeners)
            {
                Iterator                       iter;
                LocationStorageListener        listener;

                iter = mListeners.iterator();

                while(iter.hasNext())
                {
                    listener = (LocationStorageListener)iter.next();

                    if (listener != null)
                    {
                        listener.locationRemoved(loc);
                    }
                }
            }
        }

        return(loc);
    }

    public
    void
    saveTo(File index)
    {
        // Each location writes its own LCTN-<key>.xml under index while the map stays locked; the
        // save order follows the HashMap and is unspecified.
        synchronized(mLocMap)
        {
            Collection          collection;
            Iterator            iter;
            LocationInterface   loc;

            collection          =    mLocMap.values();
            iter                =    collection.iterator();

            while (iter.hasNext())
            {
                loc             =    (LocationInterface)iter.next();
                loc.saveTo(index);
            }
        }
    }

    public
    void
    update(LocationInterface oldLocation)
    {
        if (mBrowser != null)
        {
        }
    }
}
