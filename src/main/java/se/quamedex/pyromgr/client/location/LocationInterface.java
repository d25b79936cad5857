package se.quamedex.pyromgr.client.location;

import se.quamedex.pyromgr.client.db.RecordInterface;

/**
 * A named place that can nest under a parent location and hold sub-locations.
 */
public interface LocationInterface extends RecordInterface {
	public LocationInterface copy();

	public String getName();
	public void setName(String name);
	public String getNote();
	public void setNote(String note);

	public LocationInterface getParent();
	public void setParent(LocationInterface parent);
	/**
	 * With notify false only the parent field changes; the parents' child lists are left alone.
	 */
	public void setParent(LocationInterface parent, boolean notify);

	/**
	 * The parent chain's visible path followed by this location's name.
	 */
	public String getPath();
	/**
	 * The names of this location and its ancestors that are not excluded from paths.
	 */
	public String getVisiblePath();
	/**
	 * An excluded location's name is left out of its own and its descendants' visible paths, yet
	 * getPath still ends with its own name.
	 */
	public boolean isExcludedFromPaths();
	public void excludeFromPaths(boolean ex);

	/**
	 * Listeners hear of name and note edits and of sub-locations added or deleted.
	 */
	public void addLocationListener(LocationListener listener);

	// Sub-locations
	public LocationInterface getLocationAt(int idx);
	public int getLocationCount();
	public int insertLocation(LocationInterface sloc);
	public int removeLocation(LocationInterface sloc);
}
