package se.quamedex.pyromgr.client.firework;

import java.awt.Graphics;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.geom.Rectangle2D;

import se.quamedex.pyromgr.client.db.Record;

/**
 * 'Abstract' superclass of all firework specific objects, such as
 * ignitions, where they can be positioned, their dimensions and
 * special cables attached to them. 
 */
public abstract class FireworkEquipment extends Record 
{
    private int mXPos;
    private int mYPos;
    private int mZPos;
    private int mRotation;
    private boolean mSelected;
    /**
     * The cached bounding box of the rotated rectangle. It is created lazily and refreshed by
     * every position or rotation setter.
     */
    private Rectangle mBoundsRect;
    private double mTiltAngle;

    public FireworkEquipment() {
	this(0);
    }

    public FireworkEquipment(int id) { 
	super(id); 
	mZPos = 0;
	mYPos = 0;
	mXPos = 0;
	mRotation = 0;
	mSelected = false;
	mTiltAngle = 0.0;
    }

    public Rectangle2D getBounds() {
	return getBounds(new Rectangle());
    }

    /**
     * Copies the cached bounds into rect and returns it, so the caller owns the result.
     */
    public Rectangle2D getBounds(Rectangle2D rect) {
	if (mBoundsRect == null)
	    recalcBounds();

	rect.setRect(mBoundsRect.getX(), mBoundsRect.getY(),
		     mBoundsRect.getWidth(), mBoundsRect.getHeight());
	return rect;
    }

    // Non-rotated dimension.
    public abstract int getWidth(); 
    public abstract int getHeight();

    public boolean isSelected() {
	return mSelected;
    }

    public void setSelected(boolean selected) {
	mSelected = selected;
    }

    public int getXPos() {
	return mXPos;
    }
    public void setXPos(int xpos) {
	setXPos(xpos, true);
    }
    private void setXPos(int xpos, boolean recalc) {
	mXPos = xpos;
	if (recalc)
	    recalcBounds();
    }

    public int getYPos() {
	return mYPos;
    }
    public void setYPos(int ypos) {
	setYPos(ypos, true);
    }
    private void setYPos(int ypos, boolean recalc) {
	mYPos = ypos;
	if (recalc)
	    recalcBounds();
    }

    public int getZPos() {
	return mZPos;
    }
    public void setZPos(int zpos) {
	setZPos(zpos, true);
    }
    private void setZPos(int zpos, boolean recalc) {
	mZPos = zpos;
	if (recalc)
	    recalcBounds();
    }

    public int getRotation() {
	return mRotation;
    }
    /**
     * The rotation is in degrees, counter-clockwise, since y grows downward on screen.
     */
    public void setRotation(int r) {
	mRotation = r;
	recalcBounds();
    }

    /**
     * Returns the 3d tilt-angle of this object.
     */
    public double getTiltAngle() {
	return mTiltAngle;
    }
    /**
     * Sets the 3d tilt-angle of this object.
     */
    public void setTiltAngle(double t) {
	// The tilt does not affect the bounds.
	mTiltAngle = t;
    }

