/*
 * Serializes a contact note as tag-length-value fields starting at buffer offset 20. The three
 * shorter constructors all feed the six-argument one, which does the writing. The interface
 * constructor copies every value from the note. The two key-and-index forms pass owner 0, no note
 * text and not deleted, so they send only the key, index and at most the subject.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;

import se.quamedex.pyromgr.client.contacts.ContactNoteInterface;

public class PMPacketUpdateContactNote extends PMPacketTask {
	public PMPacketUpdateContactNote(ContactNoteInterface contactNote) {
		this	(	contactNote.getKey(),
					contactNote.getOwner(),
					contactNote.getIndex(),
					contactNote.getSubject(),
					contactNote.getNote(),
					contactNote.isDeleted()
				);
	}
	
	public PMPacketUpdateContactNote(int key, int index) {
		// With a null subject and note, only the key and index fields are written.
		this(key, 0, index, null, null, false);
	}

	public PMPacketUpdateContactNote(int key, int index, String subject) {
		this(key, 0, index, subject, null, false);
	}
	
	/**
	 * Example: a 20-character subject and a 100-character note give 1024 + 60 + 300 = 1384 bytes.
	 * Three bytes covers the UTF-8 size of any single Java char.
	 */
	public PMPacketUpdateContactNote(int key, int owner, int index, String subject, String note, boolean delete) {
		// The buffer grows by three bytes per subject and note character on top of a 1024-byte
		// base, to leave room for the encoded subject and note.
		super(ByteBuffer.allocateDirect(1024 + (note != null ? note.length() * 3 : 0)
				+ (subject != null ? subject.length() * 3 : 0)), 65556);

		ByteBuffer bb = getBuffer();

		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		int p = bb.position();
		bb.position(20);
		
		/* Contact note primary key */
		bb.putShort((short) 32767);
		bb.putShort((short) 4);
		bb.putInt(key);
		
		if (!delete) {
			/* Contact owner */
			if (owner != 0) {
				bb.putShort((short) 1248);
				bb.putShort((short) 4);
				bb.putInt(owner);
			}
			/* Index */
			bb.putShort((short) 1249);
			bb.putShort((short) 2);
			// The index is always sent, cast to a short, so only its low 16 bits survive.
			bb.putShort((short) index);
			ByteBuffer eaSubject = null;
			// The subject and note are written whenever they are non-null, even if empty. This
			// differs from the other packets, which skip empty text.
			if (subject != null) {
				eaSubject = charset.encode(subject);
				bb.putShort((short) 1250);
				bb.putShort((short) eaSubject.remaining());
				bb.put(eaSubject);
			}
			if (note != null) {
				ByteBuffer eaNote = charset.encode(note);
				bb.putShort((short) 1251);
				bb.putShort((short) eaNote.remaining());
				bb.put(eaNote);
			}
		} else {
			// A deleted note sends only this one field with value 1 after the key.
			bb.putShort((short) -8531);
			bb.putShort((short) 2);
			bb.putShort((short) 1);
		}
		
		/* End of packet */
		bb.putInt(0);

		// The length counts bytes after offset 20, including the end marker.
		setLength(bb.position() - 20);
		bb.position(p);
	}
}
