package se.quamedex.pyromgr.client.firework;

import java.util.ArrayList;

import se.quamedex.pyromgr.client.stock.StockEffect;

public class FireworkChainedIgnition extends FireworkIgnition 

{

	/* --- Private members --- */
	/**
	 * The FireworkChainedIgnition (or this, if the
	 * ignition is the master) for this chain
	 */
	private FireworkChainedIgnition mMasterIgnition;
	/**
	 * The parent of this child in the chain
	 */
	private FireworkChainedIgnition mParentIgnition;
	/** Our children in the ignition chain */
	private ArrayList mChildren;
	/** The chain delay (only set on the master) */
	private int mChainDelay = 0;
	/** The last chain delay we calculated the string for */
	private int mChainDelayStr = -1;
	private String mChainDelayString = "";
	/** The total delay for this ignition (entire preceeding chain + this ignition) */
	private int mTotDelay = 0;
	private int mTotDelayStr = -1;
	private String mTotDelayString = "";
	/** The index in the chain (master=1,1st child=2, 2nd child=3 etc) */
	private int mChainIndex = 1;
	/** The last chain index we used to calculate our mIDString */
	private int mChainIdxStr = 0;

	
	/* --- Public methods --- */
	public FireworkChainedIgnition(FireworkInterface fw)
		{ this(0,fw,0); }

	public FireworkChainedIgnition(int pod,FireworkInterface fw)
		{ this(pod,fw,0); }
		
	public FireworkChainedIgnition(FireworkInterface fw,int pod)
		{ this(0,fw,pod); }

	public FireworkChainedIgnition(int pod,FireworkInterface fw,
		int ptn)
		{ this(pod,fw,ptn,null); }
		
	public FireworkChainedIgnition(FireworkInterface fw,int pod,StockEffect se)
		{ this(0,fw,pod,se); }
		
	public FireworkChainedIgnition(int pod,FireworkInterface fw,
		int ptn,StockEffect se)
	{
		super(pod,fw,ptn,se);
	}
	
	public FireworkChainedIgnition(FireworkIgnition i)
		{ super(i); }
	
	public void clear(boolean chain)
	{
		super.clear();
		if (chain)
		{
			// Clears children last to first, each with its whole subtree.
			for (int c = getNumChildren()-1;c >= 0;c--)
				getChild(c).clear(true);
		}
	}

	/**
	 * @param fwi ignition to add as a child
	 */
	public void add(FireworkChainedIgnition fwi)
	{
		// Add it to our children's list first..
		if (mChildren==null) mChildren = new ArrayList(1);
		mChildren.add(fwi);
		// Give it the info it needs..
		fwi.setParent(this);
		// Every descendant points straight at the chain's master, not only at its parent.
		fwi.setMaster(getMaster());
		// Only the first child continues our chain index, later children start at 1
		fwi.setChainIndex(mChildren.size()==1 ? getChainIndex()+1 : 1);
		// Update the total delay for this and our children!
		fwi.updateTotalDelay();
	}

	public boolean chainEquals(FireworkChainedIgnition i)
	{
		// Init and sanity checking
		int ncs=getNumChildren(),ncc=i.getNumChildren(),ch,eq;
		// Child counts must match before any recursive comparison.
		if (ncs!=ncc) return false;
		// Recurse the chain..
		for (ch=0;ch<ncs;ch++)
		{
			eq = getChild(ch).chainEquals(i.getChild(ch)) ? 1 : 0;
			if (eq==0) return false;
		}
		// Now compare us..
		if (getEffect()!=i.getEffect()) return false;
		// Only effect and master status are compared for masters; their chain delay and own delay
		// are ignored.
		boolean m=isMaster();
		if (m!=i.isMaster()) return false;
		// Delays are only compared for non masters
		if (!m)
		{
			if (getDelay()!=i.getDelay()) return false;
			if (getChainDelay()!=i.getChainDelay()) return false;
		}
		
		return true;
	}

