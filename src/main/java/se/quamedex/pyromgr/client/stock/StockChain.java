/*
 * Summarises a firework ignition chain for display: a master FireworkChainedIgnition plus counts,
 * size range, effect list and delay text derived from it. The constructor and updateFrom both call
 * update, which recomputes every derived field from the master's tree. The getters are therefore
 * only as fresh as the last update. Counts and sizes walk every child recursively, while the
 * effect and delay summaries follow only the first child at each level.
 */
package se.quamedex.pyromgr.client.stock;

import java.text.NumberFormat;
import java.util.ArrayList;

import se.quamedex.pyromgr.client.db.Record;
import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;

public class StockChain extends Record 
{
	
  /**
   * Shared by every chain. It turns millisecond delays divided by 1000 into seconds with up to two
   * decimals and no trailing zeros, so 1500 gives "1.5" and 2000 gives "2".
   */
  private static final NumberFormat sDelayFormatter;

  static
  {
    sDelayFormatter = NumberFormat.getIntegerInstance();
    sDelayFormatter.setMinimumIntegerDigits(0);
    sDelayFormatter.setMaximumFractionDigits(2);
    sDelayFormatter.setMinimumFractionDigits(0);
  }

  private FireworkChainedIgnition mMasterIgnition;
  private String mDelayString;
  private String mName;
  private String mNotes;
  private String mEffects;
  private int mCount;
  private String mCountString;
  private int mAvgSize;
  private int mMinSize;
  private int mMaxSize;
  private String mSizes;
  private int mChangeCount;
  private boolean mIsLocked;
  private boolean mSameDelay;
  private boolean mSameEffect;
  
  public StockChain(FireworkChainedIgnition master)
  {
    // Uses record key 0.
    this(0, master);
  }
  
  public StockChain(int key, FireworkChainedIgnition master)
  {
	super(key);
    mDelayString = "";
    mName = "";
    mNotes = "";
    mEffects = "";
    mCount = 0;
    mCountString = "";
    mAvgSize = -1;
    mMinSize = -1;
    mMaxSize = -1;
    mSizes = "";
    mChangeCount = 0;
    mIsLocked = false;
    mSameDelay = false;
    mSameEffect = false;
    // Only a master ignition is accepted, otherwise IllegalArgumentException is thrown. update
    // runs here so the derived fields are filled before any getter is called.
    if (master.isMaster())
    {
      mMasterIgnition = master;
      update();
    }
    else
    {
      throw new IllegalArgumentException("Non master ignition passed to StockChain constructor!");
    }
  }

  public int getChangeCount()
  {
    return mChangeCount;
  }
  
  public void setChangeCount(int i)
  {
	  mChangeCount = i;
  }
  
  public boolean getLockedState()
  {
	return mIsLocked;
  }
  
  public FireworkChainedIgnition getMaster()
  {
	return mMasterIgnition;
  }
 
  public int getCount()
  {
	return mCount;
  }
  
  public String getCountStr()
  {
	return mCountString;
  }

  public String getName()
  {
	return mName;
  }

  public void setName(String name)
  {
	mName = name;
  }

  public String getNotes()
  {
	return mNotes;
  }

  public void setNotes(String notes)
  {
	mNotes = notes;
  }

  public String getEffects()
  {
    return mEffects;
  }

  private void setEffects(String effects)
  {
    if (effects == null)
    {
      throw new NullPointerException("StockChain.setEffects(null);");
    }
    mEffects = effects;
  }

  public int getAvgSize()
  {
	return mAvgSize;
  }
  
  public int getMaxSize()
  {
	return mMaxSize;
  }
  
  public int getMinSize()
  {
	return mMinSize;
  }
  
  public String getSizes()
  {
	return mSizes;
  }
  
  public String getDelayStr()
  {
	return mDelayString;
  }
  
  public boolean hasSameDelay()
  {
	return mSameDelay;
  }
  
  public boolean hasSameEffect()
  {
    return mSameEffect;
  }

