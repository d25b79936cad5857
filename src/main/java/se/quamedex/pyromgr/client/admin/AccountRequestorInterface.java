package se.quamedex.pyromgr.client.admin;

/**
 * A requestor of accounts should implement this interface so that all updates can be reported back.
 */
public interface AccountRequestorInterface
{
	/**
	 * This is called once for each account update reported back to the requestor.
	 */
	public void updateAccount(ServerAccount acc);
}
