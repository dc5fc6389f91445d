/*
 * Runs ConnectionManagerService's two HTTP client factories against a local ActivationServer. The
 * default client must carry the timeouts it was given and reach a plain HTTP server. Against HTTPS
 * with a certificate from a keystore made in the temporary folder, the default client must fail
 * with SSLException while the trust-all client gets 200.
 */
package com.hp.eprint.ppl.client.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.hp.eprint.ppl.client.TestSupport;

import javax.net.ssl.SSLException;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class ConnectionManagerServiceTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Robolectric.setupService creates the service and runs its onCreate, so each test starts with
     * a created instance.
     */
    private final ConnectionManagerService service = Robolectric.setupService(ConnectionManagerService.class);

    /**
     * Sends one GET and returns only the status code.
     */
    private static int status(DefaultHttpClient client, String url) throws Exception {
        return client.execute(new HttpGet(url)).getStatusLine().getStatusCode();
    }

    @Test
    public void defaultClientTalksPlainHttpWithTheGivenTimeouts() throws Exception {
        // Argument order as checked here: the first value comes back as the socket timeout, the
        // second as the connection timeout.
        DefaultHttpClient client = service.getDefaultHttpClient(1500, 2500);
        assertEquals(1500, HttpConnectionParams.getSoTimeout(client.getParams()));
        assertEquals(2500, HttpConnectionParams.getConnectionTimeout(client.getParams()));
        // Port 0 lets the server take a free port, read back by getPort; with a null SSL context
        // it answers plain http.
        ActivationServer server = new ActivationServer(0, null);
        assertEquals(200, status(client, "http://localhost:" + server.getPort() + "/gd/version/"));
        server.stop();
    }

    @Test
    public void onlyTheTrustAllClientAcceptsASelfSignedServer() throws Exception {
        ActivationServer server = new ActivationServer(0,
                TestSupport.sslContext(TestSupport.keyStore(tmp.getRoot(), "localhost")));
        String url = "https://localhost:" + server.getPort() + "/gd/version/";
        try {
            status(service.getDefaultHttpClient(5000, 5000), url);
            fail("a self-signed certificate was accepted");
        } catch (SSLException expected) {
        }
        assertEquals(200, status(service.getTrustAllCertsDefaultHttpClient(5000, 5000), url));
        server.stop();
    }
}
