/*
 * Shows the visible stock effects held by a StockInterface in a Swing table. The column set
 * depends on whether the stock's connection is offline (19 columns) or online (34). The inner
 * model builds localized headers and maps offline column indices onto the online numbering, so one
 * switch serves both modes, while two renderers draw colour stripes and a for-sale check mark. The
 * constructor sizes each column and records a sort code per model column in SORTVALUES. Clicking a
 * header picks or flips the sort order: online it sends a sort request packet, and offline it
 * sorts the visible list locally on a new thread.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.IOException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockCategory;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.task.TaskInterface;
import se.quamedex.pyromgr.client.task.TaskStrings;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;
import se.quamedex.pyromgr.net.PMPacketGetStockIDList;

/**
 * Online and offline column layouts differ, so every override below branches on mStock's
 * connection to translate model indices into the right logical column.
 */
public class StockTable extends PMAbstractTable {

    /**
     * Source of rows and of the online/offline flag; it must be assigned before the model is built
     * because the Model constructor reads its connection.
     */
    private StockInterface   mStock;
    /**
     * Draws the colour column; created in the constructor for online model column 15 or offline
     * column 13.
     */
    private ColorRenderer    mColorRenderer;

    /**
     * Indexed by bit position in an effect's colour mask: bit i set means COLORS[i] is drawn. Only
     * slots 0 to 13 are assigned here, so bits 14 to 31 map to null.
     */
    private static final Color[] COLORS = new Color[32];

    static {
        COLORS[0] = Color.blue;         // Blue
        COLORS[1] = Color.yellow;       // Yellow
        COLORS[2] = Color.red;          // Red
        COLORS[3] = Color.orange;       // Orange
        COLORS[4] = Color.green;        // Green
        COLORS[5] = new Color(160, 32, 240); // Purple
        COLORS[6] = new Color(255, 215, 0);  // Gold
        COLORS[7] = new Color(245, 245, 250); // White
        COLORS[8] = new Color(50, 205, 50); // Lime Green
        COLORS[9] = Color.pink;         // Pink
        COLORS[10]= Color.magenta;      // Magenta
        // A null slot draws nothing of its own; paintComponent explains how its slice is filled.
        COLORS[11]= null;
        COLORS[12]= Color.white;
        COLORS[13]= new Color(238, 130, 238); // Violet
    }

    /**
     * Renders a StockEffect as vertical stripes, one per set bit in its colour mask, instead of
     * text.
     */
    protected class ColorRenderer extends CellRenderer {

        /**
         * Reused on every paint so no rectangle is allocated per cell.
         */
        protected Rectangle mClipRect = new Rectangle();
        protected StockEffect    mEffect;

        protected ColorRenderer(int alignment) {
            super(alignment);
        }

        /**
         * Keeps the effect for the following paintComponent call and passes the base renderer a
         * single space, so no text appears over the stripes. The value must be a StockEffect,
         * which the model returns for the colour column.
         */
        public Component getTableCellRendererComponent(
                                                JTable table, Object value,
                                                boolean isSelected,
                                                boolean hasFocus,
                                                int row, int column) {
            mEffect = (StockEffect)value;
            return super.getTableCellRendererComponent(table, " ",
                                                       isSelected, hasFocus,
                                                       row, column);
        }

