/*
 * Static log calls that pass tag, message and throwable unchanged to android.util.Log, so code can
 * log through this class instead.
 */
package com.hp.eprint.ppl.client.util;

/**
 * The application's log; hands on to android.util.Log.
 */
public class Log {

    public static void d(String tag, String message) {
        android.util.Log.d(tag, message);
    }

    public static void e(String tag, String message) {
        android.util.Log.e(tag, message);
    }

    public static void e(String tag, String message, Throwable throwable) {
        android.util.Log.e(tag, message, throwable);
    }
}
