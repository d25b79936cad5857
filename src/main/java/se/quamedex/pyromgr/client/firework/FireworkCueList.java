package se.quamedex.pyromgr.client.firework;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * A sorted cue list of pod ignitions where same time, channel and outlet are merged into one item
 * with a count.
 */
public class FireworkCueList extends ArrayList 

{

	/* --- Private members --- */
	/** true iff the cue list is condensed for printout */
	private boolean mCondensed = true;
	
	// Formatter for numbers with leading zeros
	private static final NumberFormat s3DigitFormatter;
	static
	{
		// Shared by all lists; each built list resets its digit count, so the last one built wins.
		s3DigitFormatter = NumberFormat.getIntegerInstance();
		s3DigitFormatter.setMinimumIntegerDigits(3);
	}

	/* --- Public methods --- */
	/**
	 * @param fw The Firework to construct the cue list from
	 */
	public FireworkCueList(FireworkInterface fw)
		{ this(fw,true); }
	
	/**
	 * @param fw The Firework to construct the cue list from
	 * @param condense currently unused; ignitions in the same pod on
	 * the same outlet with the same fire time are always grouped
	 */
	public FireworkCueList(FireworkInterface fw,boolean condense)
		{ this(fw,condense,false); }
		
	public FireworkCueList(FireworkInterface fw,boolean condense,
		boolean includeNotes)
	{
		super(fw.getNumIgnitions());
		
		int i,inTime;
		int ch,out;
		Item e;

		// Generate a list of all ignitions in this firework, ignoring
		// chained and podless ignitions
		FireworkIgnition si,ni;
		int fiLen = fw.getNumIgnitions();
		ArrayList fis = new ArrayList(fiLen);
		for (int i1=0;i1<fiLen;i1++)
		{
		    ni = fw.getIgnitionAtIndex(i1);
		    // Chained ignitions are skipped because they fire through their master, and podless
		    // ones have no outlet.
		    if (!ni.isChained() && ni.getPod()!=null)
		        fis.add(ni);
		}
		
		// Sort the ignition list based on time fired, and then by
		// channel and outlet
		sortIgnitionList(fis);
		
		// Start with the first real ignition
		int fiSize = fis.size();
		// An empty firework leaves an empty list and the formatter untouched.
		if (fiSize > 0)
		{
			si = (FireworkIgnition)fis.get(0);
			ch = si.getPod().getChan();
			out = si.getPodIdx();
			inTime = si.getInTime();
			e = new Item(inTime,si.getPod().getChanStr(),
			    si.getPod().getOutlet(out));
			if (includeNotes)
			{
			    String igNote = si.getNote().trim();
		        if (igNote.length() > 0)
		            e.setNote(igNote);
		        else if (si.getEffect() != null)
		            e.setNote(si.getEffect().getName());
			}
			
			// Iterate the sorted list of firework ignitions into
			// a compressed list of groups of ignitions on the same
			// cannel and time
			for (i=1;i<fiSize;i++)
			{
				// Fetch the next ignition
				ni = (FireworkIgnition)fis.get(i);
				// Check if the last event was fired same time,
				// outlet and channel
				if (ni.getInTime() > inTime || 
				    ni.getPod().getChan()!=ch || ni.getPodIdx()!=out)
				{
					// Store the last ignition read
					add(e);
					// Init a new cue list entry for the new ignition
					si=ni;
					ch = si.getPod().getChan();
					out = si.getPodIdx();
					inTime = si.getInTime();
					e = new Item(inTime,si.getPod().getChanStr(),
					    si.getPod().getOutlet(out));
					if (includeNotes)
					{
					    String igNote = si.getNote().trim();
				        if (igNote.length() > 0)
				            e.setNote(igNote);
				        else if (si.getEffect() != null)
				            e.setNote(si.getEffect().getName());
					}
				}
				else
				{
					// A merged group takes the first non-empty note or effect name of its members.
					if (includeNotes && e.getNote().length() == 0)
					{
					    // Change the notes for this if nesseccary
						String igNote = ni.getNote().trim();
	                    if (igNote.length() > 0)
	                        e.setNote(igNote);
	                    else if (ni.getEffect() != null)
	                        e.setNote(ni.getEffect().getName());
					}
					
					// Increment the number of ignitions for this group
					e.count();
				}
			}
			// Store the last ignition
			add(e);
			
			// This code requires correct sorting!
			
			// Recalulate 3, 4 or 5 digit formatter depending on the
			// number of entries in this list
			if (size() > 9999)
				s3DigitFormatter.setMinimumIntegerDigits(5);
			else if (size() > 999)
				s3DigitFormatter.setMinimumIntegerDigits(4);
			else
				s3DigitFormatter.setMinimumIntegerDigits(3);
		}
	}
	
