/*
 * Models one firing position: its name, abbreviation and note, plus its pods (numbered by channel)
 * and racks (numbered by ID), and it notifies registered listeners when these change. Pods and
 * racks sit in HashMaps keyed by their record key, and every access locks the map itself; callers
 * get snapshot arrays sorted by channel or ID. assignPodToIgnition picks an outlet for an
 * ignition: a free outlet on an unlocked pod, otherwise a new pod on the lowest channel unused in
 * the whole firework, otherwise the last outlet of the highest-channel unlocked pod. Changing the
 * base channel, base rack or the maximum counts renumbers or deletes existing members to fit, and
 * a limit of -1 means no limit.
 */
package se.quamedex.pyromgr.client.firework;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.equipment.PodType;
import se.quamedex.pyromgr.client.equipment.RackType;

public class FireworkPosition extends Record {
    /**
     * Created on the first addPositionListener and set back to null when the last listener is
     * removed, so every notify loop first checks for null.
     */
    private LinkedList mPositionListeners;
    private String mName = "";
    private String mAbbrev = "";
    private String mDescription = "";
    
    /**
     * Both maps are created in the constructor and never replaced, so synchronizing on them always
     * uses the same lock object.
     */
    private HashMap mPods;
    private HashMap mRacks;

    /**
     * Lowest pod channel and lowest rack ID this position may use; getPodFromChan and
     * getRackFromID return null for anything below them.
     */
    private int mMinChan = 0;
    private int mMinRack = 0;
    
    /**
     * -1 means unlimited; assignPodToIgnition and addPod(FireworkPod) check these limits.
     */
    private int mMaxNumPods = -1;
    private int mMaxNumRacks = -1;
    
    private FireworkInterface mFirework;
    
    /**
     * Predecremented by the keyless constructor, so positions built without a key get -1, -2, and
     * so on.
     */
    private static int sLocalKey = 0;
    
    public FireworkPosition(FireworkInterface firework) {
        this(--sLocalKey, firework);
    }
    public FireworkPosition(int key, FireworkInterface firework) {
        this(key, firework, "");
    }
    public FireworkPosition(int key, FireworkInterface firework, String name) {
        this(key, firework, name, "");
    }
    public FireworkPosition(int key, FireworkInterface firework, String name, String desc) {
        this(key, firework, name, "", desc);
    }
    /**
     * setName runs before setAbbrevation: while mAbbrev is still empty, setName fills it from the
     * name, and setAbbrevation then either keeps a non-empty abbrev or derives it again from the
     * name. No listeners exist yet, so nothing is notified during construction.
     */
    public FireworkPosition(int key, FireworkInterface firework, String name, String abbrev, String  desc) {
        super(key);
        mFirework = firework;
        setName(name);
        setAbbrevation(abbrev);
        setNote(desc);
        mRacks = new HashMap(64);
        mPods = new HashMap(64);
    }
    
    
    public void addPositionListener(FireworkPositionListener listener) {
        if (mPositionListeners == null) {
            mPositionListeners = new LinkedList();
        }
        // Uses contains, so adding the same listener twice registers it only once.
        if (!mPositionListeners.contains(listener)) {
            mPositionListeners.add(listener);
        }
    }
    public void removePositionListener(FireworkPositionListener listener) {
        if (mPositionListeners != null) {
            mPositionListeners.remove(listener);
            if (mPositionListeners.size() == 0) {
                mPositionListeners = null;
            }
        }
    }
   
