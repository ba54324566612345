package com.android.streamingengine.StreamManager;

import android.text.TextUtils;

import com.android.cloudgame.utils.log.ALogUtil;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Splits the session's A/B test config, {"rtc.ab_label": {...}}, between the engines: the label's
 * entries whose key starts with "llama" go to the llama engine (llamaJson), the others to the RTC
 * engine (byteRtcJson; hasRtc when there are any).
 */
public class AbParse {
    private static final String TAG = "AbParse";
    private static final String LLAMA_PREFIX = "llama";

    public boolean hasRtc = false;
    public JSONObject byteRtcJson = new JSONObject();
    public JSONObject llamaJson = new JSONObject();

    /** A null, empty or malformed config, or one without a label object, leaves both parts empty. */
    public void parse(String abConfig) {
        if (TextUtils.isEmpty(abConfig)) {
            return;
        }
        try {
            // Only an object under "rtc.ab_label" counts. Any other value there is treated like a
            // missing label.
            JSONObject label = new JSONObject(abConfig).optJSONObject("rtc.ab_label");
            if (label == null) {
                return;
            }
            for (Iterator<String> keys = label.keys(); keys.hasNext(); ) {
                String key = keys.next();
                (key.startsWith(LLAMA_PREFIX) ? llamaJson : byteRtcJson).put(key, label.get(key));
            }
            // This is set only after the whole label is split, and it stays false on a parse
            // error.
            hasRtc = byteRtcJson.length() > 0;
        } catch (JSONException e) {
            ALogUtil.e(TAG, "parse " + abConfig + " " + e);
        }
    }

    @Override
    public String toString() {
        return "AbParse{hasRtc=" + hasRtc + ", byteRtcJson=" + byteRtcJson + ", llamaJson=" + llamaJson + '}';
    }
}
