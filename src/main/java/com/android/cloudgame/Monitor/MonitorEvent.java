package com.android.cloudgame.Monitor;

import com.android.cloudgame.utils.log.ALogUtil;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One telemetry event: a name, its extras and its metrics, sent by flush().
 * Stand-in for the telemetry backend, which does not exist here: flush() writes the event to the
 * log through ALogUtil as one JSON line, {"event":name,"extra":{...},"metric":{...}}.
 */
public class MonitorEvent {
    /**
     * Tag for both the info line of a sent event and the error line of one that fails to build.
     */
    private static final String TAG = "MonitorEvent";

    private final String mName;
    /**
     * LinkedHashMap keeps keys in the order first put; putting a key again keeps its place.
     */
    private final Map<String, Object> mExtra = new LinkedHashMap<>();
    private final Map<String, Object> mMetric = new LinkedHashMap<>();

    private MonitorEvent(String name) {
        mName = name;
    }

    /**
     * Events are made only through create(), so each put can be chained to flush().
     */
    public static MonitorEvent create(String name) {
        return new MonitorEvent(name);
    }

    /**
     * A key put twice keeps the last value.
     */
    public MonitorEvent putExtra(String key, Object value) {
        mExtra.put(key, value);
        return this;
    }

    /**
     * Adds every entry of the map; a null map adds nothing.
     */
    public MonitorEvent putExtra(Map<String, Object> extra) {
        if (extra != null) {
            mExtra.putAll(extra);
        }
        return this;
    }

    public MonitorEvent putMetric(String key, Object value) {
        mMetric.put(key, value);
        return this;
    }

    public MonitorEvent putMetric(Map<String, Object> metric) {
        if (metric != null) {
            mMetric.putAll(metric);
        }
        return this;
    }

    /**
     * The maps are never cleared, so calling flush() again writes the same event again with any
     * later puts. On a JSONException only the error line naming the event is logged.
     */
    public void flush() {
        try {
            JSONObject line = new JSONObject()
                    .put("event", mName)
                    .put("extra", new JSONObject(mExtra))
                    .put("metric", new JSONObject(mMetric));
            ALogUtil.i(TAG, line.toString());
        } catch (JSONException e) {
            ALogUtil.e(TAG, "event " + mName + " not written: " + e);
        }
    }
}
