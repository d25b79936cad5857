/*
 * Builds and prints a loading chart for a firework show. At construction, ChainList and SingleList
 * turn the show's ignitions into typed row items: group headers, blank spacers, chain instances,
 * chain configuration rows and single-effect rows. On each print call the header and footer are
 * drawn first, which yields the drawable region. calcColumnRects then sizes every cell from the
 * 9-point font metrics and decides how many columns fit side by side. The first call merges both
 * lists into mItemList, padding with blank rows so that groups start at column tops and singles
 * start on a fresh page. Every call then draws its slice of that list column by column.
 */
package se.quamedex.pyromgr.client.firework.ui;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.Rectangle2D;
import java.awt.print.PageFormat;
import java.awt.print.Printable;
import java.text.DateFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;

import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockChain;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.ui.StringConstants;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.print.PrintSettingsPanel;

/**
 * A <code>PrintSettingsPanel</code> for printing a loading chart.
 * 
 */

public class FireworkPrintLoadingChartPanel extends PrintSettingsPanel implements ActionListener {

/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Constants
//

	// Intercell spaces
	private static final int COLSPACE = 1;
	/**
	 * Extra width added to the measured text width of each cell, so text does not touch the cell
	 * edges.
	 */
	private static final int COLPAD = 4;
	private static final int ROWSPACE = 1;
	
	// Print output type
	private static final String OUTPUTTYPE = new StringBuffer().append("Pyro Manager - ").append(ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("printTypeLoadingChart")).toString();
	
	/**
	 * Column labels are loaded once, at class load, from the FireworkStrings bundle in the user's
	 * locale; IDX and DELAY also set a minimum width for their columns in calcColumnRects.
	 */
	private static final String IDX = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("idx");
	private static final String DELAY = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("fireSchedDelay");
	private static final String SIZE = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("fireSchedSize");
	private static final String ARTNO = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("fireSchedArtNo");
	private static final String POSITION = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("fireSchedPos");
	private static final String RACK = ResourceBundle.getBundle("FireworkStrings", Preferences.getUserLocale()).getString("fireSchedRack");
	
	/**
	 * Formats integers with at least two digits, so 5 becomes "05".
	 */
	private static final NumberFormat sFormatter;
	private static final NumberFormat sDistFmt;
	
