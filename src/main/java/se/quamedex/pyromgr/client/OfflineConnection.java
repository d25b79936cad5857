/*
 * Acts as a server connection for working without a network: it reports itself active and offline,
 * hands out handlers that read data saved under a per-server folder, and throws
 * UnsupportedOperationException for login, admin, log and packet-sending calls. The second
 * constructor takes a snapshot of a live connection: it asks for fireworks, waits by polling every
 * 250 ms until contacts, stock and fireworks report initialized, then writes stock, equipment,
 * locations and fireworks into the offline folder. Contacts, fireworks and stock handlers are
 * created lazily on first get and cached, and close only tidies those already created.
 */
package se.quamedex.pyromgr.client;

import java.io.File;

import se.quamedex.pyromgr.client.admin.AccountRequestorInterface;
import se.quamedex.pyromgr.client.admin.LogRequestorInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.contacts.OfflineContactsHandler;
import se.quamedex.pyromgr.client.equipment.EquipmentHandlerInterface;
import se.quamedex.pyromgr.client.equipment.OfflineEquipmentHandler;
import se.quamedex.pyromgr.client.event.EventsHandlerInterface;
import se.quamedex.pyromgr.client.filemgr.FileManagerInterface;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.pyromgr.client.firework.OfflineFireworksHandler;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.Stock;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.task.TaskHandlerInterface;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.net.PMPacket;

public class OfflineConnection implements ServerConnectionInterface
{
	private String mServerName;
	private String mServerNotes;
	private String mServerUID;
	private String mServerVersion;
	private String mBUILD;
	private TaskHandlerInterface mTaskHandler = null;
	private ContactsHandlerInterface mContactsHandler = null;
	private EquipmentHandlerInterface mEquipmentHandler = null;
	private FireworksHandlerInterface mFireworksHandler = null;
	private StockInterface mStock = null;

	/**
	 * Server name, notes and version are fixed strings and the build is null; serverUID alone
	 * decides which offline folder the handlers read.
	 */
	public OfflineConnection(TaskHandlerInterface taskHandler, String serverUID)
	{
		mServerName = "offline server";
		mServerNotes = "server notes";
		mServerUID = serverUID;
		mServerVersion = "N/A";
		mBUILD = null;
		mTaskHandler = taskHandler;
		mEquipmentHandler = new OfflineEquipmentHandler(this);
	}

	/**
	 * The calling thread blocks in the wait loops below until the live handlers report
	 * initialized.
	 */
	public OfflineConnection(TaskHandlerInterface taskHandler, ServerConnectionInterface sci)
	{
		// The UID must be set before getOfflinePath runs, because that path is built from
		// getServerUID.
		mServerUID = sci.getServerUID();
		String offlinePath = getOfflinePath();
		mTaskHandler = taskHandler;
		//
		//	Save items that needs saving
		LocationStorageInterface locationsHandler = sci.getLocationsHandler();
		FireworksHandlerInterface fireworksHandler = sci.getFireworksHandler();
		// Requesting fireworks first lets them load while contacts and stock are awaited.
		fireworksHandler.requestFireworks();
		StockInterface stock = sci.getStock();
		EquipmentHandlerInterface equipmentHandler = sci.getEquipmentHandler();
		ContactsHandlerInterface contactsHandler = sci.getContactsHandler();
		// Polls every 250 ms; an interruption is swallowed and the loop simply checks again.
		while (contactsHandler.isInitialized() == false)
		{
			try
			{
				Thread.sleep( 250 );
			}
			catch (Exception e)
			{
				//
				// Nothing to do
			}
		}
		File dir = new File(offlinePath);
		//
		//	Save stock
		while (stock.isInitialized() == false)
		{
			try
			{
				Thread.sleep( 250 );
			}
			catch (Exception e)
			{
				//
				// Nothing to do
			}
		}
		// Stock is written only once it reports initialized, so the saved copy is complete.
		stock.saveTo( dir);
		//
		//	Save equipment
		equipmentHandler.saveTo(dir);
		//
		//	Save locations
		locationsHandler.saveTo(dir);
		//
		//	Save fireworks
		while (fireworksHandler.isInitialized() == false)
		{
			try
			{
				Thread.sleep( 250 );
			}
			catch (Exception e)
			{
				//
				// Nothing to do
			}
		}
		fireworksHandler.saveTo(dir);
		// Only equipment is set here; contacts, fireworks and stock stay null and are built on
		// demand from the saved files.
		mEquipmentHandler = new OfflineEquipmentHandler( this);
	}

	public void addConnectionListener(ServerConnectionListener scl)
	{
	}

