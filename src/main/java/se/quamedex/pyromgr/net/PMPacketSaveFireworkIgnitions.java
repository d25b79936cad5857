/*
 * Serializes every ignition of a saved firework into a direct buffer as tagged records, each a
 * short tag, a short byte length and the value. The body starts after a 20-byte header area. The
 * firework key and ignition count come first, then one block per ignition opened by its own key
 * record, and a zero int ends the stream. Duplicate ignition keys are reassigned before anything
 * is written, and setLength records the body size once writing is done.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;

public class PMPacketSaveFireworkIgnitions extends PMPacketTask {

	public PMPacketSaveFireworkIgnitions(FireworkInterface fw) {
		// Capacity allows 150 bytes per ignition plus the header, and room for each encoded note.
		super(ByteBuffer.allocateDirect(capacityFor(fw)), 65581);
		ByteBuffer buf = getBuffer();
		
		// The body is written from offset 20 onward and the original position is restored at the
		// end, so the header area before it is left to the superclass.
		int savePos = buf.position();
		buf.position(20);
	
		if (!fw.isSaved()) {
			throw new IllegalArgumentException("Attempt to save ignitions for a non created firework.");
		}
		
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		buf.putShort((short)32767);	// KEY
		buf.putShort((short)4);
		buf.putInt(fw.getKey());
		
		short numIgn = (short)fw.getNumIgnitions();
		
		buf.putShort((short)28672);
		buf.putShort((short)2);
		buf.putShort(numIgn);
	
		// Find duplicate keys..
		HashMap keyMap = new HashMap((int)(numIgn*1.5));
		// A later ignition whose key was already seen gets setKey(0), and its resulting key is
		// stored in the map, so the records written below carry the changed key.
		for (int i=0;i<numIgn;i++) {
			FireworkIgnition fi = fw.getIgnitionAtIndex(i);
			Integer key = new Integer(fi.getKey());
			if (keyMap.containsKey(key)) {
				fi.setKey(0);
				System.err.println("Forced duplicate key change in ignition. " + key.intValue() + " -> " + fi.getKey());
				key = new Integer(fi.getKey());
			}
			keyMap.put(key, fi);
		}
		keyMap.clear();
		keyMap = null;
		
		for (int i=0;i<numIgn;i++) {
			FireworkIgnition fi = fw.getIgnitionAtIndex(i);
			FireworkChainedIgnition fc = (fi instanceof FireworkChainedIgnition ? (FireworkChainedIgnition)fi : null);
			
			
			buf.putShort((short)32767);	// KEY
			buf.putShort((short)4);
			buf.putInt(fi.getKey());
		
			// The time is the ignition's own time unless it has a parent, where it becomes
			// relative: inTime 5000 with a master parent at inTime 3000 and chain delay 500 is
			// written as 1500.
			int inTime = fi.getTime();
			
			if (fc != null) {
				if (fc.getMaster() != null) {
					buf.putShort((short)231);	// REF (Master)
					buf.putShort((short)4);
					buf.putInt(fc.getMaster().getKey());
				}
				
				if (fc.getParent() != null) {
					buf.putShort((short)232);	// REF (Parent)
					buf.putShort((short)4);
					buf.putInt(fc.getParent().getKey());
					int parentDelay = 0;
					if (fc.getParent().isMaster()) parentDelay = fc.getParent().getChainDelay();
					inTime = fi.getInTime()-fc.getParent().getInTime()-parentDelay;
				}
				
				if (fc.isMaster() && fc.getChainDelay() > 0) {
					buf.putShort((short)233);	// Chain delay
					buf.putShort((short)4);
					buf.putInt(fc.getChainDelay());
				}
				
			}
			
			// Effects with a key of zero or less are treated as absent and produce no record.
			if (fi.getEffect() != null && fi.getEffect().getKey() > 0) {
				buf.putShort((short)224); // EFFECT
				buf.putShort((short)4);
				buf.putInt(fi.getEffect().getKey());
			}
				
			// Empty notes encode to zero bytes and are skipped, so only non-empty notes take
			// space; the record length is the encoded byte count.
			ByteBuffer note = charset.encode(fi.getNote());
			
			if (note.remaining() > 0) {
				buf.putShort((short)225); // NOTE
				buf.putShort((short)note.remaining());
				buf.put(note);
			}
			
			if (fi.getIgnoresPrefire()) {
				buf.putShort((short)226);
				buf.putShort((short)2);
				buf.putShort((short)1);
			}

			if (fi.getPreferredAngle() != 0) {
				buf.putShort((short)234);
				buf.putShort((short)2);
				buf.putShort((short)fi.getPreferredAngle());
			}
			
			// TIME is written for every ignition, even when zero, unlike the optional records
			// around it.
			buf.putShort((short)227); // TIME
			buf.putShort((short)4);
			buf.putInt(inTime);
			
			if (fi.getPos() != null) {
				buf.putShort((short)228);
				buf.putShort((short)4);
				buf.putInt(fi.getPos().getKey());
				
			}
			
			if (fi.getPod() != null) {
				buf.putShort((short)229); // POD
				buf.putShort((short)4);
				buf.putInt(fi.getPod().getKey());
				buf.putShort((short)230); // CHAN
				buf.putShort((short)2);
				buf.putShort((short)fi.getPodIdx());
			}

			if (fi.getRack() != null) {
				buf.putShort((short)236); // RACK
				buf.putShort((short)4);
				buf.putInt(fi.getRack().getKey());
				buf.putShort((short)237); // OUTLET
				buf.putShort((short)2);
				buf.putShort((short)fi.getRackIdx());
			}
		}
	
		// end
		buf.putInt(0);

		
		setLength(buf.position()-20);

		buf.position(savePos);
	}

	private static int capacityFor(FireworkInterface fw) {
		// Example: two ignitions with 10-character notes give 150 + 300 + 60 = 510 bytes.
		int size = 150 + fw.getNumIgnitions()*150;
		for (int i=0;i<fw.getNumIgnitions();i++) {
			// UTF-8 needs at most three bytes per char.
			size += fw.getIgnitionAtIndex(i).getNote().length()*3;
		}
		return size;
	}

}
