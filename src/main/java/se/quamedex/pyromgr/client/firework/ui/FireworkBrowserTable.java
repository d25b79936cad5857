/*
 * Shows one type of fireworks from the parent browser in a seven-column table: name, duration,
 * price, ignition count, modification time, notes and a delete icon. The inner model reads each
 * row from the parent using the row index and the type given at construction, then formats the
 * cell. A column index outside zero to six returns the firework object itself, which the editing
 * and click code rely on. Edits to the name or notes, and deletions confirmed from the icon
 * column, are written back through the parent's fireworks handler with commit. A double click
 * opens the firework and shows its view once it has loaded.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.FontMetrics;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JOptionPane;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

public class FireworkBrowserTable extends PMAbstractTable
{
    /**
     * Column headers, filled once in the static block from the user's locale. Index 6 is the blank
     * header of the delete icon column, and the array length sets the model's column count.
     */
    private final static String[] COLUMNS = new String[7];
    static {
        ResourceBundle resources;
        int ix;
        
        resources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        ix = 0;
        COLUMNS[ix++] = StringConstants.NAME;
        COLUMNS[ix++] = resources.getString("fireBrowserDuration");
        COLUMNS[ix++] = resources.getString("fireBrowserPrice");
        COLUMNS[ix++] = resources.getString("fireBrowserNumIgnitions");
        COLUMNS[ix++] = StringConstants.MODIFIED;
        COLUMNS[ix++] = StringConstants.NOTE;
        COLUMNS[ix++] = "";
    }
    
    /**
     * Static, so every table shares it, and the model reconfigures it in place before formatting.
     * The digit settings in force are whatever the last formatted case left behind.
     */
    private final static NumberFormat sFormatter = NumberFormat.getNumberInstance(Preferences.getUserLocale());
    private final static String DELFWKTOOLTIP = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("delFwkToolTip");
    
    protected FireworkBrowser mParent;
    /**
     * Type key passed with each row index to the parent's getFireworkAt and getNumFireworks.
     */
    protected int mFireworkType;
    private IconRenderer mTrashRenderer;
    /**
     * Reused for each modification time the model formats, instead of a new Date per cell.
     */
    protected Date mDate;

    public FireworkBrowserTable(FireworkBrowser parent, int type)
    {
        TableColumnModel theColumnModel;
        FontMetrics fm;
        TableColumn tableColumn;

        mParent = parent;
        mFireworkType = type;
        mDate = new Date(0);
        
        // mParent and mFireworkType must already be set here, because the model asks the parent
        // for its row count.
        setModel(new Model());

        theColumnModel = getColumnModel();
        fm = getFontMetrics(getFont());
        tableColumn = theColumnModel.getColumn(0);
        tableColumn.setMinWidth(100);
        tableColumn.setMaxWidth(2 * tableColumn.getMinWidth());
        tableColumn = theColumnModel.getColumn(1);
        // Each fixed-width column takes the wider of a sample value and its header, both padded
        // with a Z on each side as margin.
        tableColumn.setMinWidth(Math.max(fm.stringWidth("Z10:59:59Z"), fm.stringWidth("Z" + COLUMNS[1] + "Z")));
        tableColumn.setMaxWidth(tableColumn.getMinWidth());
        tableColumn = theColumnModel.getColumn(2);
        tableColumn.setMinWidth(Math.max(fm.stringWidth("Z1 000 000Z"), fm.stringWidth("Z" + COLUMNS[2] + "Z")));
        tableColumn.setMaxWidth(tableColumn.getMinWidth());
        tableColumn = theColumnModel.getColumn(3);
        tableColumn.setMinWidth(Math.max(fm.stringWidth("Z999999Z"), fm.stringWidth("Z" + COLUMNS[3] + "Z")));
        tableColumn.setMaxWidth(tableColumn.getMinWidth());
        tableColumn = theColumnModel.getColumn(4);
        // The sample width comes from a fixed date formatted in the same short date-time style the
        // model uses for column 4.
        tableColumn.setMinWidth(Math.max(fm.stringWidth("Z" + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale()).format(new Date(946681199000L)) + "Z"), fm.stringWidth("Z" + COLUMNS[4] + "Z")));
        tableColumn.setMaxWidth(tableColumn.getMinWidth());
        tableColumn = theColumnModel.getColumn(5);
        // Notes gets a preferred width but no limits, so it takes most of the spare width. The
        // name column can only grow to twice its 100-pixel minimum.
        tableColumn.setPreferredWidth(200);
        
        tableColumn = theColumnModel.getColumn(6);
        tableColumn.setMinWidth(20);
        tableColumn.setMaxWidth(tableColumn.getMinWidth());
        
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }

    public int getCellAlignment(int lDataRow, int lDataCol)
    {
        int align;

        // Numeric columns 1 to 3 are right-aligned and the modification time is centered. Other
        // columns fall back to the base table.
        if (lDataCol >= 1 && lDataCol <= 3)
            align = SwingConstants.RIGHT;
        else if (lDataCol == 4)
            align = SwingConstants.CENTER;
        else
            align = super.getCellAlignment(lDataRow, lDataCol);

        return align;    
    }
    
    public TableCellRenderer getCellRenderer(int lDataRow, int lDataCol)
    {
        TableCellRenderer renderer;
        
        if (lDataCol < 6)
        {
            renderer = super.getCellRenderer(lDataRow, lDataCol);
        }
        else
        {
            // The trash icon renderer is built on first need and then reused. If the image
            // resource is not found, the field stays null, null is returned, and the lookup is
            // tried again on the next call.
            if (mTrashRenderer == null)
            {
                URL      url;
                Icon     icon;
                
                url = getClass().getClassLoader().getResource("se/quamedex/pyromgr/client/rsrc/trash.gif");
                if (url != null)
                {
                    icon = new ImageIcon(url);
                    mTrashRenderer = new IconRenderer(icon);
                }
            }
            renderer = mTrashRenderer;
        }
        return renderer;
    }
    
    public String getStringValue(int lDataRow, int lDataCol)
    {
        FireworkInterface rowFwk;
        String value;
        
        // Only name and notes have raw string values here; every other column yields an empty
        // string.
        rowFwk = mParent.getFireworkAt(lDataRow, mFireworkType);
        if (lDataCol == 0) 
            value = rowFwk.getName();
        else if (lDataCol == 5) 
            value = rowFwk.getNotes();
        else 
            value = "";
        return value;
    }

    public void setStringValue(int lDataRow, int lDataCol, String value)
    {
        FireworkInterface rowFwk;
        boolean refreshNecessary;
        
        rowFwk = mParent.getFireworkAt(lDataRow, mFireworkType);
        // The trimmed text is compared with the stored value, so an edit that only adds
        // surrounding spaces causes no commit.
        value = value.trim();
        refreshNecessary = false;
        if (lDataCol == 0 &&  value.compareTo(rowFwk.getName()) != 0)
        {
            rowFwk.setName(value);
            refreshNecessary = true;
        }
        else if (lDataCol == 5 &&  value.compareTo(rowFwk.getNotes()) != 0)
        {
            rowFwk.setNotes(value);
            refreshNecessary = true;
        }
        // A commit through the parent's fireworks handler happens only when name or notes actually
        // changed.
        if (refreshNecessary)
            mParent.getFireworksHandler().commit(rowFwk);
    }
    
    public String getToolTipText(int lDataRow, int lDataCol)
    {
        // Columns 0 to 5 use the displayed value as the tooltip. The cast holds because the model
        // returns strings for those columns, including its ERR! placeholder.
        return lDataCol < 6 ? (String)getValueAt(lDataRow, lDataCol) : DELFWKTOOLTIP;
    }
    
    public boolean isCellEditable(int lDataRow, int lDataCol)
    {
        // Column -1 reaches the model's default case, which returns the firework itself so its
        // read-only flag can be checked.
        return lDataCol == 5 && !((FireworkInterface)getValueAt(lDataRow, -1)).isReadOnly();
    }
    
    public void mouseClicked(MouseEvent e)
    {
        int selected;
        FireworkInterface theFwk;
        int column;
        
        // The base handling runs first, before any opening or deletion.
        super.mouseClicked(e);
        if (e.getClickCount() == 2)
        {
            selected = rowAtPoint(e.getPoint());
            if (selected >= 0)
            {
                theFwk = (FireworkInterface)getValueAt(selected, -1);
                // A double click opens a listed firework that is not already open (offline, one
                // made offline has a negative key).
                if (!theFwk.isOpen())
                {
                    // The stock is requested from the connection before the firework is opened.
                    mParent.getFireworksHandler().getConnection().getStock();
                    mParent.getFireworksHandler().open(theFwk);
                    final FireworkInterface FWK = theFwk;
                    final ServerConnectionInterface CONN = mParent.getFireworksHandler().getConnection();
                    // Polling runs on a separate thread so the event thread is not blocked, and
                    // the view is then created back on the event thread with invokeLater. Any
                    // exception during sleep is swallowed, and the loop keeps waiting until
                    // isInitialized is true.
                    new Thread(new Runnable() {
                        public void run() {
                            // Wait until the firework has been loaded before showing its view
                            while (!FWK.isInitialized())
                            {
                                try { Thread.sleep(250); } catch (Exception _me) { };
                            }
                            SwingUtilities.invokeLater(new Runnable() {
                                public void run() {
                                    FireworkView.create(CONN, FWK);
                                }
                            });
                        }
                    }).start();
                    // Holding Option on macOS, or Control elsewhere, during the double click also
                    // closes the parent browser after the open has started.
                    if (Pyro_Manager.isRunningOnOSX && e.isAltDown())
                        mParent.doClose();
                    else if (!Pyro_Manager.isRunningOnOSX && e.isControlDown())
                        mParent.doClose();
                }
            }    
        }
        else if (!e.isPopupTrigger() && e.getButton() == MouseEvent.BUTTON1)
        {
            selected = rowAtPoint(e.getPoint());
            if (selected >=0)
            {
                column = columnAtPoint(e.getPoint());
                // A single left click in column 6, the trash icon, asks for confirmation before
                // marking the firework deleted.
                if (column == 6)
                {
                    ResourceBundle resources;
                    FireworkInterface theFirework;
                    String title;
                    String message;
                    
                    resources = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
                    theFirework = (FireworkInterface)getValueAt(selected, -1);
                    title = resources.getString("confirmDelFwkTitle");
                    // The firework's name is inserted into the localized confirmation text.
                    message = se.quamedex.util.ui.StringBuilder.build(resources.getString("confirmDelFwk"), new String[] {theFirework.getName()});
                    if (JOptionPane.showConfirmDialog(this, message, title, JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
                    {
                        // Deletion only sets the flag and commits it through the handler; no row
                        // is removed from the table here.
                        theFirework.setDeleted(true);
                        mParent.getFireworksHandler().commit(theFirework);
                    }
                }
            }
        }
    }
    
    protected class Model extends AbstractTableModel
    {
        public Model()
        {
        }
        
        public int getRowCount()
        {
            // With no parent the table is empty.
            return mParent != null ? mParent.getNumFireworks(mFireworkType) : 0;
        }
        
        public int getColumnCount()
        {
            return COLUMNS.length;
        }
        
        public String getColumnName(int lCol)
        {
            return COLUMNS[lCol];
        }
        
        public Object getValueAt(int lRow, int lCol)
        {
            FireworkInterface theFirework;
            int duration;
            String value;
            int hours;
            int minutes;
            int seconds;
            long when;
            Object theValue;
            DateFormat formatter;
            
            // If no firework exists at this row, every column, including the default case, shows
            // ERR!.
            theFirework = mParent.getFireworkAt(lRow, mFireworkType);
            if (theFirework == null)
                theValue = "ERR!";
            else
            {
                switch (lCol)
                {
                    case 0:
                        theValue = theFirework.getName();
                        break;
                    
                    case 1:
                        // Duration is in milliseconds, and zero shows blank. For example, 3725000
                        // gives 1 hour, 2 minutes and 5 seconds and displays 1:02:05, while 65000
                        // displays 1:05. 5000 displays 05, because seconds are always formatted
                        // with two digits.
                        duration = theFirework.getSavedDuration();
                        if (duration == 0) 
                            theValue = "";
                        else
                        {
                            value = "";
                            hours = duration / 3600000;
                            minutes = (duration % 3600000) / 60000;
                            seconds = (duration % 60000) / 1000;
                            sFormatter.setMinimumIntegerDigits(2);
                            if (hours > 0)
                                value += hours + ":" + sFormatter.format(minutes)+ ":";
                            else if (minutes > 0)
                            {
                                sFormatter.setMinimumIntegerDigits(1);
                                value += sFormatter.format(minutes) + ":";
                                sFormatter.setMinimumIntegerDigits(2);
                            }
                            value += sFormatter.format(seconds);
                            theValue = value;
                        }
                        break;
                    
                    case 2:
                        // All three digit settings are set here because case 1 can leave the
                        // shared formatter at two minimum integer digits. The price shows at most
                        // two decimals and no trailing zeros, so 3 displays as 3 and 12.5 as 12.5,
                        // with the locale's separators.
                        sFormatter.setMinimumIntegerDigits(1);
                        sFormatter.setMinimumFractionDigits(0);
                        sFormatter.setMaximumFractionDigits(2);
                        theValue = sFormatter.format(theFirework.getEstimatedPrice());
                        break;
                    
                    case 3:
                        theValue = Integer.toString(theFirework.getNumSavedIgnitions());
                        break;
                    
                    case 4:
                        when = theFirework.getWhenModified();
                        // -1 marks an unknown modification time and displays blank.
                        if (when == -1)
                            theValue = "";
                        else
                        {
                            // Modification time is in seconds; convert to milliseconds. The
                            // formatter shows it in the default zone.
                            when *= 1000;
                            formatter = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
                            mDate.setTime(when);
                            theValue = formatter.format(mDate);
                        }
                        break;
                    
                    case 5:
                        theValue = theFirework.getNotes();
                        break;
                        
                    case 6:
                        theValue = "";
                        break;
                    
                    default:
                        // Any column outside 0 to 6, such as the -1 used by the table code,
                        // returns the firework object rather than text.
                        theValue = theFirework;
                        break;
                }
            }
            
            return theValue;
        }
    }
}
