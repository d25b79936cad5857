/*
 * Models a pod of numbered firing outlets that sits at a position, and tracks the ignitions wired
 * to each outlet. The constructor sizes the outlet list from the pod type, and setType later grows
 * or shrinks that list, renumbering or unassigning ignitions. addIgnition and removeIgnition go
 * through the inner Outlet class, which keeps each outlet's earliest in-time and sets bit 1 of the
 * error flags on later ignitions. setPosition moves the pod between positions, and its ignitions
 * follow or are unassigned. paint draws the rotated footprint and reports its bounding box.
 */
package se.quamedex.pyromgr.client.firework;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import se.quamedex.pyromgr.client.equipment.PodType;

public class FireworkPod extends FireworkEquipment {
  /**
   * Two-pixel stroke for the outline and diagonals drawn in paint.
   */
  private static final BasicStroke DOUBLESTROKE = new BasicStroke(2f);
  protected int mChannel;
  /**
   * One Outlet per outlet index. The list position is the index that the getIgnitionsInOutlet,
   * getTimeForOutlet and addIgnition methods take.
   */
  protected ArrayList mOutlets;
  /**
   * Raised after an outlet accepts an ignition and lowered only by a successful removeIgnition.
   */
  protected int mNumIgnitions;
  protected FireworkPosition mPosition;
  protected String mNotes = "";
  protected int mBaseOutlet = 0;
  protected boolean mLocked;
  protected PodType mPodType;


  /**
   * setType runs while mPodType is still null, so it only stores the type. The outlets are then
   * created from getNumOutlets, which gives zero outlets for a null type.
   */
  public FireworkPod(FireworkPosition pos, PodType podType, int channel) {
    mChannel = channel;
    mPosition = pos;
    setType(podType);
    int noOutlets = getNumOutlets();
    mOutlets = new ArrayList(noOutlets);
    for (int i = 0; i < noOutlets; i++) {
      mOutlets.add(new Outlet());
    }
    mLocked = false;
  }

  public FireworkPod(FireworkPosition pos, PodType podType) {
    this(pos, podType, 0);
  }

  /**
   * Resets each outlet's time to -1 and detaches every ignition it holds from this pod.
   */
  public void clear() {
    int noOutlets = getNumOutlets();
    Outlet outlet = null;
    for (int j = 0; j < noOutlets; j++) {
      outlet = (Outlet) mOutlets.get(j);
      if (outlet != null) {
        outlet.clear();
      }
    }
  }

  /**
   * Comes from the pod type's base address, or 0 when there is no type.
   */
  public int getBaseOutlet() {
    return mPodType != null ? mPodType.getBaseAddr() : 0;
  }

  public void setBaseOutlet(int i) {
    mBaseOutlet = i;
  }

  public int getHeight() {
    return mPodType.getSizeY();
  }

  public int getWidth() {
    return mPodType.getSizeX();
  }


  /**
   * An outlet counts as free when its ignition list is null or empty.
   */
  public int getNumAvailableOutlets() {
    int noOutlets = getNumOutlets();
    int available = 0;
    for (int i = 0; i < noOutlets; i++) {
      Outlet temp = (Outlet) mOutlets.get(i);
      if (temp != null) {
        List ignitions = temp.getIgnitions();
        if (ignitions == null || ignitions.size() == 0) {
          available++;
        }
      }
    }
    return available;
  }


  /**
   * @see FireworkPod#setType
   * @see PodType#getNumOutlets
   */
  public int getNumOutlets() {
    // Zero when no type is set, so the loops over outlets do nothing.
    return mPodType != null ? mPodType.getNumAddrsPerBox() : 0;
  }


  public int getNumIgnitions() {
    return mNumIgnitions;
  }

  public String getNotes() {
    return mNotes;
  }

  /**
   * A null note is stored as an empty string, so getNotes never returns null.
   */
  public void setNotes(String notes) {
    mNotes = notes;
    if (mNotes == null) {
      mNotes = "";
    }
  }

  public FireworkPosition getPosition() {
    return mPosition;
  }

  public void setPosition(FireworkPosition p) {
    setPosition(p, false);
  }

  public void setPosition(FireworkPosition p, boolean unassign) {
    // Does nothing when the target has the same key as the current position; p must not be null.
    if (getPosition() != null && getPosition().getKey() == p.getKey()) {
      return;
    }

    if (mPosition != null) {
      mPosition.deletePod(getKey());
    }
    // If the new position refuses the pod, it is put back into the old position, which mPosition
    // still points to.
    if (!p.addPod(this)) {
      if (mPosition != null) {
        mPosition.addPod(this);
      }
      return;
    }

    // After the move, each ignition either loses its pod (unassign) or is pointed at the new
    // position. The lists are walked from the end so that entries removed during the loop do not
    // shift entries that have not been visited yet.
    List igBuff;
    for (int i = 0; i < getNumOutlets(); i++) {
      igBuff = getIgnitionsInOutlet(i);
      if (igBuff != null) {
        for (int j = igBuff.size() - 1; j >= 0; j--) {
          FireworkIgnition ig = (FireworkIgnition) igBuff.get(j);
          if (unassign) {
            ig.setPod(null);
          } else {
            ig.setPos(p);
          }
        }
      }
    }

    // Assigned only after the new position accepted the pod, which lets the rollback above still
    // reach the old position.
    mPosition = p;
  }

