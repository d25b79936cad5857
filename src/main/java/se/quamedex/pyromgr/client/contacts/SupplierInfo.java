package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.Record;

/**
 * <p>Title: SupplierInfo.java</p>
 * <p>Description: Contains supplier-specific information</p>
 */

public class SupplierInfo extends Record implements SupplierInfoInterface {

	private ContactInterface	mParent;

	private int			mSupplierNumber;
	private int			mShipDays;

	private String		mBIC;
	private String		mIBAN;

	/**
	 * Create a new, uninitialized supplier info instance.
	 */

	public SupplierInfo(ContactInterface parent) {
		this(0, parent);
	}

	/**
	 * Create supplier info with the specified record key and parent.
	 */

	public SupplierInfo(int ID, ContactInterface parent) {

		super(ID);

		mParent = parent;

	}

	/**
	 * Get BIC (Business Identifier Code)
	 */

	public String getBIC() {
		return mBIC;
	}

	/**
	 * Set BIC
	 */

	public void setBIC(String bic) {
		// Null is stored as null, unlike ContactNote, which maps null to "", so getBIC may return
		// null.
		mBIC = (bic != null ? bic : null);
	}

	/**
	 * Get contact info instance.
	 */

	public ContactInterface getContactInfo() {
		return mParent;
	}

	/**
	 * Get IBAN (International Bank Account Number)
	 */

	public String getIBAN() {
		return mIBAN;
	}

	/**
	 * Set IBAN
	 */

	public void setIBAN(String iban) {
		// As with the BIC, null stays null, so getIBAN may return null.
		mIBAN = (iban != null ? iban : null);
	}

	/**
	 * Get shipping days.
	 */

	public int getShipDays() {
		return mShipDays;
	}

	/**
	 * Set shipping days.
	 * @param days The number of shipping days.
	 */

	public void setShipDays(int days) {
		mShipDays = days;
	}

	/**
	 * Get supplier number
	 */

	public int getSupplierNumber() {
		return mSupplierNumber;
	}

	/**
	 * Set supplier number.
	 */

	public void setSupplierNumber(int number) {
		mSupplierNumber = number;
	}

}
