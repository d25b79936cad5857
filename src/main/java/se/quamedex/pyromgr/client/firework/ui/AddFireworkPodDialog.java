/*
 * A Swing dialog that lets the user build a list of FireworkPod objects for a firework before
 * handing them back. The user picks a position and a pod type in the top row and presses Add. The
 * new pod gets the first free channel at or above the position's base channel and joins mPodList,
 * which is kept sorted by position abbreviation, then by channel. The inner table shows that list
 * through Model and edits a pod's position, channel, outlet half and notes in place. Clicking the
 * trash column deletes a row. Callers show the dialog and then call getPods, which returns the
 * list only if OK closed the dialog.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

public class AddFireworkPodDialog extends JDialog
    implements ActionListener, DocumentListener
{
    /**
     * Column headers, filled once by the static block below. The index order must match the switch
     * in Model.getValueAt and the column numbers hard-coded in PodTable's widths, editors,
     * renderers and editability rules.
     */
    private static final String[] COLUMNS = new String[6];

    protected JLabel mPosLabel;
    protected JLabel mPodTypeLabel;
    protected JLabel mIDLabel;

    protected JComboBox mPosCombo;
    protected JComboBox mPodTypeCombo;
    protected JTextField mIDTF;
    private PodTable mPodTable;

    protected FireworkInterface mFirework;

    protected JButton mBtnOK;
    protected JButton mBtnCancel;
    protected JButton mBtnAddPod;

    /**
     * Set to true each time the dialog is shown and cleared only by OKAction, so getPods can tell
     * an OK close from any other close.
     */
    protected boolean mWasCanceled = false;

    /**
     * Pods added so far. It is created lazily by the first Add and is null until then, and null
     * again after Cancel. The table model, sortSelection, validatePodChannel and every cell editor
     * read or change this one list.
     */
    private ArrayList mPodList;
    private String mOldIDRange = "";

    static {
        // Runs once when the class loads, so the headers use the user locale in effect at that
        // moment; a later locale change does not alter them.
        ResourceBundle resources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        COLUMNS[0] = resources.getString("pos");
        COLUMNS[1] = resources.getString("channel");
        COLUMNS[2] = resources.getString("outlet");
        COLUMNS[3] = StringConstants.TYPE;
        COLUMNS[4] = StringConstants.NOTE;
        // A single space gives the icon-only trash column a blank header.
        COLUMNS[5] = " ";
    }

    public AddFireworkPodDialog(Frame parent, FireworkInterface firework)
            throws HeadlessException
    {
        this(parent, firework, true);
    }

    /**
     * pack() must run before the size is read, because the placement below depends on the packed
     * size. The dialog is centred horizontally over the parent and placed a third of the way down
     * it. Example: a parent of 800x600 at (100,50) and a dialog of 400x300 give x = (800-400)/2 +
     * 100 = 300 and y = (600-300)/3 + 50 = 150.
     */
    public AddFireworkPodDialog(Frame parent, FireworkInterface firework,
                                boolean modal) throws HeadlessException
    {
        super(parent, modal);

        mFirework = firework;
        init();

        pack();

        setResizable(false);
        Dimension dim = getSize();
        int width = (int) dim.getWidth();
        int height = (int) dim.getHeight();

        // This reuses dim to hold the parent's size; the dialog's own width and height were
        // already copied out above.
        parent.getSize(dim);

        int x = (int) ((dim.getWidth() - width) / 2.0);
        int y = (int) ((dim.getHeight() - height) / 3.0);

        Point point = parent.getLocation();
        x += (int) point.getX();
        y += (int) point.getY();

        Toolkit kit = Toolkit.getDefaultToolkit();
        dim = kit.getScreenSize();

        // This clamp only applies when the origin lies at or beyond the screen edge. In that case
        // the dialog is shifted so its right edge meets the screen edge. Example: screen width
        // 1920, dialog width 400 and x = 2000 give x = 1520.
        if (x >= dim.getWidth()) {
            x = (int) (dim.getWidth() - width);
        }

        if (y >= dim.getHeight()) {
            y = (int) (dim.getHeight() - height);
        }

        setBounds(x, y, width, height);
    }

    public void actionPerformed(ActionEvent e)
    {
    }

    /**
     * All three document callbacks run validateIDField on every edit of the ID text, and they
     * discard the list it returns.
     */
    public void changedUpdate(DocumentEvent e)
    {
        validateIDField();
    }

    public void insertUpdate(DocumentEvent e)
    {
        validateIDField();
    }

    public void removeUpdate(DocumentEvent e)
    {
        validateIDField();
    }

    /**
     * The returned list is the dialog's own mPodList, not a copy. The result is null after Cancel
     * or after the window is closed without pressing OK.
     */
    public List getPods()
    {
        return !mWasCanceled ? mPodList : null;
    }

    public void setVisible(boolean visible)
    {
        // Counts as canceled until OK is pressed, so closing the window adds nothing.
        if (visible) {
            mWasCanceled = true;
        }

        super.setVisible(visible);
    }

    /**
     * Builds every component and wires the SpringLayout. The first row holds the type label and
     * combo, the position label and combo, the ID label and field, and the Add button. The table
     * sits below that row, with the same width and half that height. OK and Cancel sit below the
     * table at the right. Every component must be added and the first row laid out before the
     * table and button springs are derived from it.
     */
    private void init()
    {
        SpringLayout layout = new SpringLayout();
        getContentPane().setLayout(layout);
        final ResourceBundle resources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        setTitle(resources.getString("equipTabAddPodBtn"));

        // Initial Position.

        mPosLabel = new JLabel(resources.getString("addPodPosLabel") + " :");

        mPosCombo = new JComboBox();

        // Positions are listed in getPositions order; AddPodAction reads whichever one is
        // selected.
        FireworkPosition[] positions = mFirework.getPositions();
        for (int i = 0; i < positions.length; i++) {
            FireworkPosition pos = positions[i];
            mPosCombo.addItem(pos);
        }

        getContentPane().add(mPosLabel);
        getContentPane().add(mPosCombo);

        int selectedIndex = -1;

        mPodTypeLabel = new JLabel(resources.getString("addPodPodTypeLabel") + " :");
        mPodTypeCombo = new JComboBox();
        int cnt = mFirework.getFiringPanelType().getPodTypeCount();
        for (int i = 0; i < cnt; i++) {
            mPodTypeCombo.addItem(mFirework.getFiringPanelType().getPodTypeAt(i));
        }

        // With fewer than two pod types the combo is disabled. The single type is still selected,
        // because the first item added to an empty JComboBox becomes its selection, so Add still
        // works.
        if (mPodTypeCombo.getItemCount() < 2) {
            mPodTypeCombo.setEnabled(false);
        }

        getContentPane().add(mPodTypeLabel);
        getContentPane().add(mPodTypeCombo);

        mPodTypeCombo.addActionListener(this);
        mPosCombo.addActionListener(this);

        mIDLabel = new JLabel(resources.getString("id") + " :");
        getContentPane().add(mIDLabel);

        mIDTF = new JTextField();
        // Registering the listener makes every change to the ID text call validateIDField through
        // the three document callbacks above.
        mIDTF.getDocument().addDocumentListener(this);
        mIDTF.setEnabled(false);
        getContentPane().add(mIDTF);

        // This needs at least one pod type. With none, getItemAt(0) returns null and this line
        // throws a NullPointerException.
        if (((PodType) mPodTypeCombo.getItemAt(0)).getChanType() == PodType.CHR1POSHILO) {
            mIDTF.setEnabled(false);
        }

        // Pod table and Add button.
        mPodTable = new PodTable();
        CustomScrollPane scroll = new CustomScrollPane(mPodTable);
        mPodTable.setScrollPane(scroll);
        getContentPane().add(scroll);

        // The Add button's label comes from a second resource bundle, not from FireworkStrings.
        ResourceBundle pmResources = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        mBtnAddPod = new JButton(new AddPodAction(pmResources.getString("add")));
        getContentPane().add(mBtnAddPod);

        // These minimum widths of 100 px and 50 px keep the combos from collapsing when their
        // items render narrow.
        if (layout.getConstraints(mPodTypeCombo).getWidth().getValue() < 100) {
            layout.getConstraints(mPodTypeCombo).setWidth(Spring.constant(100));
        }

        if (layout.getConstraints(mPosCombo).getWidth().getValue() < 50) {
            layout.getConstraints(mPosCombo).setWidth(Spring.constant(50));
        }

        //
        // Set label springs the same size.
        //
        Component[] c = new Component[8];
        c[0] = mPodTypeLabel;
        c[1] = mIDLabel;

        // Only the type and ID labels are given equal widths; the position label keeps its own
        // width.
        SpringLayoutHelper.makeSameWidth(layout, c, 2);

        // Anchors the top-left of the first row at the border springs; the rest of that row is
        // positioned relative to it by layoutHorizontally.
        SpringLayout.Constraints cons = layout.getConstraints(mPodTypeLabel);
        cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        cons.setY(SpringLayoutHelper.VERTBORDERSPRING);

        // Fixes the ID field's preferred width at 100 px and keeps its natural height.
        mIDTF.setPreferredSize(new Dimension(100, mIDTF.getPreferredSize().height));

        // Ok/Cancel Buttons.
        mBtnOK = new JButton(new OKAction(StringConstants.OK));
        // OK stays disabled until a pod exists. AddPodAction enables it, and the trash click
        // disables it again when the list empties.
        mBtnOK.setEnabled(false);
        mBtnCancel = new JButton(new CancelAction(StringConstants.CANCEL));
        getContentPane().add(mBtnOK);
        getContentPane().add(mBtnCancel);

        //
        // Make the button widths the same.
        //
        c[0] = mBtnOK;
        c[1] = mBtnCancel;
        c[2] = mBtnAddPod;
        SpringLayoutHelper.makeSameWidth(layout, c, 3);

        //
        // Layout the first line.
        //
        c[0] = mPodTypeLabel;
        c[1] = mPodTypeCombo;
        c[2] = mPosLabel;
        c[3] = mPosCombo;
        c[4] = mIDLabel;
        c[5] = mIDTF;
        c[6] = mBtnAddPod;

        // The returned bounding rectangle of the first row later sets the content pane's east
        // edge.
        Rectangle rect = SpringLayoutHelper.layoutHorizontally(layout, c, 7, true);

        // The row's width, measured from the type label's left edge to the Add button's east edge.
        // The table takes this spring as its width and a fixed half of its current value as its
        // height, so a 600 px row gives a 600x300 table.
        Spring spring = Spring.sum(layout.getConstraints(mBtnAddPod).getConstraint("East"), Spring.minus(layout.getConstraints(mPodTypeLabel).getX()));

        cons = layout.getConstraints(scroll);
        cons.setHeight(Spring.constant((int) (spring.getValue() * 0.5)));
        cons.setWidth(spring);

        cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        // The Add button's bottom edge stands for the bottom of the first row when the table is
        // placed below it.
        cons.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, layout.getConstraints(mBtnAddPod).getConstraint("South")));

        // Fixes the content pane's width to the first row's right edge plus a border, which
        // determines the dialog width that pack() produces.
        layout.getConstraints(getContentPane()).setConstraint("East", Spring.sum(SpringLayoutHelper.HORZBORDERSPRING, Spring.constant((int) rect.getMaxX())));

        // OK and Cancel share Cancel's Y, one gap below the table. The pane's bottom edge follows
        // Cancel's bottom edge plus a border.
        cons = layout.getConstraints(mBtnCancel);
        cons.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, layout.getConstraints(scroll).getConstraint("South")));
        layout.getConstraints(mBtnOK).setY(cons.getY());
        layout.getConstraints(getContentPane()).setConstraint("South", Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, cons.getConstraint("South")));

        // Cancel is right-aligned to the pane's border, and OK is placed one gap to the left of
        // Cancel.
        layout.putConstraint(SpringLayout.EAST, mBtnCancel,
                             SpringLayoutHelper.HORZBORDERSPRINGNEG,
                             SpringLayout.EAST,
                             getContentPane());

        layout.putConstraint(SpringLayout.EAST, mBtnOK,
                             SpringLayoutHelper.HORZSPACESPRINGNEG,
                             SpringLayout.WEST,
                             mBtnCancel);
    }

    /**
     * An in-place selection sort on mPodList, ordered by position abbreviation and then by
     * channel. Example: [B/3, A/5, A/2] becomes [A/2, A/5, B/3] after the first pass swaps A/2 to
     * the front. Abbreviations compare with String.compareTo, so they sort character by character,
     * and "P10" sorts before "P2".
     */
    private void sortSelection()
    {
        // Sort by position then by chan.
        int length = mPodList != null ? mPodList.size() : 0;

        for (int i = 0; i < length - 1; ++i) {
            int k = i;  // pos of smallest to date
            FireworkPod best;

            best =
                    (FireworkPod) mPodList.get(i);
            for (int j = i + 1; j < length; ++j) {
                FireworkPod current = (FireworkPod) mPodList.get(j);

                int result = current.getPosition().getAbbrevation().compareTo(best.getPosition().getAbbrevation());
                if (result < 0) {
                    best = current;
                    k = j;
                } else if (result == 0) {
                    if (current.getChan() < best.getChan()) {
                        best = current;
                        k = j;
                    }
                }
            }
            if (k != i) {
                // swap elements at index i and index k
                Object temp = mPodList.set(k, mPodList.get(i));
                mPodList.set(i, temp);
            }
        }
    }

    /**
     * Trims the ID text. Blank text returns null; otherwise a new list is created while the
     * entries are scanned.
     */
    private List validateIDField()
    {
        List idList = null;

        String s = mIDTF.getText().trim();
        int sourceLength = s.length();

        if (sourceLength > 0) {
            // Splits on each single space or comma, so "1, 2" yields the entries "1", "" and "2".
            String[] seperatedRanges = s.split("[ ,]");
            if (seperatedRanges != null) {
                idList = new ArrayList(10);

                for (int i = 0; i < seperatedRanges.length; i++) {
                    String range = seperatedRanges[i];

                    if (range.indexOf('-') != -1) {
                        // value range.
                        continue;
                    }
                }
            }
        } else {
            mOldIDRange = s;
        }

        return idList;
    }

    /**
     * A channel counts as free only when the firework has no pod on it and no pending pod in
     * mPodList uses it. The clash is judged by channel number alone, across all positions. Callers
     * raise the channel until this method returns true.
     */
    private boolean validatePodChannel(FireworkPosition pos, int start)
    {
        boolean rc = true;

        if (mFirework.getPodFromChan(start) != null) {
            return false;
        }

        if (null == mPodList) {
            return true;
        }

        for (int i = 0; i < mPodList.size(); ++i) {
            FireworkPod pod = (FireworkPod) mPodList.get(i);
            if (pod.getChan() == start) {
                return false;
            }
        }

        return rc;
    }

    /**
     * Any open cell edit is committed first, so text typed but not confirmed with Enter still
     * reaches its pod. The cancel flag is then cleared before hiding, because only
     * setVisible(true) sets it again.
     */
    protected class OKAction extends BaseAction
    {
        protected OKAction(String title)
        {
            super(title);
        }

        public void actionPerformed(ActionEvent e)
        {
            // stopCellEditing in ChanEditor and NoteEditor posts the text field's action event,
            // which writes the value into the pod.
            if (mPodTable.isEditing())
                mPodTable.getCellEditor().stopCellEditing();
            mWasCanceled = false;
            setVisible(false);
        }
    }

    protected class CancelAction extends BaseAction
    {
        protected CancelAction(String title)
        {
            super(title);
        }

        /**
         * Clearing the list also empties it for any caller that still holds a reference from an
         * earlier getPods. Nulling it makes getPods return null and lets a later Add start a fresh
         * list.
         */
        public void actionPerformed(ActionEvent e)
        {
            mWasCanceled = true;

            if (null != mPodList) {
                mPodList.clear();
            }
            mPodList = null;

            setVisible(false);
        }
    }

    protected class AddPodAction extends BaseAction
    {
        protected AddPodAction(String title)
        {
            super(title);
        }

        /**
         * Creates one pod for the selected position and type, and does nothing if either combo has
         * no selection. The channel search starts at the position's base channel and counts upward
         * while validatePodChannel rejects the value. For example, with base 16 and channels 16
         * and 17 taken, the pod gets 18. The pod is appended, the list is re-sorted, the table
         * refreshed and OK enabled.
         */
        public void actionPerformed(ActionEvent e)
        {
            FireworkPosition pos = (FireworkPosition) mPosCombo.getSelectedItem();
            PodType pt = (PodType) mPodTypeCombo.getSelectedItem();

            if (pos == null || pt == null) {
                return;
            }

            // First free channel from the position's base channel.
            int value = pos.getBaseChan();
            while (!validatePodChannel(pos, value)) {
                ++value;
            }

            if (value != -1) {
                // Then we found a free spot and the pod is valid.
                FireworkPod pod = new FireworkPod(pos, pt, value);
                if (null == mPodList) {
                    mPodList = new ArrayList(10);
                }

                mPodList.add(pod);

                sortSelection();
                mPodTable.refresh();
                mBtnOK.setEnabled(true);
            } else {
                Toolkit.getDefaultToolkit().beep();
            }
        }
    }




    /**
     * Reads mPodList live on every call, so any change to the list shows after refresh. Column -1
     * is a convention private to this dialog that returns the FireworkPod itself; the editors and
     * isCellEditable use it. A row past the end returns a "NULL!" text instead of throwing.
     */
    protected class Model extends AbstractTableModel
    {
        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        public String getColumnName(int column)
        {
            return COLUMNS[column];
        }

        public int getRowCount()
        {
            return mPodList != null ? mPodList.size() : 0;
        }

        public Object getValueAt(int rowIndex, int colIndex)
        {
            if (getRowCount() <= rowIndex) {
                return "NULL!";
            }

            FireworkPod pod = (FireworkPod) mPodList.get(rowIndex);
            switch (colIndex) {
                case -1: {
                    return pod;
                }
                case 0: // Pos
                    return pod.getPosition().getAbbrevation();
                case 1: // Chan
                    return pod.getChanStr();
                case 2: // Outlet
                    // Shows the pod's first and last outlet, taken from getOutlet(0) and
                    // getOutlet(getNumOutlets() - 1), joined by " - ".
                    return new StringBuffer().append(pod.getOutlet(0)).append(
                            " - ").append(pod.getOutlet(
                            pod.getNumOutlets() - 1)).toString();
                case 3: // Type
                    return pod.getType().getName();
                case 4: // Notes
                    return pod.getNotes();
                // The trash cell holds no text; its icon comes from the renderer in
                // PodTable.getCellRenderer.
                case 5: // Trash
                    return "";
            }
            return "";
        }
    }

    /**
     * The table over Model. One editor of each kind is built as a field and reused for every row,
     * and each editor remembers its current row.
     */
    protected class PodTable extends PMAbstractTable
    {
        /**
         * Field initializers run right after super(), before the constructor body sets the model;
         * getCellAlignment here only depends on the column.
         */
        protected TableCellEditor mPosEditor = new PosEditor(this.getCellAlignment(0, 0));
        protected TableCellEditor mChanEditor = new ChanEditor(this.getCellAlignment(0, 1));
        protected TableCellEditor mOutletEditor = new OutletEditor(this.getCellAlignment(0, 2));
        protected TableCellEditor mNoteEditor = new NoteEditor(this.getCellAlignment(0, 4));

        private IconRenderer mTrashRenderer;

        protected PodTable()
        {
            super();

            setModel(new Model());

            TableColumnModel cm = getColumnModel();
            TableColumn col = null;

            // Column widths come from the width of sample text in the table's font, so they scale
            // with that font. Position, channel, outlet and trash are fixed (min equals max), type
            // is only capped, and notes take the remaining width.
            FontMetrics fm = getFontMetrics(getFont());

            col = cm.getColumn(0); // Pos
            col.setMinWidth(fm.stringWidth("ZZZZZZZ"));
            col.setMaxWidth(col.getMinWidth());

            col = cm.getColumn(1); // Chan
            col.setMinWidth(fm.stringWidth("ZZZZZZZ"));
            col.setMaxWidth(col.getMinWidth());

            col = cm.getColumn(2); // Outlet
            col.setMinWidth(fm.stringWidth("ZZ17-32ZZ"));
            col.setMaxWidth(col.getMinWidth());

            col = cm.getColumn(3); // Type
            col.setMaxWidth(fm.stringWidth("This is a long one!"));

            col = cm.getColumn(5); // Trash
            col.setMinWidth(16);
            col.setMaxWidth(col.getMinWidth());
        }

        /**
         * Position, channel and outlet (columns 0 to 2) are centred; the other columns use the
         * base table's alignment.
         */
        public int getCellAlignment(int row, int col)
        {
            if (col > 2) {
                return super.getCellAlignment(row, col);
            }

            return JTextField.CENTER;
        }

        /**
         * Columns 3 and 5 fall through to the base editor, but isCellEditable never allows them to
         * be edited.
         */
        public TableCellEditor getCellEditor(int row, int col)
        {
            if (col == 0) { // Pos
                return mPosEditor;
            } else if (col == 1) { // Chan
                return mChanEditor;
            } else if (col == 2) { // outlet
                return mOutletEditor;
            } else if (col == 4) { // Notes
                return mNoteEditor;
            }
            return super.getCellEditor(row, col);
        }

        /**
         * The trash icon renderer is built on first use from a classpath image. If the image is
         * missing, null is returned and loading is tried again on the next call.
         */
        public TableCellRenderer getCellRenderer(int row, int col)
        {
            if (col < 5) {
                return super.getCellRenderer(row, col);
            }

            if (mTrashRenderer == null) {
                ClassLoader loader = getClass().getClassLoader();
                URL url = loader.getResource("se/quamedex/pyromgr/client/rsrc/trash.gif");

                if (url != null) {

                    mTrashRenderer = new IconRenderer(new ImageIcon(url));
                }
            }
            return mTrashRenderer;
        }

        /**
         * Notes are always editable, and position is always editable. Outlet is editable only for
         * CHR1POSHILO pods. Channel is editable unless the pod type is NOTYPE. Type and trash are
         * never editable.
         */
        public boolean isCellEditable(int row, int col)
        {
            if (col == 4) {
                return true;
            } else if (col == 2) {
                Object o = getModel().getValueAt(row, -1);
                if (o != null && ((FireworkPod) o).getType().getChanType() == PodType.CHR1POSHILO) {
                    return true;
                }

                return false;
            } else if (col == 1) {
                Object o = getModel().getValueAt(row, -1);
                if (o != null && ((FireworkPod) o).getType().getChanType() == PodType.NOTYPE) {
                    return false;
                }
            }
            return col <= 1;
        }

        /**
         * A plain left click on the trash column removes that row. The view row is used directly
         * as the mPodList index, and OK stays enabled only while pods remain.
         */
        public void mouseClicked(MouseEvent e)
        {
            if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1) {
                int row = rowAtPoint(e.getPoint());

                if (row != -1) {
                    int col = columnAtPoint(e.getPoint());

                    // Trash activated
                    if (col == 5) {
                        mPodList.remove(row);
                        mBtnOK.setEnabled(!mPodList.isEmpty());
                        refresh();
                    }
                }
            }
        }





        /**
         * Edits a pod's channel as text. A value is accepted only when pod.validateChannel does
         * not return -1 and the value is at least the position's base channel. If the type
         * requires a unique channel, validatePodChannel must also accept it. Otherwise the editor
         * beeps and leaves the channel as it was; for example, with base 16, typing 12 beeps. In
         * every case editing stops and the table refreshes.
         */
        public class ChanEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
        {
            private JTextField mTextField;
            private int mCurrentRow;

            public ChanEditor(int alignment)
            {
                mCurrentRow = -1;
                mTextField = new JTextField();
                mTextField.addActionListener(this);
                mTextField.setHorizontalAlignment(alignment);
            }

            public Object getCellEditorValue()
            {
                return mTextField.getText();
            }

            /**
             * The row is stored because the later action event carries no row information.
             */
            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
            {
                mCurrentRow = row;
                FireworkPod pod = (FireworkPod) getModel().getValueAt(row, -1);
                mTextField.setText(pod.getChanStr());
                return mTextField;
            }

            public void actionPerformed(ActionEvent e)
            {
                FireworkPod pod = (FireworkPod) getModel().getValueAt(mCurrentRow, -1);

                int chan = pod.validateChannel(mTextField.getText());
                if (chan != -1 && pod.getPosition().getBaseChan() <= chan) {
                    if (!pod.getType().isUniqueChannelRequired() || validatePodChannel(pod.getPosition(), chan)) {
                        pod.setChan(chan);
                    } else {
                        Toolkit.getDefaultToolkit().beep();
                    }
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }

                fireEditingStopped();
                refresh();
            }

            /**
             * Posting the action event makes a commit from elsewhere, such as OKAction, take the
             * same path as pressing Enter. The method returns true because actionPerformed has
             * already fired editingStopped.
             */
            public boolean stopCellEditing()
            {
                mTextField.postActionEvent();
                return true;
            }
        }

        /**
         * The same pattern as ChanEditor, but for notes: the text is stored without any check, and
         * editing stops without a table refresh.
         */
        public class NoteEditor extends AbstractCellEditor implements ActionListener, TableCellEditor
        {
            private JTextField mTextField;
            private int mCurrentRow;

            public NoteEditor(int alignment)
            {
                mCurrentRow = -1;
                mTextField = new JTextField();
                mTextField.addActionListener(this);
                mTextField.setHorizontalAlignment(alignment);
            }

            public Object getCellEditorValue()
            {
                return mTextField.getText();
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
            {
                mCurrentRow = row;
                FireworkPod pod = (FireworkPod) getModel().getValueAt(row, -1);
                mTextField.setText(pod.getNotes());
                return mTextField;
            }

            public void actionPerformed(ActionEvent e)
            {
                FireworkPod pod = (FireworkPod) getModel().getValueAt(mCurrentRow, -1);
                pod.setNotes(mTextField.getText());
                fireEditingStopped();
            }

            public boolean stopCellEditing()
            {
                mTextField.postActionEvent();
                return true;
            }
        }

        /**
         * Picks which half of the outlet range a pod uses, through the parity of its channel. With
         * base outlet b and n outlets per box, the first item covers b to b+n-1 and the second
         * covers b+n to b+2n-1, both formatted by PodType.format. The first item corresponds to an
         * even channel and the second to an odd one.
         */
        public class OutletEditor extends AbstractCellEditor implements PopupMenuListener,  TableCellEditor
        {
            private JComboBox mOutletCombo;
            private int mCurrentRow;
            private boolean mCanceled;

            public OutletEditor(int alignment)
            {
                mCurrentRow = -1;
                mOutletCombo = new JComboBox();
                mOutletCombo.addPopupMenuListener(this);
                mOutletCombo.setRenderer(new CBRenderer(alignment));
            }

            public Object getCellEditorValue()
            {
                return mOutletCombo.getSelectedItem();
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
            {
                mCurrentRow = row;
                mCanceled = false;

                // The items are rebuilt for each edit because they depend on the pod in that row.
                mOutletCombo.removeAllItems();

                FireworkPod pod = (FireworkPod) getModel().getValueAt(row, -1);

                int index = -1;
                int numOutletsPerBox = pod.getType().getNumAddrsPerBox();
                int base = pod.getBaseOutlet();

                mOutletCombo.addItem((new StringBuffer()).append(PodType.format(base, pod.getType().getAddrType())).append(" - ").append(PodType.format(base + numOutletsPerBox - 1, pod.getType().getAddrType())).toString());
                mOutletCombo.addItem((new StringBuffer()).append(PodType.format(base + numOutletsPerBox, pod.getType().getAddrType())).append(" - ").append(PodType.format((base + numOutletsPerBox) + numOutletsPerBox - 1, pod.getType().getAddrType())).toString());
                // CHR1POSHILO pods pre-select by parity: an even channel picks the first item and
                // an odd channel the second. Other types keep the first item, which became the
                // selection when it was added to the emptied combo.
                if (pod.getType().getChanType() == PodType.CHR1POSHILO) {
                	index = pod.getChan() % 2 == 0 ? 0:1;
                }

                if (index != -1) {
                    mOutletCombo.setSelectedIndex(index);
                }

                return mOutletCombo;
            }

            /**
             * Marks a popup that closed without a choice, so popupMenuWillBecomeInvisible leaves
             * the channel untouched. getTableCellEditorComponent resets the flag for each edit.
             */
            public void popupMenuCanceled(PopupMenuEvent e)
            {
                mCanceled = true;
            }

            /**
             * Moves the channel by one so its parity matches the chosen half. Picking the first
             * item on channel 5 tries channel 4; picking the second item on channel 4 tries
             * channel 5. Editing stops whether or not the move succeeded.
             */
            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                if (!mCanceled) {
                    FireworkPod pod = (FireworkPod) getModel().getValueAt(mCurrentRow, -1);
                    int outlet = mOutletCombo.getSelectedIndex();
                    if (outlet == 0 && pod.getChan() % 2 != 0) {
                        setOutletChan(pod, pod.getChan() - 1);
                    } else if (outlet == 1 && pod.getChan() % 2 == 0) {
                        setOutletChan(pod, pod.getChan() + 1);
                    }
                }
                fireEditingStopped();
            }

            /**
             * Applies the same uniqueness rule as ChanEditor, but without the base-channel check;
             * a rejected channel only beeps.
             */
            private void setOutletChan(FireworkPod pod, int chan)
            {
                if (!pod.getType().isUniqueChannelRequired() || validatePodChannel(pod.getPosition(), chan)) {
                    pod.setChan(chan);
                } else {
                    Toolkit.getDefaultToolkit().beep();
                }
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }



            /**
             * Renders the outlet range text. The combo's closed display is called with index -1;
             * when it is not selected, it keeps the colours from the last painted row.
             */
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
                    String str = (String) value;
                    if (isSelected) {
                        setForeground(list.getSelectionForeground());
                        setBackground(list.getSelectionBackground());
                    } else if (index >= 0) {
                        setForeground(list.getForeground());
                        setBackground(list.getBackground());
                    }
                    setText(str);
                    return this;
                }
            }

        }

        /**
         * Moves a pod to another position. A different choice keeps the pod's channel if
         * validatePodChannel accepts it there; otherwise the channel is searched upward from the
         * new position's base channel. mPodList is not re-sorted here, so the row stays where it
         * is until the next Add sorts the list.
         */
        public class PosEditor extends AbstractCellEditor implements PopupMenuListener, TableCellEditor
        {
            private JComboBox mPosCombo;
            private int mCurrentRow;
            private boolean mCanceled;

            public PosEditor(int alignment)
            {
                mCurrentRow = -1;
                mPosCombo = new JComboBox();
                mPosCombo.addPopupMenuListener(this);
                mPosCombo.setRenderer(new CBRenderer(alignment));
            }

            public Object getCellEditorValue()
            {
                return mPosCombo.getSelectedItem();
            }

            public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int row, int col)
            {
                mCurrentRow = row;
                mCanceled = false;

                mPosCombo.removeAllItems();

                FireworkPod pod = (FireworkPod) getModel().getValueAt(row, -1);
                // Fills the combo from getPositions up to getNumPositions entries and pre-selects
                // the pod's own position by object identity.
                int cnt = mFirework.getNumPositions();
                int index = -1;

                FireworkPosition[] positions = mFirework.getPositions();
                for (int i = 0; i < cnt; i++) {
                    FireworkPosition pos = positions[i];
                    mPosCombo.addItem(pos);

                    if (pos == pod.getPosition()) {
                        index = i;
                    }
                }

                if (index != -1) {
                    mPosCombo.setSelectedIndex(index);
                }
                return mPosCombo;
            }

            public void popupMenuCanceled(PopupMenuEvent e)
            {
                mCanceled = true;
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                if (!mCanceled) {
                    FireworkPosition pos = (FireworkPosition) mPosCombo.getSelectedItem();
                    FireworkPod pod = (FireworkPod) getModel().getValueAt(mCurrentRow, -1);

                    if (pod.getPosition() != pos) {
                        int chan = pod.getChan();
                        if (!validatePodChannel(pos, chan)) {
                            chan = pos.getBaseChan();

                            while (!validatePodChannel(pos, chan)) {
                                ++chan;
                            }
                        }

                        if (chan != -1) {
                            // New position is ok, create a new pod and put it
                            // in place of the old one in the pod list.
                            FireworkPod newPod = new FireworkPod(pos, pod.getType(), chan);
                            newPod.setNotes(pod.getNotes());

                            // The pod is replaced at the same index, so the model shows it in the
                            // same row.
                            mPodList.set(mCurrentRow, newPod);
                        } else {
                            // No position where the pod would not be duplicated.
                            Toolkit.getDefaultToolkit().beep();
                        }
                    }
                }

                fireEditingStopped();
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }



            /**
             * Renders FireworkPosition items through toString. Like the outlet renderer, the
             * closed display (index -1) keeps its last colours when it is not selected.
             */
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
                    FireworkPosition pos = (FireworkPosition) value;
                    if (isSelected) {
                        setForeground(list.getSelectionForeground());
                        setBackground(list.getSelectionBackground());
                    } else if (index >= 0) {
                        setForeground(list.getForeground());
                        setBackground(list.getBackground());
                    }
                    setText(pos.toString());
                    return this;
                }
            }
        }
    }


}
