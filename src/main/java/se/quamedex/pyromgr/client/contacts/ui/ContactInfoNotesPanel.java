/*
 * Shows and edits the notes of the contact that the parent info panel has selected. A toolbar adds
 * and deletes notes, a list of note subjects sits on the left, and a subject field, note text pane
 * and Save/Revert buttons sit on the right. refresh reads the current contact from the parent,
 * restarts a short timer that repaints the list, and reloads the editors from the current note. It
 * falls back to the contact's first note when the old note is gone or belongs to another contact.
 * Selecting a row loads that note, and typing in either editor marks it dirty and enables Save and
 * Revert. Adding, deleting and saving go through the connection's contacts handler.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.Component;
import java.awt.EventQueue;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.util.ResourceBundle;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactNote;
import se.quamedex.pyromgr.client.contacts.ContactNoteInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.PMAbstractList;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

/**
 * Listens to both editors' documents for dirty tracking and to the notes list's selection for
 * loading the chosen note.
 */
public class ContactInfoNotesPanel extends JPanel implements DocumentListener, ListSelectionListener
{
    /**
     * Localized strings read once from the ContactStrings bundle for the user's locale; the
     * delete-confirmation format gets the note's subject filled in.
     */
    private static final String NOTESUBJECT, REVERT, CONFDELNOTEFMT, CONFDELNOTETITLE;

    static
    {
        // This runs when the class is first loaded, so a missing bundle or key fails class
        // initialization rather than a single constructor call.
        ResourceBundle bundle = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
        NOTESUBJECT = bundle.getString("noteSubject");
        REVERT = bundle.getString("revertNote");
        CONFDELNOTEFMT = bundle.getString("confdelnote");
        CONFDELNOTETITLE = bundle.getString("confdelnotetitle");
    }

    /**
     * The parent supplies the current contact and, through its browser, the connection used for
     * every note change.
     */
    public ContactInfoNotesPanel(ContactInfoPanel parent)
    {
        super();
        mInfoPanel = parent;
        init();
    }

