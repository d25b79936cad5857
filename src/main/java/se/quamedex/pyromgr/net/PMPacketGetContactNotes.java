/*
 * Builds a request naming one contact by its key, followed by a zero terminator: 12 payload bytes,
 * 32 in all.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

import se.quamedex.pyromgr.client.contacts.ContactInterface;

public class PMPacketGetContactNotes extends PMPacketTask {

	public PMPacketGetContactNotes (ContactInterface aContact) {
		super (ByteBuffer.allocateDirect(32),65557);
		
		ByteBuffer bb = getBuffer();
		
		int origpos = bb.position();
				
		bb.position(20);
		
		bb.putShort((short)32767);
		bb.putShort((short)4);
		// aContact must be non-null because its getKey is called here.
		bb.putInt(aContact.getKey());
		
		bb.putInt(0);
	
		setLength (bb.position()-20);
		bb.position(origpos);
	}
	
} // end class PMPacketGetContactNotes
