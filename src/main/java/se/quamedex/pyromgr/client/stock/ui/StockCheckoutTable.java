/*
 * Shows a stock's checkouts in a table, one row per checkout in the order the stock keeps them.
 * The inner Model reads the row count and each cell from the StockInterface on every call, so
 * nothing is cached between repaints. The constructor sizes the columns from the table's font
 * metrics and adds the superclass's configuration menu as the popup menu. getCellAlignment centres
 * the two date columns.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.DateFormat;
import java.util.Date;

import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockCheckoutInterface;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.client.ui.StringConstants;

public class StockCheckoutTable extends PMAbstractTable
{
    /**
     * Never null once constructed, because the constructor throws otherwise; Model dereferences it
     * for every row count and cell.
     */
    private StockInterface mStock;
    private short mCurrentSort = -1;
    private boolean mSortAscending = true;

    public StockCheckoutTable(StockInterface stock)
    {
        super();

        // Rejecting null here gives a clear error at construction instead of a
        // NullPointerException later from inside Model.
        if (stock != null) {
            mStock = stock;
        } else {
            throw(new NullPointerException("StockCheckoutTable initialised with null stock!"));
        }
        
        // Set before sizing so that the column model read below holds this model's columns.
        setModel(new Model());

        // Try to make the columns a nice width
        TableColumnModel colModel = getColumnModel();
        TableColumn column;
        Object comp = null;
        FontMetrics metrics = getFontMetrics(getFont());

        column = colModel.getColumn(0);
        // Preferred and maximum width are both 200 pixels, so the name column never grows wider
        // than that.
        column.setPreferredWidth(200);
        column.setMaxWidth(column.getPreferredWidth());

        column = colModel.getColumn(1);
        // The creator column's minimum is the wider of its header plus four x characters and a
        // sample full name. It may grow to 1.5 times that: a 120-pixel minimum gives a maximum and
        // preferred width of 180.
        comp = getColumnName(1) + "xxxx";
        column.setMinWidth(Math.max(metrics.stringWidth((String)comp), metrics.stringWidth("Anna Maria Svensson")));
        column.setMaxWidth((int)(column.getMinWidth() * 1.5));
        column.setPreferredWidth(column.getMaxWidth());

        column = colModel.getColumn(2);
        // A fixed timestamp in the user's short date-time format, padded with one Z on each side,
        // sets the width. The padded header is used instead if it is wider, and min equals max, so
        // the column keeps that width.
        comp = (Object)DateFormat.getDateTimeInstance(DateFormat.SHORT,
                                                      DateFormat.SHORT, 
                                                      Preferences.getUserLocale()).format(new Date(946681199000L));
        column.setMinWidth(Math.max(metrics.stringWidth("Z" + comp + "Z"),
                                    metrics.stringWidth("Z" + getColumnName(2) + "Z")));
        column.setMaxWidth(column.getMinWidth());

        column = colModel.getColumn(3);
        // The modified column takes the same fixed width as the created column.
        column.setMinWidth(colModel.getColumn(2).getMinWidth());
        column.setMaxWidth(column.getMinWidth());

        // Popup menu
        JPopupMenu menu = new JPopupMenu();
        menu.add(getConfigMenu());
        setPopupMenu(menu);

        getTableHeader().addMouseListener(new MouseAdapter()
            {
                public void mouseClicked(MouseEvent e)
                {
                    TableColumnModel colModel = getColumnModel();
                    int columnModelIndex = colModel.getColumnIndexAtX(e.getX());
                    int tableModelIndex = convertColumnIndexToModel(columnModelIndex);

                    if (tableModelIndex < 0)
                        return;
                }
            });
    }

    public int getCellAlignment(int row, int column)
    {
        switch (column) {
        case 2:
        case 3:
            return (JLabel.CENTER);
        default:
            return (super.getCellAlignment(row, column));
        }
    }

    protected boolean isColumnRequired(int column)
    {
        return (super.isColumnRequired(column));
    }

    public void mouseClicked(MouseEvent e)
    {
        super.mouseClicked(e);
        if (e.getClickCount() == 2 && rowAtPoint(e.getPoint()) >= 0) {
        }
    }

    protected class Model extends AbstractTableModel
    {
        /**
         * The array order fixes the model column indices used by getValueAt and the constructor: 0
         * name, 1 creator, 2 created, 3 modified, 4 notes.
         */
        private final String[] COLUMNS = {StringConstants.NAME,
                                          StringConstants.CREATOR,
                                          StringConstants.CREATED,
                                          StringConstants.MODIFIED,
                                          StringConstants.NOTES};
        
        protected Model()
        {
            super();
        }

        public int getRowCount()
        {
            return mStock.getCheckoutCount();
        }

        public int getColumnCount()
        {
            return COLUMNS.length;
        }

        public String getColumnName(int columnIndex)
        {
            return COLUMNS[columnIndex];
        }

        public Object getValueAt(int rowIndex, int columnIndex)
        {
            // The row index is passed straight to the stock as the checkout index.
            StockCheckoutInterface checkout = mStock.getCheckoutAt(rowIndex);
            assert(checkout != null);

            // With assertions disabled, a missing checkout shows the text "null" in every column
            // instead of throwing.
            if (checkout == null) {
                return("null");
            }

            switch (columnIndex) {
            case 0:
                // A checkout without a firework gets an empty name cell.
                if (checkout.getFirework() != null)
                    return checkout.getFirework().getName();
                else
                    return("");
            case 1:
                return checkout.getCreatorStr();
            case 2:
                return checkout.getCreatedStr();
            case 3:
                // A modified value of 0 is shown as an empty cell rather than being formatted.
                return (checkout.getModified() != 0) ? checkout.getModifiedStr() : "";
            case 4:
                return checkout.getNote();
            default:
                assert(false);
                return "";
            }
        }
    }
}
