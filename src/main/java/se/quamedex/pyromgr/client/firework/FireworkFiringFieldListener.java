package se.quamedex.pyromgr.client.firework;

/**
 * FireworkFiringFieldListener for a FireworkFiringField object.
 */
public interface FireworkFiringFieldListener {

	/**
	 * Called from setDirty while the field's listener list is locked, on the thread that changed
	 * the field.
	 */
	public void fieldUpdated(FireworkFiringField field);
}
