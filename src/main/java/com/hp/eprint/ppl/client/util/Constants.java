package com.hp.eprint.ppl.client.util;

/**
 * Values shared across the application.
 */
public class Constants {

    public static final String LOG_TAG = "ePrint";
}