	/** 
	 * This method deletes the children of fwi from fwi.
	 * The children are also cleared. 
	 */
	private static void deleteChildren(FireworkChainedIgnition fwi)
	{
		// Goes depth first and from the end, so removals never shift indexes still to be visited.
		for (int i=fwi.getNumChildren()-1;i>=0;i--)
		{
			deleteChildren(fwi.getChild(i));
			fwi.removeChild(i).clear();
		}
	}
	
	/**
	 * @return the index in the ignition chain
	 * (master=1,1st level children=2,2nd level=3 etc)
	 */
	public int getChainIndex() { return mChainIndex; }
	private void setChainIndex(int i)
	{
		if (i <= 0)
			throw new IllegalArgumentException(
				"Invalid chain index "+i+" in setChainIndex.");
		
		mChainIndex = i;
		// Only the first child continues the numbering, and it passes i+1 on down its own
		// first-child line.
		if (getNumChildren() > 0) getChild(0).setChainIndex(i+1);
	}
	
	/* --- Needed to implement FireworkIgnition correctly --- */
	public FireworkChainedIgnition getChild(int childIdx)
		{ return (FireworkChainedIgnition)(mChildren!=null ? mChildren.get(childIdx) : null); }

	/**
	 * Finds a chained ignition with the given key among
	 * this ignition and its children, or null if there is none.
	 */
	public FireworkChainedIgnition getChildFromKey(int key)
	{
	    // If we have this key, return ourselves 
	    if (getKey()==key) return this;
	    // Otherwise, iterate our children!
	    int c,nc=getNumChildren();
	    FireworkChainedIgnition ret=null;
	    for (c=0;c < nc;c++)
	    {
	    	ret = getChild(c).getChildFromKey(key);
	        if (ret!=null) return ret;
	    }
	    return null;
	}
	
	/**
	 * Unlinks and returns ignition no. idx from our children.
	 * Not recursive!
	 */
	public FireworkChainedIgnition removeChild(int idx)
	{
		FireworkChainedIgnition ret=null;
		// An out-of-range index returns null instead of throwing, but the first child is still
		// renumbered.
		if (idx < getNumChildren()) ret = (FireworkChainedIgnition)mChildren.remove(idx);
		// Now set the chain index of the first child
		if (getNumChildren()==0) mChildren = null;
		else getChild(0).setChainIndex(getChainIndex()+1);
		// return the ignition, un-linked!
		return ret;
	}
	
	/** Returns the ignitions ID string. Updated when ID or chain id changes */
	public String getIDStr()
	{
		// Chained ignitions show the master's ID with their own chain index, e.g. master ID 12,
		// index 3 gives "12:3".
		int id = !isMaster() ? getMaster().getID() : getID();
		int ix = getChainIndex();
		// The string is rebuilt only when the ID or chain index differs from the last values used.
		if (mIDStr!=id || mChainIdxStr!=ix) 
		{ 
			mIDStr = id; mChainIdxStr = ix; 
			mIDString = Integer.toString(id)+":"+ix; 
		}
		return mIDString;
	}
	/** 
	 * @return the number of firework ignitions in our child array, if any
	 */
	public int getNumChildren()
		{ return mChildren!=null ? mChildren.size() : 0; }
	/**
	 * @return true if this ignition is a non-master part of a chain
	 */
	public boolean isChained() { return !isMaster(); }
	/**
	 * This method overrides FireworkIgnition and ensures
	 * non-master ignitions always return true.
	 */
	public boolean isManual()
	{
		if (isMaster()) return super.isManual();		
		else return true;
	}
	/**
	 * @return true if this is a master ignition (not chained),
	 * false otherwise.
	 */
	public boolean isMaster() { return getMaster()==this; }
	/**
	 * Overrides FireworkIgnition and returns -1 for non masters
	 */
	public int offset(int offi)
	{
		if (isMaster()) return super.offset(offi);
		return -1;
	}
	/**
	 * Used internally to offset the times of the children of igny
	 * @return 0
	 */
	private int offsetChildren(FireworkChainedIgnition igny,int ptn)
	{
		int i,ni=igny.getNumChildren();
		FireworkIgnition ch;
		
		// In case we're a chain...
		for (i=0;i < ni;i++)
		{
			ch = igny.getChild(i);
			ch.setTime(ch.getTime()+ptn);
		}
		return 0;
	}
	
