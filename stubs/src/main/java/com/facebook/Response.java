// Stand-in for the Facebook Android SDK 3.x (com.facebook.Response).
package com.facebook;

import com.facebook.model.GraphObject;

/** The result of a Graph API {@link Request}: a Graph object or an error. */
public class Response {
    private final GraphObject mGraphObject;
    private final FacebookRequestError mError;

    Response(GraphObject graphObject, FacebookRequestError error) {
        mGraphObject = graphObject;
        mError = error;
    }

    public FacebookRequestError getError() {
        return mError;
    }

    public GraphObject getGraphObject() {
        return mGraphObject;
    }

    @Override
    public String toString() {
        return "{Response: graphObject: " + mGraphObject + ", error: " + mError + "}";
    }
}
