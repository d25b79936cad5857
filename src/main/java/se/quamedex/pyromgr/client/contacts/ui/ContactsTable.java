/*
 * Shows contacts in a Swing table whose rows are either every contact held by the connection's
 * contacts handler, read by position, or, once an ID list is set, only the contacts whose keys are
 * in mIDList, in list order. The inner Model reads mIDList under mIDListMutex, while setIDList and
 * contactDeleted replace it under the same lock. Column -1 is a model-only column that returns the
 * ContactInterface itself, which the renderers, drag start and click handling use. A drag on a row
 * starts a move carrying a DragInfo for that contact, and drops onto the table are refused.
 */
package se.quamedex.pyromgr.client.contacts.ui;

import java.awt.Point;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DragGestureEvent;
import java.awt.dnd.DragGestureListener;
import java.awt.dnd.DragSource;
import java.awt.dnd.DragSourceDragEvent;
import java.awt.dnd.DragSourceDropEvent;
import java.awt.dnd.DragSourceEvent;
import java.awt.dnd.DragSourceListener;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.MouseEvent;
import java.nio.IntBuffer;
import java.util.LinkedList;
import java.util.ListIterator;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.contacts.ContactIDListRequestor;
import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.contacts.ContactSelectionListener;
import se.quamedex.pyromgr.client.contacts.ContactsBrowserInterface;
import se.quamedex.pyromgr.client.contacts.ContactsHandlerListener;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.CustomPopupMenu;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

/**
 * Contacts browser table.
**/
public class ContactsTable extends PMAbstractTable implements ContactIDListRequestor, ContactsHandlerListener, DragGestureListener, DragSourceListener, DropTargetListener {
    /**
     * Loaded once by the first constructor and then shared by every table; the null check on
     * mCompanyIcon decides whether loading is needed.
     */
    static private ImageIcon mCompanyIcon;
    static private ImageIcon mPersonIcon;

    private ContactsBrowserInterface mBrowser;
    /**
     * Created by the first add and reset to null when the last listener is removed, so
     * notification code must test for null.
     */
    private LinkedList mSelectionListeners;
    /**
     * Guards mIDList, which is replaced by setIDList and contactDeleted while the model reads it.
     */
    private Object mIDListMutex;
    /**
     * Contact keys in row order; null means every contact from the handler is shown by position,
     * while a zero-length array shows no rows.
     */
    private int[] mIDList;
    private DragSource mDragSource;
    private PMAbstractTable.IconRenderer mCICNRenderer;
    private PMAbstractTable.IconRenderer mPICNRenderer;

    public ContactsTable(ContactsBrowserInterface the_browser) {
        super();

        mIDListMutex = new Object();

        if (mCompanyIcon == null) {
            ClassLoader cl = getClass().getClassLoader();

            mCompanyIcon = new ImageIcon(cl.getResource("se/quamedex/pyromgr/client/rsrc/factory.gif"));
            mPersonIcon = new ImageIcon(cl.getResource("se/quamedex/pyromgr/client/rsrc/person.gif"));
        }

        mCICNRenderer = new PMAbstractTable.IconRenderer(mCompanyIcon);
        mPICNRenderer = new PMAbstractTable.IconRenderer(mPersonIcon);

        mBrowser = the_browser;
        // The model must be set before the column model is read below, since column 0 only exists
        // once the nine-column model is installed.
        setModel(new Model());
        // Registering lets contactDeleted prune the ID list when a contact is removed.
        mBrowser.getConnection().getContactsHandler().addContactsHandlerListener(this);

        mDragSource = DragSource.getDefaultDragSource(); 
        // Drag gestures on this table are reported to dragGestureRecognized as move actions.
        mDragSource.createDefaultDragGestureRecognizer(this, DnDConstants.ACTION_MOVE, this);

        CustomPopupMenu pop = new CustomPopupMenu();
        pop.add(getConfigMenu());
        setPopupMenu(pop);

        TableColumnModel tc = getColumnModel();
        TableColumn tmp = null;

        tmp = tc.getColumn(0);
        // Column 0 only holds the company or person icon, so its width is capped at 20.
        tmp.setMaxWidth(20);
    }

    public void contactAdded(ContactInterface the_ci) {
    }

    /**
     * Removes the first entry equal to the deleted key by copying into an array one shorter; for
     * {4,7,9} and key 7, i is 1, the first copy gives {4} and the second appends 9, giving {4,9}.
     * With no list or no match nothing changes.
     */
    public void contactDeleted(ContactInterface the_ci) {
        synchronized (mIDListMutex) {
            if (mIDList != null) {
                int idx = the_ci.getKey();
                int len = mIDList.length;

                for (int i = 0; i < len; i ++) {                
                    if (mIDList[i] == idx) {
                        int[] na = new int[(len - 1)];

                        // The guards skip zero-length copies when the match is the first or the
                        // last entry.
                        if (i > 0) 
                            System.arraycopy(mIDList, 0, na, 0, i);
                        if (i < (len - 1))
                            System.arraycopy(mIDList, (i + 1), na, i, (len - i - 1));
                        mIDList = na;
                        break;
                    }
                }
            }
        }
    }

