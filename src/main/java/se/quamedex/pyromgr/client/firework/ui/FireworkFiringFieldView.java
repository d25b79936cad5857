/*
 * Shows one firework firing field as a Swing component, and lets the user select equipment on it
 * and edit that equipment with the mouse, the keyboard and a popup menu. The field is painted into
 * a volatile offscreen buffer. Every edit sets mBufferIsDirty, and paint re-renders the buffer
 * only when that flag is set or the buffer's contents are lost, then draws the transient overlays
 * (rubber-band box, shape preview) over it. A screen pixel becomes a field coordinate by
 * subtracting the insets, dividing by the field's scale and adding the field's left or top. The
 * selected equipment is kept in mSelection, with each item's selected flag kept in step.
 * setFiringField must be called before painting or input, since most methods read mFiringField.
 * Overview mode registers no listeners and leaves the selection state null.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.VolatileImage;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.Timer;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkEquipment;
import se.quamedex.pyromgr.client.firework.FireworkFiringField;
import se.quamedex.pyromgr.client.firework.FireworkFiringFieldListener;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.CustomMenuItem;
import se.quamedex.pyromgr.client.ui.CustomPopupMenu;

/**
 * This class displays a firework firing field and lets the user select,
 * move, align, rotate and tilt the equipment placed on it.
 */
