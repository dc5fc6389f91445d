package com.hp.eprint.ppl.client.util;

import java.io.File;

/**
 * A folder that keeps files the application can fetch again.
 */
public abstract class Cache {

    protected final File directory;

    protected Cache(String directory) {
        this.directory = new File(directory);
    }
}
