/*
 * Keeps an ordered set of firework positions and draws their racks and pods into a `Graphics`
 * area, using a view origin and a scale. Positions enter and leave through `showPosition`, which
 * also registers this object as their listener. Pod and rack callbacks then reach `setDirty`,
 * which notifies the field listeners. `paint` works on a snapshot of the positions. A negative
 * scale makes it fit the view to the union of all item bounds, and the overload without view
 * arguments stores that fitted view. `getItemAt` and `getToolTipText` hit-test the same positions
 * in reverse order. `mPositions` and `mListeners` are each guarded by synchronizing on the list
 * itself.
 */
package se.quamedex.pyromgr.client.firework;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Transparency;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.client.util.PMUnitConverter;

/**
 * FireworkFiringField is the main container class for items in a show; positions for instance.
 *
 */
public class FireworkFiringField extends Record implements FireworkListener, FireworkPositionListener, FireworkPositionSet {

  /**
   * Margins in field units added around the content when fitting the view, half on each side, so
   * items are not drawn against the display edge.
   */
  private static final int FITALLXMARGIN = 500;
  private static final int FITALLYMARGIN = 500;
  private static final Color BGCOLOR = new Color(253,253,255);
  /**
   * Formats dimensions with exactly one fraction digit and at least one integer digit, so
   * 2500/1000 prints as 2.5 and 400/1000 as 0.4, using the user locale's separator.
   */
  private static final NumberFormat sFormatter;
  /**
   * Label prefixes are read from the bundle with a colon appended; NOEFFECT has no colon because
   * it is wrapped in parentheses where used.
   */
  private static final String ID;
  private static final String SIZE;
  private static final String ARTNO;
  private static final String POD;
  private static final String NOEFFECT;

  private FireworkInterface  mFirework;
  private int                mLeft;
  private int                mTop;
  /**
   * A negative value tells paint(Graphics) to fit the view to the content and store the result;
   * showPosition resets it to -1 on every call.
   */
  private double             mScale;
  private boolean            mBufferIsDirty = false;
  private boolean            mShowIdLabels = true;
  private boolean            mShowGraticule = true;
  /**
   * Guarded by synchronizing on the list itself; setDirty iterates it while holding that lock.
   */
  private LinkedList         mListeners;
  /**
   * Order matters: later positions are painted over earlier ones and are hit-tested first by
   * getItemAt.
   */
  private ArrayList          mPositions = new ArrayList(5);

  private String             mName = "";

  /**
   * Arrow image for rack tilt labels, created lazily on the first paint that meets racks; the
   * rotated copy is redrawn for each labelled tilted rack.
   */
  private Image              mAngleImage = null;
  private Image              mAngleImageRot = null;

  static {
    // Runs once at class load; a missing bundle or key throws here and makes the class unusable.
    ResourceBundle bundle = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
    ID = bundle.getString("id") + ":";
    SIZE = bundle.getString("size") + ":";
    ARTNO = bundle.getString("artno") + ":";
    POD = bundle.getString("pod") + ":";
    NOEFFECT = bundle.getString("noEffect");
    sFormatter = NumberFormat.getIntegerInstance(Preferences.getUserLocale());
    sFormatter.setMaximumFractionDigits(1);
    sFormatter.setMinimumFractionDigits(1);
    sFormatter.setMinimumIntegerDigits(1);
  }

  public FireworkFiringField(FireworkInterface fi) {
    this(0, fi);
  }

  /**
   * Registers with the firework so that removing a position there also removes it from this field
   * through positionRemoved.
   */
  public FireworkFiringField(int id, FireworkInterface fi) {
    super(id);
    mFirework = fi;
    mFirework.addFireworkListener(this);
    mListeners = new LinkedList();
    // Starts unfitted, so the first paint(Graphics) computes and stores a fitted view.
    mScale = -1;
  }

  /**
   * Delegates to showPosition, which ignores duplicates but still resets the scale and notifies
   * listeners.
   */
  public void add(FireworkPosition p) {
    showPosition(p, true);
  }

