package com.hp.eprint.ppl.client.data.application;

import android.graphics.Bitmap;

import com.hp.eprint.ppl.client.util.ImageGetter;

import java.io.File;

/**
 * A local file to print, with its thumbnail once made.
 */
public class PrintableData {

    private final File file;
    private volatile Bitmap thumbnail;

    public PrintableData(File file) {
        this.file = file;
    }

    public File getFile() {
        return file;
    }

    /**
     * Makes the thumbnail in the background.
     */
    public void genThumbnail() {
        ImageGetter.getThumbnail(file, new ImageGetter.Callback() {
            @Override
            public void onThumbnail(Bitmap bitmap) {
                thumbnail = bitmap;
            }
        });
    }
}
