package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;

import javax.swing.JComponent;

import se.quamedex.pyromgr.client.firework.FireworkEquipment;

/**
 * A component used to graphically display the firing field used for a {@link se.quamedex.pyromgr.client.firework.Firework}.
 */
public class FireworkFiringFieldItem extends JComponent
{
    /**
     * The represented equipment in the item.
     */
    private FireworkEquipment   mEquipment;

    /**
     * Create a new firework firing field item displaying a specific equipment.
     * @param   equipment   The equipment to display in the table item. Can not be null!
     */
    public FireworkFiringFieldItem(FireworkEquipment equipment)
    {
	// The equipment is dereferenced by every size and position getter, so a null value would fail
	// on first layout rather than here.
	mEquipment = equipment;
    }

    /**
     * Get the bounds of the component.
     * @return The bounds of the component.
     *
     * @see java.awt.Component#getBounds()
     */
    public Rectangle getBounds()
    {
	return getBounds(new Rectangle());
    }

    /**
     * Get the bounds of the component.
     * @param   rect Reference to a rectangle where the value should be put.
     * @return  The rect parameter.
     *
     * @see java.awt.Component#getBounds(java.awt.Rectangle)
     */
    public Rectangle getBounds(Rectangle rect)
    {
	// Both the position and the size are written, taken from the equipment position and size.
	rect.setBounds(getX(), getY(), getWidth(), getHeight());
	return rect;
    }

    /**
     * Get the height of this item.
     * @return  The height of the component.
     *
     * @see java.awt.Component#getHeight()
     */
    public int getHeight()
    {
	// Geometry comes straight from the equipment model, so moving or resizing the equipment moves
	// the component without any call to setBounds.
	return mEquipment.getHeight();
    }

    /**
     * Get the location of the component.
     * @return  The location of the component.
     *
     * @see java.awt.Component#getLocation()
     */
    public Point getLocation()
    {
	return getLocation(new Point());
    }

    /**
     * Get the location of the component.
     * @param   point The point object where the component location should be set.
     * @return  The point parameter containing the component location.
     *
     * @see java.awt.Component#getLocation(java.awt.Point)
     */
    public Point getLocation(Point point)
    {
	// The position is read from the equipment, not from the component's own stored location, so
	// setLocation on this component has no visible effect on what these getters return.
	point.setLocation(mEquipment.getXPos(), mEquipment.getYPos());
	return point;
    }

    /**
     * Get the preferred size for the item.
     * @return  The preferred size for the item.
     *
     * @see javax.swing.JComponent#getPreferredSize()
     */
    public Dimension getPreferredSize()
    {
	// The preferred size is always the equipment size, so layout managers cannot choose a
	// different size for it.
	return new Dimension(getWidth(), getHeight());
    }

    /**
     * Get the size of the table item.
     * @return  The size of the table item.
     *
     * @see java.awt.Component#getSize()
     */
    public Dimension getSize()
    {
	// The current size is the same as the preferred size, not whatever size was last assigned.
	return  getPreferredSize();
    }

    /**
     * Get the size of the table item.
     * @param   dim A dimension object where the item size info. should be set.
     * @return  The dim parameter.
     *
     * @see java.awt.Component#getSize(java.awt.Dimension)
     */
    public Dimension getSize(Dimension dim)
    {
	dim.setSize(getPreferredSize());
	return  dim;
    }

    /**
     * Get the defined width of the table item.
     * @return  The width of the item.
     *
     * @see java.awt.Component#getWidth()
     */
    public int getWidth()
    {
	return mEquipment.getWidth();
    }

    /**
     * Get the X position of the item.
     * @return  The X position of the item.
     *
     * @see java.awt.Component#getX()
     */
    public int getX()
    {
	return mEquipment.getXPos();
    }

    /**
     * Get the Y position of the item.
     * @return  The Y position of the item.
     *
     * @see java.awt.Component#getY()
     */
    public int getY()
    {
	return mEquipment.getYPos();
    }

    /**
     * Is the item visible?
     * @return  <CODE>true</CODE> if the item is visible.
     *
     * @see java.awt.Component#isVisible()
     */
    public boolean isVisible()
    {
	return super.isVisible();
    }

    /**
     * Paint the item.<br>
     * Nothing is painted here beyond the default component painting.
     * @param   g   The graphics engine that should be used for displaying stuff.
     *
     * @see javax.swing.JComponent#paintComponent(java.awt.Graphics)
     */
    public void paintComponent(Graphics g)
    {
	super.paintComponent(g);
    }
}
