package com.android.streamingengine.StreamManager;

import com.android.cloudgame.utils.log.ALogUtil;
import com.ss.bytertc.engine.VideoStreamDescription;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings the pod's label gives the RTC engine.
 */
public class PodLabelConfig {
    private static final String TAG = "PodLabelConfig";

    /**
     * Simulcast layers of a width x height main stream from a spec such as
     * [{"scale":1,"fps":60,"max_kbps":8000,"min_kbps":3000},{"scale":0.5,"fps":30,"max_kbps":2000,"min_kbps":500}]:
     * each layer is the main size times its scale (0 < scale <= 1), rounded down to even sides.
     * Layers without a valid scale, fps or max_kbps are left out; a malformed spec gives none.
     */
    public static List<VideoStreamDescription> parseSimulcast(String spec, int width, int height) {
        // These are the RTC engine's VideoStreamDescription, not CaptureConfigure's.
        List<VideoStreamDescription> layers = new ArrayList<>();
        try {
            JSONArray array = new JSONArray(spec);
            for (int i = 0; i < array.length(); i++) {
                JSONObject layer = array.getJSONObject(i);
                double scale = layer.optDouble("scale", 0);
                int fps = layer.optInt("fps", 0);
                int maxKbps = layer.optInt("max_kbps", 0);
                // Clearing bit 0 rounds down to even. For example, 1080 × 0.333 = 359.64 gives
                // 359, which becomes 358.
                int layerWidth = (int) (width * scale) & ~1;
                int layerHeight = (int) (height * scale) & ~1;
                // The zero-size check drops scales so small that a side rounds to 0.
                if (scale <= 0 || scale > 1 || fps <= 0 || maxKbps <= 0 || layerWidth == 0 || layerHeight == 0) {
                    continue;
                }
                // A missing min_kbps is passed as 0.
                layers.add(new VideoStreamDescription(layerWidth, layerHeight, fps, maxKbps,
                        layer.optInt("min_kbps", 0)));
            }
        } catch (JSONException e) {
            ALogUtil.e(TAG, "parseSimulcast " + spec + " " + e);
            // All or nothing: one malformed layer discards the layers already collected.
            layers.clear();
        }
        return layers;
    }
}
