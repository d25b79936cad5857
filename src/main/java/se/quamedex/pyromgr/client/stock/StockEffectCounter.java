package se.quamedex.pyromgr.client.stock;

/**
 * Used for counting effects in a filtered list as well as holding one
 * reference instance of the object.
 */
public class StockEffectCounter {
  
  /**
   * The first effect seen stands for every counted duplicate; later ones are not kept.
   */
  private StockEffect mEffect;
  private int mCount;
  
  /**
   * Constructor, keeps a reference of the effect and sets the start counter to 1.
   * @param   effect   The counted effect
   */
  public StockEffectCounter( StockEffect effect ) {
    if ( effect == null ) {
      throw new NullPointerException( "null effect in StockEffectCounter.ctor()!" );
    }
    mEffect = effect;
    // Starts at one because the effect passed in is itself the first occurrence.
    mCount = 1;
  }
  
  
  /** Increments the count by one */
  public void count() {
    mCount++;
  }
  
  
  /** Returns the actual count */
  public int getCount() {
    return mCount;
  }
  
  
  /** Sets the actual count manual, overriding existing counter */
  public void setCount( int count ) {
    // Overwrites the count with no range check, so zero or negative values are kept.
    mCount = count;
  }
  
  
  /** Returns a reference to the effect */
  public StockEffect getEffect() {
    return mEffect;
  }
  
  
}