    // Drag / drop 
    public void dragDropEnd(DragSourceDropEvent the_dsde) {
    } 
    public void dragEnter(DragSourceDragEvent the_e) {
    }
    public void dragEnter(DropTargetDragEvent the_e) {
    }
    public void dragExit(DragSourceEvent the_e) {
    }
    public void dragExit(DropTargetEvent the_e) {
    }
    public void dragGestureRecognized(DragGestureEvent e) {
        Point loc = e.getDragOrigin();
        int x = (int)loc.getX();
        int y = (int)loc.getY();
        Object tmp;

        int r = rowAtPoint(loc);

        if (r == -1) {
            return;
        }

        // Column -1 yields the contact object itself, or null when the row has none.
        tmp = getModel().getValueAt(r, -1);
        if (tmp != null) {
            // Create the transferrable
            DragInfo info = new DragInfo((ContactInterface)tmp);

            // The table itself is the drag source listener, and its source callbacks do nothing.
            e.startDrag(DragSource.DefaultMoveDrop, info, this);
        }
    }

    public void dragOver(DragSourceDragEvent the_e) {
    }
    /**
     * Every drag over the table is rejected.
     */
    public void dragOver(DropTargetDragEvent the_e) {
        // Default is to refuse.
        the_e.rejectDrag();
    }
    public void drop(DropTargetDropEvent the_e) {
        // Default is to refuse.
        the_e.rejectDrop();

        the_e.dropComplete(true);
    }
    public void dropActionChanged(DragSourceDragEvent the_e) {
    }
    public void dropActionChanged(DropTargetDragEvent the_e) {
    }


    public int getCellAlignment(int the_row, int the_col) {
        // Centers the icon column.
        if (the_col == 0)
            return SwingConstants.CENTER;
        return super.getCellAlignment(the_row, the_col);
    }

    public TableCellRenderer getCellRenderer(int the_row, int the_col) {
        // Picks the icon renderer per row by isCompany; rows without a contact fall through to the
        // superclass renderer.
        if (the_col == 0) {
            Object tmp = getModel().getValueAt(the_row, -1);

            if (tmp != null) {
                ContactInterface ci = (ContactInterface)tmp;
                
                if (ci.isCompany()) {
                    return mCICNRenderer;
                } else {
                    return mPICNRenderer;
                }
            }
        }

        return super.getCellRenderer(the_row, the_col);
    }

    public String getToolTipText(int the_row, int the_col) {
        // The tooltip is the cell's text; the model returns strings for every visible column.
        return (String)getValueAt(the_row, the_col);
    }


