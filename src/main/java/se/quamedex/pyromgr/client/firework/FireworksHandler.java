package se.quamedex.pyromgr.client.firework;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.ui.FireworkBrowser;
import se.quamedex.pyromgr.client.task.TaskHandler;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.net.PMPacketCloseFirework;
import se.quamedex.pyromgr.net.PMPacketGetFireworkInfo;
import se.quamedex.pyromgr.net.PMPacketGetFireworks;
import se.quamedex.pyromgr.net.PMPacketOpenFirework;
import se.quamedex.pyromgr.net.PMPacketSaveFirework;
import se.quamedex.pyromgr.net.PMPacketUpdateFirework;

/**
 * Client-side cache of fireworks by key, with per-type lists kept for browsing and server requests
 * issued through the connection.
 */
public class FireworksHandler
implements
	FireworkRequestor,
	FireworksHandlerInterface

{
    protected ArrayList mTypeList;
    protected HashMap mFwkListMap;
    protected HashMap mFireworksMap;

    protected ServerConnectionInterface mConnection;
    protected FireworkBrowser mBrowser;

    private boolean mIsInitialized = false;
    private boolean mIsListRequested = false;

    public FireworksHandler(ServerConnectionInterface sci)
    {
       mConnection = sci;
       mFireworksMap = new HashMap(512);
       mFwkListMap = new HashMap(16);
       mTypeList = new ArrayList(16);
    }

    /**
      * Adds a firework to the list of containing fireworks. Assumes that
      * the firework is not present in the list.
      *
      *
      * @param fi The firework to add.
      */
    public int addFirework(FireworkInterface fi)
    {
	      // Every firework goes into the key map, but only positive keys, or any key when offline,
	      // also go into the per-type lists. Types are inserted in ascending order, so mTypeList
	      // stays sorted. Returns the new map size.
	      Integer fwkKey = new Integer(fi.getKey());

	      if(!mFireworksMap.containsKey(fwkKey))
	      {
            mFireworksMap.put(fwkKey, fi);

            if(fi.getKey() > 0 || getConnection().isOffline())
            {
                final int type = fi.getType();
                final Integer keyObj = new Integer(type);

                List fwkList = (List) mFwkListMap.get(keyObj);

                if(fwkList == null)
                {
                   fwkList = new ArrayList(64);

                    // Add it to our ordered list of types
                    int i;
                    for(i=0; i<mTypeList.size(); ++i)
                    {
                        final Integer oi = (Integer) mTypeList.get(i);
                        if(oi.intValue() > type)
                        {
                           mTypeList.add(i, keyObj);
                           break;
                        }
                    }
                    if(i == mTypeList.size())
                        mTypeList.add(keyObj);

                    mFwkListMap.put(keyObj, fwkList);
                }
                if(!fwkList.contains(fi))
                    fwkList.add(fi);
            }

            if(mBrowser != null)
                mBrowser.refresh();

				return mFireworksMap.size();
	      }
	      else
	          throw new UnsupportedOperationException(
                    "Attempt to add firework " + fi.getKey() + " twice!");
    }

    /**
      * Attempts to close a firework. The closing is made on a remote basis.
      * That is, the firework server is sent a close request and will handle
      * all transactions required to do so. The firework is then closed
      * locally.
      *
      *
      * @param fi The firework to close.
      */
    public void close(FireworkInterface fi)
    {
	      TaskInterface ti = null;
	      try
	      {
		         // Send failures are swallowed; the firework is still closed locally either way.
		         ti = getConnection().send(new PMPacketCloseFirework(fi.getKey()), this);
	      }
	      catch(IOException e){}

	      if(ti != null) ti.setDescription(TaskStrings.getCloseFireworkString(fi.getName()));

	      fi.close();
    }

    /**
      * Attemps to commit changes to a firework. The commit is handled on a
      * remote basis. That is, the firework server is sent an update request
      * which will handle any transactions necessary to update the data.
      *
      * @param fi The firework to commit.
      */
    public void commit(FireworkInterface fi)
    {
	      TaskInterface ti = null;

	      try
	      {
            ti = getConnection().send(new PMPacketUpdateFirework(fi));
	      }
	      catch(IOException e){}

	      if(ti != null)
	      {
	          if(!fi.isDeleted())
                ti.setDescription(TaskStrings.getUpdateFireworkString(fi.getName()));
	          else
	              ti.setDescription(TaskStrings.getDeleteFireworkString(fi.getName()));
	      }
    }

    public boolean remove(int fwkKey)
    {
        FireworkInterface dfr = getFirework(fwkKey);

        if(dfr == null)
            return false;

        // Non-positive keys never enter the type lists online, so only positive keys are looked up
        // there.
        if(fwkKey > 0)
        {
            final List fwkList = getFireworks(dfr.getType());
            if(fwkList != null)
                fwkList.remove(dfr);
        }

        mFireworksMap.remove(new Integer(fwkKey));
        return true;
    }

    /**
     * Re-adding under the new key also files the firework in its type list once the key becomes
     * positive, for example after the server assigns a real key. addFirework skips the list insert
     * if the firework is already there.
     */
    public boolean changeFireworkKey(int oldKey, int newKey)
    {
        if(!mFireworksMap.containsKey(new Integer(oldKey)))
            return false;

        FireworkInterface fi = (FireworkInterface) mFireworksMap.remove(new Integer(oldKey));

        fi.setKey(newKey);
        addFirework(fi);

        return true;
    }

    /**
      * Requests the full list of fireworks from server. If a new browser is
      * created in getBrowser(), then this function is called automatically,
      * then there is no reason to call it yourself.
      */
    public void requestFireworks()
    {
        // The flag stops repeat requests; getBrowser sets the same flag.
        if(!mIsListRequested)
        {
            getFireworks(this);
            mIsListRequested = true;
        }
    }

    public void getFireworks(FireworksHandlerInterface fhi)
    {
        TaskInterface ti = null;
        try
        {
            ti = getConnection().send(new PMPacketGetFireworks(), fhi);
        }
        catch(IOException e){}
        if(ti != null) ti.setDescription(TaskStrings.getRequestFireworksString());
    }

    /**
      * Returns the current browser and creates one if no one exist.
      *
      * @return The current {@link FireworkBrowser}.
      */
	public FireworkBrowserInterface getBrowser()
	{
        if(mBrowser == null)
        {
            mBrowser = new FireworkBrowser(this);
            if(!mIsListRequested)
            {
                getFireworks(this);
                mIsListRequested = true;
            }
        }
        return mBrowser;
	}

    public boolean isBrowserVisible()
    {
        return mBrowser != null && mBrowser.isVisible();
    }

    public void closeBrowser()
    {
        if(mBrowser != null)
        {
           mBrowser.setVisible(false);
           mBrowser = null;
        }
    }



    public ServerConnectionInterface getConnection()
    {
        return mConnection;
    }


    /**
      * Gets the firewor instance matching the specified key.
      *
      *
      * @param fwkKey The key of the firework we want.
      * @return The firework matching it's key or null if no matching firework
      * was found.
      */
    public FireworkInterface getFirework(int fwkKey)
    {
        return getFirework(fwkKey, null);
    }

    /**
     * Returns only what is cached. When a requestor is given and the key is missing, an info
     * request is sent and the requestor receives the answer later, while this call still returns
     * null.
     */
    public FireworkInterface getFirework(int fwkKey, FireworkRequestor fwkReq)
    {
        FireworkInterface dfr = (FireworkInterface) mFireworksMap.get(new Integer(fwkKey));

        if(dfr == null && fwkReq != null)
        {
            TaskInterface ti = null;
        try
        {
                ti = mConnection.send(new PMPacketGetFireworkInfo(fwkKey), fwkReq);
        }
        catch( Exception e){}
            if(ti != null) ti.setDescription(TaskStrings.getRequestFireworkInfoString());
        }

        return dfr;
    }

    public FireworkInterface getFireworkAt(int index, int type)
    {
        final List fwkList = getFireworks(type);
        return fwkList != null && fwkList.size() > index ?
                 (FireworkInterface) fwkList.get(index) : null;
    }

    public List getFireworks(int fwkType)
    {
        return (List) mFwkListMap.get(new Integer(fwkType));
    }

    public int getNumFireworks(int fwkType)
    {
        final List fwkList = getFireworks(fwkType);
        return fwkList != null ? fwkList.size() : 0;
    }

    public void open(FireworkInterface fi)
    {
        open(fi, false);
    }

    /**
      * Attemps to open the specified firework. The firework is not returned,
      * but rather sent an initialize request to the firework itself. Not until
      * the initialization is completed can the desired data be retrieved.
      *
      * @param fi The target firework.
      * @param readOnly True if the firework is to be opened read-only, false
      * otherwise.
      */
    public void open(FireworkInterface fi, boolean readOnly)
    {
        TaskInterface ti = null;
        try
        {
            ti = getConnection().send(
	            new PMPacketOpenFirework(fi.getKey(), readOnly), fi);
        }
        catch(IOException e){}
        if(ti != null) ti.setDescription(TaskStrings.getOpenFireworkString(fi.getName()));
    }

    public void receiveFirework(FireworkInterface fi)
    {
	      if(fi.getKey() < 0)
	          throw new IllegalArgumentException();

	      // A show this client created and saved before the list was requested is known already.
	      if(getFirework(fi.getKey()) == null)
	          addFirework(fi);
    }

    public void save(final FireworkInterface fi)
    {
       TaskInterface ti = null;
       try
       {
           ti = getConnection().send(new PMPacketSaveFirework(fi));
       }
       catch(IOException e){}
       if(ti != null) ti.setDescription(TaskStrings.getSaveFireworkString(fi.getName()));
    }

    /**
     * Saves every cached firework and then the list. Uninitialized ones are opened read-only and
     * polled every 250 ms until they load or their open is refused (those are left out), which
     * blocks the thread while holding the map lock; they are closed again afterwards.
     */
    public void saveTo(File directory)
    {
        synchronized(mFireworksMap)
        {
            Iterator it = null;
            FireworkInterface fi = null;
            List fileList = new ArrayList(mFireworksMap.size());

            it = mFireworksMap.values().iterator();

            while(it.hasNext())
                fileList.add( (FireworkInterface) it.next());

            boolean waitedForInit;
            for(int i = fileList.size() - 1; i >= 0; --i)
            {
                fi = (FireworkInterface) fileList.get(i);
                waitedForInit = false;

                if(!fi.isInitialized())
                {
                    TaskInterface ti = null;
                    try
                    {
                        // open read locked
                        ti = getConnection().send(
                            new PMPacketOpenFirework(fi.getKey(), true), fi);
                    }
                    catch(IOException e){}
                    if(ti == null)
                        continue;
                    ti.setDescription(TaskStrings.getOpenFireworkString(fi.getName()));
                    waitedForInit = true;

                    // A refused open ends its task without initializing the firework.
                    while(!fi.isInitialized() && TaskHandler.getInstance().get(getConnection(), ti.getID()) != null)
                    {
                        try{Thread.sleep(250);}catch(Exception e){}
                    }
                    if(!fi.isInitialized())
                    {
                        fileList.remove(i);
                        continue;
                    }
                }

                XMLFirework.saveTo(directory,fi);

                if(waitedForInit)
                    close(fi);
            }

            String filename = new StringBuffer(directory.getAbsolutePath()).
                append(File.separator).toString();

            XMLFireworkList.saveTo(new File(filename),fileList);
        }
    }




    /**
     * Initialization is one-way; passing false throws.
     */
    public void setIsInitialized(boolean b)
    {
        if(!b)
            throw new IllegalArgumentException(
                        "Uninitializing a fireworks handler via " +
                        "setIsInitialized(false) is not possible!");

        mIsInitialized = b;
    }


    public boolean isInitialized()
    {
        return mIsInitialized;
    }
}
