// Part of the Samsung Accessory SDK stand-in, not of the SDK: stands in for the phone at the far end of the link.
package com.samsung.android.sdk.accessory;

import android.os.Bundle;
import android.util.Log;

import com.androidquery.util.AQUtility;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/*
 * The phone at the far end of the accessory link is the phone app's provider on profile
 * /system/sytevia, channel 538 (the phone app here has no provider). A test or start command creates
 * it, gives it a smart list (or leaves the phone logged out), attaches it so the watch's agent can
 * find it, and reads back the requests it received.
 *
 * Protocol on channel 538 (one JSON text per message):
 *   watch -> phone  {"op":1,"id":N,"type":"test/json","data":"<JSON text of {\"request\":..}>"}
 *   phone -> watch  {"op":2,"id":N,"result":"OK"|"ERROR","data":"<JSON text>"}   (the reply)
 *                   {"op":0,"result":"update"|"logout"}                             (an indication)
 * Requests and their reply data:
 *   smartlist  {"status":"0"} when logged out, else {"smartlist":"<JSON array text of the tasks>"}
 *   launch     {"message":..}  (the phone opens its app)
 *   doit       {"message":..}  the task (taskId) is done and leaves the smart list; ERROR if unknown
 *   viewit     {"message":..}  the phone shows the task (taskId); ERROR if unknown
 * doit and viewit answer ERROR while logged out; other requests answer ERROR.
 */
public class ProviderPeer {
    public static final String PROFILE_ID = "/system/sytevia";
    public static final int CHANNEL_ID = 538;
    static final String TAG = "ProviderPeer";

    private static ProviderPeer sAttached;

    private final ObjectMapper mMapper = new ObjectMapper();
    private final SAPeerAgent mPeerAgent = new SAPeerAgent(this);
    private final ArrayList<SASocket> mSockets = new ArrayList<SASocket>();
    private final ArrayList<Map<String, String>> mTasks = new ArrayList<Map<String, String>>();
    private final ArrayList<Map<String, String>> mReceived = new ArrayList<Map<String, String>>();
    private boolean mLoggedIn = false;

    /**
     * Logs the phone in with this smart list. Each task is a map of string values: taskId,
     * taskType (decimal), title, subTitle, and optionally footer, actions (a JSON array as text),
     * phoneNumber, email, attendees.
     */
    public void setSmartList(List<? extends Map<String, String>> tasks) {
        mTasks.clear();
        for (Map<String, String> task : tasks) {
            mTasks.add(new LinkedHashMap<String, String>(task));
        }
        mLoggedIn = true;
    }

    /** The tasks still on the phone's smart list (done ones leave it). */
    public List<Map<String, String>> getSmartList() {
        return new ArrayList<Map<String, String>>(mTasks);
    }

    public void setLoggedIn(boolean loggedIn) {
        mLoggedIn = loggedIn;
    }

    public boolean isLoggedIn() {
        return mLoggedIn;
    }

    /** The device comes in range: agents' findPeerAgents now find this peer. */
    public void attach() {
        sAttached = this;
    }

    /** The device goes away: every open connection is lost. */
    public void detach() {
        if (sAttached == this) {
            sAttached = null;
        }
        for (SASocket socket : new ArrayList<SASocket>(mSockets)) {
            socket.lose(SASocket.CONNECTION_LOST_DEVICE_DETACHED);
        }
        mSockets.clear();
    }

    public boolean isConnected() {
        return !mSockets.isEmpty();
    }

