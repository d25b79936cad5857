/*
 * Serves shows from XML files under the connection's offline path instead of sending server
 * packets, and closing only closes the show locally. Listing loads the list file, sorts the shows
 * by name and caches them, then marks the handler initialized. Opening reads a show's file,
 * preferring the ".mod.xml" copy, once the stock has loaded. Saving fills in derived totals and
 * writes the show's file. Shows with negative keys are also appended to the list file once, using
 * mFireworkList from the last load or reading it on demand.
 */
package se.quamedex.pyromgr.client.firework;

import java.io.File;
import java.util.Calendar;
import java.util.List;

import javax.swing.SwingUtilities;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.stock.StockInterface;

public class OfflineFireworksHandler extends FireworksHandler
{
    private List mFireworkList = null;

    public OfflineFireworksHandler(ServerConnectionInterface sci)
    {
        super(sci);
    }

    public void close(FireworkInterface fi)
    {
        fi.close();
    }

    public void getFireworks(FireworksHandlerInterface fhi)
    {
        final String filename = new StringBuffer(
            getConnection().getOfflinePath()).
            append(File.separator).toString();

        // The fhi callback is not used; results land in the cache through addFirework.
        initFrom(new File(filename));
    }

	public void open(FireworkInterface fi)
	{
        final String filename = new StringBuffer(
            getConnection().getOfflinePath()).
            append(File.separator).toString();

        final String modName = new StringBuffer("FWRK-").
            append(fi.getKey()).append(".mod.xml").toString();

        File tmpFile = new File(filename,modName);
        // Falls back to the plain ".xml" file when no ".mod.xml" copy exists.
        if(!tmpFile.exists())
        {
            final String curName = new StringBuffer("FWRK-").
                append(fi.getKey()).append(".xml").toString();
            tmpFile = new File(filename,curName);
        }

        StockInterface si = getConnection().getStock();
        // Blocks the caller, polling every 250 ms, until the stock has loaded.
        while(!si.isInitialized())
        {
            try
            {
                Thread.sleep(250);
            }
            catch(Exception e){}
        }

        XMLFirework.load(tmpFile, getConnection(), fi);
	}

	public boolean initFrom(final File directory)
	{
		// On the Swing event thread the load moves to a new thread, and true returns at once,
		// before isInitialized turns true.
		if(SwingUtilities.isEventDispatchThread())
    	{
    		new Thread(new Runnable()
           	{
            		public void run(){initFrom(directory);}
    		}).start();
		}
		else
		{
		    final List fileList = XMLFireworkList.load(directory);

    	    final int listSize = fileList.size();

            // Sort the list
            for(int i = 0; i < listSize - 1; ++i)
            {
                for(int j = i + 1; j < listSize; ++j)
                {
                    // Case-insensitive exchange sort. set(j, get(i)) returns the old j element,
                    // which goes into i: names "b","A" become "A","b".
                    if(((FireworkInterface) fileList.get(j)).
                        getName().compareToIgnoreCase
                            (((FireworkInterface) fileList.get(i)).
                                getName()) < 0)
                    {
                        // Swap
                        fileList.set(i,fileList.set(j,fileList.get(i)));
                    }
                }
            }

            // Keys must not already be cached, since addFirework rejects duplicates.
            for(int i = 0; i < fileList.size(); ++i)
                addFirework( (FireworkInterface) fileList.get(i));

            mFireworkList = fileList;

            setIsInitialized(true);
        }
		return true;
	}

    public void save(FireworkInterface fi)
    {
        int outTime = 0;
        final int numIg = fi.getNumIgnitions();

        final long now = Calendar.getInstance().getTimeInMillis();
        // Seconds since the epoch, stored in an int.
        final int whenModified = (int)
            (now / 1000);

        fi.setNumSavedIgnitions(numIg);

        // The saved duration is the latest ignition out time: out times 12, 40 and 25 give 40, and
        // no ignitions give 0.
        for(int i = 0; i < numIg; ++i)
            outTime = Math.max(outTime, fi.getIgnitionAtIndex(i).getOutTime());

        fi.setSavedDuration(outTime);
        fi.setWhenModified(whenModified);

        final int numIgnitions = fi.getNumIgnitions();
        double estimatedPrice = 0.0d;

        FireworkIgnition io;
        for(int i = 0; i < numIgnitions; ++i)
        {
            io = fi.getIgnitionAtIndex(i);

            // Ignitions without an effect add nothing to the price.
            if(io.getEffect() != null)
                estimatedPrice += io.getEffect().getOutPrice();
        }

        fi.setEstimatedPrice(estimatedPrice);

        File dir = new File(getConnection().getOfflinePath());

        XMLFirework.saveTo(dir,fi);
        fi.setDirty(false);
        if(mBrowser != null)
            mBrowser.refresh();

        // A negative-key show already in the list stops after the first write. Otherwise it gets
        // its creation time, is appended, and the list and the show are written again.
        if(fi.getKey() < 0)
        {
            if(mFireworkList == null)
                mFireworkList = XMLFireworkList.load(dir);

            final int len = mFireworkList.size();
            for(int i = 0; i < len; ++i)
                if(((FireworkInterface) mFireworkList.get(i)).
                    getKey() == fi.getKey())
                    return;

            fi.setCreated(whenModified);
            mFireworkList.add(fi);
            XMLFireworkList.saveTo(dir, mFireworkList);
            XMLFirework.saveTo(dir,fi); // again, now with its creation time
        }
    }
}
