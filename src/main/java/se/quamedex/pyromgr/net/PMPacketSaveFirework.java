/*
 * Serializes a FireworkInterface into a task packet by streaming tagged records (2-byte tag,
 * 2-byte length, value) to a temporary file, then reading the whole file back into one direct
 * buffer. encodeToByteBuffer writes 20 zero bytes as header room, then the general, position, pod,
 * rack and ignition sections in that order, and finally a 4-byte zero. All section encoders share
 * one 1024-byte scratch buffer and the channel: each clears the buffer on entry, fills it with
 * fields and flushes it to the channel. putString sends string bytes straight to the channel.
 */
package se.quamedex.pyromgr.net;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.util.HashMap;

import se.quamedex.pyromgr.client.firework.FireworkChainedIgnition;
import se.quamedex.pyromgr.client.firework.FireworkIgnition;
import se.quamedex.pyromgr.client.firework.FireworkInterface;
import se.quamedex.pyromgr.client.firework.FireworkPod;
import se.quamedex.pyromgr.client.firework.FireworkPosition;
import se.quamedex.pyromgr.client.firework.FireworkRack;

public class PMPacketSaveFirework extends PMPacketTask {

  public PMPacketSaveFirework(FireworkInterface fwkObj) throws IOException {
    super(encodeToByteBuffer(fwkObj), 0x10030);
    // The buffer's capacity equals the temporary file's size, so the length is everything after
    // the 20 bytes of header room.
    setLength(getBuffer().capacity() - 20);
  }

  /**
   * Synchronized on the class, so concurrent saves run one at a time. The temporary file is
   * deleted once its bytes have been read back.
   */
  public synchronized static ByteBuffer encodeToByteBuffer(FireworkInterface fwkObj) throws IOException {
    Charset charset = null;
    try {
      charset = Charset.forName("UTF-8");
    } catch (Exception e) {
      throw new RuntimeException(e);
    }

    File tmpfile = File.createTempFile("pmgr_", "fwkbin");
    FileOutputStream fout = new FileOutputStream(tmpfile);

    FileChannel chan = fout.getChannel();
    ByteBuffer buf = ByteBuffer.allocateDirect(1024);
    // A new direct buffer is zero-filled, so limiting it to 20 writes 20 zero bytes as the header
    // placeholder. The limit is then widened again for the sections.
    buf.limit(20);

    // Leave room for the packet header
    chan.write(buf);
    buf.limit(buf.capacity());

    encodeGeneralInfo(fwkObj, charset, buf, chan);
    encodePositionInfo(fwkObj, charset, buf, chan);
    encodePodInfo(fwkObj, charset, buf, chan);
    encodeRackInfo(fwkObj, charset, buf, chan);
    encodeIgnitionInfo(fwkObj, charset, buf, chan);

    buf.clear();
    buf.putInt(0);
    buf.flip();
    buf.limit(4);
    chan.write(buf);

    // Forces the data to storage and closes the channel before the file is reopened for reading.
    chan.force(true);
    chan.close();

    FileInputStream fin = new FileInputStream(tmpfile);
    chan = fin.getChannel();
    // The buffer is sized to the whole file and refilled until full, because one read may return
    // fewer bytes. On return its position sits at its end.
    buf = ByteBuffer.allocateDirect((int)chan.size());
    do {
      chan.read(buf);
    } while (buf.position() < buf.limit());
    chan.close();
    tmpfile.delete();

    return buf;
  }

