// Part of the Facebook Android SDK 3.x stand-in: the JSON-backed GraphObject/GraphUser that
// Request hands out.
package com.facebook;

import com.facebook.model.GraphUser;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/** Reads a Graph object's fields from its JSON. */
final class JsonGraphUser implements GraphUser {
    private final JSONObject mJson;

    JsonGraphUser(JSONObject json) {
        mJson = json;
    }

    @Override
    public Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        Iterator<String> keys = mJson.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            map.put(key, mJson.opt(key));
        }
        return map;
    }

    @Override
    public JSONObject getInnerJSONObject() {
        return mJson;
    }

    @Override
    public Object getProperty(String propertyName) {
        return mJson.opt(propertyName);
    }

    @Override
    public String getId() {
        return mJson.optString("id", null);
    }

    @Override
    public String getFirstName() {
        return mJson.optString("first_name", null);
    }

    @Override
    public String getLastName() {
        return mJson.optString("last_name", null);
    }

    @Override
    public String getBirthday() {
        return mJson.optString("birthday", null);
    }

    @Override
    public String toString() {
        return mJson.toString();
    }
}
