package com.bytedance.datachannelpb;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the data-channel message schema, whose generated classes can't be had. Its one
 * encoding, used both ways: the message's "op_type" (0 when absent) as a big-endian int, then the
 * message's JSON text in UTF-8.
 */
public class MessageData {
    private final int opType;
    private final String json;

    private MessageData(int opType, String json) {
        this.opType = opType;
        this.json = json;
    }

    /** Returns null when the text is not a JSON object. */
    public static byte[] fromJson(String json) {
        try {
            return new MessageData(new JSONObject(json).optInt("op_type", 0), json).toBytes();
        } catch (JSONException | NullPointerException e) {
            return null;
        }
    }

    /** Reads a message without moving the buffer's position; throws on a truncated message. */
    public static MessageData obtain(ByteBuffer message) {
        ByteBuffer data = message.duplicate();
        if (data.remaining() < Integer.BYTES) {
            throw new IllegalArgumentException("message too short: " + data.remaining());
        }
        int opType = data.getInt();
        byte[] json = new byte[data.remaining()];
        data.get(json);
        return new MessageData(opType, new String(json, StandardCharsets.UTF_8));
    }

    public static String toJson(MessageData messageData) {
        return messageData.json;
    }

    private byte[] toBytes() {
        byte[] json = this.json.getBytes(StandardCharsets.UTF_8);
        return ByteBuffer.allocate(Integer.BYTES + json.length).putInt(opType).put(json).array();
    }
}
