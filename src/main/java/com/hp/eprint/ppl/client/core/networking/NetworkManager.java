/*
 * Builds Apache DefaultHttpClient instances with the given socket and connection timeouts, whose
 * https scheme uses a TLS socket factory made here. The plain client uses the platform's default
 * trust managers and checks the HTTPS host name. The trust-all client passes a trust manager that
 * accepts any chain and turns the host name check off. Both go through createClient, which wraps
 * setup failures in IOException.
 */
package com.hp.eprint.ppl.client.core.networking;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeLayeredSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class NetworkManager extends AbstractNetworkManager {

    @Override
    public DefaultHttpClient getDefaultHttpClient(int socketTimeout, int connectionTimeout) throws IOException {
        return createClient(socketTimeout, connectionTimeout, null);
    }

    @Override
    public DefaultHttpClient getTrustAllCertsDefaultHttpClient(int socketTimeout, int connectionTimeout) throws IOException {
        // Neither check ever throws, so any server chain passes; no issuers are advertised.
        X509TrustManager trustAll = new X509TrustManager() {
            @Override
            public void checkClientTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public void checkServerTrusted(X509Certificate[] chain, String authType) {
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return new X509Certificate[0];
            }
        };
        return createClient(socketTimeout, connectionTimeout, new TrustManager[] {trustAll});
    }

    /**
     * @param trustManagers null for the system's trust and host name checks
     */
    private static DefaultHttpClient createClient(int socketTimeout, int connectionTimeout, TrustManager[] trustManagers)
            throws IOException {
        TlsSocketFactory https;
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null key managers and a null random source take the defaults. Null trust managers
            // mean the installed default trust managers.
            context.init(null, trustManagers, null);
            // The host name is checked only with the default trust managers, so the trust-all
            // client skips both checks.
            https = new TlsSocketFactory(context.getSocketFactory(), trustManagers == null);
        } catch (GeneralSecurityException e) {
            // Setup failures become IOException, the one type callers already handle.
            throw new IOException(e);
        }
        HttpParams params = new BasicHttpParams();
        // Both timeouts are in milliseconds; request passes 20000 for each.
        HttpConnectionParams.setSoTimeout(params, socketTimeout);
        HttpConnectionParams.setConnectionTimeout(params, connectionTimeout);
        DefaultHttpClient client = new DefaultHttpClient(params);
        // Registering "https" on 443 replaces the client's default https entry. The http scheme
        // stays as DefaultHttpClient sets it.
        client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", 443, https));
        return client;
    }

    /**
     * HTTPS sockets from the given factory. The runtime's own legacy org.apache.http SSL classes
     * shadow httpclient's, so the client's default https scheme is replaced with this one.
     */
    private static class TlsSocketFactory implements SchemeLayeredSocketFactory {

        private final SSLSocketFactory factory;
        private final boolean verifyHostName;

        TlsSocketFactory(SSLSocketFactory factory, boolean verifyHostName) {
            this.factory = factory;
            this.verifyHostName = verifyHostName;
        }

        @Override
        public Socket createSocket(HttpParams params) throws IOException {
            return factory.createSocket();
        }

        @Override
        public Socket connectSocket(Socket socket, InetSocketAddress remote, InetSocketAddress local, HttpParams params)
                throws IOException {
            // If no socket is given, a new unconnected one is created. It is bound to a local
            // address when one is asked for.
            Socket connected = socket != null ? socket : createSocket(params);
            if (local != null) {
                connected.bind(local);
            }
            // The read timeout is set before connecting, and the connect uses the connection
            // timeout.
            connected.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            connected.connect(remote, HttpConnectionParams.getConnectionTimeout(params));
            return handshake((SSLSocket) connected);
        }

        @Override
        public Socket createLayeredSocket(Socket socket, String target, int port, HttpParams params) throws IOException {
            // Puts TLS over a socket that is already connected, such as one through a proxy. With
            // autoClose true, closing the TLS socket also closes the one beneath it.
            return handshake((SSLSocket) factory.createSocket(socket, target, port, true));
        }

        private Socket handshake(SSLSocket socket) throws IOException {
            if (verifyHostName) {
                SSLParameters parameters = socket.getSSLParameters();
                // "HTTPS" endpoint identification makes the handshake fail when the certificate
                // does not match the host name.
                parameters.setEndpointIdentificationAlgorithm("HTTPS");
                socket.setSSLParameters(parameters);
            }
            // Handshaking here makes certificate and host name failures surface as an IOException
            // from the connect call, not on the first read.
            socket.startHandshake();
            return socket;
        }

        @Override
        public boolean isSecure(Socket socket) {
            // Every socket from this factory is reported as secure, whatever trust manager it
            // uses.
            return true;
        }
    }
}
