package se.quamedex.pyromgr.client.location;

/**
 * Told of a location having been selected.
 */
public interface LocationSelectionListener {
	/**
	 * @param location The selected location
	 * @param instanceID The instance ID of the component in which the selection was made.
	 */
	public void locationSelected(LocationInterface location, int instanceID);
}
