package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

/**
 * JTable showing the outlets of a FireworkPod.
 */
public class FireworkPodOutletsTable extends PMAbstractTable
{
	protected static final String[] COLUMNS = new String[8];
	protected static final String NOEFFECT; 

	// Static init.
	static
	{
		ResourceBundle res = ResourceBundle.getBundle("FireworkStrings",
				Preferences.getUserLocale());
		COLUMNS[0] = res.getString("podTableChannel");
		COLUMNS[1] = res.getString("podOutlet");
		COLUMNS[2] = res.getString("podTableTime");
		COLUMNS[3] = res.getString("podTableID");
		COLUMNS[4] = res.getString("podTableSize");
		COLUMNS[5] = StringConstants.NAME;
		COLUMNS[6] = StringConstants.NOTE;
		COLUMNS[7] = res.getString("podTableRack");
		NOEFFECT = res.getString("noEffect");
	} // static init
	
	/** Current pod showing. */
	protected FireworkPod mCurrentPod;

	// Editors and renderers
	protected OutletEditor mOutletEditor;
	protected OutletRenderer mOutletRenderer;

	
	public FireworkPodOutletsTable()
	{
		// Both take the outlet column's alignment, which getCellAlignment gives as CENTER.
		mOutletEditor = new OutletEditor(getCellAlignment(0, 1));
		mOutletRenderer = new OutletRenderer(getCellAlignment(0, 1));
		
		setModel(new Model());
		
		TableColumnModel cModel = getColumnModel();
		FontMetrics fm = getFontMetrics(getFont());
	
		// Channel col
		TableColumn col = cModel.getColumn(0);
		col.setMinWidth(45);
		// Max equals min, so these columns keep a fixed width; only the name and note columns
		// resize.
		col.setMaxWidth(col.getMinWidth());

		// Outlet col
		col = cModel.getColumn(1);
		col.setMinWidth(45);
		col.setMaxWidth(col.getMinWidth());

		// Time col
		col = cModel.getColumn(2);
		// Width comes from a sample time string in the table font, plus 10 pixels of padding.
		col.setMinWidth(fm.stringWidth("00:00:00:00") + 10);
		col.setMaxWidth(col.getMinWidth());

		// ID col
		col = cModel.getColumn(3);
		col.setMinWidth(50);
		col.setMaxWidth(col.getMinWidth());

		// Size col
		col = cModel.getColumn(4);
		col.setMinWidth(50);
		col.setMaxWidth(col.getMinWidth());

		// Rack col
		col = cModel.getColumn(7);
		col.setMinWidth(50);
		col.setMaxWidth(col.getMinWidth());
		
		
		// Sane layout please.
		setPreferredScrollableViewportSize(new Dimension(300, 100));
	} // Constructor


	/** Get the size/position/alignment for the cell specified. */
	public int getCellAlignment(int rowIndex, int columnIndex)
	{
		switch (columnIndex)
		{
		// Only the name and note columns use the parent's alignment; all others are centered.
		case 5:
		case 6:
			return super.getCellAlignment(rowIndex, columnIndex);
		}

		return SwingConstants.CENTER;
	} // getCellAlignment


	/** Get the editor for the outlet column, or default for others. */
	public TableCellEditor getCellEditor(int row, int column)
	{
		switch (column)
		{
		case 1:
			return mOutletEditor;
		default:
			return super.getCellEditor(row, column);
		}
	} // getCellEditor
	
	
	/** Get the renderer for the outlet column, or default for others. */
	public TableCellRenderer getCellRenderer(int row, int column)
	{
		switch (column)
		{
		case 1:
			return mOutletRenderer;
		default:
			return super.getCellRenderer(row, column);
		}
	} // getCellRenderer
	
	
	/** Get the current pod */
	public FireworkPod getCurrentPod()
	{
		return mCurrentPod;
	} // getCurrentPod
	
	
	/** Get cell tool tip string. */
	public String getToolTipText(int row, int column)
	{
		// Every model value is a String for visible columns, so the cast holds; a tooltip for
		// column -1 would fail.
		return (String)getValueAt(row, column);
	} // getToolTipText

	
	/** Is the cell editable? */
	public boolean isCellEditable(int rowIndex, int columnIndex)
	{
		if (columnIndex == 1)
			return true;
		else
			return false;
	} // isCellEditable
	

