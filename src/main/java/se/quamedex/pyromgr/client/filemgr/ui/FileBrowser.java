/*
 * Shows a frame with a six-column table in a scroll pane and a Close button, positioned with a
 * SpringLayout. It is built around a FileManagerInterface and forwards getConnection to it. The
 * constructor sets the menu bar and title, builds the layout, then sizes and shows the frame.
 */
package se.quamedex.pyromgr.client.filemgr.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.table.AbstractTableModel;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.filemgr.FileManagerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public final class FileBrowser extends PMFrame implements ActionListener, FileBrowserInterface
{
	// Constants
	private static final String TITLE = ResourceBundle.getBundle(
		"FileStrings",Preferences.getUserLocale()).getString("browsertitle");
	
	// Member variables
	private FileTable					mTable;
	private JButton						mBtnClose;
	private FileManagerInterface		mFileManager;
	
	/**
	 * The manager is checked after the menu bar and title are set but before init and display, so
	 * a null manager throws before the window becomes visible.
	 */
	public FileBrowser(FileManagerInterface mgr) 
	{
		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));
		setTitle(TITLE);
		
		if (mgr == null)
			throw new NullPointerException("null FileManagerInterface in FileBrowser constructor!");
		
		mFileManager = mgr;
		init();
		setSize(400, 500);
		setVisible(true);
	}

	public void actionPerformed(ActionEvent evt) 
	{
		// Only the Close button registers this listener; hiding leaves the frame undisposed, so it
		// can be shown again.
		if (evt.getSource() == mBtnClose) setVisible(false);
	}
	
	public ServerConnectionInterface getConnection() { return mFileManager.getConnection(); }

	protected void init() 
	{
		init("filebrowser");
		
		SpringLayout layout = new SpringLayout();
		JPanel pane = (JPanel)getContentPane();
		pane.setLayout(layout);
		
		// Create the UI components
		mTable = new FileTable();
		CustomScrollPane scrollPane = new CustomScrollPane(mTable);
		pane.add(scrollPane);
		SpringLayout.Constraints cons = layout.getConstraints(scrollPane);
		// Spring.constant(min, pref, max) puts the scroll pane's right edge at least 50,
		// preferably 250 and at most unbounded pixels from the left, so the table stretches as the
		// frame widens; the next constraint does the same for its bottom edge, preferring 300.
		cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 250, Integer.MAX_VALUE));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 300, Integer.MAX_VALUE));

		mBtnClose = new JButton(StringConstants.CLOSE);
		pane.add(mBtnClose);
		mBtnClose.addActionListener(this);
		// Ties the button's right and bottom edges to the pane's through the helper's border
		// springs, keeping it in the lower-right corner whatever the frame size.
		layout.putConstraint(SpringLayout.EAST, mBtnClose, SpringLayoutHelper.HORZBORDERSPRINGNEG, 
			SpringLayout.EAST, pane);
		layout.putConstraint(SpringLayout.SOUTH, mBtnClose, SpringLayoutHelper.VERTBORDERSPRINGNEG, 
			SpringLayout.SOUTH, pane);
	}
	
	class FileTable extends PMAbstractTable
	{
		private FileTable() { setModel(new Model()); }
	}
	
	class Model extends AbstractTableModel
	{
		// Column names
		private String[] mColumns;
		
		private Model()
		{
			mColumns = new String[6];
			mColumns[0] = "";
			mColumns[1] = StringConstants.NAME;
			mColumns[2] = " ";
			mColumns[3] = StringConstants.TYPE;
			mColumns[4] = " ";
			mColumns[5] = "";
		}
		
		public int getColumnCount() { return mColumns.length; }

		public int getRowCount() { return 0; }

		public Object getValueAt(int rowIndex, int columnIndex) { return ""; }
		
		public String getColumnName(int column) { return mColumns[column]; }
		
		
	}
}
