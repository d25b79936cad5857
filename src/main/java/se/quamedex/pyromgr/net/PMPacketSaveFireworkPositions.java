/*
 * Serializes each position of a saved firework as tagged records (short tag, short length, value)
 * after a 20-byte header area, led by the firework key and the position count and closed by a zero
 * int. For each position it writes the key, an optional name and getAbbrevation text, then four
 * always-present int records for base channel, pod count, base rack and rack count.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPosition;

public class PMPacketSaveFireworkPositions extends PMPacketTask {

	public PMPacketSaveFireworkPositions(FireworkInterface fw) {
		// Sizing is at least 150 bytes per position, more when names need it, and the buffer is never grown.
		super(ByteBuffer.allocateDirect(bufferSize(fw)), 65579);
		ByteBuffer buf = getBuffer();
		int savePos = buf.position();
		buf.position(20);
	
		if (!fw.isSaved()) {
			throw new IllegalArgumentException("Attempt to save positions for a non created firework.");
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
		
		short numPos = (short)fw.getNumPositions();
		
		buf.putShort((short)28672);
		buf.putShort((short)2);
		buf.putShort(numPos);

		FireworkPosition positions[] = fw.getPositions(false);
		
		for (int i=0;i<numPos;i++) {
			FireworkPosition fp = positions[i];
			buf.putShort((short)32767); // KEY
			buf.putShort((short)4);
			buf.putInt(fp.getKey());
			
			ByteBuffer name = charset.encode(fp.getName());

			// Name and getAbbrevation records appear only when their UTF-8 encoding is non-empty,
			// and the record length is the byte count, not the char count.
			if (name.remaining() > 0) {
				buf.putShort((short)452);
				buf.putShort((short)name.remaining());
				buf.put(name);
			}
			
			ByteBuffer abbrev = charset.encode(fp.getAbbrevation());

			if (abbrev.remaining() > 0) {
				buf.putShort((short)453);
				buf.putShort((short)abbrev.remaining());
				buf.put(abbrev);
			}
			
			
			buf.putShort((short)454); // CHAN
			buf.putShort((short)4);
			buf.putInt(fp.getBaseChan());

			buf.putShort((short)455); // NUMPODS
			buf.putShort((short)4);
			buf.putInt(fp.getMaxNumPods());
			
			buf.putShort((short)456); // RACK
			buf.putShort((short)4);
			buf.putInt(fp.getBaseRack());

			buf.putShort((short)457); // NUMRACK
			buf.putShort((short)4);
			buf.putInt(fp.getMaxNumRacks());
			
		}
		
		// end
		buf.putInt(0);
		
		setLength(buf.position()-20);

		buf.position(savePos);
	}

	private static int bufferSize(FireworkInterface fw) {
		int size = fw.getNumPositions()>0 ? fw.getNumPositions()*150 : 150;
		if (!fw.isSaved()) {
			return size;
		}
		Charset charset = Charset.forName("UTF-8");
		short numPos = (short)fw.getNumPositions();
		FireworkPosition positions[] = fw.getPositions(false);
		// needed counts 38 header bytes plus, per position, the key record, both string records
		// and 32 bytes for the four int records; for two positions whose name and getAbbrevation
		// encode to 5 and 1 bytes this is 38 + 2*54 = 146, so the 300-byte floor wins.
		int needed = 20 + 8 + 6 + 4;
		for (int i=0;i<numPos;i++) {
			FireworkPosition fp = positions[i];
			needed += 8 + 4 + charset.encode(fp.getName()).remaining()
					+ 4 + charset.encode(fp.getAbbrevation()).remaining() + 32;
		}
		return Math.max(size, needed);
	}

}
