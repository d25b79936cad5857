/*
 * Holds a checkout: a StockEffectCounter for each StockEffect it includes, plus name, note,
 * creator, modifier, timestamps and an attached firework. mMap finds the counter for an effect,
 * and mList keeps the same counters in display order. add and remove change both under a lock on
 * mList, and sort reorders mList under that lock. Adding an effect already present calls count on
 * its counter and reinserts it, and setSortOrder reorders the whole list. Timestamps are Unix
 * seconds, formatted on demand into cached strings.
 */
package se.quamedex.pyromgr.client.stock;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.prefs.Preferences;

public class StockCheckout extends Record implements StockCheckoutInterface
{
  private ArrayList mList;
  private HashMap mMap;
  private int mSortOrder; // Sort order 1=category, 2=size, 3=article number, 4=name, 5=count, 6=price, 7=total value
  /**
   * Not set in the constructor, so it is false until setSortOrder runs, and compare negates its
   * result until then.
   */
  private boolean mAscending;
  private String mName;
  private String mNote;
  private int mModifier;
  private int mCreator;
  private int mCreated; // UNIX time stamp
  private int mCreatedStr; // Time stamp that mCreatedString was formatted from
  private int mModified;
  private int mModifiedStr;
  private String mCreatedString;
  private String mModifiedString;
  private String mCreatorString;
  private FireworkInterface mFirework;
  
  public StockCheckout()
  {
	  this(50);
  }
  
  public StockCheckout(int i)
  {
    super(0);
    mList = new ArrayList(i);
    // Sized half again the expected count so that many entries fit without rehashing at HashMap's
    // default load factor of 0.75: 50 gives 75, and 75 * 0.75 = 56, which is at least 50.
    mMap = new HashMap((int) (i * 1.5));
    mSortOrder = SORTBYSIZE;
    mName = "";
    mNote = "";
    mCreated = 0;
    mCreatedStr = -1;
    mCreatedString = "";
    mCreator = 0;
    mCreatorString = "";
    mModified = 0;
    mModifiedStr = -1;
    mModifiedString = "";
    mModifier = 0;
  }

  public void copyFrom(StockCheckoutInterface sci)
  {
	setName(sci.getName());
	setNote(sci.getNote());
	setCreator(sci.getCreator());
	// Both setCreator overloads are called: the first copies the creator number, the second the
	// creator's display string.
	setCreator(sci.getCreatorStr());
	setCreated(sci.getCreated());
	setModifier(sci.getModifier());
	setModified(sci.getModified());
    setFirework(sci.getFirework());
  }
  
  public FireworkInterface getFirework()
  {
	return mFirework;
  }
  
  public void receiveFirework(FireworkInterface fi)
  {
	setFirework(fi);
  }

  public void setFirework(FireworkInterface fi)
  {
    mFirework = fi;
  }
  
public int getCreated()
{
	return mCreated;
}

public String getCreatedStr()
{
	// Reformats only when mCreated differs from the timestamp cached in mCreatedStr. The initial
	// -1 makes the first call format.
	if (mCreated != mCreatedStr)
	{
		mCreatedStr = mCreated;
		Calendar tmp = Calendar.getInstance(Preferences.getUserLocale());
		// Seconds are widened to long before multiplying, since 2,000,000,000 * 1000 would
		// overflow an int.
		long t = (long)mCreated * 1000L;
		// The formatter applies the default zone itself.
		tmp.setTimeInMillis(t);
	    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
	              DateFormat.SHORT);
	    mCreatedString = df.format(tmp.getTime());
	}
	return mCreatedString;
}

public int getCreator()
{
	return mCreator;
}

public String getCreatorStr()
{
	return mCreatorString;
}

public void setCreated(int i)
{
	mCreated = i;
}

public void setCreator(int i)
{
	mCreator = i;
}

public void setCreator(String s)
{
	mCreatorString = s;
}

public String getName()
{
	return mName;
}

public void setName(String name)
{
	// Null becomes "", so getName does not return null after a call here.
	mName = name != null ? name : "";
}

public String getNote()
{
	return mNote;
}

public void setNote(String note)
{
	mNote = note != null ? note : "";
}

public int getModified()
{
	return mModified;
}

public String getModifiedStr()
{
	if (mModified != mModifiedStr)
	{
		mModifiedStr = mModified;
		Calendar tmp = Calendar.getInstance(Preferences.getUserLocale());
		long t = (long)mModified * 1000L;
		tmp.setTimeInMillis(t);
	    DateFormat df = DateFormat.getDateTimeInstance(DateFormat.SHORT,
	              DateFormat.SHORT);
	    mModifiedString = df.format(tmp.getTime());
	}
	return mModifiedString;
}

public int getModifier()
{
	return mModifier;
}

public void setModified(int i)
{
	mModified = i;
}

