package com.hp.eprint.ppl.client.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Decodes images into thumbnails sized for this screen.
 */
public class ImageLoader {

    private static final int THUMBNAIL_DP = 96;

    private static Context context;

    public static void init(Context context) {
        ImageLoader.context = context.getApplicationContext();
    }

    /**
     * @return the scaled-down image, or null when the file is not an image
     */
    static Bitmap loadThumbnail(File file) {
        int size = (int) (THUMBNAIL_DP * context.getResources().getDisplayMetrics().density);
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        options.inSampleSize = Math.max(1, Math.max(options.outWidth, options.outHeight) / size);
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }
}
