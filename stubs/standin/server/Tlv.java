// Stand-in for the product's server (not available): builds one TLV field list of the wire protocol.
package standin.server;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

public final class Tlv {
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();

    public Tlv key(int v) { return i32(0x7FFF, v); }
    public Tlv dead() { return i16(0xDEAD, 1); }
    public Tlv i16(int tag, int v) { return raw(tag, ByteBuffer.allocate(2).putShort((short) v).array()); }
    public Tlv i32(int tag, int v) { return raw(tag, ByteBuffer.allocate(4).putInt(v).array()); }
    public Tlv f32(int tag, float v) { return raw(tag, ByteBuffer.allocate(4).putFloat(v).array()); }
    public Tlv str(int tag, String s) { return s == null ? this : raw(tag, s.getBytes(StandardCharsets.UTF_8)); }

    public Tlv raw(int tag, byte[] value) {
        out.writeBytes(ByteBuffer.allocate(4).putShort((short) tag).putShort((short) value.length).array());
        out.writeBytes(value);
        return this;
    }

    public byte[] end() {
        out.writeBytes(new byte[4]);
        return out.toByteArray();
    }
}