public void setModifier(int i)
{
	mModifier = i;
}
	
  public void add(StockEffect entity)
  {
    if (entity != null)
    {
      synchronized (mList)
      {
        // Effects are looked up through the HashMap, so equal effects share one counter.
        StockEffectCounter sec = (StockEffectCounter) mMap.get(entity);
        if (sec != null)
        {
          sec.count();
          // The counter is taken out and reinserted because its count changed, and under
          // SORTBYCOUNT or SORTBYTOTAL that can move it.
          mList.remove(sec);
          insert(sec);
        }
        else
        {
          sec = new StockEffectCounter(entity);
          mMap.put(entity, sec);
          insert(sec);
        }
      }
    }
  }

  private int compare(StockEffectCounter sec1, StockEffectCounter sec2)
  {
    return compare(sec1, sec2, mSortOrder, mAscending);
  }

  /**
   * Each case subtracts or compares the first argument's key from the second's, so the result is
   * positive when sec2's key is greater. ascending false flips the sign. Ties fall through to size
   * and then article number, while SORTBYTOTAL ties fall to count. Under SORTBYSIZE ascending,
   * sizes 3 and 5 give 5 - 3 = 2.
   */
  private int compare(StockEffectCounter sec1, StockEffectCounter sec2, int sortOrder,
      boolean ascending)
  {
    int retVal = 0;
    StockEffect e1 = sec1.getEffect();
    StockEffect e2 = sec2.getEffect();
    switch (sortOrder)
    {
    case SORTBYCATEGORY:
      retVal = e2.getCategory().getName().compareTo(e1.getCategory().getName());
      if (retVal == 0)
      	retVal = compare(sec1, sec2, SORTBYSIZE, ascending);
      break;
    case SORTBYSIZE:
      retVal = e2.getSize() - e1.getSize();
      if (retVal == 0)
      	retVal = compare(sec1, sec2, SORTBYARTNO, ascending);
      break;
    case SORTBYARTNO:
      retVal = e2.getArtNo().compareTo(e1.getArtNo());
      break;
    case SORTBYNAME:
      retVal = e2.getName().compareTo(e1.getName());
      if (retVal == 0)
      	retVal = compare(sec1, sec2, SORTBYSIZE, ascending);
      break;
    case SORTBYCOUNT:
      retVal = sec2.getCount() - sec1.getCount();
      if (retVal == 0)
      	retVal = compare(sec1, sec2, SORTBYSIZE, ascending);
      break;
    case SORTBYPRICE: // Sug.Sell
      {
        // Prices less than 0.01 apart count as equal, so 19.995 and 20.00 fall through to the size
        // comparison.
        double diff = e2.getOutPrice() - e1.getOutPrice();
        if (Math.abs(diff) >= 0.01)
        	retVal = (diff < 0 ? -1 : 1);
        else
        	retVal = compare(sec1, sec2, SORTBYSIZE, ascending);
        break;
      }
    case SORTBYTOTAL: // Tot.Value
      {
        double diff = e2.getOutPrice() * sec2.getCount() - e1.getOutPrice() * sec1.getCount();
        if (Math.abs(diff) >= 0.01)
          retVal = (diff < 0 ? -1 : 1);
        else
          retVal = compare(sec1, sec2, SORTBYCOUNT, ascending);
        break;
      }
    // Order 0 or an unknown value makes every pair equal, so insert appends and sort leaves the
    // list as it is.
    case 0:            
    default: break;
    }
    return ascending ? retVal : -1 * retVal;
  }

  /**
   * Places sec before the first counter for which compare(current, sec) is positive, meaning sec
   * belongs ahead of it. Among equals the new counter goes last, and an empty list or no such
   * counter appends it at the end.
   */
  private void insert(StockEffectCounter sec)
  {
    synchronized (mList)
    {
      int end = mList.size();
      for (int i = 0; i < end; i++)
      {
        StockEffectCounter currentSec = (StockEffectCounter) mList.get(i);
        if (compare(currentSec, sec) > 0)
        {
          mList.add(i, sec);
          return;
        }
      }
      mList.add(sec);
    }
  }

  public void remove(StockEffect entity)
  {
    synchronized (mList)
    {
      // The list entry is removed only if the map held the effect, so removing an unknown effect
      // does nothing.
      StockEffectCounter sec = (StockEffectCounter) mMap.remove(entity);
      if (sec != null)
      {
        mList.remove(sec);
      }
    }
  }

  public StockEffectCounter getCounterAt(int i)
  {
    // An index outside the list yields null rather than an exception.
    try
    {
      synchronized (mList)
      {
    	return (StockEffectCounter) mList.get(i);
      }
    }
    catch(Exception e)
    {
    	return null;
    }
  }

  public int getEffectCount()
  {
    int items = 0;
    synchronized (mList)
    {
      items = mList.size();
    }
    return items;
  }
  
  public boolean getSortAscending()
  {
	  return mAscending;
  }
  
  public int getSortOrder()
  {
    return mSortOrder;
  }

  /* Default order is ascending */
  public void setSortOrder(int sortOrder)
  {
	setSortOrder(sortOrder, true);
  }

  /**
   * Changing the order re-sorts at once, and counters added later are inserted by the new order.
   */
  public void setSortOrder(int sortOrder, boolean ascending)
  {
    mSortOrder = sortOrder;
    mAscending = ascending;
    sort();
  }

  /**
   * Selection sort: each pass swaps into position i the element that compare ranks first
   * among the rest, using the current sort order.
   */
  private void sort()
  {
    synchronized (mList)
    {
      int size = mList.size();
      for (int i = 0; i < size - 1; i++)
      {
        int maxIndex = i;
        StockEffectCounter firstItem = (StockEffectCounter) mList.get(i);
        int start = i + 1;
        for (int j = start; j < size; j++)
        {
          StockEffectCounter secondItem = (StockEffectCounter) mList.get(j);
          if (compare(firstItem, secondItem) > 0)
          {
            maxIndex = j;
            firstItem = secondItem;
          }
        }
        if (maxIndex != i)
        {
          // ArrayList.set returns the element it replaced, so this one line swaps positions i and
          // maxIndex.
          mList.set(i, mList.set(maxIndex, mList.get(i)));
        }
      }
    }
  }
  
}
