/*
 * Turns the outcome of a connection probe into a saved server SSL state, and gives subclasses
 * shared URL helpers. Subclasses supply the HTTPS and HTTP probes. getServerTestResults runs only
 * the HTTPS probe and maps its SslType to a SavedSslState stamped with the current time.
 */
package com.hp.epe.security.network;

import com.hp.ttauthlib.network.SavedSslState;
import com.hp.ttauthlib.network.ServerSslState;

import java.net.URL;
import java.util.Date;

/**
 * Abstract class which holds SslAnalyzer interface.
 *
 */
public abstract class SslAnalyzer {

    /**
     * Connection timeout in milliseconds (20 seconds), which VerifySslCallable passes to the HTTPS
     * probe.
     */
    public static final int DEFAULT_TIMEOUT = 20000;

    public SslAnalyzer() {
    }

    public abstract SslType tryHTTPSConnection(URL url, int timeOut, boolean followRedirect);

    public abstract SslType tryHTTPConnection(URL url);

    /**
     * Test the ssl status of a given URL.
     *
     * @param url
     * @param timeOut
     * @param followRedirect
     * @return ServerSslState
     */
    public ServerSslState getServerTestResults(URL url, int timeOut, boolean followRedirect) {
        SslType sslType = this.tryHTTPSConnection(url, timeOut, followRedirect);
        return fulfillSslState(sslType);
    }

    /**
     * Gives every SslType a SavedSslState: unknown and any other unlisted value go through default
     * into could_not_connect.
     */
    private ServerSslState fulfillSslState(SslType sslType) {
        SavedSslState savedSslState;
        switch (sslType) {
            case https_self_signed:
                savedSslState = SavedSslState.server_hostname_mismatch; // not trusted: the user is asked, as for a mismatch
                break;
            case https_trusted:
                savedSslState = SavedSslState.server_trusted_no_prompt;
                break;
            case https_hostname_does_not_match:
            case https_certificate_invalid:
                savedSslState = SavedSslState.server_hostname_mismatch;
                break;
            case http:
                savedSslState = SavedSslState.user_allowed_always; // plain http is saved as allowed so there is no prompt
                break;
            default:
            case could_not_connect:
                savedSslState = SavedSslState.could_not_connect;
                break;
        }
        ServerSslState serverSslState = new ServerSslState(new Date(), savedSslState);
        return serverSslState;
    }

    /**
     * Builds the path that the plain HTTP probe requests. With no path it is "/gd/version/". In a
     * path holding "gd", every "/gd" becomes "/gd/version/", so "/gd" gives "/gd/version/". Any
     * other path is kept, together with its query, through getFile.
     */
    public static String getVersionPath(URL url) {
        String versionPath = "/gd/version/";
        if (url.getPath() != null && !url.getPath().isEmpty()){
            if (url.getPath().contains("gd"))
                versionPath = url.getPath().replace("/gd", "/gd/version/");
            else
                versionPath = url.getFile();
        }
        return versionPath;
    }

    /**
     * A URL with no explicit port reports -1, so the scheme default is used instead, for example
     * 443 for https.
     */
    protected static int getPort(URL url){
        int port = url.getPort();
        if (port == -1) {
            port = url.getDefaultPort();
        }
        return port;
    }

}
