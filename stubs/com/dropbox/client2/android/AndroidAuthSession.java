/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: the session; sign-in is accepted at once and makes a random access token.
 */
package com.dropbox.client2.android;

import android.content.Context;
import com.dropbox.client2.session.AppKeyPair;
import java.util.UUID;

public class AndroidAuthSession {

    private final AppKeyPair appKeyPair;
    private String accessToken;
    private boolean authenticationPending;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    /** Marks an authentication as pending; opens nothing. */
    public synchronized void startOAuth2Authentication(Context context) {
        authenticationPending = true;
    }

    public synchronized boolean authenticationSuccessful() {
        return authenticationPending;
    }

    public synchronized String finishAuthentication() throws IllegalStateException {
        if (!authenticationPending) {
            throw new IllegalStateException("No authentication is pending");
        }
        accessToken = UUID.randomUUID().toString();
        authenticationPending = false;
        return accessToken;
    }

    public synchronized String getOAuth2AccessToken() {
        return accessToken;
    }

    public synchronized void setOAuth2AccessToken(String token) {
        accessToken = token;
    }

    public synchronized void unlink() {
        accessToken = null;
        authenticationPending = false;
    }
}
