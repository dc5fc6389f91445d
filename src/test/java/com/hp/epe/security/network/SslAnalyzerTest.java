package com.hp.epe.security.network;

import static org.junit.Assert.assertEquals;

import com.hp.ttauthlib.network.SavedSslState;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** SslAnalyzer against servers on this machine, with certificates made by the JDK's keytool. */
@RunWith(RobolectricTestRunner.class)
public class SslAnalyzerTest {

    private static final char[] PASS = "secret1".toCharArray();

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File keyStore(String cn, String... dates) throws Exception {
        File file = new File(tmp.getRoot(), cn + String.join("", dates) + ".p12");
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=" + cn, "-ext", "SAN=dns:" + cn,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASS));
        for (String date : dates) {
            keytool.command().add(date);
        }
        assertEquals(0, keytool.inheritIO().start().waitFor());
        return file;
    }

    private static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASS);
        }
        return store;
    }

    /** An HTTPS server that completes the handshake on each connection. */
    private static URL serve(File keyStore) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(load(keyStore), PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0);
        Thread thread = new Thread(() -> {
            while (true) {
                try (Socket socket = server.accept()) {
                    ((SSLSocket) socket).startHandshake();
                    socket.getInputStream().read();
                } catch (IOException e) {
                    // the client closed the connection
                }
            }
        });
        thread.setDaemon(true);
        thread.start();
        return new URL("https://localhost:" + server.getLocalPort() + "/gd");
    }

    private static SslType https(URL url) {
        return new SslAnalyzerImpl().tryHTTPSConnection(url, 5000, true);
    }

    @Test
    public void selfSignedServerIsAllowedWithoutPrompt() throws Exception {
        URL url = serve(keyStore("localhost"));
        assertEquals(SslType.https_self_signed, https(url));
        assertEquals(SavedSslState.user_allowed_always,
                new SslAnalyzerImpl().getServerTestResults(url, 5000, true).getSavedSslState());
    }

    @Test
    public void serverInTheTrustStoreIsTrusted() throws Exception {
        File keyStore = keyStore("localhost");
        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, PASS);
        trusted.setCertificateEntry("server", load(keyStore).getCertificate("server"));
        File trustStore = tmp.newFile("trust.p12");
        try (OutputStream out = new FileOutputStream(trustStore)) {
            trusted.store(out, PASS);
        }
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
        assertEquals(SslType.https_certificate_invalid,
                https(serve(keyStore("localhost", "-startdate", "-2y", "-validity", "30"))));
        assertEquals(SslType.https_certificate_invalid,
                https(serve(keyStore("localhost", "-startdate", "+1y", "-validity", "30"))));
    }

    @Test
    public void nothingListeningCannotConnect() throws Exception {
        int port;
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
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/gd/version/", exchange -> {
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertEquals(SslType.http, new SslAnalyzerImpl().tryHTTPConnection(new URL(base + "/gd")));
            assertEquals(SslType.http, new SslAnalyzerImpl().tryHTTPConnection(new URL(base)));
            assertEquals(SslType.could_not_connect, new SslAnalyzerImpl().tryHTTPConnection(new URL(base + "/other")));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void versionPathFollowsTheUrl() throws Exception {
        assertEquals("/gd/version/", SslAnalyzer.getVersionPath(new URL("http://h")));
        assertEquals("/ep/gd/version/", SslAnalyzer.getVersionPath(new URL("http://h/ep/gd")));
        assertEquals("/other?x=1", SslAnalyzer.getVersionPath(new URL("http://h/other?x=1")));
    }
}
