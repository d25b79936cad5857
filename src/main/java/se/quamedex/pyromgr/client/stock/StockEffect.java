package se.quamedex.pyromgr.client.stock;

import java.io.File;
import java.text.NumberFormat;
import java.util.HashMap;

import se.quamedex.pyromgr.client.contacts.ContactInterface;
import se.quamedex.pyromgr.client.db.Record;

/**
 *  Lagervaror
 */
public class StockEffect extends Record {
	private static final NumberFormat sSizeFormatter;
	
	/** Artikelnummer */
	private String			mArtNo				= "";
	/** Beställningsnummer */
	private String			mOrderNo			= "";
	/** Lagergrupp */
	private StockCategory	mCategory;
	/** Klass */
	private StockClass		mClass;
	/** Tillverkare */
	private ContactInterface		mManufacturer;
	/** Namn */
	private String			mName				= "";
	/** Antal ändring */
	private int				mChangeCount		= 0;
	/** Storlek (quantity) */
	private int				mSize				= -1;
	/** Storlek som storlekscachen bygger på */
	private int				mSizeStr			= -1;
	/** Vikt (quantity) */
	private int				mWeight				= 0;
	/** Vikt som viktcachen bygger på */
	private int				mWeightStr			= -1;
	/** Storlek cache */
	private String			mSizeString			= "";
	/** Vikt cache */
	private String			mWeightString		= "";
	/** Nettoexplosivmassa (quantity) */
	private int				mNetExpl			= 0;
	/** Nettoexplosivmassa som cachen bygger på */
	private int				mNetExplStr			= -1;
	/** Nettoexplosivmassa cache */
	private String			mNetExplString		= "";
	/** Verkansbränntid */
	private int				mPrefire			= 0;
	/** Brinntid */
	private int				mDuration			= 0;
	/** Antal salvor */
	private int				mShots				= 1;
	/** Antal i lager */
	private int				mStock				= 0;
	/** Miniminivå lager */
	private int				mStockLimit			= 0;
	private int				mInOrderMin			= 0;
	private int				mInOrderBatch		= 0;
	/** Inköpspris */
	private double					mInPrice			= 0.0;
	/**  Pris */
	private double					mOutPrice			= 0.0;
	/** Finns till salu */
	private boolean			mIsForSale			= false;
	private double					mWholesale			= 0.0;
	private int				mOutOrderMin		= 0;
	private int				mOutOrderBatch		= 0;
	private boolean			mHasIgnitor			= false;
	private boolean			mIsPart				= false;
	private boolean			mIsMultiEffect		= false;
	private boolean			mIsChained			= false;
	/** Färg */
	private int				mColor				= 0;
	/** Minsta privata säkerhetsavstånd */
	private int				mSafetyDistance		= 0;
	/** Minsta privata säkerhetshöjd */
	private int				mSafetyHeight		= 0;
	/** Note on the effect */
	private String			mNotes				= "";

	static {
		// Integer instance combined with up to two fraction digits means whole sizes print bare
		// and fractional values keep at most two decimals; the formatter is shared by every
		// instance.
		sSizeFormatter = NumberFormat.getIntegerInstance();
		sSizeFormatter.setMinimumIntegerDigits( 1 );
		sSizeFormatter.setMaximumFractionDigits( 2 );
		sSizeFormatter.setMinimumFractionDigits( 0 );
	}

