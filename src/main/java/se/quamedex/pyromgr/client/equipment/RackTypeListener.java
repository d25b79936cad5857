package se.quamedex.pyromgr.client.equipment;

/**
 *	Listener interface for classes which are interested in
 *	changes to RackTypes.
 */
public interface RackTypeListener {
	/**
	 *	A RackType object has been modified.
	 *	@param rack The rack that was modified.
	 */
	void rackChanged( RackType rack );
}
