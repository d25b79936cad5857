/*
 * Models a firework show for editing and display: a list of ignitions kept in time order,
 * positions that own pods and racks, firing fields, and listeners told about changes. The expected
 * life cycle is construct, open(capacity) to allocate the lists, add the loaded content, then
 * openFinished() to sort, clear the dirty flag and start a one-shot timer that renumbers IDs;
 * close() releases everything. Ignitions live both in the ordered list and in a key-to-ignition
 * map, and every method that adds, replaces or removes one updates both. Ignitions that are not
 * chained carry a delay measured from the previous such ignition and a sequential ID; chained ones
 * get ID -1. Listener calls are made on copies of the listener list.
 */
package se.quamedex.pyromgr.client.firework;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.ResourceBundle;

import javax.swing.Timer;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.equipment.FiringPanelType;
import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.prefs.Preferences;
import se.quamedex.pyromgr.client.stock.StockEffect;
import se.quamedex.pyromgr.client.ui.StringConstants;

/**
 * The show's key comes from Record. isSaved treats any key above 0 as saved, so the no-key
 * constructors produce an unsaved show with key 0.
 */
public class Firework extends Record implements FireworkInterface
{
	private String mName = StringConstants.UNNAMEDLC;
	private String mNotes = "";
	private int mOwner = -1;
	private int mType = 0;
	/**
	 * Set true only by openFinished and false only by close.
	 */
	private boolean mIsInitialized = false;
	/**
	 * Set by open and cleared by close; while false, getPos and changeIgnitionKey find nothing,
	 * which also turns off the duplicate-key check in addPos.
	 */
	private boolean mIsOpen = false;
	/**
	 * Set by most mutators, cleared by openFinished, and restored to its earlier value by
	 * IDFixAction so that background renumbering does not mark the show as modified.
	 */
	private boolean mIsDirty = false;

	/**
	 * All four hold -1 until set; setDeleted writes mDeleted and mNemesis together.
	 */
	private int mCreated = -1, mModified = -1, mDeleted = -1, mNemesis = -1;

	/**
	 * mIgnitions is allocated by setCapacity and held in schedule order by sortByTime and the
	 * insert logic; mFiringFields is created by open or by the copy constructor and is used as its
	 * own lock.
	 */
	private ArrayList mFiringFields, mIgnitions;
	private ArrayList mPositions;
	private LinkedList mListeners;
	/**
	 * Index of ignitions by key. setCapacity rebuilds it from mIgnitions, and each add, replace or
	 * delete below updates it so getIgnition stays in step with the list.
	 */
	private HashMap mIgnMap;
	private int mNumSavedIgnitions;
	private int mSavedDuration;
	private double mEstimatedPrice;
	private FiringPanelType mFiringPanelType;
	/**
	 * Gates only sendUpdateNotification; the specific add and remove callbacks such as
	 * ignitionAdded or positionAdded are sent whether or not this flag is set.
	 */
	private boolean mIsListenersEnabled;
	/**
	 * Usage histogram that maps a StockEffect to its EffectCounter, filled by countEffect and read
	 * by getUsage.
	 */
	private HashMap mEffectsMap;
	private boolean mTimeByInTime;
	/**
	 * Kept within 1..100 by setFPS; the constructors start it at 25 or copy it from the source
	 * show.
	 */
	private int mFPS;
	private boolean mIsAutoAddressing;
	private boolean mIsAutoAllocatingPods;
	/**
	 * Stored, returned and copied here; no method in this class compares it with getNumPods.
	 */
	private int mMaxPodCount = Integer.MAX_VALUE;

	private static final String COPY;

	/**
	 * Built once at class load from the resource bundle for the user's locale, so a copy of a show
	 * named "Finale" becomes "Finale (…)" with the localized word in the parentheses.
	 */
	static
	{
		ResourceBundle resources = ResourceBundle.getBundle("Pyro_Managerstrings", Preferences.getUserLocale());

		COPY = "(" + resources.getString("copy" ) + ")";
	}

	/**
	 * View that openFinished forwards its completion to when one is set.
	 */
	private FireworkViewInterface mParentView;

	public Firework()
	{
		this( false);
	}

	public Firework( boolean timeByInTime)
	{
		this( 0, timeByInTime);
	}

	/**
	 * The lists stay null until open or setCapacity runs, so getNumIgnitions and getNumPositions
	 * return 0 until then. The effects map is sized ahead for 250 entries.
	 */
	public Firework( int key, boolean timeByInTime)
	{
		super( key);

		mIgnitions = null;
		mTimeByInTime = timeByInTime;
		mFPS = 25;
		mNumSavedIgnitions = 0;
		mIsAutoAddressing = true;
		mIsAutoAllocatingPods = true;
		mIsListenersEnabled = true;
		mEffectsMap = new HashMap( 250);
	}

	/**
	 * Deep-copies positions, pods, racks and ignitions into new objects and keeps the source's
	 * key. Old positions are mapped to new ones by object identity, and pods and racks by their
	 * old keys, so each copied ignition points at the copied equipment. Firing fields are not
	 * copied; one new field is added at the end. The name gets the localized copy suffix, and the
	 * object is left unopened and dirty.
	 */
	public Firework( Firework copy)
	{
		super( copy.getKey());

		mIgnitions = null;
		mTimeByInTime = copy.getTimeByInTime();
		mFPS = copy.getFPS();
		mNumSavedIgnitions = copy.getNumSavedIgnitions();
		mIsAutoAddressing = copy.mIsAutoAddressing;
		mIsAutoAllocatingPods = copy.mIsAutoAllocatingPods;
		mIsListenersEnabled = true;
		mEffectsMap = new HashMap( 250);
		setFiringPanelType( copy.getFiringPanelType());
		// Must run before any addIgnition below, because it creates mIgnitions and mIgnMap.
		setCapacity( copy.getNumIgnitions());
		setDirty( true);

		setMaxNumPods( copy.getMaxNumPods());
		setName( copy.getName() + " " + COPY);
		setNotes( copy.getNotes());
		setType( copy.getType());

		int numPositions = copy.getNumPositions();
		// Maps sized at 1.5 times the expected entries. Pods and racks are keyed by Integer of
		// their old key, and positions by the old position object.
		HashMap podMap = new HashMap( (int)(copy.getNumPods() * 1.5));
		HashMap posMap = new HashMap( (int)(numPositions * 1.5));
		HashMap rackMap = new HashMap( (int)(copy.getNumRacks() * 1.5));
		FireworkPosition curPos, newPos;
		FireworkPod curPod, pods[];
		FireworkIgnition curIgn, newIgn;
		FireworkChainedIgnition curChained, newChained;

		// mPositions has no initializer, so it is null here; it is sized at twice the source's
		// position count.
		if( mPositions == null)
		{
			mPositions = new ArrayList( numPositions * 2);
		}

		for( int posIdx = 0; posIdx < numPositions; posIdx++)
		{
			curPos = copy.getPosAt( posIdx);

			if( curPos != null)
			{
				// The new object is not open, so getPos returns null and addPos adds the position
				// without a duplicate-key check. No listener is registered yet, so positionAdded
				// reaches nobody.
				newPos = addPos();

				newPos.setAbbrevation( curPos.getAbbrevation());
				newPos.setBaseChan( curPos.getBaseChan());
				newPos.setBaseRack( curPos.getBaseRack());
				newPos.setName( curPos.getName());
				newPos.setNote( curPos.getNote());
				posMap.put( curPos, newPos);

				pods = curPos.getPods();

				if( pods != null)
				{
					for( int podIdx = 0; podIdx < pods.length; podIdx++)
					{
						curPod = newPos.addPod();
						curPod.setBaseOutlet( pods[ podIdx].getBaseOutlet());
						curPod.setChan( pods[ podIdx].getChan());
						curPod.setNotes( pods[ podIdx].getNotes());
						curPod.setType( pods[ podIdx].getType());
						curPod.setLocation( pods[ podIdx].getXPos(), pods[ podIdx].getYPos(), pods[ podIdx].getZPos());
						curPod.setRotation( pods[ podIdx].getRotation());
						curPod.setTiltAngle( pods[ podIdx].getTiltAngle());
						curPod.setLocked( pods[ podIdx].isLocked());
						podMap.put( new Integer( pods[ podIdx].getKey()), curPod);
					}
				}

				FireworkRack racks[] = curPos.getRacks();

				if( racks != null)
				{
					for( int rackIdx = 0; rackIdx < racks.length; rackIdx++)
					{
						FireworkRack curRack, newRack;

						curRack = racks[ rackIdx];
						newRack = newPos.addRack( curRack.getType());
						newRack.setID( curRack.getID());
						newRack.setLocation( curRack.getXPos(), curRack.getYPos(), curRack.getZPos());
						newRack.setNotes( curRack.getNotes());
						newRack.setRotation( curRack.getRotation());
						newRack.setTiltAngle( curRack.getTiltAngle());
						newRack.setLocked( curRack.isLocked());
						rackMap.put( new Integer( curRack.getKey()), newRack);
					}
				}

				newPos.setMaxNumPods( curPos.getMaxNumPods());
				newPos.setMaxNumRacks( curPos.getMaxNumRacks());
			}
		}

		int numIgnitions = copy.getNumIgnitions();

		for( int idx = 0; idx < numIgnitions; idx++)
		{
			curIgn = copy.getIgnitionAtIndex( idx);

			// Only masters are rebuilt. Non-master chained entries are skipped here because
			// insertChain recreates the whole chain from the master's children.
			if( curIgn instanceof FireworkChainedIgnition)
			{
				curChained = (FireworkChainedIgnition)curIgn;

				if( curChained.isMaster())
				{
					// The master is added first as a plain key-0 ignition at the master's time.
					// insertChain(idx, …) then turns that entry into a chain filled from
					// curChained and adds the chain's children to the list.
					newIgn = new FireworkIgnition( 0, this, curChained.getTime());

					if( curChained.getPos() != null)
					{
						newIgn.setPos( (FireworkPosition)posMap.get( curChained.getPos()));
					}

					if( curChained.getPod() != null)
					{
						newIgn.setPod( (FireworkPod)podMap.get( new Integer( curChained.getPod().getKey())), curChained.getPodIdx());
					}

					newChained = insertChain( addIgnition( newIgn), curChained);
					newChained.setNote( curChained.getNote());

					if( curChained.getRack() != null)
					{
						newChained.setRack( (FireworkRack)rackMap.get( new Integer( curChained.getRack().getKey())), curChained.getRackIdx());
					}

					// Copies rack and note down the first-child path only, one level per
					// iteration, and stops where the new chain has no children.
					while( newChained.getNumChildren() > 0)
					{
						curChained = curChained.getChild( 0);
						newChained = newChained.getChild( 0);

						if( curChained.getRack() != null)
						{
							newChained.setRack( (FireworkRack)rackMap.get( new Integer( curChained.getRack().getKey())), curChained.getRackIdx());
						}

						newChained.setNote( curChained.getNote());
					}
				}
			}
			else
			{
				// Plain ignitions copy time, effect, prefire flag, note, position, pod, rack and
				// preferred angle; addIgnition then places the copy in time order and sets its
				// delay and ID.
				newIgn = new FireworkIgnition( 0, this, curIgn.getTime(), curIgn.getEffect());
				newIgn.setIgnoresPrefire( curIgn.getIgnoresPrefire());
				newIgn.setNote( curIgn.getNote());

				if( curIgn.getPos() != null)
				{
					newIgn.setPos( (FireworkPosition)posMap.get( curIgn.getPos()));
				}

				if( curIgn.getPod() != null)
				{
					newIgn.setPod( (FireworkPod)podMap.get( new Integer( curIgn.getPod().getKey())), curIgn.getPodIdx());
				}

				if( curIgn.getRack() != null)
				{
					newIgn.setRack( (FireworkRack)rackMap.get( new Integer( curIgn.getRack().getKey())), curIgn.getRackIdx());
				}

				newIgn.setPreferredAngle( curIgn.getPreferredAngle());
				addIgnition( newIgn);
			}
		}

		// mFiringFields is still null here because open has not run.
		if( mFiringFields == null)
		{
			mFiringFields = new ArrayList( 5);
		}

		addFiringField();
	}