    /**
     * Lays out the top row with the toolbar, subject label and field, the notes list on the left
     * under the toolbar, the note pane filling the right, and Save and Revert under the pane at
     * the bottom right.
     */
    private void init()
    {
        SpringLayout layout = new SpringLayout();
        setLayout(layout);

        Spring xsp = SpringLayoutHelper.HORZBORDERSPRING;
        Spring spp = SpringLayoutHelper.HORZSPACESPRING;
        Spring ysp = SpringLayoutHelper.VERTBORDERSPRING;
        Spring ypp = SpringLayoutHelper.VERTSPACESPRING;

        JToolBar toolbar = new JToolBar(JToolBar.HORIZONTAL);
        mBtnCreate = toolbar.add(new AddAction());
        // Create stays disabled until refresh finds a current contact; Delete stays disabled until
        // a list row is selected.
        mBtnCreate.setEnabled(false);
        mBtnDelete = toolbar.add(new DelAction(this));
        mBtnDelete.setEnabled(false);
        toolbar.setFloatable(false);
        add(toolbar);
        layout.getConstraints(toolbar).setX(xsp);

        mSubjectLabel = new JLabel(new StringBuffer().append(NOTESUBJECT).append(" :").toString());
        add(mSubjectLabel);
        mSubjectTF = new JTextField("");
        // setText calls made while loading a note also fire these listeners, so every path that
        // loads a note clears the dirty flag and disables Save and Revert afterwards.
        mSubjectTF.getDocument().addDocumentListener(this);
        add(mSubjectTF);

        // The label's and field's west edges are re-anchored further down to the list scroller, so
        // they end up to the right of the list rather than after the toolbar.
        SpringLayoutHelper.layoutHorizontally(layout, new Component[] { toolbar, mSubjectLabel, mSubjectTF }, 3, true);

        mNotesList = new NotesList();
        mNotesList.addListSelectionListener(this);
        CustomScrollPane scroller = new CustomScrollPane(mNotesList);
        scroller.setBorder(BorderFactory.createLoweredBevelBorder());
        add(scroller);
        SpringLayout.Constraints c = layout.getConstraints(scroller);
        // The list gets a constant 175 east edge and a south spring of minimum 75, preferred 150;
        // its north, west and south are then pinned to the toolbar and the panel.
        c.setConstraint(SpringLayout.EAST, Spring.constant(175));
        c.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 150, 20000));
        layout.putConstraint(SpringLayout.NORTH, scroller, ypp, SpringLayout.SOUTH, toolbar);
        layout.putConstraint(SpringLayout.WEST, scroller, xsp, SpringLayout.WEST, this);
        layout.putConstraint(SpringLayout.SOUTH, scroller, Spring.minus(ysp), SpringLayout.SOUTH, this);

        layout.putConstraint(SpringLayout.WEST, mSubjectLabel, spp, SpringLayout.EAST, scroller);
        layout.putConstraint(SpringLayout.WEST, mSubjectTF, spp, SpringLayout.EAST, mSubjectLabel);

        // Save and Revert start disabled; only validateDirtyness turns them on.
        mBtnSave = new JButton(new SaveAction());
        mBtnSave.setEnabled(false);
        add(mBtnSave);
        mBtnRevert = new JButton(new RevertAction());
        mBtnRevert.setEnabled(false);
        add(mBtnRevert);

        SpringLayoutHelper.makeSameWidth(layout, new Component[] { mBtnSave, mBtnRevert }, 2);

        layout.putConstraint(SpringLayout.WEST, mBtnRevert, spp, SpringLayout.EAST, scroller);
        layout.putConstraint(SpringLayout.SOUTH, mBtnRevert, Spring.minus(ysp), SpringLayout.SOUTH, this);
        layout.putConstraint(SpringLayout.EAST, mBtnSave, Spring.minus(xsp), SpringLayout.EAST, this);
        layout.putConstraint(SpringLayout.SOUTH, mBtnSave, 0, SpringLayout.SOUTH, mBtnRevert);

        // The scroller variable is reused for the note pane, so the list's scroller is kept here
        // to anchor the pane beside it.
        Component listScroller = scroller;
        mNotePane = new JTextPane();
        mNotePane.getDocument().addDocumentListener(this);
        scroller = new CustomScrollPane(mNotePane);
        scroller.setBorder(BorderFactory.createLoweredBevelBorder());
        add(scroller);
        c = layout.getConstraints(scroller);
        // Minimum 75 and preferred 250 wide, minimum 75 and preferred 200 tall, with a large
        // maximum so the pane absorbs extra space.
        c.setConstraint(SpringLayout.EAST, Spring.constant(75, 250, 20000));
        c.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 200, 20000));

        layout.putConstraint(SpringLayout.NORTH, scroller, 0, SpringLayout.NORTH, listScroller);
        layout.putConstraint(SpringLayout.WEST, scroller, spp, SpringLayout.EAST, listScroller);
        layout.putConstraint(SpringLayout.SOUTH, scroller, Spring.minus(ysp), SpringLayout.NORTH, mBtnSave);
        layout.putConstraint(SpringLayout.EAST, scroller, Spring.minus(xsp), SpringLayout.EAST, this);
        // The subject field's width is given a minimum of 50 and a preferred value of 150 before
        // its east edge is pinned to the panel's right border.
        layout.getConstraints(mSubjectTF).setConstraint(SpringLayout.EAST, Spring.constant(50, 150, 20000));
        layout.putConstraint(SpringLayout.WEST, mSubjectTF, spp, SpringLayout.EAST, mSubjectLabel);
        layout.putConstraint(SpringLayout.EAST, mSubjectTF, Spring.minus(xsp), SpringLayout.EAST, this);
    }

    /**
     * Attribute changes go through the same dirty check as inserts and removals.
     */
    public void changedUpdate(DocumentEvent e)
    {
        validateDirtyness(e);
    }

    public void insertUpdate(DocumentEvent e)
    {
        validateDirtyness(e);
    }

    /**
     * Selection is cleared only when the contact object itself changed. A hidden panel returns
     * after updating Create, and setVisible(true) calls refresh again, so the model and editors
     * are only updated while visible.
     */
    public void refresh()
    {
        ContactInterface oldContact = mCurrentContact;
        mCurrentContact = mInfoPanel.getCurrentContact();
        if (oldContact != mCurrentContact)
            mNotesList.clearSelection();
        mBtnCreate.setEnabled(mCurrentContact != null);
        if (!(isVisible()))
            return;

        ((Model) (mNotesList.getModel())).refresh();

        // The current note still belongs to the current contact (its owner equals the contact's
        // key) and the contact still holds a note with that key, so its stored subject and text
        // are reloaded and any unsaved edits are dropped.
        if ((mCurrentNote != null) && (mCurrentContact != null) && (mCurrentNote.getOwner() == mCurrentContact.getKey())
                && (mCurrentContact.getNote(mCurrentNote.getKey(), false) != null))
        {
            final String subtxt = mCurrentNote.getSubject();
            final String notetxt = mCurrentNote.getNote();
            final JTextField jtf = mSubjectTF;
            final JTextPane jtp = mNotePane;
            // Components are updated directly on the event thread. From any other thread
            // invokeAndWait runs the update there first, so the flag and buttons are reset only
            // after the text is set; interruption or an exception in the update is ignored.
            if (EventQueue.isDispatchThread())
            {
                jtf.setText(subtxt);
                jtp.setText(notetxt);
            }
            else
                try
                {
                    SwingUtilities.invokeAndWait(new Runnable() { public void run() { jtf.setText(subtxt); jtp.setText(notetxt); } } );
                }
                catch (InterruptedException ie) {}
                catch (InvocationTargetException ite) {}
            mIsCurrentNoteDirty = false;
            mBtnRevert.setEnabled(false);
            mBtnSave.setEnabled(false);
        }
        else
            if ((mCurrentNote != null) && ((mCurrentContact == null) || (mCurrentContact.getKey() != mCurrentNote.getOwner())))
            {
                if ((mCurrentContact != null) && (mCurrentContact.getNoteCount() > 0))
                    mCurrentNote = mCurrentContact.getNoteAt(0);
                else
                    mCurrentNote = null;
                mIsCurrentNoteDirty = false;
                final JTextField mSubjectTF = this.mSubjectTF;
                final JTextPane mNotePane = this.mNotePane;
                final String sub = (mCurrentNote != null ? mCurrentNote.getSubject() : "");
                final String note = (mCurrentNote != null ? mCurrentNote.getNote() : "");
                if (EventQueue.isDispatchThread())
                {
                    mSubjectTF.setText(sub);
                    mNotePane.setText(note);
                }
                else
                    try
                    {
                        SwingUtilities.invokeAndWait(new Runnable() { public void run() { mSubjectTF.setText(sub); mNotePane.setText(note); } } );
                    }
                    catch (InterruptedException ie) {}
                    catch (InvocationTargetException ite) {}
                mSubjectTF.setEnabled(mCurrentNote != null);
                mNotePane.setEnabled(mCurrentNote != null);
                mBtnSave.setEnabled(false);
                mBtnRevert.setEnabled(false);
            }
            else
                if ((mCurrentContact != null) && ((mCurrentNote == null) || (mCurrentContact.getNote(mCurrentNote.getKey(), false) == null)))
                {
                    if (mCurrentContact.getNoteCount() > 0)
                        mCurrentNote = mCurrentContact.getNoteAt(0);
                    else
                        mCurrentNote = null;
                    final JTextField mSubjectTF = this.mSubjectTF;
                    final JTextPane mNotePane = this.mNotePane;
                    final String subject = (mCurrentNote != null ? mCurrentNote.getSubject() : "");
                    final String note = (mCurrentNote != null ? mCurrentNote.getNote() : "");
                    if (EventQueue.isDispatchThread())
                    {
                        mSubjectTF.setText(subject);
                        mNotePane.setText(note);
                    }
                    else
                        try
                        {
                            SwingUtilities.invokeAndWait(new Runnable() { public void run() { mSubjectTF.setText(subject); mNotePane.setText(note); } });
                        }
                        catch (InterruptedException ie) {}
                        catch (InvocationTargetException ite) {}
                    mSubjectTF.setEnabled(mCurrentNote != null);
                    mNotePane.setEnabled(mCurrentNote != null);
                    mIsCurrentNoteDirty = false;
                    mBtnSave.setEnabled(false);
                    mBtnRevert.setEnabled(false);
                }
    }

    public void removeUpdate(DocumentEvent e)
    {
        validateDirtyness(e);
    }

    /**
     * Because refresh returns early while the panel is hidden, showing it with a contact set runs
     * refresh again to load the list and editors.
     */
    public void setVisible(boolean b)
    {
        super.setVisible(b);
        if (b && (mCurrentContact != null))
            refresh();
    }

    /**
     * Sets the dirty flag once the subject differs from the stored subject (both trimmed) or the
     * note text differs from the stored text, then enables Save and Revert. It returns at once
     * with no note or when already dirty, so it never clears the flag. For example, a stored
     * subject "Call" matches a field holding "Call  ", while "Calls" marks the note dirty.
     */
    private void validateDirtyness(DocumentEvent de)
    {
        if ((mCurrentNote == null) || mIsCurrentNoteDirty)
            return;
        if (mSubjectTF.getText().trim().compareTo(mCurrentNote.getSubject().trim()) != 0)
            mIsCurrentNoteDirty = true;
        else
            if (mNotePane.getText().trim().compareTo(mCurrentNote.getNote()) != 0)
                mIsCurrentNoteDirty = true;
        if (mIsCurrentNoteDirty)
        {
            mBtnSave.setEnabled(true);
            mBtnRevert.setEnabled(true);
        }
    }

    /**
     * Intermediate adjusting events are skipped. The selected row index maps straight to the
     * contact's note at that index, as in the model's getElementAt, and index -1 blanks the
     * editors. Switching discards unsaved edits to the previous note.
     */
    public void valueChanged(ListSelectionEvent lse)
    {
        if (lse.getValueIsAdjusting())
            return;
        int idx = mNotesList.getSelectedIndex();
        ContactNoteInterface cni = null;
        if (idx != -1)
            cni = mCurrentContact.getNoteAt(idx);
        final String subject = (cni != null ? cni.getSubject() : "");
        final String note = (cni != null ? cni.getNote() : "");
        final JTextField mSubjectTF = this.mSubjectTF;
        final JTextPane mNotePane = this.mNotePane;
        if ((mCurrentNote != null) && mIsCurrentNoteDirty)
        {}
        // The note is switched before setText so the document events fired by setText compare the
        // editors against the newly selected note.
        mCurrentNote = cni;
        mSubjectTF.setText(subject);
        mNotePane.setText(note);
        mIsCurrentNoteDirty = false;
        mBtnSave.setEnabled(false);
        mBtnRevert.setEnabled(false);
        // Delete follows the selection, while the editors follow whether a note was actually found
        // at that index.
        mBtnDelete.setEnabled(idx >= 0);
        mSubjectTF.setEnabled(cni != null);
        mNotePane.setEditable(cni != null);
    }
    
    // I N N E R   C L A S S E S

    class AddAction extends BaseAction
    {
        /**
         * Icon-only button with empty text; the noteadd image is set only when the resource is
         * found.
         */
        public AddAction()
        {
            super("");
            ClassLoader classLoader = getClass().getClassLoader();
            if (classLoader != null)
            {
                URL imgURL = classLoader.getResource("se/quamedex/pyromgr/client/rsrc/noteadd.gif");
                if (imgURL != null)
                    putValue(Action.SMALL_ICON, new ImageIcon(imgURL));
            }
        }

        /**
         * Builds a note owned by the current contact and placed after its existing notes (a
         * contact with notes 0 to 2 gives index 3), named with the unnamed placeholder. The note
         * is handed to the contacts handler; this method does not insert it into the list itself.
         */
        public void actionPerformed(ActionEvent e)
        {
            // CREATE A NEW NOTE
            ContactNote note = new ContactNote(0);
            note.setOwner(mCurrentContact.getKey());
            note.setIndex(mCurrentContact.getNoteCount());
            note.setSubject(StringConstants.UNNAMEDLC);
            mInfoPanel.getBrowser().getConnection().getContactsHandler().addContactNote(mCurrentContact, note);
        }

    }

    class DelAction extends BaseAction
    {
        private ContactInfoNotesPanel mParent;

        /**
         * The panel is kept so the confirmation dialog is centred on it.
         */
        public DelAction(ContactInfoNotesPanel p)
        {
            super("");
            mParent = p;
            ClassLoader classLoader = getClass().getClassLoader();
            if (classLoader != null)
            {
                URL imgURL = classLoader.getResource("se/quamedex/pyromgr/client/rsrc/notedel.gif");
                if (imgURL != null)
                    putValue(Action.SMALL_ICON, new ImageIcon(imgURL));
            }
        }

        /**
         * Returns silently with no selection, no contact, or no note at that index. After a Yes in
         * the confirmation showing the note's subject, it marks the note deleted and commits it
         * through the contacts handler.
         */
        public void actionPerformed(ActionEvent e)
        {
            int idx = mNotesList.getSelectedIndex();
            if ((idx < 0) || (mCurrentContact == null))
                return;
            ContactNoteInterface cni = mCurrentContact.getNoteAt(idx);
            if (cni == null)
                return;
            if (JOptionPane.showConfirmDialog(mParent,
                    se.quamedex.util.ui.StringBuilder.build(CONFDELNOTEFMT, cni.getSubject()), CONFDELNOTETITLE,
                    JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                cni.setDeleted(true);
                mInfoPanel.getBrowser().getConnection().getContactsHandler().commit(cni);
            }
        }

    }

    /**
     * Stores no elements itself: getSize and getElementAt read the current contact on each call,
     * so row i is the contact's note at index i.
     */
    private class Model extends DefaultListModel
    {
        private Model()
        {
            super();
            // A single-shot 200 ms timer fires a contents-changed event over the whole list. Each
            // refresh restarts it, so several refreshes within 200 ms produce one repaint,
            // delivered on the event thread.
            mListRepaintTimer = new Timer(200, new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    fireContentsChanged(this, 0, Model.this.size() - 1);
                }
            }
            );
            mListRepaintTimer.setRepeats(false);
        }

        public Object getElementAt(int idx)
        {
            return (mCurrentContact != null ? mCurrentContact.getNoteAt(idx) : null);
        }

        private void refresh()
        {
            // The panel's refresh may run off the event thread, as its invokeAndWait branches
            // show, so the restart is done under the timer's lock.
            synchronized (mListRepaintTimer)
            {
                mListRepaintTimer.restart();
            }
        }

        /**
         * Returns 0 with no contact. When the contact has no notes and none have been requested
         * yet, the flag is set before asking the handler, so further getSize calls while the notes
         * load do not repeat the request.
         */
        public int getSize()
        {
            int s = 0;
            if (mCurrentContact != null)
            {
                s = mCurrentContact.getNoteCount();
                if ((s == 0) && !(mCurrentContact.getHasRequestedNotes()))
                {
                    mCurrentContact.setHasRequestedNotes(true);
                    mInfoPanel.getBrowser().getConnection().getContactsHandler().getNotesForContact(mCurrentContact);
                }
            }
            return s;
        }

    }
    
    // THE NOTES LIST

    class NotesList extends PMAbstractList
    {
        /**
         * Loads the note icon only if it is not yet loaded, then installs the renderer and the
         * live model. Single selection means getSelectedIndex is the only index the actions and
         * selection handler need.
         */
        private NotesList()
        {
            super();
            if (mNoteIcon == null)
            {
                // LOAD THE NOTE ICON
                ClassLoader classLoader = getClass().getClassLoader();
                mNoteIcon = new ImageIcon(classLoader.getResource("se/quamedex/pyromgr/client/rsrc/note.gif"));
            }
            setCellRenderer(new Renderer());
            setModel(new Model());
            setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        private class Renderer extends CellRenderer
        {
            private Renderer()
            {
                super(2);
            }

            /**
             * Shows the note's subject next to the note icon; a null value, which the model
             * returns when there is no contact, renders as an empty string.
             */
            public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
            {
                ContactNoteInterface cni = (ContactNoteInterface) value;
                if (cni != null)
                    setIcon(mNoteIcon);
                return super.getListCellRendererComponent(list, cni != null ? cni.getSubject() : "", index, isSelected, cellHasFocus);
            }

        }

    }

    class RevertAction extends BaseAction
    {
        private RevertAction()
        {
            super(REVERT);
        }

        /**
         * Does nothing without a current note. Otherwise it puts the stored subject and text back
         * into the editors, discarding edits, and disables Save and Revert.
         */
        public void actionPerformed(ActionEvent e)
        {
            ContactNoteInterface cni = mCurrentNote;
            if (cni == null)
                return;

            final String subject = cni.getSubject();
            final String note = cni.getNote();
            final JTextField mSubjectTF = ContactInfoNotesPanel.this.mSubjectTF;
            final JTextPane mNotePane = ContactInfoNotesPanel.this.mNotePane;

            mSubjectTF.setText(subject);
            mNotePane.setText(note);
            mIsCurrentNoteDirty = false;
            mBtnRevert.setEnabled(false);
            mBtnSave.setEnabled(false);
        }

    }

    class SaveAction extends BaseAction
    {
        private SaveAction()
        {
            super(StringConstants.SAVE);
        }

        /**
         * Save is only enabled while a note is dirty, so a current note exists here. The subject
         * is stored trimmed and the text as typed, then committed, and clearing the flag lets the
         * next edit mark it dirty again.
         */
        public void actionPerformed(ActionEvent e)
        {
            mCurrentNote.setSubject(mSubjectTF.getText().trim());
            mCurrentNote.setNote(mNotePane.getText());
            mInfoPanel.getBrowser().getConnection().getContactsHandler().commit(mCurrentNote);
            mIsCurrentNoteDirty = false;
        }

    }

    // M E M B E R S

    private JLabel mSubjectLabel;
    private JTextField mSubjectTF;
    private JTextPane mNotePane;
    private JButton mBtnCreate, mBtnDelete, mBtnSave, mBtnRevert;
    private NotesList mNotesList;
    private ContactInfoPanel mInfoPanel; // PARENT
    private ImageIcon mNoteIcon;
    /**
     * Created by the Model constructor and restarted by Model.refresh.
     */
    private Timer mListRepaintTimer;
    /**
     * Set from the parent by refresh; the model, the actions and the selection handler read it.
     */
    private ContactInterface mCurrentContact;
    private ContactNoteInterface mCurrentNote;
    /**
     * True once an editor differs from mCurrentNote; loading, reverting or saving a note clears
     * it.
     */
    private boolean mIsCurrentNoteDirty;
}
