/*
 * Lists the racks of one firework position and category in the upper half of a vertical split,
 * with one rack's details in the lower half: a summary label, its configuration table and a delete
 * button. Selections arrive through rackTableSelection, and showRacks pushes a rack directly. Both
 * paths end in showRack, which keeps the configuration table, the label and the button in step.
 * Deleting confirms with the user, removes the rack from its position, clears the rack from each
 * ignition in its mortars, marks the firework dirty and refreshes the racks table.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class FireworkViewEquipRacksPanel extends JPanel implements FireworkRacksTableListener {
	/**
	 * These three texts are filled by the static block from the FireworkStrings bundle.
	 */
	protected static final String DELRACKCONFIRMATION;
	protected static final String DELRACKCONFIRMTITLE;
	protected static final String DELRACKTITLE;

	protected FireworkInterface mFirework;
	protected FireworkRacksTable mRacksTable;
	protected JPanel mRackInfoPanel;
	protected JLabel mRackInfoLabel;
	protected FireworkRackConfigTable mRackConfigTable;
	protected JButton mBtnDeleteRack;
	protected FireworkPosition mPosition;
	protected JSplitPane mSplitPane;

	public FireworkViewEquipRacksPanel(FireworkInterface fi) {
		super(new BorderLayout());
		mFirework = fi;
		init();
	}

	/**
	 * The current rack is read from the configuration table, which showRack feeds, not from the
	 * racks table.
	 */
	public FireworkRack getCurrentRack() {
		return mRackConfigTable.getCurrentRack();
	}

	public FireworkPosition getCurrentPosition() {
		return mRacksTable.getCurrentPosition();
	}

	public int getCurrentCategory() {
		return mRacksTable.getCurrentCategory();
	}

	public void refresh() {
		mRacksTable.refresh();
	}

	public void rackTableSelection(FireworkRack rack) {
		showRack(rack);
	}

	/**
	 * The details follow rackToSelect directly. A null rack clears the label and disables the
	 * delete button.
	 */
	public void showRacks(FireworkPosition pos, int cat, FireworkRack rackToSelect) {
		mRacksTable.showRacks(pos,cat,rackToSelect);
		showRack(rackToSelect);
	}

	private void init() {
		mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// Registering this panel as the listener routes the table's selections to
		// rackTableSelection.
		mRacksTable = new FireworkRacksTable(mFirework, this);
		CustomScrollPane jscrollpane = new CustomScrollPane(mRacksTable);
		jscrollpane.setBorder(BorderFactory.createLoweredBevelBorder());
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		panel.add(jscrollpane);
		SpringLayout.Constraints tableConsts = layout.getConstraints(jscrollpane);
		tableConsts.setConstraint("East", Spring.constant(50,250, 20000));
		tableConsts.setConstraint("South", Spring.constant(50,150, 20000));
		// Pinned to all four border springs, the scroll pane fills the upper half of the split.
		layout.putConstraint("North", jscrollpane, SpringLayoutHelper.VERTBORDERSPRING, "North", panel);
		layout.putConstraint("West", jscrollpane, SpringLayoutHelper.HORZBORDERSPRING, "West", panel);
		layout.putConstraint("South", jscrollpane, SpringLayoutHelper.VERTBORDERSPRINGNEG, "South", panel);
		layout.putConstraint("East", jscrollpane, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		mRacksTable.setScrollPane(jscrollpane);
		mSplitPane.setTopComponent(panel);
		mRackInfoPanel = createRackInfoPanel();
		mSplitPane.setBottomComponent(mRackInfoPanel);
		add(mSplitPane,"Center");
		// The divider starts 150 pixels from the top.
		mSplitPane.setDividerLocation(150);
	}

	private JPanel createRackInfoPanel() {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		// A space keeps the label one text line tall while no rack is shown, so the table below
		// does not jump.
		mRackInfoLabel = new JLabel(" ");
		mRackInfoLabel.setFont(mRackInfoLabel.getFont().deriveFont(Font.BOLD));
		panel.add(mRackInfoLabel);
		SpringLayout.Constraints jlabelConsts = layout.getConstraints(mRackInfoLabel);
		jlabelConsts.setConstraint("East", Spring.constant(50,150,20000));
		jlabelConsts.setY(SpringLayoutHelper.VERTBORDERSPRING);
		layout.putConstraint("West", mRackInfoLabel, SpringLayoutHelper.HORZBORDERSPRING, "West", panel);
		layout.putConstraint("East", mRackInfoLabel, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		mBtnDeleteRack = new JButton(new DelRackAction(DELRACKTITLE));
		// The button is enabled only once showRack gets a non-null rack.
		mBtnDeleteRack.setEnabled(false);
		panel.add(mBtnDeleteRack);
		layout.putConstraint("East", mBtnDeleteRack, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		layout.putConstraint("South", mBtnDeleteRack, SpringLayoutHelper.VERTBORDERSPRINGNEG, "South", panel);
		mRackConfigTable = new FireworkRackConfigTable();
		CustomScrollPane outletsSP = new CustomScrollPane(mRackConfigTable);
		outletsSP.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(outletsSP);
		SpringLayout.Constraints tableConsts = layout.getConstraints(outletsSP);
		tableConsts.setConstraint("East", Spring.constant(50,200,20000));
		tableConsts.setConstraint("South", Spring.constant(50,100,20000));
		// Spanning from the label's bottom to the button's top, the configuration table absorbs
		// all the spare height.
		layout.putConstraint("North", outletsSP, SpringLayoutHelper.VERTSPACESPRING, "South", mRackInfoLabel);
		layout.putConstraint("South", outletsSP, SpringLayoutHelper.VERTSPACESPRINGNEG, "North", mBtnDeleteRack);
		layout.putConstraint("West", outletsSP, SpringLayoutHelper.HORZBORDERSPRING, "West", panel);
		layout.putConstraint("East", outletsSP, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		return panel;
	}

	private void showRack(FireworkRack rack) {
		// Null checks let showRack run before createRackInfoPanel has built these components.
		if (mRackConfigTable != null) {
			mRackConfigTable.showRack(rack);
		}
		String txt = " ";
		if (rack != null) {
			// For example, a rack holding 4 ignitions whose type has 10 mortars gives the rack ID,
			// the type's singular category name and its quoted name, then "4/10".
			txt = rack.getIDStr()+", "+rack.getType().getCategoryNameSingle()+" \""+rack.getType().getName()+"\" "+rack.getNumIgnitions()+"/"+rack.getType().getNumMortars();
		}
		if (mRackInfoLabel != null) {
			mRackInfoLabel.setText(txt);
		}
		if (mBtnDeleteRack != null) {
			mBtnDeleteRack.setEnabled(rack != null);
		}
	}

	static {
		// A missing key throws here and the class fails to initialise.
		ResourceBundle res = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		DELRACKCONFIRMATION = res.getString("confirmRemoveRack");
		DELRACKCONFIRMTITLE = res.getString("confirmRemoveRackTitle");
		DELRACKTITLE = res.getString("removeRack");
	}

	protected class DelRackAction extends BaseAction {
		protected DelRackAction(String title) {
			super(title);
		}

		public void actionPerformed(ActionEvent e) {
			// The action works on the rack the configuration table holds; with none shown it does
			// nothing.
			FireworkRack rack = mRackConfigTable.getCurrentRack();
			if (rack == null) {
				return;
			}
			String confirmation = se.quamedex.util.ui.StringBuilder.build(DELRACKCONFIRMATION, new String[]{rack.getIDStr()});
			if (JOptionPane.showConfirmDialog(mRackInfoPanel, confirmation,DELRACKCONFIRMTITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				// The rack is removed from its position first; the rack object still answers
				// getIgnitionAt for the loop below.
				rack.getPosition().deleteRack(rack.getKey());
				// Detach every ignition that was placed in the removed rack
				int numMortars = rack.getType().getNumMortars();
				// Each mortar index yields a single ignition or null, so one indexed pass over the
				// type's mortar count reaches every ignition.
				for (int mortar = 0; mortar < numMortars; mortar++) {
					FireworkIgnition ign = rack.getIgnitionAt(mortar);
					if (ign != null) {
						ign.setRack(null);
					}
				}
				// This is evaluated only when assertions are enabled.
				assert (rack.getNumIgnitions() == 0);
				mFirework.setDirty(true);
				mRacksTable.refresh();
				// Clearing the details disables the delete button now that the rack is gone.
				showRack(null);
			}
		}
	}
}
