package com.hp.eprint.ppl.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Helpers the tests share: keytool certificates, server contexts and waiting for background work. */
public class TestSupport {

    public static final char[] PASS = "secret1".toCharArray();

    /** A PKCS12 key store made by the JDK's keytool, with one self-signed key for cn. */
    public static File keyStore(File dir, String cn, String... dates) throws Exception {
        File file = new File(dir, cn + String.join("", dates) + ".p12");
        ProcessBuilder keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-keyalg", "RSA", "-alias", "server", "-dname", "CN=" + cn, "-ext", "SAN=dns:" + cn,
                "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASS));
        for (String date : dates) {
            keytool.command().add(date);
        }
        assertEquals(0, keytool.redirectErrorStream(true).start().waitFor());
        return file;
    }

    public static KeyStore load(File file) throws Exception {
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(file)) {
            store.load(in, PASS);
        }
        return store;
    }

    /** A server context presenting the key store's certificate. */
    public static SSLContext sslContext(File keyStore) throws Exception {
        KeyManagerFactory keys = KeyManagerFactory.getInstance("SunX509");
        keys.init(load(keyStore), PASS);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /** Runs the main looper until the condition holds, while background work goes on. */
    public static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("timed out", condition.getAsBoolean());
    }
}
