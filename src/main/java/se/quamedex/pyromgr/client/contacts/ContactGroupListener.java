package se.quamedex.pyromgr.client.contacts;

/**
 * This interface represents the listener of a contact group, and
 * necessary operations for notifying of changes to a contact group.
 */
public interface ContactGroupListener {
	/**
	 * This operation notifies of the a change of the name of a contact group.
	 * 
	 * @param group
	 *            The contact group in question
	 * @param newName
	 *            The new name of the contact group
	 */
	public void nameChanged(ContactGroupInterface group, String newName);

	/**
	 * This operation notifies of the a change of the note of a contact group.
	 * 
	 * @param group
	 *            The contact group in question
	 * @param newNote
	 *            The new note of the contact group
	 */
	public void noteChanged(ContactGroupInterface group, String newNote);

	/**
	 * This operation notifies that a sub contact group has been added to the contact group.
	 * 
	 * @param group
	 *            The contact group in question
	 * @param subGroup
	 *            The sub contact group that was added to the contact group
	 */
	public void subGroupAdded(ContactGroupInterface group, ContactGroupInterface subGroup);

	/**
	 * This operation notifies that a sub contact group has been deleted from the contact group.
	 * 
	 * @param group
	 *            The contact group in question
	 * @param subGroup
	 *            The sub contact group that was deleted in the contact group
	 */
	public void subGroupDeleted(ContactGroupInterface group, ContactGroupInterface subGroup);
	
    /**
     * This operation notifies of the addition of a reference
     * to a contact in this contact group.
     * 
     * @param group The contact group in question
     * @param ref The new reference to a contact added to the contact group
     */
    public void referenceAdded(ContactGroupInterface group, ContactInterface ref);
    
    /**
     * This operation notifies of the deletion of a reference to a contact in
     * this contact group
     * 
     * @param group The contact group in question
     * @param ref The reference to a contact deleted from the contact group
     */
    public void referenceDeleted(ContactGroupInterface group, ContactInterface ref);
}