  public int getChan() {
    return mChannel;
  }

  /**
   * Returns "ERR" when the pod has no type.
   */
  public String getChanStr() {
    return mPodType != null ? PodType.format(getChan(), mPodType.getChanType()) : "ERR";
  }

  public void setChan(int chan) {
    mChannel = chan;
  }

  /**
   * Picks the earliest in-time, and breaks ties with the lowest ID. For (time 5, id 9), (time 3,
   * id 7), (time 3, id 2), the ignition with id 2 is returned. An empty or missing list gives
   * null.
   */
  public FireworkIgnition getIgnitionInOutlet(int i) {
    List ignitions = getIgnitionsInOutlet(i);
    if (ignitions != null && ignitions.size() > 0) {
      FireworkIgnition ignition = null;
      int bestTime = Integer.MAX_VALUE;
      int bestID = Integer.MAX_VALUE;
      int bestIndex = -1;
      for (int j = 0, n = ignitions.size(); j < n; j++) {
        ignition = (FireworkIgnition) ignitions.get(j);
        if (ignition.getInTime() < bestTime) {
          bestTime = ignition.getInTime();
          bestID = ignition.getID();
          bestIndex = j;
        } else if (ignition.getInTime() == bestTime && ignition.getID() < bestID) {
          bestID = ignition.getID();
          bestIndex = j;
        }
      }
      if (bestIndex != -1) {
        return (FireworkIgnition) ignitions.get(bestIndex);
      }
    }
    return null;
  }


  public List getIgnitionsInOutlet(int i) {
    //no re-ordering
    return ((Outlet) mOutlets.get(i)).getIgnitions();
  }


  public boolean isLocked() {
    return mLocked;
  }

  public void setLocked(boolean b) {
    mLocked = b;
  }

  /**
   * For CHR1POSHILO pods, odd channels use the upper half of the addresses. With 8 outlets,
   * channel 3 and relIndex 2 give 10, while channel 4 gives 2. The base address is then added, and
   * the result is formatted with the type's address format.
   */
  public String getOutlet(int relIndex) {
    int serialByte = relIndex;
    if (mPodType != null) {
      if (mPodType.getChanType() == PodType.CHR1POSHILO) {
        serialByte = getChan() % 2 == 0 ? relIndex : getNumOutlets() + relIndex;
      }
    }
    serialByte = serialByte + getBaseOutlet();
    return mPodType != null ? PodType.format(serialByte, mPodType.getAddrType()) : "ERR";
  }

  /**
   * Returns the first outlet already set to this time. If there is none, it returns the first
   * unused outlet (time -1), or -1 when neither exists.
   */
  public int getOutletForTime(int time) {
    int noOutlets = getNumOutlets();
    int unused = -1;
    Outlet checkOut = null;

    for (int i = 0; i < noOutlets; i++) {
      checkOut = (Outlet) mOutlets.get(i);
      if (checkOut.getTime() == time) {
        return i;
      } else if (unused == -1 && checkOut.getTime() == -1) {
        unused = i;
      }
    }

    return unused;
  }

  public int getTimeForOutlet(int index) {
    return ((Outlet) mOutlets.get(index)).getTime();
  }

  public PodType getType() {
    return mPodType;
  }

  public int getTypeKey() {
    PodType type = getType();
    return type != null ? type.getKey() : 0;
  }

