/*
 * Shows one row per ignition of a stock chain, walking from the chain's master ignition down its
 * first children, and lets the user change effect size, article number, effect name and delay in
 * place. The inner Model works out every cell from mCurrentChain on demand; column -1 hands back
 * the ignition object itself, which each editor uses to reach the row it edits. The effect editors
 * fetch candidate effects from the stock through requestIDList callbacks. The article-number and
 * name editors return no component at first, and their combo models restart editing with
 * editCellAt once the list arrives. Each committed edit writes straight into the ignitions, for
 * one row or for every row, and then calls the parent pane's refresh.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.nio.IntBuffer;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockIDListRequestor;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.ui.NumberTextField;

/**
 * Table for editing the ignitions of a stock chain.
 */
public class StockChainEditTable extends PMAbstractTable
{
  // Member variables ==========================================================
  private StockChainEditorPane mParent;
  /**
   * Stays null until setChain is called; while it is null the model reports zero rows.
   */
  private StockChain mCurrentChain;

  // Cell editors
  private TableCellEditor mCellEditors[] = new TableCellEditor[6];

  // Constructors ==============================================================

  /**
   * The constructor.
   * 
   * @param parent the parent  
   */
  public StockChainEditTable(StockChainEditorPane parent)
  {
    // The parent is required because every editor reads its use-same flags and calls its refresh
    // after a change.
    if (parent == null) throw new NullPointerException();
    mParent = parent;
    // Entries are indexed by column. Columns 0 (ID) and 5 (total) keep a null editor, which
    // isCellEditable turns into read-only cells. Alignment is asked for with row 0 because
    // getCellAlignment depends on the column alone.
    mCellEditors[1] = new EffectSizeEditor(getCellAlignment(0, 1));
    mCellEditors[2] = new EffectArtNoEditor(getCellAlignment(0, 2));
    mCellEditors[3] = new EffectNameEditor(getCellAlignment(0, 3));
    mCellEditors[4] = new DelayEditor(getCellAlignment(0, 4));

    // The model must be set before the widths below, since with JTable's default auto-creation the
    // six columns only exist once a model is installed.
    setModel(new Model());

    // Set column widths
    TableColumnModel cm = getColumnModel();
    TableColumn col = null;
    FontMetrics fm = getFontMetrics( getFont() );
    col = cm.getColumn(0);
    // Widths are measured from sample text in the table's font, and min = max = preferred fixes
    // them, so these columns cannot be resized.
    col.setPreferredWidth(fm.stringWidth(" 20:1:1 "));
    col.setMinWidth(col.getPreferredWidth());
    col.setMaxWidth(col.getPreferredWidth());
    col = cm.getColumn(1);
    col.setPreferredWidth(fm.stringWidth(" 40000 "));
    col.setMinWidth(col.getPreferredWidth());
    col.setMaxWidth(col.getPreferredWidth());
    col = cm.getColumn(2);
    col.setPreferredWidth(fm.stringWidth(" ZF999999 "));
    col.setMinWidth(col.getPreferredWidth());
    col.setMaxWidth(col.getPreferredWidth());
    col = cm.getColumn(3);
    // The name column gets only a preferred width, so it is the one column that takes up extra
    // width or gives it back.
    col.setPreferredWidth(fm.stringWidth(" a longer effect name "));
    col = cm.getColumn(4);
    col.setPreferredWidth(fm.stringWidth(" 20.00 "));
    col.setMinWidth(col.getPreferredWidth());
    col.setMaxWidth(col.getPreferredWidth());
    col = cm.getColumn(5);
    col.setPreferredWidth(fm.stringWidth(" 20.00 "));
    col.setMinWidth(col.getPreferredWidth());
    col.setMaxWidth(col.getPreferredWidth());

    // Set size of table
    int prefwidth = 0;
    // The viewport is as wide as the sum of all preferred widths, at a fixed height of 200 pixels.
    int colCount = cm.getColumnCount();
    for ( int i=0; i<colCount; ++i )
    {
      prefwidth += cm.getColumn(i).getPreferredWidth();
    }
    setPreferredScrollableViewportSize(new Dimension(prefwidth, 200));

    // Single row selection
    setSelectionMode( ListSelectionModel.SINGLE_SELECTION );
  }

  // Public methods =================================================

