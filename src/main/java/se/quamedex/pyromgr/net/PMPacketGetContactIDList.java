/*
 * Builds a contact ID query with an account ID field, an optional UTF-8 search pattern field, and
 * at most one category or location filter, ending with a zero int.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PMPacketGetContactIDList extends PMPacketTask {

	public PMPacketGetContactIDList (int aAccountID,String aPattern,int aCategoryID,int aLocationID) {
		super (ByteBuffer.allocateDirect(255),65549);
		
		ByteBuffer bb = getBuffer();
		int origpos = bb.position();

		bb.position(20);

		Charset			cs = null;
		try {
			cs = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException (e); 
		}
		
		bb.putShort ((short)29041);
		bb.putShort ((short)4);
		bb.putInt (aAccountID);
		
		if (aPattern != null && aPattern.length() > 0) {
			ByteBuffer patternBB = cs.encode(aPattern);
			bb.putShort ((short)29298);
			bb.putShort ((short)patternBB.remaining());
			// With every optional field present the layout takes 44 bytes plus the encoded
			// pattern, so a pattern over 211 UTF-8 bytes overflows the 255-byte buffer and put
			// throws BufferOverflowException.
			bb.put (patternBB);
		}
		
		// A nonzero category wins; the location is sent only when the category is 0, and neither
		// is sent when both are 0.
		if (aCategoryID != 0) {
			bb.putShort ((short)1184);
			bb.putShort ((short)4);
			bb.putInt (aCategoryID);
		} else if (aLocationID != 0) { 
			bb.putShort ((short)29555);
			bb.putShort ((short)4);
			bb.putInt (aLocationID);
		}
		
		bb.putInt(0);

		setLength (bb.position()-20);

		bb.position(origpos);
	}
	
} // end class PMPacketGetContactIDList
