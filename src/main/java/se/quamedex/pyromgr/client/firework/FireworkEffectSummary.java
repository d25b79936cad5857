/*
 * Builds a usage table for one firework show from the effects its ignitions use, and keeps the
 * table in the list itself. update counts ignitions per article number into Counter rows and
 * orders them with a selection sort driven by compare under the current sort key. For the size,
 * category, UN, IMDG and class keys it also puts a Group header row before each run of equal keys;
 * each header sums that run's count, weight, net explosive and price. One Group holding the grand
 * total is placed first and last. A row can hold either a Group or a Counter, which hasGroupAtRow
 * tells apart, and setSortOrder rebuilds the whole list.
 */
package se.quamedex.pyromgr.client.firework;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import se.quamedex.pyromgr.client.stock.StockCategory;
import se.quamedex.pyromgr.client.stock.StockEffect;

/**
 * Rows are raw elements of the inherited list. Each update clears and refills them, so anything
 * added from outside is lost on the next rebuild.
 */
public class FireworkEffectSummary extends ArrayList {
    /**
     * mSortOrder takes these values, and compare has a case for each one. Only size, category, UN,
     * IMDG and class also produce group header rows; the other keys give a flat list between the
     * two total rows.
     */
    public final static int SORTBYCATEGORY = 0;
    public final static int SORTBYUN = 1;
    public final static int SORTBYCLASS = 2;
    public final static int SORTBYIMDG = 3;
    public final static int SORTBYSIZE = 4;
    public final static int SORTBYARTNO = 5;
    public final static int SORTBYNAME = 6;
    public final static int SORTBYUSED = 7;
    public final static int SORTBYPRICE = 8;
    public final static int SORTBYSUM = 9;
    public final static int SORTBYWEIGHT = 10;
    public final static int SORTBYNETEXP = 11;
    public final static int SORTBYTOTAL = 12;    // weight times used.
    public final static int SORTBYDESC = 13;
	
    /**
     * compare overwrites this for a moment while it falls back to a secondary key, and puts it
     * back before returning.
     */
    protected int mSortOrder;
    private FireworkInterface mFirework;

    public int getSortOrder() { return mSortOrder; }
    /**
     * The value is not checked. An unknown key matches no case in compare, so every pair compares
     * as 0 and the rows keep the HashMap iteration order.
     */
    public void setSortOrder(int newSortOrder) {
	mSortOrder = newSortOrder;
		
	update();
    }
    /**
     * The row index is the same one get uses. An index out of range throws from ArrayList.get.
     */
    public boolean hasGroupAtRow(int row) {
	return (this.get(row) instanceof Group);
    }
	