	/**
	 * Locks on this object, like getListeners and removeFireworkListener. Null is rejected, and a
	 * listener already present (by equals) is not added twice.
	 */
	public synchronized void addFireworkListener( FireworkListener l)
	{
		if( l == null)
		{
			throw new NullPointerException( "null firework listener!");
		}

		if( mListeners == null)
		{
			mListeners = new LinkedList();
		}

		if( !mListeners.contains( l))
		{
			mListeners.add( l);
		}
	}

	// Returns null if no listeners are registered. The reader thread notifies while the event thread
	// adds and removes views, so this iterates over a copy taken under the same lock.
	protected synchronized Iterator getListeners()
	{
		return( mListeners != null ? new ArrayList( mListeners).iterator() : null);
	}

	protected int getNumListeners()
	{
		return( mListeners != null ? mListeners.size() : 0);
	}

	/**
	 * The list is set back to null when its last listener leaves, so getListeners returns null and
	 * the notify loops do nothing.
	 */
	public synchronized void removeFireworkListener( FireworkListener l)
	{
		if( mListeners != null)
		{
			mListeners.remove( l);

			if( mListeners.size() == 0)
			{
				mListeners = null;
			}
		}
	}

	/**
	 * Re-enabling sends one fireworkUpdated so that views catch up with changes made while
	 * notifications were off.
	 */
	public void enableListeners( boolean enable)
	{
		mIsListenersEnabled = enable;

		if( enable)
		{
			sendUpdateNotification();
		}
	}

	/**
	 * Compares in this order: ignition count, positions, rack count, pod count, ignition details,
	 * rack details. It returns the first nonzero result, so 12 ignitions against 10 gives 2
	 * without looking further. Zero means equal by these checks.
	 */
	public int compareTo( FireworkInterface fi)
	{
		int res = 0;

		res = getNumIgnitions() - fi.getNumIgnitions();

		if( res == 0)
		{
			res = comparePositionsTo( fi);

			if( res == 0)
			{
				res = getNumRacks() - fi.getNumRacks();

				if( res == 0)
				{
					res = getNumPods() - fi.getNumPods();

					if( res == 0)
					{
						res = compareIgnitionsTo( fi);

						if( res == 0)
						{
							res = compareRacksTo( fi);
						}
					}
				}
			}
		}

		return( res);
	}

	/**
	 * Pairs ignitions by key through fi.getIgnition; a key missing in fi gives -1. For each pair
	 * it compares time, effect key (a null effect ranks below a non-null one), note, pod key and
	 * pod index, rack key and rack index, prefire flag (a difference gives 1), then position key.
	 * It stops at the first difference.
	 */
	public int compareIgnitionsTo( FireworkInterface fi)
	{
		int res = 0;
		FireworkIgnition myIgn, fiIgn;
		int numIgnitions = getNumIgnitions();

		res = numIgnitions - fi.getNumIgnitions();

		if( res == 0)
		{
			for( int idx = 0; idx < numIgnitions; idx++)
			{
				myIgn = getIgnitionAtIndex( idx);
				fiIgn = fi.getIgnition( myIgn.getKey());

				if( fiIgn == null)
				{
					res = -1;
				}
				else
				{
					res = myIgn.getTime() - fiIgn.getTime();

					if( res == 0)
					{
						if( myIgn.getEffect() != null)
						{
							if( fiIgn.getEffect() == null)
							{
								res = 1;
							}
							else
							{
								res = myIgn.getEffect().getKey() - fiIgn.getEffect().getKey();
							}
						}
						else if( fiIgn.getEffect() != null)
						{
							res = -1;
						}
					}
				}

				if( res == 0)
				{
					res = myIgn.getNote().compareTo( fiIgn.getNote());
					if( res == 0)
					{
						if( myIgn.getPod() != null)
						{
							if( fiIgn.getPod() == null)
							{
								res = 1;
							}
							else
							{
								res = myIgn.getPod().getKey() - fiIgn.getPod().getKey();

								if( res == 0)
								{
									res = myIgn.getPodIdx() - fiIgn.getPodIdx();
								}
							}
						}
						else if( fiIgn.getPod() != null)
						{
							res = -1;
						}

						if( res == 0)
						{
							if( myIgn.getRack() != null)
							{
								if( fiIgn.getRack() == null)
								{
									res = 1;
								}
								else
								{
									res = myIgn.getRack().getKey() - fiIgn.getRack().getKey();

									if( res == 0)
									{
										res = myIgn.getRackIdx() - fiIgn.getRackIdx();
									}
								}
							}
							else if( fiIgn.getRack() != null)
							{
								res = -1;
							}
						}

						if( res == 0)
						{
							if( myIgn.getIgnoresPrefire() != fiIgn.getIgnoresPrefire())
							{
								res = 1;
							}
							else
							{
								// getPos is dereferenced without a null check; addIgnition assigns
								// the first position to any ignition added without one.
								res = (myIgn.getPos().getKey() - fiIgn.getPos().getKey());
							}
						}
					}
				}

				if( res != 0)
				{
					break;
				}
			}
		}

		return( res);
	}

	/**
	 * Walks this show's positions in abbreviation order and finds each one in fi by key; a missing
	 * position gives 1. For each of this side's pods it finds the pod with the same key in fi's
	 * position, then compares channel, base outlet, type key, rotation, x, y, z, notes, type key
	 * again and locked state. The inner break leaves res nonzero, and the check after the loop
	 * then ends the outer walk.
	 */
	public int comparePodsTo( FireworkInterface fi)
	{
		int res = 0;
		FireworkPosition myPos[] = getPositions(), fiPos;
		FireworkPod myPod, fiPod;
		FireworkPod myPods[];
		int idx, podCount;

		idx = 0;
		myPod = null;

		while( idx < (myPos != null ? myPos.length : 0))
		{
			fiPos = fi.getPos( myPos[ idx].getKey());

			if( fiPos == null)
			{
				res = 1;

				break;
			}

			myPods = myPos[ idx].getPods();

			podCount = (myPods != null ? myPods.length : 0);

			for( int podIdx = 0; podIdx < podCount; podIdx++)
			{
				myPod = myPods[ podIdx];
				fiPod = fiPos.getPod( myPod.getKey());

				if( fiPod == null)
				{
					res = 1;

					break;
				}

				res = myPod.getChan() - fiPod.getChan();

				if( res != 0)
				{
					break;
				}

				res = myPod.getBaseOutlet() - fiPod.getBaseOutlet();

				if( res != 0)
				{
					break;
				}

				res = myPod.getTypeKey() - fiPod.getTypeKey();

				if( res != 0)
				{
					break;
				}

				res = myPod.getRotation() - fiPod.getRotation();

				if( res != 0)
				{
					break;
				}

				res = myPod.getXPos() - fiPod.getXPos();

				if( res != 0)
				{
					break;
				}

				res = myPod.getYPos() - fiPod.getYPos();

				if( res != 0)
				{
					break;
				}

				res = myPod.getZPos() - fiPod.getZPos();

				if( res != 0)
				{
					break;
				}

				res = myPod.getNotes().compareTo( fiPod.getNotes());

				if( res != 0)
				{
					break;
				}

				res = myPod.getType().getKey() - fiPod.getType().getKey();

				if( res != 0)
				{
					break;
				}

				if( myPod.isLocked() != fiPod.isLocked())
				{
					res = 1;

					break;
				}
			}

			if( res != 0)
			{
				break;
			}
			else
			{
				idx++;
			}
		}

		return( res);
	}

	/**
	 * Counts must match first. Each position is then looked up in fi by key and compared on name,
	 * abbreviation, note, base channel, base rack, pod count and rack count. A position whose key
	 * fi lacks is passed over, leaving res at 0.
	 */
	public int comparePositionsTo( FireworkInterface fi)
	{
		int res = getNumPositions() - fi.getNumPositions();

		if( res == 0)
		{
			FireworkPosition myPos[] = getPositions(), fiPos;

			if( myPos != null && myPos.length > 0)

			{
				for( int idx = 0; idx < myPos.length; idx++)
				{
					fiPos = fi.getPos( myPos[ idx].getKey());

					if( fiPos != null)
					{
						res = myPos[ idx].getName().compareTo( fiPos.getName());

						if( res == 0)
						{
							res = myPos[ idx].getAbbrevation().compareTo( fiPos.getAbbrevation());

							if( res == 0)
							{
								res = myPos[ idx].getNote().compareTo( fiPos.getNote());

								if( res == 0)
								{
									res = myPos[ idx].getBaseChan() - fiPos.getBaseChan();

									if( res == 0)
									{
										res = myPos[ idx].getBaseRack() - fiPos.getBaseRack();

										if( res == 0)
										{
											res = myPos[ idx].getNumPods() - fiPos.getNumPods();

											if( res == 0)
											{
												res = myPos[ idx].getNumRacks() - fiPos.getNumRacks();
											}
										}
									}
								}
							}
						}
					}

					if( res != 0)
					{
						break;
					}
				}
			}
		}

		return( res);
	}