        public void paintComponent(Graphics g) {

            // Get the clipping rectangle
            getBounds(mClipRect);
            // getBounds reports the position within the parent, but painting happens in this
            // component's own coordinates, so the origin is reset to 0,0.
            mClipRect.setLocation(0,0);

            // The previous colour is restored at the end so the Graphics object is handed back
            // unchanged.
            Color old = g.getColor();

            // Paint background
            g.setColor(Color.white);
            g.fillRect((int)mClipRect.getMinX(), (int)mClipRect.getMinY(),
                        (int)mClipRect.getWidth(), (int)mClipRect.getHeight());

            // Determine # of colors
            int bit = 0x01;
            // The first pass counts the set bits; it only runs when the mask is non-zero, so
            // colors is at least 1 and the division below is never by zero.
            int colors = 0;
            int x = (int)mClipRect.getMinX();
            // A null effect is treated as an empty mask, leaving only the white background.
            int color = mEffect != null ? mEffect.getColor() : 0;

            if (color != 0) {
                for (int i = 0; i < 32; i++) {
                    if ((color & bit) != 0)
                        colors++;
                    bit = bit << 1;
                }

                // Determine portion of cell to paint this color
                int portion = (int)(mClipRect.getWidth() / colors);

                // The bit is reset for the second pass, which walks the same bits in the same
                // order. Example: a width of 101 with three set bits gives portion 33, so stripes
                // start at x 0, 33 and 66.
                bit = 1;
                for (int i = 0; i < 32 && colors > 0; i++) {
                    if ((color & bit) != 0) {
                        Color c = COLORS[i];
                        colors--;

                        // A null slot paints nothing, but x still advances, so its slice keeps the
                        // colour of the stripe before it, or white if it comes first.
                        if (c != null) {
                            g.setColor(c);
                            // Each fill runs from x to the right edge rather than one portion
                            // wide, and the next colour paints over the rest; the last stripe
                            // therefore absorbs the remainder of the integer division (35 px in
                            // the example above).
                            g.fillRect(x, (int)mClipRect.getMinY(),
                                       (int)(mClipRect.getMaxX() - x),
                                       (int)mClipRect.getHeight());
                        }
                        x += portion;
                    }
                    bit = bit << 1;
                }
            }

            // Puts back the colour saved before painting.
            g.setColor(old);
        }
    }

    /**
     * Shows the check icon for effects that are for sale, with no text; used for online model
     * column 28, whose value is the StockEffect itself.
     */
    class CheckRenderer extends CellRenderer {

        protected Rectangle mClipRect = new Rectangle();
        protected StockEffect mEffect;

        protected CheckRenderer(int cellAlignment) {
            super(cellAlignment);
        }

        public Component getTableCellRendererComponent(   JTable table,
                                                          Object value,
                                                          boolean isSelected,
                                                          boolean hasFocus,
                                                          int row, int column) {
            mEffect = (StockEffect)value;
            Component c =
                super.getTableCellRendererComponent(table, "",
                                                        isSelected, hasFocus,
                                                        row, column);
            if (c instanceof JLabel) {
                JLabel label = (JLabel)c;
                // The icon is loaded from the class path on first use and then shared through the
                // outer mCheckIcon field.
                if (mCheckIcon == null) {
                    URL checkurl =
                        getClass().getClassLoader().getResource(
                                               "se/quamedex/pyromgr/client/rsrc/check.gif");
                    mCheckIcon = new ImageIcon(checkurl);
                }
                // The icon is set in both cases, so nothing is left over from what the label
                // showed before.
                label.setIcon(mEffect.isForSale() ? mCheckIcon : null);
            }
            return c;
        }
    }

    /**
     * Only created when online; offline there is no for-sale column.
     */
    private CheckRenderer    mCheckRenderer;
    /**
     * Filled lazily by CheckRenderer on its first call.
     */
    private ImageIcon        mCheckIcon = null;

    /**
     * Shared formatter for decimal columns, using the locale from preferences and between zero and
     * two fraction digits, so 2.0 prints as 2 and 1.234 as 1.23, with the locale's decimal
     * separator.
     */
    private static final NumberFormat NUMFMT;
    static {
        NUMFMT = NumberFormat.getNumberInstance(Preferences.getUserLocale());
        NUMFMT.setMinimumFractionDigits(0);
        NUMFMT.setMaximumFractionDigits(2);
    }

    /**
     * Table model that reads rows straight from mStock, so row count and values follow the stock's
     * current visible list without keeping a copy.
     */
    protected class Model extends AbstractTableModel {

        /**
         * Localized headers, 34 online or 19 offline, fixed when the model is built.
         */
        private String[] columns;

