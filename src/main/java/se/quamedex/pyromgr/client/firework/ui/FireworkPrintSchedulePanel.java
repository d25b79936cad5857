/*
 * Lays out and prints a firework's ignitions as a table, and sets the panel's own size constraints
 * for a print settings dialog. print sets a 9-point font and draws a header and footer, which
 * bound the body area. It then computes column rectangles from text measurements, draws bold
 * column headers, and draws one row for each ignition that falls on the requested page. The column
 * rectangle fields are state shared between calcColumnRects, which fills or nulls them, and
 * drawColumnHeaders and the row loop, which skip any column whose rectangle is null. Only the x
 * position and width of each rectangle place text; rows are placed by a running baseline.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;

/**
 * Page setup pane for printouts of firework schedules.
 */
public class FireworkPrintSchedulePanel extends PrintSettingsPanel implements
        ActionListener {
    /** Pixels between columns. */
    private static final int COLSPACE = 1;
    /** Column interior padding. */
    private static final int COLPAD = 4;
    /** Pixels between rows. */
    private static final int ROWSPACE = 1;
    /** String put in footer for printouts. */
    private static final String OUTPUTTYPE;
    /** Column 1 header. */
    private static final String COLHDR01;
    /** Column 2 header. */
    private static final String COLHDR02;
    /** Column 3 header. */
    private static final String COLHDR03;
    /** Column 4 header. */
    private static final String COLHDR04;
    /** Column 5 header. */
    private static final String COLHDR05;
    /** Column 6 header. */
    private static final String COLHDR06;
    /** Column 7 header. */
    private static final String COLHDR07;
    /** Column 8 header. */
    private static final String COLHDR08;
    /** Column 9 header. */
    private static final String COLHDR09;
    /** Column 10 header. */
    private static final String COLHDR10;
    /** Column 11 header. */
    private static final String COLHDR11;
    /** Column 12 header. */
    private static final String COLHDR12;
    /** Internationalised strings. */
    static {
        // The bundle is read once, when the class loads, using the user locale from Preferences,
        // so a later locale change does not alter these strings.
        ResourceBundle aStrings = ResourceBundle.getBundle("FireworkStrings",
                Preferences.getUserLocale());
        // The footer label joins a fixed prefix with the localized schedule print type.
        OUTPUTTYPE = new StringBuffer().append("Pyro Manager - ").append(
                aStrings.getString("printTypeSchedule")).toString();
        COLHDR01 = aStrings.getString("fireSchedID");
        COLHDR02 = aStrings.getString("fireSchedSize");
        COLHDR03 = aStrings.getString("fireSchedArtNo");
        // The name and note headers come from shared constants; the other ten come from the
        // bundle.
        COLHDR04 = StringConstants.NAME;
        COLHDR05 = StringConstants.NOTE;
        COLHDR06 = aStrings.getString("fireSchedAngle");
        COLHDR07 = aStrings.getString("fireSchedTime");
        COLHDR08 = aStrings.getString("fireSchedPos");
        COLHDR09 = aStrings.getString("fireSchedPod");
        COLHDR10 = aStrings.getString("fireSchedPodOutlet");
        COLHDR11 = aStrings.getString("fireSchedRack");
        COLHDR12 = aStrings.getString("fireSchedMortar");
    }
    /**
     * The firework whose ignitions supply every row; it is read again on each print call, so
     * changes between calls appear in the printout.
     */
    private FireworkInterface mFirework;
    /**
     * Column rectangles are rebuilt by calcColumnRects on every print call; y is always 0 and
     * height is the measured text height, so only x and width matter for placement.
     */
    private Rectangle mIDRect;
    private Rectangle mSizeRect;
    private Rectangle mArtNoRect;
    private Rectangle mNameRect;
    /** Note column. */
    private Rectangle mNoteRect;
    /** Preferred angle column. */
    private Rectangle mAngleRect;
    /** Time column. */
    private Rectangle mTimeRect;
    /** Position column. */
    private Rectangle mPosRect;
    /** Channel column. */
    private Rectangle mPodRect;
    /** Channel output column. */
    private Rectangle mPodOutRect;
    /** Rack column. */
    private Rectangle mRackRect;
    /** Mortar column. */
    private Rectangle mMortarRect;

    /**
     * Constructs the panel.
     * @param spacing Spacing from the border as specified by layout manager.
     * @param firework Firework to print.
     */
    public FireworkPrintSchedulePanel(final int spacing,
            final FireworkInterface firework) {
        super();
        mFirework = firework;
        // Runs after the superclass constructor, which must already have installed the
        // SpringLayout that init casts to.
        init(spacing);
    }

    /**
     * Handles action events; does nothing.
     */
    public void actionPerformed(final ActionEvent e) {
    }

    /**
     * Number of pages to print.
     * @return Number of pages available for printing.
     */
    public int getNumberOfPages() {
        // Fixed at one; print decides separately whether a page exists, from the row count and the
        // rows that fit on a page.
        return 1;
    }

    /**
     * Get page format for a page.
     * @param pageIndex index of page to get format for.
     * @return Default page format.
     */
    public PageFormat getPageFormat(final int pageIndex) {
        // Returns a new PageFormat with default settings whatever the index.
        return new PageFormat();
    }

    /**
     * Draw 1 page.
     * @param g Graphics to draw with.
     * @param pageFormat User-specified format for this page.
     * @param pageIndex Index of page to print.
     * @return Whether the requested page exists.
     */
    public int print(final Graphics g, final PageFormat pageFormat,
            final int pageIndex) {
        // Forces 9-point text before any measuring, so column widths, row height and rows per page
        // all derive from this size; deriveFont keeps the family and style.
        if (g.getFont().getSize() != 9) {
            g.setFont(g.getFont().deriveFont(9F));
        }
        // Progress trace on standard error for each page requested.
        System.err.println(new StringBuffer().append("Printing page ").append(
                pageIndex).append(".").toString());
        // With no ignitions no page exists; this check also protects calcColumnRects, which reads
        // ignition 0 unconditionally.
        if (mFirework.getNumIgnitions() == 0) {
            return Printable.NO_SUCH_PAGE;
        }
        // The order matters: the header and footer yield the body, calcColumnRects needs the
        // body's x and width, and drawColumnHeaders returns the smaller area below the header row.
        Rectangle body = drawHeaderAndFooter(g, pageFormat, pageIndex);
        calcColumnRects(g, body);
        body = drawColumnHeaders(g, body);
        // Row height is the ID column's text height plus ROWSPACE. Example: text height 11 gives
        // rowHeight 12; a body 600 high gives 50 rows per page by integer division, which drops a
        // partial row, so page 2 starts at row 100.
        int rowHeight = (int) (mIDRect.getHeight() + ROWSPACE);
        int rowsPerPage = (int) (body.getHeight() / rowHeight);
        int startRow = pageIndex * rowsPerPage;
        // A page index past the last ignition ends the print job.
        if (startRow >= mFirework.getNumIgnitions()) {
            return Printable.NO_SUCH_PAGE;
        }
        // endRow is exclusive and is clamped on the last page. Example: 120 ignitions at 50 rows
        // per page, page 2 covers rows 100 to 149 before clamping and rows 100 to 119 after.
        int endRow = startRow + rowsPerPage;
        // yPos is a text baseline; the first row sits one row height below the body top, and each
        // row then advances it by rowHeight.
        int yPos = (int) (body.getMinY() + rowHeight);
        int extraAngle = 0;
        String extraAngleStr = "";
        if (endRow > mFirework.getNumIgnitions()) {
            endRow = mFirework.getNumIgnitions();
        }
        for (int rowIdx = startRow; rowIdx < endRow; rowIdx++) {
            FireworkIgnition ignition = mFirework.getIgnitionAtIndex(rowIdx);
            // The ID is left aligned at the column's left edge.
            if (mIDRect != null) {
                final String idString = ignition.getIDStr();
                ((Graphics2D) g).drawString(idString, (int) mIDRect.getMinX(),
                        yPos);
            }
            if (mSizeRect != null) {
                // Center text within rect.
                final String sizeStr = (ignition.getEffect() != null) ? ignition
                        .getEffect().getSizeStr()
                        : null;
                if (sizeStr != null) {
                    final Rectangle2D nameRect = g.getFontMetrics()
                            .getStringBounds(sizeStr, g);
                    // Centering offset is half the spare width. Example: column 40 wide and text
                    // 20 wide give an offset of 10; text wider than the column gives a negative
                    // offset, so it starts left of the column edge.
                    final int strWidth = (int) ((mSizeRect.getWidth() - nameRect
                            .getWidth()) / 2);
                    ((Graphics2D) g).drawString(sizeStr, (int) (mSizeRect
                            .getMinX() + strWidth), yPos);
                }
            }
            if (mArtNoRect != null) {
                final String artNoStr = (ignition.getEffect() != null) ? ignition
                        .getEffect().getArtNo()
                        : null;
                if (artNoStr != null) {
                    final Rectangle2D nameRect = g.getFontMetrics()
                            .getStringBounds(artNoStr, g);
                    ((Graphics2D) g).drawString(artNoStr, (int) mArtNoRect
                            .getMinX(), yPos);
                }
            }
            if (mNameRect != null) {
                String nameStr = (ignition.getEffect() != null) ? ignition
                        .getEffect().getName()
                        : null;
                if (nameStr != null) {
                    Rectangle2D ignitionRect = g.getFontMetrics()
                            .getStringBounds(nameStr, g);
                    // Truncation removes one trailing character at a time and re-measures after
                    // each removal until the text fits the name column; no ellipsis is added.
                    if (ignitionRect.getWidth() > mNameRect.getWidth()) {
                        // Strip characters off end of nameStr
                        // until it fits.
                        do {
                            nameStr = nameStr.substring(0, nameStr.length() - 1);
                            ignitionRect = g.getFontMetrics().getStringBounds(
                                    nameStr, g);
                        } while (ignitionRect.getWidth() > mNameRect.getWidth());
                    }
                    ((Graphics2D) g).drawString(nameStr,
                            (int) mNameRect.getMinX(), yPos);
                }
            }
            if (mNoteRect != null) {
                final String noteStr = ignition.getNote();
                // Null or empty notes draw nothing; notes are left aligned.
                if (noteStr != null && noteStr.length() > 0) {
                    final Rectangle2D noteRect = g.getFontMetrics()
                            .getStringBounds(noteStr, g);
                    ((Graphics2D) g).drawString(noteStr, (int) mNoteRect
                            .getMinX(), yPos);
                }
            }
            // The indicator starts at the row baseline and points away from vertical by the
            // preferred angle in degrees, leaning right for positive angles since y decreases
            // upward.
            if (mAngleRect != null) {
                // Draw a double line of length rowHeight in the preferred angle.
                int x1 = (int) mAngleRect.getCenterX();
                int y1 = yPos;
                int length = rowHeight;
                if (ignition.getPreferredAngle() < 0) {
                    // The start point shifts 2 pixels toward the side of the lean; an angle of
                    // zero stays on the column centre.
                    x1 = x1 - 2;
                } else if (ignition.getPreferredAngle() > 0) {
                    x1 = x1 + 2;
                }
                // Example: angle 30 and rowHeight 12 give about 0.5233 radians, so x2 = x1 + (int)
                // 5.997 = x1 + 5 and y2 = y1 - (int) 10.39 = y1 - 10.
                int x2 = x1
                        + (int) (length * Math.sin(ignition.getPreferredAngle()
                                * (3.14 / 180)));
                int y2 = y1
                        - (int) (length * Math.cos(ignition.getPreferredAngle()
                                * (3.14 / 180)));
                g.drawLine(x1, y1, x2, y2);
                // A second line one pixel to the left doubles the stroke width.
                g.drawLine(x1 - 1, y1, x2 - 1, y2);
            }
            if (mTimeRect != null) {
                // Center text within rect.
                final String timeStr = ignition.getTimeStr();
                final Rectangle2D timeRect = g.getFontMetrics().getStringBounds(
                        timeStr, g);
                final int strWidth = (int) ((mTimeRect.getWidth() - timeRect
                        .getWidth()) / 2);
                ((Graphics2D) g).drawString(timeStr,
                        (int) (mTimeRect.getMinX() + strWidth), yPos);
            }
            if (mPosRect != null) {
                // Center text within rect.
                final String posStr = ignition.getPosStr();
                final Rectangle2D posRect = g.getFontMetrics().getStringBounds(
                        posStr, g);
                final int strWidth = (int) ((mPosRect.getWidth() - posRect
                        .getWidth()) / 2);
                ((Graphics2D) g).drawString(posStr,
                        (int) (mPosRect.getMinX() + strWidth), yPos);
            }
            if (mPodRect != null) {
                // Center text within rect.
                final String podStr = (ignition.getPod() != null) ? ignition
                        .getPod().getChanStr()
                        : null;
                if (podStr != null) {
                    final Rectangle2D podRect = g.getFontMetrics()
                            .getStringBounds(podStr, g);
                    final int strWidth = (int) ((mPodRect.getWidth() - podRect
                            .getWidth()) / 2);
                    ((Graphics2D) g).drawString(podStr, (int) (mPodRect
                            .getMinX() + strWidth), yPos);
                }
            }
            if (mPodOutRect != null) {
                // Center text within rect.
                final String podOutStr = (ignition.getPod() != null) ? ignition
                        .getPod().getOutlet(ignition.getPodIdx())
                        : null;
                if (podOutStr != null) {
                    final Rectangle2D podOutRect = g.getFontMetrics()
                            .getStringBounds(podOutStr, g);
                    final int strWidth = (int) ((mPodOutRect.getWidth() - podOutRect
                            .getWidth()) / 2);
                    ((Graphics2D) g).drawString(podOutStr, (int) (mPodOutRect
                            .getMinX() + strWidth), yPos);
                }
            }
            if (mRackRect != null && ignition.getRack() != null) {
            }
            if (mMortarRect != null && ignition.getRack() != null) {
            }
            // Move the baseline down to the next row.
            yPos += rowHeight;
        }
        return Printable.PAGE_EXISTS;
    }

    /**
     * Set up sizes for columns.
     * @param g Graphics2D to draw with.
     * @param body Area for body.
     */
    private void calcColumnRects(final Graphics g, final Rectangle body) {
        Rectangle2D columnRect;
        // Each fixed column's width is the wider of its localized header and a sample string, plus
        // COLPAD, so a long translated header widens the column rather than being clipped.
        columnRect = g.getFontMetrics().getStringBounds(COLHDR01, g);
        Rectangle2D sampleRect = g.getFontMetrics().getStringBounds(" 999:99 ",
                g);
        if (sampleRect.getWidth() > columnRect.getWidth()) {
            columnRect = sampleRect;
        }
        // Columns are chained left to right, each starting COLSPACE past the previous right edge.
        // Example: ID at x 72 with width 40 ends at 112, so the size column starts at 113.
        mIDRect = new Rectangle((int) body.getMinX(), 0, (int) (columnRect
                .getWidth() + COLPAD),
                (int) (columnRect.getHeight()));
        columnRect = g.getFontMetrics().getStringBounds(COLHDR02, g);
        sampleRect = g.getFontMetrics().getStringBounds(" 9999 ", g);
        if (sampleRect.getWidth() > columnRect.getWidth()) {
            columnRect = sampleRect;
        }
        mSizeRect = new Rectangle((int) (mIDRect.getMaxX() + COLSPACE), 0,
                (int) (columnRect.getWidth() + COLPAD),
                (int) (columnRect.getHeight()));
        columnRect = g.getFontMetrics().getStringBounds(COLHDR03, g);
        sampleRect = g.getFontMetrics().getStringBounds(" ZF999999 ", g);
        if (sampleRect.getWidth() > columnRect.getWidth()) {
            columnRect = sampleRect;
        }
        mArtNoRect = new Rectangle((int) (mSizeRect.getMaxX() + COLSPACE), 0,
                (int) (columnRect.getWidth() + COLPAD),
                (int) (columnRect.getHeight()));
        // The sample name sets a minimum width for the name column, which the row loop then
        // truncates names to.
        columnRect = g.getFontMetrics().getStringBounds(COLHDR04, g);
        // If we don't have any long names,
        // set minimum width of name column to about 30 chars.
        sampleRect = g.getFontMetrics().getStringBounds(
                " Golden Peony Green Center ", g);
        if (sampleRect.getWidth() > columnRect.getWidth()) {
            columnRect = sampleRect;
        }
        mNameRect = new Rectangle((int) (mArtNoRect.getMaxX() + COLSPACE), 0,
                (int) (columnRect.getWidth() + COLPAD),
                (int) (columnRect.getHeight()));
        // The angle column is added only when some ignition's preferred angle differs from that of
        // ignition 0.
        boolean showAngle = false;
        // Reads ignition 0, so at least one ignition is required; print checks this before calling
        // here.
        int prevAngle = mFirework.getIgnitionAtIndex(0).getPreferredAngle();
        for (int i = 0; i < mFirework.getNumIgnitions(); i++) {
            if (mFirework.getIgnitionAtIndex(i).getPreferredAngle() != prevAngle) {
                showAngle = true;
                break;
            }
        }
        if (showAngle) {
            columnRect = g.getFontMetrics().getStringBounds(COLHDR05, g);
            sampleRect = g.getFontMetrics().getStringBounds("    ", g);
            if (sampleRect.getWidth() > columnRect.getWidth()) {
                columnRect = sampleRect;
            }
            mAngleRect = new Rectangle((int) (mNameRect.getMaxX() + COLSPACE),
                    0, (int) (columnRect.getWidth() + COLPAD),
                    (int) (columnRect.getHeight()));
        }
        columnRect = g.getFontMetrics().getStringBounds(COLHDR06, g);
        sampleRect = g.getFontMetrics().getStringBounds(" 99:99:99:99 ", g);
        if (sampleRect.getWidth() > columnRect.getWidth()) {
            columnRect = sampleRect;
        }
        // The time column follows the angle column when there is one, and otherwise the name
        // column.
        double nextColX = (showAngle) ? mAngleRect.getMaxX() : mNameRect
                .getMaxX();
        mTimeRect = new Rectangle((int) nextColX + COLSPACE, 0, (int) (columnRect
                .getWidth() + COLPAD), (int) (columnRect.getHeight()));
        // totalWidth tracks the right edge of the last fixed column and later sizes the note
        // column.
        int totalWidth = (int) mTimeRect.getMaxX();
        boolean showPos = false;
        // Positions are compared by reference, so distinct objects with equal content count as
        // different and show the column.
        FireworkPosition prevPos = mFirework.getIgnitionAtIndex(0).getPos();
        for (int i = 1; i < mFirework.getNumIgnitions(); i++) {
            if (mFirework.getIgnitionAtIndex(i).getPos() != prevPos) {
                showPos = true;
                break;
            }
        }
        // When all positions match, the column is set to null so that a rectangle from an earlier
        // print call is not reused.
        if (showPos) {
            columnRect = g.getFontMetrics().getStringBounds(COLHDR07, g);
            sampleRect = g.getFontMetrics().getStringBounds(" FRONT ", g);
            if (sampleRect.getWidth() > columnRect.getWidth()) {
                columnRect = sampleRect;
            }
            mPosRect = new Rectangle((int) (mTimeRect.getMaxX() + COLSPACE), 0,
                    (int) (columnRect.getWidth() + COLPAD),
                    (int) (columnRect.getHeight()));
            totalWidth = (int) mPosRect.getMaxX();
        } else {
            mPosRect = null;
        }
        boolean showPod = false;
        // Pods are likewise compared by reference; the channel and outlet columns appear or vanish
        // together.
        FireworkPod prevPod = mFirework.getIgnitionAtIndex(0).getPod();
        for (int i = 1; i < mFirework.getNumIgnitions(); i++) {
            if (mFirework.getIgnitionAtIndex(i).getPod() != prevPod) {
                showPod = true;
                break;
            }
        }
        if (showPod) {
            columnRect = g.getFontMetrics().getStringBounds(COLHDR08, g);
            sampleRect = g.getFontMetrics().getStringBounds(" 9999 ", g);
            if (sampleRect.getWidth() > columnRect.getWidth()) {
                columnRect = sampleRect;
            }
            // The channel column follows the position column when shown, and otherwise the time
            // column.
            nextColX = (showPos) ? mPosRect.getMaxX() : mTimeRect.getMaxX();
            mPodRect = new Rectangle((int) nextColX + COLSPACE, 0, (int) (columnRect
                    .getWidth() + COLPAD), (int) (columnRect
                    .getHeight()));
            columnRect = g.getFontMetrics().getStringBounds(COLHDR08, g);
            sampleRect = g.getFontMetrics().getStringBounds(" 9999 ", g);
            if (sampleRect.getWidth() > columnRect.getWidth()) {
                columnRect = sampleRect;
            }
            mPodOutRect = new Rectangle(
                    (int) (mPodRect.getMaxX() + COLSPACE), 0,
                    (int) (columnRect.getWidth() + COLPAD),
                    (int) (columnRect.getHeight()));
            totalWidth = (int) mPodOutRect.getMaxX();
        } else {
            mPodOutRect = null;
            mPodRect = null;
        }
        // Make note rect pick up whatever width is left.
        int bodyWidth = (int) body.getWidth();
        int usedWidth = (int) (totalWidth - mIDRect.getMinX());
        usedWidth++;
        if (usedWidth < bodyWidth) {
            int noteWidth = bodyWidth - usedWidth;
            if (noteWidth > (int) mNameRect.getWidth()) {
            }
            mNoteRect = new Rectangle(totalWidth + COLSPACE, 0,
                    noteWidth, (int) (columnRect.getHeight()));
        } else {
            // With no width left the note column is dropped for this print call.
            mNoteRect = null;
        }
    }

    /**
     * Draw column headers.
     * @param g Graphics object to draw with.
     * @param body Area available for body.
     * @return Area for rest of body (below header).
     */
    private Rectangle drawColumnHeaders(final Graphics g, final Rectangle body) {
        // The body font is saved so headers can be bold and rows plain once it is restored at the
        // end.
        Font bodyFont = g.getFont();
        g.setFont(bodyFont.deriveFont(Font.BOLD));
        Rectangle2D nameRect = g.getFontMetrics().getStringBounds(COLHDR01, g);
        // The header baseline sits one text height below the body top.
        int yPos = (int) (body.getMinY() + nameRect.getHeight());
        if (mIDRect != null) {
            ((Graphics2D) g).drawString(COLHDR01, (int) mIDRect.getMinX(), yPos);
        }
        // Centred headers use the same offset as their row values; the ID, article number, name
        // and note headers are left aligned like their rows.
        if (mSizeRect != null) {
            // Center text within rect.
            nameRect = g.getFontMetrics().getStringBounds(COLHDR02, g);
            int strWidth = (int) ((mSizeRect.getWidth() - nameRect.getWidth()) / 2);
            ((Graphics2D) g).drawString(COLHDR02, (int) (mSizeRect.getMinX() + strWidth), yPos);
        }
        if (mArtNoRect != null) {
            nameRect = g.getFontMetrics().getStringBounds(COLHDR03, g);
            ((Graphics2D) g).drawString(COLHDR03, (int) mArtNoRect.getMinX(), yPos);
        }
        if (mNameRect != null) {
            nameRect = g.getFontMetrics().getStringBounds(COLHDR04, g);
            ((Graphics2D) g).drawString(COLHDR04, (int) mNameRect.getMinX(), yPos);
        }
        if (mAngleRect != null) {
            // Center text within rect.
            nameRect = g.getFontMetrics().getStringBounds(COLHDR06, g);
            int strWidth = (int) ((mAngleRect.getWidth() - nameRect.getWidth()) / 2);
            ((Graphics2D) g).drawString(COLHDR06, (int) (mAngleRect.getMinX() + strWidth), yPos);
        }
        if (mTimeRect != null) {
            // Center text within rect.
            nameRect = g.getFontMetrics().getStringBounds(COLHDR07, g);
            int strWidth = (int) ((mTimeRect.getWidth() - nameRect.getWidth()) / 2);
            ((Graphics2D) g).drawString(COLHDR07, (int) (mTimeRect.getMinX() + strWidth), yPos);
        }
        if (mPosRect != null) {
            // Center text within rect.
            nameRect = g.getFontMetrics().getStringBounds(COLHDR08, g);
            int strWidth = (int) ((mPosRect.getWidth() - nameRect.getWidth()) / 2);
            ((Graphics2D) g).drawString(COLHDR08, (int) (mPosRect.getMinX() + strWidth), yPos);
        }
        if (mPodRect != null) {
            // Center text within rect.
            nameRect = g.getFontMetrics().getStringBounds(COLHDR09, g);
            int strWidth = (int) ((mPodRect.getWidth() - nameRect.getWidth()) / 2);
            ((Graphics2D) g).drawString(COLHDR09, (int) (mPodRect.getMinX() + strWidth), yPos);
        }
        if (mPodOutRect != null) {
            // Center text within rect.
            nameRect = g.getFontMetrics().getStringBounds(COLHDR10, g);
            int strWidth = (int) ((mPodOutRect.getWidth() - nameRect.getWidth()) / 2);
            ((Graphics2D) g).drawString(COLHDR10, (int) (mPodOutRect.getMinX() + strWidth), yPos);
        }
        if (mNoteRect != null) {
            nameRect = g.getFontMetrics().getStringBounds(COLHDR05, g);
            ((Graphics2D) g).drawString(COLHDR05, (int) mNoteRect.getMinX(), yPos);
        }
        g.setFont(bodyFont);
        // The remaining area starts one pixel below the header baseline and keeps the body's
        // bottom edge; print places the first row one row height below its top.
        return new Rectangle((int) body.getMinX(), yPos + 1, (int) body
                .getWidth(), (int) (body.getMaxY() - yPos - 1));
    }

    /**
     * Prints a header and footer.
     * @param g Graphics object to draw with.
     * @param pageFormat Requested page format.
     * @param pageIndex Number of page to print.
     * @return Area left for rest of the page.
     */
    private Rectangle drawHeaderAndFooter(final Graphics g,
            final PageFormat pageFormat, final int pageIndex) {
        // Text is drawn only through Graphics2D; the separator lines are drawn on any Graphics.
        final boolean isG2d = g instanceof Graphics2D;
        // All header, footer and body geometry comes from the clip bounds; pageFormat and
        // pageIndex do not affect the result.
        final Rectangle clip = g.getClipBounds();
        System.err
                .println(new StringBuffer().append("Clip rect is ").append(
                        (int) clip.getWidth()).append(" by ").append(
                        (int) clip.getHeight()).append(".").toString());
        // The left header slot holds a blank string, measured only to place it; the right slot
        // holds the firework name, right aligned.
        final String[] headers = new String[] { "   ",
                mFirework.getName() };
        final Rectangle2D nameRect = g.getFontMetrics().getStringBounds(
                headers[0], g);
        int yPos = (int) clip.getMinY();
        int bottom = (int) clip.getMaxY();
        if (isG2d) {
            ((Graphics2D) g).drawString(headers[0], (int) clip.getX(),
                    (int) (clip.getY() + nameRect.getHeight()));
        }
        // Right-align title.
        Rectangle2D titleRect = g.getFontMetrics().getStringBounds(headers[1],
                g);
        if (isG2d) {
            ((Graphics2D) g).drawString(headers[1], (int) (clip.getX()
                    + clip.getWidth() - titleRect.getWidth()), (int) (clip
                    .getY() + titleRect.getHeight()));
        }
        // Add small space of white, and draw horizontal line.
        final int bodyTop = (int) (clip.getY() + titleRect.getHeight() + 2);
        g.drawLine((int) clip.getX(), (int) (clip.getY()
                + titleRect.getHeight() + 1), (int) (clip.getX() + clip
                .getWidth()), bodyTop);
        // Print footer.
        final DateFormat l10nFormat = DateFormat.getDateTimeInstance(
                DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
        final Date nowDate = new Date();
        final String[] footers = new String[] { OUTPUTTYPE,
                l10nFormat.format(nowDate) };
        final Rectangle2D footerLeftRect = g.getFontMetrics().getStringBounds(
                footers[0], g);
        // Footer baselines sit one pixel above the clip bottom, left text at the left edge and the
        // timestamp right aligned.
        if (isG2d) {
            ((Graphics2D) g).drawString(footers[0], (int) clip.getX(),
                    (int) (clip.getY() + clip.getHeight() - 1));
        }
        final Rectangle2D footerRightRect = g.getFontMetrics().getStringBounds(
                footers[1], g);
        if (isG2d) {
            ((Graphics2D) g).drawString(footers[1], (int) (clip.getX()
                    + clip.getWidth() - footerRightRect.getWidth()), (int) (clip
                    .getY() + clip.getHeight() - 1));
        }
        // The footer line sits one footer text height above the clip bottom and the body ends 2
        // pixels above it. Example: clip y 72, height 648, title and footer height 11 give bodyTop
        // 85, the line at 709, and a body 622 high.
        yPos = (int) (clip.getY() + clip.getHeight() - footerRightRect
                .getHeight());
        g.drawLine((int) clip.getX(), yPos, (int) (clip.getX() + clip
                .getWidth()), yPos);
        // Shrink area with small white space.
        yPos -= 2;
        Rectangle body = new Rectangle((int) clip.getX(), bodyTop,
                (int) clip.getWidth(), yPos - bodyTop);
        return body;
    }

    /**
     * Construct GUI.
     * @param spacing Spacing specified by layout manager.
     */
    private void init(final int spacing) {
        // Pins the panel's east edge to spacing and its south edge to the shared vertical border
        // spring plus 6 pixels.
        SpringLayout layout = (SpringLayout) getLayout();
        layout.getConstraints(this).setConstraint(SpringLayout.EAST,
                Spring.constant(spacing));
        layout.getConstraints(this).setConstraint(SpringLayout.SOUTH,
                Spring.sum(SpringLayoutHelper.VERTBORDERSPRING,
                        Spring.constant(6)));
    }
}
