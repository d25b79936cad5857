// Stand-in for the product's server (not part of the sources, not available): speaks the client's
// wire protocol over TCP on 127.0.0.1, checks the plain login against the accounts of a small data
// file, pushes the stock categories/classes and the panel, pod and rack types of that file after
// WELCOME, keeps everything clients send in memory and echoes every change to all clients.
// Usage: java standin.server.Server PORT [DATAFILE]   (default data file stubs/server-data.txt)
package standin.server;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class Server {
    static final int LOGIN = 0x10001, PING = 0x1FFFF, WELCOME = 0x20002;
    /** Requests the client sends from constructors before it registers the object that takes the
     *  answer (LocationStorage, EventsHandler, Stock): answered after a short pause. */
    private static final Set<Integer> SENT_FROM_CONSTRUCTORS = Set.of(0x10003, 0x1001B, 0x10044);
    /** Equipment fields of the data file: kind, field name, tag, width (s string, i i32, h i16). */
    private static final String EQUIPMENT_FIELDS =
        "paneltype name E00 s inlets E01 i outlets E02 i weight E03 i radio E04 h fsk E05 h dmx E06 h smpte E07 h"
        + " framesets E08 i used E09 h default E0A h chantype E0B i basechan E0C i chans E0D i addrtype E0E i"
        + " baseaddr E0F i addrs E10 i uid E11 i\n"
        + "podtype name F00 s chantype F01 i basechan F02 i chans F03 i uniquechan F04 h addrtype F05 i baseaddr F06 i"
        + " addrs F07 i perbox F08 h radio F09 h inlets F0A i outlets F0B i weight F0C i used F0D h default F0E h"
        + " uid F0F i x F10 i y F11 i z F12 i\n"
        + "racktype name 1000 s category 1002 i notes 1003 s mortars 1004 i x 1006 h y 1007 h z 1008 h";

    private final ServerSocket socket;
    private final Map<Integer, Handler> handlers = new ConcurrentHashMap<>();
    private final Set<Session> sessions = ConcurrentHashMap.newKeySet();
    private final Map<String, Integer> keys = new HashMap<>();
    private final Map<String, String> accounts = new HashMap<>();
    private final Map<Integer, String[]> classes = new LinkedHashMap<>();
    private final List<byte[]> pushes = new ArrayList<>(); // {type (4 bytes), payload}
    private final Map<String, String> info = new HashMap<>();
    final ContactsService contacts;
    private Object mdns;

    public static void main(String[] args) throws Exception {
        Server s = new Server(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server-data.txt"));
        s.start();
        s.announce();
        System.out.println("stand-in server \"" + s.info.get("name") + "\" listening on 127.0.0.1:" + s.port());
        Thread.currentThread().join();
    }

    public Server(int port, File dataFile) throws IOException {
        readData(dataFile);
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        contacts = new ContactsService(this);
        new LocationsService(this);
        new EventsService(this);
        new StockService(this);
        new FireworksService(this);
        // Admin requests (account update, accounts, log entries) need the licence key's encryption:
        // they are answered with a plain TASKRESULT and nothing else.
        for (int admin : new int[] {0x10008, 0x10009, 0x1000A}) on(admin, (from, task, p) -> from.result(task));
    }

    public int port() { return socket.getLocalPort(); }

    public void start() {
        Thread t = new Thread(() -> {
            try {
                while (true) {
                    Socket c = socket.accept();
                    c.setTcpNoDelay(true);
                    new Session(this, c).start();
                }
            } catch (IOException e) {
                // stopped
            }
        }, "standin-accept");
        t.setDaemon(true);
        t.start();
    }

    public void stop() {
        try { socket.close(); } catch (IOException e) { }
        for (Session s : sessions) s.close();
        if (mdns != null) Announcer.close(mdns);
    }

    /** Announces this server as _pyromgr._tcp through jmdns (TXT: UID, notes). */
    public void announce() {
        mdns = Announcer.announce(info.get("name"), port(), info.get("uid"), info.getOrDefault("notes", ""));
    }

    public void on(int requestType, Handler h) { handlers.put(requestType, h); }

    public void broadcast(int type, byte[] payload) { broadcast(type, payload, null); }

    public void broadcast(int type, byte[] payload, String flag) {
        for (Session s : sessions)
            if (s.loggedIn && (flag == null || s.flags.contains(flag))) s.send(type, 0, payload);
    }

    public synchronized int nextKey(String entity) {
        int k = keys.getOrDefault(entity, 0) + 1;
        keys.put(entity, k);
        return k;
    }

    /** A new key for a record that the client sent with key old; that client is told by IDCHANGE (entity
     *  7 contact group, 8 contact, 9 location, 10 event), before the echo and the task result. */
    int newKey(Session from, int entity, String name, int old) {
        int key = nextKey(name);
        from.keyChanged(entity, key, old, key); // container: any key but 0
        return key;
    }

    public String contactName(int contactKey) { return contacts.name(contactKey); }

    public Map<Integer, String[]> stockClasses() { return classes; }

    void gone(Session s) { sessions.remove(s); }

    /** Whether node is ancestor or lies below it, in a tree of records whose element 2 is the parent key. */
    static boolean isBelow(Map<Integer, Object[]> tree, int node, int ancestor) {
        for (Integer n = node; n != null && n != 0; n = tree.containsKey(n) ? (Integer) tree.get(n)[2] : null)
            if (n == ancestor) return true;
        return false;
    }

    /** The logged-in sessions. */
    Set<Session> sessions() { return sessions; }

    void dispatch(Session s, int type, int task, ByteBuffer payload) throws Exception {
        if (type == PING) {
            if (payload.remaining() >= 8) s.send(0x2FFFF, 0, ByteBuffer.allocate(12).putLong(payload.getLong(0)).array());
            return;
        }
        if (type == LOGIN) { login(s, task, payload); return; }
        if (!s.loggedIn) { System.err.println("stand-in: request before login: 0x" + Integer.toHexString(type)); s.result(task, 1, new byte[4]); return; }
        Handler h = handlers.get(type);
        if (h == null) {
            System.err.println("stand-in: request 0x" + Integer.toHexString(type) + " answered with TASKRESULT only");
            s.result(task);
            return;
        }
        if (SENT_FROM_CONSTRUCTORS.contains(type)) Thread.sleep(50);
        try {
            h.handle(s, task, payload);
        } catch (Exception e) {
            System.err.println("stand-in: request 0x" + Integer.toHexString(type) + " failed:");
            e.printStackTrace();
            s.result(task, 1, new byte[4]);
        }
    }

    private void login(Session s, int task, ByteBuffer payload) {
        String user = "", pass = "";
        for (TlvReader r = new TlvReader(payload); r.next(); ) {
            if (r.tag() == 0xA0) user = unmask(r.raw());
            else if (r.tag() == 0xA1) pass = unmask(r.raw());
        }
        if (!pass.equals(accounts.get(user))) {
            System.err.println("stand-in: login refused for \"" + user + "\"");
            s.result(task, 1, new byte[4]);
            s.close();
            return;
        }
        s.user = user;
        s.send(WELCOME, task, new Tlv().str(0xEA, info.get("name")).str(0xEB, info.get("uid"))
            .str(0xEC, info.getOrDefault("notes", "")).raw(0xED, new byte[] {0, 1, 0, 0, 0, 0})
            .str(0xEE, "1,0,5400,0").end());
        for (byte[] p : pushes)
            s.send(ByteBuffer.wrap(p).getInt(), 0, java.util.Arrays.copyOfRange(p, 4, p.length));
        sessions.add(s);
        s.loggedIn = true;
    }

    /** The login obfuscation: bytes reversed and inverted (its own inverse). */
    static String unmask(byte[] b) {
        byte[] o = new byte[b.length];
        for (int k = 0; k < b.length; k++) o[k] = (byte) (0xFF - (b[b.length - 1 - k] & 0xFF));
        return new String(o, StandardCharsets.UTF_8);
    }

    private void readData(File f) throws IOException {
        Map<String, String[]> fields = new HashMap<>();
        for (String l : EQUIPMENT_FIELDS.split("\n")) {
            String[] w = l.split(" ");
            for (int i = 1; i < w.length; i += 3) fields.put(w[0] + "." + w[i], new String[] {w[i + 1], w[i + 2]});
        }
        List<byte[]> panels = new ArrayList<>(), pods = new ArrayList<>(), racks = new ArrayList<>(), cats = new ArrayList<>(), cls = new ArrayList<>();
        for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8)) {
            line = line.trim();
            int eq = line.indexOf('=');
            if (line.isEmpty() || line.startsWith("#") || eq < 0) continue;
            String kind = line.substring(0, eq).trim();
            String[] v = line.substring(eq + 1).split("\\|");
            for (int i = 0; i < v.length; i++) v[i] = v[i].trim();
            switch (kind) {
                case "account": accounts.put(v[0], v[1]); break;
                case "category": cats.add(packet(0x20006, new Tlv().i32(0x201, Integer.parseInt(v[0])).str(0x200, v[1]))); break;
                case "class":
                    int k = Integer.parseInt(v[0]);
                    classes.put(k, new String[] {v[1], v[2], v[3], v[4]});
                    cls.add(packet(0x20007, new Tlv().key(k).str(0x2A0, v[1]).i32(0x2A1, Integer.parseInt(v[2]))
                        .i32(0x2A2, Integer.parseInt(v[3])).i32(0x2A3, Integer.parseInt(v[4]))));
                    break;
                case "paneltype": case "podtype": case "racktype":
                    Tlv t = new Tlv();
                    for (String fv : v) {
                        String name = fv.substring(0, fv.indexOf('=')).trim(), val = fv.substring(fv.indexOf('=') + 1).trim();
                        String[] tw = fields.get(kind + "." + name);
                        if (name.equals("key") || name.equals("panel")) t.key(Integer.parseInt(val));
                        else if (name.equals("mortar")) { // index, calibre mm, x/y angle, x/y/z offset
                            String[] m = val.split(",");
                            t.i16(0x1009, Integer.parseInt(m[0].trim())).i32(0x100A, Integer.parseInt(m[1].trim()));
                            int[] mt = {0x100C, 0x100D, 0x100F, 0x1010, 0x1011};
                            for (int i = 0; i < 5; i++) t.i16(mt[i], Integer.parseInt(m[i + 2].trim()));
                        } else if (tw == null) throw new IOException("unknown field " + name + " of " + kind);
                        else if (tw[1].equals("s")) t.str(Integer.parseInt(tw[0], 16), val);
                        else if (tw[1].equals("i")) t.i32(Integer.parseInt(tw[0], 16), Integer.parseInt(val));
                        else t.i16(Integer.parseInt(tw[0], 16), Integer.parseInt(val));
                    }
                    (kind.equals("paneltype") ? panels : kind.equals("podtype") ? pods : racks)
                        .add(packet(kind.equals("paneltype") ? 0x2000F : kind.equals("podtype") ? 0x20010 : 0x20009, t));
                    break;
                default: info.put(kind, v[0]);
            }
        }
        pushes.addAll(cats);
        pushes.addAll(cls);
        pushes.addAll(panels);
        pushes.addAll(pods);
        pushes.addAll(racks);
    }

    private static byte[] packet(int type, Tlv t) {
        byte[] p = t.end();
        return ByteBuffer.allocate(4 + p.length).putInt(type).put(p).array();
    }
}