	public FireworkCueList(FireworkCueList l)
	{
		super(l.size());
		
		int s,i;
		s = l.size();
		for (i=0;i<s;i++)
			add(new Item((Item)l.get(i)));

		// Copy the compression status of this firework
		mCondensed = l.isCondensed();
	}
	
	public boolean isCondensed() { return mCondensed; }

	/*-- sort a firework ignition array --*/
	private void sortIgnitionList(List la)
	{
		int i,j,ms,m1;
		Object o = null,o1 = null;
		FireworkIgnition igni,igni1;
		
		// Early return..
		if ((ms=la.size()) < 2) return;
		
		// Selection sort
		for (i=0;i<ms-1;i++)
		{
			m1=i;
			igni=(FireworkIgnition)la.get(i);
			for (j=i+1;j<ms;j++)
			{
				// Get the ignition that we're currently comparing
				igni1 = (FireworkIgnition)la.get(j);
				
				// Check if this ignition is "less than" the smallest found so far
				if (igni1.getInTime() < igni.getInTime())
					m1=j;
				else if (igni1.getInTime()==igni.getInTime())
				{
					if (igni1.getPod().getChan() < igni.getPod().getChan())
						m1=j;
					else if (igni1.getPod().getChan()==igni.getPod().getChan()
						&& igni1.getPodIdx() < igni.getPodIdx())
						m1=j;
				}
					
				// The running minimum moves to j so later candidates compare against it.
				if (m1==j) { igni=igni1; }
			}
			// If we moved something, swap element i and m1 positions!
			if (m1!=i)
			{
				o=la.get(i);
				la.set(i,la.get(m1));
				la.set(m1,o);
			}
		}
	}
	
	public class Item
	{
		/* --- Private members --- */
		private int mInTime;
		private int mCount;
		/** Channel name as string */
		private String mChannel;
		/** Which outlet on the pod the ignition uses as string */
		private String mOutlet;
		private String mMode;
		private String mNote;
		
		/* --- Protected methods --- */
		/* Constructor */
		protected Item(int ptn,String ch,String out)
		{
			mInTime = ptn;
			mChannel = ch;
			mOutlet = out;
			mCount = 1;
			mMode = "A";
			mNote = "";
		}
		
		/**
		 * Copies time, channel, outlet, note, count and mode.
		 */
		protected Item(Item i)
		{
		    this(i.getInTime(),i.getChannel(),
                i.getOutlet());
		    
		    // Copy note
		    setNote(i.getNote());
		    mCount = i.getCount();
		    mMode = i.getMode();
		}

		/* --- Public methods --- */
		/**
		 * @return The time this ignition should fire
		 */
		public int getInTime() { return mInTime; }
		
		public void setInTime(int inTime)
		{
		    if (inTime < 0)
		        throw new IllegalArgumentException(
		            "FireworkCueList.Item.setInTime(" + inTime + ")!"); 
		    mInTime = inTime;
		}
		/** @return The channel this ignition is assigned to */
		public String getChannel() { return mChannel; }
		
		public String getNote() { return mNote; }
		
		public void setNote(String note)
		{
		    // A null note is stored as empty so getNote never returns null.
		    mNote = (note != null) ? note : "";
		}
		/** @return The pod-outlet this ignition is assigned to */
		public String getOutlet() { return mOutlet; }
		/** @return The number of assigned ignitions */
		public int getCount() { return mCount; }
		
		public String getCountStr() { return Integer.toString(getCount()); }
		
		public String getMode() { return mMode; }
		/** 
		 * @param mode new mode
		 * @throws IllegalArgumentException if mode is null or 0 length
		 */
		public void setMode(String mode)
		{
		    if (mode == null || mode.length()==0)
		        throw new IllegalArgumentException(
		            "Invalid mode in FireworkCueList.Item.setMode(\"" + mode + "\")!"); 
		    mMode = mode;
		}

		/**
		 * Used only from FireworkCueList constructor to provide
		 * information about how many ignitions this item contains
		 * @return the new count for this item
		 */
		protected int count() { return ++mCount; }
	}
	
}
