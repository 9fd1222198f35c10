// Stand-in for the Facebook Android SDK 3.x (com.facebook.HttpMethod).
package com.facebook;

/** HTTP method of a Graph API {@link Request}. */
public enum HttpMethod {
    GET,
    POST,
    DELETE
}
