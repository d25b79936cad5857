package se.quamedex.pyromgr.client.contacts.ui;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.JToggleButton;
import javax.swing.SwingUtilities;
import javax.swing.ToolTipManager;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnection;
import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.contacts.Contact;
import se.quamedex.pyromgr.client.contacts.ContactGroup;
import se.quamedex.pyromgr.client.contacts.ContactGroupInterface;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactSelectionListener;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;

/** Contacts jobs and re-keying through the contacts browser of a client logged in to the server stand-in. */
public class ContactsJobsTest {
    static StandIn s;
    static ContactsHandlerInterface h;
    static ContactsBrowser b;

    @BeforeClass
    public static void open() throws Exception {
        s = new StandIn();
        h = s.conn.getContactsHandler();
        // The browser is fetched inside edt, and the handler's initialization is awaited
        // afterwards so that the tests start from loaded lists.
        b = edt(() -> (ContactsBrowser) h.getBrowser()); // View > Contacts
        await("contacts", h::isInitialized);
    }

    @AfterClass
    public static void close() { s.close(); }

    /**
     * Linear search of the handler's list by name; only entries with a positive key count, so a
     * contact still at key 0 is skipped, and with duplicate names the first in list order wins;
     * null means not listed.
     */
    static ContactInterface contact(String name) {
        for (int i = 0; i < h.getNumContacts(); i++)
            if (name.equals(h.getContactAt(i).getName()) && h.getContactAt(i).getKey() > 0) return h.getContactAt(i);
        return null;
    }

    /**
     * Commits a contact made with key 0 and waits until contact finds it under a positive key,
     * then returns the instance the handler lists.
     */
    static ContactInterface add(String name) throws Exception {
        Contact c = new Contact(0);
        c.setName(name);
        h.commit(c);
        await(name, () -> contact(name) != null);
        return contact(name);
    }

    /**
     * Depth-first search below in (in itself is never matched): each child is compared by name
     * before its own subtree is searched, and the first hit in child order wins; null if none
     * matches.
     */
    static ContactGroupInterface group(ContactGroupInterface in, String name) {
        for (int i = 0; i < in.getGroupCount(); i++) {
            ContactGroupInterface g = in.getGroupAt(i), found = name.equals(g.getName()) ? g : group(g, name);
            if (found != null) return found;
        }
        return null;
    }

    /**
     * Same pattern as add: commit with key 0, wait until the group shows up anywhere under the
     * main group, return the listed instance.
     */
    static ContactGroupInterface addGroup(String name) throws Exception {
        h.commit(new ContactGroup(0, name, ""));
        await(name, () -> group(h.getMainContactGroup(), name) != null);
        return group(h.getMainContactGroup(), name);
    }

    static int[] shownKeys() throws Exception {
        // Gives the table time to apply a filter or group change before its rows are read.
        Thread.sleep(300);
        return edt(() -> {
            ContactsTable t = get(b, "mTable");
            int[] k = new int[t.getRowCount()];
            // Column -1 of the model yields the row's contact, whose key is collected in row
            // order.
            for (int i = 0; i < k.length; i++) k[i] = ((ContactInterface) t.getModel().getValueAt(i, -1)).getKey();
            return k;
        });
    }

