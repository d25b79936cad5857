/*
 * Builds an account-update packet. The account's name and note are written as plain
 * length-prefixed fields. Its key, user, password and hint are packed into a 128-byte block of
 * random filler, which goes through the HASP key's encode before it is appended. Without a HASP
 * key from Pyro_Manager the constructor throws before writing anything.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.pyromgr.client.admin.ServerAccount;
import se.quamedex.util.hasp.HASPKey;

public final class PMPacketUpdateAccount extends PMPacketTask {

	public PMPacketUpdateAccount(ServerAccount serverAccount) {
		super(ByteBuffer.allocateDirect(512), 65544);
		HASPKey hk = Pyro_Manager.getHASPKey();
		
		if (hk == null)
			throw new UnsupportedOperationException("Unable to update user accounts without a HASP key present!");
		
		ByteBuffer bb = getBuffer();
		int p = bb.position();
		// Fields are written from offset 20. Each field is a two-byte tag, a two-byte byte count
		// and the UTF-8 bytes.
		bb.position(20);
		
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}

		/* Account name  */
		ByteBuffer eaName = charset.encode(serverAccount.getName());
		bb.putShort((short) 163);
		bb.putShort((short) eaName.remaining());
		// An empty name still writes its tag, with a count of 0 and no bytes.
		if (eaName.remaining() > 0)
			bb.put(eaName);

		/* Store note  */
		ByteBuffer eaNote = charset.encode(serverAccount.getNote());
		bb.putShort((short) 164);
		bb.putShort((short) eaNote.remaining());
		if (eaNote.remaining() > 0)
			bb.put(eaNote);

		int i, j, len;
		int key = serverAccount.getKey();
		ByteBuffer eaUser = charset.encode(serverAccount.getUser());
		ByteBuffer eaPass = charset.encode(serverAccount.getPass());
		ByteBuffer eaHint = charset.encode(serverAccount.getHint());
		
		ByteBuffer crypt = ByteBuffer.allocateDirect(256);
		final byte pool[] = {
				'a', 'b', 'c', 'd', 'e', 'f', 'g', 'h', 'i', 'j', 'k', 'l', 'm', 'n', 'o', 'p', 'q', 'r', 's', 't', 'u', 'v', 'x', 'y', 'z',
				'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'
				};
		// Every byte starts as a random pool character, so bytes the steps below never overwrite
		// stay filler rather than zeros.
		for (i=0; i<256; i++) crypt.put(i, pool[(int) (Math.random() * pool.length)]);
		crypt.position(0);
		// key at 128
		crypt.putInt(128, key);
		// user length at 132, user from 133
		crypt.put(132, (byte) ('a' + eaUser.remaining()));
		for (i=133, j=0; i<256 && j<eaUser.remaining(); i++, j++) crypt.put(i, eaUser.get(j));
		// pass 
		crypt.put(133 + eaUser.remaining(), (byte) ('a' + eaPass.remaining()));
		for (i=134 + eaUser.remaining(), j=0; i<256 && j<eaPass.remaining(); i++, j++) crypt.put(i, eaPass.get(j));
		// hint
		crypt.put(134 + eaUser.remaining() + eaPass.remaining(), (byte) ('a' + eaHint.remaining()));
		for (i=135 + eaUser.remaining() + eaPass.remaining(), j=0; i<256 && j<eaHint.remaining(); i++, j++) crypt.put(i, eaHint.get(j));
		// Move the data to a random offset below 128, wrapping around to 1; the offset is stored at 0
		len = i - 128;
		// The offset runs from 1 up to 128 - len. For len 16 it lies in 1..112, so a copy starting
		// at 112 ends at byte 127.
		i=(int) (1 + Math.random() * (128d - len));
		crypt.put(0, (byte) i);
		for (j=0; i<128 && j<len; i++, j++) crypt.put(i, crypt.get(128 + j));
		if (i == 128) for (i = 1; j<len; i++, j++) crypt.put(i, crypt.get(128 + j));
		// Only bytes 0 to 127 are copied into out; the staging area at 128 and above is dropped.
		crypt.limit(128);
		
		ByteBuffer out = ByteBuffer.allocateDirect(128);
		out.put(crypt);
		out.flip(); 
		
		hk.encode(out);
		
		// Password packet
		bb.putShort((short) 175);
		bb.putShort((short) 128);
		bb.put(out);
		
		/* End of packet */
		bb.putInt(0);
		
		// The length counts everything after the 20-byte lead, including the four zero bytes that
		// end the packet.
		setLength(bb.position() - 20);
		bb.position(p);
	}
}
