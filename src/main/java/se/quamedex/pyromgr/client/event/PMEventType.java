/*
 * Record that holds only a name for an event type; a null name is stored as an empty string, and
 * the name also serves as its display text.
 */
package se.quamedex.pyromgr.client.event;

import se.quamedex.pyromgr.client.db.Record;

public class PMEventType extends Record implements EventTypeInterface {
  private String mName = "";

  public PMEventType() {
    this(0);
  }

  public PMEventType(int key) {
    this(key, "");
  }

  public PMEventType(int key, String name) {
    super(key);
    
    setName(name);
  }

  public String getName() {
    return this.mName;
  }

  public void setName(String name) {
    this.mName = name != null ? name : "";
  }

  /**
   * Lets list and combo displays show the type's name.
   */
  public String toString() {
    return getName();
  }
}
