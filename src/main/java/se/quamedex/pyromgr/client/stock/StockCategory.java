/*
 * Named integer categories, held in one shared registry keyed by their integer value.
 * Storage.getInstance creates the registry on its first call. Storage.add builds a category and
 * files it under getValue, and get looks it up by that same number.
 */
package se.quamedex.pyromgr.client.stock;

import java.util.HashMap;
import java.util.Map;

public class StockCategory
{
  private String mName = "";
  private int mBits = 0;

  /**
   * Requires a non-empty name: null throws NullPointerException and "" throws
   * IllegalArgumentException. The value is stored unchecked, so any int, negatives included, is
   * accepted.
   */
  protected StockCategory(String name, int value)
  {
    if (name == null)
    {
      throw new NullPointerException();
    }
    else if (name.length() == 0)
    {
      throw new IllegalArgumentException();
    }
    else
    {
      mName = name;
      mBits = value;
    }
  }

  public String getName()
  {
	return mName;
  }

  public int getValue()
  {
	return mBits;
  }
  
  public String toString()
  {
    return getName();
  }

  public static final class Storage
  {
    private static Storage sInstance = null;
    private HashMap mKeyMap = null;

    private Storage()
    {
      mKeyMap = new HashMap(32);
    }
    
    public static Storage getInstance()
    {
    	if (sInstance == null)
    		sInstance = new Storage(); 
    	return sInstance;
    }
    
    /**
     * Adding a second category with the same value replaces the earlier one in the map.
     */
    public StockCategory add(String name, int value)
    {
      StockCategory sc = new StockCategory(name, value);
      put(sc);
      return sc;
    }

    public StockCategory get(int value)
    {
      assert mKeyMap != null;

      // Returns null when no category was added under this value.
      return (StockCategory) mKeyMap.get(new Integer(value));
    }

    public Map getMap()
    {
      synchronized (mKeyMap)
      {
        // Returns a copy, so callers who change the result do not alter the registry.
        return new HashMap(mKeyMap);
      }
    }

    private void put(StockCategory entity)
    {
      if (entity != null)
      {
        mKeyMap.put(new Integer(entity.getValue()), entity);
      }
      else
      {
        throw new NullPointerException("StockCategory.Storage.put(null)!");
      }
    }
    
    public int size()
    {
    	return mKeyMap.size();
    }
  }
  
}