	/**
	 * Same walk as comparePodsTo, for racks: ID, rotation, x, y, z, notes, tilt angle, type key,
	 * locked. Tilt angles count as equal within 0.01, so 12.004 against 12.0 passes and 12.02
	 * against 12.0 gives 1.
	 */
	public int compareRacksTo( FireworkInterface fi)
	{
		int res = 0;
		FireworkPosition myPos[] = getPositions(), fiPos;
		FireworkRack myRack, fiRack;
		FireworkRack myRacks[];
		int idx, rackCount;

		idx = 0;

		while( idx < (myPos != null ? myPos.length : 0))
		{
			fiPos = fi.getPos( myPos[ idx].getKey());

			if( fiPos == null)
			{
				res = 1;

				break;
			}

			myRacks = myPos[ idx].getRacks();

			rackCount = (myRacks != null ? myRacks.length : 0);
			myRack = null;

			for( int rackIdx = 0; rackIdx < rackCount; rackIdx++)
			{
				myRack = myRacks[ rackIdx];
				fiRack = fiPos.getRack( myRack.getKey());

				if( fiRack == null)
				{
					res = 1;

					break;
				}

				res = myRack.getID() - fiRack.getID();

				if( res != 0)
				{
					break;
				}

				res = myRack.getRotation() - fiRack.getRotation();

				if( res != 0)
				{
					break;
				}

				res = myRack.getXPos() - fiRack.getXPos();

				if( res != 0)
				{
					break;
				}

				res = myRack.getYPos() - fiRack.getYPos();

				if( res != 0)
				{
					break;
				}

				res = myRack.getZPos() - fiRack.getZPos();

				if( res != 0)
				{
					break;
				}

				res = myRack.getNotes().compareTo( fiRack.getNotes());

				if( res != 0)
				{
					break;
				}

				// Hack for comparing floating point to avoid rounding problems
				res = Math.abs(myRack.getTiltAngle() - fiRack.getTiltAngle()) >= 0.01 ? 1 : 0;

				if( res != 0)
				{
					break;
				}

				res = myRack.getType().getKey() - fiRack.getType().getKey();

				if( res != 0)
				{
					break;
				}

				if( myRack.isLocked() != fiRack.isLocked())
				{
					res = 1;

					break;
				}
			}

			if( res != 0)
			{
				break;
			}
			else
			{
				idx++;
			}
		}

		return( res);
	}

	public FireworkViewInterface getParentView()
	{
		return( mParentView);
	}

	public void setParentView( FireworkViewInterface parent)
	{
		mParentView = parent;
	}

	/**
	 * Builds a fresh key map from the current list at the new capacity, then grows or creates
	 * mIgnitions. When mIgnitions is null, getNumIgnitions is 0 and the map starts empty.
	 * ensureCapacity only grows the list, so a smaller capacity leaves it as it is.
	 */
	public void setCapacity( int newCapacity)
	{
		int numIgns = getNumIgnitions();
		FireworkIgnition ign = null;

		if( mIgnMap != null)
		{
			mIgnMap.clear();
		}

		mIgnMap = new HashMap( newCapacity);

		for( int idx = 0; idx < numIgns; idx++)
		{
			ign = getIgnitionAtIndex( idx);
			mIgnMap.put( new Integer( ign.getKey()), ign);
		}

		if( mIgnitions != null)
		{
			mIgnitions.ensureCapacity( newCapacity);
		}
		else
		{
			mIgnitions = new ArrayList( newCapacity);
		}
	}

	public int getCreated()
	{
		return( mCreated);
	}

	public void setCreated( int when)
	{
		mCreated = when;
	}

	public int getWhenModified()
	{
		return( mModified);
	}

	public void setWhenModified( int when)
	{
		mModified = when;
	}

	public int getWhenDeleted()
	{
		return( mDeleted);
	}

	public int getNemesis()
	{
		return( mNemesis);
	}

	public void setDeleted( int when, int nemesis)
	{
		mDeleted = when;
		mNemesis = nemesis;
	}

	public String getName()
	{
		return( mName);
	}

	/**
	 * setName stores the placeholder for blank names, so a show named with spaces only counts as
	 * unnamed, as does one never named.
	 */
	public boolean isUnnamed()
	{
		return( getName().compareTo( StringConstants.UNNAMEDLC) == 0);
	}

	/**
	 * A null name throws; an empty or whitespace-only name is replaced by the lowercase unnamed
	 * placeholder. Either stored name marks the show dirty.
	 */
	public void setName( String name)
	{
		if( name == null)
		{
			throw new NullPointerException( "name cannot be null in a firework!");
		}
		else
		{
			if( name.trim().length() == 0)
			{
				name = StringConstants.UNNAMEDLC;
			}

			mName = name;
			setDirty( true);
		}
	}

	public int getOwner()
	{
		return( mOwner);
	}

	public void setOwner( int owner)
	{
		mOwner = owner;
	}

	public int getType()
	{
		return( mType);
	}

	public void setType( int type)
	{
		mType = type;
	}

	private boolean mReadOnly = false;

	public boolean isReadOnly()
	{
		return( mReadOnly);
	}

	/**
	 * Returns the earlier value so a caller can restore it after a temporary change.
	 */
	public boolean setReadOnly( boolean readOnly)
	{
		boolean prevVal = isReadOnly();

		mReadOnly = readOnly;

		return( prevVal);
	}

	public FiringPanelType getFiringPanelType()
	{
		return( mFiringPanelType);
	}

	/**
	 * Reworks the layout only when replacing one non-null panel type with a different one. If the
	 * new panel has fewer channels than there are pods, it returns early: nothing is stored and no
	 * one is notified. Otherwise it may reassign base channels, then moves every pod to the new
	 * default pod type or deletes pods. In all other cases the type is just stored. Each path that
	 * reaches the end marks the show dirty and notifies.
	 */
	public void setFiringPanelType( FiringPanelType type)
	{
		if(( mFiringPanelType != null) && ( type != null) && ( mFiringPanelType != type))
		{
			PodType newPodType = type.getDefaultPodType();
			int numPositions = getNumPositions();
			int numPods = getNumPods();

			if( type.getNumChans() < numPods)
			{
				return;
			}

			int numFreePods = (type.getNumChans() - numPods);
			// Integer share of spare channels per position, and 0 when there are no positions. Any
			// remainder from the division is left after the last block.
			int numFreePodsPerPos = (numPositions > 0 ? (numFreePods / numPositions) : 0);
			FireworkPosition curPos;
			FireworkPod curPods[];
			boolean swapNodes = false;

			outer:
			{
				for( int posIdx = 0; posIdx < numPositions; posIdx++)
				{
					curPos = getPosAt( posIdx);

					if( curPos != null)
					{
						curPods = curPos.getPods();

						if( curPods != null)
						{
							for( int podIdx = 0; podIdx < curPods.length; podIdx++)
							{
								// Only a pod channel strictly above the new channel count triggers
								// the re-layout.
								if( curPods[ podIdx].getChan() > type.getNumChans())
								{
									swapNodes = true;
									break outer;
								}
							}
						}
					}
				}
			}

			if( swapNodes)
			{
				// Reset base channel numbers
				int curChan = 0;

				for( int posIdx = 0; posIdx < numPositions; posIdx++)
				{
					curPos = getPosAt( posIdx);

					if( curPos != null)
					{
						int endChan = curChan + curPos.getNumPods() + numFreePodsPerPos - 1;

						curPos.setBaseChan( curChan);
						curChan = endChan + 1;
					}
				}
			}

			if( newPodType != null)
			{
				// Switch all pods to the default pod type, deleting those that can't take it

				for( int posIdx = 0; posIdx < numPositions; posIdx++)
				{
					FireworkPod[] pods;

					curPos = getPosAt( posIdx);
					pods = (curPos != null ? curPos.getPods() : null);

					if( pods != null)
					{
						for( int podIdx = 0; podIdx < pods.length; podIdx++)
						{
							// A pod whose setType returns false cannot take the new default type
							// and is deleted from its position.
							if( pods[ podIdx].setType( newPodType) == false)
							{
								curPos.deletePod( pods[ podIdx].getKey());
							}
						}
					}
				}
			}
			else
			{
				// Clear out all pods if there's no default pod type

				for( int posIdx = 0; posIdx < numPositions; posIdx++)
				{
					FireworkPod[] pods;

					curPos = getPosAt( posIdx);
					pods = (curPos != null ? curPos.getPods() : null);

					if( pods != null)
					{
						for( int podIdx = 0; podIdx < pods.length; podIdx++)
						{
							curPos.deletePod( pods[ podIdx].getKey());
						}
					}
				}
			}
		}

		mFiringPanelType = type;
		setDirty( true);
		sendUpdateNotification();
	}

	public String getNotes()
	{
		return( mNotes);
	}

	/**
	 * Null notes are stored as an empty string, so getNotes never returns null.
	 */
	public void setNotes( String notes)
	{
		if( notes == null)
		{
			notes = "";
		}

		mNotes = notes;
		setDirty( true);
	}

	private Timer mIDTimer;

	/**
	 * Stops the ID timer first so IDFixAction cannot run against the cleared lists. Each ignition
	 * is cleared before the list and map are dropped, because getIgnitionAtIndex reads mIgnitions.
	 * Listeners are dropped too, so views must register again after a new open. Positions and
	 * listeners are left null afterwards, so their getters return 0 or null until open runs again.
	 */
	public void close()
	{
		mIsInitialized = false;

		if( mIDTimer != null)
		{
			mIDTimer.stop();
			mIDTimer = null;
		}

		int numIgns = getNumIgnitions();

		for( int idx = 0; idx < numIgns; idx++)
		{
			getIgnitionAtIndex( idx).clear();
		}

		if( mIgnMap != null)
		{
			mIgnMap.clear();
			mIgnMap = null;
		}

		if( mIgnitions != null)
		{
			mIgnitions.clear();
		}

		mIgnitions = null;

		if( mPositions != null)
		{
			mPositions.clear();
		}

		mPositions = null;

		if( mListeners != null)
		{
			mListeners.clear();
		}

		mListeners = null;

		if( mFiringFields != null)
		{
			mFiringFields.clear();
		}

		mFiringFields = null;

		mIsOpen = false;
	}

	public boolean isInitialized()
	{
		return( mIsInitialized);
	}

	public boolean isOpen()
	{
		return( mIsOpen);
	}

	public void open()
	{
		open( 0);
	}

	/**
	 * Adds 500 slots of headroom: open() reserves 500 and open(1200) reserves 1700. Existing
	 * positions are kept, and at least one firing field is guaranteed.
	 */
	public void open( int capacity)
	{
		setCapacity( capacity + 500);

		if( mPositions == null)
		{
			mPositions = new ArrayList( 10);
		}

		// The null test comes first because getNumFields locks on mFiringFields and cannot be
		// reached with a null list.
		if( mFiringFields == null || getNumFields() == 0)
		{
			mFiringFields = new ArrayList( 5);
			addFiringField();
		}

		mIsOpen = true;
	}