  /**
   * Refuses the new type when it has fewer channels and the current channel would not fit. For
   * example, channel 5 with a 4-channel type returns false and changes nothing.
   */
  public boolean setType(PodType podType){
    if (mPodType != null) {
      if (podType.getNumChans() < mPodType.getNumChans()) {
        if (getChan() >= podType.getNumChans()) {
          return false;
        }
      }

      // Growing appends empty outlets. Shrinking first drops empty outlets and then drops trailing
      // ones.
      if (mPodType.getNumOutlets() != podType.getNumOutlets()) {
        int outletDelta = podType.getNumOutlets() - mPodType.getNumOutlets();
        if (outletDelta > 0) {
          for (int i = 0; i < outletDelta; i++) {
            mOutlets.add(new Outlet());
          }
        } else {
          int olChange = 0;
          List ignitions;
          FireworkIgnition ig;
          // Empty outlets are removed while a shrink is still owed, and ignitions in later outlets
          // have their index lowered by the count removed so far. For 4 outlets going to 2, with
          // outlets 0 and 2 empty, the ignitions at index 1 move to 0 and those at index 3 move to
          // 1.
          for (int i = 0; i < mOutlets.size(); i++) {
            ignitions = getIgnitionsInOutlet(i);
            if (ignitions != null && ignitions.size() != 0) {
              if (olChange > 0) {
                for (int j = ignitions.size() - 1; j >= 0; j--) {
                  ig = (FireworkIgnition) ignitions.get(j);
                  ig.setPodIdx(ig.getPodIdx() - olChange);
                }
              }
            } else if (outletDelta < 0) {
              // Empty outlets are dropped first, up to the number needed.
              mOutlets.remove(i--);
              olChange++;
              outletDelta++;
            }
          }
          // Runs once for each outlet still owed. Each run drops the last outlet and unassigns its
          // ignitions.
          while (outletDelta++ < 0) {
            ignitions = getIgnitionsInOutlet(mOutlets.size() - 1);
            if (ignitions != null && ignitions.size() > 0) {
              for (int i = ignitions.size() - 1; i >= 0; i--) {
                ig = (FireworkIgnition) ignitions.get(i);
                ig.setPod(null);
              }
            }
            mOutlets.remove(mOutlets.size() - 1);
          }
        }
      }
    }
    mPodType = podType;
    return true;
  }

  /**
   * A null slot gets a fresh Outlet. The result is false when the ignition is later than the
   * outlet's current time and so is flagged.
   */
  public boolean addIgnition(FireworkIgnition ig, int outletIdx) {
    Outlet outlet = (Outlet) mOutlets.get(outletIdx);
    if (outlet == null) {
      outlet = new Outlet();
      mOutlets.set(outletIdx, outlet);
    }
    boolean unique = outlet.addIgnition(ig);
    mNumIgnitions++;
    return unique;
  }

  /**
   * Holds the ignitions on one outlet, in a list created lazily. mTime is the earliest in-time
   * among them, or -1 when the outlet is unused.
   */
  protected class Outlet {
    private int mTime = -1;

    private ArrayList mIgnitions;

    protected Outlet() {
    }

    protected Outlet(FireworkIgnition ig) {
      mTime = ig.getInTime();
      addIgnition(ig);
    }

    /**
     * An ignition at or before the outlet time becomes the new time, and every held ignition is
     * re-flagged. Otherwise only the new ignition gets bit 1. For an outlet at time 10, adding
     * time 12 flags it and returns false. Adding time 8 then sets the time to 8, flags 10 and 12,
     * and clears 8. A duplicate throws.
     */
    protected boolean addIgnition(FireworkIgnition ig) {
      boolean deac = true;
      boolean newoutlet = false;
      int i, n;
      if (mIgnitions == null) {
        mIgnitions = new ArrayList(1);
      }
      if (mTime == -1 || ig.getInTime() <= mTime) {
        mTime = ig.getInTime();
        newoutlet = true;
      } else {
        deac = false;
      }
      if (!mIgnitions.contains(ig)) {
        mIgnitions.add(ig);
        if (newoutlet) {
          for (i = 0, n = mIgnitions.size(); i < n; i++) {
            ig = (FireworkIgnition) mIgnitions.get(i);
            if (ig.getInTime() > mTime) {
              ig.setError(ig.getError() | 1);
            } else {
              ig.setError(ig.getError() & ~1);
            }
          }
        } else {
          ig.setError(ig.getError() | 1);
        }
        return deac;
      }
      throw new UnsupportedOperationException("Tried to add an ignition to a pod twice!");
    }

    protected void clear() {
      mTime = -1;
      FireworkIgnition ig;

      // an outlet that never held an ignition has no list
      if (mIgnitions == null) {
        return;
      }
      for (int i = mIgnitions.size() - 1; i >= 0; i--) {
        ig = (FireworkIgnition) mIgnitions.get(i);
        ig.setPod(null);
      }
    }

    protected List getIgnitions() {
      return mIgnitions;
    }

    /**
     * The earliest time is recomputed, and the flags are refreshed, only when the removed
     * ignition's time was at or before mTime. An emptied outlet goes back to a null list and time
     * -1, which getOutletForTime then treats as unused.
     */
    protected boolean removeIgnition(FireworkIgnition ig) {
      if (mIgnitions == null) {
        return false;
      }
      boolean result;
      result = mIgnitions.remove(ig);

      FireworkIgnition igBuff;
      int i, n, igTime;
      n = mIgnitions.size();
      if (n > 0) {
        if (ig.getTime() <= mTime) {
          mTime = ((FireworkIgnition) mIgnitions.get(0)).getInTime();
          for (i = 1; i < n; i++) {
            igBuff = (FireworkIgnition) mIgnitions.get(i);
            if ((igTime = igBuff.getInTime()) < mTime) {
              mTime = igTime;
            }
          }
          for (i = 0; i < n; i++) {
            igBuff = (FireworkIgnition) mIgnitions.get(i);
            if (igBuff.getInTime() > mTime) {
              igBuff.setError(igBuff.getError() | 1);
            } else {
              igBuff.setError(igBuff.getError() & ~1);
            }
          }
        }
      } else {
        mIgnitions = null;
        mTime = -1;
      }
      return result;
    }

