/*
 * Single-method callback interface; implementers receive a FireworkRack through
 * rackTableSelection.
 */
package se.quamedex.pyromgr.client.firework.ui;

import se.quamedex.pyromgr.client.firework.FireworkRack;

public interface FireworkRacksTableListener {
  public void rackTableSelection(FireworkRack rack);
}