  /**
   * 
   * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getCellAlignment(int, int)
   */
  public int getCellAlignment(int row, int column)
  {
    // Names are left-aligned; every other column is centred. Column 4's editor uses this value for
    // its text field.
    if (column == 3) return SwingConstants.LEFT;
    else return SwingConstants.CENTER;
  }

  /**
   * 
   * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getCellEditor(int, int)
   */
  public TableCellEditor getCellEditor(int row, int column)
  {
    // Falls back to the inherited lookup for columns without an editor, although isCellEditable
    // already keeps those cells from being edited.
    if ( mCellEditors[column] != null ) return mCellEditors[column];
    return super.getCellEditor(row, column);
  }

  /**
   * 
   * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getToolTipText(int, int)
   */
  public String getToolTipText(int row, int column)
  {
    // Article number and name may not fit their columns, so the tooltip shows the whole text. The
    // cast holds because the model returns Strings for these columns.
    if ( column == 2 || column == 3 )
    {
      return (String)getValueAt(row, column);
    }
    return super.getToolTipText(row, column);
  }

  /**
   * 
   * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#isCellEditable(int, int)
   */
  public boolean isCellEditable(int row, int column)
  {
    // Editability depends only on the column having an editor; the row is ignored.
    return ( mCellEditors[column] != null );
  }

  /**
   * 
   * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#isConfigurable()
   */
  public boolean isConfigurable() { return false; }

  /**
   * Set the chain to be edited
   * 
   * @param chain the chain to be edited
   */
  public void setChain(StockChain chain)
  {
    // Rows are counted and read starting from the master, so a chain without one is rejected; a
    // null chain also throws here.
    if ( chain.getMaster() == null )
      throw new NullPointerException("null ignition in StockChainEditTable.setChain()!");

    mCurrentChain = chain;
    refresh();
  }

  // Member classes =================================================

  /**
   * Table model listing the ignitions of the current chain.
   */
  class Model extends AbstractTableModel
  {
    /**
     * Header texts, in the same order as the column indexes used by getValueAt and the editor
     * array.
     */
    String mColumns[];

    /**
     * The constructor. 
     */
    public Model()
    {
      // Headers are localised with the user's locale; a missing bundle or key throws
      // MissingResourceException.
      ResourceBundle strings = ResourceBundle.getBundle("StockStrings",
          Preferences.getUserLocale());
      ResourceBundle fw_strings = ResourceBundle.getBundle("FireworkStrings",
          Preferences.getUserLocale());

      mColumns = new String[6];
      int col = 0;
      mColumns[col++] = fw_strings.getString("fireSchedID");
      mColumns[col++] = fw_strings.getString("fireSchedSize");
      mColumns[col++] = fw_strings.getString("fireSchedArtNo");
      mColumns[col++] = StringConstants.NAME;
      mColumns[col++] = fw_strings.getString("fireSchedDelay");
      mColumns[col++] = strings.getString("chainSelColTotal");
    }

    /**
     * @see javax.swing.table.TableModel#getRowCount()
     */
    public int getRowCount()
    {
      // With no chain the table is empty.
      if ( mCurrentChain == null ) return 0;

      // Counts the master plus each first child. For example, master → A → B gives 3 rows.
      // Children at other indexes never become rows.
      int num = 1;
      FireworkChainedIgnition ignition = mCurrentChain.getMaster();
      while ( (ignition = ignition.getChild(0)) != null ) num++;

      return num;
    }

    /**
     * @see javax.swing.table.TableModel#getColumnCount()
     */
    public int getColumnCount()
    {
      return mColumns.length;
    }

    /**
     * @see javax.swing.table.AbstractTableModel#getColumnName(int)
     */
    public String getColumnName(int col)
    {
      return mColumns[col];
    }

