/*
 * Callback that tells a listener which firework directory was selected.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkDirSelectionListener
{
	public void fireworkDirSelected(FireworkDirInterface dir, int groupNum);
}
