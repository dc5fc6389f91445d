package com.hp.eprint.ppl.client.util;

/**
 * Values shared across the application.
 */
public class Constants {

    public static final String LOG_TAG = "ePrint";

    /** The store the application is published in. */
    public enum ApplicationMarketName {
        CANONICAL, GOOD
    }
}
