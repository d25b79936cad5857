/*
 * Receives a directory's change notices: name or note edits with the old value, and subdirectory
 * additions or removals.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkDirListener
{
	public void nameChanged(FireworkDirInterface obj, String oldVal);
	public void noteChanged(FireworkDirInterface obj, String oldVal);
	public void subGroupAdded(FireworkDirInterface parent, FireworkDirInterface child);
	public void subGroupDeleted(FireworkDirInterface parent, FireworkDirInterface child);
}
