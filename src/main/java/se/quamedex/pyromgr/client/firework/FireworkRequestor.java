/*
 * Callback through which a requester is handed a firework via receiveFirework.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkRequestor
{
	void receiveFirework(FireworkInterface firework);
}
