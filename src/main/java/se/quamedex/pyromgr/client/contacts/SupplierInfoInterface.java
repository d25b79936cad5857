/*
 * Holds supplier data under an integer key: BIC and IBAN bank identifiers as strings, shipping
 * days, supplier number and the related contact.
 */
package se.quamedex.pyromgr.client.contacts;

public interface SupplierInfoInterface
{
	public int getKey();
	public void setKey(int key);

	public String getBIC();
	public void setBIC(String bic);
	public ContactInterface getContactInfo();
	public String getIBAN();
	public void setIBAN(String iban);
	public int getShipDays();
	public void setShipDays(int days);
	public int getSupplierNumber();
	public void setSupplierNumber(int nr);
}
