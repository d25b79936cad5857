/*
 * Builds a login packet that hides the user name and password inside a 128-byte block of random
 * filler, and provides the matching static decoder. encode fills the block with noise and writes a
 * start index into its first 1, 2 or 4 bytes. From that index it copies a length-prefixed user
 * name, a length-prefixed password and a trailing int, wrapping past the index field when it
 * reaches the end. It then hands the whole block to the HASPKey from Pyro_Manager.getHASPKey(),
 * and decode reverses these steps with the same key.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.security.SecureRandom;

import se.quamedex.pyromgr.client.Pyro_Manager;
import se.quamedex.util.hasp.HASPKey;

public class PMPacketLoginSecure extends PMPacketTask {

  private static final int BUFSIZE = 128;
  private static final SecureRandom RANDOM = new SecureRandom();
  private static final byte[] NOISE = new byte[] {
    97,98,99,100,101,102,103,104,105,106,107,108,109,110,111,112,113,114,115,116,
    117,118,119,120,121,122,48,49,50,51,52,53,54,55,56,57
  };

  public PMPacketLoginSecure(ByteBuffer dataBuffer, String user, String pass) {
    super(dataBuffer, 65536);
    int oldPos = dataBuffer.position();
    // The block and its two leading shorts are written from offset 20. The length set below counts
    // only the bytes from there on, and the caller's position is restored at the end.
    dataBuffer.position(20);

    // Encode the credentials
    ByteBuffer cryptbuf = ByteBuffer.allocateDirect(BUFSIZE);

    // Passing values 1, 2 or 4 as the offset bytes value selects the size of
    // the start index field.  The size MUST be large enough to address the
    // whole buffer.
    encode(cryptbuf, 1, user, pass);

    dataBuffer.putShort((short)0x00AF);  // 175
    dataBuffer.putShort((short)BUFSIZE);
    dataBuffer.put(cryptbuf);
    dataBuffer.putInt(0);      // Padding

    setLength(dataBuffer.position() - 20);
    dataBuffer.position(oldPos);
  }

  /**
   * Returns {user, pass}, or null when no HASPKey is available. The key decodes cryptbuf in place,
   * and clear() then reopens the whole buffer so the absolute reads see every byte. With
   * offsetBytes 1 the index byte is read as unsigned, so a stored -128 becomes 128.
   */
  public static String[] decode(ByteBuffer cryptbuf, int offsetBytes) {
    String[] rets = new String[2];
    HASPKey key = Pyro_Manager.getHASPKey();
    if (key == null)
      return null;

    key.decode(cryptbuf);
    cryptbuf.clear();

    Charset charset = null;
    try {
      charset = Charset.forName("UTF-8");
    } catch (Exception e) {
    }

    int startIdx = 0;

    if (offsetBytes == 1) {
      startIdx = (int)cryptbuf.get(0);
      if (startIdx < 0)
        startIdx += 256;
    }

    else if (offsetBytes == 2) {
      startIdx = (int)cryptbuf.getShort(0);
    }

    else if (offsetBytes == 4) {
      startIdx = (int)cryptbuf.getInt(0);
    }

    cryptbuf.position(startIdx + 1);
    // Each length byte holds the byte count plus 97. A user "ab" is stored as 99, which gives len
    // 2, so the user bytes span startIdx+1 to startIdx+2.
    int len = (int)(cryptbuf.get(startIdx)) - 97;
    cryptbuf.limit(startIdx + len + 1);

    rets[0] = charset.decode(cryptbuf).toString();
    cryptbuf.limit(cryptbuf.capacity());

    // Skips the user bytes and the password's length byte, which is then read from just before the
    // new position.
    cryptbuf.position(startIdx + len + 2);
    len = (int)(cryptbuf.get(cryptbuf.position() - 1)) - 97;
    cryptbuf.limit(cryptbuf.position() + len);

    rets[1] = charset.decode(cryptbuf).toString();

    return rets;
  }

  /**
   * Overwrites cryptbuf's whole capacity. 256^offsetBytes must be at least that capacity, so 128
   * with offsetBytes 1 passes, while 300 with offsetBytes 1 throws.
   */
  public static void encode(ByteBuffer cryptbuf, int offsetBytes, String user, String pass) {
    Charset charset = null;
    try {
      charset = Charset.forName("UTF-8");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    if (offsetBytes != 1 && offsetBytes != 2 &&
        offsetBytes != 4)
      throw new IllegalArgumentException("Offset bytes count must be 1, 2 or 4!");

    int bufsize = cryptbuf.capacity();
    if (bufsize > Math.pow(256., offsetBytes))
      throw new IllegalArgumentException("ByteBuffer capacity and offset byte count dont match!");

    ByteBuffer tmpbuf = ByteBuffer.allocateDirect(bufsize);

    // Fill the buffer with randomness
    for (int i = 0; i < bufsize; ++i) {
      int rn = (int)(NOISE[RANDOM.nextInt(NOISE.length)]);
      cryptbuf.put((byte)rn);
    }
    cryptbuf.flip();

    // Fill the temp buffer with the flattened data
    ByteBuffer userbuf = charset.encode(user);
    ByteBuffer passbuf = charset.encode(pass);

    tmpbuf.put((byte)(userbuf.remaining() + 97));
    if (userbuf.remaining() > 0)
      tmpbuf.put(userbuf);
    tmpbuf.put((byte)(passbuf.remaining() + 97));
    if (passbuf.remaining() > 0)
      tmpbuf.put(passbuf);
    // The payload is the UTF-8 byte counts of user and pass plus 6: two length bytes and this
    // 4-byte int.
    tmpbuf.putInt(16777216);

    // The start index falls in [offsetBytes, bufsize-1], so it is never inside the index field.
    // With bufsize 128 and offsetBytes 1 it is 1..127.
    int startIdx = offsetBytes + RANDOM.nextInt(bufsize-offsetBytes);
    if (offsetBytes == 1) {
      startIdx = startIdx & 0xFF;
      cryptbuf.put(0, (byte)startIdx);
    }
    else if (offsetBytes == 2) {
      startIdx = startIdx & 0xFFFF;
      cryptbuf.putShort(0, (short)startIdx);
    }
    else if (offsetBytes == 4)
      cryptbuf.putInt(0, startIdx);
    System.out.println("Setting startidx = " + startIdx);

    int pos = 0;
    int r1 = 0, r2 = 0;

    // Encode the temp buffer, wrapping around past the start index field
    pos = startIdx;
    int tmppos = 0, tmplen = tmpbuf.position();
    // Example: with bufsize 128, startIdx 120 and a 12-byte payload, payload bytes 0..7 land at
    // 120..127. Bytes 8..11 then wrap to 1..4, just after the one-byte index field.
    while (pos < bufsize && tmppos < tmplen) {
      cryptbuf.put(pos, tmpbuf.get(tmppos));
      ++pos; ++tmppos;
    }
    if (pos == bufsize) {
      pos = offsetBytes;
      while (tmppos < tmplen) {
        cryptbuf.put(pos, tmpbuf.get(tmppos));
        ++pos; ++tmppos;
      }
    }

    // Encrypt the buffer with the HASP key
    HASPKey key = Pyro_Manager.getHASPKey();
    key.encode(cryptbuf);
  }

}