	/**
	 * Called after loading. The single-shot Swing timer runs IDFixAction one second later;
	 * addIgnition restarts it, so during a long load the renumbering happens one second after the
	 * last add.
	 */
	public void openFinished()
	{
		mIDTimer = new Timer( 1000, new IDFixAction());
		mIDTimer.setRepeats( false); // Single shot only
		mIDTimer.start();

		sortByTime();
		// Comes after sortByTime, which sets the flag, so a freshly loaded show starts out clean.
		setDirty( false);
		sendUpdateNotification();

		if( mParentView != null)
		{
			mParentView.openFinished();
		}

		mIsInitialized = true;
	}

	public boolean isDirty()
	{
		return( mIsDirty);
	}

	public void setDirty( boolean set)
	{
		mIsDirty = set;
	}

	public boolean isSaved()
	{
		return( getKey() > 0);
	}

	public int getFPS()
	{
		return( mFPS);
	}

	/**
	 * Accepts 1..100; any other value throws and leaves the old rate.
	 */
	public void setFPS( int fps)
	{
		if( fps > 0 && fps <= 100)
		{
			mFPS = fps;
		}
		else
		{
			throw new IllegalArgumentException( "FPS can not be set outside of the range [1,100]!");
		}
	}

	/**
	 * Rekeys through the map only. The list holds the same ignition object, so it needs no change.
	 * Returns false when the show is closed or oldKey is unknown.
	 */
	public boolean changeIgnitionKey( int oldKey, int newKey)
	{
		boolean changed = false;
		FireworkIgnition ign = null;

		if( !isOpen())
		{
			return( false);
		}

		synchronized( mIgnMap)
		{
			ign = (FireworkIgnition)mIgnMap.remove( new Integer( oldKey));

			if( ign != null)
			{
				ign.setKey( newKey);
				mIgnMap.put( new Integer( newKey), ign);
				changed = true;
			}
		}

		return( changed);
	}

	// ========================================================
	// Firing field stuff
	// ========================================================

	public int getNumFields()
	{
		synchronized( mFiringFields)
		{
			return( mFiringFields.size());
		}
	}

	public FireworkFiringField addFiringField()
	{
		return( addFiringField( 0));
	}

	/**
	 * Returns null when a field with this key is already present. A nonzero key is passed to the
	 * field's constructor, and key 0 uses the constructor without a key.
	 */
	public FireworkFiringField addFiringField( int key)
	{
		FireworkFiringField f;

		if( getFiringField( key) != null)
		{
			return( null);
		}

		f = (key != 0 ? new FireworkFiringField( key, this) : new FireworkFiringField( this));

		synchronized( mFiringFields)
		{
			mFiringFields.add( f);
		}

		setDirty( true);

		FireworkListener fl;
		Iterator listeners = getListeners();

		if( listeners != null)
		{
			while( listeners.hasNext())
			{
				fl = (FireworkListener)listeners.next();

				if( fl != null)
				{
					fl.fieldAdded( f);
				}
			}
		}

		return( f);
	}

	/**
	 * Only non-positive keys may be replaced; a positive old key throws. Returns false when no
	 * field has oldKey.
	 */
	public boolean changeFiringFieldKey( int oldKey, int newKey)
	{
		if( oldKey > 0)
		{
			throw new IllegalArgumentException(
				"Attempt to change firework firing field key value from " + oldKey +
				" to " + newKey + "!");
		}
		else
		{
			FireworkFiringField field = getFiringField( oldKey);

			if( field != null)
			{
				field.setKey( newKey);

				return( true);
			}
		}

		return( false);
	}

	/**
	 * Refuses to remove the last field. The field is matched by key, and listeners get the passed
	 * object even when no field matched.
	 */
	public void delFiringField( FireworkFiringField delete)
	{
		int numFields = getNumFields();

		if( numFields <= 1)
		{
			return;
		}

		FireworkFiringField curField;

		for( int fieldIdx = 0; fieldIdx < numFields; fieldIdx++)
		{
			curField = getFiringFieldAt( fieldIdx);

			if( curField.getKey() == delete.getKey())
			{
				synchronized( mFiringFields)
				{
					mFiringFields.remove( fieldIdx);
					break;
				}
			}
		}

		FireworkListener fl;
		Iterator listeners = getListeners();

		if( listeners != null)
		{
			while( listeners.hasNext())
			{
				fl = (FireworkListener)listeners.next();

				if( fl != null)
				{
					fl.fieldRemoved( delete);
				}
			}
		}

		setDirty( true);
	}

	// Returns null if there is no firing field with 'key' as key
	public FireworkFiringField getFiringField( int key)
	{
		// Linear search by key while holding the list's lock.
		synchronized( mFiringFields)
		{
			int numFields = mFiringFields.size();
			FireworkFiringField curField;

			for( int fieldIdx = 0; fieldIdx < numFields; fieldIdx++)
			{
				curField = (FireworkFiringField)mFiringFields.get( fieldIdx);

				if( curField.getKey() == key)
				{
					return( curField);
				}
			}
		}

		return( null);
	}

	public FireworkFiringField getFiringFieldAt( int index)
	{
		synchronized( mFiringFields)
		{
			return( (FireworkFiringField)mFiringFields.get( index));
		}
	}

	public FireworkFiringField[] getFiringFields()
	{
		return( getFiringFields( true));
	}

	/**
	 * Copies the list into an array while holding its lock, then sorts the copy outside the lock,
	 * so the stored order never changes. Returns null when there are no fields. The selection sort
	 * swaps the smallest remaining name into slot i, so names B, A, C come out A, B, C.
	 */
	public FireworkFiringField[] getFiringFields( boolean sort)
	{
		FireworkFiringField[] copy = null;
		int numFields;

		synchronized( mFiringFields)
		{
			numFields = mFiringFields.size();

			if( numFields == 0)
			{
				return( null);
			}
			else
			{
				copy = new FireworkFiringField[ numFields];

				for( int idx = 0; idx < numFields; idx++)
				{
					copy[ idx] = (FireworkFiringField)mFiringFields.get( idx);
				}
			}
		}

		if( sort && (numFields > 1))
		{
			// Selection sort by name
			int min = 0;
			final int length = (copy.length - 1);
			final int fieldsLength = copy.length;
			FireworkFiringField tmp;

			for( int i = 0; i < length; i++)
			{
				min = i;

				for( int j=i+1; j < fieldsLength; j++)
				{
					if( copy[ j].getName().compareTo( copy[ min].getName()) < 0)
					{
						min = j;
					}
				}

				if( min != i)
				{
					tmp = copy[ min];
					copy[ min] = copy[ i];
					copy[ i] = tmp;
				}
			}
		}

		return( copy);
	}


	// ========================================================
	// Position stuff
	// ========================================================

	public int getNumPositions()
	{
		int size = 0;

		if( mPositions != null)
		{
			synchronized( mPositions)
			{
				size = mPositions.size();
			}
		}

		return( size);
	}

	public FireworkPosition addPos()
	{
		return( addPos( 0));
	}

	/**
	 * Same pattern as addFiringField. While the show is closed, getPos finds nothing, so a
	 * duplicate key is not detected then.
	 */
	public FireworkPosition addPos( int key)
	{
		FireworkPosition pos;

		if( getPos( key) != null)
		{
			return( null);
		}

		pos = (key != 0 ? new FireworkPosition( key, this) : new FireworkPosition( this));

		synchronized( mPositions)
		{
			mPositions.add( pos);
		}

		setDirty( true);

		FireworkListener fl;
		Iterator listeners = getListeners();

		if( listeners != null)
		{
			while( listeners.hasNext())
			{
				fl = (FireworkListener)listeners.next();

				if( fl != null)
				{
					fl.positionAdded( pos);
				}
			}
		}

		return( pos);
	}

	/**
	 * Same rule as changeFiringFieldKey: only non-positive keys can be replaced.
	 */
	public boolean changePositionKey( int oldKey, int newKey)
	{
		if( oldKey > 0)
		{
			throw new IllegalArgumentException(
				"Attempt to change firework position key value from " + oldKey +
				" to " + newKey + "!");
		}
		else
		{
			FireworkPosition pos = getPos( oldKey);

			if( pos != null)
			{
				pos.setKey( newKey);

				return( true);
			}
		}

		return( false);
	}

	/**
	 * Keeps at least one position. After removal, the deleted position's pods are moved to
	 * whichever position is now first in list order, and listeners then get positionRemoved.
	 */
	public void delPos( FireworkPosition delete)
	{
		int numPos = getNumPositions();

		if( numPos <= 1)
		{
			return;
		}

		FireworkPosition curPos, anonymousPos;

		for( int posIdx = 0; posIdx < numPos; posIdx++)
		{
			curPos = getPosAt( posIdx);

			if( curPos.getKey() == delete.getKey())
			{
				synchronized( mPositions)
				{
					mPositions.remove( posIdx);
				}

				anonymousPos = getPosAt( 0);

				if( anonymousPos != null)
				{
					FireworkPod[] pods = delete.getPods();
					int numPods = (pods != null ? pods.length : 0);

					for( int podIdx = 0; podIdx < numPods; podIdx++)
					{
						pods[ podIdx].setPosition( anonymousPos, false);
					}
				}

				break;
			}
		}

		FireworkListener fl;
		Iterator listeners = getListeners();

		if( listeners != null)
		{
			while( listeners.hasNext())
			{
				fl = (FireworkListener)listeners.next();

				if( fl != null)
				{
					fl.positionRemoved( delete);
				}
			}
		}

		setDirty( true);
	}

	// Returns null if there is no position with 'key' as key
	public FireworkPosition getPos( int key)
	{
		// Linear search by key, and null while the show is closed.
		if( isOpen())
		{
			FireworkPosition pos = null;
			int numPos = getNumPositions();

			for( int posIdx = 0; posIdx < numPos; posIdx++)
			{
				pos = getPosAt( posIdx);

				if( pos.getKey() == key)
				{
					return( pos);
				}
			}
		}

		return( null);
	}

	// Returns null if there is no position at this index
	public FireworkPosition getPosAt( int index)
	{
		// Returns null for an index at or past the count.
		FireworkPosition pos = null;

		if( index < getNumPositions())
		{
			synchronized( mPositions)
			{
				pos = (FireworkPosition)mPositions.get( index);
			}
		}

		return( pos);
	}

	public FireworkPosition[] getPositions()
	{
		return( getPositions( true));
	}

