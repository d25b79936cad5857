/*
 * A frame showing a location tree on the left and a details panel on the right of a split pane;
 * the constructor sizes it to 700x500 and shows it. The tree is built on the connection's
 * locations handler and reports selections back to this frame, which passes them to the info
 * panel. doNew opens a modal EditLocationDialog on the same handler and commits the confirmed
 * result through it.
 */
package se.quamedex.pyromgr.client.location.ui;

import java.awt.Toolkit;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.location.LocationBrowserInterface;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationSelectionListener;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class LocationBrowser extends PMFrame implements LocationBrowserInterface, LocationSelectionListener {

	private static final String TITLE = 
		ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale())
		.getString("locationsBrowserTitle");
	
	private ServerConnectionInterface mConnection;
	private LocationTree mTree;
	private LocationInfoPanel mInfoPanel;
	
	public LocationBrowser(ServerConnectionInterface conn) {
		this.mConnection = conn;
		Toolkit.getDefaultToolkit().getScreenSize();
		int width = 700;
		int height = 500;
		
		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));
		setTitle(TITLE);
		setSize(width, height);
		init();
		setVisible(true);
	}

	private JPanel createInfoPanel() {
		// Kept in a field so locationSelected can reach the panel; init() creates it before the
		// frame is shown.
		mInfoPanel = new LocationInfoPanel(this);
		return mInfoPanel;
	}
	
	private JPanel createTreePanel() {
		SpringLayout layout = new SpringLayout();
		JPanel panel = new JPanel(layout);
		
		mTree = new LocationTree(mConnection.getLocationsHandler());
		
		// Selections in the tree arrive at locationSelected below.
		mTree.addLocationSelectionListener(this);
		
		CustomScrollPane locTreeScroll = new CustomScrollPane(mTree);
		locTreeScroll.setBorder(BorderFactory.createLoweredBevelBorder());
		
		panel.add(locTreeScroll);
		
		SpringLayout.Constraints panelCons = layout.getConstraints(locTreeScroll);
		panelCons.setConstraint("East", Spring.constant(50, 150, 20000));
		panelCons.setConstraint("South", Spring.constant(50, 150, 20000));
		
		layout.putConstraint(SpringLayout.WEST, locTreeScroll, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.NORTH, locTreeScroll, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, panel);
		layout.putConstraint(SpringLayout.EAST, locTreeScroll, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.SOUTH, locTreeScroll, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panel);
		
		//Adjust the panels preferred size to a more sensible one.
		SpringLayout.Constraints cons = layout.getConstraints(panel);
		// Sets the panel's own width springs, minimum 100 and preferred 200, which the split pane
		// reads for the left side.
		cons.setConstraint(SpringLayout.EAST, Spring.constant(100, 200, 20000));
		
		return panel;
	}	

	public ServerConnectionInterface getConnection() {
		return mConnection;
	}

	public PMFrame getFrame() {
		return this;
	}

	/* initializes the browser
	 */
	protected void init() {
		// The string passed to the superclass init is used unchanged.
		super.init("locationbrowser");
		
		JSplitPane splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, createTreePanel(), createInfoPanel());
		
		JPanel panel = (JPanel)getContentPane();
		SpringLayout layout = new SpringLayout();
		panel.setLayout(layout);
		
		panel.add(splitPane);
		
		SpringLayout.Constraints splitPanelCons = layout.getConstraints(splitPane);
		splitPanelCons.setConstraint("East", Spring.constant(50,250,20000));
		splitPanelCons.setConstraint("South", Spring.constant(50,250,20000));
		
		layout.putConstraint(SpringLayout.WEST, splitPane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, panel);
		layout.putConstraint(SpringLayout.NORTH, splitPane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.NORTH, panel);
		layout.putConstraint(SpringLayout.EAST, splitPane, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panel);
		layout.putConstraint(SpringLayout.SOUTH, splitPane, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panel);
	}

	public void locationSelected(LocationInterface node, int selecttype) {
		// Only select types below 2 update the info panel; any other value is ignored.
		if (selecttype < 2) {
			mInfoPanel.showLocation(node);
		}
	}

	public boolean isNewEnabled() {
		return true;
	}
	
	public void doNew() {
		// The dialog is modal, so setVisible(true) returns only after OK or Cancel. A null result
		// from getLocationObject means the user cancelled, and nothing is committed.
		EditLocationDialog dialog = new EditLocationDialog(getConnection().getLocationsHandler());
		dialog.setVisible(true);
		
		LocationInterface newloc = dialog.getLocationObject();
		if (newloc != null) {
			getConnection().getLocationsHandler().commit(newloc);
		}
	}	
}
