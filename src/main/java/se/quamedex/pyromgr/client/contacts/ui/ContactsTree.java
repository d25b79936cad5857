/*
 * Shows the contacts handler's groups as a tree and lets the user rearrange them. Dragging a group
 * onto another group gives it a new parent, and dropping a contact onto a group adds a group
 * reference. A right-click menu adds, deletes or edits a group through a modal editor dialog.
 * These actions never change tree nodes directly; they commit to the contacts handler. Nodes
 * change only when a group's listener callback arrives or `refresh` reloads the model. A left
 * click on a group reports it, with the click count, to the registered selection listeners.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.Spring;
import javax.swing.SpringLayout;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.contacts.ContactGroup;
import se.quamedex.pyromgr.client.contacts.ContactGroupInterface;
import se.quamedex.pyromgr.client.contacts.ContactGroupListener;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactSelectionListener;
import se.quamedex.pyromgr.client.contacts.ContactsBrowserInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;

/**
 * The tree is its own mouse listener, drag-gesture listener, drag source listener and drop target
 * listener, so every callback below runs against this component's rows and paths.
 */
public class ContactsTree
    extends JTree
    implements MouseListener,
               DragGestureListener,
               DragSourceListener,
               DropTargetListener
{
    private static final String ADDGROUP;
    private static final String DELGROUP;
    private static final String ADDGROUPTITLE;
    private static final String EDITGROUP;
    private static final String EDITGROUPTITLE;

    private static final String CONFDELCONTACTFMT;
    private static final String CONFDELCONTACTTITLE;

    private static final String CONFDELGROUPFMT;
    private static final String CONFDELGROUPTITLE;

    static {
        // Each label and prompt is read once, at class load, from the "ContactStrings" bundle in
        // the user's locale. A missing key throws from getString and makes the class fail to
        // initialise.
        ResourceBundle bundle = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
        ADDGROUP        = bundle.getString("addgroup");
        DELGROUP        = bundle.getString("delgroup");
        ADDGROUPTITLE   = bundle.getString("addgrouptitle");
        EDITGROUP       = bundle.getString("editgroup");
        EDITGROUPTITLE  = bundle.getString("editgrouptitle");

        CONFDELCONTACTFMT   = bundle.getString("confdelcontact");
        CONFDELCONTACTTITLE = bundle.getString("confdelcontacttitle");

        CONFDELGROUPFMT     = bundle.getString("confdelgroup");
        CONFDELGROUPTITLE   = bundle.getString("confdelgrouptitle");

        ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
    }

    /**
     * Holds the one flavor that `drop` uses to read the dragged `DragInfo` back. If building the
     * flavor throws, the error is printed and the slot stays null.
     */
    private static final DataFlavor[] DATAFLAVORS = new DataFlavor[1];
    static
    {
        try
        {
            // The local object reference MIME type passes the object itself within the same JVM
            // rather than a serialised copy.
            DATAFLAVORS[0] = new DataFlavor("application/x-java-jvm-local-objectref");
        }
        catch (Exception e)
        {
            System.err.println("Exception in ContactsTree static init:");
            System.err.println("\t" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * `mDragSource` is the shared default drag source. `mDropTarget` is kept so the drop
     * registration stays referenced for the tree's lifetime.
     */
    private DragSource                   mDragSource;
    private DropTarget                   mDropTarget;

    /**
     * Invisible root with a null group, built in the constructor. `Model.getRoot` returns this
     * field, so it must be set before the model is installed.
     */
    private ContactGroupNode             mMasterNode             = null;
    private ContactsBrowserInterface     mBrowser;
    /**
     * Created on the first add and set back to null when the last listener leaves. A null value
     * means no one is notified on clicks.
     */
    private LinkedList                   mSelectionListeners;
    /**
     * The popup is reused between clicks. It is cleared and refilled by `showPopupMenu`, and set
     * to null when nothing was shown.
     */
    private JPopupMenu                   mPopupMenu;

    public ContactsTree(ContactsBrowserInterface browser)
    {
        mBrowser = browser;

        // Each top-level group becomes a child of the hidden root. The `ContactGroupNode`
        // constructor builds the subtree beneath it recursively. A null list leaves the tree
        // empty.
        List contactgroups = browser.getConnection().getContactsHandler().getDefaultGroups();

        mMasterNode = new ContactGroupNode(null);
        if (contactgroups != null)
            for (int x = 0;x < contactgroups.size();x++)
                mMasterNode.add(new ContactGroupNode((ContactGroupInterface) contactgroups.get(x)));

        mDragSource = DragSource.getDefaultDragSource();
        // Only move gestures start a drag, and `dragGestureRecognized` further limits which rows
        // can be dragged.
        mDragSource.createDefaultDragGestureRecognizer(this,
                                                       DnDConstants.ACTION_MOVE,
                                                       this);
        mDropTarget = new DropTarget(this, this);

        setModel(new Model(mMasterNode));
        // With the root hidden and no root handles, the default groups look like top-level
        // entries.
        setRootVisible(false);
        setShowsRootHandles(false);
        setCellRenderer(new CellRenderer());
        // The tooltip manager must know about the tree, or the per-row tooltip set by the renderer
        // would never appear.
        ToolTipManager.sharedInstance().registerComponent(this);
        addMouseListener(this);
        // `getRowCount` is re-read on every pass. Rows revealed by expanding a row are reached
        // later in the same loop, so every nested group starts out expanded.
        for (int row = 0;row < getRowCount();row++)
            expandRow(row);

    }

    public void addContactSelectionListener(ContactSelectionListener l)
    {
        // Duplicates are refused with `contains`, so adding the same listener twice still gives it
        // one notification per click.
        if (mSelectionListeners == null)
            mSelectionListeners = new LinkedList();
        if (!mSelectionListeners.contains(l))
           mSelectionListeners.add(l);
    }

    public void removeContactSelectionListener(ContactSelectionListener l)
    {
        if (mSelectionListeners != null)
        {
            mSelectionListeners.remove(l);
            // Dropping the empty list back to null keeps the null check in `mouseClicked` as the
            // only test for "no listeners".
            if (mSelectionListeners.size() == 0)
                mSelectionListeners = null;
        }
    }

    //  DragSourceListener implementation
    public void dragDropEnd(DragSourceDropEvent e)
    {
    }

    //  from DragSourceListener
    public void dragEnter(DragSourceDragEvent e)
    {
    }

    //  from DropTargetListener
    public void dragEnter(DropTargetDragEvent e)
    {
    }

    //  from DragSourceListener
    public void dragExit(DragSourceEvent e)
    {
    }

    //  from DropTargetListener
    public void dragExit(DropTargetEvent e)
    {
    }

    //  from DragGestureListener
    public void dragGestureRecognized(DragGestureEvent e)
    {
        // The drag origin is mapped to a row and a path. A row of -1 means the press was not over
        // any node, and then nothing is dragged.
        Point              dragOrigin = e.getDragOrigin();
        int                x          = (int) dragOrigin.getX(),
                           y          = (int) dragOrigin.getY();
        int                row        = getRowForLocation(x, y);
        TreePath           path       = getPathForLocation(x, y);
        Object             node       = null;
        ContactGroupInterface       group      = null;
        if (row != -1)
        {
            node = path.getLastPathComponent();
            if (node instanceof ContactGroupNode)
                group = ((ContactGroupNode) node).getGroup();
        }

        // Only group nodes whose group key is above zero start a drag. Contact nodes and groups
        // with a zero or negative key are left alone.
        if (group != null && group.getKey() > 0)
        {
            // The `DragInfo` is handed to the drag as its transferable, and `drop` reads its
            // `data` field back through `DATAFLAVORS[0]`.
            DragInfo di = new DragInfo(group);
            e.startDrag(DragSource.DefaultMoveDrop,
                        di,
                        this);
        }
    }

    //  from DragSourceListener
    public void dragOver(DragSourceDragEvent e)
    {
    }

    //  from DropTargetListener
    public void dragOver(DropTargetDragEvent e)
    {
        // expand the target node if collapsed
        int              row = getRowForLocation(e.getLocation().x, e.getLocation().y);
        // Opens a collapsed row while the pointer hovers over it, so a group nested inside can be
        // reached as a drop target.
        if (!isExpanded(row))
            expandRow(row);

    }

    //  from DropTargetListener
    public void drop(DropTargetDropEvent e)
    {
        // Accept move drops
        e.acceptDrop(DnDConstants.ACTION_MOVE );

        // Get the transfer which can provide the dropped item data
        Transferable transferable = e.getTransferable();

        // Get the data to be transferred
        if ( transferable != null )
        {
            try
            {
                // The cast expects the transferable to carry a `DragInfo`. Any other object throws
                // a ClassCastException, which lands in the catch below.
                DragInfo  dragedInfo = (DragInfo) transferable.getTransferData(DATAFLAVORS[0]);
                if (dragedInfo != null)
                {
                    Point              location = e.getLocation();
                    int                x          = (int) location.getX(),
                                       y          = (int) location.getY();
                    // The drop point is resolved the same way as the drag origin. A row of -1
                    // leaves `targetgroup` null.
                    int                row        = getRowForLocation(x, y);
                    TreePath           path       = getPathForLocation(x, y);
                    Object             node       = null;
                    ContactGroupInterface       targetgroup = null,
                                       group       = null;
                    ContactInterface            contact     = null;
                    if (row != -1)
                    {
                        node = path.getLastPathComponent();
                        if (node instanceof ContactGroupNode)
                            targetgroup = ((ContactGroupNode) node).getGroup();
                    }
                    // Dropping outside a group, or onto a system group, is refused with a beep.
                    // The code then falls through to report the drop as failed.
                    if (targetgroup == null || targetgroup.isSystemGroup())
                    {
                        Toolkit.getDefaultToolkit().beep();
                    }
                    else
                    {
                        if (dragedInfo.data instanceof ContactGroupInterface)
                            group = (ContactGroupInterface) dragedInfo.data;
                        else if (dragedInfo.data instanceof ContactInterface)
                            contact = (ContactInterface) dragedInfo.data;

                        // A group dropped onto itself matches neither branch, yet the drop is
                        // still reported as complete without any commit.
                        if (group != null && targetgroup != group)
                        {
                            // moves the selected group to a new parent
                            boolean failed = false;
                            // Walks up from the target's parent. If the dragged group is found
                            // there, the target lies inside it, and the move would make a group
                            // its own ancestor. For example, dragging A onto its grandchild C
                            // visits C's parent B and then A, so `failed` is set.
                            ContactGroupInterface iter = targetgroup.getParent();
                            while (iter != null)
                            {
                                if (iter == group)
                                {
                                    failed = true;
                                    break;
                                }
                                iter = iter.getParent();
                            }
                            if (failed)
                            {
                                Toolkit.getDefaultToolkit().beep();
                            }
                            else
                            {
                                // The new parent is set on a `ContactGroup` built from the dragged
                                // group, and that object is what gets committed.
                                ContactGroup gr = new ContactGroup(group);
                                // The main contact group is recorded as a null parent.
                                // `AddGroupAction` and `EditGroupAction` use the same convention.
                                if (targetgroup == mBrowser.getConnection().getContactsHandler().getMainContactGroup())
                                    targetgroup = null;
                                gr.setParent(targetgroup, false);
                                mBrowser.getConnection().getContactsHandler().commit(gr);
                            }
                        }
                        else if (contact != null)
                            mBrowser.getConnection().getContactsHandler().addGroupRef(targetgroup, contact);
                        // Returning here skips the `dropComplete(false)` at the end. That call is
                        // reached only by the refused and failed paths.
                        e.dropComplete(true);
                        return;
                    }
                }
            }
            catch (Exception ex)
            {
                // Any failure while reading or applying the transfer is logged, and the drop is
                // then reported as failed below.
                ex.printStackTrace();
            }
        }
        // Reached when there is no transferable, no DragInfo, the target was refused, or reading the transfer failed.
        e.dropComplete(false);
    }

    //  from DragSourceListener
    public void dropActionChanged(DragSourceDragEvent e)
    {
    }

    //  from DropTargetListener
    public void dropActionChanged(DropTargetDragEvent e)
    {
    }

    /**
     * Reloads the model from the existing node objects. Nodes are not rebuilt from the contacts
     * handler.
     */
    public void refresh()
    {
        ((Model) getModel()).reload();
    }

    /**
     * Makes a fresh node on every call. The `ContactGroupNode` constructor uses it to build
     * children, which in turn build their own children.
     */
    private ContactGroupNode getNodeFromGroup(ContactGroupInterface group)
    {
       return new ContactGroupNode(group);
    }

    //  Mouse listener support
    public void mouseClicked(MouseEvent e)
    {
        // The popup trigger is tested in clicked, pressed and released, because platforms differ
        // in which mouse event carries it.
        if (e.isPopupTrigger())
        {
            showPopupMenu(e);
        }
        // The left button notifies selection listeners even when the same click was also a popup
        // trigger. The click count is passed along so listeners can tell a double click from a
        // single one.
        if (e.getButton() == MouseEvent.BUTTON1)
        {
            int        row       = getRowForLocation(e.getX(), e.getY());
            TreePath   path      = getPathForLocation(e.getX(), e.getY());
            Object     selection = null;
            if (row != -1)
            {
                selection = path.getLastPathComponent();
                if (selection instanceof ContactGroupNode)
                {
                    if (mSelectionListeners != null)
                    {
                        ContactsTree.ContactGroupNode selected = (ContactsTree.ContactGroupNode) selection;
                        Iterator iter = mSelectionListeners.iterator();
                        ContactSelectionListener listener;
                        while (iter.hasNext())
                        {
                           // Null entries in the listener list are skipped rather than called.
                           listener = (ContactSelectionListener) iter.next();
                           if (listener != null)
                              listener.contactGroupSelected(selected.getGroup(), e.getClickCount());
                        }
                    }
                }
            }
        }
    }

    public void mousePressed(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopupMenu(e);
        }
    }

    public void mouseReleased(MouseEvent e)
    {
        if (e.isPopupTrigger())
        {
            showPopupMenu(e);
        }
    }

    public void mouseEntered(MouseEvent e)
    {
    }

    public void mouseExited(MouseEvent e)
    {
    }

    /**
     * An existing menu is hidden and emptied before reuse, so items from the previous click never
     * pile up.
     */
    private void showPopupMenu(MouseEvent e)
    {
        if (mPopupMenu != null)
        {
            mPopupMenu.setVisible(false);
            mPopupMenu.removeAll();
        }
        else
            mPopupMenu = new JPopupMenu();

        TreePath   path  = getPathForLocation(e.getX(), e.getY());
        // A menu is shown only over a group node. Any other spot sets the menu to null, and the
        // next call creates a new one.
        if (path != null)
        {
            Object     node  = path.getLastPathComponent();
            if (node instanceof ContactsTree.ContactGroupNode)
            {
                ContactsTree.ContactGroupNode grpnode = (ContactsTree.ContactGroupNode) node;
                // Each action is built for the clicked node and decides its own availability
                // through `isEnabled`, for example refusing system groups.
                mPopupMenu.add(new AddGroupAction(grpnode));
                mPopupMenu.add(new DelGroupAction(this, grpnode));
                mPopupMenu.addSeparator();
                mPopupMenu.add(new EditGroupAction(grpnode));
                mPopupMenu.show(this, e.getX(), e.getY());
                return;
            }
        }
        mPopupMenu = null;
    }

    /**
     * The model forwards to `DefaultTreeModel` with `asksAllowsChildren` on. A node's leaf status
     * therefore comes from `getAllowsChildren`, not from its current child count.
     */
    protected class Model
        extends DefaultTreeModel
    {
        protected Model(ContactGroupNode root)
        {
            super(root, true);
        }

        /**
         * Always reports true, matching the `true` passed to the super constructor. An empty group
         * marked as allowing children still draws as a folder.
         */
        public boolean asksAllowsChildren()
        {
           return true;
        }

        /**
         * Returns the master node instead of whatever root was passed in. The constructor passes
         * that same node, so the two agree.
         */
        public Object getRoot()
        {
            return mMasterNode;
        }
    }

    /**
     * Tree node for one group. It is also that group's listener, so changes reported by the group
     * update this node's label and children.
     */
    protected class ContactGroupNode
        extends DefaultMutableTreeNode
        implements ContactGroupListener
    {
        private ContactGroupInterface mGroup;

        protected ContactGroupNode(ContactGroupInterface group)
        {
            mGroup               = group;

            String name      = (group != null ? group.getName() : "root");
            int    size      = (group != null ? group.getGroupCount() : 0);


            // The user object is the group name. The default renderer shows it through `toString`,
            // which is why `nameChanged` must replace it.
            setUserObject(name);
            if (group != null)
            {
                // Each node registers itself as a listener on its group. Every node built for the
                // same group adds another listener.
                group.addContactGroupListener(this);
            }
            // Children are allowed for the root, for groups that already have subgroups, and for
            // the main group. Any other empty group starts as a leaf.
            setAllowsChildren(group == null ||
                              size > 0 ||
                              group == mBrowser.getConnection().getContactsHandler().getMainContactGroup());
            // Building the node builds its whole subtree at once, one `getNodeFromGroup` call per
            // subgroup.
            for (int i = 0;i < size;i++)
                add(getNodeFromGroup(group.getGroupAt(i)));
        }

        public ContactGroupInterface getGroup()
        {
            return mGroup;
        }

        public void nameChanged(ContactGroupInterface group, String oldname)
        {
            if (group == mGroup)
            {
                String name      = (group != null ? group.getName() : "root");
                // The label changes at once, but the model is told later on the event thread. The
                // repaint then happens on the Swing thread whatever thread reported the rename.
                setUserObject(name);
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                        ((Model) getModel()).nodeChanged(ContactGroupNode.this);
                    }
                });
            }
        }

        public void noteChanged(ContactGroupInterface group, String oldnote)
        {
        }

        /**
         * Finds the first child whose name sorts after the new group, using case-sensitive
         * `String.compareTo`. For children "Alpha" and "Delta" with a new "Beta", the loop stops
         * at index 1, so "Beta" goes between them. If no child sorts after the new name,
         * `insertpos` stays -1 and the node is appended.
         */
        public void subGroupAdded(ContactGroupInterface group, ContactGroupInterface subgroup)
        {
            int              i,
                             insertpos = -1,
                             size      = getChildCount();
            // The new node, with its subtree and group listener, is built right away. Only the
            // insertion into this node is deferred to the event thread.
            final ContactGroupNode    node      = new ContactGroupNode(subgroup);

            // keep the children sorted by name
            if (size > 0)
            {
                TreeNode         child;
                ContactGroupNode groupnode;
                for (i = 0;i < size;i++)
                {
                    child = getChildAt(i);
                    if (child instanceof ContactGroupNode)
                    {
                        groupnode = (ContactGroupNode) child;
                        if (groupnode != null)
                        {
                            if (groupnode.getGroup().getName().compareTo(subgroup.getName()) > 0)
                            {
                                insertpos = i;
                                break;
                            }
                        }
                    }
                }
            }
            else
                setAllowsChildren(true);
            final int pos = insertpos;
            SwingUtilities.invokeLater(new Runnable() {
                public void run()
                {
                    if (pos != -1)
                        insert(node, pos);
                    else
                        add(node);
                    ((Model) getModel()).nodeStructureChanged(ContactGroupNode.this);
                }
            });
        }

        /**
         * The child to drop is found by group identity, not by name.
         */
        public void subGroupDeleted(ContactGroupInterface group, final ContactGroupInterface subgroup)
        {
            int              i,
                             removeidx = -1,
                             size      = getChildCount();
            if (size > 0)
            {
                TreeNode         child;
                ContactGroupNode groupnode;
                for (i = 0;i < size;i++)
                {
                    child = getChildAt(i);
                    if (child instanceof ContactGroupNode)
                    {
                        groupnode = (ContactGroupNode) child;
                        if (groupnode != null)
                        {
                            if (groupnode.getGroup() == subgroup)
                            {
                                removeidx = i;
                                break;
                            }
                        }
                    }
                }
            }

            // When this is the only child, `setAllowsChildren(false)` on a
            // `DefaultMutableTreeNode` also removes all children. This path runs at once rather
            // than on the event thread, and turns the group back into a leaf.
            if (size == 1)
            {
                setAllowsChildren(false);
                ((Model) getModel()).nodeStructureChanged(this);
            }
            else
            {
                // Otherwise the found index is removed later on the event thread, and the subtree
                // is reported as changed.
                final int idx = removeidx;
                SwingUtilities.invokeLater(new Runnable() {
                    public void run()
                    {
                       remove(idx);
                       ((Model) getModel()).nodeStructureChanged(ContactGroupNode.this);
                    }
                });
            }
        }

        public void referenceAdded(ContactGroupInterface group, ContactInterface contact)
        {
        }

        public void referenceDeleted(ContactGroupInterface group, ContactInterface contact)
        {
        }

    }


    /**
     * Renderer that adds a tooltip and icons on top of the default label. The cast below assumes
     * every row is a `ContactGroupNode`.
     */
    class CellRenderer
        extends DefaultTreeCellRenderer
    {
        private Icon mCustomersIcon,
                     mEmployeesIcon,
                     mSuppliersIcon,
                     mOthersIcon;

        private CellRenderer()
        {
        }

        public Component getTreeCellRendererComponent(JTree tree, Object obj, boolean selected, boolean expanded, boolean root, int row, boolean hasFocus)
        {
            ContactsTree.ContactGroupNode node = (ContactsTree.ContactGroupNode) obj;
            Component  comp = super.getTreeCellRendererComponent(tree, obj, selected, expanded, root, row, hasFocus);
            if (comp instanceof JLabel)
            {
                ContactGroupInterface group = node.getGroup();
                // The four icons are loaded together from the classpath on the first render, and
                // later renders reuse them.
                if (mCustomersIcon == null)
                {
                    ClassLoader loader = getClass().getClassLoader();
                    URL url = loader.getResource("se/quamedex/pyromgr/client/rsrc/customer.gif");
                    mCustomersIcon = new ImageIcon(url);
                    url = loader.getResource("se/quamedex/pyromgr/client/rsrc/employee.gif");
                    mEmployeesIcon = new ImageIcon(url);
                    url = loader.getResource("se/quamedex/pyromgr/client/rsrc/supplier.gif");
                    mSuppliersIcon = new ImageIcon(url);
                    url = loader.getResource("se/quamedex/pyromgr/client/rsrc/other.gif");
                    mOthersIcon = new ImageIcon(url);
                }

                Icon icon = null;
                // Each row's tooltip is its own group's note, which the tree asks for per row.
                ((JLabel) comp).setToolTipText(group != null ? group.getNote() : null);
                if (group != null)
                {
                    // System groups get their icon by identity against the handler's customers,
                    // employees, suppliers and others groups. A system group matching none of them
                    // keeps the default icon.
                    if (group.isSystemGroup())
                    {
                        ContactsHandlerInterface contactshandler = mBrowser.getConnection().getContactsHandler();
                        if (group == contactshandler.getCustomersGroup())
                            icon = mCustomersIcon;
                        else if (group == contactshandler.getEmployeesGroup())
                            icon = mEmployeesIcon;
                        else if (group == contactshandler.getSuppliersGroup())
                            icon = mSuppliersIcon;
                        else if (group == contactshandler.getOthersGroup())
                            icon = mOthersIcon;

                        if (icon != null)
                            ((JLabel) comp).setIcon(icon);
                    }
                    else if (!node.getAllowsChildren())
                        ((JLabel) comp).setIcon(mOthersIcon);
                }
            }
            return comp;
        }
    }


    class AddGroupAction
        extends BaseAction
    {
        ContactGroupNode mGroupNode;

        private AddGroupAction(ContactGroupNode groupnode)
        {
            super(ADDGROUP);
            mGroupNode = groupnode;
        }

        /**
         * `setVisible(true)` blocks because the editor is modal, so `getGroup` runs only after the
         * dialog closes. It returns null on cancel, and then nothing is committed.
         */
        public void actionPerformed(ActionEvent e)
        {
            ContactGroupEditor edit = new ContactGroupEditor();
            edit.setVisible(true);
            ContactGroupInterface gr = edit.getGroup();
            ContactGroupInterface parent = null;
            if (gr != null)
            {
                // A subgroup of the main group is stored with a null parent. Under any other node,
                // that node's group becomes the parent.
                if (mGroupNode.getGroup() != mBrowser.getConnection().getContactsHandler().getMainContactGroup())
                    parent = mGroupNode.getGroup();
                gr.setParent(parent, false);
                mBrowser.getConnection().getContactsHandler().commit(gr);
            }
        }

        /**
         * New groups cannot be added under system groups.
         */
        public boolean isEnabled()
        {
            return !mGroupNode.getGroup().isSystemGroup();
        }
    }

    class DelGroupAction
        extends BaseAction
    {
        private ContactGroupNode mGroupNode;
        private ContactsTree        mTree;

        private DelGroupAction(ContactsTree tree, ContactGroupNode groupnode)
        {
            super(DELGROUP);
            mGroupNode = groupnode;
            mTree      = tree;
        }

        public void actionPerformed(ActionEvent e)
        {
            ContactGroupInterface gr = mGroupNode.getGroup();
            String msg = se.quamedex.util.ui.StringBuilder.build(CONFDELGROUPFMT, gr.getName());
            // Asks for confirmation using the group name built into the delete message. A result
            // of 0 is `JOptionPane.YES_OPTION`.
            int confirm =JOptionPane.showConfirmDialog(mTree, msg, CONFDELGROUPTITLE, JOptionPane.YES_NO_OPTION);
            if ( confirm == 0)
            {
                // Deletion works by marking the group deleted and committing it. The tree is not
                // touched here.
                gr.setDeleted(true);
                mBrowser.getConnection().getContactsHandler().commit(gr);
            }
        }

        public boolean isEnabled()
        {
            // Both delete and edit are refused for system groups and for the main group.
            if (mGroupNode.getGroup().isSystemGroup())
                return false;
            else
                return  (mGroupNode.getGroup() !=
                         mBrowser.getConnection().getContactsHandler().getMainContactGroup());
        }
    }

    class EditGroupAction
        extends BaseAction
    {
        ContactGroupNode mGroupNode;

        private EditGroupAction(ContactGroupNode groupnode)
        {
            super(EDITGROUP);
            mGroupNode = groupnode;
        }

        public void actionPerformed(ActionEvent e)
        {
            // The editor works on a `ContactGroup` built from the node's group, and only that
            // object is committed.
            ContactGroup group = new ContactGroup(mGroupNode.getGroup());
            ContactGroupEditor edit = new ContactGroupEditor(group);
            edit.setVisible(true);
            // A null from `getGroup` means the user cancelled, or neither name nor note changed.
            // Either way, no commit happens.
            if (edit.getGroup() != null)
            {
                // Keeps the convention that a child of the main group is committed with a null
                // parent.
                if (group.getParent() ==
                     mBrowser.getConnection().getContactsHandler().getMainContactGroup())
                    group.setParent(null, false);
                mBrowser.getConnection().getContactsHandler().commit(group);
            }
        }

        public boolean isEnabled()
        {
            if (mGroupNode.getGroup().isSystemGroup())
                return false;
            else
                return  (mGroupNode.getGroup() !=
                         mBrowser.getConnection().getContactsHandler().getMainContactGroup());
        }
    }

    /**
     * Modal dialog with name and note fields. Callers show it, which blocks until OK or Cancel
     * hides it, and then call `getGroup` once to read the result.
     */
    class ContactGroupEditor
       extends JDialog
       implements ActionListener
    {
        private JTextField               mNameTF;

        private JTextField               mNoteTF;

        private ContactGroupInterface    mGroup;
        private JButton                  mBtnCancel,
                                         mBtnOK;
        private boolean                  mWasCanceled;
        private Timer                    mOKTimer;

        protected ContactGroupEditor()
        {
           this(null);
        }

        /**
         * The title shows whether this is an add or an edit. The fields must be created by
         * `initeditor` before `initfromgroup` can fill them.
         */
        protected ContactGroupEditor(ContactGroupInterface group)
        {
            setTitle((group != null ? EDITGROUPTITLE : ADDGROUPTITLE));

            initeditor();
            mGroup = group;
            if (group != null)
                initfromgroup(group);

            // After packing, the dialog is centred horizontally and placed a third of the way down
            // the screen. On a 1920×1080 screen with a 300×120 dialog, that gives x = 810 and y =
            // 320.
            pack();
            Dimension size = getSize();
            int w = (int) size.getWidth(),
                h = (int) size.getHeight();
            Dimension screensize = Toolkit.getDefaultToolkit().getScreenSize();
            setBounds(((int) screensize.getWidth() - w)/2,
                      ((int) screensize.getHeight() - h)/3,
                      w, h);
            // Modality is what makes `setVisible(true)` block in the calling actions.
            setModal(true);
            setResizable(false);
        }

        /**
         * Both buttons only record the outcome and hide the dialog. The result is read afterwards
         * through `getGroup`.
         */
        public void actionPerformed(ActionEvent e)
        {
            if (e.getSource() == mBtnCancel)
            {
                mWasCanceled = true;
                setVisible(false);
            }
            else if (e.getSource() == mBtnOK)
            {
                mWasCanceled = false;
                setVisible(false);
            }
        }

        /**
         * In add mode, the first call creates the group from the field texts and stores it in
         * `mGroup`. A second call then takes the edit branch and returns null, because the texts
         * now match. This is why callers read the result only once.
         */
        public ContactGroupInterface getGroup()
        {
            if (mWasCanceled)
                return null;
            if (mGroup == null)
            {
                mGroup = new ContactGroup(0, mNameTF.getText(), mNoteTF.getText());
                return mGroup;
            }
            else
            {
                boolean changed = false;
                // In edit mode, name and note are written back only when they differ from the
                // group, so an unchanged dialog yields null.
                if (mNameTF.getText().compareTo(mGroup.getName()) != 0)
                {
                    mGroup.setName(mNameTF.getText());
                    changed = true;
                }
                if (mNoteTF.getText().compareTo(mGroup.getNote()) != 0)
                {
                    mGroup.setNote(mNoteTF.getText());
                    changed = true;
                }
                return (changed ? mGroup : null);
            }
        }

        /**
         * Lays out two label-and-field rows with `SpringLayout`. The labels share one width and
         * the fields share another. The second row starts one vertical space below the bottom of
         * the first row's area.
         */
        private void initeditor()
        {
            SpringLayout sl = new SpringLayout();
            JPanel contentpane = (JPanel) getContentPane();
            contentpane.setLayout(sl);

            JLabel name = new JLabel(StringConstants.NAME + " :");
            JLabel note = new JLabel(StringConstants.NOTE + " :");

            mNameTF = new JTextField("");
            mNoteTF = new JTextField("");

            contentpane.add(name);
            contentpane.add(note);
            contentpane.add(mNameTF);
            contentpane.add(mNoteTF);

            Component[] C = {name, note};
            SpringLayoutHelper.makeSameWidth(sl, C, 2);

            C[0] = mNameTF;
            C[1] = mNoteTF;
            SpringLayoutHelper.makeSameWidth(sl, C, 2, 200);

            Rectangle   area;
            SpringLayout.Constraints   c = sl.getConstraints(name);

            c.setX(SpringLayoutHelper.HORZBORDERSPRING);
            c.setY(SpringLayoutHelper.VERTBORDERSPRING);

            C[0] = name; C[1] = mNameTF;
            // The returned rectangle bounds the first row, and its bottom edge positions the note
            // row.
            area = SpringLayoutHelper.layoutHorizontally(sl, C, 2, true);

            c = sl.getConstraints(note);
            c.setX(SpringLayoutHelper.HORZBORDERSPRING);
            c.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int) area.getMaxY())));
            C[0] = note; C[1] = mNoteTF;
            SpringLayoutHelper.layoutHorizontally(sl, C, 2, true);

            mBtnCancel    = new JButton(StringConstants.CANCEL);
            mBtnOK        = new JButton(StringConstants.OK);

            contentpane.add(mBtnCancel);
            contentpane.add(mBtnOK);

            mBtnCancel.addActionListener(this);
            mBtnOK.addActionListener(this);

            C[0] = mBtnCancel; C[1] = mBtnOK;
            SpringLayoutHelper.makeSameWidth(sl, C, 2);

            // button order follows the platform convention
            JButton left  = (Pyro_Manager.isRunningOnOSX ? mBtnCancel : mBtnOK),
                    right = (Pyro_Manager.isRunningOnOSX ? mBtnOK : mBtnCancel);

            // The right-hand button lines up with the note field's right edge, just below it. The
            // left button sits one horizontal space to its left.
            sl.putConstraint(SpringLayout.EAST, right, 0, SpringLayout.EAST, mNoteTF);
            sl.putConstraint(SpringLayout.NORTH, right, SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH, mNoteTF);
            sl.putConstraint(SpringLayout.EAST, left, SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST, right);
            sl.putConstraint(SpringLayout.NORTH, left, 0, SpringLayout.NORTH, right);
            // Tying the content pane's south and east edges to the buttons and the note field lets
            // `pack` size the dialog around everything plus the border.
            sl.putConstraint(SpringLayout.SOUTH, contentpane, SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH, right);
            sl.putConstraint(SpringLayout.EAST, contentpane, SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST, mNoteTF);
        }

        private void initfromgroup(ContactGroupInterface group)
        {
            if (group != null)
            {
                mNameTF.setText(group.getName());
                mNoteTF.setText(group.getNote());
            }
        }

        /**
         * While the dialog is shown, a 250 ms timer enables OK only when the trimmed name is not
         * empty. The name is checked again every tick.
         */
        public void setVisible(boolean show)
        {
            if (show)
            {
                // enables OK only while a name is entered
                mOKTimer = new Timer(250, new ActionListener() {
                    public void actionPerformed(ActionEvent e) {
                        ContactGroupEditor.this.mBtnOK.setEnabled( (ContactGroupEditor.this.mNameTF.getText().trim().length() > 0) );
                    }
                });
                mOKTimer.start();
                // The cancel flag is set on each show and cleared only by OK, so closing the
                // window counts as a cancel.
                mWasCanceled = true;
            }

            // For a modal dialog, showing blocks here until the dialog is hidden. The timer is
            // then stopped and released, so it never outlives one showing.
            super.setVisible(show);

            if (show)
            {
                mOKTimer.stop();
                mOKTimer = null;
            }
        }
    }
}
