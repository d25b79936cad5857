/*
 * Contract for a firework directory record arranged as a tree: each directory has a name, a note,
 * a parent and ordered subdirectories, reports changes to FireworkDirListener objects and converts
 * to and from JSON. FireworkDirectory implements it and links parent and child through setParent,
 * insertSubDir and removeSubDir.
 */
package se.quamedex.pyromgr.client.firework;

import org.json.JSONException;
import org.json.JSONObject;

import se.quamedex.pyromgr.client.db.RecordInterface;

public interface FireworkDirInterface extends RecordInterface
{
    /**
     * These names match the JSON keys that FireworkDirectory.toJSONObject writes, where pid holds
     * the parent's key, or 0 when there is no parent.
     */
    public static final String PROPNAME_NAME = "name";
    public static final String PROPNAME_PARENTID = "pid";
    public static final String PROPNAME_NOTE = "note";

    //
    //	Listener and JSON methods
    //
    public void addFireworkDirListener(FireworkDirListener l);
    public void removeFireworkDirListener(FireworkDirListener l);
    public void fromJSONObject(JSONObject jo) throws JSONException;
    public JSONObject toJSONObject() throws JSONException;
    //
    //	Proprietary methods
    //
    public String getName();
    public void setName(String name);
    public String getNote();
    public void setNote(String note);
    //
    //	Method that handles the subgroups that this group may have
    //
    public int insertSubDir(FireworkDirInterface group);
    public int removeSubDir(FireworkDirInterface group);

    public int getNumSubDirs();
    public FireworkDirInterface getSubDirAt(int pos);

    public FireworkDirInterface getParent();
    public void setParent(FireworkDirInterface dir);
    /**
     * In FireworkDirectory, true also removes this directory from the old parent and inserts it
     * into the new one, while false only changes the parent field.
     */
    public void setParent(FireworkDirInterface dir, boolean updateParent);
}
