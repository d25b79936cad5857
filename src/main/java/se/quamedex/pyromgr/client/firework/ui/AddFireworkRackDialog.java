/*
 * A dialog for choosing rack types and queueing new racks for a firework before they are handed
 * back to the caller. In the upper half the user picks a category and a type, which a RackTypeView
 * and a per-mortar configuration table display. The user then picks a position and presses Add,
 * and AddAction builds a FireworkRack with the first free ID counted up from that position's base
 * rack. mSelection is the shared state: it is kept sorted by position abbreviation and then ID, it
 * backs the lower SelectedRacksTable, and that table's position, ID and note editors and its trash
 * column change it in place. The caller shows the dialog and then reads getRacks, which yields the
 * list only when OK closed the dialog and at least one rack was added.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.HeadlessException;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.geom.Rectangle2D;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.AbstractCellEditor;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.ListCellRenderer;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.equipment.ui.RackCategoryList;
import se.quamedex.pyromgr.client.equipment.ui.RackTypeList;
import se.quamedex.pyromgr.client.equipment.ui.RackTypeView;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;
import se.quamedex.util.ui.NumberTextField;

/**
 * Listens to its own rack type list so that the configuration label, type view and configuration
 * table follow the selected type.
 */
public class AddFireworkRackDialog
    extends JDialog
    implements ListSelectionListener
{
    private static final String TITLE;
    private static final String BTNADDTITLE;

    /**
     * Header texts of the selected racks table. The index of each entry is the column number used
     * by SelectedRacksTableModel.getValueAt, the editors and the renderers, so reordering the
     * array means changing all of those.
     */
    private static final String[] SELRACKCOLUMNS;
    /**
     * Headers of the configuration table: mortar index, size and angle, matching columns 0 to 2 of
     * RackConfigTableModel.
     */
    private static final String[] RCNFGCOLUMNS;
    private static final String CATEGORYHDR;
    private static final String TYPEHDR;
    private JLabel mCategoryHdrLabel;
    private JLabel mTypeHdrLabel;
    private JLabel mConfigLabel;

    private JLabel mPosLabel;
    private JLabel mIDLabel;
    private JComboBox mPosCombo;
    private JTextField mIDTF;
    private RackCategoryList mRackCategoryList;
    private RackConfigTable mRackCfgTable;
    private RackTypeList mRackTypeList;
    private RackTypeView mRackTypeView;
    /**
     * Racks added but not yet returned to the caller, kept sorted by position abbreviation and
     * then ID. The selected racks table model reads this list directly, so each change must be
     * followed by a refresh of that table.
     */
    private ArrayList mSelection;
    private SelectedRacksTable mSelectionTable;

    private JButton mBtnAdd;
    private JButton mBtnOK;
    private JButton mBtnCancel;

    protected ServerConnectionInterface mConnection;
    protected FireworkInterface mFirework;
    /**
     * Set each time the dialog is shown and cleared only by OKAction; getRacks checks it.
     */
    protected boolean mWasCanceled;

    /**
     * Loads the localized title and column headers once for the class, mostly from the
     * FireworkStrings bundle.
     */
    static
    {
        ResourceBundle rsrc = ResourceBundle.getBundle(
            "FireworkStrings", Preferences.getUserLocale());
        BTNADDTITLE = StringConstants.ADD;

        TITLE = rsrc.getString("addRackItem");

        SELRACKCOLUMNS = new String[7];
        SELRACKCOLUMNS[0] = rsrc.getString("pos");
        SELRACKCOLUMNS[1] = rsrc.getString("id");
        SELRACKCOLUMNS[2] = rsrc.getString("mrtrs");
        SELRACKCOLUMNS[3] = rsrc.getString("size");
        SELRACKCOLUMNS[4] = StringConstants.NAME;
        SELRACKCOLUMNS[5] = StringConstants.NOTE;
        SELRACKCOLUMNS[6] = "";    // delete icon column

        RCNFGCOLUMNS = new String[3];
        RCNFGCOLUMNS[0] = rsrc.getString("idx");
        RCNFGCOLUMNS[1] = rsrc.getString("size");
        RCNFGCOLUMNS[2] = rsrc.getString("angle");

        rsrc = ResourceBundle.getBundle(
            "EquipmentStrings", Preferences.getUserLocale());

        CATEGORYHDR = StringConstants.CATEGORY + " :";
        TYPEHDR = StringConstants.TYPE + " :";
    }

    /**
     * Creates a modal add rack dialog.
     */
    public AddFireworkRackDialog(Frame frame, FireworkInterface firework,
        ServerConnectionInterface connection)
        throws HeadlessException
    {
        this(frame, true, firework, connection);
    }

    /**
     * Creates a dialog.
     * @param modal If <code>true</code>, then creates a modal dialog.
     */
    public AddFireworkRackDialog(Frame frame, boolean modal,
        FireworkInterface firework, ServerConnectionInterface connection)
        throws HeadlessException
    {
        this(frame, TITLE, modal, firework, connection);
    }

    /**
     * Creates a dialog.
     * @param title The title to set to the dialog.
     * @param modal If <code>true</code>, then creates a modal dialog.
     */
    public AddFireworkRackDialog(Frame frame, String title, boolean modal,
        FireworkInterface firework, ServerConnectionInterface connection)
        throws HeadlessException
    {
        // After packing at its natural size, the dialog is centred horizontally over the frame and
        // placed a third of the way down it. For example, a 500x300 dialog over an 800x600 frame
        // at (100, 50) gets x = (800 - 500)/2 + 100 = 250 and y = (600 - 300)/3 + 50 = 150.
        super(frame, title, modal);
        mWasCanceled = false;
        mConnection = connection;
        mFirework = firework;
        init();
        pack();
        setResizable(false);
        Dimension size = getSize();
        int width = (int)size.getWidth();
        int height = (int)size.getHeight();
        // The Dimension object is reused to receive the frame's size; the dialog's own size has
        // already been saved in width and height.
        frame.getSize(size);
        int x = (int)((size.getWidth() - width)/2);
        int y = (int)((size.getHeight() - height)/3);
        Point locationP = frame.getLocation();
        x += (int)locationP.getX();
        y += (int)locationP.getY();
        // check for dialog going off screen
        size = Toolkit.getDefaultToolkit().getScreenSize();
        // Only a start position at or beyond the screen edge is pulled back so that the whole
        // dialog fits; a dialog that merely overlaps the edge stays where it is.
        if (x >= size.getWidth())
            x = (int)(size.getWidth() - width);
        if (y >= size.getHeight())
            y = (int)(size.getHeight() - height);
        setBounds(x, y, width, height);
    }

    /**
     * Returns the rack selection.
     */
    public List getRacks()
    {
        // Returns the dialog's own list rather than a copy. Null means the dialog was canceled,
        // closed without OK, or had nothing added.
        if (!mWasCanceled && !mSelection.isEmpty())
            return (mSelection);
        return (null);
    }

    /**
     * @see Component#setVisible
     */
    public void setVisible(boolean visible)
    {
        // Each showing counts as canceled until OK is pressed, so closing the window adds nothing.
        if (visible)
            mWasCanceled = true;
        super.setVisible(visible);
    }

    public void valueChanged(ListSelectionEvent e)
    {
        // Intermediate events during a drag selection are ignored, so the views update once for
        // each final choice.
        if (e.getValueIsAdjusting())
            return;

        // Only events from the type list are handled here.
        if (e.getSource() == mRackTypeList)
        {
            RackType selType = mRackTypeList.getSelectedType();

            if (selType != null)
            {
                mConfigLabel.setText(selType.getCategoryNameSingle() + ", \""
                    + selType.getName() + "\" : ");
                mRackTypeView.setType(selType);
            }
            else
                mConfigLabel.setText(" ");
            // The configuration model reads the selected type on every call, so refreshing makes
            // it re-read the mortar count and values; with no type selected it shows zero rows.
            mRackCfgTable.refresh();
        }
    }

    /**
     * Initializes the UI.
     */
    private void init()
    {
        // The list must exist before the panels are built, because the selected racks table model
        // reads its size as soon as the table is created.
        mSelection = new ArrayList(20);

        getContentPane().setLayout(new BorderLayout(6, 6));
        getContentPane().add(createSplitterPanel(), BorderLayout.CENTER);
        // createButtonPanel is what creates mBtnOK, so the OK button can only be disabled after
        // this step; the first successful Add enables it again.
        getContentPane().add(createButtonPanel(), BorderLayout.SOUTH);

        // initially disable OK button
        mBtnOK.setEnabled(false);
    }

    /**
     * Creates the panel containg the splitter.
     */
    private JPanel createSplitterPanel()
    {
        JPanel panel = new JPanel(new BorderLayout());
        // The choice panel goes on top and the selected racks panel below, with the divider
        // requested at two thirds of the height.
        JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT,
            createChoicePanel(), createSelectionPanel());
        panel.add(splitter, BorderLayout.CENTER);
        splitter.setDividerLocation(0.66);
        panel.setBorder(BorderFactory.createEmptyBorder(6, 6, 6, 6));
        return (panel);
    }

    /**
     * Creates the panel containg the buttons.
     */
    private JPanel createButtonPanel()
    {
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);

        ResourceBundle rsrc = ResourceBundle.getBundle(
            "Pyro_Managerstrings", Preferences.getUserLocale());

        // OK and Cancel get the same width and the same vertical position, and the panel's bottom
        // edge is set one border spring below the Cancel button.
        mBtnOK = new JButton(new OKAction(StringConstants.OK));
        mBtnCancel = new JButton(new CancelAction(StringConstants.CANCEL));
        panel.add(mBtnOK);
        panel.add(mBtnCancel);
        SpringLayoutHelper.makeSameWidth(layout,
            new Component[] {mBtnOK, mBtnCancel}, 2);
        SpringLayout.Constraints constraints = layout.getConstraints(mBtnCancel);
        layout.getConstraints(mBtnOK).setY(constraints.getY());
        layout.getConstraints(panel).setConstraint(SpringLayout.SOUTH,
            Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,
            constraints.getConstraint(SpringLayout.SOUTH)));

        JButton btn1, btn2;
        // Button order follows the platform: on OS X Cancel stands left of OK, and elsewhere OK
        // stands left of Cancel.
        if (Pyro_Manager.isRunningOnOSX)
        {
            btn1 = mBtnCancel;
            btn2 = mBtnOK;
        }
        else
        {
            btn1 = mBtnOK;
            btn2 = mBtnCancel;
        }
        // The right-hand button is anchored two horizontal borders in from the panel's right edge,
        // and the other button sits one horizontal gap to its left.
        layout.putConstraint(SpringLayout.EAST, btn2,
            SpringLayoutHelper.mulSpring(
            SpringLayoutHelper.HORZBORDERSPRINGNEG, 2),
            SpringLayout.EAST, panel);
        layout.putConstraint(SpringLayout.EAST, btn1,
            SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, btn2);
        return (panel);
    }

    /**
     * Creates the panel containing all the ui elements with which the user
     * chooses rack types.
     */
    private JPanel createChoicePanel()
    {
        SpringLayout layout = new SpringLayout();
        JPanel panel = new JPanel(layout);
        Component pc;

        // The choice panel's height can shrink to 100 pixels, prefers 250 and may grow up to
        // 20000.
        layout.getConstraints(panel).setConstraint(SpringLayout.SOUTH,
            Spring.constant(100, 250, 20000));

        // selection controls panel
        SpringLayout layoutControl = new SpringLayout();
        JPanel panelControl = new JPanel(layoutControl);

        mPosLabel = new JLabel(SELRACKCOLUMNS[0] + " :");
        panelControl.add(mPosLabel);

        // Positions come from the firework. A null array leaves the combo empty, and then
        // AddAction does nothing because no position is selected.
        FireworkPosition fp[] = mFirework.getPositions(true);
        int numFP = (fp != null ? fp.length : 0);
        mPosCombo = new JComboBox();
        for (int i = 0; i < numFP; ++i)
            mPosCombo.addItem(fp[i]);
        panelControl.add(mPosCombo);
        // A component that has not been laid out reports a width of 0, so here the combo gets a
        // preferred width of 50 pixels with its natural height.
        if (mPosCombo.getWidth() < 50)
            mPosCombo.setPreferredSize(new Dimension(50, mPosCombo.getPreferredSize().height));

        mIDLabel = new JLabel(SELRACKCOLUMNS[1] + " :");
        panelControl.add(mIDLabel);

        mIDTF = new JTextField();
        mIDTF.setPreferredSize(new Dimension(100, mIDTF.getPreferredSize().height));
        // The ID field is display-only. IDs are chosen by AddAction and changed through the
        // selected racks table.
        mIDTF.setEditable(false);
        panelControl.add(mIDTF);

        mBtnAdd = new JButton(new AddAction(BTNADDTITLE));
        panelControl.add(mBtnAdd);

        // The position label, combo, ID label, ID field and Add button are placed in one row with
        // 5 pixels between them, and the control panel's size is set to the bounds of that row.
        Rectangle bounds = SpringLayoutHelper.layoutHorizontally(
            layoutControl, new Component[] {mPosLabel, mPosCombo, mIDLabel, mIDTF, mBtnAdd}, 5, true);
        layoutControl.getConstraints(panelControl).setConstraint(
            SpringLayout.SOUTH, Spring.constant((int)bounds.getMaxY()));
        layoutControl.getConstraints(panelControl).setConstraint(
            SpringLayout.EAST, Spring.constant((int)bounds.getMaxX()));

        panel.add(panelControl);
        // The control row is pinned to the bottom of the choice panel. Everything above it hangs
        // from the category scroller, whose bottom is tied to the top of this row.
        layout.putConstraint(SpringLayout.SOUTH, panelControl, SpringLayoutHelper.VERTBORDERSPRINGNEG,
            SpringLayout.SOUTH, panel);


        mCategoryHdrLabel = new JLabel(CATEGORYHDR);
        panel.add(mCategoryHdrLabel);
        SpringLayout.Constraints con = layout.getConstraints(mCategoryHdrLabel);
        con.setX(SpringLayoutHelper.HORZBORDERSPRING);
        con.setY(SpringLayoutHelper.VERTBORDERSPRING);

        // The label starts with a single space so that it keeps its height before any type is
        // selected.
        mConfigLabel = new JLabel(" ");

        // config label and table have very strict width constraints
        mRackCfgTable = new RackConfigTable();

        mRackTypeView = new RackTypeView();
        mRackTypeView.setBorder(BorderFactory.createLoweredBevelBorder());

        // RackCategoryList is given the type list it works with, so the type list must exist
        // first. The configuration table was already created above, before mRackTypeList was
        // assigned.
        mRackTypeList = new RackTypeList(mConnection);
        mRackTypeList.addListSelectionListener(this);

        mRackCategoryList = new RackCategoryList(mRackTypeList);

        // The category list is fixed at 125 pixels wide, sits at the left border below the
        // category header, and reaches down to one border above the control row.
        CustomScrollPane scroller = new CustomScrollPane(mRackCategoryList);
        panel.add(scroller);
        con = layout.getConstraints(scroller);
        con.setWidth(Spring.constant(125));
        con.setConstraint(SpringLayout.SOUTH, Spring.constant(
            150, 250, 20000));
        con.setX(SpringLayoutHelper.HORZBORDERSPRING);
        layout.putConstraint(SpringLayout.NORTH, scroller,
            SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH,
            mCategoryHdrLabel);
        layout.putConstraint(SpringLayout.SOUTH, scroller,
            SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.NORTH,
            panelControl);

        // The type header shares the category header's top and starts one horizontal gap to the
        // right of the category list.
        mTypeHdrLabel = new JLabel(TYPEHDR);
        panel.add(mTypeHdrLabel);
        layout.putConstraint(SpringLayout.NORTH, mTypeHdrLabel, 0,
            SpringLayout.NORTH, mCategoryHdrLabel);
        layout.putConstraint(SpringLayout.WEST, mTypeHdrLabel,
            SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, scroller);

        // category list scroller, the type list is aligned to it
        pc = scroller;
        // The type list, type view and configuration table each copy the top and bottom of the
        // component to their left and sit one horizontal gap further right, so all four columns
        // share the same height.
        scroller = new CustomScrollPane(mRackTypeList);
        panel.add(scroller);
        con = layout.getConstraints(scroller);
        con.setWidth(Spring.constant(125));
        con.setConstraint(SpringLayout.SOUTH, Spring.constant(150, 250, 20000));
        layout.putConstraint(SpringLayout.NORTH, scroller, 0, SpringLayout.NORTH, pc);
        layout.putConstraint(SpringLayout.WEST, scroller, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, pc);
        layout.putConstraint(SpringLayout.SOUTH, scroller, 0, SpringLayout.SOUTH, pc);


        // The configuration label lines up with the type header and starts to the right of the
        // type list, above the type view.
        panel.add(mConfigLabel);
        con = layout.getConstraints(mConfigLabel);
        layout.putConstraint(SpringLayout.WEST, mConfigLabel, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, scroller);
        layout.putConstraint(SpringLayout.NORTH, mConfigLabel, 0, SpringLayout.NORTH, mTypeHdrLabel);

        panel.add(mRackTypeView);
        con = layout.getConstraints(mRackTypeView);
        con.setWidth(Spring.constant(125));
        con.setConstraint(SpringLayout.SOUTH, Spring.constant(150, 250, 20000));
        layout.putConstraint(SpringLayout.NORTH, mRackTypeView, 0, SpringLayout.NORTH, scroller);
        layout.putConstraint(SpringLayout.WEST, mRackTypeView, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, scroller);
        layout.putConstraint(SpringLayout.SOUTH, mRackTypeView, 0, SpringLayout.SOUTH, scroller);

        // The configuration table has no fixed width here; its scroller's width comes from the
        // table's preferred viewport size, which is the sum of its columns' maximum widths.
        scroller = new CustomScrollPane(mRackCfgTable);
        panel.add(scroller);
        con = layout.getConstraints(scroller);
        con.setConstraint(SpringLayout.SOUTH, Spring.constant(150, 250, 20000));
        layout.putConstraint(SpringLayout.NORTH, scroller, 0, SpringLayout.NORTH, mRackTypeView);
        layout.putConstraint(SpringLayout.WEST, scroller, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, mRackTypeView);
        layout.putConstraint(SpringLayout.SOUTH, scroller, 0, SpringLayout.SOUTH, mRackTypeView);

        // The panel's right edge follows the configuration scroller plus a border, and the control
        // row's right edge then follows the panel, so the control row widens with the panel.
        layout.putConstraint(SpringLayout.EAST, panel, SpringLayoutHelper.HORZBORDERSPRING,
            SpringLayout.EAST, scroller);

        layout.putConstraint(SpringLayout.EAST, panelControl, SpringLayoutHelper.HORZBORDERSPRINGNEG,
            SpringLayout.EAST, panel);

        return (panel);
    }

    /**
     * Creates the panel containing the selected racks for easy review.
     */
    private JPanel createSelectionPanel()
    {
        // The selected racks scroller fills the wrapper panel inside a border on every side. Both
        // the scroller and the wrapper take 150 to 20000 pixels, with 250 preferred, in each
        // direction.
        SpringLayout tableLayout = new SpringLayout();
        JPanel panelWrap = new JPanel(tableLayout);

        mSelectionTable = new SelectedRacksTable();
        CustomScrollPane scroller = new CustomScrollPane(mSelectionTable);
        panelWrap.add(scroller);
        SpringLayout.Constraints con = tableLayout.getConstraints(scroller);
        con.setConstraint(SpringLayout.SOUTH,
            Spring.constant(150, 250, 20000));
        con.setConstraint(SpringLayout.EAST,
            Spring.constant(150, 250, 20000));
        con.setX(SpringLayoutHelper.HORZBORDERSPRING);
        con.setY(SpringLayoutHelper.VERTBORDERSPRING);
        tableLayout.putConstraint(SpringLayout.SOUTH, scroller,
            SpringLayoutHelper.VERTBORDERSPRINGNEG, SpringLayout.SOUTH, panelWrap);
        tableLayout.putConstraint(SpringLayout.EAST, scroller,
            SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, panelWrap);
        con = tableLayout.getConstraints(panelWrap);
        con.setConstraint(SpringLayout.SOUTH,
            Spring.constant(150, 250, 20000));
        con.setConstraint(SpringLayout.EAST,
            Spring.constant(150, 250, 20000));

        return (panelWrap);
    }

    /**
     * Sorts the selected rack list.
     */
    private void sortSelection()
    {
        // initial naive approach to sorting
        int idxMech = 0, idxInner;
        int szSelection = mSelection.size();
        // With zero or one rack, lastIdx is at most 0, so the outer loop does not run.
        int lastIdx = szSelection - 1;
        FireworkRack rkMech;

        // selection sort by position abbreviation, then by ID
        for (idxMech = 0; idxMech < lastIdx; ++idxMech)
        {
            // Each pass finds the smallest remaining rack, comparing the abbreviation text first
            // and the ID only when the abbreviations are equal, and swaps it into place. For
            // example, (B,3),(A,5),(A,2) becomes (A,2),(A,5),(B,3) after the first pass, and the
            // second pass finds nothing smaller.
            int idxMin = idxMech;
            rkMech = (FireworkRack)mSelection.get(idxMech);
            for (idxInner = idxMech + 1; idxInner < szSelection; ++idxInner)
            {
                FireworkRack rkInner= (FireworkRack)mSelection.get(idxInner);
                int cmpVal = rkInner.getPosition().getAbbrevation().
                    compareTo(rkMech.getPosition().getAbbrevation());
                if (cmpVal < 0)
                {
                    idxMin = idxInner;
                    rkMech = rkInner;
                }
                else if (cmpVal == 0)
                {
                    if (rkInner.getID() < rkMech.getID())
                    {
                        idxMin = idxInner;
                        rkMech = rkInner;
                    }
                }
            }
            // List.set returns the element it replaced, so the nested set swaps the two entries in
            // one statement.
            if (idxMin != idxMech)
                mSelection.set(idxMech, mSelection.set(idxMin, mSelection.get(idxMech)));
        }
    }

    /**
     * Validates the rack ID.
     */
    private boolean validateRackID(FireworkPosition fpt, int rackID)
    {
        // An ID counts as free only if no rack in the firework has it and no pending rack in
        // mSelection has it. The check covers every pending rack, including one whose own ID is
        // being tested.
        boolean ok = true;
        // check that the ID is not already taken
        if (mFirework.getRackFromID(rackID) != null)
            ok = false;
        // now check against the selection
        else if (mSelection != null)
        {
            for (int i = 0; i < mSelection.size(); ++i)
            {
                if (((FireworkRack)mSelection.get(i)).getID() == rackID)
                {
                    ok = false;
                    break;
                }
            }
        }
        return (ok);
    }

    /**
     * The action for the "OK" button.
     */
    protected class OKAction
        extends BaseAction
    {
        protected OKAction(String str)
        {
            super(str);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Any open cell edit is committed first, because the editors' stopCellEditing writes
            // the value into the rack before the caller reads the list.
            if (mSelectionTable.isEditing())
                mSelectionTable.getCellEditor().stopCellEditing();
            // Clearing the flag before hiding the dialog is what lets getRacks return the list.
            mWasCanceled = false;
            setVisible(false);
        }
    }

    /**
     * The action for the "Cancel" button.
     */
    protected class CancelAction
        extends BaseAction
    {
        protected CancelAction(String str)
        {
            super(str);
        }

        public void actionPerformed(ActionEvent e)
        {
            // With the flag set, getRacks returns null after the dialog hides.
            mWasCanceled = true;
            setVisible(false);
        }
    }

    /**
     * The action for the "Add" button.
     */
    protected class AddAction
        extends BaseAction
    {
        protected AddAction(String str)
        {
            super(str);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Nothing happens unless both a position and a rack type are selected.
            FireworkPosition fp = (FireworkPosition)mPosCombo.getSelectedItem();
            RackType selected = mRackTypeList.getSelectedType();

            if ((fp != null) && (selected != null))
            {
                // find an unused ID
                int currID = fp.getBaseRack();
                // The search starts at the position's base rack and steps up by one until
                // validateRackID accepts the ID. For example, with base 100, where the firework
                // already uses 100 and a pending rack uses 101, the new rack gets 102.
                while (!validateRackID(fp, currID))
                    ++currID;

                if (currID != -1)
                {
                    // The new rack is appended and the list resorted, which puts it in order. The
                    // table then re-reads the list and OK becomes available.
                    FireworkRack rk = FireworkRack.create(fp, selected);
                    rk.setID(currID);
                    mSelection.add(rk);
                    sortSelection();
                    mSelectionTable.refresh();
                    mBtnOK.setEnabled(true);
                }
                else
                    Toolkit.getDefaultToolkit().beep();
            }
        }
    }

    /**
     * The table model for the selected racks.
     */
    protected class SelectedRacksTableModel
        extends AbstractTableModel
    {
        public int getColumnCount()
        {
            return (SELRACKCOLUMNS.length);
        }

        public String getColumnName(int col)
        {
            return (SELRACKCOLUMNS[col]);
        }

        public int getRowCount()
        {
            return (mSelection.size());
        }

        public Object getValueAt(int row, int column)
        {
            // Column -1 is not a display column; it returns the rack itself so that the editors
            // can reach it through getModel().
            FireworkRack rack = (FireworkRack)mSelection.get(row);
            if (rack == null)
                return ("null");
            switch (column)
            {
                case -1:
                    return (rack);
                case 0:
                    return (rack.getPosition().getAbbrevation());
                case 1:
                    return (rack.getIDStr());
                case 2:
                    return (Integer.toString(rack.getType().getNumMortars()));
                case 3:
                    // A type with a single size shows that number; otherwise the range is shown,
                    // so a minimum of 75 and a maximum of 100 give "75 - 100".
                    if (rack.getType().getMinSize() == rack.getType().getMaxSize())
                        return (Integer.toString(rack.getType().getMinSize()));
                    else
                        return (new StringBuffer().append(Integer.toString(
                            rack.getType().getMinSize())).append(" - ").append(
                            Integer.toString(rack.getType().getMaxSize())).toString());
                case 4:
                    return (rack.getType().getName());
                case 5:
                    return (rack.getNotes());
                case 6:
                    // Column 6 holds no value; the trash icon comes from the renderer.
                    return ("");
                default:
                    return ("");
            }
        }
    }

    /**
     * The table displaying the selected racks.
     */
    protected class SelectedRacksTable
        extends PMAbstractTable
    {
        /**
         * Each editor is built once per table and reused for every row, and records the row it is
         * editing when editing starts.
         */
        private PosEditor mPosEditor;
        private IDEditor mIDEditor;
        private NoteEditor mNoteEditor;
        private PMAbstractTable.IconRenderer mTrashRenderer;

        protected SelectedRacksTable()
        {
            // The editors are created before setModel and take the alignment that the overridden
            // getCellAlignment gives their columns.
            mPosEditor = new PosEditor(getCellAlignment(0, 0));
            mIDEditor = new IDEditor(getCellAlignment(0, 1));
            mNoteEditor = new NoteEditor(getCellAlignment(0, 5));

            setModel(new SelectedRacksTableModel());
            TableColumnModel colModel = getColumnModel();
            FontMetrics fm = getFontMetrics(getFont());
            TableColumn tc;
            // Each fixed column's width is the larger of a sample value and the header text, both
            // padded with a Z on each side. Its maximum equals its minimum, so the column cannot
            // be resized.
            tc = colModel.getColumn(0);
            tc.setMinWidth(Math.max(fm.stringWidth("ZFRONTZ"),
                fm.stringWidth("Z" + SELRACKCOLUMNS[0] + "Z")));
            tc.setMaxWidth(tc.getMinWidth());
            tc = colModel.getColumn(1);
            tc.setMinWidth(Math.max(fm.stringWidth("Z99999Z"),
                fm.stringWidth("Z" + SELRACKCOLUMNS[1] + "Z")));
            tc.setMaxWidth(tc.getMinWidth());
            tc = colModel.getColumn(2);
            tc.setMinWidth(Math.max(fm.stringWidth("Z99999Z"),
                fm.stringWidth("Z" + SELRACKCOLUMNS[2] + "Z")));
            tc.setMaxWidth(tc.getMinWidth());
            tc = colModel.getColumn(3);
            tc.setMinWidth(Math.max(fm.stringWidth("Z999-999Z"),
                fm.stringWidth("Z" + SELRACKCOLUMNS[3] + "Z")));
            tc.setMaxWidth(tc.getMinWidth());
            // The name column may grow to twice its minimum. The note column has only a minimum,
            // so it takes up whatever width the other columns leave.
            tc = colModel.getColumn(4);
            tc.setMinWidth(Math.max(fm.stringWidth("ZA short nameZ"),
                fm.stringWidth("Z" + SELRACKCOLUMNS[4] + "Z")));
            tc.setMaxWidth(2 * tc.getMinWidth());
            tc = colModel.getColumn(5);
            tc.setMinWidth(fm.stringWidth("ZZ" + SELRACKCOLUMNS[5] + "ZZ"));
            // trash can
            tc = colModel.getColumn(6);
            // The trash column is fixed at 16 pixels to fit the icon.
            tc.setMinWidth(16);
            tc.setMaxWidth(tc.getMinWidth());
        }

        public int getCellAlignment(int rowIdx, int colIdx)
        {
            // position, id, mortar and size columns are centered
            if (colIdx < 4)
                return (JLabel.CENTER);
            return (super.getCellAlignment(rowIdx, colIdx));
        }

        public TableCellEditor getCellEditor(int row, int col)
        {
            // The position, ID and note columns have their own editors, matching isCellEditable;
            // other columns fall back to the base table.
            if (col == 0)
                return (mPosEditor);
            if (col == 1)
                return (mIDEditor);
            if (col == 5)
                return (mNoteEditor);
            return (super.getCellEditor(row, col));
        }

        public TableCellRenderer getCellRenderer(int row, int col)
        {
            // Columns 0 to 5 use the base renderer.
            if (col < 6)
                return (super.getCellRenderer(row, col));

            // here we deal only with the trashcan column
            if (mTrashRenderer == null)
            {
                // get icon
                URL imgURL = getClass().getClassLoader().getResource("se/quamedex/pyromgr/client/rsrc/trash.gif");
                // The icon is loaded from the classpath on first use. If the resource is missing,
                // the field stays null and the lookup repeats on the next call.
                if (imgURL != null)
                    mTrashRenderer = new PMAbstractTable.IconRenderer(new ImageIcon(imgURL));
            }
            return (mTrashRenderer);
        }

        public boolean isCellEditable(int row, int col)
        {
            // Only position, ID and note can be edited; the other columns come from the rack type
            // or show the trash icon.
            return (col == 0 || col == 1 || col == 5);
        }

        public void mouseClicked(MouseEvent e)
        {
            // A plain left-button click on the trash column removes that row's rack. Popup
            // triggers and other buttons are ignored, and a click below the last row gives -1 and
            // does nothing.
            if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1)
            {
                int row = rowAtPoint(e.getPoint());
                if (row != -1)
                {
                    int col = columnAtPoint(e.getPoint());
                    if (col == 6) // trash can column
                    {
                        mSelection.remove(row);
                        // OK is disabled again when the last pending rack is removed, in line with
                        // getRacks returning null for an empty list.
                        mBtnOK.setEnabled(!mSelection.isEmpty());
                        mSelectionTable.refresh();
                    }
                }
            }
        }

        /**
         * The table position cell editor for the selected racks table.
         */
        public class PosEditor
            extends AbstractCellEditor
            implements PopupMenuListener, TableCellEditor
        {
            /**
             * mCanceled records whether the open popup was dismissed without a choice; mCurrentRow
             * is the row whose rack is replaced when the popup closes.
             */
            private JComboBox mPosCombo;
            private int mCurrentRow;
            private boolean mCanceled;

            public PosEditor(int cellAlign)
            {
                mCurrentRow = -1;
                mPosCombo = new JComboBox();
                mPosCombo.addPopupMenuListener(this);
                mPosCombo.setRenderer(new CBRenderer(cellAlign));
            }

            public Object getCellEditorValue()
            {
                return (mPosCombo.getSelectedItem());
            }

            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int col)
            {
                // fill the combo with the positions and select the rack's one
                mCurrentRow = row;
                mCanceled = false;
                // The combo is refilled on every edit so that it reflects the firework's current
                // positions, and the rack's own position is selected by identity.
                mPosCombo.removeAllItems();

                // Column -1 of the model yields the rack for this row.
                FireworkRack rk = (FireworkRack)getModel().getValueAt(row, -1);
                int baseCnt = mFirework.getNumPositions();
                FireworkPosition[] fp = mFirework.getPositions(true);
                int posIdx = -1;
                for (int i = 0; i < baseCnt; ++i)
                {
                    mPosCombo.addItem(fp[i]);
                    if (fp[i] == rk.getPosition())
                        posIdx = i;
                }

                if (posIdx != -1)
                    mPosCombo.setSelectedIndex(posIdx);

                return (mPosCombo);
            }

            // popup menu listener methods

            public void popupMenuCanceled(PopupMenuEvent e)
            {
                // Set on cancel so that the close handling below leaves the rack unchanged.
                mCanceled = true;
            }

            public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
            {
                // Only a confirmed choice that differs from the rack's position changes anything.
                // The rack is then replaced by a new one of the same type at the new position,
                // carrying over its notes. It keeps the old ID if validateRackID accepts it, and
                // otherwise takes the first free ID from the new position's base rack; the list is
                // then resorted.
                if (!mCanceled)
                {
                    FireworkPosition fp = (FireworkPosition)mPosCombo.getSelectedItem();
                    FireworkRack rk = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
                    if (rk.getPosition() != fp)
                    {
                        // see if we can use the same ID
                        int rID = rk.getID();
                        if (!validateRackID(fp, rID))
                        {
                            rID = fp.getBaseRack();
                            while (!validateRackID(fp, rID))
                                ++rID;
                        }
                        if (rID != -1)
                        {
                            FireworkRack newRk = FireworkRack.create(fp, rk.getType());
                            newRk.setID(rID);
                            newRk.setNotes(rk.getNotes());
                            mSelection.set(mCurrentRow, newRk);
                            sortSelection();
                        }
                        else
                            Toolkit.getDefaultToolkit().beep();
                    }
                }
                // Editing ends whether or not the position changed.
                fireEditingStopped();
            }

            public void popupMenuWillBecomeVisible(PopupMenuEvent e)
            {
            }

            /**
             * A position combo box cell renderer.
             */
            protected class CBRenderer
                extends JLabel
                implements ListCellRenderer
            {
                protected CBRenderer(int cellAlign)
                {
                    setOpaque(true);
                    setText(" ");
                    setHorizontalAlignment(cellAlign);
                }

                public Component getListCellRendererComponent(JList list,
                    Object value, int index, boolean isSelected,
                    boolean cellHasFocus)
                {
                    FireworkPosition fp = (FireworkPosition)value;

                    // Selected rows use the list's selection colours and other list rows its
                    // normal colours. Index -1, the combo's own display area, keeps whatever
                    // colours were set before.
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
                    setText(fp.toString());
                    return (this);
                }
            }
        }

        public class IDEditor
            extends AbstractCellEditor
            implements ActionListener, TableCellEditor
        {
            /**
             * mNumTF holds the ID being typed; mCurrentRow is the row whose rack receives it.
             */
            private NumberTextField mNumTF;
            private int mCurrentRow;

            public IDEditor(int cellAlign)
            {
                mCurrentRow = -1;
                mNumTF = new NumberTextField(new Integer(0));
                mNumTF.addActionListener(this);
                mNumTF.setHorizontalAlignment(cellAlign);
            }

            public Object getCellEditorValue()
            {
                return (mNumTF.getText());
            }

            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int col)
            {
                mCurrentRow = row;

                FireworkRack rk = (FireworkRack)getModel().getValueAt(row, -1);
                // The field starts with the rack's current ID.
                mNumTF.setValue(rk.getID());
                return (mNumTF);
            }

            // action listener methods

            public void actionPerformed(ActionEvent e)
            {
                FireworkRack rk = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
                int rID = (int)mNumTF.getValue();

                boolean valueOK = false;
                // An ID is accepted when it is not -1, not below the position's base rack, not
                // used by a rack already in the firework, and not used by another pending rack.
                if ((rID != -1) &&
                    (rk.getPosition().getBaseRack() <= rID) &&
                    (mFirework.getRackFromID(rID) == null) &&
                    (rID == rk.getID() || validateRackID(rk.getPosition(), rID)))
                    valueOK = true;
                // A rejected ID beeps and leaves the rack's ID as it was.
                if (valueOK)
                    rk.setID(rID);
                else
                    Toolkit.getDefaultToolkit().beep();

                // Editing ends in both cases. The list is resorted because a new ID can move the
                // rack among others at the same position.
                fireEditingStopped();
                sortSelection();
                refresh();
            }

            public boolean stopCellEditing()
            {
                // Stopping the edit, as OKAction does, runs the same validation as pressing Enter.
                // It always reports success, so the edit closes even when the ID was rejected.
                actionPerformed(null);
                return (true);
            }
        }

        public class NoteEditor
            extends AbstractCellEditor
            implements ActionListener, TableCellEditor
        {
            /**
             * mTextField holds the note being typed; mCurrentRow is the row whose rack receives
             * it.
             */
            private JTextField mTextField;
            private int mCurrentRow;

            public NoteEditor(int cellAlign)
            {
                mCurrentRow = -1;
                mTextField = new JTextField();
                mTextField.addActionListener(this);
                mTextField.setHorizontalAlignment(cellAlign);
            }

            public Object getCellEditorValue()
            {
                return (mTextField.getText());
            }

            public Component getTableCellEditorComponent(JTable table,
                Object value, boolean isSelected, int row, int col)
            {
                mCurrentRow = row;

                FireworkRack rk = (FireworkRack)getModel().getValueAt(row, -1);
                // The field starts with the rack's current notes.
                mTextField.setText(rk.getNotes());
                return (mTextField);
            }

            // action listener methods

            public void actionPerformed(ActionEvent e)
            {
                FireworkRack rk = (FireworkRack)getModel().getValueAt(mCurrentRow, -1);
                // Notes are written straight into the pending rack, with no validation.
                rk.setNotes(mTextField.getText());

                fireEditingStopped();
                refresh();
            }

            public boolean stopCellEditing()
            {
                // Any stop, including the one from OKAction, saves the typed text and always
                // succeeds.
                actionPerformed(null);
                return (true);
            }
        }
    }

    /**
     * The table model for the currently selected rack configuration.
     * Displays the currently selected rack configuration.
     */
    protected class RackConfigTableModel
        extends AbstractTableModel
    {
        public int getColumnCount()
        {
            return (RCNFGCOLUMNS.length);
        }

        public String getColumnName(int col)
        {
            return (RCNFGCOLUMNS[col]);
        }

        public int getRowCount()
        {
            // mRackTypeList is still null while the configuration table is being built in
            // createChoicePanel, so the model reports no rows until the type list exists.
            RackType selected = mRackTypeList != null ? mRackTypeList.getSelectedType() : null;
            // There is one row per mortar of the selected type; with no type selected, the table
            // is empty.
            return (selected != null ? selected.getNumMortars() : 0);
        }

        public Object getValueAt(int row, int column)
        {
            RackType selected = mRackTypeList.getSelectedType();
            Object retval;
            if (selected == null)
            {
                retval = "null";
            }
            else
            {
                switch (column)
                {
                    case -1:
                        retval = selected;
                        break;

                    case 0:
                        // Mortar numbers are shown starting from 1, so row 0 displays "1".
                        retval = Integer.toString(row + 1);
                        break;

                    case 1:
                        retval = Integer.toString(selected.getSizeForMortar(row));
                        break;

                    case 2:
                        // The angle column passes the whole rack type, which lets AngleRenderer
                        // look up this row's heading and angle itself.
                        retval = selected;
                        break;

                    default:
                        retval = "";
                        break;
                }
            }
            return (retval);
        }
    }

    /**
     * The table for displaying the currently selected rack type
     * configuration information.
     */
    protected class RackConfigTable
        extends PMAbstractTable
    {
        private AngleRenderer mAngleRenderer;

        protected RackConfigTable()
        {
            // The angle renderer is created before setModel, with the centred alignment this table
            // uses for every cell.
            mAngleRenderer = new AngleRenderer(getCellAlignment(0, 2));

            setModel(new RackConfigTableModel());
            TableColumnModel colModel = getColumnModel();
            FontMetrics fm = getFontMetrics(getFont());
            TableColumn tc;
            tc = colModel.getColumn(0);
            tc.setMinWidth(Math.max(fm.stringWidth("ZZ99ZZ"), fm.stringWidth("Z" + RCNFGCOLUMNS[0] + "Z")));
            tc.setMaxWidth(tc.getMinWidth());
            tc = colModel.getColumn(1);
            tc.setMinWidth(Math.max(fm.stringWidth("ZZ9999ZZ"), fm.stringWidth("Z" + RCNFGCOLUMNS[1] + "Z")));
            tc.setMaxWidth(tc.getMinWidth());
            tc = colModel.getColumn(2);
            // The angle column's maximum is at least 60 pixels, or the padded header width if that
            // is wider.
            tc.setMinWidth(fm.stringWidth("Z" + RCNFGCOLUMNS[2] + "Z"));
            tc.setMaxWidth(Math.max(tc.getMinWidth(), 60));

            // The preferred viewport width is the sum of the three maximum widths, so the scroller
            // asks for exactly the width of the columns at their maximum; the height of 2000 is
            // left for the layout to cut down.
            int prefWidth = 0;
            for (int idx = 0; idx <= 2; ++idx)
                prefWidth += colModel.getColumn(idx).getMaxWidth();
            setPreferredScrollableViewportSize(new Dimension(prefWidth, 2000));
        }

        public int getCellAlignment(int rowIdx, int colIdx)
        {
            return (JLabel.CENTER);
        }

        public TableCellRenderer getCellRenderer(int row, int col)
        {
            if (col != 2)
                return (super.getCellRenderer(row, col));
            return (mAngleRenderer);
        }

        protected class AngleRenderer
            extends CellRenderer
        {
            /**
             * mRackType and mRackIdx are set for each cell in getTableCellRendererComponent and
             * read back in paintComponent, because one renderer paints every angle cell in turn.
             * mFont caches the bold label font.
             */
            private RackType mRackType;
            private int mRackIdx;
            private Font mFont;

            protected AngleRenderer(int cellAlign)
            {
                super(cellAlign);
            }

            public Component getTableCellRendererComponent(JTable table, Object value,
                boolean isSelected, boolean hasFocus, int row, int col)
            {
                mRackType = (RackType)value;
                mRackIdx = row;
                // no label text, the angle is drawn in paintComponent
                return (super.getTableCellRendererComponent(table, "", isSelected, hasFocus, row, col));
            }

            public void paintComponent(Graphics g)
            {
                // paint background (clear)
                Rectangle bounds = getBounds();
                // getBounds is relative to the parent, so the rectangle is moved to the origin and
                // then shrunk by the insets. This gives the paint area in the component's own
                // coordinates.
                bounds.setLocation(0, 0);

                Insets insets = getInsets();
                bounds.setBounds(bounds.x + insets.left, bounds.y + insets.top,
                    bounds.width - insets.left - insets.right, bounds.height - insets.top - insets.bottom);

                g.setColor(getBackground());
                g.fillRect((int)bounds.getMinX(), (int)bounds.getMinY(), (int)bounds.getWidth(), (int)bounds.getHeight());

                // The heading in degrees is converted to radians, so a heading of 90 gives pi/2. A
                // negative heading leaves only the cleared background.
                double angle = (double)mRackType.getMortarHeading(mRackIdx) / 180 * Math.PI;
                if (angle >= 0)
                {
                    bounds.grow(-1, -1);

                    g.setColor(Color.BLUE);
                    // The blue badge is a pill shape: a circle the height of the cell at each end,
                    // joined by a rectangle. offset is the circle's radius, so the arrow below is
                    // centred in the left circle.
                    int offset = bounds.height / 2;
                    g.fillOval(bounds.x, bounds.y, bounds.height, bounds.height);
                    g.fillOval(bounds.x + bounds.width - bounds.height, bounds.y, bounds.height, bounds.height);
                    g.fillRect(bounds.x + offset, bounds.y, bounds.width - bounds.height, bounds.height);

                    // The arrow outline points up, with its tip at (0, -4) and a shaft three units
                    // wide running down to y = 4.
                    int[] xPoly = new int[]
                        {0, -4, -1, -1, 1, 1, 4, 0};
                    int[] yPoly = new int[]
                        {-4, 0, 0, 4, 4, 0, 0, -4};

                    // rotate the polygon's points
                    double cosVal = Math.cos(angle);
                    double sinVal = Math.sin(angle);
                    for (int idx = 0; idx < xPoly.length; ++idx)
                    {
                        // Each point is rotated by the heading, with each product truncated to an
                        // int separately. At 90 degrees, cos is nearly 0 and sin is 1, so the tip
                        // (0, -4) moves to (-4, 0) and the arrow points left. The point is then
                        // shifted to the left circle's centre.
                        int x = (int)(xPoly[idx] * cosVal) + (int)(yPoly[idx] * sinVal);
                        int y = (int)(xPoly[idx] * -1 * sinVal) + (int)(yPoly[idx] * cosVal);
                        xPoly[idx] = x + bounds.x + offset;
                        yPoly[idx] = y + bounds.y + offset;
                    }

                    // draw polygon
                    g.setColor(Color.white);
                    g.fillPolygon(new Polygon(xPoly, yPoly, xPoly.length));

                    // draw text
                    Font oldFont = g.getFont();
                    if (mFont == null)
                    {
                        // The bold 9-point font is derived once, from the first graphics font
                        // seen, and reused afterwards.
                        mFont = oldFont.deriveFont(Font.BOLD, 9);
                    }
                    g.setFont(mFont);
                    // The text is the mortar angle with a degree sign; this value is separate from
                    // the heading used to rotate the arrow.
                    int tempVal = mRackType.getMortarAngle(mRackIdx);
                    String str = new StringBuffer().append(Integer.toString(tempVal)).append(
                        "\u00b0").toString();
                    Rectangle2D fontBounds = g.getFontMetrics(g.getFont()).getStringBounds(str, g);
                    // The text is centred horizontally in the part of the badge to the right of
                    // the left circle, and its baseline sits at the top plus the text height. For
                    // example, with a height of 14 and a text height of 11, the baseline is 11
                    // below the top.
                    g.drawString(str, (int)(bounds.x + bounds.height +
                        ((bounds.width - bounds.height - fontBounds.getWidth()) / 2)),
                        (int)(bounds.y + bounds.height - (bounds.height - fontBounds.getHeight())));
                    g.setFont(oldFont);
                }
            }
        }
    }
    /**
     * Pairs a category name with its index; toString returns the name, so lists and combo boxes
     * display it.
     */
    class CategoryItem
    {
        public CategoryItem(String catName, int catIndex)
        {
            str = catName;
            category = catIndex;
        }

        public String toString()
        {
            return (str);
        }

        public String str = "";
        public int category = 0;
    }
}
