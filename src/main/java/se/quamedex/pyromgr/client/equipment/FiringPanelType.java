package se.quamedex.pyromgr.client.equipment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import se.quamedex.pyromgr.client.db.Record;

/**
 * Equipment description of a firing panel, holding its pod types and saved as one XML file per
 * key.
 */
public class FiringPanelType extends Record {
    /**
     * The SMPTE and DPS constants share the values 1 and 2, so a number alone does not say which
     * group it belongs to.
     */
    public static final int SMPTE_25 = 1;
    public static final int SMPTE_30 = 2;
    public static final int DPS1 = 1;
    public static final int DPS2 = 2;

    private String mName = "";
    private int mInlets, mOutlets, mWeight;
    private boolean mHasRadio, mSupportsFSK, mSupportsDMX, mSupportsSMPTE;
    private int mFrameSets;
    private boolean mIsUsed, mIsDefault;
    private int mUID, mAddrType = 0, mChanType = 0, mBaseChan = 0, mBaseAddr = 0, mNumChans = 0, mNumAddrs = 0;
    private ArrayList mPodTypes;

    public FiringPanelType() {
        this(0);
    }

    public FiringPanelType(int key) {
        super(key);
    }

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public int getNumInlets() {
        return mInlets;
    }

    public void setNumInlets(int num) {
        mInlets = num;
    }

    public int getNumOutlets() {
        return mOutlets;
    }

    public void setNumOutlets(int num) {
        mOutlets = num;
    }

    public int getWeight() {
        return mWeight;
    }

    public void setWeight(int weight) {
        mWeight = weight;
     }

    public boolean hasRadio() {
        return mHasRadio;
    }

    public void setHasRadio(boolean radio) {
        mHasRadio = radio;
    }

    public boolean isSupportingDMX() {
        return mSupportsDMX;
    }

    public void setSupportsDMX(boolean supportsDMX) {
        mSupportsDMX = supportsDMX;
    }

    public boolean isSupportingFSK() {
        return mSupportsFSK;
    }

    public void setSupportsFSK(boolean supportsFSK) {
        mSupportsFSK = supportsFSK;
    }

    public boolean isSupportingSMPTE() {
        return mSupportsSMPTE;
    }

    public void setSupportsSMPTE(boolean supportsSMPTE) {
        mSupportsSMPTE = supportsSMPTE;
    }

    public int getSupportedFrameSets() {
        return mFrameSets;
    }

    public void setSupportedFrameSets(int frameSets) {
        mFrameSets = frameSets;
    }

    /**
     * @return the addrType
     */
    public int getAddrType() {
        return mAddrType;
    }

    /**
     * @return the chanType
     */
    public int getChanType() {
        return mChanType;
    }

    /**
     * @param chanType the chanType to set
     * @param addrType the addrType to set
     */
    public void setAddrTypes(int chanType, int addrType) {
        mAddrType = addrType;
        mChanType = chanType;
    }

    /**
     * @return the baseAddr
     */
    public int getBaseAddr() {
        return mBaseAddr;
    }

    /**
     * @param baseAddr the baseAddr to set
     */
    public void setBaseAddr(int baseAddr) {
        this.mBaseAddr = baseAddr;
    }

    /**
     * @return the numAddrs
     */
    public int getNumAddrs() {
        return mNumAddrs;
    }

    /**
     * @param numAddrs the numAddrs to set
     */
    public void setNumAddrs(int numAddrs) {
        this.mNumAddrs = numAddrs;
    }

    /**
     * @return the baseChan
     */
    public int getBaseChan() {
        return mBaseChan;
    }

    /**
     * @param baseChan the baseChan to set
     */
    public void setBaseChan(int baseChan) {
        this.mBaseChan = baseChan;
    }

    /**
     * @return the numChans
     */
    public int getNumChans() {
        return mNumChans;
    }

    /**
     * @param numChans the numChans to set
     */
    public void setNumChans(int numChans) {
        this.mNumChans = numChans;
    }

    public boolean isUsed() {
        return mIsUsed;
    }

    public void setUsed(boolean used) {
        mIsUsed = used;
    }

    public boolean isDefault() {
        return mIsDefault;
    }

    public void setDefault(boolean bDef) {
        mIsDefault = bDef;
    }

    /**
     * Gets the Unique ID for this PanelType.
     */
    public int getUID() {
        return mUID;
    }

    /**
     * Sets the individual Unique ID for this PanelType.
     * @param id The new unique id
     */
    public void setUID(int id) {
        mUID = id;
    }

    /**
     * Adds a new pod type, associated with this firing panel.
     * @param podType The new PodType to add.
     * @return The total count of Pods associated with this Panel.
     */
    public int addPodType(PodType podType) {
        // Returns the new count; for example, the first pod added returns 1.
        if(mPodTypes == null)
            mPodTypes = new ArrayList(5);

        mPodTypes.add(podType);
        return mPodTypes.size();
    }