	/**
	 * Constructor
	 * @param e
	 */
	public StockEffect( StockEffect e ) {
		// The copy goes through the full constructor, so the source's article number and name must
		// be non-empty and its size, weight, times and prices non-negative, or this throws.
		this( e.getKey(), e.getArtNo(), e.getName(), e.getSize(),
				e.getWeight(), e.getPrefire(), e.getDuration(),
					e.getInPrice(), e.getOutPrice() );
		// Category, class and manufacturer are shared references, not copies; change count and the
		// ignitor, part, multi-effect and chained flags are not carried over and keep their
		// defaults.
		setCategory( e.getCategory() );
		setSafeDistance( e.getSafeDistance() );
		setSafeHeight( e.getSafeHeight() );
		setColor( e.getColor() );
		setManufacturer( e.getManufacturer() );
		setNotes( e.getNotes() );
		setNumShots( e.getNumShots() );
		setStockClass( e.getStockClass() );
		setStockCount( e.getStockCount() );
		setStockLimit( e.getStockLimit() );
		setNetExplosive( e.getNetExplosive() );
		setOrderNo( e.getOrderNo() );
		setInOrderBatch( e.getInOrderBatch() );
		setInOrderMin( e.getInOrderMin() );
		setForSale( e.isForSale() );
		setWholesalePrice( e.getWholesalePrice() );
		setOutOrderBatch( e.getOutOrderBatch() );
		setOutOrderMin( e.getOutOrderMin() );
	}

	/**
	 * Constructor
	 * @param key
	 * @param artno
	 * @param name
	 */
	public StockEffect( int key, String artno, String name ) {
		// Size and weight default to 0 here, which replaces the field default of -1 for size.
		this( key, artno, name, 0, 0 );
	}

	/**
	 * Constructor
	 * @param key
	 * @param artno
	 * @param size
	 * @param weight
	 */
	public StockEffect( int key, String artno, String name, int size, int weight ) {
		this( key, artno, name, size, weight, 0, 0 );
	}

	/**
	 * Constructor
	 * @param key
	 * @param artno
	 * @param size
	 * @param weight
	 * @param prefire
	 * @param duration
	 */
	public StockEffect( int key, String artno, String name, int size, int weight,
		 int prefire, int duration ) {
		this( key, artno, name, size, weight, prefire, duration, 0.0, 0.0 );
	}

	/**
	 * Constructor
	 * @param key
	 * @param artno
	 * @param size
	 * @param weight
	 * @param prefire
	 * @param duration
	 * @param inprice		Purchase price
	 * @param outprice		Price to resell
	 */
	public StockEffect( int key, String artno, String name, int size, int weight,
								int prefire, int duration, double inprice, double outprice ) {
		// Both identity checks run before any setter, so a rejected effect never has its numeric
		// fields touched.
		super( key );
		if( artno == null || artno.length() == 0 ) {
			throw new IllegalArgumentException( "Article number can not be null or empty in an effect." );
		}
		if( name == null || name.length() == 0 ) {
			throw new IllegalArgumentException( "Name can not be null or empty in an effect." );
		}
		
		// Each setter rejects negative input, so any negative size, weight, prefire, duration or
		// price aborts construction with IllegalArgumentException.
		setSize( size );
		setWeight( weight );
		setPrefire( prefire );
		setDuration( duration );
		setInPrice( inprice );
		setOutPrice( outprice );
		mArtNo = artno;
		mName = name;
	}


