/*
 * Building a UserMessage shows an alert dialog at once, with its message taken from a string
 * resource, an OK button and, for WARNING_CHOOSE, a Cancel button. The buttons call onClickOK and
 * onClickCancel, which do nothing here, so a caller overrides them in a subclass to react to the
 * choice.
 */
package com.hp.eprint.ppl.client.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import com.hp.eprint.ppl.client.R;

/**
 * A message dialog, shown when made. OK calls onClickOK; a choice also offers Cancel.
 */
public class UserMessage {

    /**
     * Each code carries the string resource its dialog shows.
     */
    public enum MessageCode {
        GENERIC_ERROR(R.string.authentication_genericerror),
        EMPTY_SERVER_NAME(R.string.authentication_empty_server),
        EMPTY_EMAIL(R.string.authentication_empty_email),
        CONNECTION_ERROR(R.string.authentication_connection_error),
        INVALID_CODE(R.string.authentication_invalid_code);

        private final int message;

        MessageCode(int message) {
            this.message = message;
        }
    }

    public enum MessageCodePriorityLevel {
        WARNING_CHOOSE
    }

    public UserMessage(MessageCode code, Activity activity) {
        show(activity, code.message, false);
    }

    /**
     * Only WARNING_CHOOSE adds Cancel; any other level, null included, gives a dialog with OK
     * only.
     */
    public UserMessage(int message, Activity activity, MessageCodePriorityLevel level) {
        show(activity, message, level == MessageCodePriorityLevel.WARNING_CHOOSE);
    }

    private void show(Activity activity, int message, boolean choose) {
        // The dialog is not cancelable, so the back key and taps outside leave it open and only a
        // button closes it.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setMessage(message).setCancelable(false)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onClickOK();
                    }
                });
        if (choose) {
            builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    onClickCancel();
                }
            });
        }
        builder.show();
    }

    public void onClickOK() {
    }

    public void onClickCancel() {
    }
}