    /**
     * @see javax.swing.table.TableModel#getValueAt(int, int)
     */
    public Object getValueAt(int row, int col)
    {
      // In normal JTable use this is only asked for rows below getRowCount, which is 0 without a
      // chain, so mCurrentChain is set here.
      FireworkChainedIgnition ignition = mCurrentChain.getMaster();
      if ( ignition == null ) return "null!";

      // Get the nth ignition in the chain
      if ( row > 0 )
      {
        // Steps row times along child 0. For example, row 2 is master.getChild(0).getChild(0); if
        // the chain is shorter, the marker string is returned instead.
        for ( int i=0; i<row; ++i )
        {
          if ( ignition.getNumChildren() == 0 ) return "ERR!";
          ignition = ignition.getChild(0);
        }
      }

      switch ( col )
      {
        // Not a visible column: the editors use it to get the ignition object for a row.
        case -1:
          return ignition;
        case 0:
          // Keeps the text after the first colon, so "3:1:2" shows as "1:2". With no colon, or a
          // colon as the last character, the full ID is shown.
          String id = ignition.getIDStr();
          int dotIdx = id.indexOf(":");
          if ( dotIdx != -1 && dotIdx < id.length() - 1 )
            id = id.substring(dotIdx+1);
          return id;
        case 1:
          // Columns 1 to 3 are blank for an ignition that has no effect.
          return ignition.getEffect() != null ? ignition.getEffect().getSizeStr() : "";
        case 2:
          return ignition.getEffect() != null ? ignition.getEffect().getArtNo() : "";
        case 3:
          return ignition.getEffect() != null ? ignition.getEffect().getName() : "";
        case 4:
          // The master row shows the chain delay and every other row its own delay, which matches
          // what DelayEditor edits.
          return !ignition.isMaster() ? ignition.getDelayStr() : ignition.getChainDelayStr();
        case 5:
          return ignition.getTotalDelayStr();
        default:
          return "ERR!";
      }
    }
  }

  /**
   * Editor for effect size
   */
  public class EffectSizeEditor extends AbstractCellEditor implements
      PopupMenuListener, StockIDListRequestor, TableCellEditor
  {
    /**
     * Lists every effect size in stock. Picking one asks the stock for IDs of that size, and
     * setIDList later gives the first effect found to the edited row or to all rows.
     */
    private JComboBox mSizeCombo = new JComboBox();

    /**
     * The row being edited, remembered because the stock's answer arrives later through setIDList.
     */
    private int mCurrentRow = -1;
    /**
     * Set when the popup is cancelled and cleared at each new edit, so a cancelled popup changes
     * nothing.
     */
    private boolean mCanceled;

    /**
     * Serial returned by the last request. An answer carrying a different serial is ignored, so an
     * older request cannot overwrite a newer choice.
     */
    private int mLastRequest = 0;

    /**
     * The constructor. 
     */
    public EffectSizeEditor(int align)
    {
      // The edit is acted on when the popup closes, not through an action listener.
      mSizeCombo.addPopupMenuListener(this);
    }

    /**
     * @see javax.swing.table.TableCellEditor#getCellEditorValue()
     */
    public Object getCellEditorValue()
    {
      return mSizeCombo.getSelectedItem();
    }

    /**
     * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object, boolean, int, int)
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column)
    {
      mCurrentRow = row;
      mCanceled = false;

      // The list is rebuilt at each edit start, so it always reflects the stock's current sizes.
      mSizeCombo.removeAllItems();
      int sizes[] = StockChainDialog.getConnection().getStock().getEffectSizes();
      // A null size array is treated as empty, which leaves the combo with no items.
      int nSizes = sizes != null ? sizes.length : 0;
      if ( nSizes > 0 )
      {
        for ( int i=0; i<nSizes; ++i )
        {
          mSizeCombo.addItem(Integer.toString(sizes[i]));
        }
        // Caps the visible rows: 20 sizes show 15 rows with a scroll bar, 4 sizes show 4.
        mSizeCombo.setMaximumRowCount(nSizes > 15 ? 15 : nSizes);
      }

      return mSizeCombo;
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled(PopupMenuEvent e)
    {
      mCanceled = true;
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      // Only a real, non-cancelled selection sends a request. The parse holds because every item
      // was built by Integer.toString.
      if ( mSizeCombo.getSelectedIndex() >= 0 && !mCanceled )
      {
        int size = Integer.parseInt((String)mSizeCombo.getSelectedItem());
        // Request ID list
        mLastRequest = StockChainDialog.getConnection().getStock().
            requestIDList(size, 244, this);
      }

      // Editing ends at once in every case. JTable then calls setValueAt, and AbstractTableModel's
      // version does nothing, so the real change is the one setIDList makes later.
      fireEditingStopped();
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    /**
     * @see se.quamedex.pyromgr.client.stock.StockIDListRequestor#setIDList(int, java.nio.IntBuffer)
     */
    public void setIDList(int sn, IntBuffer list)
    {
      // Use the first effect of the requested size
      if ( sn == mLastRequest && list.remaining() > 0 )
      {
        // Only the first ID is used; the relative get moves the buffer position.
        int id = list.get();
        StockEffect effect = StockChainDialog.getConnection().getStock().
            getEffect(id);
        if ( effect != null )
        {
          FireworkChainedIgnition ignition;
          // Uses the row remembered at edit start, since the table's editing row may be gone by
          // the time the answer arrives.
          ignition = (FireworkChainedIgnition)getModel().getValueAt(mCurrentRow, -1);
          if ( ignition != null )
          {
            // The parent's flag chooses between giving the effect to every row and giving it only
            // to the edited row.
            if ( mParent.getUseSameEffect() )
            {
              int nrows = getModel().getRowCount();
              for ( int row=0; row<nrows; row++)
              {
                FireworkChainedIgnition ign;
                ign = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
                if ( ign != null )
                {
                  ign.setEffect(effect);
                }
              }
            }
            else
            {
              ignition.setEffect(effect);
            }
            // The parent refresh is what makes the new effect appear in the table.
            mParent.refresh();
          }
        }
      }
    }
  }

