/*
 * Gives the base connection service its HTTP clients from the network manager of the
 * ApplicationData singleton. Both factory methods pass the timeouts through unchanged.
 */
package com.hp.eprint.ppl.client.core.service;

import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.ttauthlib.service.BaseConnectionManagerService;

import java.io.IOException;

import org.apache.http.impl.client.DefaultHttpClient;

public class ConnectionManagerService extends BaseConnectionManagerService {

	@Override
	protected DefaultHttpClient getDefaultHttpClient(int socket_timeout, int connection_timeout) throws IOException {
		return ApplicationData.getInstance().getNetworkManager().getDefaultHttpClient(socket_timeout, connection_timeout);
	}
	
	@Override
	protected DefaultHttpClient getTrustAllCertsDefaultHttpClient(int socket_timeout, int connection_timeout) throws IOException {
		// Forwards to the network manager's variant that accepts all certificates, with the same
		// timeouts.
		return ApplicationData.getInstance().getNetworkManager().getTrustAllCertsDefaultHttpClient(socket_timeout, connection_timeout);
	}
}
