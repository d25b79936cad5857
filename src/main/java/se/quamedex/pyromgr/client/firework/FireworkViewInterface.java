/*
 * Contract for a firework editing view: it exposes its server connection and frame, a time
 * position with paused, simulating and saving states, and paired enabled-check and action methods
 * for commands on ignitions, pods, racks, music tracks and firework properties.
 */
package se.quamedex.pyromgr.client.firework;

public interface FireworkViewInterface
{
    /**
     * Save-state codes; the values are not consecutive, so compare states by equality.
     */
    public static final int SAVESTATE_NONE = 0;
    public static final int SAVESTATE_CREATING = 1;
    public static final int SAVESTATE_SAVING = 7;

    se.quamedex.pyromgr.client.ServerConnectionInterface getConnection();
    se.quamedex.pyromgr.client.ui.PMFrame getFrame();
	void openFinished();

	FireworkInterface getFirework();
	long getTime();
	void setTime(long time);

	boolean isPaused();
	boolean isSimulating();
	boolean isSaving();
	void continueSaving(); 

	boolean isDeselTrackEnabled();
	void doDeselectMusicTrack();

	boolean isSelTrackEnabled();
	void doSelectMusicTrack();
    void setMusicFile(java.io.File file);

	/**
	 * Each is...Enabled query pairs with the do... action that follows it.
	 */
	boolean isAddIgnitionEnabled();
	void doAddIgnition();

	boolean isDelIgnitionEnabled();
	void doDelIgnition();

	boolean isDupIgnitionEnabled();
	void doDupIgnition();

	boolean isAddPodEnabled();
	void doAddPod();

	boolean isAddRackEnabled();
	void doAddRack();

	boolean isEditFireworkPropertiesEnabled();
	void doEditFireworkProperties();

	boolean isVisible();
	void setVisible(boolean val);
}
