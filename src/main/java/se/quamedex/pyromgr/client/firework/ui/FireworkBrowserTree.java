/*
 * Shows the connection's firework directory tree and any discovered fire controllers as one Swing
 * tree. It turns mouse and drag-and-drop gestures into commits through the browser's fireworks
 * handler. A hidden master node holds the server directory node as child 0 and fire controller
 * nodes after it; each FwkDirNode builds its subtree from a directory and listens to that
 * directory for name, note and subgroup changes. Structural edits go through the DefaultTreeModel
 * subclass, followed by a pass that re-expands rows whose nodes recorded an expanded state. Left
 * clicks reach registered selection listeners, and popup triggers open a menu of add, delete and
 * edit actions backed by a modal editor dialog.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
import java.awt.Cursor;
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
import java.util.LinkedList;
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
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.equipment.FireCtrl;
import se.quamedex.pyromgr.client.equipment.FireCtrlBrowser;
import se.quamedex.pyromgr.client.equipment.FireCtrlBrowserInterface;
import se.quamedex.pyromgr.client.equipment.FireCtrlBrowserListener;
import se.quamedex.pyromgr.client.firework.Firework;
import se.quamedex.pyromgr.client.firework.FireworkBrowserInterface;
import se.quamedex.pyromgr.client.firework.FireworkDirInterface;
import se.quamedex.pyromgr.client.firework.FireworkDirListener;
import se.quamedex.pyromgr.client.firework.FireworkDirSelectionListener;
import se.quamedex.pyromgr.client.firework.FireworkDirectory;
import se.quamedex.pyromgr.client.firework.FireworkDownloadListener;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.HostInfo;
import se.quamedex.util.ui.BaseAction;
import se.quamedex.util.ui.SpringLayoutHelper;
import se.quamedex.util.ui.StringConstants;

/**
 * A specialized tree control for showing the directory structure in the
 * Firework Browser. Has drag-and-drop support.
 */

