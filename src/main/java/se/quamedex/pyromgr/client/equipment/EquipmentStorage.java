package se.quamedex.pyromgr.client.equipment;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import se.quamedex.pyromgr.client.ServerConnectionInterface;

/**
 * Storage of all equipment types (and subtypes, such as pod etc)
 *
 */
public class EquipmentStorage implements EquipmentHandlerInterface {
    private ArrayList mPanelTypes;
    private ArrayList mPodTypes;
    private HashMap mRackTypes;
    private HashMap mRackTypeLists;
    private ServerConnectionInterface mConnection = null;

    public EquipmentStorage(ServerConnectionInterface conn) {
        mConnection = conn;
    }

    /**
     * Returns the first panel type flagged as default in storage order, or null when none is
     * flagged or no panel types are loaded yet.
     */
    public FiringPanelType getDefaultFiringPanel() {
        List types = getFiringPanelTypes();
        if(types != null && types.size() > 0) {
            int i = 0, j;
            for(i = 0, j = types.size(); i < j; i++) {
                FiringPanelType retval = (FiringPanelType)types.get(i);
                if(retval != null && retval.isDefault())
                    return retval;
            }
        }
        return null;
    }

    public FiringPanelType getFiringPanelType(int key) {
        return getFiringPanelType(key, false);
    }

    /**
     * With force set, an unknown key creates and stores a new empty FiringPanelType, so repeated
     * lookups of the same key return the same instance. Without force, an unknown key returns
     * null.
     */
    public FiringPanelType getFiringPanelType(int key, boolean force) {
        if(mPanelTypes == null) {
            if(force) {
                mPanelTypes = new ArrayList(10);
                FiringPanelType retVal = new FiringPanelType(key);
                mPanelTypes.add(retVal);
                return retVal;
            }
            else
                return null;
        }

        FiringPanelType retVal = null;

        for(int i = 0, j = mPanelTypes.size(); i < j; i++) {
            retVal = (FiringPanelType)mPanelTypes.get(i);
            if(retVal.getKey() == key)
                return retVal;
        }

        if(force) {
            retVal = new FiringPanelType(key);
            mPanelTypes.add(retVal);
            return retVal;
        }
        else
            return null;
    }

    /**
     * Gets a specific FiringPanelType added to this storage instance.
     * @param idx Index to get
     * @return A FiringPanelType instance at a specific index
     */
    public FiringPanelType getFiringPanelTypeAt(int idx) {
        // Negative indexes are not rejected here; only indexes at or past the count return null.
        if(getFiringPanelTypeCount() <= idx)
            return null;
        return (FiringPanelType)mPanelTypes.get(idx);
    }

    public int getFiringPanelTypeCount() {
        return mPanelTypes != null ? mPanelTypes.size() : 0;
    }

    public List getFiringPanelTypes() {
        // Returns a shallow copy, so callers may reorder or shrink the list without affecting
        // storage, but the FiringPanelType objects themselves are shared.
        return (List)(mPanelTypes != null ? mPanelTypes.clone() : null);
    }

    public PodType getPodType(int key, int panel) {
        return getPodType(key, panel, false);
    }

    /**
     * The panel must already exist; force only creates the pod, never the panel. A new pod is
     * added both to its panel and to the global pod list, keeping the two views in step.
     */
    public PodType getPodType(int key, int panelKey, boolean force) {
        FiringPanelType panel = getFiringPanelType(panelKey);
        if(panel == null)
            return  null;
        PodType retVal = panel.getPodType(key);
        if(retVal != null)
            return retVal;
        if(force) {
            retVal = new PodType(key, panelKey);
            panel.addPodType(retVal);
            if(mPodTypes == null)
                mPodTypes = new ArrayList(10);
            mPodTypes.add(retVal);
            return retVal;
        }
        else
            return null;
    }

    /**
     * Gets a specific PodType added to this storage instance.
     * @param idx Index to get
     * @return A PodType instance at a specific index
     */
    public PodType getPodTypeAt(int idx) {
        return getPodTypeAt(idx, 0);
    }

    /**
     * Gets a specific PodType added to this storage instance, assocated with a FiringPanelType key.
     * If panelKey is 0, then all items are returned,
     * @param idx Index to get
     * @param panelKey A key for a FiringPanel instance related to this PodType.
     * @return A PodType instance at a specific index
     */
    public PodType getPodTypeAt(int idx, int panelKey) {
        // Key 0 means "all panels" and reads the global pod list; any other key reads only that
        // panel's pods.
        if(panelKey == 0) {
            return (PodType)(getPodTypeCount() > idx ? mPodTypes.get(idx) : null);
        }
        FiringPanelType panel = getFiringPanelType(panelKey);
        return (panel != null ? panel.getPodTypeAt(idx) : null);
    }

    public int getPodTypeCount() {
        return getPodTypeCount(0);
    }

