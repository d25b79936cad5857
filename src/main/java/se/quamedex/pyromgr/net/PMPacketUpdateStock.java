/*
 * Builds an update packet for one stock effect in a buffer supplied by the caller. The effect is
 * written as a run of tagged fields after a 20-byte header that is filled in through setLength and
 * setTask. Each field is a short tag, a short byte length and the value, starting with the record
 * key under tag 0x7fff and ending with a zero int. The constructor that takes an effect encodes
 * and packs it at once. pack may run only once per instance.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.stock.StockEffect;

/** An existing stock item update.
 * 
 */
public class PMPacketUpdateStock extends PMPacket {	
	/**
	 * Set by the first pack call, so a second call throws instead of appending another terminator
	 * and rewriting the length.
	 */
	private boolean mIsPacked = false;
	
	public PMPacketUpdateStock(final ByteBuffer bb) {
		// Leaves the buffer as given, with no fields written.
		this(bb, null);
	}
	
	public PMPacketUpdateStock(final ByteBuffer bb, final StockEffect effect) {
		super(bb, 65540);
		            
		if(effect != null) {
			// Packing happens inside storeEffect, so the caller must not pack a packet built with
			// an effect again.
			storeEffect(effect);
		}

	}
	
	private void storeEffect(final StockEffect effect) {
		ByteBuffer bb = getBuffer();
		Charset charset = null;
		
		try {
			charset = Charset.forName("UTF-8");
		} catch(Exception ex) {
			throw new RuntimeException(ex);
		}
		
		// Saved so the caller's buffer position can be put back once all fields and the header
		// length are in place.
		final int restoreLocation = bb.position();
		//Skip the 20 byte header, it is written later
		bb.position(20);
		
		//Record key
		bb.putShort((short) 0x7fff);
        bb.putShort((short) 0x0004);
        bb.putInt(effect.getKey());

        // Optional values are left out when not set: the order number when it encodes to no bytes,
        // batch and minimum sizes when not above zero, net explosive when zero, and the sale flag
        // when false. A null class, category or manufacturer is sent as 0.
        if(!effect.isDeleted()) {
        
			//Part 1
				 bb.putShort((short) 0x00f1);
				 bb.putShort((short) 0x0004);
				 bb.putInt(effect.getStockClass() != null?effect.getStockClass().getKey():0);
				 ByteBuffer str = charset.encode(effect.getArtNo());
				 bb.putShort((short) 0x00f2);
				 bb.putShort((short) str.remaining());
				 bb.put(str);
			//Part 2
				 str = charset.encode(effect.getOrderNo());
				if(str.remaining() > 0) {
					 bb.putShort((short) 0x00f3);
					 bb.putShort((short) str.remaining());
					 bb.put(str);
				}
				 bb.putShort((short) 0x010d);
				 bb.putShort((short) 0x0004);
				 bb.putInt(effect.getCategory() != null?effect.getCategory().getValue():0);				 
				 bb.putShort((short) 0x010e);
				 bb.putShort((short) 0x0004);	
				 bb.putInt(effect.getManufacturer() != null?effect.getManufacturer().getKey():0);				 
			 bb.putShort((short) 0x00fa);
			 bb.putShort((short) 0x0004);	
			 bb.putInt(effect.getDuration());	
			 str = charset.encode(effect.getName());
			 bb.putShort((short) 0x00f4);
			 bb.putShort((short) str.remaining());
			 bb.put(str);


			//Part 3
				 bb.putShort((short) 0x0100);
				 bb.putShort((short) 0x0004);
				 // Prices are narrowed to float and sent as 4 raw bytes under a length of 4.
				 bb.putFloat((float) effect.getInPrice());
				if (effect.getInOrderBatch() > 0) {	 
					 bb.putShort((short) 0x00ff);
					 bb.putShort((short) 0x0004);
					 bb.putInt(effect.getInOrderBatch());
				}
				if (effect.getInOrderMin() > 0) {
					 bb.putShort((short) 0x00fe);
					 bb.putShort((short) 0x0004);
					 bb.putInt(effect.getInOrderMin());
				}
				if (effect.isForSale()) {
					 bb.putShort((short) 0x0101);
					 bb.putShort((short) 0x0002);
					 bb.putShort((short) 0x1);
				}
			//Part 4
				 bb.putShort((short) 0x0104);
				 bb.putShort((short) 0x0004);	
				 bb.putFloat((float) effect.getWholesalePrice());
				if (effect.getOutOrderBatch() > 0) {		 
					 bb.putShort((short) 0x0103);
					 bb.putShort((short) 0x0004);
					 bb.putInt(effect.getOutOrderBatch());	
				}
				if (effect.getOutOrderMin() > 0) {	
					 bb.putShort((short) 0x0102);
					 bb.putShort((short) 0x0004);	
					 bb.putInt(effect.getOutOrderMin());
				}
				 bb.putShort((short) 0x0105);
				 bb.putShort((short) 0x0004);
				 bb.putFloat((float) effect.getOutPrice());
			 bb.putShort((short) 0x00f9);
			 bb.putShort((short) 0x0004);	
			 bb.putInt(effect.getPrefire());			 
			 bb.putShort((short) 0x00f8);
			 bb.putShort((short) 0x0004);	
			 bb.putInt(effect.getNumShots());
			//Part 5
				 bb.putShort((short) 0x00f5);
				 bb.putShort((short) 0x0004);	
				 bb.putInt(effect.getSize());			 
				 bb.putShort((short) 0x00f6);
				 bb.putShort((short) 0x0004);	
				 bb.putInt(effect.getWeight());			 
				if (effect.getNetExplosive() != 0) {	
					 bb.putShort((short) 0x00f7);
					 bb.putShort((short) 0x0004);	
					 bb.putInt(effect.getNetExplosive());
				}
				 bb.putShort((short) 0x010a);
				 bb.putShort((short) 0x0004);	
				 bb.putInt(effect.getColor());
			//Part 6
				 bb.putShort((short) 0x00fb);
				 bb.putShort((short) 0x0004);	
				 bb.putInt(effect.getStockCount());			 
				 bb.putShort((short) 0x00fc);
				 bb.putShort((short) 0x0004);	
				 bb.putInt(effect.getStockLimit());			 
			//Notes
				str = charset.encode(effect.getNotes());
				bb.putShort((short) 0x010f);
				bb.putShort((short) str.remaining());
				bb.put(str);
        } else {
        	
        	// A deleted effect sends only the key and this flag, a 2-byte value of 1.
        	bb.putShort((short) 0xdead);
			bb.putShort((short) 0x0002);
			bb.putShort((short) 0x1);
        	
        }
		
		pack();
		// Overrides the position 0 that pack leaves, so the caller's original position is
		// restored.
		bb.position(restoreLocation);
	}
	
	/** Pack the data into bytes on the net it will be sent later.
	 * 
	 * @return The packed packet size (Must be packed only once)
	 * @throws IllegalStateException If already packed
	 */
	public int pack() {
		if(!mIsPacked) {
			mIsPacked = true;
			ByteBuffer bb = getBuffer();
			bb.putInt(0); //Empty tag as end of packet
			// Counts only the bytes after the 20-byte header. For a deleted effect that is 8 for
			// the key, 6 for the flag and 4 for the terminator, so len is 18 and the method
			// returns 38.
			final int len = bb.position() - 20;
			setLength(len);
			setTask(getSeqNum());
			// Rewinds to the start of the header.
			bb.position(0);
			return len + 20;
		}
		throw new IllegalStateException("Attempted to pack an already packed data packet.");
	}

}
