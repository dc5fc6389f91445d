package com.hp.eprint.ppl.client.util;

import android.graphics.Bitmap;

import java.io.File;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes thumbnails off the UI thread, one at a time, until told to stop.
 */
public class ImageGetter {

    public interface Callback {
        void onThumbnail(Bitmap thumbnail);
    }

    private static ExecutorService executor;

    public static synchronized void getThumbnail(final File file, final Callback callback) {
        if (executor == null) {
            executor = Executors.newSingleThreadExecutor();
        }
        executor.execute(() -> callback.onThumbnail(ImageLoader.loadThumbnail(file)));
    }

    /**
     * Drops the thumbnails still waiting and stops the one being made.
     */
    public static synchronized void stopProcessing() {
        if (executor != null) {
            executor.shutdownNow();
            executor = null;
        }
    }
}
