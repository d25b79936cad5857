/*
 * A modal Swing dialog for adding a new server account or editing a copy of an existing one, split
 * into a "general" tab with the account fields and an empty "privileges" tab, above OK and Cancel
 * buttons. Whether an account was passed in selects the mode, which sets the title, the OK label,
 * which fields are listened to and whether the user name is editable. Each edit in a listened
 * field runs validateInput, which enables OK only for a non-empty, new user name and matching
 * passwords. OK writes the field values into an account, sends it to the server as a
 * PMPacketUpdateAccount, labels the returned task and closes the dialog.
 */
package se.quamedex.pyromgr.client.admin.ui;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.io.IOException;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.admin.ServerAccount;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.pyromgr.net.PMPacketUpdateAccount;
import se.quamedex.util.SpringLayoutHelper;

public class AccountEditorDialog extends JDialog {
    /*
    ---------------------------------------------------------------------
    Constants
    ---------------------------------------------------------------------
    */
    private static final String GENERALPANEL;
    private static final String PRIVSPANEL;
    private static final String ADDTITLE;
    private static final String EDITTITLE;
    private static final String USERLABEL;
    private static final String PASSLABEL;
    private static final String CONFIRMLABEL;
    private static final String HINTLABEL;

    static {
        // The bundle is read once, when the class is first initialised; a missing bundle or key
        // throws there, so no dialog can be built.
        ResourceBundle aStrings = ResourceBundle.getBundle("AdminStrings", Preferences.getUserLocale());
        GENERALPANEL = aStrings.getString("general");
        PRIVSPANEL   = aStrings.getString("privileges");
        ADDTITLE     = aStrings.getString("titleAddAccount");
        EDITTITLE    = aStrings.getString("titleEditAccount");
        USERLABEL    = aStrings.getString("user") + " :";
        PASSLABEL    = aStrings.getString("pass") + " :";
        CONFIRMLABEL = aStrings.getString("confirm") + " :";
        HINTLABEL    = aStrings.getString("hint") + " :";
    }
    
    /**
     * Fixed east edge of both tab panels, so the tab pane's width does not depend on field
     * contents.
     */
    private static final int    TABWIDTH = 300;
    /**
     * Six-space placeholder put into both password fields; while the password field still holds
     * exactly this text, validateInput skips the match check and OKAction leaves the password
     * unset.
     */
    private static final String DEFPWDTEXT = "      ";
    /*
    ---------------------------------------------------------------------
    Instance variables
    ---------------------------------------------------------------------
    */
    private ServerAccount mAccount;
    private ServerConnectionInterface mConnection;
    /**
     * Existing accounts, scanned for duplicate user names while holding the list's monitor.
     */
    private List mAccountList;

    private JTabbedPane mTabPane;

    private JLabel mNameLabel;
    private JLabel mNoteLabel;
    private JLabel mUserLabel;
    private JLabel mPassLabel;
    private JLabel mConfirmLabel;
    private JLabel mHintLabel;
    private JTextField mNameTF;
    private JTextField mNoteTF;
    private JTextField mUserTF;
    private JPasswordField mPassPF;
    private JPasswordField mConfirmPF;
    private JTextField mHintTF;

    private JButton mBtnOK;
    private JButton mBtnCancel;
    /*
    ---------------------------------------------------------------------
    Constructors
    ---------------------------------------------------------------------
    */
    private AccountEditorDialog(JFrame parent, ServerConnectionInterface connection,
                                List accountList, ServerAccount account)
    {
        super(parent);
        // edit a copy so that cancelling leaves the original untouched
        mAccount = ((account != null) ? new ServerAccount(account) : null);
        mAccountList = accountList;
        mConnection = connection;
        setTitle( (account != null) ? EDITTITLE : ADDTITLE );
        init();
        // init must run first so pack can size the dialog from its components; position runs after
        // pack because it reads the packed size.
        pack();
        setResizable(false);
        // Being modal, showing the dialog blocks the caller until OK or Cancel disposes it.
        setModal(true);
        position();
    }

