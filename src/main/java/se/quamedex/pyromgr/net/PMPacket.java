package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 * This is the base network packet class that all Pyro Manager network packet
 * instances inherit from. It's not an actual abstract class.
 *
 * The 20 byte header holds the packet type (offset 0), the sequence number (4),
 * the task type (8), the wire length (12) and the payload length (16).
 *
 */
public class PMPacket {
 
	/**
	 * Shared by every packet and handed out from 1 upward, one number per packet built.
	 */
	static private int sLastSeqNum = 1;
	
	protected ByteBuffer	mBuffer = null;
	
	/** 
	 * Standard constructor.
	 * @param aBuffer The byte buffer associated with this network packet instance.
	 * @param aPacketType The type of this network packet instance.
	 */
	public PMPacket (ByteBuffer aBuffer,int aPacketType) {
		this (aBuffer,aPacketType,0,0);		
	}
	
	/** 
	 * Standard constructor.
	 * @param aBuffer The byte buffer associated with this network packet instance.
	 * @param aPacketType The type of this network packet instance.
	 * @param aTaskType The task type of this network packet instance.
	 */
	public PMPacket (ByteBuffer aBuffer,int aPacketType,int aTaskType) {
		this (aBuffer,aPacketType,aTaskType,0);		
	}

	/** 
	 * Standard constructor.
	 * @param aBuffer The byte buffer associated with this network packet instance.
	 * @param aPacketType The type of this network packet instance.
	 * @param aTaskType The task type of this network packet instance.
	 * @param aPayloadLen The length of the packet payload.
	 */
	public PMPacket (ByteBuffer aBuffer,int aPacketType,int aTaskType,int aPayloadLen) {
		mBuffer = aBuffer;
		setSeqNum ();
		setType (aPacketType);
		setTask (aTaskType);
		setLength (aPayloadLen);
		if (mBuffer != null) {
			// Constructors end with position 0; the limit set by setLength is reset to the
			// capacity by clear().
			mBuffer.clear();
		}
	}	

	/**
	 * Get the buffer associated with this network packet instance.
	 * @return The byte buffer associated with this network packet instance.
	 */
	public ByteBuffer getBuffer () {
		return mBuffer;
	}
	
	/**
	 * Get the sequence number of this network packet instance.
	 * @return The sequence number of this network packet instance.
	 */
	public int getSeqNum () {
		// Buffers smaller than the 20 byte header read as -1 instead of throwing.
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			return mBuffer.getInt(4);
		} else {
			return -1;
		}
	}
	
	/**
	 * Get the task type of this network packet instance.
	 * @return The task type of this network packet instance.
	 */
	public int getTask () {
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			return mBuffer.getInt(8);
		} else {
			return -1;
		}
	}

	/**
	 * Get the packet type of this network packet instance.
	 * @return The packet type of this network packet instance.
	 */
	public int getType () {
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			return mBuffer.getInt(0);
		} else {
			return -1;
		}
	}
	
	/**
	 * Set the length indicator within this network packet instance packet payload.
	 * Set both the wire length and the payload length indicator and adjust the buffer 
	 * limit to reflect the new size of the packet.
	 * @param aLength The desired length of this packet payload.
	 */
	public void setLength (int aLength) {
		// Checked only when assertions are on. Without them a short payload buffer makes limit()
		// throw.
		assert (mBuffer != null && mBuffer.capacity() >= aLength+20) : "Insufficient buffer size in packet!"; 
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			// Wire length and payload length are written the same; the limit covers header plus
			// payload, for example 20 + 8 = 28.
			mBuffer.putInt(12,aLength);
			mBuffer.putInt(16,aLength);
			mBuffer.limit(20 + aLength);
		}
	}
	
	/**
	 * Set the sequence number indicator within this network packet instance
	 * to the next number of the shared sequence counter.
	 */
	public synchronized void setSeqNum () {
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			mBuffer.putInt(4,sLastSeqNum++);		
		}
	}
	
	/**
	 * Set the task indicator within this network packet instance.
	 * @param aTaskType The desired task type of this packet instance.
	 */
	public void setTask (int aTaskType) {
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			mBuffer.putInt(8,aTaskType);
		}
	}
	
	/**
	 * Set the packet type indicator within this network packet instance.
	 * @param aPacketType The desired packet type of this packet instance.
	 */
	public void setType (int aPacketType) {
		if (mBuffer != null && mBuffer.capacity() >= 20) {
			mBuffer.putInt(0,aPacketType);
		}
	}

}
