/*
 * Sends a firework's cue list to a firing controller over the network. downloadFirework builds a
 * source cue list from the firework, with the uppercased name and each note cut to 40 characters.
 * It copies that list into a working list and then opens a modal dialog. In the dialog the user
 * picks a target panel or types an address, and sets the name, frame rate, timer and firing mode.
 * Each change of mode rebuilds the working list from the source list and reassigns the per-row
 * modes. In Semi mode the table's mode column can be edited, which recomputes Auto timing.
 * Download writes the working list to a temporary XML file on a worker thread, hands it to
 * FireCtrl on port 8080 and then updates the dialog on the event thread.
 */
package se.quamedex.pyromgr.client.equipment;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JRadioButton;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkCueList;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.XMLFirework;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.util.HostInfo;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.FrameTextField;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

public class PanelControllerFireCtrl extends AbstractPanelController {
	/**
	 * The name limit is applied once in downloadFirework. The note limit is applied there and
	 * again whenever a note is edited in the table.
	 */
	private static final int MAXNAMELEN		= 40;
	private static final int MAXNOTELEN		= 40;

	private static final String TITLE;
	private static final String FPS;
	private static final String MODE;
	private static final String TIMER;
	private static final String CUE;
	private static final String TIME;
	private static final String ADDR;
	private static final String DOWNLOAD;

	/**
	 * Shared formatter for the cue column, set up in the static block: at least three digits and
	 * no grouping, so row 7 shows as "007" and row 1234 as "1234".
	 */
	private static final NumberFormat NUMFMT		= NumberFormat.getNumberInstance();

	static {
		// The labels are read once, at class load, from the FireworkStrings bundle for the user's
		// locale. A missing key throws MissingResourceException at that point. TITLE and DOWNLOAD
		// read the same key.
		ResourceBundle FW_STRINGS	= ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		TITLE		= FW_STRINGS.getString("firingPanelDownload");
		FPS			= FW_STRINGS.getString("fwkFPS");
		MODE		= FW_STRINGS.getString("fwkMode");
		TIMER		= FW_STRINGS.getString("fwkTimer");
		CUE			= FW_STRINGS.getString("fireSchedIP");
		TIME		= FW_STRINGS.getString("fireSchedTime");
		ADDR		= FW_STRINGS.getString("firingPanelPodTableAddr");
		DOWNLOAD	= FW_STRINGS.getString("firingPanelDownload");
		NUMFMT.setMinimumIntegerDigits(3);
		NUMFMT.setGroupingUsed(false);
	}

	/**
	 * The open dialog. The cancel handler sets it to null when it closes the dialog.
	 */
	private DLDialog mDLDialog;

	/**
	 * mCueList keeps each cue's original in-time and is what ModeEditor measures gaps against.
	 * mWorkList is the copy the dialog shows, edits and sends. Every mode change rebuilds
	 * mWorkList from mCueList, discarding earlier mode edits.
	 */
	private FireworkCueList mCueList;
	private FireworkCueList mWorkList;
	/**
	 * Initial text of the dialog's name field. It must be set before the dialog is built, because
	 * initCuePanel reads it.
	 */
	private String mFwkName				= "";

	private JPanel mTargetPanel;
	private JPanel mCueListPanel;
	private JPanel mButtonPanel;

	public PanelControllerFireCtrl(FiringPanelType PTYPE) {
		super(PTYPE);
	}

	public boolean supportsFireworkDownloading() {
		return true;
	}

	/**
	 * Fills mCueList, mFwkName and mWorkList before creating the dialog, since the dialog's
	 * constructor builds its name field and table from them. Because the dialog is modal,
	 * setVisible(true) blocks until it is hidden.
	 */
	public void downloadFirework(FireworkInterface FWK) {
		mCueList		= new FireworkCueList(FWK, true, true);
		// The name is trimmed and then uppercased, e.g. " show " becomes "SHOW". A longer name
		// keeps only its first 40 characters.
		mFwkName		= FWK.getName().trim().toUpperCase();
		if (mFwkName.length() > MAXNAMELEN) {
			mFwkName	= mFwkName.substring(0, MAXNAMELEN);
		}
		// Truncate any notes that are too long.
		int InCount = mCueList.size();
		for (int INDEX = 0; INDEX < InCount; INDEX++) {
			FireworkCueList.Item itm = mCueList.get(INDEX);
			String Note = itm.getNote();
			if (Note.length() > MAXNOTELEN) {
				Note = Note.substring(0, MAXNOTELEN);
			}
			itm.setNote(Note);
		}
		// Clone the CueList for mWorkList.
		mWorkList		= new FireworkCueList(mCueList);
		// Each download gets a fresh dialog, so no control state carries over from an earlier one.
		mDLDialog		= new DLDialog();
		mDLDialog.setVisible(true);
	}

