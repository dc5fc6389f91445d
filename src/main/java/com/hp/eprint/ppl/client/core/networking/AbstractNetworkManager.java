package com.hp.eprint.ppl.client.core.networking;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Hands out the HTTP clients the application talks to its servers with.
 */
public abstract class AbstractNetworkManager {

    public abstract DefaultHttpClient getDefaultHttpClient(int socketTimeout, int connectionTimeout) throws IOException;

    /**
     * A client that accepts any certificate and host name, for servers the user allowed.
     */
    public abstract DefaultHttpClient getTrustAllCertsDefaultHttpClient(int socketTimeout, int connectionTimeout)
            throws IOException;
}
