// Stand-in for the product's server (not available): stock effects, effect chains and stock
// checkouts, kept in memory; every change is echoed to every client that has opened its stock.
package standin.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

public final class StockService {
    static final int STOCK = 0x20004, CHAIN = 0x2001A, CHECKOUT = 0x2001B;
    /** Sessions that sent GETSTOCK: only they have a stock to take stock packets. */
    static final String FLAG = "stock";
    private static final Map<Server, StockService> OF = new WeakHashMap<>();
    /** Fields of an effect in the order STOCKUPDATE sends them; the i32 ones marked optional in an
     *  update are sent as 0 when absent so other clients drop old values too. */
    private static final int[] FIELDS = {0xF1, 0xF2, 0xF3, 0x10D, 0x10E, 0xFA, 0xF4, 0x100, 0xFF, 0xFE, 0x101, 0x104,
        0x103, 0x102, 0x105, 0xF9, 0xF8, 0xF5, 0xF6, 0xF7, 0x10A, 0xFB, 0xFC, 0x10F};
    private static final int[] ZERO_IF_ABSENT = {0xFF, 0xFE, 0x103, 0x102, 0xF7};
    private static final int[] NOT_NEGATIVE = {0xF5, 0xF6, 0xF7, 0xF8, 0xF9, 0xFA, 0xFB, 0xFC};
    private static final int[] STRINGS = {0xF2, 0xF3, 0xF4, 0x10F}, FLOATS = {0x100, 0x104, 0x105};

    private final Server server;
    /** effect key -> its fields (tag -> value bytes) as the last update sent them. */
    private final Map<Integer, Map<Integer, byte[]>> effects = new LinkedHashMap<>();
    private final Map<Integer, Integer> changeCounts = new HashMap<>();
    /** chain key -> {name, notes, ignitions}; an ignition is {key, delay, effect, parent, child index}. */
    private final Map<Integer, Object[]> chains = new LinkedHashMap<>();
    /** checkout key -> {firework, name, note, creator, created, modified, effect/count pairs}. */
    private final Map<Integer, Object[]> checkouts = new LinkedHashMap<>();

    public StockService(Server s) {
        server = s;
        synchronized (OF) { OF.put(s, this); }
        s.on(0x10003, this::getStock);
        s.on(0x10004, this::updateStock);
        s.on(0x10005, this::getIdList);
        s.on(0x1000B, this::saveChain);
        s.on(0x10050, this::checkout);
        s.on(0x10051, this::getCheckouts);
    }

    static StockService of(Server s) {
        synchronized (OF) { return OF.get(s); }
    }

    private synchronized void getStock(Session from, int task, ByteBuffer p) {
        from.flags.add(FLAG);
        for (int k : effects.keySet()) from.send(STOCK, 0, effectPacket(k));
        for (int k : chains.keySet()) from.send(CHAIN, 0, chainPacket(k));
        from.result(task);
    }

