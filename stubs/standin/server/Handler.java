// Stand-in for the product's server (not available): answers one request type.
package standin.server;

public interface Handler {
    void handle(Session from, int task, java.nio.ByteBuffer payload) throws Exception;
}
