package se.quamedex.pyromgr.client.firework;

import java.util.Comparator;

/**
 * Sorts fireworks by the firework's own comparison, in the direction fixed when the comparator is
 * built; FireworkInterface has no keyed comparison, so the key is kept but not used.
 */
public class FireworkComparator implements Comparator<FireworkInterface>
{
	private String mKey = null;
	private boolean mAscending;
	public FireworkComparator(String key, boolean ascending)
	{
		mKey = key;
		mAscending = ascending;
	}
	@Override
	public int compare(FireworkInterface firework, FireworkInterface firework2)
	{
			int res = firework.compareTo(firework2);
			return mAscending ? res : -res;
	}

}
