// Stand-in for the Facebook Android SDK 3.x (com.facebook.Request). No request leaves the device:
// "/me" (GET) answers with the signed-in user the Session stand-in was given (see Session.java), and
// every other graph path answers with an error response.
package com.facebook;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

import org.json.JSONException;
import org.json.JSONObject;

/** A Graph API request made for an open {@link Session}. */
public class Request {
    private final Session mSession;
    private final String mGraphPath;
    private final HttpMethod mHttpMethod;
    private final Callback mCallback;

    /** Receives the response of a request. */
    public interface Callback {
        void onCompleted(Response response);
    }

    /** Receives the signed-in user from {@link #executeMeRequestAsync}. */
    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod, Callback callback) {
        mSession = session;
        mGraphPath = graphPath;
        mHttpMethod = httpMethod == null ? HttpMethod.GET : httpMethod;
        mCallback = callback;
    }

    /** Runs the request on the calling thread and returns its response (also given to the callback). */
    public Response executeAndWait() {
        Response response = execute();
        if (mCallback != null) {
            mCallback.onCompleted(response);
        }
        return response;
    }

    /** Asks for the signed-in user and calls back on the main thread. */
    public static void executeMeRequestAsync(Session session, final GraphUserCallback callback) {
        final Response response = new Request(session, "me", null, HttpMethod.GET, null).executeAndWait();
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.onCompleted((GraphUser) response.getGraphObject(), response);
            }
        });
    }

    private Response execute() {
        if (mSession == null || !mSession.isOpened()) {
            return new Response(null, new FacebookRequestError("Session is not open"));
        }
        String path = mGraphPath.startsWith("/") ? mGraphPath.substring(1) : mGraphPath;
        if (mHttpMethod == HttpMethod.GET && path.equals("me")) {
            try {
                JSONObject me = new JSONObject(mSession.getUser().toString());
                return new Response(new JsonGraphUser(me), null);
            } catch (JSONException e) {
                return new Response(null, new FacebookRequestError(e.getMessage()));
            }
        }
        return new Response(null, new FacebookRequestError(mHttpMethod + " " + mGraphPath
                + " is not answered by the Facebook stand-in"));
    }
}
