/*
 * Modal dialog that lets the user pick one location from a LocationTree and returns it only if the
 * choice is confirmed with OK. The tree reports selections through locationSelected, which stores
 * the location and enables OK only while a location is selected. OK sets a confirmation flag and
 * hides the dialog, and getSelection returns the stored location only when that flag is set. Each
 * time the dialog is shown the flag and selection are reset, so a caller shows it and then reads
 * getSelection.
 */
package se.quamedex.pyromgr.client.location.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationSelectionListener;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class SelectLocationDialog extends JDialog implements ActionListener, LocationSelectionListener
{
	private static final String TITLE = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("selectLocation");
	private LocationTree mTree;
	private JButton mBtnCancel;
	private JButton mBtnOK;
	private JButton mBtnAdd;
	private LocationInterface mSelection;
	private LocationStorageInterface mStorage;
	/**
	 * Set only by OK and reset on each show; getSelection returns null while it is false.
	 */
	private boolean mWasConfirmed;
	
	public SelectLocationDialog(LocationStorageInterface iStorage)
	{
		setTitle(TITLE);
		mStorage = iStorage;
		init();
		pack();
		setModal(true);
		Dimension aSize = getSize();
		int aWidth = aSize.width;
		int aHeight = aSize.height;
		Dimension aScreen = Toolkit.getDefaultToolkit().getScreenSize();
		// Centred horizontally and placed a third of the way down. Example: a 300 by 350 dialog on
		// a 1920 by 1080 screen lands at x 810, y 243.
		setBounds((aScreen.width - aWidth) / 2, (aScreen.height- aHeight) / 3, aWidth, aHeight);
	}
	//<editor-fold defaultstate="collapsed" desc="public void actionPerformed(ActionEvent iEvent)">
	public void actionPerformed(ActionEvent iEvent)
	{
		// Cancel only hides the dialog, leaving mWasConfirmed false so getSelection returns null.
		if(iEvent.getSource() == mBtnCancel)
			setVisible(false);
		else if(iEvent.getSource() == mBtnOK)
		{
			mWasConfirmed = true;
			setVisible(false);
		}
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="public LocationInterface getSelection()">
	public LocationInterface getSelection()
	{
		if(!mWasConfirmed)
			return null;
		return mSelection;
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="private void init()">
	private void init()
	{
		JPanel aMainPanel = (JPanel)getContentPane();
		SpringLayout aLayout = new SpringLayout();
		aMainPanel.setLayout(aLayout);
		
		// location tree in a scroll pane
		mTree = new LocationTree(mStorage);
		mTree.addLocationSelectionListener(this);
		CustomScrollPane aTreePane = new CustomScrollPane(mTree);
		aTreePane.setBorder(BorderFactory.createLoweredBevelBorder());
		aMainPanel.add(aTreePane);
		{
			SpringLayout.Constraints aConstraints = aLayout.getConstraints(aTreePane);
			// Spring.constant takes minimum, preferred and maximum: the tree pane prefers 250 by
			// 200 pixels, can shrink to 50 and can grow without limit.
			aConstraints.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, Integer.MAX_VALUE));
			aConstraints.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));
		}
		
		mBtnCancel = new JButton(StringConstants.CANCEL);
		mBtnCancel.addActionListener(this);
		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);
		// OK stays disabled until the tree reports a non-null selection.
		mBtnOK.setEnabled(false);
		mBtnAdd = new JButton(StringConstants.ADD+"...");
		mBtnAdd.addActionListener(this);
		mBtnAdd.setEnabled(false);
		aMainPanel.add(mBtnCancel);
		aMainPanel.add(mBtnOK);
		aMainPanel.add(mBtnAdd);
		Component[] aBtns = new Component[3];
		// aBtns[1] is anchored to the right edge: on OS X that is OK with Cancel to its left,
		// elsewhere Cancel with OK to its left.
		aBtns[0] = (Pyro_Manager.isRunningOnOSX) ? mBtnCancel : mBtnOK;
		aBtns[1] = (Pyro_Manager.isRunningOnOSX) ? mBtnOK : mBtnCancel;
		SpringLayoutHelper.makeSameWidth(aLayout, aBtns, 2);
		// Add joins the equal-width group only when its current width is below OK's; otherwise
		// only OK and Cancel share a width.
		if(mBtnAdd.getWidth() < mBtnOK.getWidth())
		{
			aBtns[2] = mBtnAdd;
			SpringLayoutHelper.makeSameWidth(aLayout, aBtns, 3);
		}
		aLayout.putConstraint(SpringLayout.EAST, aBtns[1], SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, aMainPanel);
		aLayout.putConstraint(SpringLayout.SOUTH, aBtns[1], SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, aMainPanel);
		aLayout.putConstraint(SpringLayout.EAST, aBtns[0], SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, aBtns[1]);
		aLayout.putConstraint(SpringLayout.SOUTH, aBtns[0], 0, SpringLayout.SOUTH, aBtns[1]);
		// Add sits at the left border, bottom-aligned with the right-hand button.
		aLayout.putConstraint(SpringLayout.WEST, mBtnAdd, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, aMainPanel);
		aLayout.putConstraint(SpringLayout.SOUTH, mBtnAdd, 0, SpringLayout.SOUTH, aBtns[1]);
		aLayout.putConstraint(SpringLayout.WEST, aTreePane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, aMainPanel);
		aLayout.putConstraint(SpringLayout.EAST, aTreePane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, aMainPanel);
		aLayout.putConstraint(SpringLayout.NORTH, aTreePane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, aMainPanel);
		// The tree pane fills the space above the buttons, inset from the edges by the border
		// springs.
		aLayout.putConstraint(SpringLayout.SOUTH, aTreePane, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, mBtnOK);

		SpringLayout.Constraints aConstraints = aLayout.getConstraints(aMainPanel);
		// Sets the content pane's own size range, preferring 300 by 350 with minimums of 200 by
		// 250.
		aConstraints.setConstraint(SpringLayout.EAST, Spring.constant(200, 300, Integer.MAX_VALUE));
		aConstraints.setConstraint(SpringLayout.SOUTH, Spring.constant(250, 350, Integer.MAX_VALUE));
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="public void locationSelected(LocationInterface iSelection, int iContext)">
	public void locationSelected(LocationInterface iSelection, int iContext)
	{
		// The context value is ignored; only whether a location is selected affects OK.
		mSelection = iSelection;
		mBtnOK.setEnabled(iSelection != null);
	}
	//</editor-fold>
	//<editor-fold defaultstate="collapsed" desc="public void setVisible(boolean iValue)">
	public void setVisible(boolean iValue)
	{
		if(iValue)
		{
			// Showing the dialog clears the earlier result and the tree's selection (which turns OK
			// off), so reusing it cannot return a stale selection.
			mWasConfirmed = false;
			mTree.clearSelection();
			mSelection = null;
		}
		super.setVisible(iValue);
	}
	//</editor-fold>
}