public class FireworkBrowserTree extends JTree implements MouseListener,
    DragGestureListener, DragSourceListener, DropTargetListener,
    FireCtrlBrowserListener, TreeWillExpandListener, FireworkDirListener,
    FireworkDownloadListener, DragInfoProvider
{

    /**
     * Node kinds kept in FwkDirNode.mNodeType: MASTERNODE marks the hidden root, SERVERNODE the
     * connection's main directory, FIRECTRLNODE a fire controller, and DIRECTORYNODE every other
     * directory; the renderer, actions and drop code branch on them.
     */
    public static int MASTERNODE = -1;
    public static int DIRECTORYNODE = 0;
    public static int SERVERNODE = 1;
    public static int FIRECTRLNODE = 2;

    /**
     * Menu and dialog texts read once in the static block below; ADDDIRTITLE reuses the
     * add-directory text.
     */
    private final static String ADDDIR;
    private final static String ADDDIRTITLE;
    private final static String DELDIR;
    /**
     * Single flavor used to read drag payloads in both dragOver and drop; it is filled in the
     * static block and stays null if that fails.
     */
    private final static DataFlavor[] DATAFLAVORS = new DataFlavor[1];

    /**
     * Tree node wrapping one directory, or a fire controller stored as its directory; building a
     * node also builds nodes for the subdirectories present at that time, and later subgroup
     * events from that directory add or drop its children.
     */
    protected class FwkDirNode extends DefaultMutableTreeNode implements
        FireworkDirListener
    {
        private FireworkDirInterface mDirectory;

        /**
         * Expansion flag set by treeWillExpand and treeWillCollapse; it lives on the node rather
         * than in the JTree, so the re-expand loops can read it after a model structure change.
         */
        private boolean              mIsExpanded = false;
        private int                  mNodeType   = DIRECTORYNODE;

        protected FwkDirNode(FireworkDirInterface dir) {
            this(dir, DIRECTORYNODE);
        }

        /**
         * A null dir gives the master node: empty label, no listener registration and no children.
         */
        protected FwkDirNode(FireworkDirInterface dir, int nodeType) {
            mDirectory = dir;
            mNodeType = nodeType;
            String name = "";
            int numSubDirs = 0;

            if (dir != null) {
                name = dir.getName();
                numSubDirs = dir.getNumSubDirs();
            }
            setUserObject(name);
            // Registering here makes renames, note edits and subgroup additions or deletions of
            // dir reach this node.
            if (dir != null) {
                FireworkBrowserTree.this.setToolTipText(dir.getNote());
                dir.addFireworkDirListener(this);
            }
            // With the model's asksAllowsChildren, this flag decides leaf status, so fire
            // controller nodes render as leaves and directories as folders even when empty.
            setAllowsChildren(getNodeType() != FIRECTRLNODE);
            if (dir != null) {
                // Each subdirectory becomes a child through getNodeFromDir, which calls back into
                // this constructor, so the whole subtree exists once the top node is built.
                for (int i = 0; i < numSubDirs; i++) {
                    add(getNodeFromDir(dir.getSubDirAt(i)));
                }
            }
        }

        public FireworkDirInterface getDirectory() {
            return (mDirectory);
        }

        public int getNodeType() {
            return mNodeType;
        }

        /**
         * Only events for this node's own directory change the label; the user object is the text
         * the default renderer shows.
         */
        @Override
        public void nameChanged(FireworkDirInterface dir, String oldname) {
            if (dir == mDirectory) {
                setUserObject((dir != null) ? dir.getName() : "root");
            }
        }

        @Override
        public void noteChanged(FireworkDirInterface dir, String oldNote) {
            if (dir == mDirectory) {
                FireworkBrowserTree.this.setToolTipText(dir.getNote());
            }
        }

        public boolean getMyExpandedState() {
            return (mIsExpanded);
        }

        public void setMyExpandedState(boolean expanded) {
            mIsExpanded = expanded;
        }

        /**
         * Adds a node for a new subgroup, built here together with its own subtree, in name order
         * among the existing children.
         */
        public void subGroupAdded(FireworkDirInterface parent,
            final FireworkDirInterface subGroup) {
            int numChildren = getChildCount();
            final FwkDirNode subGroupNode = new FwkDirNode(subGroup);
            int insertAt = -1;

            // keep the children sorted by name
            if (numChildren > 0) {
                // The new node goes before the first child whose directory name compares greater;
                // for children Alpha and Gamma a new Beta gets index 1, while Zulu finds none and
                // keeps -1, which means append.
                for (int i = 0; i < numChildren; i++) {
                    TreeNode node = getChildAt(i);
                    if (node instanceof FwkDirNode) {
                        FwkDirNode n = (FwkDirNode) node;

                        if ((n != null)
                            && (n.getDirectory().getName().compareTo(subGroup
                                .getName()) > 0))
                        {
                            insertAt = i;
                            break;
                        }
                    }
                }
            } else {
                // An empty node must allow children before one can be added, and with
                // asksAllowsChildren it then also renders as an expandable folder.
                setAllowsChildren(true);
            }
            final int insertAt1 = insertAt;
            // The insert, the model notice and the re-expansion are queued onto the event dispatch
            // thread, so the Swing model is changed there.
            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    if (insertAt1 != -1) {
                        insert(subGroupNode, insertAt1);
                    } else {
                        add(subGroupNode);
                    }
                    ((Model) getModel()).nodeStructureChanged(FwkDirNode.this);
                    TreePath path = null;

                    // nodeStructureChanged resets expansion below the changed node, so every
                    // visible row whose node recorded an expanded state is expanded again; since
                    // getRowCount is re-read on each pass and expanding adds rows, nested expanded
                    // nodes are reached in the same loop.
                    for (int i = 0; i < getRowCount(); i++) {
                        path = getPathForRow(i);
                        if ((path != null)
                            && (path.getLastPathComponent() instanceof FwkDirNode)
                            && (((FwkDirNode) path.getLastPathComponent())
                                .getMyExpandedState()))
                        {
                            expandPath(path);
                        }
                    }
                }
            });
        }

        /**
         * Finds the child holding the deleted subgroup by identity, comparing directory objects
         * rather than names.
         */
        public void subGroupDeleted(FireworkDirInterface parent,
            FireworkDirInterface subGroup) {
            int numChildren = getChildCount();
            int deleteAt = -1;

            if (numChildren > 0) {
                for (int i = 0; i < numChildren; i++) {
                    TreeNode node = getChildAt(i);
                    if (node instanceof FwkDirNode) {
                        FwkDirNode n = (FwkDirNode) node;

                        if ((n != null) && (n.getDirectory() == subGroup)) {
                            deleteAt = i;
                            break;
                        }
                    }
                }
            }

            // When this was the only child, the node stops allowing children so it renders as a
            // leaf; this branch runs at once instead of through invokeLater.
            if (numChildren == 1) {
                setAllowsChildren(false);
                ((Model) getModel()).nodeStructureChanged(this);
                TreePath path = null;

                for (int i = 0; i < getRowCount(); i++) {
                    path = getPathForRow(i);
                    if ((path != null)
                        && (path.getLastPathComponent() instanceof FwkDirNode)
                        && (((FwkDirNode) path.getLastPathComponent())
                            .getMyExpandedState()))
                    {
                        expandPath(path);
                    }
                }
            } else {
                // With more children, removal at the found index and the re-expansion run later on
                // the event dispatch thread.
                final int deleteAt1 = deleteAt;
                SwingUtilities.invokeLater(new Runnable() {
                    @Override
                    public void run() {
                        remove(deleteAt1);
                        ((Model) getModel()).nodeStructureChanged(FwkDirNode.this);
                        TreePath path = null;

                        for (int i = 0; i < getRowCount(); i++) {
                            path = getPathForRow(i);
                            if ((path != null)
                                && (path.getLastPathComponent() instanceof FwkDirNode)
                                && (((FwkDirNode) path.getLastPathComponent())
                                    .getMyExpandedState()))
                            {
                                expandPath(path);
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Model that asks nodes whether they allow children to decide leaf status, so an empty
     * directory still shows as a folder and a fire controller as a leaf.
     */
    protected class Model extends DefaultTreeModel {

        protected Model(FwkDirNode root) {
            super(root, true);
        }

        @Override
        public boolean asksAllowsChildren() {
            return (true);
        }

        /**
         * Answers with the master node on every call; it is the same node handed to the
         * constructor.
         */
        @Override
        public Object getRoot() {
            return (mMasterNode);
        }
    }

    /**
     * Modal dialog for entering or changing a directory's name and note; callers show it with
     * setVisible(true), which blocks, and then read the result with getDirectory.
     */
    class FireworkDirEditor extends JDialog implements ActionListener {
        private JButton              mBtnCancel;
        private JButton              mBtnOK;
        private JTextField           mNameTF;
        private JTextField           mNoteTF;
        /**
         * Polls the name field while the dialog is shown to enable or disable OK.
         */
        private Timer                mOKTimer;
        /**
         * Set by Cancel and cleared each time the dialog is shown; closing the window by other
         * means leaves it false.
         */
        private boolean              mWasCanceled;
        private FireworkDirInterface mDir = null;

        protected FireworkDirEditor() {
            this(null);
        }

        /**
         * A null dir means a new directory: the title is the add text and the fields start empty;
         * otherwise the fields are filled from dir.
         */
        protected FireworkDirEditor(FireworkDirInterface dir) {
            setTitle((dir != null) ? StringConstants.PROPERTIES : ADDDIRTITLE);
            initeditor();
            mDir = dir;
            if (dir != null) {
                initfromdir(dir);
            }
            pack();
            // Centers the packed dialog horizontally and puts it a third of the way down; on a
            // 1920x1080 screen a 300x120 dialog lands at x 810, y 320.
            Dimension d = getSize();
            int width = (int) d.getWidth();
            int height = (int) d.getHeight();
            d = Toolkit.getDefaultToolkit().getScreenSize();
            setBounds(((int) d.getWidth() - width) / 2,
                ((int) d.getHeight() - height) / 3, width, height);
            setModal(true);
            setResizable(false);
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // Both buttons only hide the dialog, which returns control to the caller blocked in
            // setVisible; Cancel also marks the result as discarded.
            if (event.getSource() == mBtnCancel) {
                mWasCanceled = true;
                setVisible(false);
            } else if (event.getSource() == mBtnOK) {
                setVisible(false);
            }
        }

        /**
         * Builds the result after the dialog closes: null if canceled, a new FireworkDirectory
         * with trimmed name and note when no directory was given, or else the given directory
         * updated in place, returned only if its name or note text differs.
         */
        public FireworkDirInterface getDirectory() {
            if (mWasCanceled) {
                return (null);
            }
            if (mDir == null) {
                mDir = new FireworkDirectory();
                mDir.setName(mNameTF.getText().trim());
                mDir.setNote(mNoteTF.getText().trim());
                return (mDir);
            } else {
                boolean changed = false;

                // Existing values are compared untrimmed; with the name unchanged and the note
                // changed from old to new, the note is set and mDir returned, while no difference
                // at all returns null so callers skip the commit.
                if (mNameTF.getText().compareTo(mDir.getName()) != 0) {
                    mDir.setName(mNameTF.getText());
                    changed = true;
                }
                if (mNoteTF.getText().compareTo(mDir.getNote()) != 0) {
                    mDir.setNote(mNoteTF.getText());
                    changed = true;
                }
                return ((changed) ? mDir : null);
            }
        }

        /**
         * Lays out two label and field rows with SpringLayout, labels of equal width and fields of
         * equal width with 200 passed to the helper, then places the buttons under the note field,
         * right-aligned.
         */
        private void initeditor() {
            SpringLayout layout = new SpringLayout();
            JPanel content = (JPanel) getContentPane();

            content.setLayout(layout);

            JLabel nameL = new JLabel(StringConstants.NAME + " :");
            JLabel noteL = new JLabel(StringConstants.NOTE + " :");

            mNameTF = new JTextField("");
            mNoteTF = new JTextField("");
            content.add(nameL);
            content.add(noteL);
            content.add(mNameTF);
            content.add(mNoteTF);

            Component[] targets = new Component[2];

            targets[0] = nameL;
            targets[1] = noteL;
            SpringLayoutHelper.makeSameWidth(layout, targets, 2);
            targets[0] = mNameTF;
            targets[1] = mNoteTF;
            SpringLayoutHelper.makeSameWidth(layout, targets, 2, 200);

            SpringLayout.Constraints nameCon = layout.getConstraints(nameL);

            nameCon.setX(SpringLayoutHelper.HORZBORDERSPRING);
            nameCon.setY(SpringLayoutHelper.VERTBORDERSPRING);

            targets[0] = nameL;
            targets[1] = mNameTF;

            // The bounds returned for the first row place the second row one vertical space below
            // its bottom edge.
            Rectangle b = SpringLayoutHelper.layoutHorizontally(layout, targets, 2, true);

            nameCon = layout.getConstraints(noteL);
            nameCon.setX(SpringLayoutHelper.HORZBORDERSPRING);
            nameCon.setY(Spring.sum(SpringLayoutHelper.VERTSPACESPRING, Spring.constant((int) b.getMaxY())));

            targets[0] = noteL;
            targets[1] = mNoteTF;
            SpringLayoutHelper.layoutHorizontally(layout, targets, 2, true);
            mBtnCancel = new JButton(StringConstants.CANCEL);
            mBtnOK = new JButton(StringConstants.OK);
            content.add(mBtnCancel);
            content.add(mBtnOK);
            mBtnCancel.addActionListener(this);
            mBtnOK.addActionListener(this);
            targets[0] = mBtnCancel;
            targets[1] = mBtnOK;
            SpringLayoutHelper.makeSameWidth(layout, targets, 2);

            // On OS X Cancel sits left and OK at the right edge, elsewhere the order is reversed;
            // b2 is pinned to the note field's right edge and b1 to b2's left with a negative
            // horizontal spring.
            JButton b1 = (HostInfo.isRunningOnOSX) ? mBtnCancel : mBtnOK;
            JButton b2 = (HostInfo.isRunningOnOSX) ? mBtnOK : mBtnCancel;

            layout.putConstraint(SpringLayout.EAST, b2, 0, SpringLayout.EAST,
                mNoteTF);
            layout.putConstraint(SpringLayout.NORTH, b2,
                SpringLayoutHelper.VERTSPACESPRING, SpringLayout.SOUTH,
                mNoteTF);
            layout.putConstraint(SpringLayout.EAST, b1,
                SpringLayoutHelper.HORZSPACESPRINGNEG, SpringLayout.WEST,
                b2);
            layout.putConstraint(SpringLayout.NORTH, b1, 0,
                SpringLayout.NORTH, b2);
            // Tying the content pane's south and east edges to the buttons and the note field lets
            // pack compute the dialog size from the components.
            layout.putConstraint(SpringLayout.SOUTH, content,
                SpringLayoutHelper.VERTBORDERSPRING, SpringLayout.SOUTH,
                b2);
            layout.putConstraint(SpringLayout.EAST, content,
                SpringLayoutHelper.HORZBORDERSPRING, SpringLayout.EAST,
                mNoteTF);
        }

        private void initfromdir(FireworkDirInterface dir) {
            if (dir != null) {
                mNameTF.setText(dir.getName());
                mNoteTF.setText(dir.getNote());
            }
        }

        /**
         * setVisible(true) on this modal dialog blocks until it is hidden, so the 250 ms timer
         * runs only while the dialog is up and is stopped and dropped right after.
         */
        @Override
        public void setVisible(boolean visible) {
            if (visible) {
                // enable OK only while a name has been entered
                mOKTimer = new Timer(250, new ActionListener() {

                    @Override
                    public void actionPerformed(ActionEvent event) {
                        mBtnOK.setEnabled(mNameTF.getText().trim().length() > 0);
                    }
                });
                mOKTimer.start();
                mWasCanceled = false;
            }
            super.setVisible(visible);
            if (visible) {
                mOKTimer.stop();
                mOKTimer = null;
            }
        }
    }

    /**
     * Popup action that asks for a new directory and commits it under the clicked node's
     * directory.
     */
    class AddDirAction extends BaseAction {
        FwkDirNode mDirNode;

        private AddDirAction(FwkDirNode dirNode) {
            super(ADDDIR);
            mDirNode = dirNode;
        }

        /**
         * ed.setVisible blocks until the dialog closes; a null result, from Cancel, commits
         * nothing.
         */
        @Override
        public void actionPerformed(ActionEvent event) {
            FireworkDirEditor ed = new FireworkDirEditor();

            ed.setVisible(true);
            FireworkDirInterface newDir = ed.getDirectory();

            if (newDir != null) {
                newDir.setParent(mDirNode.getDirectory(), false);
                mBrowser.getConnection().getFireworksHandler().commit(newDir);
            }
        }

        @Override
        public boolean isEnabled() {
            return (true);
        }
    }

    /**
     * Popup action that confirms and then commits the deletion of the node's directory.
     */
    class DelDirAction extends BaseAction {
        private FwkDirNode          mDirNode;
        private FireworkBrowserTree mTree;

        private DelDirAction(FireworkBrowserTree tree, FwkDirNode dirNode) {
            super(DELDIR);
            mDirNode = dirNode;
            mTree = tree;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The confirmation text is the delConfirm resource string from FireworkStrings, built
            // with the directory name.
            FireworkDirInterface dir = mDirNode.getDirectory();
            String msg = se.quamedex.util.ui.StringBuilder.build(ResourceBundle.getBundle(
                "FireworkStrings", Preferences.getUserLocale()).getString("delConfirm"),
                dir.getName());

            if (JOptionPane.showConfirmDialog(mTree, msg,
                StringConstants.CONFIRMDELETION, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
            {
                // The deletion is sent as a FireworkDirectory built from dir, given the same
                // parent and the deleted flag, rather than by calling setters on dir.
                FireworkDirectory fwdir = new FireworkDirectory(dir);

                fwdir.setParent(dir.getParent(), false);
                fwdir.setDeleted(true);
                mBrowser.getConnection().getFireworksHandler().commit(fwdir);
            }
        }

        /**
         * Delete and Properties report disabled for fire controller nodes and the master node.
         */
        @Override
        public boolean isEnabled() {
            return (mDirNode.getNodeType() != FIRECTRLNODE)
                && (mDirNode.getNodeType() != MASTERNODE);
        }
    }

    /**
     * Popup action that edits the node's directory name and note through the editor dialog.
     */
    class EditDirAction extends BaseAction {
        FwkDirNode mDirNode;

        private EditDirAction(FwkDirNode dirNode) {
            super(StringConstants.PROPERTIES);
            mDirNode = dirNode;
        }

        @Override
        public void actionPerformed(ActionEvent event) {
            // The editor works on a FireworkDirectory built from the node's directory, and that
            // object is what gets committed; a null result, for Cancel or no change, commits
            // nothing.
            FireworkDirectory d = new FireworkDirectory(mDirNode.getDirectory());
            FireworkDirEditor ed = new FireworkDirEditor(d);

            ed.setVisible(true);
            if (ed.getDirectory() != null) {
                mBrowser.getConnection().getFireworksHandler().commit(d);
            }
        }

        @Override
        public boolean isEnabled() {
            return (mDirNode.getNodeType() != FIRECTRLNODE)
                && (mDirNode.getNodeType() != MASTERNODE);
        }
    }

    /**
     * Renderer that picks the row icon by node type on top of the default label rendering.
     */
    class CellRenderer extends DefaultTreeCellRenderer {
        private Icon mFolderIcon;
        private Icon mFireCtrlIcon;
        private Icon mServerIcon;

        private CellRenderer() {
        }

        @Override
        public Component getTreeCellRendererComponent(JTree tree,
            Object object, boolean selected, boolean expanded, boolean leaf,
            int row, boolean hasFocus)
        {
            // Every rendered value is cast to FwkDirNode, so the model must hold only such nodes.
            FwkDirNode node = (FwkDirNode) object;
            Component c = super.getTreeCellRendererComponent(tree, object,
                selected, expanded, leaf, row, hasFocus);
            // Icons are loaded from the class path on the first render and reused afterwards.
            if (mFolderIcon == null) {
                ClassLoader l = getClass().getClassLoader();
                URL url = l.getResource("se/quamedex/pyromgr/client/rsrc/fldr.png");

                mFolderIcon = new ImageIcon(url);
                url = l.getResource("se/quamedex/pyromgr/client/rsrc/fctrl16.png");
                mFireCtrlIcon = new ImageIcon(url);
                url = l.getResource("se/quamedex/pyromgr/client/rsrc/server16.png");
                mServerIcon = new ImageIcon(url);
            }
            // Server nodes get the server icon, fire controllers the controller icon, and
            // directory and master nodes the folder icon.
            if (c instanceof JLabel) {
                if (node.getNodeType() == SERVERNODE) {
                    ((JLabel) c).setIcon(mServerIcon);
                } else if (node.getNodeType() != FIRECTRLNODE) {
                    ((JLabel) c).setIcon(mFolderIcon);
                } else {
                    ((JLabel) c).setIcon(mFireCtrlIcon);
                }
            }
            return (c);
        }
    }

    static {
        // Runs once when the class loads; the add-directory text comes from the FireworkStrings
        // bundle in the user's locale.
        ADDDIR = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("fwkTreeAddDir");
        DELDIR = StringConstants.DELETE;
        ADDDIRTITLE = ADDDIR;

        // DragFlavor
        try {
            // The MIME type names a JVM-local object reference, so a drag within this JVM hands
            // over the DragInfo object itself.
            DATAFLAVORS[0] = new DataFlavor("application/x-java-jvm-local-objectref");
        } catch (Exception e) {
            // A failed flavor creation is only printed; DATAFLAVORS[0] then stays null.
            System.err.println("Exception in FireworkBrowserTree static init:");
            System.err.println("\t" + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Hidden root; child 0 is the server directory node and later children are fire controller
     * nodes.
     */
    private FwkDirNode        mMasterNode = null;

    private DropTarget             mDropTarget;
    private DragSource             mDragSource;
    private FireworkBrowserInterface mBrowser;
    /**
     * Created on the first add and set back to null when the last listener is removed.
     */
    private LinkedList<FireworkDirSelectionListener> mSelectionListeners;
    /**
     * Reused between popups and reset to null when a popup trigger hits no node.
     */
    private JPopupMenu             mPopupMenu;

    /**
     * Builds the node tree before the model, so the model starts with the full server subtree; the
     * server node is labeled with the server name instead of the directory name.
     */
    public FireworkBrowserTree(FireworkBrowserInterface browser) {
        mBrowser = browser;
        mMasterNode = new FwkDirNode(null, MASTERNODE);
        FwkDirNode servGrp = new FwkDirNode(browser.getConnection()
            .getFireworksHandler().getMainFireworkDir(), SERVERNODE);

        if (browser.getConnection() != null) {
            servGrp.setUserObject(browser.getConnection().getServerName());
        }
        mMasterNode.add(servGrp);

        // Activate drag support
        mDragSource = DragSource.getDefaultDragSource();
        // Drags start from this tree as moves with this object as gesture and source listener, and
        // this object also receives drops as the drop target listener.
        mDragSource.createDefaultDragGestureRecognizer(this,
            DnDConstants.ACTION_MOVE, this);
        // Activate drop target support
        mDropTarget = new DropTarget(this, this);
        Model model = new Model(mMasterNode);

        addTreeWillExpandListener(this);
        setModel(model);
        // With the master node hidden, the server node and fire controller nodes appear as
        // top-level rows.
        setRootVisible(false);
        setShowsRootHandles(false);
        setCellRenderer(new CellRenderer());
        addMouseListener(this);
        // Fire controller nodes are added and removed only when HostInfo reports rendezvous
        // enabled; otherwise the tree holds just the server subtree.
        if (HostInfo.isRendezvousEnabled) {
            FireCtrlBrowser.getInstance().addListener(this);
        }
    }

    /**
     * Adding the same listener twice keeps one entry.
     */
    public void addDirSelectionListener(FireworkDirSelectionListener fw) {
        if (mSelectionListeners == null) {
            mSelectionListeners = new LinkedList<FireworkDirSelectionListener>();
        }
        if (!mSelectionListeners.contains(fw)) {
            mSelectionListeners.add(fw);
        }
    }

    @Override
    public void dragDropEnd(DragSourceDropEvent event) {
    }

    @Override
    public void dragEnter(DragSourceDragEvent event) {
    }

    @Override
    public void dragEnter(DropTargetDragEvent event) {
    }

    @Override
    public void dragExit(DragSourceEvent event) {
    }

    @Override
    public void dragExit(DropTargetEvent event) {
    }

    /**
     * Starts a move drag for the directory under the pointer; rows without a directory and
     * directories whose key is zero or negative are not draggable, and the DragInfo carries this
     * tree and the directory.
     */
    @Override
    public void dragGestureRecognized(DragGestureEvent event) {
        Point p = event.getDragOrigin();
        int x = (int) p.getX();
        int y = (int) p.getY();
        int row = getRowForLocation(x, y);

        TreePath path = getPathForLocation(x, y);
        FwkDirNode node = null;
        FireworkDirInterface dir = null;

        if (row != -1) {
            Object o = path.getLastPathComponent();

            if (o instanceof FwkDirNode) {
                node = (FwkDirNode) o;
                dir = node.getDirectory();
            }
        }
        if ((dir != null) && (dir.getKey() > 0)) {
            DragInfo info = new DragInfo(this, dir);

            event.startDrag(DragSource.DefaultMoveDrop, info, this);
        }
    }

    @Override
    public void dragOver(DragSourceDragEvent event) {
    }

    /**
     * Runs repeatedly while a drag hovers; it can reject a drop on a fire controller row and opens
     * collapsed rows under the pointer.
     */
    @Override
    public void dragOver(DropTargetDragEvent event) {
        Point p = event.getLocation();
        int x = (int) p.getX();
        int y = (int) p.getY();
        int row = getRowForLocation(x, y);

        TreePath path = getPathForLocation(x, y);
        FwkDirNode node = null;

        if (row != -1) {
            Object o = path.getLastPathComponent();

            if (o instanceof FwkDirNode) {
                node = (FwkDirNode) o;
                // only fireworks with a suitable firing panel type may be dropped on a fire controller
                if ((node).getNodeType() == FIRECTRLNODE) {
                    Transferable trans = event.getTransferable();

                    if (trans != null) {
                        try {
                            // The payload comes back as the DragInfo from
                            // getTransferDataForDataFlavorFromDragInfo. Non-firework payloads are
                            // rejected; a firework passes only with firing panel type UID 2 or 3,
                            // a missing type counting as 1 and so rejected. Any exception while
                            // reading leaves the drag as it was.
                            DragInfo info = (DragInfo) trans.getTransferData(DATAFLAVORS[0]);

                            if ((info == null) || (info.data == null) ||
                                !(info.data instanceof FireworkInterface)) {
                                event.rejectDrag();
                            } else {
                                FireworkInterface fw = (FireworkInterface) info.data;
                                int reqPanType = (fw.getFiringPanelType() != null) ? fw.getFiringPanelType()
                                    .getUID() : 1;

                                if ((reqPanType != 2) && (reqPanType != 3)) {
                                    event.rejectDrag();
                                }
                            }
                        } catch (Exception e) {
                        }
                    }
                }
            }
        }
        // Hovering over a collapsed row expands it, so directories open as the pointer passes over
        // them during a drag.
        if (!isExpanded(row)) {
            expandRow(row);
        }
    }

    /**
     * Handles three kinds of drop by payload and target row: a directory moved under the target
     * directory, a firework copied into a directory, or a firework downloaded to a fire
     * controller.
     */
    @Override
    public void drop(DropTargetDropEvent event) {
        // The move is accepted before the payload is examined; dropComplete later reports whether
        // a target directory was found.
        event.acceptDrop(DnDConstants.ACTION_MOVE);
        Transferable trans = event.getTransferable();

        if (trans != null) {
            try {
                DragInfo info = (DragInfo) trans.getTransferData(DATAFLAVORS[0]);

                if (info != null) {
                    Point p = event.getLocation();
                    int x = (int) p.getX();
                    int y = (int) p.getY();
                    int row = getRowForLocation(x, y);

                    TreePath path = getPathForLocation(x, y);
                    FwkDirNode node = null;
                    FireworkDirInterface dir = null;
                    FireworkDirInterface srcdir = null;

                    if (row != -1) {
                        Object o = path.getLastPathComponent();

                        if (o instanceof FwkDirNode) {
                            node = (FwkDirNode) o;
                            dir = node.getDirectory();
                        }
                    }
                    // A target row without a directory skips this block, and the drop is then
                    // reported as failed at the end.
                    if (dir != null) {
                        if (info.data instanceof FireworkDirInterface) {
                            srcdir = (FireworkDirInterface) info.data;
                        } else if (info.data instanceof FireworkInterface) {
                            FireworkInterface fw = (FireworkInterface) info.data;

                            if (node != null) {
                                if (node.getNodeType() != FIRECTRLNODE) {
                                    if (fw != null) {
                                        // The copy keeps the firework's key, time, name, notes and
                                        // panel type, takes the target directory's key, and is
                                        // committed with false as second argument.
                                        Firework n = new Firework(fw.getKey(),
                                            fw.getTimeByInTime());

                                        n.setName(fw.getName());
                                        n.setNotes(fw.getNotes());
                                        n.setDirectory(dir.getKey());
                                        n.setFiringPanelType(fw
                                            .getFiringPanelType());
                                        mBrowser.getConnection().getFireworksHandler()
                                            .commit(n, false);
                                    }
                                } else { // drop on fctrl
                                    // Fire controller nodes hold the FireCtrl as their directory;
                                    // the wait cursor set here is reset in fireworkDownloaded,
                                    // which this tree receives as download listener.
                                    FireCtrl fctrl = (FireCtrl) node.getDirectory();

                                    mBrowser.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
                                    fctrl.downloadFirework(mBrowser.getConnection(), fw, this);
                                }
                            }
                        }
                        // The identity check skips dropping a directory onto itself.
                        if ((srcdir != null) && (dir != srcdir)) {
                            // a directory must not be moved into one of its own descendants
                            FireworkDirInterface trace = dir.getParent();
                            boolean cancel = false;

                            while (trace != null) {
                                if (trace == srcdir) {
                                    cancel = true;
                                    break;
                                }
                                trace = trace.getParent();
                            }

                            if (!cancel) {
                                // The move is committed as a FireworkDirectory built from the
                                // source directory with the target as its new parent.
                                FireworkDirectory newdir = new FireworkDirectory(
                                    srcdir);

                                newdir.setParent(dir, false);
                                mBrowser.getConnection().getFireworksHandler()
                                    .commit(newdir);
                            } else {
                                Toolkit.getDefaultToolkit().beep();
                            }
                        }
                        // Any drop onto a row with a directory counts as complete, even when
                        // nothing was committed.
                        event.dropComplete(true);
                        return;
                    }
                }
            } catch (Exception e) {
                // Any exception while reading or handling the drop is logged, and the drop is
                // then reported as failed below.
                e.printStackTrace();
            }
        }
        event.dropComplete(false);
    }

    @Override
    public void dropActionChanged(DragSourceDragEvent event) {
    }

    @Override
    public void dropActionChanged(DropTargetDragEvent event) {
    }

    /**
     * Adds a node for each fire controller from the browser singleton that has none yet, matched
     * by identity from child 1 onward because child 0 is the server node; each addition notifies
     * the model immediately.
     */
    @Override
    public void fireCtrlAdded() {
        FireCtrlBrowserInterface fcb = FireCtrlBrowser.getInstance();
        int i;
        FireCtrl fctrl;
        FwkDirNode node = null;
        TreeNode otherNode = null;

        for (i = 0; i < fcb.getNumFireCtrls(); i++) {
            fctrl = fcb.getFireCtrlAt(i);
            boolean found = false;

            for (int j = 1; j < mMasterNode.getChildCount(); j++) {
                otherNode = mMasterNode.getChildAt(j);
                if (otherNode == null) {
                    break;
                }
                if ((otherNode instanceof FwkDirNode)
                    && (((FwkDirNode) otherNode).getDirectory() == fctrl)) {
                    found = true;
                    break;
                }
            }
            if (!found) {
                node = new FwkDirNode(fctrl, FIRECTRLNODE);
                node.setUserObject(fctrl.getName());
                mMasterNode.add(node);
                ((Model) getModel()).nodeStructureChanged(mMasterNode);
            }

        }
    }

    /**
     * Removes fire controller nodes whose controller the browser no longer lists; with children
     * server, F1 and F2 and only F1 listed, removal of F2 is queued.
     */
    @Override
    public void fireCtrlRemoved() {
        FireCtrlBrowserInterface fcb = FireCtrlBrowser.getInstance();
        int i;
        FireCtrl fctrl;
        TreeNode otherNode = null;

        for (i = 1; i < mMasterNode.getChildCount(); i++) {
            otherNode = mMasterNode.getChildAt(i);
            if (otherNode == null) {
                break;
            }

            boolean found = false;

            for (int j = 0; j < fcb.getNumFireCtrls(); j++) {
                fctrl = fcb.getFireCtrlAt(j);
                if ((otherNode instanceof FwkDirNode)
                    && (((FwkDirNode) otherNode).getDirectory() == fctrl)) {
                    found = true;
                }
            }
            if (!found) {
                // Removal and the re-expansion pass are queued onto the event dispatch thread.
                final FwkDirNode n1 = (FwkDirNode) otherNode;
                final FwkDirNode n = mMasterNode;

                SwingUtilities.invokeLater(new Runnable() {

                    @Override
                    public void run() {
                        n.remove(n1);
                        ((Model) getModel()).nodeStructureChanged(n);
                        TreePath path = null;

                        for (int i = 0; i < getRowCount(); i++) {
                            path = getPathForRow(i);
                            if ((path != null)
                                && (path.getLastPathComponent() instanceof FwkDirNode)
                                && (((FwkDirNode) path.getLastPathComponent())
                                    .getMyExpandedState())) {
                                expandPath(path);
                            }
                        }
                    }
                });
            }

        }
    }

    /**
     * Called when a download started by drop finishes; it only restores the default cursor.
     */
    @Override
    public void fireworkDownloaded(Object owner, FireworkInterface fw,
        int index) {
        mBrowser.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    }

    @Override
    public void nameChanged(FireworkDirInterface dir, String oldname) {
    }

    @Override
    public void noteChanged(FireworkDirInterface dir, String oldnote) {
    }

    /**
     * Reloads the whole model from the master node, then re-expands rows whose nodes recorded an
     * expanded state.
     */
    public void refresh() {
        ((Model) getModel()).reload();
        TreePath path = null;

        for (int i = 0; i < getRowCount(); i++) {
            path = getPathForRow(i);
            if ((path != null) && (path.getLastPathComponent() instanceof FwkDirNode)
                && (((FwkDirNode) path.getLastPathComponent()).getMyExpandedState())) {
                expandPath(path);
            }
        }
    }

    /**
     * An emptied list is replaced by null, which mouseClicked treats as no listeners.
     */
    public void removeDirSelectionListener(FireworkDirSelectionListener fw) {
        if (mSelectionListeners != null) {
            mSelectionListeners.remove(fw);
            if (mSelectionListeners.size() == 0) {
                mSelectionListeners = null;
            }
        }
    }

    /**
     * Handles subgroup events for a directory held by a top-level node, inserting in the same name
     * order as FwkDirNode.subGroupAdded.
     */
    @Override
    public void subGroupAdded(FireworkDirInterface parent,
        FireworkDirInterface subGroup) {
        FwkDirNode pNode = null;

        for (int i = 0; i < mMasterNode.getChildCount(); i++) {
            pNode = (FwkDirNode) mMasterNode.getChildAt(i);
            if (pNode.getDirectory() != parent) {
                pNode = null;
            }
        }

        // Without a matching top-level node nothing changes.
        if (pNode == null) {
            return;
        }
        int numChildren = pNode.getChildCount();
        final FwkDirNode subGroupNode = new FwkDirNode(subGroup);
        int insertAt = -1;

        // keep the children sorted by name
        if (numChildren > 0) {
            for (int i = 0; i < numChildren; i++) {
                TreeNode node = pNode.getChildAt(i);
                if (node instanceof FwkDirNode) {
                    FwkDirNode n = (FwkDirNode) node;

                    if ((n != null)
                        && (n.getDirectory().getName().compareTo(subGroup
                            .getName()) > 0)) {
                        insertAt = i;
                        break;
                    }
                }
            }
        } else {
            // As in FwkDirNode, an empty node must allow children before one is added.
            pNode.setAllowsChildren(true);
        }
        final int insertAt1 = insertAt;
        final FwkDirNode pNode1 = pNode;

        // Insertion runs on the event dispatch thread, followed by the re-expansion pass.
        SwingUtilities.invokeLater(new Runnable() {
            @Override
            public void run() {
                if (insertAt1 != -1) {
                    pNode1.insert(subGroupNode, insertAt1);
                } else {
                    pNode1.add(subGroupNode);
                }
                ((Model) getModel()).nodeStructureChanged(pNode1);
                TreePath path = null;

                for (int i = 0; i < getRowCount(); i++) {
                    path = getPathForRow(i);
                    if ((path != null)
                        && (path.getLastPathComponent() instanceof FwkDirNode)
                        && (((FwkDirNode) path.getLastPathComponent())
                            .getMyExpandedState())) {
                        expandPath(path);
                    }
                }
            }
        });
    }

    /**
     * Removes a deleted subgroup's node under the matching top-level node, with the same
     * sole-child and queued-removal branches as FwkDirNode.subGroupDeleted.
     */
    @Override
    public void subGroupDeleted(FireworkDirInterface parent,
        final FireworkDirInterface subGroup) {
        FwkDirNode pNode = null;

        for (int i = 0; i < mMasterNode.getChildCount(); i++) {
            pNode = (FwkDirNode) mMasterNode.getChildAt(i);
            if (pNode.getDirectory() != parent) {
                pNode = null;
            }
        }

        if (pNode == null) {
            return;
        }
        int numChildren = pNode.getChildCount();
        int deleteAt = -1;

        if (numChildren > 0) {
            for (int i = 0; i < numChildren; i++) {
                TreeNode node = pNode.getChildAt(i);
                if (node instanceof FwkDirNode) {
                    FwkDirNode n = (FwkDirNode) node;

                    if ((n != null) && (n.getDirectory() == subGroup)) {
                        deleteAt = i;
                        break;
                    }
                }
            }
        }

        // For a sole child the node only stops allowing children and refreshes immediately.
        if (numChildren == 1) {
            pNode.setAllowsChildren(false);
            ((Model) getModel()).nodeStructureChanged(pNode);
            TreePath path = null;

            for (int i = 0; i < getRowCount(); i++) {
                path = getPathForRow(i);
                if ((path != null)
                    && (path.getLastPathComponent() instanceof FwkDirNode)
                    && (((FwkDirNode) path.getLastPathComponent())
                        .getMyExpandedState())) {
                    expandPath(path);
                }
            }
        } else {
            final int deleteAt1 = deleteAt;
            final FwkDirNode pNode1 = pNode;

            SwingUtilities.invokeLater(new Runnable() {
                @Override
                public void run() {
                    // Removes the child at deleteAt1 from pNode1.
                    pNode1.remove(deleteAt1);
                    ((Model) getModel()).nodeStructureChanged(pNode1);
                    TreePath path = null;

                    for (int i = 0; i < getRowCount(); i++) {
                        path = getPathForRow(i);
                        if ((path != null)
                            && (path.getLastPathComponent() instanceof FwkDirNode)
                            && (((FwkDirNode) path.getLastPathComponent())
                                .getMyExpandedState())) {
                            expandPath(path);
                        }
                    }
                }
            });
        }
    }

    /**
     * Fires before every collapse, by the user or by code, and records it on the node so the
     * re-expand loops leave it closed.
     */
    @Override
    public void treeWillCollapse(TreeExpansionEvent event) {
        if (event.getPath() != null) {
            Object o = event.getPath().getLastPathComponent();

            if (o instanceof FwkDirNode) {
                ((FwkDirNode) o).setMyExpandedState(false);
            }
        }
    }

    /**
     * Fires before every expansion, including expandPath calls from the re-expand loops, and
     * records it on the node.
     */
    @Override
    public void treeWillExpand(TreeExpansionEvent event) {
        if (event.getPath() != null) {
            Object o = event.getPath().getLastPathComponent();

            if (o instanceof FwkDirNode) {
                ((FwkDirNode) o).setMyExpandedState(true);
            }
        }
    }

    /**
     * Any requested flavor yields the DragInfo itself, which dragOver and drop cast back from the
     * transfer data.
     */
    @Override
    public Object getTransferDataForDataFlavorFromDragInfo(DataFlavor flavor, DragInfo inf) {
        return (inf);
    }

    private FwkDirNode getNodeFromDir(FireworkDirInterface dir) {
        return (new FwkDirNode(dir));
    }

    /**
     * Returning null for every position means hovering shows no tooltip, whatever text the nodes
     * set on the tree.
     */
    @Override
    public String getToolTipText(MouseEvent e) {
        return null;
    }

    /**
     * Popup triggers are checked in pressed, released and clicked because platforms raise them on
     * different events.
     */
    @Override
    public void mouseClicked(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
        // A left click on a node notifies selection listeners with its directory and the click
        // count; a click on empty space notifies no one.
        if (e.getButton() == MouseEvent.BUTTON1) {
            int row = getRowForLocation(e.getX(), e.getY());
            TreePath path = getPathForLocation(e.getX(), e.getY());
            FwkDirNode node = null;

            if (row != -1) {
                Object o = path.getLastPathComponent();

                if (o instanceof FwkDirNode) {
                    node = (FwkDirNode) o;
                    if (mSelectionListeners != null) {
                        if (node.getDirectory() instanceof FireCtrl) {
                            final FireCtrl fireCtrl = (FireCtrl) node.getDirectory();
                            final int clicks = e.getClickCount();

                            // Without a remote admin password nothing is fetched or announced.
                            if (fireCtrl.getRemoteAdminPassword() == null) {
                                return;
                            }
                            // The controller's firework list is fetched on the application's pool,
                            // off the event thread; listeners are called from that pool thread
                            // only when the fetch returns 0 or more, and the click count is
                            // captured first because the runnable runs later.
                            Pyro_Manager.getInstance().executeRunnableInPool(new Runnable() {
                                @Override
                                public void run() {
                                    int r = fireCtrl.getFireworkListFromPanel(false);

                                    if (r >= 0) {
                                        for (FireworkDirSelectionListener fd : mSelectionListeners) {
                                            if (fd != null) {
                                                fd.fireworkDirSelected(fireCtrl, clicks);
                                            }
                                        }
                                    } else {
                                        // indicate that the login info is invalid
                                        fireCtrl.setRemoteAdminPassword(null);
                                    }
                                }
                            });
                        } else {
                            for (FireworkDirSelectionListener fd : mSelectionListeners) {
                                if (fd != null) {
                                    fd.fireworkDirSelected(node.getDirectory(),
                                        e.getClickCount());
                                }
                            }
                        }
                    }

                }
            }
        }
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
    }

    @Override
    public void mousePressed(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    @Override
    public void mouseReleased(MouseEvent e) {
        if (e.isPopupTrigger()) {
            showPopupMenu(e);
        }
    }

    /**
     * Rebuilds the single popup menu for the node under the pointer as Add, Delete, a separator
     * and Properties, each bound to that node.
     */
    private void showPopupMenu(MouseEvent e) {
        if (mPopupMenu != null) {
            mPopupMenu.setVisible(false);
            mPopupMenu.removeAll();
        } else {
            mPopupMenu = new JPopupMenu();
        }
        TreePath tp = getPathForLocation(e.getX(), e.getY());

        if (tp != null) {
            Object o = tp.getLastPathComponent();
            FwkDirNode n = null;

            if (o instanceof FwkDirNode) {
                n = (FwkDirNode) o;
                mPopupMenu.add(new AddDirAction(n));
                mPopupMenu.add(new DelDirAction(this, n));
                mPopupMenu.addSeparator();
                mPopupMenu.add(new EditDirAction(n));
                mPopupMenu.show(this, e.getX(), e.getY());
                return;
            }
        }
        // Outside any node no menu is shown and the menu object is discarded.
        mPopupMenu = null;
    }
}