  /**
   * Jämför denna <code>StockEffect</code> med en annan med avseende på ett fält.
   *
   * @param	facette	Lagervaran att jämföra med.
   * @param	sortby	Kod som anger vilket fält som jämförs.
   * @return	negativt värde om denna är mindre än <code>facette</code>,
   * positivt värde om den är större, och <code>0</code> om de
   * är lika.
   */
  public int compareTo( StockEffect facette, short sortby ) {

    int compare = 0;

    // The numeric sort codes select the field; an unknown code leaves compare at 0, so the two
    // effects count as equal.
    StockEffect e = this;

    if ( sortby == 245 ) {  // Storlek
      // Integer subtraction is used as the ordering; values are kept non-negative by the setters,
      // which keeps the difference from overflowing for size.
      compare = e.getSize() - facette.getSize();

      if ( compare == 0 ) {

        // Ties on size fall back to name, then name ties fall back to article number, so size is
        // the common last resort for most other keys.
        compare = compareTo( facette, ( short ) 244 );  // + namn
      }
    } else if ( sortby == 244 ) {  // Namn
      // Name comparison ignores case, so "Bomb" and "bomb" tie and move on to the article number.
      compare = e.getName().compareToIgnoreCase( facette.getName() );

      if ( compare == 0 ) {

        compare = compareTo( facette, ( short ) 242 );  // + artnr
      }
    } else if ( sortby == 242 ) {  // Artnr
      // Article number is the final tie breaker and never recurses, which ends every chain of
      // fallbacks.
      compare = e.getArtNo().compareToIgnoreCase( facette.getArtNo() );
    } else if ( sortby == 269 ) {
      // An effect with a category sorts after one without; two missing categories compare by size
      // instead.
      if ( e.getCategory() != null ) {
        if ( facette.getCategory() != null ) {
          compare = e.getCategory().getName().compareToIgnoreCase( facette.getCategory().getName() );

          if ( compare == 0 )  // + size
            compare = compareTo( facette, ( short ) 245 );
        } else  // facette.mCategory == null
          compare = 1;
      } else if ( facette.getCategory() != null )  // e.mCategory == null
        compare = -1;
      else  // e.mCategory == null && facette.mCategory == null
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 673 ) {
      if ( e.getStockClass() != null ) {
        if ( facette.getStockClass() != null ) {
          // Class keys use the same null rule: a present class sorts after a missing one, and
          // equal values fall back to size.
          compare = e.getStockClass().getUN() - facette.getStockClass().getUN();

          if ( compare == 0 )  // + size
            compare = compareTo( facette, ( short ) 245 );
        } else  // facette.mClass == null
          compare = 1;
      } else if ( facette.getStockClass() != null )  // e.mClass == null
        compare = -1;
      else  // e.mClass == null && facette.mClass == null
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 675 ) {
      if ( e.getStockClass() != null ) {
        if ( facette.getStockClass() != null ) {
          compare = e.getStockClass().getIMDG() - facette.getStockClass().getIMDG();

          if ( compare == 0 )  // + size
            compare = compareTo( facette, ( short ) 245 );
        } else  // facette.mClass == null
          compare = 1;
      } else if ( facette.getStockClass() != null )  // e.mClass == null
        compare = -1;
      else  // e.mClass == null && facette.mClass == null
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 672 ) {
      if ( e.getStockClass() != null ) {
        if ( facette.getStockClass() != null ) {
          // Class name comparison is case sensitive, unlike the name, article number, category and
          // manufacturer keys.
          compare = e.getStockClass().getName().compareTo( facette.getStockClass().getName() );

          // Ties on class name fall back to the UN value, which itself falls back to size.
          if ( compare == 0 )  // + UN
            compare = compareTo( facette, ( short ) 673 );
        } else  // facette.mClass == null
          compare = 1;
      } else if ( facette.getStockClass() != null )  // e.mClass == null
        compare = -1;
      else  // e.mClass == null && facette.mClass == null
        compare = compareTo( facette, ( short ) 673 );
    } else if ( sortby == 674 ) {
      if ( e.getStockClass() != null ) {
        if ( facette.getStockClass() != null ) {
          compare = e.getStockClass().getNHM() - facette.getStockClass().getNHM();

          if ( compare == 0 )  // + UN
            compare = compareTo( facette, ( short ) 673 );
        } else  // facette.mClass == null
          compare = 1;
      } else if ( facette.getStockClass() != null )  // e.mClass == null
        compare = -1;
      else  // e.mClass == null && facette.mClass == null
        compare = compareTo( facette, ( short ) 673 );
    } else if ( sortby == 251 ) {
      // Stock count may use plain subtraction because setStockCount rejects negatives.
      compare = e.getStockCount() - facette.getStockCount();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 252 ) {
      compare = e.getStockLimit() - facette.getStockLimit();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 249 ) {
      compare = e.getPrefire() - facette.getPrefire();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 250 ) {
      compare = e.getDuration() - facette.getDuration();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 248 ) {
      compare = e.getNumShots() - facette.getNumShots();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 266 ) {
      compare = e.getColor() - facette.getColor();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 246 ) {
      compare = e.getWeight() - facette.getWeight();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 261 ) {
      double outdiff = e.getOutPrice() - facette.getOutPrice();

      // Prices within 0.01 of each other count as equal and fall back to size; a difference of
      // 0.005 ties, 0.02 does not.
      if ( Math.abs( outdiff ) < .01 )
        compare = compareTo( facette, ( short ) 245 );
      else if ( outdiff < 0 )
        compare = -1;
      else
        compare = 1;
    } else if ( sortby == 268 ) {
      compare = e.getSafeDistance() - facette.getSafeDistance();

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    } else if ( sortby == 277 ) {
      compare = e.getSafeHeight() - facette.getSafeHeight();

      // Ties on safety height fall back to safety distance and from there to size.
      if ( compare == 0 )  // + distance
        compare = compareTo( facette, ( short ) 268 );
    } else if ( sortby == 270 ) {
      if ( e.getManufacturer() != null ) {
        if ( facette.getManufacturer() != null ) {
          // Manufacturers compare by name ignoring case; ties fall back to category, then size.
          compare = e.getManufacturer().getName().compareToIgnoreCase( facette.getManufacturer().getName() );

          if ( compare == 0 )  // + category
            compare = compareTo( facette, ( short ) 269 );
        } else  // facette.mManufacturer == null
          compare = 1;
      } else if ( facette.getManufacturer() != null )  // e.mManufacturer == null
        compare = -1;
      else  // e.mManufacturer == null && facette.mManufacturer == null
        compare = compareTo( facette, ( short ) 269 );
    } else if ( sortby == 271 ) {
      compare = e.getNotes().compareToIgnoreCase( facette.getNotes() );

      if ( compare == 0 )  // + size
        compare = compareTo( facette, ( short ) 245 );
    }

    return compare;
  }

