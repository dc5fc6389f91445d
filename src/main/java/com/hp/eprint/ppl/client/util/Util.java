package com.hp.eprint.ppl.client.util;

import android.app.Activity;

import java.util.Locale;

public class Util {

    /** Characters of a path per inch of screen width. */
    private static final int PATH_CHARS_PER_INCH = 12;

    /**
     * The path, or its end after "..." when it is too long for the screen's width.
     */
    public static String getShortPath(String path, Activity activity) {
        android.util.DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int max = Math.max(10, (int) (metrics.widthPixels / metrics.xdpi * PATH_CHARS_PER_INCH));
        return path.length() <= max ? path : "..." + path.substring(path.length() - max + 3);
    }

    public static String formatSize(long bytes) {
        if (bytes < 1024) {
            return bytes + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double size = bytes / 1024.0;
        int unit = 0;
        while (size >= 1024 && unit < units.length - 1) {
            size /= 1024;
            unit++;
        }
        return String.format(Locale.US, "%.1f %s", size, units[unit]);
    }

    /**
     * "//A/B" gives "//A"; "//A" and "/" give "/".
     */
    public static String getParentDirectory(String path) {
        int last = path.lastIndexOf('/');
        return last <= 0 ? "/" : path.substring(0, last);
    }
}
