/*
 * Shows contacts in a Swing list whose rows come either from the whole contact set or from a list
 * of contact keys passed to setIDList. The inner model resolves each row through the browser's
 * connection whenever a row is asked for, so the list holds keys, not contacts. setIDList moves
 * replies onto the event thread, keeps the prior selection if its key is still present and tells
 * the selection listeners. refresh() then schedules one repaint through a 200 ms one-shot timer.
 * Rows can be dragged out as a move, but drags over the list and drops onto it are rejected.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.Component;
import java.awt.Point;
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
import java.nio.IntBuffer;
import java.util.Iterator;
import java.util.LinkedList;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JList;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import se.quamedex.pyromgr.client.contacts.ContactIDListRequestor;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactSelectionListener;
import se.quamedex.pyromgr.client.contacts.ContactsBrowserInterface;
import se.quamedex.pyromgr.client.ui.PMAbstractList;

public final class ContactsList extends PMAbstractList implements ContactIDListRequestor, DragGestureListener, DragSourceListener, DropTargetListener
{
	/**
	 * Shared by all instances and loaded by the first constructor call; company contacts get the
	 * first icon, all others the second.
	 */
	private static ImageIcon mCompanyIcon;
	private static ImageIcon mPersonIcon;

	private ContactsBrowserInterface mBrowser;

	private LinkedList mSelectionListeners;

	/**
	 * Lock for mIDList, taken by the model's reads and by setIDList. When mIDList is null, row n
	 * is the handler's contact at position n; otherwise row n is the contact whose key is
	 * mIDList[n].
	 */
	private Object mIDListMutex;
	private int[] mIDList;

	private DragSource mDragSource;
	private DropTarget mDropTarget;

	/**
	 * Created by the Model constructor, so the model must be installed before refresh() is called.
	 */
	private Timer mRepaintTimer;

	// Helper class -----------------------------------------------------------------

	private class Model extends DefaultListModel
	{
		private Model()
		{
			// One-shot timer: each restart pushes the firing 200 ms further out, so a burst of
			// refresh calls yields one change event covering every row.
			mRepaintTimer = new Timer(200, new ActionListener()
			{
				public void actionPerformed(ActionEvent eve)
				{
					ContactsList.Model.this.fireContentsChanged(this, 0, ContactsList.Model.this.size() - 1);
				}
			});

			mRepaintTimer.setRepeats(false);
		}

		// Implements ListModel
		public Object getElementAt(int n)
		{
			synchronized (mIDListMutex)
			{
				if (mIDList == null)
				{
					return mBrowser.getConnection().getContactsHandler().getContactAt(n);
				}

				// A row past the end of the key list gives null, which the renderer, the click
				// handler and the drag handler all skip.
				if (mIDList.length > n)
				{
					return mBrowser.getConnection().getContactsHandler().getContact(mIDList[n]);
				}

				return null;
			}
		}

		private void refresh()
		{
			synchronized (mRepaintTimer)
			{
				mRepaintTimer.restart();
			}
		}

		// Overrides DefaultListModel
		public int getSize()
		{
			synchronized (mIDListMutex)
			{
				return (mIDList == null) ? mBrowser.getConnection().getContactsHandler().getNumContacts() : mIDList.length;
			}
		}
	}

	private class Renderer extends PMAbstractList.CellRenderer
	{
		private Renderer()
		{
			super(2);
		}

		// Overrides CellRenderer
		public Component getListCellRendererComponent(JList list, Object value, int index, boolean isSelected, boolean cellHasFocus)
		{
			ContactInterface ci = (ContactInterface)value;

			if (ci != null)
			{
				// When the value is null, the icon is left as it was.
				setIcon(ci.isCompany() ? mCompanyIcon : mPersonIcon);
			}

			return super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
		}
	}


	// Implementation ---------------------------------------------------------------

	public ContactsList(ContactsBrowserInterface browser)
	{
		// Must exist before setModel below, since the model's methods lock on it.
		mIDListMutex = new Object();

		// Initialize static icons
		if (mCompanyIcon == null)
		{
			ClassLoader loader = getClass().getClassLoader();

			mCompanyIcon = new ImageIcon(loader.getResource("se/quamedex/pyromgr/client/rsrc/factory.gif"));
			mPersonIcon = new ImageIcon(loader.getResource("se/quamedex/pyromgr/client/rsrc/person.gif"));
		}

		mBrowser = browser;

		// Set the custom renderer
		setCellRenderer(new Renderer());

		// Set the custom list model on ourselves
		setModel(new Model());

		mDragSource = DragSource.getDefaultDragSource();
		// Drags that start on the list are recognized as moves, with this list as the gesture
		// listener.
		mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

		mDropTarget = new DropTarget(this, this);
	}

	// Implements DragSourceListener ----------------------------------------------------------------
	public void dragDropEnd(DragSourceDropEvent e)
	{
	}

	// Implements DragSourceListener ----------------------------------------------------------------
	public void dragEnter(DragSourceDragEvent e)
	{
	}

	// Implements DropTargetListener ----------------------------------------------------------------
	public void dragEnter(DropTargetDragEvent e)
	{
	}

	// Implements DragSourceListener ----------------------------------------------------------------
	public void dragExit(DragSourceEvent e)
	{
	}

	// Implements DropTargetListener ----------------------------------------------------------------
	public void dragExit(DropTargetEvent e)
	{
	}

	// Implements DragGestureListener ---------------------------------------------------------------
	public void dragGestureRecognized(DragGestureEvent dge)
	{
		Point pt = dge.getDragOrigin();
		int dx = (int)pt.getX(), dy = (int)pt.getY();
		int index = locationToIndex(pt);

		// A value of -1 means there is no row to drag.
		if (index == -1)
		{
			return;
		}

		// The element that is being dragged
		ContactInterface value = (ContactInterface)getModel().getElementAt(index);

		if (value != null)
		{
			// The drag carries the contact wrapped in DragInfo, and this list receives the drag
			// source events.
			DragInfo di = new DragInfo(value);
			dge.startDrag(DragSource.DefaultMoveDrop, di, this);
		}
	}

	// Implements DragSourceListener ----------------------------------------------------------------
	public void dragOver(DragSourceDragEvent e)
	{
	}

	// Implements DropTargetListener ---------------------------------------------------------------
	public void dragOver(DropTargetDragEvent e)
	{
		// Nothing may be dropped here: each drag over the list is refused, and a drop that still
		// arrives is rejected and then marked complete.
		e.rejectDrag();
	}

	// Implements DropTargetListener ----------------------------------------------------------------
	public void drop(DropTargetDropEvent e)
	{
		e.rejectDrop();
		e.dropComplete(true);
	}

	// Implements DragSourceListener ----------------------------------------------------------------
	public void dropActionChanged(DragSourceDragEvent e)
	{
	}

	// Implements DropTargetListener ----------------------------------------------------------------
	public void dropActionChanged(DropTargetDragEvent e)
	{
	}

	public void setIDList(final int osNumber, IntBuffer idl)
	{
		// A reply comes on the connection's thread: the keys are copied from the packet and the
		// call is made again on the event thread, which owns the selection and the listeners.
		if (!SwingUtilities.isEventDispatchThread())
		{
			// The buffer is read only by absolute index up to its capacity, so its position and
			// limit don't matter. The copy lets the reply be read later on the event thread.
			final IntBuffer keys = (idl != null) ? IntBuffer.allocate(idl.capacity()) : null;
			for (int j = 0; keys != null && j < keys.capacity(); j++)
				keys.put(j, idl.get(j));
			SwingUtilities.invokeLater(new Runnable() { public void run() { setIDList(osNumber, keys); } });
			return;
		}

		// After we've retrieved the new ID list we want to keep the current selection if any.
		synchronized (mIDListMutex)
		{
			int selectedIndex = getSelectedIndex();
			ContactInterface selectedContact = null;

			if (selectedIndex != -1)
			{
				selectedContact = (ContactInterface)getModel().getElementAt(selectedIndex);
				// From here selectedIndex holds the key of the selected contact, not its row, or 0
				// if that row resolved to no contact; with no selection it stays -1.
				selectedIndex = (selectedContact != null) ? selectedContact.getKey() : 0;
			}

			boolean hadIt = false;
			int num = -1;
			int key = -1;

			num = (idl != null) ? idl.capacity() : -1;
			mIDList = (num >= 0) ? new int[num] : null;

			// With duplicate keys the last matching position wins. Example: selected key 42 and
			// new keys [7, 42, 9] set key to 1, so row 1 is selected again.
			for (int j=0; j<num; j++)
			{
				mIDList[j] = idl.get(j);

				if (mIDList[j] == selectedIndex)
				{
					hadIt = true;
					key = j;
				}
			}

			// We have the selected contact in the new list.
			if (hadIt)
			{
				setSelectedIndex(key);
			}

			// We have a list but the selected contact isn't in it.
			else if ((mIDList != null) && (mIDList.length > 0))
			{
				// Falls back to the first row, and that contact is then reported to the listeners.
				setSelectedIndex(0);
				selectedContact = (ContactInterface)getModel().getElementAt(0);
			}

			// We have no list, or an empty one.
			else
			{
				// A null buffer puts the list back to showing all contacts, yet the selection is
				// still cleared and no listener is called.
				clearSelection();
				selectedContact = null;
			}

			// Listeners are called while the mutex is held.
			if ((selectedContact != null) && (mSelectionListeners != null))
			{
				// Listeners get a click count of 1, both when the old contact is kept and when the
				// first row is chosen.
				Iterator iter = mSelectionListeners.iterator();

				while (iter.hasNext())
				{
					((ContactSelectionListener)iter.next()).contactSelected(selectedContact, 1);
				}
			}
		}

		// Runs after the lock is released; the repaint arrives through the timer.
		refresh();
	}

	public void addContactSelectionListener(ContactSelectionListener listener)
	{
		// The list exists only while it has members and is set back to null when the last one is
		// removed, which is why the senders check for null. A listener already present is not
		// added twice.
		if (mSelectionListeners == null)
		{
			mSelectionListeners = new LinkedList();
		}

		if (!mSelectionListeners.contains(listener))
		{
			mSelectionListeners.add(listener);
		}
	}
	
	public void removeContactSelectionListener(ContactSelectionListener listener)
	{
		if (mSelectionListeners != null)
		{
			mSelectionListeners.remove(listener);

			if (mSelectionListeners.size() == 0)
			{
				mSelectionListeners = null;
			}
		}
	}

	// Overrides MouseListener
	public void mouseClicked(MouseEvent e)
	{
		// Popup-trigger clicks are not passed on. Other clicks reach each listener with their
		// click count, so a double click arrives as 2.
		if (!e.isPopupTrigger())
		{
			int index = locationToIndex(e.getPoint());

			if (index != -1)
			{
				// The element that was clicked
				ContactInterface value = (ContactInterface)getModel().getElementAt(index);

				if ((value != null) && (mSelectionListeners != null))
				{
					Iterator iter = mSelectionListeners.iterator();

					while (iter.hasNext())
					{
						((ContactSelectionListener)iter.next()).contactSelected(value, e.getClickCount());
					}
				}
			}
		}
	}

	public void refresh()
	{
		((Model)getModel()).refresh();
	}
}
