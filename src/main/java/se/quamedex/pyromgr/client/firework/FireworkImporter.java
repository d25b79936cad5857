/*
 * Contract for obtaining a firework, given a connection to the server.
 */
package se.quamedex.pyromgr.client.firework;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

public interface FireworkImporter
{
	/**
	 * The interface sets no rule for null results or failures.
	 */
	public FireworkInterface importFirework(ServerConnectionInterface serverConnection);
}
