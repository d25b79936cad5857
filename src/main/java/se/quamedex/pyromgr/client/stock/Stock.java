package se.quamedex.pyromgr.client.stock;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.IntBuffer;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.XMLContactsHandler;
import se.quamedex.pyromgr.client.stock.ui.StockCheckoutDialog;
import se.quamedex.pyromgr.client.stock.ui.StockEffectEditor;
import se.quamedex.pyromgr.client.stock.ui.StockWindow;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.net.PMPacketGetStockIDList;
import se.quamedex.pyromgr.net.PMPacketStockCheckout;
import se.quamedex.pyromgr.net.PMPacketUpdateStock;

/**
 * This is the main class for the stock count handling. It creates and keeps
 * lists of StockEffect objects and small stock manipulation taks like
 * add/remove as well as filtering and sorting.
 */
public class Stock implements StockIDListRequestor, StockInterface
{
	// Main attributes
	private ServerConnectionInterface mConnection;
	/**
	 * The editor and window are created lazily and reused.
	 */
	private StockEffectEditor mEffectEditor;
	private StockWindow mStockWindow;
	// Internal data structures

	// List sorted by the merchanidze's sort order making it possible
	// to move the view around. This is the list that gets the filter
	// applied to it.
	private ArrayList mList;
	// List on which you can make permanent contents changes and simply
	// put the filtered list on top of.
	private ArrayList mListComplete;
	/**
	 * Key to effect. The instance stored here is the same one held in mList, mListComplete and
	 * mSizeMap.
	 */
	private HashMap mKeyMap;
	/**
	 * Shot size to a List of effects. This map is not synchronized and is never pruned by
	 * removeEffect.
	 */
	private HashMap mSizeMap;
	private HashMap mChainKeyMap;
	// List of checked out effects
	private ArrayList mCheckoutList;
	// Checked out effects map
	private HashMap mCheckoutMap;

	/**
	 * Null while there are no listeners. It is created on the first add and dropped when the last
	 * one is removed.
	 */
	private LinkedList mListeners;

	// Flag indicating that the stock has been completely loaded.
	private boolean mIsInitialized = false;

	private static final int DEFAULT_SIZE = 1024;
	private static final int CHAIN_SIZE = 64;

	/**
	 * Creates the internal data structures and registers this stock with the
	 * connection.
	 */
	protected Stock(ServerConnectionInterface connection)
	{
		if (connection == null)
		{
			throw new NullPointerException();
		}
		mConnection = connection;
		mList = new ArrayList(DEFAULT_SIZE);
		mListComplete = new ArrayList(DEFAULT_SIZE);
		mKeyMap = new HashMap(DEFAULT_SIZE);
		mSizeMap = new HashMap(16);
		mChainKeyMap = new HashMap(CHAIN_SIZE);
		mCheckoutList = new ArrayList(DEFAULT_SIZE / 2);
		mCheckoutMap = new HashMap(DEFAULT_SIZE / 2);
		// The stock is registered with the connection at the end of the constructor, once every
		// structure exists.
		mConnection.getStock(this);
	}

	public void addChain(StockChain chain)
	{
		if (chain == null)
		{
			throw new NullPointerException();
		}
		// Key 0 means not yet assigned by the store. Effects built by importFromFile use key 0
		// until they are committed.
		if (chain.getKey() == 0)
		{
			throw new IllegalArgumentException();
		}
		assert getChain(chain.getKey()) == null;
		mChainKeyMap.put(new Integer(chain.getKey()), chain);
	}

	public void addEffect(StockEffect effect)
	{
		if (effect == null)
		{
			throw new NullPointerException();
		}
		if (effect.getKey() == 0)
		{
			throw new IllegalArgumentException();
		}
		// Adding a duplicate key would overwrite the map entry but leave two list entries.
		assert getEffect(effect.getKey()) == null;
		synchronized (mKeyMap)
		{
			mKeyMap.put(new Integer(effect.getKey()), effect);
		}
		synchronized (mList)
		{
			mList.add(effect);
		}
		List ret = (List) mSizeMap.get(new Integer(effect.getSize()));
		if (ret == null)
		{
			ret = new ArrayList(50);
			mSizeMap.put(new Integer(effect.getSize()), ret);
		}
		ret.add(effect);
		mListComplete.add(effect);
		sendUpdateNotification();
	}

