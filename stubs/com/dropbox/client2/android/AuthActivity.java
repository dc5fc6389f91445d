/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: the sign-in activity the manifest registers; it accepts at once, keeps the result
 * (a new access token) for the process and finishes.
 */
package com.dropbox.client2.android;

import android.app.Activity;
import android.os.Bundle;
import java.util.UUID;

public class AuthActivity extends Activity {

    /** The token of the last sign-in, or null when there is none. */
    static volatile String result;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        result = UUID.randomUUID().toString();
        finish();
    }
}