  /**
   * Tell if this field is currently showing the given <code>FireworkPosition</code>.
   *
   * @param p The position to query for.
   * @return <code>true</code> if the given position is currently added to this field; <code>false</code> otherwise
   *
   * @see #isShowing
   */
  public boolean contains(FireworkPosition p) {
    return isShowing(p);
  }

  public void remove(FireworkPosition p) {
    showPosition(p, false);
  }

  /**
   * Add a firing field listener.
   *
   * @param fl The listener to add.
   */
  public void addFieldListener(FireworkFiringFieldListener fl) {
    synchronized (mListeners) {
      // Duplicates are ignored, so each listener receives exactly one fieldUpdated per setDirty.
      if (!mListeners.contains(fl)) {
        mListeners.add(fl);
      }
    }
  }

  /**
   * Remove a firing field listener.
   *
   * @param fl The listener to remove.
   */
  public void removeFieldListener(FireworkFiringFieldListener fl) {
    synchronized (mListeners) {
      mListeners.remove(fl);
    }
  }

  /**
   * Additions mark the field dirty without checking isShowing, unlike removedPod and removedRack.
   */
  public void addedPod(FireworkPosition source, FireworkPod pod) {
    setDirty();
  }

  public void addedRack(FireworkPosition source, FireworkRack rack) {
    setDirty();
  }

  public void changedPositionName(FireworkPosition p) {
    // Nothing to do
  }

  public void changedPositionNote(FireworkPosition p) {
    // Nothing to do
  }

  public void fieldAdded(FireworkFiringField f) {
    // Nothing to do
  }

  public void fieldRemoved(FireworkFiringField f) {
    // Nothing to do
  }

  /**
   * Get the firework equipment at the given display cordinates; if any.
   *
   * @param x The x coordinate.
   * @param y The y coordinate.
   * @return The equipment instance at the given coordinates; <code>null</code> if no eligible item is found.
   */
  public FireworkEquipment getItemAt(int x, int y) {
    // Scans from the last position to the first and, within each position, racks before pods, each
    // array from its end; the first item whose occupies returns true wins, and the loop conditions
    // stop once f is set.
    FireworkEquipment f = null;
    synchronized (mPositions) {
      int numPositions = mPositions.size();

      if (numPositions > 0) {
        for (int currentPosition = numPositions-1; currentPosition >= 0 && f == null; currentPosition--) {
          FireworkRack[] racks = ((FireworkPosition)mPositions.get(currentPosition)).getRacks(false);

          if (racks != null) {
            for (int currentRack = racks.length-1; currentRack >= 0 && f == null; currentRack--) {
              if(racks[currentRack].occupies(x, y)) {
                f = racks[currentRack];
              }
            }
          }

          if (f == null) {
            FireworkPod[] pods = ((FireworkPosition)mPositions.get(currentPosition)).getPods(false);

            if(pods != null) {
              for (int currentPod = pods.length-1; currentPod >= 0 && f == null; currentPod--) {
                if(pods[currentPod].occupies(x, y)) {
                  f = pods[currentPod];
                }
              }
            }
          }
        }
      }
    }
    return f;
  }

  public String getName() {
    return mName;
  }

  public void setName(String name) {
    // Null is stored as an empty string, so getName never returns null.
    mName = (name != null) ? name : "";
  }

  /**
   * Get value indicating if the graticule should be rendered.
   *
   * @return <code>true</code> if the graticule should be drawn.
   */
  public boolean getShowGraticule() {
    return mShowGraticule;
  }

  /**
   * Set value signalling if the graticule should be rendered or not.
   *
   * @param sg Should the graticule be rendered.
   */
  public void setShowGraticule(boolean sg) {
    mShowGraticule = sg;
  }

  /**
   * Get if ID labels will be rendered or not.
   *
   * @return <code>true</code> if ID labels will be drawn.
   */
  public boolean getShowIDLabels() {
    return mShowIdLabels;
  }

  /**
   * Set value indicating if the ID labels will be rendered or not.
   *
   * @param showIdLabels Should the ID labels be rendered or not.
   */
  public void setShowIDLabels(boolean showIdLabels) {
    mShowIdLabels = showIdLabels;
  }

