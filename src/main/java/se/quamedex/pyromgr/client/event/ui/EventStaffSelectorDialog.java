/*
 * Runs a modal dialog where the user ticks employees to staff an event shown in an EventView.
 * mStaffMap holds the contact keys currently ticked, seeded from the parent's staff list, and the
 * table reads and toggles it row by row. Rows come from an employee ID list fetched through the
 * parent's connection: getRowCount requests the list while none is held, and setIDList stores it
 * and refreshes the table. After the dialog closes, getSelection merges the ticked keys with the
 * parent's existing staff entries.
 */
package se.quamedex.pyromgr.client.event.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.contacts.ContactIDListRequestor;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.event.EventStaff;
import se.quamedex.pyromgr.client.event.EventStaffInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class EventStaffSelectorDialog extends JDialog implements ActionListener {
	private static final String TITLE;
	private static final String RESPONSIBLE;
	private static final String QUALIFIED;

	static {
        ResourceBundle EventStrings = ResourceBundle.getBundle("EventStrings", Preferences.getUserLocale());
		TITLE = EventStrings.getString("selectStaffDialogTitle");
		RESPONSIBLE = EventStrings.getString("incharge");
		QUALIFIED = EventStrings.getString("qualified");
	}

	private EventView mParent;

	private StaffTable mStaffTable;

	private JButton mBtnOK;

	private JButton mBtnCancel;

	/**
	 * Maps each ticked contact key to itself and is used as a set; membership is what the checkbox
	 * column shows.
	 */
	private HashMap mStaffMap;

	/**
	 * Copy of the parent's staff taken at construction; getSelection edits and returns this copy.
	 */
	private List mCurStaffList;

	/**
	 * Employee contact IDs, one per table row; null until setIDList supplies them.
	 */
	private IntBuffer mStaffList = null;

	/**
	 * Starts true and only the OK button clears it, so closing the dialog any other way counts as
	 * canceled.
	 */
	private boolean mWasCanceled = true;

	public EventStaffSelectorDialog(EventView parent) {
		super(parent, TITLE);

		mParent = parent;

		mStaffMap = new HashMap(32);
		// Seeds the ticked set so that the parent's current staff appear checked.
		mCurStaffList = new ArrayList(mParent.getStaff());
		for (int ii = 0; ii < mCurStaffList.size(); ii++) {
			Integer key = new Integer(((EventStaffInterface) mCurStaffList.get(ii)).getContact().getKey());
			mStaffMap.put(key, key);
		}

		init();

		setSize(200, 275);

		setModal(true);

		// Centers the dialog horizontally and places it a third of the way down over the parent,
		// or over the screen when there is no parent. A parent at x 100 that is 800 wide gives x
		// 400 for the 200-wide dialog. The position is then pulled back so the right and bottom
		// edges stay on screen.
		Rectangle parentBounds = parent != null ? parent.getBounds() : null;

		Dimension scrSz = Toolkit.getDefaultToolkit().getScreenSize();
		int screenHeight = (int) scrSz.getHeight();
		int screenWidth = (int) scrSz.getWidth();

		Rectangle bounds = getBounds();

		int xPos = 0, yPos = 0;
		if (parentBounds != null) {
			xPos = (int) (parentBounds.getMinX() + (parentBounds.getWidth() - bounds.getWidth()) / 2.0);
			yPos = (int) (parentBounds.getMinY() + (parentBounds.getHeight() - bounds.getHeight()) / 3.0);
		} else {
			xPos = ((int) (screenWidth - bounds.getWidth())) / 2;
			yPos = ((int) (screenHeight - bounds.getHeight())) / 3;
		}

		if (xPos > (screenWidth - bounds.getWidth())) {
			xPos = (int) (screenWidth - bounds.getWidth());
		}

		if (yPos > (screenHeight - bounds.getHeight())) {
			yPos = (int) (screenHeight - bounds.getHeight());
		}

		setBounds(xPos, yPos, (int) bounds.getWidth(), (int) bounds.getHeight());
	}

	/**
	 * Records which button closed the dialog before hiding it; getSelection reads that flag.
	 */
	public void actionPerformed(ActionEvent ae) {
		if (ae.getSource() == mBtnOK) {
			mWasCanceled = false;
			setVisible(false);
		} else if (ae.getSource() == mBtnCancel) {
			mWasCanceled = true;
			setVisible(false);
		}
	}

	/**
	 * Returns null if the dialog was canceled. Otherwise it walks the staff list backwards, so
	 * removing by index skips nothing. It drops entries whose contact is no longer ticked and
	 * takes the kept ones out of the map; keys still in the map then become new EventStaff
	 * entries. For example, staff contacts 5 and 7 with keys 7 and 9 ticked yield the existing
	 * entry for 7 plus a new one for 9.
	 */
	public java.util.List getSelection() {
		if (mWasCanceled) {
			return null;
		}

		for (int ii = mCurStaffList.size() - 1; ii >= 0; ii--) {
			EventStaffInterface esi = (EventStaffInterface) mCurStaffList.get(ii);
			Integer key = new Integer(esi.getContact().getKey());
			if (mStaffMap.get(key) == null) {
				mCurStaffList.remove(ii);
			} else {
				mStaffMap.remove(key);
			}
		}

		EventStaffInterface esi = null;
		ContactInterface ci = null;
		Iterator iter = mStaffMap.values().iterator();
		while (iter.hasNext()) {
			Object obj = iter.next();
			if (obj != null) {
				Integer contactKey = (Integer) obj;
				ci = mParent.getConnection()
						.getContactsHandler()
						.getContact(contactKey.intValue());
				// New entries use 0 as the first EventStaff argument, with the contact looked up
				// by key in the contacts handler.
				esi = new EventStaff(0, ci);
				mCurStaffList.add(esi);
			}
		}

		return mCurStaffList;
	}

	/**
	 * The table scroller fills the top of the dialog. The OK and Cancel buttons share one width at
	 * the bottom right, and the scroller's bottom edge sits above them.
	 */
	private void init() {
		SpringLayout sprlay = new SpringLayout();

		JPanel contentPanel = (JPanel) getContentPane();
		contentPanel.setLayout(sprlay);

		mStaffTable = new StaffTable();
		CustomScrollPane scroller = new CustomScrollPane(mStaffTable);
		scroller.setBorder(BorderFactory.createLoweredBevelBorder());
		contentPanel.add(scroller);

		SpringLayout.Constraints cnstr;
		cnstr = sprlay.getConstraints(scroller);
		cnstr.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, 20000));
		cnstr.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 120, 20000));
		sprlay.putConstraint(SpringLayout.WEST, scroller, SpringLayoutHelper.HORZBORDERSPRING,
			SpringLayout.WEST, contentPanel);
		sprlay.putConstraint(SpringLayout.NORTH, scroller, SpringLayoutHelper.VERTBORDERSPRING,
			SpringLayout.NORTH, contentPanel);
		sprlay.putConstraint(SpringLayout.EAST, scroller, SpringLayoutHelper.HORZBORDERSPRINGNEG,
			SpringLayout.EAST, contentPanel);

		mBtnCancel = new JButton(StringConstants.CANCEL);
		mBtnCancel.addActionListener(this);
		mBtnOK = new JButton(StringConstants.OK);
		mBtnOK.addActionListener(this);

		contentPanel.add(mBtnOK);
		contentPanel.add(mBtnCancel);

		Component comps[] = new Component[2];
		comps[0] = mBtnOK;
		comps[1] = mBtnCancel;
		// On macOS, Cancel comes first and OK sits rightmost; elsewhere, OK sits to the left of
		// Cancel.
		if (Pyro_Manager.isRunningOnOSX) {
			comps[0] = mBtnCancel;
			comps[1] = mBtnOK;
		}
		SpringLayoutHelper.makeSameWidth(sprlay, comps, comps.length);
		// comps[1] is anchored to the scroller's right edge and the bottom border; comps[0] sits
		// to its left with the same top.
		sprlay.putConstraint(SpringLayout.EAST, comps[1], 0, SpringLayout.EAST, scroller);
		sprlay.putConstraint(SpringLayout.SOUTH, comps[1], SpringLayoutHelper.VERTBORDERSPRINGNEG,
			SpringLayout.SOUTH, contentPanel);
		sprlay.putConstraint(SpringLayout.EAST, comps[0], SpringLayoutHelper.HORZSPACESPRINGNEG,
			SpringLayout.WEST, comps[1]);
		sprlay.putConstraint(SpringLayout.NORTH, comps[0], 0, SpringLayout.NORTH, comps[1]);
		sprlay.putConstraint(SpringLayout.SOUTH, scroller, SpringLayoutHelper.VERTSPACESPRINGNEG,
			SpringLayout.NORTH, comps[1]);
	}

	/**
	 * Table whose checkbox column is backed by mStaffMap: row n shows as checked when the nth ID
	 * in mStaffList is a key in the map.
	 */
	class StaffTable extends PMAbstractTable {
		private StaffTable() {
			setModel(new StaffTableModel());

			this.getColumnModel().getColumn(0).setMaxWidth(20); // Boolean selected flag
		}

		public boolean getBooleanValue(int row, int col) {
			int pvId = mStaffList.get(row);
			Integer key = new Integer(pvId);
			return (mStaffMap.get(key) != null);
		}

		/**
		 * Ticking adds the row's contact key to the map and unticking removes it; getSelection
		 * later reads the result.
		 */
		public void setBooleanValue(int row, int col, boolean newVal) {
			int pvId = mStaffList.get(row);
			Integer key = new Integer(pvId);
			if (newVal) {
				mStaffMap.put(key, key);
			} else {
				mStaffMap.remove(key);
			}
		}

		/**
		 * getCellAlignment() returns the cell alignment used by e.g.
		 * the <tt>DefaultTableCellRenderer</tt>.
		 * <p>
		 * See <b>PMAbstractTable.getCellAlignment</b> for more info!
		 *
		 * Overridden to center the selection column.
		 *
		 * @param row Table row for the cell which alignment shall be retreived.
		 * @param col Table column for the cell which alignment shall be retreived.
		 * @return Returns the cell's alignment.
		 * @see javax.swing.SwingConstants
		 */
		public int getCellAlignment(int row, int col) {
			if (col == 0) {
				return SwingConstants.CENTER;
			}
			return super.getCellAlignment(row, col);
		}

		/**
		 * getCellType() returns the cell data type.
		 *
		 * @param row Table row for the cell which type shall be retreived.
		 * @param col Table column for the cell which type shall be retreived.
		 * @return Returns the cell's type; the selection column uses type 4.
		 */
		public int getCellType(int row, int col) {
			if (col == 0) {
				return CT_CHECKBOX;
			}

			return super.getCellType(row, col);
		}

		/**
		 * Column 0 is forced editable so its checkbox can be toggled; other columns defer to
		 * PMAbstractTable.
		 */
		public boolean isCellEditable(int row, int column) {
			if (column == 0) {
				return true;
			}
			return super.isCellEditable(row, column);
		}
	}

	/**
	 * Two-column model: an empty-titled checkbox column and the contact name. As a
	 * ContactIDListRequestor, it also receives the employee ID list.
	 */
	class StaffTableModel extends AbstractTableModel implements ContactIDListRequestor {
		private String mColumns[] = new String[2];

		private StaffTableModel() {
			mColumns[0] = " ";
			mColumns[1] = StringConstants.NAME;
		}

		public int getColumnCount() {
			return mColumns.length;
		}

		public String getColumnName(int column) {
			return mColumns[column];
		}

		public int getRowCount() {
			// Until the ID list has arrived, request it and report no rows.
			if (mStaffList == null) {
				mParent.getConnection()
						.getContactsHandler()
						.getEmployeeIDList(0, null, this);
				return 0;
			}
			// The row count is the buffer's capacity.
			return mStaffList.capacity();
		}

		/**
		 * Column 0 yields an empty string, because its ticked state is held in mStaffMap. Column 1
		 * shows the contact's toString, or an empty string when the row lies past the buffer's
		 * limit or the contact lookup returns null.
		 */
		public Object getValueAt(int row, int col) {
			if (col == 0) {
				return "";
			}

			if ((mStaffList != null) && (mStaffList.limit() > row)) {
				int pvId = mStaffList.get(row);
				ContactInterface ci = mParent.getConnection()
						.getContactsHandler()
						.getContact(pvId);

				if (ci != null) {
					switch (col) {
					case 1:
						return ci.toString();
					}
				}
			}
			return "";
		}

		/**
		 * Once the list is stored, getRowCount stops requesting it. The null check covers a reply
		 * arriving before the table field is assigned.
		 */
		public void setIDList(int requestId, IntBuffer idList) {
			mStaffList = idList;
			if (mStaffTable != null) {
				mStaffTable.refresh();
			}
		}
	}
}
