package com.hp.epe.security.network;

/**
 * User's answer to the untrusted server prompt
 *
 */
public enum UserSslState {
    /* user has asked once and accepted continue to untrusted server */
    user_allowed_always,
    /* active user's answer when alert is shown */
    user_allowed_once,
    /* user has asked once and denied to continue to untrusted server */
    user_denied_prompt,
    /* not asked */
    none
}