	/**
	 * Returnerar klassens artikelnummer
	 * @return Artikelnummer
	 */
	public String getArtNo() {
		return mArtNo;
	}

	/**
	 * Sätter klassens artikelnummer
	 * @param artno Artikelnummer, <code>null</code> ger tom sträng
	 */
	public void setArtNo( String artno ) {
		mArtNo = artno != null ? artno : "";
	}

	/**
	 * Returnerar klassens beställningsnummer
	 * @return Beställningsnummer
	 */
	public String getOrderNo() {
		return mOrderNo;
	}

	/**
	 * Sätter klassens beställningsnummer
	 * @param orderno Beställningsnummer, <code>null</code> ger tom sträng
	 */
	public void setOrderNo( String orderno ) {
		mOrderNo = orderno != null ? orderno : "";
	}

	/**
	 * Returnerar klassens indelning
	 * @return Indelning
	 */
	public StockCategory getCategory() {
		return mCategory;
	}

	/**
	 * Returnerar klassens antal ändring
	 * @return Antal ändring
	 */
	public int getChangeCount() {
		return mChangeCount;
	}

	/**
	 * Sätter klassens antal ändring
	 * @param cc Antal ändring
	 */
	public void setChangeCount( int cc ) {
		mChangeCount = cc;
	}

	/**
	 * Sätter klassens indelning
	 * @param key Indelningens nyckel
	 */
	public void setCategory( int key ) {
		// Looks up the category in the shared category store; whatever that lookup returns is
		// stored as is.
		setCategory( StockCategory.Storage.getInstance().get( key ) );
	}

	/**
	 * Sätter klassens indelning
	 * @param category Indelning
	 */
	public void setCategory( StockCategory category ) {
		mCategory = category;
	}

	/**
	 * Returns Stockeffect class classification
	 * @return Stockeffect class
	 */
	public StockClass getStockClass() {
		return mClass;
	}

	/**
	 * Sätter ämnesklass med nyckelvärde
	 * @param key Ämnesklassens nyckel
	 */
	public void setStockClass( int key ) {
		// Looks up the class in the shared class store; the result is stored without a check.
		setStockClass( StockClass.Storage.getInstance().get( key ) );
	}

	/**
	 * Sätter ämnesklass med objekt
	 * @param stockClass StockeffectClass
	 */
	public void setStockClass( StockClass stockClass ) {
		mClass = stockClass;
	}

	/**
	 * Returnerar klassens färg
	 * @return Färg
	 */
	public int getColor() {
		return mColor;
	}

