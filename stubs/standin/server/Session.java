// Stand-in for the product's server (not available): one client connection. A reader thread reads
// 20-byte headers and payloads and dispatches them; a writer thread sends queued packets, so reading
// never waits for writing (the client blocks in its own send while it reads our replies).
package standin.server;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;

public final class Session {
    private static final byte[] CLOSE = new byte[0];
    private final Server server;
    private final Socket socket;
    private final LinkedBlockingQueue<byte[]> out = new LinkedBlockingQueue<>();
    private final List<Runnable> onClose = new ArrayList<>();
    public final Set<String> flags = ConcurrentHashMap.newKeySet();
    volatile boolean loggedIn;
    String user;

    Session(Server server, Socket socket) {
        this.server = server;
        this.socket = socket;
    }

    public Server server() { return server; }

    public void send(int type, int hdr4, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
        b.putInt(type).putInt(hdr4).putInt(0).putInt(payload.length).putInt(payload.length).put(payload);
        out.add(b.array());
    }

    public void result(int task) { result(task, 0, new byte[4]); }

    public void result(int task, int code, byte[] payload) {
        ByteBuffer b = ByteBuffer.allocate(20 + payload.length);
        b.putInt(0x20001).putInt(task).putInt(code).putInt(payload.length).putInt(payload.length).put(payload);
        out.add(b.array());
    }

    /** IDCHANGE: the record of that entity sent with key old (<= 0) has the server's key now. The client fills
     *  the first empty key slot, so the container must not be 0, and an old key 0 cannot be told. */
    public void keyChanged(int entity, int container, int old, int key) {
        if (old != 0) send(0x2000B, 0, new Tlv().i32(0x7070, entity).key(container).key(old).key(key).end());
    }

    public synchronized void onClose(Runnable r) { onClose.add(r); }

    /** Ends the connection once everything queued so far is written. */
    void close() { out.add(CLOSE); }

    void start() {
        Thread w = new Thread(this::writeLoop, "standin-writer");
        w.setDaemon(true);
        w.start();
        Thread r = new Thread(this::readLoop, "standin-reader");
        r.setDaemon(true);
        r.start();
    }

    private void writeLoop() {
        try {
            OutputStream os = socket.getOutputStream();
            for (byte[] p = out.take(); p != CLOSE; p = out.take()) {
                os.write(p);
                if (out.isEmpty()) os.flush();
            }
        } catch (IOException | InterruptedException e) {
            // connection gone
        }
        try { socket.close(); } catch (IOException e) { }
    }

    private void readLoop() {
        try {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            byte[] hdr = new byte[20];
            while (true) {
                in.readFully(hdr);
                ByteBuffer h = ByteBuffer.wrap(hdr);
                int type = h.getInt(0), task = h.getInt(8), len = h.getInt(12);
                if (len < 0 || len != h.getInt(16)) throw new IOException("bad header");
                byte[] payload = new byte[len];
                in.readFully(payload);
                server.dispatch(this, type, task, ByteBuffer.wrap(payload));
            }
        } catch (Exception e) {
            if (!(e instanceof java.io.EOFException) && !socket.isClosed()) System.err.println("stand-in: connection ends: " + e);
        } finally {
            loggedIn = false;
            server.gone(this);
            close();
            List<Runnable> rs;
            synchronized (this) { rs = new ArrayList<>(onClose); }
            for (Runnable r : rs) r.run();
        }
    }
}
