// Stand-in for the product's server (not available): events (with staff and expenses), event types
// and the calendar's month states computed from the stored events; every change is echoed to all
// clients, and month states a client asked for are sent again when an event changes them.
package standin.server;

import java.nio.ByteBuffer;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class EventsService {
    static final int EVENT = 0x20030, MONTHSTATE = 0x20031, EVENTTYPE = 0x20032;
    private static final int DATETIME = 0x7474, STAFF = 0x2030, EXPENSE = 0x2010;
    private final Server server;
    private final Map<Integer, String> types = new LinkedHashMap<>();
    private final Map<Integer, Event> events = new LinkedHashMap<>();

    /** One stored event: its fields as sent (staff and expense keys made positive), start and end in GMT seconds. */
    private static final class Event {
        final List<Object[]> fields = new ArrayList<>(); // {tag, value bytes}
        long start, end;
    }

    EventsService(Server s) {
        server = s;
        s.on(0x10044, this::getTypes);
        s.on(0x10045, this::updateType);
        s.on(0x10040, this::updateEvent);
        s.on(0x10041, this::getEvents);
        s.on(0x10043, this::getMonthState);
    }

    private synchronized void getTypes(Session from, int task, ByteBuffer p) {
        for (Map.Entry<Integer, String> e : types.entrySet()) from.send(EVENTTYPE, 0, new Tlv().key(e.getKey()).str(0x2002, e.getValue()).end());
        from.result(task);
    }

    private synchronized void updateType(Session from, int task, ByteBuffer p) {
        int key = 0;
        String name = "";
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7FFF) key = r.i32();
            else if (r.tag() == 0x2002) name = r.str();
        }
        if (!types.containsKey(key)) key = server.nextKey("eventtype");
        types.put(key, name);
        server.broadcast(EVENTTYPE, new Tlv().key(key).str(0x2002, name).end());
        from.result(task);
    }

    private synchronized void updateEvent(Session from, int task, ByteBuffer p) {
        int key = 0, dates = 0;
        boolean dead = false;
        Event e = new Event();
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7FFF) key = r.i32();
            else if (r.tag() == 0xDEAD) dead = r.i16() == 1;
            else if ((r.tag() == STAFF || r.tag() == EXPENSE) && r.i32() <= 0)
                e.fields.add(new Object[] {r.tag(), ContactsService.i32(server.nextKey(r.tag() == STAFF ? "staff" : "expense"))});
            else {
                if (r.tag() == DATETIME) {
                    ByteBuffer v = ByteBuffer.wrap(r.raw());
                    int date = v.getInt(), time = v.remaining() >= 4 ? v.getInt() : dates == 0 ? 0 : 235959;
                    if (dates++ == 0) e.start = seconds(date, time);
                    else e.end = seconds(date, time);
                }
                e.fields.add(new Object[] {r.tag(), r.raw()});
            }
        }
        Event old = events.get(key);
        if (dead) {
            if (old != null) {
                events.remove(key);
                server.broadcast(EVENT, new Tlv().key(key).dead().end());
                monthStatesChanged(old, null);
            }
        } else if (dates != 2 || e.end < e.start) {
            from.result(task, 1, new byte[4]); // an event needs a start and an end not before it
            return;
        } else {
            if (old == null) key = server.newKey(from, 10, "event", key);
            events.put(key, e);
            server.broadcast(EVENT, packet(key, e));
            monthStatesChanged(old, e);
        }
        from.result(task);
    }

    /** Date yyyymmdd and time hhmmss, both GMT, as seconds since 1970. */
    private static long seconds(int date, int time) {
        return LocalDateTime.of(date / 10000, date / 100 % 100, date % 100, time / 10000, time / 100 % 100, time % 100)
            .toEpochSecond(ZoneOffset.UTC);
    }

    private static byte[] packet(int key, Event e) {
        Tlv t = new Tlv().key(key);
        for (Object[] f : e.fields) t.raw((int) f[0], (byte[]) f[1]);
        return t.end();
    }

    /** Every event overlapping [from 00:00:00, to 23:59:59] GMT. */
    private synchronized void getEvents(Session from, int task, ByteBuffer p) {
        TlvReader r = new TlvReader(p);
        while (r.next() && r.tag() != DATETIME) ;
        ByteBuffer v = ByteBuffer.wrap(r.raw());
        long first = seconds(v.getInt(), 0), last = seconds(v.getInt(), 235959);
        for (Map.Entry<Integer, Event> e : events.entrySet())
            if (e.getValue().start <= last && e.getValue().end >= first) from.send(EVENT, 0, packet(e.getKey(), e.getValue()));
        from.result(task);
    }

    private synchronized void getMonthState(Session from, int task, ByteBuffer p) {
        int month = 0, offset = 0;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == DATETIME) month = r.i32();
            else if (r.tag() == 0x7475) offset = r.i32();
        }
        from.flags.add("monthstate " + month + " " + offset);
        from.send(MONTHSTATE, 0, monthState(month, offset));
        from.result(task);
    }

    /** The month (yyyymm01) echoed with the client's UTC offset and bit d set for each day d (local time) with events. */
    private byte[] monthState(int month, int offset) {
        LocalDate first = LocalDate.of(month / 10000, month / 100 % 100, 1), last = first.plusMonths(1).minusDays(1);
        int mask = 0;
        for (Event e : events.values()) {
            LocalDate s = LocalDate.ofEpochDay(Math.floorDiv(e.start + offset, 86400));
            LocalDate t = LocalDate.ofEpochDay(Math.floorDiv(e.end + offset, 86400));
            for (LocalDate d = s.isBefore(first) ? first : s; !d.isAfter(t) && !d.isAfter(last); d = d.plusDays(1))
                mask |= 1 << d.getDayOfMonth();
        }
        if (mask != 0) mask |= 1;
        return new Tlv().i32(DATETIME, month).i32(0x7475, offset).i32(0x2003, mask).end();
    }

    /** Sends the month states clients asked for again when an event change touches their months. */
    private void monthStatesChanged(Event before, Event after) {
        for (Session s : server.sessions())
            for (String f : s.flags) {
                if (!f.startsWith("monthstate ")) continue;
                String[] w = f.split(" ");
                int month = Integer.parseInt(w[1]), offset = Integer.parseInt(w[2]);
                long from = seconds(month, 0) - offset, to = seconds(month, 0) + 31L * 86400 + 86400;
                if (before != null && before.start <= to && before.end >= from || after != null && after.start <= to && after.end >= from)
                    s.send(MONTHSTATE, 0, monthState(month, offset));
            }
    }
}
