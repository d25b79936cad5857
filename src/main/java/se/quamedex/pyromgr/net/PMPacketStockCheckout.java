/*
 * Builds a stock checkout packet and parses checkout updates, both using tagged records of a short
 * tag, a short byte length and the value, ended by a zero tag. The outgoing body, after a 20-byte
 * header area, holds key, optional firework reference, name and note records, a zero int, then one
 * key-and-count int pair per effect counter and two zero ints. parse reads only tagged records and
 * stores each recognised one into the given checkout.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.ServerConnectionInterface;
import se.quamedex.pyromgr.client.stock.StockCheckoutInterface;
import se.quamedex.pyromgr.client.stock.StockEffectCounter;

public class PMPacketStockCheckout extends PMPacketTask implements PMProtocol {

	public PMPacketStockCheckout(StockCheckoutInterface stockCheckout) {
		// The size estimate allows 4 bytes per name and note char plus 8 per effect and one extra
		// pair; a 6-char name, an empty note and 3 effects give 40 + 24 + 0 + 32 = 96.
		super(ByteBuffer.allocateDirect(40 + stockCheckout.getName().length()*4 + stockCheckout.getNote().length()*4 + (stockCheckout.getEffectCount()+1)*8), CHDR_STOCKCHECKOUT);
		ByteBuffer buf = getBuffer();
		
		int savePos = buf.position();
		buf.position(20);
	
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		buf.putShort(DATA_KEY);
		buf.putShort((short)4);
		buf.putInt(stockCheckout.getKey());
				
		if (stockCheckout.getFirework() != null) {
			buf.putShort(DATA_STOCK_CO_FWK);	// Firework REFKEY
			buf.putShort((short)4);
			buf.putInt(stockCheckout.getFirework().getKey());
		}

		
		ByteBuffer name = charset.encode(stockCheckout.getName());
		if (name.remaining() > 0) {
			buf.putShort(DATA_STOCK_CO_NAME);
			
			buf.putShort((short)name.remaining());
			buf.put(name);
		}
		
		ByteBuffer notes = charset.encode(stockCheckout.getNote());
		if (notes.remaining() > 0) {
			buf.putShort(DATA_STOCK_CO_NOTE);
			buf.putShort((short)notes.remaining());
			buf.put(notes);
		}

				
		// list
		buf.putInt(0);

		// Each counter is written as its effect key then its count, in getCounterAt order.
		int nEffects = stockCheckout.getEffectCount();
		for (int i=0;i<nEffects;i++) {
			StockEffectCounter sec = stockCheckout.getCounterAt(i);
			buf.putInt(sec.getEffect().getKey());
			buf.putInt(sec.getCount());
		}
		

	
		// end
		buf.putInt(0);
		buf.putInt(0);

		
		
		setLength(buf.position()-20);

		buf.position(savePos);
	
	}

	public static boolean parse(ServerConnectionInterface si, ByteBuffer hdr, ByteBuffer data, StockCheckoutInterface checkout) {
		int packetType = hdr.getInt(0);
		// The packet type is read from the first int of the header buffer without moving its
		// position.
		if (packetType != SHDR_STOCKCHECKOUTUPDATE) throw new IllegalArgumentException("PMPacketStockCheckout.parse(). Supplied data is not a checkout update ("+hdr.getInt(0)+" != "+SHDR_STOCKCHECKOUTUPDATE+")!");
		ByteBuffer dbuf = data;

		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {

		}

		short attr = dbuf.getShort();
		int len = dbuf.getShort();

		
		while (attr != 0) {
			
			switch (attr) {

				
			// Int-valued cases read four bytes without consulting len.
			case DATA_KEY:
				checkout.setKey(dbuf.getInt());
				break;
				
			case DATA_STOCK_CO_FWK:
				checkout.setFirework(si.getFireworksHandler().getFirework(dbuf.getInt(), checkout));
				break;
				
			// String records are decoded by narrowing the limit to len bytes, which leaves the
			// position just after the string, and then restoring the old limit.
			case DATA_STOCK_CO_NAME: {
				int lim = dbuf.limit();
				dbuf.limit(dbuf.position() + len);
				checkout.setName(charset.decode(dbuf).toString());
				dbuf.limit(lim);
			}
				break;
				
			case DATA_STOCK_CO_NOTE: {
				int lim = dbuf.limit();
				dbuf.limit(dbuf.position() + len);
				checkout.setNote(charset.decode(dbuf).toString());
				dbuf.limit(lim);
			}
				break;
				
			case DATA_STOCK_CO_WHOSTR: {
				int lim = dbuf.limit();
				dbuf.limit(dbuf.position() + len);
				checkout.setCreator(charset.decode(dbuf).toString());
				dbuf.limit(lim);
			}
			break;

			case DATA_STOCK_CO_WHO: // USER REFKEY
				checkout.setCreator(dbuf.getInt());
				break;
				
			case DATA_STOCK_CO_WHEN:
				checkout.setCreated(dbuf.getInt());
				break;

			case DATA_STOCK_CO_MODWHEN:
				checkout.setModified(dbuf.getInt());
				break;

			case DATA_STOCK_CO_MODWHO: // USER REFKEY
				checkout.setModifier(dbuf.getInt());
				break;

				
			default:
				// Unknown value! Skip to next element...
				dbuf.position(dbuf.position() + len);
			}
			
			attr = dbuf.getShort();
			len = dbuf.getShort();
		}

		
		return true;
	}

}
