/*
 * Shows a firework's ignitions as an editable Swing table with 15 model columns and one row per
 * ignition index, reading each row straight from the firework held by the view. For most columns
 * the Model hands over the ignition object itself. The per-column renderers then turn it into text
 * and colour it by chain membership, by error bits and, while the view simulates, by the view's
 * current time. Editors are looked up by model column; they commit by calling the firework
 * directly and then end the edit, and the text editors switch adding ignitions off while a field
 * is open. A context menu of BaseAction subclasses acts on the selected rows, and each action
 * re-evaluates its enabled state just before the menu shows.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.Action;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.SwingConstants;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnitionAngle;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.ui.StockChainDialog;
import se.quamedex.pyromgr.client.stock.ui.StockEffectSelector;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.CustomMenuItem;
import se.quamedex.pyromgr.client.ui.CustomPopupMenu;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.ui.FrameTextField;
import se.quamedex.util.ui.NumberTextField;

public class FireworkIgnitionTable extends PMAbstractTable
{
	/**
	 * Confirmation texts and titles for replacing one or several effects, and tooltips for the
	 * blank combo entry that takes an ignition out of its pod or rack; all are loaded once, when
	 * the class is initialised.
	 */
	private static final String REPEFFECTCONFIRMATION;
	private static final String REPMULFXCONFIRMATION;
	private static final String REPEFFECTCONFIRMTITLE;
	private static final String REPMULFXCONFIRMTITLE;
	private static final String REMOVEPODTT;
	private static final String REMOVERACKTT;
   static 
   { 
		// Read from the FireworkStrings bundle for the user's locale; ResourceBundle throws
		// MissingResourceException for an absent key, so a missing key here makes class
		// initialisation fail.
		ResourceBundle rb = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		REPEFFECTCONFIRMATION	= rb.getString("confirmReplaceEffect");
		REPEFFECTCONFIRMTITLE	= rb.getString("confirmReplaceEffectTitle");
		REPMULFXCONFIRMATION	= rb.getString("confirmReplaceMulEffects");
		REPMULFXCONFIRMTITLE	= rb.getString("confirmReplaceMulEffectsTitle");
		REMOVEPODTT				= rb.getString("removeIgnFromPodToolTip");
		REMOVERACKTT			= rb.getString("removeIgnFromRackToolTip");
	}

  	/** reference to parent FireworkView **/
  	private FireworkViewInterface mFireworkView;
  	
  	/** holds the different table cell editors **/
  	private final TableCellEditor[] sCellEditors;
  	
  	/** holds the different table cell renderers **/
  	private final IgnitionRenderer[] sCellRenderers;
  
  	/** colors used **/
  	private static final Color mChainColor 		= new Color(120, 120, 150);
  	/**
  	 * Chained rows take mChainColor text, or mChainErrColor in the name column when the effect key
  	 * is not positive; mErrColor marks errors in the name, time, outlet and mortar cells; the
  	 * fire, fired and prefire colours are simulation backgrounds used only by getIgnitionRenderer.
  	 */
  	private static final Color mChainErrColor	= new Color(200, 120, 150);
  	private static final Color mErrColor 		= new Color(255, 0, 0);
  	private static final Color mFireColor		= new Color(100, 100, 150);
  	private static final Color mFiredColor		= new Color(100, 100, 250);
  	private static final Color mPrefireColor	= new Color(250, 200, 100);

	/**
	 * Update event covering rows 0 through 999999 of model column 3; setModel rebuilds it so its
	 * source is always the current model, and refreshIgnitions hands it to refresh.
	 */
	private TableModelEvent mTimeUpdateEvent = null;

	/** enables adding ignitions again when the delay, time or in time field loses focus **/
	private final FocusAdapter mAddIgnitionEnabler = new FocusAdapter()
	{
		// Shared by the delay, time and in-time editors, so leaving one of those fields without
		// pressing Enter still turns adding ignitions back on.
		public void focusLost(FocusEvent e)
		{
			mFireworkView.getFirework().setAddIgnitionEnabled(true);
		}
	};

	/** array of popup menu actions **/
	private BaseAction[] 	mContextActions;
  	
  	/** Constructor */
    public FireworkIgnitionTable(FireworkViewInterface fv) 
	{
		super();
		
		// Editors and renderers are indexed by model column (the model has 15 columns). A null
		// slot falls back to the inherited lookup in getCellEditor and getCellRenderer, and a null
		// editor slot also makes the column read-only in isCellEditable.
		sCellEditors	= new TableCellEditor[16];
		sCellRenderers	= new IgnitionRenderer[16];
		// Holds fifteen actions, all filled further down; getPopupMenu stops refreshing at the
		// first null slot.
		mContextActions = new BaseAction[15];
		
		if (sCellEditors[5] == null)
		{
			// Columns 0, 2, 3 and 9 get only renderers, so they cannot be edited. Columns 11 and
			// 13 get only editors, so their cells show the strings that Model.getValueAt returns
			// for them through the default renderer.
			sCellRenderers[0] = new IDRenderer(SwingConstants.CENTER);
			sCellEditors  [1] = new EffectSizeEditor(SwingConstants.CENTER);
			sCellRenderers[1] = new EffectSizeRenderer(SwingConstants.CENTER);
			sCellRenderers[2] = new EffectArtNoRenderer(SwingConstants.LEFT);
			sCellRenderers[3] = new EffectNameRenderer(SwingConstants.LEFT);
			sCellEditors  [4] = new NoteEditor(SwingConstants.LEFT);
			sCellRenderers[4] = new NoteRenderer(SwingConstants.LEFT);
			sCellEditors[5]	  = new AngleEditor(SwingConstants.CENTER);
			sCellRenderers[5] = new AngleRenderer(SwingConstants.CENTER);
			sCellEditors[6]	  = new DelayEditor(SwingConstants.CENTER);
			sCellRenderers[6] = new DelayRenderer(SwingConstants.CENTER);
			sCellEditors[7]	  = new TimeEditor(SwingConstants.CENTER);
			sCellRenderers[7] = new TimeRenderer(SwingConstants.CENTER);
			sCellEditors[8]	  = new InTimeEditor(SwingConstants.CENTER);
			sCellRenderers[8] = new InTimeRenderer(SwingConstants.CENTER);
			sCellRenderers[9] = new OutTimeRenderer(SwingConstants.CENTER);
			sCellEditors[10]  = new PosEditor(SwingConstants.CENTER);
			sCellRenderers[10] = new PosRenderer(SwingConstants.CENTER);
			sCellEditors[11]  = new PodEditor(SwingConstants.CENTER);
			sCellRenderers[12] = new OutletRenderer(SwingConstants.CENTER);
			sCellEditors [12] = new OutletEditor(SwingConstants.CENTER);
			sCellEditors [13] = new RackEditor(SwingConstants.CENTER);
			sCellRenderers[14] = new MortarRenderer(SwingConstants.CENTER);
			sCellEditors [14] = new MortarEditor(SwingConstants.CENTER);
		}
		// The model is set before setFirework because setFirework refreshes the table, and Model
		// reports zero rows until a view is set.
		setModel(new Model());
		setFirework(fv);
		
		TableColumnModel colModel = getColumnModel();
		TableColumn column = null;
		int colIdx = 0;
		// Widths below come from the table font's metrics, so they follow the font in use. colIdx
		// walks the columns in model order, which is also the view order at this point.
		FontMetrics fm = getFontMetrics(getFont());
		
		/** get ID column and resize it (size to fit) **/
		column = colModel.getColumn(colIdx++);
		// Fixed at the width of a sample ID text plus 6 pixels of padding, with min and max pinned
		// to the same value.
		column.setPreferredWidth(fm.stringWidth("9999:99") + 6);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());		

		/** the size column is small and fixed **/
		column = colModel.getColumn(colIdx++);
		// A preferred width of 50 pixels that is also the maximum; no minimum is set, so the
		// column can still shrink.
		column.setPreferredWidth(50);
		column.setMaxWidth(column.getPreferredWidth());

		/** Art nr is smallish **/
		column = colModel.getColumn(colIdx++);		
		column.setPreferredWidth(75);
		column.setMaxWidth(column.getPreferredWidth());

		/** The effect name column is default sized, but limited in max size **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(150);
		// May grow up to three times its 150 pixel preference, which is 450 pixels.
		column.setMaxWidth(column.getPreferredWidth() * 3);		

		/** the note column is large, but not too large... just large enough **/
		column = colModel.getColumn(colIdx++);
		// Only a preferred width is set, so this column can grow without limit when the table is
		// wider than the sum of the others.
		column.setPreferredWidth(200);

		/** Angle column is small and fixed **/
		column = colModel.getColumn(colIdx++);
		// colIdx has already advanced, so colIdx-1 is this column; its header text plus four
		// sample characters gives a fixed width.
		column.setPreferredWidth(fm.stringWidth(getColumnName(colIdx-1) + "xxxx"));		
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());		

		/** resize the delay column **/
		column = colModel.getColumn(colIdx++);
		// At least 40 pixels, even when the header text is short.
		column.setPreferredWidth(Math.max(40, fm.stringWidth(getColumnName(colIdx-1) + "xxxx")));		
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());

		/** resize the time column **/
		column = colModel.getColumn(colIdx++);
		// One width fits a sample time text plus 10 pixels and is reused for the time, in time and
		// out time columns.
		int timeColSize = fm.stringWidth("00:00:00:00") + 10;		
		column.setPreferredWidth(timeColSize);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());

		/** resize the in time column **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(timeColSize);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());

		/** resize the out time column **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(timeColSize);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());

		/** The position is small and fixed size **/
		column = colModel.getColumn(colIdx++);
		// Fixed at 45 pixels whatever the position abbreviations contain.
		column.setPreferredWidth(45);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());

		// colIdx is 11 here, the pod column. Pod, outlet, rack and mortar all take the widest of
		// their four headers plus three sample characters, and at least 35 pixels.
		int colWidth = fm.stringWidth(getColumnName(colIdx) + "xxx");		
		colWidth = Math.max(colWidth, fm.stringWidth(getColumnName(colIdx + 1) + "xxx"));		
		colWidth = Math.max(colWidth, fm.stringWidth(getColumnName(colIdx + 2) + "xxx"));		
		colWidth = Math.max(colWidth, fm.stringWidth(getColumnName(colIdx + 3) + "xxx"));		
		colWidth = Math.max(colWidth, 35);
		
		/** resize pod column **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(colWidth);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());								
		
		/** resize outlet column **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(colWidth);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());								
		
		/** resize rack column **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(colWidth);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());								
		
		/** resize mortar column **/
		column = colModel.getColumn(colIdx++);
		column.setPreferredWidth(colWidth);
		column.setMinWidth(column.getPreferredWidth());
		column.setMaxWidth(column.getPreferredWidth());								
		
		/** sum up the preferred column widths **/
		int totalWidth = 0;
		int tableColumnCount = colModel.getColumnCount();
		for (int no = 0; no < tableColumnCount; no++)
		{
			column = colModel.getColumn(no);
			totalWidth += column.getPreferredWidth();
		}
		
		/** set up popup menu actions **/
		ResourceBundle stockStrings =  ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
		ResourceBundle frameStrings =  ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		// Indices are used below to build the menu. Index 8 is created but gets no menu item, and
		// getPopupMenu still refreshes it along with the others.
		mContextActions[0]  = new MoveTimerAction(frameStrings.getString("fireCtxtMoveTimerHere"));
		mContextActions[1]  = new AddIgnAction(frameStrings.getString("addIgnItem"));
		mContextActions[2]  = new DelIgnAction(frameStrings.getString("delIgnItem"));
		mContextActions[3]  = new DupIgnAction(frameStrings.getString("dupIgnItem"));
		mContextActions[4]  = new SelEffectAction(frameStrings.getString("fireCtxtSelEffect"));
		mContextActions[5]  = new RemEffectAction(frameStrings.getString("fireCtxtRemEffect"));
		mContextActions[6]  = new EditEffectAction(stockStrings.getString("editEffectItem"));
		mContextActions[7]  = new IgnPrefireAction(frameStrings.getString("ignPrefireItem"));
		mContextActions[8]  = new HideChainsAction(frameStrings.getString("hideChainsItem"));
		mContextActions[9]  = new SelChainAction(frameStrings.getString("selChainItem"));
		mContextActions[10] = new EditChainAction(frameStrings.getString("editChainItem"));
		mContextActions[11] = new RemChainAction(frameStrings.getString("remChainItem"));
		mContextActions[12] = new CombChainAction(frameStrings.getString("combChainItem"));
		mContextActions[13] = new CombSequenceAction(frameStrings.getString("combSequenceItem"));
		mContextActions[14] = new ReassAddrAction(frameStrings.getString("reassAddrItem"));
	
		/** generate popup menu **/
		
		CustomPopupMenu popupMenu = new CustomPopupMenu();
		popupMenu.add(new CustomMenuItem(mContextActions[0]));
		popupMenu.addSeparator();
		popupMenu.add(new CustomMenuItem(mContextActions[1]));
		popupMenu.add(new CustomMenuItem(mContextActions[2]));
		popupMenu.add(new CustomMenuItem(mContextActions[3]));
		popupMenu.addSeparator();
		popupMenu.add(new CustomMenuItem(mContextActions[4]));
		popupMenu.add(new CustomMenuItem(mContextActions[5]));
		popupMenu.add(new CustomMenuItem(mContextActions[6]));
		popupMenu.addSeparator();
		popupMenu.add(new CustomMenuItem(mContextActions[7]));
		popupMenu.addSeparator();
		popupMenu.add(new CustomMenuItem(mContextActions[9]));
		popupMenu.add(new CustomMenuItem(mContextActions[10]));
		popupMenu.add(new CustomMenuItem(mContextActions[11]));
		popupMenu.addSeparator();
		popupMenu.add(new CustomMenuItem(mContextActions[12]));
		popupMenu.add(new CustomMenuItem(mContextActions[13]));
		popupMenu.addSeparator();
		popupMenu.add(new CustomMenuItem(mContextActions[14]));
		popupMenu.addSeparator();
		// The popup ends with the menu returned by the inherited getConfigMenu.
		popupMenu.add(getConfigMenu());

		 setPopupMenu(popupMenu);
	}

	/**
	 * Converts the view column to a model column and left-aligns model columns 2 to 4 (art no,
	 * name, note); every other column is centred, and the row is not consulted.
	 */
	public int getCellAlignment(int row, int col)
	{
		int r = SwingConstants.CENTER;
		col = convertColumnIndexToModel(col);
		
		if (col >= 2 && col <= 4)
		{
			r = SwingConstants.LEFT;
		}
		
		return r;
	}

	/**
	 * Looks the editor up by model column, so dragging columns around in the view keeps each
	 * column's editor; an empty slot falls back to the inherited lookup with the original view
	 * column.
	 */
	public TableCellEditor getCellEditor(int row, int col) 
	{		
		TableCellEditor editor = null;

		int modelCol = convertColumnIndexToModel(col);

		if (sCellEditors[modelCol] != null)
		{
			editor = sCellEditors[modelCol];
		}
		else
		{
			editor = super.getCellEditor(row, col);
		}
					
		return editor;
	}	

	/**
	 * Same lookup as getCellEditor, for renderers; the pod and rack columns have no slot and so
	 * use the inherited renderer.
	 */
	public TableCellRenderer getCellRenderer(int row, int col) 
	{
		TableCellRenderer renderer = null;

		int modelCol = convertColumnIndexToModel(col);
		
		if (sCellRenderers[modelCol] != null)
		{
			renderer = sCellRenderers[modelCol];
		}
		else
		{
			renderer = super.getCellRenderer(row, col);
		}
		
		return renderer;
	}

	/**
	 * Before the menu shows, each action re-evaluates its enabled state against the current
	 * selection; the loop stops at the first null slot.
	 */
	public JPopupMenu getPopupMenu(int row, int col)
	{
		JPopupMenu popupMenu = super.getPopupMenu(row, col);
		
		for (int no = 0; no < mContextActions.length; no++)
		{
			if (mContextActions[no] != null)
			{
				 mContextActions[no].updateEnabledState();
			}
			else
			{
				break;
			}
		}

		return(popupMenu);
	}
	
	/**
	 * For model columns 1 to 4 (size, art no, name, note) the tooltip is the renderer's full text
	 * for the row's ignition; every other column uses the inherited tooltip.
	 */
	protected String getToolTipText(int row, int col)
	{
		String r = null;
		int modelCol = convertColumnIndexToModel(col);

		if (modelCol >= 1 && modelCol <= 4)
		{
			// The row goes to the model unconverted, the same way the editors read ignitions by
			// row index.
			FireworkIgnition ing = (FireworkIgnition) getModel().getValueAt(row, modelCol);
			
			r = sCellRenderers[modelCol].getText(ing);
		}
		else
		{
			r = super.getToolTipText(row, col);
		}
		
		return (r);
	}

	/**
	 * Nothing is editable while the view simulates. Otherwise the pod, outlet, rack and mortar
	 * columns are checked first, then chained ignitions, and finally any column with an editor is
	 * editable.
	 */
	public boolean isCellEditable(int row, int col) 
	{	
		boolean editable = true;
		
		if (mFireworkView.isSimulating())
		{
			editable = false;
		}
		else
		{
			// col holds the model column from here on, so the column checks and the sCellEditors
			// lookups use model indices.
			col = convertColumnIndexToModel(col);
			FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(row);
			
			// The pod column needs a firing panel type and at least one pod, and an ignition
			// already in a locked pod keeps it; an ignition without a pod passes the lock test.
			if (col == 11 && (mFireworkView.getFirework().getFiringPanelType() == null
						|| mFireworkView.getFirework().getNumPods() == 0
						|| ing.getPod() != null && ing.getPod().isLocked()))
			{
				editable = false;
			}
			else if (col == 12 && (ing.getPod() == null || ing.getPod().isLocked()))
			{
				// Outlet column: the ignition needs a pod, and that pod must not be locked,
				// because the outlets offered are that pod's outlets.
				editable = false;
			}
			else if (col == 13 && ing.getRack() != null && ing.getRack().isLocked())
			{
				// Rack column: only an existing locked rack blocks it, so an ignition without a
				// rack can still pick one.
				editable = false;
			}
			else if (col == 14 && (ing.getRack() == null || ing.getRack().isLocked()))
			{
				// Mortar column: needs a rack that is not locked, since the mortars offered belong
				// to that rack.
				editable = false;
			}
			else if (ing instanceof FireworkChainedIgnition)
			{
				// Chained ignitions: columns without an editor stay read-only. Timing and
				// placement columns 6 to 8 and 10 to 12 are editable only on the chain master,
				// while note, angle, rack and mortar (4, 5, 13, 14) are editable on any member.
				// Example: a child's delay cell is read-only, but its note cell is not.
				if (sCellEditors[col] == null)
				{
					editable = false;
				}
				else if ((col >= 6 && col <= 8) || (col >= 10 && col <= 12))
				{
					FireworkChainedIgnition chIg = (FireworkChainedIgnition) ing;
					
					editable = chIg.isMaster();
				}
				else if ((col >= 4 && col <= 5) || (col >= 13 && col <= 14))
				{
					editable = true;
				}
				else
				{
					// Model column 1, the effect size, is the only column with an editor that
					// reaches this branch, so a chained row's effect size cannot be changed here.
					editable = false;
				}
			}
			else
			{
				// Non-chained rows are editable in exactly the columns that have an editor slot.
				editable = sCellEditors[col] != null;
			}
		}
		
		return (editable);
	}

	/** an edit ended by the table itself, as its Escape does, enables adding ignitions again **/
	public void removeEditor()
	{
		super.removeEditor();
		mFireworkView.getFirework().setAddIgnitionEnabled(true);
	}

	public void refreshIgnitions(int index)
	{
		// Refreshes from index using the prepared time update event, which is null if setModel was
		// last given null.
		refresh(index, mTimeUpdateEvent);
	}

	public void setFirework(FireworkViewInterface fv)
	{
		// Only a different view triggers a refresh, so passing the same view again does nothing.
		if (mFireworkView != fv)
		{
			mFireworkView = fv;
			refresh();
		}
	}

	/**
	 * Overload that takes the inner Model; a call with a plain TableModel resolves to the
	 * inherited setModel and leaves mTimeUpdateEvent unchanged.
	 */
	public void setModel(Model model)
	{
		super.setModel(model);
		
		if (model != null)
		{
			// The event's source is the new model, and rows 0 to 999999 of column 3 are marked as
			// updated.
			mTimeUpdateEvent = new TableModelEvent(model, 0, 999999, 3, TableModelEvent.UPDATE);
		}
		else
		{
			mTimeUpdateEvent = null;
		}
	}

	/**
	 * Base for the per-column renderers. getText turns an ignition into cell text, which
	 * getToolTipText and the text editors reuse; getIgnitionRenderer adds simulation colouring on
	 * top of that text.
	 */
	protected abstract class IgnitionRenderer extends CellRenderer
	{
		protected IgnitionRenderer(int align)
		{
			super(align);
		}
		
		public Component getIgnitionRenderer(JTable table, final FireworkIgnition ig,
			boolean isSelected, boolean hasFocus, int row, int column) 
		{
			String igName = getText(ig);		
			Component r = super.getTableCellRendererComponent(table, igName, isSelected, hasFocus, row, column);
			// The foreground is reset first because one renderer component paints every cell and
			// keeps the last colour set on it.
			r.setForeground(table.getForeground());

			// While simulating, an ignition whose time is at or before now gets white text, with
			// the fire background until its out time passes and the fired background after. One
			// not yet fired but past its in time gets the prefire background. Example: in 500,
			// time 1000, out 3000 gives prefire at 700, fire at 2000 and fired at 4000.
			if (mFireworkView.isSimulating()) 
			{
				long time = mFireworkView.getTime();
				
				if (ig.getTime() <= time) 
				{
					r.setForeground(Color.WHITE);				
					
					if (ig.getOutTime() >= time)
					{
						r.setBackground(mFireColor);
					}
					else
					{
						r.setBackground(mFiredColor);
					}
				} 
				else if (ig.getInTime() <= time) 
				{
					r.setBackground(mPrefireColor);
				}
			}
			return(r);
		}
 		
		/**
		 * Text shown for the ignition in this column; an empty string leaves the cell blank.
		 */
		public abstract String getText(final FireworkIgnition ing);
	}

	protected class IDRenderer extends IgnitionRenderer
	{
		protected IDRenderer(int align)
		{
			super(align);
		}
		/**
		 * Shows the ignition's ID string; Model supplies the ignition object itself for column 0.
		 */
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{			
			return super.getTableCellRendererComponent(table, getText((FireworkIgnition)value), 
															isSelected, hasFocus, row, column);
		}
  	
		public String getText(final FireworkIgnition ing)
		{
			return (ing.getIDStr());
		}
	}

	protected class SeqNoRenderer extends IgnitionRenderer
	{
		protected SeqNoRenderer(int align)
		{
			super(align);
		}
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{			
			return super.getTableCellRendererComponent(table, getText((FireworkIgnition)value), isSelected, hasFocus, row, column);
		}
  	
		public String getText(final FireworkIgnition ing)
		{
			return (ing.getSeqNoStr());
		}
	}

	/**
	 * Shows the size text of the ignition's effect, or blank when it has none; chained rows that
	 * are not selected get the chain colour.
	 */
	protected class EffectSizeRenderer extends IgnitionRenderer
	{
		protected EffectSizeRenderer(int align)
		{
			super(align);
		}
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);
			
			if (ing.isChained() && !isSelected)
			{
				r.setForeground(mChainColor);
			}

			return r;
		}

		public String getText(final FireworkIgnition ing)
		{
			return (ing.getEffect() != null ? ing.getEffect().getSizeStr() : "");
		}		
	}

	/**
	 * Shows the article number of the ignition's effect, or blank when it has none, with the same
	 * chain colouring as the size column.
	 */
	protected class EffectArtNoRenderer extends IgnitionRenderer
	{
		protected EffectArtNoRenderer(int align)
		{
			super(align);
		}
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);
			
			if (ing.isChained() && !isSelected)
			{
				r.setForeground(mChainColor);
			}

			return r;
		}

		public String getText(final FireworkIgnition ing)
		{
			return (ing.getEffect() != null ? ing.getEffect().getArtNo() : "");
		}
	}

	/**
	 * The only renderer that goes through getIgnitionRenderer, so only the name column shows the
	 * simulation colours.
	 */
	protected class EffectNameRenderer extends IgnitionRenderer
	{
		protected EffectNameRenderer(int align)
		{
			super(align);
		}
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = getIgnitionRenderer(table, ing, isSelected, hasFocus, row, column);
			
			// An effect with a key of zero or less is marked as an error: in the chain error
			// colour on chained rows and in the error colour otherwise. Chained rows without an
			// effect keep the plain chain colour, and selected rows keep the selection colours.
			if (ing.isChained() && !isSelected)
			{
				if (ing.getEffect() == null || ing.getEffect().getKey() > 0)
				{
					r.setForeground(mChainColor);
				}
				else
				{
           			r.setForeground(mChainErrColor);
				}
			}
			else if (!isSelected && ing.getEffect() != null && ing.getEffect().getKey() <= 0) 
			{
           		r.setForeground(mErrColor);
			}
			
			return r;
		}

		public String getText(final FireworkIgnition ing)
		{
			return (ing.getEffect() != null ? ing.getEffect().getName() : "");
		}		
	}

	/**
	 * Editor for model column 1. It offers the stock's effect sizes and, when one is picked, gives
	 * the row the first stock effect listed for that size; the change is applied when the popup
	 * closes, not through getCellEditorValue.
	 */
	public class EffectSizeEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mSizeCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public EffectSizeEditor(int align)
		{
    		mSizeCombo.addPopupMenuListener(this);
			// On OS X the combo gets an 11-point Lucida Grande font and a zero visual margin
			// client property.
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mSizeCombo.setFont(defFont);		
				mSizeCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}
		}	
	
		public Object getCellEditorValue() 
		{
			return(mSizeCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			// One editor instance serves every row, so the row and the cancel flag are reset at
			// the start of each edit.
			mCurrentRow		= row;
			mCanceled  		= false;
			
			/** populate combo box with sizes **/
			
			mSizeCombo.removeAllItems();

			// Sizes are read from the stock on every edit. With none, the combo stays empty and
			// closing it changes nothing; otherwise the combo model selects the first size added.
			int[] effSizes = mFireworkView.getConnection().getStock().getEffectSizes();
			int   numSizes = effSizes != null ? effSizes.length : 0;
			
			if (numSizes > 0)
			{
				for (int i=0; i < numSizes; i++)
				{
					mSizeCombo.addItem(Integer.toString(effSizes[i]));
				}
				
				// The visible row count equals the number of sizes, so every size shows without
				// scrolling.
				mSizeCombo.setMaximumRowCount(numSizes);
			}
			
			return mSizeCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			// Applies only with a selection and no cancel during this edit; the selected string is
			// parsed back into the size number it was built from. Editing stops in every case.
			int selectionIndex = mSizeCombo.getSelectedIndex();
			System.err.println("idx = " + selectionIndex);
			if (selectionIndex >= 0 && !mCanceled)
			{
				int selEffSize = Integer.parseInt((String)mSizeCombo.getSelectedItem());
				List effectList = mFireworkView.getConnection().getStock().getEffectList(selEffSize);
				
				// A null effect list for the size leaves the row's effect unchanged.
				if (effectList != null)
				{						
					StockEffect eff = (StockEffect)effectList.get(0);
					
					mFireworkView.getFirework().setEffect(mCurrentRow, eff);
				}
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}
	}

	/**
	 * Editor for model column 5: a combo of nine fixed angles from -60 to 60 in steps of 15, each
	 * drawn as a tilted line by CBRenderer.
	 */
	public class AngleEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mAngleCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public AngleEditor(int align)
		{
    		mAngleCombo.addPopupMenuListener(this);
			mAngleCombo.setRenderer(new CBRenderer());
			mAngleCombo.addItem(new FireworkIgnitionAngle(-60));		
			mAngleCombo.addItem(new FireworkIgnitionAngle(-45));		
			mAngleCombo.addItem(new FireworkIgnitionAngle(-30));		
			mAngleCombo.addItem(new FireworkIgnitionAngle(-15));		
			mAngleCombo.addItem(new FireworkIgnitionAngle(  0));		
			mAngleCombo.addItem(new FireworkIgnitionAngle( 15));		
			mAngleCombo.addItem(new FireworkIgnitionAngle( 30));		
			mAngleCombo.addItem(new FireworkIgnitionAngle( 45));		
			mAngleCombo.addItem(new FireworkIgnitionAngle( 60));		
			mAngleCombo.setMaximumRowCount(9);
			
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mAngleCombo.setFont(defFont);		
				mAngleCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}		
		}	
	
		public Object getCellEditorValue() 
		{
			return(mAngleCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected, int row, int column) 
		{
			// Preselects the entry equal to the ignition's preferred angle; for an angle not in
			// the list, such as 20, the combo keeps whatever was selected in the previous edit.
			FireworkIgnition item = (FireworkIgnition)value;
			int curAngle = item.getPreferredAngle();
			
			mCurrentRow		= row;		
			mCanceled  		= false;
			
			for (int i=0; i < mAngleCombo.getItemCount(); i++)
			{
				FireworkIgnitionAngle angle = (FireworkIgnitionAngle)mAngleCombo.getItemAt(i);

				if (angle.getAngle() == curAngle)
				{
					mAngleCombo.setSelectedIndex(i);
					break;
				}
			}
			
			return mAngleCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		/**
		 * Writes the angle and marks the firework dirty only when it differs from the stored one,
		 * so picking the current angle again leaves the dirty flag alone.
		 */
		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			if (!mCanceled)
			{
				FireworkIgnitionAngle selAngle = (FireworkIgnitionAngle)mAngleCombo.getSelectedItem();
				FireworkIgnition item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
				 
				if (item.getPreferredAngle() != selAngle.getAngle())
				{
					item.setPreferredAngle(selAngle.getAngle());
					mFireworkView.getFirework().setDirty(true);
				}
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

	/**
	 * List renderer that draws each angle as a short line. Its text is a single space, so the
	 * label has a row height but no visible text.
	 */
	protected class CBRenderer extends JLabel implements ListCellRenderer
	{
		private int mAngle;

		protected CBRenderer()
		{
			super();
			setOpaque(true);
			setText(" ");
		}

		public Component getListCellRendererComponent(JList list,
													  Object value,
													  int index,
													  boolean isSelected,
													  boolean cellHasFocus) 
		{			
			if (isSelected) 
			{
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
			} 
			else 
			{
				// Unselected entries draw the line in the chain colour.
				setForeground(mChainColor);
				setBackground(list.getBackground());
			}
			
			FireworkIgnitionAngle angle = (FireworkIgnitionAngle)value;
			mAngle = angle.getAngle(); 
						
			return this;
		}
		
        /**
         * Draws against the clip bounds: the pivot sits at the horizontal centre and four fifths
         * down, and the line is three fifths of the height long. Example: a clip of 40 by 20 gives
         * a pivot at (20, 16) and a length of 12.
         */
        public void paintComponent(Graphics g) 
		{
            super.paintComponent(g);
			Rectangle r = g.getClipBounds();
			int cx = (int) r.getCenterX();
			int cy = (int) ((r.getMaxY() / 5) * 4);
			int rad = (int) ((r.getHeight() / 5) * 3);
									
			int acx = cx;
			int acy = cy;
			
			/** alter to simulate a pivot point **/
			if (mAngle < 0)
			{
				acx -= 2;
			}
			else if (mAngle > 0)
			{
				acx += 2;
			}
			
			/** calculate point on circle (degrees to radians with pi taken as 3.14) **/
			int rcx = acx + (int)(rad * Math.sin(0.017444444444444446 * mAngle));
			int rcy = acy - (int)(rad * Math.cos(0.017444444444444446 * mAngle));
			
			/** erase bg **/
			g.setColor(getBackground());
			g.fillRect((int)r.getMinX(), (int)r.getMinY(), (int)r.getMaxX(), (int)r.getMaxY());
			
			/** draw... **/
			g.setColor(getForeground());
			// Two lines one pixel apart make the stroke two pixels wide.
			g.drawLine(acx, acy, rcx, rcy);
			g.drawLine(acx - 1, acy, rcx - 1, rcy);
        }		
		}		
	}

	/**
	 * Table renderer for the angle column. getTableCellRendererComponent stores the row's angle in
	 * mAngle just before the cell is painted, so paintComponent draws that row's angle; the cell
	 * text is empty.
	 */
	protected class AngleRenderer extends IgnitionRenderer
	{
		private int mAngle = 0;
		
		protected AngleRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;

			mAngle = ing.getPreferredAngle();

			Component r = super.getTableCellRendererComponent(table, getText((FireworkIgnition)value), isSelected, hasFocus, row, column);
			if (!isSelected)
			{
				setForeground(mChainColor);
			}
			
			return (r);
		}

		public String getText(final FireworkIgnition ing)
		{
			return ("");
		}		

        /**
         * Uses the component's own bounds moved to the origin and fills the background itself
         * before drawing. Example: bounds of 40 by 20 and an angle of 45 give a pivot at (22, 16)
         * after the 2 pixel shift and a tip at (30, 8), since 12 times sin 45 degrees is about 8.5
         * and truncates to 8.
         */
        public void paintComponent(Graphics g) 
		{
			Rectangle r = getBounds();
			r.setLocation(0, 0);
			int cx = (int) r.getCenterX();
			int cy = (int) ((r.getMaxY() / 5) * 4);
			int rad = (int) ((r.getHeight() / 5) * 3);
									
			int acx = cx;
			int acy = cy;
			
			/** alter to simulate a pivot point **/
			if (mAngle < 0)
			{
				acx -= 2;
			}
			else if (mAngle > 0)
			{
				acx += 2;
			}
			
			/** calculate point on circle **/
			int rcx = acx + (int)(rad * Math.sin(Math.toRadians(mAngle)));
			int rcy = acy - (int)(rad * Math.cos(Math.toRadians(mAngle)));

			/** erase bg **/
			g.setColor(getBackground());
			g.fillRect((int)r.getMinX(), (int)r.getMinY(), (int)r.getMaxX(), (int)r.getMaxY());
			
			/** draw... **/
			g.setColor(getForeground());
			g.drawLine(acx, acy, rcx, rcy);
			g.drawLine(acx - 1, acy, rcx - 1, rcy);
        }
	}

	/**
	 * Text editor for model column 6. The delay shown comes from the column's renderer, and both
	 * Enter and the table's stop request commit through actionPerformed.
	 */
	public class DelayEditor extends AbstractCellEditor
                                                 implements ActionListener, TableCellEditor 
	{
    	private NumberTextField mTextField;
		private int      	mCurrentRow	= -1;

	
		public DelayEditor(int align)
		{
    		mTextField = new NumberTextField();
    		mTextField.addActionListener(this);
			mTextField.addFocusListener(mAddIgnitionEnabler);
			mTextField.setHorizontalAlignment(align);
			if (Pyro_Manager.isRunningOnOSX)
			{
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}
		}	
	
		public Object getCellEditorValue() 
		{
			return(mTextField.getText());
		}

		public Component getTableCellEditorComponent(JTable table, Object value,
                                                 		boolean isSelected, int row, int column) 
		{
			mCurrentRow = row;
			// Looking the renderer up by model column makes the field start with exactly the text
			// the cell showed.
			mTextField.setText(sCellRenderers[convertColumnIndexToModel(column)].getText((FireworkIgnition)value));
			// Selected as the field's focus selects it, so an edit started by typing replaces the value.
			mTextField.selectAll();
			
			// Adding ignitions is disabled while a text cell is being edited, and enabled again
			// when the edit ends or the field loses focus.
			mFireworkView.getFirework().setAddIgnitionEnabled(false);
	    	
			return mTextField;
		}

		public void actionPerformed(ActionEvent e) 
		{
			// The field value is in seconds and is stored in milliseconds, truncated: 1.5 becomes
			// 1500 and 0.0015 becomes 1. A negative value beeps and cancels the edit instead.
			double delaySec = mTextField.getValue();
			if (delaySec >= 0) 
			{
				mFireworkView.getFirework().setDelay(mCurrentRow, (int)(delaySec * 1000));
				fireEditingStopped();
			} else 
			{
				Toolkit.getDefaultToolkit().beep();
				fireEditingCanceled();
			}

			// Adding ignitions is turned back on after both the stored and the cancelled path.
			mFireworkView.getFirework().setAddIgnitionEnabled(true);
		}

		// Enter in the table ends an edit started by typing; the field stores it as on its own Enter.
		public boolean stopCellEditing()
		{
			mTextField.postActionEvent();
			return true;
		}
	}

	protected class DelayRenderer extends IgnitionRenderer
	{
		protected DelayRenderer(int align)
		{
			super(align);
		}
		
		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{			
			return super.getTableCellRendererComponent(table, getText((FireworkIgnition)value), isSelected, hasFocus, row, column);
		}
  	
		public String getText(final FireworkIgnition ing)
		{
			// Chained ignitions show no delay text.
			return (!ing.isChained() ? ing.getDelayStr() : "");
		}
	}	

	/**
	 * Text editor for model column 4. It has its own focus listener instead of the shared one and
	 * does not preselect the existing text.
	 */
	public class NoteEditor extends AbstractCellEditor
                                                 implements ActionListener, TableCellEditor 
	{
    	private JTextField mTextField;
		private int      	mCurrentRow	= -1;
	
		public NoteEditor(int align)
		{
    		mTextField = new JTextField();
    		mTextField.addActionListener(this);
			mTextField.addFocusListener(new FocusAdapter()
			{
				public void focusLost(FocusEvent e)
				{
					mFireworkView.getFirework().setAddIgnitionEnabled(true);
				}
			});
			mTextField.setHorizontalAlignment(align);
			if (Pyro_Manager.isRunningOnOSX)
			{
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}
		}	
	
		public Object getCellEditorValue() 
		{
			return(mTextField.getText());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow = row;
			// Starts from the note text shown in the cell.
			mTextField.setText(sCellRenderers[convertColumnIndexToModel(column)].getText((FireworkIgnition)value));
			
			// Adding ignitions stays off until Enter or a focus loss turns it back on.
			mFireworkView.getFirework().setAddIgnitionEnabled(false);
					
			return (mTextField);
		}

		public void actionPerformed(ActionEvent e) 
		{
			FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
			String newText = mTextField.getText();
			
			/** notes are limited to 40 characters **/
			if (newText.length() > 40)
			{
				// Example: a 45-character note keeps only its first 40 characters.
				newText = newText.substring(0, 40);
			}
			
			// Only a changed note marks the firework dirty; a missing note counts as changed, so
			// committing even an empty text stores it.
			if (ing.getNote() == null || ing.getNote().compareTo(newText) != 0)
			{
				ing.setNote(newText);
				mFireworkView.getFirework().setDirty(true);
			}
			
			fireEditingStopped();
			mFireworkView.getFirework().setAddIgnitionEnabled(true);
		}

		// Enter in the table ends an edit started by typing; the field stores it as on its own Enter.
		public boolean stopCellEditing()
		{
			mTextField.postActionEvent();
			return true;
		}
	}

	protected class NoteRenderer extends IgnitionRenderer
	{
		protected NoteRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			return super.getTableCellRendererComponent(table, getText((FireworkIgnition)value), isSelected, hasFocus, row, column);
		}
  	
		public String getText(final FireworkIgnition ing)
		{
			return (ing.getNote());
		}
	}

	/**
	 * Frame-based text editor for model column 7. The field gets the firework's frame rate before
	 * its value and text are set, and a commit passes the field's integer value to setTime for the
	 * row.
	 */
	public class TimeEditor extends AbstractCellEditor 
                                                 implements ActionListener, TableCellEditor 
	{
    	private FrameTextField mTextField;
		private int      mCurrentRow	= -1;
	
		public TimeEditor(int align)
		{
			mTextField = new FrameTextField();
    		mTextField.addActionListener(this);
			mTextField.addFocusListener(mAddIgnitionEnabler);
			mTextField.setHorizontalAlignment(align);
			if (Pyro_Manager.isRunningOnOSX)
			{
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}
		}	
	
		public Object getCellEditorValue() 
		{
			return(mTextField.getText());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow = row;
			mTextField.setFPS(mFireworkView.getFirework().getFPS());
			// The cue's own time is the value an incomplete text falls back to.
			mTextField.setValue(((FireworkIgnition)value).getTime());
			mTextField.setText(sCellRenderers[convertColumnIndexToModel(column)].getText((FireworkIgnition)value));
			// Selected as the field's focus selects it, so an edit started by typing replaces the value.
			mTextField.selectAll();
			
			mFireworkView.getFirework().setAddIgnitionEnabled(false);
	    	
			return mTextField;
		}

		public void actionPerformed(ActionEvent e) 
		{
			// The field's integer value goes to setTime unchanged; turning text into that value is
			// left to the field.
			int value = mTextField.getValue();
						
			mFireworkView.getFirework().setTime(mCurrentRow, value);
			fireEditingStopped();
			
			mFireworkView.getFirework().setAddIgnitionEnabled(true);
		}		

		// Enter in the table ends an edit started by typing; the field stores it as on its own Enter.
		public boolean stopCellEditing()
		{
			mTextField.postActionEvent();
			return true;
		}
	}

	protected class TimeRenderer extends IgnitionRenderer
	{
		protected TimeRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);
			
			if (ing.isChained() && !isSelected)
			{
				r.setForeground(mChainColor);
			}
			
			// Error bit 2 is checked after the chain colour, so a timing error shows red even on
			// chained and selected rows. Example: an error value of 3 has bits 1 and 2 set and
			// turns both this cell and the outlet cell red.
			if ((ing.getError() & 2) != 0)
			{
				r.setForeground(mErrColor);
			}

			return(r);
		}

		public String getText(final FireworkIgnition ing)
		{
			return (ing.getTimeStr());
		}
	}	

	/**
	 * Same flow as TimeEditor for model column 8: it reads the in time into the field and commits
	 * through setInTime.
	 */
	public class InTimeEditor extends AbstractCellEditor 
                                                 implements ActionListener, TableCellEditor 
	{
    	private FrameTextField mTextField;
		private int      mCurrentRow	= -1;
	
		public InTimeEditor(int align)
		{
			mTextField = new FrameTextField();
    		mTextField.addActionListener(this);
			mTextField.addFocusListener(mAddIgnitionEnabler);
			mTextField.setHorizontalAlignment(align);
			if (Pyro_Manager.isRunningOnOSX)
			{
				mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}
		}	
	
		public Object getCellEditorValue() 
		{
			return(mTextField.getText());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow = row;
			mTextField.setFPS(mFireworkView.getFirework().getFPS());
			mTextField.setValue(((FireworkIgnition)value).getInTime());
			mTextField.setText(sCellRenderers[convertColumnIndexToModel(column)].getText((FireworkIgnition)value));
			// Selected as the field's focus selects it, so an edit started by typing replaces the value.
			mTextField.selectAll();

			mFireworkView.getFirework().setAddIgnitionEnabled(false);
	    	
			return mTextField;
		}

		public void actionPerformed(ActionEvent e) 
		{
			int value = mTextField.getValue();
						
			mFireworkView.getFirework().setInTime(mCurrentRow, value);
			fireEditingStopped();
			
			mFireworkView.getFirework().setAddIgnitionEnabled(true);
		}		

		// Enter in the table ends an edit started by typing; the field stores it as on its own Enter.
		public boolean stopCellEditing()
		{
			mTextField.postActionEvent();
			return true;
		}
	}

	protected class InTimeRenderer extends IgnitionRenderer
	{
		protected InTimeRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);

			if (ing.isChained() && !isSelected)
			{
				r.setForeground(mChainColor);
			}
			
			return(r);
		}

		public String getText(final FireworkIgnition ing)
		{
			return (ing.getInTimeStr());
		}
	}	

	/**
	 * Shows the out time only; column 9 has no editor slot, so it is never edited.
	 */
	protected class OutTimeRenderer extends IgnitionRenderer
	{
		protected OutTimeRenderer(int align)
		{
				super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);

			if (ing.isChained() && !isSelected)
			{
				r.setForeground(mChainColor);
			}
			
			return (r);
		}

		public String getText(final FireworkIgnition ing)
		{
			return (ing.getOutTimeStr());
		}
	}

	/**
	 * Editor for model column 10. It offers all firework positions in abbreviation order and, on
	 * commit, moves the ignition and may re-address its pod.
	 */
	public class PosEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mPosCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public PosEditor(int align)
		{
    		mPosCombo.addPopupMenuListener(this);
			mPosCombo.setRenderer(new CBRenderer(align));
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mPosCombo.setFont(defFont);		
				mPosCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}			
		}	
	
		public Object getCellEditorValue() 
		{
			return(mPosCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow		= row;
			mCanceled  		= false;
			
			/** populate combo box with positions **/
			
			mPosCombo.removeAllItems();
			// The ignition is read from the firework by row, and the cell value is not used.
			FireworkIgnition item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
	    	
			int selectionIndex = -1;
						
			int numPos = mFireworkView.getFirework().getNumPositions();						
			FireworkPosition[] pos = new FireworkPosition[numPos];
						
			for (int i=0; i < numPos; i++)
			{
				pos[i] = mFireworkView.getFirework().getPosAt(i);
			}
	
			/** sort positions (alphabetically) but only in the combo box  **/
			for (int i=0; i < numPos - 1; i++)
			{
				// Selection sort on a local copy: each pass swaps the smallest remaining
				// abbreviation into place. Example: C, A, B becomes A, C, B and then A, B, C; the
				// firework's own order is not touched.
				int mi = i;
				
				for (int j=i+1; j < numPos; j++)
				{
					if (pos[j].getAbbrevation().compareTo(pos[mi].getAbbrevation()) < 0)
					{
						mi = j;
					}
				}

				if (mi != i)
				{
					FireworkPosition p = pos[mi];
					pos[mi] = pos[i];
					pos[i] = p;
				}
			}
			
			for (int i=0; i < numPos; i++)
			{
				mPosCombo.addItem(pos[i]);
				
				// Matches by identity against the sorted order, so selectionIndex points into the
				// combo. With no match, the combo model keeps its first added entry selected.
				if (pos[i] == item.getPos())
				{
					selectionIndex = i;
				}
			}

			if (selectionIndex != -1)
			{
				mPosCombo.setSelectedIndex(selectionIndex);
			}
			
			return mPosCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			if (!mCanceled)
			{
				FireworkPosition selPos = (FireworkPosition)mPosCombo.getSelectedItem();
				FireworkIgnition item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
					 
			 	// Commits when the position changed, and always while auto addressing is on, so
			 	// picking the same position again re-runs pod assignment. The pod is assigned only
			 	// when the firework has a firing panel type.
			 	if (item.getPos() != selPos || mFireworkView.getFirework().isAutoAddressing())
				{
					item.setPos(selPos);
					
					if (mFireworkView.getFirework().getFiringPanelType() != null)
					{
						if (mFireworkView.getFirework().isAutoAddressing())
						{
							selPos.assignPodToIgnition(item);
						}
					}
    				mFireworkView.getFirework().setDirty(true);
					refresh();
				}
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

	/**
	 * Renders positions by their toString text. Index -1 is the combo's closed display, which
	 * keeps the colours last set on this label; list rows get the list's normal colours.
	 */
	protected class CBRenderer extends JLabel implements ListCellRenderer
	{
		protected CBRenderer(int align)
		{
			super();
			setOpaque(true);
			setText(" ");
			setHorizontalAlignment(align);
		}

		public Component getListCellRendererComponent(JList list,
													  Object value,
													  int index,
													  boolean isSelected,
													  boolean cellHasFocus) 
		{
			String  		s   = "";
			FireworkPosition pos = (FireworkPosition)value;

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
			
			s = pos != null ? pos.toString() : "";
			
			setText(s);
			return this;
		}
		}		
	}

	protected class PosRenderer extends IgnitionRenderer
	{
		protected PosRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);

			if (ing.isChained() && !isSelected)
			{
				r.setForeground(mChainColor);
			}
			
			return r;
		}

		public String getText(final FireworkIgnition ing)
		{
			return ing.getPosStr();
		}		
	}

	/**
	 * Editor for model column 11, whose model value is only the pod's channel string, so rows are
	 * read from the firework. It lists the unlocked pods of the ignition's position, plus a blank
	 * entry for leaving the current pod.
	 */
	public class PodEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mPodCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public PodEditor(int align)
		{
    		mPodCombo.addPopupMenuListener(this);
			mPodCombo.setRenderer(new CBRenderer(align));
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mPodCombo.setFont(defFont);		
				mPodCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}			
		}	
	
		public Object getCellEditorValue() 
		{
			return(mPodCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow		= row;
			mCanceled  		= false;
			
			/** populate combo box with pods **/
			
			mPodCombo.removeAllItems();
			FireworkIgnition 	item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
			int 				numPods = 0;
			boolean     hasPod = item.getPod() != null;
			FireworkPosition    pos = item.getPos();
			
			// Without a position the combo is left empty, and closing it commits nothing new.
			if (pos != null)
			{
				FireworkPod[] posPods = pos.getPods();
				
				numPods = posPods != null ? posPods.length : 0;
    			int selectedPodIndex = -1;
		
    			// Locked pods are skipped, so a pod's combo index is its array index minus the
    			// pods skipped before it. Example: pods [locked, P1, P2] with P2 current give the
    			// combo P1, P2 and a selected index of 2 - 1 = 1.
    			int numIgnoredPods = 0;
    			for (int idx = 0; idx < numPods; idx++)
    			{
				  if (posPods[idx].isLocked())
				  {
						numIgnoredPods++;
				  }
				  else
				  {
						mPodCombo.addItem(posPods[idx]);
				  		
						if (posPods[idx] == item.getPod())
						{
							selectedPodIndex = idx - numIgnoredPods;
						}
			  	  }
    			}
    			int numItems = numPods - numIgnoredPods;
    			
    			/** a trailing blank item removes the ignition from its pod **/
    			if (hasPod)
    			{
				  mPodCombo.addItem(" ");
				  numItems++;
    			}
    			// At most 16 rows show at once; longer lists scroll.
    			if (numItems > 16) numItems = 16;
    			mPodCombo.setMaximumRowCount(numItems);
		
    			if (selectedPodIndex != -1)
    			{
				  mPodCombo.setSelectedIndex(selectedPodIndex);
    			}
			}
			
			return mPodCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			if (!mCanceled)
			{
				FireworkIgnition item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
				int numItems = mPodCombo.getItemCount();
				boolean hasPod = item.getPod() != null;
				FireworkPod selPod = null;
		
				int selectedIndex = mPodCombo.getSelectedIndex();
				if (hasPod) numItems--;							/** remove "none" item if present **/
				
				// The blank entry sits after all pods, so an index equal to the pod count means no
				// pod. Example: two pods plus the blank give numItems 2; choosing index 2 leaves
				// selPod null and takes the ignition off its pod.
				if (selectedIndex < numItems)
				{
					selPod = (FireworkPod)mPodCombo.getSelectedItem();
				}
				
				if (item.getPod() != selPod)
				{
					// Runs only when the choice differs from the current pod, and releases the old
					// pod before any new one is assigned.
					item.setPod(null);
					
					if (selPod != null)
					{
						// Starts at the pod's outlet for the ignition's in time; when there is
						// none (-1), the last outlet is used, which is 7 for an 8-outlet pod.
						int startingOutlet = selPod.getOutletForTime(item.getInTime());
	
						if (startingOutlet == -1)
						{
							startingOutlet = selPod.getNumOutlets() - 1;						
						}
						
						item.setPod(selPod, startingOutlet);
					}
					
    				mFireworkView.getFirework().setDirty(true);
					refresh();
				}
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

		/**
		 * Shows each pod's text, a tooltip for the entry under selection, and red text for pods
		 * that have no outlet for the ignition's in time.
		 */
		protected class CBRenderer extends JLabel implements ListCellRenderer
		{
			protected CBRenderer(int align)
			{
				super();
				setOpaque(true);
				setText(" ");
				setHorizontalAlignment(align);
			}
	
			public Component getListCellRendererComponent(JList list,
													  	  Object value,
													  	  int index,
													      boolean isSelected,
													      boolean cellHasFocus) 
			{
				String  		s   = "";
				FireworkPod		pod = value instanceof FireworkPod ? (FireworkPod)value : null;
				FireworkIgnition item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
				
				if (isSelected) 
				{
					if (pod != null)
					{
						String prefix = "";
												
						// The pod type name is prefixed only when the firing panel has more than
						// one pod type. The tooltip then reads, for example, 6/8 for six available
						// of eight outlets, followed by the pod notes in quotes when they are not
						// blank.
						if (mFireworkView.getFirework().getFiringPanelType().getPodTypeCount() > 1)
						{
							prefix = pod.getType().getName() + " ";
						}				
						
						s = prefix + pod.getNumAvailableOutlets() + "/" + pod.getNumOutlets();
						if (pod.getNotes() != null && pod.getNotes().trim().length() > 0)
						{
							s += " \"" + pod.getNotes() + "\"";
						}
					}
					else
					{
						s = REMOVEPODTT;
					}
					setToolTipText(s);
	
					setForeground(list.getSelectionForeground());
					setBackground(list.getSelectionBackground());
				} 
				else if (index >= 0)
				{
					// The blank entry has no pod and counts as start outlet 0, so it is never
					// drawn red.
					int startOut = pod != null ? pod.getOutletForTime(item.getInTime()): 0;
					
					if (startOut != -1)
					{
						setForeground(list.getForeground());
						setBackground(list.getBackground());
					}
					else
					{
						/** no free outlet for the ignition's time **/
						setForeground(Color.red);
						setBackground(list.getBackground());
					}
				}
				
				s = pod != null ? pod.toString() : " ";
				
				setText(s);
				return this;
			}
		}		
	}

	protected class OutletRenderer extends IgnitionRenderer
	{
		protected OutletRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			final FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);
			
			// Bit 1 of the ignition's error value turns the outlet cell red, selected or not.
			if ((ing.getError() & 1) == 1)
			{
				r.setForeground(mErrColor);
			}
						
			return (r);
		}

		/**
		 * The outlet name at the ignition's index in its pod, or blank without a pod.
		 */
		public String getText(final FireworkIgnition ing)
		{
			String r = "";
			
			if (ing.getPod() != null)
			{
				r = ing.getPod().getOutlet(ing.getPodIdx());
			}
				
			return (r);
		}
	}

	/**
	 * Editor for model column 12, editable only when the ignition has an unlocked pod, so the pod
	 * read here is present; it lists every outlet of that pod.
	 */
	public class OutletEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mOutletCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public OutletEditor(int align)
		{
    		mOutletCombo.addPopupMenuListener(this);
			mOutletCombo.setRenderer(new CBRenderer(align));
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mOutletCombo.setFont(defFont);		
				mOutletCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}
		}	
	
		public Object getCellEditorValue() 
		{
			return(mOutletCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow		= row;
			mCanceled  		= false;
			
			/** populate combo box with the pod's outlets **/
			FireworkIgnition 	item = (FireworkIgnition)value;			
			FireworkPod 		pod = item.getPod();
			
			mOutletCombo.removeAllItems();
			
			int selectedIdx = -1;
			
			// One entry per outlet, with the ignition's current outlet index preselected.
			for (int i=0; i < pod.getNumOutlets(); i++)
			{
				mOutletCombo.addItem(new CBItem(pod, i));
				if (i == item.getPodIdx())
				{
					selectedIdx = i;
				}
			}
			
			// All outlets show at once, with no 16-row cap as in the pod editor.
			mOutletCombo.setMaximumRowCount(pod.getNumOutlets());
			
			if (selectedIdx != -1)
			{
				mOutletCombo.setSelectedIndex(selectedIdx);
			}
	    	
			return mOutletCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			if (!mCanceled)
			{
				CBItem item = (CBItem)mOutletCombo.getSelectedItem();
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
					 
				// Puts the ignition back in its own pod at the chosen outlet. This runs even when
				// the same outlet is chosen, and always marks the firework dirty and refreshes.
				ing.setPod(ing.getPod(), item.index);
				
				mFireworkView.getFirework().setDirty(true);
				refresh();
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

		/**
		 * Pairs a pod with an outlet index; toString gives the outlet name shown in the list.
		 */
		protected class CBItem
		{
			public FireworkPod  pod; 			/** ref to pod **/
			public int 			   index; 		/** index in pod **/
			protected CBItem(FireworkPod pod, int index)
			{
				this.pod 	= pod;
				this.index 	= index;
			}
			
			public String toString()
			{
				return(pod.getOutlet(index));
			}
		}
		/**
		** Shows the ignition effect at each outlet as tooltip
		**/
		protected class CBRenderer extends JLabel implements ListCellRenderer
		{
			protected CBRenderer(int align)
			{
				super();
				setOpaque(true);
				setText(" ");
				setHorizontalAlignment(align);
			}
	
			public Component getListCellRendererComponent(JList list,
													  	  Object value,
													  	  int index,
													      boolean isSelected,
													      boolean cellHasFocus) 
			{
				String  		s   = "";
				CBItem		 	item = (CBItem)value;
				FireworkPod		pod = item.pod;
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
				
				if (isSelected) 
				{
					if (index >= 0)
					{												/** search ignitions and find effect & name **/
						// The tooltip names the ignition now in that outlet: its ID, its in time
						// in brackets, its effect size and quoted name or <no effect>, then its
						// note. An empty outlet clears the tooltip.
						FireworkIgnition fi = pod.getIgnitionInOutlet(index);
						
						if (fi != null)
						{
							s = sCellRenderers[0].getText(fi) + " [" + fi.getInTimeStr() + "] "
								+ (fi.getEffect() != null ? (fi.getEffect().getSizeStr() + " \"" + fi.getEffect().getName() + "\"") : "<no effect>") + " " + fi.getNote();
						}
						else
						{
							s = null;
						}
						setToolTipText(s);					
					}
	
					setForeground(list.getSelectionForeground());
					setBackground(list.getSelectionBackground());
				} 
				else if (index >= 0)
				{
					// An outlet already bound to another time is drawn red; -1 means the outlet
					// has no time yet. Example: an outlet bound to 5000 shown for an ignition with
					// in time 4000 is red, and one bound to 4000 is not.
					int podTimeSlot = pod.getTimeForOutlet(index);
					
					if (podTimeSlot == -1 || ing.getInTime() == podTimeSlot)
					{	
						setForeground(list.getForeground());
						setBackground(list.getBackground());
					}
					else
					{
						setForeground(Color.red);
						setBackground(list.getBackground());
					}
				}
				
				s = item.toString();
				
				setText(s);
				return this;
			}
		}
	}		

	/**
	 * Editor for model column 13, reading the ignition by row because the cell value is the rack
	 * ID string. It lists the position's racks that are unlocked and support the ignition's effect
	 * size, plus a blank entry for taking the ignition out of its rack.
	 */
	public class RackEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mRackCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public RackEditor(int align)
		{
    		mRackCombo.addPopupMenuListener(this);
			mRackCombo.setRenderer(new CBRenderer(align));
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mRackCombo.setFont(defFont);		
				mRackCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}			
		}	
	
		public Object getCellEditorValue() 
		{
			return(mRackCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow		= row;
			mCanceled  		= false;
			
			/** populate combo box with racks **/
			mRackCombo.removeAllItems();
			FireworkIgnition 	item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
			FireworkPosition    pos = item.getPos();
			int 				numRacks = 0;
			
			boolean     		hasRack = item.getRack() != null;
			
			if (pos != null)
			{
				FireworkRack[] posRacks = pos.getRacks();
				
				numRacks = posRacks != null ? posRacks.length : 0;
    			int selRackIndex = -1;
    			int numAvailRacks = 0;
    			
    			/** only unlocked racks that support the effect size **/
    			for (int idx = 0; idx < numRacks; idx++)
    			{
				  if (!posRacks[idx].isLocked())
				  {
					  if (item.getEffect() == null || posRacks[idx].supportsSize(item.getEffect().getSize()))
					  {
						  mRackCombo.addItem(posRacks[idx]);
				  		
						  if (posRacks[idx] == item.getRack())
						  {
								// numAvailRacks counts only listed racks, so the selection index
								// skips racks that were filtered out.
								selRackIndex = numAvailRacks;
						  }
						  numAvailRacks++;
					  }
			  	  }
    			}
    			       			    			
    			if (hasRack)
    			{
				  mRackCombo.addItem(" ");
				  numAvailRacks++;
    			}
    				
    			// Like the pod list, at most 16 rows show at once.
    			if (numAvailRacks > 16) numAvailRacks = 16;
    			mRackCombo.setMaximumRowCount(numAvailRacks);
    				
    			if (selRackIndex != -1)
    			{
				  mRackCombo.setSelectedIndex(selRackIndex);
    			}
			}
		
			return mRackCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			if (!mCanceled)
			{
				FireworkIgnition item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
				boolean hasRack = item.getRack() != null;
				
				int selectedIndex = mRackCombo.getSelectedIndex();
				int numItems = mRackCombo.getItemCount();
				if (hasRack) numItems--;				/** remove "none" item if present **/
				
				FireworkRack selRack = null;
				// An index past the listed racks means the blank entry, so selRack stays null.
				if (selectedIndex < numItems)
				{
					selRack = (FireworkRack)mRackCombo.getSelectedItem();
				}
				
				FireworkRack  curRack = item.getRack();
				int           curRackIdx = item.getRackIdx();
				
				if (curRack != selRack)
				{
					// Runs only for a different choice; the ignition leaves its current rack
					// before the new rack is searched for a mortar.
					item.setRack(null);
					
					if (selRack != null)
					{
						// If the new rack has no mortar for the ignition, the previous rack and
						// mortar are restored and the table beeps; the dirty flag and refresh
						// still follow.
						int mIdx = selRack.getMortarForIgnition(item);
						
						if (mIdx != -1)
						{
							item.setRack(selRack, mIdx);
							
							if (item instanceof FireworkChainedIgnition)
							{
								FireworkChainedIgnition chIg = (FireworkChainedIgnition)item;
								
								if (chIg.isMaster())
								{
									// For a chain master, the children along the child 0 links go
									// into the mortars right after the master's. This happens only
									// after a first pass confirms each one is inside the rack,
									// free and of a supported size. Example: a master at mortar
									// index 3 of an 8-mortar rack with two children needs indices
									// 4 and 5; if 5 is taken, only the master moves.
									int cmIdx = mIdx;
									boolean fit = true;
										/**
										** try first to fit remaining ignition in rack
										** and only update if possible
										**/
									{										
										for (FireworkChainedIgnition cIg = chIg; cIg.getNumChildren() > 0;)
										{
											cIg = cIg.getChild(0);
											cmIdx++;
											if (selRack.getType().getNumMortars() <= cmIdx || selRack.getIgnitionAt(cmIdx) != null
												|| cIg.getEffect() != null&& !selRack.getType().supportsSize(cIg.getEffect().getSize(), cmIdx))
											{
												fit = false;
												break;
											}
										}
										
										if (fit)
										{
											cmIdx = mIdx;
											
											for (FireworkChainedIgnition cIg = chIg; cIg.getNumChildren() > 0;)
											{
												cIg = cIg.getChild(0);
												cmIdx++;
												cIg.setRack(selRack, cmIdx);
											}
										}
									} 
								}
								
							}
						}
						else
						{
	    					item.setRack(curRack, curRackIdx);
							Toolkit.getDefaultToolkit().beep();
						}
					}
					else
					{
						/** was removed **/
						if (item instanceof FireworkChainedIgnition)
						{
							FireworkChainedIgnition chIg = (FireworkChainedIgnition)item;
								
							if (chIg.isMaster())
							{
								chIg = (FireworkChainedIgnition)item;
										
								// Taking a master out of its rack also takes every child along the
								// child 0 links out of theirs.
								while (chIg.getNumChildren() > 0)
								{
									chIg = chIg.getChild(0);
									chIg.setRack(null);
								}
							}
						}
					}

    				mFireworkView.getFirework().setDirty(true);
					refresh();
				}
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

	protected class CBRenderer extends JLabel implements ListCellRenderer
	{
		protected CBRenderer(int align)
		{
			super();
			setOpaque(true);
			setText(" ");
			setHorizontalAlignment(align);
		}

		public Component getListCellRendererComponent(JList list,
													  Object value,
													  int index,
													  boolean isSelected,
													  boolean cellHasFocus) 
		{
			String  		s   = "";
			FireworkRack	rack = value instanceof FireworkRack ? (FireworkRack)value : null;			
			FireworkIgnition 	item = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);

			if (isSelected) 
			{
				setForeground(list.getSelectionForeground());
				setBackground(list.getSelectionBackground());
				
				if (rack != null)
				{
					// The tooltip gives the rack type name and its used over total mortars, for
					// example 3/8.
					setToolTipText(rack.getType().getName() + " " + rack.getNumIgnitions() + "/"
								   					   + rack.getType().getNumMortars());
				}
				else
				{
					setToolTipText(REMOVERACKTT);
				}
			} 
			else if (index >= 0)
			{
				// Racks with no mortar for this ignition are drawn red; the blank entry never is.
				if (rack == null || rack.getMortarForIgnition(item) != -1)
				{	
					setForeground(list.getForeground());
					setBackground(list.getBackground());
				}
				else
				{
					setForeground(Color.red);
					setBackground(list.getBackground());
				}
			}
			
			s = rack != null ? rack.toString() : " ";
			
			setText(s);
			return this;
		}
		}		
	}

	protected class MortarRenderer extends IgnitionRenderer
	{
		protected MortarRenderer(int align)
		{
			super(align);
		}

		public Component getTableCellRendererComponent(JTable table, Object value,
                                                 		boolean isSelected, boolean hasFocus, 
                                                 		int row, int column) 
		{
			FireworkIgnition ing = (FireworkIgnition)value;
			Component r = super.getTableCellRendererComponent(table, getText(ing), isSelected, hasFocus, row, column);
			
			// Red when the rack type's size for this mortar differs from the effect size; rows
			// without an effect or a rack are never marked.
			if (ing.getEffect() != null && ing.getRack() != null 
				&& ing.getRack().getType().getSizeForMortar(ing.getRackIdx()) != ing.getEffect().getSize())
			{
				r.setForeground(mErrColor);
			}
			
			return (r);
		}

		public String getText(final FireworkIgnition ing)
		{
			// One-based: mortar index 0 shows as 1.
			return (ing.getRack() != null ? Integer.toString(ing.getRackIdx() + 1) : "");
		}
	}

	/**
	 * Editor for model column 14, editable only with an unlocked rack; it lists every mortar of
	 * that rack by its one-based number.
	 */
	public class MortarEditor extends AbstractCellEditor 
                                                 implements PopupMenuListener, TableCellEditor 
	{
    	private JComboBox mMortarCombo = new JComboBox();
		private int      	mCurrentRow	= -1;
		private boolean 	mCanceled;
	
		public MortarEditor(int align)
		{
    		mMortarCombo.addPopupMenuListener(this);
			mMortarCombo.setRenderer(new CBRenderer(align));
			if (Pyro_Manager.isRunningOnOSX)
			{
				Font defFont = new Font("Lucida Grande", Font.PLAIN, 11);
				if (defFont != null) mMortarCombo.setFont(defFont);		
				mMortarCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
			}			
		}	
	
		public Object getCellEditorValue() 
		{
			return(mMortarCombo.getSelectedItem());
		}

		public Component getTableCellEditorComponent(JTable table,
													 Object value,
													 boolean isSelected,
													 int row, int column) 
		{
			mCurrentRow		= row;
			mCanceled  		= false;
			
			/** populate combo box with the rack's mortars **/
			FireworkIgnition 	item = (FireworkIgnition)value;			
			FireworkRack 		   rack = item.getRack();
			mMortarCombo.removeAllItems();
			
			int selectedIdx = -1;
			
			// The list length is the rack type's mortar count, and the ignition's current mortar
			// is preselected.
			for (int i=0; i < rack.getType().getNumMortars(); i++)
			{
				mMortarCombo.addItem(new CBItem(rack, i));
				if (i == item.getRackIdx())
				{
					selectedIdx = i;
				}
			}
			
			mMortarCombo.setMaximumRowCount(rack.getType().getNumMortars());
			
			if (selectedIdx != -1)
			{
				mMortarCombo.setSelectedIndex(selectedIdx);
			}
	    	
			return mMortarCombo;
		}

		public void popupMenuCanceled(PopupMenuEvent e) 
		{
	    	mCanceled = true;
    	}

		public void popupMenuWillBecomeInvisible(PopupMenuEvent e) 
		{
			if (!mCanceled)
			{
				CBItem item = (CBItem)mMortarCombo.getSelectedItem();
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
						
				// Moves the ignition within its own rack to the chosen mortar; like the outlet
				// editor, it marks dirty and refreshes even when the choice is unchanged.
				ing.setRack(ing.getRack(), item.index);
								
				mFireworkView.getFirework().setDirty(true);
				refresh();
			}
			fireEditingStopped();			
		}

		public void popupMenuWillBecomeVisible(PopupMenuEvent e) 
		{
		}

		/**
		 * Pairs a rack with a zero-based mortar index; toString shows the one-based number.
		 */
		protected class CBItem
		{
			public FireworkRack  		rack; 			/** ref to rack **/
			public int 			   		index; 			/** index in rack **/
			
			protected CBItem(FireworkRack rack, int index)
			{
				this.rack 	= rack;
				this.index 	= index;
			}
			
			public String toString()
			{
				return(Integer.toString(index + 1));
			}
		}

		protected class CBRenderer extends JLabel implements ListCellRenderer
		{
			protected CBRenderer(int align)
			{
				super();
				setOpaque(true);
				setText(" ");
				setHorizontalAlignment(align);
			}
	
			public Component getListCellRendererComponent(JList list,
													  	  Object value,
													  	  int index,
													      boolean isSelected,
													      boolean cellHasFocus) 
			{
				String  		s   = "";
				CBItem		 	item = (CBItem)value;
				FireworkRack	rack = item.rack;
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(mCurrentRow);
				
				if (isSelected) 
				{
					if (index >= 0)
					{												/** search ignitions and find effect & name **/
						// The tooltip describes the ignition in that mortar in the same form as
						// the outlet list.
						FireworkIgnition fi = rack.getIgnitionAt(index);
						
						if (fi != null)
						{
							s = sCellRenderers[0].getText(fi) + " [" + fi.getInTimeStr() + "] "
								+ (fi.getEffect() != null ? (fi.getEffect().getSizeStr() + " \"" + fi.getEffect().getName() + "\"") : "<no effect>") + " " + fi.getNote();
						}
						else
						{
							s = null;
						}
						setToolTipText(s);					
					}
	
					setForeground(list.getSelectionForeground());
					setBackground(list.getSelectionBackground());
				} 
				else if (index >= 0)
				{
					// A mortar that is free or holds this ignition is drawn normally; one holding
					// another ignition is red.
					if (rack.getIgnitionAt(index) == null || rack.getIgnitionAt(index) == ing)
					{	
						setForeground(list.getForeground());
						setBackground(list.getBackground());
					}
					else
					{
						setForeground(Color.red);
						setBackground(list.getBackground());
					}
				}
				
				s = item.toString();
				
				setText(s);
				return this;
			}
		}
	}		

	/**
	 * Table model over the view's firework, with one row per ignition index and 15 named columns.
	 * For most columns the value is the ignition object itself, so each column's renderer derives
	 * its own text.
	 */
	class Model extends AbstractTableModel 
	{
		String[] mColumns;
	
		public Model() 
		{
			ResourceBundle frameStrings =  ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
			int idx = 0;
		
			mColumns = new String[15];
			mColumns[idx++] = frameStrings.getString("fireSchedID");
			mColumns[idx++] = frameStrings.getString("fireSchedSize");
			mColumns[idx++] = frameStrings.getString("fireSchedArtNo");
			mColumns[idx++] = StringConstants.NAME;
			mColumns[idx++] = StringConstants.NOTE;
			mColumns[idx++] = frameStrings.getString("fireSchedAngle");
			mColumns[idx++] = frameStrings.getString("fireSchedDelay");
			mColumns[idx++] = frameStrings.getString("fireSchedTime");
			mColumns[idx++] = frameStrings.getString("fireSchedInTime");
			mColumns[idx++] = frameStrings.getString("fireSchedOutTime");
			mColumns[idx++] = frameStrings.getString("fireSchedPos");
			mColumns[idx++] = frameStrings.getString("fireSchedPod");
			mColumns[idx++] = frameStrings.getString("fireSchedPodOutlet");
			mColumns[idx++] = frameStrings.getString("fireSchedRack");
			mColumns[idx++] = frameStrings.getString("fireSchedMortar");
		}
		
		public int getRowCount() 
		{ 
			// Zero rows until a view is set.
			return((mFireworkView != null) ? mFireworkView.getFirework().getNumIgnitions() : 0); 
		}
	
		public int getColumnCount() 
		{ 
			return(mColumns.length); 
		}
		
		public String getColumnName(int col) 
		{ 
			return(mColumns[col]); 
		}
		
		public Object getValueAt(int row, int col) 
		{
			Object r = null;
			
			if (mFireworkView == null) 
			{
				// Without a view, every cell holds the four-letter string null.
				r = "null";
			}
			else 
			{
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(row);
				
				switch (col) 
				{
					// The pod and rack columns yield display strings, the pod's channel string and
					// the rack ID. The default renderer shows them because their renderer slots
					// are empty, and for the same reason their editors read the ignition by row.
					case 11:    r = ing.getPod() != null ? ing.getPod().getChanStr() : ""; break;
					case 13:	r = ing.getRack() != null ? Integer.toString(ing.getRack().getID()) : ""; break;
					default:	r = ing; break;
				}
			}
				
			return (r);
		} 
	}

	protected class MoveTimerAction extends BaseAction
	{
		protected MoveTimerAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			// getSelectedRow gives the first selected row, so with several rows selected the view
			// time moves to the first one's time.
			int selRow = getSelectedRow();
			
			if (selRow >= 0)
			{
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(selRow);
				long newTime = ing.getTime();

				mFireworkView.setTime(newTime);
			}
		}
		
		/**
		 * Enabled whenever any row is selected.
		 */
		public boolean isEnabled()
		{
			return (getSelectedRowCount() > 0);
		}	
	}

	protected class AddIgnAction extends BaseAction
	{
		protected AddIgnAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			// Delegates adding, and the enabled state below, to the view.
			mFireworkView.doAddIgnition();
		}
		
		public boolean isEnabled()
		{
			return (mFireworkView.isAddIgnitionEnabled());
		}	
	}

	protected class DelIgnAction extends BaseAction
	{
		protected DelIgnAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			// Delegates deleting, and the enabled state below, to the view.
			mFireworkView.doDelIgnition();
		}
		
		public boolean isEnabled()
		{
			return (mFireworkView.isDelIgnitionEnabled());
		}	
	}

	protected class DupIgnAction extends BaseAction
	{
		protected DupIgnAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			mFireworkView.doDupIgnition();
		}
		
		public boolean isEnabled()
		{
			// Enabled only when rows are selected and none of them is chained.
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			
			if (selCount == 0) return (false);
			
			for (int i=0; i < selCount; i++)
			{
				FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]);

				if (ing.isChained()) return(false);
			}
			return true;
		}
	}	

	protected class SelEffectAction extends BaseAction
	{
		protected SelEffectAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int[] selOp = getSelectedRows();
			int   numItems = selOp != null ? selOp.length : 0;
			
			if (numItems == 0) return;
			
			/** 
			** Preselect the first item's effect in the selector only if all items
			** have an effect of the same size (or all have none)
			**/
			FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(selOp[0]);
			StockEffect sel = ing.getEffect();
			// Size -1 stands for no effect. Example: sizes 100 and 100 keep the first effect
			// preselected, while 100 with a row lacking an effect, or 100 with 75, clear the
			// preselection.
			int selSize = sel != null ? sel.getSize() : -1;
			
			for (int c = 1; c < numItems; c++)
			{
				ing = mFireworkView.getFirework().getIgnitionAtIndex(selOp[c]);
				
				if (selSize >= 0) 
				{
					if (ing.getEffect() == null || ing.getEffect().getSize() != selSize)
					{
						sel = null;
						break;
					}
				}
				else if (ing.getEffect() != null)
				{
					sel = null;
					break;
				}
			}
						
			StockEffectSelector selector = new StockEffectSelector(mFireworkView.getFrame());
			
			// A null selection means the dialog was cancelled, and nothing changes.
			selector.show(mFireworkView.getConnection().getStock(), sel);
			sel = selector.getSelection();

			/** If canceled then don't do a thing, otherwise update all objects with that effect **/
			
			if (sel != null)
			{
				StockEffect replEffect = mFireworkView.getFirework().getIgnitionAtIndex(selOp[0]).getEffect();
				
				// A single row that already has an effect asks for confirmation, naming the old
				// effect, the new effect and the row's time. Several rows ask once, with the count
				// and the new effect, if any of them has an effect.
				if (numItems == 1 && replEffect != null)
				{
					String effArgs[] = new String[] 
										{ 
											replEffect.getName(),
											sel.getName(),
											mFireworkView.getFirework().getIgnitionAtIndex(selOp[0]).getTimeStr()
										};
					String confirmMessage = se.quamedex.util.ui.StringBuilder.build(REPEFFECTCONFIRMATION, effArgs); 			
					int result = JOptionPane.showConfirmDialog(mFireworkView.getFrame(),
															   confirmMessage,
															   REPEFFECTCONFIRMTITLE, 
															   JOptionPane.YES_NO_OPTION, 
															   JOptionPane.WARNING_MESSAGE);
					
					// Only an explicit Yes goes on; closing the dialog aborts like No.
					if (result != JOptionPane.YES_OPTION) return;
				}
				else if (numItems > 1)
				{
					int sIdx = 0;
					for (sIdx = 0; sIdx < numItems; sIdx++)
					{
						if (mFireworkView.getFirework().getIgnitionAtIndex(selOp[sIdx]).getEffect() != null) break;
					}
					if (sIdx != numItems)		// did we find any effects replaced?
					{
						String effArgs[] = new String[] 
										{ 
											Integer.toString(numItems),
											sel.getName()
										};
						String confirmMessage = se.quamedex.util.ui.StringBuilder.build(REPMULFXCONFIRMATION, effArgs); 
						int result = JOptionPane.showConfirmDialog(mFireworkView.getFrame(),
							   									   confirmMessage,
                     			   								   REPMULFXCONFIRMTITLE, 
															   	   JOptionPane.YES_NO_OPTION, 
															   	   JOptionPane.WARNING_MESSAGE);
					
						if (result != JOptionPane.YES_OPTION) return;
					}
				}				
				
				/** If ok replace the effects ***/
				
				for (int i = 0; i < numItems; i++)
				{
					// Each selected row gets the same effect through the firework.
					mFireworkView.getFirework().setEffect(selOp[i], sel);
				}
			}								
		}
	
		public boolean isEnabled()
		{
			// Enabled when rows are selected and none is a chained ignition.
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			boolean r = selCount > 0;
			
			if (r)
			{
				for (int i=0; i < selCount; i++)
				{
					r = (mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]) instanceof FireworkChainedIgnition) ?
							false : r;
				}
			}
			return (r);
		}
	}

	protected class RemEffectAction extends BaseAction
	{
		protected RemEffectAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			
			for (int i=0; i < selCount; i++)
			{
				// Clears the effect on every selected row, including rows that had none.
				mFireworkView.getFirework().setEffect(selRows[i], null);
			}
		}
		
		public boolean isEnabled()
		{
			boolean r = getSelectedRowCount() > 0;
			
			if (r)
			{
				int selRows[] = getSelectedRows();
				int selCount  = selRows != null ? selRows.length : 0;
				
				r = false;									/** enabled only if some item has an effect **/
				
				for (int i=0; i < selCount; i++)
				{
					FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]);
					
					// Any chained row disables the action outright. Example: one row with an
					// effect and one without enables it, and adding a chained row to that
					// selection disables it.
					if (ing instanceof FireworkChainedIgnition)
					{
						r = false;
						break;
					}
					
					if (ing.getEffect() != null)
					{
						r = true;
					}
				}
			}
			
			return r;
		}		
	}

	protected class EditEffectAction extends BaseAction
	{
		protected EditEffectAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int selOp[] = getSelectedRows();
			int selCount  = selOp != null ? selOp.length : 0;
			
			if (selCount > 1)
			{
				// Collects the distinct effects of the selected rows: two or more are edited
				// together, exactly one is edited alone, and none does nothing.
				ArrayList items = new ArrayList(selCount);
				
				for (int i=0; i < selCount; i++)
				{
					FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(selOp[i]);
					
					if (ing.getEffect() != null && !items.contains(ing.getEffect()))
					{
						items.add(ing.getEffect());
					}
				}
							
				if (items.size() > 1)
				{
					mFireworkView.getConnection().getStock().edit(items);
				}
				else if (items.size() == 1)
				{
					mFireworkView.getConnection().getStock().edit((StockEffect)items.get(0));
				}
			}
			else if (selCount == 1)
			{
				StockEffect se = mFireworkView.getFirework().getIgnitionAtIndex(selOp[0]).getEffect();
				
				if (se != null)
				{
					mFireworkView.getConnection().getStock().edit(se);
				}				
			}
  		}
	
		public boolean isEnabled()
		{
			boolean r = getSelectedRowCount() > 0;
			
			if (r)
			{
				int selRows[] = getSelectedRows();
				int selCount  = selRows != null ? selRows.length : 0;
				
				for (int i=0; i < selCount; i++)
				{
					FireworkIgnition io = mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]); 
					
					if (io.getEffect() == null)							/** all must have an effect **/
					{
						r = false;
						break;
					}
				}
			}
			
			return r;
		}		
	}

	protected class IgnPrefireAction extends BaseAction
	{
		private JCheckBoxMenuItem mChkBoxMenuItem;
					/** status of selected ignition **/
		private boolean   		  mIgnorePF;

		protected IgnPrefireAction(String name)
		{
			super(name);
		}
		
		public void setCheckBoxMenuItem(JCheckBoxMenuItem ckBox)
		{
			mChkBoxMenuItem = ckBox;
		}
		
		public void actionPerformed(ActionEvent e)
		{
			
		}
		
		/**
		 * Reads the ignore-prefire flag of the first selected row into mIgnorePF and mirrors it
		 * onto the check box item, if one was set; with no selection, the last value read is kept.
		 */
		public boolean isEnabled()
		{
			if (getSelectedRowCount() > 0)
			{
				enabled = true;
				int selRow = getSelectedRow();
				if (selRow >= 0)
				{
					FireworkIgnition ing = mFireworkView.getFirework().getIgnitionAtIndex(selRow);
					
					mIgnorePF = ing.getIgnoresPrefire();
				}
			}
			
			if (mChkBoxMenuItem != null) mChkBoxMenuItem.setState(mIgnorePF);
			
			return false;
		}
	}

	protected class HideChainsAction extends BaseAction
	{
		protected HideChainsAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			System.err.println(getValue(Action.NAME));
		}
		
		public boolean isEnabled()
		{
		// TODO: ADD hiding of chains option	
			
		
			return (false);
		}	
	}

	protected class SelChainAction extends BaseAction
	{
		protected SelChainAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			
			if (selCount == 0) return;
			
			FireworkInterface firework = mFireworkView.getFirework();
					// get selected chain, or cancelled
			FireworkChainedIgnition selectedChain = StockChainDialog.selectChain(mFireworkView.getConnection(), firework);
			
			if (selectedChain != null)
			{
				// Rows already in a chain are skipped. The rest are kept as ignition objects, and
				// each one's row index is looked up again just before its insert, so every insert
				// uses the firework's current order.
				ArrayList chainables = new ArrayList(selCount);
				
				/** create list of referenced chainables **/
				for (int c = 0; c < selCount; c++)
				{
					FireworkIgnition selIg = firework.getIgnitionAtIndex(selRows[c]);
					
					if (selIg.isChained() == false)
					{
						chainables.add(selIg);
					}
				}

				/** replace igns with chain **/
				int numChains = chainables.size();
				
				for (int c = 0; c < numChains; c++)
				{
					FireworkIgnition ig = (FireworkIgnition)chainables.get(c);
					int igIdx = firework.getIndexForIgnition(ig);
					
					firework.insertChain(igIdx, selectedChain);				
				}
			}
		}
		
		public boolean isEnabled()
		{
			// Enabled only when rows are selected and none of them is chained.
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			boolean r = selCount > 0;
			
			if (r)
			{
				for (int i=0; i < selCount; i++)
				{
					r = !mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]).isChained() ?
							r : false;
				}
			}
								
			return (r);
		}	
	}

	protected class EditChainAction extends BaseAction
	{
		protected EditChainAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			
			FireworkChainedIgnition orgChain = null;
			FireworkChainedIgnition chain	 = null;
			
			/** edit the chain of the first selected chain master **/
			for (int c = 0; c < selCount; c++)
			{
				FireworkIgnition selIg = mFireworkView.getFirework().getIgnitionAtIndex(selRows[c]);
				
				if (selIg instanceof FireworkChainedIgnition)
				{
					FireworkChainedIgnition reqChain = (FireworkChainedIgnition)selIg;
					
					if (reqChain.isMaster())
					{
						 orgChain = (FireworkChainedIgnition)selIg;

						/** get edited chain, or null if cancelled **/						
						chain = StockChainDialog.editChain(mFireworkView.getConnection(), 
														   mFireworkView.getFirework(), orgChain);
						break;
					}
					// A selected chain member that is not a master leaves chain null, and the
					// search goes on to later rows.
					chain = null;
				}
			}

			if (chain != null)
			{
				// With an edited chain, every distinct master among the selected rows gets the
				// same edit.
				ArrayList chainList = new ArrayList(selCount);
				FireworkInterface firework = mFireworkView.getFirework();
			
				/** create list of referenced chain masters **/
				for (int c = 0; c < selCount; c++)
				{
					FireworkIgnition selIg = firework.getIgnitionAtIndex(selRows[c]);
					
					if (selIg instanceof FireworkChainedIgnition)
					{
						FireworkChainedIgnition selChain = (FireworkChainedIgnition)selIg;
					
						if (!chainList.contains(selChain.getMaster()))
						{
							chainList.add(selChain.getMaster());
						}
					}
				}
			
				int numIds = chainList.size();
				ArrayList holdRacks		=	new ArrayList(2 * 32);
				ArrayList holdRackIdxs  =	new ArrayList(2 * 32);
				FireworkRack  myRack  		= null;
				Integer	  myRackIdx = null;
			
				for (int c = 0; c < numIds; c++)
				{
					FireworkChainedIgnition ig = (FireworkChainedIgnition)chainList.get(c);
					int   igIdx  = firework.getIndexForIgnition(ig);

					/** save all racks and mortars in chain ***/
					for (;ig != null; ig = ig.getChild(0))
					{
						 // A null pair is stored for members without a rack, so list position k
						 // matches the k-th member along the child 0 links; the walk ends when
						 // getChild(0) yields null.
						 if (ig.getRack() != null)
						 {
							holdRacks.add(ig.getRack());
							holdRackIdxs.add(new Integer(ig.getRackIdx()));
						 }
						 else
						 {
							holdRacks.add(null);
							holdRackIdxs.add(null);
						 }
					}
										
					firework.updateChain(igIdx, chain);
								
					/** scan chained items and place racks if possible ***/
					FireworkChainedIgnition ig2 = (FireworkChainedIgnition)chainList.get(c);
					// Walks the updated chain alongside the saved lists and restores a member's
					// rack and mortar when that mortar still supports its effect size. Example:
					// saved racks R at 2, none, and R at 4 for three members; the new third member
					// returns to mortar 4 of R only if that mortar takes its size.
					for (int racks = 0; ig2 != null && racks != holdRacks.size(); racks++, ig2 = ig2.getChild(0))
					{
						myRack = (FireworkRack)holdRacks.get(racks);

						if (myRack != null)
						{
							myRackIdx = (Integer) holdRackIdxs.get(racks);
							
							/** only restore the mortar if it supports the effect size **/
							if (ig2.getEffect() == null || myRack.supportsSize(ig2.getEffect().getSize(), myRackIdx.intValue()))
							{
								ig2.setRack(myRack, myRackIdx.intValue());
							}
						}
					}			
					
					// The lists are emptied so the next master's members start again at position
					// 0.
					holdRacks.clear();
					holdRackIdxs.clear();
				}
			}			
		}
		
		public boolean isEnabled()
		{
			// Enabled only when every selected row is chained and all their masters are
			// chain-equal to the first one's master.
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			boolean r = selCount > 0;
			
			if (r)
			{
				FireworkChainedIgnition ig = null;

				for (int i=0; i < selCount; i++)
				{
					FireworkIgnition selIg = mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]);
					if (!(selIg instanceof FireworkChainedIgnition))
					{
						r = false;
						break;
					}

					FireworkChainedIgnition selChainIg = (FireworkChainedIgnition)selIg;
					
					if (ig == null)
					{
						ig = selChainIg.getMaster();
					}
					else if (!ig.chainEquals(selChainIg.getMaster()))
					{
						r = false;
						break;
					}
				}
			}
			
			return r;
		}	
	}

	protected class RemChainAction extends BaseAction
	{
		protected RemChainAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			
			if (selCount == 0) return;
			
			ArrayList chains = new ArrayList(selCount);
			FireworkInterface firework = mFireworkView.getFirework();
				
			// Each chain is removed once through its master, at the master's current row,
			// whichever of its members were selected.
			for (int c = 0; c < selCount; c++)
			{
				FireworkIgnition selIg = firework.getIgnitionAtIndex(selRows[c]);
				if (selIg instanceof FireworkChainedIgnition)
				{
					FireworkChainedIgnition chain = (FireworkChainedIgnition)selIg;
					
					if (!chains.contains(chain.getMaster()))
					{
						chains.add(chain.getMaster());
					}
				}
			}
			int numChains = chains.size();
				
			for (int c = 0; c < numChains; c++)
			{
				FireworkChainedIgnition chain = (FireworkChainedIgnition)chains.get(c);
				int   rowIdx = firework.getIndexForIgnition(chain);
			
				firework.delChain(rowIdx);
			}
		}
		
		public boolean isEnabled()
		{
			// Enabled only when every selected row is a chained ignition.
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			boolean r = selCount > 0;
			
			if (r)
			{
				for (int i=0; i < selCount; i++)
				{
					r = (mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]) instanceof FireworkChainedIgnition) ?
							r : false;
				}
			}
								
			return (r);
		}			
	}

	protected class CombChainAction extends BaseAction
	{
		protected CombChainAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{	
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
	
	
			// Does nothing with fewer than two selected rows.
			if (selCount > 1)
			{
				FireworkInterface firework = mFireworkView.getFirework();
				ArrayList chainables = new ArrayList(selCount);

				/** create list of referenced ing **/
				FireworkIgnition ig = firework.getIgnitionAtIndex(selRows[0]);
				chainables.add(ig);
				

				for (int c = 1; c < selCount; c++)
				{
					chainables.add(firework.getIgnitionAtIndex(selRows[c]));
				}
				
				FireworkChainedIgnition newChn = new FireworkChainedIgnition(ig);
				FireworkChainedIgnition prevChn = newChn;
				
				if (ig.getRack() != null)
				{
					newChn.setRack(ig.getRack(), ig.getRackIdx());
				}
				for (int c = 1; c < chainables.size(); c++)
				{
					FireworkIgnition ig2 = (FireworkIgnition)chainables.get(c);
					FireworkChainedIgnition chIg2 = new FireworkChainedIgnition(ig2);
				
					if (ig2.getRack() != null)
					{
						chIg2.setRack(ig2.getRack(), ig2.getRackIdx());
					}

					/** position chainable delay after prev item **/
					chIg2.setDelay(chIg2.getInTime() - prevChn.getInTime());

					prevChn.add(chIg2);

					prevChn = chIg2;
				}
	
				// Every selected ignition but the first leaves the firework, and the first one's
				// row then receives the chain.
				for (int c = 1; c < chainables.size(); c++)
				{
					firework.delIgnition((FireworkIgnition)chainables.get(c));
				}
				
				int chainIdx = firework.getIndexForIgnition(ig);
				
				// insertChain returns the chain as placed in the firework, so notes and rack
				// placements are copied onto it member by member along the child 0 links, and the
				// temporary chain is cleared afterwards.
				FireworkChainedIgnition newChain = firework.insertChain(chainIdx, newChn);
				
				/** copy notes and rack placements to the inserted chain **/
				FireworkChainedIgnition srcChn = newChn;
				newChain.setNote(srcChn.getNote());
				if (srcChn.getRack() != null)
				{
					newChain.setRack(srcChn.getRack(), srcChn.getRackIdx());
				}
				
				while (newChain.getNumChildren() > 0)
				{
					srcChn = srcChn.getChild(0);
					newChain = newChain.getChild(0);
					
					if (srcChn.getRack() != null)
					{
						newChain.setRack(srcChn.getRack(), srcChn.getRackIdx());
					}
					newChain.setNote(srcChn.getNote());
				}
				newChn.clear(true);
			}
		}
	
		public boolean isEnabled()
		{
			// Needs at least two selected rows and no chained ignition among them.
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			boolean r = selCount > 1;
			
			if (r)
			{	
				for (int i = 0; i < selCount; i++)
				{
					r = (mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]) instanceof FireworkChainedIgnition) ?
							false : r;
				}
			}
			return r;
		}			
	}

	protected class CombSequenceAction extends BaseAction
	{
		protected CombSequenceAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
		}
		
		/** combining sequences is not implemented, so the action is always disabled **/
		public boolean isEnabled()
		{
			int selRows[] = getSelectedRows();
			int selCount  = selRows != null ? selRows.length : 0;
			
			if (selCount < 2)
			{
				return false;
			}
			
			for (int i=0; i < selCount; i++)
			{
				if (mFireworkView
						.getFirework()
						.getIgnitionAtIndex(selRows[i])
						.isChained())
				{
					return false;
				}
			}
			return false;
		}
	}	
	/**
	** Places all selected non-chained ignitions to their appropriate pod & outlet.
	**/
	protected class ReassAddrAction extends BaseAction
	{
		protected ReassAddrAction(String name)
		{
			super(name);
		}
		public void actionPerformed(ActionEvent e)
		{
			int selRows[] 	= getSelectedRows();
			int numSel  	= selRows != null ? selRows.length : 0;
			
			if (numSel == 0) return;
			
			ArrayList sel	= new ArrayList(numSel);
			FireworkInterface firework = mFireworkView.getFirework();

			/** create list of referenced nonchained ing **/
			
			for (int i = 0; i < numSel; i++)			
			{
				FireworkIgnition obj = firework.getIgnitionAtIndex(selRows[i]);
				
				// Chained ignitions are left out and keep their addresses.
				if (!obj.isChained())
				{
					sel.add(obj);
				}
			}			
			/** clear pod addresses for all selected ignitions not in a locked pod **/
			int numIg = sel.size();			
			for  (int i = 0; i < numIg; i++)			
			{
				FireworkIgnition obj = (FireworkIgnition)sel.get(i);
				
				// Pods of the collected ignitions are cleared unless the pod is locked; all
				// clearing happens before any new assignment.
				if (obj.getPod() == null || !obj.getPod().isLocked())
				{
					obj.setPod(null);
				}
			}			
			/** assign pods to selected ignitions that have a position but no pod **/
			for  (int i = 0; i < numIg; i++)			
			{
				FireworkIgnition ig = (FireworkIgnition)sel.get(i);
				FireworkPosition pos = ig.getPos();
				
				// Ignitions still in a locked pod are skipped, as are those without a position.
				if (pos != null && ig.getPod() == null)
				{
					pos.assignPodToIgnition(ig);
				}
			}	
			firework.setDirty(true);			
			refresh();
		}
		
		public boolean isEnabled()
		{
			// Enabled when at least one selected row is not chained.
			int selRows[] 	= getSelectedRows();
			int numSel  	= selRows != null ? selRows.length : 0;
			
			if (numSel == 0) return false;
			
			for  (int i = 0; i < numSel; i++)			
			{
				FireworkIgnition ig = mFireworkView.getFirework().getIgnitionAtIndex(selRows[i]);
				
				if (!ig.isChained())
				{
					return true;
				}
			}
			
			return false;
		}
	}	
}
