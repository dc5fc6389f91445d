/*
 * Checks helpers from several packages one by one. AES1 encryption must round-trip through the
 * Android key store, and the package Base64 must match the JDK encoder apart from line breaks.
 * MonitoredInputStream must report running totals, Animations must move and fade on the expected
 * schedule, and BoxNetApplication.getInstance must return one object.
 */
package com.hp.eprint.ppl.client.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import android.view.animation.Animation;
import android.view.animation.Transformation;

import com.android.email.mail.transport.MonitoredInputStream;
import com.hp.eprint.ppl.client.activities.BoxNetApplication;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class UtilTest {

    @Test
    public void aesRoundTripsThroughTheKeyStore() throws Exception {
        // Registers a provider that answers KeyStore.getInstance("AndroidKeyStore"), which AES1
        // and the later lookup in this test rely on.
        Security.addProvider(new AndroidKeyStoreProvider());
        AES1.initialize(RuntimeEnvironment.getApplication());
        String secret = AES1.encrypt("token-42");
        assertNotEquals("token-42", secret);
        // A second initialize must reuse the stored key; a new key would leave the earlier
        // ciphertext undecryptable.
        AES1.initialize(RuntimeEnvironment.getApplication());
        assertEquals("token-42", AES1.decrypt(secret));
        String again = AES1.encrypt("token-42");
        // Encrypting the same text twice gives different output, yet each output decrypts back to
        // the text.
        assertNotEquals(secret, again);
        assertEquals("token-42", AES1.decrypt(again));
        KeyStore store = KeyStore.getInstance("AndroidKeyStore");
        store.load(null);
        // Builds a value by hand in another layout: the text is Base64-encoded, then encrypted
        // with AES/GCM under the key "alias" with a fixed IV, then Base64-encoded again. decrypt
        // must accept this form as well.
        Cipher before = Cipher.getInstance("AES/GCM/NoPadding");
        before.init(Cipher.ENCRYPT_MODE, store.getKey("alias", null), new GCMParameterSpec(128, "76543210/.-,".getBytes()));
        byte[] text = android.util.Base64.encode("token-42".getBytes(), android.util.Base64.DEFAULT);
        String stored = android.util.Base64.encodeToString(before.doFinal(text), android.util.Base64.DEFAULT);
        assertEquals("token-42", AES1.decrypt(stored));
    }

    @Test
    public void base64PadsAndBreaksLinesEvery72InputBytes() {
        java.util.Base64.Encoder reference = java.util.Base64.getEncoder();
        // Lengths 1 to 4 give two padding characters, one, none, and a second group with two.
        for (String text : new String[] {"a", "ab", "abc", "abcd"}) {
            assertEquals(reference.encodeToString(text.getBytes()), new String(Base64.encode(text)));
        }
        byte[] bytes = new byte[100];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (i * 7);
        }
        // 100 bytes: the first 72 encode to 96 characters, then one newline, then 40 characters
        // for the last 28 bytes. The JDK encoder breaks no lines, so the halves are joined by
        // hand.
        assertEquals(reference.encodeToString(Arrays.copyOf(bytes, 72)) + "\n"
                + reference.encodeToString(Arrays.copyOfRange(bytes, 72, 100)), new String(Base64.encode(bytes)));
    }

    @Test
    public void monitoredStreamReportsTheRunningTotal() throws Exception {
        List<Long> reports = new ArrayList<Long>();
        MonitoredInputStream in = new MonitoredInputStream(new ByteArrayInputStream(new byte[5]), reports::add);
        in.read();
        assertEquals(4, in.read(new byte[10], 0, 10));
        assertEquals(-1, in.read());
        assertEquals(-1, in.read(new byte[10], 0, 10));
        // Running totals: 1 after the single-byte read, 5 after the bulk read returned the other
        // 4, and 5 again for each read at end of stream.
        assertEquals(Arrays.asList(1L, 5L, 5L, 5L), reports);
    }

    @Test
    public void animationsMoveAndFade() {
        Transformation t = new Transformation();
        // With start time 0, alpha is still 1 at 1000 ms and 0 by 1500 ms; fadeIn below runs the
        // same times the other way.
        Animation fade = Animations.fadeOut(500);
        fade.initialize(10, 10, 100, 100);
        fade.setStartTime(0);
        fade.getTransformation(1000, t);
        assertEquals(1f, t.getAlpha(), 0.01f);
        fade.getTransformation(1500, t);
        assertEquals(0f, t.getAlpha(), 0.01f);
        fade = Animations.fadeIn(500);
        fade.setStartTime(0);
        fade.getTransformation(1000, t);
        assertEquals(0f, t.getAlpha(), 0.01f);
        fade.getTransformation(1500, t);
        assertEquals(1f, t.getAlpha(), 0.01f);

        // initialize gives a 10-pixel view in a 100-pixel parent; values[2] is the matrix's x
        // translation, 100 at time 0 and 0 at 300 ms.
        Animation in = Animations.inFromRightAnimation(300);
        in.initialize(10, 10, 100, 100);
        in.setStartTime(0);
        float[] values = new float[9];
        in.getTransformation(0, t);
        t.getMatrix().getValues(values);
        assertEquals(100f, values[2], 0.01f);
        in.getTransformation(300, t);
        t.getMatrix().getValues(values);
        assertEquals(0f, values[2], 0.01f);
    }

    @Test
    public void boxNetApplicationIsOneInstance() {
        assertSame(BoxNetApplication.getInstance(), BoxNetApplication.getInstance());
    }
}
