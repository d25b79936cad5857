/*
 * Builds a login packet in the caller's buffer: starting at offset 20, it writes the user name
 * (0xA0) and password (0xA1) as type/length/value records, each UTF-8 encoded, reversed and
 * inverted. It then writes a fixed 0xA2 record and a zero footer, records the length and restores
 * the buffer position.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

public class PMPacketLogin extends PMPacketTask
{
	public PMPacketLogin(ByteBuffer dest, String user, String pass)
	{
		super(dest, 0x00010001);
		
		Charset charset = null;
		try
		{
			charset = Charset.forName("UTF-8");
		}
		catch (Exception e)
		{
			throw new RuntimeException(e);
		}

		int pos = dest.position();
		dest.position(20);
		
		// username (reversed and inverted)
		ByteBuffer encbuf = charset.encode(user);
		int blen = encbuf.remaining();
		if (blen > 0)
		{
			byte tmp;
			// Walks inward from both ends. On an odd length the middle byte is only inverted, so
			// {1,2,3} becomes {252,253,254}.
			for (int i=0, j=blen-1; i <= j; i++, j--)
			{
				tmp = (byte)(255 - encbuf.get(i));
				encbuf.put(i, (byte)(255 - encbuf.get(j)));
				encbuf.put(j, tmp);
			}
			
			dest.putShort((short)0xA0);
			dest.putShort((short)encbuf.remaining());
			dest.put(encbuf);
		}

		// password (reversed and inverted)
		encbuf = charset.encode(pass);
		blen = encbuf.remaining();
		if (blen > 0)
		{
			byte tmp;
			for (int i=0, j=blen-1; i <= j; i++, j--)
			{
				tmp = (byte)(255 - encbuf.get(i));
				encbuf.put(i, (byte)(255 - encbuf.get(j)));
				encbuf.put(j, tmp);
			}
			
			dest.putShort((short)0xA1);
			dest.putShort((short)encbuf.remaining());
			dest.put(encbuf);
		}
		
		dest.putShort((short)0xA2);
		dest.putShort((short)4);
		dest.putInt(0x01000000);
		
		// footer
		dest.putInt(0x00000000);

		// update packet length and pos
		int length = dest.position()-20;
		// The length counts everything written after the 20-byte header, footer included.
		this.setLength(length);
		dest.position(pos);
	}
}
