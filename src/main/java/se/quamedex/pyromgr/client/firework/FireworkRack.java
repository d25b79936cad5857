/*
 * Models a rack whose RackType gives the number of mortar slots and each slot's size and offset,
 * with each slot holding at most one ignition. One private helper rotates slot offsets, so hit
 * testing in getMortarAtPoint and drawing in paint agree on where each mortar sits.
 * getMortarForIgnition only finds a slot index; storing the ignition there is a separate
 * setIgnition call. setType rebuilds the slots and detaches ignitions that no longer fit.
 */
package se.quamedex.pyromgr.client.firework;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Stroke;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;
import java.util.ArrayList;

import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.prefs.Preferences;

public class FireworkRack extends FireworkEquipment
{
	/**
	 * Shared by every rack and used here only by getIDStr; the static block pads to at least three
	 * digits, so ID 7 formats as "007".
	 */
	private static final NumberFormat sFormatter = NumberFormat.getIntegerInstance(
			Preferences.getUserLocale());

	private static final BasicStroke SINGLESTROKE = new BasicStroke(1.0f);
	private static final BasicStroke DOUBLESTROKE = new BasicStroke(2.0f);
	private static final BasicStroke TRIPLESTROKE = new BasicStroke(3.0f);

	private static final Color CLRMORTAREDGE = Color.black;
	private static final Color CLRMORTARFILL = Color.lightGray;
	private static final Color CLRERROR = new Color(255,CLRMORTARFILL.getGreen(),CLRMORTARFILL.getBlue());
	private static final Color CLRPOD = Color.darkGray;

	static
	{
		sFormatter.setMaximumFractionDigits(0);
		sFormatter.setMinimumIntegerDigits(3);
	}

	RackType mRackType;

	FireworkPosition mPosition;

	private int mID = 0;
	/**
	 * ID that mIDString was last formatted for; it starts at -1, which setID never accepts, so the
	 * first getIDStr call always formats.
	 */
	private int mIDStr = -1;
	private String mIDString = "";

	private String mNotes = "";

	/**
	 * One Mortar per slot, in the type's mortar index order; a null ignition marks an empty slot.
	 */
	protected ArrayList mMortars;

	private boolean mLocked;
	
	protected FireworkRack(FireworkPosition position, RackType type)
	{
		super();
		mPosition = position;
		mRackType = type;
		int numMortars = type.getNumMortars();
		mMortars = new ArrayList(numMortars);
		for(int i=0; i<numMortars; i++)
			mMortars.add(new Mortar());
		mLocked = false;
	}
	
	public static FireworkRack create(FireworkPosition position, RackType type)
	{
		return new FireworkRack(position,type);
	}

	public void clear()
	{
	}

	public int getHeight()
	{
		return getType().getSizeY();
	}

	public int getWidth()
	{
		return getType().getSizeX();
	}

	public int getID()
	{
		return mID;
	}

	public String getIDStr()
	{
		// Reformats only when the ID changed since the last call: after setID(12) the next call
		// returns "012" and later calls reuse that string.
		if(mIDStr != mID)
		{
            mIDStr = mID;

            mIDString = sFormatter.format(mID);
		}

		return mIDString;
	}

	public void setID(int id)
	{
		if(id < 0)
		{
			throw new IllegalArgumentException();
		}

		mID = id;
	}

	public FireworkIgnition getIgnitionAt(int index)
	{
		return ( (Mortar) mMortars.get(index)).getIgnition();
	}

	public boolean isLocked()
	{
		return mLocked;
	}

	public void setLocked(boolean locked)
	{
		mLocked = locked;
	}

	public int getMortarAtPoint(int x, int y)
	{
		int numMortars = getType().getNumMortars();
		// Makes the point rack-relative; offsets and sizes are used unzoomed, so x and y must be
		// in the same unscaled units as getXPos and getYPos.
		int sx = x - getXPos();
		int sy = y - getYPos();

		// degrees to radians
		double rotation = 0.017453292519943295 * getRotation();
		double cosAngle = Math.cos(rotation);
		double sinAngle = Math.sin(rotation);

		Point point = new Point();
		double radius;
		for(int i=0;i<numMortars;++i)
		{
			// A hit needs the distance to the rotated slot centre to be strictly below half the
			// slot size: a size-20 slot at offset (10,0) with no rotation is hit at (15,3) but not
			// at (20,0). The first hit in index order wins, and -1 means none.
			point = getMortarOffset(i, cosAngle, sinAngle, point);
			radius = 0.5d * (double) getType().getSizeForMortar(i);

			double distance = Math.sqrt(
					Math.pow(point.getX() - sx,2)
					+
					Math.pow(point.getY() - sy,2));

			if(distance < radius)
			{
				return i;
			}
		}

		return -1;
	}

