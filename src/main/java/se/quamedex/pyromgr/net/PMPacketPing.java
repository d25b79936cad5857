/*
 * Builds a ping packet that carries only the given 64-bit ID at offset 20, with its length set to
 * those 8 bytes.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

public class PMPacketPing extends PMPacket {

  public PMPacketPing(long pingID) {
    super(ByteBuffer.allocateDirect(20 + 8 + 6), 0x1FFFF);
    ByteBuffer dataBuffer = getBuffer();
    int oldPos = dataBuffer.position();

    dataBuffer.position(20);
    dataBuffer.putLong(pingID);

    setLength(dataBuffer.position() - 20);
    dataBuffer.position(oldPos);
  }

}