  public void update()
  {
    // getNumChildren counts the master itself, so count is at least 1 and the average below never
    // divides by zero. A master with two children, one of which has a child, gives 4.
    int count = getNumChildren(mMasterIgnition);
    if (count != mCount)
    {
      mCount = count;
      mCountString = Integer.toString(count);
    }
    
    ArrayList effects = new ArrayList(count);
    
    /* size */
    mMinSize = -1;
    mMaxSize = -1;
    // getSizeTotal widens mMinSize and mMaxSize as a side effect, which is why both are reset to
    // -1 just above. Without the reset, a chain that shrank would keep its old extremes. The
    // average divides by every node, including nodes without an effect: sizes 30, 50 and 30 over
    // four nodes give min 30, max 50, average 110 / 4 = 27, and mSizes "30 - 50".
    mAvgSize = getSizeTotal(getMaster()) / count;
    // -1 remains only when no node in the tree has an effect.
    if (mMinSize == -1)
    {
      mSizes = "";
    }
    else if (mMinSize == mMaxSize)
    {
      mSizes = Integer.toString(mMinSize);
    }
    else
    {
    	StringBuffer sb = new StringBuffer();
    	sb.append(Integer.toString(mMinSize));
    	sb.append(" - ");
    	sb.append(Integer.toString(mMaxSize));
    	mSizes = sb.toString();
    }
    /* effects */
    FireworkChainedIgnition list = mMasterIgnition;
    // Walks down first children only and collects each distinct effect once, in the order first
    // met. Effects on other branches are not listed.
    do
    {
      StockEffect se = list.getEffect();
      if (se != null && !effects.contains(se))
      {
        effects.add(se);
      }
      list = (list.getChild(0));
    }
    while (list != null);
    
    StringBuffer sb = new StringBuffer();
    if (effects.size() > 0)
    {
      sb.append(((StockEffect) effects.get(0)).getName());
      for (int i = 1; i < effects.size(); i++)
      {
        sb.append(", ");
        sb.append(((StockEffect) effects.get(i)).getName());
      }
      setEffects(sb.toString());
      // True for exactly one distinct effect, and also when there are none.
      mSameEffect = (effects.size() == 1 ? true : false);
    }
    else
    {
      setEffects("");
      mSameEffect = true;
    }
    /* delay */
    list = mMasterIgnition;
    // The delay text starts with the chain delay in seconds. The loop below appends each
    // first-child delay, separated by spaces.
    mDelayString = sDelayFormatter.format(list.getChainDelay() / 1000.0);
    // masterDelay is the first child's delay, or 0 when the master has no children. delayCount
    // starts at 1 for the master, so after the loop it equals the number of nodes on the
    // first-child path.
    int masterDelay = list.getNumChildren() > 0 ? list.getChild(0).getDelay() : 0;
    int delay1 = Integer.MAX_VALUE;
    boolean allSame = true, uneven = false;
    int delayCount = 1;
    do
    {
      // Follow the first child of each ignition down the chain
      list = (list.getChild(0));
      if (list != null)
      {
    	  delayCount++;
        // Once a delay differs from the first child's, the chain can still count as uniform if
        // every later step from the parent repeats the first step seen.
        if (list.getDelay() != masterDelay)
          allSame = false;
        if (!allSame)
        {
          if (delay1 == Integer.MAX_VALUE)
            delay1 = list.getDelay() - list.getParent().getDelay();
          else if (!uneven && list.getDelay() - list.getParent().getDelay() == delay1)
            allSame = true;
          else
            uneven = true;
        }
        // Reuses the effects buffer: its contents are replaced with the text so far before the
        // next delay is added.
        sb.replace(0, sb.length(), mDelayString);
        sb.append(" ");
        sb.append(sDelayFormatter.format((double) list.getDelay() / 1000.0));
        mDelayString = sb.toString();
      }
    }
    while (list != null);
      mSameDelay = allSame;
      // A uniform path of more than three nodes is shortened to the chain delay, the first two
      // delays and "...". Chain delay 2000 with delays 1500, 1500, 1500 first gives "2 1.5 1.5
      // 1.5", which is rewritten as "2 1.5 1.5 ...".
      if (allSame && delayCount > 3)
      {
    	  mDelayString = sDelayFormatter.format(mMasterIgnition.getChainDelay() / 1000.0);
    	  String firstDelay = sDelayFormatter.format(mMasterIgnition.getChild(0).getDelay() / 1000.0);
    	  String secondDelay = sDelayFormatter.format(mMasterIgnition.getChild(0).getChild(0).getDelay() / 1000.0);
          StringBuffer sb2 = new StringBuffer();
          sb2.append(mDelayString);
          sb2.append(" ");
          sb2.append(firstDelay);
          sb2.append(" ");
          sb2.append(secondDelay);
          sb2.append(" ...");
          mDelayString = sb2.toString();
      }
      
  }

  public void updateFrom(StockChain sc)
  {
    // The master takes the other chain's ignition data first, and only then does update recompute
    // the summaries from it.
    mMasterIgnition.updateFrom(sc.getMaster());
    update();
  }

  /**
   * Counts the given ignition plus all its descendants on every branch, recursively.
   */
  private int getNumChildren(FireworkChainedIgnition master)
  {
    int count = 1;
    for (int i = 0; i < master.getNumChildren(); i++)
    {
      count += getNumChildren(master.getChild(i));
    }
    return count;
  }

  /**
   * Sums effect sizes over this subtree. Nodes without an effect add 0 and leave the min and max
   * bounds alone.
   */
  private int getSizeTotal(FireworkChainedIgnition master)
  {
    int count = 0;
    if (master.getEffect() != null)
    {
      count = master.getEffect().getSize();
      if (mMinSize == -1 || mMinSize > master.getEffect().getSize())
      {
        mMinSize = master.getEffect().getSize();
      }
      if (mMaxSize == -1 || mMaxSize < master.getEffect().getSize())
      {
        mMaxSize = master.getEffect().getSize();
      }
    }
    int childSizes = 0;
    for (int i = 0; i < master.getNumChildren(); i++)
    {
      childSizes += getSizeTotal(master.getChild(i));
    }
    return count + childSizes;
  }
  
}
