package se.quamedex.pyromgr.client;

import java.io.IOException;

import se.quamedex.pyromgr.client.admin.AccountRequestorInterface;
import se.quamedex.pyromgr.client.admin.LogRequestorInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.equipment.EquipmentHandlerInterface;
import se.quamedex.pyromgr.client.event.EventsHandlerInterface;
import se.quamedex.pyromgr.client.filemgr.FileManagerInterface;
import se.quamedex.pyromgr.client.firework.FireworksHandlerInterface;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.net.PMPacket;

/**
 * Interface for server connections.
 */ 
public abstract interface ServerConnectionInterface {
	/**
	 * Add a listener for connection events.
	 */
	public abstract void addConnectionListener(ServerConnectionListener listener);
	
	/**
	 * Close this connection.
	 * 
	 * @param closeWindows
	 *            Whether to close the connection's windows.
	 */
	public void close(boolean closeWindows);
	
	/**
	 * May return null, as it does for an offline connection.
	 */
	public String getServerBUILD();

	public String getServerName();
	
	public String getServerNotes();

	public String getServerUID();

	public String getServerVersion();
	
	public String getLogin();
	
	public String getPassword();
		
	/**
	 * Directory where this connection's offline copies are stored, derived from the server UID.
	 */
	public String getOfflinePath();
	
	public boolean getSaveLoginInfo();

	public void setSaveLoginInfo(boolean savelogin);
	
	/**
	 * Returns true if the connection is active and not closed.
	 * 
	 * @return true if the connection is active
	 */
	public boolean isActive();
	
	/**
	 * Returns true if this is an offline connection that reads/writes it's data from/to disk and not the network/server.
	 * 
	 * @return true if data comes from disk, false if from server/network
	 */
	public boolean isOffline();
		
	/**
	 * Show admin tool's dialog for this this server.
	 */
	public void showAdminTools();
	
	/**
	 * Implementations may create the handler lazily on first call.
	 */
	public EquipmentHandlerInterface getEquipmentHandler();
	
	/**
	 * May return null when locations are not available, as offline.
	 */
	public LocationStorageInterface getLocationsHandler();
	
	/**
	 * Get a list of all server accounts.
	 * 
	 * @param requestor
	 *            Object implementing AccountRequestorInterface to recieve data.
	 */
	public abstract void getAccountList(AccountRequestorInterface requestor);
	
	/**
	 * Get a list of all server log files.
	 * 
	 * @param requestor
	 *            Object implementing LogRequestorInterface to recieve data.
	 */
	public abstract void getLogList(LogRequestorInterface requestor);

		
	/**
	 * Get contacts handler for this connection.
	 * 
	 * @return The contacts handler.
	 */
	public abstract ContactsHandlerInterface getContactsHandler();
	
	/**
	 * Get events handler for this connection.
	 * 
	 * @return The event handler.
	 */
	public abstract EventsHandlerInterface getEventsHandler();
		
	/**
	 * Get file manager for transfering files to/from server and client.
	 * 
	 * @return File manager.
	 */
	public FileManagerInterface getFileManager();
	
	/**
	 * Returns the number of outstanding tasks.
	 * 
	 * @return Tasks currently executing on the server. 
	 */
	public int getOutstandingTasks();
	
	/**
	 * Returns the firework database handler.
	 * 
	 * @return Firework database handler.
	 */
	public abstract FireworksHandlerInterface getFireworksHandler();
	
	/**
	 * Returns the stock interface data from this connection.
	 * 
	 * @return Stock whatsit's from this connection
	 */
	public abstract StockInterface getStock();

	/**
	 * Populate a stock interface with data retrieved from the server.
	 */	
	public abstract void getStock(StockInterface receiver);
		
	/**
	 * Commit one or more chains to server.
	 * 
	 * @param chain
	 *            First chain in chain chain
	 */
	public abstract void saveChain(StockChain chain);
							
	/**
	 * Sends a packet to the remote server and returns a task object that can be
	 * queried about the status of the request.
	 * 
	 * @param pkt
	 *            The packet to send to the server
	 * @return A task object giving callbacks to query about the requests' state
	 * @exception java.io.IOException
	 *                if the packet can't be sent
	 * 
	 */
	public abstract TaskInterface send(PMPacket pkt) throws IOException;

	/**
	 * Sends a packet to the remote server and returns a task object that can be
	 * queried about the status of the request, with an additional data object.
	 * 
	 * @param pkt
	 *            The packet to send to the server
	 * @param taskdata
	 *            Data to roll into outgoing packet
	 * @return A task object giving callbacks to query about the requests' state
	 * @exception java.io.IOException
	 *                if the packet can't be sent
	 * 
	 */
	public abstract TaskInterface send(PMPacket pkt, Object taskdata)
			throws IOException;
			
	/** 
	 * Starts the connection.
	 */
	public abstract void start();
}
