package se.quamedex.pyromgr.client.stock;

import java.io.File;
import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

/**
 * Central access to the stock's effects, chains and working stocks (checkouts); changes are made
 * in a checkout and then committed back.
 */
public interface StockInterface
{

	/**
	 * Sort orders passed to this stock; the values are codes, not bit flags.
	 */
	public static final int SORT_BYNAME = 0x01;
	public static final int SORT_BYARTNO = 0x02;
	public static final int SORT_BYSIZE = 0x03;

	/**
	 * Adds the specified stock listener to receive events.
	 * @param obj The stock listener to add.
	 */
	public void addStockListener(StockListener obj);

	/**
	 * Removes the specified stock listener so that it no longer
	 * receives stock events.
	 * @param obj The stock listener to remove.
	 */
	public void removeStockListener(StockListener obj);

	/**
	 * Initialize this stock from {@code dir}.
	 * @param dir Directory of stock file.
	 * @return True on success, otherwise false.
	 * @see #saveTo
	 */
	public boolean initFrom(File dir);

	/**
	 * Saves the stock to {@code dir}.
	 * @param dir Directory to save the stock file in.
	 */
	void saveTo(File dir);

	/**
	 * Check out effects from the stock.
	 */
	public void checkOutEffects();

	/**
	 * Get the working stock with the given ID.
	 */
	public StockCheckoutInterface getCheckout(int id);

	/**
	 * Get the working stock with the given ID.
	 * @param create Whether a working stock may be created.
	 */
	public StockCheckoutInterface getCheckout(int id, boolean create);

	/**
	 * Get working stock at index.
	 * @param index The checkout index to return.
	 */
	public StockCheckoutInterface getCheckoutAt(int index);

	/**
	 * Get a working stock to let the user add/remove stock.
	 * @return A StockCheckoutInterface object.
	 */
	public StockCheckoutInterface getCheckoutInstance();

	/**
	 * Get the number of working stocks.
	 */
	int getCheckoutCount();

	/**
	 * Commit all changes in the given working stock to this StockInterface.
	 * @param stock StockCheckoutInterface object to commit to this StockInterface.
	 */
	void commit(StockCheckoutInterface stock);

	/**
	 * Commit the given effect to this StockInterface.
	 * @param effect The StockEffect object to commit to this StockInterface.
	 */
	void commit(StockEffect effect);

	/**
	 * Get the number of stock list items.
	 * @return The number of stock list items.
	 */
	int getStockCount();

	/**
	 * Get the number of effect chain items.
	 * @return The number of effect chain items.
	 */
	int getStockChainCount();

	/**
	 * Get the number of visible items.
	 * @return The number of visible items.
	 */
	int getVisibleCount();

	/**
	 * Request a list of IDs; the result is delivered to the given requestor.
	 * @see StockIDListRequestor#setIDList
	 */
	int requestIDList(int filterAttributes, int properties,
			StockIDListRequestor nameListener);

	/**
	 * Edit the given effect in this stock.
	 * @param effect Effect replacing an effect with the same ID in this
	 * stock.
	 * @return True on success, otherwise false.
	 */
	boolean edit(StockEffect effect);

	/**
	 * Edit a set of effects in this stock in a single operation.
	 * @param recordList List of StockEffect objects.
	 * @return True on success, otherwise false.
	 */
	boolean edit(List recordList);

	/* Add a stock effect to the stock. */
	void addEffect(StockEffect effect);

	/* Remove a stock effect from the stock. */
	void removeEffect(int key);

	/**
	 * Return a StockEffect by article number.
	 * @param artno The article number to search for.
	 * @return The effect requested.
	 */
	StockEffect getEffect(String artno);

	/* Return a stock effect by the effects internal key. */
	StockEffect getEffect(int key);

	/* Get an effect with the given index. */
	StockEffect getEffectAt(int index);

	/* Get an effect with the given visible index. */
	StockEffect getVisibleEffectAt(int index);

	/* Swap two indices in the visual list. */
	void swapVisibleEffects(int index1, int index2);

	/* Add a stock chain to the stock. */
	void addChain(StockChain chain);

	/* Return specific stock chain. */
	StockChain getChain(int key);

	/* Returns a list of all effect chains. */
	List getChains();

	/* Returns a list of effect chains for the given list. */
	List getChains(List listList);

	/* Returns a list of effects for the given chain key. */
	List getEffectList(int chainKey);

	/**
	 * Returns the effect sizes known to the stock; the array's order and duplicates are up to the
	 * implementation.
	 */
	int[] getEffectSizes();

	/* Import effect data from a file. */
	void importFromFile(File file);


	/* Retrieve connection object. */
	ServerConnectionInterface getConnection();

	/* Retrieve view object. */
	StockWindowInterface getView();

	/* Is the stock window visible? */
	boolean isVisible();

	/* Is the stock browser visible? */
	boolean isBrowserVisible();

	/**
	 * Close the browser.
	 */
	void closeBrowser();

	/* Query the stock if it is initialized or not. */
	boolean isInitialized();

	/* Set initialization status. */
	void setInitialized(boolean value);

}
