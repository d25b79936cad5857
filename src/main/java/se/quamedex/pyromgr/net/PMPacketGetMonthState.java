/*
 * Builds a month query holding two four-byte fields: the first day of the month as a yyyymmdd int,
 * and the default time zone's offset in seconds at the start of that day.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.util.Calendar;
import java.util.TimeZone;

public class PMPacketGetMonthState extends PMPacketTask {

	public PMPacketGetMonthState (int aYear,int aMonth) {
		super (ByteBuffer.allocateDirect(40),65603);
		
		ByteBuffer bb = getBuffer();
		int origpos = bb.position();
		
		bb.position(20);

		// aMonth is zero-based as in Calendar, hence the +1: aMonth 0 gives aYear*10000 + 101.
		int mydate = (aYear*10000+(aMonth+1)*100+1);
				
		bb.putShort ((short)29812);
		bb.putShort ((short)4);
		bb.putInt (mydate);
		
		Calendar cal = Calendar.getInstance();
		cal.set (aYear,aMonth,1,0,0,1);
		cal.set (Calendar.MILLISECOND,0);
		// The offset includes any daylight saving in force at local 00:00:01 on the 1st; an offset
		// of 3600000 ms is sent as 3600.
		long tzDelta = TimeZone.getDefault().getOffset(cal.getTimeInMillis());

		bb.putShort ((short)29813);
		bb.putShort ((short)4);
		bb.putInt ((int)(tzDelta/1000));

		bb.putInt(0);
		
		setLength (bb.position()-20);
		bb.position(origpos);
	}
	
} // end class PMPacketGetMonthState