	/**
	 * Returns an array in list order, or in abbreviation order by selection sort when sort is
	 * true; null when there are no positions.
	 */
	public FireworkPosition[] getPositions( boolean sort)
	{
		int numPos = getNumPositions();
		FireworkPosition pos[] = null;

		if( numPos > 0)
		{
			pos = new FireworkPosition[ numPos];

			for( int idx = 0; idx < numPos; idx++)
			{
				pos[ idx] = getPosAt( idx);
			}

			if( sort && numPos > 1)
			{
				// Selection sort by abbrevation
				int min = 0;
				final int length = (pos.length - 1);
				final int posLength = pos.length;
				FireworkPosition tmp;

				for( int i = 0; i < length; i++)
				{
					min = i;

					for( int j=i+1; j < posLength; j++)
					{
						if( pos[ j].getAbbrevation().compareTo( pos[ min].getAbbrevation()) < 0)
						{
							min = j;
						}
					}

					if( min != i)
					{
						tmp = pos[ min];
						pos[ min] = pos[ i];
						pos[ i] = tmp;
					}
				}
			}
		}

		return( pos);
	}

	public boolean isAutoAddressing()
	{
		return( mIsAutoAddressing);
	}

	public void setAutoAddressing( boolean set)
	{
		mIsAutoAddressing = set;
		setDirty( true);
	}

	public boolean getAutoAllocatePods()
	{
		return( mIsAutoAllocatingPods);
	}

	public void setAutoAllocatePods( boolean set)
	{
		mIsAutoAllocatingPods = set;
		setDirty( true);
	}

	// ========================================================
	// Pod stuff
	// ========================================================

	public int getNumPods()
	{
		int total = 0;
		int numPos = getNumPositions();

		for( int posIdx = 0; posIdx < numPos; posIdx++)
		{
			total += getPosAt( posIdx).getNumPods();
		}

		return( total);
	}

	public int getMaxNumPods()
	{
		return( mMaxPodCount);
	}

	public void setMaxNumPods( int max)
	{
		mMaxPodCount = max;
	}

	// Inefficient but acceptible method of looking up a channel.
	// Returns null if the channel is unassigned
	public FireworkPod getPodFromChan( int chan)
	{
		// Scans positions in list order and returns the first pod any of them reports for the
		// channel.
		FireworkPosition[] positions = getPositions( false);
		FireworkPod pod;

		if( positions != null)
		{
			for( int posIdx = 0; posIdx < positions.length; posIdx++)
			{
				pod = positions[ posIdx].getPodFromChan( chan);

				if( pod != null)
				{
					return( pod);
				}
			}
		}

		return( null);
	}

	public FireworkPod[] getPods()
	{
		return( getPods( true));
	}

	/**
	 * The array is sized by getNumPods and filled from each position's unsorted pods, and the
	 * podCount cap keeps it from overrunning. When sorting, trailing null slots are first dropped
	 * from the sort range; an exchange sort then swaps any later pod on a lower channel into slot
	 * i, giving ascending channels. The array length does not change.
	 */
	public FireworkPod[] getPods( boolean sort)
	{
		FireworkPosition[] positions = getPositions( false);
		int podCount = getNumPods();
		FireworkPod pods[] = new FireworkPod[ podCount], posPods[];
		int idx = 0;
		int podsLength = 0;

		for( int posIdx = 0; positions != null && posIdx < positions.length; posIdx++)
		{
			posPods = positions[ posIdx].getPods( false);

			if( posPods != null)
			{
				podsLength = posPods.length;

				for( int podIdx = 0; podIdx < podsLength && idx < podCount; podIdx++)
				{
					pods[ idx++] = posPods[ podIdx];
				}
			}
		}

		if( sort)
		{
			while(( idx > 0) && ( pods[ idx - 1] == null))
			{
				idx--;
				podCount--;
			}

			for( int i = 0; i < (podCount - 1); i++)
			{
				for( int j = i+1; j < podCount; j++)
				{
					if( pods[ j].getChan() < pods[ i].getChan())
					{
						FireworkPod tmp = pods[ j];
						pods[ j] = pods[ i];
						pods[ i] = tmp;
					}
				}
			}
		}

		return( pods);
	}

	/**
	 * Asks the positions in order and stops at the first one that rekeys a pod.
	 */
	public boolean changePodKey( int oldKey, int newKey)
	{
		int numPos = getNumPositions();

		for( int posIdx = 0; posIdx < numPos; posIdx++)
		{
			if( getPosAt( posIdx).changePodKey( oldKey, newKey) == true)
			{
				return( true);
			}
		}

		return( false);
	}


	// ========================================================
	// Rack stuff
	// ========================================================

	public int getAvailableRackID( int suggested)
	{
		FireworkPosition[] positions = getPositions( false);
		int candidateID = suggested - 1;
		int availableID = -1;

		if( positions != null)
		{
			do
			{
				candidateID++;

				int posIdx = 0;

				while( posIdx < positions.length)
				{
					if( positions[ posIdx].getRackFromID( candidateID) != null)
					{
						break;
					}

					posIdx++;
				}

				if( posIdx == positions.length)
				{
					availableID = candidateID;
				}
			}
			while( availableID == -1);
		}

		return( availableID);
	}

	public int getNumRacks()
	{
		int size = 0;
		int numPos = getNumPositions();

		for( int posIdx = 0; posIdx < numPos; posIdx++)
		{
			size += getPosAt( posIdx).getNumRacks();
		}

		return( size);
	}

	public FireworkRack getRackFromID( int id)
	{
		FireworkPosition[] positions = getPositions( false);
		FireworkRack rack;

		if( positions != null)
		{
			for( int posIdx = 0; posIdx < positions.length; posIdx++)
			{
				rack = positions[ posIdx].getRackFromID( id);

				if( rack != null)
				{
					return( rack);
				}
			}
		}

		return( null);
	}

	/**
	 * Same pattern as changePodKey, for racks.
	 */
	public boolean changeRackKey( int oldKey, int newKey)
	{
		int numPos = getNumPositions();

		for( int posIdx = 0; posIdx < numPos; posIdx++)
		{
			if( getPosAt( posIdx).changeRackKey( oldKey, newKey) == true)
			{
				return( true);
			}
		}

		return( false);
	}

	// ========================================================
	// Ignition stuff
	// ========================================================

	private boolean mIsAddIgnitionEnabled = true;

	// Returns previous state
	public boolean setAddIgnitionEnabled( boolean enable)
	{
		boolean wasEnabled = isAddIgnitionEnabled();

		mIsAddIgnitionEnabled = enable;

		return( wasEnabled);
	}

	public boolean isAddIgnitionEnabled()
	{
		return( mIsAddIgnitionEnabled);
	}

	/**
	 * Under the lock on this, it places toAdd in time order, setting its delay and ID, and records
	 * it in the key map. Listeners are notified after the lock is released. Requires mIgnitions to
	 * exist (open or setCapacity must have run). Returns the index where toAdd now sits.
	 */
	public int addIgnition( FireworkIgnition toAdd)
	{
		int idx = -1;
		int idsSoFar = 0;
		FireworkIgnition ign = null;

		synchronized( this)
		{
			if( mIDTimer != null)
			{
				// Each add pushes the pending one-shot ID renumbering another second into the
				// future.
				mIDTimer.restart();
			}

			// If no position is set for this ignition, set it to
			// be fired from the first position, or create a first
			// position if none exists

			if( toAdd.getPos() == null)
			{
				if( getNumPositions() > 0)
				{
					toAdd.setPos( getPosAt( 0));
				}
				else
				{
					FireworkPosition anon;

					anon = addPos();
					anon.setName( "1");
					toAdd.setPos( anon);
				}
			}

			if( getNumIgnitions() > 0)
			{
				ign = (FireworkIgnition)mIgnitions.get( getNumIgnitions() - 1);

				// Appends when toAdd is later than the last entry, or equally timed with a later
				// inTime. Equal time and inTime go through the insert search instead.
				if(( ign.getTime() < toAdd.getTime()) || (( ign.getTime() == toAdd.getTime()) && ( ign.getInTime() < toAdd.getInTime())))
				{
					// Add as last ignition in the list

					if( ign.isChained() && !toAdd.isChained())
					{
						// When the tail is chained, steps back to the last non-chained ignition so
						// the new delay is measured from it.
						for( int i = (getNumIgnitions() - 1); i >= 0; i--)
						{
							ign = getIgnitionAtIndex( i);

							if( !ign.isChained())
							{
								break;
							}
						}
					}

					if( !toAdd.isChained())
					{
						// If the last non-chained ignition is at 4000 and toAdd at 5200, the delay
						// is 1200; if the last assigned ID is 7, toAdd gets 8. When no entry has
						// an ID, toAdd keeps the ID it had.
						toAdd.setDelay( toAdd.getTime() - ign.getTime());

						// Walk from the end to find the last assigned ID;
						// the new ignition gets the next one

						for( int i = (getNumIgnitions() - 1); i >= 0; i--)
						{
							int id = getIgnitionAtIndex( i).getID();

							if( id != -1)
							{
								toAdd.setID( (id + 1));
								break;
							}
						}
					}
					else
					{
						toAdd.setID( -1);
					}

					mIgnitions.add( toAdd);
					idx = getNumIgnitions() - 1;
				}
				else
				{
					// Insert somewhere in the list
					idx = getInsertPositionForTime( toAdd.getTime(), toAdd.getInTime());

					// -1 from the search means nothing later was found, so toAdd goes at the end
					// with the same delay and ID rules as an append.
					if( idx == -1)
					{
						// Couldn't find a suitable position

						if( toAdd.isChained())
						{
							toAdd.setID( -1);
						}
						else
						{
							for( int i = (getNumIgnitions() - 1); i >= 0; i--)
							{
								ign = getIgnitionAtIndex( i);

								if( !ign.isChained())
								{
									break;
								}
							}

							toAdd.setDelay( toAdd.getTime() - ign.getTime());

							for( int i = (getNumIgnitions() - 1); i >= 0; i--)
							{
								int id = getIgnitionAtIndex( i).getID();

								if( id != -1)
								{
									// Found a valid ID in the list
									toAdd.setID( (id + 1));
									break;
								}
							}
						}

						// Add as last in list

						mIgnitions.add( toAdd);
						idx = getNumIgnitions() - 1;
					}
					else
					{
						if( toAdd.isChained() == false)
						{
							// Set new node's delay and fix-up following
							// first non-chained ignition's delay time, if any
							int before = 0;

							// The delay is measured from the nearest earlier non-chained ignition,
							// or from 0 when there is none. Inserting 3000 between 2000 and 4500
							// gives it 1000, and the loop below gives the 4500 entry 1500.
							if( idx > 0)
							{
								for( int i = (idx - 1); i >= 0; i--)
								{
									ign = getIgnitionAtIndex( i);

									if( !ign.isChained())
									{
										// Found a valid ignition in the list
										before = ign.getTime();
										break;
									}
								}

								toAdd.setDelay( toAdd.getTime() - before);
							}
							else
							{
								toAdd.setDelay( toAdd.getTime());
							}

							// Walk to the next non-chained ignition and update its delay
							ign = null;

							int numIgnitions = getNumIgnitions();

							// Runs before the insert, so index idx still holds the first
							// successor.
							for( int i = idx; i < numIgnitions; i++)
							{
								ign = getIgnitionAtIndex( i);

								if( !ign.isChained())
								{
									// Found the next non-chained ignition
									ign.setDelay( ign.getTime() - toAdd.getTime());
									break;
								}
							}
						}

						mIgnitions.add( idx, toAdd);

						if( toAdd.isChained() == false)
						{
							// Find the ID of the closest preceding numbered ignition

							for( int i = (idx - 1); i >= 0; i--)
							{
								// idsSoFar stays 0 when no earlier entry has an ID, so numbering
								// then starts at 1.
								idsSoFar = getIgnitionAtIndex( i).getID();

								if( idsSoFar != -1)
								{
									// Found previous ID
									break;
								}
							}

							// Update all following IDs, if any
							int numIgnitions = getNumIgnitions();
							FireworkIgnition tempIgn;

							// Renumbering starts at idx, so the inserted ignition takes the ID after
							// idsSoFar and every later non-manual ignition shifts up by one. Manual
							// ignitions are skipped, and chained ones are not excluded here.
							for( int i = idx; i < numIgnitions; i++)
							{
								// Skip over manual ignitions (can not be ID'd anyway)
								tempIgn = getIgnitionAtIndex( i);

								if( tempIgn.isManual() == false)
								{
									tempIgn.setID( ++idsSoFar);
								}
							}
						}
						else
						{
							toAdd.setID( -1);
						}
					}
				}
			}
			else
			{
				// Adding 1st ignition or the list is currently empty

				if( !toAdd.isChained())
				{
					toAdd.setDelay( toAdd.getTime());
				}

				toAdd.setID( (!toAdd.isChained() ? 1 : -1));

				mIgnitions.add( toAdd);

				idx = 0;
			}

			if( mIgnMap != null)
			{
				mIgnMap.put( new Integer( toAdd.getKey()), toAdd);
			}
		}

		// Notify listeners
		FireworkListener fl;
		// Iterates over a copy of the listener list, so listeners may register or unregister
		// during the callbacks.
		Iterator listeners = getListeners();

		while(( listeners != null) && listeners.hasNext())
		{
			fl = (FireworkListener)listeners.next();
			fl.ignitionAdded( idx, toAdd);
		}

		setDirty( true);

		return( idx);
	}