  /**
   * Combobox model...
   */
  protected class ArtNoModel extends DefaultComboBoxModel implements StockIDListRequestor
  {
    /**
     * The owning editor, whose cached size and current row this model reads and updates.
     */
    EffectArtNoEditor mEditor;

    protected ArtNoModel(EffectArtNoEditor editor)
    {
      mEditor = editor;
    }

    /**
     * @see se.quamedex.pyromgr.client.stock.StockIDListRequestor#setIDList(int, java.nio.IntBuffer)
     */
    public void setIDList(int sn, IntBuffer list)
    {
      // See if current size is up to date
      int currentId = -1;
      StockEffect effect = null;
      // The absolute get(0) peeks without moving the position, so the loop below still reads every
      // ID. If the first effect's size equals the cached size, the current entries are kept and
      // nothing else happens.
      if ( list.remaining() > 0 )
      {
        currentId = list.get(0);
        effect = StockChainDialog.getConnection().getStock().getEffect(currentId);
        if ( effect != null && effect.getSize() == mEditor.getCurrentSize() )
        {
          return;
        }
      }

      // Remove all combo box entries
      int currentSize = getSize();
      // Clears the old entries. For example, 5 old entries give a removed interval of 0..4.
      removeAllElements();
      if ( currentSize > 0 )
        fireIntervalRemoved(this, 0, currentSize - 1);

      // Get the list of effects
      int nAdded = 0;
      int tempId;
      // IDs the stock cannot resolve are skipped, and nAdded counts only the entries actually
      // added.
      while ( list.remaining() > 0 )
      {
        tempId = list.get();
        effect = StockChainDialog.getConnection().getStock().getEffect(tempId);
        if ( effect != null )
        {
          nAdded++;
          addElement(new ArtNoWrapper(effect));
        }
      }
      if ( nAdded > 0 )
        fireIntervalAdded(this, 0, nAdded - 1);

      // Store size of current list (an empty one is the size-0 list of a row without effect)
      mEditor.setCurrentSize(effect != null ? effect.getSize() : 0);

      // Start the editing process
      final int row = mEditor.getCurrentRow();
      // The restart is posted to a later event so the current edit attempt, which got no
      // component, can finish first. On the second attempt the cached size matches and the combo
      // is returned.
      SwingUtilities.invokeLater(new Runnable()
            {
              public void run() // Must do this in an event
              {
                editCellAt(row, 2);
              }
            });
    }

  }

  /**
   * Combo box entry showing the article number of an effect
   */
  protected class ArtNoWrapper
  {
    /**
     * Combo entry that shows the article number through toString and carries the effect used when
     * the choice is committed.
     */
    StockEffect mEffect;

    protected ArtNoWrapper(StockEffect effect)
    {
      mEffect = effect;
    }

    public StockEffect getEffect() { return mEffect; }

    public String toString() { return mEffect.getArtNo(); }
  }

