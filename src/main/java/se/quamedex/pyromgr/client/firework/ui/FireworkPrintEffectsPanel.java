/*
 * Prints a table of the effects used in a firework, grouped and sorted through a
 * FireworkEffectSummary, and provides a small settings panel with a sort-order combo box and a
 * show-price check box. Each print call first draws a header and footer, then measures column
 * widths from the current font and the summary rows, then draws bold column headers. It fills the
 * remaining area with bold group rows and plain effect rows. The column rectangles are fields
 * shared by calcColumnRects, drawColumnHeaders and the row loop, so calcColumnRects must run
 * before the other two on every print. Choosing a sort entry re-sorts the summary, and the check
 * box decides on each print whether a price column is laid out and filled.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Component;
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

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkEffectSummary;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockClass;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;

public class FireworkPrintEffectsPanel extends PrintSettingsPanel implements
		ActionListener {
	
	/**
	 * Combo box entry that pairs a summary sort-order code with the localized column title shown
	 * for it; toString returns the title, so JComboBox displays it without a custom renderer.
	 */
	protected class CBItem {
		private int mSort;

		private String mTitle;

		protected CBItem(int aSort, String aTitle) {
			this.mSort = aSort;
			this.mTitle = aTitle;
		}

		protected int getSortOrder() {
			return mSort;
		}

		protected String getTitle() {
			return mTitle;
		}

		public String toString() {
			return getTitle();
		}
	}
	
	/**
	 * Shared formatter for prices and weights in the user's locale; the static block limits it to
	 * at least one integer digit and at most two fraction digits, so 0.456 prints as 0.46 and 12.0
	 * prints as 12.
	 */
	static private final NumberFormat sWeightFormatter = NumberFormat.getNumberInstance(Preferences.getUserLocale());

	/**
	 * Horizontal gap left between one column rectangle and the next.
	 */
	private static final int COLSPACE = 1;
	/**
	 * Extra width added to every measured column so neighbouring texts do not touch.
	 */
	private static final int COLPAD = 4;
	/**
	 * Extra vertical space added to the text height to give the row pitch.
	 */
	private static final int ROWSPACE = 1;
	
	/**
	 * Left footer text, built from the fixed program name and a localized report type.
	 */
	private static final String OUTPUTTYPE;

	/**
	 * Column titles, used both as printed headers and as combo box labels; each title's width also
	 * sets the minimum width of its column.
	 */
	private static final String COLHDR01;
	private static final String COLHDR02;
	private static final String COLHDR03;
	private static final String COLHDR04;
	private static final String COLHDR05;
	private static final String COLHDR06;
	private static final String COLHDR07;
	private static final String COLHDR08;
	private static final String COLHDR09;
	private static final String COLHDR10;
	private static final String COLHDR11;
	
	static {
		// ResourceBundle.getBundle and getString throw MissingResourceException when a bundle or
		// key is absent, so a missing entry fails class initialization.
		ResourceBundle r = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale());
		OUTPUTTYPE = "Pyro Manager - "+r.getString("printTypeEffects");
		COLHDR07 = r.getString("fwkEffectsTableColUsed");
		COLHDR08 = r.getString("fwkEffectsTableColSum");
		ResourceBundle s = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
		COLHDR01 = s.getString("stockTableCol1");
		COLHDR02 = s.getString("stockTableCol5");
		COLHDR03 = s.getString("stockTableCol4");
		COLHDR04 = s.getString("stockTableCol9");
		COLHDR05 = s.getString("stockTableCol2");
		COLHDR06 = s.getString("stockTableCol8");
		COLHDR09 = s.getString("stockTableCol21");
		COLHDR10 = s.getString("stockTableCol20");
		COLHDR11 = s.getString("stockTableCol19");
		// Configures the shared formatter once, before any instance can print with it.
		sWeightFormatter.setMinimumIntegerDigits(1);
		sWeightFormatter.setMaximumFractionDigits(2);
		sWeightFormatter.setMinimumFractionDigits(0);
	}
	
	/**
	 * The summary is built once from this firework in the constructor and is re-sorted in place by
	 * actionPerformed; print reads it row by row.
	 */
	private FireworkInterface mFirework;
	private FireworkEffectSummary mSummary;
	/**
	 * Column rectangles recomputed by calcColumnRects on each print; only their x and width decide
	 * placement, since their y is 0 and the row baseline comes from the print loop. mDescRect
	 * becomes null when the fixed columns leave no room, and mSumRect stays null until a print
	 * runs with the price box ticked.
	 */
	private Rectangle mCategoryRect;
	private Rectangle mUNRect;
	private Rectangle mClassRect;
	private Rectangle mSizeRect;
	private Rectangle mArtNoRect;
	private Rectangle mNameRect;
	private Rectangle mUsedRect;
	private Rectangle mSumRect;
	private Rectangle mTotWgtRect;
	private Rectangle mNetExpRect;
	private Rectangle mDescRect;
    /**
     * Decides on each print whether the price column is laid out, headed and filled.
     */
    private JCheckBox mPriceChkBox;
	private JComboBox mSortCB;

	/**
	 * The summary must exist before init runs, because init preselects the combo entry that
	 * matches the summary's current sort order.
	 */
	public FireworkPrintEffectsPanel(int aEastMargin, FireworkInterface aFirework) {
		super();
		this.mFirework = aFirework;
		this.mSummary = new FireworkEffectSummary(mFirework);
		init(aEastMargin);
	}
	
	/**
	 * Only combo box events change the order; the new order shows on the next print call, since
	 * nothing is redrawn here.
	 */
	public void actionPerformed(ActionEvent e) {
		// Sort change?
		if (e.getSource() == mSortCB) {
			CBItem item = (CBItem)mSortCB.getSelectedItem();
			if (item != null) {
				mSummary.setSortOrder(item.getSortOrder());
			}
		}
	}
	
	/**
	 * Reports a single page; print itself returns NO_SUCH_PAGE once the requested page starts past
	 * the summary rows.
	 */
	public int getNumberOfPages() {
		return 1;
	}
	
	/**
	 * Returns a new default PageFormat for every page index.
	 */
	public PageFormat getPageFormat(int pageIndex) {
		return new PageFormat();
	}
	
	public int print(Graphics g, PageFormat pageFormat, int pageIndex) {
    	// Forces a 9 point font so that column widths and row height are measured with the same
    	// font on every page.
    	if (g.getFont().getSize() != 9) {
    		g.setFont(g.getFont().deriveFont(9.0F));
    	}

		// Order matters: the header and footer give the text area, the columns are sized inside
		// it, and only then can the headers be placed in the column rectangles.
		Rectangle textRect = drawHeaderAndFooter(g, pageFormat, pageIndex);
		calcColumnRects(g, textRect);
		Rectangle dataAreaRect = drawColumnHeaders(g, textRect);
		// Row pitch is the category column's text height plus ROWSPACE; a height of 11 gives 12,
		// and a data area 500 high then holds 500 / 12 = 41 rows.
		int dataOffset = (int)(mCategoryRect.getHeight()+ROWSPACE);
		int rowsPerPage = (int)(dataAreaRect.getHeight() / dataOffset);
		// Maps the page index to a window of rows; with 41 rows per page, page 0 starts at row 1
		// and page 1 at row 42. When the start reaches the summary size, the page does not exist.
		int first = pageIndex * rowsPerPage + 1;
		if (first >= mSummary.size()) {
			return Printable.NO_SUCH_PAGE;
		}
		// The end is exclusive and is clamped to the summary size; with 30 rows, page 0 draws rows
		// 1 to 29.
		int last = first + rowsPerPage;
		// The first baseline sits one row pitch below the top of the data area, which itself
		// starts just under the column header baseline.
		int y = (int)(dataAreaRect.getMinY() + dataOffset);
		int count = 0;
		String pictFileName = "";
		if (last > mSummary.size()) {
			last = mSummary.size();
		}
		for (int t = first; t < last; ++t) {
			// Group break?
			if (mSummary.hasGroupAtRow(t)) {
				Font oldFont = g.getFont();
				g.setFont(g.getFont().deriveFont(Font.BOLD));
				FireworkEffectSummary.Group group = (FireworkEffectSummary.Group)mSummary.get(t);
				// Category sorted
				if (mSummary.getSortOrder() == 0) {
					if (mCategoryRect != null) {
						String text = group.getName();
						Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
						((Graphics2D)g).drawString(text, (int)mCategoryRect.getMinX(), y);
					}
				}
				// UN class sorted
				else if (mSummary.getSortOrder() == 2) {
					if (mClassRect != null) {
						String text = group.getName();
						Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
						// Centres the text in its column: a column 60 wide and a string 20 wide
						// give an offset of 20. A string wider than its column gets a negative
						// offset and extends to the left.
						int offset = (int)((mClassRect.getWidth() - r.getWidth()) / 2.0);
						((Graphics2D)g).drawString(text, (int)(mClassRect.getMinX() + offset), y);
					}
				}
				// Size sorted
				else if (mSummary.getSortOrder() == 4) {
					if (mSizeRect != null) {
						String text = group.getName();
						Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
						int offset = (int)((mSizeRect.getWidth() - r.getWidth()) / 2.0);
						((Graphics2D)g).drawString(text, (int)(mSizeRect.getMinX() + offset), y);
					}
				}
				// UN number sorted
				else if (mSummary.getSortOrder() == 1) {
					if (mUNRect != null) {
						String text = group.getName();
						Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
						int offset = (int)((mUNRect.getWidth() - r.getWidth()) / 2.0);
						((Graphics2D)g).drawString(text, (int)(mUNRect.getMinX() + offset), y);
					}
				}
				// Used count
				if (mUsedRect != null) {
					// Usage count of the whole group, centred like the other totals.
					String text = Integer.toString(group.getCount());
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mUsedRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mUsedRect.getMinX() + offset), y);
				}
				// Price sum
				if ((mSumRect != null) && (mPriceChkBox.isSelected())) {
					String text = sWeightFormatter.format(group.getTotalPrice());
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mSumRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mSumRect.getMinX() + offset), y);
				}
				// Net Explosive
				if (mNetExpRect != null) {
					// Totals are divided by 1000.0 before formatting, so a group total of 2500
					// prints as 2.5.
					String text = sWeightFormatter.format(group.getTotalNetExplosives()/1000.0);
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mNetExpRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mNetExpRect.getMinX() + offset), y);
				}
				// Gross Weight
				if (mTotWgtRect != null) {
					String text = sWeightFormatter.format(group.getTotalWeight()/1000.0);
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mTotWgtRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mTotWgtRect.getMinX() + offset), y);
				}
				g.setFont(oldFont);
			}
			// Counter
			else {
				// Non-group rows hold a Counter, which gives one effect and the number of times it
				// is used.
				FireworkEffectSummary.Counter counter = (FireworkEffectSummary.Counter)mSummary.get(t);
				// Category
				if (mCategoryRect != null) {
					// Effects without a category leave this cell empty instead of drawing text.
					String text = 
						counter.getEffect().getCategory() != null ?	counter.getEffect().getCategory().getName() : null;
					if (text != null) {
						((Graphics2D)g).drawString(text, (int)mCategoryRect.getMinX(), y);
					}
				}
				// UN #
				StockClass aSC = counter.getEffect().getStockClass();
				// The UN number and the class both come from the effect's stock class, and both
				// cells are skipped when the effect has none.
				if (mUNRect != null) {
					if (aSC != null) {
						String text = aSC.getUNStr();
						Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
						int offset = (int)((mUNRect.getWidth() - r.getWidth()) / 2.0);
						((Graphics2D)g).drawString(text, (int)(mUNRect.getMinX() + offset), y);
					}
				}
				// Class
				if (mClassRect != null) {
					if (aSC != null) {
						String text = aSC.getName();
						Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
						int offset = (int)((mClassRect.getWidth() - r.getWidth()) / 2.0);
						((Graphics2D)g).drawString(text, (int)(mClassRect.getMinX() + offset), y);
					}
				}
				// Size
				if (mSizeRect != null) {
					String text = counter.getEffect().getSizeStr();
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mSizeRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mSizeRect.getMinX() + offset), y);
				}
				// Art #
				if (mArtNoRect != null) {
					String text = counter.getEffect().getArtNo();
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mArtNoRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mArtNoRect.getMinX() + offset), y);
				}
				// Effect name
				if (mNameRect != null) {
					String text = counter.getEffect().getName();
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					// Names wider than the column lose one trailing character at a time until they
					// fit; a name measuring 130 in a column 110 wide is cut until its width is at
					// most 110. Names are left aligned, not centred.
					if (r.getWidth() > mNameRect.getWidth()) {
						do {
							text = text.substring(0, (text.length()-1));
							r = g.getFontMetrics().getStringBounds(text, g);
						} while (r.getWidth() > mNameRect.getWidth());
					}
					((Graphics2D)g).drawString(text, (int)mNameRect.getMinX(), y);
				}
				// Used
				if (mUsedRect != null) {
					String text = counter.getCountStr();
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mUsedRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mUsedRect.getMinX() + offset), y);
				}
				// Price sum
				if ((mSumRect != null) && (mPriceChkBox.isSelected())) {
					// Row price is the usage count times the effect's out price; 3 uses at 40 give
					// 120.
					String text = sWeightFormatter.format(counter.getCount() * counter.getEffect().getOutPrice());
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mSumRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mSumRect.getMinX() + offset), y);
				}
				// Net Explosive
				if (mNetExpRect != null) {
					// Per-effect values are multiplied by the usage count and then divided by
					// 1000; 4 uses of 250 print as 1.
					String text = sWeightFormatter.format(counter.getCount() * counter.getEffect().getNetExplosive()/1000.0);
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mNetExpRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mNetExpRect.getMinX() + offset), y);
				}
				// Gross Weight
				if (mTotWgtRect != null) {
					String text = sWeightFormatter.format(counter.getCount() * counter.getEffect().getWeight()/1000.0);
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					int offset = (int)((mTotWgtRect.getWidth() - r.getWidth()) / 2.0);
					((Graphics2D)g).drawString(text, (int)(mTotWgtRect.getMinX() + offset), y);
				}
				// Extra info
				if (mDescRect != null) {
					// Notes are cut to the remaining width in the same way as names; they are
					// drawn only when calcColumnRects found room for them.
					String text = counter.getEffect().getNotes();
					Rectangle2D r = g.getFontMetrics().getStringBounds(text, g);
					if (r.getWidth() > mDescRect.getWidth()) {
						do {
							text = text.substring(0, (text.length()-1));
							r = g.getFontMetrics().getStringBounds(text, g);
						} while (r.getWidth() > mDescRect.getWidth());
					}
					((Graphics2D)g).drawString(text, (int)mDescRect.getMinX(), y);
				}
			}
			// Every row, group or effect, moves the baseline down by one row pitch.
			y += dataOffset;
		}
		return Printable.PAGE_EXISTS;
	}
	
	/**
	 * Lays the columns out from left to right, starting at the text area's left edge. Each width
	 * is the larger of its header and a sample string, plus COLPAD, and each column starts
	 * COLSPACE after the previous one. The notes column takes whatever width is left.
	 */
	private void calcColumnRects(Graphics g, Rectangle textRect) {
		// First column
		Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR01, g);
		// The category column is as wide as the widest of its header and every effect's category
		// name; effects without a category are measured as a single space.
		for (int t = 0; t < mSummary.size(); ++t) {
			if (!mSummary.hasGroupAtRow(t)) {
				FireworkEffectSummary.Counter counter = (FireworkEffectSummary.Counter)mSummary.get(t);
				String text = 
					counter.getEffect().getCategory() != null ?	counter.getEffect().getCategory().getName() : " ";
				Rectangle2D v = g.getFontMetrics().getStringBounds(text, g);
				if (v.getWidth() > s.getWidth()) {
					s = v;
				}
			}
		}
		// The height of this rectangle becomes the row height for the whole table in print.
		mCategoryRect = new Rectangle((int)textRect.getMinX(), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// UN numbers
		s = g.getFontMetrics().getStringBounds(COLHDR02, g);
		// Columns whose contents are not measured get a minimum width from a sample string of
		// typical contents.
		Rectangle2D v = g.getFontMetrics().getStringBounds(" 9999 ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mUNRect = new Rectangle((int)(mCategoryRect.getMaxX()+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// UN class
		s = g.getFontMetrics().getStringBounds(COLHDR03, g);
		v = g.getFontMetrics().getStringBounds(" 1.4G ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mClassRect = new Rectangle((int)(mUNRect.getMaxX()+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// Size
		s = g.getFontMetrics().getStringBounds(COLHDR04, g);
		v = g.getFontMetrics().getStringBounds(" 9999 ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mSizeRect = new Rectangle((int)(mClassRect.getMaxX()+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// Art No
		s = g.getFontMetrics().getStringBounds(COLHDR05, g);
		v = g.getFontMetrics().getStringBounds(" ZF999999 ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mArtNoRect = new Rectangle((int)(mSizeRect.getMaxX()+COLSPACE), 0,
				(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// Name
		s = g.getFontMetrics().getStringBounds(COLHDR06, g);
		v = g.getFontMetrics().getStringBounds(" Golden Peony Green Center ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mNameRect = new Rectangle((int)(mArtNoRect.getMaxX()+COLSPACE), 0, 
        (int)(s.getWidth() + COLPAD), (int)s.getHeight());
		// Used
		s = g.getFontMetrics().getStringBounds(COLHDR07, g); 
		v = g.getFontMetrics().getStringBounds(" 99999 ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mUsedRect = new Rectangle((int)(mNameRect.getMaxX()+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// Sum
        if (mPriceChkBox.isSelected()) {
            s = g.getFontMetrics().getStringBounds(COLHDR08, g); 
            v = g.getFontMetrics().getStringBounds(" 999 999 ", g);
            if (v.getWidth() > s.getWidth()) {
                s = v;
            }
            mSumRect = new Rectangle((int)(mUsedRect.getMaxX()+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
        }
		// Net Explosive
		s = g.getFontMetrics().getStringBounds(COLHDR09, g); 
		v = g.getFontMetrics().getStringBounds(" 999 999 ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mNetExpRect = new Rectangle((int)((mPriceChkBox.isSelected() ? mSumRect.getMaxX() : mUsedRect.getMaxX())+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// Gross Weight
		s = g.getFontMetrics().getStringBounds(COLHDR10, g); 
		v = g.getFontMetrics().getStringBounds(" 999 999 ", g);
		if (v.getWidth() > s.getWidth()) {
			s = v;
		}
		mTotWgtRect = new Rectangle((int)(mNetExpRect.getMaxX()+COLSPACE), 0,(int)(s.getWidth() + COLPAD),(int)s.getHeight());
		// Extra
		int rWidth = (int)textRect.getWidth();
		int aWidth = (int)(mTotWgtRect.getMaxX() - mCategoryRect.getMinX()) + COLSPACE;
		if (aWidth < rWidth) {
			mDescRect = new Rectangle((int)(mTotWgtRect.getMaxX()+COLSPACE), 0, (rWidth - aWidth),(int)s.getHeight());
		}
		else {
			mDescRect = null;
		}
	}

	/**
	 * Draws all headers in bold on one baseline and restores the font afterwards. Category, name
	 * and notes headers are left aligned and the rest are centred. Returns the area below that
	 * baseline for the data rows.
	 */
	private Rectangle drawColumnHeaders(Graphics g, Rectangle textRect) {
		// Get and set bold font
		Font oldFont = g.getFont();
		g.setFont(oldFont.deriveFont(Font.BOLD));
		// Get baseline Y coordinate
		Rectangle2D textBounds = g.getFontMetrics().getStringBounds(COLHDR01, g);
		// The baseline lies one header-text height below the top of the text area.
		int y = (int)(textRect.getMinY()+textBounds.getHeight());
		int x = 0;
		// First column
		if (mCategoryRect != null) {
			((Graphics2D)g).drawString(COLHDR01, (int)mCategoryRect.getMinX(), y);
		}
		if (mUNRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR02, g);
			int offset = (int)((mUNRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR02, (int)(mUNRect.getMinX()+offset), y);
		}
		if (mClassRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR03, g);
			int offset = (int)((mClassRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR03, (int)(mClassRect.getMinX()+offset), y);
		}
		if (mSizeRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR04, g);
			int offset = (int)((mSizeRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR04, (int)(mSizeRect.getMinX()+offset), y);
		}
		if (mArtNoRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR05, g);
			int offset = (int)((mArtNoRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR05, (int)(mArtNoRect.getMinX()+offset), y);
		}
		if (mNameRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR06, g);
			((Graphics2D)g).drawString(COLHDR06, (int)mNameRect.getMinX(), y);
		}
		if (mUsedRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR07, g);
			int offset = (int)((mUsedRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR07, (int)(mUsedRect.getMinX()+offset), y);
		}
		if ((mSumRect != null) && (mPriceChkBox.isSelected())) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR08, g);
			int offset = (int)((mSumRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR08, (int)(mSumRect.getMinX()+offset), y);
		}
		if (mNetExpRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR09, g);
			int offset = (int)((mNetExpRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR09, (int)(mNetExpRect.getMinX()+offset), y);
		}
		if (mTotWgtRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR10, g);
			int offset = (int)((mTotWgtRect.getWidth() - s.getWidth())/2.0);
			((Graphics2D)g).drawString(COLHDR10, (int)(mTotWgtRect.getMinX()+offset), y);
		}
		if (mDescRect != null) {
			Rectangle2D s = g.getFontMetrics().getStringBounds(COLHDR11, g);
			((Graphics2D)g).drawString(COLHDR11, (int)mDescRect.getMinX(), y);
		}
			
		// Restore old font
		g.setFont(oldFont);
		// The data area starts one unit below the header baseline and ends at the bottom of the
		// text area.
		return new Rectangle((int)(textRect.getMinX()), (y+1),
			(int)(textRect.getWidth()), (int)(textRect.getMaxY()-y-1.0));
	}
	
	/**
	 * Uses the graphics clip bounds as the printable page. It draws the firework name at the top
	 * right with a line under it, and the report type and print time along the bottom with a line
	 * above them. Returns the band between the two lines.
	 */
	private Rectangle drawHeaderAndFooter(Graphics g, PageFormat pf,
		int pageNo) {
		// Check for 2D features
		boolean graphPaper2D = (g instanceof Graphics2D);
		// Get the clipping boundary
		Rectangle clipR = g.getClipBounds();
		// Writes the clip size to standard error on every call.
		System.err.println("Clip rect is "+(int)clipR.getWidth()+" by "+
			(int)clipR.getHeight()+".");
		// Header contents
		String[] headerContents = new String[2];
		// The left header slot holds only spaces, so nothing visible is printed there, though it
		// is still measured.
		headerContents[0] = "   ";
		headerContents[1] = mFirework.getName();
		// Measure left header
		Rectangle2D s1 = g.getFontMetrics().getStringBounds(headerContents[0], g);
		int top = (int)clipR.getMinY();
		int bottom = (int)clipR.getMaxY();
		// Print left header
		if (graphPaper2D) {
			((Graphics2D)g).drawString(headerContents[0], (int)clipR.getX(),
				(int)(clipR.getY()+s1.getHeight()));
		}
		s1 = g.getFontMetrics().getStringBounds(headerContents[1], g);
		// Print right header
		if (graphPaper2D) {
			((Graphics2D)g).drawString(headerContents[1],
				(int)(clipR.getX()+clipR.getWidth()-s1.getWidth()),
				(int)(clipR.getY()+s1.getHeight()));
		}
		// Determine the bottom of the header
		int top1 = (int)(clipR.getY()+s1.getHeight()+2.0);
		// Draw the header line
		g.drawLine((int)clipR.getX(), (int)(clipR.getY()+s1.getHeight()+1.0),
			(int)(clipR.getX()+clipR.getWidth()), top1);
		// Footer contents
		DateFormat formatter = 
			DateFormat.getDateTimeInstance(DateFormat.SHORT, 
			DateFormat.SHORT, Preferences.getUserLocale());
	        // The footer shows the moment of printing as a short date and time in the user's
	        // locale.
	        Date date = new Date();
		String[] footerContents = new String[2];
		footerContents[0] = OUTPUTTYPE;
		footerContents[1] = formatter.format(date);
		// Measure left footer
		s1 = g.getFontMetrics().getStringBounds(footerContents[0], g);
		// Print left footer
		if (graphPaper2D) {
			((Graphics2D)g).drawString(footerContents[0], (int)clipR.getX(),
				(int)(clipR.getY()+clipR.getHeight() - 1.0));
		}
		s1 = g.getFontMetrics().getStringBounds(footerContents[1], g);
		// Print right footer
		if (graphPaper2D) {
			((Graphics2D)g).drawString(footerContents[1],
				(int)(clipR.getX()+clipR.getWidth()-s1.getWidth()),
				(int)(clipR.getY()+clipR.getHeight() - 1.0));
		}
		// Determine the top of the footer
		int bot1 = (int)(clipR.getY()+clipR.getHeight()-s1.getHeight());
		// Draw the footer line
		g.drawLine((int)clipR.getX(), bot1,
			(int)(clipR.getX()+clipR.getWidth()), bot1);
		// Return the remaining rect for the print
		return new Rectangle((int)clipR.getX(),top1,
			(int)clipR.getWidth(),(bot1-2-top1));
	}

	/**
	 * Builds the settings controls with the panel's SpringLayout; the cast requires the superclass
	 * to have installed a SpringLayout.
	 */
	private void init(int aEastMargin) {
		SpringLayout layout = (SpringLayout)getLayout();
		SpringLayout.Constraints mConstraints = layout.getConstraints(this);
		// Pins the panel's east edge to the margin supplied by the caller.
		mConstraints.setConstraint(SpringLayout.EAST, Spring.constant(aEastMargin));
		// Init sort combobox
		mSortCB = new JComboBox();
		// One entry per column title, each carrying the summary's sort constant for that column.
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYCATEGORY,COLHDR01));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYUN,COLHDR02));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYCLASS,COLHDR03));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYSIZE,COLHDR04));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYARTNO,COLHDR05));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYNAME,COLHDR06));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYUSED,COLHDR07));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYSUM,COLHDR08));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYNETEXP,COLHDR09));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYTOTAL,COLHDR10));
		mSortCB.addItem(new CBItem(FireworkEffectSummary.SORTBYDESC,COLHDR11));
		// Preselects the entry that matches the summary's current order before the listener is
		// added, so this selection never reaches actionPerformed; if no entry matches, the
		// selection is left as it was.
		for (int t = 0; t < mSortCB.getItemCount(); ++t) {
			if (((CBItem)mSortCB.getItemAt(t)).getSortOrder() == mSummary.getSortOrder()) {
				mSortCB.setSelectedIndex(t);
				break;
			}
		}
		mSortCB.addActionListener(this);
		add(mSortCB);
		// Init the label
		ResourceBundle r = 
			ResourceBundle.getBundle("FireworkStrings",Preferences.getUserLocale());
		// The label is placed at the top-left border springs, and the other controls are lined up
		// after it.
		JLabel mLabel = new JLabel(r.getString("sortLabel")+" :");
		add(mLabel);
		SpringLayout.Constraints lc = layout.getConstraints(mLabel);
		lc.setX(SpringLayoutHelper.HORZBORDERSPRING);
		lc.setY(SpringLayoutHelper.VERTBORDERSPRING);
        // The price box starts ticked, so the first print includes the price column.
        mPriceChkBox = new JCheckBox(r.getString("effectListShowPrice"),true);
        add(mPriceChkBox);
        // Lines up the label, the combo box and the check box in one row and returns their
        // bounding rectangle, which sets the panel height below.
        Rectangle rect = SpringLayoutHelper.layoutHorizontally(layout,
            new Component[]{mLabel,mSortCB,mPriceChkBox},3, true);
			SpringLayout.Constraints pc = layout.getConstraints(mPriceChkBox);
			// Moves the check box right by three horizontal spacing units beyond its laid-out
			// position.
			pc.setX(Spring.sum(pc.getX(),SpringLayoutHelper.mulSpring(SpringLayoutHelper.HORZSPACESPRING, 3)));
			// Sets the panel's south edge to the bottom of the control row plus the vertical
			// border, so the panel is just tall enough for the controls.
			mConstraints.setConstraint(SpringLayout.SOUTH,
					Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, Spring.constant((int)(rect.getMaxY()))));
	}

}
