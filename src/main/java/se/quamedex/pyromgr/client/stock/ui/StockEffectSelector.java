/*
 * Runs a dialog for picking one stock effect by size, article number and name. show fills the size
 * combo from the stock and, for the chosen size, requests two ID lists from the stock, one for the
 * article number combo and one for the name combo. Each reply is passed through setIDList to
 * fillIDList on the event thread, and after both have arrived the two combos are linked to one
 * effect and OK is enabled. Popup listeners keep both combos on the same effect and refill them
 * when the size changes. When modal, show returns after OK or Cancel, and getSelection then gives
 * the chosen effect, or null after Cancel.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.HeadlessException;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.nio.IntBuffer;
import java.util.ResourceBundle;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.border.BevelBorder;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockIDListRequestor;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

public class StockEffectSelector extends JDialog
    implements PopupMenuListener, StockIDListRequestor
{
    private StockInterface mStock;
    private JLabel mSizeLabel;
    private JComboBox mSizeCombo;
    private JLabel mArtNoLabel;
    private JComboBox mArtNoCombo;
    private JLabel mNameLabel;
    private JComboBox mNameCombo;
    private JLabel mDescLabel;
    private JLabel mDescValue;
    private JButton mBtnOK;
    private JButton mBtnCancel;
    /**
     * Each holds the task ID of a pending list request, with -1 meaning none. fillIDList matches a
     * reply's id against these and sets each back to -1 once its combo is filled.
     */
    private int mArtNoTask = -1;
    private int mNameTask = -1;
    /**
     * Set by popupMenuCanceled and cleared when a popup opens; popupMenuWillBecomeInvisible does
     * nothing while it is set.
     */
    private boolean mPopupCanceled;
    /**
     * The effect being chosen. show sets it, linking the combos updates it, a change to another
     * size or Cancel clears it, and getSelection returns it.
     */
    private StockEffect mSelection;

    /**
     * Uses the localized title from the StockStrings bundle and makes the dialog modal.
     */
    public StockEffectSelector(Dialog owner) throws HeadlessException
    {
        this(owner,
             ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale()).getString("selectEffectTitle"),
             true);
    }
    public StockEffectSelector(Frame owner) throws HeadlessException
    {
        this(owner, 
             ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale()).getString("selectEffectTitle"),
             true);
    }

    /**
     * Centres the packed dialog horizontally over the owner and puts it a third of the way down
     * the owner's spare height. For example, an 800x600 owner at (100,50) with a 300x150 dialog
     * gives x = 100 + 250 = 350 and y = 50 + 150 = 200.
     */
    public StockEffectSelector(Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
        init();
        pack();
        setResizable(false);

        Dimension dim = getSize();
        int width = (int)dim.getWidth();
        int height = (int)dim.getHeight();

        // dim is reused to receive the owner's size; the dialog's own size is already held in
        // width and height.
        owner.getSize(dim);

        int xLoc = (int)((dim.getWidth() - width) / 2);
        int yLoc = (int)((dim.getHeight() - height) / 3);

        Point p = owner.getLocation();
        xLoc += (int)p.getX();
        yLoc += (int)p.getY();

        Toolkit tk = Toolkit.getDefaultToolkit();
        dim = tk.getScreenSize();
        // Only a position at or beyond the screen's width or height is pulled back, so that the
        // dialog's right or bottom edge meets the screen edge.
        if (xLoc >= dim.getWidth()) {
            xLoc = (int)(dim.getWidth() - width);
        }
        if (yLoc >= dim.getHeight()) {
            yLoc = (int)(dim.getHeight() - height);
        }

        setBounds(xLoc, yLoc, width, height);
    }

    /**
     * Places the dialog the same way as the Dialog-owner constructor, but for a Frame owner.
     */
    public StockEffectSelector(Frame owner, String title, boolean modal)
    throws HeadlessException
    {
        super(owner, title, modal);
        init();
        pack();
        setResizable(false);

        Dimension dim = getSize();
        int width = (int)dim.getWidth();
        int height = (int)dim.getHeight();

        owner.getSize(dim);

        int xLoc = (int)((dim.getWidth() - width) / 2);
        int yLoc = (int)((dim.getHeight() - height) / 3);

        Point p = owner.getLocation();
        xLoc += (int)p.getX();
        yLoc += (int)p.getY();

        Toolkit tk = Toolkit.getDefaultToolkit();
        dim = tk.getScreenSize();
        if (xLoc >= dim.getWidth()) {
            xLoc = (int)(dim.getWidth() - width);
        }
        if (yLoc >= dim.getHeight()) {
            yLoc = (int)(dim.getHeight() - height);
        }

        setBounds(xLoc, yLoc, width, height);
    }

    public StockEffect getSelection()
    {
        return(mSelection);
    }

    /**
     * Creates the components and places them with SpringLayout. The layout has a row of labels,
     * the matching combos under them, the notes row below, and OK and Cancel under the notes
     * value. The content pane's south and east edges are tied to Cancel, so pack sizes the dialog
     * around the buttons.
     */
    private void init()
    {
        SpringLayout sLayout = new SpringLayout();
        getContentPane().setLayout(sLayout);

        JPanel rootPanel = (JPanel)getContentPane();

        ResourceBundle res = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());

        mArtNoLabel = new JLabel(res.getString("stockEditArtNo") + " :");
        mArtNoCombo = new JComboBox();
        // The prototype value sets the combo's width from sample text rather than from its items,
        // so refilling the lists does not change the layout.
        mArtNoCombo.setPrototypeDisplayValue(" ZF999999 ");
        mArtNoCombo.addPopupMenuListener(this);
        rootPanel.add(mArtNoLabel);
        rootPanel.add(mArtNoCombo);

        mSizeLabel = new JLabel(res.getString("stockEditSize") + " :");
        mSizeCombo = new JComboBox();
        mSizeCombo.setPrototypeDisplayValue(" 999999 ");
        mSizeCombo.addPopupMenuListener(this);
        rootPanel.add(mSizeLabel);
        rootPanel.add(mSizeCombo);

        mNameLabel = new JLabel(StringConstants.NAME + " :");
        mNameCombo = new JComboBox();
        mNameCombo.setPrototypeDisplayValue(" abcdefghijklmnopqrstuvxyz0123456789 ");
        mNameCombo.addPopupMenuListener(this);
        rootPanel.add(mNameLabel);
        rootPanel.add(mNameCombo);

        mDescLabel = new JLabel(StringConstants.NOTES + " :");
        // A single space gives the label a line of height while no notes are shown; the same space
        // is used whenever an effect's notes are empty.
        mDescValue = new JLabel(" ");
        mDescValue.setBorder(new BevelBorder(BevelBorder.LOWERED));
        rootPanel.add(mDescLabel);
        rootPanel.add(mDescValue);

        mBtnOK = new JButton(new OKAction(StringConstants.OK));
        rootPanel.add(mBtnOK);
        mBtnCancel = new JButton(new CancelAction(StringConstants.CANCEL));
        rootPanel.add(mBtnCancel);

        // Align the buttons
        Component comp[] = {mBtnOK, mBtnCancel};
        SpringLayoutHelper.makeSameWidth(sLayout, comp, 2);

        // Align the labels
        comp = new Component[5];
        comp[0] = mArtNoLabel;
        comp[1] = mArtNoCombo;
        comp[2] = mSizeLabel;
        comp[3] = mSizeCombo;
        comp[4] = mDescLabel;
        SpringLayoutHelper.makeSameWidth(sLayout, comp, 5);

        // Layout the top rows
        comp = new Component[3];
        comp[0] = mSizeLabel;
        comp[1] = mArtNoLabel;
        comp[2] = mNameLabel;
        // Only the size label gets an absolute position at the border corner. The bottom of the
        // rectangle returned for the label row, plus the vertical spacing, gives the y of the
        // combo row, and the notes row is placed the same way below that.
        SpringLayout.Constraints cons = sLayout.getConstraints(mSizeLabel);
        cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        cons.setY(SpringLayoutHelper.VERTBORDERSPRING);
        Rectangle rect =
            SpringLayoutHelper.layoutHorizontally(sLayout, comp, 3, true);
        cons = sLayout.getConstraints(mSizeCombo);
        cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        cons.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                             Spring.constant((int) rect.getMaxY())));

        comp[0] = mSizeCombo;
        comp[1] = mArtNoCombo;
        comp[2] = mNameCombo;
        rect = SpringLayoutHelper.layoutHorizontally(sLayout, comp, 3, true);
        cons = sLayout.getConstraints(mDescLabel);
        cons.setX(SpringLayoutHelper.HORZBORDERSPRING);
        cons.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING,
                             Spring.constant((int) rect.getMaxY())));
        
        comp[0] = mDescLabel;
        comp[1] = mDescValue;
        SpringLayoutHelper.layoutHorizontally(sLayout, comp, 2, true);

        cons = sLayout.getConstraints(mDescValue);
        // The notes value stretches from its own x to the name combo's east edge, so the notes row
        // matches the width of the combo row.
        cons.setWidth(Spring.sum(sLayout.getConstraints(mNameCombo).getConstraint(SpringLayout.EAST), Spring.minus(cons.getX())));

        // Cancel's right edge lines up with the notes value, and OK sits to Cancel's left at the
        // same top.
        sLayout.putConstraint(SpringLayout.EAST, mBtnCancel, SpringLayoutHelper.SPRINGZERO, SpringLayout.EAST, mDescValue);
        sLayout.putConstraint(SpringLayout.NORTH, mBtnCancel, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mDescValue);
        sLayout.putConstraint(SpringLayout.EAST, mBtnOK, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnCancel);
        sLayout.putConstraint(SpringLayout.NORTH, mBtnOK, SpringLayoutHelper.SPRINGZERO, SpringLayout.NORTH, mBtnCancel);
        sLayout.putConstraint(SpringLayout.SOUTH, rootPanel, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, mBtnCancel);
        sLayout.putConstraint(SpringLayout.EAST, rootPanel, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST, mBtnCancel);
    }

    // Interface: PopupMenuListener

    public void popupMenuCanceled(PopupMenuEvent e)
    {
        mPopupCanceled = true;
    }

    /**
     * Handles a popup that closed without being canceled. A new size clears any selection of
     * another size, disables the two other combos and requests their lists. A new article number
     * or name moves the other combo to the same effect.
     */
    public void popupMenuWillBecomeInvisible(PopupMenuEvent e)
    {
        if (!mPopupCanceled) {
            if (e.getSource() == mSizeCombo)  {
                String size = (String)mSizeCombo.getSelectedItem();
                if (mSelection != null) {
                    // The selection is kept when the same size is picked again, so fillIDList can
                    // select it again.
                    if (mSelection.getSizeStr().compareTo(size) != 0) {
                        mSelection = null;
                    }
                }
                mArtNoCombo.setEnabled(false);
                mNameCombo.setEnabled(false);
                // Size items are added in show as decimal strings, so parsing gives back the size.
                requestIDLists(Integer.parseInt(size));
            } else if (e.getSource() == mArtNoCombo) {
                ArtNoWrapper artNoWrap = (ArtNoWrapper)mArtNoCombo.getSelectedItem();
                NameWrapper nameWrap = (NameWrapper)mNameCombo.getSelectedItem();
                // Effects are compared by reference (==), not with equals.
                if (artNoWrap.getEffect() != nameWrap.getEffect())
                    selectNameOfArtNo();
            } else if (e.getSource() == mNameCombo) {
                ArtNoWrapper artNoWrap = (ArtNoWrapper)mArtNoCombo.getSelectedItem();
                NameWrapper nameWrap = (NameWrapper)mNameCombo.getSelectedItem();
                // Searches the article number combo for the name's effect, the reverse of
                // selectNameOfArtNo, and updates mSelection and the notes. If no item matches,
                // nothing changes.
                if (artNoWrap.getEffect() != nameWrap.getEffect()) {
                    for (int i = 0; i < mArtNoCombo.getItemCount(); i++) {
                        artNoWrap = (ArtNoWrapper)mArtNoCombo.getItemAt(i);
                        if (artNoWrap.getEffect() == nameWrap.getEffect()) {
                            mSelection = artNoWrap.getEffect();
                            mArtNoCombo.setSelectedIndex(i);
                            String notes = mSelection.getNotes();
                            mDescValue.setText(notes.length() > 0 ? notes : " ");
                            break;
                        }
                    }
                }
            }
        }
    }

    public void popupMenuWillBecomeVisible(PopupMenuEvent e)
    {
        mPopupCanceled = false;
    }

    /**
     * Called on the event thread, where setIDList fills the lists too, so a reply cannot be
     * handled before its task ID is stored.
     */
    private void requestIDLists(int size)
    {
        // 242 and 244 select the article number and name attribute lists
        mArtNoTask = mStock.requestIDList(size, 242,
                                          this);
        // Each call replaces both task IDs, so fillIDList drops a late reply to an earlier size
        // unless its id equals a current task ID.
        mNameTask = mStock.requestIDList(size, 244,
                                         this);
    }

    // Interface: StockIDListRequestor

    public void setIDList(final int id, IntBuffer list)
    {
        // The reply comes on the connection's (or offline stock's) thread. Filling the combos there
        // under this dialog's lock deadlocked with the event thread, which takes the tree lock and
        // then this lock; so they are filled on the event thread, from a copy of the reused buffer.
        final int[] ids = new int[list.limit()];
        // The absolute bulk get copies entries 0 to limit - 1 without moving the buffer's
        // position.
        list.get(0, ids);
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                fillIDList(id, IntBuffer.wrap(ids));
            }
        });
    }

    /**
     * Fills the combo whose task the reply's id matches and skips any ID for which the stock
     * returns no effect. After both tasks are done it links the name combo to the selected article
     * number and enables OK. A reply whose id matches neither task is ignored.
     */
    private void fillIDList(int id, IntBuffer list)
    {
        int numEffects = list.limit();

        StockEffect effect = null;
        if (id == mArtNoTask) {
            ArtNoWrapper artNoWrap = null;
            mArtNoCombo.removeAllItems();
            int currentSel = -1;
            for (int i = 0; i < numEffects; i++) {
                if ((effect = mStock.getEffect(list.get(i))) != null) {
                    // equals finds the effect passed to show, or still selected, among the
                    // refilled items so it can be selected again.
                    if (effect.equals(mSelection))
                        currentSel = i;
                    artNoWrap = new ArtNoWrapper(effect);
                    mArtNoCombo.addItem(artNoWrap);
                }
            }
            if (currentSel != -1)
                mArtNoCombo.setSelectedIndex(currentSel);
            mArtNoCombo.setEnabled(true);

            // Marks this task done. Whichever reply comes second does the linking below, because
            // selectNameOfArtNo needs both combos filled.
            mArtNoTask = -1;
            if (mNameTask == -1) {
                selectNameOfArtNo();
                mBtnOK.setEnabled(true);
            }
        } else if (id == mNameTask) {
            NameWrapper nameWrap = null;
            mNameCombo.removeAllItems();
            for (int i = 0; i < numEffects; i++) {
                if ((effect = mStock.getEffect(list.get(i))) != null) {
                    nameWrap = new NameWrapper(effect);
                    mNameCombo.addItem(nameWrap);
                }
            }
            mNameCombo.setEnabled(true);

            mNameTask = -1;
            if (mArtNoTask == -1) {
                selectNameOfArtNo();
                mBtnOK.setEnabled(true);
            }
        }
    }

    /** Moves the name combo to the effect shown in the article number combo. */
    private void selectNameOfArtNo()
    {
        ArtNoWrapper artNoWrap = (ArtNoWrapper)mArtNoCombo.getSelectedItem();
        // If no name item wraps the selected article number's effect, the name combo, mSelection
        // and notes stay as they were.
        for (int i = 0; i < mNameCombo.getItemCount(); i++) {
            NameWrapper nameWrap = (NameWrapper)mNameCombo.getItemAt(i);
            if (nameWrap.getEffect() == artNoWrap.getEffect()) {
                mSelection = nameWrap.getEffect();
                mNameCombo.setSelectedIndex(i);
                String notes = mSelection.getNotes();
                mDescValue.setText(notes.length() > 0 ? notes : " ");
                break;
            }
        }
    }

    /**
     * Resets the dialog for the given stock and selection, and disables article number, name and
     * OK until fillIDList enables them. It then fills the sizes, picks the selection's size or
     * else the first one, and starts the list requests before showing. With no sizes, the size
     * combo is disabled and nothing is requested.
     */
    public void show(StockInterface stock, StockEffect selection)
    {
        mStock = stock;
        mSelection = selection;

        mSizeCombo.removeAllItems();

        int[] sizes = mStock.getEffectSizes();
        int nSizes = (sizes != null) ? sizes.length : 0;
        int currentSize = -1;
        mArtNoCombo.setEnabled(false);
        mNameCombo.setEnabled(false);
        mBtnOK.setEnabled(false);
        if (nSizes > 0) {
            for (int i = 0; i < nSizes; i++) {
                mSizeCombo.addItem(Integer.toString(sizes[i]));
                if (mSelection != null) {
                    if (mSelection.getSize() == sizes[i]) {
                        currentSize = i;
                    }
                }
            }
            if (currentSize != -1) {
                mSizeCombo.setSelectedIndex(currentSize);
                // With sizes {25, 30} and a selection of size 30, index 1 is selected and lists
                // are requested for size 30.
                requestIDLists(sizes[currentSize]);
            } else {
                requestIDLists(sizes[0]);
            }
        } else {
            mSizeCombo.setEnabled(false);
        }

        // For a modal dialog this returns only after OK or Cancel hides it, so the combos are
        // emptied once the choice is made, while mSelection stays for getSelection.
        super.setVisible(true);

        mArtNoCombo.removeAllItems();
        mNameCombo.removeAllItems();
    }

    /**
     * Lets the article number combo show an effect by its article number, with empty text for a
     * null effect; NameWrapper does the same by name.
     */
    protected class ArtNoWrapper
    {
        StockEffect mEffect;

        protected ArtNoWrapper(StockEffect effect)
        {
            mEffect = effect;
        }

        public StockEffect getEffect()
        {
            return(mEffect);
        }

        public String toString()
        {
            return(mEffect != null ? mEffect.getArtNo() : "");
        }
    }

    protected class NameWrapper
    {
        StockEffect mEffect;

        protected NameWrapper(StockEffect effect)
        {
            mEffect = effect;
        }

        public StockEffect getEffect()
        {
            return(mEffect);
        }

        public String toString()
        {
            return(mEffect != null ? mEffect.getName() : "");
        }
    }

    protected class OKAction extends AbstractAction
    {
        protected OKAction(String label)
        {
            super(label);
        }

        public void actionPerformed(ActionEvent e)
        {
            // Only hides the dialog; mSelection already holds the effect the combos were linked
            // to.
            setVisible(false);
        }
    }

    protected class CancelAction extends AbstractAction
    {
        protected CancelAction(String label)
        {
            super(label);
        }

        public void actionPerformed(ActionEvent e)
        {
            setVisible(false);
            // Clearing the selection makes getSelection return null after a modal show returns
            // from Cancel.
            mSelection = null;
        }
    }
}
