// Stand-in for the Facebook Android SDK 3.x (com.facebook.model.GraphObject).
package com.facebook.model;

import org.json.JSONObject;

import java.util.Map;

/** A Graph API object backed by its JSON. */
public interface GraphObject {
    Map<String, Object> asMap();

    JSONObject getInnerJSONObject();

    /** The named field, or null when the object has none. */
    Object getProperty(String propertyName);
}