  public void ignitionAdded(int typeId, FireworkIgnition i) {
    // Nothing to do
  }

  public void ignitionDeleted(int typeId, FireworkIgnition i) {
    // Nothing to do
  }

  public void fireworkUpdated() {
  }

  public Rectangle getItemBounds() {
    return getItemBounds(false);
  }

  public Rectangle getItemBounds(boolean includeMargin) {
    return getItemBounds(new Rectangle(), includeMargin);
  }

  /**
   * Unions the bounds of every pod and rack into r. The first item overwrites r with setBounds and
   * later items are added. With no items, r is returned as passed. A null r is replaced by a new
   * rectangle at the first item.
   */
  public Rectangle getItemBounds(Rectangle r, boolean includeMargin) {
    FireworkPosition[] p = new FireworkPosition[getNumPositions()];
    Rectangle itemBounds;
    getPositions(p, false);

    int i = 0, m = 0, n = 0;
    boolean unassignedBounds = true;
    FireworkPod[] pods;
    FireworkRack[] racks;

    // An empty field leaves n at 0, so the loops below do nothing.
    if (p != null && p.length == 0) {
      p = null;
    } else {
      n = p.length;
    }

    itemBounds = new Rectangle();

    for (i = 0; i < n; i++) {
      pods = p[i].getPods(false);

      m = (pods != null) ? pods.length : 0;

      for (int j = 0; j < m; j++) {
        // itemBounds is reused as a scratch rectangle for each item.
        pods[j].getBounds(itemBounds);

        if (r != null) {
          if (!unassignedBounds) {
            r.add(itemBounds);
          } else {
            r.setBounds(itemBounds);
            unassignedBounds = false;
          }
        } else {
          r = new Rectangle(itemBounds);
        }
      }

      racks = p[i].getRacks(false);
      m = (racks != null) ? racks.length : 0;
      for (int j = 0; j < m; j++) {
        racks[j].getBounds(itemBounds);
        if (r != null) {
          if (!unassignedBounds) {
            r.add(itemBounds);
          } else {
            r.setBounds(itemBounds);
            unassignedBounds = false;
          }
        } else {
          r = new Rectangle(itemBounds);
        }
      }
    }

    if (includeMargin) {
      // Grows the box by the fit margins centered on it; for x=1000, y=2000, w=3000, h=4000 the
      // result is x=750, y=1750, w=3500, h=4500.
      r.setBounds(r.x-FITALLXMARGIN/2, r.y-FITALLYMARGIN/2, r.width+FITALLXMARGIN, r.height+FITALLYMARGIN);
    }

    return r;
  }

  public int getLeft() {
    return mLeft;
  }

  public void setLeft(int left) {
    mLeft = left;
  }

  public int getNumPositions() {
    int n = 0;
    synchronized (mPositions) {
      n = mPositions.size();
    }
    return n;
  }

  /**
   * The caller must supply an array of at least the current size, because the size is re-read
   * under the lock and the array is filled up to it.
   */
  public int getPositions(FireworkPosition[] p, boolean adjacent) {
    int n = 0;
    synchronized (mPositions) {
      n = mPositions.size();
      for (int i = 0; i < n; i++) {
        p[i] = (FireworkPosition)mPositions.get(i);
      }
    }
    return n;
  }

  public double getScale() {
    return mScale;
  }

  public void setScale(double scale) {
    mScale = scale;
  }