    /**
     * Rebuilds mIDList from the buffer, keeps the selected contact selected at its new row when
     * its key is still listed, otherwise selects row 0, or clears the selection when the list is
     * empty or null; then it notifies listeners and refreshes in every path.
     */
    public void setIDList(final int the_owner, IntBuffer the_list) {
        // A reply comes on the connection's thread: the keys are copied from the packet and the
        // call is made again on the event thread, which owns the selection and the listeners.
        if (!SwingUtilities.isEventDispatchThread()) {
            // Absolute gets over the whole capacity copy every key regardless of the incoming
            // buffer's position and limit, which are left unchanged.
            final IntBuffer keys = (the_list != null) ? IntBuffer.allocate(the_list.capacity()) : null;
            for (int i = 0; keys != null && i < keys.capacity(); i++)
                keys.put(i, the_list.get(i));
            SwingUtilities.invokeLater(new Runnable() { public void run() { setIDList(the_owner, keys); } });
            return;
        }
        int row;
        int idx;
        ContactInterface ci = null;

        synchronized (mIDListMutex) {
            row = getSelectedRow();
            idx = row;
            Object tmp;
            // With no selection the row index itself is matched against the list.
            int idr = row;

            if (row != -1) {
                tmp = getModel().getValueAt(row, -1);
                ci = (ContactInterface)tmp;
                // A selected row without a contact is matched against key 0.
                idr = (ci != null) ? ci.getKey() : 0;
            }

            boolean found = false;
            int fidx = -1;
            // A null buffer gives len -1, so mIDList becomes null and the table returns to showing
            // all contacts.
            int len = (the_list != null) ? the_list.capacity() : -1;
            mIDList = (len >= 0) ? new int[len] : null;
            for (int i = 0; i < len; i ++) {
                mIDList[i] = the_list.get(i);
                // With duplicate keys the last match wins; for keys {3,8,5} and a selected contact
                // with key 5, the selection moves to row 2.
                if (mIDList[i] == idr) {
                    idx = i;
                    fidx = i;
                    found = true;
                }
            }                   
            
            if (found) {
                idx = fidx;
                row = fidx;
            } else if ((mIDList != null) && (mIDList.length > 0)) {
                // Key not found in a non-empty list: the first row is selected and its contact,
                // read through the new list, is reported.
                idx = 0;
                row = 0;
                ci = (ContactInterface)getModel().getValueAt(0, -1);
            } else {
                clearSelection();
                ci = null;
            }
        }

        if (ci != null) {
            final int fr = row;
            final int fi = idx;

            // Row and index are equal in both branches that set ci, so a single row is selected,
            // later, on the event thread.
            SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ContactsTable.this.setRowSelectionInterval(fr, fi);
                    }
                });
        }

        if (ci != null) {
            if (mSelectionListeners != null) {
                ListIterator li = mSelectionListeners.listIterator();
                
                while (li.hasNext()) {
                    ContactSelectionListener sl = (ContactSelectionListener)li.next();

                    // Listeners get a click count of 1, as for a single click.
                    sl.contactSelected(ci, 1);
                }
            }
        }

        refresh();
    }

    /**
     * Duplicates, as judged by the list's contains, are ignored.
     */
    public void addContactSelectionListener(ContactSelectionListener the_selListener) {
        if (mSelectionListeners == null) {
                mSelectionListeners = new LinkedList();
        }

        if (!mSelectionListeners.contains(the_selListener)) {
            mSelectionListeners.add(the_selListener);
        }
    }

    public void removeContactSelectionListener(ContactSelectionListener the_selListener) {
        if (mSelectionListeners != null) {
            mSelectionListeners.remove(the_selListener);
            if (mSelectionListeners.size() == 0) {
                mSelectionListeners = null;
            }
        }
    }


    /**
     * AbstractTable Stuff.
    **/

    public void mouseClicked(MouseEvent the_e) {
        // Only left-button clicks that are not popup triggers and land on a row with a contact are
        // forwarded, with the click count, so listeners can tell a double click (count 2).
        super.mouseClicked(the_e);
        if (the_e.getButton() == MouseEvent.BUTTON1) {
            if (!the_e.isPopupTrigger()) {
                Point p = the_e.getPoint();
                int row = rowAtPoint(p);

                if (row != -1) {
                    Object tmp = getModel().getValueAt(row, -1);
                    
                    if (tmp != null) {
                        // Send selected object to listeners.
                        if (mSelectionListeners != null) {
                            ContactInterface ci = (ContactInterface)tmp;                    
                            ListIterator li = mSelectionListeners.listIterator();

                            while (li.hasNext()) {
                                ContactSelectionListener lis = (ContactSelectionListener)li.next();
                                
                                lis.contactSelected(ci, the_e.getClickCount());
                            }
                        }
                    }                   
                }
            }
        }
    }

    public boolean isConfigurable() {
        return true;
    }

    public boolean isColumnRequired(int idx) {
        // The icon and name columns are reported as required to the base table's column
        // configuration.
        return (idx == 0) || (idx == 1);
    }


    /**
     * Table model for the contacts.
    **/
    class Model extends AbstractTableModel {
        /**
         * Indexes here match the cases in getValueAt.
         */
        private String[] mColumns = new String[9];

        private Model() {
            super();

            ResourceBundle rb = ResourceBundle.getBundle("ContactStrings", Preferences.getUserLocale());
            mColumns[0] = " ";
            mColumns[1] = StringConstants.NAME;
            mColumns[2] = rb.getString("jobtitle");
            mColumns[3] = rb.getString("company");
            mColumns[4] = rb.getString("telephone");
            mColumns[5] = rb.getString("mobile");
            mColumns[6] = rb.getString("fax");
            mColumns[7] = rb.getString("email");
            mColumns[8] = rb.getString("homepage");
        }

        public int getColumnCount() {
            return mColumns.length;
        }

        public String getColumnName(int col) {
            return mColumns[col];
        }

        /**
         * Without an ID list the count is the handler's number of contacts; otherwise it is the
         * list length.
         */
        public int getRowCount() {
            int retval = 0; 

            synchronized (mIDListMutex) {
                retval = (mIDList == null) ? mBrowser.getConnection().getContactsHandler().getNumContacts() : mIDList.length;
            }
            return retval;
        }

        public Object getValueAt(int row, int col) {
            ContactInterface ci = null;

            // A row at or past the end of the list leaves ci null.
            synchronized (mIDListMutex) {
                if (mIDList == null) {
                    ci = mBrowser.getConnection().getContactsHandler().getContactAt(row);
                } else if (mIDList.length > row) {
                    ci = mBrowser.getConnection().getContactsHandler().getContact(mIDList[row]);                
                } 
            }

            if (ci == null) {
                // Column -1 gives null for a missing contact so callers can test for it; visible
                // columns show the text "null".
                return (col >= 0) ? "null" : null;
            }

            switch (col) {
            case -1: 
                return ci;
            case 0: 
                return "";
            case 1: 
                return ci.toString();
            case 2: 
                // Company rows leave the job title and company columns blank; a person's company
                // column shows its parent contact, if any.
                return (ci.isCompany()) ? "" : ci.getCompanyTitle();
            case 3: 
                return (ci.isCompany()) ? "" : ((ci.getParent() != null) ? ci.getParent().toString() : "");
            case 4: 
                return ci.getTel();
            case 5: 
                return ci.getMob();
            case 6: 
                return ci.getFax();
            case 7: 
                return ci.getEmail();
            case 8:
                return ci.getWWW();
            }
            // Reached for any column outside -1 to 8.
            return "ERR!";
        }
    }
}
