package se.quamedex.pyromgr.client.stock;

import java.nio.IntBuffer;

/**
 * Interface to implement to be able to receive lists from a stock.
 */
public interface StockIDListRequestor {
	/**
	 * Method called when a stock has a list for the interface user.
	 * @param cookie As passed to requestIDList().
	 * @param idList List generated from user requests.
	 * @see StockInterface#requestIDList
	 */
	public void setIDList(int cookie, IntBuffer idList);
}
