/*
 * Shows the location hierarchy of a LocationStorageInterface as a single-selection Swing tree
 * whose nodes hold the storage's location objects. The constructor builds every node up front from
 * the root location. Each LocationNode then listens to its own location, so added, removed and
 * renamed sub-locations are patched into the model on the event thread. Dragging and the popup's
 * add and delete entries never edit the tree: each builds a location object and hands it to the
 * storage's commit, and the tree changes only through the location callbacks. Selection changes
 * are forwarded to registered LocationSelectionListeners as location values, or null when nothing
 * is selected.
 */
package se.quamedex.pyromgr.client.location.ui;

import java.awt.Component;
import java.awt.Point;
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
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.net.URL;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import se.quamedex.pyromgr.client.location.LocationInterface;
import se.quamedex.pyromgr.client.location.LocationListener;
import se.quamedex.pyromgr.client.location.LocationSelectionListener;
import se.quamedex.pyromgr.client.location.LocationStorageInterface;
import se.quamedex.pyromgr.client.location.LocationStorageListener;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.BaseAction;
import se.quamedex.util.ui.StringBuilder;

/**
 * Acts as its own listener for mouse, drag source, drop target, storage and tree selection events,
 * so all of its wiring happens in the constructor.
 */
public class LocationTree extends JTree implements MouseListener, DragGestureListener, DragSourceListener, DropTargetListener, LocationStorageListener, TreeSelectionListener
{
	/**
	 * Menu labels and delete-confirmation texts are read once, when the class loads, from the
	 * Pyro_Managerstrings bundle in the user's locale; CONFDELLOCATIONFMT is later filled in with
	 * a location's name.
	 */
	private static final String ADDLOC = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("addlocation");
	private static final String ADDLOCTITLE = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("addloctitle");
	private static final String DELLOC = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("dellocation");
	private static final String CONFDELLOCATIONFMT = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("confdellocation");
	private static final String CONFDELLOCATIONTITLE = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale()).getString("confdellocationtitle");
	/**
	 * Holds a single flavor that the static block fills in; the slot stays null if creating the
	 * flavor fails.
	 */
	private static final DataFlavor[] DATAFLAVORS = new DataFlavor[1];
	private DragSource mDragSource;
	private DropTarget mDropTarget;
	private LocationStorageInterface mStorage = null;
	/**
	 * The storage's root location; parentless locations are attached under it, and its node is
	 * what Model.getRoot returns.
	 */
	private LocationInterface mMasterLocation = null;
	private LocationNode mMasterNode = null;
	/**
	 * Created on the first add and set back to null when the last listener is removed, which
	 * valueChanged takes to mean there is nobody to notify.
	 */
	private LinkedList mSelectionListeners;
	/**
	 * One popup reused across triggers, emptied and refilled each time.
	 */
	private JPopupMenu mPopupMenu;
	
	public LocationTree(LocationStorageInterface iStorage)
	{
		mStorage = iStorage;
		mMasterLocation = mStorage.getRootLocation();
		// Builds the whole node tree at once, because LocationNode's constructor recursively adds
		// a node for every sub-location.
		mMasterNode = new LocationNode(mMasterLocation);
		// From here on locationAdded attaches each newly stored location under the root, much as
		// the loop below does for the locations already stored.
		mStorage.addLocationStorageListener(this);
		List aAllLocations = mStorage.getAll();
		if(aAllLocations != null && aAllLocations.size() > 0)
		{
			for(int jx = 0; jx < aAllLocations.size(); jx++)
			{
				LocationInterface aLoc = (LocationInterface)aAllLocations.get(jx);
				if(aLoc == null)
					continue;
				// Null entries and locations that already have a parent are left alone; only
				// parentless ones are attached to the root.
				if(aLoc.getParent() == null)
					aLoc.setParent(mMasterLocation, true);
			}
		}
		mDragSource = DragSource.getDefaultDragSource();
		// Only move gestures start a drag, and the tree is both drag source and drop target, so
		// locations are dragged within this tree.
		mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);
		mDropTarget = new DropTarget(this, this);
		setModel(new Model(mMasterNode));
		// The root row is hidden, so the root's children appear as the top-level rows.
		setRootVisible(false);
		setShowsRootHandles(false);
		setCellRenderer(new CellRenderer());
		// Single selection means valueChanged never reports more than one location.
		getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
		addMouseListener(this);
		addTreeSelectionListener(this);
		// getRowCount grows as each row expands, and the condition is re-read on every pass, so
		// rows revealed by earlier expansions are reached too and every node ends up open.
		for(int jx=0; jx<getRowCount();jx++)
			expandRow(jx);
	}
	public void addLocationSelectionListener(LocationSelectionListener iListener)
	{
		// A listener is kept at most once; adding the same one again has no effect.
		if(mSelectionListeners == null)
			mSelectionListeners = new LinkedList();
		if(!mSelectionListeners.contains(iListener))
			mSelectionListeners.add(iListener);
	}
	public void removeContactSelectionListener(LocationSelectionListener iListener)
	{
		// Does nothing when no listener was ever added; removing the last one resets the list to
		// null.
		if(mSelectionListeners != null)
		{
			mSelectionListeners.remove(iListener);
			if(mSelectionListeners.size() == 0)
				mSelectionListeners = null;
		}
	}
    //<editor-fold defaultstate="collapsed" desc="public void dragDropEnd(DragSourceDropEvent dsde)">
    public void dragDropEnd(DragSourceDropEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragEnter(DragSourceDragEvent dsde)">
    public void dragEnter(DragSourceDragEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragEnter(DropTargetDragEvent dsde)">
    public void dragEnter(DropTargetDragEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragExit(DragSourceEvent dsde)">
    public void dragExit(DragSourceEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragExit(DropTargetEvent dsde)">
    public void dragExit(DropTargetEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragGestureRecognized(DragGestureEvent event)">
    public void dragGestureRecognized(DragGestureEvent event)
	{
		Point aPoint = event.getDragOrigin();
		// The drag origin is in tree coordinates; a row of -1 means the press was not on a row, so
		// no drag starts.
		int aRow = getRowForLocation((int)aPoint.getX(), (int)aPoint.getY());
		TreePath aPath = getPathForLocation((int)aPoint.getX(), (int)aPoint.getY());
		Object aSel = null;
		LocationInterface aLocation = null;
		if(aRow != -1)
		{
			aSel = aPath.getLastPathComponent();
			if(aSel instanceof LocationNode)
				aLocation = ((LocationNode)aSel).getLocation();
		}
		// Only locations whose key is greater than zero can be dragged.
		if(aLocation != null && aLocation.getKey() > 0)
			event.startDrag(DragSource.DefaultMoveDrop, new DragInfo(aLocation), this);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragOver(DragSourceDragEvent dsde)">
    public void dragOver(DragSourceDragEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dragOver(DropTargetDragEvent event)">
    public void dragOver(DropTargetDragEvent event)
	{
		// Holding a drag over a collapsed row opens it, so deeper rows become reachable as drop
		// targets.
		int aRow = getRowForLocation(event.getLocation().x, event.getLocation().y);
		if(!isExpanded(aRow))
			expandRow(aRow);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void drop(DropTargetDropEvent event)">
    public void drop(DropTargetDropEvent event)
	{
		// The drop is accepted before its payload is checked; an unusable drop is reported
		// afterwards through dropComplete(false).
		event.acceptDrop(DnDConstants.ACTION_MOVE);
		Transferable aTransferable = event.getTransferable();

		if(aTransferable != null)
		{
			try
			{
				// DragInfo returns itself for any flavor. A payload from elsewhere fails here; the
				// failure is logged and the drop reported as failed below.
				DragInfo aInfo = (DragInfo)aTransferable.getTransferData(DATAFLAVORS[0]);
				if(aInfo != null)
				{
					Point aPoint = event.getLocation();
					int aRow = getRowForLocation((int)aPoint.getX(), (int)aPoint.getY());
					TreePath aPath = getPathForLocation((int)aPoint.getX(), (int)aPoint.getY());
					Object aSel = null;
					LocationInterface aLocation = null;
					LocationNode aNode = null;
					// Resolves the row under the drop point; empty space or a node that is not a
					// LocationNode leaves aLocation null and the drop only beeps.
					if(aRow != -1)
					{
						aSel = aPath.getLastPathComponent();
						if(aSel instanceof LocationNode)
						{
							aNode = (LocationNode)aSel;
							aLocation = aNode.getLocation();
						}
					}
					if(aLocation == null)
						Toolkit.getDefaultToolkit().beep();
					else
					{
						LocationInterface aDragLocation = aInfo.location;
						// Dropping a location onto itself changes nothing but still completes as a
						// successful drop.
						if(aDragLocation != null && aLocation != aDragLocation)
						{
							// refuse dropping a location onto one of its own descendants
							LocationInterface aParent = aLocation.getParent();
							boolean isChild = false;
							// Walks up from the target through its parents; finding the dragged
							// location among them means the move would form a cycle. Example:
							// dragging A onto A/B/C meets A two steps up, so the drop beeps
							// instead.
							while(aParent != null)
							{
								if(aParent == aDragLocation)
								{
									isChild = true;
									break;
								}
								aParent = aParent.getParent();
							}
							if(!isChild)
							{
								// The move is expressed as a new Location built from the dragged
								// one, given the target as parent and committed to storage; the
								// tree itself is not changed here.
								LocationInterface aNewLocation = new se.quamedex.pyromgr.client.location.Location(aDragLocation);
								aNewLocation.setParent(aLocation, false);
								mStorage.commit(aNewLocation);
							}
							else
								Toolkit.getDefaultToolkit().beep();
						}
						event.dropComplete(true);
						return;
					}
				}
			}
			catch(Exception exc)
			{
				exc.printStackTrace();
			}
		}
		// Reached when the transferable or the payload is null, when nothing was under the drop
		// point, or after an exception.
		event.dropComplete(false);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dropActionChanged(DragSourceDragEvent dsde)">
    public void dropActionChanged(DragSourceDragEvent dsde){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void dropActionChanged(DropTargetDragEvent event)">
    public void dropActionChanged(DropTargetDragEvent event){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void refresh()">
    public void refresh()
	{
		((Model)getModel()).reload();
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="private LocationNode getNodeFromLocation(LocationInterface iLocation)">
    private LocationNode getNodeFromLocation(LocationInterface iLocation)
	{
		// Builds a fresh node every time, and that node in turn builds nodes for its whole
		// subtree.
		return new LocationNode(iLocation);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void locationAdded(LocationInterface iLocation)">
    public void locationAdded(LocationInterface iLocation)
	{
		if(iLocation == null)
			return;
		// Unlike the constructor loop, this attaches every added location under the root, whatever
		// parent it already had.
		iLocation.setParent(mMasterLocation, true);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void locationRemoved(LocationInterface iLocation)">
    public void locationRemoved(LocationInterface iLocation){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void mouseClicked(MouseEvent event)">
    public void mouseClicked(MouseEvent event)
	{
		// The popup trigger is checked on press, release and click because platforms raise it on
		// different mouse events.
		if(event.isPopupTrigger())
			showPopupMenu(event);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void mouseEntered(MouseEvent event)">
    public void mouseEntered(MouseEvent event){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void mouseExited(MouseEvent event)">
    public void mouseExited(MouseEvent event){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void mousePressed(MouseEvent event)">
    public void mousePressed(MouseEvent event)
	{
		if(event.isPopupTrigger())
			showPopupMenu(event);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void mouseReleased(MouseEvent event)">
    public void mouseReleased(MouseEvent event)
	{
		if(event.isPopupTrigger())
			showPopupMenu(event);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="private void showPopupMenu(MouseEvent event)">
    private void showPopupMenu(MouseEvent event)
	{
		// The reused menu is hidden and emptied first, so entries bound to an earlier node never
		// reappear.
		if(mPopupMenu != null)
		{
			mPopupMenu.setVisible(false);
			mPopupMenu.removeAll();
		}
		else
			mPopupMenu = new JPopupMenu();
		// If something was selected, clearing it fires valueChanged, which tells listeners the
		// selection is now null.
		clearSelection();
		TreePath aPath = getPathForLocation(event.getX(), event.getY());
		if(aPath != null)
		{
			Object aComp = aPath.getLastPathComponent();
			if(aComp instanceof LocationNode)
			{
				LocationNode aNode = (LocationNode)aComp;
				mPopupMenu.add(new AddLocationAction(aNode));
				mPopupMenu.add(new DelLocationAction(this, aNode));
				mPopupMenu.show(LocationTree.this, event.getX(), event.getY());
			}
			else
				mPopupMenu = null;
		}
		else
		{
			// On empty space Add receives a null node and so passes no parent to the dialog;
			// Delete also receives null and reports itself disabled.
			mPopupMenu.add(new AddLocationAction(null));
			mPopupMenu.add(new DelLocationAction(this, null));
			mPopupMenu.show(LocationTree.this, event.getX(), event.getY());
		}
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void valueChanged(TreeSelectionEvent tse)">
    public void valueChanged(TreeSelectionEvent tse)
	{
		Object aSelection = getLastSelectedPathComponent();
		// A null selection passes this check and is sent as null; any other non-location node is
		// ignored.
		if(aSelection != null && !(aSelection instanceof LocationNode))
			return;
		if(mSelectionListeners == null)
			return;
		LocationNode aNode = (LocationNode)aSelection;
		LocationInterface aLocation = (aNode != null) ? aNode.getLocation() : null;
		// Iteration is locked on the listener list itself.
		synchronized(mSelectionListeners)
		{
			Iterator i = mSelectionListeners.iterator();
			while(i.hasNext())
			{
				LocationSelectionListener aListener = (LocationSelectionListener)i.next();
				if(aListener != null)
					aListener.locationSelected(aLocation, 0);
			}
		}
	}
    //</editor-fold>
    static
	{
		try
		{
			// This MIME type marks a reference to an object in the same JVM, so drop receives the
			// DragInfo instance itself rather than a serialized copy.
			DATAFLAVORS[0] = new DataFlavor("application/x-java-jvm-local-objectref");
		}
		catch(Exception exc)
		{
System.err.println("Exception in LocationTree static init:");
System.err.println("\t" + exc.getMessage());
exc.printStackTrace();
		}
	}

	//<editor-fold defaultstate="collapsed" desc="class Model extends DefaultTreeModel">
	protected class Model extends DefaultTreeModel
	{
    //<editor-fold defaultstate="collapsed" desc="protected Model(LocationNode iNode)">
    protected Model(LocationNode iNode)
		{
			// Passing true makes the model decide leaves by getAllowsChildren rather than by child
			// count; LocationNode keeps that flag in step with its children.
			super(iNode, true);
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public boolean asksAllowsChildren()">
    public boolean asksAllowsChildren()
		{
			return true;
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public Object getRoot()">
    public Object getRoot()
		{
			// Returns the outer tree's master node rather than the node stored by the constructor;
			// when LocationTree builds the model the two are the same object.
			return mMasterNode;
		}
    //</editor-fold>
    }
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="class LocationNode extends DefaultMutableTreeNode implements LocationListener">
	protected class LocationNode extends DefaultMutableTreeNode implements LocationListener
	{
		private LocationInterface mLocation;
    //<editor-fold defaultstate="collapsed" desc="protected LocationNode(LocationInterface iLocation)">
    protected LocationNode(LocationInterface iLocation)
		{
			mLocation = iLocation;
			// A null location stands for the root and is labelled "root".
			String aName = (iLocation != null) ? iLocation.getName() : "root";
			int aCount = (iLocation != null) ? iLocation.getLocationCount() : 0;
			setUserObject(aName);
			if(mLocation != null)
				mLocation.addLocationListener(this);
			// The root may always take children; a real location may only if it has sub-locations
			// when its node is built, so a childless location shows as a leaf.
			setAllowsChildren(iLocation == null || aCount > 0);
			for(int jx = 0; jx < aCount; jx++)
			{
				LocationInterface aSub = iLocation.getLocationAt(jx);
				// Children are added in the order getLocationAt returns them.
				add(getNodeFromLocation(aSub));
			}
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public LocationInterface getLocation()">
    public LocationInterface getLocation()
		{
			return mLocation;
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void nameChanged(LocationInterface iLocation, String iOldName)">
    public void nameChanged(LocationInterface iLocation, String iOldName)
		{
			// The label changes only when the event concerns this node's own location, but the
			// refresh below is posted either way.
			if(iLocation == mLocation)
				setUserObject((iLocation != null) ? iLocation.getName() : "root");
			// The tree measures the new label, and a shown selection is sent again for the info
			// panel; on the event thread, as names change on the connection's reader thread.
			SwingUtilities.invokeLater(new Runnable()
			{
				public void run()
				{
					((Model)LocationTree.this.getModel()).nodeChanged(LocationNode.this);
					if(getLastSelectedPathComponent() == LocationNode.this)
						valueChanged(null);
				}
			});
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void noteChanged(LocationInterface iLocation, String iOldNote)">
    public void noteChanged(LocationInterface iLocation, String iOldNote){}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void subLocationAdded(LocationInterface iLocation, LocationInterface iSubLocation)">
    public void subLocationAdded(LocationInterface iLocation, LocationInterface iSubLocation)
		{
			// The position is found on the calling thread: the first child whose name sorts after
			// the new one by String.compareTo, which is case-sensitive. Example: children Attic
			// and Cellar with new Barn give position 1, while new Zoo finds none and is appended.
			int aCount = getChildCount();
			int iInsertPos = -1;
			final LocationNode aNewNode = new LocationNode(iSubLocation);
			if(aCount > 0)
			{
				// keep children sorted by name
				for(int aPos = 0; aPos < aCount; aPos++)
				{
					Object aChild = getChildAt(aPos);
					if(aChild instanceof LocationNode)
					{
						LocationNode aNode = (LocationNode)aChild;
						if(aNode != null)
						{
							String aCName = aNode.getLocation().getName();
							String aSName = iSubLocation.getName();
							if(aCName.compareTo(aSName) > 0)
							{
								iInsertPos = aPos;
								break;
							}
						}
					}
				}
			}
			else
				setAllowsChildren(true);
			final int theInsertIndex = iInsertPos;
			final LocationNode thisNode = this;
			// The node change and the model event both happen on the event thread; from another
			// thread, invokeAndWait blocks until they are done.
			if(SwingUtilities.isEventDispatchThread())
			{
				if(iInsertPos != -1)
					insert(aNewNode, theInsertIndex);
				else
					add(aNewNode);
				if(LocationTree.this.getModel() instanceof Model)
					((Model)LocationTree.this.getModel()).nodeStructureChanged(thisNode);
			}
			else
			{
				try
				{
					SwingUtilities.invokeAndWait(new Runnable()
					{
						public void run()
						{
							if(theInsertIndex != -1)
								insert(aNewNode, theInsertIndex);
							else
								add(aNewNode);
							((Model)LocationTree.this.getModel()).nodeStructureChanged(thisNode);
						}
					});
				} catch(Exception exc){}
			}
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void subLocationDeleted(LocationInterface iLocation, LocationInterface iSubLocation)">
    public void subLocationDeleted(LocationInterface iLocation, LocationInterface iSubLocation)
		{
			int aCount = getChildCount();
			int iDelPos = -1;
			if(aCount > 0)
				for(int aPos = 0; aPos < aCount; aPos++)
				{
					Object aChild = getChildAt(aPos);
					if(aChild instanceof LocationNode)
					{
						LocationNode aNode = (LocationNode)aChild;
						// Children are matched to the deleted location by identity, not by name or
						// key.
						if(aNode != null && aNode.getLocation() == iSubLocation)
						{
							iDelPos = aPos;
							break;
						}
					}
				}
			// With a single child, setAllowsChildren(false) removes all children, since
			// DefaultMutableTreeNode drops them when children are disallowed, and turns the node
			// back into a leaf like a childless node built by the constructor.
			if(aCount == 1)
			{
				setAllowsChildren(false);
				((Model)LocationTree.this.getModel()).nodeStructureChanged(this);
			}
			else if(iDelPos >= 0)
			{
				final int theRemIndex = iDelPos;
				final LocationNode thisNode = this;
				// The removal and its model event run on the event thread, waiting for it when
				// called from another thread.
				if(SwingUtilities.isEventDispatchThread())
				{
					remove(theRemIndex);
					((Model)LocationTree.this.getModel()).nodeStructureChanged(thisNode);
				}
				else
				{
					try
					{
						SwingUtilities.invokeAndWait(new Runnable()
						{
							public void run()
							{
								remove(theRemIndex);
								((Model)LocationTree.this.getModel()).nodeStructureChanged(thisNode);
							}
						});
					} catch(Exception exc) {exc.printStackTrace();System.err.println(exc.getMessage());}
				}
			}
		}
    //</editor-fold>
    }
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="class CellRenderer extends DefaultTreeCellRenderer">
	class CellRenderer extends DefaultTreeCellRenderer
	{
		private Icon mLocationIcon;
  
      //<editor-fold defaultstate="collapsed" desc="private CellRenderer()">
      private CellRenderer(){}
  //</editor-fold>
  //<editor-fold defaultstate="collapsed" desc="public Component getTreeCellRendererComponent(JTree iTree, Object iComponent, boolean iSelected, boolean iExpanded, boolean iLeaf, int iRow, boolean iHasFocus)">
  public Component getTreeCellRendererComponent(
			JTree iTree, Object iComponent, boolean iSelected,
			boolean iExpanded, boolean iLeaf, int iRow,
			boolean iHasFocus)
		{
			// The cast holds as long as the model contains only LocationNodes; the root, whose
			// location is null, keeps the default icon.
			LocationNode aNode = (LocationNode)iComponent;
			Component aComp = super.getTreeCellRendererComponent(iTree, iComponent, iSelected, iExpanded, iLeaf, iRow, iHasFocus);
			LocationInterface aLocation = aNode.getLocation();
			// The icon is loaded from the classpath on the first render and reused after that.
			if(mLocationIcon == null)
			{
				URL aURL = getClass().getClassLoader().getResource("se/quamedex/pyromgr/client/rsrc/web.gif");
				mLocationIcon = new ImageIcon(aURL);
			}
			Icon aIcon = null;
			if(aLocation != null)
			{
				if(aComp instanceof JLabel)
					((JLabel)aComp).setIcon(mLocationIcon);
			}
			return aComp;
		}
    //</editor-fold>
    }
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="class AddLocationAction extends BaseAction">
	class AddLocationAction extends BaseAction
	{
		LocationNode mLocationNode;
    //<editor-fold defaultstate="collapsed" desc="private AddLocationAction(LocationNode iLocationNode)">
    private AddLocationAction(LocationNode iLocationNode)
		{
			super(ADDLOC);
			mLocationNode = iLocationNode;
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void actionPerformed(ActionEvent event)">
    public void actionPerformed(ActionEvent event)
	{
		// A null node, from the empty-space menu, gives the dialog a null parent.
		LocationInterface aParent = (mLocationNode != null) ? mLocationNode.getLocation() : null;
		EditLocationDialog aDialog = new EditLocationDialog(mStorage, null, aParent);
		aDialog.setVisible(true);
		LocationInterface aNode = aDialog.getLocationObject();
		// Whatever location the dialog hands back is committed to storage.
		mStorage.commit(aNode);
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public boolean isEnabled()">
    public boolean isEnabled()
		{
			return true;
		}
    //</editor-fold>
    }
	//</editor-fold>

	//<editor-fold defaultstate="collapsed" desc="class DelLocationAction extends BaseAction">
	class DelLocationAction extends BaseAction
	{
		private LocationNode mLocationNode;
		private LocationTree mTree;
    //<editor-fold defaultstate="collapsed" desc="private DelLocationAction(LocationTree iTree, LocationNode iLocationNode)">
    private DelLocationAction(LocationTree iTree, LocationNode iLocationNode)
		{
			super(DELLOC);
			mLocationNode = iLocationNode;
			mTree = iTree;
		}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public void actionPerformed(ActionEvent event)">
    public void actionPerformed(ActionEvent event)
	{
		// A null node only comes from the empty-space menu, where isEnabled reports the action
		// disabled.
		LocationInterface aLoc = mLocationNode.getLocation();
		String aMsg = StringBuilder.build(CONFDELLOCATIONFMT, aLoc.getName());
		int aRet = JOptionPane.showConfirmDialog(mTree, aMsg, CONFDELLOCATIONTITLE, JOptionPane.YES_NO_OPTION);
		if(aRet == JOptionPane.YES_OPTION)
		{
			// Deletion is a commit of a new Location built from the shown one with its deleted
			// flag set; the tree loses the node only through subLocationDeleted.
			LocationInterface aNewLoc = new se.quamedex.pyromgr.client.location.Location(aLoc);
			aNewLoc.setDeleted(true);
			mStorage.commit(aNewLoc);
		}
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public boolean isEnabled()">
    public boolean isEnabled()
		{
			return mLocationNode != null;
		}
    //</editor-fold>
    }
	//</editor-fold>

class DragInfo implements Transferable
{
	/**
	 * Public so that drop can read the dragged location straight off the payload.
	 */
	public LocationInterface location;
    //<editor-fold defaultstate="collapsed" desc="private DragInfo(LocationInterface iLocation)">
    private DragInfo(LocationInterface iLocation)
	{
		location = iLocation;
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public Object getTransferData(DataFlavor flavor)">
    public Object getTransferData(DataFlavor flavor)
	{
		// Returns itself for any flavor, so the receiver casts the result to DragInfo.
		return this;
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public DataFlavor[] getTransferDataFlavors()">
    public DataFlavor[] getTransferDataFlavors()
	{
		return DATAFLAVORS;
	}
    //</editor-fold>
    //<editor-fold defaultstate="collapsed" desc="public boolean isDataFlavorSupported(DataFlavor flavor)">
    public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return true;
	}
    //</editor-fold>
}
}