	public void addStockListener(StockListener sl)
	{
		if (mListeners == null)
		{
			mListeners = new LinkedList();
		}
		if (!mListeners.contains(sl))
		{
			mListeners.add(sl);
		}
	}

	/**
	 * Returns null when there are no listeners. Callers must check for it.
	 */
	protected Iterator getListeners()
	{
		return mListeners != null ? mListeners.listIterator() : null;
	}

	protected int getNumListeners()
	{
		return mListeners != null ? mListeners.size() : 0;
	}

	public void removeStockListener(StockListener sl)
	{
		if (mListeners != null)
		{
			mListeners.remove(sl);
			// if this was the last listener, free the allocation...
			if (mListeners.size() == 0)
			{
				mListeners = null;
			}
		}
	}

	public boolean initFrom(File f)
	{
		// This should never be called from an online stock.
		throw new UnsupportedOperationException("Can't init an online stock from offline contents!");
	}

	public void saveTo(File f)
	{
		// Class files are written first, then each effect. Each manufacturer and its parent are
		// written once, tracked by key in s.
		String path = f.getAbsolutePath() + File.separator;
		File tf = new File(path);
		if (!tf.exists())
		{
			tf.mkdirs();
		}
		// Manufacturers already saved, by key
		HashMap s = new HashMap(256);
		Iterator i = null;
		i = StockClass.Storage.getInstance().getMap().values().iterator();
		while (i.hasNext())
		{
			XMLStock.saveTo(f, (StockClass) i.next());
		}
		int len = getStockCount();
		for (int k = 0; k < len; k++)
		{
			StockEffect se = getEffectAt(k);
			XMLStock.saveTo(f, se);
			ContactInterface m = se.getManufacturer();
			if (m != null && s.get(new Integer(m.getKey())) == null)
			{
				s.put(new Integer(m.getKey()), m);
				XMLContactsHandler.saveTo(f, m);
				// Only one parent level is saved, not the whole chain of ancestors.
				if (m.getParent() != null && s.get(new Integer(m.getParent().getKey())) == null)
				{
					XMLContactsHandler.saveTo(f, m.getParent());
					s.put(new Integer(m.getParent().getKey()), m.getParent());
				}
			}
		}
	}

	public void checkOutEffects()
	{
		StockCheckoutDialog d = new StockCheckoutDialog(this);
		d.setVisible(true);
	}

	public StockCheckoutInterface getCheckout(int key)
	{
		return getCheckout(key, false);
	}

	public StockCheckoutInterface getCheckout(int key, boolean create)
	{
		return getCheckout(key, create, null);
	}

	public StockCheckoutInterface getCheckout(int key, StockCheckoutInterface dummy)
	{
		return getCheckout(key, true, dummy);
	}

	/**
	 * A supplied dummy must carry the same key and is then stored as the new checkout. The locks
	 * are always taken list first, then map, which avoids deadlock.
	 */
	public StockCheckoutInterface getCheckout(int key, boolean create, StockCheckoutInterface dummy)
	{
		if (dummy != null)
		{
			if (key != dummy.getKey())
			{
				throw new IllegalArgumentException("Invalid key found in getCheckout candidate. " + key + " != "
						+ dummy.getKey());
			}
		}
		StockCheckoutInterface ret = null;
		boolean added = false;
		synchronized (mCheckoutList)
		{
			synchronized (mCheckoutMap)
			{
				ret = (StockCheckoutInterface) mCheckoutMap.get(new Integer(key));
				if (ret == null && create)
				{
					ret = dummy != null ? dummy : new StockCheckout(key);
					mCheckoutMap.put(new Integer(key), ret);
					mCheckoutList.add(ret);
					added = true;
				}
			}
		}
		if (added)
		{
			sendUpdateNotification();
		}
		return ret;
	}