	/**
	 * Sätter klassens färg
	 * @param color Färg
	 */
	public void setColor( int color ) {
		mColor = color;
	}

	/**
	 * Returnerar klassens tillverkare
	 * @return Tillverkare
	 */
	public ContactInterface getManufacturer() {
		return mManufacturer;
	}

	/**
	 * Sätter klassens tillverkare
	 * @param manufacturer Tillverkare
	 */
	public void setManufacturer( ContactInterface manufacturer ) {
		mManufacturer = manufacturer;
	}

	/**
	 * Returnerar klassens namn
	 * @return Namn
	 */
	public String getName() {
		return mName;
	}


	/**
	 * Sets name of stockeffect
	 * @param name
	 */
	public void setName(String name) {
		// Unlike the other string setters, the name refuses null and empty values instead of
		// storing an empty string, keeping the constructor's rule.
		if (name == null)
			throw new NullPointerException();
		if (name.length() == 0)
			throw new IllegalArgumentException();
		mName = name;
	}


	/**
	 * Returnerar klassens minsta säkerhetsavstånd
	 * @return Minsta säkerhetsavstånd
	 */
	public int getSafeDistance() {
		return mSafetyDistance;
	}

	/**
	 * Sätter klassens minsta säkerhetsavstånd
	 * @param safetyDistance Minsta säkerhetsavstånd
	 */
	public void setSafeDistance( int safetyDistance ) {
		if( safetyDistance < 0 )
			throw new IllegalArgumentException( "Negative safe distance in effect!" );
		mSafetyDistance = safetyDistance;
	}

	/**
	 * Returnerar klassens minsta säkerhetshöjd
	 * @return Minsta säkerhetshöjd
	 */
	public int getSafeHeight() {
		return mSafetyHeight;
	}

	/**
	 * Sätter klassens minsta säkerhetshöjd
	 * @param safetyHeight Minsta säkerhetshöjd
	 */
	public void setSafeHeight( int safetyHeight ) {
		if( safetyHeight < 0 )
			throw new IllegalArgumentException( "Negative safe height in effect!" );
		mSafetyHeight = safetyHeight;
	}

	/**
	 * Returnerar klassens storlek
	 * @return Storlek
	 */
	public int getSize() {
		return mSize;
	}

	/**
	 * Returnerar klassens storlek som sträng
	 * @return Storlek
	 */
	public String getSizeStr() {
		// The formatted text is rebuilt only when the size differs from the value it was built
		// from; the -1 marker forces the first call to build it.
		int size = getSize();
		if( mSizeStr != size ) {
			mSizeStr = size;
			mSizeString = Integer.toString( size );
		}
		return mSizeString;
	}

	/**
	 * Sätter klassens storlek
	 * @param size Storlek
	 * @return Föregående storlek
	 */
	public int setSize( int size ) {
		if( size < 0 ) {
			throw new IllegalArgumentException( "The size attribute of an effect can not be set to less than zero." );
		}
		// Returning the previous value lets callers undo or track the change.
		int oldsize = mSize;
		mSize = size;
		return oldsize;
	}

	/**
	 * Returnerar klassens antal i lager
	 * @return Antal i lager
	 */
	public int getStockCount() {
		return mStock;
	}

	/**
	 * Lagersaldo
	 * @param stockcount
	 */
	public void setStockCount( int stockcount ) {
		if( stockcount<0 )
			throw new IllegalArgumentException();
		mStock = stockcount;
	}

	/**
	 * Returnerar miniminivå lager
	 * @return Miniminivå lager
	 */
	public int getStockLimit() {
		return mStockLimit;
	}

	/**
	 * Sätter miniminivå lager
	 * @param stocklimit	Gränsvärde
	 */
	public void setStockLimit( int stocklimit ) {
		if( stocklimit<0 )
			throw new IllegalArgumentException();
		mStockLimit = stocklimit;
	}

	/**
	 * Returnerar klassens vikt
	 * @return Vikt
	 */
	public int getWeight() {
		return mWeight;
	}

