/*
 * Stand-in for the outside authentication library's server SSL state: the date and state it is
 * made with.
 */
package com.hp.ttauthlib.network;

import java.util.Date;

public class ServerSslState {

    private final Date mDate;
    private final SavedSslState mSavedSslState;

    public ServerSslState(Date date, SavedSslState savedSslState) {
        mDate = date;
        mSavedSslState = savedSslState;
    }

    public Date getDate() {
        return mDate;
    }

    public SavedSslState getSavedSslState() {
        return mSavedSslState;
    }
}
