/*
 * Probes one URL on a worker thread. It uses the HTTPS probe with the default timeout when the
 * scheme is https, ignoring case, and the plain HTTP probe for any other scheme.
 */
package com.hp.epe.security.network;

import java.net.URL;
import java.util.concurrent.Callable;

/**
 * VerifySslCallable class that verifies if the server is accessible by
 * http and https
 */
class VerifySslCallable implements Callable<SslType> {

    private URL target;

    public VerifySslCallable(URL url) {
        target = url;
    }

    @Override
    public SslType call() throws Exception {
        SslType sslType = null;
        if (target.getProtocol().equalsIgnoreCase("https")) {
            sslType = new SslAnalyzerImpl().tryHTTPSConnection(target,
                    SslAnalyzer.DEFAULT_TIMEOUT,
                    true);
        } else {
            sslType = new SslAnalyzerImpl().tryHTTPConnection(target);
        }
        return sslType;
    }
}