    public static AccountEditorDialog getInstance(JFrame parent, 
                                                  ServerConnectionInterface connection,
                                                  List accountList, ServerAccount account) {
        // Builds a new dialog on every call; nothing is cached.
        return new AccountEditorDialog(parent, connection, accountList, account);
    }
    /*
    ---------------------------------------------------------------------
    API
    ---------------------------------------------------------------------
    */
    public ServerAccount getAccount() {
        return mAccount;
    }
    /*
    ---------------------------------------------------------------------
    Initialisation stuff
    ---------------------------------------------------------------------
    */
    private void init() {
        JPanel contentPane = (JPanel)getContentPane();
        contentPane.setLayout( new BorderLayout() );

        mTabPane = new JTabbedPane();
        mTabPane.add(GENERALPANEL, new GeneralPanel());
        mTabPane.add(PRIVSPANEL, new PrivsPanel());
        // Puts a 6-pixel empty margin outside the tab pane's own border.
        mTabPane.setBorder(BorderFactory.createCompoundBorder(
                            BorderFactory.createEmptyBorder(6,6,6,6), 
                            mTabPane.getBorder()));

        contentPane.add(mTabPane, BorderLayout.CENTER);

        // bottom panel:
        SpringLayout layout = new SpringLayout();
        JPanel bottomPanel = new JPanel(layout);
        // Starts disabled and is enabled only by validateInput, which runs only on document
        // events, so in edit mode OK stays off until a listened field changes.
        mBtnOK = new JButton( new OKAction((getAccount() != null) ? StringConstants.SAVE : StringConstants.ADD) );
        mBtnOK.setEnabled(false);
        mBtnCancel = new JButton( new CancelAction(StringConstants.CANCEL) );
        bottomPanel.add(mBtnOK);
        bottomPanel.add(mBtnCancel);
        SpringLayoutHelper.makeSameWidth(layout, new Component[] { mBtnOK, mBtnCancel }, 2);
        // layout
        layout.putConstraint(SpringLayout.EAST, mBtnCancel, SpringLayoutHelper.HORZBORDERSPRINGNEG, SpringLayout.EAST, bottomPanel);
        layout.putConstraint(SpringLayout.EAST, mBtnOK, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, mBtnCancel);
        SpringLayout.Constraints bpc = layout.getConstraints(bottomPanel);
        // The buttons keep the default y of 0, so the panel's height is the OK button's height
        // plus a border gap below it; without this the SpringLayout panel gets no preferred
        // height.
        bpc.setConstraint(SpringLayout.SOUTH, 
            Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, layout.getConstraints(mBtnOK).getHeight()));
        contentPane.add(bottomPanel, BorderLayout.SOUTH);
    }

    /**
    * Center the dialog horizontally and place its top at a third of the free screen height.
    */
    private void position() {
        Dimension size = getSize();
        int width = (int)size.getWidth();
        int height = (int)size.getHeight();
        Toolkit toolkit = Toolkit.getDefaultToolkit();
        Dimension screen = toolkit.getScreenSize();
        // E.g. a 400x300 dialog on a 1920x1080 screen is placed at x = (1920-400)/2 = 760, y =
        // (1080-300)/3 = 260.
        setBounds( ((int)screen.getWidth() - width) / 2, 
                   ((int)screen.getHeight() - height) / 3, width, height);
    }

    private void validateInput() {
        // username may not be empty nor exist,
        if (mUserTF.getText().trim().length() <= 0) {
            mBtnOK.setEnabled(false);
            return;
        }
        else {
            mBtnOK.setEnabled(true);
            if (getAccount() == null) {
                // The name check is exact and case-sensitive, comparing each stored user with the
                // trimmed text; null entries are skipped. In edit mode the read-only user name is
                // not checked against the list.
                synchronized(mAccountList) {
                    for (int i = 0, n = mAccountList.size(); i < n; ++i) {
                        ServerAccount a = (ServerAccount)mAccountList.get(i);
                        if (a != null && a.getUser().compareTo(mUserTF.getText().trim()) == 0) {
                            mBtnOK.setEnabled(false);
                            return;
                        }
                    }
                }
            }
        }
        // password fields must be equal.
        String pw = new String( mPassPF.getPassword() );
        // A changed password re-enables the confirm pair, which starts disabled in edit mode; OK
        // then needs an exact match. E.g. "secret" against "secre" disables OK, and typing the
        // final "t" fires insertUpdate on the confirm field and enables it.
        if ( pw.compareTo(DEFPWDTEXT) != 0 ) {
            if ( ! mConfirmLabel.isEnabled() ) {
                mConfirmLabel.setEnabled(true);
                mConfirmPF.setEnabled(true);
            }
            String confirm = new String( mConfirmPF.getPassword() );
            mBtnOK.setEnabled( pw.compareTo(confirm) == 0 );
        }
    }

    /**
     * Builds and lays out the account fields and is itself the document listener passed to them.
     * Each field gets its text before its listener is added, so no event fires during
     * construction, when mBtnOK does not yet exist and validateInput would fail on it.
     */
    private class GeneralPanel extends JPanel implements DocumentListener {
        private GeneralPanel() {
            super();
            myinit();
        }

        public void changedUpdate(DocumentEvent de) { validateInput(); }
        public void insertUpdate(DocumentEvent de) { validateInput(); }
        public void removeUpdate(DocumentEvent de) { validateInput(); }

        private void myinit() {
            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            // Fixing the east edge gives the panel its preferred width.
            layout.getConstraints( this ).setConstraint(SpringLayout.EAST, Spring.constant(TABWIDTH));

            ServerAccount account = getAccount();

            // NAME
            mNameLabel = new JLabel(StringConstants.NAME);
            mNameTF = new JTextField();
            if (account != null) {
                mNameTF.setText(account.getName());
                // Name, note and hint are listened to only in edit mode; in add mode typing there
                // does not revalidate.
                mNameTF.getDocument().addDocumentListener(this);
            }
            add(mNameLabel);
            add(mNameTF);

            // NOTE
            mNoteLabel = new JLabel(StringConstants.NOTE);
            mNoteTF = new JTextField();
            if (account != null) {
                mNoteTF.setText(account.getNote());
                mNoteTF.getDocument().addDocumentListener(this);
            }
            add(mNoteLabel);
            add(mNoteTF);

            // USERNAME
            mUserLabel = new JLabel(USERLABEL);
            mUserTF = new JTextField();
            if (account != null) {
                mUserTF.setText(account.getUser());
                // In edit mode the user name is shown but read-only and unlistened; in add mode it
                // is the field that drives the duplicate check.
                mUserTF.setEditable(false);
            }
            else {
                mUserTF.getDocument().addDocumentListener(this);
            }
            add(mUserLabel);
            add(mUserTF);

            // PASSWORD
            mPassLabel = new JLabel(PASSLABEL);
            mPassPF = new JPasswordField();
            mPassPF.setText(DEFPWDTEXT);
            // Both password fields are always listened to, so either side of a mismatch
            // revalidates.
            mPassPF.getDocument().addDocumentListener(this);
            add(mPassLabel);
            add(mPassPF);

            // CONFIRM
            mConfirmLabel = new JLabel(CONFIRMLABEL);
            mConfirmPF = new JPasswordField();
            mConfirmPF.setText(DEFPWDTEXT);
            mConfirmPF.getDocument().addDocumentListener(this);
            if (getAccount() != null) {
                mConfirmLabel.setEnabled(false);
                mConfirmPF.setEnabled(false);
            }
            add(mConfirmLabel);
            add(mConfirmPF);

            // HINT
            mHintLabel = new JLabel(HINTLABEL);
            mHintTF = new JTextField();
            if (account != null) {
                mHintTF.setText(account.getHint());
                mHintTF.getDocument().addDocumentListener(this);
            }
            add(mHintLabel);
            add(mHintTF);

            Rectangle r;
            // layout labels and fields
            SpringLayoutHelper.makeSameWidth(layout, new Component[] { 
                mNameLabel, mNoteLabel, mUserLabel, mPassLabel, mHintLabel }, 5);
            SpringLayout.Constraints previous, current;
            // Each later label takes its x from the previous label's constraints, chaining every
            // row's left edge to the name label's border-inset x.
            current = previous = layout.getConstraints( mNameLabel );
            current.setX( SpringLayoutHelper.HORZBORDERSPRING );
            current.setY( SpringLayoutHelper.VERTBORDERSPRING );
            r = SpringLayoutHelper.layoutHorizontally(layout, new Component[] { mNameLabel, mNameTF }, 2, true);
            // Stretches the name field from its x to the panel's east edge less the border; e.g.
            // with x at 80 and a border spring of -10, the width is 300 - 80 - 10 = 210.
            Spring compWidth =
                Spring.sum(
                    Spring.sum( layout.getConstraints(this).getConstraint(SpringLayout.EAST),
                                Spring.minus( layout.getConstraints(mNameTF).getX()) ),
                    SpringLayoutHelper.HORZBORDERSPRINGNEG);
            layout.getConstraints(mNameTF).setWidth( compWidth );
            SpringLayoutHelper.makeSameWidth(layout, new Component[] { mNameTF, mNoteTF, mHintTF }, 3);
            current = layout.getConstraints( mNoteLabel );
            current.setX( previous.getX() );
            previous = current;
            // Each row's y is the previous row's bottom from the returned rectangle plus a
            // vertical space, fixed as a constant when the panel is built.
            current.setY( Spring.sum( SpringLayoutHelper.VERTSPACESPRING,
                                      Spring.constant((int)r.getMaxY()) ) );
            r = SpringLayoutHelper.layoutHorizontally(layout, new Component[] { mNoteLabel, mNoteTF }, 2, true);
            current = layout.getConstraints( mUserLabel );
            current.setX( previous.getX() );
            previous = current;
            // The user row gets three vertical spaces instead of one, setting the credential rows
            // apart from name and note.
            current.setY( Spring.sum( SpringLayoutHelper.mulSpring(SpringLayoutHelper.VERTSPACESPRING,3),
                                      Spring.constant((int)r.getMaxY()) ) );
            // PASSWORD and CONFIRM are a little more tricky:
            r = SpringLayoutHelper.layoutHorizontally(layout, new Component[] { mUserLabel, mUserTF }, 2, true);
            // user, pass and confirm fields each get half of the name field's width left beside the confirm label
            compWidth = Spring.sum( 
                            Spring.sum( layout.getConstraints(mNameTF).getWidth(),
                                        Spring.minus( layout.getConstraints(mConfirmLabel).getWidth() ) ),
                            SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRINGNEG,2));
            // getValue freezes the width as an int here; e.g. a 210 name field, a 60 confirm label
            // and a space spring of -5 give (210 - 60 - 10) / 2 = 70 per field.
            SpringLayoutHelper.makeSameWidth(layout, new Component[] { 
                    mUserTF, mPassPF, mConfirmPF }, 3, compWidth.getValue()/2);
            // layout
            current = layout.getConstraints( mPassLabel );
            current.setX( previous.getX() );
            previous = current;
            current.setY( Spring.sum( SpringLayoutHelper.VERTSPACESPRING,
                                      Spring.constant((int)r.getMaxY()) ) );
            r = SpringLayoutHelper.layoutHorizontally(layout, new Component[] { 
                    mPassLabel, mPassPF, mConfirmLabel, mConfirmPF }, 4, true);
            current = layout.getConstraints( mHintLabel );
            current.setX( previous.getX() );
            previous = current;
            current.setY( Spring.sum( SpringLayoutHelper.VERTSPACESPRING,
                                      Spring.constant((int)r.getMaxY()) ) );
            r = SpringLayoutHelper.layoutHorizontally(layout, new Component[] { mHintLabel, mHintTF }, 2, true);
            current = layout.getConstraints(this);
            // The panel's south edge below the hint row gives it a preferred height.
            current.setConstraint(SpringLayout.SOUTH, Spring.sum( SpringLayoutHelper.VERTBORDERSPRING,
                        Spring.constant((int)r.getMaxY())) );
        }
    }

    /**
     * Holds no components; it only takes the same fixed width as the general tab.
     */
    private class PrivsPanel extends JPanel {
        private PrivsPanel() {
            super();
            myinit();
        }

        private void myinit() {
            SpringLayout layout = new SpringLayout();
            setLayout(layout);
            layout.getConstraints( this ).setConstraint(SpringLayout.EAST, Spring.constant(TABWIDTH));
        }
    }
    /*
    ---------------------------------------------------------------------
    Protected and/or private
    ---------------------------------------------------------------------
    */
    protected class CancelAction extends BaseAction {
        protected CancelAction(String cmd) {
            super(cmd);
        }
        /**
         * Closes without sending anything; the copy in mAccount keeps the values it was loaded
         * with.
         */
        public void actionPerformed(ActionEvent e) {
            AccountEditorDialog.this.setVisible(false);
            AccountEditorDialog.this.dispose();
        }
    }

    protected class OKAction extends BaseAction {
        protected OKAction(String cmd) {
            super(cmd);
        }
        public void actionPerformed(ActionEvent e) {
            ServerAccount account = getAccount();
            boolean added;
            // A null account means add mode, and the new account built here is not stored in
            // mAccount.
            if (added = (account == null))
                account = new ServerAccount();
            String pass1 = new String( mPassPF.getPassword() );
            String pass2 = new String( mConfirmPF.getPassword() );
            // The password is set only when changed from the placeholder and confirmed; otherwise
            // the account keeps the password it already holds.
            if (pass1.compareTo(DEFPWDTEXT) != 0 && pass2.compareTo(pass1) == 0)
                account.setPass(pass1);
            account.setName(mNameTF.getText());
            account.setNote(mNoteTF.getText());
            // All four text fields are copied as typed, including the read-only user name in edit
            // mode.
            account.setUser(mUserTF.getText());
            account.setHint(mHintTF.getText());
            TaskInterface ti = null;
            try {
              // If send throws IOException, ti stays null, no task description is set and the
              // dialog still closes.
              ti = mConnection.send(new PMPacketUpdateAccount(account));
            }
            catch (IOException ioex) { }
            if (null != ti) {
              // Labels the returned task with a description built from the user name.
              ti.setDescription(TaskStrings.getUpdateAccountString(account.getUser()));
            }
            AccountEditorDialog.this.setVisible(false);
            AccountEditorDialog.this.dispose();
        }
    }
}
