/*
 * Read-only access to discovered fire controllers, by position and count.
 */
package se.quamedex.pyromgr.client.equipment;

public interface FireCtrlBrowserInterface
{
	public FireCtrl getFireCtrlAt(int index);
	
	public int getNumFireCtrls();
}
