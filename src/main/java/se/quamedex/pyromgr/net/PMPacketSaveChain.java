/*
 * Serializes a StockChain into a task packet as tagged records, each a 2-byte tag, a 2-byte length
 * and the value, starting at offset 20. A header record with the chain key comes first, followed
 * by optional name, lock and notes records. Then come the master ignition and its descendants in
 * depth-first pre-order, each opened by its own key record, and finally a closing 4-byte zero.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.stock.StockChain;

public class PMPacketSaveChain extends PMPacketTask {

  public PMPacketSaveChain(StockChain chain) {
    // Capacity is 300 bytes plus 64 per chain entry. An encoding that runs past it makes
    // ByteBuffer.put throw BufferOverflowException.
    super(ByteBuffer.allocateDirect(300 + chain.getCount()*64), 0x1000B);
    ByteBuffer buf = getBuffer();
    int oldPos = buf.position();

    buf.position(20);

    Charset charset = null;
    try {
      charset = Charset.forName("UTF-8");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    // Header
    buf.putShort((short)32767);
    buf.putShort((short)4);
    buf.putInt(chain.getKey());

    // Chain name
    ByteBuffer strbuf = null;
    if ((strbuf = charset.encode(chain.getName())).remaining() > 0) {
      buf.putShort((short)416);
      buf.putShort((short)strbuf.remaining());
      buf.put(strbuf);
    }

    // Is chain locked?
    if (chain.getLockedState()) {
      buf.putShort((short)417);
      buf.putShort((short)2);
      buf.putShort((short)1);
    }

    // Chain notes
    if ((strbuf = charset.encode(chain.getNotes())).remaining() > 0) {
      buf.putShort((short)418);
      buf.putShort((short)strbuf.remaining());
      buf.put(strbuf);
    }

    // Chained ignition structure
    FireworkChainedIgnition master = chain.getMaster();
    encodeChainedIgnition(buf, master);

    buf.putInt(0);
    setLength(buf.position() - 20);
    buf.position(oldPos);
  }

  private void encodeChainedIgnition(ByteBuffer buf, FireworkChainedIgnition ig) {
    encodeChainedIgnition(buf, 0, ig);
  }
  /**
   * childIdx is this node's index among its parent's children; the one-argument overload passes 0
   * for the master.
   */
  private void encodeChainedIgnition(ByteBuffer buf, int childIdx, FireworkChainedIgnition ig) {
    // Header
    buf.putShort((short)32767);
    buf.putShort((short)4);
    buf.putInt(ig.getKey());

    // Delay (the master stores its chain delay)
    buf.putShort((short)448);
    buf.putShort((short)4);
    // The master writes its chain delay in this slot, and every other node writes its own delay.
    buf.putInt(!ig.isMaster() ? ig.getDelay() : ig.getChainDelay());

    // Effect key if present
    if (ig.getEffect() != null) {
      buf.putShort((short)449);
      buf.putShort((short)4);
      buf.putInt(ig.getEffect().getKey());
    }

    // Encode parent if present
    if (ig.getParent() != null) {
      buf.putShort((short)450);
      buf.putShort((short)4);
      buf.putInt(ig.getParent().getKey());
    }

    // Child index
    if (childIdx > 0) {
      buf.putShort((short)451);
      buf.putShort((short)2);
      buf.putShort((short)childIdx);
    }

    // Nested chained ignition structures from children
    int numChildren = ig.getNumChildren();
    for (int i = 0; i < numChildren; ++i) {
      encodeChainedIgnition(buf, i, ig.getChild(i));
    }
  }

}
