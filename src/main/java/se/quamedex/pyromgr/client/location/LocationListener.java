package se.quamedex.pyromgr.client.location;

/**
 * Told of edits to a location and of its sub-locations being added or deleted.
 */
public interface LocationListener {
	/**
	 * oldName is the name the location had before; the new one is read from the location.
	 */
	public void nameChanged(LocationInterface location, String oldName);
	public void noteChanged(LocationInterface location, String oldNote);
	public void subLocationAdded(LocationInterface location, LocationInterface subLocation);
	public void subLocationDeleted(LocationInterface location, LocationInterface subLocation);
}
