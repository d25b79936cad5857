/*
 * Prints a firework's cue list as a table of cue number, in-time, pod, outlet and a count string,
 * fitting as many side-by-side column groups as the page width allows. Each call to print draws
 * the page header and footer, measures the column widths with the current font, draws the bold
 * column headers and then fills the remaining body with cues. Cues run top to bottom down one
 * column group before continuing in the next, and the page index selects which slice of the cue
 * list appears. The column rectangles, group count and group offset are instance state written by
 * calcColumnRects and read by the drawing code, so they must be computed before any headers or
 * rows are drawn.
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
import java.text.NumberFormat;
import java.util.Date;
import java.util.ResourceBundle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkCueList;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;
import se.quamedex.util.ui.FrameTextField;

public class FireworkPrintCueListPanel
  extends PrintSettingsPanel
  implements ActionListener
{
  /**
   * Used for the firework name in the header and its frame rate when formatting cue times.
   */
  private FireworkInterface mFirework;
  private FireworkCueList mCueList;

  private static final int COLSPACE = 1; // Space between columns.
  private static final int COLPAD = 4; // Extra space in columns.
  private static final int ROWSPACE = 1; // Space between rows.

  /**
   * Column rectangles hold only an x position, a width and a text height; y is always 0. They stay
   * null until the first print call computes them.
   */
  private Rectangle mIPRect;
  private Rectangle mTimeRect;
  private Rectangle mPodRect;
  private Rectangle mPodOutRect;
  private Rectangle mIgnsRect;
  /**
   * Number of column groups across the page and the x distance between the starts of neighbouring
   * groups; they start as 1 and 0 and change only when calcColumnRects finds room for two or more
   * groups.
   */
  private int mNumColumns = 1;
  private int mColumnOffset = 0;

  private static final String OUTPUTTYPE;
  private static final String COLHDR01;
  private static final String COLHDR02;
  private static final String COLHDR03;
  private static final String COLHDR04;
  private static final String COLHDR05;
  /**
   * Shared formatter that pads cue indices to at least three digits, so 7 prints as 007.
   */
  private static final NumberFormat s3DigitFormatter = NumberFormat.getIntegerInstance();

  static {
    // All header strings come from the FireworkStrings bundle in the user's locale and are fixed
    // once the class is loaded.
    ResourceBundle rb = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
    OUTPUTTYPE = new StringBuffer()
                   .append("Pyro Manager - ")
                   .append(rb.getString("printTypeCueList"))
                   .toString();
    COLHDR01 = rb.getString("fireSchedIP");
    COLHDR02 = rb.getString("fireSchedTime");
    COLHDR03 = rb.getString("fireSchedPod");
    COLHDR04 = rb.getString("fireSchedPodOutlet");
    COLHDR05 = rb.getString("cueListIgnsColumn");
    s3DigitFormatter.setMinimumIntegerDigits(3);
  }

  public FireworkPrintCueListPanel(int maxLeftWidth, FireworkInterface fw) {
    super();
    mFirework = fw;
    // The cue list is built from the same firework once, when the panel is constructed.
    mCueList = new FireworkCueList(fw);

    init(maxLeftWidth);
  }

  private void init(int maxLeftWidth) {
    // The cast requires the superclass to have installed a SpringLayout; the panel's east edge is
    // fixed at maxLeftWidth and its south edge sits 6 pixels below the vertical border spring.
    SpringLayout sl = ((SpringLayout) getLayout());
    sl.getConstraints(this).setConstraint("East",
      Spring.constant(maxLeftWidth));
    sl.getConstraints(this).setConstraint("South",
      Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, Spring.constant(6)));
  }

  public void actionPerformed(ActionEvent ae) {
  }

  /**
   * Reports one page with a default PageFormat; print itself returns NO_SUCH_PAGE once the page
   * index passes the end of the cue list.
   */
  public int getNumberOfPages() {
    return 1;
  }

  public PageFormat getPageFormat(int pageIndex) {
    return new PageFormat();
  }

  public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
    // Every column width and the line height are measured with the current font, so forcing 9
    // points here keeps the layout independent of the font the caller passes in.
    if (g.getFont().getSize() != 9) {
      g.setFont(g.getFont().deriveFont(9f));
    }
    System.err.println(new StringBuffer()
                       .append("Printing page ")
                       .append(pageIndex)
                       .append(".")
                       .toString());
    // Step 1: Draw header & footer.
    Rectangle remainRect = drawHeaderAndFooter(g, pageFormat, pageIndex);
    calcColumnRects(g, remainRect);
    remainRect = drawColumnHeaders(g, remainRect); // Draw headers.

    // Step 2: Draw the inner portions.
    int lineHeight = (int) (mIPRect.getHeight() + ROWSPACE);
    // Rows that fit in one column group, e.g. a 700-pixel body with a 12-pixel line height gives
    // 58 rows. A page holds maxRowsPerCol times mNumColumns cues, which gives the first cue of
    // this page.
    int maxRowsPerCol = (int) (remainRect.getHeight() / lineHeight);
    int startIndex = pageIndex * maxRowsPerCol * mNumColumns;

    // An index past the end tells the printing system that this page does not exist, which ends
    // the print job.
    if (startIndex >= mCueList.size()) {
      return Printable.NO_SUCH_PAGE;
    }

    // Example with 40 rows and 3 groups: page 1 covers cues 120 up to 240, trimmed below to the
    // list size.
    int endIndex = startIndex + maxRowsPerCol * mNumColumns;
    // Start y-position below the already drawn rows!
    int ypos = (int) (remainRect.getMinY() + lineHeight);
    int baseRowNr = 0; // Row counter.
    String footer = "";

    if (endIndex > mCueList.size()) {
      endIndex = mCueList.size();
    }

    // The outer loop walks the rows of the first group only. The inner loop steps by
    // maxRowsPerCol, so with 40 rows the line for cue 120 also prints cues 160 and 200, and cn
    // shifts each one right by cn times mColumnOffset.
    for (int currRow = startIndex; currRow < endIndex
         && currRow < (startIndex+maxRowsPerCol); ++currRow) {
      // Each printed line holds one cue per column; the cues of the next
      // column follow maxRowsPerCol entries later in the list.
      for (int ci = currRow, cn = 0; ci < endIndex; ci+=maxRowsPerCol, ++cn) {
        FireworkCueList.Item cue = (FireworkCueList.Item) mCueList.get(ci);
        // ci = Cue Index.

        if (mIPRect != null) {
          // The cue number is left-aligned in its column, while the remaining fields are centred
          // by offsetting half of the spare width.
          String ip = s3DigitFormatter.format(ci);
          ((Graphics2D) g).drawString(
            ip,
            (int) (mIPRect.getMinX() + cn * mColumnOffset),
            ypos);
        }

        if (mTimeRect != null) {
          String time = FrameTextField.toString(cue.getInTime(), mFirework.getFPS());
          Rectangle2D timeRect = g.getFontMetrics().getStringBounds(time, g);
          int xoffset = (int) ((mTimeRect.getWidth() - timeRect.getWidth()) / 2d);
          ((Graphics2D) g).drawString(
            time,
            (int) (mTimeRect.getMinX() + xoffset + cn * mColumnOffset),
            ypos);
        }

        if (mPodRect != null) {
          String pd = cue.getChannel();
          Rectangle2D pdRect = g.getFontMetrics().getStringBounds(pd, g);
          int xoffset = (int) ((mPodRect.getWidth() - pdRect.getWidth()) / 2d);
          ((Graphics2D) g).drawString(
            pd,
            (int) (mPodRect.getMinX() + xoffset + cn * mColumnOffset),
            ypos);
        }

        if (mPodOutRect != null) {
          String po = cue.getOutlet();
          Rectangle2D poRect = g.getFontMetrics().getStringBounds(po, g);
          int xoffset = (int) ((mPodOutRect.getWidth() - poRect.getWidth()) / 2d);
          ((Graphics2D) g).drawString(
            po,
            (int) (mPodOutRect.getMinX() + xoffset + cn * mColumnOffset),
            ypos);
        }

        if (mIgnsRect != null) {
          String ig = cue.getCountStr();
          Rectangle2D igRect = g.getFontMetrics().getStringBounds(ig, g);
          int xoffset = (int) ((mIgnsRect.getWidth() - igRect.getWidth()) / 2d);
          ((Graphics2D) g).drawString(
            ig,
            (int) (mIgnsRect.getMinX() + xoffset + cn * mColumnOffset),
            ypos);
        }

      }
      // Each printed line advances the baseline by the text height plus ROWSPACE.
      ypos += lineHeight;
    } // end row loop

    return Printable.PAGE_EXISTS;
  }

  /**
   * Each column's width is the wider of its header and a sample string, plus COLPAD. The columns
   * are placed left to right from the body's left edge with COLSPACE between them. The height of
   * the cue-number column later sets the line height in print.
   */
  private void calcColumnRects(Graphics g, Rectangle remainRect) {
    Rectangle2D rect = g.getFontMetrics().getStringBounds(COLHDR01, g);
    Rectangle2D tmp = g.getFontMetrics().getStringBounds(" 000 ", g);
    if (tmp.getWidth() > rect.getWidth()) {
      rect = tmp;
    }
    int ix = (int) remainRect.getMinX(); // The x position of our column.
    mIPRect = new Rectangle(
      ix,
      0, // We don't use y!
      (int) (rect.getWidth() + COLPAD),
      (int) rect.getHeight());

    rect = g.getFontMetrics().getStringBounds(COLHDR02, g);
    tmp = g.getFontMetrics().getStringBounds(" 99:99:99:99 ", g);
    if (tmp.getWidth() > rect.getWidth()) {
      rect = tmp;
    }
    ix = (int) (mIPRect.getMaxX() + COLSPACE);
    mTimeRect = new Rectangle(
      ix,
      0, // We don't use y!
      (int) (rect.getWidth() + COLPAD),
      (int) rect.getHeight());

    rect = g.getFontMetrics().getStringBounds(COLHDR03, g);
    tmp = g.getFontMetrics().getStringBounds(" 9999 ", g);
    if (tmp.getWidth() > rect.getWidth()) {
      rect = tmp;
    }
    ix = (int) (mTimeRect.getMaxX() + COLSPACE);
    mPodRect = new Rectangle(
      ix,
      0, // We don't use y!
      (int) (rect.getWidth() + COLPAD),
      (int) rect.getHeight());

    rect = g.getFontMetrics().getStringBounds(COLHDR04, g);
    tmp = g.getFontMetrics().getStringBounds(" 16 ", g);
    if (tmp.getWidth() > rect.getWidth()) {
      rect = tmp;
    }
    ix = (int) (mPodRect.getMaxX() + COLSPACE);
    mPodOutRect = new Rectangle(
      ix,
      0, // We don't use y!
      (int) (rect.getWidth() + COLPAD),
      (int) rect.getHeight());

    rect = g.getFontMetrics().getStringBounds(COLHDR05, g);
    tmp = g.getFontMetrics().getStringBounds(" 16 ", g);
    if (tmp.getWidth() > rect.getWidth()) {
      rect = tmp;
    }
    ix = (int) (mPodOutRect.getMaxX() + COLSPACE);
    mIgnsRect = new Rectangle(
      ix,
      0, // We don't use y!
      (int) (rect.getWidth() + COLPAD),
      (int) rect.getHeight());

    int fullWidth = (int)remainRect.getWidth();
    // smallWidth is the width of one full column group. If at least two fit, the leftover width is
    // spread over the gaps. Example: a 500-pixel body and a 120-pixel group give 4 groups, 20
    // spare pixels, 6 per gap and an offset of 126, so the last group ends at 498. Otherwise the
    // previous group count and offset are kept.
    int smallWidth = (int)(mIgnsRect.getMaxX() - mIPRect.getMinX());
    if (smallWidth <= (fullWidth/2)) {
      mNumColumns = fullWidth / smallWidth;
      mColumnOffset = smallWidth + (fullWidth - (mNumColumns*smallWidth))/(mNumColumns-1);
    }
  }

    /**
     * Draws the column headers and returns the remaining area below them.
     */
    private Rectangle drawColumnHeaders(Graphics g, Rectangle remainRect) {
      // The original font is saved so that it can be restored after the headers are drawn in bold.
      Font font = g.getFont();
      g.setFont(font.deriveFont(Font.BOLD));

      Rectangle2D rect = g.getFontMetrics().getStringBounds(COLHDR01, g);
      // Baseline for all headers: the top of the area plus the bold height of the first header.
      int height = (int) (remainRect.getMinY() + rect.getHeight());

      if (mIPRect != null) {
        // Each header is repeated once per column group, at the same offsets the rows use, so
        // headers line up with their data.
        for (int i = 0; i < mNumColumns; ++i) {
          ((Graphics2D) g).drawString(
            COLHDR01,
            (int) (mIPRect.getMinX() + i * mColumnOffset),
            height);
        }
      }

      if (mTimeRect != null) {
        rect = g.getFontMetrics().getStringBounds(COLHDR02, g);
        int xoffset = (int) ((mTimeRect.getWidth() - rect.getWidth()) / 2d);
        for (int i = 0; i < mNumColumns; ++i) {
          ((Graphics2D) g).drawString(
            COLHDR02,
            (int) (mTimeRect.getMinX() + xoffset + i * mColumnOffset),
            height);
        }
      }

      if (mPodRect != null) {
        rect = g.getFontMetrics().getStringBounds(COLHDR03, g);
        int xoffset = (int) ((mPodRect.getWidth() - rect.getWidth()) / 2d);
        for (int i = 0; i < mNumColumns; ++i) {
          ((Graphics2D) g).drawString(
            COLHDR03,
            (int) (mPodRect.getMinX() + xoffset + i * mColumnOffset),
            height);
        }
      }

      if (mPodOutRect != null) {
        rect = g.getFontMetrics().getStringBounds(COLHDR04, g);
        int xoffset = (int) ((mPodOutRect.getWidth() - rect.getWidth()) / 2d);
        for (int i = 0; i < mNumColumns; ++i) {
          ((Graphics2D) g).drawString(
            COLHDR04,
            (int) (mPodOutRect.getMinX() + xoffset + i * mColumnOffset),
            height);
        }
      }

      if (mIgnsRect != null) {
        rect = g.getFontMetrics().getStringBounds(COLHDR05, g);
        int xoffset = (int) ((mIgnsRect.getWidth() - rect.getWidth()) / 2d);
        for (int i = 0; i < mNumColumns; ++i) {
          ((Graphics2D) g).drawString(
            COLHDR05,
            (int) (mIgnsRect.getMinX() + xoffset + i * mColumnOffset),
            height);
        }
      }

      g.setFont(font);
      // The returned area starts one pixel below the header baseline and keeps the original bottom
      // edge. print places its first row one line height below this top edge.
      return new Rectangle((int) remainRect.getMinX(), height + 1,
                           (int) remainRect.getWidth(),
                           (int)(remainRect.getMaxY() - height - 1d));
    }

  /**
   * Draws header & footer, and returns a Rectangle with the remaining usable
   * area.
   */
  private Rectangle drawHeaderAndFooter(Graphics g, PageFormat pf,
                                        int pageIndex) {
    boolean isGraphics2D = g instanceof Graphics2D;
    // The clip bounds serve as the printable page area; header and footer are drawn inside them
    // and the body is what remains between the two lines.
    Rectangle rectToUse = g.getClipBounds();
    System.err.println(new StringBuffer()
                       .append("Clip rect is ")
                       .append((int)rectToUse.getWidth())
                       .append(" by ")
                       .append((int)rectToUse.getHeight())
                       .append(".")
                       .toString());
    String[] text = new String[2];
    text[0] = "   ";
    text[1] = mFirework.getName();

    Rectangle2D textSize0 = g.getFontMetrics().getStringBounds(text[0], g);

    int headerTop = (int) rectToUse.getMinY();
    int footerTop = (int) rectToUse.getMaxY();

    // Text is drawn only when the graphics object is a Graphics2D, but the separator lines are
    // drawn in every case.
    if (isGraphics2D) {
      ((Graphics2D) g).drawString(
        text[0],
        (int) rectToUse.getX(),
        (int) (rectToUse.getY() + textSize0.getHeight()));
    }

    Rectangle2D textSize1 = g.getFontMetrics().getStringBounds(text[1], g);

    // The firework name is right-aligned by subtracting its measured width from the right edge of
    // the page area.
    if (isGraphics2D) {
      ((Graphics2D) g).drawString(
        text[1],
        (int)(rectToUse.getX() + rectToUse.getWidth() - textSize1.getWidth()),
        (int)(rectToUse.getY() + textSize1.getHeight()));
    }
    // The header ends at the bottom of the name text. A rule is drawn just below it, and the body
    // starts two pixels lower.
    headerTop = (int) (rectToUse.getY() + textSize1.getHeight());
    g.drawLine((int) rectToUse.getX(), headerTop + 1,
               (int) (rectToUse.getX() + rectToUse.getWidth()), headerTop + 2);

    headerTop += 2;

    DateFormat dateFormat =
      DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT,
                                     Preferences.getUserLocale());
    Date today = new Date();

    text[0] = OUTPUTTYPE;
    text[1] = dateFormat.format(today);

    Rectangle2D textSize2 = g.getFontMetrics().getStringBounds(text[0], g);
    // Footer strings sit one pixel above the bottom edge, with the output type on the left and the
    // short date and time on the right.
    if (isGraphics2D) {
      int corrFactor2 = 1;
      ((Graphics2D) g).drawString(
        text[0],
        (int) rectToUse.getX(),
        (int) (rectToUse.getY() + rectToUse.getHeight() - corrFactor2));
    }

    Rectangle2D textSize3 = g.getFontMetrics().getStringBounds(text[1], g);
    if (isGraphics2D) {
      int corrFactor3 = 1;
      ((Graphics2D) g).drawString(
        text[1],
        (int) (rectToUse.getX() + rectToUse.getWidth() - textSize3.getWidth()),
        (int) (rectToUse.getY() + rectToUse.getHeight() - corrFactor3));
    }
    // The footer rule is drawn one date-text height above the bottom edge, and the body ends two
    // pixels above the rule. The body height is the gap between the two limits.
    footerTop = (int) (rectToUse.getY() + rectToUse.getHeight() -
                       textSize3.getHeight());
    g.drawLine((int) rectToUse.getX(), footerTop,
               (int) (rectToUse.getX() + rectToUse.getWidth()), footerTop);

    footerTop -= 2;

    int bodyHeight = footerTop - headerTop;

    Rectangle bodyRect = new Rectangle((int) rectToUse.getX(), headerTop,
                                       (int) rectToUse.getWidth(), bodyHeight);

    return bodyRect;
  }

} // End of class FireworkPrintCueListPanel
