/*
 * Draws a to-scale plan of one RackType. The area inside the insets is cleared to white, the rack
 * outline is scaled to fit with a margin and centred, and each mortar is drawn as a circle at its
 * scaled offset. setType swaps the shown type and asks for a repaint. With no type set, only the
 * white background is painted.
 */
package se.quamedex.pyromgr.client.equipment.ui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Insets;
import java.awt.Stroke;

import javax.swing.JComponent;

import se.quamedex.pyromgr.client.equipment.RackType;

/**
 * <code>RackTypeView</code> JComponent displaying a view of a RackType.
 *
 *
 */
public class RackTypeView extends JComponent {

    /**
     * Two-pixel-wide stroke shared by every instance for the outline and the mortar circles.
     */
    private static final BasicStroke DOUBLESTROKE = new BasicStroke(2.0f);

    private RackType mRackType;

    /**
     * Get the value of RackType.
     * @return value of RackType.
     */
    public RackType getType() {
        return mRackType;
    }

    /**
     * Set the value of RackType.
     * @param rackType  Value to assign to this.
     */
    public void setType(RackType rackType) {
        mRackType = rackType;
        repaint();
    }

    public void paintComponent(Graphics g) {

        super.paintComponent(g);

        final Insets ins = getInsets();

        final Color oldColor = g.getColor();

        g.setColor(Color.white);
        final int width = getWidth() - ins.left - ins.right;
        final int height = getHeight() - ins.top - ins.bottom;
        g.fillRect(ins.left, ins.top, width, height);

        g.setColor(oldColor);

        final RackType mRackType = getType();
        if (mRackType == null) {
            return;
        }

        final int rackWidth = mRackType.getSizeX();
        final int rackHeight = mRackType.getSizeY();
        // Margin added on each side of the rack, in the rack's own size units, before scaling.
        final int border = 100;

        // The smaller of the two ratios makes the rack plus its margins fit in both directions.
        // For example, a 400x300 area and a 600x400 rack give min(400/800, 300/600) = 0.5, so the
        // rack is drawn at 300x200 with its corner 50 pixels in from the left and top insets.
        final double scale = Math.min((double) width / (rackWidth + border + border),
                (double) height / (rackHeight + border + border));

        final int rackDisplayWidth = (int) (rackWidth * scale);
        final int rackDisplayHeight = (int) (rackHeight * scale);

        final int rackOffsetX = ins.left + (width - rackDisplayWidth) / 2;
        final int rackOffsetY = ins.top + (height - rackDisplayHeight) / 2;

        final Graphics2D g2 = (Graphics2D) g;
        final Stroke oldStroke = g2.getStroke();
        g2.setStroke(DOUBLESTROKE);
        g2.setColor(Color.lightGray);

        g2.drawRect(rackOffsetX, rackOffsetY, rackDisplayWidth, rackDisplayHeight);

        g2.setColor(Color.black);

        for (int a = 0, size = mRackType.getNumMortars(); a < size; a++) {
            // Mortar offsets are measured from the rack's top-left corner and mark the circle's
            // centre. Half the scaled diameter is subtracted to get the corner that drawOval
            // expects.
            final int mortarSize = (int) (mRackType.getSizeForMortar(a) * scale);
            final int sx = rackOffsetX - mortarSize / 2 + (int) (mRackType.getMortarOffsetX(a) * scale);
            final int sy = rackOffsetY - mortarSize / 2 + (int) (mRackType.getMortarOffsetY(a) * scale);
            g2.drawOval(sx, sy, mortarSize, mortarSize);
        }

        // Colour and stroke are put back so later painting with the same Graphics is not affected.
        g.setColor(oldColor);
        g2.setStroke(oldStroke);
    }
}
