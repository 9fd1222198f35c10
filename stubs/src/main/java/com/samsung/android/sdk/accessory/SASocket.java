// Stand-in for the Samsung Accessory SDK (1.x API): SASocket, with the old 1.x callbacks the Gear app overrides.
package com.samsung.android.sdk.accessory;

import com.androidquery.util.AQUtility;

import java.io.IOException;

/*
 * One socket is one service connection to a ProviderPeer (the phone stand-in): send hands the bytes
 * to the peer, and the peer's data, errors and the loss of the link come back through the callbacks,
 * always later on the main looper.
 */
public abstract class SASocket {
    static final int ERROR_CHANNEL_NOT_SERVED = 1;
    static final int CONNECTION_LOST_DEVICE_DETACHED = 2;

    private final String mName;
    /** The other end while connected; null before the connection and once closed or lost. */
    ProviderPeer mPeer;

    protected SASocket(String name) {
        mName = name;
    }

    /**
     * Sends one message to the peer on the given channel. The peer reads it after this returns.
     */
    public void send(final int channelId, byte[] data) throws IOException {
        final ProviderPeer peer = mPeer;
        if (peer == null) {
            throw new IOException("Socket " + mName + " is not connected");
        }
        final byte[] copy = data.clone();
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                peer.receive(SASocket.this, channelId, copy);
            }
        });
    }

    /**
     * Ends the connection from this side. The peer drops it; no callback comes back to this socket.
     */
    public void close() {
        ProviderPeer peer = mPeer;
        mPeer = null;
        if (peer != null) {
            peer.closed(this);
        }
    }

    /** Data from the peer; dropped if this socket was closed before it arrives. */
    void deliver(final int channelId, final byte[] data) {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                if (mPeer != null) {
                    onReceive(channelId, data);
                }
            }
        });
    }

    /** The peer refused data on a channel it does not serve. */
    void fail(final int channelId, final String errorString, final int error) {
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                onError(channelId, errorString, error);
            }
        });
    }

    /** The link to the peer is gone (the device went away). */
    void lose(final int errorCode) {
        mPeer = null;
        AQUtility.post(new Runnable() {
            @Override
            public void run() {
                onServiceConnectionLost(errorCode);
            }
        });
    }

    public abstract void onError(int channelId, String errorString, int error);

    public abstract void onReceive(int channelId, byte[] data);

    protected abstract void onServiceConnectionLost(int errorCode);

    /* File transfer callbacks. The phone stand-in sends no files, so they are never called. */
    protected abstract void onSendComplete(int id, String localPath, int result);

    protected abstract void onReceiveComplete(int id, String localPath, int result);

    protected abstract void onSendFile(int id, String filePath);

    protected abstract void onFileProgress(int id, long progress);
}