	/**
	 * Returnerar klassens vikt som sträng
	 * @return Vikt
	 */
	public String getWeightStr() {
		int weight = getWeight();
		// Same cache rule as the size string: text is recomputed only after the weight changed.
		if( weight != mWeightStr ) {
			mWeightStr = weight;
			mWeightString = Integer.toString( weight );
		}
		return mWeightString;
	}

	/**
	 * Sätter klassens vikt
	 * @param weight Vikt i gram
	 * @return Föregående vikt
	 */
	public int setWeight( int weight ) {
		if( weight < 0 ) {
			throw new IllegalArgumentException( "The weight attribute of an effect can not be set to less than zero." );
		}
		int oldweight = mWeight;
		mWeight = weight;
		return oldweight;
	}

	/**
	 * Returnerar klassens nettoexplosivmassa
	 * @return Nettoexplosivmassa
	 */
	public int getNetExplosive() {
		return mNetExpl;
	}

	/**
	 * Returnerar klassens nettoexplosivmassa som sträng
	 * @return Nettoexplosivmassa
	 */
	public String getNetExplString() {
		int netexpl = getNetExplosive();
		// Same cache rule again, keyed on the net explosive amount last formatted.
		if( netexpl != mNetExplStr ) {
			mNetExplStr = netexpl;
			mNetExplString = Integer.toString( netexpl );
		}
		return mNetExplString;
	}

	/**
	 * Sätter klassens nettoexplosivmassa
	 * @param amount Nettoexplosivmassa i gram
	 * @return Föregående nettoexplosivmassa
	 */
	public int setNetExplosive( int amount ) {
		if( amount < 0 ) {
			throw new IllegalArgumentException( "The net explosive attribute of an effect can not be set to less than zero." );
		}
		int oldnetexplosive = mNetExpl;
		mNetExpl = amount;
		return oldnetexplosive;
	}

	/**
	 * Returnerar klassens verkansbränntid
	 * @return Verkansbränntid i sekunder
	 */
	public int getPrefire() {
		return mPrefire;
	}

	/**
	 * Sätter klassens verkansbränntid
	 * @param prefire Verkansbränntid i sekunder
	 * @return Föregående verkansbränntid
	 */
	public int setPrefire( int prefire ) {
		if( prefire < 0 ) {
			throw new IllegalArgumentException( "The prefire attribute of an effect can not be set to less than zero." );
		}
		int oldprefire = mPrefire;
		mPrefire = prefire;
		return oldprefire;
	}

	/**
	 * Returnerar klassens brinntid
	 * @return Brinntid i sekunder
	 */
	public int getDuration() {
		return mDuration;
	}

	/**
	 * Sätter klassens brinntid
	 * @param duration Brinntid i sekunder
	 * @return Föregående	brinntid
	 */
	public int setDuration( int duration ) {
		if( duration < 0 ) {
			throw new IllegalArgumentException( "The duration attribute of an effect can not be set to less than zero." );
		}
		int oldduration = mDuration;
		mDuration = duration;
		return oldduration;
	}

	/**
	 * Returnerar klassens antal salvor
	 * @return Antal salvor
	 */
	public int getNumShots() {
		return mShots;
	}

	/**
	 * Sätter klassens antal salvor
	 * @param shots Antal salvor
	 */
	public void setNumShots( int shots ) {
		// Zero shots is accepted; only negative counts are refused.
		if( shots<0 )
			throw new IllegalArgumentException();
		mShots = shots;
	}

	/**
	 * Returnerar beställningsgräns
	 * @return Beställningsgräns
	 */
	public int getInOrderMin() {
		return mInOrderMin;
	}

	/**
	 * Beställningsgräns
	 * @param min	Gränsvärde
	 */
	public void setInOrderMin( int min ) {
		// Order minimum and batch size are stored unchecked and may be negative.
		mInOrderMin = min;
	}

	/**
	 * Returnerar beställningspartistorlek
	 * @return Beställningspartistorlek
	 */
	public int getInOrderBatch() {
		return mInOrderBatch;
	}

