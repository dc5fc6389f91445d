/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: the session; sign-in starts AuthActivity, whose result it hands on.
 */
package com.dropbox.client2.android;

import android.content.Context;
import android.content.Intent;
import com.dropbox.client2.session.AppKeyPair;

public class AndroidAuthSession {

    private final AppKeyPair appKeyPair;
    private String accessToken;

    public AndroidAuthSession(AppKeyPair appKeyPair) {
        this.appKeyPair = appKeyPair;
    }

    public void startOAuth2Authentication(Context context) {
        context.startActivity(new Intent(context, AuthActivity.class));
    }

    public boolean authenticationSuccessful() {
        return AuthActivity.result != null;
    }

    public synchronized String finishAuthentication() throws IllegalStateException {
        String token = AuthActivity.result;
        if (token == null) {
            throw new IllegalStateException("No sign-in has succeeded");
        }
        accessToken = token;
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
        AuthActivity.result = null;
    }
}
