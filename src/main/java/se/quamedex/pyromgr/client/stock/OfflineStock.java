/*
 * OfflineStock is a Stock that is kept in XML files in the connection's offline directory rather
 * than on the server. initFrom loads category names from a resource bundle, then classification
 * files, then effect files, with modified effect files taking precedence. commit writes new or
 * changed effects to disk and merges them into the in-memory lists. requestIDList filters effects
 * by size on a worker thread and hands their keys to the requestor, while checkout commits are
 * rejected.
 */
package se.quamedex.pyromgr.client.stock;

import java.io.File;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.SwingUtilities;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLReaderFactory;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;

public class OfflineStock extends Stock
{
	/**
	 * Gives each ID-list request its own task number; it is guarded by mRequestCounterLock because
	 * requests can come from several threads.
	 */
	private int mRequestCounter = 0;
	private Object mRequestCounterLock = new Object();

	public OfflineStock(ServerConnectionInterface connection)
	{
		super(connection);
	}

	@Override
	public void commit(final StockCheckoutInterface checkout)
	{
		throw new UnsupportedOperationException("No checkout support from offline stock!");
	}

	/**
	 * Try to save the given stock effect. If it doesn't exist, save the new
	 * file. If it does, update the current.
	 * 
	 * @param effect
	 *            The new effect.
	 */
	@Override
	public void commit(StockEffect effect)
	{
		if (effect != null)
		{
			StockEffect seTmp = getEffect(effect.getKey());
			// An unknown key means a new effect, which is always saved and added; a known one is
			// saved only if a compared field differs.
			boolean commit = seTmp == null;
			if (!commit)
			{
				// Check for a difference. If there is, commit. If there isn't,
				// don't.
				if (seTmp.getArtNo().compareTo(effect.getArtNo()) != 0 || seTmp.getCategory() != effect.getCategory()
						|| seTmp.getColor() != effect.getColor() || seTmp.getDuration() != effect.getDuration()
						|| seTmp.getManufacturer() != effect.getManufacturer()
						|| seTmp.getName().compareTo(effect.getName()) != 0
						|| seTmp.getNetExplosive() != effect.getNetExplosive()
						|| seTmp.getNotes().compareTo(effect.getNotes()) != 0
						|| seTmp.getNumShots() != effect.getNumShots()
						|| Math.abs(seTmp.getOutPrice() - effect.getOutPrice()) >= 0.01d
						|| seTmp.getPrefire() != effect.getPrefire() || seTmp.getSize() != effect.getSize()
						|| seTmp.getStockClass() != effect.getStockClass()
						|| seTmp.getStockCount() != effect.getStockCount()
						|| seTmp.getStockLimit() != effect.getStockLimit()
						|| seTmp.getWeight() != effect.getWeight())
				{
					// Out prices count as equal within 0.01, so 10.004 against 10.00 does not
					// trigger a save.
					commit = true;
				}
			}
			if (commit)
			{
				String path = getConnection().getOfflinePath();
				File f = new File(path);
				if (!f.exists())
				{
					f.mkdirs();
				}
				XMLStock.saveTo(f, effect);
				// The existing object is updated in place so that the lists and maps holding it
				// stay valid; addEffect is not used because it asserts the key is absent, so
				// listeners are notified here instead.
				if (seTmp != null)
				{
					seTmp.setArtNo(effect.getArtNo());
					seTmp.setCategory(effect.getCategory());
					seTmp.setColor(effect.getColor());
					seTmp.setDuration(effect.getDuration());
					seTmp.setManufacturer(effect.getManufacturer());
					seTmp.setName(effect.getName());
					seTmp.setNetExplosive(effect.getNetExplosive());
					seTmp.setNotes(effect.getNotes());
					seTmp.setNumShots(effect.getNumShots());
					seTmp.setPrefire(effect.getPrefire());
					seTmp.setPrice(effect.getInPrice(), effect.getOutPrice());
					seTmp.setSize(effect.getSize());
					seTmp.setStockClass(effect.getStockClass());
					seTmp.setStockCount(effect.getStockCount());
					seTmp.setStockLimit(effect.getStockLimit());
					seTmp.setWeight(effect.getWeight());
					sendUpdateNotification();
				}
				else
				{
					addEffect(effect);
				}
			}
		}
	}