	public int getMortarForIgnition(FireworkIgnition ignition)
	{
		RackType type = getType();
		Mortar mortar;
		// Returns the first slot that is either empty and fits the effect size, or already holds
		// this same ignition object, so an earlier fitting empty slot beats a later slot holding
		// it. An effect-less ignition fits any empty slot. The ignition must be non-null once an
		// empty slot is reached.
		for(int i=0; i<type.getNumMortars(); ++i)
		{
			mortar = (Mortar) mMortars.get(i);

			if(mortar.getIgnition() == null)
			{
				if(ignition.getEffect() == null)
					return i;
				if(type.supportsSize(ignition.getEffect().getSize(), i))
					return i;
			}
			else
			if(mortar.getIgnition() == ignition)
				return i;
		}

		return -1;
	}

	public Point getMortarOffset(int index, double angle)
	{
		// The angle goes straight to Math.cos and Math.sin, so it is in radians, unlike the degree
		// value from getRotation that paint converts first.
		return getMortarOffset(index, angle, new Point());
	}

	public Point getMortarOffset(int index, double angle, Point point)
	{
		return getMortarOffset(index,Math.cos(angle),Math.sin(angle),point);
	}

	private Point getMortarOffset(int index, double cosAngle, double sinAngle,
			Point point)
	{
		// At 90 degrees (cos 0, sin 1), offset (10,0) becomes (0,-10), so it moves up on screen;
		// results are truncated to int, and the passed Point is overwritten and returned.
		point.setLocation(
				(int)((mRackType.getMortarOffsetX(index) * cosAngle)
				 +(mRackType.getMortarOffsetY(index) * sinAngle)),
				(int)((-1*mRackType.getMortarOffsetX(index) * sinAngle)
				 +(mRackType.getMortarOffsetY(index) * cosAngle))
				 );
		return point;
	}

	public String getNotes()
	{
		return mNotes;
	}

	public void setNotes(String notes)
	{
		mNotes = notes != null ? notes : "";
	}

	public int getNumIgnitions()
	{
		int numIgnitions = 0;

		Mortar mortar;
		for(int i=0; i<mMortars.size(); ++i)
		{
			mortar = (Mortar) mMortars.get(i);
			if(mortar != null && mortar.getIgnition() != null)
				++numIgnitions;
		}

		return numIgnitions;
	}

	public FireworkPosition getPosition()
	{
		return mPosition;
	}

	public RackType getType()
	{
		return mRackType;
	}

	/**
	 * Rebuilds the slots for the new type. Each ignition keeps its index if that index still
	 * exists and supports its effect size; otherwise it is detached from the rack. As in
	 * getMortarForIgnition, an ignition without an effect fits any slot. Always returns true.
	 */
	public boolean setType(RackType type)
	{
		RackType oldType = getType();
		ArrayList oldMortars = mMortars;

		// The new list is built before mRackType changes, so oldType still describes oldMortars in
		// the loop. Shrinking from 6 to 4 slots detaches the ignitions in slots 4 and 5.
		mMortars = new ArrayList(type.getNumMortars());
		for(int i=0; i < type.getNumMortars(); ++i)
			mMortars.add(new Mortar());

		FireworkIgnition ig;
		for(int i=0; i < oldType.getNumMortars(); ++i)
		{
			ig = ( (Mortar) oldMortars.get(i)).getIgnition();

			if(ig != null)
			{
				if(i < type.getNumMortars() &&
						(ig.getEffect() == null || type.supportsSize(ig.getEffect().getSize(), i)))
				{
					((Mortar) mMortars.get(i)).setIgnition( ig );
				}
				else
					ig.setRack(null);
			}
		}

		mRackType = type;
		return true;
	}