	static {
		sFormatter = NumberFormat.getIntegerInstance(Preferences.getUserLocale());
		sFormatter.setMaximumFractionDigits(0);
		sFormatter.setMinimumIntegerDigits(2);
		
		// Distance formatter with exactly one fractional digit: 3 prints as "3.0" and 2.36 as
		// "2.4".
		sDistFmt = NumberFormat.getIntegerInstance(Preferences.getUserLocale());
		sDistFmt.setMaximumFractionDigits(1);
		sDistFmt.setMinimumFractionDigits(1);
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Member variables
//

	private FireworkInterface mFirework;

	// Render sizing rectangles
	private Rectangle mPosRect;
	/**
	 * Cell templates rebuilt by calcColumnRects on every print call. Their y is 0 and their x is
	 * for the first column; drawing code adds c * mColumnOffset to x and positions text by the
	 * row's baseline.
	 */
	private Rectangle mPosRowRect;
	private Rectangle mSCountRect;
	private Rectangle mSSizeRect;
	private Rectangle mSArtRect;
	private Rectangle mSNameRect;
	private Rectangle mCIdxRect;
	private Rectangle mCDelayRect;
	private Rectangle mCSizeRect;
	private Rectangle mCArtRect;
	private Rectangle mCNameRect;
	private Rectangle mSIDRect;
	private Rectangle mSPodRect;
	private Rectangle mSRackRect;
	private Rectangle mSDistRect;
	private Rectangle mChkRect;
	
	// Number of columns
	private int mNumColumns = 1;
	/**
	 * Horizontal distance between the left edges of adjacent columns; it is 0 while mNumColumns is
	 * 1, so every draw stays in the first column.
	 */
	private int mColumnOffset = 0;

	// List of ignitions
	private ChainList mChainList;
	/**
	 * Both lists are built in the constructor, and their row items are later copied into
	 * mItemList.
	 */
	private SingleList mSingleList;
	/**
	 * Merged, padded item list in page order; built lazily on the first print call and reused for
	 * all later pages.
	 */
	private ArrayList mItemList;
	
	// Render font
	private Font mItalicFont;
	
/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Constructor
//
	public FireworkPrintLoadingChartPanel(int margin, FireworkInterface firework) {
		// The firework is kept for the header title; the row data is captured here, so the chart
		// reflects the show as it was at construction.
		mFirework = firework;
		mChainList = new ChainList(firework);
		mSingleList = new SingleList(firework);
		
		// Applies the spring layout constraints to this panel; see init.
		init(margin);
	}

/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Implementation of ActionListener
//
	public void actionPerformed(ActionEvent e) {
		// do nothing
	}

	
/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Implementation of printer interface
//
	
	/**
	 * (non-Javadoc)
	 * @see se.quamedex.util.print.PrintSettingsPanel#getNumberOfPages()
	 */
	public int getNumberOfPages() {
		// Always reports one page; print itself ends the job by returning NO_SUCH_PAGE once the
		// page's first item index passes the end of mItemList.
		return 1;
	}
	
	/**
	 * (non-Javadoc)
	 * @see se.quamedex.util.print.PrintSettingsPanel#getPageFormat(int)
	 */
	public PageFormat getPageFormat(int pageNo) {
		// A default PageFormat is returned for every page number.
		return new PageFormat();
	}

	/**
	 * (non-Javadoc)
	 * @see se.quamedex.util.print.PrintSettingsPanel#print(java.awt.Graphics, java.awt.print.PageFormat, int)
	 */
	public int print(Graphics graphics, PageFormat pageFormat, int page) {
		// Set render font size if not set
		if (graphics.getFont().getSize() != 9) {
			// Forces a 9-point font before anything is measured, because every cell width, the row
			// height and the rows per column derive from the current font metrics.
			graphics.setFont(graphics.getFont().deriveFont(9f));
		}
		if (mItalicFont == null) {
			// Derived from the 9-point font set just above, so it has the same size.
			mItalicFont = graphics.getFont().deriveFont(Font.ITALIC);
		}
		
		// Draw header, footers and capture bounding rect
		Rectangle clipRect = drawHeaderAndFooter(graphics, pageFormat, page);
		
		// Determine column sizes and display params
		calcColumnRects(graphics, clipRect);

		// Calculate number of rows per column
		int rowHeight = (int) (mPosRect.getHeight() + COLSPACE);
		// Rows fit between the header and footer lines, e.g. a text height of 11 gives rowHeight
		// 12, and a 700-unit region holds 58 rows per column.
		int rowsPerPage = (int) (clipRect.getHeight() / rowHeight);

		// Determine base row and end row for page
		int base = page * rowsPerPage * mNumColumns; 
		// One page holds rowsPerPage * mNumColumns items, e.g. 58 rows and 3 columns put page 1 at
		// items 174 up to, but not including, 348.
		int end =  base + rowsPerPage * mNumColumns;
		
		// Create item list if null
		if (mItemList == null) {
			// Built only once, so the page breaks use rowsPerPage and mNumColumns from the first
			// call; the extra capacity of 100 leaves room for padding rows inserted below.
			mItemList = new ArrayList(mChainList.size() + mSingleList.size() + 100);
			
			// Add special cased items from chain list and page-break properly.
			for (int i = 0; i < mChainList.size(); i++) {
				// Chain groups come first in the chart, in the order ChainList built them.
				mItemList.add(mChainList.get(i));
			}
			
			// Execute the loop to page-break properly
			for (int i = rowsPerPage; i < mItemList.size(); i += rowsPerPage) {
				// i visits each column-top index after the first column; the list grows as blanks
				// are inserted, so its size is re-read on each pass.
				LoadList.Item obj = (LoadList.Item) mItemList.get(i);
				
				// Remove blank rows
				if (obj instanceof LoadList.BlankRow) {
					// A spacer that would open a column is dropped, so the following item moves up
					// to the column top.
					mItemList.remove(i);
				} 
				// Page break if not start of group
				else if (!(obj instanceof LoadList.SDSEChainHdr) && !(obj instanceof LoadList.ChainCfgHdr)) {
					// Find nearest new column descriptor 
					for (int i2 = i - 1; i2 > i - rowsPerPage; i2--) {
						// Scans back through at most rowsPerPage - 1 rows for the nearest group
						// header; if none is found, the group simply continues into the next
						// column.
						LoadList.Item obj2 = (LoadList.Item) mItemList.get(i2);
						
						// Find the first column specifier
						if ((obj2 instanceof LoadList.SDSEChainHdr) || (obj2 instanceof LoadList.ChainCfgHdr)) {
							// Add blank rows to pad last column/page
							for (int i3 = i - i2; i3 > 0; i3--) {
								// Each insert at i2 pushes the header one place right; i - i2
								// inserts land it exactly on the column top i. For example, i =
								// 100 with the header at 96 inserts 4 blanks.
								mItemList.add(i2, mChainList.new BlankRow());
							}
							// Only the nearest header is moved; earlier groups in the column are
							// left in place.
							break;
						}
					}
				}
			}
			
			// Add blank rows to pad last column/page
			for (int i = mItemList.size(); i % (rowsPerPage * mNumColumns) != 0; i++) {
				// Pads the chain section to a whole number of pages so singles start on a new
				// page, e.g. 130 items at 50 rows by 2 columns grow to 200; an empty chain section
				// gets no padding.
				mItemList.add((LoadList.Item) mChainList.new BlankRow());
			}
			
			// Remember where singles are starting
			int singleOffset = mItemList.size();
			
			// Add single items and page-break properly.
			for (int i = 0; i < mSingleList.size(); i++) {
				// singleOffset is a multiple of rowsPerPage, so the loop below still lands on
				// column tops.
				mItemList.add(mSingleList.get(i));
			}
			
			// Do page-breaks for singles
			for (int i = singleOffset; i < mItemList.size(); i += rowsPerPage) {
				// Same column-top pass as for chains, but the only group header here is SingleHdr;
				// the first single item is itself a header, so no search happens at singleOffset.
				LoadList.Item obj = (LoadList.Item) mItemList.get(i);
				
				// Remove blank rows
				if (obj instanceof LoadList.BlankRow) {
					mItemList.remove(i);
				}
				// Page break if not start of group
				else if (!(obj instanceof LoadList.SingleHdr)) {
					// Find nearest new column descriptor 
					for (int i2 = i - 1; i2 > i - rowsPerPage; i2--) {
						LoadList.Item obj2 = (LoadList.Item) mItemList.get(i2);
						
						// Find the first column specifier
						if (obj2 instanceof LoadList.SingleHdr) {
							// Add blank rows to pad last column/page
							for (int i3 = i - i2; i3 > 0; i3--) {
								// Blank rows are inner instances of a LoadList, so any list
								// instance can create them; mChainList is used for both sections.
								mItemList.add(i2, (LoadList.Item) mChainList.new BlankRow());
							}
							break;
						}
						
					}
					
				}
			}
			
		}
		
		// Done printing when base row is larger than item count
		if (base >= mItemList.size()) {
			// Ends the print job; when both lists are empty, mItemList is empty and even page 0
			// reports NO_SUCH_PAGE.
			return Printable.NO_SUCH_PAGE;
		}
		
		// No less than requested end row
		if (end > mItemList.size()) {
			// The last page may hold fewer items than a full page.
			end = mItemList.size();
		}
		
		// Start at top of clip rect
		int x;
		// y is a text baseline, so the first row sits one row height below the top of the region;
		// gray fills start at y - rowHeight + 2 to cover the text above the baseline.
		int y = (int) (clipRect.getMinY() + rowHeight);
		
		String str;
		Rectangle2D bounds;
		
		// Loop over column height
		for (int r = base; r < end && r < base + rowsPerPage; r++) {
			
			// Loop over column width
			for (int c2 = r, c = 0; c2 < end; c2 += rowsPerPage, c++) {
				// Get next load item
				LoadList.Item item = (LoadList.Item) mItemList.get(c2);
				
				// Skip blank rows
				if (item instanceof LoadList.BlankRow) {
					// Do nothing
				}
				// Blank header
				else if (item instanceof LoadList.BlankHeader) {
					// Set bg color to gray
					Color oldColor = graphics.getColor();
					// A blank header is only the gray band, spanning one full column from the
					// position cell to the end of the name cell.
					graphics.setColor(new Color(200, 200, 200));
					x = (int) (mPosRect.getMinX() + (c * mColumnOffset));
					// The band is drawn from just below the previous baseline and is two units
					// taller than the text height, so adjacent bands meet.
					graphics.fillRect(x, y - rowHeight + 2, (int)(mSNameRect.getMaxX() - mPosRect.getMinX()), (int)mPosRect.getHeight() + 2);
					
					// Restore fg color
					graphics.setColor(oldColor);
				}
				// Header of chain with same effect and delay
				else if (item instanceof LoadList.SDSEChainHdr) {
					// Header of a group of chains with one effect and either one delay or at most
					// ten shots; the following rows are its instances.
					LoadList.SDSEChainHdr hdr = (LoadList.SDSEChainHdr) item;
					
					// Set bg color to gray
					Color oldColor = graphics.getColor();
					graphics.setColor(new Color(200, 200, 200));
					x = (int) (mPosRect.getMinX() + (c * mColumnOffset));
					graphics.fillRect(x, y - rowHeight + 2, (int)(mSNameRect.getMaxX() - mPosRect.getMinX()), (int)mPosRect.getHeight() + 2);
					
					// Restore fg color, draw loading header
					graphics.setColor(oldColor);
					
					Font saveFont = graphics.getFont();
					// Header text is bold; the saved font is restored at the end of the branch so
					// later cells stay plain.
					graphics.setFont(saveFont.deriveFont(Font.BOLD));
					
					StockChain chain = hdr.getChain();
					
					// Draw count x gauges chars, centered on size cell
					str = new StringBuffer().append(chain.getCountStr()).append("x").append(chain.getSizes()).append("mm").toString();
					// Text is centered across the combined count and size cells: left edge plus
					// half of the spare width, e.g. a 40-unit span and 24-unit text start 8 in.
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x = (int) (mSCountRect.getMinX() + (int) ((mSSizeRect.getMaxX() - mSCountRect.getMinX() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					// Draw the art numbers
					if (chain.getMaster().getEffect() != null) {
						// Art number and name are drawn only when the chain's master has an
						// effect; otherwise the band shows just the count and size text.
						str = chain.getMaster().getEffect().getArtNo();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSArtRect.getMinX() + (int) ((mSArtRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
						
						// Draw the effect name
						str = chain.getMaster().getEffect().getName();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						// Trims one trailing character at a time until the text is narrower than
						// the cell, so long names are cut rather than overlapping the next column.
						while (bounds.getWidth() >= mSNameRect.getWidth()) {
							str = str.substring(0, str.length() - 1);
							bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						}
						// Names are left-aligned, unlike the centered cells.
						x = (int) (mSNameRect.getMinX() + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					graphics.setFont(saveFont);
					
				}
				// Delay header
				else if (item instanceof LoadList.DelayHdr) {
					// Delay header, added in ChainList right after each SDSEChainHdr.
					LoadList.DelayHdr hdr = (LoadList.DelayHdr) item;
					
					// Set bg color to gray
					Color oldColor = graphics.getColor();
					graphics.setColor(new Color(200, 200, 200));
					x = (int) (mPosRect.getMinX() + (c * mColumnOffset));
					graphics.fillRect(x, y - rowHeight + 2, (int)(mSNameRect.getMaxX() - mPosRect.getMinX()), (int)mPosRect.getHeight() + 2);
					
					// Restore fg color, draw loading header
					graphics.setColor(oldColor);
					
					Font saveFont = graphics.getFont();
					graphics.setFont(saveFont.deriveFont(Font.BOLD));
					
					// Draw Delay: <delaystr>
					StockChain chain = hdr.getChain();
					
					// Centered over the single columns
					str = new StringBuffer().append(DELAY).append(": ").append(chain.getDelayStr()).toString();
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					// Centered over the whole span from the count cell to the end of the name
					// cell.
					x = (int) (mSCountRect.getMinX() + (int) ((mSNameRect.getMaxX() - mSCountRect.getMinX() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					graphics.setFont(saveFont);
					
				}
				// Chain instance row
				else if (item instanceof LoadList.ChainInstance) {
					// One placed copy of a chain; the cells show where its master ignition is
					// placed and wired.
					LoadList.ChainInstance chainItem = (LoadList.ChainInstance) item;
					StockChain chain = chainItem.getChain();
					FireworkChainedIgnition master = chain.getMaster();
					
					// Draw position if first in position 
					if (chainItem.isFIP()) {
						// The position is printed only on the first instance at a position, so
						// consecutive instances at the same position leave the cell empty.
						Font saveFont = graphics.getFont();
						graphics.setFont(saveFont.deriveFont(Font.BOLD));
	
						str = chain.getMaster().getPosStr();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mPosRect.getMinX() + (int) ((mPosRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
						graphics.setFont(saveFont);
					}
					
					// Draw connector ID
					str = chain.getMaster().getIDStr();
					// The instance's cells describe the chain's master ignition.
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x = (int) (mSIDRect.getMinX() + (int) ((mSIDRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					// Pod cell is the channel string followed by the outlet for the ignition's pod
					// index; skipped when the ignition has no pod.
					if (chain.getMaster().getPod() != null) {
						// Draw pod
						str = new StringBuffer().append(master.getPod().getChanStr()).append(master.getPod().getOutlet(master.getPodIdx())).toString();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSPodRect.getMinX() + (int) ((mSPodRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					if (master.getRack() != null) {
						// Draw rack
						str = new StringBuffer().append(master.getRack().getIDStr()).append(":").append(Integer.toString(master.getRackIdx() + 1)).toString();
						// Rack index is shown 1-based, so index 0 prints as 1.
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSRackRect.getMinX() + (int) ((mSRackRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					if (master.getPod() != null && master.getRack() != null) {
						// Draw distance
						Point o = master.getRack().getMortarOffset(master.getRackIdx(), master.getRack().getRotation() * (Math.PI / 180));
						// Distance is measured from the pod's center to the mortar's position.
						int px = master.getPod().getXPos() + (master.getPod().getWidth() / 2);
						int py = master.getPod().getYPos() + (master.getPod().getHeight() / 2);
						int rx = master.getRack().getXPos() + o.x;
						int ry = master.getRack().getYPos() + o.y;
						// Euclidean distance divided by 1000 and shown with one decimal, e.g. dx
						// 3000 and dy 4000 give 5000, which prints as "5.0".
						double distance = Math.sqrt(Math.pow(Math.abs(px - rx), 2) + Math.pow(Math.abs(py - ry), 2));
						distance /= 1000.0;
						str = sDistFmt.format(distance);
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSDistRect.getMinX() + (int) ((mSDistRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					// Draw checkbox
					x = (int) (mChkRect.getMinX() + (c * mColumnOffset));
					// mChkRect.y holds the box's vertical centering offset within a row, applied
					// relative to the baseline here.
					graphics.drawRect(x, y + mChkRect.y - mChkRect.height - 2, mChkRect.width, mChkRect.height);
				}
				// Chain configuration header
				else if (item instanceof LoadList.ChainCfgHdr) {
					// Column label row for a chain printed ignition by ignition; it carries no
					// chain of its own.
					LoadList.ChainCfgHdr hdr = (LoadList.ChainCfgHdr) item;
					
					// Set bg color to gray
					Color oldColor = graphics.getColor();
					graphics.setColor(new Color(200, 200, 200));
					x = (int) (mPosRect.getMinX() + (c * mColumnOffset));
					graphics.fillRect(x, y - rowHeight + 2, (int)(mSNameRect.getMaxX() - mPosRect.getMinX()), (int)mPosRect.getHeight() + 2);
					
					// Restore fg color, draw loading header
					graphics.setColor(oldColor);
					
					Font saveFont = graphics.getFont();
					graphics.setFont(saveFont.deriveFont(Font.BOLD));
					
					// Draw headers
					str = IDX;
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x =	(int) (mCIdxRect.getMinX() + (int) ((mCIdxRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					// Each label is centered in its chained-layout cell, which starts after the
					// index column rather than at the single-layout cells.
					graphics.drawString(str, x, y);

					str = DELAY;
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x =	(int) (mCDelayRect.getMinX() + (int) ((mCDelayRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);

					str = SIZE;
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x =	(int) (mCSizeRect.getMinX() + (int) ((mCSizeRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					str = ARTNO;
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x =	(int) (mCArtRect.getMinX() + (int) ((mCArtRect.getWidth() - bounds.getWidth()) / 2)  + (c * mColumnOffset));
					graphics.drawString(str, x, y);

					str = StringConstants.NAME;
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					// The name label is left-aligned, matching the names drawn in the rows below.
					x =	(int) (mCNameRect.getMinX()  + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					graphics.setFont(saveFont);
					
				}
				// Chain configuration row
				else if (item instanceof LoadList.ChainCfgRow) {
					// One ignition of a chain whose shots differ, drawn with its index, delay,
					// size, art number and name.
					LoadList.ChainCfgRow row = (LoadList.ChainCfgRow) item;

					// Set bg color to gray
					Color oldColor = graphics.getColor();
					graphics.setColor(new Color(200, 200, 200));
					x = (int) (mCIdxRect.getMinX() + (c * mColumnOffset));
					// Only the index cell is shaded, which marks the rows as belonging to the
					// configuration block.
					graphics.fillRect(x, y - rowHeight + 2, (int)mCIdxRect.getWidth(), (int)mCIdxRect.getHeight() + 2);
					
					// Restore fg color
					graphics.setColor(oldColor);
					
					Font saveFont = graphics.getFont();
					graphics.setFont(saveFont.deriveFont(Font.BOLD));

					// Draw index
					str = Integer.toString(row.getIndex() + 1);
					// The chain index is shown 1-based; the master is row 1.
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x =	(int) (mCIdxRect.getMinX() + (int) ((mCIdxRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					graphics.setFont(saveFont);
					
					// Walks getIndex() links down the first-child chain from the master.
					FireworkChainedIgnition ignition = row.getIgnition();
					
					// Show delay str
					if (ignition.isMaster() == false) {
						// A follower shows its own delay; the master shows the chain's delay
						// instead.
						str = ignition.getDelayStr();
					}
					else {
						str = ignition.getChainDelayStr();
					}
						
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x =	(int) (mCDelayRect.getMinX() + (int) ((mCDelayRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);

					// Show size if effect is populated
					if (ignition.getEffect() != null) {
						// Size, art number and name are left empty for an ignition without an
						// effect.
						str = ignition.getEffect().getSizeStr();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x =	(int) (mCSizeRect.getMinX() + (int) ((mCSizeRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
						
						str = ignition.getEffect().getArtNo();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						// The art number is trimmed like names so it stays inside the chained art
						// cell.
						while (bounds.getWidth() >= mCArtRect.getWidth()) {
							str = str.substring(0, str.length() - 1);
							bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						}
						x =	(int) (mCArtRect.getMinX() + (int) ((mCArtRect.getWidth() - bounds.getWidth()) / 2)  + (c * mColumnOffset));
						graphics.drawString(str, x, y);
						
						str = ignition.getEffect().getName();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						while (bounds.getWidth() >= mCNameRect.getWidth()) {
							str = str.substring(0, str.length() - 1);
							bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						}
						x =	(int) (mCNameRect.getMinX()  + (c * mColumnOffset));
						graphics.drawString(str, x, y);
						
					}
					
				}
				// Single load headers
				else if (item instanceof LoadList.SingleHdr) {
					// Header of an effect group; it shows the number of ignitions using the
					// effect, its size, art number and name.
					LoadList.SingleHdr hdr = (LoadList.SingleHdr) item;
					
					// Set bg color to gray
					Color oldColor = graphics.getColor();
					graphics.setColor(new Color(200, 200, 200));
					x = (int) (mPosRect.getMinX() + (c * mColumnOffset));
					graphics.fillRect(x, y - rowHeight + 2, (int)(mSNameRect.getMaxX() - mPosRect.getMinX()), (int)mPosRect.getHeight() + 2);
					
					// Restore fg color, draw loading header
					graphics.setColor(oldColor);
					
					// Draw count
					str = Integer.toString(hdr.getCount());
					Font saveFont = graphics.getFont();
					graphics.setFont(saveFont.deriveFont(Font.BOLD));
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x = (int) (mSCountRect.getMinX() + (int) ((mSCountRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					// Draw size
					str = hdr.getEffect().getSizeStr();
					// Each field sits in its own single-layout cell, unlike the chain header's
					// combined count-and-size text.
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x = (int) (mSSizeRect.getMinX() + (int) ((mSSizeRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					// Draw the art numbers
					str = hdr.getEffect().getArtNo();
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x = (int) (mSArtRect.getMinX() + (int) ((mSArtRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					// Draw the effect name
					str = hdr.getEffect().getName();
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					// Trims the effect name to fit its cell, the same way as in the chain header.
					while (bounds.getWidth() >= mSNameRect.getWidth()) {
						str = str.substring(0, str.length() - 1);
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					}
					
					x = (int) (mSNameRect.getMinX() + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					graphics.setFont(saveFont);
					
				}
				// Single load rows
				else if (item instanceof LoadList.SingleRow) {
					// Only the left ignition of a row is drawn.
					LoadList.SingleRow row = (LoadList.SingleRow) item;
					FireworkIgnition leftIgn = row.getLeftIgnition();
					
					// Draw position if first position for single
					if (row.isFirstInPos() == true) {
						Font saveFont = graphics.getFont();
						graphics.setFont(saveFont.deriveFont(Font.BOLD));
	
						// Bold position only on the first row at a position, as with chain
						// instances.
						str = row.getLeftIgnition().getPosStr();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mPosRect.getMinX() + (int) ((mPosRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
						graphics.setFont(saveFont);
					}
					
					// Draw connector ID
					str = leftIgn.getIDStr();
					bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
					x = (int) (mSIDRect.getMinX() + (int) ((mSIDRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
					graphics.drawString(str, x, y);
					
					// Pod, rack and distance cells follow the same rules as for chain instances,
					// using the single ignition.
					if (leftIgn.getPod() != null) {
						// Draw pod
						str = new StringBuffer().append(leftIgn.getPod().getChanStr()).append(leftIgn.getPod().getOutlet(leftIgn.getPodIdx())).toString();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSPodRect.getMinX() + (int) ((mSPodRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					if (leftIgn.getRack() != null) {
						// Draw rack
						str = new StringBuffer().append(leftIgn.getRack().getIDStr()).append(":").append(Integer.toString(leftIgn.getRackIdx() + 1)).toString();
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSRackRect.getMinX() + (int) ((mSRackRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					if (leftIgn.getPod() != null && leftIgn.getRack() != null) {
						// Draw distance
						Point o = leftIgn.getRack().getMortarOffset(leftIgn.getRackIdx(), leftIgn.getRack().getRotation() * (Math.PI / 180));
						int px = leftIgn.getPod().getXPos() + (leftIgn.getPod().getWidth() / 2);
						int py = leftIgn.getPod().getYPos() + (leftIgn.getPod().getHeight() / 2);
						int rx = leftIgn.getRack().getXPos() + o.x;
						int ry = leftIgn.getRack().getYPos() + o.y;
						double distance = Math.sqrt(Math.pow(Math.abs(px - rx), 2) + Math.pow(Math.abs(py - ry), 2));
						distance /= 1000.0;
						str = sDistFmt.format(distance);
						bounds = graphics.getFontMetrics().getStringBounds(str, graphics);
						x = (int) (mSDistRect.getMinX() + (int) ((mSDistRect.getWidth() - bounds.getWidth()) / 2) + (c * mColumnOffset));
						graphics.drawString(str, x, y);
					}
					
					// Draw checkbox
					x = (int) (mChkRect.getMinX() + (c * mColumnOffset));
					// Same checkbox placement as for chain instances.
					graphics.drawRect(x, y + mChkRect.y - mChkRect.height - 2, mChkRect.width, mChkRect.height);
				}
				
			}
			
			// Increment row count
			y += rowHeight;
		}
		
		// The page exists whenever its first index fell inside mItemList.
		return Printable.PAGE_EXISTS;
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Implementation
//
	
	/**
	 * Calculates column rectangles used for printing.
	 * @param graphics
	 * @param clipRect
	 */
	private void calcColumnRects(Graphics graphics, Rectangle clipRect) {
		ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

		//-------------------------------------------------------------------------
		// Single
		int base = 0;
		
		// Position rect
		Rectangle2D bounds = graphics.getFontMetrics().getStringBounds(" FRONT: ", graphics);
		// The position column is as wide as the wider of the sample text and the IDX label, so the
		// chained index column fits in the same space.
		Rectangle2D idxRectBounds = graphics.getFontMetrics().getStringBounds(IDX, graphics);
		if (idxRectBounds.getWidth() > bounds.getWidth()) {
			bounds = idxRectBounds; 
		}
		mPosRect = new Rectangle((int) clipRect.getMinX(), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		// Same object as mPosRect: the chained index column and the position column share one
		// cell.
		mCIdxRect = mPosRect;
		
		// Count rect
		bounds = graphics.getFontMetrics().getStringBounds(" 999 ", graphics);
		// The count cell also starts at the left edge, so in single headers it occupies the space
		// of the position column.
		mSCountRect = new Rectangle((int) clipRect.getMinX(), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		// Size rect
		bounds = graphics.getFontMetrics().getStringBounds(" 999 ", graphics);
		mSSizeRect = new Rectangle((int) (mSCountRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		// Art. no.
		bounds = graphics.getFontMetrics().getStringBounds(" UP5-48484 ", graphics);
		// Width taken from a sample art number string.
		mSArtRect = new Rectangle((int) (mSSizeRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		// Name
		bounds = graphics.getFontMetrics().getStringBounds(" Golden Peony Green ", graphics);
		// Width taken from a sample effect name; names that are wider are trimmed when drawn.
		mSNameRect = new Rectangle((int) (mSArtRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		//-------------------------------------------------------------------------
		// Chained
		
		// Delay rect
		bounds = graphics.getFontMetrics().getStringBounds(" 99.99 ", graphics);
		// Delay is as wide as the wider of a sample value and its label.
		Rectangle2D delayRectBounds = graphics.getFontMetrics().getStringBounds(DELAY, graphics);
		if (delayRectBounds.getWidth() > bounds.getWidth()) {
			bounds = delayRectBounds; 
		}
		// The chained layout starts after the shared index and position column, so its cells do
		// not line up with the single-layout cells.
		mCDelayRect = new Rectangle((int) (mCIdxRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		// Size rect
		bounds = graphics.getFontMetrics().getStringBounds(SIZE, graphics);
		Rectangle2D sizeBounds = graphics.getFontMetrics().getStringBounds(" 999 ", graphics);
		if (sizeBounds.getWidth() > bounds.getWidth()) {
			bounds = sizeBounds; 
		}
		mCSizeRect = new Rectangle((int) (mCDelayRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		// Art. no. Rect
		bounds = graphics.getFontMetrics().getStringBounds(ARTNO, graphics);
		// mSArtRect already includes COLPAD, so when it wins, the chained art cell gets COLPAD
		// added again; a 30-unit label and a 60-unit single cell give 64.
		if (mSArtRect.getWidth() > bounds.getWidth()) {
			bounds = mSArtRect;
		} 
		mCArtRect = new Rectangle((int) (mCSizeRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());
		
		// Name Rect
		bounds = graphics.getFontMetrics().getStringBounds(StringConstants.NAME, graphics);
		if (mSNameRect.getWidth() > bounds.getWidth()) {
			bounds = mSNameRect;
		}
		mCNameRect = new Rectangle((int) (mCArtRect.getMaxX() + COLSPACE), base, (int) (bounds.getWidth() + COLPAD), (int) bounds.getHeight());

		// Adjust the name rects to have the same maxX
		if (mSNameRect.getMaxX() > mCNameRect.getMaxX()) {
			// Whichever name cell ends further right sets the right edge of both, so both layouts
			// have one total width for the column-count calculation.
			mCNameRect.setSize((int) (mSNameRect.getMaxX() - mCNameRect.getMinX()), (int) mCNameRect.getHeight());
		}
		else if (mCNameRect.getMaxX() > mSNameRect.getMaxX()) {
			mSNameRect.setSize((int) (mCNameRect.getMaxX() - mSNameRect.getMinX()), (int) mSNameRect.getHeight());			
		}
		
		// Position row rect
		mPosRowRect = new Rectangle((int) (mPosRect.getMaxX() + COLSPACE), base, (int)(mCNameRect.getMaxX() - mCDelayRect.getMinX()), (int) mPosRect.getHeight());

		// ChainInstance ID rect, uses quarter of mPosRowRect minus spaces
		int chkSize = (int) mPosRowRect.getHeight() - 4;		
		// Four equal cells share the rest, e.g. width 200 and height 11 give a box of 7 and (200 -
		// 1 - 7 - 3) / 4 = 47.
		int colWidth = (int) ((mPosRowRect.getWidth() - COLSPACE - chkSize - (3 * COLSPACE)) / 4);
		mSIDRect = new Rectangle(mPosRowRect.x, base, colWidth, mPosRowRect.height);
		mSPodRect = new Rectangle((int) (mSIDRect.getMaxX() + COLSPACE), base, colWidth, mPosRowRect.height);
		mSRackRect = new Rectangle((int) (mSPodRect.getMaxX() + COLSPACE), base, colWidth, mPosRowRect.height);
		mSDistRect = new Rectangle((int) (mSRackRect.getMaxX() + COLSPACE), base, colWidth, mPosRowRect.height);
		// Right-aligned two units inside the row, with y as the centering offset, e.g. (11 - 7) /
		// 2 = 2.
		mChkRect = new Rectangle((int) (mPosRowRect.getMaxX() - chkSize - 2), base + ((mPosRowRect.height - chkSize) / 2), chkSize, chkSize);

		// Calculate number of columns and coloumn offset
		int clipWidth = (int) clipRect.getWidth();
		// Width of one whole column, from the position cell to the end of the name cells.
		int colsWidth = (int) (mCNameRect.getMaxX() - mPosRect.getMinX());
		
		// If two columns fit, do it
		if (colsWidth <= clipWidth / 2) {
			// The width test guarantees at least two columns, so the divisor below is never zero;
			// e.g. a width of 500 and columns of 150 give 3 columns with offset 150 + 50 / 2 =
			// 175.
			mNumColumns = clipWidth / colsWidth;
			mColumnOffset = colsWidth + (((clipWidth - (mNumColumns * colsWidth)) / (mNumColumns - 1)));
		}
	}

	private Rectangle drawHeaderAndFooter(Graphics graphics, PageFormat pageFormat, int page) {
		Rectangle2D bounds;
		// Header and footer text is drawn only on a Graphics2D; the two rules are drawn on any
		// Graphics.
		boolean dbl = (graphics instanceof Graphics2D) ? true : false;
		int y;
		
		// Get clip rect
		Rectangle clipRect = graphics.getClipBounds();
		
		// The left header string is only spaces; the firework's name is right-aligned.
		String strings[] = { "   ", mFirework.getName() };
		
		// Draw header text
		bounds = graphics.getFontMetrics().getStringBounds(strings[0], graphics);
		if (dbl) {
			((Graphics2D) graphics).drawString(strings[0], (int) (clipRect.getX()), (int) (clipRect.getY() + bounds.getHeight()));
		}
		// The name's height places the header rule two units below its baseline.
		bounds = graphics.getFontMetrics().getStringBounds(strings[1], graphics);
		if (dbl) {
			((Graphics2D) graphics).drawString(strings[1], (int) (clipRect.getX() + clipRect.getWidth() - bounds.getWidth()), (int) (clipRect.getY() + bounds.getHeight()));				
		}
		
		// Draw line below header
		int hdrMaxY = (int) (clipRect.getY() + bounds.getHeight() + 2.0);
		// Everything above this rule is excluded from the returned region.
		graphics.drawLine((int) clipRect.getX(), hdrMaxY, (int) (clipRect.getX() + clipRect.getWidth()), hdrMaxY);
		
		// Calculate footer metrics
		DateFormat dateFmt = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, Preferences.getUserLocale());
		Date now = new Date();
		String strings2[] = { OUTPUTTYPE, dateFmt.format(now) };
		
		// Draw footer text
		bounds = graphics.getFontMetrics().getStringBounds(strings2[0], graphics);
		if (dbl) {
			((Graphics2D) graphics).drawString(strings2[0], (int) clipRect.getX(), (int) (clipRect.getY() + clipRect.getHeight() - 1));				
		}
		bounds = graphics.getFontMetrics().getStringBounds(strings2[1], graphics);
		// The date is right-aligned; its height also places the rule above the footer.
		if (dbl) {
			((Graphics2D) graphics).drawString(strings2[1], (int) (clipRect.getX() + clipRect.getWidth() - bounds.getWidth()), (int) (clipRect.getY() + clipRect.getHeight() - 1));				
		}
		
		// Draw line above footer
		y = (int) (clipRect.getY() + clipRect.getHeight() - bounds.getHeight());
		// The rule above the footer; the returned region stops two units above it.
		graphics.drawLine((int) clipRect.getX(), y, (int) (clipRect.getX() + clipRect.getWidth()), y);
		
		// Establish max y pos
		int ftrMinY = y - 2;
		
		// Establish final render clip rect between header and footer lines
		Rectangle retClipRect = new Rectangle((int) clipRect.getX(), hdrMaxY, (int) clipRect.getWidth(), ftrMinY - hdrMaxY);
		
		// Return usable clip rect
		return retClipRect;
	}
	
	/**
	 * Sets up the spring layout constraints of this panel.
	 */
	private void init(int margin) {
		// Requires the superclass to have installed a SpringLayout; any other layout makes this
		// cast throw a ClassCastException.
		SpringLayout layout = (SpringLayout) getLayout();
		// Pins this panel's east edge at the given margin.
		layout.getConstraints(this).setConstraint(SpringLayout.EAST, Spring.constant(margin));
		// Pins the south edge at the shared vertical border spring plus 6.
		layout.getConstraints(this).setConstraint(SpringLayout.SOUTH, Spring.sum(SpringLayoutHelper.VERTBORDERSPRING, Spring.constant(6)));
	}
	
/////////////////////////////////////////////////////////////////////////////////////////////////
//
//	Methods and helpers
//
	
	protected class LoadList extends ArrayList {
		/**
		 * A list of row items; the row classes are inner classes, so a LoadList instance is needed
		 * to create them, as in mChainList.new BlankRow().
		 */
		protected LoadList(int size) {
			super(size);
		}
		
		/**
		 * Common base for row kinds; print chooses how to draw each row with instanceof checks on
		 * its subclass.
		 */
		protected class Item {
		}

		/**
		 * Spacer row, used between groups and as padding for page and column breaks.
		 */
		protected class BlankRow extends Item {
			protected BlankRow() {
			}
		}

		protected class ColHeader extends Item {
			protected ColHeader() {
			}
		}

		/**
		 * Gray band with no text, placed before a chain's first instance after its configuration
		 * rows.
		 */
		protected class BlankHeader extends Item {
			protected BlankHeader() {
			}
		}

		protected class Row extends Item {
			protected Row(FireworkRack rack, int rackIdx, FireworkIgnition ignition) {
			}
			
		}
		
		/**
		 * Row tied to a chain; headers and instances pass -1 as the index, and configuration rows
		 * pass the ignition's 0-based place in the chain.
		 */
		protected class ChainRow extends Item {
			private StockChain mChain;
			private int mIndex;
			
			protected ChainRow(StockChain chain, int index) {
				mChain = chain;
				mIndex = index;
			}
			
			public StockChain getChain() {
				return mChain;
			}
			
			public int getIndex() {
				return mIndex;
			}
		}
		
		/**
		 * Header of a group of chains with one effect and either one delay or at most ten shots.
		 */
		protected class SDSEChainHdr extends ChainRow {
			protected SDSEChainHdr(StockChain chain) {
				super(chain, -1);
			}
		}

		/**
		 * Delay line printed under an SDSEChainHdr.
		 */
		protected class DelayHdr extends ChainRow {
			protected DelayHdr(StockChain chain) {
				super(chain, -1);
			}
		}

		/**
		 * One placed chain; the flag tells print whether to show the position cell.
		 */
		protected class ChainInstance extends ChainRow {
			private boolean mFirstInPosition;
			
			protected ChainInstance(StockChain chain, boolean fip) {
				super(chain, -1);
				mFirstInPosition = fip;
			}
			
			public boolean isFIP() {
				return mFirstInPosition;
			}
		}
		
		protected class ChainCfgHdr extends ChainRow {
			protected ChainCfgHdr() {
				// Has no chain; print draws only fixed labels for it.
				super(null, -1);
			}
		}

		protected class ChainCfgRow extends ChainRow {
			protected ChainCfgRow(StockChain chain, int index) {
				super(chain, index);
			}
			
			public FireworkChainedIgnition getIgnition() {
				// Index 0 returns the master, and index 2 returns the master's first child's first
				// child; an index past the end of the chain throws a NullPointerException.
				FireworkChainedIgnition master = getChain().getMaster();
				int idx = getIndex();
				
				for (int i = 0; i < idx; i++) {
					master = master.getChild(0);
				}
				
				return master;
			}
			
		}

		protected class SingleHdr extends Item {
			private StockEffect mEffect;
			private int mCount;
			
			/**
			 * The count is the number of unchained ignitions that use this effect.
			 */
			protected SingleHdr(StockEffect effect, int count) {
				mCount = count;
				mEffect = effect;
			}
			
			public int getCount() {
				return mCount;
			}
			
			public StockEffect getEffect() {
				return mEffect;
			}
		}
		
		protected class SingleRow extends Item {
			/**
			 * Holds up to two ignitions; print draws only the left one.
			 */
			protected FireworkIgnition mLeft;
			protected FireworkIgnition mRight;
			protected boolean mFirstInPos;
			
			protected SingleRow(FireworkIgnition ignition) {
				// One-ignition rows default to no right ignition and are not first in position.
				this(ignition, null);
			}
			
			protected SingleRow(FireworkIgnition ignition, boolean firstInPos) {
				this(ignition, null, firstInPos);
			}
			
			protected SingleRow(FireworkIgnition left, FireworkIgnition right) {
				this(left, right, false);
			}
			
			protected SingleRow(FireworkIgnition left, FireworkIgnition right, boolean firstInPos) {
				mLeft = left;
				mRight = right;
				mFirstInPos = firstInPos;
			}
			
			protected FireworkIgnition getLeftIgnition() {
				return mLeft;
			}
			
			protected FireworkIgnition getRightIgnition() {
				return mRight;
			}
			
			protected void setRightIgnition(FireworkIgnition ignition) {
				mRight = ignition;
			}
			
			protected boolean isFirstInPos() {
				return mFirstInPos;
			}
			
		}
		
	}

	
	protected class ChainList extends LoadList {
		protected ChainList(FireworkInterface firework) {
			// Initial capacity is the number of ignitions in the show.
			super(firework.getNumIgnitions());
			
			FireworkIgnition ignition;
			FireworkChainedIgnition cignition;
			
			// Create a temporary list of chain master entries
			int numIgnitions = firework.getNumIgnitions();
			ArrayList chainList = new ArrayList(numIgnitions);
			StockChain chain = null;
			FireworkPosition pos = null;
			
			// Examine the firework setup, find chained entries and add in an instance of each.
			for (int i = 0; i < numIgnitions; i++) {
				// Ignitions are read by index from the firework.
				ignition = firework.getIgnitionAtIndex(i);
				
				// Treat each master chained ignition
				if (ignition instanceof FireworkChainedIgnition) {
					cignition = (FireworkChainedIgnition) ignition;
					// Only masters become StockChain entries, so each chain appears once whatever
					// its length.
					if (cignition.isMaster()) {
						chainList.add(new StockChain(cignition));
					}
				}
			}
			
			// Sort the chain list contents
			sortChainList(chainList);
			
			// Go through the chain list, group chains equal to the previous group's chain
			for (int i = 0; i < chainList.size(); i++) {
				StockChain childChain = (StockChain) chainList.get(i);
				
				// A chain equal to the group's first chain becomes just another instance row; the
				// position cell is printed only when its position object differs from the previous
				// instance's.
				if (chain != null && chain.getMaster().chainEquals(childChain.getMaster())) {
					add(new ChainList.ChainInstance(childChain, childChain.getMaster().getPos() != pos));
					pos = childChain.getMaster().getPos();
				}
				// Same effect throughout the chain with same delay, or a short chain
				else if (childChain.hasSameEffect() && (childChain.hasSameDelay() || childChain.getCount() <= 10)) {
					// Add blank row
					if (size() > 0) {
						// Groups are separated by one blank row, with none before the first group.
						add(new ChainList.BlankRow());
					}

					// A group opens with its header, its delay line and its first instance, which
					// always shows its position.
					add(new ChainList.SDSEChainHdr(childChain));
					add(new ChainList.DelayHdr(childChain));
					add(new ChainList.ChainInstance(childChain, true));
					
					// Remember chain and position
					pos = childChain.getMaster().getPos();
					// Later chains are compared with this group's first chain, not with the most
					// recent one.
					chain = childChain;
				}
				else {
					// Add blank row and chain configuration header
					if (size() > 0) {
						add(new ChainList.BlankRow());
					}
					// Chains with mixed effects, or with mixed delays and more than ten shots, are
					// listed ignition by ignition.
					add(new ChainList.ChainCfgHdr());
					
					// Add one row for each ignition in the chain
					FireworkChainedIgnition master = childChain.getMaster();
					for (int i2 = 0; master != null; master = master.getChild(0), i2++) {
						// One configuration row per ignition, following the first-child link until
						// it ends.
						add(new ChainList.ChainCfgRow(childChain, i2));
					}
					
					// Add blank header and first chain instance
					add(new ChainList.BlankHeader());
					add(new ChainList.ChainInstance(childChain, true));
					
					// Remember chain and position
					pos = childChain.getMaster().getPos();
					chain = childChain;
				}
			}
		}

		/**
		 * Selection sort, ascending by average size, then shot count, then effect size, then art
		 * number, then position string. Despite the names, maxItem is the smallest item seen so
		 * far. The effect-based tie-breaks apply only when both masters have effects; otherwise
		 * the items keep their current order.
		 */
		private void sortChainList(List items) {
			// Do nothing if less than two items
			int size = items.size();
			if (size < 2) {
				return;
			}
			
			StockChain maxItem = null;
			StockChain nextItem = null;
			// Selection sort
			for (int i = 0; i < (size - 1); i++) {
				int maxIdx = i;
				maxItem = (StockChain) items.get(i);
				
				// Find the smallest remaining item
				for (int i2 = i + 1; i2 < size; i2++) {
					nextItem = (StockChain) items.get(i2);
					// Integer difference of the average sizes; a negative result means the
					// candidate is smaller.
					int cmp = nextItem.getAvgSize() - maxItem.getAvgSize();
					
					// Order by average size
					if (cmp < 0) {
						maxIdx = i2;
					}
					else if (cmp == 0) {
						// Find the shortest chain
						if (nextItem.getCount() < maxItem.getCount()) {
							maxIdx = i2;
						}
						else if (nextItem.getCount() == maxItem.getCount()) {
							if (nextItem.getMaster().getEffect() != null && maxItem.getMaster().getEffect() != null) {
								// Order by effect size
								StockEffect nextEff = nextItem.getMaster().getEffect(); 
								StockEffect maxEff = maxItem.getMaster().getEffect(); 
								if (nextEff.getSize() < maxEff.getSize()) {
									maxIdx = i2;
								}
								else if (nextEff.getSize() == maxEff.getSize()) {
									// Order by effect art.no. 
									int artNoCmp = nextEff.getArtNo().compareTo(maxEff.getArtNo());
									if (artNoCmp < 0) {
										maxIdx = i2;
									}
									else if (artNoCmp == 0) {
										// Order by effect position
										artNoCmp = nextItem.getMaster().getPosStr().compareTo(maxItem.getMaster().getPosStr());
										if (artNoCmp < 0) {
											maxIdx = i2;
										}
									}
								}
							}
						}
					}
					
					// Later candidates are compared with the current minimum, not with the item at
					// i.
					if (maxIdx == i2) {
						// Update max with next item
						maxItem = nextItem;
					}
				}
				
				// Swap max and current index
				if (maxIdx != i) {
					// Swapping the minimum into place makes the sort unstable for fully equal
					// items.
					StockChain tmpObj = (StockChain) items.get(i);
					items.set(i, items.get(maxIdx));
					items.set(maxIdx, tmpObj);
				}
			}
		}
	}

	
	protected class SingleList extends LoadList {
		protected SingleList(FireworkInterface firework) {
			// Initial capacity is the number of ignitions in the show.
			super(firework.getNumIgnitions());
			
			// Create a temporary list of effect groups
			int numIgnitions = firework.getNumIgnitions();
			HashMap effectMap = new HashMap(256);
			
			// Add all non-chained ignitions, group by effects
			for (int i = 0; i < numIgnitions; i++) {
				FireworkIgnition ignition = firework.getIgnitionAtIndex(i);
				
				// Exclude chained ignitions and unpopulated
				if (ignition.isChained() || ignition.getEffect() == null || ignition instanceof FireworkChainedIgnition) {
					continue;
				}
				
				// Groups by effect as a HashMap key, so grouping relies on StockEffect's equals
				// and hashCode.
				List list = (List) effectMap.get(ignition.getEffect());
				if (list == null) {
					list = new ArrayList(16);
					effectMap.put(ignition.getEffect(), list);
				}
				list.add(ignition);
			}
			
			// Sort the lists in effectMap
			for (Iterator i = effectMap.values().iterator(); i.hasNext();) {
				List list = (List) i.next();
				// Orders each group's ignitions by position, pod and rack; see sortList.
				sortList(list);
					
			}
			
			// Create a list of StockEffect objects
			List effectList = new ArrayList(effectMap.size());
			// HashMap iteration order is unspecified; sortEffectList gives the groups their
			// printed order.
			for (Iterator i = effectMap.keySet().iterator(); i.hasNext();) {
				effectList.add((StockEffect) i.next());
			}
			sortEffectList(effectList);
			
			FireworkPosition pos = null;
			
			// Go through the list of lists, find, create row header and append it
			for (int i = 0; i < effectList.size(); i++) {
				StockEffect nextEffect = (StockEffect) effectList.get(i);
				List list = (List) effectMap.get(nextEffect);
				
				// Add blank row
				if (size() > 0) {
					// Blank row between effect groups, with none before the first.
					add(new SingleList.BlankRow());
				}
				// The header's count is the number of ignitions in the group.
				add(new SingleList.SingleHdr(nextEffect, list.size()));
				
				// Create rows for each ignition in the list
				for (int i2 = 0; i2 < list.size(); i2++) {
					FireworkIgnition ignition = (FireworkIgnition) list.get(i2);
					
					// The first row of each group always shows its position; later rows show it
					// only when the position object differs from the previous row's.
					if (i2 == 0 || ignition.getPos() != pos) {
						add(new SingleList.SingleRow(ignition, null, true));
						pos = ignition.getPos();
					}
					else {
						add(new SingleList.SingleRow(ignition));
					}
				}
			}
			
		}
		
		/**
		 * Selection sort by category name, then size, then art number, all ascending. An effect
		 * without a category (an imported one) sorts first; a null art number would throw.
		 */
		private void sortEffectList(List items) {
			// Do nothing if less than two items
			int size = items.size();
			if (size < 2) {
				return;
			}
			
			StockEffect maxItem = null;
			StockEffect nextItem = null;
			// Selection sort
			for (int i = 0; i < (size - 1); i++) {
				int maxIdx = i;
				maxItem = (StockEffect) items.get(i);
				
				// Find the smallest remaining item
				for (int i2 = i + 1; i2 < size; i2++) {
					nextItem = (StockEffect) items.get(i2);
					int cmp = (nextItem.getCategory() != null ? nextItem.getCategory().getName() : "").compareTo(maxItem.getCategory() != null ? maxItem.getCategory().getName() : "");
					
					// Find the ascending category
					if (cmp < 0) {
						maxIdx = i2;
					}
					else if (cmp == 0) {
						// Find the ascending size
						if (nextItem.getSize() < maxItem.getSize()) {
							maxIdx = i2;
						}
						else if (nextItem.getSize() == maxItem.getSize()) {
							// Art numbers break ties between effects with the same category and
							// size.
							if (nextItem.getArtNo().compareTo(maxItem.getArtNo()) < 0) {
								maxIdx = i2;
							}
						}
					}
					
					if (maxIdx == i2) {
						// Update max with next item
						maxItem = nextItem;
					}
				}
				
				// Swap max and current index
				if (maxIdx != i) {
					StockEffect tmpObj = (StockEffect) items.get(i);
					items.set(i, items.get(maxIdx));
					items.set(maxIdx, tmpObj);
				}
			}
		}

		/**
		 * Selection sort of ignitions, ascending by position abbreviation. Within a position, the
		 * pod channel and then the pod index decide when both have pods. The rack ID and then the
		 * rack index are checked whenever the pod test did not pick the candidate, so a larger pod
		 * can still be placed first by a smaller rack.
		 */
		private void sortList(List items) {
			// Do nothing if less than two items
			int size = items.size();
			if (size < 2) {
				return;
			}
			
			FireworkIgnition maxItem = null;
			FireworkIgnition nextItem = null;
			
			// Selection sort
			for (int i = 0; i < (size - 1); i++) {
				int maxIdx = i;
				maxItem = (FireworkIgnition) items.get(i);
				
				// Find the smallest remaining item
				for (int i2 = i + 1; i2 < size; i2++) {
					nextItem = (FireworkIgnition) items.get(i2);
					// Every ignition is assumed to have a position; a null position throws a
					// NullPointerException here.
					int cmp = nextItem.getPos().getAbbrevation().compareTo(maxItem.getPos().getAbbrevation());
					
					// Order by position
					if (cmp < 0) {
						maxIdx = i2;
					}
					else if (cmp == 0) {
						// Sort on pod
						if (nextItem.getPod() != null && maxItem.getPod() != null) {
							if ((nextItem.getPod().getChan() < maxItem.getPod().getChan()) ||
								  (nextItem.getPod().getChan() == maxItem.getPod().getChan() &&
								   nextItem.getPodIdx() < maxItem.getPodIdx())) {
								maxIdx = i2;
							}
						}

						// Sort on rack afterwards
						if (maxIdx != i2 && nextItem.getRack() != null && maxItem.getRack() != null) {
							// Runs only when the pod test did not already choose the candidate and
							// both ignitions have racks.
							if ((nextItem.getRack().getID() < maxItem.getRack().getID()) ||
								  (nextItem.getRack().getID() == maxItem.getRack().getID() &&
								   nextItem.getRackIdx() < maxItem.getRackIdx())) {
								maxIdx = i2;
							}
						}
					}
					
					// The running minimum is updated so later candidates compare against it.
					if (maxIdx == i2) {
						// Update max with next item
						maxItem = nextItem;
					}
				}
				
				// Swap max and current index
				if (maxIdx != i) {
					// Puts the smallest remaining ignition at index i.
					FireworkIgnition tmpObj = (FireworkIgnition) items.get(i);
					items.set(i, items.get(maxIdx));
					items.set(maxIdx, tmpObj);
				}
			}
		}
	
	}

}
