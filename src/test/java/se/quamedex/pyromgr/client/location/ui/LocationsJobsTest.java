package se.quamedex.pyromgr.client.location.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static se.quamedex.pyromgr.client.StandIn.*;

import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.event.MouseEvent;
import java.lang.reflect.Constructor;

import javax.swing.JButton;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTextPane;
import javax.swing.tree.TreePath;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import se.quamedex.pyromgr.client.StandIn;
import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;

/** Locations jobs through the locations browser of a client logged in to the server stand-in. */
public class LocationsJobsTest {
    static StandIn s;
    static LocationStorageInterface st;
    static LocationBrowser b;

    @BeforeClass
    public static void open() throws Exception {
        s = new StandIn();
        st = s.conn.getLocationsHandler();
        b = edt(() -> (LocationBrowser) st.getBrowser()); // View > Locations
    }

    @AfterClass
    public static void close() { s.close(); }

    static LocationInterface loc(String name) {
        // getAll is null until the storage holds any location, so a caller waiting on loc gets
        // null rather than an exception.
        if (st.getAll() == null) return null; // none yet
        for (Object o : st.getAll())
            if (name.equals(((LocationInterface) o).getName()) && ((LocationInterface) o).getKey() > 0) return (LocationInterface) o;
        return null;
    }

    /** Types the name into the showing location dialog and presses OK. */
    static void dialog(String name) throws Exception {
        EditLocationDialog d = showing(EditLocationDialog.class);
        edt(() -> { ((JTextField) get(d, "mNameTF")).setText(name); ((JButton) get(d, "mBtnOK")).doClick(); return null; });
        // Returns only once a location with that name and a positive key is stored, so callers can
        // read it with loc straight afterwards.
        await(name, () -> loc(name) != null);
    }

    static LocationInterface add(String name) throws Exception {
        later(b::doNew); // File > New
        dialog(name);
        return loc(name);
    }

    static TreePath path(LocationTree tree, LocationInterface l) {
        // getRowCount counts only visible rows, so every row is expanded first; the bound is read
        // again on each pass, so children revealed by one expansion are expanded in turn.
        for (int row = 0; row < tree.getRowCount(); row++) tree.expandRow(row);
        for (int row = 0; row < tree.getRowCount(); row++)
            if (tree.getPathForRow(row).getLastPathComponent() instanceof LocationTree.LocationNode
                && ((LocationTree.LocationNode) tree.getPathForRow(row).getLastPathComponent()).getLocation() == l) return tree.getPathForRow(row);
        // No node holds the location yet; moveByDragAndDrop catches this while the tree has not
        // caught up.
        throw new AssertionError(l.getName());
    }

    /** Right-clicks the location's node and chooses the popup item named by that constant of the tree. */
    static void popup(LocationInterface l, String action) throws Exception {
        LocationTree tree = get(b, "mTree");
        // action names a field of the tree whose string value is the popup item's text, such as
        // ADDLOC or DELLOC.
        String item = get(tree, action);
        Rectangle r = edt(() -> tree.getPathBounds(path(tree, l)));
        // A right-button press flagged as a popup trigger, two pixels inside the node's bounds, so
        // the popup acts on that node.
        edt(() -> { tree.dispatchEvent(new MouseEvent(tree, MouseEvent.MOUSE_PRESSED, 0, MouseEvent.META_DOWN_MASK, r.x + 2, r.y + 2, 1, true, MouseEvent.BUTTON3)); return null; });
        JPopupMenu menu = get(tree, "mPopupMenu");
        // The click goes through later because the chosen item opens a dialog, either the location
        // dialog or the delete question, which the test thread then handles.
        later(() -> find(menu, JMenuItem.class, m -> item.equals(m.getText())).doClick());
    }

