package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.Record;

/**
 * <p>Title: EmployeeInfo.java</p>
 * <p>Description: Contains employee-specific information</p>
 */

public class EmployeeInfo extends Record implements EmployeeInfoInterface {

	private ContactInterface	mParent;

	private int			mEmployeeNumber;

	/**
	 * Employed date as a day count; the zero point is set by callers.
	 */
	private int			mEmployed;

	/**
	 * Next-of-kin entries are stored as int values, not as objects.
	 */
	private int			mNextOfKin;

	private int			mNextOfKin2;

	/**
	 * Create a new, uninitialized Employee info instance.
	 */

	public EmployeeInfo(ContactInterface parent) {
		this(0, parent);
	}

	/**
	 * Create Employee info with the specified record key and parent.
	 */

	public EmployeeInfo(int ID, ContactInterface parent) {

		super(ID);

		mParent = parent;

	}

	/**
	 * Get employee number
	 */

	public int getEmployeeNumber() {
		return mEmployeeNumber;
	}

	/**
	 * Set employee number
	 */

	public void setEmployeeNumber(int number) {
		mEmployeeNumber = number;
	}

	/**
	 * Get employed date (in number of days)
	 */

	public int getEmployed() {
		return mEmployed;
	}

	/**
	 * Set employed date (in number of days)
	 */

	public void setEmployed(int days) {
		mEmployed = days;
	}

	/**
	 * Get next of kin (first entry)
	 */

	public int getNextOfKin() {
		return mNextOfKin;
	}

	/**
	 * Set next of kin (first entry)
	 */

	public void setNextOfKin(int nok) {
		mNextOfKin = nok;
	}

	/**
	 * Get next of kin (second entry)
	 */

	public int getNextOfKin2() {
		return mNextOfKin2;
	}

	/**
	 * Set next of kin (second entry)
	 */

	public void setNextOfKin2(int nok) {
		mNextOfKin2 = nok;
	}

}