	/**
	 * autoLogin is ignored; the fireworks browser is closed first, then each open firework with a
	 * view, then the stock browser.
	 */
	public void close(boolean autoLogin)
	{
		if (mFireworksHandler != null)
		{
			if (mFireworksHandler.isBrowserVisible())
			{
				mFireworksHandler.closeBrowser();
			}
			int nFW = mFireworksHandler.getNumFireworks(0);

			for (int i = 0; i < nFW; i++)
			{
				FireworkInterface fwi = mFireworksHandler.getFireworkAt(i, 0);
				// Null entries, closed fireworks and fireworks without a view are skipped; the
				// view is hidden before the firework is closed.
				if ((fwi != null) && (fwi.isOpen()) && (fwi.getParentView() != null))
				{
					fwi.getParentView().setVisible( false );
					fwi.close();
				}
			}
		}
		if ((mStock != null) && (mStock.isBrowserVisible()))
		{
			mStock.closeBrowser();
		}

	}

	public String getServerBUILD()
	{
		return mBUILD;
	}

	public String getServerName()
	{
		return mServerName;
	}

	public String getServerNotes()
	{
		return mServerNotes;
	}

	public String getServerUID()
	{
		return mServerUID;
	}

	public String getServerVersion()
	{
		return mServerVersion;
	}





	/**
	 * An offline connection holds no credentials, so asking for login or password throws.
	 */
	public String getLogin()
	{
		throw new UnsupportedOperationException("Cant get login from offline connection!");
	}

	public String getPassword()
	{
		throw new UnsupportedOperationException("Cant get password from offline connection!");
	}

	/**
	 * For a home directory "/home/u" and UID "abc" on Unix this yields "/home/u/abc/Offline Data".
	 */
	public String getOfflinePath()
	{
		// "(Home dir)/(ServerUID)/Offline Data
		StringBuffer sb = new StringBuffer();
		sb.append( Preferences.getHomeDirectory());
		sb.append( File.separator);
		sb.append( getServerUID());
		sb.append( File.separator );
		sb.append( "Offline Data" );

		return sb.toString();
	}

	/**
	 * Always true, so callers treat the offline connection as usable.
	 */
	public boolean isActive()
	{
		return true;
	}

	public boolean isOffline()
	{
		return true;
	}

	public void start()
	{

	}


	public boolean getSaveLoginInfo()
	{
		return false;
	}

	public void setSaveLoginInfo( boolean save)
	{

	}

	public void showAdminTools()
	{
		throw new UnsupportedOperationException("No admin tools in offline mode!");
	}

	public void getAccountList(AccountRequestorInterface callback)
	{
		throw new UnsupportedOperationException("No account list available in offline mode!");
	}

	public void getLogList(LogRequestorInterface lri)
	{
		throw new UnsupportedOperationException("No log list available in offline mode!");
	}

	/**
	 * Contacts are read from the offline folder once, on the first request, and reused after that.
	 */
	public ContactsHandlerInterface getContactsHandler()
	{
		if (mContactsHandler == null)
		{
			mContactsHandler = new OfflineContactsHandler(this);
			mContactsHandler.initFrom( new File(getOfflinePath()));
		}
		return mContactsHandler;
	}

	/**
	 * Both constructors already set this field, so this normally returns that handler.
	 */
	public EquipmentHandlerInterface getEquipmentHandler()
	{
		if (mEquipmentHandler == null)
		{
			mEquipmentHandler = new OfflineEquipmentHandler(this);
		}
		return mEquipmentHandler;
	}

	/**
	 * Events, file manager and locations are not offered offline; callers get null and must check
	 * for it.
	 */
	public EventsHandlerInterface getEventsHandler()
	{
		return null;
	}

	public FileManagerInterface getFileManager()
	{
		return null;
	}

	public LocationStorageInterface getLocationsHandler()
	{
		return null;
	}

	/**
	 * Nothing is ever queued offline, so the count is always 0.
	 */
	public int getOutstandingTasks()
	{
		return 0;
	}

	public FireworksHandlerInterface getFireworksHandler()
	{
		if (mFireworksHandler == null)
		{
			mFireworksHandler = new OfflineFireworksHandler(this);
		}

		return mFireworksHandler;
	}

	/**
	 * Stock.open runs once and the result is cached; close checks this same field for an open
	 * browser.
	 */
	public StockInterface getStock()
	{
		if (mStock == null)
		{
			mStock = Stock.open(this);
		}
		return mStock;
	}

	/**
	 * Loads the callback straight from the offline folder on each call, with no caching.
	 */
	public void getStock(StockInterface callback)
	{
		callback.initFrom(new File(getOfflinePath()));
	}



	public void saveChain(StockChain chain)
	{
		throw new UnsupportedOperationException("");
	}

	public TaskInterface send(PMPacket packet)
	{
		return send( packet, null);
	}

	/**
	 * Both send overloads end here, so any packet send from offline code throws.
	 */
	public TaskInterface send(PMPacket packet, Object callback)
	{
		throw new UnsupportedOperationException("");
	}
}
