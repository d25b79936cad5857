/*
 * Builds a request for one firework item by ID: a four-byte ID field and a zero int, 12 payload
 * bytes that fill the 32-byte buffer.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketGetFireworkInfo extends PMPacketTask {

	public PMPacketGetFireworkInfo (int aFireworkID) {
		super (ByteBuffer.allocateDirect(32),65570);
		
		ByteBuffer bb = getBuffer();
		int origpos = bb.position();
				
		bb.position(20);
		bb.putShort((short)32767);
		bb.putShort((short)4);
		bb.putInt(aFireworkID);
		bb.putInt(0);
		setLength (bb.position()-20);
		bb.position(origpos);
	}
	
} // end class PMPacketGetFireworkInfo