    @Test
    public void browserShowsTreeAndInfo() throws Exception {
        LocationInterface l = add("Harbour");
        assertNotNull(find(b, LocationTree.class, t -> true));
        edt(() -> { b.locationSelected(l, 1); return null; });
        assertEquals("Harbour", edt(() -> ((javax.swing.JLabel) get(get(b, "mInfoPanel"), "mNameLabel")).getText()));
    }

    @Test
    public void createByFileNewAndTreePopup() throws Exception {
        LocationInterface park = add("Park");
        popup(park, "ADDLOC");
        dialog("Pond");
        await("Pond under Park", () -> loc("Pond").getParent() == park); // the echo names it first, then sets the parent
    }

    @Test
    public void editFromInfoPanel() throws Exception {
        LocationInterface l = add("Square");
        LocationTree tree = get(b, "mTree");
        edt(() -> { tree.setSelectionPath(path(tree, l)); return null; }); // its node clicked
        later(() -> ((JButton) get(get(b, "mInfoPanel"), "mBtnEdit")).doClick());
        EditLocationDialog d = showing(EditLocationDialog.class);
        edt(() -> { ((JTextPane) get(d, "mNotePane")).setText("x".repeat(300)); return null; }); // a long note
        dialog("Town square");
        await("long note", () -> loc("Town square").getNote().length() == 300);
        javax.swing.JLabel name = get(get(b, "mInfoPanel"), "mNameLabel");
        await("new name in the info panel", () -> "Town square".equals(name.getText()));
        edt(() -> { // the node's label is measured for the new name, not cut
            TreePath p = path(tree, l);
            // The renderer is asked for the node as selected, collapsed, a leaf, at row 0 and
            // without focus; only its preferred width is compared with the laid-out width.
            assertEquals(tree.getCellRenderer().getTreeCellRendererComponent(tree, p.getLastPathComponent(), true, false, true, 0, false).getPreferredSize().width, tree.getPathBounds(p).width);
            return null;
        });
    }

    @Test
    public void deleteFromTreePopup() throws Exception {
        LocationInterface l = add("Quarry");
        popup(l, "DELLOC");
        answer(JOptionPane.YES_OPTION);
        await("deletion", () -> loc("Quarry") == null);
    }

    @Test
    public void moveByDragAndDrop() throws Exception {
        LocationInterface hill = add("Hill"), top = add("Top");
        drop(top, hill);
        LocationTree tree = get(b, "mTree");
        await("move", () -> { // the parent is set before the tree's node is moved
            try { return top.getParent() == hill && ((LocationTree.LocationNode) path(tree, top).getParentPath().getLastPathComponent()).getLocation() == hill; }
            catch (AssertionError notYetInTheTree) { return false; }
        });
        drop(hill, top); // below itself: refused
        // A refused drop leaves nothing to wait for, so a fixed pause gives any reply time to
        // arrive before the parent is checked.
        Thread.sleep(300);
        assertEquals(hill, top.getParent());
    }

    static void drop(LocationInterface dragged, LocationInterface on) throws Exception {
        LocationTree tree = get(b, "mTree");
        // DragInfo, nested in the tree, is built by reflection from the tree and the dragged
        // location, and serves as the drop's Transferable.
        Constructor<?> info = Class.forName(LocationTree.class.getName() + "$DragInfo").getDeclaredConstructor(LocationTree.class, LocationInterface.class);
        info.setAccessible(true);
        Transferable t = (Transferable) info.newInstance(tree, dragged);
        edt(() -> {
            Rectangle r = tree.getPathBounds(path(tree, on));
            // getTransferable returns the DragInfo, and acceptDrop and dropComplete do nothing, so
            // the tree's drop handler runs without a real drag session.
            tree.drop(new DropTargetDropEvent(tree.getDropTarget().getDropTargetContext(), new Point(r.x + 2, r.y + 2), DnDConstants.ACTION_MOVE, DnDConstants.ACTION_MOVE) {
                public Transferable getTransferable() { return t; }
                public void acceptDrop(int a) {}
                public void dropComplete(boolean ok) {}
            });
            return null;
        });
    }
}