	// Returns the index of the deleted ignition
	public int delIgnition( int idx)
	{
		if( idx < 0)
		{
			throw new IllegalArgumentException( "delIgnition(" + idx + " < 0!");
		}

		// Removes the entry from both the list and the map. For a non-chained entry, the next
		// non-chained ignition then gets its delay measured from the previous non-chained one.
		// With 1000, 2500 and 4000, deleting 2500 gives 4000 a delay of 3000. Removing the last
		// entry needs no fix, and IDs are left as they are.
		FireworkIgnition ig = getIgnitionAtIndex( idx);

		mIgnitions.remove( idx);

		if( mIgnMap != null)
		{
			mIgnMap.remove( new Integer( ig.getKey()));
		}

		// This stuff fixes up delay pointers, but is not necessary for chained igns

		if( !ig.isChained())
		{
			FireworkIgnition tempIgn;
			int numIgnitions = getNumIgnitions();

			if( idx > 0)
			{
				if( idx < numIgnitions)
				{
					int before = 0;

					for( int i = (idx - 1); i >= 0; i--)
					{
						tempIgn = getIgnitionAtIndex( i);

						if( !tempIgn.isChained())
						{
							// Found valid ignition in list
							before = tempIgn.getTime();
							break;
						}
					}

					for( int i = idx; i < numIgnitions; i++)
					{
						tempIgn = getIgnitionAtIndex( i);

						if( !tempIgn.isChained())
						{
							tempIgn.setDelay( tempIgn.getTime() - before);
							break;
						}
					}
				}
			}
			else
			{
				// Find first following non-chained ignition
				for( int i = 0; i < numIgnitions; i++)
				{
					tempIgn = getIgnitionAtIndex( i);

					if( !tempIgn.isChained())
					{
						tempIgn.setDelay( tempIgn.getTime());
						break;
					}
				}
			}
		}

		// Notify listeners
		FireworkListener fl;
		Iterator listeners = getListeners();

		while(( listeners != null) && listeners.hasNext())
		{
			fl = (FireworkListener)listeners.next();
			fl.ignitionDeleted( idx, ig);
		}

		// Cleared only after the listeners have seen the deleted ignition.
		ig.clear();
		ig = null;

		setDirty( true);

		return( idx);
	}

	// Returns the index of the deleted ignition
	public int delIgnition( FireworkIgnition toDel)
	{
		// An ignition not found gives index -1, which delIgnition rejects with
		// IllegalArgumentException.
		return( delIgnition( getIndexForIgnition( toDel)));
	}

	/**
	 * A chained non-master throws. A chain master is copied as a new chain whose children are
	 * added through addIgnition; the copy is placed after the original, the list is re-sorted, and
	 * only fireworkUpdated is sent. A plain ignition is copied with key 0 into the next slot, IDs
	 * are renumbered, and ignitionAdded is sent. Returns the copy's index.
	 */
	public int dupIgnition( int idx)
	{
		FireworkIgnition toDup, dup;
		int dupIdx;

		if( idx < 0)
		{
			throw new IllegalArgumentException( "delIgnition(" + idx + " < 0!");
		}

		toDup = getIgnitionAtIndex( idx);

		if( toDup.isChained())
		{
			throw new UnsupportedOperationException( "Can't duplicate a chained ignition!");
		}
		else if( toDup instanceof FireworkChainedIgnition)
		{
			FireworkChainedIgnition chained, chain;

			chained = (FireworkChainedIgnition)toDup;
			chain = new FireworkChainedIgnition( this, toDup.getTime());
			chain.updateFrom( chained);
			chain.setPos( toDup.getPos());

			if( toDup.getPod() != null)
			{
				chain.setPod( toDup.getPod(), toDup.getPodIdx());
			}

			for( int childIdx = 0; childIdx < chain.getNumChildren(); childIdx++)
			{
				insertChain( chain.getChild( childIdx));
			}

			// Looked up again because adding the children may have shifted the original's index.
			dupIdx = getIndexForIgnition( toDup);

			if( dupIdx < (getNumIgnitions() - 1))
			{
				dupIdx = dupIdx + 1;
				mIgnitions.add( dupIdx, chain);

				if( mIgnMap != null)
				{
					mIgnMap.put( new Integer( chain.getKey()), chain);
				}
			}
			else
			{
				dupIdx = getNumIgnitions();
				mIgnitions.add( chain);

				if( mIgnMap != null)
				{
					mIgnMap.put( new Integer( chain.getKey()), chain);
				}
			}

			sortByTime();
			sendUpdateNotification();
		}
		else
		{
			// Simple duplication
			dup = new FireworkIgnition( 0, this, toDup);

			if( idx < (getNumIgnitions() - 1))
			{
				dupIdx = idx + 1;
				mIgnitions.add( idx + 1, dup);

				if( mIgnMap != null)
				{
					mIgnMap.put( new Integer( dup.getKey()), dup);
				}
			}
			else
			{
				dupIdx = getNumIgnitions();
				mIgnitions.add( dup);

				if( mIgnMap != null)
				{
					mIgnMap.put( new Integer( dup.getKey()), dup);
				}
			}

			updateIDNumbers();

			// Notify listeners
			FireworkListener fl;
			Iterator listeners = getListeners();

			while(( listeners != null) && listeners.hasNext())
			{
				fl = (FireworkListener)listeners.next();
				fl.ignitionAdded( dupIdx, dup);
			}
		}

		setDirty( true);

		return( dupIdx);
	}

	public int dupIgnition( FireworkIgnition toDup)
	{
		return( dupIgnition( getIndexForIgnition( toDup)));
	}

	// Returns null if there is no ignition with 'key' as key
	public FireworkIgnition getIgnition( int key)
	{
		// Map lookup; returns null once close has dropped the map.
		return( mIgnMap != null ? (FireworkIgnition)mIgnMap.get( new Integer( key)) : null);
	}

	public FireworkIgnition getIgnitionAtIndex( int idx)
	{
		return( (FireworkIgnition)mIgnitions.get( idx));
	}

	// Returns the index of the ignition, or -1 if it was not
	// found in the Firework.
	public int getIndexForIgnition( FireworkIgnition toFind)
	{
		int numIgns = getNumIgnitions();
		FireworkIgnition ign = null;
		int key = toFind.getTime();
		int idx = 0;
		int lower = 0;
		int upper = numIgns - 1;

		if( upper < 0)
		{
			return( -1);
		}

		// Both ends are checked first because appending and prepending are common.
		idx = (upper / 2); // Get middle element

		// Check edges so we don't spin our binary search wheels too much

		ign = getIgnitionAtIndex( upper);

		if(( ign != null) && ( ign.equals( toFind)))
		{
			return( upper);
		}

		ign = getIgnitionAtIndex( 0);

		if( ign.equals( toFind))
		{
			return( 0);
		}

		do
		{
			ign = getIgnitionAtIndex( idx);

			if( key < ign.getTime())
			{
				upper = idx - 1;
				idx = (lower + upper) / 2;
			}
			else if( key > ign.getTime())
			{
				lower = idx + 1;
				idx = (lower + upper) / 2;
			}
			else if( ign.equals( toFind))
			{
				return( idx);
			}
			else
			{
				// Failed to find exact match. Walk the list backwards and check all
				// elements at the same time as this one

				for( int i = idx - 1; i >= 0; i--)
				{
					ign = getIgnitionAtIndex( i);

					if( ign.getTime() != key)
					{
						break;
					}
					else if( ign.equals( toFind))
					{
						return( i);
					}
				}

				// Failed to find exact match. Walk the list forwards and check all
				// elements at the same time as this one

				for( int i = idx + 1; i < numIgns; i++)
				{
					ign = getIgnitionAtIndex( i);

					if( ign.getTime() != key)
					{
						return( -1);
					}
					else if( ign.equals( toFind))
					{
						return( i);
					}
				}

				return( -1);
			}
		}
		while( lower <= upper);

		return( -1);
	}

