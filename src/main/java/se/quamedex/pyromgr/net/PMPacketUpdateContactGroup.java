/*
 * Serializes a contact group as tag-length-value fields starting at buffer offset 20. The group
 * key comes first. A deleted group gets a single extra field; otherwise the packet holds the name,
 * an optional note and an optional parent key. Four zero bytes end the packet, and the buffer
 * position is restored afterwards.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.contacts.ContactGroupInterface;

public class PMPacketUpdateContactGroup extends PMPacketTask {
	public PMPacketUpdateContactGroup(ContactGroupInterface contactGroup) {
		super(ByteBuffer.allocateDirect(512), 65553);

		ByteBuffer bb = getBuffer();
		
		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		int p = bb.position();
		bb.position(20);
		
		/* Contact group primary key */
		bb.putShort((short) 32767);
		bb.putShort((short) 4);
		bb.putInt(contactGroup.getKey());
		
		if (!contactGroup.isDeleted()) {
			String name		= contactGroup.getName();
			String note		= contactGroup.getNote();
			// The limits are in Java chars, not bytes. Forty two-byte UTF-8 characters still
			// encode to 80 bytes.
			if (name.length() > 40) name = name.substring(0, 40);
			if (note.length() > 64) note = note.substring(0, 64);
	
			/* Name */
			ByteBuffer eaName = charset.encode(name);
			bb.putShort((short) 1185);
			bb.putShort((short) eaName.remaining());
			// The name is always written, with count 0 when it is empty.
			bb.put(eaName);
			
			/* Note */
			ByteBuffer eaNote = charset.encode(note);
			if (eaNote.remaining() > 0) {
				bb.putShort((short) 1186);
				bb.putShort((short) eaNote.remaining());
				bb.put(eaNote);
			}
			/* Parent */
			if (contactGroup.getParent() != null && contactGroup.getParent().getKey() > 0) {
				bb.putShort((short) 1187);
				bb.putShort((short) 4);
				bb.putInt(contactGroup.getParent().getKey());
			}
		} else {
			bb.putShort((short) -8531);
			bb.putShort((short) 2);
			bb.putShort((short) 1);
		}
		
		/* End of packet */
		bb.putInt(0);

		setLength(bb.position() - 20);
		bb.position(p);
	}
}
