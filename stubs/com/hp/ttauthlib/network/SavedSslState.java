/*
 * Stand-in for the outside authentication library's saved SSL state: the values this project uses.
 */
package com.hp.ttauthlib.network;

public enum SavedSslState {
    user_allowed_always, server_trusted_no_prompt, server_hostname_mismatch, could_not_connect
}
