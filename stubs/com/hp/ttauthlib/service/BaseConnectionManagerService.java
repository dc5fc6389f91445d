/*
 * Stand-in for the outside authentication library's connection service: a Service that declares
 * the two HTTP clients the application provides.
 */
package com.hp.ttauthlib.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

public abstract class BaseConnectionManagerService extends Service {

    protected abstract DefaultHttpClient getDefaultHttpClient(int socket_timeout, int connection_timeout) throws IOException;

    protected abstract DefaultHttpClient getTrustAllCertsDefaultHttpClient(int socket_timeout, int connection_timeout)
            throws IOException;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
