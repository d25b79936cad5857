package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.Record;

/**
 * This class represents a contact "note" - a small piece of text that
 * is interesting for some reason.
 */

public class ContactNote extends Record implements ContactNoteInterface {

	/**
	 * Key of the owning contact; 0 until setOwner is called, and ContactsHandler.addContactNote
	 * sets it from the contact's key before committing.
	 */
	private int mOwner;
	private int mIndex = 0;

	private String mSubject;

	private String mNote;

	/**
	 * Create a new, uninitialized contact note.
	 */

	public ContactNote() {
		this(0);
	}

	/**
	 * Create a new contact note with a specific record key.
	 */

	public ContactNote(int key) {
		super(key);

		mOwner = 0;
		// Note and subject start empty and the setters turn null into "", so the getters never
		// return null.
		mNote = "";
		mSubject = "";
	}

	/**
	 * Get record index.
	 */

	public int getIndex() {
		return mIndex;
	}

	/**
	 * Set record index.
	 * @param index The new index
	 */

	public void setIndex(int index) {
		mIndex = index;
	}

	/**
	 * Get key of the contact this note belongs to.
	 */

	public int getOwner() {
		return mOwner;
	}

	/**
	 * Set key of the contact this note belongs to.
	 * @param owner The new key.
	 */

	public void setOwner(int owner) {
		mOwner = owner;
	}

	/**
	 * Get subject line
	 */

	public String getSubject() {
		return mSubject;
	}

	/**
	 * Set subject line
	 */

	public void setSubject(String subject) {
		// A null subject is stored as an empty string so callers that build task descriptions from
		// it never see null.
		mSubject = (subject != null ? subject : "");
	}

	/**
	 * Get note.
	 */

	public String getNote() {
		return mNote;
	}

	/**
	 * Set note.
	 */

	public void setNote(String note) {
		mNote = (note != null ? note : "");
	}

}