        /**
         * Header keys are numbered stockTableCol1 to stockTableCol34 in online order; index fills
         * the array while i walks the keys, and offline the online-only keys are skipped by
         * advancing i alone. Offline therefore uses keys 1, 2, 4 to 10, 12 to 20 and 34.
         */
        protected Model() {
            ResourceBundle res = ResourceBundle.getBundle(
                                               "StockStrings",
                                               Preferences.getUserLocale());

            int index = 0;
            boolean offline = mStock.getConnection().isOffline();

            if (!offline)
                columns = new String[34];
            else
                columns = new String[19];

            // The i++ inside the concatenation uses the current key number and then advances it.
            int i = 1;
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
            // Key 3, the order number at online index 2, exists only online.
            if (!offline)
                columns[index++] = res.getString("stockTableCol"+i++);
            else
                i++;
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
            // Key 11, online index 10, exists only online.
            if (!offline)
                columns[index++] = res.getString("stockTableCol"+i++);
            else
                i++;
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);

            // The thirteen online-only keys 21 to 33; offline the jump by 13 leaves i at 34 for
            // the last column.
            if (!offline) {
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
                columns[index++] = res.getString("stockTableCol"+i++);
            } else
                i += 13;

            // Last column in both modes: key 34, online index 33, offline index 18.
            columns[index++] = res.getString("stockTableCol"+i++);
        }

        public int getRowCount() {
            // One row per visible effect; which effects are visible is decided by the stock, not
            // here.
            return mStock.getVisibleCount();
        }

        /**
         * The class comes from whatever row 0 holds, so the colour and for-sale columns report the
         * StockEffect class and the rest the class of their first value.
         */
        public Class getColumnClass(int column) {
            Object obj = getValueAt(0, column);
            return obj.getClass();
        }

        public int getColumnCount() {
            return columns.length;
        }

        public String getColumnName(int column) {
            return columns[column];
        }

