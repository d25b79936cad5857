// Stand-in for the product's server (not available): announces the server as _pyromgr._tcp
// through jmdns, with the TXT record the client's ZeroConf list reads (UID, notes).
package standin.server;

import java.io.ByteArrayOutputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

final class Announcer {
    static Object announce(String name, int port, String uid, String notes) {
        try {
            // TXT record as raw bytes: two length-prefixed strings, the 29-byte UID and the notes.
            ByteArrayOutputStream txt = new ByteArrayOutputStream();
            byte[] u = uid.getBytes(StandardCharsets.UTF_8), n = notes.getBytes(StandardCharsets.UTF_8);
            txt.write(u.length);
            txt.writeBytes(u);
            txt.write(Math.min(n.length, 255));
            txt.write(n, 0, Math.min(n.length, 255));
            JmDNS mdns = JmDNS.create(InetAddress.getLoopbackAddress());
            mdns.registerService(ServiceInfo.create("_pyromgr._tcp.local.", name, port, 0, 0, txt.toByteArray()));
            return mdns;
        } catch (Exception e) {
            System.err.println("stand-in: ZeroConf announcement failed: " + e);
            return null;
        }
    }

    static void close(Object mdns) {
        try { ((JmDNS) mdns).close(); } catch (Exception e) { }
    }
}