    public int getBaseChan() {
        return mMinChan;
    }
    
    
    public int getMaxNumPods() {
        return mMaxNumPods;
    }
    
    
    public String getName() {
        return mName;
    }
    public void setName(String name) {
        mName = (name == null || name.length() <= 0) ? "" : name;

        // The abbreviation only follows the name while it is empty, so a rename does not replace
        // an existing one: naming a position "Northwest" gives "North", and a later rename to
        // "South" keeps "North".
        String abbrev = getAbbrevation();
        if(abbrev == null || abbrev.length() == 0) {
            setAbbrevation(null);
        }

        // Listeners are told only after the name and abbreviation are both updated; null entries
        // in the list are skipped.
        if (mPositionListeners != null) {
	    FireworkPositionListener listener;
            for (Iterator i = mPositionListeners.iterator(); i.hasNext();) {
                listener=(FireworkPositionListener) i.next();
		if (listener != null) {
                    listener.changedPositionName(this);
		}
            }
        }
    }
    
    
    public String getAbbrevation() {
        return mAbbrev;
    }
    /**
     * A null or empty abbrev is derived from the first five characters of the name, so "Harbour"
     * gives "Harbo" and "Pier" stays "Pier"; an empty name gives "".
     */
    public void setAbbrevation(String abbrev) {
        if(abbrev != null && abbrev.length() > 0)
            mAbbrev = abbrev;
        else {

            String name = getName();
            int nameLength = name != null ? name.length() : 0;
            
            if(nameLength > 0) {
                mAbbrev = name.substring(0, nameLength > 5 ? 5 : nameLength);
            }
            else
                mAbbrev = "";
        }
    }
    
    
    public String getNote() {
        return mDescription;
    }
    public void setNote(String desc) {
        mDescription = (desc == null || desc.length() <= 0) ? "" : desc;
        // Listeners get changedPositionNote only after the description is stored, and null entries
        // are skipped.
        if (mPositionListeners != null) {
	    FireworkPositionListener listener;
	    for (Iterator i = mPositionListeners.iterator(); i.hasNext();) {
                listener=(FireworkPositionListener) i.next();
		if (listener != null) {
                    listener.changedPositionNote(this);
                }
		
            }
        }
    }
    
    
    public FireworkPod assignPodToIgnition(FireworkIgnition ignition) {
        int          outlet;
        FireworkPod  pod;
        FireworkPod  availablePod     = null;
        
        int          inTime           = ignition.getInTime();
        int          maxChanForOpenPod = -1;
        
        ignition.setPod(null);
        
        // The pods come sorted by channel, so the lowest-channel unlocked pod with a usable outlet
        // wins; locked pods are never chosen by any of the three routes.
        FireworkPod [] pods = getPods();
        int numPods = (pods != null ? pods.length: 0);
        for(int n = 0; n < numPods; n++) {
            pod = pods[n];
            if (pod.isLocked()) continue;
            
            if ((outlet = pod.getOutletForTime(inTime)) >= 0) {
                ignition.setPod(pod, outlet);
                return pod;
            }
            
            // Remembers the unlocked pod with the highest channel as the last-resort target; the
            // comparison is strict, so the first of two equal channels is kept.
            if (pod.getChan() > maxChanForOpenPod) {
                maxChanForOpenPod = pod.getChan();
                availablePod = pod;
            }
        }
        
        if (mFirework.getAutoAllocatePods()) {
            // Both the firework-wide pod limit and this position's own limit (when it is not -1)
            // must leave room before a new pod is created.
            if (mFirework.getNumPods() < mFirework.getMaxNumPods() && (getMaxNumPods() == -1 || getNumPods() < getMaxNumPods())) {
                FireworkPod [] allPods = mFirework.getPods(false);
                int numAllPods = (allPods != null ? allPods.length : 0);
                
                // Tries channels upward from the base channel and stops at the first one no pod
                // anywhere in the firework uses; for example, with base 10 and firework pods on
                // 10, 11 and 13, it picks 12.
                for (int n = getBaseChan(); ; n++) {
                    int chanNum = 0;
                    for (chanNum = 0; chanNum < numAllPods; chanNum++) {
                        if (allPods[chanNum].getChan() == n) break;
                    }
                    if (chanNum != numAllPods) continue;
                    // Channel not used by any pod in the firework, so use it
                    pod = addPod();
                    pod.setChan(n);
                    // A freshly created pod gets the ignition on outlet 0.
                    ignition.setPod(pod, 0);
                    return pod;
                }
            }
        }
        
        // No free outlet: fall back to the last outlet of the highest-channel pod,
        // even though that outlet is already in use.
        
        int outletNum = 0;
        
        if (mPods != null) {
            if (availablePod != null) {
                // Targets the last outlet index, so a pod with 8 outlets gets outlet 7.
                outletNum = availablePod.getNumOutlets() - 1;
            }
            
            ignition.setPod(availablePod, outletNum);
            
            return availablePod;
        }
        return null;
    }
    
    
    public int getNumPods() {
        int numPods = 0;
        
        // Locks the map so the size is read consistently with the put and remove calls made under
        // the same lock.
        synchronized (mPods) {
            numPods = mPods.size();
        }
        
        return numPods;
    }
    /**
     * Takes an already built pod. It is refused only when the count equals the maximum, so with -1
     * it is never refused. If its channel clashes with a pod here or lies below the base, it is
     * moved to the first channel from the base that mFirework.getPodFromChan reports as free.
     * Unlike addPod(int, PodType), it does not notify listeners.
     */
    public boolean addPod(FireworkPod pod) {
        if ((getPods() == null ? 0 : getPods().length) == getMaxNumPods())
            return false;
        
        if (getPodFromChan(pod.getChan()) != null || pod.getChan() < getBaseChan()) {
            int n = mMinChan;
            while (mFirework.getPodFromChan(n) != null) n++;
            if (n == -1) return false;
            
            pod.setChan(n);
        }
        
        synchronized (mPods) {
            mPods.put(new Integer(pod.getKey()), pod);
        }
        
        return true;
    }
    /**
     * Needs a firing panel type on the firework for the default pod type; passing key 0 keeps the
     * key the new pod is created with.
     */
    public FireworkPod addPod() {
        if (mFirework.getFiringPanelType() == null) {
            System.err.println("Tried to add pod without a type when no default type is specified.");
            return null;
        } else {
            return addPod(0, mFirework.getFiringPanelType().getDefaultPodType());
        }
    }
    