	public StockCheckoutInterface getCheckoutAt(int index)
	{
		synchronized (mCheckoutList)
		{
			return (StockCheckoutInterface) mCheckoutList.get(index);
		}
	}

	public int getCheckoutCount()
	{
		int ret = 0;
		synchronized (mCheckoutList)
		{
			ret = mCheckoutList.size();
		}
		return ret;
	}

	/**
	 * Allocates a new instance from an unspecified type that implements the
	 * StockCheckoutInterface.
	 * 
	 * @return A newly constructed instance of the unspecified class type,
	 *         implementing StockCheckoutInterface.
	 */
	public StockCheckoutInterface getCheckoutInstance()
	{
		return new StockCheckout();
	}

	public void commit(StockCheckoutInterface checkout)
	{
		TaskInterface t = null;
		try
		{
			// If sending fails with an I/O error, the checkout is dropped without a task being
			// created.
			t = getConnection().send(new PMPacketStockCheckout(checkout));
		}
		catch (IOException e)
		{
		}
		if (t != null)
		{
			t.setDescription(TaskStrings.getStockCheckoutString(checkout.getNote()));
		}
	}

	/**
	 * Commit modifications to a stock entity to the stock database.
	 */
	public void commit(StockEffect effect)
	{
		TaskInterface t = null;
		try
		{
			// The packet is built in a 512-byte direct buffer. The effect is passed along with it.
			t = getConnection().send(new PMPacketUpdateStock(ByteBuffer.allocateDirect(512), effect), effect);
		}
		catch (IOException e)
		{
		}
		if (t != null)
		{
			if (!effect.isDeleted())
			{
				t.setDescription(TaskStrings.getUpdateEffectString(effect.getSizeStr(), effect.getArtNo(), effect
						.getName()));
			}
			else
			{
				t.setDescription(TaskStrings.getDeleteEffectString(effect.getSizeStr(), effect.getArtNo(), effect
						.getName()));
			}
		}
	}

	public static Stock open(ServerConnectionInterface connection)
	{
		return connection.isOffline() ? new OfflineStock(connection) : new Stock(connection);
	}

	/**
	 * The effect is not removed from mSizeMap, so getEffectList can still return it.
	 */
	public void removeEffect(int key)
	{
		StockEffect se = getEffect(key);
		if (se != null)
		{
			synchronized (mKeyMap)
			{
				mKeyMap.remove(new Integer(key));
			}
			synchronized (mList)
			{
				mList.remove(se);
			}
			synchronized (mListComplete)
			{
				mListComplete.remove(se);
			}
			sendUpdateNotification();
		}
	}

	public int requestIDList(int size, int sort, StockIDListRequestor res)
	{
		// A null requestor defaults to this stock, which then replaces its own view list. The
		// returned task id comes from the packet even when the send failed.
		PMPacketGetStockIDList pmp = new PMPacketGetStockIDList(ByteBuffer.allocateDirect(128));
		pmp.addSize((short) size);
		pmp.addSort((short) sort);
		pmp.pack();
		if (res == null)
		{
			res = this;
		}
		TaskInterface t = null;
		try
		{
			t = getConnection().send(pmp, res);
		}
		catch (IOException e)
		{
		}
		if (t != null)
		{
			t.setDescription(TaskStrings.getRequestStockString());
		}
		return pmp.getTask();
	}

