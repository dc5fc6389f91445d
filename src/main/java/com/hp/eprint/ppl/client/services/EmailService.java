package com.hp.eprint.ppl.client.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Started with the application; the sources hold none of its work.
 */
public class EmailService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
