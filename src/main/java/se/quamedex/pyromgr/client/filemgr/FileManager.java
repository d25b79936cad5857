/*
 * Holds the server connection and opens file browser windows that reach that connection back
 * through this manager.
 */
package se.quamedex.pyromgr.client.filemgr;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.filemgr.ui.FileBrowser;
import se.quamedex.pyromgr.client.filemgr.ui.FileBrowserInterface;

public class FileManager implements FileManagerInterface 

{

	private ServerConnectionInterface mConnection;
	private int mRootKey;
	
	public FileManager(ServerConnectionInterface conn)
	{
		mConnection = conn;
		mRootKey = -1;
	}
	
	/**
	 * Every call builds and shows a fresh window; none is cached.
	 */
	public FileBrowserInterface getBrowser()
	{
		return new FileBrowser(this);
	}
	
	public ServerConnectionInterface getConnection() { return mConnection; }
	
}
