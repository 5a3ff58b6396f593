/*
 * Converts between org.json values and plain Java maps, lists and Android bundles, in both
 * directions and through any depth of nesting. parseJSONObject turns text into a JSONObject and
 * gives null instead of throwing. toMap and toList walk a parsed tree with fromJSON, which sends
 * nested objects and arrays back to them. toJSONObject and toJSONArray walk the other way with
 * toJSON. Only toList takes the asBundles choice; toMap always builds maps for nested objects.
 */
package org.welnofen.lib.propeller;

import android.os.Bundle;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Conversions between JSON and maps, lists and bundles.
 */
final class JSONHelper {

    /**
     * Throwing here stops instances even through reflection; all members are static.
     */
    private JSONHelper() {
        throw new AssertionError("Cannot instantiate " + getClass().getSimpleName());
    }

    /**
     * Gives null both for null or empty text and for text that is not a JSON object, logging only
     * the second case, so callers must check for null.
     */
    static JSONObject parseJSONObject(final String data) {
        if (TextUtils.isEmpty(data)) {
            return null;
        }
        try {
            return new JSONObject(data);
        } catch (final JSONException e) {
            PropellerSDKUtil.log(PropellerSDKUtil.LogLevel.WARN, e,
                "Problem parsing JSON object " + data);
            return null;
        }
    }

    /**
     * Entries go into a HashMap, so the JSON key order is not kept; a key holding JSON null stays
     * in the map with a null value.
     */
    static Map<String, Object> toMap(final JSONObject json) throws JSONException {
        final Map<String, Object> map = new HashMap<String, Object>();
        final Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            final String key = keys.next();
            map.put(key, fromJSON(json.get(key), false));
        }
        return map;
    }

    /**
     * The JSON objects in the array become bundles when asBundles is set, maps otherwise.
     */
    static List<Object> toList(final JSONArray json, final boolean asBundles)
        throws JSONException {
        // Elements are converted in index order, so list index i matches array index i; an empty
        // array gives an empty list.
        final List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < json.length(); i++) {
            list.add(fromJSON(json.get(i), asBundles));
        }
        return list;
    }

    private static Object fromJSON(final Object value, final boolean asBundles)
        throws JSONException {
        if (value instanceof JSONObject) {
            final Map<String, Object> map = toMap((JSONObject) value);
            return asBundles ? PropellerSDKUtil.toBundle(map) : map;
        } else if (value instanceof JSONArray) {
            return toList((JSONArray) value, asBundles);
        } else if (value == JSONObject.NULL) {
            return null;
        }
        // Strings, numbers and booleans come back unchanged.
        return value;
    }

    static JSONObject toJSONObject(final Map<String, Object> map) throws JSONException {
        final JSONObject json = new JSONObject();
        // A null map gives an empty object {} rather than an exception.
        if (map != null) {
            for (final Map.Entry<String, Object> entry : map.entrySet()) {
                json.put(entry.getKey(), toJSON(entry.getValue()));
            }
        }
        return json;
    }

    static JSONArray toJSONArray(final List<Object> list) throws JSONException {
        final JSONArray json = new JSONArray();
        // The list must not be null, or the loop throws NullPointerException.
        for (final Object item : list) {
            json.put(toJSON(item));
        }
        return json;
    }

    @SuppressWarnings("unchecked")
    private static Object toJSON(final Object value) throws JSONException {
        if (value == null) {
            // JSONObject.put removes a key when handed a plain null, so null becomes
            // JSONObject.NULL to keep the key with a JSON null.
            return JSONObject.NULL;
        } else if (value instanceof Map) {
            return toJSONObject((Map<String, Object>) value);
        } else if (value instanceof Bundle) {
            // A bundle goes through PropellerSDKUtil.toMap and then takes the same path as a map.
            return toJSONObject(PropellerSDKUtil.toMap((Bundle) value));
        } else if (value instanceof List) {
            return toJSONArray((List<Object>) value);
        }
        return value;
    }
}