  /**
   * Only racks give a tooltip; pods and empty space give null. A mortar hit gives its 1-based
   * number over the rack's mortar count, for example index 2 of 6 shows "3/6". The ignition ID,
   * the effect size and name, and the pod channel with outlet follow. A rack hit outside any
   * mortar shows the rack category and type name.
   */
  public String getToolTipText(int x, int y) {
    FireworkEquipment item = getItemAt(x, y);
    String text = null;
    if (item != null && item instanceof FireworkRack) {
      FireworkRack rack = (FireworkRack)item;
      FireworkIgnition ign;
      int mortarNo = rack.getMortarAtPoint(x,y);
      text = "";
      if (mortarNo != -1) {
        text += (mortarNo+1)+"/"+rack.getType().getNumMortars()+" ";
        ign = rack.getIgnitionAt(mortarNo);
        if (ign != null) {
          text += ID+" "+ign.getIDStr()+" ";
          if (ign.getEffect() != null) {
            text += SIZE+" "+ign.getEffect().getSizeStr()+" "+StringConstants.NAME+": "+ign.getEffect().getName();
          } else {
            // An ignition without an effect falls back to the size the rack type defines for that
            // mortar.
            text += SIZE+" "+rack.getType().getSizeForMortar(mortarNo)+" ("+NOEFFECT+")";
          }
          if (ign.getPod() != null) {
            // The pod channel string is followed by the outlet at the ignition's pod index.
            text += " "+POD+" "+ign.getPod().getChanStr()+ign.getPod().getOutlet(ign.getPodIdx());
          }
        } else {
          text += SIZE+" "+rack.getType().getSizeForMortar(mortarNo)+" ("+NOEFFECT+")";
        }

      } else {
        text = rack.getType().getCategoryNameSingle()+": "+rack.getType().getName();
      }
    }
    return text;
  }

  public int getTop() {
    return mTop;
  }

  public void setTop(int top) {
    mTop = top;
  }

  public boolean isShowing(FireworkPosition p) {
    // The initial value is always overwritten under the lock.
    boolean showing = true;
    synchronized (mPositions) {
      showing = mPositions.contains(p);
    }
    return showing;
  }

  /**
   * Paint the field.
   *
   * @param g The graphics context to paint onto.
   */
  public void paint(Graphics g) {
    // Uses the stored view and stores a fitted one when mScale is negative, as it is after any
    // showPosition.
    paint(g, getLeft(), getTop(), getScale(), true);
  }

  /**
   * Paint the field.
   *
   * @param g The graphics context to paint onto.
   *
   * @param left minimum x coordinate of the view.
   * @param top minimum y coordinate of the view.
   * @param scale The scale to use when rendering the display image.
   */
  public void paint(Graphics g, int left, int top, double scale) {
    // Fits the view without storing it, so a negative scale here leaves the field's own view
    // untouched.
    paint(g, left, top, scale, false);
  }

