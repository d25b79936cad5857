package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.firework.FireworkInterface;

/** Packet containing information about an update a firework that already exists
 * in the database. If the firework has not previously been saved the method
 * throw an exception.
 * 
 *
 */
public class PMPacketUpdateFirework extends PMPacketTask {
	

	
	public PMPacketUpdateFirework(FireworkInterface fi) {
		super(ByteBuffer.allocateDirect(1024 + (fi.getName().length() + fi.getNotes().length()) * 3), 65542);
        final ByteBuffer bb = getBuffer();
		final int restoreLocation = bb.position();
        //Skip header when starting to write data. We go back and write it just before sending...
        bb.position(20);

        // This check runs after the buffer position has moved to 20, so a thrown exception leaves
        // the buffer at the body start.
        if(!fi.isSaved()) {
        	throw new IllegalArgumentException("Attempt to update a not previously created firework.");
        }
        
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		
		bb.putShort((short) 0x7fff);
		bb.putShort((short) 0x0004);
		bb.putInt(fi.getKey());
		
		// A deleted firework sends only its key and the delete flag, so name, notes, time flag and
		// panel type are not sent.
		if(!fi.isDeleted()) {
			ByteBuffer name = charset.encode(fi.getName());
			bb.putShort((short) 0x00b0);
			bb.putShort((short) name.remaining());
			bb.put(name);
			
			ByteBuffer notes = charset.encode(fi.getNotes());
			bb.putShort((short) 0x00b1);
			bb.putShort((short) notes.remaining());
			bb.put(notes);
			
			// The time flag is written only when true. A false value sends no field at all.
			if(fi.getTimeByInTime()) {
				bb.putShort((short) 0x00c4);
				bb.putShort((short) 0x0002);
				bb.putShort((short) 0x1);
			}
			
			// The panel type is omitted when null rather than sent as key 0.
			if(fi.getFiringPanelType() != null) {
				bb.putShort((short) 0x00c0);
				bb.putShort((short) 0x0004);
				bb.putInt(fi.getFiringPanelType().getKey());
			}
		} else {
			//Optional delete flag. 
			bb.putShort((short) 0xdead);
			bb.putShort((short) 0x0002);
			bb.putShort((short) 0x1);
		}
		
		bb.putInt(0);  //Empty tag as end of packet. :-\
		// The body length excludes the 20 byte header and includes the 4 byte terminator.
		setLength(bb.position() - 20);
		// Restoring the position leaves the buffer at its starting position for whoever writes the
		// header.
		bb.position(restoreLocation);
	}
	
}
