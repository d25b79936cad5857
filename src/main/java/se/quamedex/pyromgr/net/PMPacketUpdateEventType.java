package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.event.EventTypeInterface;

/** Packet describing updates to an exisiting event type.
 * 
 *
 */
public class PMPacketUpdateEventType extends PMPacketTask {
	
	/**
	 * Writes the record key and name as tag, length, value fields after a 20 byte header, then an
	 * empty tag as terminator. The buffer is left at its starting position.
	 */
	public PMPacketUpdateEventType(EventTypeInterface eti) {
		super(ByteBuffer.allocateDirect(128), 65605);
		
		final ByteBuffer bb = getBuffer();
		final int restoreLocation = bb.position();
		//Skip the 20 byte header, it is written later
		bb.position(20);
		
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		
		bb.putShort((short) 0x7fff);
		bb.putShort((short) 0x0004);
		bb.putInt(eti.getKey());
		
		ByteBuffer name = charset.encode(eti.getName());
		bb.putShort((short) 0x2002);
		// The length is the encoded byte count, not the character count, so non-ASCII names take
		// more bytes than characters.
		bb.putShort((short) name.remaining());
		bb.put(name);
		
		bb.putInt(0);  //Empty tag as end of packet. :-\
		// The length excludes the 20 byte header, e.g. 8 key bytes, 4+5 name bytes and 4
		// terminator bytes give 21.
		setLength(bb.position() - 20);
		bb.position(restoreLocation);
        
	}
	
}
