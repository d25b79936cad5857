/*
 * No-argument callbacks fired when a controller is added or removed.
 */
package se.quamedex.pyromgr.client.equipment;

public interface FireCtrlBrowserListener
{
	public void fireCtrlAdded();
	
	public void fireCtrlRemoved();
}
