/*
 * Filters stock effects with a list of matchers that must all accept an effect, optionally behind
 * a parent filter that must accept it first. Matchers are inner classes that test ranges of
 * numeric fields, colour and category bit masks, or substrings of name and notes. They can also
 * negate another matcher. Static factory methods build them, and matcherFromProperty maps a
 * property, match type and value triple, as stored in JSON, to the right factory. The JSON
 * constructor uses it to rebuild a saved filter.
 */
package se.quamedex.pyromgr.client.stock;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.quamedex.pyromgr.client.db.Record;

public class StockFilter extends Record {
	/**
	 * Keys of one matcher object in the JSON matchers array: property name, match type and value,
	 * for example {"p":"size","t":"lte","v":50}.
	 */
	public final static String MATCH_PROPERTY	= "p";
	public final static String MATCH_TYPE		= "t";
	public final static String MATCH_TYPE_EQUAL				= "eq";
	public final static String MATCH_TYPE_LESSTHANEQUAL		= "lte";
	public final static String MATCH_TYPE_GREATERTHANEQUAL	= "gte";
	public final static String MATCH_TYPE_ALL					= "all";
	public final static String MATCH_TYPE_ANY					= "any";
	public final static String MATCH_TYPE_NONE					= "none";
	public final static String MATCH_TYPE_ONLY					= "only";
	public final static String MATCH_VALUE		= "v";

	public final static String PROPNAME_MATCHERS = "matchers";

	/**
	 * Matchers are non-static inner classes and need an enclosing StockFilter, so every static
	 * factory creates them through this one shared instance.
	 */
	private final static StockFilter sENCLOSER = new StockFilter();
	
	/**
	 * When set, an effect must pass this filter before the local matchers are tried, so filters
	 * can be chained.
	 */
	private StockFilter mParentFilter = null;
	private ArrayList<Matcher> mMatchList;
	
	/**
	 * Public so callers can build matchers with the static factories and pass them to add or wrap.
	 */
	public abstract class Matcher {
		public abstract boolean matches(final StockEffect stock);
	}

	/**
	 * Safe radius, safe height, size, stock count and weight matchers differ only in which
	 * StockEffect int they hand to the range test.
	 */
	class SafeRadiusMatcher extends RangeMatcher {

		SafeRadiusMatcher(int min, int max) {
			super(min, max);
		}

		@Override
		protected int getMatchValue(StockEffect stock) {
			return stock.getSafeDistance();
		}
	}
	class SafeHeightMatcher extends RangeMatcher {

		SafeHeightMatcher(int min, int max) {
			super(min, max);
		}

		@Override
		protected int getMatchValue(StockEffect stock) {
			return stock.getSafeHeight();
		}
	}

	class SizeMatcher extends RangeMatcher {

		SizeMatcher(int min, int max) {
			super(min, max);
		}

		@Override
		protected int getMatchValue(StockEffect stock) {
			return stock.getSize();
		}
	}

	class StockCountMatcher extends RangeMatcher {

		StockCountMatcher(int min, int max) {
			super(min, max);
		}

		@Override
		protected int getMatchValue(StockEffect stock) {
			return stock.getStockCount();
		}
	}

	class WeightMatcher extends RangeMatcher {

		WeightMatcher(int min, int max) {
			super(min, max);
		}

		@Override
		protected int getMatchValue(StockEffect stock) {
			return stock.getWeight();
		}
	}

	abstract class RangeMatcher extends Matcher {
		/* package protection for inner class. */ int mMin;
		/* package protection for inner class. */ int mMax;
		
		/**
		 * Matches a StockEffect value against an inclusive range. Subclasses
		 * supply the value to match by overriding getMatchValue.
		 * 
		 * @param min Matcher will fail if value is less than this
		 * @param max Matcher will fail if value is larger than this
		 */
		RangeMatcher(int min, int max) {
			super();
			// A reversed range could never match, so it is rejected at construction.
			if(min > max)
				throw new IllegalArgumentException(String.format("min (" 
						+ "%d) may not be larger than max (%d)!", min, max));
			// min == max the Matcher will only match perfectly
			if(min < 0 || max < 0)
				throw new IllegalArgumentException(String.format("RangeMatcher" +
						" can not be created with a negative match [%d,%d]!",
						min, max));

			mMin = min;
			mMax = max;
		}
		
		/** Override this method to return the relevant StockEffect data to match. */
		abstract protected int getMatchValue(final StockEffect stock);

