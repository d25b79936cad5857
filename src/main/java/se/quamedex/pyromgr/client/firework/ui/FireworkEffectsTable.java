package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Component;
import java.awt.FontMetrics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.text.NumberFormat;
import java.util.ResourceBundle;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.SwingConstants;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;

import se.quamedex.pyromgr.client.firework.FireworkEffectSummary;
import se.quamedex.pyromgr.client.firework.FireworkViewInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockCategory;
import se.quamedex.pyromgr.client.ui.PMAbstractTable;

/**
 * A JTable used to show the articles in a specific firework.
 *
 * @see se.quamedex.pyromgr.client.ui.PMAbstractTable
 */
@SuppressWarnings({"serial" })
public class FireworkEffectsTable extends PMAbstractTable {

    /**
     * Formater to use with weight for articles.
     */
    private static final NumberFormat sWeightFormatter = NumberFormat
            .getIntegerInstance();

    /**
     * Column header strings.
     */
    final protected static String[] COLUMNS = new String[15];

    /**
     * Color of th sum/total rows.
     */
    final protected static Color HEADERCOLOR = new Color(120, 120, 150);

    /**
     * Define columns and their headers.
     */
    static {
        ResourceBundle   fireworkBundle   = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        ResourceBundle   stockBundle      = ResourceBundle.getBundle("StockStrings",    Preferences.getUserLocale());
        COLUMNS[0]  = stockBundle.getString("stockTableCol1");   // Category.
        COLUMNS[1]  = stockBundle.getString("stockTableCol5");   // UN no.
        COLUMNS[2]  = stockBundle.getString("stockTableCol4");   // Class.
        COLUMNS[3]  = stockBundle.getString("stockTableCol7");   // IMDG.
        COLUMNS[4]  = stockBundle.getString("stockTableCol9");   // Size.
        COLUMNS[5]  = stockBundle.getString("stockTableCol2");   // Art. no.
        COLUMNS[6]  = stockBundle.getString("stockTableCol8");   // Name.
        COLUMNS[7]  = stockBundle.getString("stockTableCol10");  // Count.
        COLUMNS[8]  = fireworkBundle.getString("fwkEffectsTableColUsed");   // Used.
        COLUMNS[9]  = stockBundle.getString("stockTableCol17");  // Price.
        COLUMNS[10] = fireworkBundle.getString("fwkEffectsTableColSum");    // Sum.
        COLUMNS[11] = stockBundle.getString("stockTableCol21");  // NEX.
        COLUMNS[12] = stockBundle.getString("stockTableCol20");  // Weight.
        COLUMNS[13] = fireworkBundle.getString("fwkEffectsTableColTotal");  // Total.
        COLUMNS[14] = stockBundle.getString("stockTableCol19");  // Notes.

        sWeightFormatter.setMinimumIntegerDigits(1);
        sWeightFormatter.setMaximumFractionDigits(2);
        sWeightFormatter.setMinimumFractionDigits(0);
    }

    /**
     * Summary of what effects was used in the firework.
     */
    protected FireworkEffectSummary mSummary;

    /**
     * Parent view displaying this view.
     */
    protected FireworkViewInterface mParent;

    /**
     * Cell renderer used for the name of the group (if you click on the header).
     */
    protected HeaderRenderer mNameRenderer = new HeaderRenderer(SwingConstants.RIGHT);

    /**
     * Cell renderer used for the sum of the group (if you click on the header).
     */
    protected HeaderRenderer mSumRenderer = new HeaderRenderer(SwingConstants.CENTER);

    /**
     * Cell renderer used for the total sum items.
     */
    protected HeaderRenderer mTotalRenderer = new HeaderRenderer(SwingConstants.CENTER);