    protected void recalcBounds() {
	// Despite the name, this holds π. r = π/180 × degrees, so 90 degrees gives about 1.5708 rad.
	final double k2Pi = Math.PI;
	double r = k2Pi / 180.0 * getRotation();
	int rect_w = getWidth();
	int rect_h = getHeight();
	double cos_r = Math.cos(r);
	double sin_r = Math.sin(r);
		
	if (mBoundsRect == null) 	    
	    mBoundsRect = new Rectangle();
	
	final int xpos = getXPos();
	final int ypos = getYPos();
	int xp1 = xpos;
	int yp1 = ypos;
	
	// The corners are (x,y), then along the width, then the opposite corner, then along the
	// height. Each offset is truncated to int, so for example 10 × cos 60° gives 5.
	int xp2 = xp1 + (int)(rect_w * cos_r);
	int yp2 = yp1 - (int)(rect_w * sin_r);
	
	int xp3 = xp2 + (int)(rect_h * sin_r);
	int yp3 = yp2 + (int)(rect_h * cos_r);
	int xp4 = xp1 + (int)(rect_h * sin_r);
	int yp4 = yp1 + (int)(rect_h * cos_r);
	
	// Bounding box of the four rotated corners.
	int minx = xpos;
	int mxx = xpos;
	int miny = ypos;
	int mxy = ypos;
	if (xp2 < minx) minx = xp2;
	if (xp2 > mxx) mxx = xp2;
	if (yp2 < miny) miny = yp2; 
	if (yp2 > mxy) mxy = yp2;
	if (xp3 < minx) minx = xp3;
	if (xp3 > mxx) mxx = xp3;
	if (yp3 < miny) miny = yp3; 
	if (yp3 > mxy) mxy = yp3;
	if (xp4 < minx) minx = xp4;
	if (xp4 > mxx) mxx = xp4;
	if (yp4 < miny) miny = yp4; 
	if (yp4 > mxy) mxy = yp4;
	
	// The width and height are 0 for a zero-size object. The min/max values already order the
	// corners, so abs only guards against odd inputs.
	mBoundsRect.setRect(minx, miny, Math.abs(mxx - minx), Math.abs(mxy - miny));
    }

    /**
     * Changes the location, keeping the current z-coordinate.
     */
    public void setLocation(int dx2, int dy2) {
	setLocation(dx2, dy2, getZPos());
    }
    /**
     * Changes the location of this object.
     */
    public void setLocation(int dx2, int dy2, int z) {
	// Recalculation is suppressed for each axis so the bounds are computed once, after all three
	// axes are set.
	setXPos(dx2, false);
	setYPos(dy2, false);
	setZPos(z, false);

	recalcBounds();
    }
    public abstract Rectangle2D paint(int xoff, int yoff, double zoom, 
				      Graphics g, 
				      Rectangle2D rect);

    /**
     * Returns the distance from this equipment to the equipment
     * given as the method's argument.
     */
    public int distance(FireworkEquipment e2) {
	int dx = getXPos() - e2.getXPos();
	int dy = getYPos() - e2.getYPos();
	int dz = getZPos() - e2.getZPos();

	// Calculate euklides.
	double dist2d = Math.sqrt(Math.pow((double)dx, 2) + Math.pow((double)dy, 2));
	// This is a 3-D Euclidean distance, truncated to int. For example, dx 3, dy 4, dz 12 gives 13.
	return (int)Math.sqrt(Math.pow(dist2d, 2) + Math.pow((double)dz, 2));
    }

    /** Is this object occupying the dot (x, y)? 
     * Checks whether the dot lies inside the rotated rectangle
     * of the object.
     */
    public boolean occupies(int x, int y) {
	Polygon p = null;
	// This implementation is for rectangles only. Not ellipses.
	{
	    // The same corner math as recalcBounds, so hit testing matches the drawn bounds. This is
	    // built fresh on every call.
	    int _xs[] = new int[4];
	    int _ys[] = new int[4];
	    int r = getRotation();
	    double rad = Math.PI / 180.0 * r;
	    int w = getWidth();
	    int h = getHeight();
	    double cos = Math.cos(rad);
	    double sin = Math.sin(rad);
			
	    _xs[0] = getXPos();
	    _ys[0] = getYPos();
	    _xs[1] = _xs[0] + (int)(w * cos);
	    _ys[1] = _ys[0] - (int)(w * sin);
	    _xs[2] = _xs[1] + (int)(h * sin);
	    _ys[2] = _ys[1] + (int)(h * cos);
	    _xs[3] = _xs[0] + (int)(h * sin);
	    _ys[3] = _ys[0] + (int)(h * cos);
			
	    p = new Polygon(_xs, _ys, 4);
	}
		
	return p.contains(x, y);
    }
}