	/**
	 * Returns the index to insert at, or -1 to mean append. The bounds narrow until the midpoint
	 * stops moving. For times 100, 200, 300, 400 and time 250 the probes go 1, 2, 1, and then it
	 * returns 2. When time and inTime both match an entry, it scans forward to the first later
	 * one, giving -1 if none follows.
	 */
	public int getInsertPositionForTime( int time, int inTime)
	{
		int lower = 0;
		int upper = getNumIgnitions() - 1;
		int idx = (upper / 2);

		if( upper > 0)
		{
			FireworkIgnition ign = null;

			while( true)
			{
				ign = getIgnitionAtIndex( idx);

				if(( ign.getTime() > time) || (( ign.getTime() == time) && ( ign.getInTime() > inTime)))
				{
					upper = idx;
					int newIdx = (lower + upper) / 2;

					if( idx == newIdx)
					{
						break;
					}

					idx = newIdx;
				}
				else if(( ign.getTime() < time) || (( ign.getTime() == time) && ( ign.getInTime() < inTime)))
				{
					lower = idx;
					int newIdx = (lower + upper) / 2;

					if( idx == newIdx)
					{
						// Return idx + 1 since we didn't find a good match, but
						// we might be able to insert this node just past where
						// we ended up

						idx++;

						break;
					}

					idx = newIdx;
				}
				else if( ign.getInTime() > inTime)
				{
					// Search backwards
					int i;

					for( i = idx; i > 0; i--)
					{
						ign = getIgnitionAtIndex( i - 1);

						if(( ign.getTime() < time) || ( ign.getInTime() < inTime))
						{
							// Found first node that is less than 'key'
							// Return current node
							break;
						}
					}

					// Couldn't find a suitable point to insert this node
					if( i == 0)
					{
						idx = -1;
					}
					else
					{
						idx = i;
					}

					break;
				}
				else
				{
					// Search forwards
					int i;
					int numIgns = getNumIgnitions();

					for( i = idx + 1; i < numIgns; i++)
					{
						ign = getIgnitionAtIndex( i);

						// Search until we find a node that is greater than our 'key'
						// and insert ourselves at the position of that node

						if(( ign.getTime() > time) || ( ign.getInTime() > inTime))
						{
							break;
						}
					}

					// Couldn't find a suitable point at which to insert
					// this node
					if( i == numIgns)
					{
						idx = -1;
					}
					else
					{
						idx = i;
					}

					break;
				}
			}
		}
		else if( upper == 0)
		{
			// List contains only one ignition

			// Check if time would be greater than the only ignition's time
			if( getIgnitionAtIndex( 0).getTime() > time)
			{
				idx = 0;
			}
			else // Time was equal or higher, so the node goes after the last node
			{
				idx = -1;
			}
		}
		else // List is empty
		{
			idx = -1;
		}

		return( idx);
	}

	public int getNumIgnitions()
	{
		// 0 when the list has not been allocated or has been dropped by close.
		return( mIgnitions != null ? mIgnitions.size() : 0);
	}

	// ================================================================
	// Save / load time attributes
	// ================================================================

	public double getEstimatedPrice()
	{
		return( mEstimatedPrice);
	}

	public void setEstimatedPrice( double val)
	{
		mEstimatedPrice = val;
	}

	public int getSavedDuration()
	{
		return( mSavedDuration);
	}

	public void setSavedDuration( int val)
	{
		mSavedDuration = val;
	}

	public int getNumSavedIgnitions()
	{
		return( mNumSavedIgnitions);
	}

	public void setNumSavedIgnitions( int val)
	{
		mNumSavedIgnitions = val;
	}

	// ================================================================
	// Chained ignition stuff
	// ================================================================

	public FireworkChainedIgnition insertChain( int idx, FireworkChainedIgnition chained)
	{
		// If idx holds a chain master, updateChain replaces its contents and the same master is
		// returned; any other chained entry throws. A plain ignition is replaced by a new chain
		// that keeps its key, time, delay, position, pod and rack and takes its contents from
		// chained. The chain's children are added to the list, then the list is re-sorted and
		// listeners notified.
		FireworkIgnition curIgn = getIgnitionAtIndex( idx);
		FireworkChainedIgnition trunk;

		setDirty( true);

		if( curIgn instanceof FireworkChainedIgnition)
		{
			trunk = (FireworkChainedIgnition)curIgn;

			if( trunk.isMaster())
			{
				updateChain( idx, chained);

				return( trunk);
			}
			else
			{
				throw new UnsupportedOperationException(
					"insertChain invoked on non master ignition in chain!");
			}
		}
		else
		{
			FireworkChainedIgnition chain = new FireworkChainedIgnition(
				curIgn.getKey(), this, curIgn.getTime(), chained.getEffect());

			chain.setDelay( curIgn.getDelay());
			chain.setPos( curIgn.getPos());

			if( curIgn.getPod() != null)
			{
				chain.setPod( curIgn.getPod(), curIgn.getPodIdx());
			}

			if( curIgn.getRack() != null)
			{
				chain.setRack( curIgn.getRack(), curIgn.getRackIdx());
			}

			chain.updateFrom( chained);

			for( int childIdx = 0; childIdx < chain.getNumChildren(); childIdx++)
			{
				insertChain( chain.getChild( childIdx));
			}

			// Looked up again because adding the children shifted the entries; curIgn is still in
			// the list until set replaces it.
			idx = getIndexForIgnition( curIgn);
			mIgnitions.set( idx, chain);

			if( mIgnMap != null)
			{
				mIgnMap.put( new Integer( chain.getKey()), chain);
			}

			curIgn.clear();
			curIgn = null;

			sortByTime();
			sendUpdateNotification();

			return( chain);
		}
	}

	/**
	 * Adds a parent before its children, depth first.
	 */
	private void insertChain( FireworkChainedIgnition toAdd)
	{
		addIgnition( toAdd);

		for( int childIdx = 0; childIdx < toAdd.getNumChildren(); childIdx++)
		{
			insertChain( toAdd.getChild( childIdx));
		}
	}

	// Deletes the chain at ignitions[idx]. Returns the removed master ignition
	public FireworkChainedIgnition delChain( int idx)
	{
		// Deletes every descendant from the list, children from last to first with each subtree
		// removed bottom-up, then replaces the master with a plain ignition. The replacement keeps
		// the master's key, time, delay, ID, position, pod and rack. Returns the master object,
		// which is no longer in the list. A plain ignition at idx throws.
		FireworkIgnition trunk = getIgnitionAtIndex( idx);

		if( trunk instanceof FireworkChainedIgnition)
		{
			FireworkChainedIgnition master = (FireworkChainedIgnition)trunk;

			for( int childIdx = (master.getNumChildren() - 1); childIdx >= 0; childIdx--)
			{
				delChain( master.getChild( childIdx));
			}

			FireworkPod prevPod;
			FireworkRack prevRack;
			int prevPodIdx;
			int prevRackIdx;

			// The pod and rack are captured before clear() and put on the replacement.
			prevPod = trunk.getPod();
			prevRack = trunk.getRack();
			prevPodIdx = trunk.getPodIdx();
			prevRackIdx = trunk.getRackIdx();
			trunk.clear();
			trunk = null;

			// Replace the master with a plain ignition
			idx = getIndexForIgnition( master);

			FireworkIgnition newIgn = new FireworkIgnition( master.getKey(), this, master.getTime());

			newIgn.setDelay( master.getDelay());
			newIgn.setID( master.getID());
			newIgn.setPos( master.getPos());

			if( prevPod != null)
			{
				newIgn.setPod( prevPod, prevPodIdx);
			}

			if( prevRack != null)
			{
				newIgn.setRack( prevRack, prevRackIdx);
			}

			mIgnitions.set( idx, newIgn);

			if( mIgnMap != null)
			{
				mIgnMap.put( new Integer( master.getKey()), newIgn);
			}

			sendUpdateNotification();
			setDirty( true);

			return( master);
		}
		else
		{
			throw new UnsupportedOperationException(
				"delChain called on non chained ignition!");
		}
	}

	/**
	 * Post-order removal: children first, then this node through delIgnition, which fixes delays
	 * and notifies for each removal.
	 */
	private void delChain( FireworkChainedIgnition trunk)
	{
		int numChildren = trunk.getNumChildren();

		for( int childIdx = 0; childIdx < numChildren; childIdx++)
		{
			delChain( trunk.getChild( childIdx));
		}

		delIgnition( trunk);
	}

	public void updateChain( int idx, FireworkChainedIgnition chain)
	{
		// delChain leaves a plain replacement with the master's key in the list and returns the
		// old master. The replacement is found by key, the master object is refilled from chain,
		// its children are re-added, and it takes back the replacement's pod and rack and its list
		// slot. The net result is the same master object and key with new contents.
		FireworkChainedIgnition curIgn = delChain( idx);
		FireworkIgnition ign = null;

		if( mIgnMap == null)
		{
			for( int ignIdx = 0, numIgns = getNumIgnitions(); ignIdx < numIgns; ignIdx++)
			{
				ign = getIgnitionAtIndex( ignIdx);

				if( ign.getKey() == curIgn.getKey())
				{
					break;
				}
			}
		}
		else
		{
			ign = (FireworkIgnition)mIgnMap.get( new Integer( curIgn.getKey()));
		}

		curIgn.updateFrom( chain);

		for( int childIdx = 0; childIdx < curIgn.getNumChildren(); childIdx++)
		{
			insertChain( curIgn.getChild( childIdx));
		}

		if( ign.getPod() != null)
		{
			curIgn.setPod( ign.getPod(), ign.getPodIdx());
		}

		if( ign.getRack() != null)
		{
			curIgn.setRack( ign.getRack(), ign.getRackIdx());
		}

		ign.clear();

		idx = getIndexForIgnition( ign);
		mIgnitions.set( idx, curIgn);

		if( mIgnMap != null)
		{
			mIgnMap.put( new Integer( curIgn.getKey()), curIgn);
		}

		sortByTime();
		sendUpdateNotification();
	}

	public int getNextNonChained( int ignIdx)
	{
		FireworkIgnition ign = null;
		int numIgns = getNumIgnitions();

		// Returns -1 when no later non-chained ignition exists.
		for( int idx = (ignIdx + 1); idx < numIgns; idx++)
		{
			ign = getIgnitionAtIndex( idx);

			if( ign.isChained() == false)
			{
				return( idx);
			}
		}

		return( -1);
	}

	public int getPrevNonChained( int ignIdx)
	{
		FireworkIgnition ign = null;

		// Returns -1 when no earlier non-chained ignition exists.
		for( int idx = (ignIdx - 1); idx >= 0; idx--)
		{
			ign = getIgnitionAtIndex( idx);

			if( ign.isChained() == false)
			{
				return( idx);
			}
		}

		return( -1);
	}

	// ================================================================
	// Load / save stuff
	// ================================================================

	public boolean getTimeByInTime()
	{
		return( mTimeByInTime);
	}

	// Not supported here; saving is done by XMLFirework.save( File, FireworkInterface)
	public void saveTo( File file)
	{
		throw new UnsupportedOperationException( "Use XMLFirework.save(File, FireworkInterface) instead!");
	}