    public int getPodTypeCount(int panelKey) {
        if(panelKey == 0) {
            return mPodTypes != null ? mPodTypes.size() : 0;
        }
        FiringPanelType panel = getFiringPanelType(panelKey);
        return panel != null ? panel.getPodTypeCount() : 0;
    }

    public List getPodTypes() {
        return getPodTypes(0);
    }

    public List getPodTypes(int panelKey) {
        if(panelKey == 0) {
            return (List)(mPodTypes != null ? mPodTypes.clone() : null);
        }
        FiringPanelType panel = getFiringPanelType(panelKey);
        return (panel != null ? panel.getPodTypes() : null);
    }

    public RackType getRackType(int key) {
        return getRackType(key, -1);
    }

    public RackType getRackType(int key, int panelKey) {
        return getRackType(key, panelKey, -1);
    }

    public RackType getRackType(int key, int panelKey, int maxSize) {
        return getRackType(key, panelKey, maxSize, -1);
    }

    /**
     * Rack types are keyed globally by key, so an existing entry is returned even if panelKey,
     * maxSize or numMortars differ. A maxSize of zero or less means lookup only, so the one-, two-
     * and three-argument overloads never create anything.
     */
    public RackType getRackType(int key, int panelKey, int maxSize, int numMortars) {
        Integer obj = new Integer(key);
        RackType retVal = (mRackTypes != null ? (RackType)mRackTypes.get(obj) : null);
        if(retVal != null)
            return retVal;
        if(maxSize <= 0)
            return retVal;
        retVal = new RackType(key, panelKey, maxSize, numMortars);
        // Both maps are created together, which is why the rack list lookups below only need to
        // check mRackTypeLists for null.
        if(mRackTypes == null) {
            mRackTypes = new HashMap(100);
            mRackTypeLists = new HashMap(10);
        }

        mRackTypes.put(obj, retVal);
        // The default panelKey of -1 is a valid key here, so racks created without a panel share
        // one list under -1.
        Integer panelkey = new Integer(panelKey);
        List list = (List)mRackTypeLists.get(panelkey);
        if(list == null) {
            list = new ArrayList(40);
            mRackTypeLists.put(panelkey, list);
        }
        list.add(retVal);
        return retVal;
    }

    /**
     * Gets a specific RackType added to this storage instance.
     * @param panelKey A key for a FiringPanel instance related to this RackType.
     * @param idx Index to get
     * @return A RackType instance at a specific index
     */
    public RackType getRackTypeAt(int panelKey, int idx) {
        if(mRackTypeLists == null)
            return null;
        List list = (List)mRackTypeLists.get(new Integer(panelKey));
        if(list == null)
            return null;
        return (RackType)(list.size() > idx ? list.get(idx) : null);
    }

    public int getRackTypeCount(int panelKey) {
        if(mRackTypeLists == null)
            return 0;
        List list = (List)mRackTypeLists.get(new Integer(panelKey));
        return (list != null ? list.size() : 0);
    }

    /**
     * Sorts the panel's rack list in place, ascending by max size and then by number of mortars.
     * Selection sort is not stable, so racks that tie on both values may change relative order.
     */
    public void sortRackType(int panelKey) {
        if(mRackTypeLists == null)
            return;

        List list = (List)mRackTypeLists.get(new Integer(panelKey));
        if(list == null || list.size() <= 1)
            return;

        // Selection sort by max size, then by number of mortars
        RackType type, one;
        int i, j, least, size;
        size = list.size();
        for (i = 0;i < size - 1; i++) {
            least = i;
            type = (RackType)list.get(i);
            for (j = i + 1; j < size; j++) {
                one = (RackType)list.get(j);
                if(one.getMaxSize() < type.getMaxSize() || 
                  (one.getMaxSize() == type.getMaxSize() &&
                   one.getNumMortars() < type.getNumMortars())) {
                    type = one;
                    least = j;
                }
            }
            // Swaps the smallest remaining rack into position i; type already holds the element at
            // least.
            if(least != i) {
                list.set(least, list.get(i));
                list.set(i, type);
            }
        }
    }

    /**
     * Writes racks, then pods, then panels, one XML file each. A kind with no type created yet
     * writes nothing.
     */
    public void saveTo(File outDir) {
        if(mRackTypes != null) {
            for(Iterator i = mRackTypes.values().iterator();i.hasNext();) {
                RackType rt = (RackType)i.next();
                rt.saveTo(outDir);
            }
        }
        for(int i = 0; mPodTypes != null && i < mPodTypes.size(); i++) {
            PodType pt = getPodTypeAt(i);
            pt.saveTo(outDir);
        }

        for(int i = 0; i < getFiringPanelTypeCount(); i++) {
            FiringPanelType fpt = getFiringPanelTypeAt(i);
            fpt.saveTo(outDir);
        }
    }

}
