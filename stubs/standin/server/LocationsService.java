// Stand-in for the product's server (not available): the tree of locations, kept in memory;
// every change is echoed to all clients.
package standin.server;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

final class LocationsService {
    static final int LOCATION = 0x20014;
    private final Server server;
    private final Map<Integer, Object[]> locations = new LinkedHashMap<>(); // key -> {name, note, parent, hide}

    LocationsService(Server s) {
        server = s;
        s.on(0x1001B, this::getLocations);
        s.on(0x1001A, this::update);
    }

    private synchronized void getLocations(Session from, int task, ByteBuffer p) {
        for (int k : locations.keySet()) from.send(LOCATION, 0, packet(k));
        from.result(task);
    }

    private synchronized void update(Session from, int task, ByteBuffer p) {
        int key = 0, parent = 0;
        boolean dead = false, hide = false;
        String name = "", note = "";
        for (TlvReader r = new TlvReader(p); r.next(); ) {
            switch (r.tag()) {
                case 0x7FFF: key = r.i32(); break;
                case 0xDEAD: dead = r.i16() == 1; break;
                case 0x2C0: name = r.str(); break;
                case 0x2C1: note = r.str(); break;
                case 0x2C2: parent = r.i32(); break;
                case 0x2C3: hide = r.i16() == 1; break;
            }
        }
        if (dead) delete(key);
        else if (parent != 0 && !locations.containsKey(parent) || Server.isBelow(locations, parent, key)) {
            from.result(task, 1, new byte[4]); // unknown parent, or a location moved below itself
            return;
        } else {
            if (!locations.containsKey(key)) key = server.newKey(from, 9, "location", key);
            locations.put(key, new Object[] {name, note, parent, hide});
            server.broadcast(LOCATION, packet(key));
        }
        from.result(task);
    }

    /** Deletes a location with everything below it, the deepest first. */
    private void delete(int key) {
        if (!locations.containsKey(key)) return;
        for (int child : new ArrayList<>(locations.keySet()))
            if ((int) locations.get(child)[2] == key) delete(child);
        locations.remove(key);
        server.broadcast(LOCATION, new Tlv().key(key).dead().end());
    }

    private byte[] packet(int key) {
        Object[] l = locations.get(key);
        Tlv t = new Tlv().key(key).str(0x2C0, (String) l[0]).str(0x2C1, (String) l[1]);
        if ((int) l[2] != 0) t.i32(0x2C2, (int) l[2]);
        return t.i16(0x2C3, (boolean) l[3] ? 1 : 0).end();
    }
}
