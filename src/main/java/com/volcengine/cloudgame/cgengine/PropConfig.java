/*
 * Turns a JSON array text into PropConfig entries, one per element in array order, each holding
 * that element's object.
 */
package com.volcengine.cloudgame.cgengine;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * One entry of the profile's PropConfig array.
 */
public class PropConfig {

    public final JSONObject value;

    private PropConfig(JSONObject value) {
        this.value = value;
    }

    /**
     * Any element that is not an object makes getJSONObject throw, so no partial list is returned;
     * "[]" gives an empty list.
     */
    public static List<PropConfig> parse(String config) throws JSONException {
        JSONArray array = new JSONArray(config);
        List<PropConfig> list = new ArrayList<>();
        for (int i = 0; i < array.length(); i++) {
            list.add(new PropConfig(array.getJSONObject(i)));
        }
        return list;
    }
}
