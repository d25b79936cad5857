package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.Record;

/**
 * <p>Title: CustomerInfo.java</p>
 * <p>Description: Contains customer-specific information</p>
 */

public class CustomerInfo extends Record implements CustomerInfoInterface {

	private ContactInterface	mParent;

	private int			mCustomerNumber;

	private int			mPaydays;

	private double		mDiscount;

	/**
	 * Create a new, uninitialized customer info instance.
	 */

	public CustomerInfo(ContactInterface parent) {
		this(0, parent);
	}

	/**
	 * Create customer info with the specified record key and parent.
	 */

	public CustomerInfo(int ID, ContactInterface parent) {

		super(ID);

		mParent = parent;

	}

	/**
	 * Get contact info
	 */

	public ContactInterface getContactInfo() {
		return mParent;
	}

	/**
	 * Get customer number
	 */

	public int getCustomerNumber() {
		return mCustomerNumber;
	}

	/**
	 * Set customer number
	 */

	public void setCustomerNumber(int number) {
		mCustomerNumber = number;
	}

	/**
	 * Get discount
	 */

	public double getDiscount() {
		return mDiscount;
	}

	/**
	 * Set discount
	 */

	public void setDiscount(double discount) {
		// Values up to just under 100.1 pass, so 100 is allowed; there is no lower bound, so
		// negative discounts are kept.
		if (discount >= 100.1) {
			throw new IllegalArgumentException("Discount can not be over 100%");
		}

		mDiscount = discount;
	}

	/**
	 * Get paydays
	 */

	public int getPaydays() {
		return mPaydays;
	}

	/**
	 * Set paydays
	 */

	public void setPaydays(int days) {
		mPaydays = days;
	}

}
