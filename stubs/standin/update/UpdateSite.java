// Stand-in for the vendor's update site (http://updates.example/PyroManager/latest.php, not available):
// a small HTTP server on 127.0.0.1 that answers GET /PyroManager/latest.php with "TIME yyyy-mm-dd hh:mm:ss",
// the release time given on its command line. The program reaches it as its HTTP proxy
// (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so the request names the whole address.
// Usage: UpdateSite PORT yyyy-mm-dd hh:mm:ss
package standin.update;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;

public final class UpdateSite {
    private final ServerSocket socket;
    private final String releaseTime;

    public static void main(String[] args) throws Exception {
        UpdateSite site = new UpdateSite(Integer.parseInt(args[0]), args[1] + " " + args[2]);
        site.start();
        System.out.println("update site stand-in: release " + args[1] + " " + args[2] + ", proxy 127.0.0.1:" + site.port());
        Thread.currentThread().join();
    }

    public UpdateSite(int port, String releaseTime) throws IOException {
        this.releaseTime = releaseTime;
        socket = new ServerSocket();
        socket.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
    }

    public int port() { return socket.getLocalPort(); }

    public void start() {
        Thread t = new Thread(() -> {
            while (true) {
                try (Socket c = socket.accept()) {
                    answer(c);
                } catch (IOException | RuntimeException e) {
                    System.out.println("update site stand-in: " + e);
                }
            }
        }, "update-site");
        t.setDaemon(true);
        t.start();
    }

    /** Reads the request head and sends the whole reply, head and body, in one write: the program reads only what has arrived. */
    private void answer(Socket c) throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), StandardCharsets.ISO_8859_1));
        String[] request = String.valueOf(in.readLine()).split(" ");
        for (String h = in.readLine(); h != null && !h.isEmpty(); h = in.readLine()) { }
        boolean latest = request.length == 3 && request[0].equals("GET")
            && "/PyroManager/latest.php".equals(URI.create(request[1]).getPath());
        String body = latest ? "TIME " + releaseTime + "\n" : "not found\n";
        String reply = "HTTP/1.1 " + (latest ? "200 OK" : "404 Not Found") + "\r\nContent-Type: text/plain\r\nContent-Length: "
            + body.length() + "\r\nConnection: close\r\n\r\n" + body;
        c.getOutputStream().write(reply.getBytes(StandardCharsets.ISO_8859_1));
        System.out.println("update site stand-in: " + String.join(" ", request) + " -> " + body.trim());
    }
}
