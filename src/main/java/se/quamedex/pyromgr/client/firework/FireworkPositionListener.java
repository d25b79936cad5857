/*
 * Callbacks for changes to a firework position: its name or note, and pods or racks added or
 * removed.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkPositionListener 
{
  public void changedPositionName(FireworkPosition position);
  public void changedPositionNote(FireworkPosition position);
  
  /**
   * Pod and rack callbacks also pass the affected item.
   */
  public void addedPod(FireworkPosition position, FireworkPod pod);
  public void removedPod(FireworkPosition position, FireworkPod pod);
  
  public void addedRack(FireworkPosition position, FireworkRack rack);
  public void removedRack(FireworkPosition position, FireworkRack rack);
}
