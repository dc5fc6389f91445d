/*
 * Stand-in for the device's credential storage wrapper. The credential storage counts as set up
 * once the device has a secure lock screen, which the system's set-up screen asks for.
 */
package com.hp.keystorewrapper;

import android.app.ActivityThread;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;

public class SeedManager {

    private static final SeedManager INSTANCE = new SeedManager();

    public static SeedManager getInstance() {
        return INSTANCE;
    }

    public boolean isKeyStoreReady() {
        KeyguardManager keyguard = (KeyguardManager) ActivityThread.currentApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard.isDeviceSecure();
    }

    /**
     * The system's screen that sets up the credential storage.
     */
    public static Intent getKeyStoreEnableIntent() {
        return new Intent("com.android.credentials.UNLOCK");
    }
}