  /**
   * putString flushes everything gathered so far, so the fields after the name and notes start
   * from an empty buffer.
   */
  private static void encodeGeneralInfo(FireworkInterface fwkObj, Charset charset,
                                        ByteBuffer buf, FileChannel chan) throws IOException {
    buf.clear();

    // Key
    buf.putShort((short)32767);
    buf.putShort((short)4);
    buf.putInt(fwkObj.getKey());

    // Size info
    buf.putShort((short)28672);
    buf.putShort((short)4);
    buf.putInt(fwkObj.getNumPositions());

    buf.putShort((short)28672);
    buf.putShort((short)4);
    buf.putInt(fwkObj.getNumPods());

    buf.putShort((short)28672);
    buf.putShort((short)4);
    buf.putInt(fwkObj.getNumRacks());

    buf.putShort((short)28672);
    buf.putShort((short)4);
    buf.putInt(fwkObj.getNumIgnitions());

    // Boolean flags
    if (fwkObj.getAutoAllocatePods()) {
      buf.putShort((short)191);
      buf.putShort((short)2);
      buf.putShort((short)1);
    }

    // Firing panel type
    if (fwkObj.getFiringPanelType() != null) {
      buf.putShort((short)192);
      buf.putShort((short)4);
      buf.putInt(fwkObj.getFiringPanelType().getKey());
    }

    // Firework name
    ByteBuffer namebuf = charset.encode(fwkObj.getName());
    // The name is written even when empty, as a record of length 0.
    putString((short)176, namebuf, buf, chan);

    // Firework notes
    namebuf = charset.encode(fwkObj.getNotes());
    putString((short)177, namebuf, buf, chan);

    // Firework properties
    if (fwkObj.getTimeByInTime()) {
      buf.putShort((short)196);
      buf.putShort((short)2);
      buf.putShort((short)1);
    }

    // Firework type / show class ID
    buf.putShort((short)178);
    buf.putShort((short)4);
    buf.putInt(fwkObj.getType());

    // Write data
    buf.flip();
    // FileChannel.write may take fewer bytes than remain, so writing repeats until position
    // reaches limit.
    do {
      chan.write(buf);
    } while(buf.position() < buf.limit());
  }

