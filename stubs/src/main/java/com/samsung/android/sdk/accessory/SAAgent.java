// Stand-in for the Samsung Accessory SDK (1.x API): SAAgent, the service end of an accessory link.
package com.samsung.android.sdk.accessory;

import android.app.Service;

import com.androidquery.util.AQUtility;

import java.util.ArrayList;

/*
 * It has the old 1.x calls and callbacks the Gear app uses (acceptServiceConnectionRequest() without
 * arguments, onServiceConnectionResponse(SASocket, int)). There is no accessory framework or
 * Bluetooth link here: the agent finds and connects to the ProviderPeer that is attached (the phone
 * stand-in), and every answer comes back later on the main looper, as the framework's callbacks do.
 */
public abstract class SAAgent extends Service {
    public static final int PEER_AGENT_FOUND = 0;
    public static final int PEER_AGENT_NOT_FOUND = 1;
    public static final int CONNECTION_SUCCESS = 0;
    public static final int CONNECTION_FAILURE = 1;
    static final int ERROR_SOCKET_NOT_CREATED = 1;

    /** Running agents, so a peer can ask them for a connection. */
    static final ArrayList<SAAgent> sAgents = new ArrayList<SAAgent>();

    private final String mName;
    private final Class<? extends SASocket> mSocketClass;
    /** The peer whose connection request waits for acceptServiceConnectionRequest. */
    private SAPeerAgent mRequestingPeer;

    protected SAAgent(String name, Class<? extends SASocket> socketClass) {
        mName = name;
        mSocketClass = socketClass;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        sAgents.add(this);
    }

    @Override
    public void onDestroy() {
        sAgents.remove(this);
        super.onDestroy();
    }

    /**
     * Looks for the peer that serves this agent's profile. The answer comes through
     * onFindPeerAgentResponse: the attached peer with PEER_AGENT_FOUND, or null with
     * PEER_AGENT_NOT_FOUND when no peer is attached.
     */
    protected void findPeerAgents() {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                ProviderPeer peer = ProviderPeer.attached();
                if (peer != null) {
                    onFindPeerAgentResponse(peer.peerAgent(), PEER_AGENT_FOUND);
                } else {
                    onFindPeerAgentResponse(null, PEER_AGENT_NOT_FOUND);
                }
            }
        });
    }

    /**
     * Opens a service connection to the peer; the result comes through onServiceConnectionResponse.
     */
    protected void requestServiceConnection(final SAPeerAgent peerAgent) {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                connect(peerAgent);
            }
        });
    }

    /**
     * The peer asks for a connection. It is kept until acceptServiceConnectionRequest is called.
     */
    protected void onServiceConnectionRequested(SAPeerAgent peerAgent) {
        mRequestingPeer = peerAgent;
    }

    /**
     * Accepts the pending request of onServiceConnectionRequested; the result comes through
     * onServiceConnectionResponse (a failure when no request is pending).
     */
    protected void acceptServiceConnectionRequest() {
        final SAPeerAgent peerAgent = mRequestingPeer;
        mRequestingPeer = null;
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                connect(peerAgent);
            }
        });
    }

    private void connect(SAPeerAgent peerAgent) {
        if (peerAgent == null || ProviderPeer.attached() != peerAgent.peer) {
            onServiceConnectionResponse(null, CONNECTION_FAILURE);
            return;
        }
        SASocket socket;
        try {
            java.lang.reflect.Constructor<? extends SASocket> ctor = mSocketClass.getDeclaredConstructor();
            ctor.setAccessible(true);
            socket = ctor.newInstance();
        } catch (ReflectiveOperationException e) {
            onError(mName + ": cannot create " + mSocketClass.getName() + ": " + e, ERROR_SOCKET_NOT_CREATED);
            onServiceConnectionResponse(null, CONNECTION_FAILURE);
            return;
        }
        peerAgent.peer.connected(socket);
        onServiceConnectionResponse(socket, CONNECTION_SUCCESS);
    }

    protected abstract void onFindPeerAgentResponse(SAPeerAgent peerAgent, int result);

    protected abstract void onServiceConnectionResponse(SASocket socket, int result);

    protected abstract void onError(String errorMessage, int errorCode);
}
