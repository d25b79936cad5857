/*
 * Shows the pods of one firework position and pod type in a table at the top of a vertical split,
 * with one pod's details below it: a summary label, its outlets table and a delete button. The
 * pods table reports selections back through podTableSelection, and showPods pushes a pod
 * directly. Both paths end in showPod, which updates the outlets table, the label and the button
 * together. Deleting asks for confirmation, removes the pod from its position, detaches the
 * ignitions in its outlets, marks the firework dirty and refreshes the pods table.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class FireworkViewEquipPodsPanel extends JPanel implements FireworkPodsTableListener {
	/**
	 * These three texts are filled by the static block from the FireworkStrings bundle.
	 */
	protected static final String DELPODCONFIRMATION;
	protected static final String DELPODCONFIRMTITLE;
	protected static final String DELPODTITLE;

	protected FireworkInterface mFirework;
	protected FireworkPodsTable mPodsTable;
	protected JPanel mPodInfoPanel;
	protected JLabel mPodInfoLabel;
	protected FireworkPodOutletsTable mPodOutletsTable;
	protected JButton mBtnDeletePod;
	protected FireworkPosition mPosition;
	protected JSplitPane mSplitPane;

	public FireworkViewEquipPodsPanel(FireworkInterface fi) {
		super(new BorderLayout());
		mFirework = fi;
		init();
	}

	/**
	 * The current pod is read from the outlets table, which showPod feeds, not from the pods
	 * table.
	 */
	public FireworkPod getCurrentPod() {
		return mPodOutletsTable.getCurrentPod();
	}

	public FireworkPosition getCurrentPosition() {
		return mPodsTable.getCurrentPosition();
	}

	public PodType getCurrentType() {
		return mPodsTable.getCurrentType();
	}

	public void refresh() {
		mPodsTable.refresh();
	}

	public void podTableSelection(FireworkPod pod) {
		showPod(pod);
	}

	/**
	 * The details follow podToSelect directly. A null pod clears the label and disables the delete
	 * button.
	 */
	public void showPods(FireworkPosition pos, PodType type, FireworkPod podToSelect) {
		mPodsTable.showPods(pos,type,podToSelect);
		showPod(podToSelect);
	}

	private void init() {
		mSplitPane = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		// Passing this panel as the listener routes the table's selections to podTableSelection.
		mPodsTable = new FireworkPodsTable(mFirework, this);
		CustomScrollPane jscrollpane = new CustomScrollPane(mPodsTable);
		jscrollpane.setBorder(BorderFactory.createLoweredBevelBorder());
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		panel.add(jscrollpane);
		SpringLayout.Constraints tableConsts = layout.getConstraints(jscrollpane);
		tableConsts.setConstraint("East", Spring.constant(50,250, 20000));
		tableConsts.setConstraint("South", Spring.constant(50,150, 20000));
		// Pinned to all four border springs, the scroll pane fills the top part of the split.
		layout.putConstraint("North", jscrollpane, SpringLayoutHelper.VERTBORDERSPRING, "North", panel);
		layout.putConstraint("West", jscrollpane, SpringLayoutHelper.HORZBORDERSPRING, "West", panel);
		layout.putConstraint("South", jscrollpane, SpringLayoutHelper.VERTBORDERSPRINGNEG, "South", panel);
		layout.putConstraint("East", jscrollpane, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		mPodsTable.setScrollPane(jscrollpane);
		mSplitPane.setTopComponent(panel);
		mPodInfoPanel = createPodInfoPanel();
		mSplitPane.setBottomComponent(mPodInfoPanel);
		add(mSplitPane,"Center");
		// The divider starts 150 pixels down, which gives the pods table that much height until
		// the user drags it.
		mSplitPane.setDividerLocation(150);
	}

	private JPanel createPodInfoPanel() {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		// A single space rather than empty text keeps the label one line tall, so the table below
		// does not shift when text appears.
		mPodInfoLabel = new JLabel(" ");
		mPodInfoLabel.setFont(mPodInfoLabel.getFont().deriveFont(Font.BOLD));
		panel.add(mPodInfoLabel);
		SpringLayout.Constraints jlabelConsts = layout.getConstraints(mPodInfoLabel);
		jlabelConsts.setConstraint("East", Spring.constant(50,150,20000));
		jlabelConsts.setY(SpringLayoutHelper.VERTBORDERSPRING);
		layout.putConstraint("West", mPodInfoLabel, SpringLayoutHelper.HORZBORDERSPRING, "West", panel);
		layout.putConstraint("East", mPodInfoLabel, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		mBtnDeletePod = new JButton(new DelPodAction(DELPODTITLE));
		// The button stays disabled until showPod receives a non-null pod.
		mBtnDeletePod.setEnabled(false);
		panel.add(mBtnDeletePod);
		layout.putConstraint("East", mBtnDeletePod, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		layout.putConstraint("South", mBtnDeletePod, SpringLayoutHelper.VERTBORDERSPRINGNEG, "South", panel);
		mPodOutletsTable = new FireworkPodOutletsTable();
		CustomScrollPane outletsSP = new CustomScrollPane(mPodOutletsTable);
		outletsSP.setBorder(BorderFactory.createLoweredBevelBorder());
		panel.add(outletsSP);
		SpringLayout.Constraints tableConsts = layout.getConstraints(outletsSP);
		tableConsts.setConstraint("East", Spring.constant(50,200,20000));
		tableConsts.setConstraint("South", Spring.constant(50,100,20000));
		// Spanning from the label's bottom to the button's top, the outlets table takes all the
		// leftover vertical space.
		layout.putConstraint("North", outletsSP, SpringLayoutHelper.VERTSPACESPRING, "South", mPodInfoLabel);
		layout.putConstraint("South", outletsSP, SpringLayoutHelper.VERTSPACESPRINGNEG, "North", mBtnDeletePod);
		layout.putConstraint("West", outletsSP, SpringLayoutHelper.HORZBORDERSPRING, "West", panel);
		layout.putConstraint("East", outletsSP, SpringLayoutHelper.HORZBORDERSPRINGNEG, "East", panel);
		return panel;
	}

	private void showPod(FireworkPod pod) {
		// Each component is null-checked, so a call that arrives before createPodInfoPanel has
		// built them touches only what exists.
		if (mPodOutletsTable != null) {
			mPodOutletsTable.showPod(pod);
		}
		String txt = " ";
		if (pod != null) {
			int capacity = pod.getNumOutlets();
			// Filled outlets are counted as capacity minus available. For example, a pod with 8
			// outlets and 3 free gives filled 5, and the label ends in "5/8", after the channel
			// and the first and last outlet.
			int filled = capacity-pod.getNumAvailableOutlets();
			txt = pod.getChanStr()+" "+pod.getOutlet(0)+"-"+pod.getOutlet(pod.getNumOutlets()-1)+" "+filled+"/"+capacity;
		}
		if (mPodInfoLabel != null) {
			mPodInfoLabel.setText(txt);
		}
		if (mBtnDeletePod != null) {
			mBtnDeletePod.setEnabled(pod != null);
		}
	}

	static {
		// A missing key throws here and leaves the class uninitialised.
		ResourceBundle res = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		DELPODCONFIRMATION = res.getString("confirmRemovePod");
		DELPODCONFIRMTITLE = res.getString("confirmRemovePodTitle");
		DELPODTITLE = res.getString("removePod");
	}

	protected class DelPodAction extends BaseAction {
		protected DelPodAction(String title) {
			super(title);
		}

		public void actionPerformed(ActionEvent e) {
			// The action works on the pod held by the outlets table; with none shown it does
			// nothing.
			FireworkPod pod = mPodOutletsTable.getCurrentPod();
			if (pod == null) {
				return;
			}
			// The confirmation uses the same channel and outlet-range text as the info label.
			String confirmation = se.quamedex.util.ui.StringBuilder.build(DELPODCONFIRMATION, new String[]{pod.getChanStr()+" "+pod.getOutlet(0)+"-"+pod.getOutlet(pod.getNumOutlets()-1)});
			if (JOptionPane.showConfirmDialog(mPodInfoPanel, confirmation,DELPODCONFIRMTITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) == JOptionPane.YES_OPTION) {
				// The pod is removed from its position first; the pod object still supplies its
				// outlets and ignitions for the detach loop below.
				pod.getPosition().deletePod(pod.getKey());
				// Detach every ignition that was connected to the removed pod
				int numOutlets = pod.getNumOutlets();
				for (int outlet = 0; outlet < numOutlets; outlet++) {
					List ignitions = pod.getIgnitionsInOutlet(outlet);
					if (ignitions != null) {
						// Walking each list from the end keeps the remaining indices valid even if
						// detaching removes entries from this same list.
						for (int i = ignitions.size()-1; i >= 0; i--) {
							FireworkIgnition ign = (FireworkIgnition) ignitions.get(i);
							if (ign != null) {
								ign.setPod(null);
							}
						}
					}
				}
				// This is checked only when assertions are enabled; otherwise nothing confirms
				// that every ignition was detached.
				assert (pod.getNumIgnitions() == 0);
				mFirework.setDirty(true);
				mPodsTable.refresh();
				// Clearing the details also disables the delete button, since the removed pod is
				// no longer shown.
				showPod(null);
			}
		}
	}
}
