package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

/**
 * This class extends {@link PMAbstractTable PMAbstractTable} to act as a list of
 * {@link FireworkRack FireworkRacks}.
 * 
 * 
 */
public class FireworkRacksTable extends PMAbstractTable implements MouseListener
	{
	/** The table's column names */
	protected static final String[] COLUMNS = new String[9];

	/** The {@link FireworkInterface FireworkInterface} we are showing racks from */
	protected FireworkInterface mFirework;
	/** The {@link FireworkPosition FireworkPosition} current racks are from */
	protected FireworkPosition mPosition;
	/** The current {@link FireworkRack FireworkRack} */
	protected FireworkRack mRack;
	/** The filtered category */
	protected int mCategory;

	/** The {@link TableCellEditor TableCellEditor} used to edit the notes column */
	protected TableCellEditor mNoteEditor;
	/** The {@link TableCellEditor TableCellEditor} used to edit the type column */
	protected TableCellEditor mTypeEditor;
	/** The {@link TableCellEditor TableCellEditor} used to edit the lock column */
	protected TableCellEditor mLockEditor;
	/** The {@link TableCellRenderer TableCellRenderer} used to display the lock column */
	protected TableCellRenderer mLockRenderer;

	/** The listener interested in our events */
	protected FireworkRacksTableListener mListener;

	static
		{
		ResourceBundle bundle = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()); //$NON-NLS-1$
		COLUMNS[0] = bundle.getString("position"); //$NON-NLS-1$
		COLUMNS[1] = bundle.getString("id"); //$NON-NLS-1$
		COLUMNS[2] = StringConstants.CATEGORY;
		COLUMNS[3] = StringConstants.TYPE;
		COLUMNS[4] = bundle.getString("mrtrs"); //$NON-NLS-1$
		COLUMNS[5] = bundle.getString("size"); //$NON-NLS-1$
		COLUMNS[6] = bundle.getString("effects"); //$NON-NLS-1$
		COLUMNS[7] = StringConstants.NOTE;
		COLUMNS[8] = StringConstants.LOCKED;
		}

	/**
	 * Creates this with the specified firework to read rack data from, and using the specified object
	 * to listen for events.
	 * 
	 * @param firework the firework to pull rack data from
	 * @param listener the listener which will receive rack-related events
	 */
	public FireworkRacksTable(FireworkInterface firework, FireworkRacksTableListener listener)
		{
		// Initial setup
		mFirework = firework;
		mListener = listener;
		mNoteEditor = new NoteEditor(getCellAlignment(0, 7));
		mTypeEditor = new TypeEditor(getCellAlignment(0, 3));
		mLockEditor = new LockEditor(getCellAlignment(0, 8));
		mLockRenderer = new LockRenderer(getCellAlignment(0, 8));

		// Create our model
		setModel(new Model());

		// Limit the columns' widths
		TableColumnModel colModel = getColumnModel();
		FontMetrics metrics = getFontMetrics(getFont());
		TableColumn column;
		int index = 0;
		column = colModel.getColumn(index);
		// Column 0 is fixed to the header width plus four characters of padding; the other limited
		// columns take the wider of header or a sample value.
		column.setMinWidth(metrics.stringWidth(COLUMNS[index++]+"xxxx")); //$NON-NLS-1$
		column.setMaxWidth(column.getMinWidth());
		// index is post-incremented inside each call, so these lines must stay in column order 1
		// to 6.
		colModel.getColumn(index).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[index++]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("9999999"))); //$NON-NLS-1$
		colModel.getColumn(index).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[index++]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("Zink Batteries AAA"))); //$NON-NLS-1$
		colModel.getColumn(index).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[index++]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("20 x 24 LR AAA"))); //$NON-NLS-1$
		colModel.getColumn(index).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[index++]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("99999"))); //$NON-NLS-1$
		colModel.getColumn(index).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[index++]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("A100 - 200A"))); //$NON-NLS-1$
		colModel.getColumn(index).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[index++]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("99999"))); //$NON-NLS-1$
		// The notes column is left unlimited
		colModel.getColumn(8).setMaxWidth(Math.max(metrics.stringWidth(COLUMNS[8]+"xxxx"), //$NON-NLS-1$
				metrics.stringWidth("xxxxxxxx"))); //$NON-NLS-1$

		// Add a listener to handle our click events
		addMouseListener(new MouseAdapter()
			{
			public void mouseClicked(MouseEvent e)
				{
				int row = rowAtPoint(e.getPoint());
				if (row != -1 && mListener != null)
					{
					// A click on the already selected row reports that rack again, even though the
					// selection did not change; a click on another row is left to valueChanged.
					int selected = getSelectedRow();
					if (selected == row)
						mListener.rackTableSelection((FireworkRack)getModel().getValueAt(row, -1));
					else if (selected == -1)
						mListener.rackTableSelection(null);
					}
				}
			});
		}

	/**
	 * Only the category and note columns use the inherited alignment; every other column uses
	 * alignment 0.
	 */
	public int getCellAlignment(int rowColumn, int column)
		{
		if (column != 2 && column != 7)
			return SwingConstants.CENTER;
		else
			return super.getCellAlignment(rowColumn, column);
		}

	public void removeEditor()
		{
		super.removeEditor();
		mFirework.setAddIgnitionEnabled(true);
		}

	public TableCellEditor getCellEditor(int row, int column)
		{
		if (column == 3)
			return mTypeEditor;
		if (column == 7)
			return mNoteEditor;
		if (column == 8)
			return mLockEditor;
		else
			return super.getCellEditor(row, column);
		}

	public TableCellRenderer getCellRenderer(int row, int column)
		{
		if (column == 8)
			return mLockRenderer;
		return super.getCellRenderer(row, column);
		}

	public int getCurrentCategory()
		{ return mCategory; }

	public FireworkPosition getCurrentPosition()
		{ return mPosition; }

	/**
	 * The cast assumes the cell value is a String, which holds for every real column.
	 */
	public String getToolTipText(int row, int column)
		{
		// If we want a cell with more tooltip text that won't fit we can override this method
		return (String)getValueAt(row, column);
		}

	public boolean isCellEditable(int row, int column)
		{
		if (column == 3 || column == 7 || column == 8)
			return true;
		return super.isCellEditable(row, column);
		}

	/**
	 * Sets which position and category to show racks from.  If these parameters
	 * are the same as before we still reset the data since the racks might have
	 * been moved, edited or whatever.  You can pass <code>null</code> and -1 to indicate any
	 * position and category respectively.
	 * 
	 * @param position the {@link FireworkPosition FireworkPosition} to pull racks from
	 * @param cat the category of rack to display or -1 for all
	 * @param select the rack to select or <code>null</code>
	 */
	public void showRacks(FireworkPosition position, int cat, FireworkRack select)
		{
		// The fields are set before refresh so the model counts rows for the new position and
		// category.
		mPosition = position;
		mRack = select;
		mCategory = cat;
		refresh(); // Refresh our table
		// Find rack to select
		if (select != null)
			{
			Model m = (Model)getModel();
			int rows = m.getRowCount();
			for (int i=0; i<rows; i++)
				{
				// The rack is only selected if it is still shown under the new position and
				// category.
				if (m.getValueAt(i, -1).equals(select))
					{
					// This is the row to select
					ensureVisible(i);
					setRowSelectionInterval(i, i);
					break;
					}
				}
			}
		}

	public void valueChanged(ListSelectionEvent e)
		{
		super.valueChanged(e);
		if (e.getValueIsAdjusting())
			return;
		// Selection changes reach the listener only once the selection settles; an empty selection
		// is reported as null.
		if (mListener != null)
			{
			int selected = getSelectedRow();
			if (selected != -1)
				mListener.rackTableSelection((FireworkRack)getModel().getValueAt(selected, -1));
			else
				mListener.rackTableSelection(null);
			}
		}

	// Our table's model
	protected class Model extends AbstractTableModel
		{
		public int getColumnCount()
			{ return COLUMNS.length; }

		public String getColumnName(int columnIndex)
			{ return COLUMNS[columnIndex]; }

		public int getRowCount()
			{
			// This count must agree with getValueAt's walk over positions and category, or rows
			// will point at the wrong racks.
			if (mPosition == null)
				{
				// We are showing all the racks from all the positions
				if (mCategory != -1)
					{
					// We need to loop through them and count the right cat
					int count = 0;
					int numPositions = mFirework.getNumPositions();
					for (int i=0; i<numPositions; i++)
						{
						FireworkRack[] racks = mFirework.getPosAt(i).getRacks();
						if (racks != null)
							{
							for (int j=0; j<racks.length; j++)
								{
								if (racks[j].getType().getCategory() == mCategory)
									count++;
								}
							}
						}
					return count;
					}
				else
					return mFirework.getNumRacks();
				}
			else
				{
				// We are showing the racks from one position
				if (mCategory != -1)
					{
					// We need to loop through them and count the right cat
					int count = 0;
					FireworkRack[] racks = mPosition.getRacks();
					if (racks != null)
						{
						for (int j=0; j<racks.length; j++)
							if (racks[j].getType().getCategory() == mCategory)
								count++;
						}
					return count;
					}
				else
					return mPosition.getNumRacks();
				}
			}

		/**
		 * Column -1 is not a real column: it returns the FireworkRack itself, and the editors,
		 * renderers and listeners all read racks this way.
		 */
		public Object getValueAt(int rowIndex, int columnIndex)
			{
			FireworkPosition currPos;
			FireworkRack rack = null;
			int count = 0;

			if (mPosition == null)
				{
				// We are showing all the racks from all the positions
				int numPositions = mFirework.getNumPositions();
				for (int i=0; i<numPositions; i++)
					{
					currPos = mFirework.getPosAt(i);
					if (mCategory == -1)
						{
						// No categories hidden
						if (count + currPos.getNumRacks() > rowIndex)
							{
							FireworkRack[] racks = currPos.getRacks();
							if (racks != null)
								{
								rack = racks[rowIndex - count];
								break;
								}
							}
						else
							count += currPos.getNumRacks();
						}
					else
						{
						// Special category
						FireworkRack[] racks = currPos.getRacks();
						if (racks != null)
							{
							// With a filter, count grows only for matching racks, so the row index
							// counts matches, not array slots.
							for (int j=0; j<racks.length; j++)
								{
								if (racks[j].getType().getCategory() == mCategory)
									{
									if (count == rowIndex)
										{
										rack = racks[j];
										break;
										}
									count++;
									}
								}
							}
						}
					// The inner break only leaves the rack loop, so this stops the position loop
					// once a rack is found.
					if (rack != null)
						break;
					}
				}
			else
				{
				// We are showing the racks from one position
				FireworkRack[] racks = mPosition.getRacks();
				if (mCategory == -1)
					{
					// No cats hidden
					if (racks != null)
						rack = racks[rowIndex];
					}
				else
					{
					// Special category
					for (int j=0; j<racks.length; j++)
						{
						if (racks[j].getType().getCategory() == mCategory)
							{
							if (count == rowIndex)
								{
								rack = racks[j];
								break;
								}
							count++;
							}
						}
					}
				}

			// A row that matches no rack shows a text marker rather than throwing.
			if (rack == null)
				return "NULL!"; //$NON-NLS-1$

			switch (columnIndex)
				{
				case 7:
					return rack.getNotes();
				case 6:
					return Integer.toString(rack.getNumIgnitions());
				case 5:
					// Size
					String temp = ""; //$NON-NLS-1$
					if (rack.getType().getMinSize() == rack.getType().getMaxSize())
						temp = Integer.toString(rack.getType().getMinSize());
					else
						temp = Integer.toString(rack.getType().getMinSize()) + " - " + //$NON-NLS-1$
							Integer.toString(rack.getType().getMaxSize());
					return temp;
				case 4:
					// Number of mortars
					return Integer.toString(rack.getType().getNumMortars());
				case 3:
					// Type
					return rack.getType().getName();
				case 2:
					// Category
					return rack.getType().getCategoryNameSingle();
				case 1:
					// Id
					return rack.getIDStr();
				case 0:
					// Position
					return rack.getPosition().getAbbrevation();
				case -1:
					// Raw data
					return rack;
				default:
					return "ERR!"; //$NON-NLS-1$
				}
			}
		}

	/**
	 * This class represents what user interface is displayed when a user wants to
	 * edit a rack's type (in effect swapping racks).
	 * 
	 */
	public class TypeEditor extends AbstractCellEditor implements PopupMenuListener, TableCellEditor
		{
		private JComboBox mTypeCombo = new JComboBox();
		private boolean mCanceled;
		private int mCurrentRow = -1;

		/**
		 * Creates this using the specified horizontal alignment for the cell.
		 * 
		 * @param alignment the horizontal alignment
		 */
		public TypeEditor(int alignment)
			{
			// Combo
			mTypeCombo.addPopupMenuListener(this);
			mTypeCombo.setRenderer(new CBRenderer(SwingConstants.LEFT));

			// Quaqua combo fix
			if (Pyro_Manager.isRunningOnOSX)
				{
				Font font = new Font("Lucida Grande", Font.PLAIN, 11); //$NON-NLS-1$
				if (font != null)
					mTypeCombo.setFont(font);
				mTypeCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0,0,0,0)); //$NON-NLS-1$
				}
			}

		public Object getCellEditorValue()
			{
			return mTypeCombo.getSelectedItem();
			}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column)
			{
			// Reset stuff
			mCurrentRow = row;
			mCanceled = false;

			// Setup combo with appropriate rack types
			mTypeCombo.removeAllItems();
			// The combo lists only rack types of the same category as the rack, so a type change
			// never moves the rack out of its category.
			FireworkRack rack = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);

			int count = mFirework.getParentView().getConnection().getEquipmentHandler().getRackTypeCount(rack.getType().getCategory());
			int selectedIndex = -1;
			RackType type;
			for (int i=0; i<count; i++)
				{
				type = mFirework.getParentView().getConnection().getEquipmentHandler().getRackTypeAt(rack.getType().getCategory(), i);
				mTypeCombo.addItem(type);
				// Types are matched by identity, so the current type is preselected only if the
				// handler returns the same object.
				if (type == rack.getType())
					selectedIndex = i;
				}
			if (selectedIndex != -1)
				mTypeCombo.setSelectedIndex(selectedIndex);

			return mTypeCombo;
			}

		public void popupMenuCanceled(PopupMenuEvent e)
			{ mCanceled = true; }

		/**
		 * Any closing of the popup ends editing; a cancel ends it without changing the rack.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
			{
			if (!mCanceled)
				{
				RackType newType = (RackType)mTypeCombo.getSelectedItem();
				FireworkRack rack = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
				// The rack is changed and the firework marked dirty only when a different type was
				// picked.
				if (newType != rack.getType())
					{
					// We have changed type
					rack.setType(newType);
					mFirework.setDirty(true);
					}
				}

			// Just call editing stopped
			fireEditingStopped();
			}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e)
			{ }

		// A list cell renderer displaying rack types
		protected class CBRenderer extends JLabel implements ListCellRenderer
			{
			protected CBRenderer(int alignment)
				{
	      setOpaque(true);
				// A single space gives the label a real text height before the first value
				// arrives.
				setText(" "); // Just to get the correct size //$NON-NLS-1$
				setHorizontalAlignment(alignment);
				}

			public Component getListCellRendererComponent(
					JList list,           // the list
					Object value,         // value to display
					int index,            // cell index
					boolean isSelected,   // is the cell selected
					boolean cellHasFocus) // does the cell have focus
				{
		      RackType value1 = (RackType)value;
		      if (isSelected)
		      	{
      			setForeground(list.getSelectionForeground());
      			setBackground(list.getSelectionBackground());
		      	}
		      else if (index >= 0)
		      	{
			      setForeground(list.getForeground());
			      setBackground(list.getBackground());
		      	}
		      setText(value1.toString());

				return this;
				}
			}
		}

	/**
	 * This class acts as our note editor field.
	 * 
	 */
	public class NoteEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
		{
		private JTextField mTextField = new JTextField();
		private int mCurrentRow = -1;

		/**
		 * Creates this using the specified horizontal alignment for the cell.
		 * 
		 * @param alignment the horizontal alignment
		 */
		public NoteEditor(int alignment)
			{
			// Set up our text field
			mTextField.addActionListener(this);
			mTextField.addFocusListener(new FocusAdapter()
				{
				public void focusLost(FocusEvent e)
					{
					// Losing focus enables adding ignitions again
					mFirework.setAddIgnitionEnabled(true);
					}
				});
			mTextField.setHorizontalAlignment(alignment);

			// Quaqua text field fix
			if (Pyro_Manager.isRunningOnOSX)
				{
				Font font = new Font("Lucida Grande", Font.PLAIN, 11); //$NON-NLS-1$
				if (font != null)
					mTextField.setFont(font);
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0,0,0,0)); //$NON-NLS-1$
				}
			}

		public Object getCellEditorValue()
			{
			return mTextField.getText();
			}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column)
			{
			// Set the text and return the text field
			mCurrentRow = row;
			FireworkRack rack = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
			mTextField.setText(rack.getNotes());

			// Adding ignitions is disabled while the note is being edited
			mFirework.setAddIgnitionEnabled(false);

			return mTextField;
			}

		/**
		 * Action performed by the return key
		 */
		public void actionPerformed(ActionEvent e)
			{
			// Got to do some setting of the note before we stop edit
			FireworkRack rack = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
			rack.setNotes(mTextField.getText());
			mFirework.setDirty(true);

			// Just fire editing stopped
			fireEditingStopped();

			// We are now stopping editing and can again enable ignitions
			mFirework.setAddIgnitionEnabled(true);
			}

		public boolean stopCellEditing()
			{
			mTextField.postActionEvent();
			return true;
			}
		}

	/**
	 * The editor for the locked column.
	 * 
	 */
	public class LockEditor extends AbstractCellEditor implements TableCellEditor
		{
		private JCheckBox mChkBox;
		private int mCurrentRow = -1;

		/**
		 * Creates this using the specified horizontal alignment for the cell.
		 * 
		 * @param alignment the horizontal alignment
		 */
		public LockEditor(int alignment)
			{
			mChkBox = new JCheckBox(new ChkAction());
			mChkBox.setHorizontalAlignment(alignment);
			if (Pyro_Manager.isRunningOnOSX)
				{
				Font font = new Font("Lucida Grande", Font.PLAIN, 11); //$NON-NLS-1$
				if (font != null)
					mChkBox.setFont(font);
				mChkBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(0,0,0,0)); //$NON-NLS-1$
				mChkBox.setOpaque(true);
				}
			}

		/**
		 * The lock state is written straight to the rack by ChkAction, so the value returned to
		 * the table is unused.
		 */
		public Object getCellEditorValue()
			{
			return ""; //$NON-NLS-1$
			}

		public Component getTableCellEditorComponent(JTable table, Object value,
				boolean isSelected, int row, int column)
			{
			// Show the lock state and return the check box
			mCurrentRow = row;
			FireworkRack firework = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
			mChkBox.setSelected(firework.isLocked());
			// The check box takes the table's cell background so the edited cell matches the
			// rendered cells around it.
			mChkBox.setBackground(getCellBackground(mCurrentRow, column, isSelected));
			return mChkBox;
			}

		private class ChkAction extends BaseAction
			{
			private ChkAction()
				{
				super(""); //$NON-NLS-1$
				}

			public void actionPerformed(ActionEvent e)
				{
				// mCurrentRow was set when editing began; the toggle is written to that rack
				// before editing stops.
				FireworkRack firework = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
				firework.setLocked(mChkBox.isSelected());
				mFirework.setDirty(true);
				fireEditingStopped();
				}
			}
		}

	/**
	 * A renderer used for showing the locked state.
	 * 
	 */
	public class LockRenderer extends CellRenderer
		{
		private JCheckBox mChkBox = new JCheckBox();

		/**
		 * Creates this using the specified horizontal alignment for the cell.
		 * 
		 * @param alignment the horizontal alignment
		 */
		public LockRenderer(int alignment)
			{
			super(alignment);
			mChkBox.setHorizontalAlignment(alignment);
			if (Pyro_Manager.isRunningOnOSX)
				{
				Font font = new Font("Lucida Grande", Font.PLAIN, 11); //$NON-NLS-1$
				if (font != null)
					mChkBox.setFont(font);
				mChkBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(0,0,0,0)); //$NON-NLS-1$
				mChkBox.setOpaque(true);
				}
			}

		public Component getTableCellRendererComponent(JTable table, Object value,
				boolean isSelected, boolean hasFocus, int row, int column)
			{
			// The super call sets the selection colors, which the check box then copies.
			super.getTableCellRendererComponent(table, value, isSelected,
					hasFocus, row, column);

			// The lock state is read from the rack through column -1, not from the cell value.
			FireworkRack firework = (FireworkRack)table.getModel().getValueAt(row, -1);
			mChkBox.setSelected(firework.isLocked());
			mChkBox.setBackground(getBackground());
			mChkBox.setForeground(getForeground());

			return mChkBox;
			}
		}
	}
