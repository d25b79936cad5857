/*
 * Builds the chain-picking panel of a dialog: a horizontal split with a table of chains on the
 * left and a tree of the selected chain on the right, above a row of buttons whose actions come
 * from the owning dialog. Selection changes in the table drive the tree and enable or disable the
 * OK, Edit and Delete buttons. Callers fill the table through addChain or refresh, read the choice
 * with getSelection, and select a chain from code with setSelection. The constructor builds every
 * component, so the table, tree and buttons exist before any public method runs.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.BorderLayout;
import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JSplitPane;
import javax.swing.ListSelectionModel;
import javax.swing.SpringLayout;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

/**
 * <p>Title: StockChainSelectorPane</p>
 * <p>Description: A JPanel with a table of chains to select from in StockChainDialog</p>
 *
 */
public class StockChainSelectorPane extends JPanel
{
  private StockChainSelTable mTable;
  private StockChainTree mTree;
  private JSplitPane mSplitPane;
  private JButton mBtnOK;
  private JButton mBtnCancel;
  private JButton mBtnDelete;
  private JButton mBtnEdit;
  private JButton mBtnNew;
  private StockChainDialog mParent;
  /**
   * Constructor
   */
  public StockChainSelectorPane(StockChainDialog parent)
  {
    // Set before init because createButtonPanel reads the dialog's actions to build all five
    // buttons.
    mParent = parent;
    init();
  }

  public void addChain(StockChain chain)
  {
    mTable.addChain(chain);
  }

  public StockChain getSelection()
  {
    // Stays null when no row is selected; with several rows selected, getSelectedRow gives the
    // lowest index.
    StockChain chain = null;
    if (mTable.getSelectedRowCount() > 0)
      chain = mTable.getChainAt(mTable.getSelectedRow());
    return chain;
  }

  public void setSelection(StockChain chain)
  {
    // Rows are matched by identity of their master ignition, not by equals, so the passed chain
    // may be a different StockChain object; chain must not be null, and if no row matches nothing
    // changes.
    FireworkChainedIgnition master = chain.getMaster();
    int rowCount = mTable.getModel().getRowCount();
    for (int f=0; f<rowCount; f++)
    {
      if (mTable.getChainAt(f).getMaster() == master)
      {
        // this is the one
        mTable.getChainAt(f).update();
        mTable.refresh();
        mTable.ensureVisible(f);
        // With f=10 and a visible count of 20 this second call targets row 20, moving the view
        // past the match so it is not left at the lower edge.
        mTable.ensureVisible(f + mTable.getVisibleItemCount() / 2);
        // Selecting the row fires the selection listener, which refreshes the tree and the button
        // states.
        mTable.setRowSelectionInterval(f,f);
        break;
      }
    }
  }

  private void init()
  {
    this.setLayout(new BorderLayout());
    JPanel mainPanel = new JPanel(new BorderLayout());
    mainPanel.add(createSplitPanel(), BorderLayout.CENTER);
    mainPanel.add(createButtonPanel(), BorderLayout.SOUTH);
    add(mainPanel, BorderLayout.CENTER);
  }

  public void refresh()
  {
    // Rows are rebuilt from the firework held statically by StockChainDialog.
    mTable.updateFromFirework(StockChainDialog.getFirework());
  }

