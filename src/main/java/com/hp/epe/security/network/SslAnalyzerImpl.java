/*
 * Probes a server over HTTPS or plain HTTP and classifies the result as an SslType. The HTTPS
 * probe first rebuilds sslContext with a trust manager that accepts any chain, so the handshake
 * completes. It then checks the hostname, the leaf certificate's dates and finally the chain
 * against the platform's default trust store, returning on the first check that fails. The HTTP
 * probe requests the version path and counts only a 200 response as success.
 */
package com.hp.epe.security.network;

import android.os.Build;

import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.Log;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ssl.BrowserCompatHostnameVerifier;

/**
 * Class encapsulating analysis of Ssl connections for various servers.
 *
 */
public class SslAnalyzerImpl extends SslAnalyzer {

    /**
     * Replaced on every HTTPS probe by cantConfigureSslContext, so calls on one instance overwrite
     * it.
     */
    private SSLContext sslContext;

    /**
     * Construct an instance of SslAnalyzer.
     */
    public SslAnalyzerImpl() {
        super();
    }

    /**
     * Calculate and return the SslType on the server being tested.
     *
     * @param url the url of the server we want to test
     * @return SslType
     */
    public SslType tryHTTPSConnection(URL url, int timeOutMilli, boolean followRedirect) {

        // The order of checks decides the result. A failed connect gives could_not_connect and a
        // hostname mismatch gives https_hostname_does_not_match. An empty chain or an out-of-date
        // leaf gives https_certificate_invalid, an unverified peer or a rejected chain gives
        // https_self_signed, and an accepted chain gives https_trusted. timeOutMilli bounds only
        // the TCP connect, and followRedirect is not read.
        SSLSocket socket = null;

        // Without a context the probe cannot tell trust levels apart, so it reports unknown rather
        // than could_not_connect.
        if (this.cantConfigureSslContext()) {
            return SslType.unknown;
        }
        SSLSocketFactory factory = sslContext.getSocketFactory();
        try {
            socket = (SSLSocket) factory.createSocket();
            // A URL without a port connects to the scheme default, so an https URL with no port
            // goes to 443.
            socket.connect(new InetSocketAddress(url.getHost(), getPort(url)), timeOutMilli);
            // The handshake completes for any certificate because sslContext trusts every chain.
            // Any I/O failure here, including a timeout, is reported as could_not_connect.
            socket.startHandshake();
        } catch (IOException ioe) {
            Log.e(Constants.LOG_TAG, "SslAnalyzer::IOException during SSL connection getMessage() = " + ioe.getMessage());
            return SslType.could_not_connect;
        }

        BrowserCompatHostnameVerifier hostnameVerifier = new BrowserCompatHostnameVerifier();
        // Matches the host against the names in the session's peer certificate. When they differ,
        // dates and trust are never checked and the method ends with
        // https_hostname_does_not_match.
        if (hostnameVerifier.verify(url.getHost(), socket.getSession())) {
            Log.d(Constants.LOG_TAG, "SslAnalyzer::hostname verifier=self-signed condition 1 out of 2");

            X509Certificate peerCertificatechain[] = null;
            try {
                peerCertificatechain = (X509Certificate[]) socket.getSession().getPeerCertificates();
                Log.d(Constants.LOG_TAG, new StringBuilder().append("SslAnalyzer::peer certificates ") //
                        .append(peerCertificatechain == null ? " no certificates" : peerCertificatechain.length).toString());
                if (peerCertificatechain == null || peerCertificatechain.length == 0) {
                    return SslType.https_certificate_invalid;
                }
                Log.d(Constants.LOG_TAG, "SslAnalyzer::peer certificates " + peerCertificatechain[0].getIssuerDN().getName());
                // Only the first certificate, the server's own, is checked for dates. An expired
                // or not yet valid one yields https_certificate_invalid.
                peerCertificatechain[0].checkValidity();
            } catch (SSLPeerUnverifiedException e) {
                Log.d(Constants.LOG_TAG, "SslAnalyzer::SSLPeerUnverifiedException during getPeerCertificates=self-signed condition 2 out of 2");
                return SslType.https_self_signed;
            } catch (CertificateExpiredException ceex) {
                Log.d(Constants.LOG_TAG, "SslAnalyzer::CertificateExpiredException::" + ceex.getMessage());
                return SslType.https_certificate_invalid;
            } catch (CertificateNotYetValidException cneex) {
                Log.d(Constants.LOG_TAG, "SslAnalyzer::CertificateNotYetValid::" + cneex.getMessage());
                return SslType.https_certificate_invalid;
            } finally {
            	// The socket is closed on every exit from the certificate checks; the trust check
            	// below needs only peerCertificatechain.
            	Log.d(Constants.LOG_TAG, "SslAnalyzer::tryHTTPSConnection::finally::socket.close()");
                try {
                    socket.close();
                } catch (IOException ioe) {
                    Log.d(Constants.LOG_TAG, "SslAnalyzer::test ssl::IOException while closing socket::" + ioe.getMessage());
                    // do nothing
                }
            }

            Log.d(Constants.LOG_TAG, "tmf algo value = " + TrustManagerFactory.getDefaultAlgorithm());
            if (peerCertificatechain != null) {
                TrustManagerFactory trustManagerFactory;
                try {
                    // Verify the X509 trust status of the certificate.
                    trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                    // A null KeyStore makes the factory use the platform's default trusted CA
                    // certificates.
                    trustManagerFactory.init((KeyStore) null);
                } catch (NoSuchAlgorithmException nsaex) {
                    Log.d(Constants.LOG_TAG, "SslAnalyzer::NoSuchAlgorithmException while TrustManagerfactory.init=cannot define ssltype");
                    return SslType.unknown;
                } catch (KeyStoreException ksex) {
                    Log.d(Constants.LOG_TAG, "SslAnalyzer::KeyStoreException while TrustManagerfactory.init=cannot define ssltype");
                    return SslType.unknown;
                }
                TrustManager trustManagers[] = trustManagerFactory.getTrustManagers();
                X509TrustManager trustManager = null;
                // Uses the first X509TrustManager the factory offers.
                for (TrustManager tmgr: trustManagers) {
                    if (tmgr instanceof X509TrustManager) {
                        trustManager = (X509TrustManager)tmgr;
                        break;
                    }
                }
                if (trustManager != null) {
                    try {
                        // The authentication type is fixed to "RSA". Any rejection by the default
                        // trust store is reported as self-signed, whatever its cause.
                        trustManager.checkServerTrusted(peerCertificatechain, "RSA");
                        Log.d(Constants.LOG_TAG, "SslAnalyzer:: RSA will return https_trusted");
                        return SslType.https_trusted;
                    } catch (CertificateException e) {
                        Log.d(Constants.LOG_TAG, "SslAnalyzer:: CertificationException is::" + e.getMessage() + " will return https_self_signed");
                        return SslType.https_self_signed;
                    }
                }
            }
            Log.d(Constants.LOG_TAG, "SslAnalyzer::will return unknown");
            // Reached only when the factory offered no X509TrustManager, since
            // peerCertificatechain is non-null at this point.
            return SslType.unknown;
        }

        return SslType.https_hostname_does_not_match;
    }

