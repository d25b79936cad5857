/*
 * Declares a single callback that hands a FireworkPod to any implementing listener.
 */
package se.quamedex.pyromgr.client.firework.ui;

import se.quamedex.pyromgr.client.firework.FireworkPod;

public interface FireworkPodsTableListener
{
	public void	podTableSelection(FireworkPod pod);
}
