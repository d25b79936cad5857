/*
 * Contract for managing fireworks by integer key: committing and closing edits, adding, rekeying
 * and removing entries, browsing and requesting fireworks over a server connection, lookups by key
 * or by index within a type, and opening, saving and initialization state.
 */
package se.quamedex.pyromgr.client.firework;

import java.io.File;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

public interface FireworksHandlerInterface
{
	// Firework editing
	void close(FireworkInterface firework);
	void commit(FireworkInterface firework);

	// Insertion & removal
	int addFirework(FireworkInterface firework);
	boolean changeFireworkKey(int oldKey, int newKey);
	boolean remove(int key);
	
	// Browsing
	FireworkBrowserInterface getBrowser();
	boolean isBrowserVisible();
	void closeBrowser();
	ServerConnectionInterface getConnection();
	void requestFireworks();
	
	// Data access
	FireworkInterface getFirework(int key);
	/**
	 * Also takes a requestor that can be handed the firework through receiveFirework.
	 */
	FireworkInterface getFirework(int key, FireworkRequestor requestor);
	/**
	 * Index access pairs with getNumFireworks for the same type value.
	 */
	FireworkInterface getFireworkAt(int idx, int type);
	int getNumFireworks(int type);
	
	// Loading, saving etc
	void open(FireworkInterface firework);
	void open(FireworkInterface firework, boolean readonly);
	void save(FireworkInterface firework);
	void saveTo(File dir);

	void setIsInitialized(boolean inited);
	boolean isInitialized();
}