    /**
     * Throws if a pod with podKey is already stored here. A non-zero podKey replaces the new pod's
     * own key before it is stored, and the channel is left as the pod sets it.
     */
    public FireworkPod addPod(int podKey, PodType type) {
        FireworkPod pod;
	FireworkPositionListener listener;
        
        if (getPod(podKey) != null) {
            throw new IllegalArgumentException("Attempt to add already existing pod ("
             + podKey + ") to a position!");
        }
        
        pod = new FireworkPod(this, type);
        
        if (podKey != 0) pod.setKey(podKey);
        
        synchronized (mPods) {
            mPods.put(new Integer(pod.getKey()), pod);
        }
        
        if (mPositionListeners != null) {
            Iterator i;
            for (i = mPositionListeners.iterator(); i.hasNext();) {
                listener=(FireworkPositionListener) i.next();
		if (listener != null) {
                    listener.addedPod(this, pod);
		}
            }
        }
        
        return pod;
    }
    
    public boolean changePodKey(int old, int neu) {
        FireworkPod pod = getPod(old);
        
        if (pod == null) return false;
        
        // Removes the pod and stores it again under the new key inside one lock, so no reader sees
        // it under the old key or missing.
        synchronized(mPods) {
            mPods.remove(new Integer(old));
            pod.setKey(neu);
            mPods.put(new Integer(neu), pod);
        }
        
        return true;
    }
    
    
    