	/**
	 * Spawns a stock editor, opens it with the requested effect, and returns.
	 * This implementation simply passes the request downstream to the editor.
	 * <br>
	 * The connection interface may at this level of the implementation reply
	 * synchroniously as well, but it will not return a value, and this method
	 * will return <code>false</code>.
	 * 
	 * @param effect
	 *            The stock effect to be edited. This parameter may be
	 *            <code>null</code> in which case an editor will be opened
	 *            anyway, but without any content preset.
	 * @return <code>true</code> if the requested effect <code>effect</code>
	 *         was edited and returned back to the user. Otherwise
	 *         <code>false</code> is returned.
	 */
	public boolean edit(StockEffect effect)
	{
		if (mEffectEditor == null)
		{
			mEffectEditor = new StockEffectEditor(this);
		}
		mEffectEditor.edit(effect);
		mEffectEditor.setVisible(true);
		return false;
	}

	/**
	 * Spawns a stock editor, opens it with the requested effect list, and
	 * returns. This implementation simply passes the request downstream to the
	 * editor.
	 * 
	 * @param list
	 *            The effect list to be edited.
	 */
	public boolean edit(List list)
	{
		if (mEffectEditor == null)
		{
			mEffectEditor = new StockEffectEditor(this);
		}
		mEffectEditor.edit(list);
		mEffectEditor.setVisible(true);
		return false;
	}

	/**
	 * Get the size of the raw data from this store, which may not have a
	 * parental view controller.
	 */
	public int getStockCount()
	{
		int res = 0;
		synchronized (mListComplete)
		{
			if (mListComplete != null)
			{
				res = mListComplete.size();
			}
		}
		return res;
	}

	public int getStockChainCount()
	{
		int res = 0;
		synchronized (mChainKeyMap)
		{
			res = mChainKeyMap.size();
		}
		return res;
	}

	public StockChain getChain(int key)
	{
		assert key > 0;
		return (StockChain) mChainKeyMap.get(new Integer(key));
	}

	public List getChains()
	{
		synchronized (mChainKeyMap)
		{
			int len = mChainKeyMap.size();
			if (len == 0)
			{
				return null;
			}
			// Returns null, not an empty list, when there are no chains.
			return getChains(new ArrayList(len));
		}
	}

	public List getChains(List store)
	{
		synchronized (mChainKeyMap)
		{
			Iterator itr = mChainKeyMap.values().iterator();
			while (itr.hasNext())
			{
				store.add(itr.next());
			}
		}
		return store;
	}

	/**
	 * Return the connection object for instances that needs connection related
	 * information.
	 * 
	 * @return The server connection interface instance for this stock instance.
	 */
	public ServerConnectionInterface getConnection()
	{
		return mConnection;
	}

	/**
	 * Create and return a new StockWindow. This view is the full view showing
	 * stock in a vertical list.
	 */
	public StockWindowInterface getView()
	{
		if (mStockWindow == null)
		{
			mStockWindow = new StockWindow(this);
		}
		return mStockWindow;
	}