	/**
	 * Modal dialog that acts as its own listener for its buttons and combos, for changes to the
	 * address field, and for the controller browser. Its inner classes read and change the outer
	 * mCueList and mWorkList directly.
	 */
	protected class DLDialog extends JDialog implements ActionListener, DocumentListener, FireCtrlBrowserListener, HostnameVerifier {

		private JButton				mBtnCancel;
		private JButton				mBtnContinue;
		private JComboBox			mPanelCombo;
		private JTextField			mIPAddrTF;
		private JLabel				mNameLabel;
		private JTextField			mNameTF;
		private JLabel				mFPSLabel;
		private JRadioButton		mFPS25;
		private JRadioButton		mFPS30;
		private JRadioButton		mFPS100;
		private JLabel				mModeLabel;
		private JComboBox			mModeCombo;
		private JLabel				mTimerLabel;
		private JComboBox			mTimerCombo;
		private CueTable			mCueTable;
		private JProgressBar		mProgressBar;

		/**
		 * While true, Cancel only clears this flag and re-enables Download instead of closing the
		 * dialog.
		 */
		private boolean				mIsTransfering;
		/**
		 * Set on the event thread once sendCuesTo has handed the file to the controller.
		 */
		private boolean				mDownloadComplete		= false;

		/**
		 * init must build the panels before pack. The fixed 400x500 size then replaces the packed
		 * size. The dialog is centred horizontally and placed one third of the way down the free
		 * vertical space: on a 1920x1080 screen x is (1920-400)/2 = 760 and y is (1080-500)/3 =
		 * 193. The two clamps only change a value when the dialog is larger than the screen.
		 */
		protected DLDialog() {
			super();
			init();
			pack();
			setTitle(TITLE);
			setSize(400, 500);
			setModal(true);
			Dimension DIM	= Toolkit.getDefaultToolkit().getScreenSize();
			int SCR_WIDTH	= (int)DIM.getWidth();
			int SCR_HEIGHT	= (int)DIM.getHeight();
			Rectangle RECT	= getBounds();
			int XPOS		= (int)((SCR_WIDTH - RECT.getWidth()) / 2);
			int YPOS		= (int)((SCR_HEIGHT - RECT.getHeight()) / 3);
			if (XPOS > SCR_WIDTH - RECT.getWidth()) XPOS = (int)(SCR_WIDTH - RECT.getWidth());
			if (YPOS > SCR_HEIGHT - RECT.getHeight()) YPOS = (int)(SCR_HEIGHT - RECT.getHeight());
			setBounds(XPOS, YPOS, (int)RECT.getWidth(), (int)RECT.getHeight());
			// The listener is registered under the same condition that setVisible(false) uses to
			// remove it.
			if (HostInfo.isRendezvousEnabled) {
				FireCtrlBrowser.getInstance().addListener(this);
			}
		}

		public void actionPerformed(ActionEvent EVT) {
			if (EVT.getSource() == mBtnCancel) {
				// During a transfer, Cancel only stops the transfer flag. Otherwise it hides the
				// dialog, which also unregisters the browser listener through the setVisible
				// override.
				if (mIsTransfering) {
					mIsTransfering	= false;
					mBtnContinue.setEnabled(true);
				}
				else {
					setVisible(false);
					mDLDialog		= null;
				}
			}
			else if (EVT.getSource() == mBtnContinue) {
				// Called on the event thread. sendCuesTo moves its own work onto a background
				// thread, so the dialog stays responsive.
				sendCuesTo(mIPAddrTF.getText().trim(), 8080);
			}
			else if (EVT.getSource() == mModeCombo && mModeCombo.getSelectedIndex() == 0) {
				if (mCueList != null) {
					mWorkList	= new FireworkCueList(mCueList);
					mTimerCombo.setEnabled(true);
					if (mTimerCombo.isVisible() == false) {
						mTimerLabel.setVisible(true);
						mTimerCombo.setVisible(true);
					}
					mCueTable.refresh();
				}
			}
			else if (EVT.getSource() == mModeCombo && mModeCombo.getSelectedIndex() == 1) {
				// Semi, index 1: the first cue becomes S. Each later cue becomes P when its
				// in-time differs from the last distinct time, otherwise S. For in-times 0, 0,
				// 250, 250, 400 this gives S, S, P, S, P. The timer is forced to Internal and
				// locked.
				if (mCueList != null) {
					mWorkList	= new FireworkCueList(mCueList);
					FireworkCueList.Item INFO	= (FireworkCueList.Item)mWorkList.get(0);
					int ITEMCOUNT				= mWorkList.size();
					int LAST					= INFO.getInTime();
					INFO.setMode("S");
					for (int INDEX = 1; INDEX < ITEMCOUNT; INDEX++) {
						INFO	= (FireworkCueList.Item)mWorkList.get(INDEX);
						int TIME	= INFO.getInTime();
						if (TIME != LAST) {
							INFO.setMode("P");
							LAST	= TIME;
						}
						else {
							INFO.setMode("S");
						}
					}
					mTimerCombo.setSelectedIndex(0);
					mTimerCombo.setEnabled(false);
					if (mTimerCombo.isVisible() == false) {
						mTimerLabel.setVisible(true);
						mTimerCombo.setVisible(true);
					}
					mCueTable.refresh();
				}
			}
			else if (EVT.getSource() == mModeCombo && mModeCombo.getSelectedIndex() == 2) {
				// Single, index 2: the first cue becomes S and every other cue becomes P. The
				// timer row is hidden, but sendCuesTo still reads its current selection.
				if (mCueList != null) {
					mWorkList	= new FireworkCueList(mCueList);
					int ITEMCOUNT				= mWorkList.size();
					FireworkCueList.Item INFO	= (FireworkCueList.Item)mWorkList.get(0);
					INFO.setMode("S");
					for (int INDEX = 1; INDEX < ITEMCOUNT; INDEX++) {
						INFO	= (FireworkCueList.Item)mWorkList.get(INDEX);
						INFO.setMode("P");
					}
					mTimerLabel.setVisible(false);
					mTimerCombo.setVisible(false);
					mCueTable.refresh();
				}
			}
			else if (EVT.getSource() == mPanelCombo) {
				// Choosing a panel copies its address into the address field, which enables
				// Download through the document listener. An entry with no address leaves the
				// field unchanged.
				PanelItem PI	= (PanelItem) mPanelCombo.getSelectedItem();
				if (PI.inetAddr != null) {
					mIPAddrTF.setText(PI.inetAddr.getHostAddress());
				}
			}
		}

