/*
 * A modal dialog that either edits an existing location or collects the fields for a new one from
 * the given storage. The constructor builds the form through init(), which fills the parent combo
 * from storage and wires OK and Cancel to actionPerformed, then packs and positions the window.
 * Callers show it with setVisible(true), which blocks while the modal dialog is open, then call
 * getLocationObject. That returns null unless OK was pressed; otherwise it writes the form values
 * into the location and returns it. mIsConfirmed is the flag shared by these steps, and it is
 * reset each time the dialog is shown.
 */
package se.quamedex.pyromgr.client.location.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class EditLocationDialog extends JDialog implements ActionListener {
	
	/**
	 * Loaded once per class in the static block below; a missing key makes ResourceBundle throw
	 * while the class is being initialised.
	 */
	private static final String ADDTITLE, EDITTITLE, EXCLUDEFROMPATHS, GALLERY, LOCATEDIN;
	
	static {
		ResourceBundle bundle = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
		
		ADDTITLE = bundle.getString("addLocationTitle");
		EDITTITLE = bundle.getString("editLocationTitle");
		EXCLUDEFROMPATHS = bundle.getString("locationExcludeFromPaths");
		GALLERY = bundle.getString("locationGallery");
		LOCATEDIN = bundle.getString("locationLocatedIn");
	}
	
	private JCheckBox mExcludeChkBox, mHasParentChkBox;
	private JTextField mNameTF;
	private JButton mBtnOK, mBtnCancel;
	private JTextPane mNotePane;
	private JComboBox mParentCombo;
	private LocationStorageInterface mStorage;
	private LocationInterface mLocation;
	/**
	 * Set only by the OK button and cleared by setVisible(true); getLocationObject returns null
	 * while it is false.
	 */
	private boolean mIsConfirmed = false;
	
	public EditLocationDialog(LocationStorageInterface storage) {
		this(storage, null);
	}
	
	public EditLocationDialog(LocationStorageInterface storage, LocationInterface location) {
		this(storage, location, null);
	}

	public EditLocationDialog(LocationStorageInterface storage, LocationInterface location, LocationInterface selectAsParent) {
		super();
		if (storage == null) {
			throw new NullPointerException("null storage in EditLocationDialog constructor!");
		}
		
		// The form edits the object returned by copy(), not the argument; form values are written
		// into it only in getLocationObject after OK.
		mLocation = location != null ? location.copy() : null;
		mStorage = storage;
		
		if (location != null) {
			setTitle(EDITTITLE);
		}
		else {
			setTitle(ADDTITLE);
		}
		init();
		
		// Runs after init() because init creates the checkbox and combo; it overrides any parent
		// selection that init made.
		if (selectAsParent != null) {
			mHasParentChkBox.setSelected(true);
			mParentCombo.setSelectedItem(selectAsParent);
		}
		
		pack();
		setModal(true);
		
		Dimension size = getSize();
		int dw = size.width;
		int dh = size.height;
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		// Centres horizontally and puts the dialog a third of the way down the screen, e.g. a
		// 400x300 dialog on 1920x1080 gives x=(1920-400)/2=760, y=(1080-300)/3=260.
		setBounds((screenSize.width - dw) / 2, (screenSize.height - dh) / 3, dw, dh);
	}
	
	public void actionPerformed(ActionEvent e) {
		// The flag is set before hiding, so it is already true when the blocked setVisible(true)
		// call returns to the caller; both buttons only hide the dialog.
		if (e.getSource() == mBtnOK) {
			mIsConfirmed = true;
			setVisible(false);
		} 
		else if (e.getSource() == mBtnCancel) {
			setVisible(false);
		}
	}
	
	private JPanel createGalleryPanel() {
		// The gallery tab is given this panel with a layout but no components.
		return new JPanel(new SpringLayout());
	}
	
	private JPanel createNotesPanel() {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		//Components:
		mNotePane = new JTextPane();
		// A new location starts with an empty note pane.
		if (mLocation != null) {
			mNotePane.setText(mLocation.getNote());
		}
		
		CustomScrollPane noteScroll = new CustomScrollPane(mNotePane);
		noteScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		
		panel.add(noteScroll);
		
		SpringLayout.Constraints panelCons = layout.getConstraints(noteScroll);
		panelCons.setConstraint("East", Spring.constant(50, 200, Integer.MAX_VALUE));
		panelCons.setConstraint("South", Spring.constant(50, 200, Integer.MAX_VALUE));
		
		// These four constraints pin the scroll pane inside the panel's border springs on every
		// side, so it grows and shrinks with the tab.
		layout.putConstraint(SpringLayout.WEST, noteScroll, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.NORTH, noteScroll, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, panel);
		layout.putConstraint(SpringLayout.EAST, noteScroll, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.SOUTH, noteScroll, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panel);
		
		return panel;
	}

	/**
	 * A cancelled or closed dialog yields null. When adding, the location is created here via
	 * storage rather than in the constructor, so nothing is created if the user cancels.
	 */
	public LocationInterface getLocationObject() {
		if (!mIsConfirmed) {
			return null;
		}
		
		if (mLocation == null) {
			mLocation = mStorage.createLocation(0);
		}
		
		// The name is trimmed, so surrounding spaces are dropped; the note is stored as typed.
		mLocation.setName(mNameTF.getText().trim());
		mLocation.setNote(mNotePane.getText());
		
		if (mHasParentChkBox.isSelected()) {
			// An empty combo means storage returned no locations, so no parent is set even if the
			// checkbox is ticked.
			if (mParentCombo.getItemCount() > 0) {
				mLocation.setParent((LocationInterface)mParentCombo.getSelectedItem(), false);
			}
		}
		mLocation.excludeFromPaths(mExcludeChkBox.isSelected());
		
		return mLocation;
	}

	/**
	 * Lays the form out top to bottom: a name row, a "located in" row, a tabbed notes/gallery
	 * area, the exclude checkbox, and the OK/Cancel buttons anchored bottom-right. Each row's
	 * vertical position comes from the bottom edge of the row above.
	 */
	private void init() {
		// Reused for each pair of components passed to the layout helpers below.
		Component[] horizontalComponents = new Component[2]; //generic array for horizontal alignment
		SpringLayout layout = new SpringLayout();
		JPanel contentPnl = (JPanel)getContentPane();
		contentPnl.setLayout(layout);
		//add name label
		JLabel namelabel = new JLabel(new StringBuffer().append(StringConstants.NAME).append(" :").toString());
		contentPnl.add(namelabel);
		//add name input field
		mNameTF = new JTextField(mLocation != null ? mLocation.getName() : "");
		contentPnl.add(mNameTF);
		//add hasParent checkbox
		mHasParentChkBox = new JCheckBox(new StringBuffer().append(LOCATEDIN).append(" :").toString());
		// Pre-ticked only when the location already has a parent whose key is greater than zero.
		if (mLocation != null && mLocation.getParent() != null && mLocation.getParent().getKey() > 0) {
			mHasParentChkBox.setSelected(true);
		}
		contentPnl.add(mHasParentChkBox);
		//add parent combo box
		mParentCombo = new JComboBox();
		contentPnl.add(mParentCombo);		
		
		//place the name label at the top left border
		SpringLayout.Constraints nameLabelCons = layout.getConstraints(namelabel);
		nameLabelCons.setX(SpringLayoutHelper.HORZBORDERSPRING);
		nameLabelCons.setY(SpringLayoutHelper.VERTBORDERSPRING);
		
		horizontalComponents[0] = namelabel;
		horizontalComponents[1] = mNameTF;
		// The returned rectangle's maxY is the bottom of the name row, which places the next row.
		Rectangle constraints = SpringLayoutHelper.layoutHorizontally(layout, horizontalComponents, 2, true); 
		SpringLayout.Constraints cons = layout.getConstraints(mNameTF);
		cons.setConstraint(SpringLayout.EAST, Spring.constant(50,250,Integer.MAX_VALUE));
		layout.putConstraint(SpringLayout.WEST, mNameTF, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, namelabel);
		layout.putConstraint(SpringLayout.EAST, mNameTF, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, contentPnl);
				
		SpringLayout.Constraints hasparentconstraints = layout.getConstraints(mHasParentChkBox);
		hasparentconstraints.setX(SpringLayoutHelper.HORZBORDERSPRING);
		// The checkbox top sits at the name row's bottom plus the vertical spacing.
		hasparentconstraints.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)constraints.getMaxY())));
				
		//populate the parent combo box and select the right item also
		List pathlist = mStorage.getAll(true);
		// Items keep storage order. The parent is matched by identity (==), so it is preselected
		// only if storage returns that same instance. Otherwise the combo keeps its default
		// selection, which is the first item added.
		if (pathlist != null) {
			int selectNdx = -1;
			LocationInterface selectedLoc = mLocation == null ? null : mLocation.getParent();
			for (int i=0; i < pathlist.size(); i++) {
				LocationInterface loc = (LocationInterface)pathlist.get(i);
				mParentCombo.addItem(loc);
				if (loc == selectedLoc) {
					selectNdx = i;
				}
			}
			if (selectNdx != -1) {
				mParentCombo.setSelectedIndex(selectNdx);
			}
		}
		
		horizontalComponents[0] = mHasParentChkBox;
		horizontalComponents[1] = mParentCombo;
		
		// constraints now holds the parent row's bounds, which later set where the tabbed pane
		// starts.
		constraints = SpringLayoutHelper.layoutHorizontally(layout, horizontalComponents, 2, true);
		
		mBtnCancel = new JButton(StringConstants.CANCEL);
		mBtnCancel.addActionListener(this);

		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);

		contentPnl.add(mBtnCancel);
		contentPnl.add(mBtnOK);
		
		// Cancel goes left of OK on OS X, and OK goes left of Cancel elsewhere. Index 1 is always
		// the rightmost button, anchored to the bottom-right corner.
		horizontalComponents[0] = Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnOK;
		horizontalComponents[1] = Pyro_Manager.isRunningOnOSX ? mBtnOK : mBtnCancel;		
		
		SpringLayoutHelper.makeSameWidth(layout, horizontalComponents, 2);
		
		layout.putConstraint(SpringLayout.SOUTH, horizontalComponents[1], SpringLayoutHelper.VERTBORDERSPRINGNEG, 
				SpringLayout.SOUTH, contentPnl);
		layout.putConstraint(SpringLayout.EAST, horizontalComponents[1], SpringLayoutHelper.HORZBORDERSPRINGNEG, 
				SpringLayout.EAST, contentPnl);

		// The left button's right edge sits one spacing left of the right button, with their
		// bottoms aligned.
		layout.putConstraint(SpringLayout.EAST, horizontalComponents[0], SpringLayoutHelper.HORZSPACESPRINGNEG, 
				SpringLayout.WEST, horizontalComponents[1]);
		layout.putConstraint(SpringLayout.SOUTH, horizontalComponents[0], 0, SpringLayout.SOUTH, horizontalComponents[1]);
		
		mExcludeChkBox = new JCheckBox(EXCLUDEFROMPATHS);
		
		if (mLocation != null) {
			if (mLocation.isExcludedFromPaths()) {
				mExcludeChkBox.setSelected(true);	
			}
		}
		
		contentPnl.add(mExcludeChkBox);
		
		layout.putConstraint(SpringLayout.WEST, mExcludeChkBox, SpringLayoutHelper.HORZBORDERSPRING, 
				SpringLayout.WEST, contentPnl);
		// The checkbox bottom sits one spacing above the top of OK, whichever side OK is on.
		layout.putConstraint(SpringLayout.SOUTH, mExcludeChkBox, SpringLayoutHelper.VERTSPACESPRINGNEG, 
				SpringLayout.NORTH, mBtnOK);
		
		JTabbedPane infoTabs = new JTabbedPane();

		infoTabs.add(StringConstants.NOTES, createNotesPanel());
		infoTabs.add(GALLERY, createGalleryPanel());
		
		contentPnl.add(infoTabs);
		
		SpringLayout.Constraints infoTabsCons = layout.getConstraints(infoTabs);
		infoTabsCons.setConstraint("East", Spring.constant(50, 200, Integer.MAX_VALUE));
		infoTabsCons.setConstraint("South", Spring.constant(50, 200, Integer.MAX_VALUE));
		
		layout.putConstraint(SpringLayout.WEST, infoTabs, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, contentPnl);
		layout.putConstraint(SpringLayout.EAST, infoTabs, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, contentPnl);
		// The tabs fill the space between the parent row and the exclude checkbox, so they take
		// any height the user adds by resizing.
		layout.putConstraint(SpringLayout.NORTH, infoTabs,
		Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)constraints.getMaxY())),SpringLayout.NORTH, contentPnl);
		layout.putConstraint(SpringLayout.SOUTH, infoTabs, SpringLayoutHelper.VERTSPACESPRINGNEG, 
				SpringLayout.NORTH, mExcludeChkBox);
		
		
		SpringLayout.Constraints mainCons = layout.getConstraints(contentPnl);
		// These springs set the content pane's size: minimum 250x250, preferred 350x300, which
		// pack() in the constructor uses.
		mainCons.setConstraint(SpringLayout.EAST, Spring.constant(250, 350, Integer.MAX_VALUE));
		mainCons.setConstraint(SpringLayout.SOUTH, Spring.constant(250, 300, Integer.MAX_VALUE));		
	}

	public void setVisible(boolean vis) {
		if (vis) {
			// Clearing on each show means a dialog shown again does not report an OK from an
			// earlier showing.
			mIsConfirmed = false; //ensure correct start state
		}
		super.setVisible(vis);
	}
}
