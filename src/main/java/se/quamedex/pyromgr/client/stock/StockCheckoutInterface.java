package se.quamedex.pyromgr.client.stock;

import se.quamedex.pyromgr.client.db.RecordInterface;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkRequestor;

/**
 * Checkout list contract; the SORTBY constants are the values accepted by setSortOrder.
 */
public interface StockCheckoutInterface extends FireworkRequestor, RecordInterface {
	
	/** Sort working set by category. */
	public static final int SORTBYCATEGORY = 1;
	/** Sort working set by size (caliber). Default if unset. */
	public static final int SORTBYSIZE = 2;
	/** Sort working set by article number. */
	public static final int SORTBYARTNO = 3;
	/** Sort working set by name. */
	public static final int SORTBYNAME = 4;
	/** Sort working set by item count. */
	public static final int SORTBYCOUNT = 5;
	/** Sort working set by price per item. */
	public static final int SORTBYPRICE = 6;
	/** Sort working set by total cost of item type. */
	public static final int SORTBYTOTAL = 7;

	/**
	 * Copies header data only (name, note, creator, times, firework); effect counters are not
	 * copied.
	 */
	public void copyFrom(StockCheckoutInterface src);
	
	public String getName();
	public void setName(String name);
	
	public String getNote();
	public void setNote(String note);
	
	public void add(StockEffect effect);
	
	public void remove(StockEffect effect);
	
	public StockEffectCounter getCounterAt(int idx);
	
	public int getEffectCount();
	
	public int getCreator();
	
	public String getCreatorStr();
	
	public void setCreator(int creator);
	
	public void setCreator(String creator);
	
	public int getCreated();
	
	public String getCreatedStr();
	
	public void setCreated(int created);
	
	public FireworkInterface getFirework();
	
	public void setFirework(FireworkInterface firework);
	
	public int getModifier();
	
	public void setModifier(int modifier);
	
	public int getModified();
	
	public String getModifiedStr();
	
	public void setModified(int modified);
	
	public int getSortOrder();
	
	public void setSortOrder(int order);
	
	/**
	 * Re-sorts the current list at once in the given order.
	 */
	public void setSortOrder(int order, boolean ascending);

}
