/*
 * Stand-in for the outside NFC library's handler: foreground dispatch through the device's
 * NfcAdapter where there is one, and parsing of an NDEF intent.
 */
package com.hp.ttstarlib.nfc;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NfcAdapter;
import android.os.Parcelable;

public class NfcHandler {

    public static void enableForegroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            Intent intent = new Intent(activity, activity.getClass()).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
            adapter.enableForegroundDispatch(activity,
                    PendingIntent.getActivity(activity, 0, intent, PendingIntent.FLAG_MUTABLE), null, null);
        }
    }

    public static void disableForgroundDispatch(Activity activity) {
        NfcAdapter adapter = NfcAdapter.getDefaultAdapter(activity);
        if (adapter != null) {
            adapter.disableForegroundDispatch(activity);
        }
    }

    /**
     * @return the first NDEF message of an NDEF_DISCOVERED intent, or null for any other intent
     */
    public static NfcResult parse(Intent intent) {
        Parcelable[] messages = intent.getParcelableArrayExtra(NfcAdapter.EXTRA_NDEF_MESSAGES);
        if (!NfcAdapter.ACTION_NDEF_DISCOVERED.equals(intent.getAction()) || messages == null || messages.length == 0) {
            return null;
        }
        return new NfcResult(((NdefMessage) messages[0]).toByteArray());
    }
}
