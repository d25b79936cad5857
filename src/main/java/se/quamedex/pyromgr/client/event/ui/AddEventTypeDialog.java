/*
 * Shows a modal dialog that asks for one name and keeps its OK button enabled only while the
 * trimmed text is non-empty. Each constructor builds the components through init, packs the dialog
 * to its preferred size, then places it over the parent (centred across, a third of the way down),
 * or over the screen when there is no parent. Pressing OK or Cancel records which was pressed and
 * hides the dialog, which ends the caller's blocking setVisible(true). The caller then reads the
 * result with getName.
 */
package se.quamedex.pyromgr.client.event.ui;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

/**
 *  Dialog used when adding new event types.
 */
@SuppressWarnings("serial")
public class AddEventTypeDialog extends JDialog
                                implements
                                    ActionListener,
                                    DocumentListener {
    /**
     * Loaded once, when the class is initialised, using the user locale at that moment; later
     * locale changes do not alter the title of new dialogs.
     */
    private static final String TITLE = ResourceBundle
              .getBundle("EventStrings", Preferences.getUserLocale())
              .getString("addEventTypeTitle");
    private JTextField mNameTF;
    private JButton mBtnCancel;
    private JButton mBtnOK;
    /**
     * Both flags stay false when the window is closed from its title bar, since JDialog hides on
     * close by default; getName then returns null.
     */
    private boolean mWasCanceled;
    private boolean mWasOK;


    /**
     *  Constructor taking a dialog reference to which dialog should be
     *  centered over.
     */
    public AddEventTypeDialog(Dialog parentDialog)
    {
        super(parentDialog, TITLE);

        // Components must exist before pack() so it can measure them, and the placement below must
        // come after pack() because it reads the packed size from getBounds().
        init();
        pack();
        setResizable(false);
        setModal(true);
        //Determine reference bounds from which to center upon
        Rectangle parentFrame          = (parentDialog != null ? parentDialog.getBounds() : null);
        Dimension d                    = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth                = (int)  d.getWidth();
        int screenHeight               = (int)  d.getHeight();
        Rectangle ourFrame             = this.getBounds();
        int x, y;

        //Determine placement for the dialog
        if (parentFrame != null)
        {
            // Example: with a parent at x=100 and 600 wide, and a dialog 300 wide, x = 100 + (600
            // - 300) / 2.0 = 250. With the parent at y=50 and 400 high, and the dialog 100 high, y
            // = 50 + 300 / 3.0 = 150.
            x = (int) (parentFrame.getMinX() + ((parentFrame.getWidth()  - ourFrame.getWidth())  / 2.0));
            y = (int) (parentFrame.getMinY() + ((parentFrame.getHeight() - ourFrame.getHeight()) / 3.0));
        }
        else
        {
            // The cast applies to the difference, so the division is integer division. A 1920-wide
            // screen and a 300-wide dialog give x = 810.
            x = (int) (screenWidth - ourFrame.getWidth())  / 2;
            y = (int) (screenHeight - ourFrame.getHeight()) / 3;
        }
        // Only the right and bottom edges are checked, pulling the dialog back so that its far
        // edge lands exactly on the screen edge. A position left of or above the origin is kept as
        // computed.
        if (x > screenWidth - ourFrame.getWidth())
        {
            x = (int) (screenWidth - ourFrame.getWidth());
        }
        if (y > screenHeight - ourFrame.getHeight())
        {
            y = (int) (screenHeight - ourFrame.getHeight());
        }
        // Only the location changes; the width and height stay at the size pack() produced.
        setBounds(x, y, (int) ourFrame.getWidth(), (int) ourFrame.getHeight());
    }

    /**
     *  Constructor taking a frame reference to which dialog should be centered
     *  over.
     */
    public AddEventTypeDialog(Frame parentFrame)
    {
        // Uses the same placement steps as the Dialog constructor, with a Frame as the reference
        // instead.
        super(parentFrame, TITLE);

        init();
        pack();
        setResizable(false);
        setModal(true);
        //Determine reference bounds from which to center upon
        Rectangle reference            = (parentFrame != null ? parentFrame.getBounds() : null);
        Dimension d                    = Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth                = (int)  d.getWidth();
        int screenHeight               = (int)  d.getHeight();
        Rectangle ourFrame             = this.getBounds();
        int x, y;

        //Determine placement for the dialog
        if (reference != null)
        {
            x = (int) (reference.getMinX() + ((reference.getWidth()  - ourFrame.getWidth())  / 2.0));
            y = (int) (reference.getMinY() + ((reference.getHeight() - ourFrame.getHeight()) / 3.0));
        }
        else
        {
            x = (int) (screenWidth - ourFrame.getWidth())  / 2;
            y = (int) (screenHeight - ourFrame.getHeight()) / 3;
        }
        if (x > screenWidth - ourFrame.getWidth())
        {
            x = (int) (screenWidth - ourFrame.getWidth());
        }
        if (y > screenHeight - ourFrame.getHeight())
        {
            y = (int) (screenHeight - ourFrame.getHeight());
        }
        setBounds(x, y, (int) ourFrame.getWidth(), (int) ourFrame.getHeight());
    }


    // ActionListener Methods //---------------------------------------------------

    /**
     *  Callback that handles various actions based on source.
     */
    public void actionPerformed(ActionEvent e)
    {
        // Matches on the identity of the event source; any other source is ignored and leaves both
        // flags unchanged.
        if (e.getSource() == mBtnOK)
        {
            mWasOK = true;
            setVisible(false);
        }
        else if (e.getSource() == mBtnCancel)
        {
            mWasCanceled = true;
            setVisible(false);
        }
    }


    // DocumentListener Methods //---------------------------------------------------

    /**
     *  Ensure we enable the button if there is text.
     */
    public void changedUpdate(DocumentEvent e)
    {
        // Trimming means text made only of whitespace keeps OK disabled. All three document
        // callbacks apply the same test, so any kind of edit re-evaluates it.
        mBtnOK.setEnabled(mNameTF.getText().trim().length() > 0);
    }


    /**
     *  Ensure we enable the button if there is text.
     */
    public void insertUpdate(DocumentEvent e)
    {
        mBtnOK.setEnabled(mNameTF.getText().trim().length() > 0);
    }


    /**
     *  Ensure we enable the button if there is text.
     */
    public void removeUpdate(DocumentEvent e)
    {
        mBtnOK.setEnabled(mNameTF.getText().trim().length() > 0);
    }


    //-----------------------------------------------------------------------------


    /**
     *  Public method to return the event type name.
     *
     * @return  Name of the event type or null if canceled.
     */
    public String getName()
    {
        // Both flags are checked, so a name is returned only after OK was pressed during the
        // current showing.
        if (!mWasCanceled && mWasOK)
        {
            // Returns the trimmed text, matching the test that enabled OK.
            return mNameTF.getText().trim();
        }

        return null;
    }


    //Private //----------------------------------------------------------------------


    /**
     *  Initialize and layout all child components.
     */
    private void init()
    {
        JLabel label;
        // One two-slot array is reused for the label and field pair, then for the button pair.
        Component comps[] = new Component[2];
        SpringLayout layout = new SpringLayout();
        JPanel pane = (JPanel) getContentPane();

        pane.setLayout(layout);
        // Fixes the content pane's right edge at 250, which sets the width pack() gives the
        // dialog.
        layout.getConstraints(pane).setConstraint(SpringLayout.EAST, Spring.constant(250));

        label = new JLabel ((StringConstants.NAME + " :"));
        pane.add(label);

        mNameTF = new JTextField("");
        mNameTF.getDocument().addDocumentListener(this);
        pane.add(mNameTF);

        mBtnCancel = new JButton(StringConstants.CANCEL);
        mBtnCancel.addActionListener(this);
        pane.add(mBtnCancel);

        mBtnOK = new JButton(StringConstants.OK);
        // Starts disabled because the field starts empty; the document listener enables it once
        // real text is typed.
        mBtnOK.setEnabled(false);
        mBtnOK.addActionListener(this);
        pane.add(mBtnOK);

        //Layout the nameTF
        SpringLayout.Constraints cns = layout.getConstraints(label);
        cns.setX(SpringLayoutHelper.HORZBORDERSPRING);
        cns.setY(SpringLayoutHelper.VERTBORDERSPRING);
        comps[0] = label;
        comps[1] = mNameTF;
        SpringLayoutHelper.layoutHorizontally(layout, comps, 2, true);
        layout.getConstraints(mNameTF).setConstraint(SpringLayout.EAST, Spring.constant(50, 200, 20000));
        // These put calls replace the field's earlier horizontal constraints. The field starts one
        // spacing gap after the label and stretches to the pane's right edge, minus the border.
        layout.putConstraint(SpringLayout.WEST, mNameTF, SpringLayoutHelper.HORZSPACESPRING, SpringLayout.EAST, label);
        layout.putConstraint(SpringLayout.EAST, mNameTF, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, pane);

        //Place buttons at the bottom
        comps[0] = mBtnCancel;
        comps[1] = mBtnOK;
        SpringLayoutHelper.makeSameWidth(layout, comps, 2);
        // On OS X the order stays Cancel then OK; elsewhere it becomes OK then Cancel. comps[1] is
        // always the button placed at the right.
        if (!Pyro_Manager.isRunningOnOSX)
        {
            comps[0] = mBtnOK;
            comps[1] = mBtnCancel;
        }
        // The right-hand button lines up with the field's right edge and sits one vertical gap
        // below it. The other button shares its top edge and ends one gap to its left.
        layout.putConstraint( SpringLayout.EAST,  comps[1], 0,                                       SpringLayout.EAST,   mNameTF);
        layout.putConstraint( SpringLayout.NORTH, comps[1], SpringLayoutHelper.VERTSPACESPRING,      SpringLayout.SOUTH,  mNameTF);
        layout.putConstraint( SpringLayout.NORTH, comps[0], 0,                                       SpringLayout.NORTH,  comps[1]);
        layout.putConstraint( SpringLayout.EAST,  comps[0], SpringLayoutHelper.HORZSPACESPRINGNEG,    SpringLayout.WEST,   comps[1]);

        //Expand dialog bottom to include buttons.
        layout.putConstraint(SpringLayout.SOUTH, pane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, comps[0]);
    }


    /**
     *  Override set Visible in order to reset states when dialog is shown.
     */
    public void setVisible(boolean visible)
    {
        if (visible)
        {
            // Clears the result of any earlier showing, so a reused dialog cannot report a stale
            // OK or Cancel.
            mWasOK = mWasCanceled = false;
        }
        // Because the dialog is modal, this call with true blocks until an action handler or a
        // window close hides the dialog again.
        super.setVisible(visible);
    }
}