		@Override
		public boolean matches(final StockEffect stock) {
			int value = getMatchValue(stock);
			// Both ends are inclusive: a range of [0,50] accepts 50 and rejects 51.
			if(mMin <= value && mMax >= value) {
				return true;
			}
			return false;
		}
	}

	/**
	 * Matches when the effect's category value shares at least one bit with the mask.
	 */
	class CategoryMatcher extends Matcher {
		private int mCategories = 0;

		CategoryMatcher(int categories) {
			super();
			mCategories = categories;
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			// Special case where a stock item NOT belonging to a category
			// is checked to not match any categories.
			StockCategory cat = stock.getCategory();
			// An uncategorized effect matches only a zero mask, so mask 0 selects exactly the
			// effects without a category.
			if(cat != null)
				return (cat.getValue() & mCategories) != 0;
			else
				return mCategories == 0;
		}
	}

	/**
	 * Every colour bit in the mask must be set in the effect's colours. Example: mask RED|GOLD =
	 * 68 and colours RED|GOLD|SILVER = 196 give 196 & 68 = 68, a match. A zero mask matches any
	 * effect.
	 */
	class ColorMatcherAll extends Matcher {
		private int mColors = 0;
		
		ColorMatcherAll(int colors) {
			super();
			mColors = colors;
		}

		@Override
		public boolean matches(final StockEffect stock) {
			return (stock.getColor() & mColors) == mColors;
		}
	}
	/**
	 * At least one colour bit must be shared, so a zero mask matches nothing; the "none" match
	 * type negates this one.
	 */
	class ColorMatcherAny extends Matcher {
		private int mColors = 0;
		
		ColorMatcherAny(int colors) {
			super();
			mColors = colors;
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			return (stock.getColor() & mColors) != 0;
		}
	}

	/**
	 * The effect's colour set must equal the mask exactly, with no extra or missing colours.
	 */
	class ColorMatcherOnly extends Matcher {
		private int mColors = 0;

		ColorMatcherOnly(int colors) {
			super();
			mColors = colors;
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			return stock.getColor() == mColors;
		}
	}
	
	class InverseMatcher extends Matcher {
		private Matcher mMatcher;
		
		InverseMatcher(Matcher toInverse) {
			super();
			mMatcher = toInverse;
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			return !mMatcher.matches(stock);
		}
	}

	/**
	 * Without matchCase the search string is lowered once here and the name is lowered on each
	 * call, which makes the substring test ignore case.
	 */
	class NameMatcher extends Matcher {
		private String mMatchString;
		private boolean mMatchCase;

		NameMatcher(String name, boolean matchCase) {
			super();
			
			mMatchString = matchCase ? name :  name.toLowerCase();
			mMatchCase = matchCase;
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			String name = mMatchCase ? stock.getName() : stock.getName().toLowerCase();
			
			return name.indexOf(mMatchString) >= 0;
		}
	}

	class NoteMatcher extends Matcher {
		private String mMatchString;
		private boolean mMatchCase;

		NoteMatcher(String name, boolean matchCase) {
			super();
			
			mMatchString = matchCase ? name :  name.toLowerCase();
			mMatchCase = matchCase;
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			String notes = mMatchCase ? stock.getNotes() : stock.getNotes().toLowerCase();
			
			return notes.indexOf(mMatchString) >= 0;
		}
	}
	
	/**
	 * Accepts the effect when its name or its notes contain the text; notes are checked only if
	 * the name fails.
	 */
	class TextMatcher extends Matcher {
		NameMatcher mNameMatcher;
		NoteMatcher mNoteMatcher;
		
		TextMatcher(String text, boolean matchCase) {
			super();
			
			mNameMatcher = new NameMatcher(text, matchCase);
			mNoteMatcher = new NoteMatcher(text, matchCase);
		}
			
		@Override
		public boolean matches(final StockEffect stock) {
			if(mNameMatcher.matches(stock) || mNoteMatcher.matches(stock))
				return true;
			else
				return false;
		}
	}

	/**
	 * Used only for the shared sENCLOSER instance, with the same Integer.MAX_VALUE id as filters
	 * built by wrap.
	 */
	private StockFilter() {
		this(Integer.MAX_VALUE);
	}

	/**
	 * The matcher list stays null until add is called.
	 */
	public StockFilter(int id) {
		super(id);
	}