		/**
		 * Queued on the event thread so it can be called from the browser's threads. The first
		 * entry enables the combo and fills the address field.
		 */
		protected void addPanel(final PanelItem PANEL) {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					mPanelCombo.addItem(PANEL);
					if (mPanelCombo.getItemCount() == 1) {
						mPanelCombo.setEnabled(true);
						if (PANEL.inetAddr != null) {
							mIPAddrTF.setText(PANEL.inetAddr.getHostAddress());
						}
					}
				}
			});
		}

		protected void progress() {
			// Each call adds one step to the bar, whose range is 0 to 100 as set in initCuePanel.
			mProgressBar.setValue(mProgressBar.getValue() + 1);
		}


		@Override
		public void setVisible(boolean VISIBLE) {
			super.setVisible(VISIBLE);
			// Unregistering on hide stops browser callbacks reaching a closed dialog.
			if (!VISIBLE && HostInfo.isRendezvousEnabled) {
				FireCtrlBrowser.getInstance().removeListener(this);
			}
		}

		private void init() {
			// The button panel is built first because validateContinue uses mBtnContinue, and the
			// address field created in initTargetPanel calls it on every text change.
			mButtonPanel	= initButtonPanel();
			mCueListPanel	= initCuePanel();
			mTargetPanel	= initTargetPanel();
			JPanel PANEL	= (JPanel)getContentPane();
			PANEL.setLayout(new BorderLayout());
			PANEL.add(mTargetPanel, BorderLayout.NORTH);
			PANEL.add(mCueListPanel, BorderLayout.CENTER);
			PANEL.add(mButtonPanel, BorderLayout.SOUTH);
		}

		protected JPanel initButtonPanel() {
			SpringLayout LAYOUT		= new SpringLayout();
			JPanel PANEL			= new JPanel(LAYOUT);

			mBtnCancel				= new JButton(StringConstants.CANCEL);
			mBtnCancel.addActionListener(this);
			PANEL.add(mBtnCancel);

			mBtnContinue			= new JButton(DOWNLOAD);
			mBtnContinue.addActionListener(this);
			// Download stays disabled until the address field holds non-blank text.
			mBtnContinue.setEnabled(false);
			PANEL.add(mBtnContinue);

			// Close is added only so makeSameWidth takes its label into account. It is removed
			// from the panel right after.
			JButton mBtnClose		= new JButton(StringConstants.CLOSE);
			PANEL.add(mBtnClose);

			Component[] COMPS		= {mBtnCancel, mBtnContinue, mBtnClose};
			SpringLayoutHelper.makeSameWidth(LAYOUT, COMPS, 3);
			PANEL.remove(mBtnClose);

			Component CBTN		= COMPS[0];
			Component OKBTN		= COMPS[1];
			// On macOS the two buttons swap places, so Cancel sits at the right edge with Download
			// to its left.
			if (HostInfo.isRunningOnOSX) {
				CBTN	= COMPS[1];
				OKBTN	= COMPS[0];
			}
			LAYOUT.putConstraint(SpringLayout.EAST, OKBTN, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, PANEL);
			LAYOUT.putConstraint(SpringLayout.EAST, CBTN, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, OKBTN);
			// The panel's height follows the bottom of the right-hand button plus the border.
			LAYOUT.putConstraint(SpringLayout.SOUTH, PANEL, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, OKBTN);
			return PANEL;
		}	// initButtonPanel()

		protected JPanel initCuePanel() {
			SpringLayout LAYOUT		= new SpringLayout();
			JPanel PANEL			= new JPanel(LAYOUT);

			// Add the progress bar.
			mProgressBar			= new JProgressBar(0, 100);
			PANEL.add(mProgressBar);

			// Add Name controls.
			mNameLabel				= new JLabel(StringConstants.NAME + " :");
			PANEL.add(mNameLabel);
			mNameTF					= new JTextField(mFwkName);
			PANEL.add(mNameTF);

			// Add FPS controls.
			mFPSLabel				= new JLabel(FPS + " :");
			PANEL.add(mFPSLabel);
			// 25 fps is the default. In this code the chosen rate is only read by CueTableModel to
			// format the time column.
			mFPS25					= new JRadioButton("25", true);
			PANEL.add(mFPS25);
			mFPS30					= new JRadioButton("30");
			PANEL.add(mFPS30);
			mFPS100					= new JRadioButton("100");
			PANEL.add(mFPS100);
			// Give them the same width.
			Component[] COMPS		= {mFPS25, mFPS30, mFPS100};
			SpringLayoutHelper.makeSameWidth(LAYOUT, COMPS, 3);
			// Put them in a group.
			ButtonGroup GROUP		= new ButtonGroup();
			GROUP.add(mFPS25);
			GROUP.add(mFPS30);
			GROUP.add(mFPS100);
			// Set the name TF to have the same width as the 3 above.
			SpringLayout.Constraints WC	= LAYOUT.getConstraints(mNameTF);
			// The name field spans the three radio buttons' combined width plus two 6-pixel
			// allowances, so it lines up with the frame-rate row beneath it.
			WC.setWidth(Spring.constant(LAYOUT.getConstraints(mFPS25).getWidth().getValue() + LAYOUT.getConstraints(mFPS30).getWidth().getValue() + LAYOUT.getConstraints(mFPS100).getWidth().getValue() + 6 + 6));

			// Add Timer controls.
			mTimerLabel				= new JLabel(TIMER + " :");
			PANEL.add(mTimerLabel);
			mTimerCombo 			= new JComboBox();
			// The order of these items must match the TIMERS array in sendCuesTo, which looks it
			// up by index.
			mTimerCombo.addItem("Internal");
			mTimerCombo.addItem("SMPTE");
			mTimerCombo.addItem("SMPTE Sync");
			PANEL.add(mTimerCombo);

			// Add Mode controls.
			mModeLabel				= new JLabel(MODE + " :");
			PANEL.add(mModeLabel);
			mModeCombo 				= new JComboBox();
			// Add the combo items...
			mModeCombo.addItem("Auto");
			mModeCombo.addItem("Semi");
			mModeCombo.addItem("Single");
			PANEL.add(mModeCombo);
			mModeCombo.addActionListener(this);
			// Make them the same size...
			COMPS		= new Component[2];
			COMPS[0]	= mModeCombo;
			COMPS[1]	= mTimerCombo;
			SpringLayoutHelper.makeSameWidth(LAYOUT, COMPS, 2);

			// Make the label bounds the same.
			COMPS		= new Component[2];
			COMPS[0]	= mNameLabel;
			COMPS[1]	= mFPSLabel;
			SpringLayoutHelper.makeSameWidth(LAYOUT, COMPS, 2);

			// Layout the components on one row.
			COMPS		= new Component[4];
			COMPS[0]	= mNameLabel;
			COMPS[1]	= mNameTF;
			COMPS[2]	= mModeLabel;
			COMPS[3]	= mModeCombo;
			WC			= LAYOUT.getConstraints(COMPS[0]);
			WC.setX(SpringLayoutHelper.HORZBORDERSPRING);
			WC.setY(SpringLayoutHelper.VERTBORDERSPRING);
			// The first row starts at the border, and its bounding rectangle's bottom edge
			// positions the second row.
			Rectangle topRowRect	= SpringLayoutHelper.layoutHorizontally(LAYOUT, COMPS, 4, true);

			// Layout the components on one row.
			COMPS		= new Component[6];
			COMPS[0]	= mFPSLabel;
			COMPS[1]	= mFPS25;
			COMPS[2]	= mFPS30;
			COMPS[3]	= mFPS100;
			COMPS[4]	= mTimerLabel;
			COMPS[5]	= mTimerCombo;
			WC			= LAYOUT.getConstraints(COMPS[0]);
			WC.setX(SpringLayoutHelper.HORZBORDERSPRING);
			// The second row starts one vertical gap below the first row's bottom.
			WC.setY(Spring.sum(Spring.constant((int)topRowRect.getMaxY()), SpringLayoutHelper.VERTSPACESPRING));
			Rectangle secondRowRect	= SpringLayoutHelper.layoutHorizontally(LAYOUT, COMPS, 6, true);

			// Anchor the progress bar to the bottom of the panel.
			WC					= LAYOUT.getConstraints(mProgressBar);
			// The progress bar stretches between the side borders and is pinned to the bottom of
			// the panel.
			WC.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
			LAYOUT.putConstraint(SpringLayout.WEST, mProgressBar, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, PANEL);
			LAYOUT.putConstraint(SpringLayout.EAST, mProgressBar, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, PANEL);
			LAYOUT.putConstraint(SpringLayout.SOUTH, mProgressBar, SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, PANEL);

			// Create a scroll pane and place the table in it.
			mCueTable				= new CueTable();
			CustomScrollPane SCROLLPANE	= new CustomScrollPane(mCueTable);
			SCROLLPANE.setBorder(BorderFactory.createLoweredBevelBorder());
			PANEL.add(SCROLLPANE);
			// Set up the constraint-rules for the table.
			WC					= LAYOUT.getConstraints(SCROLLPANE);
			WC.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
			WC.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 150, Integer.MAX_VALUE));
			LAYOUT.putConstraint(SpringLayout.WEST, SCROLLPANE, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.WEST, PANEL);
			// The table's scroll pane fills the space between the second row and the progress bar.
			LAYOUT.putConstraint(SpringLayout.NORTH, SCROLLPANE, Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)secondRowRect.getMaxY())), SpringLayout.NORTH, PANEL);
			LAYOUT.putConstraint(SpringLayout.EAST, SCROLLPANE, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, PANEL);
			LAYOUT.putConstraint(SpringLayout.SOUTH, SCROLLPANE, SpringLayoutHelper.VERTSPACESPRINGNEG, SpringLayout.NORTH, mProgressBar);

			PANEL.setBorder(BorderFactory.createTitledBorder("Firework Properties:"));
			return PANEL;
		}	// initCuePanel()

		private JPanel initTargetPanel() {
			SpringLayout LAYOUT		= new SpringLayout();
			JPanel PANEL			= new JPanel(LAYOUT);

			mPanelCombo				= new JComboBox();
			// Stays disabled until addPanel supplies the first entry.
			mPanelCombo.setEnabled(false);
			PANEL.add(mPanelCombo);
			mIPAddrTF				= new JTextField("");
			mIPAddrTF.getDocument().addDocumentListener(this);
			PANEL.add(mIPAddrTF);

			SpringLayout.Constraints WC	= LAYOUT.getConstraints(mPanelCombo);
			WC.setX(SpringLayoutHelper.HORZBORDERSPRING);
			WC.setY(SpringLayoutHelper.VERTBORDERSPRING);
			// The combo has a fixed width of 150. The address field is constrained below to take
			// the rest of the row up to the right border.
			WC.setWidth(Spring.constant(150));

			// Layout the components on one row.
			Component[] COMPS	= {mPanelCombo, mIPAddrTF};
			Rectangle PP		= SpringLayoutHelper.layoutHorizontally(LAYOUT, COMPS, 2, true);

			WC	= LAYOUT.getConstraints(mIPAddrTF);
			WC.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
			LAYOUT.putConstraint(SpringLayout.WEST, mIPAddrTF, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, mPanelCombo);
			LAYOUT.putConstraint(SpringLayout.EAST, mIPAddrTF, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, PANEL);

			WC	= LAYOUT.getConstraints(PANEL);
			WC.setConstraint(SpringLayout.EAST, Spring.constant(50, 100, Integer.MAX_VALUE));
			// The panel's height is the bottom of the row plus one vertical gap.
			WC.setConstraint(SpringLayout.SOUTH, Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int)PP.getMaxY())));
			PANEL.setBorder(BorderFactory.createTitledBorder("Select Target:"));
			return PANEL;
		}	// initTargetPanel()


		private void sendCuesTo(final String IP, final int PORT) {
			// When called on the event thread, it re-posts itself to the shared executor and
			// returns, so the file work and network transfer never block the UI.
			if (SwingUtilities.isEventDispatchThread()) {
				Pyro_Manager.executor.execute(new Runnable() {
					public void run() {
						sendCuesTo(IP, PORT);
					}
				});
				return;
			}
			try {
				// Save the CueList to file.
				File TMPFILE					= File.createTempFile("fctrl-", "cue");
				String[] MODES					= {"AUTO","SEMI","SINGLE"};
				String[] TIMERS					= {"INTERNAL","SMPTE","SMPTESYNC"};
				String ORIGNAME					= mWorkList.getParentFirework().getName();
				// The firework's name is replaced by the name field's text only while the file is
				// written, then restored. The mode and timer strings are chosen by the combos'
				// indices.
				mWorkList.getParentFirework().setName(mNameTF.getText().trim());
				XMLFirework.saveCuesToFile(TMPFILE, mWorkList, MODES[mModeCombo.getSelectedIndex()], TIMERS[mTimerCombo.getSelectedIndex()]);
				// Restore the workfiles name.
				mWorkList.getParentFirework().setName(ORIGNAME);
				// Open the TMPFILE and send to FIRECTRL.
				FireCtrl CTRL					= new FireCtrl(FireCtrlBrowser.getInstance(), "FireCTRL", IP, PORT);
				// The remote path uses the firework's own name, not the name field, e.g. "SHOW"
				// gives "/fireworks/SHOW.xml".
				CTRL.downloadFile(TMPFILE, String.format("/fireworks/%s.xml", ORIGNAME), null);
				// Progressbar is set to max and buttons to close from cancel.
				final JProgressBar PROGRESS		= mProgressBar;
				final JButton OKBTN				= mBtnContinue;
				final JButton CBTN				= mBtnCancel;
				// Swing updates are posted back to the event thread. Once Cancel reads Close,
				// pressing it closes the dialog, because mIsTransfering is false.
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						PROGRESS.setValue(PROGRESS.getMaximum());
						CBTN.setText(StringConstants.CLOSE);
						OKBTN.setEnabled(false);
						mDownloadComplete			= true;
					}
				});
			}
			catch (UnknownHostException ex) {
				throw new RuntimeException(ex);
			} catch (IOException ex) {
				throw new RuntimeException(ex);
			}
		}

		public void changedUpdate(DocumentEvent e) {validateContinue();}
		public void insertUpdate(DocumentEvent e) {validateContinue();}
		public void removeUpdate(DocumentEvent e) {validateContinue();}

		/**
		 * Blank or whitespace-only text keeps Download disabled.
		 */
		private void validateContinue() {
			mBtnContinue.setEnabled(mIPAddrTF.getText().trim().length() > 0);
		}

		/**
		 * Both browser callbacks do nothing in this dialog.
		 */
		public void fireCtrlAdded() {
		}

		public void fireCtrlRemoved() {
		}

		/**
		 * Hostname checks go to the default verifier of HttpsURLConnection.
		 */
		public boolean verify(String arg0, SSLSession arg1) {
			return HttpsURLConnection.getDefaultHostnameVerifier().verify(arg0, arg1);
		}

		/**
		 * One entry in the panel combo, shown by name. A null name is stored as an empty string,
		 * and inetAddr stays null until set.
		 */
		class PanelItem {
			public String name;
			public String error;
			public boolean selected;
			public InetAddress inetAddr;
			public Timer timer;
			private PanelItem(String NAME) {
				name				= (NAME != null) ? NAME : "";
				inetAddr			= null;
				error				= null;
				selected			= false;
			}

			@Override
			public String toString() {
				return name;
			}
		}

		/**
		 * Combo editor for the mode column. It commits the choice when the popup closes, and a
		 * change can retime the Auto rows that follow the edited row.
		 */
		public class ModeEditor extends AbstractCellEditor implements PopupMenuListener, TableCellEditor {
			private String[]		mModes;
			private JComboBox		mModeCombo			= new JComboBox();
			/**
			 * Set each time editing starts. mCanceled is reset there too, so only a dismissal
			 * during the current edit skips the change.
			 */
			private int				mCurrentRow			= -1;
			private boolean			mCanceled;

			public ModeEditor(int ALIGNMENT) {
				super();
				mModes				= new String[3];
				mModes[0]			= "A";
				mModes[1]			= "S";
				mModes[2]			= "P";
				mModeCombo.addPopupMenuListener(this);
				// On macOS the combo gets a smaller font and a zero visual margin through a Quaqua
				// client property.
				if (HostInfo.isRunningOnOSX) {
					Font FONT		= new Font("Lucida Grande", Font.PLAIN, 11);
					if (FONT != null) {
						mModeCombo.setFont(FONT);
					}
					mModeCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				}
			}

			/**
			 * START must be a row in mode A. The loop walks upward while rows are in mode A and
			 * returns the index of the first row above the run that is not Auto, or 0 when the run
			 * reaches the top. For modes S, P, A, A and START 3 it returns 1.
			 */
			public int getAutoStart(int START) {
				if (START < 0) {
					throw new IllegalArgumentException("Invalid start in ModeEditor.getAutoStart()!");
				}
				if (((FireworkCueList.Item)mWorkList.get(START)).getMode().compareTo("A") != 0) {
					throw new IllegalArgumentException("mode is not \"A\"!");
				}
				while (START > 0) {
					FireworkCueList.Item NEXTINFO	= (FireworkCueList.Item)mWorkList.get(START);
					if (NEXTINFO.getMode().compareTo("A") != 0) {
						break;
					}
					START--;
				}
				return START;
			}

			public Object getCellEditorValue() {
				return mModeCombo.getSelectedItem();
			}

			/**
			 * The three letters are re-added on every edit and the row's current mode is
			 * preselected. A mode outside A, S and P leaves the first entry, A, selected.
			 */
			public Component getTableCellEditorComponent(JTable table, Object VALUE, boolean IS_SELECTED, int ROW, int COL) {
				mCurrentRow			= ROW;
				mCanceled			= false;
				mModeCombo.removeAllItems();
				FireworkCueList.Item INFO = (FireworkCueList.Item)mWorkList.get(ROW);
				int MODE	= -1;
				for (int INDEX = 0; INDEX < mModes.length; INDEX++) {
					mModeCombo.addItem(mModes[INDEX]);
					if (INFO.getMode().compareTo(mModes[INDEX]) == 0) {
						MODE	= INDEX;
					}
				}
				if (MODE != -1) {
					mModeCombo.setSelectedIndex(MODE);
				}
				return mModeCombo;
			}

			public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
				if (!mCanceled) {
					String NEWMODE					= (String)mModeCombo.getSelectedItem();
					FireworkCueList.Item CURR_INFO	= (FireworkCueList.Item)mWorkList.get(mCurrentRow);
					// Picking the mode the row already has changes nothing and only ends editing.
					if (CURR_INFO == null || CURR_INFO.getMode().compareTo(NEWMODE) == 0) {
						fireEditingStopped();
						return;
					}
					CURR_INFO.setMode(NEWMODE);
					// Setting A turns a directly following S into P. The row's time becomes its
					// original gap from the row getAutoStart returns, or 0 at the top. For modes
					// S, P, P with original times 0, 500, 740, setting row 2 to A gives 740 - 500
					// = 240.
					if (NEWMODE.compareTo("A") == 0) {
						// If the next workitems mode is "S", set it to P.
						if (mWorkList.size() > mCurrentRow + 1) {
							FireworkCueList.Item NEXT	= (FireworkCueList.Item)mWorkList.get(mCurrentRow + 1);
							if (NEXT.getMode().compareTo("S") == 0) {
								NEXT.setMode("P");
							}
						}
						int FROM_INDEX					= getAutoStart(mCurrentRow);
						if (FROM_INDEX != mCurrentRow) {
							int DELTA_TIME				= ((FireworkCueList.Item)mCueList.get(mCurrentRow)).getInTime() - ((FireworkCueList.Item)mCueList.get(FROM_INDEX)).getInTime();
							CURR_INFO.setInTime(DELTA_TIME);
						}
						else {
							CURR_INFO.setInTime(0);
						}
					}
					// This runs for every mode change, not only a change to A. When the edited row
					// leaves Auto, the Auto rows after it restart from 0 plus their original gaps.
					if (mCurrentRow < mWorkList.size() - 1) {
						int CURRENT				= mCurrentRow + 1;
						FireworkCueList.Item NEXT	= (FireworkCueList.Item)mWorkList.get(CURRENT);
						// Each following Auto row gets the previous row's time (zero when that row
						// is not in Auto) plus the original gap between them, e.g. previous 240
						// and original times 740 and 800, so 300. The walk stops at the first row
						// not in Auto or at the end of the list.
						while (NEXT.getMode().compareTo("A") == 0) {
							int DELTA_TIME		= ((FireworkCueList.Item)mCueList.get(CURRENT)).getInTime() - ((FireworkCueList.Item)mCueList.get(CURRENT - 1)).getInTime();
							NEXT.setInTime((CURR_INFO.getMode().compareTo("A") == 0 ? CURR_INFO.getInTime() : 0) + DELTA_TIME);
							CURRENT++;
							if (CURRENT == mWorkList.size()) {
								break;
							}
							CURR_INFO		= NEXT;
							NEXT			= (FireworkCueList.Item)mWorkList.get(CURRENT);
						}
					}
					// Redraws the table from the updated working list.
					mCueTable.refresh();
				}
				// Editing ends on every path, including a cancelled popup.
				fireEditingStopped();
			}

			public void popupMenuWillBecomeVisible(PopupMenuEvent arg0) {
			}
			public void popupMenuCanceled(PopupMenuEvent arg0) {
				// Set when the popup is dismissed without a choice, so
				// popupMenuWillBecomeInvisible leaves the row untouched.
				mCanceled = true;
			}
		}	// class ModeEditor

		/***********************************************************************
		 * <code>CueTableModel()</code> extends <code>AbstractTableModel</code>.
		 * This is the model for <code>CueTable</code>.
		 ***********************************************************************/
		class CueTableModel extends AbstractTableModel {
			/**
			 * Column order is cue, time, note, address, mode. getValueAt, the widths set in
			 * CueTable and the editable columns 2 and 4 all depend on it.
			 */
			private String[]		mColumns			= new String[5];

			private CueTableModel() {
				mColumns[0]					= CUE;
				mColumns[1]					= TIME;
				mColumns[2]					= StringConstants.NOTE;
				mColumns[3]					= ADDR;
				mColumns[4]					= MODE;
			}

			public int getColumnCount() {
				return mColumns.length;
			}

			public String getColumnName(int INDEX) {
				return mColumns[INDEX];
			}

			public int getRowCount() {
				// With no working list the table shows no rows.
				return (mWorkList != null) ? mWorkList.size() : 0;
			}

			public Object getValueAt(int ROW, int COL) {
				FireworkCueList.Item INFO	= (mWorkList != null) ? (FireworkCueList.Item)mWorkList.get(ROW) : null;
				if (INFO == null) return "null!";
				switch (COL) {
					case 0:
						return NUMFMT.format(ROW);
					case 1:
						// The time appears only when the dialog's Mode selector is Auto or the row
						// itself is in mode A. Otherwise it falls through to an empty string. It
						// is formatted at the chosen rate of 25, 30 or 100 fps.
						if (mModeCombo.getSelectedIndex() == 0 || INFO.getMode().compareTo("A") == 0) {
							return FrameTextField.toString(INFO.getInTime(), (mFPS25.isSelected() ? 25 : (mFPS30.isSelected() ? 30 : 100)));
						}
						break;
					case 2:
						return INFO.getNote();
					case 3:
						return INFO.getChannel() + INFO.getOutlet();
					case 4:
						return INFO.getMode();
				}
				return "";
			}
		}	// class CueTableModel

		/***********************************************************************
		 * <code>CueTable()</code> extends <code>PMAbstractTable</code>.
		 ***********************************************************************/
		class CueTable extends PMAbstractTable {
			private ModeEditor		mModeEditor;

			private CueTable() {
				super();
				setModel(new CueTableModel());
				mModeEditor						= new ModeEditor(getCellAlignment(0, 4));
				TableColumnModel TCM			= getColumnModel();
				TableColumn TC					= null;
				FontMetrics FM					= getFontMetrics(getFont());

				// Each width is the larger of the header text plus four x's and a sample value.
				// The time column's minimum equals its maximum so it stays fixed. The note column
				// only gets a minimum, so it takes the remaining width.
				TCM.getColumn(0).setMaxWidth(Math.max(FM.stringWidth(CUE + "xxxx"), FM.stringWidth("99999")));
				TC								= TCM.getColumn(1);
				TC.setMaxWidth(Math.max(FM.stringWidth(TIME + "xxxx"), FM.stringWidth("xx99:99:99:99xx")));
				TC.setMinWidth(TC.getMaxWidth());
				TCM.getColumn(2).setMinWidth(Math.max(FM.stringWidth(StringConstants.NOTE + "xxxx"), FM.stringWidth("999999")));
				TCM.getColumn(3).setMaxWidth(Math.max(FM.stringWidth(ADDR + "xxxx"), FM.stringWidth("999999")));
				TCM.getColumn(4).setMaxWidth(Math.max(FM.stringWidth(MODE + "xxxx"), FM.stringWidth("999999")));
			}	// constructor

			public int getCellAlignment(int ROW, int COL) {
				// Every column except the note is centred.
				return (COL == 2) ? super.getCellAlignment(ROW, COL) : SwingConstants.CENTER;
			}

			public TableCellEditor getCellEditor(int ROW, int COL) {
				// Only the mode column uses ModeEditor. Every other column uses the inherited
				// editor.
				if (COL == 4) {
					return mModeEditor;
				}
				return super.getCellEditor(ROW, COL);
			}

			public String getStringValue(int ROW, int COL) {
				FireworkCueList.Item INFO	= (mWorkList != null) ? (FireworkCueList.Item)mWorkList.get(ROW) : null;
				// Returns the note whatever the column.
				return (INFO != null) ? INFO.getNote() : "";
			}

			/**
			 * The note is trimmed and cut to 40 characters, then written to both the working item
			 * and the source item. That way the edit survives a mode change that rebuilds
			 * mWorkList from mCueList.
			 */
			public void setStringValue(int ROW, int COL, String VALUE) {
				FireworkCueList.Item INFO	= (mWorkList != null) ? (FireworkCueList.Item)mWorkList.get(ROW) : null;
				String VAL					= VALUE.trim();
				if (VAL.length() > MAXNOTELEN) {
					VAL						= VAL.substring(0, MAXNOTELEN);
				}
				if (INFO != null) {
					INFO.setNote(VAL);
				}
				((FireworkCueList.Item)mCueList.get(ROW)).setNote(VAL);
			}

			public boolean isCellEditable(int ROW, int COL) {
				// Notes are always editable. Modes are editable only while the dialog's Mode
				// selector is Semi, index 1.
				return ((COL == 2) || ((COL == 4) && (mModeCombo.getSelectedIndex() == 1)));
			}
		}	// class CueTable
	}	// class DLDialog
}
