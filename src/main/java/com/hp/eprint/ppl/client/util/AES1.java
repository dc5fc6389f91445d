/*
 * Encrypts and decrypts strings with a key held in the Android keystore, and picks the scheme by
 * API level: on M and later it uses an AES key in GCM mode, and below M an RSA key pair with
 * PKCS#1 padding. initialize must run before encrypt or decrypt, so that initKeys creates the
 * entry under the shared alias or replaces one of the wrong kind. encrypt and decrypt then reload
 * the key from the keystore on every call. Results travel as Base64 text; on M and later the
 * decoded bytes are the nonce followed by the GCM ciphertext and tag.
 */
package com.hp.eprint.ppl.client.util;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.UnrecoverableEntryException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;

import javax.crypto.AEADBadTagException;
import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.security.auth.x500.X500Principal;

public class AES1 {

    /**
     * Its length sets the GCM nonce size that encrypt and decrypt both use. On M and later,
     * decrypt also uses these bytes as the nonce when a stored value has no nonce prefix of its
     * own.
     */
    private static final byte[] IV =  { 0x37, 0x36, 0x35, 0x34, 0x33, 0x32, 0x31, 0x30, 0x2f, 0x2e, 0x2d, 0x2c };

    /**
     * One alias serves key creation, encryption and decryption alike; pointing it elsewhere makes
     * decrypt look up a different entry than the one earlier values were sealed with.
     */
    private static final String ALIAS = "alias";
    /**
     * This provider is requested by name for the RSA cipher on the below-M path;
     * Cipher.getInstance throws NoSuchProviderException where it is not installed.
     */
    private static final String CIPHER_PROVIDER_NAME_ENCRYPTION_DECRYPTION_RSA = "AndroidOpenSSL";
    private static final String ANDROID_KEY_STORE_NAME = "AndroidKeyStore";
    private static final String RSA_ALGORITHM_NAME = "RSA";
    private static final String RSA_MODE = "RSA/ECB/PKCS1Padding";


    public static void initialize(Context context) throws IOException, CertificateException, NoSuchAlgorithmException, UnrecoverableEntryException, InvalidAlgorithmParameterException, NoSuchProviderException, KeyStoreException {
        initKeys(context,ALIAS);
    }


    private static void initKeys(Context context,String alias) throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException, UnrecoverableEntryException {

        KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME);
        // The keystore must be loaded before any lookup; the Android keystore takes no stream or
        // password, hence null.
        keyStore.load(null);


