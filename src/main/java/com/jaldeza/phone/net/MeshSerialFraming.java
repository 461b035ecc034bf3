/*
 * Prefixes a payload with a four-byte header: two fixed start bytes, then the payload length as a
 * big-endian 16-bit value, followed by the payload itself unchanged.
 */
package com.jaldeza.phone.net;

public final class MeshSerialFraming {
    private MeshSerialFraming() {
    }

    public static final int START1 = 0x94;
    public static final int START2 = 0xC3;
    public static final int HEADER_LEN = 4;
    public static final int MAX_FRAME_SIZE = 512;

    public static byte[] encode(byte[] payload) {
        if (payload == null) {
            throw new IllegalArgumentException("payload cannot be null");
        }
        if (payload.length > MAX_FRAME_SIZE) {
            throw new IllegalArgumentException("payload too large");
        }
        byte[] out = new byte[HEADER_LEN + payload.length];
        out[0] = (byte) START1;
        out[1] = (byte) START2;
        // Example: a 300-byte payload gives length bytes 0x01 and 0x2C and a 304-byte frame.
        out[2] = (byte) ((payload.length >> 8) & 0xFF);
        out[3] = (byte) (payload.length & 0xFF);
        System.arraycopy(payload, 0, out, HEADER_LEN, payload.length);
        return out;
    }
}