  /**
   * Paint the field.
   *
   * @param g The graphics context to paint onto.
   *
   * @param left minimum x coordinate of the view.
   * @param top minimum y coordinate of the view.
   * @param scale The scale to use when rendering the display image; a negative value fits the view to the
   * content of the field.
   * @param doViewFit If <code>true</code> then a view fitted to the content of the field is stored in this field.
   */
  public void paint(Graphics g, int left, int top, double scale, boolean doViewFit) {
    // Paints from a snapshot so that the long rendering runs without holding the mPositions lock.
    FireworkPosition[] p = new FireworkPosition[getNumPositions()];
    getPositions(p, false);

    int i = 0, m = 0, n = 0;
    FireworkPod[] pods;
    FireworkRack[] racks;

    if (p != null && p.length == 0) {
      p = null;
    } else {
      n = p.length;
    }

    Rectangle itemBounds = null, r = null;

    Font f = g.getFont().deriveFont(Font.BOLD, 9.0f);

    // The clip rectangle is taken as the whole display area, so g must have a clip set.
    Rectangle display = g.getClipBounds();

    // If the display should be adjusted to fit the field we need to
    // find the minimum and maximum rendering coordinates.
    if (scale < 0) {
      // Builds the union of all pod and rack bounds; r starts as a copy of the first item, so
      // adding that item again changes nothing.
      itemBounds = new Rectangle();

      for (i = 0; i < n; i++) {
        pods = p[i].getPods(false);

        // Process pods first
        m = (pods != null) ? pods.length : 0;

        for (int j = 0; j < m; j++) {
          pods[j].getBounds(itemBounds);

          if (r == null) {
            r = new Rectangle(itemBounds);
          }

          r.add(itemBounds);
        }

        // Process racks
        racks = p[i].getRacks(false);
        m = (racks != null) ? racks.length : 0;
        for (int j = 0; j < m; j++) {
          racks[j].getBounds(itemBounds);

          if (r == null) {
            r = new Rectangle(itemBounds);
          }

          r.add(itemBounds);
        }
      }

      if (r != null) {
        left = r.x-FITALLXMARGIN/2;
        top = r.y - FITALLYMARGIN/2;

        // Takes the smaller of the two axis scales so content plus margin fits both ways, then
        // centers the other axis. Take an 800x600 display and content 3500x1500:
        // hscale=800/4000=0.2 and vscale=600/2000=0.3. The code picks 0.2, and top becomes
        // r.y-(3000-1500)/2 = r.y-750.
        double hscale = (double)display.width/(r.getWidth()+FITALLXMARGIN), vscale = (double)display.height/(r.getHeight()+FITALLYMARGIN);

        if (hscale < vscale) {
          scale = hscale;
          top = r.y-(int)(((double)display.height/hscale - r.getHeight())/2);
        } else {
          scale = vscale;
          left = r.x-(int)(((double)display.width/vscale - r.getWidth()))/2;
        }
      }

      // With no items, r stays null and the stored scale stays negative, so the next
      // paint(Graphics) tries to fit again.
      if(doViewFit) {
        setScale(scale);
        setTop(top);
        setLeft(left);
      }
    }

    Color oldColor = g.getColor();
    Font oldFont = g.getFont();

    g.setColor(BGCOLOR);
    g.fillRect(display.x, display.y, display.width, display.height);

    // Display extent converted to field units; at scale 0.2 an 800-pixel width covers 4000 units.
    double realWidth = (double)display.width/scale;
    double realHeight = (double)display.height/scale;

    String w,h,t;

    // Render graticule
    if (getShowGraticule()) {
      // Lines are drawn every 1000 field units, and multiples of 5000 in blue. The start is the
      // next multiple of 1000 past the view edge. left=2300 starts at 3000, and left=3000 starts
      // at 4000. Java's remainder takes the dividend's sign, so left=-2300 starts at -2000.
      int lastpos = (int)(left+realWidth);
      int gridPos;
      int screenPos;

      if (left < 0) {
        gridPos = left - (left % 1000);
      } else {
        gridPos = left + (1000-(left % 1000));
      }


      while (gridPos < lastpos) {
        if (gridPos%5000 == 0) {
          g.setColor(Color.BLUE);
        } else {
          g.setColor(Color.CYAN);
        }
        // Field-to-screen mapping, used for items too: display origin plus the offset from the
        // view origin times the scale.
        screenPos = display.x + (int)((gridPos-left)*scale);
        g.drawLine(screenPos,display.y,screenPos,display.y+display.height);
        gridPos+= 1000;
      }

      lastpos = (int)(top+realHeight);

      if (top < 0) {
        gridPos = top - (top % 1000);
      } else {
        gridPos = top + (1000-(top % 1000));
      }

      while (gridPos < lastpos) {
        if (gridPos%5000 == 0) {
          g.setColor(Color.BLUE);
        } else {
          g.setColor(Color.CYAN);
        }
        screenPos = display.y + (int)((gridPos-top)*scale);
        g.drawLine(display.x,screenPos,display.x+display.width,screenPos);
        gridPos+= 1000;
      }
    }

    // Write overall dimensions
    if (PMUnitConverter.isMMDefaultLengthUnit()) {
      // Default is mm.
      w = sFormatter.format(realWidth/1000);
      // In the millimetre case, field units divided by 1000 give the metre values shown.
      h = sFormatter.format(realHeight/1000);
    } else {
      w = sFormatter.format(PMUnitConverter.convert(realWidth, 1, 4));
      h = sFormatter.format(PMUnitConverter.convert(realHeight, 1, 4));
    }


    // The unit suffix is always [m], whichever branch formatted the numbers.
    String label = w+" x "+h+" [m]";

    FontMetrics fm = g.getFontMetrics(f);
    Rectangle2D bounds = fm.getStringBounds(label, g);

    g.setColor(Color.BLUE);
    // Skipped while the scale is still negative, which is the case when fitting found no items.
    if (scale >= 0) {
      // Centers the label horizontally, shifted 5 pixels left of center, with its baseline one
      // text height below the display top.
      g.drawString(label, display.x + ((int)(display.width-bounds.getWidth()-10))/2, display.y+(int)bounds.getHeight());
    }

    g.setColor(Color.gray);
    g.setFont(f);

    boolean renderLabels = getShowIDLabels();

    if (p != null) {
      t = "";
      int tw = 0;
      double rotation = 0;
      double r1 = 0;

      Rectangle2D bounds1 = new Rectangle();
      Point tText = new Point();
      Point tAngle = new Point();
      Point pv = new Point();

      for (i = 0; i < n; i++) {
        // Process racks
        racks = p[i].getRacks(false);

        if (racks != null) {
          if (mAngleImage == null) {
            // Arrow images are 11x11 and translucent, compatible with g's device. The arrow
            // polygon is drawn once into mAngleImage and then only copied in rotated form.
            mAngleImage = ((Graphics2D)g).getDeviceConfiguration().createCompatibleImage(11, 11, Transparency.TRANSLUCENT);
            mAngleImageRot = ((Graphics2D)g).getDeviceConfiguration().createCompatibleImage(11, 11, Transparency.TRANSLUCENT);

            Graphics2D gfx = (Graphics2D)mAngleImage.getGraphics();
            final int polyX[] = {5,10, 7, 7, 3, 3, 0,5};
            final int polyY[] = {1,6, 6, 9, 9, 6, 6,1};

            gfx.setColor(Color.BLUE);
            gfx.fillPolygon(polyX, polyY, 8);
            gfx.dispose();
          }

          for (FireworkRack rack : racks) {
            // Each rack paints itself at its screen position and returns its screen bounds in
            // bounds1, which places the label below it.
            bounds1 = rack.paint(display.x + (int)(((double)rack.getXPos()-left)*scale), display.y + (int)(((double)rack.getYPos()-top)*scale), scale, g, bounds1);

            if (renderLabels) {
              t = rack.getIDStr();

              rotation = rack.getTiltAngle();
              Rectangle2D idStrBounds = fm.getStringBounds(t, g);

              boolean showAngle = false;

              // The tilt is shown only from 1 degree upward. The text truncates toward zero and
              // drops the sign, so -12.7 shows 12°, and the sign only picks the arrow direction.
              if (Math.abs(rotation) >= 1) {
                String angleText = Integer.toString(Math.abs((int)rotation))+"°";
                showAngle = true;
                Rectangle2D angleBounds = fm.getStringBounds(angleText, g);

                tw = 11 + (int)angleBounds.getWidth();

                // The arrow base direction is 90 or 270 degrees, minus the rack rotation. The
                // rotated copy is first filled with the background color, so no previous arrow
                // shows through, and is then rotated about its center pixel (5,5).
                r1 = (rotation < 0) ? 270 : 90;

                if (showAngle) {
                  r1 -= rack.getRotation();
                  Graphics2D g2 = (Graphics2D)mAngleImageRot.getGraphics();
                  g2.setColor(BGCOLOR);
                  g2.fillRect(0, 0, 11, 11);
                  g2.rotate((r1*Math.PI)/180.0, 5, 5);
                  g2.drawImage(mAngleImage, 0, 0, null);
                  g2.dispose();
                }
              }

              int iw = (int)idStrBounds.getWidth();
              int ih = (int)idStrBounds.getHeight();

              int ow = 0;
              int oh = 0;

              // The box is the text width plus 6 and the text height plus 2, forced odd by oring
              // in 1: ih=11 gives 13 and ih=12 gives 15. A tilt label adds a second line of the
              // same height.
              if (!showAngle) {
                ow = iw+6;
                oh = ih+2;
                oh |= 1;
              } else {
                ow = Math.max(tw, iw)+6;
                oh = ih+ih+2;
                oh |= 1;
              }

              // The box is centered under the item's bounds and 3 pixels below them; the text
              // baseline sits one text height below the box top.
              pv.setLocation(bounds1.getMinX()+(bounds1.getWidth()-ow)/2.0, bounds1.getMaxY()+3);
              tText.setLocation(pv.getX()+(ow-iw)/2,pv.getY()+ih);

              if (showAngle) {
                tAngle.setLocation(pv.getX()+(ow-tw)/2,tText.getY()+ih);
              }

              g.setColor(BGCOLOR);
              g.fillRoundRect(pv.x,pv.y,ow,oh,ih+2,ih+2);
              g.setColor(Color.lightGray);
              g.drawRoundRect(pv.x,pv.y,ow,oh,ih+2,ih+2);
              g.setColor(Color.BLUE);
              g.drawString(t,tText.x,tText.y);

              if (showAngle) {
                // The angle text starts 11 pixels right of the arrow image, the image's width, and
                // the image is placed 9 pixels above that baseline.
                g.drawString(Integer.toString(Math.abs((int)rotation))+"°",tAngle.x+11,tAngle.y);
                g.drawImage(mAngleImageRot, tAngle.x, tAngle.y-9, null);
              }
            }
          }
        }

        // Process pods
        pods = p[i].getPods(false);
        if (pods != null) {
          for (FireworkPod pod : pods) {
            bounds1 = pod.paint(display.x + (int)(((double)pod.getXPos()-left)*scale), display.y + (int)(((double)pod.getYPos()-top)*scale), scale, g, bounds1);

            if (renderLabels) {
              t = pod.getChanStr();

              // For this channel type the first outlet is appended to the channel string to form
              // the label.
              if (pod.getType().getChanType() == PodType.CHR1POSHILO) {
                // Add the letter of the first outlet to the label.
                t += pod.getOutlet(0);
              }

              Rectangle2D idStrBounds = fm.getStringBounds(t, g);

              int iw = (int)idStrBounds.getWidth();
              int ih = (int)idStrBounds.getHeight();

              int ow = iw+6;
              int oh = ih+2;
              oh |= 1;

              pv.setLocation(bounds1.getMinX()+(bounds1.getWidth()-ow)/2.0, bounds1.getMaxY()+3);
              tText.setLocation(pv.getX()+(ow-iw)/2,pv.getY()+ih);

              g.setColor(BGCOLOR);
              g.fillRoundRect(pv.x,pv.y,ow,oh,ih+2,ih+2);
              g.setColor(Color.lightGray);
              g.drawRoundRect(pv.x,pv.y,ow,oh,ih+2,ih+2);
              g.setColor(Color.BLUE);
              g.drawString(t,tText.x,tText.y);
            }
          }
        }
      }
    }

    // Restores color and font; the clip and other state of g are not changed.
    g.setColor(oldColor);
    g.setFont(oldFont);
  }

