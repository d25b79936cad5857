package se.quamedex.pyromgr.client.firework;

import java.util.Comparator;

/**
 * Sorts fireworks by delegating to the firework's own keyed comparison, using the key and
 * direction fixed when the comparator is built.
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
			return firework.compareTo(firework2, mKey, mAscending);
	}

}