	/**
	 * Beställningspartistorlek
	 * @param batch	Storlek
	 */
	public void setInOrderBatch( int batch ) {
		mInOrderBatch = batch;
	}

	/**
	 * Returnerar klassens pris
	 * @return Pris
	 */
	public double getInPrice() {
		return mInPrice;
	}

	/**
	 * Sets the stockeffects inprice. Negative numbers are not allowed.
	 * @return The old inprice
	 */
	public double setInPrice( double price ) {
		double oldprice = getInPrice();
		// Both prices go through setPrice so the non-negative rule lives in one place; the current
		// out price is passed back unchanged.
		setPrice( price, getOutPrice() );
		return oldprice;
	}

	/**
	 * Kontrollera om varan finns till salu
	 * @return	<code>true</code> om varan finns till salu
	 */
	public boolean isForSale() {
		return mIsForSale;
	}

	/**
	 * Markera varan som till salu
	 * @param	forsale		<code>true</code> om varan finns till salu
	 */
	public void setForSale( boolean forsale ) {
		mIsForSale = forsale;
	}

	/**
	 * Returnerar beställningsgräns
	 * @return Beställningsgräns
	 */
	public int getOutOrderMin() {
		return mOutOrderMin;
	}

	/**
	 * Beställningsgräns
	 * @param min	Gränsvärde
	 */
	public void setOutOrderMin( int min ) {
		mOutOrderMin = min;
	}

	/**
	 * Returnerar beställningspartistorlek
	 * @return Beställningspartistorlek
	 */
	public int getOutOrderBatch() {
		return mOutOrderBatch;
	}

	/**
	 * Beställningspartistorlek
	 * @param batch	Storlek
	 */
	public void setOutOrderBatch( int batch ) {
		mOutOrderBatch = batch;
	}

	/**
	 * Returnerar grossistpris
	 * @return	Grossistpris
	 */
	public double getWholesalePrice() {
		return mWholesale;
	}

	/**
	 * S&auml;tter grossistpris
	 * @param	value		Grossistpriset
	 */
	public void setWholesalePrice( double value ) {
		// Wholesale price is not range-checked, unlike the in and out prices.
		mWholesale = value;
	}

	/**
	 * Returnerar klassens pris
	 * @return Pris
	 */
	public double getOutPrice() {
		return mOutPrice;
	}

	/**
	 * Sets the out price. Negative numbers are not allowed.
	 * @return The old price
	 */
	public double setOutPrice( double price ) {
		double oldprice = getOutPrice();
		// The current in price is passed back unchanged so only the out price moves.
		setPrice( getInPrice(), price );
		return oldprice;
	}

	/**
	 * Set both prices at once
	 * @param inprice	Purchase price
	 * @param outprice	Price you sell to customers
	 */
	public void setPrice( double inprice, double outprice )
	{
		// Checks both before assigning either, so a rejected call leaves both prices as they were.
		if( ( inprice < 0.0 ) || ( outprice < 0.0 ) )
			throw new IllegalArgumentException( "Negative prices are not allowed in effects." );
		mInPrice = inprice;
		mOutPrice = outprice;
	}

	/**
	 * Returnerar anteckning
	 * @return Anteckning
	 */
	public String getNotes() {
		return mNotes;
	}

	/**
	 * Sätter anteckning
	 * @param notes Anteckning
	 */
	public void setNotes( String notes ) {
		mNotes = notes != null ? notes : "";
	}

	/**
	 * Dummy implementation, do not use.
	 */
	public void saveTo( File destfile ) {
		// Always throws, so this class cannot save itself.
		throw new UnsupportedOperationException( "Use XMLStock.saveTo(File, StockEffect) instead!" );
	}

	/**
	 * Lagret av lagervaror (Singleton).<BR>
	 * Denna klass ger &aring;tkomst till alla lagervaror via artikelnummer
	 * eller nyckel.
	 */
	public final static class Storage {

