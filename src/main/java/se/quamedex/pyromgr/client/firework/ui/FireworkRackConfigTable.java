/*
 * A Swing table that lists the mortars of one firework rack, one row per mortar, with the ignition
 * assigned to each. The inner model holds no data of its own and reads every cell straight from
 * the current rack field on each request. showRack swaps that field and calls refresh so the table
 * shows the new rack. Header texts load once per class from a locale-specific bundle, and the
 * constructor caps most column widths from font metrics.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Dimension;
import java.awt.FontMetrics;
import java.util.ResourceBundle;

import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

public class FireworkRackConfigTable extends PMAbstractTable {
    
    
    /**
     * Headers in column order; the model's switch and the constructor's width code use these same
     * indexes, so a reordering must change all three.
     */
    protected static final String[] COLUMNS = new String[9];
    protected static final String NOEFFECT;

    /**
     * Rack whose mortars are shown; null gives an empty table. It changes only through showRack.
     */
    protected FireworkRack mCurrentRack;
    
    /* static block to load strings after static inits */
    static {
        // The bundle is picked by the user's locale when the class loads; a missing key makes
        // getString throw MissingResourceException, which fails class initialisation.
        ResourceBundle rb = 
            java.util.ResourceBundle.getBundle("FireworkStrings", 
                    Preferences.getUserLocale()); //$NON-NLS-1$
        COLUMNS[0]= rb.getString("idx");
        COLUMNS[1]= rb.getString("size");
        COLUMNS[2]= rb.getString("id");
        COLUMNS[3]= rb.getString("artno");
        COLUMNS[4]= StringConstants.NAME;
        COLUMNS[5]= StringConstants.NOTE;
        COLUMNS[6]= rb.getString("podTableTime");
        COLUMNS[7]= rb.getString("podTableChannel");
        COLUMNS[8] = rb.getString("podOutlet");
        NOEFFECT = rb.getString("noEffect");
    };

    
    protected class Model extends AbstractTableModel {
        
        public int getColumnCount()
        {
            return COLUMNS.length;
        }
        
        public String getColumnName(int idx)
        {
            return COLUMNS[idx];
        }
        
        public int getRowCount()
        {
            // Rows follow the rack type's mortar count, so mortars with no ignition still get a
            // row with blank cells.
            return (mCurrentRack != null) ? 
                    mCurrentRack.getType().getNumMortars() : 0;
        }
      
        public Object getValueAt(int row,int col)
        {
            if (mCurrentRack == null) {
                return "NULL!";
            }

            
            // ign is null for a mortar with no ignition, so each case below checks it and returns
            // an empty string instead.
            FireworkIgnition ign = 
                mCurrentRack.getIgnitionAt(row);
            
            // Column -1 is no visible column; it hands back the ignition object itself. Row
            // numbers are shown one-based, so row 0 reads "1".
            switch (col) {
                /* the ignition itself */
                case -1: return ign;

                /* row num */
                case  0: return Integer.toString(row+1);
                
                /* size */
                case  1: return Integer.toString(mCurrentRack.getType().getSizeForMortar(row));
                
                /* id */
                case  2: return (ign != null) ?
                        ign.getIDStr() : "";
                
                /* artno */
                case  3: return ((ign != null) && (ign.getEffect() != null)) ?
                        ign.getEffect().getArtNo() : "";
                 
                /* name */
                case 4:  return ((ign != null) && (ign.getEffect() != null)) ?
                        ign.getEffect().getName() : ""; //$NON-NLS-1$
                
                /* note */
                case 5: return (ign != null) ? ign.getNote() : "";
                
                /* time */
                case 6:  return (ign != null) ? ign.getInTimeStr() : "";
             
                /* Chan */
                case 7: return ((ign != null) && (ign.getPod() != null)) ?
                        ign.getPod().getChanStr() : "";
                        
                /* Outlet */
                case 8: return ((ign != null) && (ign.getPod() != null)) ?
                        ign.getPod().getOutlet(ign.getPodIdx()) : "";
            } // end switch
            
            // Reached only for a column outside -1 to 8.
            return "ERR!";
        }
        
    }


    public FireworkRackConfigTable()
    {
        super();
  
        setModel(new Model());
        
        // set the col widths to fit the header name + a few digits.
        TableColumnModel colModel = getColumnModel();
        // Widths are measured with the font the table has at construction; a later font change
        // does not resize them.
        FontMetrics fm = this.getFontMetrics(this.getFont());
        TableColumn col;
        int idx;
        
        // idx
        idx  = 0;        
        col = colModel.getColumn(idx);
        // The cap is the wider of the header plus four letters and a sample value. The idx++
        // inside the first argument moves on to the next column after its header is read, so each
        // block handles the following column.
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"),
                fm.stringWidth("99999")));

        // size
        col = colModel.getColumn(idx);
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"),
                fm.stringWidth("9999999")));

        // id
        col = colModel.getColumn(idx);
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"),
                fm.stringWidth("9999:9999")));

        
        // artno
        col = colModel.getColumn(idx);
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"), 
                fm.stringWidth("ZF999999AA")));


        // time (name and note keep their default widths)
        idx = 6;
        col = colModel.getColumn(idx);
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"),
                fm.stringWidth("A00:00:00:00A")));
        
        
        // Channel
        col = colModel.getColumn(idx);
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"),
                fm.stringWidth("999999")));
        
        // Outlet
        col = colModel.getColumn(idx);
        col.setMaxWidth(Math.max(fm.stringWidth(COLUMNS[idx++]+"xxxx"),
                fm.stringWidth("999999")));
        

        // set the small preferred size. 
        setPreferredScrollableViewportSize(new Dimension(300,100));
    }
    
 
    public int getCellAlignment(int row, int col)
    {
        // Columns 0 to 2 and 6 to 8 are centred; art number, name and note (3 to 5) keep the
        // superclass alignment.
        return ((col < 3) || (col > 5) ) ?
                 SwingConstants.CENTER : 
                    super.getCellAlignment(row, col);
    }
   
  
    /**
     * Passes through to the superclass, so every cell gets the default editor.
     */
    public TableCellEditor getCellEditor(int row, int col)
    {
        // would be thoughtfull to handle editors dependant of 
        // the cell.
        return super.getCellEditor(row,col);
    }
    
    public TableCellRenderer getCellRenderer(int row, int col)
    {
        return super.getCellRenderer(row, col);
    }
    
    public FireworkRack getCurrentRack()
    {
        return mCurrentRack;
    }
    
    public String getToolTipText(int row, int col)
    {
        // The tooltip repeats the cell's displayed text.
        return (String) getValueAt(row, col);   
    }
    
    
    public boolean isCellEditable(int row, int col)
    {
        return super.isCellEditable(row,col);
    }
    
    public void showRack(FireworkRack aRack)
    {       
        // The model reads the rack on demand, so refresh is needed for the row count and cells to
        // pick up the new rack; passing null empties the table.
        mCurrentRack = aRack;
        refresh();
    }
}
