package se.quamedex.pyromgr.client.location;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

/**
 * Contract for the locations browser window.
 */
public interface LocationBrowserInterface {
	/**
	 * The server connection the browser belongs to.
	 */
	public ServerConnectionInterface getConnection();
}