        if (!keyStore.containsAlias(alias))
        {
            initValidKeys(context,alias);
        }
        else
        {
            // The kind of entry shows which generator made it: a secret key comes from the
            // M-and-later path, and a private key entry comes from the older path.
            KeyStore.Entry entry = keyStore.getEntry(alias, null);

            boolean aliasValid = false;

            // On M and later only an AES secret key is usable, so an RSA entry left over from
            // before fails both checks and is regenerated under the same alias.
            if ((entry instanceof KeyStore.SecretKeyEntry) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                aliasValid = true;
            }

            if ((entry instanceof KeyStore.PrivateKeyEntry) && Build.VERSION.SDK_INT < Build.VERSION_CODES.M)  {
                aliasValid = true;
            }

            if (!aliasValid)
            {
                // this would be typically when the API level changes
                // create a proper key for the current API level
                initValidKeys(context, alias);
            }
        }
    }

    // initialize the keys based on the current API level
    private static void initValidKeys(Context context,String alias)  throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException
    {

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            generateKeysForAPIMOrGreater(alias);
        }
        else {
            generateKeysForAPILessThanM(context, alias);
        }

    }


    /**
     * Throws IllegalArgumentException on null; an empty string still encrypts. On M and later the
     * text's bytes are Base64-encoded before sealing, so decrypt must Base64-decode them after
     * opening. Example on M: "hi" becomes "aGk=" plus a newline (5 bytes), GCM adds a 16-byte tag
     * (21), the 12-byte nonce goes in front (33), and those 33 bytes are Base64-encoded.
     */
    public static String encrypt(String decryptedData) throws NoSuchPaddingException, NoSuchAlgorithmException, UnrecoverableEntryException, CertificateException, KeyStoreException, IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchProviderException, BadPaddingException, IllegalBlockSizeException {

        String encryptedData = null;

        if (decryptedData == null) {
            throw new IllegalArgumentException("Data to be decrypted must be non null");
        }

        byte[] decryptedDataBytes = decryptedData.getBytes();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            final Cipher c = Cipher.getInstance("AES/GCM/NoPadding");

            // a new nonce for each value, stored in front of the encrypted bytes
            final byte[] iv = new byte[IV.length];
            new SecureRandom().nextBytes(iv);
            // 128 is the tag length in bits, which makes the ciphertext 16 bytes longer than its
            // input; decrypt must pass the same length.
            final AlgorithmParameterSpec spec = new GCMParameterSpec(128, iv);

            // The key is read from the keystore here, so initialize must have created it first.
            c.init(Cipher.ENCRYPT_MODE, getSecretKeyAPIMorGreater(ALIAS), spec);


            // convert to b64 encode string (with padding) to ensure it is a valid UTF String so that
            // getBytes works
            byte[] encryptedByte = c.doFinal((android.util.Base64.encodeToString(decryptedDataBytes,android.util.Base64.DEFAULT)).getBytes("UTF-8"));

            // Nonce first, then ciphertext with its tag: decrypt relies on exactly this order and
            // these offsets.
            ByteArrayOutputStream ivAndEncrypted = new ByteArrayOutputStream();
            ivAndEncrypted.write(iv);
            ivAndEncrypted.write(encryptedByte);
            encryptedData = android.util.Base64.encodeToString(ivAndEncrypted.toByteArray(), android.util.Base64.DEFAULT);

        }
        else {
            // Below M the raw bytes go straight to RSA with the public key and no Base64 step, so
            // decrypt skips the decode on this path too.
            byte[] bytesToReturn = encryptDataToBytes(decryptedDataBytes, ALIAS);

            encryptedData = android.util.Base64.encodeToString(bytesToReturn, android.util.Base64.DEFAULT);
        }

        return encryptedData;
    }


    /**
     * Reverses encrypt for the current API level. Throws IllegalArgumentException on null input.
     * Any listed checked failure, including a tag mismatch on both attempts, is printed and the
     * method returns null, so callers must handle a null result.
     */
    public static String decrypt(String encryptedData) {

        String decrypted = null;

        if (encryptedData == null) {
            throw new IllegalArgumentException("Data to be decrypted must be non null");
        }

        // android.util.Base64.decode throws IllegalArgumentException on malformed text; that
        // unchecked exception is not in the catch list below and reaches the caller.
        byte[] encryptedByteData = android.util.Base64.decode(encryptedData, android.util.Base64.DEFAULT);

        try {

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

                Cipher c = Cipher.getInstance("AES/GCM/NoPadding");

                // The nonce is taken from the first IV.length bytes of the decoded buffer;
                // everything after them is ciphertext plus tag.
                AlgorithmParameterSpec spec = new GCMParameterSpec(128, encryptedByteData, 0, IV.length);

                c.init(Cipher.DECRYPT_MODE, getSecretKeyAPIMorGreater(ALIAS), spec);

                byte[] decryptedFinalBytes;
                // AEADBadTagException is caught here, ahead of the outer BadPaddingException
                // catch, so only this layout gets a second try.
                try {
                    decryptedFinalBytes = c.doFinal(encryptedByteData, IV.length, encryptedByteData.length - IV.length);
                } catch (AEADBadTagException storedWithoutNonce) {
                    // a value encrypted before each one had its own nonce
                    c.init(Cipher.DECRYPT_MODE, getSecretKeyAPIMorGreater(ALIAS), new GCMParameterSpec(128, IV));
                    // In that layout the whole buffer is ciphertext and tag, sealed with the fixed
                    // IV as nonce. A second mismatch falls to the outer catch and yields null.
                    decryptedFinalBytes = c.doFinal(encryptedByteData);
                }

                // Undoes the Base64 wrapping that encrypt applied before sealing.
                decryptedFinalBytes = android.util.Base64.decode(decryptedFinalBytes, android.util.Base64.DEFAULT);

                decrypted = new String(decryptedFinalBytes, "UTF-8");
            }
             else {

                // Below M the decrypted bytes are the text's own bytes, read here as UTF-8.
                byte[] decryptedByte = decryptDataToBytes(encryptedByteData, ALIAS);

                decrypted = new String(decryptedByte, "UTF-8");

            }

        } catch (IOException | InvalidKeyException| NoSuchPaddingException | BadPaddingException| IllegalBlockSizeException| InvalidAlgorithmParameterException| CertificateException | NoSuchProviderException | NoSuchAlgorithmException | KeyStoreException | UnrecoverableEntryException e) {

            e.printStackTrace();
        }

        return decrypted;
    }

    /**
     * Encrypts with the public key from the RSA entry's certificate, so only the matching keystore
     * private key can reverse it. The cast assumes the alias holds a private key entry, which
     * initKeys ensures below M.
     */
    private static byte[] encryptDataToBytes(byte[] data,String alias)  throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, NoSuchPaddingException, UnrecoverableEntryException, InvalidKeyException {
        KeyStore keyStore = null;
        Cipher cipher = null;

        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME);
        keyStore.load(null);

        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);
        cipher = Cipher.getInstance(RSA_MODE, CIPHER_PROVIDER_NAME_ENCRYPTION_DECRYPTION_RSA);
        cipher.init(Cipher.ENCRYPT_MODE, privateKeyEntry.getCertificate().getPublicKey());

        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);

        cipherOutputStream.write(data);
        // close runs the cipher's final step and writes its output into outputStream, so the array
        // is complete only after this call.
        cipherOutputStream.close();

        return outputStream.toByteArray();
    }

    /**
     * Decrypts with the keystore private key by streaming the input through a CipherInputStream.
     * Bytes are collected one at a time in a list and then copied into an array of the exact size.
     * If reading fails, the error is printed and null is returned; the stream is closed either
     * way.
     */
    private static byte[] decryptDataToBytes(byte[] encryptedData, String alias)  throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, UnrecoverableEntryException, NoSuchProviderException, NoSuchPaddingException, InvalidKeyException {

        byte[] bytes = null;
        KeyStore keyStore = null;

        Cipher cipher = null;

        keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME);
        keyStore.load(null);

        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, null);

        cipher = Cipher.getInstance(RSA_MODE, CIPHER_PROVIDER_NAME_ENCRYPTION_DECRYPTION_RSA);

        cipher.init(Cipher.DECRYPT_MODE, privateKeyEntry.getPrivateKey());

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(encryptedData), cipher);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;

        try {
            while ((nextByte = cipherInputStream.read()) != -1) {
                values.add((byte) nextByte);
            }

            bytes = new byte[values.size()];

            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = values.get(i).byteValue();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        finally{

            cipherInputStream.close();
        }

        return bytes;
    }

    /**
     * Creates an RSA key pair inside the Android keystore under the alias. Its self-signed
     * certificate is valid from now for 30 years, with subject CN=alias and serial number 10. This
     * older spec builder needs the Context.
     */
    private static void generateKeysForAPILessThanM(Context context,String alias) throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException {
        /*
        * NOTE: The purpose of the keystore alias is only to allow retrieval
        * from the keystore later. It does not provide confidentiality for the
        * certificate, since it is a self-signed cert and can be trivially
        * recreated
        */

        Calendar start = Calendar.getInstance();
        Calendar end = Calendar.getInstance();
        end.add(Calendar.YEAR, 30);

            final KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance(RSA_ALGORITHM_NAME, ANDROID_KEY_STORE_NAME);

            final KeyPairGeneratorSpec keyPairGeneratorSpec = new KeyPairGeneratorSpec.Builder(context).setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.TEN)
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();

            keyPairGenerator.initialize(keyPairGeneratorSpec);

        // Generating stores the pair in the keystore, so the returned object is not kept.
        keyPairGenerator.generateKeyPair();

    }

    /**
     * Creates an AES key inside the Android keystore for GCM with no padding, matching the
     * AES/GCM/NoPadding transformation in encrypt and decrypt. Turning off randomized encryption
     * lets encrypt and decrypt pass their own nonce to Cipher.init, which the keystore otherwise
     * refuses for encryption.
     */
    private static void  generateKeysForAPIMOrGreater(String alias)  throws NoSuchAlgorithmException, NoSuchProviderException, InvalidAlgorithmParameterException {

        final KeyGenerator keyGenerator = KeyGenerator.getInstance(
                KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEY_STORE_NAME);
        // Set the alias of the entry in Android KeyStore where the key will appear
        // and the constrains (purposes) in the constructor of the Builder
        keyGenerator.init(new KeyGenParameterSpec.Builder(alias,
                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setRandomizedEncryptionRequired(false)
                .build());

        keyGenerator.generateKey();
    }

    /**
     * Opens and loads the keystore afresh on each call, then returns the key stored under the
     * alias.
     */
    private static Key getSecretKeyAPIMorGreater(String alias) throws CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, UnrecoverableKeyException {

        final KeyStore keyStore = KeyStore.getInstance(ANDROID_KEY_STORE_NAME);

        keyStore.load(null);

        // we have already call the function initKeys which has generated a key if it was necessary
        return keyStore.getKey(alias,null);

    }
}