	/**
	 * Rebuilds a filter from its id and its matchers array. Each entry goes through
	 * matcherFromProperty, and entries that yield null, such as an unknown property, are skipped,
	 * so the filter keeps only the matchers it recognises.
	 */
	public StockFilter(JSONObject jsonObject) throws JSONException {
		this(jsonObject.getInt("id"));
		
		mMatchList = new ArrayList<Matcher>(5);
		
		JSONArray matchers = jsonObject.getJSONArray(PROPNAME_MATCHERS);
		for(int jdx = 0; jdx < matchers.length(); jdx++) {
			JSONObject matcher = matchers.getJSONObject(jdx);
			String property = matcher.getString(MATCH_PROPERTY);
			String matchTypeString = matcher.getString(MATCH_TYPE);
			double value = matcher.getDouble(MATCH_VALUE);
			Matcher m = matcherFromProperty(property, matchTypeString, value);
			if(m != null)
				mMatchList.add(m);
		}
		// The list is not expected to grow after loading, so its spare capacity is released.
		mMatchList.trimToSize();
	}

	protected StockFilter(Matcher initialMatcher) {
		super(Integer.MAX_VALUE);
		
		add(initialMatcher);
	}
	
	/**
	 * The list is created on first use, so filters built from an id alone start without one.
	 */
	public void add(Matcher matcher) {
		if(mMatchList == null)
			mMatchList = new ArrayList<Matcher>(1);
		mMatchList.add(matcher);
	}
	
	/**
	 * Returns true only if the parent filter, when set, and every matcher accept the effect. An
	 * empty list, or a null one with assertions disabled, accepts everything.
	 */
	public boolean matches(final StockEffect stock) {
		assert mMatchList != null;
		if(mParentFilter != null && !mParentFilter.matches(stock))
			return false;
		
		if(mMatchList != null) {
			for(Matcher m : mMatchList) {
				if(!m.matches(stock))
					return false;
			}
		}
		
		return true;
	}
	
	public void setParentFilter(StockFilter filter) {
		mParentFilter = filter;
	}
	