        /**
         * Columns 15 and 28 return the StockEffect itself for their renderers; the rest return
         * display values, with counts and prices already turned into text.
         */
        public Object getValueAt(int row, int column) {
            StockEffect elem = mStock.getVisibleEffectAt(row);
            assert elem != null;

            // With assertions disabled, a missing effect shows as the text null instead of
            // failing.
            if (elem == null)
                return "null";

            // The offline model has fewer columns, so offline view indices are shifted onto the
            // online numbering used by the switch below. Indices 2 to 8 shift by one and 9 to 17
            // by two, past the skipped order number and online-only stock column, and 18 by 15.
            if (mStock.getConnection().isOffline()) {
                // Recalculate column numbers
                if (column > 17)
                    column += 15;
                else if (column > 8)
                    column += 2;
                else if (column > 1)
                    column++;
            }

            // Cases use online model indices; 10, 21 to 24, 32 and 33 return empty strings.
            // Example offline: view column 13 becomes 15 and reaches the colour case.
            switch (column) {
                case 0:
                    return elem.getCategory() != null ?
                                  elem.getCategory().getName() : "null";
                case 1:
                    return elem.getArtNo();
                case 2:
                    return elem.getOrderNo();
                case 3:
                    return elem.getStockClass() != null ?
                                  elem.getStockClass().getName() : "";
                case 4:
                    return elem.getStockClass() != null &&
                           elem.getStockClass().getUN() > 0 ?
                                  elem.getStockClass().getUNStr() : "";
                case 5:
                    return elem.getStockClass() != null ?
                                  elem.getStockClass().getNHMStr() : "";
                case 6:
                    return elem.getStockClass() != null ?
                                  elem.getStockClass().getIMDGStr() : "";
                case 7:
                    return elem.getName();
                case 8:
                    return elem.getSizeStr();
                case 9:
                    return Integer.toString(elem.getStockCount());
                case 10:
                    return "";
                case 11:
                    return Integer.toString(elem.getStockLimit());
                case 12:
                    // Prefire and duration are divided by 1000 before formatting, so a stored 2500
                    // shows as 2.5.
                    return NUMFMT.format(elem.getPrefire() / 1000.);
                case 13:
                    return NUMFMT.format(elem.getDuration() / 1000.);
                case 14:
                    return Integer.toString(elem.getNumShots());
                case 15:
                    return elem;
                case 16:
                    return NUMFMT.format(elem.getOutPrice());
                case 17:
                    return elem.getManufacturer() != null ?
                              elem.getManufacturer().toString() : "";
                case 18:
                    return elem.getNotes();
                case 19:
                    return elem.getWeightStr();
                case 20:
                    return elem.getNetExplString();
                case 21:
                    return "";
                case 22:
                    return "";
                case 23:
                    return "";
                case 24:
                    return "";
                case 25:
                    return Integer.toString(elem.getInOrderMin());
                case 26:
                    return Integer.toString(elem.getInOrderBatch());
                case 27:
                    return NUMFMT.format(elem.getInPrice());
                case 28:
                    return elem;
                case 29:
                    return Integer.toString(elem.getOutOrderMin());
                case 30:
                    return Integer.toString(elem.getOutOrderBatch());
                case 31:
                    return NUMFMT.format(elem.getWholesalePrice());
                case 32:
                    return "";
                case 33:
                    return "";
                // Not reached with at most 34 columns; the assertion reports it when assertions
                // are enabled.
                default:
                    assert false;
                    return "";
            }
        }
    }

    /**
     * Sort code currently in use, -1 until a sortable header is clicked.
     */
    private short mCurrentSort = -1;
    /**
     * Direction for mCurrentSort; reset to ascending whenever a different column is chosen.
     */
    private boolean mSortAscending = true;

    /**
     * Sort code for each model column, indexed with the current mode's numbering; -1 marks a
     * column that cannot be sorted. Sized for the online column count so it fits both modes.
     */
    private final short[] SORTVALUES =
              new short[34];


    public StockTable(StockInterface stock) {

        // Fails early, since the model and every override below dereference mStock.
        if (stock == null)
            throw new NullPointerException(
                                         "StockTable initialised with null stock!");

        // Every column starts unsortable; only columns given a code below become sortable.
        for (int i = 0, count = SORTVALUES.length; i < count; i++)
            SORTVALUES[i] = -1;

        mStock = stock;

        // The model must exist before the renderers and widths below, because getCellAlignment
        // converts through the column model and the widths read the model's headers.
        setModel(new Model());

        // Alignment for each renderer is looked up at row 0 by model index: online the colour
        // column is 15 and the check column 28, offline the colour column is 13.
        if (!mStock.getConnection().isOffline()) {
            mCheckRenderer = new CheckRenderer(
                                getCellAlignment(0, 28));
            mColorRenderer = new ColorRenderer(
                                getCellAlignment(0, 15));
        } else {
            mColorRenderer = new ColorRenderer(
                                getCellAlignment(0, 13));
        }

        TableColumnModel cModel = getColumnModel();
        TableColumn column;
        int colIndex = 0;

        int minWidth = 0;

        FontMetrics fm = getFontMetrics(getFont());

        // Compute minimum size of category column
        int size;
        // Category ids are probed as powers of two, 1, 2, 4 and so on, until the storage returns
        // null, keeping the widest category name.
        int intCat = 1;
        int count = 0;
        StockCategory cat =
          StockCategory.Storage.getInstance().get(intCat);

        while (cat != null) {
            intCat *= 2;
            if ((size = fm.stringWidth(cat.getName())) > minWidth)
                minWidth = size;
            cat = StockCategory.Storage.getInstance().get(intCat);
            count++;
        }

        boolean offline = stock.getConnection().isOffline();

        // Category column
        column = cModel.getColumn(colIndex);
        // Width is the larger of the widest category name plus 6 px and the header text plus four
        // x characters; names up to 80 px with a 60 px header give 86. Equal minimum and maximum
        // stop this column from being resized.
        column.setPreferredWidth(Math.max(minWidth+6,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMinWidth(column.getPreferredWidth());
        column.setMaxWidth(column.getPreferredWidth());
        // From here colIndex is the model index in the current mode, so each sort code lands on
        // the same logical column online and offline.
        SORTVALUES[colIndex++] = 269;

        // Articlenumber
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(65,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 242;

        // Order number (only in online mode)
        if (!offline) {
            // Online-only columns get a width but no sort code; colIndex advances inside the
            // getColumnName argument after getColumn has fetched this column, so the next block
            // gets the following index.
            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(65,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());
        }

        //  Classes
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(35,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 672;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(35,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 673;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 674;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(35,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 675;


        // Name
        column = cModel.getColumn(colIndex);
        // Name and notes are the only columns given no maximum width, so they can take up extra
        // space.
        column.setPreferredWidth(Math.max(150,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        SORTVALUES[colIndex++] = 244;

        // Size
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 245;

        // Stock
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 251;

        // Online-only column
        if (!offline) {
            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());
        }

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 252;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 249;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 250;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 248;

        // Like the category column, this one gets equal minimum and maximum and keeps a fixed
        // width.
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(60,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMinWidth(column.getPreferredWidth());
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 266;

        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(50,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 261;

        // Manufacturer
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(100,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 270;

        // Notes
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(150,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        SORTVALUES[colIndex++] = 271;

        // Weight
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 246;

        // The thirteen online-only columns after weight, model indices 20 to 32; none of them is
        // sortable.
        if (!offline) {
            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(25,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(25,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(25,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(60,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(25,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());

            column = cModel.getColumn(colIndex);
            column.setPreferredWidth(Math.max(45,
                fm.stringWidth(getModel().getColumnName(colIndex++)+"xxxx")));
            column.setMaxWidth(column.getPreferredWidth());
        }

        // Last column: model index 33 online, 18 offline.
        column = cModel.getColumn(colIndex);
        column.setPreferredWidth(Math.max(45,
            fm.stringWidth(getModel().getColumnName(colIndex)+"xxxx")));
        column.setMaxWidth(column.getPreferredWidth());
        SORTVALUES[colIndex++] = 268;

        // The viewport asks for the sum of all preferred column widths at a height of 150 px.
        int width = 0;
        count = cModel.getColumnCount();
        for (int i = 0; i < count; i++)
            width += cModel.getColumn(i).getPreferredWidth();

        setPreferredScrollableViewportSize(
                  new Dimension(width, 150));

        // Right-click menu holding the configuration menu supplied by the base table.
        JPopupMenu popup = new JPopupMenu();
        popup.add(getConfigMenu());

        setPopupMenu(popup);

        // Add mouse listener to table header
        getTableHeader().addMouseListener(
                      new MouseAdapter() {
                          public void mouseClicked(MouseEvent evt) {
                              // getColumnIndexAtX gives -1 for a click past the last column, and
                              // convertColumnIndexToModel passes negative values through, so the
                              // COL >= 0 test below drops such clicks. Converting to the model
                              // index keeps the sort on the right column after columns are
                              // dragged.
                              int colidx = getColumnModel().getColumnIndexAtX(evt.getX());
                              // Declared final so the anonymous Runnable below can read it.
                              final int COL = convertColumnIndexToModel(colidx);

                              // Only columns that were given a sort code react.
                              if (COL >= 0 && SORTVALUES[COL] != -1) {

                                  // Toggle sort order
                                  if (mCurrentSort != SORTVALUES[COL]) {
                                      mCurrentSort = SORTVALUES[COL];
                                      mSortAscending = true;
                                  } else
                                      mSortAscending = !mSortAscending;

                                  // If connected, send request
                                  if (!mStock.getConnection().isOffline()) {
                                      // The request carries one sort key in a 256-byte direct
                                      // buffer, and mStock is passed to send along with the
                                      // packet.
                                      ByteBuffer buf = ByteBuffer.allocateDirect(256);
                                      PMPacketGetStockIDList pkt =
                                        new PMPacketGetStockIDList(buf);

                                      pkt.addSort(SORTVALUES[COL], mSortAscending);
                                      pkt.pack();

                                      // A failed send is ignored and leaves task null, so no
                                      // description is set; the sort state above has already
                                      // changed by then.
                                      TaskInterface task = null;
                                      try {
                                          task = mStock.getConnection().send(pkt, mStock);
                                      } catch (IOException ex) {}

                                      if (task != null)
                                          task.setDescription(TaskStrings.getRequestStockString());
                                  } else
                                      // Offline: sort locally on a background thread
                                      new Thread(
                                            new Runnable() {
                                                // The direction is read when the thread runs, not at
                                                // the time of the click.
                                                public void run() {
                                                    sortStockList(SORTVALUES[COL], mSortAscending);
                                                }}).start();
                              }
                          }});
    }

    /**
     * Row is ignored; text columns (category, article number, order number, name, manufacturer,
     * notes) align left and the rest centre. Offline uses the same columns at shifted indices:
     * name 7 becomes 6, and manufacturer and notes at 17 and 18 become 15 and 16.
     */
    public int getCellAlignment(int row, int column) {
        int u_column = convertColumnIndexToModel(column);
        if (!mStock.getConnection().isOffline() &&
            (u_column <= 2 ||
             u_column == 7 ||
             u_column == 17 ||
             u_column == 18))
            return SwingConstants.LEFT;
        else if (mStock.getConnection().isOffline() &&
                 (u_column < 2 ||
                  u_column == 6 ||
                  u_column == 15 ||
                  u_column == 16))
            return SwingConstants.LEFT;
        return SwingConstants.CENTER;
    }

    /**
     * Returns the custom renderers for the columns whose value is a StockEffect (online 15 and 28,
     * offline 13) and the base renderer elsewhere.
     */
    public TableCellRenderer getCellRenderer(int row, int column) {
        int u_column = convertColumnIndexToModel(column);
        if (!mStock.getConnection().isOffline()) {
            if (u_column == 15 ||
                u_column == 28) {
                if (u_column == 15)
                    return mColorRenderer;
                else
                    return mCheckRenderer;
            } else
                return super.getCellRenderer(row, column);
        } else
            if (u_column == 13)
                return mColorRenderer;
            else
                return super.getCellRenderer(row, column);
    }

    /**
     * The tooltip is the cell's own value; renderer columns are skipped because their value is a
     * StockEffect and the String cast would fail, so they get null.
     */
    protected String getToolTipText(int row, int column) {
        int u_column = convertColumnIndexToModel(column);
        String ret = null;

        if (!mStock.getConnection().isOffline()) {
            if (u_column != 15 &&
                u_column != 28) {
                ret = (String)getModel().getValueAt(row, u_column);
            }
        } else {
            if (u_column != 13) {
                ret = (String)getModel().getValueAt(row, u_column);
            }
        }

        return ret;
    }

    /**
     * The name column, index 7 online and 6 offline, is always required; other columns follow the
     * base class.
     */
    protected boolean isColumnRequired(int column) {
        if (!mStock.getConnection().isOffline()) {
            if (column == 7)
                return true;
            return super.isColumnRequired(column);
        } else {
            if (column == 6)
                return true;
            return super.isColumnRequired(column);
        }
    }

    /**
     * Runs the base handling first, then on a double click asks the stock to edit the effect under
     * the pointer; rowAtPoint gives -1 outside any row, which is ignored.
     */
    public void mouseClicked(MouseEvent e) {
        super.mouseClicked(e);
        if (e.getClickCount() == 2) {
            // Try to open selected effects
            int row = rowAtPoint(e.getPoint());
            if (row >= 0)
                mStock.edit(mStock.getVisibleEffectAt(row));
        }
    }

    /**
     * Selection sort of the stock's visible list in place, using only swaps on mStock and the
     * given sort code to compare. n items take about n²/2 comparisons and at most n - 1 swaps.
     * Example: [c, a, b] becomes [a, c, b] after the first pass and [a, b, c] after the second.
     */
    public void sortStockList(short dimension, boolean ascending) {
        // Selection sort list
        StockEffect min;
        int           mindex;

        // getVisibleCount is re-read on each loop test; with an empty or one-item list the outer
        // loop does not run.
        for (int i = 0; i < mStock.getVisibleCount()-1; i++) {
            min = mStock.getVisibleEffectAt(i);
            mindex = i;

            for (int j = i + 1; j < mStock.getVisibleCount(); j++) {
                StockEffect candidate = mStock.getVisibleEffectAt(j);

                // Only a strictly smaller candidate replaces min, so the first of equal items
                // found stays the minimum.
                if (candidate.compareTo(min, dimension) < 0) {
                    mindex = j;
                    min = candidate;
                }
            }

            // No swap is made when the item is already in place.
            if (mindex != i)
                mStock.swapVisibleEffects(i, mindex);
        }

        // Descending order comes from reversing the ascending result end to end, so [a, b, c]
        // becomes [c, b, a] and equal items also end up in reverse order.
        if (!ascending) {
            for (int i = 0, j = mStock.getVisibleCount()-1;
                 i < j; i++, j--) {
                mStock.swapVisibleEffects(i, j);
            }
        }

        // Calls the base table's refresh once the final order is in place.
        refresh();
    }
}