  /**
   * Runs two passes. The first resets duplicate keys to 0 on the caller's own ignition objects.
   * The second writes one record group per ignition and flushes after each, so the scratch buffer
   * holds one ignition's fields at a time.
   */
  private static void encodeIgnitionInfo(FireworkInterface fwkObj, Charset charset,
                                         ByteBuffer buf, FileChannel chan)
        throws IOException {
    int numIgnitions = fwkObj.getNumIgnitions();

    // Sanity check:  Find out if the firework object has ignitions with
    // identical keys.  If so, set one of them to zero
    HashMap ignKeyLkUp = new HashMap((int)(1.5*numIgnitions));
    for (int i = 0; i < numIgnitions; i++) {
      FireworkIgnition fwkIg = fwkObj.getIgnitionAtIndex(i);
      Integer key = new Integer(fwkIg.getKey());
      // Trace: keys 5, 5, 7 leave the second ignition with key 0. Any later ignition whose key is
      // already 0 in the map is set to 0 again, so it stays 0.
      if (ignKeyLkUp.containsKey(key)) {
        fwkIg.setKey(0);
        System.err.println("Forced duplicate key change in ignition. " + key.intValue() +
                           " -> " + fwkIg.getKey());
        key = new Integer(fwkIg.getKey());
      }
      ignKeyLkUp.put(key, fwkIg);
    }
    // The map serves only to detect duplicates and is emptied before encoding.
    ignKeyLkUp.clear();

    FireworkIgnition fwkIg = null;
    FireworkChainedIgnition fwkCIg = null;
    buf.clear();
    for (int i = 0; i < numIgnitions; i++) {
      fwkIg = fwkObj.getIgnitionAtIndex(i);
      fwkCIg = (fwkIg instanceof FireworkChainedIgnition) ? (FireworkChainedIgnition)fwkIg : null;

      // Ignition key
      buf.putShort((short)238);
      buf.putShort((short)4);
      buf.putInt(fwkIg.getKey());

      // Time
      int time = fwkIg.getTime();

      // Chain data
      if (fwkCIg != null) {
        if (fwkCIg.getMaster() != null) {
          buf.putShort((short)231);
          buf.putShort((short)4);
          buf.putInt(fwkCIg.getMaster().getKey());
        }
        if (fwkCIg.getParent() != null) {
          buf.putShort((short)232);
          buf.putShort((short)4);
          buf.putInt(fwkCIg.getParent().getKey());

          // With a parent, the stored time is relative to it, and a master parent's chain delay is
          // also subtracted. inTime 5000, parent inTime 3000 and chain delay 500 give 1500. For
          // any other parent the delay term is 0.
          int parentDelay = 0;
          if (fwkCIg.getParent().isMaster())
            parentDelay = fwkCIg.getParent().getChainDelay();

          // Time relative to the parent, minus the parent chain delay
          time = fwkIg.getInTime() - fwkCIg.getParent().getInTime() -
                 parentDelay;
        }
        // We don't have to store the in-time - that's calculated different.
        // But we DO have to store the chain delay, as the master chain does
        // not have a parent.
        if (fwkCIg.isMaster() && fwkCIg.getChainDelay() > 0) {
          // The chain delay is stored only for the master, and only when it is positive.
          buf.putShort((short)233);
          buf.putShort((short)4);
          buf.putInt(fwkCIg.getChainDelay());
        }
      }

      // Effect link
      if (fwkIg.getEffect() != null && fwkIg.getEffect().getKey() > 0) {
        // An effect link is written only when the effect's key is above 0.
        buf.putShort((short)224);
        buf.putShort((short)4);
        buf.putInt(fwkIg.getEffect().getKey());
      }

      // Notes
      ByteBuffer namebuf = charset.encode(fwkIg.getNote());
      // Notes are always written. putString first flushes the fields gathered so far for this
      // ignition.
      putString((short)225, namebuf, buf, chan);

      // Flags
      if (fwkIg.getIgnoresPrefire()) {
        buf.putShort((short)226);
        buf.putShort((short)2);
        buf.putShort((short)1);
      }

      // Rotation
      if (fwkIg.getPreferredAngle() != 0) {
        buf.putShort((short)234);
        buf.putShort((short)2);
        buf.putShort((short)(fwkIg.getPreferredAngle()));
      }

      // Time
      buf.putShort((short)227);
      // The time record is written for every ignition, chained or not.
      buf.putShort((short)4);
      buf.putInt(time);

      // Position
      if (fwkIg.getPos() != null) {
        buf.putShort((short)228);
        buf.putShort((short)4);
        buf.putInt(fwkIg.getPos().getKey());
      }
      else {
        // A missing position is only reported; the ignition is still written, without a 228
        // record.
        System.err.println("Ignition " + fwkIg.getIDStr() +
                           " in " + fwkObj.getName() +
                           " does not have a position!");
      }

      // Pod connections
      if (fwkIg.getPod() != null) {
        buf.putShort((short)229);
        buf.putShort((short)4);
        buf.putInt(fwkIg.getPod().getKey());

        buf.putShort((short)230);
        buf.putShort((short)2);
        buf.putShort((short)(fwkIg.getPodIdx()));
      }

      // Rack connection
      if (fwkIg.getRack() != null) {
        buf.putShort((short)236);
        buf.putShort((short)4);
        buf.putInt(fwkIg.getRack().getKey());

        buf.putShort((short)237);
        buf.putShort((short)2);
        buf.putShort((short)(fwkIg.getRackIdx()));

        // Cross-checks this ignition against the rack's own slot. A mismatch is only reported, and
        // the records above are kept.
        if (!fwkIg.getRack().getIgnitionAt(fwkIg.getRackIdx()).equals(fwkIg)) {
          System.err.println("Ignition " + fwkIg.getIDStr() + " in " + fwkObj.getName() +
                             " claims mortar " + fwkIg.getRackIdx() + " in rack " +
                             fwkIg.getRack().getIDStr() + ", but the rack does not agree!");
        }
      }

      // Write the ignition data
      buf.flip();
      do {
        chan.write(buf);
      } while (buf.position() < buf.limit());
      buf.clear();
    }
  }

