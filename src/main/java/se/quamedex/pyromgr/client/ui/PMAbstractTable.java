package se.quamedex.pyromgr.client.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.SystemColor;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JRadioButton;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.TableModelEvent;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.NumberTextField;

/**
 * Superclass for PyroManagers JTable:s
 */
public class PMAbstractTable extends JTable implements MouseListener
	{
	private static final String	TCD_ITEMNAME;
	private static final String	TCD_TITLE;

	public static final int	CT_TEXT				= 1;
	public static final int	CT_INTEGER			= 2;
	public static final int	CT_DECIMAL			= 3;
	public static final int	CT_CHECKBOX			= 4;
	public static final int	CT_RADIOBTN 		= 5;
	public static final int	CT_ICON				= 6;
	public static final int	CT_GRAPHICS			= 7;
	public static final int	CT_COMBOBOX			= 8;

	static
		{
		ResourceBundle	rb = ResourceBundle.getBundle(
				"Pyro_Managerstrings", Preferences.getUserLocale());

		TCD_ITEMNAME= rb.getString("configTableItem");
		TCD_TITLE	= rb.getString("configTableDlogTitle");
		}

	protected static final Color		COLORTABLEGRID			= new Color(220, 220, 220);
	protected static final Color		COLORTABLENOEDIT		= new Color(245, 245, 245);  
	protected static final Color		COLORTABLESTRIPES		= new Color(230,230,250);
	protected static final Color		COLORTABLESTRIPESNOEDIT	= new Color(225,225,245); 
	
	private Point		mToolTipPoint 		= new Point(0,0);
	private JMenu		mConfigMenu			= null;
	private JPopupMenu	mPopupMenu			= null;
	private JScrollPane	mScrollPane			= null;
	private ArrayList	mDisabledColumns	= null;
	private Timer		mRefreshTimer		= null;
	private TableModelEvent
						mTableModelEvent;

	private boolean		mShowEditableCells	= true;

	private TableCellEditor[]
						mEditors;
	private TableCellRenderer[]
						mRenderers;

	
	public PMAbstractTable()
		{
		super();

		setupBasicProperties();

		addMouseListener(this);
		}

	/**The name says it all. This bool indicates if cells
	 * that are not editable should be painted
	 * differently to indicate editability.
	 * This is useful if you have some tables that have mixed editability
	 * and you don't want to force the user to find out this by trying.*/
	public boolean getShowEditableCells()
		{
		return mShowEditableCells;
		}
	
	public boolean setShowEditableCells(boolean val)
		{
		boolean	oldVal	= getShowEditableCells();
		mShowEditableCells	= val;
		
		return oldVal;
		}
	
	/**Makes sure the specified element of the model is visible.*/
	public void	ensureVisible(int offset)
		{
		if (mScrollPane == null)
			throw new NullPointerException(
				"You need to setScrollPane(JScrollPane jsp) before calling ensureVisible()!");

		final JScrollBar	jsb = mScrollPane.getVerticalScrollBar();

		// A scroll bar the user is dragging is left alone so the user's own scroll is not
		// overridden.
		if ((jsb == null) || jsb.getValueIsAdjusting())
			return;

		// Clamp the requested model row into range: an empty model or a negative offset does
		// nothing, and an offset past the end becomes the last row.
		int	min = getModel().getRowCount();

		if (min == 0)
			return;
		else if (offset >= min)
			offset = min - 1;
		else if (offset < 0)
			return;

		int	h	= getRowHeight();

		// Row top in pixels, row index times the uniform row height. With a height of 16, row 10
		// gives 160.
		min		= offset * h;
		offset	= jsb.getValue();
		// The last row top that still fits inside one page of the viewport. With a value of 100, a
		// block increment of 200 and a height of 16, max is 284.
		int max	= offset + jsb.getBlockIncrement(1) - h;

		// Scroll only when the row lies above the current top or below the last fully visible row
		// top.
		if ((min < offset) || (min > max))
			{
			// When scrolling down, take away a page less one row so the target row ends up at the
			// bottom of the view instead of the top. In the example, 400 becomes 216.
			if (min > offset)
				min -= jsb.getBlockIncrement(1) - h;

			final int final_min = min;

			// The scroll bar value is set later on the event thread so it does not compete with
			// layout that is still running.
			SwingUtilities.invokeLater(new Runnable()
				{
				public void run()
					{
					jsb.setValue(final_min);
					}
				});
			}
		}

	/**Returns the boolean value of the item at the coordinates row/col.
	 * The default implementation always returns false.
	 * 
	 * Note: if the cell is of type CT_COMBOBOX this method should do explicit casting of
	 * the value so that the combobox doesn't have to be instantiated.
	 */
	public boolean	getBooleanValue(int row, int column)
		{
		return false;
		}

	/**Sets the boolean value represented by the visual cell to true or false.
	 */
	public void	setBooleanValue(int row, int column, boolean val)
		{
		}

	/**Note: if the cell is of type CT_COMBOBOX this method should do explicit casting of
	 * the value so that the combobox doesn't have to be instantiated.
	 */
	public double	getDoubleValue(int row, int column)
		{
		return 0.0d;
		}

	/**
	 * val - the real value to be translated to a suitable format for
	 *  the specified cell.
	 */
	public void	setDoubleValue(int row, int column, double val)
		{
		}

	/**Note: if the cell is of type CT_COMBOBOX this method should return ([CT_COMBOBOX]as String).(string value)*/
	public String	getStringValue(int row, int column)
		{
		return "";
		}

	/**Use this method to set a string iff the CT is text, numeric string, CT_COMBOBOX etc*/
	public void	setStringValue(int row, int column, String val)
		{
		}

	/**Returns the lowest visible element in the JTable (not only the Model)
	 * Note:setScrollPane must have been called (or return -1 if no visible)
	 */
	public int getVisibleItem(int offset)
		{
		if (offset < 0)
			throw new IllegalArgumentException(
					"getVisibleItem(" + offset + " < 0!)");
		if (mScrollPane == null)
			throw new NullPointerException(
				"You need to setScrollPane(JScrollPane jsp) before calling getVisibleItem()!");

		JScrollBar	rDVSB	= mScrollPane.getVerticalScrollBar();

		if ((rDVSB != null) && (getModel().getRowCount() > 0))
			{
			int left = rDVSB.getValue();
			int row_h = getRowHeight();
			// A row that is only partly scrolled out at the top is skipped. A value of 40 with a
			// row height of 16 leaves 8 pixels of row 2 showing, so the first fully visible row is
			// 3, plus offset.
			if (left % row_h > 0)
				{
				return left / row_h + 1 + offset;
				}else
				{
				return left / row_h + offset;
				}
			}
		else
			return -1;
		}

	/**Returns the number of visible items in the JTable
	 * Note:setScrollPane must have been called (or return 0 if no visible)*/
	public int getVisibleItemCount()
		{
		if (mScrollPane == null)
			throw new NullPointerException(
				"You need to setScrollPane(JScrollPane jsp) before calling getVisibleItemCount()!");

		JScrollBar	rDVSB	= mScrollPane.getVerticalScrollBar();
		int totCount = getModel().getRowCount();

		if ((rDVSB != null) && (totCount > 0))
			{
			int f_lower = rDVSB.getValue();
			int row_h = getRowHeight();
			// The pixels of the partly hidden top row are taken away from the visible amount
			// first. A value of 40, a height of 16 and a visible amount of 100 gives 100 - 8 = 92,
			// which is 5 whole rows.
			int tmp = f_lower % row_h;
			if (tmp > 0)
				{
				tmp = row_h-tmp;
				}
			tmp = rDVSB.getVisibleAmount() - tmp;
			// At least 1 is reported whenever the model has rows, even if the view is shorter than
			// one row.
			return ((tmp > 0) ? tmp / row_h : 1);
			}
		else
			return 0;
		}

	public void	refresh()
		{
		refresh(0, mTableModelEvent);
		}

	public void	refresh(int pMillis)
		{
		refresh(pMillis, mTableModelEvent);
		}

	public void	refresh(TableModelEvent tme)
		{
		refresh(0, tme);
		}
		
	public void	refresh(int pMillis, TableModelEvent pTME)
		{
		// A null event falls back to the full-table event that the last setModel built.
		if (pTME == null)
			pTME = mTableModelEvent;
		// A delayed refresh is merged into one pending one-shot timer. While a timer is pending,
		// later delayed calls are ignored, along with their events.
		if (pMillis > 0)
			{
			if (mRefreshTimer == null)
				{
				final TableModelEvent tme = pTME;
				mRefreshTimer = new Timer(pMillis, new ActionListener()	{
					public void	actionPerformed(ActionEvent e)
						{
						// The delayed call goes back through refresh with a delay of 0, which
						// stops and clears this timer before tableChanged runs.
						refresh(tme);
						}
				});

				mRefreshTimer.setRepeats(false);
				mRefreshTimer.start();
				}
			}
		else
			{
			// An immediate refresh cancels any pending delayed one, so the table is not refreshed
			// twice.
			if (mRefreshTimer != null)
				{
				mRefreshTimer.stop();
				mRefreshTimer = null;
				}

			tableChanged(pTME);				
			}
		}

	public void setModel(TableModel aModel)
		{
		super.setModel(aModel);

		if (aModel != null)
			{
			// The editor and renderer caches hold one slot per model column. They are indexed by
			// the column argument, and they are rebuilt on each model change, so editors for the
			// old columns are dropped.
			mEditors	= new TableCellEditor[aModel.getColumnCount()];
			mRenderers	= new TableCellRenderer[aModel.getColumnCount()];
			}

		if ((aModel != null) && isConfigurable())
			{
			ResourceBundle	rb = ResourceBundle.getBundle(
					"Pyro_Managerstrings", Preferences.getUserLocale());

			mConfigMenu			= new CustomMenu(
					rb.getString("configTableMenu"));

			int				colCnt	= aModel.getColumnCount();
			TableColumnModel tcm	= getColumnModel();

			// Above 5 columns, a dialog item is added ahead of the per-column check items.
			if (colCnt > 5)	
				{	// too many columns to show in context menu. Use dialog
				mConfigMenu.add(new CustomMenuItem(
					new ToggleColumnDialogAction(this)));
				mConfigMenu.addSeparator();
				}

			CustomCheckBoxMenuItem cbmi = null;
			ToggleColumnAction tca = null;

			// Columns are taken from the column model by position, so this assumes the columns are
			// still in model order when setModel runs.
			for (int i = 0; i < colCnt; i++)
				{
				tca = new ToggleColumnAction(tcm.getColumn(i));
				cbmi = new CustomCheckBoxMenuItem(tca, true);
				mConfigMenu.add(cbmi);
				}

			// create mDisabledColumns and fill with nulls
			if (mDisabledColumns != null)
				{	// left over from an earlier setModel
				mDisabledColumns.clear();
				}

			// Each slot is indexed by model column: null means the column is shown, a TableColumn
			// means it was removed and is kept so it can be restored.
			mDisabledColumns = new ArrayList(colCnt);
			for (int i = 0; i < colCnt; i++)
				mDisabledColumns.add(null);
			}
		else
			{
			mConfigMenu = null;
			}

		// This is the default event used by refresh() with no event, which updates the whole
		// table.
		mTableModelEvent = new TableModelEvent(aModel);
		}

	protected JScrollPane	getScrollPane()
		{
		return mScrollPane;
		}

	public void setScrollPane(JScrollPane aJSP)
		{
		// The table must already be the viewport view of the given scroll pane. Otherwise an
		// exception is thrown.
		if (!aJSP.getViewport().getView().equals(this))
			{
			throw new IllegalArgumentException(
				"Attempt to setScrollPane with non parent scrollpane!");
			}

		mScrollPane = aJSP;
		}

	/**Returns the cell alignment for the cell or its column.
	 * The editors and renderers use this value. The default is LEFT.
	 */
	public int	getCellAlignment(int row, int column)
		{
		return JLabel.LEFT;
		}

	public Color	getCellBackground(int row, int column,
			boolean isSelected)
		{
		// Unselected rows use stripes: odd rows are tinted, and read-only cells get the darker
		// variant when getShowEditableCells is true.
		if (!isSelected)
			return getShowEditableCells() && !isCellEditable(row, column)?
					(row % 2 != 0? COLORTABLESTRIPESNOEDIT: COLORTABLENOEDIT):
					(row % 2 != 0? COLORTABLESTRIPES: getBackground());
		else
			return getSelectionBackground();
		}

	/**Returns the cached editor of the column, creating it from the cell type
	 * on first use.*/
	public TableCellEditor	getCellEditor(int row, int column)
		{
		// Editors are cached per view column, so the cell type and alignment seen for the first
		// row edited decide them for the whole column. CT_ICON, CT_GRAPHICS and CT_COMBOBOX give
		// null here.
		if (mEditors[column] != null)
			return mEditors[column];

		int			t	= getCellType(row, column);
		TableCellEditor ed	= null;

		switch (t)
			{
			case CT_TEXT:
				ed = mEditors[column] = new TextEditor(getCellAlignment(row, column));
				break;

			case CT_CHECKBOX:
				ed = mEditors[column] = new CheckEditor(getCellAlignment(row, column));
				break;

			case CT_RADIOBTN:
				ed = mEditors[column] = new RadioEditor(getCellAlignment(row, column));
				break;

			case CT_INTEGER:
				ed = mEditors[column] = new IntegerEditor(getCellAlignment(row, column));
				break;

			case CT_DECIMAL:
				ed = mEditors[column] = new DecimalEditor(getCellAlignment(row, column));
				break;
			}

		return ed;
		}

	public Color	getCellForeground(int row, int column,
			boolean isSelected)
		{
		return !isSelected? getForeground(): getSelectionForeground();
		}

	public Icon	getCellIcon(int row, int column)
		{
		return null;
		}

	public TableCellRenderer	getCellRenderer(int row, int column)
		{
		// Renderers are cached per view column like editors. Only the CT_ICON renderer takes its
		// icon from the first cell asked for, and types with no case give null.
		if (mRenderers[column] != null)
			return mRenderers[column];

		int				t	= getCellType(row, column);
		CellRenderer	ren	= null;

		switch (t)
			{
			case CT_CHECKBOX:
				ren = (CellRenderer) (mRenderers[column] = new CheckRenderer(getCellAlignment(row, column)));
				break;

			case CT_RADIOBTN:
				ren = (CellRenderer) (mRenderers[column] = new RadioRenderer(getCellAlignment(row, column)));
				break;

			case CT_TEXT:
			case CT_INTEGER:
			case CT_DECIMAL:
				ren = (CellRenderer) (mRenderers[column] = new CellRenderer(getCellAlignment(row, column)));
				break;

			case CT_ICON:
				ren = (CellRenderer) (mRenderers[column] = new IconRenderer(getCellIcon(row, column)));
				break;
			}

		return ren;
		}

	/**
	 * Returns one of the basic class tpes: 
	 * CT_TEXT, CT_INTEGER, CT_DECIMAL, CT_CHECKBOX, CT_RADIOBTN, CT_ICON, CT_GRAPHICS or CT_COMBOBOX
	 **/
	public int	getCellType(int row, int column)
		{
		return CT_TEXT;
		}

	/**Returns null if no menu.
	 * The menu includes the column toggling items.
	 */
	protected JMenu	getConfigMenu()
		{
		return mConfigMenu;
		}

	/**Use JPopupMenu.add to add MenuItems to the JPopupMenu
	 * returned if you do not override this method!
	 *
	 * If you override this method you could return different popupmenus
	 * depending on row and column?
	 * OBS! Overridden method should start with something like this:
	 * if (mPopupMenu != null)
	 *	return mPopupMenu;
	 **/
	public JPopupMenu	getPopupMenu(int row, int column)
		{
		return mPopupMenu;
		}

	/**Indicates whether this tables columns can be configured or not
	 * by the user (using a popupmenu). The default is true.
	 */
	protected boolean	isConfigurable()
		{
		return true;
		}

	/**A convenience method for setting the popup menu.*/
	public void setPopupMenu(JPopupMenu aPopup)
		{
		// Only one popup menu may be set per table.
		assert (mPopupMenu == null);

		mPopupMenu = aPopup;
		}

	/**Overridden method. */
	public String	getToolTipText(MouseEvent e)
		{
		mToolTipPoint.setLocation(e.getX(), e.getY());
		
		int	r = rowAtPoint(mToolTipPoint);
		if (r == -1)
			return null;

		int c = columnAtPoint(mToolTipPoint);
		if (c == -1)
			return null;

		String s = getToolTipText(r, c);
		if (s != null)
			{
			FontMetrics fm =
				getFontMetrics(getFont());
			// A tooltip is shown only when its text is at least as wide as the column, meaning the
			// cell text would be cut off. An empty string is also dropped.
			if (fm.stringWidth(s) <
				getColumnModel().getColumn(c).getWidth())
				s = null;
			else if(s.compareTo("") == 0)
				s = null;
			}
		return s;
		}

	/**Returns the popup text for the cell at r/c. 
	 * Return null, if nothing should be shown.
	 */
	protected String	getToolTipText(int r, int c)
		{
		return null;
		}

	/**Returns true if a column is required when choosing to show/hide columns.
	 * All columns returning !isColumnRequired(c) is shown in the context menu.<BR>
	 * Note: The default implementation returns false (all columns are optional).*/
	protected boolean	isColumnRequired(int col)
		{
		return false;
		}

	private void maybeShowPopup(MouseEvent e)
		{
		// Popup triggers are checked on press, release and click because the platforms differ on
		// which event is the trigger.
		if (e.isPopupTrigger())
			{
			Point		p   = e.getPoint();
			int			col = columnAtPoint(p);
			JPopupMenu	pop = null;

			if (col >= 0)
				{
				int row = rowAtPoint(p);
				if (row >= 0)
					pop = getPopupMenu(row, col);
				}
			if (pop != null)
				pop.show(this, e.getX(), e.getY());
			}
		}

	
	public void	mouseClicked(MouseEvent e)
		{
		maybeShowPopup(e);
		}

	public void	mouseEntered(MouseEvent e)
		{
		}

	public void	mouseExited(MouseEvent e)
		{
		}
	
	public void	mousePressed(MouseEvent e)
		{
		maybeShowPopup(e);
		}

	public void	mouseReleased(MouseEvent e)
		{
		maybeShowPopup(e);
		}

	private void setupBasicProperties()
		{
		setGridColor(COLORTABLEGRID);
		setShowGrid(true);

		setSelectionBackground(
			SystemColor.textHighlight);
		setSelectionForeground(
			SystemColor.textHighlightText);
		}

	/**
	 * Toggles the specified column between the listed columns and the removed ones.
	 */
	private void toggleColumn(TableColumn tc)
		{
		if (tc == null)
			throw new NullPointerException(
				"tc is null in toggleColumn!");

		// Model indexes at or past the list size are rejected, which includes any table with no
		// configurable model.
		if (tc.getModelIndex() >= mDisabledColumns.size())
			throw new IllegalArgumentException();

		// A null slot means the column is currently shown, so toggling removes it.
		boolean doRemove = mDisabledColumns.get(tc.getModelIndex()) == null;
		TableColumnModel tcm = getColumnModel();
		if (doRemove)
			{
			tcm.removeColumn(tc);
			mDisabledColumns.set(tc.getModelIndex(), tc);
			}
		else
			{	// column is shown
			tcm.addColumn(tc);

			// move column to correct position
			int stcm = 0;
			int mi = tc.getModelIndex();
			for (int i = 0; i < mi; i++)
				{
				if (mDisabledColumns.get(i) == null)
					++stcm;	// number of showing columns with index less
						// than mi
				}
			tcm.moveColumn(
					tcm.getColumnCount() - 1,
					stcm);	
			mDisabledColumns.set(mi, null);
			}

		// The view positions have changed, so the per view column caches are rebuilt.
		mEditors	= new TableCellEditor[mEditors.length];
		mRenderers	= new TableCellRenderer[mRenderers.length];

		repaint();
		}
	
	/**Dialog for showing/hiding columns/fields in a PMTable.
	 * The order of the ok and cancel buttons depends on the platform.*/
	private class ToggleColumnDialog extends JDialog
		{
		/**CheckBoxes managing the showing/hiding of columns.*/
		private JCheckBox[] cbxs = null;
	
		private boolean mWasCanceled;
		
		private ToggleColumnDialog(PMAbstractTable pmt)
			{
			super();

			init();
				
			setTitle(TCD_TITLE);

			setModal(true);
			setResizable(false);

			int tlx = pmt.getX();
			int tly = pmt.getY();

			int width = pmt.getWidth();
			int height = pmt.getHeight();

			Container c = pmt.getParent();

			// The offsets of all ancestors are summed to get the table's origin, and the size of
			// the nearest enclosing scroll pane is used in place of the table's size.
			while (c != null)
				{	// if the table has a parent scrollpane, make the dialog centralized
					// on top for the parentthat is visible, not the table
					
				if (c instanceof JScrollPane)
					{
					width = c.getWidth();
					height = c.getHeight();					
					}
				
				tlx += c.getX();
				tly += c.getY();
				
				c = c.getParent();
				}
			
			Dimension ss = Toolkit.getDefaultToolkit().getScreenSize();

			Dimension ds = getSize();
			// The dialog is centred horizontally and placed one third down, then clamped so it
			// stays within the screen minus its insets.
			tlx = tlx + ((width - ds.width) / 2);
			tly = tly + ((height - ds.height) / 3);
			
			// now check that the dialog is visible
			Insets scnIn = Toolkit.getDefaultToolkit().getScreenInsets(
					getGraphicsConfiguration());
			int maxY = ss.height - ds.height - scnIn.bottom;
			if (tly > maxY)
				tly = maxY;
			if (tly < scnIn.top)
				tly = scnIn.top;
			int maxX = ss.width - ds.width - scnIn.right;
			if (tlx > maxX)
				tlx = maxX;
			if (tlx < scnIn.left)
				tlx = scnIn.left;
			
			setBounds(tlx, tly, ds.width, ds.height);
			}

		class CancelAction extends BaseAction
			{
			CancelAction()
				{
				super(StringConstants.CANCEL);
				}
			
			public void	actionPerformed(ActionEvent e)
				{
				mWasCanceled = true;
				setVisible(false);
				}
			}

		class OKAction extends BaseAction
			{
			OKAction()
				{
				super(StringConstants.OK);
				}
			
			public void	actionPerformed(ActionEvent e)
				{
				setVisible(false);
				}
			}
		
		private void init()
			{
			JPanel		cp = (JPanel)getContentPane();
			SpringLayout	sl = new SpringLayout();
			cp.setLayout(sl);

			TableModel	tm 		= getModel();
			int			cCnt	= tm.getColumnCount();
			int			xCnt, yCnt;

			xCnt = cCnt;
			yCnt = 1;

			cbxs = new JCheckBox[cCnt];

			if (cCnt > 5)
				{
				// More than 5 columns are laid out in a near-square grid. With 7 columns this
				// gives 3 across and 3 groups.
				xCnt = (int)Math.ceil(Math.sqrt(cCnt));
				yCnt = (int)Math.ceil((double)cCnt / xCnt);
				}

			for (int y = 0; y < yCnt; y++)
				for (int x = 0; x < xCnt; x++)
					{
					// Check boxes are numbered in groups of xCnt. Inside a group they are stacked
					// vertically, and each later group forms a new column to the right.
					int c = x + y * xCnt;

					if (c < cCnt)
						{
						cbxs[c] = new JCheckBox(
								tm.getColumnName(c),		// Text
								mDisabledColumns.get(c) == null);	// selected
						// Required columns are shown but cannot be unchecked.
						if (isColumnRequired(c))
							{
							cbxs[c].setEnabled(false);
							}
						}
					}
			
			SpringLayoutHelper.makeSameWidth(sl, cbxs, cCnt);

			cp.add(cbxs[0]);
			SpringLayout.Constraints cons = sl.getConstraints(cbxs[0]);
			cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
			cons.setY(SpringLayoutHelper.VERTBORDERSPRING);

			for (int x = 1; x < xCnt; x++)
				{	// add first row
				cp.add(cbxs[x]);
				sl.putConstraint(SpringLayout.WEST,	
					cbxs[x],
					SpringLayoutHelper.SPRINGZERO,
					SpringLayout.WEST,
					cbxs[0]);
				sl.putConstraint(SpringLayout.NORTH,
					cbxs[x],
					SpringLayoutHelper.VERTSPACESPRING,
					SpringLayout.SOUTH,
					cbxs[x - 1]);
				}
			for (int y = 1; y < yCnt; y++)
				{
				int xY = y * xCnt;
				cp.add(cbxs[xY]);
				sl.getConstraints(cbxs[xY]);
				sl.putConstraint(SpringLayout.WEST, cbxs[xY], 
						SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, cbxs[xY - xCnt]);
				sl.putConstraint(SpringLayout.NORTH, cbxs[xY], SpringLayoutHelper.SPRINGZERO, 
						SpringLayout.NORTH, cbxs[xY - xCnt]);

				for (int x = 1; x < xCnt; x++)
					{
					int c = x + y * xCnt ;

					if (c < cCnt)
						{
						cp.add(cbxs[c]);
						sl.putConstraint(SpringLayout.WEST, 
								cbxs[c], SpringLayoutHelper.SPRINGZERO, SpringLayout.WEST, cbxs[c - 1]);
						sl.putConstraint(SpringLayout.NORTH, cbxs[c], SpringLayoutHelper.VERTSPACESPRING, 
								SpringLayout.SOUTH, cbxs[c - 1]);
						}
					else
						break;
					}
				}

			JButton		okBtn = new JButton(new OKAction());
			JButton		cancelBtn = new JButton(new CancelAction());
			// The button order depends on the platform, and the first button is anchored under the
			// right edge of the last group.
			JButton		first = Pyro_Manager.isRunningOnOSX ? okBtn : cancelBtn;
			JButton		last = Pyro_Manager.isRunningOnOSX ? cancelBtn : okBtn;

			cp.add(cancelBtn);
			cp.add(okBtn);
			SpringLayoutHelper.makeSameWidth(sl, new JButton[] { okBtn, cancelBtn }, 2);
			sl.putConstraint(SpringLayout.EAST, first, 
				SpringLayoutHelper.SPRINGZERO, SpringLayout.EAST, cbxs[(yCnt - 1) * xCnt]);
			sl.putConstraint(SpringLayout.NORTH, first, 
				SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, cbxs[xCnt - 1]);	
			sl.putConstraint(SpringLayout.EAST, last, 
				SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, first);	
			sl.putConstraint(SpringLayout.NORTH, last, 
				SpringLayoutHelper.SPRINGZERO, SpringLayout.NORTH, first);	
				
			cons = sl.getConstraints(cp);
			sl.putConstraint(SpringLayout.EAST, cp, 
				SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST, first);	
			sl.putConstraint(SpringLayout.SOUTH, cp, 
				SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, first);
			
			pack();
			}

		/**
		 * mWasCanceled is reset before showing. Because the dialog is modal, super.setVisible
		 * returns only after OK or Cancel hides it, and the choices are applied afterwards.
		 */
		public void	setVisible(boolean vis)
			{
			if (vis)
				mWasCanceled = false;

			super.setVisible(vis);
			
			if (vis	&& !mWasCanceled)
				{	// go through columns and show/hide them depending on itemState

				TableColumnModel tcm = getColumnModel();

				TableColumn		tc;
				for (int i = 0; i < cbxs.length; i++)
					{
					boolean st = cbxs[i].isSelected();
					tc = (TableColumn) mDisabledColumns.get(i);

					// A hidden column that was checked is restored directly from its saved
					// TableColumn.
					if ((tc != null) && st)
						toggleColumn(tc);
					else if ((tc == null) && !st)
						{	// is not mDisabled
						int j = 0;
						// A shown column that was unchecked is looked up by model index among the
						// first i+1 view positions. A column can never sit at a view position
						// above its model index, because the columns before it are at most all
						// shown.
						for (; j <= i; j++)
							{
							tc = tcm.getColumn(j);
							if ((tc != null) && (tc.getModelIndex() == i))
								{
								toggleColumn(tc);
								break;
								}
							}					
						}
					}

				refresh();				
				}
			}
		}

	protected class ToggleColumnDialogAction extends BaseAction
		{
		private PMAbstractTable	mTable;

		protected ToggleColumnDialogAction(PMAbstractTable pmt)
			{
			super(TCD_ITEMNAME);
			mTable = pmt;
			}

		public void	actionPerformed(ActionEvent e)
			{
			ToggleColumnDialog tcd = new ToggleColumnDialog(mTable);

			tcd.setVisible(true);
			}

		public boolean	isEnabled()
			{
			return true;
			}
		}

	/**Used by the ContextMenu in JTable.
	 * The TableColumnModel data
	 * is restored when showing a previously hidden column.
	 */
	protected class ToggleColumnAction extends BaseAction
		{
		TableColumn		mColumn;

		protected ToggleColumnAction(TableColumn tc)
			{
			super((String) tc.getHeaderValue());
			mColumn = tc;
			}

		public void	actionPerformed(ActionEvent e)
			{
			PMAbstractTable.this.toggleColumn(mColumn);
			}

		public boolean	getState()
			{
			// Before any configurable model is set, every column counts as shown.
			return (mDisabledColumns == null) || (mDisabledColumns.get(mColumn.getModelIndex()) == null);
			}

		public boolean	isEnabled()
			{
			return !isColumnRequired(mColumn.getModelIndex());
			}
		};

	public class TextEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
		{
		private JTextField mTextField = new JTextField();
		private int mCurrentCol = -1;
		private int mCurrentRow = -1;

		public TextEditor(int aAlignment)
			{
			super();
			mTextField.addActionListener(this);
			mTextField.setHorizontalAlignment(aAlignment);
			if (Pyro_Manager.isRunningOnOSX)
				{	//minska bredd/zero horz insets
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				}
			}

		public Object getCellEditorValue()
			{
			return mTextField.getText();
			}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value,
				boolean isSelected,
				int row,
				int col)
			{
			mCurrentCol = col;
			mCurrentRow = row;
			mTextField.setText(PMAbstractTable.this.getStringValue(row, col));
			return mTextField;
			}

		public void actionPerformed(ActionEvent e)
			{
			// The value is written back only when the field fires its action event, normally on
			// Enter. getCellEditorValue returns the raw text.
			PMAbstractTable.this.setStringValue(mCurrentRow, mCurrentCol, mTextField.getText());
			fireEditingStopped();
			}
		}

	protected class RadioEditor extends AbstractCellEditor implements TableCellEditor
		{
		private JRadioButton	mRadioBtn;

		private int				mCurrentCol	= -1;

		private int				mCurrentRow	= -1;

		private class RBtnAction extends BaseAction
			{
			private RBtnAction()
				{
				super("");
				}

			public void actionPerformed(ActionEvent e)
				{
				setBooleanValue(mCurrentRow, mCurrentCol,
						mRadioBtn.isSelected());
				fireEditingStopped();
				}
			}

		public RadioEditor(int aAlignment)
			{
			mRadioBtn = new JRadioButton(new RBtnAction());
			mRadioBtn.setHorizontalAlignment(aAlignment);
			if (Pyro_Manager.isRunningOnOSX)
				{	//minska bredd/zero horz insets
				Font	font	= new Font("Lucida Grande", Font.PLAIN, 11);
				if (font != null)
					mRadioBtn.setFont(font);
				mRadioBtn.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				/* !!!!!!! Avoid setting opacity false on selected row in a JTable. This causes the renderer to never keep its background color,
				 * not even when the row is no longer selected. Typically disabling opacity on your renderer causes the entire row to turn yellowish for example.
				 * You probably don't want that. Atleast we don't. So dont do...
				 */
				mRadioBtn.setOpaque(true);
				}
			}

		public Object getCellEditorValue()
			{
			// The radio and check editors write their value in their own actions through
			// setBooleanValue, so the value returned here is not used for storing.
			return "";
			}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value,
				boolean isSelected,
				int row,
				int col)
			{
			mCurrentCol = col;
			mCurrentRow = row;
			mRadioBtn.setSelected(getBooleanValue(row, col));
			mRadioBtn.setBackground(getCellBackground(row, col, isSelected));
			return mRadioBtn;
			}
		}

		
	protected class RadioRenderer extends CellRenderer
		{
		private JRadioButton	mRadioBtn;

			public RadioRenderer(int aAlignment)
			{
			super(aAlignment);
			mRadioBtn = new JRadioButton();
			mRadioBtn.setHorizontalAlignment(aAlignment);
			if (Pyro_Manager.isRunningOnOSX)
				{	//minska bredd/zero horz insets
				Font	font	= new Font("Lucida Grande", Font.PLAIN, 11);
				if (font != null)
					mRadioBtn.setFont(font);
				mRadioBtn.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				mRadioBtn.setOpaque(true);
				}
			}

					public Component getTableCellRendererComponent(JTable table,
						Object value,
						boolean isSelected,
						boolean focused,
						int r,
						int col)
					{
					// The superclass call sets the stripe and selection colours on this label.
					// They are then copied onto the radio button that is actually returned.
					super.getTableCellRendererComponent(table, value, isSelected, focused, r, col); 

					mRadioBtn.setSelected(getBooleanValue(r, col));
					mRadioBtn.setBackground(RadioRenderer.this.getBackground());
					mRadioBtn.setForeground(RadioRenderer.this.getForeground());

					return mRadioBtn;
					}
		}

	public class IntegerEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
		{
		private NumberTextField mTextField = new NumberTextField(new Integer(0));
		private int mCurrentCol = -1;
		private int mCurrentRow = -1;

		public IntegerEditor(int aAlignment)
			{
			super();

			mTextField.addActionListener(this);
			mTextField.setHorizontalAlignment(aAlignment);
			mTextField.setAllowsNegative(false);
			if (Pyro_Manager.isRunningOnOSX)
				{	//minska bredd/zero horz insets
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				}
			}

		public Object getCellEditorValue()
			{
			return mTextField.getText();
			}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value,
				boolean isSelected,
				int row,
				int col)
			{
			mCurrentCol = col;
			mCurrentRow = row;

			mTextField.setValue(getDoubleValue(row, col));
			return mTextField;
			}

		public void actionPerformed(ActionEvent e)
			{	
			// An action before the first getTableCellEditorComponent call has no target cell and
			// is ignored.
			if (mCurrentRow == -1)
				return;

			PMAbstractTable.this.setDoubleValue(mCurrentRow, mCurrentCol,
				mTextField.getValue());
			fireEditingStopped();
			}
		}

	/**Simply uses a CellRenderer with the icon.*/
	public class IconRenderer extends CellRenderer
		{
		public IconRenderer(Icon aIcon)
			{
			super(JLabel.CENTER, aIcon);
			}
		}

	public class DecimalEditor extends AbstractCellEditor implements TableCellEditor, ActionListener
		{
		private NumberTextField mTextField = new NumberTextField(new Double(.0d));
		private int mCurrentCol = -1;
		private int mCurrentRow = -1;

		public DecimalEditor(int aAlignment)
			{
			super();

			mTextField.addActionListener(this);
			mTextField.setHorizontalAlignment(aAlignment);
			mTextField.setAllowsNegative(false);
			if (Pyro_Manager.isRunningOnOSX)
				{	//minska bredd/zero horz insets
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				}
			}


		public Object getCellEditorValue()
			{
			return mTextField.getText();
			}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value,
				boolean isSelected,
				int row,
				int col)
			{
			mCurrentCol = col;
			mCurrentRow = row;

			mTextField.setValue(PMAbstractTable.this.getDoubleValue(row, col));
			return mTextField;
			}

		public void actionPerformed(ActionEvent e)
			{	
			if (mCurrentRow == -1)
				return;

			PMAbstractTable.this.setDoubleValue(mCurrentRow, mCurrentCol,
				mTextField.getValue());
			fireEditingStopped();
			}
		}

	public class CheckRenderer extends CellRenderer
		{
		private JCheckBox	mCheckBox;

			public CheckRenderer(int aAlignment)
				{
				super(aAlignment);
				mCheckBox = new JCheckBox("");
				mCheckBox.setHorizontalAlignment(aAlignment);
				if (Pyro_Manager.isRunningOnOSX)
					{	//minska bredd/zero horz insets
					Font	font	= new Font("Lucida Grande", Font.PLAIN, 11);
					if (font != null)
						mCheckBox.setFont(font);
					mCheckBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
					mCheckBox.setOpaque(true);
					}
				}

				public Component getTableCellRendererComponent(JTable table,
						Object value,
						boolean isSelected,
						boolean focused,
						int r,
						int col)
					{
					super.getTableCellRendererComponent(table, value, isSelected, focused, r, col); 

					mCheckBox.setSelected(getBooleanValue(r, col));
					mCheckBox.setBackground(CheckRenderer.this.getBackground());
					mCheckBox.setForeground(CheckRenderer.this.getForeground());
					return mCheckBox;
					}
		}

	public class CheckEditor extends AbstractCellEditor implements TableCellEditor
		{
		private JCheckBox	mCheckBox;

		private int				mCurrentCol	= -1;

		private int				mCurrentRow	= -1;

		private class ChkAction extends BaseAction
			{
			private ChkAction()
				{
				super("");
				}

			public void actionPerformed(ActionEvent e)
				{
				setBooleanValue(mCurrentRow, mCurrentCol,
						mCheckBox.isSelected());
				fireEditingStopped();
				}
			}

		public CheckEditor(int aAlignment)
			{
			mCheckBox = new JCheckBox(new ChkAction());
			mCheckBox.setHorizontalAlignment(aAlignment);
			if (Pyro_Manager.isRunningOnOSX)
				{	//minska bredd/zero horz insets
				Font	font	= new Font("Lucida Grande", Font.PLAIN, 11);
				if (font != null)
					mCheckBox.setFont(font);
				mCheckBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
				mCheckBox.setOpaque(true);
				}
			}

		public Object getCellEditorValue()
			{
			return "";
			}
		
		public Component getTableCellEditorComponent(JTable table,
				Object value,
				boolean isSelected,
				int row,
				int col)
			{
			mCurrentCol = col;
			mCurrentRow = row;

			mCheckBox.setSelected(getBooleanValue(row, col));
			mCheckBox.setBackground(getCellBackground(row, col, isSelected));
			return mCheckBox;
			}
		}

	public class CellRenderer extends JLabel implements TableCellRenderer
		{
		private Icon	mIcon;

		public CellRenderer(int aAlignment)
			{
			this(aAlignment, null);
			}

		public CellRenderer(int aAlignment, Icon aIcon)
			{
			setHorizontalAlignment(aAlignment);
			mIcon = aIcon;
			}

		public Component getTableCellRendererComponent(JTable table, Object value,
					boolean isSelected, boolean hasFocus, 
					int row, int col)
				{
				setBackground(PMAbstractTable.this.getCellBackground(row, col, isSelected));	
				setForeground(PMAbstractTable.this.getCellForeground(row, col, isSelected));

				// The cell value must be a String, or null. Any other type fails the cast.
				setText((String) value);
				setIcon(mIcon);
				return this;
				}

		/**
		 * The renderer always reports itself opaque so that the colours from getCellBackground are
		 * painted.
		 */
		public boolean	isOpaque()
			{
			return true;
			}

		/*The JLabel versions of these methods validate, repaint and revalidate up to the
		 * top level component; they are no-ops here for performance.*/
		public void	repaint(long tm, int x, int y, int width, int height)
			{
			}

		public void	repaint(Rectangle r)
			{
			}

		public void	revalidate()
			{
			}

		public void	validate()
			{
			}
		}
	}
