/*
 * Builds a stock ID query in a caller-supplied buffer from size criteria, sort keys and an
 * optional result limit. Callers add these one by one, then call pack. Each list holds flat pairs
 * of Integers; pack writes them after the 20-byte header, ends with a zero int and sets the
 * length. A packet can be packed once, and reset clears the criteria and the packed flag so it can
 * be rebuilt.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.util.Iterator;
import java.util.LinkedList;

public class PMPacketGetStockIDList extends PMPacketTask {

	public static final int LESS_THAN			= -1;
	public static final int EQUALS				= 0;
	public static final int GREATER_THAN		= 1;
	
	private LinkedList		mSizeList			= null;
	private LinkedList		mSortList			= null;
	private int				mLimit				= 0;
	
	// instance variables
	private boolean			mIsPacked			= false;
	
	public PMPacketGetStockIDList (ByteBuffer aBuffer) {
		super (aBuffer,65541);
	}
	
	public void addSize (short aAttrName) {
		this.addSize(aAttrName,0);
	}
	
	/**
	 * Each call appends two entries, the name and then the value; both are later written as 16-bit
	 * shorts, so a value outside the short range is narrowed.
	 */
	public void addSize (short aAttrName,int aValue) {
		if (mSizeList == null) {
			mSizeList = new LinkedList();
		}
		mSizeList.add (new Integer(aAttrName));
		mSizeList.add (new Integer(aValue));
	}
		
	public void addSort (short aAttrName) {
		this.addSort(aAttrName,true);
	}
	
	public void addSort (short aAttrName,boolean aAscending) {
		if (mSortList == null) {
			mSortList = new LinkedList();
		}
		mSortList.add (new Integer(aAttrName));
		mSortList.add (new Integer(aAscending == true ? 1 : 0));
	}

	/**
	 * A limit of 0 means no limit field is written.
	 */
	public void setLimit (int aLimit) {
		if (aLimit < 0) {
			throw new IllegalArgumentException();
		}
		mLimit = aLimit;
	}
	
	public void pack () {
		
		if (mIsPacked) {
			throw new RuntimeException ("Attempt to repack without calling reset!");
		}
		
		if (mSizeList == null && mSortList == null) {
			throw new NullPointerException ("You must set at least one size or sort order " +
											"before PMPacketGetStockIDList.pack()!");
		}
		
		mIsPacked = true;
		
		ByteBuffer bb = getBuffer();

		int origpos = bb.position();
				
		bb.position(20);
		
		if (mSizeList != null) {
			int listlen = mSizeList.size();

			if (listlen == 0 || listlen%2 != 0) {
				throw new RuntimeException ("Illegal number of items in PMPacketGetStockIDList size list! (" + listlen + ")");
			}
			
			bb.putShort((short)273);
			// Lengths count bytes, at 2 bytes per list entry; the outer block adds 4 for the inner
			// header, so one addSize gives 8 here and 4 below.
			bb.putShort((short)(4+(listlen*2)));
			
			bb.putShort((short)245);
			bb.putShort((short)(listlen*2));

			Iterator itr = mSizeList.iterator();
			
			// each entry is written as value followed by attribute name
			while (itr.hasNext()) {
				short val1 = ((Integer)itr.next()).shortValue();
				short val2 = ((Integer)itr.next()).shortValue();
				bb.putShort(val2);
				bb.putShort(val1);
			}
		}
		
		if (mSortList != null) {
			int listlen = mSortList.size();

			if (listlen == 0 || listlen%2 != 0) {
				throw new RuntimeException ("Illegal number of items in PMPacketGetStockIDList sort list! (" + listlen + ")");
			}
			
			bb.putShort((short)274);
			bb.putShort((short)(listlen*2));

			Iterator itr = mSortList.iterator();
			
			while (itr.hasNext()) {
				short val1 = ((Integer)itr.next()).shortValue();
				short val2 = ((Integer)itr.next()).shortValue();
				// Sort entries keep insertion order and are written name first, then 1 for
				// ascending or 0 for descending.
				bb.putShort(val1);
				bb.putShort(val2);
			}
			// PACK_SORTLIST
			// PACK_SORTATTR : INT16
			// PACK_SORTMOD  : INT16
		}

		if (mLimit != 0) {
			bb.putShort((short)275);
			bb.putShort((short)4);
			bb.putInt (mLimit);
		}

		bb.putInt(0);

		// now fix the packet length
		this.setLength (bb.position()-20);
		bb.position(origpos);
		
	}

	/**
	 * mLimit is kept, so a limit set before reset still applies to the next pack.
	 */
	public void reset () {
		mIsPacked	= false;
		if (mSizeList != null) {
			mSizeList.clear();
			mSizeList	= null;
		}
		if (mSortList != null) {
			mSortList.clear();
			mSortList	= null;
		}
		super.reset();
	}
	
} // end class PMPacketGetStockIDList
