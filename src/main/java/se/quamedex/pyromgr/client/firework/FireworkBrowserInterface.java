package se.quamedex.pyromgr.client.firework;

/**
 * Contract for the fireworks browser window.
 */
public interface FireworkBrowserInterface
{
	/**
	 * Reloads the listed fireworks from the handler.
	 */
	public void refresh();
	/**
	 * Shows or hides the browser window.
	 */
	public void setVisible(boolean visible);
}
