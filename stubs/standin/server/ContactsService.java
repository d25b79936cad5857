// Stand-in for the product's server (not available): contacts, contact groups, group membership
// and contact notes, kept in memory; every change is echoed to all clients.
package standin.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class ContactsService {
    static final int CONTACT = 0x20020, GROUP = 0x20021, GROUPREF = 0x20022, NOTE = 0x20023;
    private static final int CUSTOMER = 0x410, SUPPLIER = 0x411, EMPLOYEE = 0x412;
    private final Server server;
    /** contact key -> its fields (tag -> value bytes) as the client sent them, roles re-keyed. */
    private final Map<Integer, Map<Integer, byte[]>> contacts = new LinkedHashMap<>();
    private final Map<Integer, Integer> changeCounts = new LinkedHashMap<>();
    private final Map<Integer, Object[]> groups = new LinkedHashMap<>();  // key -> {name, note, parent}
    private final Set<List<Integer>> members = new HashSet<>();           // (group, contact)
    private final Map<Integer, Object[]> notes = new LinkedHashMap<>();   // key -> {owner, index, subject, text}

    ContactsService(Server s) {
        server = s;
        s.on(0x1000C, this::getContacts);
        s.on(0x1000D, this::getIdList);
        s.on(0x1000E, this::updateContact);
        s.on(0x10011, this::updateGroup);
        s.on(0x10013, this::groupRef);
        s.on(0x10014, this::updateNote);
        s.on(0x10015, this::getNotes);
    }

    private synchronized void getContacts(Session from, int task, ByteBuffer p) {
        for (int k : contacts.keySet()) from.send(CONTACT, 0, contactPacket(k));
        for (int k : groups.keySet()) from.send(GROUP, 0, groupPacket(k));
        from.result(task);
    }

    private synchronized void updateContact(Session from, int task, ByteBuffer p) {
        int key = 0;
        boolean dead = false;
        Map<Integer, byte[]> f = new LinkedHashMap<>();
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7FFF) key = r.i32();
            else if (r.tag() == 0xDEAD) dead = r.i16() == 1;
            else if (r.tag() == CUSTOMER || r.tag() == SUPPLIER || r.tag() == EMPLOYEE) {
                int role = r.i32();
                f.put(r.tag(), i32(role > 0 ? role : server.nextKey("role" + r.tag())));
            } else f.put(r.tag(), r.raw());
        }
        if (dead) {
            if (contacts.remove(key) != null) {
                for (List<Integer> m : new ArrayList<>(members))
                    if (m.get(1) == key) { members.remove(m); server.broadcast(GROUPREF, new Tlv().key(m.get(0)).key(key).dead().end()); }
                final int gone = key;
                notes.values().removeIf(n -> (int) n[0] == gone);
                server.broadcast(CONTACT, new Tlv().key(key).dead().end());
            }
        } else {
            if (!contacts.containsKey(key)) key = server.newKey(from, 8, "contact", key);
            contacts.put(key, f);
            changeCounts.merge(key, 1, Integer::sum);
            server.broadcast(CONTACT, contactPacket(key));
        }
        from.result(task);
    }

    private byte[] contactPacket(int key) {
        Tlv t = new Tlv().key(key);
        for (Map.Entry<Integer, byte[]> e : contacts.get(key).entrySet()) t.raw(e.getKey(), e.getValue());
        return t.i32(0x415, changeCounts.get(key)).end();
    }

    /** Answers with the keys of the contacts that match the name pattern and group or list type. */
    private synchronized void getIdList(Session from, int task, ByteBuffer p) {
        String pattern = "";
        int group = 0, listType = 0;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7272) pattern = r.str().trim().toLowerCase();
            else if (r.tag() == 0x4A0) group = r.i32();
            else if (r.tag() == 0x7373) listType = r.i32();
        }
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, byte[]>> e : contacts.entrySet()) {
            Map<Integer, byte[]> f = e.getValue();
            boolean c = f.containsKey(CUSTOMER), em = f.containsKey(EMPLOYEE), s = f.containsKey(SUPPLIER);
            if (group != 0 && !members.contains(List.of(group, e.getKey()))) continue;
            if (listType == 1 && !c || listType == 2 && !em || listType == 3 && !s || listType == 4 && (c || em || s)) continue;
            if (!pattern.isEmpty() && !searchText(f).contains(pattern)) continue;
            ids.add(e.getKey());
        }
        ids.sort(Comparator.comparing(k -> sortName(contacts.get(k))));
        ByteBuffer b = ByteBuffer.allocate(12 + 4 * ids.size());
        b.putInt(0).putShort((short) 0x7F32).putShort((short) ids.size());
        for (int k : ids) b.putInt(k);
        from.result(task, 0, b.putInt(0).array());
    }

    private static String s(Map<Integer, byte[]> f, int tag) {
        byte[] v = f.get(tag);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8);
    }

    /** Name, surname, nickname, company title, e-mail and city, lower case, for the text query. */
    private static String searchText(Map<Integer, byte[]> f) {
        return String.join("\n", s(f, 0x400), s(f, 0x401), s(f, 0x400) + " " + s(f, 0x401), s(f, 0x401) + " " + s(f, 0x400),
            s(f, 0x41B), s(f, 0x41C), s(f, 0x40E), s(f, 0x40A)).toLowerCase();
    }

    private static String sortName(Map<Integer, byte[]> f) {
        return (s(f, 0x401) + " " + s(f, 0x400)).trim().toLowerCase();
    }

    synchronized String name(int key) {
        Map<Integer, byte[]> f = contacts.get(key);
        return f == null ? "" : (s(f, 0x400) + " " + s(f, 0x401)).trim();
    }

    private synchronized void updateGroup(Session from, int task, ByteBuffer p) {
        int key = 0, parent = 0;
        boolean dead = false;
        String name = "", note = "";
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            switch (r.tag()) {
                case 0x7FFF: key = r.i32(); break;
                case 0xDEAD: dead = r.i16() == 1; break;
                case 0x4A1: name = r.str(); break;
                case 0x4A2: note = r.str(); break;
                case 0x4A3: parent = r.i32(); break;
            }
        }
        if (dead) deleteGroup(key);
        else if (parent != 0 && !groups.containsKey(parent) || Server.isBelow(groups, parent, key)) {
            from.result(task, 1, new byte[4]); // unknown parent, or a group moved below itself
            return;
        } else {
            if (!groups.containsKey(key)) key = server.newKey(from, 7, "group", key);
            groups.put(key, new Object[] {name, note, parent});
            server.broadcast(GROUP, groupPacket(key));
        }
        from.result(task);
    }

    private void deleteGroup(int key) {
        if (!groups.containsKey(key)) return;
        for (int child : new ArrayList<>(groups.keySet()))
            if ((int) groups.get(child)[2] == key) deleteGroup(child);
        groups.remove(key);
        members.removeIf(m -> m.get(0) == key);
        server.broadcast(GROUP, new Tlv().key(key).dead().end());
    }

    private byte[] groupPacket(int key) {
        Object[] g = groups.get(key);
        Tlv t = new Tlv().key(key).str(0x4A1, (String) g[0]).str(0x4A2, (String) g[1]);
        if ((int) g[2] != 0) t.i32(0x4A3, (int) g[2]);
        return t.end();
    }

    /** Group membership: KEY group, KEY contact, DEAD = remove. */
    private synchronized void groupRef(Session from, int task, ByteBuffer p) {
        int group = 0, contact = 0;
        boolean dead = false;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7FFF) { if (group == 0) group = r.i32(); else contact = r.i32(); }
            else if (r.tag() == 0xDEAD) dead = r.i16() == 1;
        }
        if (!groups.containsKey(group) || !contacts.containsKey(contact)) {
            from.result(task, 1, new byte[4]);
            return;
        }
        List<Integer> m = List.of(group, contact);
        if (dead ? members.remove(m) : members.add(m)) {
            Tlv t = new Tlv().key(group).key(contact);
            server.broadcast(GROUPREF, (dead ? t.dead() : t).end());
        }
        from.result(task);
    }

    private synchronized void updateNote(Session from, int task, ByteBuffer p) {
        int key = 0, owner = 0, index = 0;
        boolean dead = false;
        String subject = null, text = null;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            switch (r.tag()) {
                case 0x7FFF: key = r.i32(); break;
                case 0xDEAD: dead = r.i16() == 1; break;
                case 0x4E0: owner = r.i32(); break;
                case 0x4E1: index = r.len() == 4 ? r.i32() : r.i16(); break;
                case 0x4E2: subject = r.str(); break;
                case 0x4E3: text = r.str(); break;
            }
        }
        Object[] old = notes.get(key);
        if (dead) {
            if (old != null) {
                notes.remove(key);
                server.broadcast(NOTE, new Tlv().key(key).i32(0x4E0, (int) old[0]).dead().end());
            }
        } else {
            if (old != null && owner == 0) owner = (int) old[0];
            if (!contacts.containsKey(owner)) {
                from.result(task, 1, new byte[4]);
                return;
            }
            if (old == null) key = server.nextKey("note");
            notes.put(key, new Object[] {owner, index, subject != null ? subject : "", text != null ? text : ""});
            server.broadcast(NOTE, notePacket(key));
        }
        from.result(task);
    }

    private byte[] notePacket(int key) {
        Object[] n = notes.get(key);
        return new Tlv().key(key).i32(0x4E0, (int) n[0]).i32(0x4E1, (int) n[1]).str(0x4E2, (String) n[2]).str(0x4E3, (String) n[3]).end();
    }

    private synchronized void getNotes(Session from, int task, ByteBuffer p) {
        TlvReader r = new TlvReader(p);
        int contact = r.next() && r.tag() == 0x7FFF ? r.i32() : 0;
        for (Map.Entry<Integer, Object[]> e : notes.entrySet())
            if ((int) e.getValue()[0] == contact) from.send(NOTE, 0, notePacket(e.getKey()));
        from.result(task);
    }

    static byte[] i32(int v) { return ByteBuffer.allocate(4).putInt(v).array(); }
}
