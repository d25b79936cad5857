/*
 * Implements every FireworkListener callback as an empty method, so a subclass overrides only the
 * firework, ignition, field or position events it needs.
 */
package se.quamedex.pyromgr.client.firework;

public class FireworkAdapter implements FireworkListener 
{
	public void fireworkUpdated() { }
	
	public void ignitionAdded(int index,FireworkIgnition igny) { }
	public void ignitionDeleted(int index,FireworkIgnition igny) { }
	
	public void fieldAdded(FireworkFiringField field) { }
	public void fieldRemoved(FireworkFiringField field) { }
	
	public void positionAdded(FireworkPosition pos) { }
	public void positionRemoved(FireworkPosition pos) { }
}