    /**
     * Scans all pods one by one, since the map is keyed by record key and not by channel.
     */
    public FireworkPod getPodFromChan(int chan) {
        if(chan < getBaseChan()) return null;

        synchronized(mPods) {
            for (Iterator i = mPods.values().iterator();i.hasNext();) {
                FireworkPod pod = (FireworkPod) i.next();
                if (pod.getChan() == chan) {
                    return pod;
                }
            }
        }
        return null;
    }
    
    
    /**
     * Takes the pod's record key and throws if no pod has it. Listeners are notified after the
     * removal, outside the lock.
     */
    public void deletePod(int key) {
        FireworkPod pod = null;
        FireworkPositionListener pl;

        synchronized (mPods) {
            pod = (FireworkPod) mPods.remove(new Integer(key));
        }
        if (pod == null) {
            throw new IllegalArgumentException("Tried to delete non existing pod \"" + key + "\"!");
        }
        
        if (mPositionListeners != null) {
            Iterator i;
            for (i = mPositionListeners.iterator(); i.hasNext();) {
                pl = (FireworkPositionListener) i.next();
		if (pl != null) {
                    pl.removedPod(this, pod);
		}
            }
        }
    }
    
    
    public FireworkPod getPod(int key) {
        FireworkPod pod = null;
        synchronized (mPods) {
            pod = (FireworkPod) mPods.get(new Integer(key));
        }
        return pod;
    }
    
    
    public FireworkPod[] getPods() {
        return getPods(true);
    }
    /**
     * Returns null, not an empty array, when there are no pods. The selection sort orders by
     * ascending channel, so channels 5, 2, 9 come back as 2, 5, 9.
     */
    public FireworkPod[] getPods(boolean sort) {
        int n           = 0;
        int numPods     = getNumPods();
        FireworkPod[] pods  = null;
        
        if(numPods > 0) {
            pods = new FireworkPod  [numPods];
            synchronized (mPods) {
                for (Iterator i = mPods.values().iterator(); i.hasNext(); ) {
                    pods[n++] = (FireworkPod) i.next();
                }
            }
            
            if(sort) { // Sort the pod channels. There wont be a huge number of pods anyway.
                for (int i = 0; i < numPods-1; i++) {
                    for (int j = i + 1; j < numPods; j++) {
                        if (pods[j].getChan() < pods[i].getChan()) {
                            FireworkPod temp=pods[j];pods[j]=pods[i];pods[i]=temp;
                        }
                    }
                }
            }
        }
        return pods;
    }
    
    
    public void setBaseChan(int baseChan) {
        mMinChan = baseChan;
        
        // getPods is sorted, so index 0 holds the lowest channel, and pods move only when that
        // channel is below the new base.
        if (getNumPods() > 0 && getPods()[0].getChan() < mMinChan) {
            FireworkPod [] pods = getPods();
            int numPods = (pods != null ? pods.length: 0);
            for(int i = 0; i < numPods; i++) {
                if (pods[i].getChan() < mMinChan) {
                    // Each pod below the base takes the next channel from the base that the
                    // firework leaves free; with base 10, pods here on 3 and 4, and a firework pod
                    // on 10, they move to 11 and 12.
                    while(mFirework.getPodFromChan(baseChan) != null) {
                     baseChan++;
                    }
                    int nextAvailableChan = baseChan;
                    
                    pods[i].setChan(nextAvailableChan);
                    baseChan++;
                }
            }
        }
        
    }
    public void setMaxNumPods(int numPods) {
        mMaxNumPods = numPods;
        
        if (mMaxNumPods != -1 && mMaxNumPods < getNumPods()) {
            FireworkPod pod;
            FireworkPod [] pods = getPods();
            // getPods is sorted by channel, so the pods past the new limit with the highest
            // channels are removed; with limit 2 and pods on 1, 4 and 7, the pod on 7 goes.
            int toUnAssign = getNumPods() - mMaxNumPods;
            for(int i = 0; i < toUnAssign; i++) {
                pod = pods[mMaxNumPods + i];
                
                // Each ignition in every outlet is detached from the pod before the pod is
                // deleted. Lists are walked from the end, so entries dropped while looping do not
                // shift ones not yet visited.
                for(int n = pod.getNumOutlets() - 1; n >= 0; n--) {

                    List ignitions = pod.getIgnitionsInOutlet(n);
                    if (ignitions == null || ignitions.isEmpty())
                        continue;
                    
                    for(int m = ignitions.size() - 1; m >= 0; m--) {
                        FireworkIgnition ignition=(FireworkIgnition) ignitions.get(m);
                        if (ignition == null)
                            continue;
                        ignition.setPod(null);
                    }
                }
                deletePod(pod.getKey());
            }
        }
    }
    
    
    /**************** RACKS */
    
