package se.quamedex.pyromgr.client.firework;

import se.quamedex.pyromgr.client.db.RecordInterface;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.stock.StockEffect;

/**
 * Defines a firework. This is the interface for a pyrotechnical display.
 *
 * <dl><dt><b>Optional Listener:</b></dt><dd>
 * {@link FireworkListener FireworkListener}</dd></dl>
 */
public interface FireworkInterface extends RecordInterface {

	/** Compares two FireworkInterface instances. */
	public int compareTo(FireworkInterface fw);

	/**
	 * The listener is informed of changes through the FireworkListener callbacks.
	 */
	public void addFireworkListener(FireworkListener listener);

	public void removeFireworkListener(FireworkListener listener);

	void enableListeners(boolean enable);


	public FireworkViewInterface getParentView();

	public void setParentView(FireworkViewInterface parentView);

	/** @param key A Fireworks unique key. */
	public void setKey(int key);

	/** @return The unique key of this fireworks. */
	public int getKey();

	/** @return A short descriptive name of this fireworks. */
	public String getName();

	/**
	 * True while the firework has no name of its own.
	 */
	public boolean isUnnamed();

	/** Set the name of the fireworks
	 *	@param n A short descriptive String name.
	 **/
	public void setName(String n);


	/** @return Further notes on this fireworks in plain text. */
	public String getNotes();

	/** Set notes on the fireworks.
	 *	@param n Plain text.
	 **/
	public void setNotes(String n);


	/** @return The owner of this fireworks. */
	public int getOwner();

	/** Set the owner of this fireworks.
	 *	@param o The new owner of this fireworks.
	 **/
	public void setOwner(int o);


	/** @return The type of this fireworks. */
	public int getType();

	/** Set the type of this fireworks.
	 *	@param t The new type of this fireworks.
	 **/
	public void setType(int t);


	/** @return True if fireworks is read only, false othervice. */
	public boolean isReadOnly();

	/** Set fireworks read only, or not.
	 *	@param t True for read only.
	 *  @return True if setting read only succeeded. */
	public boolean setReadOnly(boolean t);

	/** Get the firing panel type of this firework.
         *  @return The firing panel type.
         **/
        public FiringPanelType getFiringPanelType();

        /** Set the firing panel type of this firework.
         *  @param type The new type.
         **/
        public void setFiringPanelType(FiringPanelType type);

        /** @return When this record was created. */
        public int getCreated();

        /** Set when this record was created.
	 *	@param c When.
	 **/
	public void setCreated(int c);


	/** @return When this firework was last modified. */
	public int getWhenModified();

	/** Set when this firework was last modified.
	 *	@param w When.
	 **/
	public void setWhenModified(int w);


	/** @return When this record was deleted. */
	public int getWhenDeleted();


	/** @return Who modified or deleted this record.
	 *	@see #getWhenModified()
	 *	@see #getWhenDeleted() */
	public int getNemesis();

	/** Signals that this record has been deleted.
	 *	@param when Date of delete.
	 *	@param who Who deleted.
	 **/
	public void setDeleted(int when, int who);


	/** @return true if state has changed since opened. */
	public boolean isDirty();

	/** Sets or clears dirty state. */
	public void setDirty(boolean isDirty);


	/** close a opened Firework
	 **/
	public void close();

	/** Open a firework.
	 *  @see #open(int)
	 **/
	public void open();

	/** Open a firework.
	 *  @param index Index.
	 *  @see #open()
	 **/
	public void open(int index);

	/** Determines if a firework has been fully initialized,
	 *	and is thus ready for use.
	 *	return True if so.
	 **/
	public boolean isInitialized();

	/** Determines if all of firework is loaded/initialized and is available
	 *	to user.
	 *	@return True if so.
	 */
	public boolean isOpen();

	/**
	 * True when the current state has been saved.
	 */
	public boolean isSaved();

	/** Signals that opening the firework has finished. */
	public void openFinished();


	/** Alter fw capacity after load
            */
	void setCapacity(int cap);

	/** @return Frames per second of the firework.
	 * 	@see #getSavedDuration() */
	public int getFPS();

	/** Set frames per second of the firework.
	 *	@param fps The desired frame rate.
	 *	@see #getSavedDuration() **/
	public void setFPS(int fps);

	/** @return True if automatic addressing is enabled. */
	public boolean isAutoAddressing();

	/** Enables or disables automatic addressing.
	 *  @param autoaddressing true for enabling.
	 */
	public void setAutoAddressing(boolean autoaddressing);


	/** Returns true when new pods are automatically allocated.
	 **/
	public boolean getAutoAllocatePods();

	/** Enables or disables automatic allocation of pods.
	 **/
	public void setAutoAllocatePods(boolean autoalloc);

	/** @return Number of firing fields in firework. */
	public int getNumFields();

	/** Add a firing field to the list of the firework.
	 *	@return The new firing field.
         **/
	public FireworkFiringField addFiringField();

	/** Add a firing field to the list of the firework.
	 *  @return The new firing field.
         **/
	public FireworkFiringField addFiringField(int id);

	/** Remove a firing field.
         * @param ff The Firing field.
         */
	public void delFiringField(FireworkFiringField ff);

	/** @return The firing field with the given unique id. */
	public FireworkFiringField getFiringField(int id);

	/** @return The firing field with index index. */
	public FireworkFiringField getFiringFieldAt(int index);

	/**
	 * @return All this fireworks firing fields in the order they have
	 * been added.
	 */
	public FireworkFiringField[] getFiringFields();

	/** @return All this fireworks firing fields in ascending order if
	 * sorted is true.
	 */
	public FireworkFiringField[] getFiringFields(boolean sorted);


