package se.quamedex.pyromgr.client.firework;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import se.quamedex.pyromgr.client.db.Record;

/**
 * The sub directories are kept sorted by name. Listeners are created lazily, so the list stays
 * null until the first listener is added.
 */
public class FireworkDirectory extends Record implements FireworkDirInterface
{
	private String						mName		= "";
	private String						mNote		= "";
	private FireworkDirInterface		mParent		= null;
	private ArrayList <FireworkDirListener>		mListeners;
	private ArrayList <FireworkDirInterface>	mSubDirs	= new ArrayList <FireworkDirInterface>(4);

	public FireworkDirectory()
	{
		this(0);
	}
	public FireworkDirectory(int id)
	{
		super(id);
	}
	//
	//	Constructor that take a FireworkDirInterface to copy the basics from.
	//
	public FireworkDirectory(FireworkDirInterface g)
	{
		// Only the key, name and note are copied, so the new directory starts with no parent,
		// children or listeners.
		super(g.getKey());
		this.setName(g.getName());
		this.setNote(g.getNote());
	}

	//
	//	Method that returns this group as an JSONObject.
	//
	public JSONObject toJSONObject() throws JSONException
	{
		JSONObject o = new JSONObject();
		o.put("id", getKey());
		// A directory with no parent is written with a parent id of 0.
		o.put("pid", mParent != null ? mParent.getKey() : 0);
		o.put("name", getName());
		o.put("note", getNote());
		return o;
	}

	//
	//	Method that add primitive data to this group from an JSONObject.
	//
	public void fromJSONObject(JSONObject o) throws JSONException
	{
		// The parent is not read here, because linking a directory to its parent needs the parent
		// object, not just its id.
		this.setName(o.getString("name"));
		this.setNote(o.getString("note"));
	}

	//
	//	Functions for listener interface.
	//
	public void addFireworkDirListener(FireworkDirListener l)
	{
		if (mListeners == null)
			mListeners = new ArrayList <FireworkDirListener>(2);
		// A listener added twice is still notified only once.
		if (mListeners.contains(l) == false)
			mListeners.add(l);
	}
	public String getName()
	{
		return mName;
	}

	public void setName(String s)
	{
		String oldName = mName;
		// A null name is stored as an empty string, so getName never returns null.
		mName = s != null ? s : "";
		// Listeners are notified even when the name did not change.
		if (null != mListeners)
			for (int i = mListeners.size() - 1; i >= 0; --i)
				mListeners.get(i).nameChanged(this, oldName);
	}

	public String getNote()
	{
		return mNote;
	}

	public void setNote(String s)
	{
		String oldNote = mNote;
		// A null note is stored as an empty string, so getNote never returns null.
		mNote = s != null ? s : "";
		if (null != mListeners)
			for (int i = mListeners.size() - 1; i >= 0; --i)
				mListeners.get(i).noteChanged(this, oldNote);
	}

	//
	//	Method that returns the number of group that this group contains.
	//
	public int getNumSubDirs()
	{
		synchronized (mSubDirs)
		{
			return mSubDirs.size();
		}
	}

	//
	//	Methods that returns the parent group.
	//
	public FireworkDirInterface getParent()
	{
		return mParent;
	}

	public void setParent(FireworkDirInterface g)
	{
		setParent(g, true);
	}

	public void setParent(FireworkDirInterface g, boolean updateParent)
	{
		// Removing from the old parent before inserting into the new one means the directory is
		// never listed under two parents.
		if (mParent != g)
		{
			if (updateParent && mParent != null)
				mParent.removeSubDir(this);
			mParent = g;
			if (updateParent && mParent != null)
				mParent.insertSubDir(this);
		}
	}

	//
	//	Method that returns the group at the specified sub position.
	//
	public FireworkDirInterface getSubDirAt(int pos)
	{
		synchronized (mSubDirs)
		{
			// A position past the end returns null, but a negative position throws an exception.
			return mSubDirs.size() > pos ? mSubDirs.get(pos) : null;
		}
	}

	//
	//	Removes a FireworkDirListener.
	//
	public void removeFireworkDirListener(FireworkDirListener l)
	{
		if (mListeners != null)
			mListeners.remove(l);
	}

	//
	//	Method that add a group to this group, keeping the sub groups sorted by name.
	//
	public int insertSubDir(FireworkDirInterface child)
	{
		String name = child.getName();
		synchronized (mSubDirs)
		{
			// If the new name sorts at or after the last entry, it is appended without a scan.
			// Equal names keep insertion order. For example, with a, c: b goes in at index 1 and d
			// is appended.
			if (getNumSubDirs() - 1 >= 0 && getSubDirAt(getNumSubDirs() - 1).getName().compareTo(name) <= 0)
				mSubDirs.add(child);
			else if (getNumSubDirs() - 1 >= 0)
			{
				// This loop always finds a slot, because the check above already showed that the
				// last name sorts after the new name.
				for (int i = 0; i <= getNumSubDirs() - 1; i++)
					if (getSubDirAt(i).getName().compareTo(name) > 0)
					{
						mSubDirs.add(i, child);
						break;
					}
			}
			else
				mSubDirs.add(child);
			//	notify listeners of the added sub group
			if (mListeners != null)
				for (FireworkDirListener l : mListeners)
					if (l != null)
						l.subGroupAdded(this, child);
			// The returned count is taken while the lock is still held, so it includes this
			// insert.
			return getNumSubDirs();
		}
	}

	//
	//	Method that removes the child group
	//
	public int removeSubDir(FireworkDirInterface child)
	{
		synchronized (mSubDirs)
		{
			// A child that is not in the list is ignored, but listeners are still told it was
			// deleted.
			mSubDirs.remove(child);
			//	notify listeners of the removed sub group
			if (mListeners != null)
				for (FireworkDirListener l : mListeners)
					if (l != null)
						l.subGroupDeleted(this, child);
			return getNumSubDirs();
		}
	}
}
