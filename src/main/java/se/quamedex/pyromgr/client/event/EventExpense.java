/*
 * Holds one expense line of an event: a name, a quantity and unit price, a note, and a flag for
 * whether it is included. The product of quantity and price is cached as the total and recomputed
 * by both setters, so getTotal matches the current values. Setters reject null text and negative
 * numbers. The copy constructor, and copy through it, carry over key, name, quantity, price, note
 * and the included flag.
 */
package se.quamedex.pyromgr.client.event;

import se.quamedex.pyromgr.client.db.Record;

/**
 * <code>EventExpense</code> encapsulates expenses for an Event.
 *
 */
public class EventExpense extends Record implements EventExpenseInterface {

    private String mName;
    private double mAmount;
    private double mPrice;
    private String mNote;
    /**
     * Always amount times price; written only by setAmount and setPrice.
     */
    private double mTotal;

    private boolean mIsIncluded = true;


    /**  Constructor */
    public EventExpense(int key) {
        this(key, "", 0.0, 0.0, "");
    }

    public EventExpense(int key, String name, String note) {
        this(key, name, 0.0, 0.0, note);
    }

    /**
     * Goes through the setters, so their checks apply here too. setAmount runs while the price is
     * still 0, and setPrice then sets the real total; amount 3 and price 12.5 end with a total of
     * 37.5.
     */
    public EventExpense(int key, String name, double amount, double price, String note) {
        super(key);

        setName(name);
        setAmount(amount);
        setPrice(price);
        setNote(note);

        setIncluded(true);
    }

    /**
     * The included flag is copied after the delegated constructor, which has just set it to true.
     */
    public EventExpense(EventExpenseInterface orig) {
        this(orig.getKey(), orig.getName(), orig.getAmount(), orig.getPrice(), orig.getNote());

        setIncluded(orig.isIncluded());
    }

    /**
     *  Return a copy of this EventExpense.
     */
    public EventExpenseInterface copy() {

        return new EventExpense(this);
    }

    public String getName() {

        return mName;
    }

    public void setName(String name) {

        if (name == null) {
            throw new NullPointerException("EventExpense.setName(null)!");
        }

        mName = name;
    }

    public double getAmount() {

        return mAmount;
    }

    public void setAmount(double amount) {

        // A negative amount throws before anything changes, so the old amount and total stay as
        // they were.
        if (amount < 0.0) {
            throw new IllegalArgumentException("EventExpense.setAmount(" + amount + " < 0)");
        }

        mAmount = amount;

        mTotal = mAmount * mPrice;
    }

    public String getNote()         {
        return mNote;
    }

    public void setNote(String note) {
        if (note == null) {
            throw new NullPointerException("EventExpense.setNote(null)!");
        }

        mNote = note;
    }

    public double getPrice() {
        return mPrice;
    }

    public void setPrice(double price) {
        if (price < 0.0) {
            throw new IllegalArgumentException("EventExpense.setPrice(" + price + " < 0)");
        }

        mPrice = price;

        mTotal = mAmount * mPrice;
    }

    public double getTotal()         {
        return mTotal;
    }

    public boolean isIncluded() {
        return mIsIncluded;
    }

    public void setIncluded(boolean isIncluded) {
        mIsIncluded = isIncluded;
    }
}
