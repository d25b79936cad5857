/*
 * Builds login packets into a buffer and reads them back: a 20-byte header, then fields that each
 * start with a short tag and a short length, with user and password in the encoding that decode
 * undoes.
 */
package se.quamedex.pyromgr.net;

import static org.junit.Assert.assertEquals;

import java.nio.ByteBuffer;

import org.junit.Test;

public class PMPacketLoginTest
{
	/** Undoes the login encoding: the bytes in reverse order, each one inverted. */
	private static String decode(ByteBuffer b, int len)
	{
		byte[] out = new byte[len];
		for (int i = 0; i < len; i++)
			out[len - 1 - i] = (byte)(255 - b.get());
		return new String(out, java.nio.charset.StandardCharsets.UTF_8);
	}

	@Test
	public void loginPacketCarriesEncodedUserPasswordAndVersion()
	{
		ByteBuffer b = ByteBuffer.allocate(256);
		PMPacketLogin p = new PMPacketLogin(b, "anna", "sä1");
		assertEquals(0x10001, b.getInt(0));
		assertEquals(p.getSeqNum(), p.getTask());
		// The body length is at offsets 12 and 16. For "anna" and "sä1" (4 UTF-8 bytes), each
		// field is 8 bytes, plus 12 for the last field, so len is 28.
		int len = b.getInt(12);
		assertEquals(len, b.getInt(16));
		assertEquals(20 + len, b.limit());

		b.position(20);
		assertEquals(0xA0, b.getShort());
		assertEquals("anna", decode(b, b.getShort()));
		assertEquals(0xA1, b.getShort());
		assertEquals("sä1", decode(b, b.getShort()));
		assertEquals(0xA2, b.getShort());
		assertEquals(4, b.getShort());
		assertEquals(0x01000000, b.getInt());
		assertEquals(0, b.getInt());
		assertEquals(20 + len, b.position());
	}

	@Test
	public void emptyUserAndPasswordAreLeftOut()
	{
		ByteBuffer b = ByteBuffer.allocate(64);
		new PMPacketLogin(b, "", "");
		// With an empty user and password, only the final 12-byte field remains, and it starts at
		// offset 20.
		assertEquals(12, b.getInt(12));
		assertEquals(0xA2, b.getShort(20));
	}
}
