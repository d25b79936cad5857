package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 *
 * <p>This class represents a Close Firework task packet that is sent by the client.
 * This packet is used to close a Firework Record. </p>
 *
 */
public class PMPacketCloseFirework
        extends PMPacketTask {
        /**
         * Creates am PMPacketCloseFirework instance.
         * @param id Firework ID that needs to be closed
         */
        public PMPacketCloseFirework(int id) {
                // The 40-byte buffer holds a 20-byte header plus 12 bytes of data and leaves room
                // to spare.
                super(ByteBuffer.allocateDirect(40), 65582);

                ByteBuffer dest = getBuffer();
                // The position is saved because the absolute header writes leave it at 0, and it
                // is restored afterwards.
                int pos = dest.position();

                // Advance to start of data to write.
                dest.position(20);

                // Write tag for Firework id
                dest.putShort((short)0x7fff); // Tag Firework ID
                // Each data field is a 16-bit tag, then a 16-bit length, then the value.
                dest.putShort((short)0x4); // Tag length Firework ID
                dest.putInt(id); // Firework ID

                // Write terminator and set length.
                dest.putInt(0);
                // The data length includes the 4-byte zero terminator: 8 for the tag and 4 for the
                // terminator make 12.
                int length = dest.position() - 20;
                setLength(length);

                // Restore buffer.
                dest.position(pos);
        }
}