    /**
     * Starts in size order and builds the table at once, so the firework's ignitions must be
     * readable during construction.
     */
    public FireworkEffectSummary(FireworkInterface firework) {
	mSortOrder = SORTBYSIZE;
	mFirework = firework;
		
	update();
    }
    public void update() {
	// Keyed by article number. The Counter constructor already counts the first ignition, so later
	// hits only call count(). Effects that share an article number share one Counter, which keeps
	// the first effect seen.
	HashMap used = new HashMap(512);
	FireworkInterface fw = mFirework;
	int numIgnitions = fw.getNumIgnitions();
	for (int i = 0; i < numIgnitions; i++) {
	    FireworkIgnition ignition = fw.getIgnitionAtIndex(i);
	    StockEffect eff = ignition.getEffect();
	    // Ignitions without an effect appear in no row and in no total.
	    if (eff == null)
		continue;
	    Counter counter = (Counter)used.get(eff.getArtNo());
	    if (counter != null) {
		counter.count();
	    } else {
		used.put(ignition.getEffect().getArtNo(), new Counter(ignition.getEffect()));
	    }
	}
		
	// Clearing also drops the previous header and total rows, so nothing from an earlier sort
	// order survives.
	ArrayList list = this; // Use ourself to aggregate the result.
	list.clear();
	list.ensureCapacity(used.size());
		
	// Count and make a list out of them.
	Iterator iter = used.values().iterator();
	while (iter.hasNext()) {
	    Counter counter = (Counter)iter.next();
	    list.add(counter);
	}
		
	// Sort by the current sort order.
	sort(list);
		
		
	// Insert groups and collect totals.
	int currentSize = -1;
	Group totals = new Group("", 0, 0, 0, 0.0); // Grand total
	Group currentGroup = null;
		
	// When the key changes at index i, a Group is inserted at i and the counter shifts to i+1. The
	// next pass reaches that counter again, finds the same key, and adds it in the else branch.
	// Example: sizes [1,1,2] become G1,A,B,G2,C, with A and B summed into G1 and C into G2.
	// list.size() is read again on every pass, so the inserted rows are covered.
	if (mSortOrder == SORTBYSIZE) {
	    Counter counter;
	    StockEffect eff;
	    for (int i = 0; i < list.size(); i++) {
		counter = (Counter)list.get(i);
		eff = counter.getEffect();
				
		int sizeNo = eff.getSize();
		if (sizeNo != currentSize) {
		    currentSize = sizeNo;
		    // The price passed here is multiplied by count 0 in the Group constructor, so the
		    // group still starts at zero price. Only the label comes from the run's first effect.
		    currentGroup = new Group(eff.getSizeStr(), 0, 0, 0, eff.getOutPrice());
		    list.add(i, currentGroup);
		} else {
		    int count = counter.getCount();
		    currentGroup.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    currentGroup.addPrice(count, eff.getOutPrice());
		    totals.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    totals.addPrice(count, eff.getOutPrice());
		}
	    }
	} else if (mSortOrder == SORTBYCATEGORY) {
	    Counter counter;
	    StockEffect eff;
	    StockCategory currentCat = null;
	    for (int i = 0; i < list.size(); i++) {
		counter = (Counter)list.get(i);
		eff = counter.getEffect();
		StockCategory cat = eff.getCategory();	
				
		// Categories are compared by reference to decide where a new group starts.
		if (cat != currentCat) {
		    currentCat = cat;
		    currentGroup = new Group(currentCat.getName(), 0, 0, 0, 0.0);
		    list.add(i, currentGroup);
		} else {
		    int count = counter.getCount();
		    if (currentGroup != null) {
			currentGroup.addWeight(count, eff.getWeight(), eff.getNetExplosive());
			currentGroup.addPrice(count, eff.getOutPrice());
		    }
		    totals.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    totals.addPrice(count, eff.getOutPrice());
		}
	    }
	} else if (mSortOrder == SORTBYUN) {
	    int currentUN = -1;
	    Counter counter;
	    StockEffect eff;
	    for (int i = 0; i < list.size(); i++) {
		counter = (Counter)list.get(i);
		eff = counter.getEffect();
				
		// Effects without a stock class get key 0 and a header with an empty name. compare sorts
		// them after effects that have a class.
		int UN = 0;
		if (eff.getStockClass() != null)
		    UN = eff.getStockClass().getUN();
				
		if (UN != currentUN) {
		    currentUN = UN;
		    if (eff.getStockClass() != null)
			currentGroup = new Group(eff.getStockClass().getUNStr(),
						 0, 0, 0, 0.0);
		    else
			currentGroup = new Group("", 0, 0, 0, 0.0);
		    list.add(i, currentGroup);
		} else {
		    int count = counter.getCount();
		    currentGroup.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    currentGroup.addPrice(count, eff.getOutPrice());
		    totals.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    totals.addPrice(count, eff.getOutPrice());
		}
	    }
	} else if (mSortOrder == SORTBYIMDG) {
	    int currentIMDG = -1;
	    Counter counter;
	    StockEffect eff;
	    for (int i = 0; i < list.size(); i++) {
		counter = (Counter)list.get(i);
		eff = counter.getEffect();
				
		int IMDG = 0;
		if (eff.getStockClass() != null)
		    IMDG = eff.getStockClass().getIMDG();
				
		if (IMDG != currentIMDG) {
		    currentIMDG = IMDG;
		    if (eff.getStockClass() != null)
			currentGroup = new Group(eff.getStockClass().getIMDGStr(),
						 0,
						 0, 0, 0.0);
		    else
			currentGroup = new Group("", 
						 0, 0, 0, 0.0);
		    list.add(i, currentGroup);
		} else {
		    int count = counter.getCount();
		    currentGroup.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    currentGroup.addPrice(count, eff.getOutPrice());
		    totals.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    totals.addPrice(count, eff.getOutPrice());
		}
	    }
	} else if (mSortOrder == SORTBYCLASS) {
	    String currentClass = null;
	    Counter counter;
	    StockEffect eff;
	    for (int i = 0; i < list.size(); i++) {
		counter = (Counter)list.get(i);
		eff = counter.getEffect();
				
		String classStr = "";
		if (eff.getStockClass() != null)
		    classStr = eff.getStockClass().getName();
				
		if (classStr != currentClass) {
		    currentClass = classStr;
		    if (eff.getStockClass() != null)
			currentGroup = new Group(currentClass,
						 0, 0, 0, 0.0);
		    else
			currentGroup = new Group("",
						 0, 0, 0, 0.0);
		    list.add(i, currentGroup);
		} else {
		    int count = counter.getCount();
		    currentGroup.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    currentGroup.addPrice(count, eff.getOutPrice());
		    totals.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		    totals.addPrice(count, eff.getOutPrice());
		}
	    }
	} else {
	    // Keys without grouping feed every counter into the grand total only.
	    Counter counter;
	    StockEffect eff;
	    for (int i = 0; i < list.size(); i++) {
		counter = (Counter)list.get(i);
		eff = counter.getEffect();
				
		int count = counter.getCount();
		totals.addWeight(count, eff.getWeight(), eff.getNetExplosive());
		totals.addPrice(count, eff.getOutPrice());
	    }
	}

	// Finally, add total
	if (totals.getCount() > 0) {
	    list.add(0, totals);
	    list.add(totals);
	}		
    }
	
