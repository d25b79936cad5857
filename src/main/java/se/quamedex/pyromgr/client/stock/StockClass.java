/*
 * Describes a stock class record with a name, a description and UN, NHM and IMDG numbers, each
 * number also kept as display text built once in the constructor. Storage is a shared registry
 * created on first use that files classes under their Record key.
 */
package se.quamedex.pyromgr.client.stock;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;
import java.util.Map;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.prefs.Preferences;

public class StockClass extends Record
{

  protected String mName = " ";
  protected String mDesc = " ";
  protected int mUN;
  protected int mNHM;
  protected int mIMDG;
  protected String mUNString = "";
  protected String mNHMString = "";
  protected String mIMDGString = "";

  public StockClass(int key, String name, int un, int nhm, int imdg, String desc)
  {
    super(key);
    mName = name;
    mDesc = desc;
    mUN = un;
    NumberFormat nf = NumberFormat.getIntegerInstance(Preferences.getUserLocale());
    nf.setMinimumIntegerDigits(4);
    nf.setGroupingUsed(false);
    // The UN number is padded to at least four digits, with no grouping, in the user's locale, so
    // 336 becomes "0336".
    mUNString = nf.format(un);
    mNHM = nhm;
    // NHM and IMDG values of zero or less are shown as a single space instead of a number.
    mNHMString = nhm > 0 ? Integer.toString(nhm) : " ";
    mIMDG = imdg;
    mIMDGString = imdg > 0 ? Integer.toString(imdg) : " ";
  }

  public String getName()
  {
    return mName;
  }

  public String getDesc()
  {
    return mDesc;
  }
  
  public int getUN()
  {
    return mUN;
  }
  
  public String getUNStr()
  {
    return mUNString;
  }

  public int getNHM()
  {
    return mNHM;
  }
  
  public String getNHMStr()
  {
    return mNHMString;
  }

  public int getIMDG()
  {
    return mIMDG;
  }
  
  public String getIMDGStr()
  {
    return mIMDGString;
  }

  /**
   * Always throws UnsupportedOperationException.
   */
  public void saveTo(File file)
  {
    throw new UnsupportedOperationException();
  }

  /**
   * Returns the UN text with one space on each side, for example " 0336 ".
   */
  public String toString()
  {
    StringBuffer sb = new StringBuffer();
    sb.append(" ");
    sb.append(getUNStr());
    sb.append(" ");
    return sb.toString();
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
     * A class added under a key already in the registry replaces the earlier entry.
     */
    public StockClass add(int key, String name, int un, int nhm, int imdg, String desc)
    {
      StockClass sc = new StockClass(key, name, un, nhm, imdg, desc);
      put(sc);
      return sc;
    }

    public StockClass get(int key)
    {
      assert mKeyMap != null;
      // Returns null for a key that was never added.
      return (StockClass) mKeyMap.get(new Integer(key));
    }

    public Map getMap()
    {
      synchronized (mKeyMap)
      {
        return new HashMap(mKeyMap);
      }
    }

    private void put(StockClass sc)
    {
      if (sc != null)
      {
        mKeyMap.put(new Integer(sc.getKey()), sc);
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
