/*
 * Declares a contact record built on RecordInterface, with getter and setter pairs for its fields.
 * Four role flags (company, customer, employee, supplier) sit beside it; customer, employee and
 * supplier each also have an info getter plus an overload that takes an int named create. Postal
 * fields come in two parallel sets, plain and "2". A contact can point to a parent contact,
 * carries an int change count, and holds notes by int index alongside a flag for whether notes
 * were requested.
 */
package se.quamedex.pyromgr.client.contacts;

import se.quamedex.pyromgr.client.db.RecordInterface;

public interface ContactInterface extends RecordInterface {
	public void setCompany(boolean company);

	public boolean isCompany();

	public boolean isCustomer();

	public void setCustomer(boolean customer);

	public CustomerInfoInterface getCustomerInfo();

	/**
	 * The int create overload recurs for employee and supplier info, while getNote uses a boolean
	 * create instead.
	 */
	public CustomerInfoInterface getCustomerInfo(int create);

	public boolean isEmployee();

	public void setEmployee(boolean employee);

	public EmployeeInfoInterface getEmployeeInfo();

	public EmployeeInfoInterface getEmployeeInfo(int create);

	public boolean isSupplier();

	public void setSupplier(boolean supplier);

	public SupplierInfoInterface getSupplierInfo();

	public SupplierInfoInterface getSupplierInfo(int create);

	/**
	 * The parent is a ContactInterface, so contacts nest among themselves, apart from contact
	 * group parents.
	 */
	public ContactInterface getParent();

	public void setParent(ContactInterface newParent);

	public String getCompanyTitle();

	public void setCompanyTitle(String newComptitle);

	public String getAddress();

	public String getAddress2();

	public void setAddress(String newAddress);

	public void setAddress2(String newAddress2);

	public String getRegion();

	public String getRegion2();

	public void setRegion(String newRegion);

	public void setRegion2(String newRegion2);

	public String getZipCode();

	public String getZipCode2();

	public void setZipCode(String code);

	public void setZipCode2(String code);

	public String getCity();

	public String getCity2();

	public void setCity(String newCity);

	public void setCity2(String newCity2);

	public String getName();

	public void setName(String newName);

	public String getSurName();

	public void setSurName(String surName);

	public String getNickName();

	public void setNickName(String nickName);

	public void setOrgNr(String newOrgNr);

	public String getOrgNr();

	public void setVATNr(String newVATNr);

	public String getVATNr();

	public void setTel(String newTel);

	public String getTel();

	public void setTel2(String newTel2);

	public String getTel2();

	public void setMob(String newMob);

	public String getMob();

	public void setFax(String newFax);

	public String getFax();

	public void setEmail(String newEmail);

	public String getEmail();

	public void setWWW(String newWWW);

	public String getWWW();

	public void setChangeCount(int changes);

	public int getChangeCount();

	public boolean getHasRequestedNotes();

	public void setHasRequestedNotes(boolean hasRequestedNotes);

	public void addNote(ContactNoteInterface note);

	/**
	 * Deletes by int index, whereas addNote takes the note object itself.
	 */
	public void delNote(int idx);

	public ContactNoteInterface getNote(int idx);

	public ContactNoteInterface getNote(int idx, boolean create);

	public int getNoteCount();

	/**
	 * Takes an int like getNote(int).
	 */
	public ContactNoteInterface getNoteAt(int index);
}
