/*
 * Declares lookups of firing panel, pod and rack types by key or by index, with counts, a rack
 * sort and saving to a directory; implementations supply all behaviour.
 */
package se.quamedex.pyromgr.client.equipment;

import java.io.File;

public interface EquipmentHandlerInterface {
    public FiringPanelType getDefaultFiringPanel();

    public FiringPanelType getFiringPanelType(int key);

    public FiringPanelType getFiringPanelType(int key,boolean create);

    public FiringPanelType getFiringPanelTypeAt(int idx);

    public int getFiringPanelTypeCount();

    /**
     * Pod types are looked up by a key together with a panel number.
     */
    public PodType getPodType(int key,int panel);

    public PodType getPodType(int key,int panel,boolean create);

    public RackType getRackType(int id);

    public RackType getRackType(int id,int type,int mortars);

    /**
     * Takes the same type argument as getRackTypeCount and sortRackType, so rack types are
     * addressed per type.
     */
    public RackType getRackTypeAt(int type,int idx);

    public int getRackTypeCount(int type);

    public void sortRackType(int type);

    public void saveTo(File dir);
}
