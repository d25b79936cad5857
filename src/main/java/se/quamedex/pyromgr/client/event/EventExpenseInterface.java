package se.quamedex.pyromgr.client.event;

import se.quamedex.pyromgr.client.db.RecordInterface;

/**
 * An expense is an amount of some item with an associated price, therefore the total
 * price of that expense is known.
 */
public interface EventExpenseInterface extends RecordInterface {
	/**
	 * Get the name of this expense.
	 * <p>
	 * @return The name of this expense.
	 */	
	public String getName();
	
	/**
	 * Set the name of this expense.
	 * <p>
	 * @param name		The name of this expense.
	 */	
	public void setName(String name);
	
	/**
	 * Get the amount of expensed items there are.
	 * <p>
	 * @return The amount of items.
	 */
	public double getAmount();
	
	/**
	 * Set the amount of expensed items there are.
	 * <p>
	 * @param amt		The number of items.
	 */
	public void setAmount(double amt);
	
	/**
	 * Get the unit price of the items.
	 * <p>
	 * @return The unit price of the items.
	 */
	public double getPrice();
	
	/**
	 * Set the unit price of the items.
	 * <p>
	 * @param price		The new unit price.
	 */
	public void setPrice(double price);	
	
	/**
	 * The total price of this expense. When the unit price or number of items
	 * change, this value will be updated automatically.
	 * <p>
	 * @return The total price.
	 */
	public double getTotal();
	
	/**
	 * Get the note added to this expense.
	 * <p>
	 * @return The note text.
	 */
	public String getNote();
	
	/**
	 * Set the note of this expense.
	 * <p>
	 * @param note		The note text.
	 */
	public void setNote(String note);
	
	/**
	 * Check if this expense is included in the expense total.
	 * <p>
	 * @return True if it is included in the total.
	 */
	public boolean isIncluded();
	
	/**
	 * Set if this expense should be included in the expense total.
	 * <p>
	 * @param included		True if it is included in the total.
	 */
	public void setIncluded(boolean included);
	
	/**
	 * Return a copy of this expense.
	 * <p>
	 * @return A copy of this expense
	 */
	public EventExpenseInterface copy();
}