    private synchronized void updateStock(Session from, int task, ByteBuffer p) {
        int key = 0;
        boolean dead = false;
        Map<Integer, byte[]> f = new HashMap<>();
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            if (r.tag() == 0x7FFF) key = r.i32();
            else if (r.tag() == 0xDEAD) dead = r.i16() == 1;
            else f.put(r.tag(), r.raw());
        }
        if (dead) {
            if (effects.remove(key) != null) server.broadcast(STOCK, new Tlv().key(key).dead().end(), FLAG);
            from.result(task);
            return;
        }
        if (!valid(f)) { // a client would throw on such an effect
            from.result(task, 1, new byte[4]);
            return;
        }
        if (key <= 0 || !effects.containsKey(key)) key = key > 0 ? key : server.nextKey("effect");
        effects.put(key, f);
        changeCounts.merge(key, 1, Integer::sum);
        server.broadcast(STOCK, effectPacket(key), FLAG);
        from.result(task);
    }

    private static boolean valid(Map<Integer, byte[]> f) {
        if (str(f, 0xF2).isEmpty() || str(f, 0xF4).isEmpty()) return false;
        for (int t : NOT_NEGATIVE) if (i32(f, t) < 0) return false;
        for (int t : FLOATS) if (f.containsKey(t) && ByteBuffer.wrap(f.get(t)).getFloat() < 0) return false;
        return true;
    }

    private byte[] effectPacket(int key) {
        Map<Integer, byte[]> f = effects.get(key);
        Tlv t = new Tlv().key(key);
        for (int tag : FIELDS) {
            if (f.containsKey(tag)) t.raw(tag, f.get(tag));
            else for (int z : ZERO_IF_ABSENT) if (z == tag) t.i32(tag, 0);
        }
        return t.i32(0x114, changeCounts.get(key)).end();
    }

    private static String str(Map<Integer, byte[]> f, int tag) {
        byte[] v = f.get(tag);
        return v == null ? "" : new String(v, StandardCharsets.UTF_8);
    }

    private static int i32(Map<Integer, byte[]> f, int tag) {
        byte[] v = f.get(tag);
        return v == null ? 0 : ByteBuffer.wrap(v).getInt();
    }

    /** The out price, duration and prefire of an effect, or null if there is no such effect. */
    synchronized float[] priceDurationPrefire(int key) {
        Map<Integer, byte[]> f = effects.get(key);
        if (f == null) return null;
        return new float[] {f.containsKey(0x105) ? ByteBuffer.wrap(f.get(0x105)).getFloat() : 0, i32(f, 0xFA), i32(f, 0xF9)};
    }

    /** The value an effect is sorted by for one attribute tag: a String or a Double. */
    private Comparable<?> sortValue(Map<Integer, byte[]> f, int attr) {
        for (int t : STRINGS) if (t == attr) return str(f, attr).toLowerCase();
        for (int t : FLOATS) if (t == attr) return f.containsKey(attr) ? (double) ByteBuffer.wrap(f.get(attr)).getFloat() : 0.0;
        if (attr == 0x10E) return server.contactName(i32(f, 0x10E)).toLowerCase();
        if (attr >= 0x2A0 && attr <= 0x2A3) {
            String[] c = server.stockClasses().get(i32(f, 0xF1));
            String v = c == null ? "" : c[attr - 0x2A0];
            return attr == 0x2A0 ? v.toLowerCase() : (Comparable<?>) (v.isEmpty() ? 0.0 : Double.parseDouble(v));
        }
        return (double) i32(f, attr);
    }

    /** GETSTOCKIDLIST: keys of the effects that pass the filter, in the requested order. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    private synchronized void getIdList(Session from, int task, ByteBuffer p) {
        List<int[]> filters = new ArrayList<>(), order = new ArrayList<>(); // {attr, op, value} / {attr, ascending}
        int limit = 0;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            ByteBuffer v = ByteBuffer.wrap(r.raw());
            if (r.tag() == 0x111) {
                int attr = v.getShort() & 0xFFFF, n = v.getShort() / 4;
                for (int i = 0; i < n; i++) filters.add(new int[] {attr, v.getShort(), v.getShort()});
            } else if (r.tag() == 0x112) {
                while (v.remaining() >= 4) order.add(new int[] {v.getShort() & 0xFFFF, v.getShort()});
            } else if (r.tag() == 0x113) limit = v.getInt();
        }
        List<Integer> ids = new ArrayList<>();
        for (Map.Entry<Integer, Map<Integer, byte[]>> e : effects.entrySet()) {
            boolean pass = true;
            for (int[] fl : filters) {
                int c = Double.compare((Double) sortValue(e.getValue(), fl[0]), fl[2]);
                pass &= fl[1] < 0 ? c < 0 : fl[1] > 0 ? c > 0 : c == 0;
            }
            if (pass) ids.add(e.getKey());
        }
        Comparator<Integer> cmp = (a, b) -> 0;
        for (int[] o : order) {
            Comparator<Integer> c = (a, b) -> ((Comparable) sortValue(effects.get(a), o[0])).compareTo(sortValue(effects.get(b), o[0]));
            cmp = cmp.thenComparing(o[1] == 1 ? c : c.reversed());
        }
        ids.sort(cmp.thenComparing(Comparator.naturalOrder()));
        if (limit > 0 && ids.size() > limit) ids = ids.subList(0, limit);
        ByteBuffer b = ByteBuffer.allocate(12 + 4 * ids.size());
        b.putInt(0).putShort((short) 0x7F32).putShort((short) ids.size());
        for (int k : ids) b.putInt(k);
        from.result(task, 0, b.putInt(0).array());
    }

    /** SAVECHAIN: the chain and its ignitions (pre-order, master first); new keys are assigned. */
    private synchronized void saveChain(Session from, int task, ByteBuffer p) {
        int key = 0;
        boolean keyRead = false;
        String name = "", notes = "";
        List<int[]> igns = new ArrayList<>();
        int[] cur = null;
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            switch (r.tag()) {
                case 0x7FFF:
                    if (!keyRead) { key = r.i32(); keyRead = true; }
                    else igns.add(cur = new int[] {r.i32(), 0, 0, 0, 0});
                    break;
                case 0x1A0: name = r.str(); break;
                case 0x1A2: notes = r.str(); break;
                case 0x1C0: if (cur != null) cur[1] = r.i32(); break;
                case 0x1C1: if (cur != null) cur[2] = r.i32(); break;
                case 0x1C2: if (cur != null) cur[3] = r.i32(); break;
                case 0x1C3: if (cur != null) cur[4] = r.i16(); break;
            }
        }
        if (igns.isEmpty()) {
            from.result(task, 1, new byte[4]);
            return;
        }
        Map<Integer, Integer> rekey = new HashMap<>();
        int next = 0;
        for (int[] i : igns) next = Math.max(next, i[0]);
        for (int[] i : igns) if (i[0] <= 0) rekey.put(i[0], i[0] = ++next);
        for (int[] i : igns) if (rekey.containsKey(i[3])) i[3] = rekey.get(i[3]);
        if (key <= 0 || !chains.containsKey(key)) key = key > 0 ? key : server.nextKey("chain");
        chains.put(key, new Object[] {name, notes, igns});
        server.broadcast(CHAIN, chainPacket(key), FLAG);
        from.result(task);
    }

    @SuppressWarnings("unchecked")
    private byte[] chainPacket(int key) {
        Object[] c = chains.get(key);
        Tlv t = new Tlv().key(key).str(0x1A0, (String) c[0]).str(0x1A2, (String) c[1]);
        for (int[] i : (List<int[]>) c[2]) {
            t.key(i[0]).i32(0x1C0, i[1]);
            if (i[2] != 0) t.i32(0x1C1, i[2]);
            if (i[3] != 0) t.i32(0x1C2, i[3]);
            if (i[4] > 0) t.i16(0x1C3, i[4]);
        }
        return t.end();
    }

    /** STOCKCHECKOUT: TLV head, then (effect, count) pairs up to a pair of zeros. The counts are
     *  taken from stock (not below 0) and the changed effects echoed with the checkout. */
    private synchronized void checkout(Session from, int task, ByteBuffer p) {
        int key = 0, firework = 0;
        String name = "", note = "";
        TlvReader r = new TlvReader(p);
        while (r.next()) {
            if (r.tag() == 0x7FFF) key = r.i32();
            else if (r.tag() == 0x132) firework = r.i32();
            else if (r.tag() == 0x136) name = r.str();
            else if (r.tag() == 0x133) note = r.str();
        }
        ByteBuffer b = r.buffer();
        List<int[]> pairs = new ArrayList<>();
        while (b.remaining() >= 8) {
            int effect = b.getInt(), count = b.getInt();
            if (effect == 0) break;
            pairs.add(new int[] {effect, count});
        }
        int now = (int) (System.currentTimeMillis() / 1000);
        Object[] old = checkouts.get(key);
        if (key <= 0 || old == null) key = key > 0 ? key : server.nextKey("checkout");
        checkouts.put(key, new Object[] {firework, name, note, from.user, old != null ? old[4] : now, now, pairs});
        for (int[] pr : pairs) {
            Map<Integer, byte[]> f = effects.get(pr[0]);
            if (f == null) continue;
            f.put(0xFB, ByteBuffer.allocate(4).putInt(Math.max(0, i32(f, 0xFB) - pr[1])).array());
            changeCounts.merge(pr[0], 1, Integer::sum);
            server.broadcast(STOCK, effectPacket(pr[0]), FLAG);
        }
        server.broadcast(CHECKOUT, checkoutPacket(key), FLAG);
        from.result(task);
    }

    private byte[] checkoutPacket(int key) {
        Object[] c = checkouts.get(key);
        Tlv t = new Tlv().key(key).i32(0x131, (int) c[4]);
        if ((int) c[0] > 0) t.i32(0x132, (int) c[0]);
        return t.str(0x133, (String) c[2]).i32(0x135, (int) c[5]).str(0x136, (String) c[1]).str(0x137, (String) c[3]).end();
    }

    private synchronized void getCheckouts(Session from, int task, ByteBuffer p) {
        for (int k : checkouts.keySet()) from.send(CHECKOUT, 0, checkoutPacket(k));
        from.result(task);
    }
}