	/**
	 * Tries to read all contents from the given file and interpret it as a xdb
	 * file format. Effects whose article number is not yet in stock are
	 * committed as new effects.
	 */
	public void importFromFile(File f)
	{
		MappedByteBuffer mbb = null;
		Charset charset = null;
		try
		{
			FileChannel fc = new FileInputStream(f).getChannel();
			mbb = fc.map(FileChannel.MapMode.READ_ONLY, 0, fc.size());
			// ISO-8859-1 maps each byte to one char, so decoding never fails. CRLF is normalised
			// to a newline before the split, which avoids empty records.
			charset = Charset.forName("ISO-8859-1");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}
		CharBuffer cb = charset.decode(mbb);
		String[] contacts = cb.toString().replaceAll("\r\n", "\n").split("[\n\r]");
		System.err.println("Splitted xdb contents into " + contacts.length + " records.");
		String[] contact;
		int i = 0;
		int tot = contacts.length;
		String tmp = null;
		int len = getStockCount();
		// Existing effects are indexed by article number. Only FW lines with an article number not
		// already in stock are imported.
		HashMap binSize = new HashMap(((int) (len * 1.5d)));
		for (i = 0; i < len; i++)
		{
			StockEffect se = getEffectAt(i);
			binSize.put(se.getArtNo(), se);
		}
		for (i = 0; i < tot; i++)
		{
			tmp = contacts[i];
			if (tmp.startsWith("FW\t"))
			{
				// A limit of -1 keeps trailing empty fields, so there should be 14 columns even
				// when notes are blank.
				contact = tmp.split("\t", -1);
				assert contact.length == 14;
				if (binSize.get(contact[1]) == null)
				{
					StockEffect se = new StockEffect(0, contact[1], contact[2], // Art no, name
							Integer.parseInt(contact[3]), // Size
							Integer.parseInt(contact[5])); // Weight
					se.setCategory(Integer.parseInt(contact[8]));
					se.setColor(Integer.parseInt(contact[4]));
					// Seconds are converted to milliseconds. For example, "2.5" becomes 2500.
					// Number fields that fail to parse throw NumberFormatException and abort the
					// import.
					se.setDuration((int) (Float.parseFloat(contact[7]) * 1000f)); // Duration, seconds -> milliseconds
					se.setInPrice(Double.parseDouble(contact[10])); // Inpris
					se.setNotes(contact[13]); // Notes
					se.setOutPrice(Double.parseDouble(contact[11])); // Utpris
					se.setPrefire((int) (Float.parseFloat(contact[6]) * 1000f)); // Prefire, seconds -> milliseconds
					se.setStockCount(Integer.parseInt(contact[9]));
					commit(se);
					// Every tenth line pauses for 10 ms, which spaces out commits. The counter is
					// the line index, not the number of imported records.
					if (i % 10 == 0)
					{
						try
						{
							Thread.sleep(10l);
						}
						catch (Exception e)
						{
						}
					}
				}
			}
		}
		binSize.clear();
	}

	public boolean isVisible()
	{
		return isBrowserVisible();
	}

	public boolean isBrowserVisible()
	{
		return mStockWindow != null && mStockWindow.isVisible();
	}

	/**
	 * The browser is simply discarded.
	 * 
	 * @see se.quamedex.pyromgr.client.stock.StockInterface#closeBrowser()
	 */
	public void closeBrowser()
	{
		if (mStockWindow != null)
		{
			mStockWindow.setVisible(false);
			mStockWindow = null;
		}
	}

	/**
	 * Returns the size of the filtered list. In most cases this list should be
	 * displayed to the user as the stock view. The filter should be applied to
	 * the source list each time it's changed.
	 */
	public int getVisibleCount()
	{
		int res = 0;
		synchronized (mList)
		{
			if (mList != null)
			{
				res = mList.size();
			}
		}
		return res;
	}

	/**
	 * Gets an effect from the view list of this stock manager. The filtered
	 * list has an indexed ordering, however the indexing is not necessarily
	 * kept between filter update or changes.
	 * 
	 * @param index
	 *            Index of the effect to get. An <code>AssertionError</code>
	 *            will be thrown if the requested index is out of bounds in
	 *            debug mode.
	 * @see #getVisibleCount()
	 */
	public StockEffect getVisibleEffectAt(int index)
	{
		assert index < getVisibleCount();
		StockEffect ret = null;
		synchronized (mList)
		{
			if (index < mList.size())
			{
				ret = (StockEffect) mList.get(index);
			}
		}
		return ret;
	}

	public void swapVisibleEffects(int key, int key2)
	{
		int len = getVisibleCount();
		if (key >= len || key2 >= len)
		{
			throw new IllegalArgumentException("Illegal swap index in swapVisibleEffects(" + key + ", " + key2 + ")");
		}
		// Swaps in one statement, because set returns the old element. Negative indices are not
		// checked here and make the list throw. The swap is not synchronized on mList.
		mList.set(key, mList.set(key2, mList.get(key)));
	}

	/**
	 * Looks up an effect by article number. This lookup is not supported by
	 * this implementation and always returns <code>null</code>.
	 * 
	 * @param fgcArtNo
	 *            The article number of the effect.
	 */
	public StockEffect getEffect(String fgcArtNo)
	{
		return null;
	}