	/** Change the unique ID of a firing field.
	 *	@see FireworkFiringField
	 */
	public boolean changeFiringFieldKey(int oldKey, int newKey);

	/** @return The number of pods in the firework. */
	public int getNumPods();

        /**
         * The maximum number of pods this firework may hold.
         */
        public int getMaxNumPods();

        public void setMaxNumPods(int mnp);

	/** @return The pod at channel chan(ascending order).
	 * @param chan The channel in firework.
	 **/
	public FireworkPod getPodFromChan(int chan);

	/**
	 * @return All pods in firework.
	 */
	public FireworkPod[] getPods();

	/** Get a array of all pods.
	 *	@param sorted If true, the pods will be ordered by their channel
	 * number.
	 **/
	public FireworkPod[] getPods(boolean sorted);

	/** Change the ID-key of an ignition.
	 *
	 *	@see FireworkIgnition
	 */
	public boolean changeIgnitionKey(int oldKey, int newKey);

	/** Change the ID-key of a pod.
	 *
	 *	@see FireworkPod
	 */
	public boolean changePodKey(int oldKey, int newKey);


	/**
	 * Returns a rack ID not yet in use for the given rack type.
	 */
	public int getAvailableRackID(int type);

	/** @return Number of racks in firework. */
	public int getNumRacks();

	/** @return The rack with the index id. */
	public FireworkRack getRackFromID(int id);

	/** Change the ID-key of a rack.
	 *	@see FireworkRack
	 **/
	public boolean changeRackKey(int oldKey, int newKey);


	/** @return The number of positions (displays) in the firework. */
	public int getNumPositions();

	/** Adds an empty position to the firework.
	 *	@return The new position.
	 ***/
	public FireworkPosition addPos();

	/** Adds an empty position to the firework with key key.
	 *	@param key New position has key key.
	 *	@return The new position.
	 ***/
	public FireworkPosition addPos(int key);


	/** Delete a position from the firework.
	 *	@param p The position to delete.
	 *	@see #addPos()
	 **/
	public void delPos(FireworkPosition p);

	/** @return The position with idkey key. */
	public FireworkPosition getPos(int key);

	/** @return The position at index id. */
	public FireworkPosition getPosAt(int id);

	/**
	 * @return All positions in the order they have
	 * been added.
	 */
	public FireworkPosition[] getPositions();

	/** @return All positions in the order they have
	 * been added, or ascending order if sorted is true.
	 */
	public FireworkPosition[] getPositions(boolean sorted);

	/** Change the ID-key of a position.
	 * @see FireworkPosition
	 **/
	public boolean changePositionKey(int oldKey, int newKey);

	/** Set when addIgnition is allowed to add a physical ignition to the
	 *	firework, or not.
	 *	@param t If false, no physical additions of ignitions will be made
	 *	by addIgnition()
	 *	@return True if setting ignition count change OK.
	 **/
	public boolean setAddIgnitionEnabled(boolean t);


	/** @return True if addIgnition is allowed to add a physical ignition,
	 *  false otherwise.*/
	public boolean isAddIgnitionEnabled();

	/**
	 * Adds an ignition and returns an index for it.
	 */
	public int addIgnition(FireworkIgnition newIgnition);


	/**
	 * Deletes the ignition at the given index.
	 */
	public int delIgnition(int index);

	public int delIgnition(FireworkIgnition ignition);


	/**
	 * Duplicates the ignition at the given index.
	 */
	public int dupIgnition(int index);

	public int dupIgnition(FireworkIgnition old);


	/** @return The ignition found with IDnumber = key.
        **/
	public FireworkIgnition getIgnition(int key);

	/** @return The ignition at index key.
        **/
	public FireworkIgnition getIgnitionAtIndex(int key);

	/**
	 * Returns the index of the given ignition within the firework.
	 */
	public int getIndexForIgnition(FireworkIgnition ignition);


	/** Returns the insert index for the given time.
	 *	@param seekTime Desired time.
	 *	@param timeByTime Selects how seekTime is treated. */
	public int getInsertPositionForTime(int seekTime, int timeByTime);

	/**
	 * The number of ignitions currently held.
	 */
	public int getNumIgnitions();

	/**
	 * The ignition count recorded at the last save.
	 */
	public int getNumSavedIgnitions();

	public void setNumSavedIgnitions(int numSaved);

        /**
         * The estimated total price of the display.
         */
        public double getEstimatedPrice();

	public void setEstimatedPrice(double price);

	/**
	 * The duration recorded at the last save.
	 */
	public int getSavedDuration();

	public void setSavedDuration(int duration);

	/**
	 * Removes the chain held under the given sequence number and returns it.
	 */
	public FireworkChainedIgnition delChain(int seqNo);

	/**
	 * Inserts a chain at the given sequence number.
	 */
	public FireworkChainedIgnition insertChain(int seqNo, FireworkChainedIgnition chain);

	public void updateChain(int chseqNo,  FireworkChainedIgnition chain);

	public void setEffect(int seqNo, StockEffect effect);

	/**
	 * Sets the delay of the ignition with the given sequence number.
	 */
	public long setDelay(int seqNo, int delay);

	public int setInTime(int seqNo, int time);

	public int setTime(int seqNo, int time);

	public void setIgnorePrefire(int igns[], boolean t);

	/**
	 * True when ignitions are timed by in-time rather than by time.
	 */
	public boolean getTimeByInTime();

	public void setTimeByInTime(boolean t);

	/**
	 * Counts how often the effect is used in this firework.
	 */
	public int countEffect(StockEffect fx);

        public int getUsage(StockEffect fx);

	public int subtractEffectFromCount(StockEffect fx);


	/**
	 * Renumbers ignition IDs after changes.
	 */
	void updateIDNumbers();
}
