// Stand-in for the product's server (not available): walks one TLV field list of the wire protocol.
package standin.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class TlvReader {
    private final ByteBuffer b;
    private int tag, len, start;

    public TlvReader(ByteBuffer b) { this.b = b; start = b.position(); }

    public boolean next() {
        b.position(start);
        if (b.remaining() < 4) return false;
        tag = b.getShort() & 0xFFFF;
        len = b.getShort() & 0xFFFF;
        if (tag == 0 && len == 0) { start = b.position(); return false; }
        start = b.position() + len;
        if (start > b.limit()) { start = b.limit(); b.position(start); return false; }
        return true;
    }

    public int tag() { return tag; }
    public int len() { return len; }
    public int i32() { return b.getInt(start - len); }
    public int i16() { return b.getShort(start - len); }
    public float f32() { return b.getFloat(start - len); }
    public String str() { return new String(raw(), StandardCharsets.UTF_8); }

    public byte[] raw() {
        byte[] v = new byte[len];
        b.get(start - len, v);
        return v;
    }

    public ByteBuffer buffer() { b.position(start); return b; }
}
