/*
 * Runs SslAnalyzerImpl against local HTTPS and HTTP servers whose certificates TestSupport writes
 * to a temporary folder. Each case checks the SslType a connection gives and, in some cases, the
 * SavedSslState from getServerTestResults. The cases cover a self-signed certificate, one placed
 * in a trust store set through system properties, a wrong host name, dates out of range, a port
 * nothing listens on and plain HTTP paths. The last test checks how getVersionPath builds its path
 * from a URL.
 */
package com.hp.epe.security.network;

import static org.junit.Assert.assertEquals;

import static com.hp.eprint.ppl.client.TestSupport.PASS;
import static com.hp.eprint.ppl.client.TestSupport.load;
import static com.hp.eprint.ppl.client.TestSupport.sslContext;

import com.hp.eprint.ppl.client.TestSupport;
import com.hp.ttauthlib.network.SavedSslState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.URL;
import java.security.KeyStore;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.ActivationServer;

/** SslAnalyzer against servers on this machine, with certificates made by the JDK's keytool. */
@RunWith(RobolectricTestRunner.class)
public class SslAnalyzerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** An HTTPS server presenting the key store's certificate. */
    private static URL serve(File keyStore) throws Exception {
        // Port 0 lets the system choose a free port, which getPort then reports for the URL.
        return new URL("https://localhost:" + new ActivationServer(0, sslContext(keyStore)).getPort() + "/gd");
    }

    /**
     * The dates are extra keytool options passed on unchanged, such as -startdate -2y -validity
     * 30.
     */
    private File keyStore(String cn, String... dates) throws Exception {
        return TestSupport.keyStore(tmp.getRoot(), cn, dates);
    }

    private static SslType https(URL url) {
        return new SslAnalyzerImpl().tryHTTPSConnection(url, 5000, true);
    }

    @Test
    public void selfSignedServerIsNotSavedAsAllowed() throws Exception {
        URL url = serve(keyStore("localhost"));
        // The certificate names localhost but no trust store holds it, so the connection is
        // reported as self-signed.
        assertEquals(SslType.https_self_signed, https(url));
        assertEquals(SavedSslState.server_hostname_mismatch,
                new SslAnalyzerImpl().getServerTestResults(url, 5000, true).getSavedSslState());
    }

    @Test
    public void serverInTheTrustStoreIsTrusted() throws Exception {
        File keyStore = keyStore("localhost");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        // Loading with a null stream gives an empty key store, to which the server's certificate
        // is added as the only trusted entry.
        trusted.load(null, PASS);
        trusted.setCertificateEntry("server", load(keyStore).getCertificate("server"));
        File trustStore = tmp.newFile("trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASS);
        }
        // The JDK's default trust store is read from these properties; they are cleared in finally
        // so later tests run without it.
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASS));
        try {
            assertEquals(SslType.https_trusted, https(serve(keyStore)));
        } finally {
            System.clearProperty("javax.net.ssl.trustStore");
            System.clearProperty("javax.net.ssl.trustStorePassword");
        }
    }

    @Test
    public void hostNameMismatchAndDatesOutOfRangeAreReported() throws Exception {
        assertEquals(SslType.https_hostname_does_not_match, https(serve(keyStore("elsewhere.invalid"))));
        // A certificate that began two years ago and lasted 30 days has expired, and one starting
        // a year from now is not yet valid; both count as invalid.
        assertEquals(SslType.https_certificate_invalid,
                https(serve(keyStore("localhost", "-startdate", "-2y", "-validity", "30"))));
        assertEquals(SslType.https_certificate_invalid,
                https(serve(keyStore("localhost", "-startdate", "+1y", "-validity", "30"))));
    }

    @Test
    public void nothingListeningCannotConnect() throws Exception {
        int port;
        // The socket is closed straight away, leaving a port that was free a moment ago with
        // nothing listening on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        URL url = new URL("https://localhost:" + port + "/gd");
        assertEquals(SslType.could_not_connect, https(url));
        assertEquals(SavedSslState.could_not_connect,
                new SslAnalyzerImpl().getServerTestResults(url, 5000, true).getSavedSslState());
        assertEquals(SslType.could_not_connect, new SslAnalyzerImpl().tryHTTPConnection(url));
    }

    @Test
    public void plainHttpAnswersOnTheVersionPath() throws Exception {
        // A null SSL context gives a plain HTTP server, which is stopped in finally.
        ActivationServer server = new ActivationServer(0, null);
        try {
            String base = "http://localhost:" + server.getPort();
            // The bare base URL and /gd both answer as http, while /other gives could_not_connect.
            assertEquals(SslType.http, new SslAnalyzerImpl().tryHTTPConnection(new URL(base + "/gd")));
            assertEquals(SslType.http, new SslAnalyzerImpl().tryHTTPConnection(new URL(base)));
            assertEquals(SslType.could_not_connect, new SslAnalyzerImpl().tryHTTPConnection(new URL(base + "/other")));
        } finally {
            server.stop();
        }
    }

    @Test
    public void versionPathFollowsTheUrl() throws Exception {
        // With no path the result is /gd/version/, and a path /ep/gd gets version/ appended; any
        // other path is returned with its query, as /other?x=1 shows.
        assertEquals("/gd/version/", SslAnalyzer.getVersionPath(new URL("http://h")));
        assertEquals("/ep/gd/version/", SslAnalyzer.getVersionPath(new URL("http://h/ep/gd")));
        assertEquals("/other?x=1", SslAnalyzer.getVersionPath(new URL("http://h/other?x=1")));
    }
}
