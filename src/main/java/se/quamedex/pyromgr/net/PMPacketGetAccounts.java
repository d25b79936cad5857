/*
 * Builds a request with no fields: the payload is only a terminating zero int, so setLength
 * records 4 and the 24 allocated bytes are filled exactly.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketGetAccounts extends PMPacketTask {

	public PMPacketGetAccounts () {
		super (ByteBuffer.allocateDirect(24),65545);
		
		ByteBuffer bb = getBuffer();
		int origpos = bb.position();
		
		bb.position(20);
		bb.putInt(0);
		setLength (bb.position()-20);
		bb.position(origpos);
	}
	
} // end class PMPacketGetAccounts