  /**
   * Walks every position and writes one flushed record group for each of its pods. A position
   * whose getPods returns null contributes nothing.
   */
  private static void encodePodInfo(FireworkInterface fwkObj, Charset charset,
                                    ByteBuffer buf, FileChannel chan)
        throws IOException {
    buf.clear();

    FireworkPosition[] positions = fwkObj.getPositions(false);
    FireworkPosition pos;
    FireworkPod[] pods;
    FireworkPod pod;

    short totalPods = 0;

    int numPositions = fwkObj.getNumPositions();

    for (int i = 0; i < numPositions; ++i) {
      // Get pods connected to position
      pos = positions[i];
      pods = pos.getPods(false);
      if (pods == null)
        totalPods = 0;
      else
        totalPods = (short)(pods.length);

      for (int j = 0; j < totalPods; ++j) {
        pod = pods[j];

        // Pod key
        buf.putShort((short)218);
        buf.putShort((short)4);
        buf.putInt(pod.getKey());

        // Position key
        buf.putShort((short)212);
        buf.putShort((short)4);
        buf.putInt(pos.getKey());

        // Position
        if (pod.getXPos() != 0) {
          buf.putShort((short)213);
          buf.putShort((short)4);
          buf.putInt(pod.getXPos());
        }
        if (pod.getYPos() != 0) {
          buf.putShort((short)214);
          buf.putShort((short)4);
          buf.putInt(pod.getYPos());
        }
        if (pod.getZPos() != 0) {
          buf.putShort((short)215);
          buf.putShort((short)4);
          buf.putInt(pod.getZPos());
        }

        // Rotation
        if (pod.getRotation() != 0) {
          buf.putShort((short)216);
          buf.putShort((short)2);
          buf.putShort((short)(pod.getRotation()));
        }

        // Pod type
        if (pod.getTypeKey() != 0) {
          buf.putShort((short)208);
          buf.putShort((short)4);
          buf.putInt(pod.getTypeKey());
        }

        // Pod properties
        if (pod.isLocked()) {
          buf.putShort((short)217);
          buf.putShort((short)2);
          buf.putShort((short)1);
        }

        buf.putShort((short)209);
        buf.putShort((short)4);
        buf.putInt(pod.getChan());

        if (pod.getBaseOutlet() != 0) {
          buf.putShort((short)210);
          buf.putShort((short)4);
          buf.putInt(pod.getBaseOutlet());
        }

        // Pod notes
        ByteBuffer namebuf = charset.encode(pod.getNotes());
        // Pod notes are written even when empty.
        putString((short)211, namebuf, buf, chan);

        // Write data
        buf.flip();
        do {
          chan.write(buf);
        } while (buf.position() < buf.limit());
        buf.clear();
      }
    }
  }

  /**
   * Writes one flushed record group per position. Here the name and abbreviation are copied into
   * the scratch buffer itself, so a group's fields plus both encoded strings must fit in 1024
   * bytes, or put throws BufferOverflowException. Both strings are written even when empty.
   */
  private static void encodePositionInfo(FireworkInterface fwkObj, Charset charset,
                                         ByteBuffer buf, FileChannel chan)
        throws IOException {
    buf.clear();

    FireworkPosition pos;
    short numPos = (short)(fwkObj.getNumPositions());
    FireworkPosition[] positions = fwkObj.getPositions(false);

    for (int i = 0; i < numPos; ++i) {
      pos = positions[i];

      // Position key
      buf.putShort((short)458);
      buf.putShort((short)4);
      buf.putInt(pos.getKey());

      // Name
      ByteBuffer namebuf = charset.encode(pos.getName());
      buf.putShort((short)452);
      buf.putShort((short)(namebuf.remaining()));
      if (namebuf.remaining() > 0)
        buf.put(namebuf);

      namebuf = charset.encode(pos.getAbbrevation());
      buf.putShort((short)453);
      buf.putShort((short)(namebuf.remaining()));
      if (namebuf.remaining() > 0)
        buf.put(namebuf);

      // Base ignition address
      buf.putShort((short)454);
      buf.putShort((short)4);
      buf.putInt(pos.getBaseChan());

      buf.putShort((short)456);
      buf.putShort((short)4);
      buf.putInt(pos.getBaseRack());

      // Write data
      buf.flip();
      do {
        chan.write(buf);
      } while (buf.position() < buf.limit());
      buf.clear();
    }
  }

