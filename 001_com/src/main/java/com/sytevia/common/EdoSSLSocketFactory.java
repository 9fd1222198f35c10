package com.sytevia.common;

import android.content.Context;

import com.androidquery.callback.AjaxCallback;
import com.sytevia.utils.EdoLog;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

/**
 * The HTTPS socket factory of AQuery's HttpClient. It trusts the platform's certificate store,
 * checks the host name against the certificate, and enables every TLS version the platform
 * supports (Android 4.1 to 4.4 support TLS 1.1 and 1.2 but leave them off).
 */
public class EdoSSLSocketFactory implements LayeredSocketFactory {
    static final String TAG = EdoSSLSocketFactory.class.getSimpleName();

    private final SSLSocketFactory factory;

    EdoSSLSocketFactory(SSLSocketFactory factory) {
        this.factory = factory;
    }

    /**
     * Installs the factory for every later AjaxCallback request. On failure AQuery keeps its
     * default factory.
     */
    public static void init(Context ctx) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, null, null);
            AjaxCallback.setSSF(new EdoSSLSocketFactory(sslContext.getSocketFactory()));
        } catch (Exception e) {
            EdoLog.e(TAG, "SSL socket factory not installed", e);
        }
    }

    @Override
    public Socket createSocket() throws IOException {
        return factory.createSocket();
    }

    @Override
    public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress,
            int localPort, HttpParams params) throws IOException {
        SSLSocket sslSock = (SSLSocket) (sock != null ? sock : createSocket());
        if (localAddress != null || localPort > 0) {
            sslSock.bind(new InetSocketAddress(localAddress, localPort < 0 ? 0 : localPort));
        }
        sslSock.connect(new InetSocketAddress(host, port),
                HttpConnectionParams.getConnectionTimeout(params));
        sslSock.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
        return secure(sslSock, host);
    }

    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose)
            throws IOException {
        return secure((SSLSocket) factory.createSocket(socket, host, port, autoClose), host);
    }

    @Override
    public boolean isSecure(Socket sock) {
        return sock instanceof SSLSocket;
    }

    /**
     * Enables the TLS protocols, runs the handshake and verifies the host name; a mismatch closes
     * the socket and throws.
     */
    private SSLSocket secure(SSLSocket sock, String host) throws IOException {
        ArrayList<String> protocols = new ArrayList<String>();
        for (String protocol : sock.getSupportedProtocols()) {
            if (protocol.startsWith("TLS")) {
                protocols.add(protocol);
            }
        }
        sock.setEnabledProtocols(protocols.toArray(new String[protocols.size()]));
        sock.startHandshake();
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, sock.getSession())) {
            sock.close();
            throw new SSLPeerUnverifiedException("Host name " + host + " does not match the certificate");
        }
        return sock;
    }
}
