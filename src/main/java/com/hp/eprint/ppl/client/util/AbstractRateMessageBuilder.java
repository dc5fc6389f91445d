/*
 * Builds a rating prompt with three buttons and decides when it may appear, keeping its state in
 * the shared application settings. show displays the dialog only if it has not been answered for
 * good and at least one hour has passed since it was last shown, and it stamps the time before
 * showing. The positive and negative buttons turn it off for good, the neutral one restarts the
 * hour, and the positive one also opens a page through rateThisApp.
 */
package com.hp.eprint.ppl.client.util;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.widget.Toast;

import com.hp.eprint.ppl.client.common.R;
import com.hp.eprint.ppl.client.data.ApplicationData;

import java.util.Calendar;
import java.util.Date;

public class AbstractRateMessageBuilder extends AlertDialog.Builder {

    /**
     * Together these set the remind-later wait to one hour, which shouldShow adds to the stored
     * date.
     */
    private final static int REMIND_ME_LATER_COOLDOWN_AMMOUNT = 1;
    private final static int REMIND_ME_LATER_COOLDOWN_UNIT = Calendar.HOUR;

    Context  mContext;
    Resources resources;

    /**
     * Passes a null context and sets no texts or buttons, leaving mContext and resources null.
     */
    public AbstractRateMessageBuilder(){
        super(null);
    }

    public AbstractRateMessageBuilder(Context context) {
        super(context);
        this.mContext = context;

        resources = this.mContext.getResources();

        // Both format strings take the notification app name as their argument.
        this.setTitle(String.format(resources.getString(R.string.rate_title), resources.getString(R.string.app_name_notification)));
        this.setMessage(String.format(resources.getString(R.string.rate_message), resources.getString(R.string.app_name_notification)));
        this.setPositiveButton(resources.getString(R.string.rate_button_positive), new OnPositiveButtonClickListener());
        this.setNeutralButton(resources.getString(R.string.rate_button_neutral), new OnNeutralButtonClickListener());
        this.setNegativeButton(resources.getString(R.string.rate_button_negative), new OnNegativeButtonClickListener());
        // Not cancelable, so the dialog closes only through one of the three buttons, and each of
        // them records state.
        this.setCancelable(false);
    }

    /**
     * The permanent flag wins over the date, and with no stored date the dialog is due. Example:
     * last shown at 10:00 means due only after 11:00; at exactly 11:00, after() is false, so it
     * still waits.
     */
    private boolean shouldShow(){
        ApplicationData applicationData = ApplicationData.getInstance();
        if(applicationData.getApplicationSettings().getRateDialogAlreadyShown())
            return false;

        if(applicationData.getApplicationSettings().getRateDialogDateShown() == null)
            return true;

        Calendar cal = Calendar.getInstance();
        Date now = cal.getTime();
        cal.setTime(applicationData.getApplicationSettings().getRateDialogDateShown());
        cal.add(REMIND_ME_LATER_COOLDOWN_UNIT, REMIND_ME_LATER_COOLDOWN_AMMOUNT);

        if(now.after(cal.getTime())){
            return true;
        }else{
            return false;
        }
    }

    /**
     * Each change is persisted at once, so the decision survives a restart.
     */
    private void markDate(Date date){
        ApplicationData applicationData = ApplicationData.getInstance();
        applicationData.getApplicationSettings().setRateDialogDateShown(date);
        applicationData.persist(ApplicationData.PersistenceType.SETTINGS);
    }

    private void markShown(boolean shown){
        ApplicationData applicationData = ApplicationData.getInstance();
        applicationData.getApplicationSettings().setRateDialogAlreadyShown(shown);
        applicationData.persist(ApplicationData.PersistenceType.SETTINGS);
    }

    public AlertDialog show(){
        if(shouldShow()){
            // Stamping here starts the one-hour wait as soon as the dialog appears; when it is not
            // due, null is returned and callers must check for it.
            markDate(Calendar.getInstance().getTime());
            return super.show();
        }else{
            return null;
        }
    }

    /**
     * Tries the URL for argument 2 first and falls back to the one for 1 when no activity handles
     * it; if neither opens, a short toast reports the failure. FLAG_ACTIVITY_NEW_TASK allows
     * starting from a context that is not an activity.
     */
    public static void rateThisApp(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        boolean success = false;

        intent.setData(Uri.parse(ApplicationData.getInstance().getmApplicationInfo().getApplicationUrl(2)));
        try {
            context.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) { }

        if(success) return;


        intent.setData(Uri.parse(ApplicationData.getInstance().getmApplicationInfo().getApplicationUrl(1)));
        try {
            context.startActivity(intent);
            success = true;
        } catch (ActivityNotFoundException e) { }

        if(success) return;

        Toast.makeText(context, R.string.rate_failed, Toast.LENGTH_SHORT).show();
    }

    private class OnPositiveButtonClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // The flag is set before any page is opened, so the prompt stays off even when neither
            // URL opens.
            markShown(true);
            rateThisApp(mContext);
        }
    }

    private class OnNeutralButtonClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            // Resets the stored date, so the prompt can come back one hour after this press.
            markDate(Calendar.getInstance().getTime());
        }
    }

    private class OnNegativeButtonClickListener implements DialogInterface.OnClickListener {
        public void onClick(DialogInterface dialog, int which) {
            markShown(true);
        }
    }
}