  /**
   * Walks the positions as the pod section does, writing one flushed record group per rack with
   * the rack key, type key and position key first.
   */
  private static void encodeRackInfo(FireworkInterface fwkObj, Charset charset,
                                     ByteBuffer buf, FileChannel chan) throws IOException {
    buf.clear();

    FireworkPosition[] positions = fwkObj.getPositions(false);
    FireworkPosition pos;
    FireworkRack rack;
    FireworkRack[] racks;
    ByteBuffer namebuf;

    short numRacks = 0;

    for (int i = 0, posCount = fwkObj.getNumPositions(); i < posCount; ++i) {
      // Get racks connected to position
      pos = positions[i];
      racks = pos.getRacks();
      if (racks == null)
        numRacks = 0;
      else
        numRacks = (short)(racks.length);

      for (int j = 0; j < numRacks; ++j) {
        rack = racks[j];

        // Rack key
        buf.putShort((short)251);
        buf.putShort((short)4);
        buf.putInt(rack.getKey());

        // Rack type key
        buf.putShort((short)240);
        buf.putShort((short)4);
        buf.putInt(rack.getType().getKey());

        // Position key
        buf.putShort((short)243);
        buf.putShort((short)4);
        buf.putInt(pos.getKey());

        // Position
        if (rack.getXPos() != 0) {
          buf.putShort((short)245);
          buf.putShort((short)4);
          buf.putInt(rack.getXPos());
        }
        if (rack.getYPos() != 0) {
          buf.putShort((short)246);
          buf.putShort((short)4);
          buf.putInt(rack.getYPos());
        }
        if (rack.getZPos() != 0) {
          buf.putShort((short)247);
          buf.putShort((short)4);
          buf.putInt(rack.getZPos());
        }

        // Rotation
        if (rack.getRotation() != 0) {
          buf.putShort((short)248);
          buf.putShort((short)2);
          buf.putShort((short)(rack.getRotation()));
        }

        // Tilt angle
        if (Math.abs(rack.getTiltAngle()) >= 0.1) {
          buf.putShort((short)249);
          buf.putShort((short)2);
          buf.putShort((short)(rack.getTiltAngle()*100));
        }

        // Rack properties
        if (rack.isLocked()) {
          buf.putShort((short)250);
          buf.putShort((short)2);
          buf.putShort((short)1);
        }

        // Rack ID
        buf.putShort((short)242);
        buf.putShort((short)4);
        buf.putInt(rack.getID());

        // Rack notes
        namebuf = charset.encode(rack.getNotes());
        // Rack notes are written only when non-empty, whereas pod and firework notes are always
        // written.
        if (namebuf.remaining() > 0)
          putString((short)244, namebuf, buf, chan);

        // Write data
        buf.flip();
        do {
          chan.write(buf);
        } while (buf.position() < buf.limit());
        buf.clear();
      }
    }
  }

  /**
   * Appends the tag and the string's byte length to whatever buf already holds, writes all of it
   * to the channel and empties buf. The string bytes then go directly to the channel, and callers
   * continue adding fields from position 0.
   */
  private static void putString(short tag, ByteBuffer namebuf, ByteBuffer buf, FileChannel chan)
        throws IOException {
    buf.putShort(tag);
    buf.putShort((short)(namebuf.remaining()));
    buf.flip();
    do {
      chan.write(buf);
    } while (buf.position() < buf.limit());
    buf.clear();
    // Loops because a channel write may take only part of the string.
    while (namebuf.hasRemaining())
      chan.write(namebuf);
  }

}
