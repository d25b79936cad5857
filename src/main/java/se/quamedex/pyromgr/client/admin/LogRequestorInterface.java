package se.quamedex.pyromgr.client.admin;

/**
 * A requestor of log entries should implement this interface so that all log entries can be reported back.
 */
public interface LogRequestorInterface
{
	/**
	 * All log entries should be reported back through this interface.
	 */
	public void handleLogEntry(ServerLogEntry entry);
}
