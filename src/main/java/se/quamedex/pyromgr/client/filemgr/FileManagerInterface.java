package se.quamedex.pyromgr.client.filemgr;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.filemgr.ui.FileBrowserInterface;

/**
 * Hands out file browsers for the files kept on the server.
 */
public interface FileManagerInterface
{
	/**
	 * Opens a new file browser window.
	 */
	public FileBrowserInterface getBrowser();
	/**
	 * The server connection this file manager belongs to.
	 */
	public ServerConnectionInterface getConnection();
}
