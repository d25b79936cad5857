/*
 * Serializes an event as tag-length-value fields starting at buffer offset 20. bufferSize walks
 * the same data first to size the buffer. After the key comes either a single field for a deleted
 * event, or the full event. The full event holds type, name, note, location, status, start and end
 * in GMT, the all-day flag, three budgets as floats, and then one field group per staff entry and
 * per expense. Writing can also change the event itself: an end time before the start is reset
 * first.
 */
package se.quamedex.pyromgr.net;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Calendar;
import java.util.TimeZone;

import se.quamedex.pyromgr.client.event.EventExpenseInterface;
import se.quamedex.pyromgr.client.event.EventInterface;
import se.quamedex.pyromgr.client.event.EventStaffInterface;

public class PMPacketUpdateEvent extends PMPacketTask {

	/**
	 * The buffer size must come from a static call inside the super argument, because nothing can
	 * run before the superclass constructor.
	 */
	public PMPacketUpdateEvent(EventInterface eventInterface) {
		// Room for the UTF-8 text, staff and expenses is added on top of a 1024-byte base.
		super(ByteBuffer.allocateDirect(bufferSize(eventInterface)), 65600);

		ByteBuffer bb = getBuffer();
		int p = bb.position();
		bb.position(20);

		Charset charset = null;
		try {
			charset = Charset.forName("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		
		/* Event primary key */
		bb.putShort((short) 32767);
		bb.putShort((short) 4);
		bb.putInt(eventInterface.getKey());
		
		if (!eventInterface.isDeleted()) {
			/* Event type */
			if (eventInterface.getType() != null) {
				bb.putShort((short) 8193);
				bb.putShort((short) 4);
				bb.putInt(eventInterface.getType().getKey());
			}
			/* Name */
			ByteBuffer eaName = charset.encode(eventInterface.getName());
			// The name is always written, even with count 0.
			bb.putShort((short) 8192);
			bb.putShort((short) eaName.remaining());
			bb.put(eaName);
			/* Note */
			ByteBuffer eaNote = charset.encode(eventInterface.getNote());
			if (eaNote.remaining() > 0) {
				bb.putShort((short) 8197);
				bb.putShort((short) eaNote.remaining());
				bb.put(eaNote);
			}
			/* Location */
			if (eventInterface.getLocation() != null) {
				bb.putShort((short) 30069);
				bb.putShort((short) 4);
				bb.putInt(eventInterface.getLocation().getKey());
			}
			/* Status */
			bb.putShort((short) 8195);
			bb.putShort((short) 2);
			bb.putShort((short) eventInterface.getStatus());
			/* Start */
			if (eventInterface.getStart() > eventInterface.getEnd()) {
				// The end is moved to exactly one hour (3,600,000 ms) after the start. This is
				// done on the event object itself, not only in the packet.
				eventInterface.setDuration(eventInterface.getStart(), eventInterface.getStart() + 60 * 60 * 1000);
			}
			// A GMT calendar makes the written date and time independent of the local time zone.
			Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("GMT"));
			cal.setTimeInMillis(eventInterface.getStart());
			// Start and end share the same tag and differ only by order: start comes first. Each
			// carries two ints, the date then the time of day.
			bb.putShort((short) 29812);
			bb.putShort((short) (4 + 4));
			// The date is packed as year*10000 + month*100 + day. Calendar months start at 0,
			// hence the +1, so the third month's fifth day gives year*10000 + 305.
			bb.putInt(cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
			// The time is packed the same way, so 14:05:09 becomes 140509.
			bb.putInt(cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND));
			/* End */
			cal.setTimeInMillis(eventInterface.getEnd());
			bb.putShort((short) 29812);
			bb.putShort((short) (4 + 4));
			bb.putInt(cal.get(Calendar.YEAR) * 10000 + (cal.get(Calendar.MONTH) + 1) * 100 + cal.get(Calendar.DAY_OF_MONTH));
			bb.putInt(cal.get(Calendar.HOUR_OF_DAY) * 10000 + cal.get(Calendar.MINUTE) * 100 + cal.get(Calendar.SECOND));
			/* All day */
			if (eventInterface.isAllDay()) {
				bb.putShort((short) 8196);
				bb.putShort((short) 2);
				bb.putShort((short) 1);
			}
			/* Budget */
			bb.putShort((short) 8198);
			bb.putShort((short) 4);
			bb.putFloat((float) eventInterface.getBudget());
			/* Staff budget */
			bb.putShort((short) 8199);
			bb.putShort((short) 4);
			bb.putFloat((float) eventInterface.getStaffBudget());
			/* Fireworks budget */
			bb.putShort((short) 8200);
			bb.putShort((short) 4);
			bb.putFloat((float) eventInterface.getFireworksBudget());
			/* Staff */
			EventStaffInterface eventStaff;
			int s, es;
			// The list size is read once at the start, and null entries are skipped without
			// writing anything.
			for (s = 0, es = eventInterface.getStaff().size(); s < es; s++) {
				if ((eventStaff = (EventStaffInterface) eventInterface.getStaff().get(s)) == null) continue;
				// Each staff group starts with its own key followed by the contact key, which is
				// how its fields are told apart from the next group.
				bb.putShort((short) 8240);
				bb.putShort((short) 4);
				bb.putInt(eventStaff.getKey());
				bb.putShort((short) 8241);
				bb.putShort((short) 4);
				bb.putInt(eventStaff.getContact().getKey());
				if (eventStaff.inCharge()) {
					bb.putShort((short) 8242);
					bb.putShort((short) 2);
					bb.putShort((short) 1);
				}
				// Allowance and remuneration below 0.01 are left out rather than sent as zero.
				if (eventStaff.getAllowance() >= 0.01) {
					bb.putShort((short) 8244);
					bb.putShort((short) 4);
					bb.putFloat((float) eventStaff.getAllowance());
				}
				if (eventStaff.getRemuneration() >= 0.01) {
					bb.putShort((short) 8243);
					bb.putShort((short) 4);
					bb.putFloat((float) eventStaff.getRemuneration());
				}
				ByteBuffer eaStaffNote = charset.encode(eventStaff.getNote());
				if (eaStaffNote.remaining() > 0) {
					bb.putShort((short) 8245);
					bb.putShort((short) eaStaffNote.remaining());
					bb.put(eaStaffNote);
				}
			}
			/* Expenses */
			EventExpenseInterface eventExpense;
			for (s = 0, es = eventInterface.getExpenses().size(); s < es; s++) {
				if ((eventExpense = (EventExpenseInterface) eventInterface.getExpenses().get(s)) == null) continue;
				// Each expense group starts with its key. Amount, price and the included flag (1
				// or 0) are always present; name and note only when non-empty.
				bb.putShort((short) 8208);
				bb.putShort((short) 4);
				bb.putInt(eventExpense.getKey());
				ByteBuffer eaExpenseName = charset.encode(eventExpense.getName());
				if (eaExpenseName.remaining() > 0) {
					bb.putShort((short) 8209);
					bb.putShort((short) eaExpenseName.remaining());
					bb.put(eaExpenseName);
				}
				bb.putShort((short) 8210);
				bb.putShort((short) 4);
				bb.putFloat((float) eventExpense.getAmount());
				bb.putShort((short) 8211);
				bb.putShort((short) 4);
				bb.putFloat((float) eventExpense.getPrice());
				ByteBuffer eaExpenseNote = charset.encode(eventExpense.getNote());
				if (eaExpenseNote.remaining() > 0) {
					bb.putShort((short) 8212);
					bb.putShort((short) eaExpenseNote.remaining());
					bb.put(eaExpenseNote);
				}
				bb.putShort((short) 8213);
				bb.putShort((short) 2);
				bb.putShort((short) (eventExpense.isIncluded() ? 1 : 0));
			}
		} else {
			// A deleted event sends only this one field with value 1 after the key.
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

	/**
	 * The size starts at 1024 plus the UTF-8 bytes of the name and note. Each non-null staff entry
	 * adds 42: key 8, contact 8, in-charge flag 6, allowance 8, remuneration 8, and the note
	 * header 4. Each expense adds 38: key 8, name header 4, amount 8, price 8, note header 4,
	 * included flag 6. Text bytes are added on top of both, and null entries are skipped just as
	 * the constructor skips them.
	 */
	private static int bufferSize(EventInterface eventInterface) {
		Charset charset = Charset.forName("UTF-8");
		int size = 1024 + eventInterface.getName().getBytes(charset).length + eventInterface.getNote().getBytes(charset).length;
		EventStaffInterface eventStaff;
		EventExpenseInterface eventExpense;
		int s, es;
		for (s = 0, es = eventInterface.getStaff().size(); s < es; s++) {
			if ((eventStaff = (EventStaffInterface) eventInterface.getStaff().get(s)) == null) continue;
			size += 42 + eventStaff.getNote().getBytes(charset).length;
		}
		for (s = 0, es = eventInterface.getExpenses().size(); s < es; s++) {
			if ((eventExpense = (EventExpenseInterface) eventInterface.getExpenses().get(s)) == null) continue;
			size += 38 + eventExpense.getName().getBytes(charset).length + eventExpense.getNote().getBytes(charset).length;
		}
		return size;
	}
}
