package se.quamedex.pyromgr.client.stock;

/**
 * Can be implemented by anything that has some sort of connection to the
 * stock. This could for example be a table displaying the stock.
 */
public interface StockListener {
	/**
	 * Called after the stock has changed; listeners then re-read what they show.
	 */
	public void stockUpdated();
}
