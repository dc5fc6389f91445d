/*
 * Exercises the rating dialog and the rateThisApp launcher of AbstractRateMessageBuilder. The
 * dialog appears at most once within a cool-down kept in the shared ApplicationSettings. The
 * neutral button restarts the cool-down and the negative button stops the dialog for good.
 * rateThisApp opens a market URI if something handles it, else the Play Store web page, else shows
 * the rate_failed toast.
 */
package com.hp.eprint.ppl.client.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Looper;

import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AbstractRateMessageBuilderTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The settings of the ApplicationData singleton, which steer what show() returns, so setting
     * dates here moves the cool-down.
     */
    private final ApplicationSettings settings = ApplicationData.getInstance().getApplicationSettings();

    /**
     * Shows a new dialog, clicks the given button, then idles the main looper so work the click
     * posted runs before the assertions.
     */
    private void press(int button) {
        AlertDialog dialog = new AbstractRateMessageBuilder(app).show();
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void showsOnceAGivenCoolDownUntilRateOrNoIsPressed() {
        assertNotNull(new AbstractRateMessageBuilder(app).show());
        assertNull(new AbstractRateMessageBuilder(app).show());
        // A date two hours back is past the cool-down, so the show() inside press returns a dialog
        // again.
        settings.setRateDialogDateShown(new Date(System.currentTimeMillis() - 2 * 3600 * 1000));
        press(AlertDialog.BUTTON_NEUTRAL);
        assertTrue(System.currentTimeMillis() - settings.getRateDialogDateShown().getTime() < 60000);
        assertNull(new AbstractRateMessageBuilder(app).show());

        // Date 0 is far past any cool-down, so only the negative press explains the later null.
        settings.setRateDialogDateShown(new Date(0));
        press(AlertDialog.BUTTON_NEGATIVE);
        settings.setRateDialogDateShown(new Date(0));
        assertNull(new AbstractRateMessageBuilder(app).show());
        assertTrue(ApplicationData.getInstance().getApplicationSettings().getRateDialogAlreadyShown());
    }

    /**
     * Registers a fake activity that answers ACTION_VIEW in the DEFAULT category for this scheme,
     * so a view intent with that scheme resolves.
     */
    private void handle(String scheme) {
        ComponentName store = new ComponentName("store." + scheme, "Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addDataScheme(scheme);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, filter);
    }

    private Uri opened() {
        AbstractRateMessageBuilder.rateThisApp(app);
        Intent intent = shadowOf(app).getNextStartedActivity();
        return intent == null ? null : intent.getData();
    }

    @Test
    public void rateOpensTheMarketThenTheWebPageThenSaysItFailed() throws Exception {
        // With checkActivities(true), Robolectric throws ActivityNotFoundException for an intent
        // no activity resolves, so with no handlers both attempts fail.
        shadowOf(app).checkActivities(true);
        assertNull(opened());
        assertEquals(ShadowToast.getTextOfLatestToast(), app.getString(com.hp.eprint.ppl.client.R.string.rate_failed));
        handle("https");
        // Only https resolves at this point, so the market attempt fails and the web URL is
        // opened.
        assertEquals("https://play.google.com/store/apps/details?id=com.hp.eprint.ppl.client", opened().toString());
        handle("market");
        assertEquals("market://details?id=com.hp.eprint.ppl.client", opened().toString());
    }
}
