package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.location.LocationInterface;

public class PMPacketUpdateLocation extends PMPacketTask {

	/**
	 * The body is the record key, then either the location fields or only the delete flag, then a
	 * zero terminator.
	 */
	public PMPacketUpdateLocation(LocationInterface li) {
		
		super(ByteBuffer.allocateDirect(256 + noteCapacity(li)), 65562);
		
		Charset charset = null;
		
		final ByteBuffer bb = this.getBuffer();
		try {
			charset = Charset.forName("UTF-8");
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		final int restoreLocation = bb.position();
		//Skip the 20 byte header, it is written later
		bb.position(20);
		
		//Record key
		bb.putShort((short) 0x7fff);
        bb.putShort((short) 0x0004);
        bb.putInt(li.getKey());
		//DELETE execution path does not write any additional fields.
		if (!li.isDeleted()) {
			String name = li.getName();
			String note = li.getNote();
			
			// The name is cut to 40 characters, not bytes, so the encoded name can exceed 40 bytes
			// when it has multi-byte characters.
			if (name.length() > 40) {
				name = name.substring(0, 40);
			}
			
			//Name
			ByteBuffer str = charset.encode(name);
			bb.putShort((short) 0x02c0);
			bb.putShort((short) str.remaining());
			bb.put(str);
			//Is excluded from paths
			if(li.isExcludedFromPaths()) {
				bb.putShort((short) 0x02c3);
				bb.putShort((short) 0x0002);
				bb.putShort((short) 0x1);
			}
			//Note
			str = charset.encode(note);
			// An empty note sends no field, so a note cannot be cleared to empty through this
			// packet.
			if(str.remaining() > 0) { //If it's an empty string, don't add it.
				bb.putShort((short) 0x02c1);
				bb.putShort((short) str.remaining());
				bb.put(str);
			}
			// Parent
			// TODO: Handle delete parent, some way to indicate this here.
			if (li.getParent() != null && li.getParent().getKey() > 0) {
				bb.putShort((short) 0x02c2);
				bb.putShort((short) 0x0004);
				bb.putInt(li.getParent().getKey());
			}

			
		} else {
			// Sets the delete flag. And ignore all other values. 
			bb.putShort((short) 0xdead);
			bb.putShort((short) 0x0002);
			bb.putShort((short) 0x1);
		}
		
		bb.putInt(0);  //Empty tag as end of packet. :-\
		setLength(bb.position() - 20);
		// Restoring the position leaves the buffer at its starting position for whoever writes the
		// header.
		bb.position(restoreLocation);
        
	}
	
	private static int noteCapacity(LocationInterface li) {
		String note = li.getNote();
		return note == null ? 0 : note.length() * 3;
	}
	
}