    /**
     * compare returns a negative value when a has the larger key, so the scan switches to any
     * smaller candidate. Each pass therefore moves the smallest remaining row to position i, and
     * the list ends up ascending. Example: sizes 3,1,2 give 1,2,3. The cost is quadratic in the
     * number of distinct effects.
     */
    private void sort(ArrayList list) {
	// Selection sort, greatest first.
	int state = 0;
	int size = list.size();

	// v = greatest value, g = greatest value index,
	// i = current position, c = candidate
	Counter v, c;
	int g, i;
	
	for (i = 0; i < size - 1; i++) {
	    // scan for greatest.
	    v = (Counter)(list.get(g = i));
	    for (int j = i + 1; j < size; j++) {
		c = (Counter)list.get(j);
		if (compare(v, c) < 0) {
		    v = c;
		    g = j;
		}
	    }
	    // Switch with greatest.
	    if (g != i) {
		c = (Counter)list.get(g);
		list.set(g, list.get(i));
		list.set(i, c);
	    }		
	}
    }
    /**
     * Ties fall through to a secondary key: compare sets mSortOrder to that key and calls itself.
     * The chains are category, UN, IMDG, class, name, description, used and price to size; size to
     * article number; weight to sum to size; net explosive to total to size. Article number has no
     * further fallback.
     */
    private int compare(Counter a, Counter b) {
	// Each nested call restores the value it saw on entry, so the chain unwinds back to the
	// caller's key. Without the restore at the end, the next comparison in sort would use the
	// secondary key.
	int savedSortOrder = mSortOrder;
	int result = 0;
		
	switch (mSortOrder) {
	// An effect with no category compares as ranking lower, so it is sorted before every effect
	// with a category. Equal names fall back to size.
	case SORTBYCATEGORY:
	    if (a.getEffect().getCategory() == null)
		if (b.getEffect().getCategory() == null)
		    result = 0;
		else
		    result = 1;
	    else if (b.getEffect().getCategory() == null)
		result = -1;
	    else {
		result = b.getEffect().getCategory().getName().compareTo(a.getEffect().getCategory().getName());
		if (result == 0) {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		}
	    }
	    break;
	case SORTBYUN: 
	    {
				
		// Here a missing class compares as ranking higher, so class-less effects sort after
		// effects with a class. Two class-less effects are ordered by size.
		if (a.getEffect().getStockClass() == null)
		    if (b.getEffect().getStockClass() == null) {
			mSortOrder = SORTBYSIZE;
			result = compare(a, b);
		    } else
			result = -1;
		else if (b.getEffect().getStockClass() == null)
		    result = 1;
		else if (a.getEffect().getStockClass().getUN()
			 < b.getEffect().getStockClass().getUN())
		    result = 1;
		else if (a.getEffect().getStockClass().getUN()
			 > b.getEffect().getStockClass().getUN())
		    result = -1;
		else {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		}
	    }
	    break;
	case SORTBYCLASS: {
		
	    if (a.getEffect().getStockClass() == null)
		if (b.getEffect().getStockClass() == null) {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		} else
		    result = -1;
	    else if (b.getEffect().getStockClass() == null)
		result = 1;
	    else {
		result = b.getEffect().getStockClass().getName().
		    compareTo(a.getEffect().getStockClass().getName());
		if (result == 0) {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		}
	    }
	} break;
	case SORTBYIMDG:
	    if (a.getEffect().getStockClass() == null)
		if (b.getEffect().getStockClass() == null) {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		} else
		    result = -1;
	    else if (b.getEffect().getStockClass() == null)
		result = 1;
	    else if (a.getEffect().getStockClass().getIMDG()
		     < b.getEffect().getStockClass().getIMDG())
		result = 1;
	    else if (a.getEffect().getStockClass().getIMDG()
		     > b.getEffect().getStockClass().getIMDG())
		result = -1;
	    else {
		mSortOrder = SORTBYSIZE;
		result = compare(a, b);
	    }
	    break;
	// Equal sizes are ordered by article number, the last key in every fallback chain.
	case SORTBYSIZE:
	    if (a.getEffect().getSize() < b.getEffect().getSize())
		result = 1;
	    else if (a.getEffect().getSize() > b.getEffect().getSize())
		result = -1;
	    else {
		mSortOrder = SORTBYARTNO;
		result = compare(a, b);
	    }
	    break;
	case SORTBYARTNO:
	    result = b.getEffect().getArtNo().compareTo(a.getEffect().getArtNo());
	    break;
	case SORTBYNAME:
	    result = b.getEffect().getName().compareTo(a.getEffect().getName());
	    if (result == 0) {
		mSortOrder = SORTBYSIZE;
		result = compare(a, b);
	    }
	    break;
	case SORTBYUSED:
	    if (a.getCount() < b.getCount())
		result = 1;
	    else if (a.getCount() > b.getCount())
		result = -1;
	    else {
		mSortOrder = SORTBYSIZE;
		result = compare(a, b);
	    }
	    break;
	case SORTBYPRICE:
	    if (a.getEffect().getOutPrice() < b.getEffect().getOutPrice())
		result = 1;
	    else if (a.getEffect().getOutPrice() > b.getEffect().getOutPrice())
		result = -1;
	    else {
		mSortOrder = SORTBYSIZE;
		result = compare(a, b);
	    }
	    break;
	// Example: 3 at 9.99 against 1 at 29.97 gives d of almost 0, so the pair falls back to size. 3
	// at 10.00 against 1 at 29.00 gives d = 1.0, so the result is -1.
	case SORTBYSUM:
	    {
		// Sums closer than 0.01 are treated as equal to
		// absorb round off errors.
		double d = (a.getCount() * a.getEffect().getOutPrice() -
			    b.getCount() * b.getEffect().getOutPrice());
		if (d <= -0.01)
		    result = 1;
		else if (d >= 0.01)
		    result = -1;
		else {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		}
	    }
	    break;
	// Equal unit weights are ordered by price sum, then size, then article number.
	case SORTBYWEIGHT:
	    if (a.getEffect().getWeight() < b.getEffect().getWeight())
		result = 1;
	    else if (a.getEffect().getWeight() > b.getEffect().getWeight())
		result = -1;
	    else {
		mSortOrder = SORTBYSUM;
		result = compare(a, b);
	    }
	    break;
	case SORTBYDESC:
	    result = b.getEffect().getNotes().compareTo(a.getEffect().getNotes());
	    if (result == 0) {
		mSortOrder = SORTBYSIZE;
		result = compare(a, b);
	    }
	    break;
	// Equal net explosive amounts are ordered by total weight (count times weight).
	case SORTBYNETEXP:
	    {
		int av = a.getEffect().getNetExplosive();
		int bv = b.getEffect().getNetExplosive();
		
		if (av < bv)
		    result = 1;
		else if (av > bv)
		    result = -1;
		else {
		    mSortOrder = SORTBYTOTAL;
		    result = compare(a, b);
		}
	    }
	    break;
	case SORTBYTOTAL:
	    {
		// Worked in int. Example: count 4 and weight 250 give 1000.
		int av = a.getCount() * a.getEffect().getWeight();
		int bv = b.getCount() * b.getEffect().getWeight();
		
		if (av < bv)
		    result = 1;
		else if (av > bv)
		    result = -1;
		else {
		    mSortOrder = SORTBYSIZE;
		    result = compare(a, b);
		}
	    }
	    break;
	}
	    
	mSortOrder = savedSortOrder;
	return result;
    }