	/* --- Chained ignition only methods --- */

	/**
	 * @return the ignition responsible for this effect!
	 * To determine if this is a chained effect, see isChained()
	 */
	public FireworkChainedIgnition getMaster()
		{ return mMasterIgnition!=null ? mMasterIgnition : this; }

	private void setMaster(FireworkChainedIgnition igny) { mMasterIgnition = igny; }

	/**
	 * @return this ignitions parent in the chain, if any
	 */
	public FireworkChainedIgnition getParent()
		{ return mParentIgnition; }

	private void setParent(FireworkChainedIgnition p)
	{
        // Becoming a child drops any pod, since setPod refuses pods on non masters.
        if (isMaster() && getPod()!=null) setPod(null);
		// Store the parent!
		mParentIgnition = p;
	}

	/**
	 * Overrides FireworkIgnition and makes sure to add in the
	 * chain delay when needed!
	 */
	public int getPrefire() 
	{
		int prefire = super.getPrefire();
		// Only a master adds the chain delay, e.g. prefire 500 plus chain delay 1500 gives 2000.
		return !isMaster() ? prefire : prefire + getChainDelay();
	}

	/** @return the chain delay (only set on the master) */
	public int getChainDelay() { return mChainDelay; }
	/**
	 * @return A string representation of the ignitions chain delay
	 */
	public String getChainDelayStr()
	{
		int ch = getChainDelay();
		// Cached by value; -1 as the start value forces the first build because delays are never
		// negative.
		if (mChainDelayStr!=ch) 
		{
			mChainDelayStr = ch;
			// Delays are in milliseconds and shown in seconds, e.g. 1500 formats as 1.5.
			mChainDelayString = sDelayFormatter.format(
				ch / 1000.0);
		}
		return mChainDelayString;
	}
 	/** Set the chain (pre)delay. Only available to MASTER */
	public void setChainDelay(int ptn) 
	{ 
		if (ptn < 0) throw new IllegalArgumentException("Chain delay < 0!");
		if (!isMaster()) 
			throw new UnsupportedOperationException("setChainDelay invoked on non master!");
		mChainDelay = ptn;
		updateTotalDelay();
	}
	
	/**
	 * @return the total delay to this ignition including all
	 * preceeding ignitions in the chain!
	 */
	public int getTotalDelay() { return mTotDelay; }
	/**
	 * @return A string representation of the total delay
	 */
	public String getTotalDelayStr()
	{
		int ch = getTotalDelay();
		if (ch!=mTotDelayStr)
		{
			mTotDelayStr = ch;
			mTotDelayString = sDelayFormatter.format(
				ch / 1000.0);
		}
		return mTotDelayString;
	}
	/*-- called when our (or a predecessor's) delay changes --*/
	private void updateTotalDelay()
	{
		if (!isMaster()) 
			mTotDelay = getParent().getTotalDelay() + getDelay();
		else mTotDelay = getChainDelay();
		// Recurse down the chain to change all delays!
		int ch,nc=getNumChildren();
		// Keeps every descendant total in step after any change above it.
		for (ch=0;ch<nc;ch++) getChild(ch).updateTotalDelay();
	}
	
	/* --- Overridden methods from FireworkIgnition --- */
	