	/**
	 * Gets an effect by its key.
	 * 
	 * <br>
	 * This method always goes for the <code>mKeyMap</code> data structure of
	 * this instance. A specific access method may be added if this is not fast
	 * enough for all cases.
	 */
	public StockEffect getEffect(int key)
	{
		assert key > 0;
		StockEffect ret = null;
		synchronized (mKeyMap)
		{
			ret = (StockEffect) mKeyMap.get(new Integer(key));
		}
		return ret;
	}

	/**
	 * Gets an effect from the main effect list. The index will index into the
	 * complete list of objects, not just the filtered ones.
	 * 
	 * @param index
	 *            Index of the effect to get. An <code>AssertionError</code>
	 *            will be thrown if the requested index is out of bounds in
	 *            debug mode.
	 * @see #getStockCount()
	 */
	public StockEffect getEffectAt(int index)
	{
		assert index < getStockCount();
		StockEffect ret = null;
		synchronized (mListComplete)
		{
			if (index < mListComplete.size())
			{
				ret = (StockEffect) mListComplete.get(index);
			}
		}
		return ret;
	}

	/**
	 * Gets a List of StockEffect objects matching the requested shotsize.
	 * 
	 * @param shotSize
	 *            The shot size to retrieve the list of StockEffect objects
	 *            from.
	 */
	public List getEffectList(int shotSize)
	{
		return (List) mSizeMap.get(new Integer(shotSize));
	}

	/**
	 * Gets an array of integers representing the shot sizes managed by this
	 * stock manager instance.
	 */
	public int[] getEffectSizes()
	{
		Set s = mSizeMap.keySet();
		if (s != null && s.size() > 0)
		{
			int[] ret = new int[s.size()];
			Iterator itr = s.iterator();
			// Builds the result in ascending order with an insertion sort over the key set.
			// Returns null when there are no sizes.
			int i = 1;
			if (itr.hasNext())
			{
				ret[0] = ((Integer) itr.next()).intValue();
			}
			// Insertion sort...
			int len = 0;
			while (itr.hasNext())
			{
				len = ((Integer) itr.next()).intValue();
				int j;
				for (j = i - 1; j >= 0 && ret[j] > len; j--)
				{
					ret[j + 1] = ret[j];
				}
				ret[j + 1] = len;
				i++;
			}
			return ret;
		}
		else
		{
			return null;
		}
	}

	/**
	 * Get the flag indicating that this stock instance has been properly
	 * initialized. Offline stocks should be initialized properly already after
	 * the constructor has returned, thus this flag would indicate
	 * <code>true</code> at that time.<br>
	 * For online versions, the initialized flag is set by XML packet handling
	 * routines after contents has completely arrived from the server.
	 * 
	 * @return <code>true</code> if this stock has been completely initialized.
	 *         The method <code>initFrom</code> does not have to exit when this
	 *         flag has been set.
	 */
	public synchronized boolean isInitialized()
	{
		return mIsInitialized;
	}

	/**
	 * Set the flag indicating that this stock instance has been properly
	 * initialized.
	 */
	public synchronized void setInitialized(boolean initialized)
	{
		mIsInitialized = initialized;
	}

	/**
	 * Calling this method will set the contents of the view list of
	 * out StockEffect pointers.
	 */
	public void setIDList(int taskid, IntBuffer ib)
	{
		synchronized (mList)
		{
			mList.clear();
			// Reads entries from 0 up to the limit. Keys not found in mKeyMap are skipped, so the
			// list may end up shorter than the buffer.
			int len = ib.limit();
			for (int b = 0; b < len; b++)
			{
				StockEffect e = getEffect(ib.get(b));
				if (e != null)
				{
					mList.add(e);
				}
			}
		}
		sendUpdateNotification();
	}

	/**
	 * Listeners are called on the caller's thread, which may be a worker thread.
	 */
	protected void sendUpdateNotification()
	{
		Iterator i = getListeners();
		while (i != null && i.hasNext())
		{
			((StockListener) i.next()).stockUpdated();
		}
	}
}
