/*
 * Builds the stock window: a tabbed pane holding an effects table, plus a checkouts table only
 * when the stock's connection is online. The window registers itself as a stock listener, so each
 * stock change refreshes whichever tables exist and are visible. The constructor stores and
 * registers the stock first, then builds the components in init(), packs, adds the menu bar, and
 * finally places the frame as a full-width band along the bottom of the screen. The menu-action
 * methods read the effects table's selection and hand edits to the stock object.
 */
package se.quamedex.pyromgr.client.stock.ui;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.GraphicsConfiguration;
import java.awt.Insets;
import java.awt.Toolkit;
import java.util.ArrayList;
import java.util.ResourceBundle;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.Spring;
import javax.swing.SpringLayout;

import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.stock.StockInterface;
import se.quamedex.pyromgr.client.stock.StockListener;
import se.quamedex.pyromgr.client.stock.StockWindowInterface;
import se.quamedex.pyromgr.client.ui.PMFrame;
import se.quamedex.pyromgr.client.ui.PMMenuFactory;
import se.quamedex.util.SpringLayoutHelper;
import se.quamedex.util.ui.CustomScrollPane;

/**
 * Main stock control window
 */
public class StockWindow extends PMFrame implements StockListener, StockWindowInterface {

	// localizable strings
	private static final String CHECKOUTS;
	private static final String STOCKLIST;
	static private final String TITLE;
	static {
		// Loaded once when the class initializes, using the user's locale; a missing bundle or key
		// throws here and fails class initialization.
		ResourceBundle rb = ResourceBundle.getBundle("StockStrings", Preferences.getUserLocale());
		CHECKOUTS = rb.getString("stockPanelCheckouts");
		STOCKLIST = rb.getString("stockPanelEffects");
    	TITLE = rb.getString("stockWindow");
	}
	
	// stock manager
	private StockInterface mStock;
	
	// stock table
	private StockTable mStockTable;
	
	// checkout list
	private StockCheckoutTable mCheckoutTable;
	
	// tab pane
	private JTabbedPane mTabPane;
	
	/**
	 * Create a new stock window
	 * @param stock
	 */
	public StockWindow(StockInterface stock) {
		
		super();
		
		// A null stock is rejected before anything registers a listener on it.
		if (stock == null) {
			throw new NullPointerException();
		}
		mStock = stock;
		
		// listen to stock change events
		mStock.addStockListener(this);
		
		// set title
		setTitle(TITLE);

		// init
		init();
		// Pack lays out the components first; the size it computes is then replaced by the
		// setBounds call below.
		pack();
		
		// set menu bar
		setJMenuBar(PMMenuFactory.getInstance().getFrameMenuBar(this));
		
		// size and place
		int frameH = (int)(getSize().getHeight()), preferredH = 250;
		// Full screen size; the insets fetched below take out areas such as task bars.
		Dimension size = Toolkit.getDefaultToolkit().getScreenSize();
		GraphicsConfiguration gc = this.getGraphicsConfiguration();
		Insets screenInsets = null;
		if (gc != null) {
			screenInsets = Toolkit.getDefaultToolkit().getScreenInsets(gc);
		}
		// Width spans the screen between the left and right insets, and the top edge sits
		// preferredH above the bottom inset. For example, a 1920x1080 screen with a 40-pixel
		// bottom inset and no side insets gives bounds (0, 790, 1920, 250).
		setBounds(screenInsets.left,
				size.height-screenInsets.bottom-preferredH,
				size.width-screenInsets.left-screenInsets.right,
				preferredH);
		
		// The window is shown straight from the constructor, so callers get a visible frame.
		setVisible(true);
		
	}
	
	/**
	 * Get the frame for this component
	 * 
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#getFrame()
	 */
	public PMFrame getFrame() {
		// The window is its own frame.
		return this;
	}	
	