	/**
	 * This loads the contents of the stock files found in the file path setting
	 * for offline usage.
	 * 
	 * @param dir
	 *            The path to look for the stock files.
	 * @throws RuntimeException
	 *             if an unhandled SAXException occurs when retrieving a parser
	 *             from the factory
	 */
	@Override
	public boolean initFrom(final File dir)
	{
		// On the event dispatch thread the same load is rerun on a new thread and true is returned
		// at once, so isInitialized stays false until that run finishes.
		if (SwingUtilities.isEventDispatchThread())
		{
			Thread t = new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					initFrom(dir);
				}
			});
			t.start();
			return true;
		}
		// Fill in locale specific categories
		if (StockCategory.Storage.getInstance().size() == 0)
		{
			// Category keys are powers of two; with stockCategory1, 2 and 4 present, the lookup of
			// 8 throws, which ends the loop and adds key 0.
			int i = 1;
			ResourceBundle rb = null;
			rb = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
			try
			{
				while (true)
				{
					StockCategory.Storage.getInstance().add(rb.getString("stockCategory" + i), i);
					i = i << 1;
				}
			}
			catch (Exception e)
			{
				StockCategory.Storage.getInstance().add(rb.getString("stockCategory" + 0), 0);
			}
		}
		// listFiles gives null when dir is not a readable directory; len is then 0, so nothing
		// loads but the stock is still marked initialized.
		File[] files = dir.listFiles();
		int len = files != null ? files.length : 0;
		XMLReader r = null;
		try
		{
			// One SAX reader is reused for every file parsed below.
			r = XMLReaderFactory.createXMLReader();
			// Read the StockClassification files
			for (int i = 0; i < len; i++)
			{
				// All classification files are read before any effect file.
				if (files[i].getName().startsWith("STUN"))
				{
					final File f = files[i];
					XMLStock.loadClassification(f, getConnection(), r);
				}
			}
			// Load the effects, preferring modified files over the originals
			HashMap<String, StockEffect> modified = new HashMap<String, StockEffect>(3 * len / 2);
			for (int i = 0; i < len; i++)
			{
				String fileName = files[i].getName();
				if (fileName.startsWith("STFX-") && fileName.endsWith(".mod.xml"))
				{
					StockEffect effect = XMLStock.loadEffect(files[i], getConnection(), r);
					if (effect != null)
					{
						addEffect(effect);
						modified.put(fileName.substring(5, fileName.indexOf(".")), effect);
					}
				}
			}
			for (int i = 0; i < len; i++)
			{
				String fileName = files[i].getName();
				if (fileName.startsWith("STFX-") && !fileName.endsWith(".mod.xml"))
				{
					if (modified.get(fileName.substring(5, fileName.indexOf("."))) == null)
					{
						StockEffect effect = XMLStock.loadEffect(files[i], getConnection(), r);
						if (effect != null)
						{
							addEffect(effect);
						}
					}
					else
					{
						System.out.println("Skipped " + fileName + ". Modified file read instead.");
					}
				}
			}
			modified.clear();
		}
		catch (SAXException e)
		{
			throw new RuntimeException(e);
		}
		// Set only after both effect passes have added everything.
		setInitialized(true);
		return true;
	}

	@Override
	public int requestIDList(final int size, final int sort, final StockIDListRequestor res)
	{
		final int task;
		synchronized (mRequestCounterLock)
		{
			// Pre-increment makes the first task number 1.
			task = ++mRequestCounter;
		}
		final StockIDListRequestor fres = res;
		final int fsize = size;
		Thread t = new Thread(new Runnable()
		{
			public void run()
			{
				ArrayList<StockEffect> effects = new ArrayList<StockEffect>(getStockCount());
				int i = 0;
				int tmpl = getStockCount();
				// getEffectAt returns null once the index passes the current list size, for
				// example after concurrent removals, so the scan stops there.
				while (i < tmpl)
				{
					StockEffect se = getEffectAt(i);
					if (se != null)
					{
						if (se.getSize() == fsize)
						{
							effects.add(se);
						}
						i++;
					}
					else
					{
						break;
					}
				}
				int len = effects.size();
				IntBuffer ib = IntBuffer.allocate(len);
				i = 0;
				while (i < len)
				{
					ib.put(effects.get(i).getKey());
					i++;
				}
				// Flip sets the limit to the number of keys written, which setIDList uses as its
				// count.
				ib.flip();
				fres.setIDList(task, ib);
			}
		});
		t.start();
		// The task number is returned before the worker finishes, so callers match it against the
		// one passed to setIDList.
		return task;
	}
}
