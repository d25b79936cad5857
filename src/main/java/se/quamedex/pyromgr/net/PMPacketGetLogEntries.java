/*
 * Builds a request whose payload is only the zero int terminator, 4 bytes, filling the 24-byte
 * buffer exactly.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketGetLogEntries extends PMPacketTask {

	public PMPacketGetLogEntries () {
		super (ByteBuffer.allocateDirect(24),65546);
		
		ByteBuffer bb = getBuffer();
		int origpos = bb.position();
		
		bb.position(20);
		bb.putInt(0);
		setLength (bb.position()-20);
		bb.position(origpos);
	}
	
} // end class PMPacketGetLogEntries
