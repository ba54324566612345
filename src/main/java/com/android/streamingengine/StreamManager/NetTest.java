package com.android.streamingengine.StreamManager;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The player's network test (command 256): while it runs, each frame's SEI carries the test id
 * and the pod's capture and conversion times instead of the delay test.
 */
public class NetTest {

    /**
     * Both fields are volatile but written without a lock, so a reader may briefly see a new test
     * id with the old enable flag.
     */
    private volatile boolean mNetTestSEI = false;
    private volatile String mTestId = "";

    /** {"enable": true|false, "test_id": "..."} starts or stops the test. */
    public void offer(String eventData) throws JSONException {
        // Malformed text throws here, before any field changes.
        JSONObject data = new JSONObject(eventData);
        mTestId = data.optString("test_id", "");
        // A missing "enable" stops the test.
        mNetTestSEI = data.optBoolean("enable", false);
    }

    public boolean getNetTestSEI() {
        return mNetTestSEI;
    }

    public JSONObject generateNetTestEvent(long captureElapse, long convertElapse) throws JSONException {
        JSONObject event = new JSONObject();
        event.put("test_id", mTestId);
        event.put("capture_elapse", captureElapse);
        event.put("convert_elapse", convertElapse);
        // Wall-clock ms, unlike the two elapsed times.
        event.put("pod_time", System.currentTimeMillis());
        return event;
    }
}