	/**
	 * Each property accepts only some match types: size and weight take lte, gte and eq, while
	 * stock count ("stock"), safe radius ("safer") and safe height ("h") take only lte and gte.
	 * Color takes any, all, none and only; category takes any and none. An unknown match type
	 * trips the assertion or, with assertions off, returns null, as an unknown property does.
	 * Values are cast to int, so 12.9 becomes 12.
	 */
	static public Matcher matcherFromProperty(String property,
			String matchType, double variableValue) {
		Matcher retval = null;
		if(0 == property.compareTo("size")) {
			if(0 == matchType.compareTo(MATCH_TYPE_LESSTHANEQUAL))
				retval = matchesSizeLessThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_GREATERTHANEQUAL))
				retval = matchesSizeGreaterThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_EQUAL))
				retval = matchesSizeEqualTo((int)variableValue);
			else
				assert false: String.format("Unknown size match type \"%s\"!", matchType);
		} else if(0 == property.compareTo("weight")) {
			if(0 == matchType.compareTo(MATCH_TYPE_LESSTHANEQUAL))
				retval = matchesWeightLessThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_GREATERTHANEQUAL))
				retval = matchesWeightGreaterThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_EQUAL))
				retval = matchesWeightEqualTo((int)variableValue);
			else
				assert false: String.format("Unknown weight match type \"%s\"!", matchType);
		} else if(0 == property.compareTo("stock")) {
			if(0 == matchType.compareTo(MATCH_TYPE_LESSTHANEQUAL))
				retval = matchesStockCountLessThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_GREATERTHANEQUAL))
				retval = matchesStockCountGreaterThanEqual((int)variableValue);
			else
				assert false: String.format("Unknown stock count match type \"%s\"!", matchType);
		} else if(0 == property.compareTo("safer")) {
			if(0 == matchType.compareTo(MATCH_TYPE_LESSTHANEQUAL))
				retval = matchesSafeRadiusLessThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_GREATERTHANEQUAL))
				retval = matchesSafeRadiusGreaterThanEqual((int)variableValue);
			else
				assert false: String.format("Unknown safe distance match type \"%s\"!", matchType);
		} else if(0 == property.compareTo("h")) {
			if(0 == matchType.compareTo(MATCH_TYPE_LESSTHANEQUAL))
				retval = matchesSafeHeightLessThanEqual((int)variableValue);
			else if(0 == matchType.compareTo(MATCH_TYPE_GREATERTHANEQUAL))
				retval = matchesSafeHeightGreaterThanEqual((int)variableValue);
			else
				assert false: String.format("Unknown safe height match type \"%s\"!", matchType);
		} else if(0 == property.compareTo("color")) {
			int colors = (int)variableValue;
			if(0 == matchType.compareTo(MATCH_TYPE_ANY))
				retval = matchesColorsAny(colors);
			else if(0 == matchType.compareTo(MATCH_TYPE_ALL))
				retval = matchesColorsAll(colors);
			else if(0 == matchType.compareTo(MATCH_TYPE_NONE))
				retval = matchesInverse(matchesColorsAny(colors));
			else if(0 == matchType.compareTo(MATCH_TYPE_ONLY))
				retval = matchesColorsOnly(colors);
			else
				assert false: String.format("Unknown color match type \"%s\"!", matchType);
		} else if(0 == property.compareTo("category")) {
			int categories = (int)variableValue;
			if(0 == matchType.compareTo(MATCH_TYPE_ANY))
				retval = matchesCategories(categories);
			else if(0 == matchType.compareTo(MATCH_TYPE_NONE))
				retval = matchesInverse(matchesCategories(categories));
			else
				assert false: String.format("Unknown category match type \"%s\"!", matchType);
		}
		return retval;
	}
	
	static public Matcher matchesCategories(final int categories) {
		return sENCLOSER.new CategoryMatcher(categories);
	}

	static public Matcher matchesColorsAll(final int colors) {
		return sENCLOSER.new ColorMatcherAll(colors);
	}

	static public Matcher matchesColorsAny(final int colors) {
		return sENCLOSER.new ColorMatcherAny(colors);
	}

	static public Matcher matchesColorsOnly(final int colors) {
		return sENCLOSER.new ColorMatcherOnly(colors);
	}

	static public Matcher matchesInverse(final Matcher m) {
		return sENCLOSER.new InverseMatcher(m);
	}

	static public Matcher matchesNameContains(String namePart, boolean matchCase) {
		return sENCLOSER.new NameMatcher(namePart, matchCase);
	}

	static public Matcher matchesNoteContains(String notePart, boolean matchCase) {
		return sENCLOSER.new NoteMatcher(notePart, matchCase);
	}

	static public Matcher matchesTextContains(String textPart, boolean matchCase) {
		return sENCLOSER.new TextMatcher(textPart, matchCase);
	}

	/**
	 * Integer.MAX_VALUE serves as an open upper bound; a negative min throws from RangeMatcher.
	 */
	static public Matcher matchesSafeRadiusGreaterThanEqual(int min) {
		return sENCLOSER.new SafeRadiusMatcher(min, Integer.MAX_VALUE);
	}

	/**
	 * The lower bound is 0, so a negative max throws because min would exceed max.
	 */
	static public Matcher matchesSafeRadiusLessThanEqual(int max) {
		return sENCLOSER.new SafeRadiusMatcher(0, max);
	}

	static public Matcher matchesSafeHeightGreaterThanEqual(int min) {
		return sENCLOSER.new SafeHeightMatcher(min, Integer.MAX_VALUE);
	}

	static public Matcher matchesSafeHeightLessThanEqual(int max) {
		return sENCLOSER.new SafeHeightMatcher(0, max);
	}

	/**
	 * An equal min and max turn the range into an exact match.
	 */
	static public Matcher matchesSizeEqualTo(int size) {
		return sENCLOSER.new SizeMatcher(size, size);
	}

	static public Matcher matchesSizeGreaterThanEqual(int min) {
		return sENCLOSER.new SizeMatcher(min, Integer.MAX_VALUE);
	}

	static public Matcher matchesSizeLessThanEqual(int max) {
		return sENCLOSER.new SizeMatcher(0, max);
	}
	
	static public Matcher matchesStockCountGreaterThanEqual(int min) {
		return sENCLOSER.new StockCountMatcher(min, Integer.MAX_VALUE);
	}
	
	static public Matcher matchesStockCountLessThanEqual(int max) {
		return sENCLOSER.new StockCountMatcher(0, max);
	}

	static public Matcher matchesWeightEqualTo(int weight) {
		return sENCLOSER.new WeightMatcher(weight, weight);
	}

	static public Matcher matchesWeightGreaterThanEqual(int min) {
		return sENCLOSER.new WeightMatcher(min, Integer.MAX_VALUE);
	}

	static public Matcher matchesWeightLessThanEqual(int max) {
		return sENCLOSER.new WeightMatcher(0, max);
	}

	/**
	 * Gives a single matcher a full filter, with id Integer.MAX_VALUE, so it can be chained with
	 * setParentFilter or extended with add.
	 */
	static public StockFilter wrap(Matcher m) {
		return new StockFilter(m);
	}
}