    public int getMaxNumRacks() {
        return mMaxNumRacks;
    }
    public int	getNumRacks() {
        int numRacks = 0;
        
        synchronized (mRacks) {
            numRacks = mRacks.size();
        }
        
        return numRacks;
    }
    /**
     * Same rules as addPod(FireworkPod), using rack IDs and the base rack. It has no maximum check
     * and does not notify listeners.
     */
    public boolean addRack(FireworkRack rack) {
        FireworkRack [] rackList = getRacks();
        int numRacks = (rackList != null ? rackList.length : 0);
        
        int	rackID=rack.getID();
        int baseRackID = getBaseRack();
        
        if (getRackFromID(rackID) != null || rackID < baseRackID) {
            int n = baseRackID;
            while (mFirework.getRackFromID(n) != null) n++;
            if (n == -1) return false;
            
            rack.setID(n);	
        }
        
        synchronized (mRacks) {
            mRacks.put(new Integer(rack.getKey()), rack);
        }
        
        return true;
    }
    public FireworkRack addRack(RackType type) {
       return addRack(getNextLocalKey(), type);
    }
    public FireworkRack addRack(int rackKey, RackType type) {
        FireworkRack	rack;
	FireworkPositionListener pl;
        if (getRack(rackKey) != null) {
            throw new IllegalArgumentException("Attempt to add already existing rack ("
            + rackKey + ") to a position!");
        }
        
        rack = new FireworkRack(this, type);
	
	// The ID comes from the firework, searching from the base rack; -1 means none is free, and
	// then the method returns null before the rack is stored, so nothing is added or announced.
	int id = mFirework.getAvailableRackID(getBaseRack());
	if(id == -1)
            return null;
        
	rack.setID(id);
	
        if (rackKey != 0) rack.setKey(rackKey);
	
        synchronized (mRacks) {
            mRacks.put(new Integer(rack.getKey()), rack);
        }
        
        if (mPositionListeners != null) {
            for (Iterator i = mPositionListeners.iterator(); i.hasNext();) {
                pl = (FireworkPositionListener) i.next();
		if (pl != null) {
                    pl.addedRack(this, rack);
		}
            }
        }
        
        return rack;
    }
    
    public boolean changeRackKey(int old, int neu) {
        FireworkRack rack = getRack(old);
        
        if (rack == null) return false;
        
        // Removes and stores the rack again under the new key in one lock, as changePodKey does
        // for pods.
        synchronized(mRacks) {
            mRacks.remove(new Integer(old));
            rack.setKey(neu);
            mRacks.put(new Integer(neu), rack);
        }
        
        return true;
    }
    /**
     * Scans linearly by ID; IDs below the base rack return null at once.
     */
    public FireworkRack getRackFromID(int id) {
        if(id < getBaseRack())
            return null;

        synchronized(mRacks) {
            for(Iterator i = mRacks.values().iterator();i.hasNext();) {
                FireworkRack rack=(FireworkRack) i.next();
                if(rack.getID()==id) {
                    return rack;
                }
            }
        }
        
        return null;
    }
    
