/*
 * Holds customer data under an integer key: customer number, paydays and a discount held as a
 * double, plus the related contact.
 */
package se.quamedex.pyromgr.client.contacts;

public interface CustomerInfoInterface
{
	public int getKey();
	public void setKey(int key);
	
	public ContactInterface getContactInfo();
		
	public int getCustomerNumber();
	public void setCustomerNumber(int number);
	public int getPaydays();
	public void setPaydays(int days);
	public double getDiscount();
	public void setDiscount(double discount);
}
