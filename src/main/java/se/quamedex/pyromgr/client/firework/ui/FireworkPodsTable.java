/*
 * Shows a firework's pods in a Swing table and lets the user edit a pod's position, channel,
 * outlet range, notes and lock state in place. showPods sets the position filter, type filter and
 * selected pod, and the inner Model reads these fields on every call. For each row, the model
 * finds the pod by walking the positions again, and column -1 returns the pod object itself, which
 * the editors, lock renderer and selection handlers all use. Each editor remembers the row it was
 * opened for and writes changes straight into that pod, then marks the firework dirty. Selection
 * changes and clicks are reported to the listener.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Insets;
import java.awt.Toolkit;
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
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

public class FireworkPodsTable extends PMAbstractTable implements MouseListener
  {
   /**
    * Header texts, indexed by model column and filled by the static block at the end; the array
    * length is also the model's column count.
    */
   static protected final String [] COLUMNS = new String[7];

   /**
    * Firework whose positions and pods supply every row.
    */
   protected   FireworkInterface mFirework;
   /**
    * When null, rows come from every position in firework order; otherwise only from this
    * position.
    */
   protected  FireworkPosition mPosition;
   protected  FireworkPod mPod;
   /**
    * When non-null, only pods whose type is this exact instance (compared with ==) are listed.
    */
   protected  PodType     mType;

   /**
    * Each editor is built once and reused for every row; row 0 is passed for alignment because
    * getCellAlignment depends only on the column.
    */
   protected TableCellEditor mPosEditor = new PosEditor(getCellAlignment(0, 0));
   protected TableCellEditor mChanEditor = new ChanEditor(getCellAlignment(0, 1));
   protected TableCellEditor mOutletEditor = new OutletEditor(getCellAlignment(0, 2));
   protected TableCellEditor mNoteEditor = new NoteEditor(getCellAlignment(0, 5));
   protected TableCellEditor mLockEditor = new LockEditor(getCellAlignment(0, 6));

   protected TableCellRenderer mLockRenderer = new LockRenderer(getCellAlignment(0, 6));

   protected FireworkPodsTableListener mListener;

   public FireworkPodsTable(FireworkInterface firework, FireworkPodsTableListener l)
    {
     mFirework = firework;
     mListener = l;

     setModel(new Model());

     TableColumnModel tm = getColumnModel();

     // Widths are measured in the table's font; setting min and max to the same value fixes
     // columns 0 to 3 at the width of seven 'Z' characters.
     FontMetrics fm = getFontMetrics(getFont());
     TableColumn col = tm.getColumn(0);
     col.setMinWidth(fm.stringWidth("ZZZZZZZ"));
     col.setMaxWidth(col.getMinWidth());

     col = tm.getColumn(1);
     col.setMinWidth(fm.stringWidth("ZZZZZZZ"));
     col.setMaxWidth(col.getMinWidth());

     col = tm.getColumn(2);
     col.setMinWidth(fm.stringWidth("ZZZZZZZ")); // Need enough left to put 'AAAA - BBBB' in now
     col.setMaxWidth(col.getMinWidth());

     col = tm.getColumn(3);
     col.setMinWidth(fm.stringWidth("ZZZZZZZ"));
     col.setMaxWidth(col.getMinWidth());

     col = tm.getColumn(4);
     // The type column is only capped, not fixed, and the notes column is left unsized, so it
     // takes whatever width remains.
     col.setMaxWidth(fm.stringWidth("ZZZZZZZZZZZZZZZZZZ")); // Longest type name

     col = tm.getColumn(6);
     // The lock column is fixed to its header text plus four 'x' characters of padding; COLUMNS is
     // already filled because the static block runs before any instance is built.
     col.setPreferredWidth(fm.stringWidth(COLUMNS[6] + "xxxx"));
     col.setMinWidth(col.getPreferredWidth());
     col.setMaxWidth(col.getPreferredWidth());
     /*
      * A click on the already selected row reports that pod to the listener again;
      * a click while nothing is selected reports no selection.
      */
     addMouseListener(new MouseAdapter()
          {
           @Override
           public void mouseClicked(MouseEvent e)
            {
             // rowAtPoint gives -1 for a click below the last row, and such clicks are ignored.
             int row = rowAtPoint(e.getPoint());

             if (row != -1 && mListener != null)
              {
               // This is needed because valueChanged reports only changes in selection, so
               // clicking the row that is already selected would otherwise not tell the listener
               // again.
               int selRow = getSelectedRow();
               if (selRow == row)
                {
                 mListener.podTableSelection((FireworkPod)getModel().getValueAt(row, -1));
                }
               else if (selRow == -1)
                {
                 mListener.podTableSelection(null);
                }
              }
            }
          });
    }

  @Override
  public int getCellAlignment(int row, int col)
   {
    // Columns 0 to 3 and the lock column are centred; type and notes use the base class alignment.
    return (col < 4 || col == 6) ? JLabel.CENTER : super.getCellAlignment(row, col);
   }

  @Override
  public void removeEditor()
   {
    // This pairs with the text editors, which disable adding ignitions while they are open, so
    // ending any edit turns it back on.
    super.removeEditor();
    mFirework.setAddIgnitionEnabled(true);
   }

  @Override
  public TableCellEditor getCellEditor(int row, int col)
   {
    // Columns 3 and 4 fall through to the base editor, but isCellEditable never allows them to be
    // edited.
    if (col == 0)
      return mPosEditor;
    if (col == 1)
      return mChanEditor;
    if (col == 2)
      return mOutletEditor;
    if (col == 5)
      return mNoteEditor;
    if (col == 6)
      return mLockEditor;

    return super.getCellEditor(row, col);
   }

  @Override
  public TableCellRenderer getCellRenderer(int row, int col)
   {
    if (col == 6)
      return mLockRenderer;
    return super.getCellRenderer(row, col);
   }

  public FireworkPosition getCurrentPosition()
   {
    return mPosition;
   }

  public PodType getCurrentType()
   {
    return mType;
   }

  @Override
  public boolean isCellEditable(int row, int col)
   {
    // The outlet range can be edited only for pods whose channel type is CHR1POSHILO, because
    // OutletEditor works by switching the channel between even and odd.
    if (col == 2)
     {
      FireworkPod pod = (FireworkPod)getModel().getValueAt(row, -1);
      return pod != null && pod.getType().getChanType() == PodType.CHR1POSHILO;
     }
    else
      return (col == 0 || col == 1 || col == 5 || col == 6);
   }

  public void showPods(FireworkPosition pos, PodType type, FireworkPod selPod)
   {
    // The fields must be set before refresh so the model counts and finds rows under the new
    // filters.
    mPosition = pos;
    mPod = selPod;
    mType = type;
    refresh();

    // If the requested pod is not among the filtered rows, the loop finds no match and the current
    // selection is left unchanged.
    if (selPod != null)
     {
      Model m = (Model)getModel();
      int n = m.getRowCount();

      for (int i = 0; i < n; i++)
       {
        if (m.getValueAt(i, -1).equals(selPod))
         {
          ensureVisible(i);
          setRowSelectionInterval(i,i);
          break;
         }
       }
     }
   }

  @Override
  public void valueChanged(ListSelectionEvent e)
   {
    super.valueChanged(e);

    // Events sent while a selection drag is still in progress are skipped, so only the final
    // selection is reported; an empty selection is reported as null.
    if (e.getValueIsAdjusting())
      return;

    if (mListener != null)
     {
      int row = getSelectedRow();
      if (row != -1)
        mListener.podTableSelection((FireworkPod)getModel().getValueAt(row, -1));
      else
        mListener.podTableSelection(null);
     }
   }

  protected class Model extends AbstractTableModel
   {
    public int getColumnCount()
     {
      return COLUMNS.length;
     }

    public String getColumnName(int col)
     {
      return COLUMNS[col];
     }

    /**
     * The type filter is checked first, and the count must match the order in which getValueAt
     * walks the pods, or rows would point at the wrong pod.
     */
    public int getRowCount()
     {
      if (mType != null)
        return countTypedPods();
      if (mPosition == null)
        return mFirework.getNumPods();
      else
        return mPosition.getNumPods();
     }

    private int countTypedPods()
     {
      int n = 0;
      // With no position set, matches are counted across every position; otherwise the loop runs
      // once, over the chosen position.
      int numPos = mPosition == null ? mFirework.getNumPositions() : 1;

      for (int i = 0; i < numPos; i++)
       {
        FireworkPod [] pods = (mPosition == null ? mFirework.getPosAt(i) : mPosition).getPods();
        // A position whose pod array is null adds nothing to the count.
        if (pods != null)
         {
          for (int j = 0; j < pods.length; j++)
           {
            if (pods[j].getType() == mType)
              n++;
           }
         }
       }
      return n;
     }

    public Object getValueAt(int row, int col)
     {
      // Finds the pod for the row again on each call, so the cost grows with the number of pods
      // before that row.
      FireworkPod currPod = null;

      if (mPosition == null)
       {
        int id = 0;

        for (int i = 0; i < mFirework.getNumPositions(); i++)
         {
          FireworkPosition pos = mFirework.getPosAt(i);

          if (mType == null)
           {
            // Unfiltered: id holds the number of rows used by earlier positions. Example:
            // positions holding 3 and 2 pods, row 4; the first gives 0+3>4 false, so id becomes 3;
            // the second gives 3+2>4, so pods[4-3] = pods[1] of the second position.
            if ((id + pos.getNumPods()) > row)
             {
              FireworkPod [] pods = pos.getPods();
              if (pods != null)
               {
                currPod = pods[row - id];
                break;
               }
             }
            else
              id += pos.getNumPods();
           }
          else
           {
            // Filtered: id counts matching pods seen so far across positions, and the row-th match
            // is returned. Example: row 1 where pods 0 and 2 match returns pods[2].
            FireworkPod [] pods = pos.getPods();
            if (pods != null)
             {
              for (int j = 0; j < pods.length; j++)
               {
                FireworkPod pod = pods[j];
                if (pod.getType() == mType)
                 {
                  if (id == row)
                   {
                    currPod = pod;
                    break;
                   }
                  id++;
                 }
               }
             }
           }

          // The inner break leaves only the pod loop, so this check stops the walk over positions
          // as well.
          if (currPod != null)
            break;
         }
       }
      else
       {
        FireworkPod [] pods = mPosition.getPods();

        // With one position and no type filter, the row is a direct index into that position's
        // pods.
        if (mType == null)
          currPod = pods != null ? pods[row] : null;
        else
         {
          for (int i = 0, id = 0; i < pods.length; i++)
           {
            FireworkPod pod = pods[i];
            if (pod.getType() == mType)
             {
              if (id == row)
               {
                currPod = pod;
                break;
               }
              id++;
             }
           }
         }
       }

      // When no pod is found for the row, the marker string is returned for every column,
      // including -1.
      if (currPod == null)
        return "NULL!";

      switch (col)
       {
        case -1:
          return currPod;

        case 0:
          return currPod.getPosition().getAbbrevation();

        case 1:
          return currPod.getChanStr();

        case 2:
          // Shows the range as the first and last outlet joined by " - ".
          return currPod.getOutlet(0) + " - " + currPod.getOutlet(currPod.getNumOutlets() - 1);

        case 3:
          return Integer.toString(currPod.getNumIgnitions());

        case 4:
          return currPod.getType().getName();

        case 5:
          return currPod.getNotes();

       }

      // Column 6 reaches here, which is harmless because LockRenderer reads the lock flag from the
      // pod instead of using this value.
      return "ERR!";
     }
   }

  /**
   * Edits a pod's position through a combo box listing every position, sorted by abbreviation; the
   * choice is applied when the popup closes.
   */
  public class PosEditor extends AbstractCellEditor implements PopupMenuListener, TableCellEditor
   {
    private JComboBox mPosCombo = new JComboBox();
    /**
     * mCurrentRow remembers the edited row for the popup callbacks; mCanceled is cleared each time
     * editing starts and set when the popup is cancelled.
     */
    private int       mCurrentRow = -1;
    private boolean   mCanceled;

    public PosEditor(int alignment)
     {
      mPosCombo.addPopupMenuListener(this);
      mPosCombo.setRenderer(new CBRenderer(alignment));

      // On macOS a smaller font is used and the visual margin client property is set to zero so
      // the combo fits inside the table row.
      if (Pyro_Manager.isRunningOnOSX)
       {
        Font f = new Font("Lucida Grande", Font.PLAIN, 11);
        if (f != null)
          mPosCombo.setFont(f);
        mPosCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
       }
     }

    public Object getCellEditorValue()
     {
      return mPosCombo.getSelectedItem();
     }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column)
     {
      mCurrentRow = row;
      mCanceled = false;
      // The list is rebuilt each time editing starts, so positions added or renamed since the last
      // edit appear.
      mPosCombo.removeAllItems();

      FireworkPod pod = (FireworkPod)getModel().getValueAt(row, -1);

      FireworkPosition [] posArray;
      int       n = mFirework.getNumPositions();
      int       selIndex = -1;
      posArray = new FireworkPosition[n];

      for (int i = 0; i < n; i++)
       {
        posArray[i] = mFirework.getPosAt(i);
       }

      // Sort positions by abbreviation
      for (int i = 0; i < (n - 1); i++)
       {
        // Selection sort: each pass finds the smallest remaining abbreviation and swaps it into
        // slot i. Example: C, A, B becomes A, C, B after the first pass and A, B, C after the
        // second. String.compareTo orders by character value, so upper and lower case are not
        // merged.
        int min = i;

        for (int j = i + 1; j < n; j++)
         {
          if (posArray[j].getAbbrevation().compareTo(posArray[min].getAbbrevation()) < 0)
           {
            min = j;
           }
         }

        if (min != i)
         {
          FireworkPosition pos = posArray[min];
          posArray[min] = posArray[i];
          posArray[i] = pos;
         }
       }

      for (int i = 0; i < n; i++)
       {
        FireworkPosition pos = posArray[i];

        mPosCombo.addItem(pos);

        // Identity comparison; selIndex is the pod's position within the sorted list.
        if (pos == pod.getPosition())
          selIndex = i;
       }

      // With no match, the combo keeps the first added item selected, as the default combo model
      // does.
      if (selIndex != -1)
        mPosCombo.setSelectedIndex(selIndex);

      return mPosCombo;
     }

    public void popupMenuCanceled(PopupMenuEvent ev)
     {
      mCanceled = true;      
     }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
     {
      // The pod is changed and the firework marked dirty only if the popup was not cancelled and a
      // different position was picked.
      if (!mCanceled)
       {
        FireworkPosition pos = (FireworkPosition)mPosCombo.getSelectedItem();
        FireworkPod pod = (FireworkPod)getModel().getValueAt(mCurrentRow, -1);

        if (pod.getPosition() != pos)
         {
          pod.setPosition(pos, true);
          mFirework.setDirty(true);
         }
       }

      // Editing ends on every popup close, whether cancelled or not.
      fireEditingStopped();
     }

    public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
     {
     }

    protected class CBRenderer extends JLabel implements ListCellRenderer
     {
      protected CBRenderer(int alignment)
       {
        setOpaque(true);
        setText(" ");
        setHorizontalAlignment(alignment);
       }
      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
       {
        FireworkPosition pos = (FireworkPosition)value;

        // When index is -1 the label draws the combo's own display area, and its colours are then
        // left as they were set last.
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

        setText(pos.toString());

        return this;
       }
     }
   }

  /**
   * Edits a pod's channel as text; pressing Enter, or any stopCellEditing call, runs
   * actionPerformed to check and apply the value.
   */
  public class ChanEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
   {
    private JTextField mTextField = new JTextField();
    private int        mCurrentRow = -1;

    public ChanEditor(int alignment)
     {
      mTextField.addActionListener(this);
      mTextField.addFocusListener(new FocusAdapter()
       {
          @Override
            public void focusLost(FocusEvent e)
             {
              // Covers edits that end without Enter or removeEditor, so adding ignitions cannot
              // stay disabled.
              mFirework.setAddIgnitionEnabled(true);
             }
       });
      mTextField.setHorizontalAlignment(alignment);

      if (Pyro_Manager.isRunningOnOSX)
       {
        mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
       }
     }

    public Object getCellEditorValue()
     {
      return mTextField.getText();
     }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column)
     {
      mCurrentRow = row;
      FireworkPod pod = (FireworkPod)getModel().getValueAt(row, -1);
      mTextField.setText(pod.getChanStr());
      // Adding ignitions is turned off while a text cell is edited. It is turned back on when
      // the editor is removed (the table's removeEditor) or the field loses focus, so an
      // abandoned edit cannot leave it off.
      mFirework.setAddIgnitionEnabled(false);
      return mTextField;
     }

    public void actionPerformed(ActionEvent ev)
     {
      FireworkPod pod = (FireworkPod)getModel().getValueAt(mCurrentRow, -1);
      int chan;

      // A result of -1 or a channel below the position's base channel is refused with a beep; for
      // example, typing 8 when the base is 10 beeps. Types that need a unique channel also refuse
      // any channel that getPodFromChan already reports as taken.
      chan = pod.validateChannel(mTextField.getText());

      if (chan == -1 || (pod.getPosition().getBaseChan() > chan))
        Toolkit.getDefaultToolkit().beep();
      else if (pod.getType().isUniqueChannelRequired() && (mFirework.getPodFromChan(chan) != null))
        Toolkit.getDefaultToolkit().beep();
      else
       {
        pod.setChan(chan);
        mFirework.setDirty(true);
       }
      // Editing ends whether the value was accepted or refused, and refresh redraws the table with
      // the pod's current channel.
      fireEditingStopped();
      mFirework.setAddIgnitionEnabled(true);
      refresh();
     }

    @Override
    public boolean stopCellEditing()
     {
      // Stopping the edit by other means, such as clicking another cell, commits the value exactly
      // as Enter does; it always reports success, even when the value was refused.
      mTextField.postActionEvent();
      return true;
     }
   }

  /**
   * Offers two outlet ranges for a CHR1POSHILO pod; choosing one sets the channel to even for the
   * first range or odd for the second.
   */
  public class OutletEditor extends AbstractCellEditor implements PopupMenuListener, TableCellEditor
   {
    private JComboBox mOutletCombo = new JComboBox();
    private int        mCurrentRow = -1;
    private boolean     mCanceled;

    public OutletEditor(int alignment)
     {
      mOutletCombo.addPopupMenuListener(this);
      mOutletCombo.setRenderer(new CBRenderer(alignment));

      if (Pyro_Manager.isRunningOnOSX)
       {
        Font f = new Font("Lucida Grande", Font.PLAIN, 11);
        if (f != null)
          mOutletCombo.setFont(f);
        mOutletCombo.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
       }
     }

    public Object getCellEditorValue()
     {
      return mOutletCombo.getSelectedItem();
     }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column)
     {
      mCurrentRow = row;
      mCanceled = false;
      mOutletCombo.removeAllItems();

      FireworkPod pod = (FireworkPod)getModel().getValueAt(row, -1);

      int        selIndex = -1;

      // The first item runs from baseOutlet to baseOutlet+n-1 and the second covers the next n,
      // where n is the address count per box. Example: base 1 with 4 per box gives 1 to 4 and 5 to
      // 8 before formatting by address type.
      int addrsPerOutlet = pod.getType().getNumAddrsPerBox();
      int baseOutlet = pod.getBaseOutlet();

      mOutletCombo.addItem(PodType.format(baseOutlet, pod.getType().getAddrType()) + " - " +
                           PodType.format(baseOutlet + addrsPerOutlet - 1, pod.getType().getAddrType()));

      mOutletCombo.addItem(PodType.format(baseOutlet + addrsPerOutlet, pod.getType().getAddrType()) + " - " +
                           PodType.format(baseOutlet + addrsPerOutlet + addrsPerOutlet - 1, pod.getType().getAddrType()));

      // An even channel selects the first range and an odd channel the second; other channel types
      // leave the selection at its default.
      if (pod.getType().getChanType() == PodType.CHR1POSHILO)
      	selIndex = (pod.getChan() % 2) == 0 ? 0 : 1;

      if (selIndex != -1)
        mOutletCombo.setSelectedIndex(selIndex);

      return mOutletCombo;
     }

    public void popupMenuCanceled(PopupMenuEvent ev)
     {
      mCanceled = true;      
     }

    public void popupMenuWillBecomeInvisible(PopupMenuEvent ev)
     {
      if (!mCanceled)
       {
        FireworkPod pod = (FireworkPod)getModel().getValueAt(mCurrentRow, -1);
        int index = mOutletCombo.getSelectedIndex();

        // Only the parity is changed, within the same pair. Example: channel 7 with the first
        // range chosen becomes 6, and channel 6 with the second range chosen becomes 7; choosing
        // the range already shown changes nothing.
        if (index == 0 && (pod.getChan() % 2) != 0)
         {
          pod.setChan(pod.getChan() - 1);
          mFirework.setDirty(true);
         }
        else if (index == 1 && (pod.getChan() % 2) == 0)
         {
          pod.setChan(pod.getChan() + 1);
          mFirework.setDirty(true);
         }
       }
      fireEditingStopped();
     }

    public void popupMenuWillBecomeVisible(PopupMenuEvent ev)
     {
     }

    protected class CBRenderer extends JLabel implements ListCellRenderer
     {
      protected CBRenderer(int alignment)
       {
        setOpaque(true);
        setText(" ");
        setHorizontalAlignment(alignment);
       }

      public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
       {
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

        setText((String)value);

        return this;
       }
     }
   }

  /**
   * Edits a pod's free-text notes; Enter or stopCellEditing writes them back.
   */
  public class NoteEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
   {
    private JTextField mTextField = new JTextField();
    private int        mCurrentRow = -1;

    public NoteEditor(int alignment)
     {
      mTextField.addActionListener(this);
      mTextField.addFocusListener(new FocusAdapter()
       {
          @Override
            public void focusLost(FocusEvent e)
             {
              mFirework.setAddIgnitionEnabled(true);
             }
       });
      mTextField.setHorizontalAlignment(alignment);

      if (Pyro_Manager.isRunningOnOSX)
       {
        mTextField.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
       }
     }

    public Object getCellEditorValue()
     {
      return mTextField.getText();
     }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column)
     {
      mCurrentRow = row;
      FireworkPod pod = (FireworkPod)getModel().getValueAt(row, -1);
      mTextField.setText(pod.getNotes());
      mFirework.setAddIgnitionEnabled(false);
      return mTextField;
     }

    public void actionPerformed(ActionEvent ev)
     {
      FireworkPod pod = (FireworkPod)getModel().getValueAt(mCurrentRow, -1);

      // Any text is accepted, including an empty string, and the firework is marked dirty even if
      // the text is unchanged.
      pod.setNotes(mTextField.getText());
      mFirework.setDirty(true);

      fireEditingStopped();
      mFirework.setAddIgnitionEnabled(true);
     }

    @Override
    public boolean stopCellEditing()
     {
      // Routes every commit through actionPerformed, so focus moving away saves the notes just as
      // Enter does.
      mTextField.postActionEvent();
      return true;
     }
   }

  /**
   * Toggles a pod's lock flag with a check box; the change is written as soon as the box is
   * clicked.
   */
  public class LockEditor extends AbstractCellEditor implements TableCellEditor
   {
    private JCheckBox mChkBox;
    private int mCurrentRow = -1;

    public LockEditor(int alignment)
     {
      mChkBox = new JCheckBox(new ChkAction());

      mChkBox.setHorizontalAlignment(alignment);

      if (Pyro_Manager.isRunningOnOSX)
       {
        Font f = new Font("Lucida Grande", Font.PLAIN, 11);
        if (f != null)
          mChkBox.setFont(f);
        mChkBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
        mChkBox.setOpaque(true);
       }
     }

    public Object getCellEditorValue()
     {
      // JTable passes this value to the model's setValueAt, which AbstractTableModel ignores, so
      // the real write happens in ChkAction.
      return "";
     }

    public Component getTableCellEditorComponent(JTable t, Object value, boolean isSelected, int row, int column)
     {
      mCurrentRow = row;
      FireworkPod pod = (FireworkPod)getModel().getValueAt(row, -1);
      mChkBox.setSelected(pod.isLocked());
      // The check box takes the cell's background so it blends with the row's selection colouring.
      mChkBox.setBackground(getCellBackground(row, column, isSelected));
      return mChkBox;
     }

    private class ChkAction extends BaseAction
     {
      private ChkAction()
       {
        super("");
       }

      public void actionPerformed(ActionEvent ev)
       {
        // mCurrentRow was set when the editor was fetched for the clicked cell, which happens
        // before the check box's action fires.
        FireworkPod pod = (FireworkPod)getModel().getValueAt(mCurrentRow, -1);

        pod.setLocked(mChkBox.isSelected());
        mFirework.setDirty(true);
  
        fireEditingStopped();
       }
     }
   }

  /**
   * Draws the lock column as a check box showing the pod's lock flag instead of the model's text
   * for that column.
   */
  public class LockRenderer extends CellRenderer
   {
    private JCheckBox mChkBox;
    public LockRenderer(int alignment)
     {
      super(alignment);

      mChkBox = new JCheckBox();
      mChkBox.setHorizontalAlignment(alignment);
      if (Pyro_Manager.isRunningOnOSX)
       {
        Font f = new Font("Lucida Grande", Font.PLAIN, 11);
        if (f != null)
          mChkBox.setFont(f);
        mChkBox.putClientProperty("Quaqua.Component.visualMargin", new Insets(0, 0, 0, 0));
        mChkBox.setOpaque(true);
       }
     }

    public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column)
     {
      // The superclass call sets this label's colours for the selected or focused state, and those
      // colours are then copied onto the check box.
      super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
 
      FireworkPod pod = (FireworkPod)table.getModel().getValueAt(row, -1);

      mChkBox.setSelected(pod.isLocked());
      mChkBox.setBackground(getBackground());
      mChkBox.setForeground(getForeground());
      return mChkBox;
     }
   }

  static
   {
    // Load the string resources for this panel
    ResourceBundle res = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
   
    // Headers 0 to 3 come from the FireworkStrings bundle in the user's locale, and 4 to 6 from
    // shared constants; a missing key throws MissingResourceException when the class loads.
    COLUMNS[0] = res.getString("podTablePos");
    COLUMNS[1] = res.getString("podTableChannel");
    COLUMNS[2] = res.getString("podTableAddrRange");
    COLUMNS[3] = res.getString("podTableIgnitors");
    COLUMNS[4] = StringConstants.TYPE;
    COLUMNS[5] = StringConstants.NOTE;
    COLUMNS[6] = StringConstants.LOCKED;
   }
 }