  /**
   * Editor for article number
   */
  public class EffectArtNoEditor extends AbstractCellEditor implements
      PopupMenuListener, TableCellEditor
  {
    private ArtNoModel mArtNoModel;
    private JComboBox mArtNoCombo;

    private int mCurrentRow = -1;
    /**
     * Size of the effects now in the combo. It starts at -1, which matches no size, so the first
     * edit always requests a list.
     */
    private int mCurrentSize = -1;
    private boolean mCanceled;

    /**
     * The constructor. 
     */
    public EffectArtNoEditor(int align)
    {
      // The model gets this editor so its callback can store the list's size and restart editing
      // at the remembered row.
      mArtNoModel = new ArtNoModel(this);
      mArtNoCombo = new JComboBox(mArtNoModel);
      mArtNoCombo.addPopupMenuListener(this);
      mArtNoCombo.setMaximumRowCount(15);
    }

    /**
     * @see javax.swing.table.TableCellEditor#getCellEditorValue()
     */
    public Object getCellEditorValue()
    {
      return mArtNoCombo.getSelectedItem();
    }

    /**
     * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object,
     * boolean, int, int)
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column)
    {
      mCurrentRow = row;
      mCanceled = false;

      // If we have an effect, the we can use list, if not then we need to get list for size 0
      FireworkChainedIgnition ignition;
      // The ignition is fetched through the model's -1 column.
      ignition = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
      // Three cases. With no effect and a cached size of 0, the combo is reused. With an effect
      // whose size matches the cached size, it is also reused. Otherwise a list is requested. For
      // example, cached size 25 and row effect size 30 request size 30 and return null; ArtNoModel
      // then fills the combo, caches 30 and restarts the edit, which now takes the second branch.
      if ( ignition.getEffect() == null && getCurrentSize() == 0 )
        return mArtNoCombo; // Might be other than none-sized in combo box
      else if ( ignition.getEffect() != null &&
          ignition.getEffect().getSize() == mCurrentSize ) return mArtNoCombo;
      else
      {
        // Request ID list
        int size = ignition.getEffect() != null ?
            ignition.getEffect().getSize() : 0;
        StockChainDialog.getConnection().getStock().requestIDList(size,
            242,
            mArtNoModel);
        return null; // This box isn't editable, will be done later...
      }
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled(PopupMenuEvent e)
    {
      mCanceled = true;
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      // A cancelled popup still stops editing but changes no ignition.
      if ( !mCanceled )
      {
        ArtNoWrapper name = (ArtNoWrapper)(mArtNoCombo.getSelectedItem());
        if ( name != null && name.getEffect() != null )
        {
          FireworkChainedIgnition ignition;
          // With the parent's use-same-effect flag set, every row gets the chosen effect;
          // otherwise only the row remembered at edit start does.
          if ( mParent.getUseSameEffect() )
          {
            int nrows = getModel().getRowCount();
            for ( int row=0; row<nrows; row++)
            {
              ignition = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
              if ( ignition != null )
              {
                ignition.setEffect(name.getEffect());
              }
            }
          }
          else
          {
            ignition = (FireworkChainedIgnition)getModel().getValueAt(mCurrentRow, -1);
            if ( ignition != null )
            {
              ignition.setEffect(name.getEffect());
            }
          }
          mParent.refresh();
        }
      }
      // Editing ends after the change. The value JTable passes to setValueAt is dropped by the
      // model, so the ignitions updated above carry the result.
      fireEditingStopped();
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    /**
     * Read by ArtNoModel so it restarts editing on the row that asked for the list.
     */
    public int getCurrentRow() { return mCurrentRow; }

    public int getCurrentSize()  { return mCurrentSize; }

    /**
     * Called by ArtNoModel after it fills the combo, so the next edit can tell whether the list
     * still fits the row's effect size.
     */
    public void setCurrentSize(int currentSize)
    {
      mCurrentSize = currentSize;
    }
  }

  /**
   * Combobox model...
   */
  protected class NameModel extends DefaultComboBoxModel implements StockIDListRequestor
  {
    /**
     * The owning name editor, read for its cached size and current row.
     */
    EffectNameEditor mEditor;

    protected NameModel(EffectNameEditor editor)
    {
      mEditor = editor;
    }