    /** Right-clicks the group's node in the tree and chooses the popup item named by that constant of the tree. */
    static void popup(ContactGroupInterface g, String action) throws Exception {
        ContactsTree tree = get(b, "mTree");
        // The action argument names a constant of the tree holding the item's text, such as
        // ADDGROUP, so the item is found by that text.
        String item = get(tree, action);
        Rectangle r = edt(() -> tree.getPathBounds(path(tree, g)));
        // A button-3 press marked as popup trigger, two pixels inside the node's bounds, stands in
        // for a right-click on that node.
        edt(() -> { tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.META_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3)); return null; });
        JPopupMenu menu = get(tree, "mPopupMenu");
        // Clicked through later so that the test thread is free to handle the dialog or
        // confirmation the item opens.
        later(() -> find(menu, JMenuItem.class, m -> item.equals(m.getText())).doClick());
    }

    static TreePath path(ContactsTree tree, ContactGroupInterface g) {
        // getRowCount is re-read on each pass, so rows that an expansion adds are expanded too and
        // nested groups get rows.
        for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
        for (int row = 0; row < tree.getRowCount(); row++)
            if (((ContactsTree.ContactGroupNode) tree.getPathForRow(row).getLastPathComponent()).getGroup() == g) return tree.getPathForRow(row);
        throw new AssertionError(g.getName());
    }

    /** Drops the dragged object on the group's node, as the tree's drag and drop does. */
    static void drop(Object dragged, ContactGroupInterface on) throws Exception {
        ContactsTree tree = get(b, "mTree");
        edt(() -> {
            Rectangle r = tree.getPathBounds(path(tree, on));
            // A drop event whose transferable wraps the dragged object in DragInfo; acceptDrop and
            // dropComplete do nothing, so the event can go straight to tree.drop without a drag
            // session.
            tree.drop(new DropTargetDropEvent(tree.getDropTarget().getDropTargetContext(), new Point(r.x + 2, r.y + 2), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
                public Transferable getTransferable() { return new DragInfo(dragged); }
                public void acceptDrop(int a) {}
                public void dropComplete(boolean ok) {}
            });
            return null;
        });
    }

    /** Fills the contact wizard through the given code, then Continue until it closes. */
    static void wizard(Fill fill) throws Exception {
        AddContactDialog d = showing(AddContactDialog.class);
        AddContactCardPanel p = get(d, "mCardPanel");
        edt(() -> { fill.run(p); return null; });
        // Clicks Next at most ten times while the dialog shows; a wizard that is still open after
        // that is left open, and the caller's later await then fails.
        for (int i = 0; i < 10 && edt(d::isShowing); i++) edt(() -> { ((javax.swing.JButton) get(d, "mBtnNext")).doClick(); return null; });
    }

    interface Fill { void run(AddContactCardPanel p) throws Exception; }

    @Test
    public void browserShowsGroupTreeAndTable() throws Exception {
        assertNotNull(find(b, ContactsTree.class, t -> t.getRowCount() >= 5)); // all contacts + 4 system groups
        assertNotNull(find(b, ContactsTable.class, t -> true));
    }

    @Test
    public void newEmployeeThroughWizardGetsServerKey() throws Exception {
        // Runs through later so that the test thread can drive the wizard this opens.
        later(() -> Pyro_Manager.createNewContact(s.conn));
        wizard(p -> {
            ((JTextField) get(p, "mNameTF")).setText("Anna");
            ((JTextField) get(p, "mSurnameTF")).setText("Berg");
            ((JToggleButton) get(p, "mEmployeeChkBox")).setSelected(true);
        });
        // The wait covers both the server key and the employee flag reaching the handler's copy.
        await("Anna", () -> contact("Anna") != null && contact("Anna").isEmployee());
    }

    @Test
    public void filterByTextAndGroup() throws Exception {
        // Only Carl and Cleo contain a c; Bo is there so that the search has something to hide.
        ContactInterface carl = add("Carl"), cleo = add("Cleo");
        add("Bo");
        ContactGroupInterface club = addGroup("Club");
        // Cleo alone joins Club, so selecting Club must narrow the table to her.
        h.addGroupRef(club, cleo);
        // One entry per listener call, telling whether that call ran on the event dispatch thread;
        // copy-on-write since calls may come from any thread.
        List<Boolean> onEventThread = new CopyOnWriteArrayList<>(); // per call of the table's selection listeners
        ContactSelectionListener l = new ContactSelectionListener() {
            public void contactSelected(ContactInterface c, int n) { onEventThread.add(SwingUtilities.isEventDispatchThread()); }
            public void contactGroupSelected(ContactGroupInterface g, int n) {}
        };
        ContactsTable table = get(b, "mTable");
        edt(() -> { table.addContactSelectionListener(l); return null; });
        // The main group is selected before the text is set, so the search works on the whole
        // contact list.
        edt(() -> { b.contactGroupSelected(h.getMainContactGroup(), 1); ((JTextField) get(b, "mSearchField")).setText("c"); return null; });
        assertArrayEquals(new int[] {carl.getKey(), cleo.getKey()}, shownKeys());
        edt(() -> { table.removeContactSelectionListener(l); return null; });
        // The listener was removed first so that later selections do not add to the list; the list
        // must be non-empty and hold no false.
        assertTrue("the filtered list's selection reaches listeners on the event thread: " + onEventThread, !onEventThread.isEmpty() && !onEventThread.contains(false));
        edt(() -> { b.contactGroupSelected(club, 1); return null; }); // click on the group
        assertArrayEquals(new int[] {cleo.getKey()}, shownKeys());
        edt(() -> { b.contactGroupSelected(h.getOthersGroup(), 1); return null; });
        // The search text c is still set, so Others leaves Bo out and shows Carl and Cleo, neither
        // of whom has a customer, employee or supplier part.
        assertArrayEquals(new int[] {carl.getKey(), cleo.getKey()}, shownKeys()); // no customer/employee/supplier part
    }

    @Test
    public void detailsOfClickedContact() throws Exception {
        ContactInterface c = add("Dora");
        edt(() -> { b.contactSelected(c, 1); return null; });
        // The details count as shown when some visible label carries the name.
        assertNotNull(edt(() -> find(b, JLabel.class, l -> l.isShowing() && l.getText() != null && l.getText().contains("Dora"))));
    }

    @Test
    public void deletedNextOfKinMakesNoContact() throws Exception {
        ContactInterface kin = add("Jon");
        Contact ida = new Contact(0);
        ida.setName("Ida");
        // Both next-of-kin references point at Jon's key before Jon is deleted.
        ida.getEmployeeInfo().setNextOfKin(kin.getKey());
        ida.getEmployeeInfo().setNextOfKin2(kin.getKey());
        h.commit(ida);
        await("Ida", () -> contact("Ida") != null);
        kin.setDeleted(true);
        h.commit(kin);
        await("deletion", () -> contact("Jon") == null);
        edt(() -> { b.contactSelected(contact("Ida"), 1); return null; });
        // Click count 2 opens the editor; it runs through later so that wizard can drive it.
        later(() -> b.contactSelected(contact("Ida"), 2)); // the editor with its next-of-kin lists
        boolean[] ticked = new boolean[2];
        // The fill only reads the two boxes; the Continue clicks then store whatever the editor
        // shows.
        wizard(p -> { ticked[0] = ((JToggleButton) get(p, "mNOKChkBox")).isSelected(); ticked[1] = ((JToggleButton) get(p, "mNOK2ChkBox")).isSelected(); });
        assertArrayEquals(new boolean[] {false, false}, ticked); // the deleted next of kin is none, not the combo's first entry
        // Going through the editor must store 0 for both references in place of Jon's key.
        await("no next of kin stored", () -> contact("Ida").getEmployeeInfo().getNextOfKin() == 0 && contact("Ida").getEmployeeInfo().getNextOfKin2() == 0);
        assertNull(h.getContact(kin.getKey(), false));
    }

    @Test
    public void editByDoubleClick() throws Exception {
        ContactInterface c = add("Eva");
        later(() -> b.contactSelected(c, 2));
        wizard(p -> ((JTextField) get(p, "mCityTF")).setText("Lund"));
        await("city", () -> "Lund".equals(contact("Eva").getCity()));
    }

    @Test
    public void rolesTakenOffReachOtherClient() throws Exception {
        Contact c = new Contact(0);
        c.setName("Lars");
        // The getters are called, as the wizard fills them, so that all three parts are present,
        // which the check on the second client expects.
        c.getCustomerInfo();
        c.getEmployeeInfo();
        c.getSupplierInfo().setBIC(""); // as the wizard fills them
        c.getSupplierInfo().setIBAN("");
        h.commit(c);
        await("Lars", () -> contact("Lars") != null);
        ContactInterface lars = contact("Lars");
        ServerConnection other = s.connect(); // a second client
        ContactsHandlerInterface oh = other.getContactsHandler();
        await("Lars in the other client", () -> oh.isInitialized() && oh.getContact(lars.getKey(), false) != null);
        ContactInterface there = oh.getContact(lars.getKey(), false);
        assertTrue(there.isCustomer() && there.isEmployee() && there.isSupplier());
        lars.setCustomer(false); // unticked in the editor of the first client
        lars.setEmployee(false);
        lars.setSupplier(false);
        h.commit(lars);
        // there is the second client's own instance; the wait relies on it being updated in place.
        await("roles gone in the other client", () -> !there.isCustomer() && !there.isEmployee() && !there.isSupplier());
        // A later commit of an unrelated field by the second client must not bring the roles back
        // on the first client.
        there.setCity("Ystad"); // the other client edits something else
        oh.commit(there);
        await("city", () -> "Ystad".equals(lars.getCity()));
        assertFalse(lars.isCustomer() || lars.isEmployee() || lars.isSupplier());
        other.close(true);
    }

    @Test
    public void deleteFromInfoPanel() throws Exception {
        ContactInterface c = add("Fred");
        edt(() -> { b.contactSelected(c, 1); return null; });
        // Delete asks for confirmation, so the click runs through later and answer says yes.
        later(() -> ((javax.swing.JButton) get(get(b, "mInfoPanel"), "mBtnDelete")).doClick());
        answer(JOptionPane.YES_OPTION);
        await("deletion", () -> contact("Fred") == null);
    }

    @Test
    public void addEditDeleteGroup() throws Exception {
        popup(h.getMainContactGroup(), "ADDGROUP");
        JDialog d = showing(ContactsTree.ContactGroupEditor.class);
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText("Crew"); ((javax.swing.JButton) get(d, "mBtnOK")).doClick(); return null; });
        await("Crew", () -> group(h.getMainContactGroup(), "Crew") != null);
        ContactsTree tree = get(b, "mTree");
        // Width of the node before the rename; the longer name must widen it, which shows that the
        // tree re-laid the row and not just the model.
        int width = edt(() -> tree.getPathBounds(path(tree, group(h.getMainContactGroup(), "Crew"))).width);
        popup(group(h.getMainContactGroup(), "Crew"), "EDITGROUP");
        JDialog e = showing(ContactsTree.ContactGroupEditor.class);
        edt(() -> { ((JTextField) get(e, "mNameTF")).setText("Stage crew"); ((javax.swing.JButton) get(e, "mBtnOK")).doClick(); return null; });
        await("rename", () -> group(h.getMainContactGroup(), "Stage crew") != null);
        await("rename in the tree", () -> tree.getPathBounds(path(tree, group(h.getMainContactGroup(), "Stage crew"))).width > width);
        popup(group(h.getMainContactGroup(), "Stage crew"), "DELGROUP");
        answer(JOptionPane.YES_OPTION);
        await("deletion", () -> group(h.getMainContactGroup(), "Stage crew") == null);
    }

    @Test
    public void twoGroupsOfTheSameNameAreBothKept() throws Exception {
        // Two commits with the same name must end as two separate children of the main group,
        // counted by name.
        h.commit(new ContactGroup(0, "Zz twin", "")); // a name that sorts last
        h.commit(new ContactGroup(0, "Zz twin", ""));
        await("both groups", () -> {
            ContactGroupInterface m = h.getMainContactGroup();
            int n = 0;
            for (int i = 0; i < m.getGroupCount(); i++) if ("Zz twin".equals(m.getGroupAt(i).getName())) n++;
            return n == 2;
        });
    }

    @Test
    public void eachGroupRowShowsItsOwnNote() throws Exception {
        ContactGroupInterface north = addGroup("North"), south = addGroup("South");
        north.setNote("north crew");
        h.commit(north);
        south.setNote("south crew");
        h.commit(south);
        ContactsTree tree = get(b, "mTree");
        // ToolTipManager adds itself as a mouse listener to each component registered for tips, so
        // its presence shows that the tree asks for tips.
        assertTrue(edt(() -> Arrays.asList(tree.getMouseListeners()).contains(ToolTipManager.sharedInstance()))); // the tree asks for tips at all
        // Each row's tip must be the note of its own group, not that of another row.
        await("each row's own note", () -> "north crew".equals(tip(tree, north)) && "south crew".equals(tip(tree, south)));
    }

    /** The tooltip that hovering the group's row shows. */
    static String tip(ContactsTree tree, ContactGroupInterface g) {
        Rectangle r = tree.getPathBounds(path(tree, g));
        // A mouse-moved event two pixels inside the row asks the tree for the tip at that point.
        return tree.getToolTipText(new MouseEvent(tree, MouseEvent.MOUSE_MOVED, 0, 0, r.x + 2, r.y + 2, 0, false));
    }

    @Test
    public void moveGroupByDragAndDrop() throws Exception {
        ContactGroupInterface a = addGroup("Alpha"), z = addGroup("Zeta");
        // Alpha dropped on Zeta becomes Zeta's child.
        drop(a, z);
        await("move", () -> a.getParent() == z);
        // Zeta is now Alpha's parent, so this drop would put Zeta under its own child; after a
        // short wait Zeta must still sit under the main group.
        drop(z, a); // below itself: refused
        Thread.sleep(300);
        assertEquals(h.getMainContactGroup(), z.getParent());
    }

    @Test
    public void contactIntoGroupByDragAndDrop() throws Exception {
        ContactInterface c = add("Gus");
        ContactGroupInterface g = addGroup("Gang");
        drop(c, g);
        edt(() -> { b.contactGroupSelected(g, 1); return null; });
        // With Gang selected the table shows only Gus, so the drop added him to the group.
        assertArrayEquals(new int[] {c.getKey()}, shownKeys());
    }

    @Test
    public void addEditDeleteNotes() throws Exception {
        ContactInterface c = add("Hedda");
        edt(() -> { b.contactSelected(c, 1); return null; });
        Object notes = get(get(b, "mInfoPanel"), "mNotesPanel");
        edt(() -> { ((javax.swing.JButton) get(notes, "mBtnCreate")).doClick(); return null; });
        // Create adds one note; the wait also needs its positive server key.
        await("note", () -> c.getNoteCount() == 1 && c.getNoteAt(0).getKey() > 0);
        edt(() -> {
            ((javax.swing.JList<?>) get(notes, "mNotesList")).setSelectedIndex(0);
            ((JTextField) get(notes, "mSubjectTF")).setText("Call back");
            ((JTextPane) get(notes, "mNotePane")).setText("after the show");
            ((javax.swing.JButton) get(notes, "mBtnSave")).doClick();
            return null;
        });
        await("saved note", () -> "after the show".equals(c.getNoteAt(0).getNote()) && "Call back".equals(c.getNoteAt(0).getSubject()));
        // Delete asks for confirmation, so it runs through later and is answered yes.
        later(() -> ((javax.swing.JButton) get(notes, "mBtnDelete")).doClick());
        answer(JOptionPane.YES_OPTION);
        await("note deleted", () -> c.getNoteCount() == 0);
    }

    @Test
    public void newGroupAndContactGetServerKeys() throws Exception {
        // Key 0 asks the handler for a new group, the way sync makes them; the commit must give it
        // a server key.
        ContactGroupInterface g = h.getContactGroup(0); // as SyncManager.sync makes them
        g.setName("Outlook folder");
        h.commit(g);
        ContactInterface c = h.getContact(0);
        c.setName("Kim");
        h.commit(c);
        // Identity checks: the same instances must be registered under their new keys, not copies
        // of them.
        await("server keys", () -> g.getKey() > 0 && c.getKey() > 0 && h.getContactGroup(g.getKey(), false) == g && h.getContact(c.getKey(), false) == c);
    }
}
