/*
 * Builds a request whose payload holds a contact ID field and a group ID field, plus a flag field
 * when aIsAdd is true. Each field is a 16-bit code, a 16-bit byte count, then the value, and the
 * payload ends with a zero int.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketContactGroupRef extends PMPacketTask {

	public PMPacketContactGroupRef (int aContactID,int aGroupID) {
		this (aContactID,aGroupID,false);
	}
	
	public PMPacketContactGroupRef (int aContactID,int aGroupID,boolean aIsAdd) {
		super (ByteBuffer.allocateDirect(50),65555);
		
		ByteBuffer bb = getBuffer();
		
		int origpos = bb.position();
				
		bb.position(20);
		
		bb.putShort((short)32767);
		bb.putShort((short)4);
		bb.putInt(aContactID);
		
		bb.putShort((short)32767);
		bb.putShort((short)4);
		bb.putInt(aGroupID);
				
		// With the flag the payload is 8+8+6+4 = 26 bytes (46 in all, within the 50 allocated);
		// without it, 20.
		if (aIsAdd) {
			bb.putShort((short)-8531);
			bb.putShort((short)2);
			bb.putShort((short)1);
		}

		bb.putInt(0);
	
		setLength (bb.position()-20);
		bb.position(origpos);
	}
	
} // end class PMPacketContactGroupRef
