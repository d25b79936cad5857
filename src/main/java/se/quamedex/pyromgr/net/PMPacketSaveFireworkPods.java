/*
 * Serializes every pod of a saved firework as tagged records, each a short tag, a short byte
 * length and the value, starting at offset 20 of a buffer sized in advance. Pods are reached by
 * walking the firework's positions and each position's pods, so every pod record also carries its
 * position's key. Zero coordinates, rotation, type and base outlet are left out, while key,
 * position key and channel are always written. A zero int closes the stream and setLength stores
 * the body size.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;

public class PMPacketSaveFireworkPods extends PMPacketTask {

	public PMPacketSaveFireworkPods(FireworkInterface fw) {
		// Sizing is computed from the pods and their notes up front, and the buffer is never grown.
		super(ByteBuffer.allocateDirect(bufferSize(fw)), 65580);
		ByteBuffer buf = getBuffer();

		int savePos = buf.position();
		buf.position(20);
	
		if (!fw.isSaved()) {
			throw new IllegalArgumentException("Attempt to save pods for a non created firework.");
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
		
		short numPods = (short)fw.getNumPods();

		buf.putShort((short)28672);
		buf.putShort((short)2);
		buf.putShort(numPods);

		// Positions are read by index up to getNumPositions, so the array must hold at least that
		// many entries.
		FireworkPosition[] positions = fw.getPositions(false);
		
		FireworkPod [] pods = null;

		int nPos = fw.getNumPositions();
		for (int i=0;i<nPos;i++) {
			FireworkPosition pos = positions[i];
			pods = pos.getPods(false);
			// A position with no pods array contributes no records.
			short nPods = (short)(pods != null ? pods.length : 0);
			for (int n=0;n<nPods;n++) {
				FireworkPod p = pods[n];
				
				buf.putShort((short)32767); // KEY
				buf.putShort((short)4);
				buf.putInt(p.getKey());
				
				buf.putShort((short)212); // MASTERKEY
				buf.putShort((short)4);
				buf.putInt(pos.getKey());

				if (p.getXPos() != 0) {
					buf.putShort((short)213); // Width pos
					buf.putShort((short)4);
					buf.putInt(p.getXPos());
				}

				if (p.getYPos() != 0) {
					buf.putShort((short)214); // Height pos
					buf.putShort((short)4);
					buf.putInt(p.getYPos());
				}

				if (p.getZPos() != 0) {
					buf.putShort((short)215); // Depth pos
					buf.putShort((short)4);
					buf.putInt(p.getZPos());
				}
				
				if (p.getRotation() != 0) {
					buf.putShort((short)216); // Rotation pos
					buf.putShort((short)2);
					buf.putShort((short)p.getRotation());
				}
				
				if (p.getTypeKey() != 0) {
					buf.putShort((short)208); // Pod type
					buf.putShort((short)4);
					buf.putInt(p.getTypeKey());
				}
				
				if (p.isLocked()) {
					buf.putShort((short)217);
					buf.putShort((short)2);
					buf.putShort((short)1);
				}
				
				buf.putShort((short)209); // CHAN
				buf.putShort((short)4);
				buf.putInt(p.getChan());

				if (p.getBaseOutlet() != 0) {
					buf.putShort((short)210); // base outlet
					buf.putShort((short)4);
					buf.putInt(p.getBaseOutlet());
				}
				
				// Notes are encoded per pod, and an empty result writes no notes record.
				ByteBuffer notes = charset.encode(p.getNotes());

				if (notes.remaining() > 0) {
					buf.putShort((short)211);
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

	private static int bufferSize(FireworkInterface fw) {
		// 38 bytes cover the 20-byte header, the firework key record, the count record and the
		// closing zero int.
		int size = 20 + 8 + 6 + 4;
		if (!fw.isSaved()) {
			return size;
		}
		Charset charset = Charset.forName("UTF-8");
		FireworkPosition[] positions = fw.getPositions(false);
		int nPos = fw.getNumPositions();
		for (int i=0;i<nPos;i++) {
			FireworkPod[] pods = positions[i].getPods(false);
			if (pods == null) {
				continue;
			}
			for (FireworkPod p : pods) {
				// Each pod reserves 82 bytes for its fixed records, 4 for the note tag and length,
				// and the encoded note itself; one pod with a 3-byte note gives 38 + 89 = 127.
				size += 82 + 4 + charset.encode(p.getNotes()).remaining();
			}
		}
		return size;
	}

}