	/**
	 * Initialize and configure components
	 */
	protected void init() {
		// let super class do its job
		super.init("stock");
		
		// a layout manager
		SpringLayout layout = new SpringLayout();
		Container c = getContentPane();
		// Each edge of the tab pane is tied to the content pane by the constraints below.
		c.setLayout(layout);
		
		// create a tabbed pane
		mTabPane = new JTabbedPane();
		mTabPane.add(STOCKLIST, createTablePanel());
		// Offline, no checkout tab is built and mCheckoutTable stays null, which refresh() allows
		// for.
		if (!mStock.getConnection().isOffline()) {
			mTabPane.add(CHECKOUTS, createCheckoutPanel());
		}
		c.add(mTabPane);
		
		// Spring.constant(min, pref, max) gives the pane a preferred extent of 200 and a minimum
		// of 75 on the east and south edges.
		SpringLayout.Constraints cons = layout.getConstraints(mTabPane);
		// set size
		cons.setConstraint(SpringLayout.EAST, Spring.constant(75, 200, Integer.MAX_VALUE));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(75, 200, Integer.MAX_VALUE));
		// All four edges are pinned to the content pane with the helper's border springs, so the
		// pane resizes with the window; the negative springs pull the east and south edges inward
		// from the container's edges.
		layout.putConstraint(
				SpringLayout.NORTH, mTabPane, SpringLayoutHelper.VERTBORDERSPRING,
				SpringLayout.NORTH, c
		);
		layout.putConstraint(
				SpringLayout.WEST, mTabPane, SpringLayoutHelper.HORZBORDERSPRING,
				SpringLayout.WEST, c
		);
		layout.putConstraint(
				SpringLayout.EAST, mTabPane, SpringLayoutHelper.HORZBORDERSPRINGNEG,
				SpringLayout.EAST, c
		);
		layout.putConstraint(
				SpringLayout.SOUTH, mTabPane, SpringLayoutHelper.VERTBORDERSPRINGNEG,
				SpringLayout.SOUTH, c
		);
		
	}

	
	/**
	 * Create a checkout list panel
	 * 
	 * @return panel with checkout list
	 */
	private JPanel createCheckoutPanel() {
		
		SpringLayout layout = new SpringLayout();
		JPanel p = new JPanel(layout);
		
		// The checkout table reads from the same stock object as the window.
		mCheckoutTable = new StockCheckoutTable(mStock);

		JScrollPane scrollPane = new CustomScrollPane(mCheckoutTable);
		// The scroll pane carries the lowered bevel border, so the table sits inside a sunken
		// frame.
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		p.add(scrollPane);
		
		// Same layout scheme as the tab pane: preferred 200, minimum 50, with all edges pinned to
		// the panel's borders.
		SpringLayout.Constraints cons = layout.getConstraints(scrollPane);
		// set size
		cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));
		layout.putConstraint(
				SpringLayout.NORTH, scrollPane, SpringLayoutHelper.VERTBORDERSPRING,
				SpringLayout.NORTH, p
		);
		layout.putConstraint(
				SpringLayout.EAST, scrollPane, SpringLayoutHelper.HORZBORDERSPRINGNEG,
				SpringLayout.EAST, p
		);
		layout.putConstraint(
				SpringLayout.WEST, scrollPane, SpringLayoutHelper.HORZBORDERSPRING,
				SpringLayout.WEST, p
		);
		layout.putConstraint(
				SpringLayout.SOUTH, scrollPane, SpringLayoutHelper.VERTBORDERSPRINGNEG,
				SpringLayout.SOUTH, p
		);
		
		return p;
		
	}
	
	/**
	 * Create table panel
	 * @return Component panel
	 */
	private JPanel createTablePanel() {
		
		SpringLayout layout = new SpringLayout();
		JPanel p = new JPanel(layout);
		
		// Stored in a field because the selection methods below read from this table.
		mStockTable = new StockTable(mStock);

		JScrollPane scrollPane = new CustomScrollPane(mStockTable);
		scrollPane.setBorder(BorderFactory.createLoweredBevelBorder());
		p.add(scrollPane);
		
		// Same spring setup as the checkout panel.
		SpringLayout.Constraints cons = layout.getConstraints(scrollPane);
		// set size
		cons.setConstraint(SpringLayout.EAST, Spring.constant(50, 200, Integer.MAX_VALUE));
		cons.setConstraint(SpringLayout.SOUTH, Spring.constant(50, 200, Integer.MAX_VALUE));
		layout.putConstraint(
				SpringLayout.NORTH, scrollPane, SpringLayoutHelper.VERTBORDERSPRING,
				SpringLayout.NORTH, p
		);
		layout.putConstraint(
				SpringLayout.EAST, scrollPane, SpringLayoutHelper.HORZBORDERSPRINGNEG,
				SpringLayout.EAST, p
		);
		layout.putConstraint(
				SpringLayout.WEST, scrollPane, SpringLayoutHelper.HORZBORDERSPRING,
				SpringLayout.WEST, p
		);
		layout.putConstraint(
				SpringLayout.SOUTH, scrollPane, SpringLayoutHelper.VERTBORDERSPRINGNEG,
				SpringLayout.SOUTH, p
		);
		
		return p;
		
	}
	
	/**
	 * Repaint stock view
	 */
	public void refresh() {
		
		// Only built and visible tables are refreshed; the null checks cover the case where init()
		// skipped a table.
		if (mStockTable != null && mStockTable.isVisible()) {
			mStockTable.refresh(200);
		}
		if (mCheckoutTable != null && mCheckoutTable.isVisible()) {
			mCheckoutTable.refresh(200);
		}
		
	}
	
	/**
	 * Re-paint when stock change event recieved
	 * @see se.quamedex.pyromgr.client.stock.StockListener#stockUpdated()
	 */
	public void stockUpdated() {
		// Each stock change event runs the same refresh as a direct call.
		refresh();
	}

	/**
	 * Close and hide window
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#doClose()
	 */
	public void doClose() {
		// The window is hidden but not disposed, and it stays registered as a stock listener.
		setVisible(false);
	}
	
	/**
	 * Enabled when rows are selected
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#isClearEnabled()
	 */
	public boolean isClearEnabled() {
		// True when at least one effects row is selected.
		return (mStockTable.getSelectedRowCount() > 0 ? true : false);
	}
	
	/**
	 * Dummy
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#doClear()
	 */
	public void doClear() {
		;
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#isNewChainEnabled()
	 */
	public boolean isNewChainEnabled() {
		return true;
	}
	
	/**
	 * Dummy
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#doNewChain()
	 */
	public void doNewChain() {
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#isNewEffectEnabled()
	 */
	public boolean isNewEffectEnabled() {
		return true;
	}

	/**
	 * Show effect edit utility
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#doNewEffect()
	 */
	public void doNewEffect() {
		// The cast selects the single-effect edit overload for the null argument.
		mStock.edit((StockEffect)null);
	}
	
	/**
	 * @see se.quamedex.pyromgr.client.stock.StockWindowInterface#isEditEffectEnabled()
	 */
	public boolean isEditEffectEnabled() {
		return (mStockTable.getSelectedRowCount() > 0 ? true : false);
	}
	
	///////////////////////////////////////////////////////////////////////////
	// show effect edit utility (various forms)
	///////////////////////////////////////////////////////////////////////////
	public void doEditEffect() {
		StockEffect effect = null;
		// Selected row indices are mapped to effects through getVisibleEffectAt, which takes the
		// table's row positions.
		int[] rows = mStockTable.getSelectedRows();
		int n = (rows != null ? rows.length : 0);
		// With nothing selected, there is nothing to edit.
		if (n == 0) {
			return;	
		}
		// Several rows go to the list form of edit; for example, selected rows {2, 5} give a list
		// of the two effects at those visible positions.
		if (n > 1) {
			ArrayList effects = new ArrayList(n);
			for (int i = 0; i < n; i++) {
				effect = mStock.getVisibleEffectAt(rows[i]);
				effects.add(effect);
			}
			mStock.edit(effects);
		} else {
			// A single row uses the single-effect form of edit.
			effect = mStock.getVisibleEffectAt(rows[0]);
			mStock.edit(effect);
		}
	}

	public boolean isSelectAllEnabled() {
		return true;
	}
	
	public void doSelectAll() {
		// Selects every row of the effects table only; the checkout table is not affected.
		mStockTable.selectAll();
	}

}