  public void positionAdded(FireworkPosition p) {
    // Nothing to do
  }

  public void positionRemoved(FireworkPosition p) {
    // Called by the firework when a position is deleted there, so the field drops and unregisters
    // it too.
    showPosition(p, false);
  }

  public void removedPod(FireworkPosition p, FireworkPod pod) {
    // Only removals from positions this field shows trigger a repaint notification.
    if(isShowing(p)) {
      setDirty();
    }
  }

  public void removedRack(FireworkPosition p, FireworkRack r) {
    if (isShowing(p)) {
      setDirty();
    }
  }

  /**
   * Flag the rendered image as dirty.
   */
  public void setDirty() {
    // Listeners run synchronously on the caller's thread while the lock is held. A listener that
    // adds or removes field listeners from fieldUpdated changes the list during iteration and
    // triggers a ConcurrentModificationException.
    mBufferIsDirty = true;

    synchronized (mListeners) {
      for (Iterator i = mListeners.iterator(); i.hasNext();) {
        ((FireworkFiringFieldListener)i.next()).fieldUpdated(this);
      }
    }
  }

  /**
   * Registers or unregisters the position listener only when membership actually changes. The
   * scale reset and notification below run on every call, including duplicate adds and removals of
   * absent positions.
   */
  public void showPosition(FireworkPosition p, boolean show) {
    synchronized (mPositions) {
      if (show) {
        if (!mPositions.contains(p)) {
          p.addPositionListener(this);
          mPositions.add(p);
        }
      } else {
        if (mPositions.remove(p)) {
          p.removePositionListener(this);
        }
      }
    }
    setScale(-1); // Flag recalculation.
    setDirty();
  }
}