    /**
     * @see se.quamedex.pyromgr.client.stock.StockIDListRequestor#setIDList(int, java.nio.IntBuffer)
     */
    public void setIDList(int sn, IntBuffer list)
    {
      // See if current size is up to date
      int currentId = -1;
      StockEffect effect = null;
      // Same check as in ArtNoModel: a list whose first effect matches the cached size leaves the
      // combo unchanged.
      if ( list.remaining() > 0 )
      {
        currentId = list.get(0);
        effect = StockChainDialog.getConnection().getStock().getEffect(currentId);
        if ( effect != null && effect.getSize() == mEditor.getCurrentSize() )
        {
          return;
        }
      }

      // Remove all combo box entries
      int currentSize = getSize();
      // Old entries are dropped before the new list is added.
      removeAllElements();
      if ( currentSize > 0 )
        fireIntervalRemoved(this, 0, currentSize - 1);

      // Get the list of effects
      int nAdded = 0;
      int tempId;
      // Unresolvable IDs are skipped, so the combo may hold fewer entries than the list had IDs.
      while ( list.remaining() > 0 )
      {
        tempId = list.get();
        effect = StockChainDialog.getConnection().getStock().getEffect(tempId);
        if ( effect != null )
        {
          nAdded++;
          addElement(new NameWrapper(effect));
        }
      }
      if ( nAdded > 0 )
        fireIntervalAdded(this, 0, nAdded - 1);

      // Store size of current list (an empty one is the size-0 list of a row without effect)
      mEditor.setCurrentSize(effect != null ? effect.getSize() : 0);

      // Start the editing process
      final int row = mEditor.getCurrentRow();
      // Deferred for the same reason as in ArtNoModel; here editing restarts in the name column.
      SwingUtilities.invokeLater(new Runnable()
            {
              public void run() // Must do this in an event
              {
                editCellAt(row, 3);
              }
            });
    }

  }

  /**
   * Combo box entry showing the name of an effect
   */
  protected class NameWrapper
  {
    /**
     * Same as ArtNoWrapper, except that it shows the effect name.
     */
    StockEffect mEffect;

    protected NameWrapper(StockEffect effect)
    {
      mEffect = effect;
    }

    public StockEffect getEffect() { return mEffect; }

    public String toString() { return mEffect.getName(); }
  }

  /**
   * Editor for effect name
   */
  public class EffectNameEditor extends AbstractCellEditor implements
      PopupMenuListener, TableCellEditor
  {
    private NameModel mNameModel;
    private JComboBox mNameCombo;

    private int mCurrentRow = -1;
    /**
     * Starts at -1 so the first edit always fetches a list.
     */
    private int mCurrentSize = -1;
    private boolean mCanceled;

    /**
     * The constructor. 
     */
    public EffectNameEditor(int align)
    {
      // Back-reference so NameModel can restart editing on this editor's row.
      mNameModel = new NameModel(this);
      mNameCombo = new JComboBox(mNameModel);
      mNameCombo.addPopupMenuListener(this);
      mNameCombo.setMaximumRowCount(15);
    }

    /**
     * @see javax.swing.table.TableCellEditor#getCellEditorValue()
     */
    public Object getCellEditorValue()
    {
      return mNameCombo.getSelectedItem();
    }

    /**
     * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object,
     * boolean, int, int)
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column)
    {
      mCurrentRow = row;
      mCanceled = false;

      // If we have an effect, the we can use list, if not then we need to get list for size 0
      FireworkChainedIgnition ignition;
      // The same three-way choice as the article-number editor: reuse the combo when its cached
      // size fits the row, otherwise request the row's size (0 with no effect) and return no
      // component.
      ignition = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
      if ( ignition.getEffect() == null && getCurrentSize() == 0 )
        return mNameCombo; // Might be a combo box that isn't 0 sized in box
      else if ( ignition.getEffect() != null &&
          ignition.getEffect().getSize() == mCurrentSize ) return mNameCombo;
      else
      {
        // Request ID list
        int size = ignition.getEffect() != null ?
            ignition.getEffect().getSize() : 0;
        StockChainDialog.getConnection().getStock().requestIDList(size,
            244,
            mNameModel);
        return null; // This box isn't editable, will be done later...
      }
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuCanceled(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuCanceled(PopupMenuEvent e)
    {
      mCanceled = true;
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeInvisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
      // Only a non-cancelled popup with a selected entry that has an effect changes any ignition.
      if ( !mCanceled )
      {
        NameWrapper name = (NameWrapper)(mNameCombo.getSelectedItem());
        if ( name != null && name.getEffect() != null )
        {
          FireworkChainedIgnition ignition;
          // Respects the parent's use-same-effect flag, as the other effect editors do.
          if ( mParent.getUseSameEffect() )
          {
            int nrows = getModel().getRowCount();
            for ( int row=0; row<nrows; row++)
            {
              ignition = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
              if ( ignition != null )
              {
                ignition.setEffect(name.getEffect());
              }
            }
          }
          else
          {
            ignition = (FireworkChainedIgnition)getModel().getValueAt(mCurrentRow, -1);
            if ( ignition != null )
            {
              ignition.setEffect(name.getEffect());
            }
          }
          mParent.refresh();
        }
      }
      // Editing ends whether or not anything changed.
      fireEditingStopped();
    }

    /**
     * @see javax.swing.event.PopupMenuListener#popupMenuWillBecomeVisible(javax.swing.event.PopupMenuEvent)
     */
    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
    }

