/*
 * A Cache on the folder path it is given, adding nothing to Cache.
 */
package com.hp.eprint.ppl.client.util;

public class ClientCache extends Cache {

    public ClientCache(String directory) {
        super(directory);
    }
}
