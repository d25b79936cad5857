/*
 * A minimal collection contract for firework positions, with adding, membership testing and
 * removal.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkPositionSet
{

  public void     add(FireworkPosition position);
  public boolean  contains(FireworkPosition position);
  public void     remove(FireworkPosition position);

}