    /**
     * Despite its name, id is used as the map key, that is the rack's record key, which is what
     * setMaxNumRacks passes.
     */
    public void deleteRack(int id) {
        FireworkPositionListener pl;
        FireworkRack rack = null;
        
        synchronized (mRacks) {
            rack = (FireworkRack) mRacks.remove(new Integer(id));
        }
        
        if (rack == null)
            throw new IllegalArgumentException("Tried to delete non existing rack \"" + id + "\"!");
        
        if (mPositionListeners != null) {
            for (Iterator i = mPositionListeners.iterator(); i.hasNext();) {
		pl = (FireworkPositionListener) i.next();
		if (pl != null) {
                    pl.removedRack(this, rack);
		}
            }
        }
    }
    
    
    public FireworkRack getRack(int id) {
        FireworkRack rack = null;
        synchronized (mRacks) {
            rack =  (FireworkRack) mRacks.get(new Integer(id));
        }
        return rack;
    }
    
    
    public FireworkRack [] getRacks() {
        return getRacks(true);
    }
    public FireworkRack [] getRacks(boolean sort) {
        FireworkRack [] list = null;
        int n = 0;
        int numRacks = 0;
        
        // The count and the copy are taken under the same lock, so the array size matches the
        // values copied.
        synchronized (mRacks) {
            numRacks = getNumRacks();
            
            if (numRacks > 0) {
                list = new FireworkRack[numRacks];
                for (Iterator i = mRacks.values().iterator();	i.hasNext();) {
                    list[n++] = (FireworkRack) i.next();
                }
            }
        }
        // With no racks, list is null and numRacks is 0, so the sort loops never run and null is
        // returned.
        if (sort) { // Sort the rack ID:s. There wont be a huge number of racks anyway.
            for (int i = 0; i < numRacks-1; i++) {
                for (int j = i + 1; j < numRacks; j++) {
                    if (list[j].getID() < list[i].getID()) {
                        FireworkRack temp=list[j];
                        list[j]=list[i];
                        list[i]=temp;
                    }
                }
            }
        }
        return list;
    }
    
    
    public int getBaseRack() {
        return mMinRack;
    }
    public void setBaseRack(int baseRack) {
        mMinRack = baseRack;
        
        // getRacks is sorted by ID, so index 0 holds the lowest ID, and racks move only when it is
        // below the new base.
        if (getNumRacks() > 0 && getRacks()[0].getID() < mMinRack) {
            FireworkRack [] racks = getRacks();
            
            int numRacks = (racks != null ? racks.length : 0);
            
            // Move racks below the new base to the next free IDs from the base upwards
            for(int i = 0; i < numRacks; i++) {
                if (racks[i].getID() < mMinRack) {
		    FireworkRack rack=racks[i];
		    // Each rack below the base gets the next ID the firework offers from baseRack, which
		    // then moves past it, so later racks are searched from above the one just given.
		    baseRack=mFirework.getAvailableRackID(baseRack);
                    rack.setID(baseRack++);
                }
            }
        }
    }
    
    
    public void setMaxNumRacks(int numRacks) {
        mMaxNumRacks = numRacks;
        
        if (mMaxNumRacks != -1 && mMaxNumRacks < getNumRacks()) {
            FireworkRack rack;
            FireworkRack [] racks = getRacks();
            // Racks sorted by ID beyond the new limit are removed, highest IDs first in effect;
            // each ignition found at a mortar index of the rack type is detached from the rack
            // before the rack is deleted.
            int toUnAssign = getNumRacks() - mMaxNumRacks;
            for(int i = 0; i < toUnAssign; i++) {
                rack = racks[mMaxNumRacks + i];
                for(int m = rack.getType().getNumMortars() - 1; m >= 0; m--) {
                    FireworkIgnition ignition = rack.getIgnitionAt(m);
                    if (ignition != null) {
                        ignition.setRack(null);
                    }
                }
                deleteRack(rack.getKey());
            }
        }
    }
    
    /**
     * Returns the abbreviation, so a position prints as its short name.
     */
    public String toString() {
        return getAbbrevation();
    }
    
}