    public int getCurrentRow() { return mCurrentRow; }

    /**
     * Read by NameModel to decide whether an incoming list replaces the current entries.
     */
    public int getCurrentSize()  { return mCurrentSize; }

    public void setCurrentSize(int currentSize)
    {
      mCurrentSize = currentSize;
    }
  }

  /**
   * Editor for the delay in seconds
   */
  public class DelayEditor extends AbstractCellEditor implements
      ActionListener, TableCellEditor
  {
    /**
     * Holds the delay in seconds; the ignitions store it in milliseconds.
     */
    private NumberTextField mTextField = new NumberTextField();
    /**
     * The row captured at edit start, used when the user presses Enter.
     */
    private int mCurrentRow = -1;

    /**
     * The constructor. 
     */
    public DelayEditor(int align)
    {
      // Pressing Enter in the field (its action event) commits the delay.
      mTextField.addActionListener(this);
      mTextField.setHorizontalAlignment(align);
    }

    /**
     * @see javax.swing.table.TableCellEditor#getCellEditorValue()
     */
    public Object getCellEditorValue()
    {
      return mTextField.getText();
    }

    /**
     * @see javax.swing.table.TableCellEditor#getTableCellEditorComponent(javax.swing.JTable, java.lang.Object,
     * boolean, int, int)
     */
    public Component getTableCellEditorComponent(JTable table, Object value,
        boolean isSelected, int row, int column)
    {
      mCurrentRow = row;

      FireworkChainedIgnition ignition;
      // Shows the same delay as column 4: the master's chain delay or the row's own delay.
      ignition = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
      if ( !ignition.isMaster() )
      {
        // Milliseconds become seconds for display, so 1500 shows as 1.5.
        mTextField.setValue(ignition.getDelay() / 1000.0);
      }
      else
      {
        mTextField.setValue(ignition.getChainDelay() / 1000.0);
      }
      return mTextField;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent e)
    {
      FireworkChainedIgnition ignition;
      ignition = (FireworkChainedIgnition)getModel().getValueAt(mCurrentRow, -1);
      // Seconds become milliseconds with truncation, so 1.2345 becomes 1234 and 0.0004 becomes 0.
      int delayms = (int)(mTextField.getValue() * 1000.0);
      if ( !ignition.isMaster() )
      {
        // A non-master delay is never stored as 0; it is raised to 1 ms. The master's chain delay
        // may be 0.
        if ( delayms == 0 ) delayms = 1;

        // With the parent's use-same-delay flag set, every non-master row gets the same delay.
        if ( mParent.getUseSameDelay() )
        {
          int nrows = getRowCount();
          for ( int row=0; row<nrows; row++)
          {
            ignition = (FireworkChainedIgnition)getModel().getValueAt(row, -1);
            // The master is skipped because its column shows the chain delay, which a separate
            // setter changes.
            if ( !ignition.isMaster() )
            {
              ignition.setDelay(delayms);
            }
          }
        }
        else
        {
          ignition.setDelay(delayms);
        }
      }
      else
      {
        // Editing the master row changes the chain delay and nothing else.
        ignition.setChainDelay(delayms);
      }
      // Editing ends before the parent refresh. The text handed to setValueAt is dropped by the
      // model, so the setters above hold the change.
      fireEditingStopped();
      mParent.refresh();
    }
  }

}