	/** Show the given pod. */
	public void showPod(FireworkPod pod)
	{
		mCurrentPod = pod;
		// The model reads mCurrentPod on each call, so refreshing is all that is needed to show
		// the new pod.
		refresh();
	} // showPod


	/** Model for the table. */
	protected class Model extends AbstractTableModel
	{
		/** Get the number of columns in the table. */
		public int getColumnCount()
		{
			return COLUMNS.length;
		} // getColumnCount


		/** Get the name for the specified column. */
		public String getColumnName(int column)
		{
			return COLUMNS[column];
		} // getColumnName


		/** Get the number of rows in the table. */
		public int getRowCount()
		{
			// A null pod gives an empty table; getValueAt also guards against it.
			if (mCurrentPod != null)
				return mCurrentPod.getNumIgnitions();
			else
				return 0;
		} // getRowCount


		/**
		 * Get the object in the specified cell. Note that this model also
		 * support special columns:
		 * 
		 * <table>
		 * <tr><th width="45">Col</th><th>Note</th></tr>
		 * <tr><td><b>-1</b></td><td>Return the <code>FireworkIgnition</code> for the row.</td></tr>
		 * </table>
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
		{
			if (mCurrentPod == null)
				return "NULL!";
			
			// Check all the outlets for the row we are given (rowIndex).
			int r = 0;
			int numO = mCurrentPod.getType().getNumAddrsPerBox();
			FireworkIgnition ign = null;
			// Rows are numbered across outlets in outlet order: with 2 ignitions in outlet 0 and 3
			// in outlet 1, row 3 is the second ignition of outlet 1 (3 - 2 = 1). Outlets with a
			// null list add no rows.
			for (int o = 0; o < numO; ++o)
			{
				List l = mCurrentPod.getIgnitionsInOutlet(o);
				if (l == null)
					continue;
				// Stop when the row falls within this outlet's ignitions
				if (r + l.size() > rowIndex)
				{
					ign = (FireworkIgnition)l.get(rowIndex - r);
					break;
				}
				
				// Increment our total & keep looking
				r += l.size();
			} // for (o)

			// No ignition found for this row.
			if (ign == null)
				return "NULL!";
			
			switch (columnIndex)
			{
			// Column -1 is not shown; the editor and renderers use it to get the FireworkIgnition
			// behind a row, so any change to the row mapping above changes what they edit.
			case -1:
				return ign;
				
			case 0:
				// Channel
				return ign.getPod().getChanStr();

			case 1:
				// Outlet
				return ign.getPod().getOutlet(ign.getPodIdx());

			case 2:
				// Time
				return ign.getInTimeStr();

			case 3:
				// ID
				return ign.getIDStr();

			case 4:
				// Size
				if (ign.getEffect() != null)
					return ign.getEffect().getSizeStr();
				else
					return "";

			case 5:
				// Name
				if (ign.getEffect() != null)
					return ign.getEffect().getName();
				else
					return "";

			case 6:
				// Note
				return ign.getNote();

			case 7:
				// Rack
				if (ign.getRack() != null)
					return ign.getRack().getIDStr() + ":" + (ign.getRackIdx() + 1);
				else
					return "";

			default:
				return "ERR!";
			} // switch
		} // getValueAt
		
	} // class Model


	public class OutletEditor extends AbstractCellEditor
		implements PopupMenuListener, TableCellEditor
	{
		/**
		 * One combo serves every edited row; its items are rebuilt in getTableCellEditorComponent.
		 */
		private JComboBox mOutletCombo = new JComboBox();
		private int mCurrentRow = -1;
		private boolean mCanceled;

		
		public OutletEditor(int hAlign)
		{
			// Listen for popup menu events.
			mOutletCombo.addPopupMenuListener(this);
			
			// Set the renderer.
			mOutletCombo.setRenderer(new CBRenderer(hAlign));

			// On OSX, set the font and visual margin.
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font font = new Font("Lucida Grande", Font.PLAIN, 11);
				// A new Font is never null, so the check always passes.
				if (font != null)
					mOutletCombo.setFont(font);
				mOutletCombo.putClientProperty("Quaqua.Component.visualMargin",
											   new Insets(0,0,0,0));
			}
		} // Constructor

		
		public Object getCellEditorValue()
		{
			return mOutletCombo.getSelectedItem();
		} // getCellEditorValue


		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column)
		{
			mCurrentRow = row;
			// Reset for each edit, since the same editor and flag are reused across cells.
			mCanceled = false;
			
			// The cast assumes the row maps to an ignition; a "NULL!" string from the model would
			// throw ClassCastException here.
			FireworkIgnition ign = 
				(FireworkIgnition)FireworkPodOutletsTable.this.
					getModel().getValueAt(row, -1);
			FireworkPod f = ign.getPod();
			// The combo is shared across edits, so old items must be cleared before filling it for
			// this row's pod.
			mOutletCombo.removeAllItems();
			
			// Populate the list.
			int selectedItem = -1;
			for (int i = 0; i < f.getNumOutlets(); ++i)
			{
				mOutletCombo.addItem(new CBItem(f, i));
				if (i == ign.getPodIdx())
					selectedItem = i;
			} // for (i)
			// Shows every outlet without a scroll bar in the popup.
			mOutletCombo.setMaximumRowCount(f.getNumOutlets());

			// Without a match the combo keeps whatever selection addItem gave it, which is the
			// first outlet when there are any.
			if (selectedItem != -1)
				mOutletCombo.setSelectedIndex(selectedItem);
			
			return mOutletCombo;
		} // getTableCellEditorComponent
		
		
		/**
		 * Cancel arrives before the popup closes, so the flag is set by the time
		 * popupMenuWillBecomeInvisible reads it.
		 */
		public void popupMenuCanceled(PopupMenuEvent e)
		{
			mCanceled = true;
		} // popupMenuCanceled


		/**
		 * When the popup menu is about to go away, we can figure out the value
		 * of the selection. If it wasn't cancelled.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
		{
			// If the menu was not cancelled, save the current value.
			if (!mCanceled)
			{
				// Get the currently selected outlet and the ignition, then
				// tell the ignition to update itself.
				CBItem item = (CBItem)mOutletCombo.getSelectedItem();
				// The ignition is fetched again by the row saved at edit start, because the
				// listener gets no row of its own.
				FireworkIgnition ign =
					(FireworkIgnition)FireworkPodOutletsTable.this.
						getModel().getValueAt(mCurrentRow, -1);
				// Keeps the same pod and changes only the outlet index; the model reads the outlet
				// from the ignition, so the table follows on the next repaint.
				ign.setPod(ign.getPod(), item.index);
			} // if (!canceled)
			
			// Always stop editing when this event happens.
			fireEditingStopped();
		} // popupMenuWillBecomeInvisible
		

		/** Unused method of <code>PopupMenuListener</code> */
		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
		{}
		
		
		/** This structure is placed into the combo box in order to tell the
		 *  cell renderer which value it refers to! */
		protected class CBItem
		{
			public FireworkPod pod;
			public int index;
			
			protected CBItem(FireworkPod f, int idx)
			{
				pod = f;
				index = idx;
			} // Constructor
			
			
			/**
			 * The combo and its default text show the outlet's name from the pod, not the index.
			 */
			public String toString()
			{
				return pod.getOutlet(index);
			} // toString
		} // inner class CBItem
		
		
		/** Renderer for the <code>OutletEditor</code> combo box. It needs to
		 *  alter color based on the value of the ignition in it! And of course,
		 *  update the tooltip text. */
		protected class CBRenderer extends JLabel
			implements ListCellRenderer
		{
			
			protected CBRenderer(int hAlign)
			{
				setOpaque(true);
				// A single space gives the label a normal height before any text is set.
				setText(" ");
				setHorizontalAlignment(hAlign);
				
				if (Pyro_Manager.isRunningOnOSX)
				{
					putClientProperty("Quaqua.Component.visualMargin",
									  new Insets(0,0,0,0));
				}
			} // Constructor

			
			/** Render the list item in the given component. */
			public Component getListCellRendererComponent(JList list,
					Object value, int index, boolean isSelected,
					boolean cellHasFocus)
			{
				CBItem cbItem = (CBItem)value;
				FireworkPod pod = cbItem.pod;
				// The ignition being edited, not the one in this list entry; it is compared
				// against each outlet's time below.
				FireworkIgnition ign = 
					(FireworkIgnition)(FireworkPodOutletsTable.this.getModel().
						getValueAt(mCurrentRow, -1));

				if (isSelected)
				{
					// Update tooltip source
					if (index >= 0)
					{
						// Build the tooltip, if there is one.
						FireworkIgnition sel = pod.getIgnitionInOutlet(index);
						
						// Build a tooltip string.
						if (sel != null)
						{
							setToolTipText(
									sel.getIDStr() + " [" +
									sel.getInTimeStr() + "] " + 
									(sel.getEffect() != null ?
											(sel.getEffect().getSizeStr() +
											" \"" +
											sel.getEffect().getName() + "\"") :
											"<" + NOEFFECT + ">") + " " +
											sel.getNote());
						} // if (sel != null)
						else
						{
							setToolTipText(null);
						} // if (sel == null)
					} // if (index >= 0)

					// Update background & foreground colors
					setForeground(list.getSelectionForeground());
					setBackground(list.getSelectionBackground());
				} // if (isSelected)
				else
				{
					// Negative index when unselected leaves the colors from the previous call
					// unchanged, since this label is reused.
					if (index >= 0)
					{
						// If there's an ignition installed in this outlet,
						// and the in time for the ignition doesn't match the
						// time in the pod for this outlet, then we have a
						// potential time conflict. Color red.
						int t = pod.getTimeForOutlet(index);
						// -1 from getTimeForOutlet is taken as no time set, so only a real time
						// that differs from this ignition's in time is marked red.
						if ((t != -1) && (ign.getInTime() != t))
						{
							setForeground(Color.red);
							setBackground(list.getBackground());
						}
						else
						{
							// If not selected, set background to parent
							setForeground(list.getForeground());
							setBackground(list.getBackground());
						} // Time in pod vs. in time(brain)
					} // if (index >= 0)
				} // if (!isSelected)

				setText(cbItem.toString());
				
				// That's all for now...
				return this;
			} // getListCellRendererComponent
			
		} // inner class CBRenderer

	} // inner class OutletEditor


	protected class OutletRenderer extends CellRenderer
	{
		protected OutletRenderer(int hAlign)
		{
			super(hAlign);
		} // Constructor
		
		
		/** Implementation-specific method to determine what will be rendered
		 *	in the passed-in component. */
		public Component getTableCellRendererComponent(JTable table, 
					Object value, boolean isSelected, boolean hasFocus,
					int row, int column)
		{
			// Figure out what we hope to display.
			FireworkIgnition ign = 
				(FireworkIgnition)FireworkPodOutletsTable.this.getModel().getValueAt(row, -1);
			// The text is built from the ignition, not the model's cell value, so both stay in
			// step through getPodIdx.
			Component c = super.getTableCellRendererComponent(
					table, getText(ign), isSelected, hasFocus, row, column);
			
			// Set foreground based on ignition error status (outlet error bit)
			if ((ign.getError() & 1) == 1)
			{
				c.setForeground(Color.red);
			} // error in outlet assignment
			
			return c;
		} // getTableCellRendererComponent
		
		
		/** Get the string to display for the outlet. */
		public String getText(FireworkIgnition inValue)
		{
			// Blank text for an ignition with no pod.
			if (inValue.getPod() != null)
				return inValue.getPod().getOutlet(inValue.getPodIdx());
			else // blank Outlet
				return "";
		} // getText

	} // inner class OutletRenderer

} // class FireworkPodOutletsTable
