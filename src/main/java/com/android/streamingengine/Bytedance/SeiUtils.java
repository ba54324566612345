package com.android.streamingengine.Bytedance;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/**
 * Puts a frame's extra data in front of its Annex-B bitstream as an SEI NAL unit of user data
 * (payload type 5: a 16-byte UUID, then the data). Neither buffer's position is moved.
 */
public class SeiUtils {
    /**
     * 16 ASCII bytes, the length the UUID field takes.
     */
    private static final byte[] SEI_UUID = "cloudgame-sei-v1".getBytes(StandardCharsets.US_ASCII);
    private static final int SEI_USER_DATA_UNREGISTERED = 5;

    public static ByteBuffer getAVCSei(ByteBuffer data, ByteBuffer frame) {
        // One-byte H.264 NAL header: forbidden bit 0, nal_ref_idc 0, type 6 (SEI).
        return withSei(new byte[]{6}, data, frame);
    }

    public static ByteBuffer getHEVCSei(ByteBuffer data, ByteBuffer frame) {
        // prefix SEI, nal_unit_type 39, layer 0, temporal id 1
        return withSei(new byte[]{(byte) (39 << 1), 1}, data, frame);
    }

    private static ByteBuffer withSei(byte[] nalHeader, ByteBuffer data, ByteBuffer frame) {
        byte[] extra = bytes(data);
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        payload.write(SEI_USER_DATA_UNREGISTERED);
        int size = SEI_UUID.length + extra.length;
        // The payload size is coded as bytes of 255 plus a last byte below 255. E.g. 16 + 300 =
        // 316 gives 255, 61.
        for (; size >= 255; size -= 255) {
            payload.write(255);
        }
        payload.write(size);
        payload.write(SEI_UUID, 0, SEI_UUID.length);
        payload.write(extra, 0, extra.length);
        payload.write(0x80); // rbsp trailing bits

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The four-byte start code is written before escaping, as it must stay 00 00 00 01.
        out.write(new byte[]{0, 0, 0, 1}, 0, 4);
        out.write(nalHeader, 0, nalHeader.length);
        int zeros = 0;
        for (byte b : payload.toByteArray()) {
            // emulation prevention: no 00 00 0x (x <= 3) inside the NAL unit
            if (zeros >= 2 && (b & 0xff) <= 3) {
                out.write(3);
                // The count restarts after the 03, so a later run of zeros is escaped again.
                zeros = 0;
            }
            out.write(b);
            zeros = b == 0 ? zeros + 1 : 0;
        }
        // The frame's bitstream follows the SEI unchanged.
        byte[] bitstream = bytes(frame);
        out.write(bitstream, 0, bitstream.length);
        return ByteBuffer.wrap(out.toByteArray());
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // duplicate() reads from position to limit without moving the caller's position.
        ByteBuffer view = buffer.duplicate();
        byte[] bytes = new byte[view.remaining()];
        view.get(bytes);
        return bytes;
    }
}
