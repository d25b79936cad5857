/*
 * Builds an event query for a date range: one field whose byte count of 8 covers two yyyymmdd
 * ints. PMTime.m2d derives the start and stop days from the millisecond times in GMT, dropping the
 * time of day.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

import se.quamedex.pyromgr.client.util.PMTime;

public class PMPacketGetEvents extends PMPacketTask {

	public PMPacketGetEvents (long aStartTime,long aStopTime) {
		super (ByteBuffer.allocateDirect(36),65601);
		
		ByteBuffer bb = getBuffer();
		int origpos = bb.position();
				
		bb.position(20);
		
		bb.putShort ((short)29812);
		bb.putShort ((short)8);
		bb.putInt (PMTime.m2d(aStartTime));
		bb.putInt (PMTime.m2d(aStopTime));
		
		bb.putInt(0);
	
		setLength (bb.position()-20);
		bb.position(origpos);
	}

} // end class PMPacketGetEvents