	/**
	 * Overriden to update total delay for this and all childs
	 */
	public void setDelay(int t)
	{
	    int pt = getDelay();
		super.setDelay(t);
		// Masters skip the update since their total comes only from the chain delay.
		if (pt!=t && !isMaster()) updateTotalDelay();
	}
	
	public void setEffect(StockEffect se)
	{
		if (isMaster()) super.setEffect(se);
		else
		{
			// Remember our time without prefire delay!
			int inTime = getInTime();
			// Set the effect.. doing this will make time do odd things!)
			super.setEffect(se);
			// Reset the time ignoring prefire delay if that is what we should be doing!
			if (getIgnoresPrefire() || se==null) setTime(inTime);
			else setTime(inTime + se.getPrefire());
		}
	}


	public void setIgnoresPrefire(boolean b)
		{ 
		if (!isMaster()) 
		{
			mIgnorePF = b; 
			// Apply or drop the effect's prefire delay
			int pd = getEffect()!=null ? getEffect().getPrefire() : 0;
			if (b) setTime(getInTime());
			else setTime(getInTime()+pd);
		}
		else super.setIgnoresPrefire(b);
	}

	public void setPod(FireworkPod p,int chan)
	{
		if (isMaster() || p==null) super.setPod(p,chan);
		else throw new UnsupportedOperationException("Cant assign a pod to non master in chain!");
	}
	
	public FireworkPosition getPos()
		{ return !isMaster() ? getMaster().getPos() : super.getPos(); }
	
	public void setPos(FireworkPosition p)
	{
		if (isMaster()) super.setPos(p);
		else throw new UnsupportedOperationException("Cant assign a position to non master in chain!");
	}

	public void setTime(int t)
	{
		// Remember his time!
		int ot=getTime();
		// Set his time
		super.setTime(t);
		// Update this mans chain!
		offsetChildren(this,t-ot);
	}
	
	/**
	 * Updates the ignition from the supplied i
	 * IMPORTANT! this method have to populate/delete from/to
	 * the supplied ignitions chain to the children of our own
	 * chain!
	 */
	public void updateFrom(FireworkChainedIgnition i)
	{
		boolean iIsMaster = isMaster();
		
		// Both sides must have the same master status.
		if (iIsMaster!=i.isMaster()) 
			throw new IllegalArgumentException(
				"Attempted to update a master ignition from a non master!");
		
		setEffect(i.getEffect());
		
		// Only master can have chain delay
		if (!iIsMaster) 
		{
			setDelay(i.getDelay());
			int pf = getPrefire();
			// When the firework times by in time, prefire is left out of the child's time.
			if (getFirework()!=null && getFirework().getTimeByInTime()) pf = 0;
			// Only a direct child of the master adds the chain delay; later links already sit
			// after it through the parent's in time.
			int cd = getParent().isMaster() ? getParent().getChainDelay() : 0; 
			setTime(getParent().getInTime() + cd + getDelay() + pf);
		}
		else 
		{
			setChainDelay(i.getChainDelay()); 
			// Setting the time to itself re-applies it so children are shifted again.
			setTime(getTime());
		}
		
		int ch;
		FireworkChainedIgnition thisChild,igniChild;
		// Update children
		for (ch=0;ch<i.getNumChildren();ch++)
		{
			igniChild = i.getChild(ch);
			// Need to create a new ignition to apply data too!
			if (ch>=getNumChildren() || (thisChild=getChild(ch))==null)
			{
				// Missing children are created and linked first, then filled by the recursive
				// update.
				thisChild = new FireworkChainedIgnition(getFirework(),getTime()+1);
				add(thisChild);
			}
			thisChild.updateFrom(igniChild);
		}
		
		// Detach and delete any extra ignitions!
		for (ch=getNumChildren()-1;ch>=i.getNumChildren();ch--)
		{
			// delete the children first
			deleteChildren(getChild(ch));
			// Clear and delete this ignition
			removeChild(ch).clear();
		}
		
	}
}
