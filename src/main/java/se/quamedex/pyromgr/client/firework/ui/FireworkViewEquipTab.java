/*
 * Equipment tab of a firework view: a split pane holds a tree on the left and, on the right, one
 * editor at a time (firing panel choice, pods or racks) swapped into a BorderLayout center. The
 * tab listens to the firework and to each of its positions. Add and remove events refresh the
 * tree, and they refresh the pods or racks editor when it shows the affected position or no
 * position. The firing panel checkbox and combo write the chosen type to the firework, and
 * fireworkUpdated copies the firework's type back into them.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.firework.FireworkFiringField;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkListener;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkPositionListener;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class FireworkViewEquipTab extends JPanel
implements ActionListener, FireworkListener, FireworkPositionListener {
	protected FireworkViewInterface mParent;
	protected JSplitPane mEquipmentSplitter;
	protected FireworkViewEquipmentTree mEquipmentTree;
	protected JPanel mEquipmentPanel;

	protected JPanel mPanelPanel;
	protected JCheckBox mFiringPanelChkBox;
	protected JComboBox mFiringPanelCombo;

	protected FireworkViewEquipPodsPanel mPodsPanel;
	protected FireworkViewEquipRacksPanel mRacksPanel;

	public FireworkViewEquipTab(FireworkViewInterface parent) {
		mParent = parent;
		// The firework listener is registered before init runs, so events may arrive while fields
		// are still null; fireworkUpdated and the position handlers check for that.
		mParent.getFirework().addFireworkListener(this);
		init();
		// Positions that exist already are listened to here; positionAdded covers later ones.
		for (int i = 0; i < mParent.getFirework().getNumPositions(); i++)
			mParent.getFirework().getPosAt(i).addPositionListener(this);
	}

	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == mFiringPanelCombo) {
			FiringPanelType selItem
			= (FiringPanelType) mFiringPanelCombo.getSelectedItem();
			// Skips the write when the combo already holds the firework's type, for example when
			// fireworkUpdated or createFiringPanelPanel set the selection themselves. Without this
			// check, a programmatic selection would store the same value again.
			if (selItem != mParent.getFirework().getFiringPanelType())
				mParent.getFirework().setFiringPanelType(selItem);
		}
	}

	public void addedPod(FireworkPosition position, FireworkPod pod) {
		mEquipmentTree.refresh();
		// An editor with no current position is refreshed too, since it may need to show the new
		// pod.
		if (mPodsPanel.getCurrentPosition() == position
				|| mPodsPanel.getCurrentPosition() == null)
			mPodsPanel.refresh();
	}

	public void addedRack(FireworkPosition position, FireworkRack rack) {
		mEquipmentTree.refresh();
		if (mRacksPanel.getCurrentPosition() == position
				|| mRacksPanel.getCurrentPosition() == null)
			mRacksPanel.refresh();
	}

	public void changedPositionName(FireworkPosition pos) {
		mEquipmentTree.refresh();
	}

	public void changedPositionNote(FireworkPosition pos) {
	}

	public void fieldAdded(FireworkFiringField fld) {
	}

	public void fieldRemoved(FireworkFiringField fld) {
	}

	public void removedPod(FireworkPosition pos, FireworkPod pod) {
		mEquipmentTree.refresh();
		if (mPodsPanel.getCurrentPosition() == pos
				|| mPodsPanel.getCurrentPosition() == null) {
			mPodsPanel.refresh();
			// If the removed pod was the one shown, the editor is reopened on the same position
			// and type with no pod, so it drops the stale selection.
			if (mPodsPanel.getCurrentPod() == pod)
				mPodsPanel.showPods(
						mPodsPanel.getCurrentPosition(),
						mPodsPanel.getCurrentType(),
						null
				);
		}
	}

	public void removedRack(FireworkPosition pos, FireworkRack rack) {
		mEquipmentTree.refresh();
		if (mRacksPanel.getCurrentPosition() == pos
				|| mRacksPanel.getCurrentPosition() == null) {
			mRacksPanel.refresh();
			// Same as for pods: a removed rack that was selected is cleared by reshowing the
			// current position and category with a null rack.
			if (mRacksPanel.getCurrentRack() == rack)
				mRacksPanel.showRacks(
						mRacksPanel.getCurrentPosition(),
						mRacksPanel.getCurrentCategory(),
						null
				);
		}
	}

	public void fireworkUpdated() {
		FiringPanelType type = mParent.getFirework().getFiringPanelType();
		// Setting the combo's selection fires actionPerformed, which finds the type unchanged and
		// writes nothing. A null type only unticks the checkbox and leaves the combo's selection
		// as it was.
		if (mFiringPanelChkBox != null) {
			if (type != null) {
				mFiringPanelCombo.setSelectedItem(type);
				mFiringPanelChkBox.setSelected(true);
			} else
				mFiringPanelChkBox.setSelected(false);
		}
		if (mEquipmentTree != null)
			mEquipmentTree.refresh();
	}

	public void ignitionAdded(int method, FireworkIgnition ign) {
	}

	public void ignitionDeleted(int method, FireworkIgnition ign) {
	}

	public void positionAdded(FireworkPosition position) {
		// New positions get this tab as listener here so that pod and rack events from them reach
		// addedPod, removedPod and the matching rack handlers.
		if (position != null)
			position.addPositionListener(this);
		if (mEquipmentTree != null)
			mEquipmentTree.refresh();
	}

	public void positionRemoved(FireworkPosition position) {
		// Unregisters so a removed position no longer calls back into this tab.
		if (position != null)
			position.removePositionListener(this);
		if (mEquipmentTree != null)
			mEquipmentTree.refresh();
	}

	public void showPanelPanel() {
		// Adding at CENTER replaces the component BorderLayout lays out there, but the earlier one
		// stays a child of the container, so the other two editors must be hidden explicitly.
		mEquipmentPanel.add(mPanelPanel, BorderLayout.CENTER);
		mPanelPanel.setVisible(true);
		mPodsPanel.setVisible(false);
		mRacksPanel.setVisible(false);
	}

	public void showPodsPanel(FireworkPosition pos, PodType type,
			FireworkPod pod) {
		mEquipmentPanel.add(mPodsPanel, BorderLayout.CENTER);
		mPodsPanel.setVisible(true);
		mRacksPanel.setVisible(false);
		mPanelPanel.setVisible(false);
		// Showing is done after the swap so the pods editor loads the given position, type and
		// pod; a null pod shows no pod selected.
		mPodsPanel.showPods(pos, type, pod);
	}

	public void showRacksPanel(FireworkPosition pos, int category,
			FireworkRack rack) {
		mEquipmentPanel.add(mRacksPanel, BorderLayout.CENTER);
		mRacksPanel.setVisible(true);
		mPodsPanel.setVisible(false);
		mPanelPanel.setVisible(false);
		mRacksPanel.showRacks(pos, category, rack);
	}

	private void init() {
		setLayout(new BorderLayout());
		JPanel mainPanel = new JPanel(new BorderLayout());
		mEquipmentSplitter = new JSplitPane();
		mEquipmentPanel = new JPanel(new BorderLayout());
		mPanelPanel = createFiringPanelPanel();
		mPodsPanel = new FireworkViewEquipPodsPanel(mParent.getFirework());
		mRacksPanel = new FireworkViewEquipRacksPanel(mParent.getFirework());
		// The racks editor is the initial right-hand view until the tree selects something else.
		mEquipmentPanel.add(mRacksPanel, BorderLayout.CENTER);

		mEquipmentTree = new FireworkViewEquipmentTree(
				mParent.getFirework(), this);
		CustomScrollPane trScrPane
			= new CustomScrollPane(mEquipmentTree);
		trScrPane.setBorder(BorderFactory.createLoweredBevelBorder());

			//create folder tree panel
		SpringLayout layout = new SpringLayout();
		JPanel folderPanel = new JPanel(layout);
		folderPanel.add(trScrPane);
		SpringLayout.Constraints cons
			= layout.getConstraints(trScrPane);
		cons.setConstraint(SpringLayout.EAST,
			Spring.constant(150, 250, 20000));
		cons.setConstraint(SpringLayout.SOUTH,
			Spring.constant(200, 300, 20000));
		cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
		// Ties the scroll pane's right and bottom edges to the folder panel's edges, inset by the
		// helper's border springs, so the tree grows and shrinks with the split pane.
		layout.putConstraint(SpringLayout.EAST, trScrPane,
			SpringLayoutHelper.HORZBORDERSPRINGNEG,
			SpringLayout.EAST, folderPanel);
		layout.putConstraint(SpringLayout.SOUTH, trScrPane,
			SpringLayoutHelper.VERTBORDERSPRINGNEG,
			SpringLayout.SOUTH, folderPanel);
		// These springs set the folder panel's own size: at least 200 pixels wide and 200 tall,
		// preferring 250 by 300.
		cons = layout.getConstraints(folderPanel);
		cons.setConstraint(SpringLayout.EAST,
			Spring.constant(200, 250, 20000));
		cons.setConstraint(SpringLayout.SOUTH,
			Spring.constant(200, 300, 20000));

		mEquipmentSplitter.setLeftComponent(folderPanel);
		mEquipmentSplitter.setRightComponent(mEquipmentPanel);

		mainPanel.add(mEquipmentSplitter, BorderLayout.CENTER);

		add(mainPanel, BorderLayout.CENTER);
		// Places the divider 220 pixels from the left edge.
		mEquipmentSplitter.setDividerLocation(220);
	}

	private JPanel createFiringPanelPanel() {
		SpringLayout sprLayout = new SpringLayout();
		JPanel panelPanel = new JPanel(sprLayout);

		ResourceBundle bundle = ResourceBundle.getBundle("FireworkStrings",
				Preferences.getUserLocale());
		// Read before any combo events fire, so the checkbox reflects whether the firework had a
		// firing panel type at creation.
		boolean fpSelected = mParent.getFirework().getFiringPanelType()
				!= null;
		mFiringPanelChkBox = new JCheckBox(new FiringPanelAction(
				bundle.getString("equipTabPanelChkBox")));
		panelPanel.add(mFiringPanelChkBox);
		mFiringPanelCombo = new JComboBox();
		// Stays -1 when the firework's type is null or is not one of the handler's types (compared
		// by identity), leaving the combo's default selection.
		int selIndex = -1;
		int numTypes = mParent.getConnection().getEquipmentHandler()
				.getFiringPanelTypeCount();
		for (int i = 0; i < numTypes; i++) {
			FiringPanelType fpType = mParent.getConnection().getEquipmentHandler()
					.getFiringPanelTypeAt(i);
			mFiringPanelCombo.addItem(fpType);
			if (fpType == mParent.getFirework().getFiringPanelType())
				selIndex = i;
		}
		panelPanel.add(mFiringPanelCombo);
		// The listener is attached before the selection is set, so setSelectedIndex calls
		// actionPerformed. For example, if the firework's type is the third entry, selIndex is 2,
		// the event fires, and the equality check stops a redundant write.
		mFiringPanelCombo.addActionListener(this);
		if (selIndex >= 0)
			mFiringPanelCombo.setSelectedIndex(selIndex);
		// JCheckBox.setSelected fires no ActionEvent, so FiringPanelAction does not run here and
		// the firework is left unchanged.
		mFiringPanelChkBox.setSelected(fpSelected);

		SpringLayout.Constraints cons;
		cons = sprLayout.getConstraints(mFiringPanelChkBox);
		cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		cons.setY(SpringLayoutHelper.VERTBORDERSPRING);

		Component[] comps = new Component[] {mFiringPanelChkBox,
				mFiringPanelCombo};
		SpringLayoutHelper.layoutHorizontally(sprLayout, comps, 2, true);

		return panelPanel;
	}

	/**
	 * Action bound to the checkbox. Unticking disables the combo and clears the firework's firing
	 * panel type. Ticking enables the combo and stores its current item, which is null if the
	 * handler offered no types.
	 */
	protected class FiringPanelAction extends BaseAction {
		protected FiringPanelAction(String text) {
			super(text);
		}

		public void actionPerformed(ActionEvent e) {
			if (!mFiringPanelChkBox.isSelected()) {
				mFiringPanelCombo.setEnabled(false);
				mParent.getFirework().setFiringPanelType(null);
			} else {
				mFiringPanelCombo.setEnabled(true);
				mParent.getFirework().setFiringPanelType(
						(FiringPanelType) mFiringPanelCombo.getSelectedItem());
			}
		}
	}
}
