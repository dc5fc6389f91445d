/*
 * Holds one remote entry's path, byte count, folder flag and selection, plus the local File set
 * after a download. Its name and display size are worked out from the path and the byte count on
 * each call.
 */
package com.hp.eprint.ppl.client.dbox;

import com.hp.eprint.ppl.client.util.Util;

import java.io.File;

/**
 * A Dropbox file or folder as the browser shows it, with its selection and, once downloaded, its
 * local copy.
 */
public class DboxObject {

    private final long bytes;
    private boolean selected;
    private final boolean isDir;
    private final String path;
    /**
     * Null until setFile is called.
     */
    private File file;

    public DboxObject(long bytes, boolean selected, boolean isDir, String path) {
        this.bytes = bytes;
        this.selected = selected;
        this.isDir = isDir;
        this.path = path;
    }

    /**
     * Takes the text after the last slash: /a/b.pdf gives b.pdf, a path with no slash is returned
     * whole, and a trailing slash gives an empty name.
     */
    public String getName() {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * Util.formatSize turns 1536 bytes into 1.5 KB.
     */
    public String getSize() {
        return Util.formatSize(bytes);
    }

    public long getBytes() {
        return bytes;
    }

    public String getPath() {
        return path;
    }

    public boolean isDir() {
        return isDir;
    }

    public boolean isIsSelected() {
        return selected;
    }

    public void setIsSelected(boolean selected) {
        this.selected = selected;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }
}
