package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;

/**
 *
 * <p>This class represents a getStock task packet that is sent by the client.
 * This packet is used to fetch all stock.</p>
 *
 */
public class PMPacketGetStock
        extends PMPacketTask {
        /**
         * Creates a new PMPacketGetStock instance.
         */
        public PMPacketGetStock() {
                // Header plus terminator only; this request carries no parameters.
                super(ByteBuffer.allocateDirect(24), 65539);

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