public class FireworkFiringFieldView
extends JComponent
implements DragGestureListener,
           DragSourceListener,
           DropTargetListener,
           FireworkFiringFieldListener,
           KeyListener,
	   MouseListener, 
	   MouseMotionListener,
	   MouseWheelListener {

    /**
     * Menu labels, loaded once in the static block from the "FireworkStrings" bundle for the
     * user's locale.
     */
    private static final String ZOOMINITEM, ZOOMOUTITEM, ZOOMTOFITITEM, 
	SELBGIMAGE, DESELBGIMAGE;
    
    /**
     * Fills the drag image before the dragged item is painted onto it.
     */
    private static final Color BGCOLOR = new Color(250, 250, 255);

    /**
     * Locale-aware formatter; the static block forces exactly one fraction digit and at least one
     * integer digit.
     */
    private static final NumberFormat sFormatter = 
	NumberFormat.getIntegerInstance(Preferences.getUserLocale());

    /**
     * The single flavor DragInfo advertises; its element is filled in the static block and stays
     * null if that constructor throws.
     */
    private static final DataFlavor[] DATAFLAVORS = new DataFlavor[1];

    /**
     * ALIGN_* values are the modes alignSelection accepts; any other value throws
     * UnsupportedOperationException.
     */
    public static final int ALIGN_LEFT = 0;

    public static final int ALIGN_TOP = 1;

    public static final int ALIGN_RIGHT = 2;

    public static final int ALIGN_BOTTOM = 3;

    public static final int ALIGN_VERTICALLY = 4;

    public static final int ALIGN_HORIZONTALLY = 5;

    /**
     * Set in every drawing mode, so one test (mode & DRAWBITMASK) != 0 separates drawing modes
     * from the plain modes; e.g. USERMODE_DRAWRECT is 0x10006, and 0x10006 & 0x10000 is nonzero.
     */
    private static final int DRAWBITMASK = 0x00010000;

    /**
     * Plain modes: USERMODE_CENTER makes the next left click recenter the view, then falls back to
     * the default mode.
     */
    public static final int USERMODE_BASE = 0;
    public static final int USERMODE_DEFAULT = USERMODE_BASE; 
    public static final int USERMODE_ZOOM = USERMODE_BASE + 1;
    public static final int USERMODE_CENTER = USERMODE_BASE + 2;

    // drawing modes
    public static final int USERMODE_DRAWLINE      = DRAWBITMASK | 0x0003;
    public static final int USERMODE_DRAWPOLYLINE  = DRAWBITMASK | 0x0004;
    public static final int USERMODE_DRAWBEZIER    = DRAWBITMASK | 0x0005;
    public static final int USERMODE_DRAWRECT       = DRAWBITMASK | 0x0006;
    public static final int USERMODE_DRAWFILLEDRECT = DRAWBITMASK | 0x0007;
    public static final int USERMODE_DRAWOVAL = DRAWBITMASK | 0x0008;
    public static final int USERMODE_DRAWFILLEDOVAL = DRAWBITMASK | 0x0009;
    public static final int USERMODE_DRAWPOLYGON = DRAWBITMASK | 0x000A;
    public static final int USERMODE_DRAWFILLEDPOLY = DRAWBITMASK | 0x000B;
    /**
     * Holds the plain value 12 without DRAWBITMASK, so the mask tests in paint and the mouse
     * handlers treat it like a non-drawing mode.
     */
    public static final int USERMODE_INSERTTEXT = 12;

    public static final int USERMODE_MAX = 12;

	/**
	 * Read from getInsets only on the first recreateOffscreen and cached afterwards; mouse and
	 * drop coordinates subtract these to get interior pixels.
	 */
	private Insets mInsets;
	/**
	 * Sized to the interior (component minus insets); rebuilt on every resize and whenever
	 * validate reports it incompatible.
	 */
	private VolatileImage mOffscreen;
	/**
	 * Interior size in pixels, clamped to at least 1; zoom, pan, centering and background cropping
	 * use it as the viewport size.
	 */
	private int mHeight, mWidth;
	/**
	 * Built lazily by getPopupMenu on first use.
	 */
	private JPopupMenu mPopupMenu;
	/**
	 * mBufferIsDirty true means the offscreen must be re-rendered on the next paint; edits set it,
	 * and only renderOffscreen clears it.
	 */
	private boolean mBufferIsDirty = false,
				    /** FIXME: see if this value can be calculated in runtime!  */
				    mIsOverview;
	/**
	 * Supplies the scale (pixels per field unit) and the viewport's left and top in field units;
	 * this view is registered as its listener.
	 */
	private FireworkFiringField mFiringField;
	/**
	 * Used to mark the firework as modified after every edit that moves, rotates or tilts
	 * equipment.
	 */
	private FireworkViewInterface mFireworkView;
	private int mUserMode = USERMODE_DEFAULT;
	/**
	 * Null in overview mode, which is why the public editing methods return early when mIsOverview
	 * is set.
	 */
	private List mSelection;
	/**
	 * mSelectionOrigin anchors shift-click ranges and the rubber band; mDragSelectPoint is
	 * non-null only while a rubber-band selection is in progress.
	 */
	private Point mSelectionOrigin, mDragSelectPoint;
	/**
	 * Clicked points of the shape being drawn, in raw component pixels; emptied by setUserMode.
	 */
	private ArrayList mCoordinates;
	/**
	 * Last mouse position in a drawing mode; it is the free end of the shape preview.
	 */
	private Point mMouseLocation;
	private DragSource mDragSource;
	private DropTarget mDropTarget;
	/**
	 * The chosen background and its cropped, scaled copy for the current viewport; only the scaled
	 * copy is drawn into the buffer.
	 */
	private Image mBackgroundImg = null, mBackgroundImgScaled = null;
	/**
	 * Pixel position inside the buffer where the scaled background copy is drawn.
	 */
	private Point mBGOffset = null;
	/**
	 * Image pixels per field unit, taken from the dialog; the image is laid out centred on field
	 * coordinate 0,0.
	 */
	private double mBGScale = 0.1;
	private int mBGWidth = 0, mBGHeight = 0;
	/**
	 * One-shot 500 ms timer that rebuilds mBackgroundImgScaled; it is restarted after each zoom,
	 * pan or resize, so a burst of changes causes a single rebuild. It is created only when a
	 * background is chosen, and every restart is guarded by mBackgroundImg != null.
	 */
	private Timer mScaleTimer;


	static {
	    sFormatter.setMaximumFractionDigits(1);
	    sFormatter.setMinimumFractionDigits(1);
	    sFormatter.setMinimumIntegerDigits(1);

	    // ResourceBundle.getString throws MissingResourceException for an absent key, which would
	    // fail class initialisation.
	    ResourceBundle resources = 
		ResourceBundle.getBundle("FireworkStrings", 
					 Preferences.getUserLocale());
		ZOOMINITEM = resources.getString("zoomIn");
		ZOOMOUTITEM = resources.getString("zoomOut");
		ZOOMTOFITITEM = resources.getString("zoomToFit");
		SELBGIMAGE = resources.getString("selectBGImage");
		DESELBGIMAGE = resources.getString("deselectBGImage");

	    // The DataFlavor(String) constructor declares ClassNotFoundException; catching it lets the
	    // class load anyway.
	    try {
		DATAFLAVORS[0] = 
		    new DataFlavor("application/x-java-jvm-local-objectref");
	    }
	    catch (Exception any) {
		System.err.println("Exception in FireworkEquipment static init:");
		System.err.println("\t" + any.getMessage());
		any.printStackTrace();
	    }
	}

	/**
	 * Builds a full editing view.
	 */
	public FireworkFiringFieldView(FireworkViewInterface parent) {
	    this(parent, false);
	}

	public FireworkFiringFieldView(FireworkViewInterface parent, 
				       boolean isOverview) {
	    // A non-null tooltip text registers the component with the tooltip manager, so the
	    // getToolTipText(MouseEvent) override supplies the text actually shown.
	    setMinimumSize(new Dimension(75, 75));
	    setToolTipText("null");

	    if (parent == null) {
		throw new NullPointerException("null parent in FireworkFiringFieldView constructor!");
	    }

		mFireworkView = parent;
		mIsOverview = isOverview;
	    
	    if (!isOverview) {
		mDragSource = DragSource.getDefaultDragSource();
		// Move drags on this component call dragGestureRecognized; the component is also its own
		// drop target, so drops arrive in drop().
		mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		mDropTarget = new DropTarget(this, this);
	    }
	    // Only the editing view gets selection state, focus and input listeners; the overview
	    // stays passive.
	    if (!isOverview) {
	    	mSelection = new LinkedList();
		mSelectionOrigin = new Point();
		mCoordinates = new ArrayList(10);
		mMouseLocation = new Point();
		mScaleTimer = null;
		// Focusable so arrow keys and Escape reach keyPressed.
		setFocusable(true);
		
		addKeyListener(this);
		addMouseListener(this);
		addMouseMotionListener(this);
	        addMouseWheelListener(this);
	    }
	}

    /**
     * Needs at least two selected items; each helper repeats the guard and the dirty marking, so
     * calling a helper directly is also safe.
     */
    public void alignSelection(int mode) {
	if (mIsOverview || mSelection.size() < 2)
	    return;
	switch (mode) {
	case ALIGN_LEFT:
	    alignSelectionLeft();
	    break;
	case ALIGN_TOP:
	    alignSelectionTop();
	    break;
	case ALIGN_RIGHT:
	    alignSelectionRight();
	    break;
	case ALIGN_BOTTOM:
	    alignSelectionBottom();
	    break;
	case ALIGN_VERTICALLY:
	    alignSelectionVert();
	    break;
	case ALIGN_HORIZONTALLY:
	    alignSelectionHorz();
	    break;
	default:
	    throw new UnsupportedOperationException();
	}
	mBufferIsDirty = true;
	mFireworkView.getFirework().setDirty(true);
	repaint();
    }

	/**
	 * Moves each item vertically so its bounds' bottom edge meets the lowest bottom in the
	 * selection. Bounds and position can differ, so the gap between them is kept: with maxY 500
	 * and an item whose bounds end at 420 while its y is 380, the new y is 500 - 40 = 460.
	 */
	private void alignSelectionBottom() {
	    if (mIsOverview || mSelection.size() < 2)
		return;

	    FireworkEquipment cur = null;
	    Iterator iter = mSelection.iterator();
	    // Starts below any real coordinate so the first item always sets the maximum.
	    double maxY = -Double.MAX_VALUE;
	    Rectangle bounds = new Rectangle();
	    while (iter.hasNext()) {
		cur = (FireworkEquipment) iter.next();
		cur.getBounds(bounds);
		if (bounds.getMaxY() > maxY)
		    maxY = bounds.getMaxY();
	    }

	    // Bounds are read again per item because the first loop left only the last item's bounds
	    // in the shared rectangle.
	    for (Object item : mSelection){
	    	cur = (FireworkEquipment) item;
			cur.getBounds(bounds);
			cur.setLocation(cur.getXPos(),
					(int)(maxY - (bounds.getMaxY() - cur.getYPos())),
					cur.getZPos());
	    }

	    mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}
	
	/**
	 * Centres every item horizontally on the mean of all bounds' centres. Example: centres 100 and
	 * 300 give 200; an item 50 wide whose x equals its bounds.x moves to 175.
	 */
	private void alignSelectionHorz() {
	    if (mIsOverview || mSelection.size() < 2)
		return;

	    FireworkEquipment cur = null;
	    Iterator iter = mSelection.iterator();
	    double midpoint = 0.0;
	    double divisor = mSelection.size();
	    Rectangle bounds = new Rectangle();
	    while (iter.hasNext()) {
		cur = (FireworkEquipment) iter.next();
		cur.getBounds(bounds);
		// Dividing each term by the count accumulates the mean directly.
		midpoint += bounds.getCenterX() / divisor;
	    }

	    for (Object item : mSelection){
	    	cur = (FireworkEquipment) item;
			cur.getBounds(bounds);
			cur.setLocation((int)(midpoint - bounds.getWidth() / 2.0 + (cur.getXPos() - bounds.x)),
					cur.getYPos(),
					cur.getZPos());
	    }

	    mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}
	
	/**
	 * Moves each item so its bounds' left edge meets the smallest left edge, keeping the offset
	 * between position and bounds.x.
	 */
	private void alignSelectionLeft() {
	    if (mIsOverview || mSelection.size() < 2)
		return;

	    FireworkEquipment cur = null;
	    Iterator iter = mSelection.iterator();
	    int minX = Integer.MAX_VALUE;
	    Rectangle bounds = new Rectangle();
	    while (iter.hasNext()) {
		cur = (FireworkEquipment) iter.next();
		cur.getBounds(bounds);
		if (bounds.x < minX)
		    minX = bounds.x;
	    }

	    for (Object item : mSelection){
	    	cur = (FireworkEquipment) item;
			cur.getBounds(bounds);
			cur.setLocation(minX + (cur.getXPos() - bounds.x),
					cur.getYPos(),
					cur.getZPos());
	    }

	    mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}
	
	/**
	 * Right-edge counterpart of alignSelectionBottom: each bounds' right edge is moved to the
	 * largest right edge found.
	 */
	private void alignSelectionRight() {
	    if (mIsOverview || mSelection.size() < 2)
		return;

	    FireworkEquipment cur = null;
	    Iterator iter = mSelection.iterator();
	    double maxX = -Double.MAX_VALUE;
	    Rectangle bounds = new Rectangle();
	    while (iter.hasNext()) {
		cur = (FireworkEquipment) iter.next();
		cur.getBounds(bounds);
		if (bounds.getMaxX() > maxX)
		    maxX = bounds.getMaxX();
	    }

	    for (Object item : mSelection){
	    	cur = (FireworkEquipment) item;
			cur.getBounds(bounds);
			cur.setLocation((int)(maxX - (bounds.getMaxX() - cur.getXPos())),
					cur.getYPos(),
					cur.getZPos());
	    }

	    mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}
	
	/**
	 * Moves each item so its bounds' top edge meets the smallest top edge in the selection.
	 */
	private void alignSelectionTop() {
	    if (mIsOverview || mSelection.size() < 2)
		return;

	    FireworkEquipment cur = null;
	    Iterator iter = mSelection.iterator();
	    int minY = Integer.MAX_VALUE;
	    Rectangle bounds = new Rectangle();
	    while (iter.hasNext()) {
		cur = (FireworkEquipment) iter.next();
		cur.getBounds(bounds);
		if (bounds.y < minY)
		    minY = bounds.y;
	    }

	    for (Object item : mSelection){
	    	cur = (FireworkEquipment) item;
			cur.getBounds(bounds);
			cur.setLocation(cur.getXPos(),
					minY + (cur.getYPos() - bounds.y),
					cur.getZPos());
	    }

	    mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}
	
	/**
	 * Vertical counterpart of alignSelectionHorz, using the mean of the bounds' vertical centres.
	 */
	private void alignSelectionVert() {
	    if (mIsOverview || mSelection.size() < 2)
		return;

	    FireworkEquipment cur = null;
	    Iterator iter = mSelection.iterator();
	    double midpoint = 0.0;
	    double divisor = mSelection.size();
	    Rectangle bounds = new Rectangle();
	    while (iter.hasNext()) {
		cur = (FireworkEquipment) iter.next();
		cur.getBounds(bounds);
		midpoint += bounds.getCenterY() / divisor;
	    }

	    for (Object item : mSelection){
	    	cur = (FireworkEquipment) item;
			cur.getBounds(bounds);
			cur.setLocation(cur.getXPos(),
					(int)(midpoint - bounds.getHeight() / 2.0 + (cur.getYPos() - bounds.y)),
					cur.getZPos());
	    }

	    mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}

	/**
	 * Clears every selected flag before emptying the list and returns how many were selected;
	 * callers use a result above 0 to decide whether to repaint.
	 */
	private int clearSelection() {
	    if (mIsOverview)
		return 0;

	    int retVal = mSelection.size();
	    FireworkEquipment cur = null;
		for (Object item : mSelection){
			cur = (FireworkEquipment) item;
			cur.setSelected(false);
		}
	    mSelection.clear();
	    return retVal;
	}

    /**
     * The drag-source and drop-target callbacks without a body need no action; only the gesture
     * and drop() do work.
     */
    public void dragDropEnd(DragSourceDropEvent event) {
    }

    public void dragEnter(DragSourceDragEvent event) {
    }

    public void dragEnter(DropTargetDragEvent event) {
    }

    public void dragExit(DragSourceEvent event) {
    }

    public void dragExit(DropTargetEvent event) {
    }

    /**
     * Converts the press to interior pixels. A press on empty space starts a rubber-band selection
     * instead of a drag. A press on an item drags the whole current selection, or only that item
     * when nothing is selected.
     */
    public void dragGestureRecognized(DragGestureEvent event) {
		Point pt = event.getDragOrigin();
		int x = (int)(pt.getX() - mInsets.left),
		    y = (int)(pt.getY() - mInsets.top);
	// Negative values mean the press landed in the border insets.
	if (x < 0 || y < 0)
	    return;

	FireworkEquipment item = getItemAt(x, y);

	if (item == null) {
	    // empty space in the field
	    clearSelection();
	    // The rubber-band anchor is stored in raw component pixels, because paint draws the box
	    // and mouseDragged moves its corner in those pixels.
	    mSelectionOrigin.setLocation(pt.x, pt.y);
	    System.out.println("Enabling drag selection.");
	    mDragSelectPoint = new Point(pt.x, pt.y);
	    return;
	}

	double scale = mFiringField.getScale();
	// The item's position in interior pixels; dragOffset is the grab point relative to it.
	// Example: scale 2, left 100, item x 110 gives xOff 20; a press at x 30 gives offset 10, so
	// the drag image sits 10 px left of the cursor.
	int xOff = (int)((item.getXPos() - mFiringField.getLeft()) * scale),
	    yOff = (int)((item.getYPos() - mFiringField.getTop()) * scale);

	Object curItem = null;
	int iSize = mSelection.size();
	ArrayList itemList;
	// The dragged list is a copy, so later changes to mSelection do not alter the drag.
	if (iSize == 0) {
	    itemList = new ArrayList(1);
	    itemList.add(item);
	}
	else {
	    itemList = new ArrayList(iSize);
	    for (Object o : mSelection)
		itemList.add(o);
	}

		Point dragOffset = new Point(x - xOff, y - yOff);
		// The start point is in interior pixels; drop() subtracts it from the drop point to get
		// the displacement.
		DragInfo dragObj = new DragInfo(new Point(x, y), itemList);

	if (item != null) {
	    if (DragSource.isDragImageSupported()) {
		// create drag image
		int width = (int)(item.getWidth() * scale),
		    height = (int)(item.getHeight() * scale);
		// One extra pixel on each axis leaves room for the item's right and bottom outline.
		Image img = createImage(width + 1, height + 1);
		Graphics g = img.getGraphics();
		g.setColor(BGCOLOR);
		g.fillRect(0, 0, (width + 1), (height + 1));
		g.setColor(Color.black);
		item.paint(0, 0, scale, g, new Rectangle());
		g.dispose();

		// start dragging with the image
		event.startDrag(DragSource.DefaultMoveDrop, img, 
				new Point(-1 * dragOffset.x, -1 * dragOffset.y),
				dragObj, this);
	    }
	    else {
		event.startDrag(DragSource.DefaultMoveDrop, dragObj, this);
	    }
	}
    }

    public void dragOver(DragSourceDragEvent event) {
    }

    public void dragOver(DropTargetDragEvent event) {
    }

    /**
     * Always accepts the drop as a move and reads back the DragInfo. The pixel displacement is
     * divided by the scale: a 40 px move at scale 2 adds 20 field units to each item. A drop in
     * the insets or any exception is reported as failed.
     */
    public void drop(DropTargetDropEvent event) {
	event.acceptDrop(DnDConstants.ACTION_MOVE);
	Transferable trans = event.getTransferable();
	if (trans != null) {
	    try {
		// DragInfo.getTransferData returns itself for any flavor, so the flavor built here only
		// has to parse.
		DragInfo dragObj = (DragInfo)trans.getTransferData(new DataFlavor("application/x-java-jvm-local-objectref"));
	
		int itemCount = dragObj.items.size();
		int xOff, yOff;

		Point pt = event.getLocation();
		int x = (int)(pt.getX() - mInsets.left),
		    y = (int)(pt.getY() - mInsets.top);
		xOff = x - dragObj.start.x;
		yOff = y - dragObj.start.y;
		if (x >= 0 && y >= 0) {
		    double ff = mFiringField.getScale();

		    for (int i = 0; i < itemCount; i++) {
			FireworkEquipment item = 
			    (FireworkEquipment) dragObj.items.get(i);
			if (item == null)
			    continue;

			item.setLocation((int)(item.getXPos() + xOff / ff),
					 (int)(item.getYPos() + yOff / ff));
		    }

		    event.dropComplete(true);
		    mBufferIsDirty = true;
		    mFireworkView.getFirework().setDirty(true);
		    repaint();
		    return;
		}
	    }    
	    catch (Exception e) {
		e.printStackTrace();
	    }
	}
	event.dropComplete(false);
    }

    public void dropActionChanged(DragSourceDragEvent event) {
    }

    public void dropActionChanged(DropTargetDragEvent event) {
    }

    /**
     * Updates from any other field are ignored.
     */
    public void fieldUpdated(FireworkFiringField field) {
	if (field == mFiringField) {
	    mBufferIsDirty = true;
	    repaint();
	}
    }

    public FireworkFiringField getCurrentField() {
	return mFiringField;
    }

    /**
     * Interior pixels to field units: with left 100, scale 2 and x 30, fx = 100 + 15 = 115.
     */
    private FireworkEquipment getItemAt(int x, int y) {
	double scale = mFiringField.getScale();
	int fx = mFiringField.getLeft() + (int)(x / scale),
	    fy = mFiringField.getTop() + (int)(y / scale);

	return mFiringField.getItemAt(fx, fy);
    }

    public int getUserMode() {
	return mUserMode;
    }

    /**
     * Switching mode discards any half-drawn shape.
     */
    public void setUserMode(int mode) {
	mUserMode = mode;
	if (mCoordinates != null)
	    mCoordinates.clear();
	repaint();
    }

	/**
	 * Same conversion as getItemAt, applied to the raw event point after subtracting the insets.
	 */
	public String getToolTipText(MouseEvent e) {
		double scale = mFiringField.getScale();
		int left = mFiringField.getLeft(),
			top = mFiringField.getTop();

		int x = left + (int)((e.getX() - mInsets.left) / scale),
		    y = top + (int)((e.getY() - mInsets.top) / scale);

	    return mFiringField.getToolTipText(x, y);
	}

	/**
	 * Escape works even with nothing selected: it clears the selection and leaves any drawing or
	 * centre mode.
	 */
	public void keyPressed(KeyEvent e) {
		int code = e.getKeyCode();
		
		if (code == KeyEvent.VK_ESCAPE) {
		    clearSelection();
		    setUserMode(USERMODE_DEFAULT);
		    mBufferIsDirty = true;
		    repaint();
		    return;
		}

		if (mSelection.isEmpty())
		    return; // nothing to do
		
		// Steps are in field units, not pixels: 10 per key press, 100 with Shift.
		int amount = ( e.isShiftDown() ? 100 : 10 );
		if (code == KeyEvent.VK_LEFT) {
		    moveSelection(-1 * amount, 0);
		}
		else if (code == KeyEvent.VK_UP) {
		    moveSelection(0, -1 * amount);
		}
		else if (code == KeyEvent.VK_RIGHT) {
		    moveSelection(1 * amount, 0);
		}
		else if (code == KeyEvent.VK_DOWN) {
		    moveSelection(0, 1 * amount);
		}
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent e) {
	}

	/**
	 * Offsets are in field units; the z position is kept.
	 */
	private void moveSelection(int x, int y) {
	    int size = mSelection.size();
	    FireworkEquipment item = null;
		for (int i = 0; i < size; i++) {
		    item = (FireworkEquipment) mSelection.get(i);
		    item.setLocation(item.getXPos() + x, 
				     item.getYPos() + y,
				     item.getZPos());
		}
		mFireworkView.getFirework().setDirty(true);
	    mBufferIsDirty = true;
	    repaint();
	}


	/**
	 * Re-renders the buffer when it was dirty before this paint, when its contents were restored,
	 * or when it was recreated as incompatible. It then copies the buffer inside the insets and
	 * draws the overlays. The loop repeats while the volatile contents were lost during the copy.
	 */
	public void paint(Graphics g) {
		super.paint(g);
		if (mOffscreen == null) {
			recreateOffscreen();
			if (mOffscreen == null)
				return;
		}
		
		boolean renderRequired = mBufferIsDirty;
		do {
			// renderRequired is captured once, so if the loop repeats, a dirty buffer is rendered
			// again even though renderOffscreen has cleared the flag.
			int ret = mOffscreen.validate(getGraphicsConfiguration());
			if (ret != VolatileImage.IMAGE_RESTORED && !renderRequired) {
				if (ret == VolatileImage.IMAGE_INCOMPATIBLE) {
					recreateOffscreen();
					renderOffscreen();
				}
			} else {
				renderOffscreen();
			}
			
			g.drawImage(mOffscreen, mInsets.left, mInsets.top, this);
			
			// draw the shape the user is drawing right now
			int userMode = getUserMode();
			// The box appears only after the pointer is more than 20 px from the anchor, so a
			// slight jitter on press draws nothing.
			if (mDragSelectPoint != null && 
				mDragSelectPoint.distance(mSelectionOrigin) > 20.0) {
				// draw the drag selection box
				g.setColor(Color.black);
				g.drawRect(Math.min(mSelectionOrigin.x, mDragSelectPoint.x
								    ),
					   Math.min(mSelectionOrigin.y, mDragSelectPoint.y),
					   Math.abs(mSelectionOrigin.x - mDragSelectPoint.x),
					   Math.abs(mSelectionOrigin.y - mDragSelectPoint.y));
			}
			else if ((userMode & DRAWBITMASK) != 0) {
				g.setColor(Color.black);
				int count = mCoordinates.size();
				// Line, rectangle and oval previews run from the first click to the mouse,
				// polylines join every click and then the mouse, polygons use only the clicks;
				// with no clicks nothing is drawn.
				if (userMode == USERMODE_DRAWLINE) {
					// just a single line
					if (count > 0) {
						Point previousPoint = 
						(Point)mCoordinates.get(0);
						g.drawLine(previousPoint.x,
								   previousPoint.y,
								   mMouseLocation.x, 
								   mMouseLocation.y);
					}
				}
				else if (userMode == USERMODE_DRAWPOLYLINE) {
					// draw poly line
					if (count > 0) {
						Point previousPoint = (Point)mCoordinates.get(0), curPoint;
						for (int i = 1; i < count; i++) {
							curPoint = (Point)mCoordinates.get(i);
							g.drawLine(previousPoint.x,
									   previousPoint.y,
									   curPoint.x,
									   curPoint.y);
							previousPoint = curPoint;
						}
						g.drawLine(previousPoint.x,
								   previousPoint.y,
								   mMouseLocation.x,
								   mMouseLocation.y);
					}
				}
				else if (userMode == USERMODE_DRAWRECT || userMode == USERMODE_DRAWFILLEDRECT) {
					if (count > 0) {
						Point ulPoint = (Point)mCoordinates.get(0);
						int x = Math.min(ulPoint.x,
										 mMouseLocation.x),
							y = Math.min(ulPoint.y,
										 mMouseLocation.y),
							w = Math.abs(ulPoint.x - mMouseLocation.x),
							h = Math.abs(ulPoint.y - mMouseLocation.y);
						if (userMode == USERMODE_DRAWRECT)
							g.drawRect(x, y, w, h);
						else
							g.fillRect(x, y, w, h);
					}
				}
				else if (userMode == USERMODE_DRAWOVAL || userMode == USERMODE_DRAWFILLEDOVAL) {
					if (count > 0) {
						Point ulPoint = (Point)mCoordinates.get(0);
						int x = Math.min(ulPoint.x,
										 mMouseLocation.x),
							y = Math.min(ulPoint.y,
										 mMouseLocation.y),
							w = Math.abs(ulPoint.x - mMouseLocation.x),
							h = Math.abs(ulPoint.y - mMouseLocation.y);
						if (userMode == USERMODE_DRAWOVAL)
							g.drawOval(x, y, w, h);
						else
							g.fillOval(x, y, w, h);
					}
				}
				else if (userMode == USERMODE_DRAWPOLYGON || userMode == USERMODE_DRAWFILLEDPOLY) {
					if (count > 0) {
						int[] x = new int[count],
							y = new int[count];
						Point p;
						for (int i = 0; i < count; i++) {
							p = (Point)mCoordinates.get(i);
							x[i] = p.x;
							y[i] = p.y;
						}
						if (userMode == USERMODE_DRAWPOLYGON)
							g.drawPolygon(x, y, count);
						else
							g.fillPolygon(x, y, count);
					}
				}
			}
		} while (mOffscreen.contentsLost());
	}

	/**
	 * Paints the field and then the background copy at 50% opacity over it, repeating while the
	 * volatile contents are lost, and finally clears the dirty flag.
	 */
	public void renderOffscreen() {
		if (mOffscreen == null) {
			recreateOffscreen();
			if (mOffscreen == null)
				return;
		}
		do {
			if (mOffscreen.validate(getGraphicsConfiguration()) == VolatileImage.IMAGE_INCOMPATIBLE) {
				recreateOffscreen();
			}
			Graphics2D g2 = mOffscreen.createGraphics();
			// Clipping to the whole buffer means the field paints every pixel range regardless of
			// any earlier clip.
			g2.setClip(0, 0, mOffscreen.getWidth(), mOffscreen.getHeight());
			if (mFiringField != null)
				mFiringField.paint(g2);
			// The scaled background goes over the field half-transparent, so the equipment shows through it.
			if (mBackgroundImgScaled != null) {
				g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.5f));
				g2.drawImage(mBackgroundImgScaled, mBGOffset.x, mBGOffset.y, this);
			}
			g2.dispose();
		} while (mOffscreen.contentsLost());
		
		mBufferIsDirty = false;
	}
	
	/**
	 * Component.createVolatileImage returns null while the component is not displayable, which is
	 * why paint and renderOffscreen check for null afterwards.
	 */
	private void recreateOffscreen() {
		if(mInsets == null) {
			mInsets = getInsets();
		}
		
		mHeight = getHeight() - (mInsets.top + mInsets.bottom);
		mWidth = getWidth() - (mInsets.left + mInsets.right);
		// Clamped to 1 so a collapsed component still yields a positive image size.
		if(mHeight <= 0)
			mHeight = 1;
		if(mWidth <= 0)
			mWidth = 1;
		
		mOffscreen = createVolatileImage(mWidth, mHeight);
	}
	
	// we need to recreate the offscreen whenever the size gets updated
	@Override
	public void setBounds(int x, int y, int width, int height) {
		super.setBounds(x, y, width, height);
		recreateOffscreen();
		// Rebuilds the background crop for the new viewport size once resizing pauses.
		if(mBackgroundImg != null)
			mScaleTimer.restart();
	}
	
	/**
	 * Each size and bounds override does the same: resize, rebuild the buffer, reschedule the
	 * background.
	 */
	@Override
	public void setBounds(Rectangle bounds) {
		super.setBounds(bounds);
		recreateOffscreen();
		if(mBackgroundImg != null)
			mScaleTimer.restart();
	}

	@Override
	public void setSize(Dimension d) {
		super.setSize(d);
		recreateOffscreen();
		if(mBackgroundImg != null)
			mScaleTimer.restart();
	}
	
	@Override
	public void setSize(int width, int height) {
		super.setSize(width, height);
		recreateOffscreen();
		if(mBackgroundImg != null)
			mScaleTimer.restart();
	}
    
    /**
     * The popup is shown for a trigger click. A left click takes focus and then, depending on the
     * mode, records a drawing point, recentres the view, or changes the selection.
     */
    public void mouseClicked(MouseEvent e) {
	if (e.isPopupTrigger()) {
	    getPopupMenu().show(this, e.getX(), e.getY());
	}
	else if (e.getButton() == MouseEvent.BUTTON1) {
	    // take the keyboard focus
	    requestFocusInWindow();

	    int userMode = getUserMode();
	    if ((userMode & DRAWBITMASK) != 0) {
		// we're in a mode that accepts clicks
		if (userMode == USERMODE_DRAWLINE || 
		    userMode == USERMODE_DRAWRECT ||
		    userMode == USERMODE_DRAWFILLEDRECT ||
		    userMode == USERMODE_DRAWOVAL || 
		    userMode == USERMODE_DRAWFILLEDOVAL) {
		    // Two-point shapes: the first click anchors the preview and the second empties the
		    // list, ending the preview; this method stores the shape nowhere.
		    if (mCoordinates.isEmpty()) {
			mCoordinates.add(new Point(e.getPoint()));
		    }
		    else {
			mCoordinates.clear();
		    }
		}
		else if (userMode == USERMODE_DRAWPOLYLINE || 
                         userMode == USERMODE_DRAWPOLYGON ||
                         userMode == USERMODE_DRAWFILLEDPOLY) {
		    // Multi-point shapes add a point on every click; only setUserMode empties the list.
		    mCoordinates.add(new Point(e.getPoint()));
		}
		repaint();
		return;
	    }
	    
	    int x = e.getX() - mInsets.left,
		y = e.getY() - mInsets.top;

	    FireworkEquipment item = getItemAt(x, y);
	    
	    // Recentres the view on the click and then returns to the default mode. With mWidth 400
	    // and scale 2 the view is 200 units wide; a click at x 100 with left 0 is field x 50, so
	    // the new left is 50 - 100 = -50.
	    if (getUserMode() == USERMODE_CENTER) {
	    	// we're in center mode
			double scale = mFiringField.getScale();
			int left = mFiringField.getLeft(),
		    top = mFiringField.getTop();

			double wid = ((double)mWidth) / scale,
		    ht = ((double)mHeight) / scale;

			double newX = ((double)x/mWidth) * wid + left,
		    newY = ((double)y/mHeight) * ht + top;

	    mFiringField.setTop((int)(newY - (ht / 2.0)));
	    mFiringField.setLeft((int)(newX - (wid / 2.0)));
	    if(mBackgroundImg != null)
		mScaleTimer.restart();
		
	    setUserMode(USERMODE_DEFAULT);
	    mBufferIsDirty = true;
	    repaint();
	    }
	    else if (item == null) {
		// empty space in the field
		if (clearSelection() > 0) {
		    mBufferIsDirty = true;
		    repaint();
		}
	    }
	    else {
		// a *live* item
		if (e.isShiftDown()) {
		    // extend the current selection
		    int size = mSelection.size();
		    // A shift click with an existing selection selects everything in the rectangle from
		    // the selection origin to this click; with nothing selected it records the origin and
		    // selects the clicked item.
		    if (size > 0) {
			// we need to select the entire 
			// rectangle described by the start coordinates
			// and *this* coordinate as diagonals
			int xVal = Math.min(mSelectionOrigin.x, x),
			    yVal = Math.min(mSelectionOrigin.y, y),
			    wVal = Math.abs(mSelectionOrigin.x - x),
			    hVal = Math.abs(mSelectionOrigin.y - y);
			// updateSelection converts this rectangle to field units and replaces the whole
			// selection with every item that intersects it.
			Rectangle updRect = new Rectangle(xVal, yVal, wVal, hVal);
			updateSelection(updRect);
			mBufferIsDirty = true;
			repaint();
		    }
		    else {
			// act as the start of a selection
			mSelectionOrigin.setLocation(x, y);
			mSelection.add(item);
			item.setSelected(true);
			mBufferIsDirty = true;
			repaint();
		    }
		}
		else if (Pyro_Manager.isRunningOnOSX && e.isMetaDown() ||
			 !Pyro_Manager.isRunningOnOSX && e.isControlDown()) {
		    // Mac OS X = meta down
		    // Win & all others = control down
		    
		    //	toggle membership in the current selection
		    if (item.isSelected()) {
			mSelection.remove(item);
		    }
		    else {
			mSelection.add(item);
		    }
		    // Runs after the list update, so the flag flips to match the item's new membership.
		    item.setSelected(!item.isSelected());
		    
		    mBufferIsDirty = true;
		    repaint();
		}
		else {
		    // clear the old selection
		    clearSelection();
		    // and select the new item
		    mSelection.add(item);
		    item.setSelected(true);
		    // and init the selection point
		    mSelectionOrigin.setLocation(x, y);
		    mBufferIsDirty = true;
		    repaint();
		}
	    }
    	}
    }

    /**
     * While rubber-banding, the box is recomputed from the anchor and the selection is replaced on
     * every drag event, so it tracks the pointer live.
     */
    public void mouseDragged(MouseEvent e) {
	int userMode = getUserMode();
	if (mDragSelectPoint != null) {
	    // we're dragging to make a selection!
	    mDragSelectPoint.setLocation(e.getPoint());
	    int x = Math.min(mSelectionOrigin.x, mDragSelectPoint.x),
		y = Math.min(mSelectionOrigin.y, mDragSelectPoint.y),
		w = Math.abs(mSelectionOrigin.x - mDragSelectPoint.x),
		h = Math.abs(mSelectionOrigin.y - mDragSelectPoint.y);
	    requestFocusInWindow();
	    updateSelection(new Rectangle(x, y, w, h));
	    mBufferIsDirty = true;
	    repaint();
	}
	else if ((userMode & DRAWBITMASK) != 0) {
	    mMouseLocation.setLocation(e.getPoint());
	    repaint();
	}
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    /**
     * The mouse is tracked only in drawing modes, so other modes repaint nothing on plain moves.
     */
    public void mouseMoved(MouseEvent e) {
	if ((getUserMode() & DRAWBITMASK) != 0) {
	    mMouseLocation.setLocation(e.getPoint());
	    repaint();
	}
    }

    /**
     * Popup triggers fire on press on some platforms and on release on others, so both handlers
     * check.
     */
    public void mousePressed(MouseEvent e) {
	if (e.isPopupTrigger())
	    getPopupMenu().show(this, e.getX(), e.getY());
    }

    public void mouseReleased(MouseEvent e) {
	if (e.isPopupTrigger())
	    getPopupMenu().show(this, e.getX(), e.getY());
	// Ends the rubber band; the selection stays as the last mouseDragged left it.
	if (mDragSelectPoint != null) {
	    System.out.println("Disabling drag selection.");
	    mDragSelectPoint = null;
	    repaint();
	}
    }

    /**
     * Each event multiplies the scale by 1.1, or divides it by 1.1 for negative ticks, regardless
     * of the tick count, and keeps the view's centre fixed. Example: scale 1, width 400, left 0
     * gives centre 200; at scale 1.1 the view is about 363.6 units wide, so left becomes 18.
     */
    public void mouseWheelMoved(MouseWheelEvent e) {
	if (e.getScrollType() == MouseWheelEvent.WHEEL_UNIT_SCROLL) {
	    int scrollTicks = e.getUnitsToScroll();
	    double scale = mFiringField.getScale();
	    int left = mFiringField.getLeft(),
		    top = mFiringField.getTop();
	    // The cap is the screen's pixels per millimetre, e.g. 96 dpi gives about 3.78; zooming out
	    // has no lower bound here.
	    double maxScale = Toolkit.getDefaultToolkit().getScreenResolution() / 25.4;
	    double oldFieldWidth = ((double) mWidth / scale),
		    oldFieldHeight = ((double) mHeight / scale),
		    fieldCenterX = ((double) left + oldFieldWidth / 2.0),
		    fieldCenterY = ((double) top + oldFieldHeight / 2.0);
		if (scrollTicks < 0) scale *=  1 / 1.1;
		else scale *= 1.1;
	    if (scale > maxScale)
		scale = maxScale;
		double newFieldWidth = ((double) mWidth / scale),
			newFieldHeight = ((double) mHeight / scale);
	    mFiringField.setScale(scale);
	    mFiringField.setTop((int)(fieldCenterY - newFieldHeight / 2.0));
	    mFiringField.setLeft((int)(fieldCenterX - newFieldWidth / 2.0));
	    if(mBackgroundImg != null)
		mScaleTimer.restart();
	    mBufferIsDirty = true;
	    repaint();
	}
    }

    /**
     * x and y are fractions of the viewport: with mWidth 400 and scale 2, x = 0.25 moves left by
     * 0.25 * 200 = 50 units.
     */
    public void pan(double x, double y) {
	double scale = mFiringField.getScale();
	int left = mFiringField.getLeft(),
		top = mFiringField.getTop();
	double inc = ((double) mWidth) / scale;
	double incY = ((double) mHeight) / scale;
	double newX = (x * inc),
	    newY = (y * incY);
	mFiringField.setLeft((int)(left + newX));
	mFiringField.setTop((int)(top + newY));
	if(mBackgroundImg != null)
	    mScaleTimer.restart();
	mBufferIsDirty = true;
	repaint();
    }


	
	/**
	 * ZoomAction factors: 0.5 zooms in, 2.0 zooms out, -1.0 zooms to fit.
	 */
	private void createPopupMenu() {
	    CustomPopupMenu menu = new CustomPopupMenu();

	    menu.add(new CustomMenuItem(new ZoomAction(0.5)));
	    menu.add(new CustomMenuItem(new ZoomAction(2.0)));
	    menu.add(new CustomMenuItem(new ZoomAction(-1.0)));
	    menu.addSeparator();
	    menu.add(new CustomMenuItem(new SelBGImageAction(this)));
	    menu.add(new CustomMenuItem(new DeselBGImageAction()));
	    mPopupMenu = menu;
	}
	
	/**
	 * Returns null in overview mode; only the mouse handlers call it here, and they are registered
	 * just in the editing view.
	 */
	protected JPopupMenu getPopupMenu() {
		if (!mIsOverview && mPopupMenu == null)
			createPopupMenu();
		return mPopupMenu;
	}

	/**
	 * Wraps the angle into 0..359 with a single correction, so results stay in range when the sum
	 * lies between -360 and 719. Example: 350 + 20 = 370 gives 10; 10 - 30 = -20 gives 340.
	 */
	public void rotateSelection(int angle) {
	    if (mIsOverview)
		return;

	    int count = 0;
	    FireworkEquipment item = null;
		for(Object o : mSelection){
			item = (FireworkEquipment) o;
			int current = item.getRotation() + angle;
			if (current < 0) {
			    current += 360;
			}
			else if (current >= 360) {
			    current %= 360;
			}
			item.setRotation(current);
			count++;
		}
	    if (count > 0) {
		mBufferIsDirty = true;
		mFireworkView.getFirework().setDirty(true);
		repaint();
			}
		}

		/**
		 * Moves listener registration from the old field to the new one; null detaches the view.
		 */
		public void setFiringField(FireworkFiringField field) {
			if (mFiringField != null) {
				mFiringField.removeFieldListener(this);
			}
			
			mFiringField = field;
			
			if (mFiringField != null) {
				mFiringField.addFieldListener(this);
			}
			
			mBufferIsDirty = true;
			repaint();
		}

    /**
     * Only racks are tilted; a sum outside -90..90 is shifted by 180, so 80 + 20 = 100 becomes
     * -80. When no rack was selected nothing is marked dirty.
     */
    public void tiltSelection(double angle) {
		if (mIsOverview)
		return;
		
	    int count = 0;
	    FireworkEquipment item = null;
	    for(Object o : mSelection){
		item = (FireworkEquipment)o;
		if (item instanceof FireworkRack) {
		    double current = item.getTiltAngle() + angle;
		    if (current < -90.0) {
			current = 180.0 + current;
		    }
		    else if (current > 90.0) {
			current = -180.0 + current;
		    }
		    item.setTiltAngle(current);
		    count++;
		}
	    }

	    if (count > 0) {
		mBufferIsDirty = true;
		mFireworkView.getFirework().setDirty(true);
		repaint();
	    }
	}

	/**
	 * Converts the pixel rectangle r in place into field units, clears the selection, and selects
	 * every rack and pod of every position whose bounds intersect it. Example: scale 2, left 100,
	 * r.x 40 gives field x 120.
	 */
	private void updateSelection(Rectangle r) {
	    if (mIsOverview)
		return;

	    double ff = 1.0 / mFiringField.getScale();
	    int left = mFiringField.getLeft(),
		top = mFiringField.getTop();
	    r.setBounds((int)(left + (r.getX() * ff)), 
			(int)(top + (r.getY() * ff)),
			(int)(r.getWidth() * ff),
			(int)(r.getHeight() * ff));
	    
	    FireworkPosition[] positions = 
		new FireworkPosition[mFiringField.getNumPositions()];
	    // getPositions fills the array and returns how many entries it wrote; only that many are
	    // read.
	    int numPositions = mFiringField.getPositions(positions, false);
	    FireworkRack[] racks = null;
	    FireworkPod[] pods = null;

	    Rectangle equipRect = new Rectangle();
	    clearSelection();

	    if (positions != null) {
		for (int i = 0; i < numPositions; i++) {
		    racks = positions[i].getRacks(false);

		    if (racks != null) {
			for (FireworkRack rack : racks) {
			    // One rectangle is reused; getBounds fills it and returns it for the intersection
			    // test.
			    if (rack.getBounds(equipRect).intersects(r)) {
				rack.setSelected(true);
				mSelection.add(rack);
			    }
			}
		    }
		    pods = positions[i].getPods(false);
		    if (pods != null) {
			for (FireworkPod pod : pods) {
			    if (pod.getBounds(equipRect).intersects(r)) {
				pod.setSelected(true);
				mSelection.add(pod);
			    }
			}
		    }
		}	    
	    }
	}

	/**
	 * A positive factor divides the scale, so 0.5 zooms in and 2.0 zooms out, keeping the centre
	 * fixed and capped like the wheel. Example: scale 2, width 400, left 0 has centre 100; factor
	 * 0.5 gives scale 4 and a 100-unit view, so left becomes 50. A factor of 0 or less goes to
	 * setScale unchanged, and left and top are not touched here.
	 */
	public void zoom(double factor) {
	    double scale = mFiringField.getScale();
	    int left = mFiringField.getLeft(),
		top = mFiringField.getTop();
	    if (factor > 0.0) {
		double oldFieldWidth = ((double) mWidth / scale);
		double oldFieldHeight = ((double) mHeight / scale);
		scale /= factor; // that's right, larger factor = zooms out!
		double fieldCenterX = ((double) left + oldFieldWidth / 2.0);
		double fieldCenterY = ((double) top + oldFieldHeight / 2.0);
		double maxScale = Toolkit.getDefaultToolkit().getScreenResolution() / 25.4;
		if (scale > maxScale)
		    scale = maxScale;
		mFiringField.setScale(scale);
		double newFieldWidth = ((double) mWidth / scale);
		double newFieldHeight = ((double) mHeight / scale);
		mFiringField.setTop((int)(fieldCenterY - newFieldHeight / 2.0));
		mFiringField.setLeft((int)(fieldCenterX - newFieldWidth / 2.0));

	    }
	    else {
		// e.g. < 0, which means zoom to fit
		mFiringField.setScale(factor);
	    }

	    if(mBackgroundImg != null)
		mScaleTimer.restart();
	    mBufferIsDirty = true;
	    repaint();
	}

	public void zoomIn() {
	    zoom(0.5);
	}
	
	public void zoomOut() {
	    zoom(2.0);
	}
	
	public void zoomToFit() {
	    zoom(-1.0);
    }
    
    
    /**
     * Carries the drag start point and item list within this JVM; it returns itself for any flavor
     * and claims to support every flavor.
     */
    class DragInfo implements Transferable {
	
	public Point start;
	public List items;
	
	private DragInfo(Point start, List items) {
	    this.start = start;
	    this.items = items;
	}
	
	public Object getTransferData(DataFlavor flavor) {
	    return this;
	}
	
	public DataFlavor[] getTransferDataFlavors() {
	    return DATAFLAVORS;
	}
	
	public boolean isDataFlavorSupported(DataFlavor flavor) {
	    // support whatever flavor
	    return true;
	}
    }

	/**
	 * The menu label depends on the factor: below 0 zooms to fit, below 1 zooms in, anything else
	 * zooms out; 0.5, 2.0 and -1.0 are exact as floats.
	 */
	class ZoomAction extends BaseAction {
	    
	    private float mFactor = 0.0f;
	    
	    public ZoomAction(double factor) {
		this((float)factor);
	    }
	    
	    public ZoomAction(float factor) {
		// factor < 0 = zoom to fit; factor < 1 = zoom in; otherwise zoom out
		super("");
		mFactor = factor;
		String desc = "";
		if (factor < 0.0) {
		    desc = ZOOMTOFITITEM;
		}
		else if (factor < 1.0) {
		    desc = ZOOMINITEM;
		}
		else {
		    desc = ZOOMOUTITEM;
		}		
		putValue(Action.NAME, desc);
	    }

	    public void actionPerformed(ActionEvent e) {
		zoom(mFactor);
	    }
	}

	/**
	 * Reads the image right after the dialog's setVisible returns; a null image leaves the current
	 * background untouched. Otherwise it stores the image and its metrics, and builds a new
	 * one-shot timer that crops and scales the image to the viewport.
	 */
	class SelBGImageAction
	extends BaseAction {

		private FireworkFiringFieldView mParent;

	    public SelBGImageAction(FireworkFiringFieldView parent) {
			super(SELBGIMAGE);
			mParent = parent;
	    }
		
	    public void actionPerformed(ActionEvent e) {
		  SelectBackgroundDialog d = new SelectBackgroundDialog();
		  d.setVisible(true);
		  if(d.getImage() == null) return;
		  mBackgroundImg = d.getImage();
		  mBGScale = d.getScale();
		  mBGWidth = d.getImageWidth();
		  mBGHeight = d.getImageHeight();
		  mBGOffset = new Point(0, 0); 
		  mScaleTimer = new Timer(500, new ActionListener() {
				public void actionPerformed(ActionEvent e) {
				  
					FireworkFiringField currentField = getCurrentField();
					
					// Viewport edges in field units.
					double ff = currentField.getScale();
					int top = currentField.getTop();
					int left = currentField.getLeft();
					int right = (int)(left + mWidth / ff);
					int bottom = (int)(top + mHeight / ff);
					
					// Half the image's extent in field units, negated, is its left edge; bgWidth
					// is the right edge. Example: 2000 pixels at mBGScale 2 spans -500..500.
					int fieldX = (int) (-1 * (mBGWidth / (mBGScale * 2.0)));
					int fieldY = (int) (-1 * (mBGHeight / (mBGScale * 2.0)));
					int bgWidth = Math.abs(fieldX);	
					int bgHeight = Math.abs(fieldY);	
					
					// No overlap with the viewport drops the scaled copy, so only the field is
					// drawn.
					if(fieldX >= right || bgWidth <= left || fieldY >= bottom || bgHeight <= top) {
						mBackgroundImgScaled = null;
						mBufferIsDirty = true;
						repaint();
					} else {
					
						int xPosOffset = 0, yPosOffset = 0; 	//  Offsets for position from the top left
						int xSrcOffset = 0, ySrcOffset = 0;		// 	Offsets for cropped image data source
						int xMod = 1, yMod = 1;
						int invWidthBuffer = 1, invHeightBuffer = 1;
						int bWidth = bgWidth * 2, bHeight = bgHeight * 2;
						// Width and height of the overlap between image and viewport, in field
						// units.
						int drawWidth = Math.min(right, bgWidth) - Math.max(left, fieldX);
						int drawHeight = Math.min(bottom, bgHeight) - Math.max(top, fieldY);	
						
						// If the image starts right of the viewport, it is drawn that many pixels
						// in; if left of it, that many image pixels are skipped. Example: left
						// -250, fieldX -500, bWidth 1000, mBGWidth 2000 gives xSrcOffset 500.
						if(fieldX > left) { // leave room on left
							xPosOffset = (int)((fieldX - left) * ff);		
						} else if(fieldX < left) { // Crop Image Data Stuff
							xSrcOffset = (int) (((double) (left - fieldX) / bWidth) * mBGWidth);
						}
						
						if(fieldY > top) { // vertical
							yPosOffset = (int)((fieldY - top) * ff);		// Offset to draw itself
						} else if(fieldY < top) { 
							ySrcOffset = (int) (((double) (top - fieldY) / bHeight) * mBGHeight);	// Crop y offset
						}
						
						mBGOffset.setLocation(xPosOffset, yPosOffset);
						// The destination is in screen pixels and the source is in image pixels;
						// both come from the same overlap.
						int destWidth = (int ) (drawWidth * ff), destHeight = (int) (drawHeight * ff);
						int srcWidth = (int) (((double) drawWidth / bWidth) * mBGWidth);
						int srcHeight = (int) (((double)  drawHeight / bHeight) * mBGHeight);
						
						// createImage returns null when the component is not displayable, in which
						// case the old copy is kept.
						Image scaled = createImage(destWidth, destHeight);
						if(scaled != null) {
							Graphics g = scaled.getGraphics();
							if(g != null) {
								g.drawImage(mBackgroundImg, 0, 0, destWidth, destHeight,
																	 xSrcOffset, ySrcOffset, 													 				 									xSrcOffset + srcWidth, ySrcOffset + srcHeight, mParent);
								mBackgroundImgScaled = scaled;
								mBufferIsDirty = true;
								repaint();
							}
						}
					}
				}					  			  				  			  
			});
		  // One-shot, so each restart merely postpones the single rebuild.
		  mScaleTimer.setRepeats(false);
		  mScaleTimer.start();
			
		  mBufferIsDirty = true;
			repaint();
	    }
		 
		 /**
		  * Enabled only while the Pyro_Manager flag it reads is set.
		  */
		 public boolean isEnabled() {
			return Pyro_Manager.isQuickTimeEnabled;
		 }
	}

	
	/**
	 * Drops both images and resets the metrics; the timer object stays, but every restart is
	 * skipped while mBackgroundImg is null.
	 */
	class DeselBGImageAction
	extends BaseAction {
		
		public DeselBGImageAction() {
			super(DESELBGIMAGE);
		}
		
		public void actionPerformed(ActionEvent e) {
			mBackgroundImg = null;
			mBackgroundImgScaled = null;
			mBGHeight = mBGWidth = 1;
			mBGScale = 1;
			
			mBufferIsDirty = true;
			repaint();
		}
		
		/**
		 * Enabled only while a background image is loaded.
		 */
		public boolean isEnabled() {
			return mBackgroundImg != null;
		}
	}

}
