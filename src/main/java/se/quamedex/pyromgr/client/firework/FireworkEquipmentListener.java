/*
 * Single callback, equipmentMoved, which receives the FireworkEquipment concerned.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkEquipmentListener
{
	public void equipmentMoved(FireworkEquipment equipment);
}
