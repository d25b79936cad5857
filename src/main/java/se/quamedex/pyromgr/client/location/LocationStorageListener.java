package se.quamedex.pyromgr.client.location;

/**
 * Told of locations being added to or removed from the location storage.
 */
public interface LocationStorageListener {
	/**
	 * Called once for each location added to or removed from the storage.
	 */
	public void locationAdded(LocationInterface location);
	public void locationRemoved(LocationInterface location);
}