  private JPanel createButtonPanel()
  {
    // OK and Cancel go to the east and Delete, Edit and New to the west, each group in its own
    // SpringLayout panel.
    JPanel buttonPanel = new JPanel(new BorderLayout());
    SpringLayout layout = new SpringLayout();
    JPanel panelRight = new JPanel(layout);

    mBtnOK = new JButton(mParent.getOKAction());
    mBtnCancel = new JButton(mParent.getCancelAction());

    panelRight.add(mBtnOK);
    panelRight.add(mBtnCancel);

    SpringLayout.Constraints constraints = layout.getConstraints(mBtnOK);
    constraints.setY(SpringLayoutHelper.VERTBORDERSPRING);

    Component[] compList = {mBtnOK, mBtnCancel};
    SpringLayoutHelper.makeSameWidth(layout, compList, 2);
    SpringLayoutHelper.layoutHorizontally(layout, compList, 2, true);
    // Tying the panel's east and south edges to the last button plus a border spring gives the
    // SpringLayout panel a preferred size that wraps its buttons; without it the panel would not
    // size to its contents.
    layout.putConstraint(SpringLayout.EAST, panelRight,
                        SpringLayoutHelper.HORZBORDERSPRING,
                        layout.EAST, mBtnCancel);
    layout.putConstraint(SpringLayout.SOUTH, panelRight,
                        SpringLayoutHelper.VERTBORDERSPRING, layout
                        .SOUTH, mBtnCancel);

    SpringLayout layoutLeft = new SpringLayout();
    JPanel panelLeft = new JPanel(layoutLeft);

    mBtnDelete = new JButton(mParent.getDeleteAction());
    mBtnEdit = new JButton(mParent.getEditAction());
    mBtnNew = new JButton(mParent.getNewAction());
    panelLeft.add(mBtnDelete);
    panelLeft.add(mBtnEdit);
    panelLeft.add(mBtnNew);

    SpringLayout.Constraints sConst = layoutLeft.getConstraints(mBtnDelete);
    // The left group also pins its first button's X to the border; the right group sets only Y.
    sConst.setX(SpringLayoutHelper.HORZBORDERSPRING);
    sConst.setY(SpringLayoutHelper.VERTBORDERSPRING);
    Component[] list = new Component[3];
    list[0] = mBtnDelete;
    list[1] = mBtnEdit;
    list[2] = mBtnNew;

    SpringLayoutHelper.makeSameWidth(layoutLeft, list, 3);
    SpringLayoutHelper.layoutHorizontally(layoutLeft, list, 3, true);
    layoutLeft.putConstraint(SpringLayout.EAST, panelLeft,
                             SpringLayoutHelper.HORZBORDERSPRING,
                              layoutLeft.EAST, mBtnNew);
    layoutLeft.putConstraint(SpringLayout.SOUTH, panelLeft,
                             SpringLayoutHelper.VERTBORDERSPRING, layoutLeft
                             .SOUTH, mBtnNew);

    buttonPanel.add(panelRight, BorderLayout.EAST);
    buttonPanel.add(panelLeft, BorderLayout.WEST);

  return buttonPanel;
  }

  private JPanel createSplitPanel()
  {
    JPanel splitPanel = new JPanel(new BorderLayout());
    // create the table and scroll pane
    mTable = new StockChainSelTable();
    CustomScrollPane scrollTable = new CustomScrollPane(mTable);
    // The table keeps a reference to its own scroll pane.
    mTable.setScrollPane(scrollTable);
    scrollTable.setBorder(BorderFactory.createLoweredBevelBorder());

    // create the tree and scroll pane
    mTree = new StockChainTree();
    CustomScrollPane scrollTree = new CustomScrollPane(mTree);
    scrollTree.setBorder(BorderFactory.createLoweredBevelBorder());

    ListSelectionModel selModel = mTable.getSelectionModel();
    selModel.addListSelectionListener(new ListSelectionListener()
    {
      public void valueChanged(ListSelectionEvent event)
      {
        // Events fired while the selection is still changing are skipped, so the tree is rebuilt
        // once per final selection.
        if (event.getValueIsAdjusting()) return;

        ListSelectionModel lsm = (ListSelectionModel)event.getSource();
        if (!lsm.isSelectionEmpty())
        {
          // With several rows selected, the lowest index drives the tree and buttons.
          int index = lsm.getMinSelectionIndex();
          mTree.showChain(mTable.getChainAt(index));
          mBtnOK.setEnabled(true);
          // Edit is allowed only for chains with a positive key, and Delete only when the master
          // ignition has no firework attached.
          mBtnEdit.setEnabled(mTable.getChainAt(index).getKey() > 0);
          mBtnDelete.setEnabled(mTable.getChainAt(index).getMaster().getFirework() == null);
        }
        else // nothing is selected
        {
          // Cancel and New are never touched here, so they stay enabled with an empty selection.
          mBtnOK.setEnabled(false);
          mBtnEdit.setEnabled(false);
          mBtnDelete.setEnabled(false);
        }
      }
    });
    mSplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT,
                                scrollTable, scrollTree);
    // The divider starts 400 pixels from the left, which sets the table's initial width.
    mSplitPane.setDividerLocation(400);
    splitPanel.add(mSplitPane, BorderLayout.CENTER);
    splitPanel.setBorder(BorderFactory.createEmptyBorder(6,6,0,6));
    return splitPanel;
  }
}