	// ================================================================
	// FireworkView interface methods
	// ================================================================

	protected void sendUpdateNotification()
	{
		if( mIsListenersEnabled == false)
		{
			return;
		}

		FireworkListener fl;
		Iterator listeners = getListeners();

		while(( listeners != null) && listeners.hasNext())
		{
			fl = (FireworkListener)listeners.next();
			fl.fireworkUpdated();
		}
	}

	/**
	 * For a chained ignition a new effect can change its time, so the list is re-sorted only when
	 * the time actually moved.
	 */
	public void setEffect( int idx, StockEffect eff)
	{
		FireworkIgnition toSet = getIgnitionAtIndex( idx);
		int time = toSet.getTime();

		toSet.setEffect( eff);

		if( toSet.isChained() && (time != toSet.getTime()))
		{
			sortByTime();
		}

		sendUpdateNotification();
		setDirty( true);
	}

	// Returns number of milliseconds it took to shuffle the list
	public long setDelay( int idx, int delay)
	{
		// Shifts this ignition and every later one by the change in delay, so later delays keep
		// their values. Raising a delay from 500 to 800 offsets this ignition and each following
		// one by 300. Returns the milliseconds spent shifting and sorting.
		if(( idx < 0) || ( delay < 0))
		{
			throw new IllegalArgumentException( "Negative idx or delay in setDelay()!");
		}

		FireworkIgnition ign = getIgnitionAtIndex( idx);
		int diff = delay - ign.getDelay();

		ign.setDelay( delay);
		ign.offset( diff);

		int numIgnitions = getNumIgnitions();

		long t1 = System.currentTimeMillis();

		for( int i = idx+1; i < numIgnitions; i++)
		{
			ign = getIgnitionAtIndex( i);
			ign.offset( diff);
		}

		sortByTime();

		long t2 = (System.currentTimeMillis() - t1);

		sendUpdateNotification();
		setDirty( true);

		return( t2);
	}

	public void setIgnorePrefire( int[] indices, boolean ignore)
	{
		int idx = 0;
		FireworkIgnition ign = null;
		int length = (indices != null ? indices.length : 0);
		int numIgnitions;

		if( length > 0)
		{
			numIgnitions = getNumIgnitions();

			// Indices are taken in the given order, and processing stops at the first one that is
			// not below the ignition count.
			while(( idx < length) && ( indices[ idx] < numIgnitions))
			{
				ign = getIgnitionAtIndex( indices[ idx]);

				if( ign != null)
				{
					ign.setIgnoresPrefire( ignore);
				}

				idx++;
			}

			sortByTime();
		}
	}

	// Param time should be the time at which the pyro engines are ignited,
	// without regard to configured prefire time. To set the time at which
	// effects actually become visible, call setTime.

	// Returns new index where ignition was moved
	public int setInTime( int idx, int inTime)
	{
		if(( idx < 0) || ( inTime < 0))
		{
			throw new IllegalArgumentException( "Negative idx or time in setTime()!");
		}

		FireworkIgnition ign = getIgnitionAtIndex( idx);
		int prefire = ign.getPrefire();

		// Adds this ignition's prefire: an inTime of 2000 with a prefire of 500 becomes
		// setTime(idx, 2500).
		return( setTime( idx, (inTime + prefire)));
	}

	// Returns new index where ignition was moved
	public int setTime( int idx, int newTime)
	{
		if(( idx < 0) || ( newTime < 0))
		{
			throw new IllegalArgumentException( "Negative idx or time in setTime()!");
		}

		// Chained ignitions throw, and an unchanged time returns idx at once. A plain ignition is
		// moved by shifting its neighbours one slot, and the delays are then fixed for its old
		// successor, for itself and for its new successor. A chain master is offset and re-sorted
		// instead.
		FireworkIgnition ign = getIgnitionAtIndex( idx);

		if( ign.isChained() == true)
		{
			throw new UnsupportedOperationException( "setTime not allowed on chained ignitions!");
		}

		int diff = newTime - ign.getTime();

		if( diff == 0)
		{
			// No change in time, do nothing
			return( idx);
		}

		int offsetTime = ign.offset( diff);

		int numIgns = getNumIgnitions();

		setDirty( true);

		if(!(ign instanceof FireworkChainedIgnition))
		{
			// Move the ignition to its new place in the list and fix up the delays around it

			FireworkIgnition next = null, prev = null;

			if( idx < (numIgns - 1))
			{
				next = getIgnitionAtIndex( idx + 1);
			}

			if( idx > 0)
			{
				prev = getIgnitionAtIndex( idx - 1);
			}

			// Moving later: entries up to newTime slide back one slot. With A at 1000, B at 2000
			// and C at 3000, setting A to 2500 puts B first and A second. B's delay then becomes
			// 2000, A's 500 and C's 500.
			if(( next != null) && ( offsetTime > next.getTime()))
			{
				int idx2 = idx + 1;

				for( ; idx < numIgns - 1; idx++, idx2++)
				{
					if( getIgnitionAtIndex( idx2).getTime() > newTime)
					{
						break;
					}

					mIgnitions.set( idx, mIgnitions.get( idx2));
				}

				mIgnitions.set( idx, ign);
			}
			else
			{
				// Moving earlier: each earlier entry after newTime slides one slot on; when the order
				// holds, nothing moves, but the delays below are still recomputed.
				int idx2 = idx - 1;

				for( ; idx > 0; idx--, idx2--)
				{
					if( getIgnitionAtIndex( idx2).getTime() <= newTime)
					{
						break;
					}

					mIgnitions.set( idx, mIgnitions.get( idx2));
				}

				mIgnitions.set( idx, ign);
			}

			// Reset delay for next ignition, if any
			if( next != null)
			{
				// The old successor now follows the old predecessor, so its delay spans the gap A
				// left behind.
				next.setDelay( next.getTime() - (prev != null ? prev.getTime() : 0));
			}

			next = null;
			prev = null;

			if( idx < numIgns - 1)
			{
				next = getIgnitionAtIndex( idx + 1);
			}

			if( idx > 0)
			{
				prev = getIgnitionAtIndex( idx -1);
			}

			// The first ignition's delay counts from time 0.
			ign.setDelay( ign.getTime() - (prev != null ? prev.getTime() : 0));

			if( next != null)
			{
				next.setDelay( next.getTime() - ign.getTime());
			}
		}
		else
		{
			sortByTime();
		}

		sendUpdateNotification();

		return( idx);
	}

	// Resets fireworks in-out time mode without regards to appearance start times or anything else.

	public void setTimeByInTime( boolean set)
	{
		// Only the mode flag changes; no times are recomputed.
		mTimeByInTime = set;

		setDirty( true);
	}

	// NOTE: be sure to do a sortByTime after adding/moving/deleting ignitions!

	private void sortByTime()
	{
		// Sorts with the comparator supplied by the first ignition. Collections.sort is stable, so
		// equal entries keep their order. Then each non-chained ignition gets IDs from 1 in order
		// and a delay from the previous non-chained one, the first measured from 0. Non-chained
		// ignitions at 1000 and 2200 around a chained one at 1500 get IDs 1 and 2 and delays 1000
		// and 1200.
		int numIgnitions = getNumIgnitions();

		if( numIgnitions == 0)
		{
			return;
		}

		long t1 = System.currentTimeMillis();
		FireworkIgnition ign = (FireworkIgnition)mIgnitions.get( 0);

		Collections.sort( mIgnitions, ign.getScheduleComparator());

		int before = 0;
		int idx = 1;

		ign = null;

		for( int i = 0; i < numIgnitions; i++)
		{
			ign = getIgnitionAtIndex( i);

			if( !ign.isChained())
			{
				ign.setDelay( ign.getTime() - before);
				ign.setID( idx++);
				before = ign.getTime();
			}
		}

		setDirty( true);
		t1 = (System.currentTimeMillis() - t1);

		System.out.println( "sortByTime() took " + t1 + " millis.");
	}

	// Adds effect to internal histogram & returns number of times
	// effect has been added to histogram.
	public int countEffect( StockEffect eff)
	{
		// A new counter starts at 1 because the EffectCounter constructor counts the first use.
		EffectCounter effc = (EffectCounter)mEffectsMap.get( eff);

		if( effc != null)
		{
			return( effc.add());
		}
		else
		{
			effc = new EffectCounter( eff);
			mEffectsMap.put( eff, effc );

			return( 1);
		}
	}

	// Returns 0 if effect has not been counted
	public int getUsage(StockEffect eff)
	{
		EffectCounter effc = (EffectCounter)mEffectsMap.get( eff);

		return( effc != null ? effc.getCount() : 0);
	}

	// If caller tries to subtract the count to /under/ 0, it will not be allowed to subtract below 0
	public int subtractEffectFromCount( StockEffect eff)
	{
		EffectCounter effc = (EffectCounter)mEffectsMap.get( eff);

		return( effc.subtract());
	}

	// System maintenance stuff

	public void updateIDNumbers()
	{
		// Renumbers non-chained ignitions from 1 in list order, including manual ones, without
		// changing order or delays.
		int numIgns = getNumIgnitions();
		FireworkIgnition ign;
		int idsSoFar = 1;

		for( int idx = 0; idx < numIgns; idx++)
		{
			ign = getIgnitionAtIndex( idx);

			if( ign.isChained() == false)
			{
				ign.setID( idsSoFar++);
			}
		}

		setDirty( true);
	}


	/**
	 * Run once on the Swing timer thread after openFinished. It renumbers and notifies, then puts
	 * back the earlier dirty state.
	 */
	private class IDFixAction implements ActionListener
	{
		public void actionPerformed( ActionEvent ae)
		{
			boolean wasDirty = isDirty();

			updateIDNumbers();
			sendUpdateNotification();
			setDirty( wasDirty);
		}
	}


	/**
	 * Per-effect usage count, created on the effect's first use with a count of 1.
	 */
	private class EffectCounter
	{
		public int count = 0;
		public StockEffect effect;

		private EffectCounter( StockEffect eff)
		{
			effect = eff;
			add();
		}

		public int add()
		{
			return( add( 1));
		}

		public int add( int val)
		{
			count += val;

			return( getCount());
		}

		public int subtract()
		{
			return( subtract( 1));
		}

		public int subtract( int val)
		{
			// Refuses to go below zero. With a count of 1, one subtract gives 0; a second prints
			// an error naming this show and the effect, and the count stays 0.
			if( val > getCount())
			{
				System.err.println(
					"Illegal EffectCounter.subtract! " + getName() + " - " + effect.getName()
					+ " (" + val + " > " + getCount() + ")");

				return( getCount());
			}
			else
			{
				count -= val;

				return( getCount());
			}
		}

		public int getCount()
		{
			return( count);
		}
	}
}