    /**
     * Create a new table displaying the effects used in the firework.
     * @param   parent The view owning this panel
     */
    @SuppressWarnings("deprecation")
    public FireworkEffectsTable(FireworkViewInterface parent) {
        mParent = parent;

        // Set the table model for this table to display articles.
        setModel(new Model());
        TableColumnModel columnModel = getColumnModel();
        TableColumn      column      = null;
        int              col         = 0;
        FontMetrics      fontMetrics = getFontMetrics(getFont());
        int              columnWidth = 0;

        // Calculate the length of the longest category.
        // We need this as preferred size for the category column.
        int maxCategoryWidth = 0;
        int key   = 1;
        // Category keys are probed as powers of two (1, 2, 4, 8, ...); the scan stops at the first
        // key with no category, so a gap in that sequence hides every later category from the
        // width calculation.
        StockCategory stockCategory = StockCategory.Storage.getInstance().get(key);
        while (stockCategory != null) {
            // Doubling an int key overflows to a negative value after 2^30, so more than 31
            // categories would stop the scan early.
            key *= 2;
            columnWidth = fontMetrics.stringWidth(stockCategory.getName());
            if (maxCategoryWidth < columnWidth) maxCategoryWidth = columnWidth;
            stockCategory = StockCategory.Storage.getInstance().get(key);
        }

        // Set the maximum width of category.
        column = columnModel.getColumn(col++); // Category.
        // The 6 pixels of padding keep the longest category name from being clipped; min and max
        // are pinned to the same value, so the column cannot be resized.
        column.setPreferredWidth(maxCategoryWidth + 6);
        column.setMinWidth(column.getPreferredWidth());
        column.setMaxWidth(column.getPreferredWidth());

        // Set fixed width of the UN column.
        columnWidth = fontMetrics.stringWidth("033333")+6;
        TableColumn classColumn = columnModel.getColumn(col++); // UN no.
        classColumn.setPreferredWidth(columnWidth);
        classColumn.setMinWidth(classColumn.getPreferredWidth());
        classColumn.setMaxWidth(classColumn.getPreferredWidth());

        // Set the maximum width of class, IMDG and size columns.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx"))); // Class.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx"))); // IMDG.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx"))); // Size.

        // Set the preferred width of the article number column.
        column = columnModel.getColumn(col);
        // The article number column must fit both its header and a sample article number. It may
        // grow to 1.5 times that width, for example 80 px preferred gives a 120 px maximum.
        column.setPreferredWidth(
            Math.max(
                    fontMetrics.stringWidth(getColumnName(col++)+"xxxx"), // Art. no.
                    fontMetrics.stringWidth("ZF10010010")
            )
        );
        column.setMinWidth(column.getPreferredWidth());
        column.setMaxWidth((int)(1.5*column.getPreferredWidth()));
        columnModel.getColumn(col++).setPreferredWidth(200);           // Name.

        // The numeric columns from Count to Total share a cap wide enough for seven digits plus
        // padding, or for their header, whichever is wider.
        columnWidth = fontMetrics.stringWidth("9999999")+6;
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // Count.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // Used.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // Price.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // Sum.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // NEX.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // Weight.
        columnModel.getColumn(col  ).setMaxWidth(Math.max(columnWidth, fontMetrics.stringWidth(getColumnName(col++)+"xxxx")));  // Total.
        columnModel.getColumn(col++).setPreferredWidth(200);           // Notes

        // Must have a popup menu! Add the default menu options.
        JPopupMenu popupMenu = new JPopupMenu();
        // Per the note above, the base table needs a popup menu, so one is always installed,
        // holding only the configuration menu.
        popupMenu.add(getConfigMenu());
        setPopupMenu(popupMenu);

        // A click in header should change sorting order of rows.
        getTableHeader().addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // The view index under the mouse is converted to a model index, so a reordered
                // column still sorts by its own data. Clicking the column that is already the sort
                // order does nothing.
                int columnIdx = getColumnModel().getColumnIndexAtX(e.getX());
                int modelIdx  = convertColumnIndexToModel(columnIdx);
                // mSummary is only created by updateSummary(), so a header click before that has
                // run would dereference null.
                if (modelIdx >= 0 && mSummary.getSortOrder() != modelIdx) {
                    mSummary.setSortOrder(modelIdx);
                    mSummary.update();
                }
            }
        });
    }

    /**
     * Should the cell be aligned center.
     * @param   iRow    Table row for cell.
     * @param   iCol    Table column for cell.
     * @return  Table constant for how the cell should be aligned,
     *          e.g. {@link javax.swing.SwingConstants#LEFT}.
     *
     * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getCellAlignment(int, int)
     */
    @Override
    public int getCellAlignment(int iRow, int iCol) {
        // Alignment is keyed on model columns, so it follows a column even after the user moves
        // it.
        int col = convertColumnIndexToModel(iCol);
        if (   col ==  0  // Category.
            || col ==  5  // Art. no.
            || col ==  6  // Name.
            || col == 14  // Notes.
        ) {
            return SwingConstants.LEFT;
        }
        return SwingConstants.CENTER;
    }

    /**
     * Get the background color for a cell.
     * @param   iRow        Row where cell is located.
     * @param   iCol        Column where cell is located.
     * @param   bIsSelected <CODE>true</CODE> if cell is selected.
     * @return  Color of background.
     *
     * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getCellBackground(int, int, boolean)
     */
    @Override
    public Color getCellBackground(int iRow, int iCol, boolean bIsSelected) {
        // Only the Used column of an article row is checked. It is painted red when the firework
        // uses more of the effect than is in stock. Group rows always keep the default background.
        if (iCol == 8 && mSummary != null && !mSummary.hasGroupAtRow(iRow)) {
            FireworkEffectSummary.Counter effectCounter = (FireworkEffectSummary.Counter)(mSummary.get(iRow));
            if (effectCounter.getCount() <= effectCounter.getEffect().getStockCount()) {
                // Effect is in stock.
                return super.getCellBackground(iRow, iCol, bIsSelected);
            } else {
                // Effect is NOT in stock.
                return Color.RED;
            }
        } else {
            return super.getCellBackground(iRow, iCol, bIsSelected);
        }
    }


    /**
     * Get a renderer for a specific cell.
     * @param   iRow    Table row for cell.
     * @param   iCol    Table column for cell.
     * @return  {@link CellRenderer} for cell.
     *
     * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getCellRenderer(int, int)
     */
    @Override
    public TableCellRenderer getCellRenderer(int iRow, int iCol) {
        int col = convertColumnIndexToModel(iCol);

        // Group (sum) rows get their own renderers: the name right-aligned, Total and the
        // remaining cells centred, all with header colours.
        if (mSummary.hasGroupAtRow(iRow)) {
            if (col == 6) {         // Name.
                return mNameRenderer;
            } else if (col == 13) { // Total.
                return mTotalRenderer;
            } else {
                return mSumRenderer;
            }
        } else {
            return super.getCellRenderer(iRow, iCol);
        }
    }

    /**
     * Get tooltip for cell.
     * @param iRow  Row where cell is located.
     * @param iCol  Column where cell is located.
     * @return  Tooltip text.
     *
     * @see se.quamedex.pyromgr.client.ui.PMAbstractTable#getToolTipText(int, int)
     */
    @Override
    @SuppressWarnings("boxing")
    public String getToolTipText(int iRow, int iCol) {
        int col = convertColumnIndexToModel(iCol);
        if (   col == 6  // Name.
            || col == 14 // Notes.
           ) {
            // Name and Notes can be longer than their columns, so the full model value is shown as
            // the tooltip.
            return (String)getModel().getValueAt(iRow, col);
        }
        return super.getToolTipText(iRow, iCol);
    }

    /**
     * Handle double click by opening article for edit/view.
     * @param   e
     * @see java.awt.event.MouseListener#mouseClicked(java.awt.event.MouseEvent)
     */
    @Override
    @SuppressWarnings("boxing")
    public void mouseClicked(MouseEvent e) {
        if (e.getClickCount() == 2) {
            int iRow = rowAtPoint(e.getPoint());
            // Group rows and rows past the end of the summary are ignored. After the stock article
            // has been edited, the summary is rebuilt to pick up the changes.
            if (iRow >=0 && !mSummary.hasGroupAtRow(iRow)) {
                FireworkEffectSummary.Counter effectCounter =
                        (mSummary.size() > iRow) ? (FireworkEffectSummary.Counter)(mSummary.get(iRow)) : null;
                if (   effectCounter != null
                        && effectCounter.getEffect() != null
                   )
                {
                    mParent.getConnection().getStock().edit(effectCounter.getEffect());
                    updateSummary();
                }
            }
        }
    }

    /**
     * Update the summary of used effects in the firework and refresh display.
     */
    public void updateSummary() {
        // The first call creates the summary for the parent's firework, and later calls recompute
        // the existing one. This must happen before any rendering code uses mSummary.
        if (mSummary != null) {
            mSummary.update();
        } else {
            mSummary = new FireworkEffectSummary(mParent.getFirework());
        }

        int countCorrect = 0;
        int countWrong   = 0;
        FireworkEffectSummary.Counter counter = null;
        // As a consistency check, each article count in the summary is compared with the
        // firework's own usage count, and mismatches are printed to stdout. The table shows the
        // summary's counts whether or not they match.
        for (int i = mSummary.size()-1; i >= 0; --i) {
            if (!mSummary.hasGroupAtRow(i)) {
                counter = (FireworkEffectSummary.Counter)mSummary.get(i);
                if (counter != null) {
                    int fwCount = mParent.getFirework().getUsage(counter.getEffect());
                    if (fwCount != counter.getCount()) {
                        ++countWrong;
                        System.out.println(
                                "Effect count missmatch for \"" + counter.getEffect().getName() + "\"! "
                                + counter.getCountStr() + " != " + fwCount);
                    } else {
                        ++countCorrect;
                    }
                }
            }
        }
        if (countWrong > 0) {
            System.out.println(
                    "Correct: " + countCorrect + " Errors: " + countWrong);
        }

        refresh();
    }

    /**
     * Can the table be reconfigured?<br>
     * <strong>Always</strong> true for the stock articles.
     * @return  <CODE>true</CODE>
     */
    public boolean isConfigurable() {
        return true;
    }

    /**
     * Model containing the usage summary.<br>
     * Used by the associated table to display information.
     */
    protected class Model extends AbstractTableModel {

        /**
         * How many columns does this model contain?
         * @return  Number of columns to display in table.
         *
         * @see javax.swing.table.TableModel#getColumnCount()
         */
        public int getColumnCount() {
            return COLUMNS.length;
        }

        /**
         * Get the name of the specified column,
         * @param   iCol    Column to get name from.
         * @return  Name of column as defined in static array {@link #COLUMNS}.
         *
         * @see javax.swing.table.TableModel#getColumnName(int)
         */
        public String getColumnName(int iCol) {
            return COLUMNS[iCol];
        }

        /**
         * How many rows does this model contain? In other words, how many articles.
         * @return  Number article rows this model contains.
         *
         * @see javax.swing.table.TableModel#getRowCount()
         */
        public int getRowCount() {
            // Until updateSummary() has run, the table shows no rows.
            return (mSummary != null) ? mSummary.size() : 0;
        }

        /**
         * Get a value from the defined cell.
         * @param   iRow    Which row identifies the article.
         * @param   iCol    Which column holds requested data.
         * @return  Requested data based on stock articles.
         *
         * @see javax.swing.table.TableModel#getValueAt(int, int)
         */
        @SuppressWarnings("boxing")
        public Object getValueAt(int iRow, int iCol) {
            // A null entry is displayed as the literal text "null" in every column rather than
            // raising an error.
            Object data = (mSummary != null) ? mSummary.get(iRow) : null;
            if (data == null) {
                return "null";
            }
            if (!mSummary.hasGroupAtRow(iRow)) {
                // We got a row holding an article.
                FireworkEffectSummary.Counter effectCounter = (FireworkEffectSummary.Counter)data;
                // The case labels are the COLUMNS indexes. Some inline labels here differ from the
                // header order, where 7 is Count and 8 is Used; the header order is the one that
                // applies.
                switch (iCol) {
                    case 0 :    // Category.
                                if (effectCounter.getEffect().getCategory() != null) {
                                return effectCounter.getEffect().getCategory().getName();
                            }
                            // Without a category this falls through to the UN number.
                    case 1 :    // UN no.
                                return (effectCounter.getEffect().getStockClass() != null)
                                            ? effectCounter.getEffect().getStockClass().getUNStr()
                                            : "";
                    case 2 :    // Class.
                                return (effectCounter.getEffect().getStockClass() != null)
                                            ? effectCounter.getEffect().getStockClass().getName()
                                            : "";
                    case 3 :    // IGMD.
                                // Without a stock class the UN, class and IMDG cells are shown as
                                // empty strings instead of failing on a missing class.
                                return (effectCounter.getEffect().getStockClass() != null)
                                            ? effectCounter.getEffect().getStockClass().getIMDGStr()
                                            : "";
                    case 4 :    // Size.
                                return effectCounter.getEffect().getSizeStr();
                    case 5 :    // Art No.
                                return effectCounter.getEffect().getArtNo();
                    case 6 :    // Name.
                                return effectCounter.getEffect().getName();
                    case 7 :    // Stock.
                                return Integer.toString(effectCounter.getEffect().getStockCount());
                    case 8 :    // Count.
                                return (effectCounter.getCountStr());
                    case 9 :    // Price.
                                return sWeightFormatter.format(effectCounter.getEffect().getOutPrice()) ;
                    case 10 :   // Sum.
                                return sWeightFormatter.format(effectCounter.getCount() * effectCounter.getEffect().getOutPrice());
                    case 11 :   // NEX.
                                return effectCounter.getEffect().getNetExplString();
                    case 12 :   // Weight.
                                return effectCounter.getEffect().getWeightStr();
                    case 13 :   // Total.
                                // The weight is divided by 1000 to give the total. For example, 4
                                // items of 250 each give 1000 / 1000 = "1".
                                return sWeightFormatter.format(
                                        effectCounter.getCount() * effectCounter.getEffect().getWeight() / 1000.0
                                );
                    case 14 :   // Notes.
                                return effectCounter.getEffect().getNotes();
                }
            } else if (data instanceof FireworkEffectSummary.Group) {
                FireworkEffectSummary.Group group = (FireworkEffectSummary.Group)data;
                switch (iCol) {
                    // A group row shows its name only in the column it is sorted by. The other key
                    // columns stay blank.
                    case 0 :    return mSummary.getSortOrder() == 0
                                        ? group.getName()
                                        : "";
                    case 1 :    return mSummary.getSortOrder() == 1
                                        ? group.getName()
                                        : "";
                    case 2 :    return mSummary.getSortOrder() == 2
                                        ? group.getName()
                                        : "";
                    case 3 :    return mSummary.getSortOrder() == 3
                                        ? group.getName()
                                        : "";
                    case 4 :    return mSummary.getSortOrder() == 4
                                        ? group.getName()
                                        : "";
                    case 8 :    return Integer.toString(group.getCount());
                    case 10 :   return sWeightFormatter.format(group.getTotalPrice());
                    // Group totals for NEX and weight are divided by 1000 with a double cast, so
                    // fractions survive, e.g. 1500 shows as "1.5".
                    case 11 :   return sWeightFormatter.format((double)group.getTotalNetExplosives()/1000);
                    case 13 :   return sWeightFormatter.format((double)group.getTotalWeight()/1000);
                }
            }
            // Columns with no case, and rows that are neither an article nor a Group, show as
            // blank.
            return "";
        }
    }

    /**
     * A cell renderer that should be used to display summary information.
     */
    protected class HeaderRenderer extends CellRenderer {

        /**
         * Create a new renderer with specified alignment.
         * @param   i   How should the cell content be aligned.
         */
        protected HeaderRenderer(int i) {
            super(i);
        }

        /**
         * Method used to get a component which renders the cell to display.<br>
         * In this method the alignment and the summary colors are set.
         * @param   table       Table associated with this in formation.
         * @param   value       Value to display in table.
         * @param   isSelected  Is the cell selected by user.
         * @param   hasFocus    Does the cell have focus.
         * @param   row         Which row in table is associated with this in information.
         * @param   col         Which column in the table is associated with this in formation.
         * @return  The component handling table rendering.
         *
         * @see se.quamedex.pyromgr.client.ui.PMAbstractTable.CellRenderer#getTableCellRendererComponent(
         *      javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
         */
        public Component getTableCellRendererComponent(
            JTable  table,
            Object  value,
            boolean isSelected,
            boolean hasFocus,
            int     row,
            int     col
        ) {
            // The alignment is set again on every call because one renderer instance is shared by
            // many cells. This cast requires the renderer to be used only by a
            // FireworkEffectsTable.
            setHorizontalAlignment(((FireworkEffectsTable)table).getCellAlignment(row, col));
            Component component = super.getTableCellRendererComponent(table, (String)value, isSelected, hasFocus, row, col);

            // The colours are set after the superclass call so that the header colours override
            // any selection colours it applied.
            component.setBackground(HEADERCOLOR);
            component.setForeground(Color.white);

            return component;
        }
    }

}