    protected int getTime() {
      return mTime;
    }
  }

  public Rectangle2D paint(int x, int y, double scale, Graphics g, Rectangle2D bnd) {

    getType().getPanelUID();
    getType().getUID();

    // The constant converts the rotation from degrees to radians.
    double angle = 0.01745329251994329444 * getRotation();
    int w = (int) (getWidth() * scale), h = (int) (getHeight() * scale);
    double a = Math.cos(angle), b = Math.sin(angle);

    // Corner 0 is (x, y). Corner 1 lies along the rotated width, and y is subtracted because
    // screen y grows downward. Corners 2 and 3 add the rotated height. At 90 degrees, with w 20
    // and h 10, the corners are (x,y), (x,y-20), (x+10,y-20) and (x+10,y).
    int x0, y0, x1, y1, x2, y2, x3, y3;
    x0 = x;
    x1 = x0 + (int) (w * a);
    y0 = y;
    y1 = y0 - (int) (w * b);
    x2 = x1 + (int) (h * b);
    y2 = y1 + (int) (h * a);
    x3 = x0 + (int) (h * b);
    y3 = y0 + (int) (h * a);

    // Takes the minimum and maximum of the four corners on each axis to get the axis-aligned
    // bounds. In the 90-degree example, bnd becomes (x, y-20, 10, 20).
    int big, sml;
    big = sml = x0;
    if (x1 < sml) {
      sml = x1;
    } else if (x1 > big) {
      big = x1;
    }
    if (x2 < sml) {
      sml = x2;
    } else if (x2 > big) {
      big = x2;
    }
    if (x3 < sml) {
      sml = x3;
    } else if (x3 > big) {
      big = x3;
    }
    x0 = sml;
    w = Math.abs(big - x0);
    big = sml = y0;
    if (y1 < sml) {
      sml = y1;
    } else if (y1 > big) {
      big = y1;
    }
    if (y2 < sml) {
      sml = y2;
    } else if (y2 > big) {
      big = y2;
    }
    if (y3 < sml) {
      sml = y3;
    } else if (y3 > big) {
      big = y3;
    }
    y0 = sml;
    h = Math.abs(big - y0);

    bnd.setRect(x0, y0, w, h);
    x0 = x;
    y0 = y;

    Graphics2D g2 = (Graphics2D) g;
    Stroke s = g2.getStroke();
    g2.setStroke(DOUBLESTROKE);
    Color c = g.getColor();

    // Draws the outline plus both diagonals, darker when the pod is selected. The caller's stroke
    // and color are restored afterward.
    g2.setColor(isSelected() ? Color.darkGray : Color.lightGray);
    g2.drawLine(x0, y0, x1, y1);
    g2.drawLine(x1, y1, x2, y2);
    g2.drawLine(x2, y2, x3, y3);
    g2.drawLine(x3, y3, x0, y0);
    g2.drawLine(x0, y0, x2, y2);
    g2.drawLine(x1, y1, x3, y3);

    g2.setStroke(s);
    g2.setColor(c);

    return bnd;
  }
  
    /**
     * Throws when the outlet is null or does not hold the ignition. The counter drops only when
     * the removal succeeds.
     */
    public void removeIgnition(FireworkIgnition ig, int outletIdx) {
      Outlet outlet = (Outlet) mOutlets.get(outletIdx);
      if (outlet == null || !outlet.removeIgnition(ig)) {
        throw new IllegalArgumentException("Cant remove non existing ignition!");
      }
      mNumIgnitions--;
    }

    /**
     * For CHR1POSHILO types with a positive base address, adds the number of whole boxes the base
     * skips. A base of 16 with 8 addresses per box adds 2. A negative result from the type is left
     * unchanged, and a pod with no type gives -1.
     */
    public int validateChannel(String ch) {
      int channel = -1;
      PodType podt = getType();
      if (podt != null) {
      	channel = podt.validateChannel(ch);
        if (podt.getChanType() == PodType.CHR1POSHILO) {
          int baseOutlet = getBaseOutlet();
          if (baseOutlet > 0 && channel >= 0) {
            channel += baseOutlet / podt.getNumAddrsPerBox();
          }
        }
      }
      return channel;
    }

  public String toString(){
    return getChanStr();
  }
}