	public Rectangle2D paint(int x, int y, double zoom, Graphics g,
			Rectangle2D r)
	{
	     // degrees to radians
	     double rotation = 0.017453292519943295 * getRotation();

	     int width = (int)(getWidth() * zoom);
	     int height = (int)(getHeight() * zoom);

	     double cosAngle = Math.cos(rotation);
	     double sinAngle = Math.sin(rotation);

	     // With rotation 0, width 100, height 50 and zoom 1, the corners are (x,y), (x+100,y),
	     // (x+100,y+50) and (x,y+50), and r becomes (x,y,100,50).
	     int alphaX = (int)(width*cosAngle);
	     int alphaY = (int)(width*sinAngle);
	     int betaX = (int)(height*sinAngle);
	     int betaY = (int)(height*cosAngle);


	     int x2 = x + alphaX;
	     int y2 = y - alphaY;
	     int x3 = x2 + betaX;
	     int y3 = y2 + betaY;
	     int x4 = x + betaX;
	     int y4 = y + betaY;


	     int minX = x;
	     int maxX = x;
	     int minY = y;
	     int maxY = y;

	     if(x2 < minX)
	       minX = x2;
	     else
	     if(x2 > maxX)
	       maxX = x2;
	     if(y2 < minY)
	       minY = y2;
	     else
	     if(y2 > maxY)
	       maxY = y2;

	     if(x3 < minX)
	       minX = x3;
	     else
	     if(x3 > maxX)
	       maxX = x3;
	     if(y3 < minY)
	       minY = y3;
	     else
	     if(y3 > maxY)
	       maxY = y3;

	     if(x4 < minX)
	       minX = x4;
	     else
	     if(x4 > maxX)
	       maxX = x4;
	     if(y4 < minY)
	       minY = y4;
	     else
	     if(y4 > maxY)
	       maxY = y4;


	     r.setRect(minX,minY, Math.abs(maxX - minX),
					Math.abs(maxY - minY));

		// g must be a Graphics2D; its stroke and colour are restored before returning.
		Graphics2D g2d = (Graphics2D) g;
		Stroke stroke = g2d.getStroke();

		g2d.setStroke(DOUBLESTROKE);

		final Color c = g.getColor();

		final Color innerColor = isSelected() 	? Color.darkGray
												: Color.lightGray;

		g2d.setColor(innerColor);

	     g2d.drawLine(x,y,x2,y2);
	     g2d.drawLine(x2,y2,x3,y3);

	     g2d.drawLine(x3,y3,x4,y4);
	     g2d.drawLine(x4,y4,x,y);

		g2d.setColor(CLRMORTAREDGE);

		FireworkIgnition i;
		int mortarSize;
		int mx, my;
		int numMortars = mMortars.size();

		Point p = new Point();

		// The offset is rotated, then scaled by zoom, and half the scaled size is subtracted to
		// centre the circle. A slot is filled only when it holds an ignition (dark grey with a
		// pod, light grey without) and is always outlined in black.
		for(int j=0; j<numMortars; ++j)
		{
			mortarSize = (int) (mRackType.getSizeForMortar(j) * zoom);

			p = getMortarOffset(j, cosAngle, sinAngle, p);

			i = getIgnitionAt(j);

			// Get the absolute coordinates
			mx = x - mortarSize / 2 + (int) (p.getX() * zoom);
			my = y - mortarSize / 2 + (int) (p.getY() * zoom);

			if(i != null)
			{
				g2d.setColor(i.getPod() == null ? CLRMORTARFILL : CLRPOD);

				g2d.fillOval(mx,my,mortarSize,mortarSize);
				g2d.setColor(CLRMORTAREDGE);
			}

			g2d.drawOval(mx,my,mortarSize,mortarSize);
		}

		g.setColor(c);
		g2d.setStroke(stroke);
		return r;
	}

	public void setIgnition(FireworkIgnition i, int mortar)
	{
		// Indexes past the last slot are ignored; a negative one makes ArrayList.get throw.
		// Passing null empties the slot.
		if(mortar < mMortars.size())
			((Mortar) mMortars.get(mortar)).setIgnition(i);
	}

	public boolean supportsSize(int size)
	{
		return supportsSize(size, -1);
	}

	public boolean supportsSize(int size, int mortar)
	{
		RackType type = getType();
		if(type != null)
		{
			return type.supportsSize(size, mortar);
		}

		return false;
	}

	public String toString()
	{
		return Integer.toString(getID());
	}

	protected class Mortar
	{
		private FireworkIgnition mIgnition;

		protected Mortar()
		{
		}

		protected Mortar(FireworkIgnition i)
		{
			mIgnition = i;
		}

		protected FireworkIgnition getIgnition()
		{
			return mIgnition;
		}

		protected void setIgnition(FireworkIgnition i)
		{
			mIgnition = i;
		}
	}
}
