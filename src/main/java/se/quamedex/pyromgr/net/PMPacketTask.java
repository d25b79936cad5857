/*
 * Packet whose task value is copied from its sequence number, including again on reset.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketTask extends PMPacket {
	public PMPacketTask(ByteBuffer buffer, int type) {
		super(buffer, type);
		
		setTask(getSeqNum());
	}
	
	public void reset() {
		setSeqNum();
		// Must follow setSeqNum so the task matches the updated number.
		setTask(getSeqNum());
		getBuffer().position(0);
	}
}
