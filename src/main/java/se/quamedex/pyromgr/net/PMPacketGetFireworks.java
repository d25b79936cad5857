package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 *
 * <p>This class represents a getFireworks task packet that is sent by the client.
 * This packet is used to fetch Fireworks.  </p>
 *
 */
public class PMPacketGetFireworks
        extends PMPacketTask {
        /**
         * Creates am PMPacketGetFireworks instance.
         */
        public PMPacketGetFireworks() {
                // Header plus terminator only; this request carries no parameters.
                super(ByteBuffer.allocateDirect(24), 65543);

                ByteBuffer dest = getBuffer();
                int pos = dest.position();

                // Advance to start of data to write.
                dest.position(20);

                // Write terminator and set length.
                dest.putInt(0);
                int length = dest.position() - 20;
                setLength(length);

                // Restore buffer.
                dest.position(pos);
        }
}
