/*
 * Prints a firework's racks as a list: first a summary of rack types grouped by category, then one
 * block per rack listing its loaded mortars. The RackList built in the constructor flattens all of
 * this into one list of typed rows: blank, rack header, column header, category header, type pair
 * and data row. Each print call draws the header and footer to find the usable area, measures the
 * column rects with the current font, shifts rows so rack headers don't sit at the end of a
 * column, and then draws the rows in one or more side-by-side columns. The column rects and the
 * column count are shared state. calcColumnRects sets them and the drawing code reads them, so it
 * must run before any row is drawn.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.equipment.RackType;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;
import se.quamedex.util.ui.FrameTextField;

/**
 * A settings panel that also renders the rack list. Each print call measures the columns again and
 * checks the breaks again on the same RackList.
 */
public class FireworkPrintRackListPanel extends PrintSettingsPanel
                                        implements ActionListener
{
    /**
     * Horizontal gap between neighbouring column rects, and between the two halves of a rack-type
     * summary row.
     */
    private static final int COLSPACE = 1;
    /**
     * Extra width added to each measured column so its text doesn't run into the next column.
     */
    private static final int COLPAD = 4;
    /**
     * Added to the text height to give the row pitch, which print uses for both the line count and
     * the baselines.
     */
    private static final int ROWSPACE = 1;
    /**
     * OUTPUTTYPE is the left footer text. COLHDR01 to COLHDR06 are the six column headings in
     * left-to-right order. All of them are read once from resource bundles in the user's locale.
     */
    private static final String OUTPUTTYPE;
    private static final String COLHDR01;
    private static final String COLHDR02;
    private static final String COLHDR03;
    private static final String COLHDR04;
    private static final String COLHDR05;
    private static final String COLHDR06;
    private static final String POSITION;
    private static final String RACK;
    /**
     * Rack type labels indexed by RackType.getType(). A type number at or beyond the array length
     * prints as an empty label in the rack header.
     */
    private static final String[] TYPESTRING;
    /**
     * Formats mortar numbers with at least two digits and no fraction, so index 0 prints as 01 and
     * index 11 as 12.
     */
    private static final NumberFormat sFormatter = NumberFormat.getIntegerInstance(Preferences.getUserLocale());

    static
    {
        ResourceBundle rb = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        OUTPUTTYPE = "Pyro Manager - " + rb.getString("printTypeRackList");

        rb = ResourceBundle.getBundle("EquipmentStrings", Preferences.getUserLocale());
        // Each array position must match the type number that print uses as its index.
        TYPESTRING = new String[4];
        TYPESTRING[0] = rb.getString("zinkBattery");
        TYPESTRING[1] = rb.getString("rack");
        TYPESTRING[2] = rb.getString("arc");
        TYPESTRING[3] = rb.getString("candleRack");

        rb = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
        COLHDR01 = rb.getString("fireSchedMortar");
        COLHDR02 = rb.getString("fireSchedID");
        COLHDR03 = rb.getString("fireSchedSize");
        // The name heading comes from StringConstants rather than from the bundle.
        COLHDR04 = StringConstants.NAME;
        COLHDR05 = rb.getString("fireSchedTime");
        COLHDR06 = rb.getString("fireSchedPod");
        POSITION = rb.getString("fireSchedPos");
        RACK = rb.getString("fireSchedRack");

        sFormatter.setMaximumFractionDigits(0);
        sFormatter.setMinimumIntegerDigits(2);
    }

    /**
     * Supplies the name shown in the page header, the frame rate used to format times, and the
     * positions and racks that RackList reads once.
     */
    private FireworkInterface mFirework;
    /**
     * Column rects for the first column, set by calcColumnRects. Only x, width and height are
     * used; later columns are shifted by multiples of mColumnOffset.
     */
    private Rectangle mPodRect, mTimeRect, mSizeRect, mNameRect, mIDRect, mMortarRect;
    /**
     * Left and right name/count cells of a rack-type summary row, which split the full column
     * width in two.
     */
    private Rectangle mTypeNameLRect, mTypeCountLRect, mTypeNameRRect, mTypeCountRRect;
    /**
     * Number of side-by-side columns per page, and the x distance between their starts. They stay
     * at 1 and 0 until the page is at least twice as wide as one column.
     */
    private int mNumColumns = 1;
    private int mColumnOffset = 0;
    /**
     * Flattened rows to print. They are built once in the constructor and then edited in place by
     * print when a break lands on a header.
     */
    private RackList mRackList;
    /**
     * Italic form of the print font, derived on the first print call and kept afterwards.
     */
    private Font mItalicFont;

    /**
     * Builds the row list once, from the firework's racks as they are now, which fixes the racks
     * and rows that appear. Texts such as effect names and times are read from the ignitions at
     * print time.
     */
    public FireworkPrintRackListPanel(int windowWidth, FireworkInterface firework)
    {
        mFirework = firework;
        mRackList = new RackList(firework);
        // The cast inside init requires the panel's layout to be a SpringLayout.
        init(windowWidth);
    }

    /*******************************************************
     * Implementation of ActionListener.
     ******************************************************/
    public void actionPerformed(ActionEvent e)
    {
    }

    /*******************************************************
     * Printing.
     ******************************************************/
    public int getNumberOfPages()
    {
        // Reports a single page. print itself returns its no-page value once the page's start
        // index passes the end of the list.
        return 1;
    }

    public PageFormat getPageFormat(int pageNumber)
    {
        // A default PageFormat, whatever the page number.
        return new PageFormat();
    }

    /**
     * Draws one page in a fixed order: header and footer, column metrics, break adjustments, then
     * rows. Returns 0 when the page has rows, and 1 when page * lines * columns lies past the end
     * of the list.
     */
    public int print(Graphics g, PageFormat pf, int page)
    {
        // Forces a 9-point font so the measurements and row heights match on every call.
        if (g.getFont().getSize() != 9)
            g.setFont(g.getFont().deriveFont(9f));
        if (mItalicFont == null)
        {
            mItalicFont = g.getFont().deriveFont(Font.ITALIC);
        }

        // drawArea is the space between the header and footer rules. It must be computed first
        // because its width decides the column count.
        Rectangle drawArea = drawHeaderAndFooter(g, pf, page);
        // Sets the column rects and mNumColumns that every step below reads.
        calcColumnRects(g, drawArea);

        // Row pitch is the text height plus ROWSPACE. For example, a 12-high rect in a 600-high
        // area gives numLines = 600 / 13 = 46.
        int rowHeight = (int)(mMortarRect.getHeight() + ROWSPACE);
        int numLines = (int)(drawArea.getHeight() / rowHeight);
        // Each page holds numLines rows in each of mNumColumns columns, so page 2 with 46 lines
        // and 2 columns starts at item 184.
        int start = page * numLines * mNumColumns;

        // Keep rack headers from being split at column and page breaks.
        for (int brk = numLines; brk < mRackList.size(); brk += numLines)
        {
            // brk is the first index of each column after the first, across all pages, and the
            // loop rereads size() because inserts grow the list. A rack header in the last slot of
            // a column would be cut off from its column header, so one blank pushes it to the top
            // of the next column.
            if (mRackList.get(brk - 1) instanceof RackList.Header)
            {
                mRackList.add(brk - 1, mRackList.new BlankRow());
            }
            else
            {
                // A rack header followed by a column header ends the column. Two blanks move both:
                // H at brk-2 and C at brk-1 become blanks, with H now at brk and C at brk+1.
                if (mRackList.get(brk - 1) instanceof RackList.ColHeader)
                {
                    mRackList.add(brk - 2, mRackList.new BlankRow());
                    mRackList.add(brk - 1, mRackList.new BlankRow());
                }

                // Drops a blank that would open a column, which pulls the next item up. After the
                // two inserts above, brk holds the moved rack header, so nothing is removed in
                // that case.
                if (mRackList.get(brk) instanceof RackList.BlankRow)
                {
                    mRackList.remove(brk);
                }
            }
        }

        // No such page.
        if (start >= mRackList.size())
        {
            return 1;
        }

        int y = 0;
        int num = 0;
        String strNum = "";
        // Caps the page at numLines * mNumColumns items or at the end of the list.
        int end = start + (numLines * mNumColumns);

        if (end > mRackList.size())
        {
            end = mRackList.size();
        }

        // Rows are laid out column by column: page row r in column c shows item r + c * numLines.
        // With 46 lines, column 1 therefore starts at item start + 46.
        for (int row = start; (row < end) && (row < start + numLines); row++)
        {
            // The baseline sits at the bottom of the row's slot, so the first baseline is one row
            // pitch below the top of drawArea.
            y = (int)(drawArea.getMinY() + (row - start + 1) * rowHeight);

            for (int col = 0; (row + (col * numLines)) < end; col++)
            {
                int currRow = row + (col * numLines);
                // The list is a raw ArrayList, hence the cast. The instanceof chain below chooses
                // how to draw each kind of row.
                RackList.Item currItem = (RackList.Item)mRackList.get(currRow);

                // Blank rows only take up space.
                if (currItem instanceof RackList.BlankRow)
                {
                }
                else if (currItem instanceof RackList.Header)
                {
                    // Grey band behind the rack header. It spans from the mortar column to the end
                    // of the pod column and starts two points below the previous row's baseline.
                    Color curr = g.getColor();
                    g.setColor(new Color(200, 200, 200));
                    g.fillRect((int)(mMortarRect.getMinX() + (col * mColumnOffset)),
                               y - rowHeight + 2,
                               (int)(mPodRect.getMaxX() - mMortarRect.getMinX()),
                               (int)(mMortarRect.getHeight()) + 2);
                    g.setColor(curr);

                    // Draw information header for rack.
                    String position = RACK + ": " +
                                      currItem.getRack().getIDStr() + "  " +
                                      POSITION + ": " + currItem.getRack().getPosition().getAbbrevation() + " " +
                                      StringConstants.TYPE + ": " +
                                      ((currItem.getRack().getType().getType() < TYPESTRING.length) ? 
                                                                                 TYPESTRING[currItem.getRack().getType().getType()] :
                                                                                 "") + " " +
                                      currItem.getRack().getType().getName();

                    // The header text is bold, and the original font is restored afterwards so
                    // later rows stay regular. The type label is looked up only when the type
                    // number is below TYPESTRING.length.
                    Font origFont = g.getFont();
                    g.setFont(origFont.deriveFont(Font.BOLD));
                    Rectangle2D strBounds = g.getFontMetrics().getStringBounds(position, g);

                    // Centres the text across the whole column width. The offset goes negative,
                    // moving the text left, when the text is wider than the column.
                    int hOffset = (int)((mPodRect.getMaxX() - mMortarRect.getMinX() - strBounds.getWidth()) / 2);
                    g.drawString(position, (int)(mMortarRect.getMinX() + hOffset + (col * mColumnOffset)), y);

                    g.setFont(origFont);
                }
                else if (currItem instanceof RackList.ColHeader)
                {
                    // Column headings are bold and centred in their rects, except the name
                    // heading, which is left-aligned like the names below it.
                    Font origFont = g.getFont();
                    g.setFont(origFont.deriveFont(Font.BOLD));

                    // calcColumnRects has set every rect before drawing starts.
                    if (mMortarRect != null)
                    {
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(COLHDR01, g);

                        // For example, a 30-wide rect and a 20-wide heading give hOffset 5.
                        int hOffset = (int)((mMortarRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(COLHDR01,
                                                   (int)(mMortarRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    if (mIDRect != null)
                    {
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(COLHDR02, g);

                        int hOffset = (int)((mIDRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(COLHDR02,
                                                   (int)(mIDRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    if (mSizeRect != null)
                    {
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(COLHDR03, g);

                        int hOffset = (int)((mSizeRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(COLHDR03,
                                                   (int)(mSizeRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    // Left-aligned to match the effect names in the data rows.
                    if (mNameRect != null)
                    {
                        ((Graphics2D)g).drawString(COLHDR04,
                                                   (int)(mNameRect.getMinX() + (col * mColumnOffset)),
                                                   y);
                    }

                    if (mTimeRect != null)
                    {
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(COLHDR05, g);

                        int hOffset = (int)((mTimeRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(COLHDR05,
                                                   (int)(mTimeRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    if (mPodRect != null)
                    {
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(COLHDR06, g);

                        int hOffset = (int)((mPodRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(COLHDR06,
                                                   (int)(mPodRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    g.setFont(origFont);
                }
                else if (currItem instanceof RackList.RackCatHdr)
                {
                    // The count is the total number of racks in this category, summed while the
                    // list was built.
                    RackList.RackCatHdr currCat = (RackList.RackCatHdr)currItem;
                    String cat = currCat.getCategory();
                    int cnt = currCat.getCount();

                    // Same grey band as the rack header, over the full column width.
                    Color curr = g.getColor();
                    g.setColor(new Color(200, 200, 200));
                    g.fillRect((int)(mMortarRect.getMinX() + (col * mColumnOffset)),
                               y - rowHeight + 2,
                               (int)(mPodRect.getMaxX() - mMortarRect.getMinX()),
                               (int)(mMortarRect.getHeight()) + 2);
                    g.setColor(curr);

                    // Draw header for rack category.
                    String position = cat + " (" +
                                      Integer.toString(cnt) + "):";

                    Font origFont = g.getFont();
                    g.setFont(origFont.deriveFont(Font.BOLD));
                    Rectangle2D strBounds = g.getFontMetrics().getStringBounds(position, g);

                    int hOffset = (int)((mPodRect.getMaxX() - mMortarRect.getMinX() - strBounds.getWidth()) / 2);
                    g.drawString(position, (int)(mMortarRect.getMinX() + hOffset + (col * mColumnOffset)), y);

                    g.setFont(origFont);
                }
                else if (currItem instanceof RackList.RackTypeRow)
                {
                    // The left pair is always present. Its name and count are each centred in
                    // their own cells.
                    RackList.RackTypeRow currRow1 = (RackList.RackTypeRow)currItem;
                    String name = currRow1.getLeftCounter().getType().getName();

                    Rectangle2D strBounds = g.getFontMetrics().getStringBounds(name, g);
                    int hOffset = (int)((mTypeNameLRect.getWidth() - strBounds.getWidth()) / 2);

                    g.drawString(name, (int)(mTypeNameLRect.getMinX() + hOffset + (col * mColumnOffset)), y);

                    name = Integer.toString(currRow1.getLeftCounter().getCount());
                    strBounds = g.getFontMetrics().getStringBounds(name, g);
                    hOffset = (int)((mTypeCountLRect.getWidth() - strBounds.getWidth()) / 2);

                    g.drawString(name, (int)(mTypeCountLRect.getMinX() + hOffset + (col * mColumnOffset)), y);

                    // The right pair is null on the last summary row of a category with an odd
                    // number of types.
                    if (currRow1.getRightCounter() != null)
                    {
                        name = currRow1.getRightCounter().getType().getName();

                        strBounds = g.getFontMetrics().getStringBounds(name, g);
                        hOffset = (int)((mTypeNameRRect.getWidth() - strBounds.getWidth()) / 2);

                        g.drawString(name, (int)(mTypeNameRRect.getMinX() + hOffset + (col * mColumnOffset)), y);

                        name = Integer.toString(currRow1.getRightCounter().getCount());
                        strBounds = g.getFontMetrics().getStringBounds(name, g);
                        hOffset = (int)((mTypeCountRRect.getWidth() - strBounds.getWidth()) / 2);

                        g.drawString(name, (int)(mTypeCountRRect.getMinX() + hOffset + (col * mColumnOffset)), y);
                    }
                }
                else
                {
                    // Draw data row.
                    if ((mMortarRect != null) &&
                        (currItem.getIgnition() != null))
                    {
                        // Only Row items reach this branch, and each carries a non-null ignition.
                        // The mortar number is the 0-based mortar index plus one, printed
                        // left-aligned with at least two digits.
                        String num2 = sFormatter.format(currItem.getIndex() + 1);

                        ((Graphics2D)g).drawString(num2,
                                                   (int)(mMortarRect.getMinX() + (col * mColumnOffset)),
                                                   y);
                    }

                    // The ignition's ID string, centred in the ID column.
                    if ((mIDRect != null) &&
                        (currItem.getIgnition() != null))
                    {
                        String id = currItem.getIgnition().getIDStr();
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(id, g);

                        int hOffset = (int)((mIDRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(id,
                                                   (int)(mIDRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    // Size and name come from the ignition's effect and are skipped when the
                    // ignition has none.
                    if (mSizeRect != null)
                    {
                        String size = (currItem.getIgnition().getEffect() != null) ? currItem.getIgnition().getEffect().getSizeStr() : null;

                        if (size != null)
                        {
                            Rectangle2D strBounds = g.getFontMetrics().getStringBounds(size, g);
                            int hOffset = (int)((mSizeRect.getWidth() - strBounds.getWidth()) / 2);
                            ((Graphics2D)g).drawString(size,
                                                       (int)(mSizeRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                       y);
                        }
                    }

                    if (mNameRect != null)
                    {
                        String name = (currItem.getIgnition().getEffect() != null) ? currItem.getIgnition().getEffect().getName() : null;

                        if (name != null)
                        {
                            // Names wider than the column are cut one character at a time from the
                            // end until they fit. No ellipsis is added.
                            if (g.getFontMetrics().getStringBounds(name, g).getWidth() > mNameRect.getWidth())
                            {
                                do
                                {
                                    name = name.substring(0, name.length() - 1);
                                }
                                while (g.getFontMetrics().getStringBounds(name, g).getWidth() > mNameRect.getWidth());
                            }

                            ((Graphics2D)g).drawString(name,
                                                       (int)(mNameRect.getMinX() + (col * mColumnOffset)),
                                                       y);
                        }
                    }

                    if (mTimeRect != null)
                    {
                        // The ignition's in-time, converted to text using the firework's frame
                        // rate.
                        String time = FrameTextField.toString(currItem.getIgnition().getInTime(), mFirework.getFPS());
                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(time, g);
                        int hOffset = (int)((mTimeRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(time,
                                                   (int)(mTimeRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }

                    // The pod text is the pod's channel string followed by its outlet label at
                    // this ignition's pod index. It is skipped when the ignition has no pod.
                    if ((mPodRect != null) &&
                        (currItem.getIgnition().getPod() != null))
                    {
                        String pod = currItem.getIgnition().getPod().getChanStr() +
                                     currItem.getIgnition().getPod().getOutlet(currItem.getIgnition().getPodIdx());

                        Rectangle2D strBounds = g.getFontMetrics().getStringBounds(pod, g);

                        int hOffset = (int)((mPodRect.getWidth() - strBounds.getWidth()) / 2);
                        ((Graphics2D)g).drawString(pod,
                                                   (int)(mPodRect.getMinX() + hOffset + (col * mColumnOffset)),
                                                   y);
                    }
                }
            }
        }

        // 0 tells the printing code that this page exists.
        return 0;
    }

    /*******************************************************
     * Utility methods.
     ******************************************************/
    private void calcColumnRects(Graphics g, Rectangle drawArea)
    {
        // Each column width is the wider of its heading and a sample string, plus COLPAD. Columns
        // follow one another with COLSPACE between them, starting at drawArea's left edge. Every
        // rect has y 0, because only x, width and height are read.
        Rectangle2D strBounds = null;
        ResourceBundle rb = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());
        int maxWidth = 0;
        int tmp;

        // Calculate columns for mortar number (use header).
        strBounds = g.getFontMetrics().getStringBounds(COLHDR01, g);
        // Sample text that sets the minimum width of the mortar-number column.
        Rectangle2D strBounds1 = g.getFontMetrics().getStringBounds(" 99 ", g);

        if (strBounds1.getWidth() > strBounds.getWidth())
        {
            strBounds = strBounds1;
        }
        // This rect's height sets the row pitch that print uses.
        mMortarRect = new Rectangle((int)drawArea.getMinX(),
                                    0,
                                    (int)(strBounds.getWidth() + COLPAD),
                                    (int)strBounds.getHeight());

        // Calculate columns for firing ID (use header).
        strBounds = g.getFontMetrics().getStringBounds(COLHDR02, g);
        strBounds1 = g.getFontMetrics().getStringBounds(" 999:99 ", g);

        if (strBounds1.getWidth() > strBounds.getWidth())
        {
            strBounds = strBounds1;
        }
        mIDRect = new Rectangle((int)(mMortarRect.getMaxX() + COLSPACE),
                                0,
                                (int)(strBounds.getWidth() + COLPAD),
                                (int)strBounds.getHeight());

        // Calculate columns for size (use header).
        strBounds = g.getFontMetrics().getStringBounds(COLHDR03, g);
        strBounds1 = g.getFontMetrics().getStringBounds(" 9999 ", g);

        if (strBounds1.getWidth() > strBounds.getWidth())
        {
            strBounds = strBounds1;
        }
        mSizeRect = new Rectangle((int)(mIDRect.getMaxX() + COLSPACE),
                                  0,
                                  (int)(strBounds.getWidth() + COLPAD),
                                  (int)strBounds.getHeight());

        // Calculate columns for name (use header).
        strBounds = g.getFontMetrics().getStringBounds(COLHDR04, g);
        // Sample name that sets the name column's minimum width. Longer names are cut in print.
        strBounds1 = g.getFontMetrics().getStringBounds(" Golden Peony Green ", g);

        if (strBounds1.getWidth() > strBounds.getWidth())
        {
            strBounds = strBounds1;
        }
        mNameRect = new Rectangle((int)(mSizeRect.getMaxX() + COLSPACE),
                                  0,
                                  (int)(strBounds.getWidth() + COLPAD),
                                  (int)strBounds.getHeight());

        // Calculate columns for time (use header).
        strBounds = g.getFontMetrics().getStringBounds(COLHDR05, g);
        strBounds1 = g.getFontMetrics().getStringBounds(" 99:99:99:99 ", g);

        if (strBounds1.getWidth() > strBounds.getWidth())
        {
            strBounds = strBounds1;
        }
        mTimeRect = new Rectangle((int)(mNameRect.getMaxX() + COLSPACE),
                                  0,
                                  (int)(strBounds.getWidth() + COLPAD),
                                  (int)strBounds.getHeight());

        // Calculate columns for pod (use header).
        strBounds = g.getFontMetrics().getStringBounds(COLHDR06, g);
        strBounds1 = g.getFontMetrics().getStringBounds(" 999P ", g);

        if (strBounds1.getWidth() > strBounds.getWidth())
        {
            strBounds = strBounds1;
        }
        mPodRect = new Rectangle((int)(mTimeRect.getMaxX() + COLSPACE),
                                 0,
                                 (int)(strBounds.getWidth() + COLPAD),
                                 (int)strBounds.getHeight());

        // tmp is the usable page width. maxWidth is one full column group, from the start of the
        // mortar column to the end of the pod column.
        tmp = (int)drawArea.getWidth();
        maxWidth = (int)(mPodRect.getMaxX() - mMortarRect.getMinX());

        // Rack type summary rows hold two name/count pairs side by side.
        int w = ((maxWidth - 1) / 2);

        // The count cells take the width of the sample below. For example, maxWidth 301 gives w
        // 150. With a 20-wide count cell, the left name cell is 129 wide and the left count starts
        // 130 from the left edge. The right name starts at 151 and the right count at 281.
        strBounds = g.getFontMetrics().getStringBounds(" 999 ", g);
        mTypeNameLRect = new Rectangle((int)mMortarRect.getMinX(),
                                       0,
                                       (int)(w - COLSPACE - strBounds.getWidth()),
                                       (int)mPodRect.getHeight());
        mTypeCountLRect = new Rectangle((int)(mTypeNameLRect.getMaxX() + COLSPACE),
                                        0,
                                        (int)strBounds.getWidth(),
                                        (int)mTypeNameLRect.getHeight());
        mTypeNameRRect = new Rectangle((int)(mTypeNameLRect.getMinX() + w + COLSPACE), 0,
                                       (int)mTypeNameLRect.getWidth(),
                                       (int)mPodRect.getHeight());
        mTypeCountRRect = new Rectangle((int)(mTypeCountLRect.getMinX() + w + COLSPACE), 0,
                                        (int)mTypeCountLRect.getWidth(),
                                        (int)mPodRect.getHeight());

        // Only applies when at least two groups fit: the column count is tmp / maxWidth, and the
        // spare width is spread between the columns. For example, tmp 700 and maxWidth 300 give 2
        // columns and an offset of 300 + 100 / 1 = 400, so the second column ends at the right
        // edge. Because maxWidth <= tmp / 2, the divisor is never zero. Otherwise both fields keep
        // their current values.
        if (maxWidth <= (tmp / 2))
        {
            mNumColumns = tmp / maxWidth;
            mColumnOffset = maxWidth + ((tmp - (mNumColumns * maxWidth)) / (mNumColumns - 1));
        }
    }

    /**
     * Draws the header (three spaces on the left, the firework name on the right, a rule below)
     * and the footer (output type on the left, current date and time on the right, a rule above)
     * inside the clip bounds. Returns the rectangle between the two rules. Text is drawn only when
     * g is a Graphics2D; the rules are always drawn.
     */
    private Rectangle drawHeaderAndFooter(Graphics g, PageFormat pf, int page)
    {
        Rectangle2D strBounds = null;
        boolean doDraw = (g instanceof Graphics2D);
        Rectangle clip = g.getClipBounds();
        String hdr[] = new String[2];
        int start = (int)clip.getMinY();
        int end = (int)clip.getMaxY();

        hdr[0] = "   ";
        hdr[1] = mFirework.getName();

        strBounds = g.getFontMetrics().getStringBounds(hdr[0], g);

        if (doDraw)
        {
            ((Graphics2D)g).drawString(hdr[0],
                                       (int)(clip.getX()),
                                       (int)(clip.getY() + strBounds.getHeight()));
        }

        strBounds = g.getFontMetrics().getStringBounds(hdr[1], g);

        if (doDraw)
        {
            ((Graphics2D)g).drawString(hdr[1],
                                       (int)(clip.getX() + clip.getWidth() - strBounds.getWidth()),
                                       (int)(clip.getY() + strBounds.getHeight()));
        }

        // start comes from the height of the firework name, the last text measured, so rows begin
        // two points below the top text line.
        start = (int)(clip.getY() + strBounds.getHeight() + 2);
        g.drawLine((int)clip.getX(),
                   (int)(clip.getY() + strBounds.getHeight() + 1),
                   (int)(clip.getX() + clip.getWidth()),
                   start);

        // Short date and time in the user's locale, taken at print time, so separate calls can
        // show different times.
        DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
        Date date = new Date();
        String f[] = new String[2];

        f[0] = OUTPUTTYPE;
        f[1] = df.format(date);

        strBounds = g.getFontMetrics().getStringBounds(f[0], g);

        if (doDraw)
        {
            ((Graphics2D)g).drawString(f[0],
                                       (int)(clip.getX()),
                                       (int)(clip.getY() + clip.getHeight() - 1));
        }

        strBounds = g.getFontMetrics().getStringBounds(f[1], g);

        if (doDraw)
        {
            ((Graphics2D)g).drawString(f[1],
                                       (int)(clip.getX() + clip.getWidth() - strBounds.getWidth()),
                                       (int)(clip.getY() + clip.getHeight() - 1));
        }

        // The footer rule sits one date-text height above the clip bottom. Two more points are
        // left between the rule and the last row.
        end = (int)(clip.getY() + clip.getHeight() - strBounds.getHeight());
        g.drawLine((int)clip.getX(),
                   end,
                   (int)(clip.getX() + clip.getWidth()),
                   end);
        end -= 2;

        return new Rectangle((int)clip.getX(), start, (int)clip.getWidth(), end - start);
    }

    /**
     * Sets the panel's right edge to the window width and its bottom to the shared vertical border
     * spring plus 6.
     */
    private void init(int windowWidth)
    {
        SpringLayout theLayout = (SpringLayout)getLayout();

        theLayout.getConstraints(this).setConstraint(SpringLayout.EAST, Spring.constant(windowWidth));
        theLayout.getConstraints(this).setConstraint(SpringLayout.SOUTH,
                                                     Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,
                                                                Spring.constant(6)));
    }


    /*******************************************************
     * Protected inner classes.
     ******************************************************/
    protected class RackList
        extends ArrayList
    {
        /**
         * Builds the rows in two sections: a rack-type summary grouped by category, then one block
         * per rack. It only takes racks that have at least one ignition, from positions that are
         * not null.
         */
        protected RackList(FireworkInterface firework)
        {
            // Initial capacity taken from the ignition count. The list grows as needed.
            super(firework.getNumIgnitions());

            int numPositions = firework.getNumPositions();
            FireworkPosition[] positions = firework.getPositions();
            ArrayList rackList = new ArrayList(numPositions);

            for (int curr = 0; curr < numPositions; curr++)
            {
                FireworkPosition currPos = positions[curr];

                if (currPos != null)
                {
                    FireworkRack[] racks = currPos.getRacks();

                    for (int rack = 0; (racks != null) && (rack < racks.length); rack++)
                    {
                        if (racks[rack].getNumIgnitions() > 0)
                        {
                            rackList.add(racks[rack]);
                        }
                    }
                }
            }

            // Orders racks by position abbreviation, then by rack ID. This order decides the order
            // of the rack blocks.
            sortRackList(rackList);

            /***********************************************************************
             * Get the racks info.
             **********************************************************************/
            int count = rackList.size();
            // Counts racks per RackType, using the type itself as the map key.
            HashMap rackCountList = new HashMap(128);
            RackTypeCounter counter;

            for (int curr = 0; curr < count; curr++)
            {
                FireworkRack currRack = (FireworkRack)rackList.get(curr);

                if (currRack.getNumIgnitions() != 0)
                {
                    counter = (RackTypeCounter)rackCountList.get(currRack.getType());

                    if (counter == null)
                    {
                        counter = new RackTypeCounter(currRack.getType());
                        rackCountList.put(currRack.getType(), counter);
                    }

                    counter.count();
                }
            }

            // HashMap values come out in no set order, so the list is sorted next.
            ArrayList countList = new ArrayList(rackCountList.size());

            for (Object obj : rackCountList.values())
            {
                countList.add(obj);
            }

            // After sorting, counters of the same category name sit together.
            sortRackTypeList(countList);

            RackCatHdr catRow = null;
            RackTypeRow typeRow = null;
            // -1, together with the null catRow check, forces a category header for the first
            // counter. For example, three types in one category give a category header, a row (t1,
            // t2) and a row (t3).
            int currCat = -1;

            counter = null;

            for (int curr = 0; curr < countList.size(); curr++)
            {
                counter = (RackTypeCounter)countList.get(curr);

                // A new header starts whenever the category number differs from the previous
                // counter's. Counters are grouped only as far as sortRackTypeList has placed equal
                // categories next to each other.
                if ((catRow == null) ||
                    (counter.getType().getCategory() != currCat))
                {
                    currCat = counter.getType().getCategory();

                    // Adds the previous category's unfinished single-type row before the new
                    // header, so the row stays under its own category.
                    if (typeRow != null)
                    {
                        add(typeRow);
                    }

                    catRow = new RackCatHdr(counter.getType().getCategoryName());

                    // A blank separates sections but never comes before the very first row.
                    if (size() > 0)
                    {
                        add(new BlankRow());
                    }

                    // catRow is added before its count is complete. Counts added later still show,
                    // because print reads this same object.
                    add(catRow);

                    typeRow = new RackTypeRow(counter);
                    catRow.add(counter.getCount());
                }
                else
                {
                    // The second type of a pair completes the row and resets typeRow, so the next
                    // type starts a new row.
                    if (typeRow != null)
                    {
                        typeRow.setRightCounter(counter);
                        catRow.add(counter.getCount());

                        add(typeRow);
                        typeRow = null;
                    }
                    else
                    {
                        typeRow = new RackTypeRow(counter);
                        catRow.add(counter.getCount());
                    }
                }
            }

            // Adds a trailing single-type row left over at the end.
            if (typeRow != null)
            {
                add(typeRow);
            }

            /***********************************************************************
             * Get the racks lists.
             **********************************************************************/
            for (int curr = 0; curr < count; curr++)
            {
                FireworkRack currRack = (FireworkRack)rackList.get(curr);

                if (currRack.getNumIgnitions() != 0)
                {
                    if (size() > 0)
                    {
                        add(new BlankRow());
                    }

                    // Each rack block is a header, a column header, then one data row per filled
                    // mortar. A blank row comes before each block.
                    add(new Header(currRack));
                    add(new ColHeader());

                    // Mortars without an ignition get no row, so the mortar numbers in a block can
                    // skip values.
                    for (int currIgn = 0; currIgn < currRack.getType().getNumMortars(); currIgn++)
                    {
                        FireworkIgnition ign = currRack.getIgnitionAt(currIgn);

                        if (ign != null)
                        {
                            // currIgn is the mortar index, which print shows plus one.
                            add(new Row(currRack, currIgn, ign));
                        }
                    }
                }
            }
        }

        /**
         * Selection sort in place, by position abbreviation and then numeric ID. targetRack tracks
         * the smallest rack found so far in the rest of the list, and that rack is swapped into
         * slot x. Lists of 0 or 1 items are left unchanged.
         */
        private void sortRackList(List list) {
            int size = list.size();
            if(size < 2) return;
            FireworkRack targetRack = null;
            FireworkRack minRack = null;
            int minPos;
            for(int x=0; x < size - 1; x++) {
                targetRack = (FireworkRack)list.get(x);
                minPos = x;
                for(int y=x+1; y < size; y++) {
                    FireworkRack currRack = (FireworkRack)list.get(y);
                    int comp = currRack.getPosition().getAbbrevation().compareTo(targetRack.getPosition().getAbbrevation());
                    if(comp < 0) {
                        minPos = y;
                    } else if(comp == 0) {
                        if(currRack.getID() < targetRack.getID()) {
                            minPos = y;
                        }
                    }
                    if(minPos == y) {
                        targetRack = currRack;
                    }
                }
                if(minPos != x) {
                    minRack = (FireworkRack)list.get(x);
                    list.set(x, list.get(minPos));
                    list.set(minPos, minRack);
                }
            }
        }

        /**
         * Selection sort in place of type counters: by category name, then ascending average size,
         * then fewer mortars first, then type name. Lists of 0 or 1 items are left unchanged.
         */
        private void sortRackTypeList(List list) {
            int size = list.size();
            if(size < 2) return;
            RackTypeCounter targetType = null;
            RackTypeCounter minType = null;
            int minPos;
            for(int x=0; x < size - 1; x++) {
                targetType = (RackTypeCounter)list.get(x);
                minPos = x;
                for(int y=x+1; y < size; y++) {
                    RackTypeCounter currType = (RackTypeCounter)list.get(y);
                    int comp = currType.getType().getCategoryName().compareTo(targetType.getType().getCategoryName());
                    if(comp < 0) {
                        minPos = y;
                    } else if(comp == 0) {
                        int targetSize = targetType.getType().getAvgSize();
                        int currSize = currType.getType().getAvgSize();
                        if(targetSize > currSize) {
                            minPos = y;
                        } else if(targetSize == currSize) {
                            if(currType.getType().getNumMortars() < targetType.getType().getNumMortars()) {
                                minPos = y;
                            } else if(currType.getType().getNumMortars() == targetType.getType().getNumMortars()) {
                                if(currType.getType().getName().compareTo(targetType.getType().getName()) < 0) {
                                    minPos = y;
                                }
                            }
                        }
                    }
                    if(minPos == y) {
                        targetType = currType;
                    }
                }
                if(minPos != x) {
                    minType = (RackTypeCounter)list.get(x);
                    list.set(x, list.get(minPos));
                    list.set(minPos, minType);
                }
            }
        }

        /**
         * Base row kind, which print tells apart by subclass. Rack is null and index is -1 for
         * every kind except Header (rack only) and Row (rack and mortar index).
         */
        protected class Item
        {
            private FireworkRack mRack;
            private int mIndex;
            /**
             * Set only by Row. Every other kind keeps null here.
             */
            protected FireworkIgnition mIgnition;

            protected Item(FireworkRack rack, int index)
            {
                mRack = rack;
                mIndex = index;
                mIgnition = null;
            }

            protected FireworkIgnition getIgnition()
            {
                return mIgnition;
            }

            protected FireworkRack getRack()
            {
                return mRack;
            }

            protected int getIndex()
            {
                return mIndex;
            }
        }

        /**
         * An empty row, used to separate sections and to move headers past column breaks.
         */
        protected class BlankRow
            extends Item
        {
            protected BlankRow()
            {
                super(null, -1);
            }
        }

        /**
         * The row of bold column headings that follows each rack header.
         */
        protected class ColHeader
            extends Item
        {
            protected ColHeader()
            {
                super(null, -1);
            }
        }

        /**
         * Rack header row. It holds the rack, whose ID, position and type print reads.
         */
        protected class Header
            extends Item
        {
            protected Header(FireworkRack rack)
            {
                super(rack, -1);
            }
        }

        /**
         * Data row for one filled mortar. It carries the rack, the mortar index and its ignition.
         */
        protected class Row
            extends Item
        {
            protected Row(FireworkRack rack, int index, FireworkIgnition ign)
            {
                super(rack, index);
                mIgnition = ign;
            }
        }

        /**
         * Category header of the summary. add sums the type counts and returns the running total.
         */
        protected class RackCatHdr
            extends Item
        {
            private String mCategory;
            private int mCount;

            protected RackCatHdr(String category)
            {
                super(null, -1);
                mCategory = category;
                mCount = 0;
            }

            public int add(int count)
            {
                mCount += count;
                return mCount;
            }

            public String getCategory()
            {
                return mCategory;
            }

            public int getCount()
            {
                return mCount;
            }
        }

        /**
         * Summary row holding one or two type counters side by side. The right counter is filled
         * in later by setRightCounter, or stays null.
         */
        protected class RackTypeRow
            extends Item
        {
            private RackTypeCounter mLeft;
            private RackTypeCounter mRight;

            protected RackTypeRow(RackTypeCounter left)
            {
                this(left, null);
            }

            protected RackTypeRow(RackTypeCounter left, RackTypeCounter right)
            {
                super(null, -1);
                mLeft = left;
                mRight = right;
            }

            public RackTypeCounter getLeftCounter()
            {
                return mLeft;
            }

            public RackTypeCounter getRightCounter()
            {
                return mRight;
            }

            public void setRightCounter(RackTypeCounter counter)
            {
                mRight = counter;
            }
        }
    }

    /*******************************************************
     * Package-private classes.
     ******************************************************/
    class RackTypeCounter
    {
        /**
         * A rack type and the number of listed racks that have it. count() is called once per
         * rack.
         */
        private RackType mType;
        private int mCount;

        private RackTypeCounter(RackType type)
        {
            mType = type;
            mCount = 0;
        }

        public void count()
        {
            mCount++;
        }

        public int getCount()
        {
            return mCount;
        }

        public RackType getType()
        {
            return mType;
        }
    }
}