    /**
     * Used both as a header row and as the grand-total row. Every sum is grown through addWeight
     * and addPrice, each scaled by a unit count.
     */
    public class Group {
	private String mName;
	private int mCount;
	private int mTotalWeight;
	private int mNetExplosives;
	private double mTotalPrice;
		
	/**
	 * The count argument scales weight, net explosive and price. update always passes 0, so a new
	 * group starts empty. mTotalWeight relies on Java's default zero.
	 */
	protected Group(String name, int count, int weight, int netExp, double price) {
	    mName = name;
	    mCount = 0;
	    mTotalPrice = 0.0;
	    mNetExplosives = 0;
				
	    addPrice(count, price);
	    addWeight(count, weight, netExp);
	}
	/**
	 * Returns the running total, which update does not use.
	 */
	protected double addPrice(int count, double price) {
	    mTotalPrice += count * price;
	    return mTotalPrice;
	}
	/**
	 * mCount counts ignitions, not distinct effects. Example: count 3, weight 200 and netExp 50
	 * add 3, 600 and 150.
	 */
	protected int addWeight(int count, int weight, int netExp) {
	    mCount += count;
	    mTotalWeight += count * weight;
	    mNetExplosives += count * netExp;
			
	    return mTotalWeight;
	}
	public int getCount() { return mCount; }
	public String getName() { return mName; }
	public double getTotalPrice() { return mTotalPrice; }
	public int getTotalNetExplosives() { return mNetExplosives; }
	public int getTotalWeight() { return mTotalWeight; }
    }

    /**
     * One row per article number, holding how many ignitions use that effect.
     */
    public class Counter {
	private int mCount = 0;
	private StockEffect mEffect;
		
	/**
	 * Counting here means a Counter never has a count below 1, which keeps a non-empty table's
	 * totals above zero.
	 */
	public Counter(StockEffect eff) {
	    mEffect = eff;
	    count();
	}
	public int count() {
	    return ++mCount;
	}
	public int getCount() { return mCount; }
	public String getCountStr() { return Integer.toString(mCount); }
	public StockEffect getEffect() { return mEffect; }
    }
}
