package se.quamedex.pyromgr.client.location;

import java.io.File;
import java.util.List;

/**
 * Client-side access to the locations known to the server.
 */
public interface LocationStorageInterface {
	/**
	 * Listeners hear of each location added to or removed from the storage.
	 */
	public void addLocationStorageListener(LocationStorageListener listener);

	// Editing
	public void changeLocationKey(int oldKey, int newKey);
	public void commit(LocationInterface location);
	public LocationInterface createLocation(int key);
	public LocationInterface remove(int key);
	public void update(LocationInterface oldLocation);

	// Data access
	public LocationInterface get(int key);
	/**
	 * With create true, an unknown key gives a new location stored under that key.
	 */
	public LocationInterface get(int key, boolean create);
	/**
	 * A raw List, so the element type is not checked at compile time and callers cast each entry.
	 */
	public List getAll();
	public List getAll(boolean sort);
	public LocationInterface getRootLocation();

	// Browsing
	public LocationBrowserInterface getBrowser();
	public boolean isBrowserVisible();
	public void closeBrowser();

	/**
	 * Writes the stored locations to the given index file.
	 */
	public void saveTo(File index);
}