    /**
     * Requests the same host and port over http, using the path from getVersionPath. A port of -1
     * stays -1, so the http default of 80 is used. Only a 200 response counts as http; any other
     * code or an I/O error gives could_not_connect.
     */
    public SslType tryHTTPConnection(URL url) {
        HttpURLConnection httpURLConnection = null;
        try {
            URL httpURL = new URL("http",
                    url.getHost(),
                    url.getPort(),
                    getVersionPath(url));

            httpURLConnection = (HttpURLConnection) httpURL.openConnection();
            int responseCode = httpURLConnection.getResponseCode();

            if (HttpURLConnection.HTTP_OK != responseCode) {
                return SslType.could_not_connect;
            }
        } catch (IOException ex) {
            Log.e(Constants.LOG_TAG, "SslAnalyzer::tryHTTPSConnection:: cannot connect with http::" + ex.getMessage());
            return SslType.could_not_connect;
        }
        return SslType.http;
    }

    /**
     * Create and initialize @sslContext with a trust manager that accepts any certificate
     * @return true if sslContext cannot be constructed false otherwise
     */
    private boolean cantConfigureSslContext() {
        // Prefers TLSv1.2 from API 16 (Jelly Bean) on and TLSv1 below it, falling back to generic
        // "TLS" if that protocol is missing. Returns true, meaning failure, only when no context
        // can be obtained or init fails.
        this.sslContext = null;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                sslContext = SSLContext.getInstance("TLSv1.2");
            } else {
                sslContext = SSLContext.getInstance("TLSv1");
            }
        } catch (NoSuchAlgorithmException nsa) {
            Log.e(Constants.LOG_TAG, "SslAnalyzer::NoSuchAlgorithmException while creating SSLContext", nsa);
            try {
                sslContext = SSLContext.getInstance("TLS");
            } catch (NoSuchAlgorithmException nsa1) {
                Log.e(Constants.LOG_TAG, "SslAnalyzer::NoSuchAlgorithmException while creating SSLContext second attempt", nsa1);
                return true;
            }
        }

        // accept any certificate so the handshake completes and the chain can be inspected afterwards
        X509TrustManager trustManager = new X509TrustManager() {
            @Override
            public void checkClientTrusted(java.security.cert.X509Certificate[] x509Certificates, String s)
                    throws java.security.cert.CertificateException {
                // do nothing
            }

            @Override
            public void checkServerTrusted(java.security.cert.X509Certificate[] x509Certificates, String s)
                    throws java.security.cert.CertificateException {
                // do nothing
            }

            @Override
            public X509Certificate[] getAcceptedIssuers() {
                return null;
            }
        };

        try {
            // Null key managers and a null SecureRandom leave those to the provider defaults; only
            // the trust manager is replaced.
            sslContext.init(null, new TrustManager[]{trustManager}, null);
        } catch (KeyManagementException kme) {
            Log.d(Constants.LOG_TAG, "SslAnalyzer::KeyManagementException while sslContext.init=cannot define ssltype");
            return true;
        }
        return false;
    }
}
