package se.quamedex.pyromgr.client.stock;

import se.quamedex.pyromgr.client.ui.PMFrame;

/* Window interface for the stock list. */
public interface StockWindowInterface {
	/**
	 * The frame the stock list is shown in.
	 */
	PMFrame getFrame();

	void refresh();

	void setVisible(boolean visibility);
}
