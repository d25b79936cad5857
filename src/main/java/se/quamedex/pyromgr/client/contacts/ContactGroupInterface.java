package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.RecordInterface;

/**
 * Contract for a contact group record, which holds references to contacts and sub groups under at
 * most one parent group. A UID other than zero marks the group as public.
 */
public interface ContactGroupInterface extends RecordInterface {
	/**
	 * This operation adds a reference to a contact in this group.
	 * 
	 * @param contact
	 *            The contact to add a reference to
	 */
	public void addRef(ContactInterface contact);

	/**
	 * This operation removes a reference to a contact in this group.
	 * 
	 * @param contact
	 *            The contact to remove a reference to
	 */
	public void delRef(ContactInterface contact);

	/**
	 * Expets to return this contact group's parent contact group.
	 * 
	 * @return The parent contact group, or possibly null if no parent set.
	 */
	public ContactGroupInterface getParent();

	/**
	 * This operation sets the parent group.
	 * 
	 * @param newParent
	 *            The new parent group
	 */
	public void setParent(ContactGroupInterface newParent);

	/**
	 * This operation sets the parent group.
	 * 
	 * @param newParent
	 *            The new parent group
	 * @param dontnotify
	 *            If set to true no notifications will be sent to siblings.
	 *            Setting this arguemtn to true is discouraged unless you know
	 *            right from wrong.
	 */
	public void setParent(ContactGroupInterface newParent, boolean dontnotify);

	/**
	 * This operation adds a contact group listener to the list of registered
	 * listeners.
	 * 
	 * @param listener
	 *            The listener to be added
	 * 
	 */
	public void addContactGroupListener(ContactGroupListener listener);

	/**
	 * This operation removes a contact group listener from the list of
	 * registered listeners.
	 * 
	 * @param listener
	 *            The listener to be removed
	 * 
	 */
	public void removeContactGroupListener(ContactGroupListener listener);

	/**
	 * Sets the name of this group.
	 * 
	 * @param newName
	 *            The new name of this group.
	 */
	public void setName(String newName);

	/**
	 * Retrieves the name of this group.
	 * 
	 * @return The name given to this group.
	 */
	public String getName();

	/**
	 * Sets a new note for this contact group.
	 * 
	 * @param note
	 *            The new note.
	 */
	public void setNote(String note);

	/**
	 * Retrieves the current note of this contact group.
	 * 
	 * @return The notes for this group.
	 */
	public String getNote();

	/**
	 * Sets the status of this contact group being a system contact group (one
	 * of the default groups) or a user-generated group.
	 * 
	 * @param value
	 *            if <code>true</code> this group is a system group.
	 */
	public void setSystemGroup(boolean value);

	/**
	 * Retrieves the status of this group being a system contact group (one of
	 * the default groups) or a user-generated group.
	 * 
	 * @return <code>true</code> if this group is a system group.
	 */
	public boolean isSystemGroup();

	/**
	 * This operation retrieves this group's UID, which, if non-zero, determines
	 * if this object represents a public contact group.
	 * 
	 * @return The UID of this contact group, which represents whether or not
	 *         it's a public group.
	 */
	public int getUID();

	/**
	 * This operation retrieves the contact reference at the given index.
	 * 
	 * @param index
	 *            The index of the contact reference.
	 * @return The <code>ContactInterface</code> object represented at the given
	 *         index.
	 */
	public ContactInterface getContactAt(int index);

	/**
	 * This operation returns the number of contact references to this group.
	 * 
	 * @return The number of contacts.
	 */
	public int getContactCount();

	/**
	 * This operation inserts a reference to a contact in this group. Depending
	 * on sorting options, the given contact might end up in another position
	 * than when added.
	 * 
	 * @param contact
	 *            The contact reference to add
	 * @return The index of the inserted reference.
	 */
	public int insertContact(ContactInterface contact);

	/**
	 * This operation removes a reference to a contact in this group.
	 * 
	 * @param contact
	 *            The contact reference to remove
	 * @return The index of the contact reference that has been removed.
	 */
	public int removeContact(ContactInterface contact);

	/**
	 * This operation retrieves the sub contact group at the given index,
	 * contained by this group.
	 * 
	 * @param index
	 *            The index of the sub contact group.
	 * @return The sub contact group at the given index.
	 */
	public ContactGroupInterface getGroupAt(int index);

	/**
	 * Returns the number of contact group subgroups this contact group has.
	 * 
	 * @return The number of subgroups.
	 */
	public int getGroupCount();

	/**
	 * This operation inserts the contact group given into this group as a
	 * subgroup. Depending on sort options the inserted sub group might end up
	 * on another index than when it was added.
	 * 
	 * @param group
	 *            The group to insert as a sub group
	 * @return The index of the inserted sub group.
	 */
	public int insertGroup(ContactGroupInterface group);

	/**
	 * This operation removes the sub contact group passed as argument from this
	 * group's list of sub groups.
	 * 
	 * @param group
	 *            The contact group to be removed
	 * @return The index of the sub group that was removed.
	 */
	public int removeGroup(ContactGroupInterface group);
}
