/*
 * Holds employee data under an integer key: employee number, an int employed value and two
 * next-of-kin values as ints; unlike customers and suppliers, it has no contact getter.
 */
package se.quamedex.pyromgr.client.contacts;

public interface EmployeeInfoInterface
{
	public int getKey();
	public void setKey(int key);
	
	public int getEmployeeNumber();
	public void setEmployeeNumber(int nr);	
	public int getEmployed();
	public void setEmployed(int employed);
	public int getNextOfKin();
	public void setNextOfKin(int nok);
	public int getNextOfKin2();
	public void setNextOfKin2(int nok);
}
