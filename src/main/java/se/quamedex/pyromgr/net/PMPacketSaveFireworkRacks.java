/*
 * Serializes the racks of a saved firework as tagged records (short tag, short length, value)
 * after a 20-byte header area, led by the firework key and rack count and ended by a zero int.
 * Racks are found by walking positions and each position's racks, so each rack record carries its
 * position key. Its own key, type key and ID are always written. Offsets, rotation, tilt, the lock
 * flag and notes appear only when set.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;

public class PMPacketSaveFireworkRacks extends PMPacketTask {

	public PMPacketSaveFireworkRacks(FireworkInterface fw) {
		// Sizing covers the header, the largest record per rack and its notes.
		super(ByteBuffer.allocateDirect(requiredSize(fw)), 65583);
		ByteBuffer buf = getBuffer();

		int savePos = buf.position();
		buf.position(20);
	
		if (!fw.isSaved()) {
			throw new IllegalArgumentException("Attempt to save racks for a non created firework.");
		}
		
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		buf.putShort((short)32767);	// Key
		buf.putShort((short)4);
		buf.putInt(fw.getKey());
		
		short numRacks = (short)fw.getNumRacks();

		buf.putShort((short)28672);
		buf.putShort((short)2);
		buf.putShort(numRacks);

		FireworkPosition[] positions = fw.getPositions(false);
		
		FireworkRack [] racks = null;

		int nPos = fw.getNumPositions();
		for (int i=0;i<nPos;i++) {
			FireworkPosition pos = positions[i];
			racks = pos.getRacks();
			// A null racks array counts as zero racks.
			short nRacks = (short)(racks != null ? racks.length : 0);
			for (int n=0;n<nRacks;n++) {
				FireworkRack r = racks[n];
				
				buf.putShort((short)32767); // KEY
				buf.putShort((short)4);
				buf.putInt(r.getKey());
				
				buf.putShort((short)240); // RACK TYPE REF
				buf.putShort((short)4);
				// getType() must be non-null for every rack, since its key is written
				// unconditionally.
				buf.putInt(r.getType().getKey());
				
				buf.putShort((short)243); // POS REF
				buf.putShort((short)4);
				buf.putInt(pos.getKey());
				
				if (r.getXPos() != 0) {
					buf.putShort((short)245); // Width offset
					buf.putShort((short)4);
					buf.putInt(r.getXPos());
				}
				
				if (r.getYPos() != 0) {
					buf.putShort((short)246); // Height offset
					buf.putShort((short)4);
					buf.putInt(r.getYPos());
				}

				if (r.getZPos() != 0) {
					buf.putShort((short)247); // Depth offset
					buf.putShort((short)4);
					buf.putInt(r.getZPos());
				}
			
				if (r.getRotation() != 0) {
					buf.putShort((short)248); // Rotation
					buf.putShort((short)2);
					buf.putShort((short)r.getRotation());
				}

				// Tilt is stored as hundredths in a short, so 12.345 becomes 1234, and magnitudes
				// under 0.1 are omitted.
				if (Math.abs(r.getTiltAngle())>=0.1) {
					buf.putShort((short)249);
					buf.putShort((short)2);
					buf.putShort((short)(int)(r.getTiltAngle()*100.0));
				}

				if (r.isLocked()) {
					buf.putShort((short)250);
					buf.putShort((short)2);
					buf.putShort((short)1);
				}

				buf.putShort((short)242); // RACK IDENT
				buf.putShort((short)4);
				buf.putInt(r.getID());

				ByteBuffer notes = charset.encode(r.getNotes());

				if (notes.remaining() > 0) {
					buf.putShort((short)244);
					buf.putShort((short)notes.remaining());
					buf.put(notes);
				}

			}
		}
		
		// end
		buf.putInt(0);
		
		setLength(buf.position()-20);

		buf.position(savePos);
	}

	private static int requiredSize(FireworkInterface fw) {
		int size = 38;
		FireworkPosition[] positions = fw.getPositions(false);
		int nPos = fw.getNumPositions();
		for (int i=0;i<nPos;i++) {
			FireworkRack[] racks = positions[i].getRacks();
			if (racks == null) continue;
			for (FireworkRack r : racks) {
				// The 78 bytes per rack cover seven 8-byte records, three 6-byte records and the
				// 4-byte note tag and length, plus the UTF-8 note bytes; the 38-byte base is
				// header, key record, count record and terminator.
				size += 78 + r.getNotes().getBytes(Charset.forName("UTF-8")).length;
			}
		}
		return size;
	}

}
