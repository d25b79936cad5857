/*
 * Shows one checkbox per firework position, labelled with the position's abbreviation, and lets
 * the user switch each position's visibility. Clicking a box sets the matching position's
 * visibility and asks the firework interface to update its visible ignitions. Position listener
 * callbacks push visibility changes made elsewhere back into the boxes. layoutBoxes rebuilds all
 * boxes on resize, when the panel is shown and when a position name changes, and fills two maps
 * that link each box to its position and back.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.util.HashMap;
import java.util.ResourceBundle;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkPositionListener;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.ui.SpringLayoutHelper;

public class FireworkPositionPanel extends JPanel implements
		ActionListener, ComponentListener, FireworkPositionListener {
	
	private JLabel mLabel = null;
	/**
	 * Maps each checkbox to its position for actionPerformed, while mCheckMap holds the reverse
	 * for positionIsVisible; layoutBoxes clears and refills both together.
	 */
	private HashMap mPosMap = null;
	private HashMap mCheckMap = null;
	private FireworkInterface mFirework;
	
	/**
	 * Only the label is added here; the checkboxes appear once layoutBoxes runs.
	 */
	protected FireworkPositionPanel(FireworkInterface firework) {
		super(new SpringLayout());
		mFirework = firework;
		final ResourceBundle bundle = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());

		mLabel = new JLabel(bundle.getString("fwkShowPositions") + ":");
		add(mLabel);

		addComponentListener(this);
		
		mPosMap = new HashMap(36);
		mCheckMap = new HashMap(36);
	}

	public void actionPerformed(ActionEvent ae) {
		if(ae.getSource() instanceof JCheckBox) {
			JCheckBox source = (JCheckBox)ae.getSource();
			FireworkPosition pos = (FireworkPosition)mPosMap.get(source);
			boolean isChecked = source.isSelected();
			// With no firework there is nothing to update, so the click only changes the box
			// itself.
			if(mFirework != null) {
				pos.setVisible(isChecked);
				
				mFirework.updateVisibleIgnitions();
			}
		}
	}

	public void componentResized(ComponentEvent ce) {
		layoutBoxes();
	}
	public void componentHidden(ComponentEvent ce) {}
	public void componentMoved(ComponentEvent ce) {}
	public void componentShown(ComponentEvent ce) {}

	/**
	 * Rebuilds the checkboxes from mFirework.getPositions(true) and places them with SpringLayout:
	 * the label first, then all boxes at equal width in one row, wrapping onto further rows when
	 * that row would reach the panel's right edge. The panel's SOUTH edge is then set to the
	 * bottom of the last row.
	 */
	public synchronized void layoutBoxes() {
		if(mFirework == null)
			return;
		FireworkPosition[] positions = mFirework.getPositions(true);
		removeAll();

		mPosMap.clear();
		mCheckMap.clear();
		
		add(mLabel);
		// With no positions only the label is left, and this path returns before revalidate and
		// repaint.
		if(positions == null || positions.length == 0)
			return;
		Component[] boxes = new Component[1+positions.length];	// [0] for mLabel
		
		SpringLayout layout = (SpringLayout)getLayout();

		for(int idx = 0; idx < positions.length; idx++) {
			positions[idx].addPositionListener(this);

			JCheckBox box = new JCheckBox(positions[idx].getAbbrevation(), positions[idx].isVisible());
			box.addActionListener(this);
			boxes[1+idx] = box;
			mPosMap.put(box, positions[idx]);
			mCheckMap.put(positions[idx], box);
			add(box);
		}
		
		// Place the position checkboxes with equal sizes so they line up nicely.
		boxes[0] = boxes[positions.length];
		// Slot 0 briefly holds the last checkbox, so the first positions.length entries are
		// exactly the checkboxes and the label takes no part in the width matching. A single box
		// has nothing to match.
		if(positions.length > 1)
			SpringLayoutHelper.makeSameWidth(layout, boxes, positions.length);
		
		// Put the label back in slot 0 so the horizontal layout places it before all the boxes.
		boxes[0] = mLabel;
		Rectangle r = SpringLayoutHelper.layoutHorizontally(layout, boxes, 1+positions.length, true);
		int nextY = (int)r.getMaxY(); 
		
		// A zero width means the panel has no size yet, so wrapping waits for the resize that
		// calls layoutBoxes again.
		if(getWidth() > 0 && r.getMaxX() >= getWidth()) {
			// We run out of horizontal space, split the boxes over more than one line!
			SpringLayout.Constraints length1 = layout.getConstraints(boxes[1]);
			// A row holds as many boxes of the first box's width plus 6 pixels of spacing as fit
			// beside the label with a 12 pixel margin, and at least one. Example: width 400, label
			// 80 and box 50 give (400-80-12)/56 = 5, so 12 positions form the rows 1-5, 6-10 and
			// 11-12.
			int boxesPerRow = Math.max(1, (getWidth() - mLabel.getWidth() - 12) / (6 + length1.getWidth().getValue()));
			Component[] tmpBoxes = new Component[boxesPerRow];
			// Row one, boxes 1 to boxesPerRow, keeps its place from the single-row layout, and
			// each later row starts at the next unplaced index.
			for(int idx = 1+boxesPerRow; idx <= positions.length; idx += boxesPerRow) {
				int boxIdx = 0;
				for(; boxIdx < boxesPerRow && idx+boxIdx <= positions.length; boxIdx++)
					tmpBoxes[boxIdx] = boxes[idx+boxIdx];
				SpringLayout.Constraints c1 = layout.getConstraints(tmpBoxes[0]);

				// Each wrapped row starts just right of the label, 6 pixels below the bottom of
				// the previous row.
				layout.putConstraint(SpringLayout.WEST, tmpBoxes[0], SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, mLabel);
				c1.setY(Spring.constant(nextY + 6));
				// A one-box row has nothing to lay out horizontally, so nextY advances by that
				// box's own height instead.
				if(boxIdx > 1) {
					r = SpringLayoutHelper.layoutHorizontally(layout, tmpBoxes, boxIdx, true);
					nextY = (int)r.getMaxY();
				} else {
					nextY += 6 + c1.getHeight().getValue();
				}
			}
		}
		SpringLayout.Constraints c2 = layout.getConstraints(this);
		c2.setConstraint(SpringLayout.SOUTH, Spring.constant(nextY));

		revalidate();
		repaint();
	}
	
	/**
	 * Every box is rebuilt, because a box's text is set only when layoutBoxes creates it.
	 */
	public void changedPositionName(FireworkPosition position) {
		// The abbrevation must be recomputed.
		layoutBoxes();
	}

	public void changedPositionNote(FireworkPosition position) {
	}

	public void addedPod(FireworkPosition position, FireworkPod pod) {
	}

	public void addedRack(FireworkPosition position, FireworkRack rack) {
	}

	public void removedPod(FireworkPosition position, FireworkPod pod) {
	}

	public void removedRack(FireworkPosition position, FireworkRack rack) {
	}
	
	/**
	 * Only a differing state is written, and setSelected fires no ActionEvent, so this does not
	 * loop back through actionPerformed.
	 */
	public void positionIsVisible(FireworkPosition position, boolean visible) {
		JCheckBox box = (JCheckBox)mCheckMap.get(position);

		if(box != null && box.isSelected() != visible) {
			box.setSelected(visible);
			if(isVisible())
				repaint();
		}
	}
	
	/**
	 * Showing the panel rebuilds the boxes from the current positions.
	 */
	@Override
	public void setVisible(boolean visible) {
		super.setVisible(visible);
		if(visible) {
			layoutBoxes();
		}
	}

}