    /**
     * Gets the default PodType for this Panel.
     * @return The PodType for this Panel that is marked as default, or null if not found.
     */
    public PodType getDefaultPodType() {
        PodType pod;
        for(int i = 0, j = getPodTypeCount(); i < j; i++) {
            pod = getPodTypeAt(i);
            if(pod != null && pod.isDefault())
                return pod;
        }
        return null;
    }

    /**
     * Gets a specific Pod, recognized by the unique Key
     * @param key The Key to get Pod for
     * @return The Pod if right key
     */
    public PodType getPodType(int key) {
        if(mPodTypes == null)
            return null;
        
        PodType pod;
        for(int i = 0, j = mPodTypes.size(); i < j; i++) {
            pod = (PodType)mPodTypes.get(i);
            if(pod != null && pod.getKey() == key)
                return pod;
        }
        return null;
    }

    /**
     * Gets a specific Pod
     * @param idx The index to get Pod for
     * @return The Pod on this index
     */
    public PodType getPodTypeAt(int idx) {
        // As in storage, only indexes at or past the count give null; negative indexes reach the
        // list.
        return (PodType)(getPodTypeCount() > idx ? mPodTypes.get(idx) : null);
    }

    /**
     * Gets the number of pods belonging to this panel
     * @return The number of pods
     */
    public int getPodTypeCount() {
        return mPodTypes != null ? mPodTypes.size() : 0;
    }

    /**
     * Gets a list of all pods created using this type of panel
     * @return a list of all available pods
     */
    public List getPodTypes() {
        return (List)(mPodTypes != null ? mPodTypes.clone() : null);
    }

    /**
     * Writes EQFP-key.xml into saveLoc, creating the directory first if needed, and overwrites any
     * existing file. Any failure is rethrown as a RuntimeException.
     */
    public void saveTo(File saveLoc) {
        String path = saveLoc.getAbsolutePath();
        path += File.separator;
        File location = new File(path);
        if(!location.exists())
            location.mkdirs();

        path += ("EQFP-" + getKey() + ".xml");
        Charset charset = null;
        try {
            charset = Charset.forName("UTF-8");
        }catch(Exception e){}
        try {
            File file = new File(path);
            FileOutputStream out = new FileOutputStream(file);
            FileChannel channel = out.getChannel();

            // Each attribute is written as a separately encoded UTF-8 chunk, so the order of
            // writes is the attribute order in the file.
            channel.write(charset.encode("<?xml version=\"1.0\" encoding=\"utf-8\" ?>\n"));

            channel.write(charset.encode(new StringBuffer()
                    .append("<PANELTYPE KEY=\"").append(getKey()).append("\" UID=\"").append(getUID()).append("\"")
                    .toString()));
            if(isUsed())
                channel.write(charset.encode(" USED=\"true\""));
            if(isDefault())
                channel.write(charset.encode(" DEFAULT=\"true\""));

            // The ampersand must be escaped first; escaping it after the others would turn "&lt;"
            // into "&amp;lt;". getName may not return null here, or replaceAll throws.
            String name = getName();
            name = name.replaceAll("&", "&amp;");
            name = name.replaceAll("<", "&lt;");
            name = name.replaceAll(">", "&gt;");
            name = name.replaceAll("\"", "&quot;");
            channel.write(charset.encode(new StringBuffer()
                    .append(" NAME=\"").append(name).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("NUMADDRS=\"").append(getNumAddrs()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("ADDRTYPE=\"").append(getAddrType()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("ADDRBASE=\"").append(getBaseAddr()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("NUMCHANS=\"").append(getNumChans()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("CHANBASE=\"").append(getBaseChan()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("CHANTYPE=\"").append(getChanType()).append("\" ")
                    .toString()));

            if(hasRadio())
                channel.write(charset.encode("RADIO=\"true\" "));
            channel.write(charset.encode(new StringBuffer()
                    .append("INLETS=\"").append(getNumInlets()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("OUTLETS=\"").append(getNumOutlets()).append("\" ")
                    .toString()));
            channel.write(charset.encode(new StringBuffer()
                    .append("WEIGHT=\"").append(getWeight()).append("\"")
                    .toString()));

            if(isSupportingDMX())
                channel.write(charset.encode(" DMX=\"true\""));
            if(isSupportingFSK())
                channel.write(charset.encode(" FSK=\"true\""));
            // FRAMESETS is only written when SMPTE is supported, so a reader must treat it as
            // absent otherwise.
            if(isSupportingSMPTE()) {
                channel.write(charset.encode(" SMPTE=\"true\""));
                channel.write(charset.encode(new StringBuffer()
                    .append(" FRAMESETS=\"").append(getSupportedFrameSets()).append("\"")
                    .toString()));
            }

            channel.write(charset.encode(" />\n"));
            // The channel is closed only on success; if a write throws, the stream is left for the
            // garbage collector.
            channel.close();
        } catch(Exception e) {
            throw new RuntimeException(e);
        }
    }
    
    public String toString() {
        return getName();
    }
}
