// Stand-in for the product's server (not available): fireworks (shows) with their positions, pods,
// racks and ignitions, kept in memory; locks for editing, new keys for new parts on save, and every
// change echoed to the clients.
package standin.server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class FireworksService {
    static final int FIREWORK = 0x20008, POS = 0x2000C, POD = 0x2000D, IGN = 0x2000E, RACK = 0x20011;
    /** Error code sent when another client holds the firework's lock, or the firework is unknown. */
    static final int LOCKED = 1, UNKNOWN = 2;
    /** Key tags of the four kinds of parts in SAVEFIREWORK, their IDCHANGE entities and packets. */
    private static final int[] PART_KEY = {0x1CA, 0xDA, 0xFB, 0xEE}, ENTITY = {3, 2, 4, 1}, PACKET = {POS, POD, RACK, IGN};
    private static final int P = 0, PD = 1, R = 2, I = 3;

    /** One stored part: its key and its fields (tag -> value bytes) as saved. */
    private static final class Part {
        int key;
        final Map<Integer, byte[]> f = new LinkedHashMap<>();
        Part(int key) { this.key = key; }
        int i32(int tag) { return f.containsKey(tag) ? ByteBuffer.wrap(f.get(tag)).getInt() : 0; }
    }

    private static final class Firework {
        final int key;
        String name = "", notes = "";
        int panel, created, modified, deleted;
        boolean timeByInTime, saved;
        Session lock;
        final Set<Session> readOnly = new HashSet<>();
        final List<List<Part>> parts = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        final int[] lastKey = new int[4];
        Firework(int key) { this.key = key; }
    }

    private final Server server;
    private final Map<Integer, Firework> fireworks = new LinkedHashMap<>();
    /** Sessions that asked for fireworks: the ones that can know a firework an echo is about. */
    private final Set<Session> clients = new HashSet<>();

    public FireworksService(Server s) {
        server = s;
        s.on(0x10006, this::update);
        s.on(0x10007, this::getFireworks);
        s.on(0x10020, this::open);
        s.on(0x10022, this::getInfo);
        s.on(0x1002E, this::close);
        s.on(0x10030, this::save);
    }

    private void join(Session from) {
        if (clients.add(from)) from.onClose(() -> left(from));
    }

    /** A connection ended: its locks are released and its never saved fireworks dropped. */
    private synchronized void left(Session s) {
        clients.remove(s);
        for (Firework fw : new ArrayList<>(fireworks.values())) {
            fw.readOnly.remove(s);
            if (fw.lock == s) unlock(fw);
        }
    }

    /** Releases the lock; others learn the show is editable again, a never saved one is dropped. */
    private void unlock(Firework fw) {
        fw.lock = null;
        if (fw.saved) echo(fw);
        else fireworks.remove(fw.key);
    }

    private static int now() { return (int) (System.currentTimeMillis() / 1000); }

    private static int keyOf(ByteBuffer p) {
        TlvReader r = new TlvReader(p.duplicate());
        return r.next() && r.tag() == 0x7FFF ? r.i32() : 0;
    }

    private static void error(Session from, int task, int code) {
        from.result(task, code, new Tlv().i16(0xD0, code).end());
    }

    /** A saved firework that is not deleted, or null. */
    private Firework live(int key) {
        Firework fw = fireworks.get(key);
        return fw != null && fw.saved && fw.deleted == 0 ? fw : null;
    }

    private synchronized void getFireworks(Session from, int task, ByteBuffer p) {
        join(from);
        for (Firework fw : fireworks.values())
            if (live(fw.key) != null) from.send(FIREWORK, task, fireworkPacket(fw, from));
        from.result(task);
    }

    private synchronized void getInfo(Session from, int task, ByteBuffer p) {
        join(from);
        Firework fw = fireworks.get(keyOf(p));
        if (fw != null && fw.saved) from.send(FIREWORK, task, fireworkPacket(fw, from));
        from.result(task);
    }

    /** Empty request: creates a firework (locked by its creator, listed once saved). With a key:
     *  the firework and all its parts; read-write takes the lock unless another client holds it. */
    private synchronized void open(Session from, int task, ByteBuffer p) {
        join(from);
        boolean ro = false;
        int key = 0;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7FFF) key = r.i32();
            else if (r.tag() == 0x7676) ro = r.i16() == 1;
        }
        if (key <= 0) {
            Firework fw = new Firework(server.nextKey("firework"));
            fw.created = fw.modified = now();
            fw.lock = from;
            fireworks.put(fw.key, fw);
            from.send(FIREWORK, task, new Tlv().key(fw.key).i32(0xC5, 0).end());
            from.result(task);
            return;
        }
        Firework fw = live(key);
        if (fw == null) {
            error(from, task, UNKNOWN);
            return;
        }
        if (ro || fw.lock != null && fw.lock != from) fw.readOnly.add(from);
        else {
            fw.lock = from;
            fw.readOnly.remove(from);
        }
        from.send(FIREWORK, task, fireworkPacket(fw, from));
        for (int kind = P; kind < I; kind++)
            for (Part part : fw.parts.get(kind)) from.send(PACKET[kind], 0, partPacket(fw, kind, part));
        for (Part ign : parentsFirst(fw.parts.get(I))) from.send(IGN, 0, partPacket(fw, I, ign));
        from.result(task);
    }

    private synchronized void close(Session from, int task, ByteBuffer p) {
        Firework fw = fireworks.get(keyOf(p));
        if (fw != null) {
            fw.readOnly.remove(from);
            if (fw.lock == from) unlock(fw);
        }
        from.result(task);
    }

    /** Rename, new notes, panel type or deletion of a saved firework. */
    private synchronized void update(Session from, int task, ByteBuffer p) {
        join(from);
        Firework fw = live(keyOf(p));
        if (fw == null) {
            error(from, task, UNKNOWN);
            return;
        }
        if (fw.lock != null && fw.lock != from) {
            error(from, task, LOCKED);
            return;
        }
        boolean dead = false;
        int panel = 0;
        boolean tbit = false;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            switch (r.tag()) {
                case 0xDEAD: dead = r.i16() == 1; break;
                case 0xB0: fw.name = r.str(); break;
                case 0xB1: fw.notes = r.str(); break;
                case 0xC4: tbit = r.i16() == 1; break;
                case 0xC0: panel = r.i32(); break;
            }
        }
        if (dead) fw.deleted = now();
        else {
            fw.panel = panel;
            fw.timeByInTime = tbit;
            fw.modified = now();
        }
        echo(fw);
        from.result(task);
    }

    /** The whole firework: head, then positions, pods, racks and ignitions. Parts with keys <= 0
     *  get new keys (references rewritten) and the saver is told each change by IDCHANGE. */
    private synchronized void save(Session from, int task, ByteBuffer p) {
        join(from);
        Firework fw = fireworks.get(keyOf(p));
        if (fw == null || fw.deleted != 0) {
            error(from, task, UNKNOWN);
            return;
        }
        if (fw.lock != null && fw.lock != from) {
            error(from, task, LOCKED);
            return;
        }
        List<List<Part>> parts = List.of(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
        Part cur = null;
        String name = "", notes = "";
        int panel = 0;
        boolean tbit = false;
        next:
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            for (int kind = P; kind <= I; kind++)
                if (r.tag() == PART_KEY[kind]) {
                    parts.get(kind).add(cur = new Part(r.i32()));
                    continue next;
                }
            if (cur != null) cur.f.put(r.tag(), r.raw());
            else if (r.tag() == 0xB0) name = r.str();
            else if (r.tag() == 0xB1) notes = r.str();
            else if (r.tag() == 0xC0) panel = r.i32();
            else if (r.tag() == 0xC4) tbit = r.i16() == 1;
        }
        List<Map<Integer, Integer>> rekey = new ArrayList<>();
        for (int kind = P; kind <= I; kind++) {
            Map<Integer, Integer> m = new HashMap<>();
            int last = fw.lastKey[kind];
            for (Part part : parts.get(kind)) last = Math.max(last, part.key);
            for (Part part : parts.get(kind))
                if (part.key <= 0) m.put(part.key, part.key = ++last);
            fw.lastKey[kind] = last;
            rekey.add(m);
        }
        for (Part pod : parts.get(PD)) rewrite(pod, 0xD4, rekey.get(P));
        for (Part rack : parts.get(R)) rewrite(rack, 0xF3, rekey.get(P));
        for (Part ign : parts.get(I)) {
            rewrite(ign, 0xE4, rekey.get(P));
            rewrite(ign, 0xE5, rekey.get(PD));
            rewrite(ign, 0xEC, rekey.get(R));
            rewrite(ign, 0xE7, rekey.get(I));
            rewrite(ign, 0xE8, rekey.get(I));
        }
        for (int kind = P; kind <= I; kind++) {
            fw.parts.get(kind).clear();
            fw.parts.get(kind).addAll(parts.get(kind));
            for (Map.Entry<Integer, Integer> e : rekey.get(kind).entrySet())
                from.keyChanged(ENTITY[kind], fw.key, e.getKey(), e.getValue());
        }
        fw.name = name;
        fw.notes = notes;
        fw.panel = panel;
        fw.timeByInTime = tbit;
        fw.modified = now();
        fw.saved = true;
        fw.lock = from;
        // The echo comes before the result: the saver's view marks itself clean on the result.
        echo(fw);
        from.result(task);
    }

    private static void rewrite(Part part, int tag, Map<Integer, Integer> keys) {
        Integer k = part.f.containsKey(tag) ? keys.get(part.i32(tag)) : null;
        if (k != null) part.f.put(tag, ByteBuffer.allocate(4).putInt(k).array());
    }

    /** FIREWORKUPDATE to every client that has fireworks, read-only for those without the lock. */
    private void echo(Firework fw) {
        for (Session s : clients) s.send(FIREWORK, 0, fireworkPacket(fw, s));
    }

    private byte[] fireworkPacket(Firework fw, Session to) {
        List<Part> igns = fw.parts.get(I);
        StockService stock = StockService.of(server);
        double price = 0;
        int length = 0;
        for (Part ign : igns) {
            float[] e = ign.f.containsKey(0xE0) && stock != null ? stock.priceDurationPrefire(ign.i32(0xE0)) : null;
            if (e != null) price += e[0];
            if (ign.i32(0xE8) == 0 || ign.i32(0xE8) == ign.key) length = Math.max(length, ign.i32(0xE3) + (e != null ? (int) e[1] : 0));
        }
        Tlv t = new Tlv().key(fw.key).str(0xB0, fw.name).str(0xB1, fw.notes);
        if (fw.lock != null && fw.lock != to || fw.readOnly.contains(to)) t.i16(0xB6, 1);
        t.i32(0xB8, fw.created).i32(0xB9, fw.modified);
        if (fw.deleted != 0) t.i32(0xBA, fw.deleted);
        if (fw.panel != 0) t.i32(0xC0, fw.panel);
        if (fw.timeByInTime) t.i16(0xC4, 1);
        return t.i32(0xC2, (int) Math.round(price * 100)).i32(0xC5, igns.size()).i32(0xC6, length).end();
    }

    /** A part as the client reads it: firework key, part key, then the saved fields. Positions get
     *  "no limit" for the pod and rack maxima (not saved by the client); a pod's base outlet is i16. */
    private static byte[] partPacket(Firework fw, int kind, Part part) {
        Tlv t = new Tlv().key(fw.key).key(part.key);
        for (Map.Entry<Integer, byte[]> e : part.f.entrySet()) {
            if (kind == PD && e.getKey() == 0xD2) t.i16(0xD2, ByteBuffer.wrap(e.getValue()).getInt());
            else t.raw(e.getKey(), e.getValue());
        }
        if (kind == P) t.i32(0x1C7, -1).i32(0x1C9, -1);
        return t.end();
    }

    /** Ignitions ordered so that every chain parent comes before its children. */
    private static List<Part> parentsFirst(List<Part> igns) {
        List<Part> out = new ArrayList<>(), left = new ArrayList<>(igns);
        Set<Integer> done = new HashSet<>(), all = new HashSet<>();
        for (Part ign : igns) all.add(ign.key);
        while (!left.isEmpty()) {
            int before = left.size();
            for (Part ign : new ArrayList<>(left)) {
                int parent = ign.i32(0xE8);
                if (parent == 0 || parent == ign.key || done.contains(parent) || !all.contains(parent)) {
                    out.add(ign);
                    done.add(ign.key);
                    left.remove(ign);
                }
            }
            if (left.size() == before) { out.addAll(left); break; } // a cycle: sent as it is
        }
        return out;
    }
}
