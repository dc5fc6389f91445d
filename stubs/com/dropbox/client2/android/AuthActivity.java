/*
 * Stand-in for the Dropbox Core SDK (com.dropbox.client2), whose server cannot be reached here.
 * It works on a local folder (system property "dropbox.root") that stands for the account.
 * This class: the sign-in activity the manifest registers; it does nothing here.
 */
package com.dropbox.client2.android;

public class AuthActivity extends android.app.Activity {
}
