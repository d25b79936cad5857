/*
 * Callbacks a listener receives about a server connection: closing, with or without a reason,
 * successful establishment, and failure with a reason.
 */
package se.quamedex.pyromgr.client;

/**
 * Interface to implement for listening to connection events.
 */

public interface ServerConnectionListener {
	
	public abstract void connectionClosed(ServerConnection conn);
	
	public abstract void connectionClosed(ServerConnection conn, String reason);
	
	public abstract void connectionEstablished(ServerConnection conn);
	
	public abstract void connectionFailed(ServerConnection conn, String reason);
}
