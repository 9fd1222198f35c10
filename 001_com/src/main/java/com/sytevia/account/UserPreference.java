package com.sytevia.account;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.sytevia.common.EdoLocationManager;
import com.sytevia.utils.EdoLog;
import com.sytevia.utils.EdoUtilities;

import java.util.HashMap;

/**
 * A user's settings for one recipe (doType). Jackson writes the public fields to
 * edoUserPreferences.json, and the server sends the same shape in user.doPreferences, so the field
 * names are the JSON names.
 */
public class UserPreference {
    static final String TAG = UserPreference.class.getSimpleName();

    public int doType;
    public boolean enabled;
    public HashMap<String, Object> doSettings;
    /**
     * Epoch seconds of the last local change; only preferences changed after the last store are
     * sent to the server.
     */
    public long locallyModifiedTime;

    /**
     * For Jackson.
     */
    public UserPreference() {
    }

    public UserPreference(int doType, boolean enabled) {
        this.doType = doType;
        this.enabled = enabled;
        this.doSettings = new HashMap<String, Object>();
    }

    /**
     * Never returns null. doType may come as a number or a string, enabled as a boolean, "true" or
     * "1". Missing fields keep their defaults.
     */
    public static UserPreference loadFromObj(JsonNode obj) {
        UserPreference pref = new UserPreference();
        JsonNode node = obj.get("doType");
        if (node != null) {
            pref.doType = node.asInt();
        }

        node = obj.get("enabled");
        if (node != null) {
            String text = node.asText();
            pref.enabled = node.asBoolean() || "1".equals(text) || "true".equalsIgnoreCase(text);
        }

        node = obj.get("doSettings");
        if (node != null && node.isObject()) {
            try {
                pref.doSettings = EdoUtilities.jsonMapper().convertValue(node,
                        new TypeReference<HashMap<String, Object>>() {
                        });
            } catch (Exception e) {
                EdoLog.e(TAG, "Invalid doSettings for doType " + pref.doType, e);
            }
        }
        if (pref.doSettings == null) {
            pref.doSettings = new HashMap<String, Object>();
        }

        node = obj.get("locallyModifiedTime");
        if (node != null) {
            pref.locallyModifiedTime = node.asLong();
        }
        return pref;
    }

    /**
     * The same JSON object Jackson writes to the preference file.
     */
    public String toJsonString() {
        return EdoUtilities.objToJsonString(this);
    }

    /**
     * Reads doSettings.location {address, latitude, longitude}. Returns null when there are no
     * settings, no location or no coordinates.
     */
    public static EdoLocationManager.EdoLocation getDestination(HashMap<String, Object> doSettings) {
        if (doSettings == null) {
            return null;
        }
        Object locObj = doSettings.get("location");
        if (!(locObj instanceof java.util.Map)) {
            return null;
        }
        java.util.Map<?, ?> location = (java.util.Map<?, ?>) locObj;
        Object lat = location.get("latitude");
        Object lng = location.get("longitude");
        if (lat == null || lng == null || lat.toString().length() == 0
                || lng.toString().length() == 0) {
            return null;
        }

        EdoLocationManager.EdoLocation dest = new EdoLocationManager.EdoLocation();
        dest.latitude = lat.toString();
        dest.longitude = lng.toString();
        Object address = location.get("address");
        if (address != null) {
            dest.address = address.toString();
        }
        return dest;
    }

    @Override
    public String toString() {
        return toJsonString();
    }
}