		/**
		 * Returnerar en instans av klassen.
		 * @return Klassobjekt.
		 */
		public static Storage getInstance() {
	    // Lazy creation without synchronization; concurrent first calls could each build a
	    // separate store.
	    if (sInstance == null)
	      sInstance = new Storage();
	    return sInstance;
		}

		/**
		 * Tar bort lagervara
		 * @param artno Artikelnummer
		 * @return		Borttagen lagervara
		 */
		public StockEffect delete( String artno ) {
	    assert( mArtNoMap != null );
	    if( artno == null )
	      throw new NullPointerException( "StockEffect.Storage.delete(artno = null)!" );
	    if( artno.length() == 0 )
	      throw new IllegalArgumentException( "StockEffect.Storage.delete(<empty string>)!" );
			StockEffect effect = ( StockEffect ) mArtNoMap.get( artno );
			// Removes from both maps through the object overload so the two indexes stay in step.
			return effect != null ? delete( effect ) : null;
		}

		/**
		 * Tar bort lagervara
		 * @param key Nyckel
		 * @return		Borttagen lagervara
		 */
		public StockEffect delete( int key ) {
	    assert( mKeyMap != null );
	    // Keys of zero or less are refused, so stored effects are expected to have positive keys.
	    if( key <= 0 )
	      throw new IllegalArgumentException( "StockEffect.Storage.delete(key <= 0)!" );
	    StockEffect effect = ( StockEffect ) mKeyMap.get( new Integer( key ) );
	    return effect != null ? delete( effect ) : null;
	  }


		/**
		 * Tar bort lagervara
		 * @param effect Lagervara
		 * @return		Borttagen lagervara
		 */
		public StockEffect delete( StockEffect effect ) {
	    if( effect == null )
	      throw new NullPointerException( "StockEffect.Storage.delete(null)!" );
	    assert( effect.getArtNo() != null );
	    assert( effect.getArtNo().length() > 0 );
			// Removal uses the effect's current article number and key; if either changed after
			// put, the old map entry stays behind.
			mArtNoMap.remove( effect.getArtNo() );
    	mKeyMap.remove( new Integer( effect.getKey() ) );
			return effect;
		}

		/**
		 * Hämtar lagervara
		 * @param artno Artikelnummer
		 * @return		Lagervara
		 */
		public StockEffect get( String artno ) {
	    assert( mArtNoMap != null );
	    if( artno == null )
	      throw new NullPointerException( "StockEffect.Storage.get(null)!" );
	    if( artno.length() == 0 )
	      throw new IllegalArgumentException( "StockEffect.Storage.get(<empty string>)!" );
			return ( StockEffect ) mArtNoMap.get( artno );
		}

		/**
		 * Hämtar lagervara
		 * @param key Nyckel
		 * @return		Lagervara
		 */
		public StockEffect get( int key ) {
	    assert( mKeyMap != null );
	    if( key <= 0 )
	      throw new IllegalArgumentException( "StockEffect.Storage.get(key <= 0)!" );
			return ( StockEffect ) mKeyMap.get( new Integer( key ) );
		}

		/**
		 * Spara lagervara
		 * @param effect Lagervara
		 */
		public void put( StockEffect effect ) {
			if( effect == null )
				throw new NullPointerException( "StockEffect.Storage.put(null)!" );
			assert( effect.getArtNo() != null );
			assert( effect.getArtNo().length() > 0 );
			// Storing under an article number or key already present replaces the earlier effect
			// in that map only, so the other map may still point at the old object.
			mArtNoMap.put( effect.getArtNo(), effect );
			mKeyMap.put( new Integer( effect.getKey() ), effect );
		}


		/** Anropas bara av getInstance() */
		private Storage() {
			// Both maps start with room for 1024 entries and hold raw types, so lookups need a
			// cast.
			mArtNoMap = new HashMap( 1024 );
			mKeyMap = new HashMap( 1024 );
		}

		/** Karta med artikelnummer som nyckel */
		private HashMap mArtNoMap;

		/** Karta med nyckel */
		private HashMap mKeyMap;

		/** En instans av klassen */
		private static Storage sInstance;

	}  // Class Storage

} // Class StockEffect