    /**
     * The phone asks the running agents for a connection (onServiceConnectionRequested); an agent
     * that accepts gets the socket through onServiceConnectionResponse.
     */
    public void requestConnection() {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                for (SAAgent agent : new ArrayList<SAAgent>(SAAgent.sAgents)) {
                    agent.onServiceConnectionRequested(mPeerAgent);
                }
            }
        });
    }

    /**
     * The data of every request received, oldest first: {"request":..,"taskId":..,"taskType":..,
     * "options":..} as sent.
     */
    public List<Map<String, String>> getReceived() {
        return new ArrayList<Map<String, String>>(mReceived);
    }

    /** Tells the watch the smart list changed. Returns false when no connection is open. */
    public boolean sendUpdate() {
        return indicate("update");
    }

    /** Logs the phone out and tells the watch. Returns false when no connection is open. */
    public boolean sendLogout() {
        mLoggedIn = false;
        return indicate("logout");
    }

    /**
     * The extras of the phone's Gear notification for one card (title, subTitle, footer, taskId,
     * taskType, actions), as the watch hands them to the activity it opens.
     */
    public static Bundle notificationExtras(Map<String, String> card) {
        Bundle extras = new Bundle();
        try {
            extras.putString("NOTIFICATION_CUSTOM_FIELD1", new ObjectMapper().writeValueAsString(card));
        } catch (JsonProcessingException e) {
            throw new IllegalArgumentException(e);
        }
        extras.putString("NOTIFICATION_MAIN_TEXT", card.get("title"));
        extras.putString("NOTIFICATION_TEXT_MESSAGE", card.get("subTitle"));
        return extras;
    }

    static ProviderPeer attached() {
        return sAttached;
    }

    SAPeerAgent peerAgent() {
        return mPeerAgent;
    }

    void connected(SASocket socket) {
        socket.mPeer = this;
        mSockets.add(socket);
        Log.d(TAG, "connected, sockets=" + mSockets.size());
    }

    void closed(SASocket socket) {
        mSockets.remove(socket);
        Log.d(TAG, "closed, sockets=" + mSockets.size());
    }

    /** One message from the watch; runs on the main looper. */
    void receive(SASocket socket, int channelId, byte[] bytes) {
        if (channelId != CHANNEL_ID) {
            socket.fail(channelId, "Channel " + channelId + " is not served", SASocket.ERROR_CHANNEL_NOT_SERVED);
            return;
        }
        Log.d(TAG, "received " + new String(bytes));
        int id;
        Map<String, String> request;
        try {
            JsonNode message = mMapper.readTree(bytes);
            id = message.path("id").asInt();
            request = mMapper.readValue(message.path("data").asText(),
                    new TypeReference<LinkedHashMap<String, String>>() {});
        } catch (IOException e) {
            Log.w(TAG, "unreadable message: " + e);
            return;
        }
        mReceived.add(request);

        Map<String, String> data = new LinkedHashMap<String, String>();
        String result = answer(request, data);
        Map<String, Object> reply = new LinkedHashMap<String, Object>();
        reply.put("op", 2);
        reply.put("id", id);
        reply.put("result", result);
        reply.put("data", json(data));
        socket.deliver(CHANNEL_ID, json(reply).getBytes());
    }

    /** Fills the reply data for one request and returns the reply's result. */
    private String answer(Map<String, String> request, Map<String, String> data) {
        String name = String.valueOf(request.get("request"));
        if (name.equals("smartlist")) {
            if (mLoggedIn) {
                data.put("smartlist", json(mTasks));
            } else {
                data.put("status", "0");
            }
            return "OK";
        }
        if (name.equals("launch")) {
            data.put("message", "Opened on the phone");
            return "OK";
        }
        if (name.equals("doit") || name.equals("viewit")) {
            if (!mLoggedIn) {
                data.put("message", "Log in on the phone first");
                return "ERROR";
            }
            Map<String, String> task = findTask(request.get("taskId"));
            if (task == null) {
                data.put("message", "This card is no longer on the phone");
                return "ERROR";
            }
            if (name.equals("doit")) {
                mTasks.remove(task);
                data.put("message", "Done: " + task.get("title"));
            } else {
                data.put("message", "Shown on the phone: " + task.get("title"));
            }
            return "OK";
        }
        data.put("message", "Unknown request: " + name);
        return "ERROR";
    }

    private Map<String, String> findTask(String taskId) {
        for (Map<String, String> task : mTasks) {
            if (task.get("taskId") != null && task.get("taskId").equals(taskId)) {
                return task;
            }
        }
        return null;
    }

    private boolean indicate(String result) {
        if (mSockets.isEmpty()) {
            Log.w(TAG, "no connection for indication " + result);
            return false;
        }
        Map<String, Object> message = new LinkedHashMap<String, Object>();
        message.put("op", 0);
        message.put("result", result);
        byte[] bytes = json(message).getBytes();
        for (SASocket socket : mSockets) {
            socket.deliver(CHANNEL_ID, bytes);
        }
        return true;
    }

    private String json(Object value) {
        try {
            return mMapper.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException(e);
        }
    }
}
