package com.bytedance.datachannelpb.command;

import com.bytedance.datachannelpb.MessageData;

import org.json.JSONObject;

/**
 * Stand-in for the schema's delay-test command, carried in a frame's SEI: the delay-test JSON in
 * MessageData's encoding (MessageData.obtain reads it back).
 */
public class CommandDelayTest {

    public static byte[] wrapData(JSONObject delayTest) {
        return MessageData.fromJson(delayTest.toString());
    }
}
