package se.quamedex.pyromgr.client.event;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.db.RecordInterface;

/**
 * An event staff is a contact, with exception that it may also be in charge of an
 * event.
 */

public interface EventStaffInterface extends RecordInterface {
	/**
	 * Get the contact associated with this event staff.
	 * <p>
	 * @return The contact associated with this event staff.
	 */
	public ContactInterface getContact();
	
	/**
	 * Set the contact for this event staff.
	 * <p>
	 * @param contact		The contact.
	 */
	public void setContact(ContactInterface contact);
	
	/**
	 * Check if this staff is responsible for the event.
	 * <p>
	 * @return true if the staff is in charge for the event, false otherwise.
	 */
	public boolean inCharge();
	
	/**
	 * Specifies if this staff is in charge or not.
	 * <p>
	 * @param inCharge		True if the staff in charge for the event.
	 */
	public void setInCharge(boolean inCharge);
	
	/**
	 * Return a copy of this EventStaff.
	 * <p>
	 * @return A copy of this EventStaffInterface.
	 */
	public EventStaffInterface copy();
	
	/**
	 * Return the allowance ammount for this staff.
	 * <p>
	 * @return The allowance ammount.
	 */
	public double getAllowance();
	
	/**
	 * Set an allowance for this staff. An allowance is a compensation for overhead times.
	 * For example, if the staff has to drive to a certain location, that time
	 * may be counted as an allowance.
	 * <p>
	 * @param allowance		The allowance recieved. 
	 */
	public void setAllowance(double allowance);
	
	/**
	 * Return the remuneration for the staff.
	 * <p>
	 * @return The remuneration.
	 */
	public double getRemuneration();
	
	/**
	 * Set the remuneration for the staff. The remuneration is a payment for the
	 * time and effort put into the staffing.
	 * <p>
	 * @param remuneration		The ammount of remuneration.
	 */
	public void setRemuneration(double remuneration);
	
	/**
	 * Get the note added to this staff.
	 * <p>
	 * @return The staff note.
	 */
	public String getNote();
	
	/**
	 * Set the note for this staff.
	 * <p>
	 * @param note			The note to set.
	 */
	public void setNote(String note);
}
