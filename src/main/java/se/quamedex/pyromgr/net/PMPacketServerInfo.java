/*
 * Writes a server name and version into a caller-supplied buffer as tagged records after its
 * 20-byte header area, then a zero int, the body length and a task value taken from the packet's
 * sequence number. Either string may be null, which skips its record, but not both. An empty
 * string still gets a record with length zero.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PMPacketServerInfo extends PMPacket {

	public PMPacketServerInfo(ByteBuffer buf, String name, String version) {
		super(buf, 65552);
		if ((name == null)&&(version==null)) throw new NullPointerException();
		int savePos = buf.position();
		buf.position(20);

		ByteBuffer sName = null;
		ByteBuffer sVersion = null;

		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		if (name != null) {
			sName = charset.encode(name);
			
			buf.putShort((short)234);
			buf.putShort((short)sName.remaining());
			if (name.length()>0) buf.put(sName);
		}

		if (version != null) {
			sVersion = charset.encode(version);
			
			buf.putShort((short)236);
			buf.putShort((short)sVersion.remaining());
			if (version.length()>0) buf.put(sVersion);
		}

				
		// end
		buf.putInt(0);
		
		setLength(buf.position()-20);
		setTask(getSeqNum());

		buf.position(savePos);
	}

}
