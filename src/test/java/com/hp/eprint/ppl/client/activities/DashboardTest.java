/*
 * Starts Dashboard, AuthenticationDashboard and CredentialStorage under Robolectric and checks
 * which screen each opens, via the shadow's queue of started intents. authenticate() gives the
 * shared PPL server info a token and activation status 1. Tests that need to get past the sign-in
 * chooser call it first. The other paths covered are the one-time splash, the intro dialog keeping
 * its page across pause and recreation, NFC tag handling that depends on whether the device is
 * secure, and local broadcasts that close the chooser. State lives in the ApplicationData
 * singleton, read here through settings.
 */
package com.hp.eprint.ppl.client.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Intent;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.NfcAdapter;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.activities.job.JobHistory;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.data.application.ServerInfo;

import java.security.KeyStore;
import java.security.Security;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import standin.AndroidKeyStoreProvider;

@RunWith(RobolectricTestRunner.class)
public class DashboardTest {

    private final ApplicationSettings settings = ApplicationData.getInstance().getApplicationSettings();

    /**
     * A token plus status 1 is what these tests use as a signed-in PPL account.
     */
    private static void authenticate() {
        ServerInfo ppl = ApplicationData.getInstance().getServerInfoByType("PPL");
        ppl.setToken("token");
        ppl.setActivationStatus(1);
    }

    /**
     * getNextStartedActivity takes the intent off the queue, so each call sees only what was
     * started since the last call, or null when nothing was.
     */
    private static Intent next(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Clicks the view and checks that the next started intent targets this activity class.
     */
    private static void opens(Activity activity, int view, Class<?> screen) {
        activity.findViewById(view).performClick();
        assertEquals(screen.getName(), next(activity).getComponent().getClassName());
    }

    /**
     * Runs the tasks posted to the main thread, such as dialog fragment commits.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void dashboardOpensItsPluginsAndScreens() {
        authenticate();
        Dashboard dashboard = Robolectric.buildActivity(Dashboard.class).setup().get();
        // With an activated account, the dashboard starts nothing on its own.
        assertNull(next(dashboard));
        ViewGroup plugins = dashboard.findViewById(R.id.dashboard_plugins);
        // The tile at index i must show names[i] and open screens[i], so the order of the tiles is
        // fixed.
        String[] names = {"Web", "Dropbox", "HPAC"};
        Class<?>[] screens = {Web.class, Dbox.class, HPAC.class};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], ((TextView) plugins.getChildAt(i).findViewById(R.id.dashboard_plugin_name)).getText());
            plugins.getChildAt(i).performClick();
            assertEquals(screens[i].getName(), next(dashboard).getComponent().getClassName());
        }
        opens(dashboard, R.id.dashboard_myprintouts, JobHistory.class);
        opens(dashboard, R.id.topbar_settings, HPACAdvancedSettings.class);
    }

    @Test
    public void splashShowsUntilTheFirstDashboardCloses() {
        // Without an account, the first dashboard shows the splash and starts the chooser.
        // Destroying it clears isShowInitialSplash, so a later dashboard hides the splash.
        ActivityController<Dashboard> first = Robolectric.buildActivity(Dashboard.class).setup();
        assertEquals(View.VISIBLE, first.get().findViewById(R.id.dashboard_splash).getVisibility());
        assertEquals(AuthenticationDashboard.class.getName(), next(first.get()).getComponent().getClassName());
        first.pause().stop().destroy();
        assertFalse(settings.isShowInitialSplash());
        Dashboard later = Robolectric.buildActivity(Dashboard.class).setup().get();
        assertEquals(View.GONE, later.findViewById(R.id.dashboard_splash).getVisibility());
    }

    @Test
    public void hpacIntroComesBackAtItsPageAndEndsForGood() {
        authenticate();
        // Terms accepted and an account activated, so the intro dialog appears once posted work
        // runs.
        settings.setTermsOfUserAccepted(true);
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        idle();
        HPACIntro intro = controller.get().mHPACIntroDialog;
        intro.getDialog().findViewById(R.id.hpac_intro_next).performClick();
        // Pausing and resuming builds a new intro instance that reopens at page 1. Two more Next
        // clicks from there dismiss it and turn the intro flag off.
        controller.pause().resume();
        idle();
        HPACIntro again = controller.get().mHPACIntroDialog;
        assertNotSame(intro, again);
        assertEquals(1, again.getCurrentPage());
        again.getDialog().findViewById(R.id.hpac_intro_next).performClick();
        again.getDialog().findViewById(R.id.hpac_intro_next).performClick();
        idle();
        assertFalse(again.isAdded());
        assertFalse(settings.getShowHPACIntro());
    }

    @Test
    public void recreatedDashboardShowsOneIntroAtTheReachedPage() {
        authenticate();
        settings.setTermsOfUserAccepted(true);
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClass(RuntimeEnvironment.getApplication(), Dashboard.class);
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class, launch).setup();
        idle();
        controller.get().mHPACIntroDialog.getDialog().findViewById(R.id.hpac_intro_next).performClick();
        // After recreation the fragment manager holds only the intro, at page 1. Its text is the
        // second entry of hpac_intro_pages.
        controller.recreate();
        idle();
        List<Fragment> intros = controller.get().getSupportFragmentManager().getFragments();
        assertEquals(1, intros.size());
        HPACIntro intro = (HPACIntro) intros.get(0);
        assertEquals(1, intro.getCurrentPage());
        String page = RuntimeEnvironment.getApplication().getResources().getStringArray(R.array.hpac_intro_pages)[1];
        assertEquals(page, ((TextView) intro.getDialog().findViewById(R.id.hpac_intro_text)).getText().toString());
    }

    @Test
    public void nfcTagSignsInOrAsksForTheCredentialStorage() throws Exception {
        authenticate();
        // A MIME record with the app's type, wrapped in an NDEF_DISCOVERED intent as a tag read
        // delivers it.
        NdefMessage message = new NdefMessage(NdefRecord.createMime("application/com.hp.eprint.ppl.client", "tag".getBytes()));
        Intent tag = new Intent(NfcAdapter.ACTION_NDEF_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_NDEF_MESSAGES, new Parcelable[] {message});
        KeyguardManager keyguard = RuntimeEnvironment.getApplication().getSystemService(KeyguardManager.class);
        // On a secure device the tag opens SignIn with the raw message bytes. The repeat pause and
        // resume starts nothing, so one tag is handled once.
        shadowOf(keyguard).setIsDeviceSecure(true);
        ActivityController<Dashboard> controller = Robolectric.buildActivity(Dashboard.class).setup();
        controller.pause().newIntent(new Intent(tag)).resume();
        Intent signIn = next(controller.get());
        assertEquals(SignIn.class.getName(), signIn.getComponent().getClassName());
        assertArrayEquals(message.toByteArray(), signIn.getByteArrayExtra("NFC_MESSAGE_BYTES"));
        controller.pause().resume();
        assertNull(next(controller.get()));

        // Registering AndroidKeyStoreProvider makes "AndroidKeyStore" resolve on the JVM, and a
        // leftover entry is planted in it.
        Security.addProvider(new AndroidKeyStoreProvider());
        KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
        keyStore.load(null);
        keyStore.setKeyEntry("leftover", new SecretKeySpec(new byte[16], "AES"), null, null);
        // On a device with no lock, the tag starts CredentialStorage for result with request code
        // 9, and the planted key is gone afterwards.
        shadowOf(keyguard).setIsDeviceSecure(false);
        controller.pause().newIntent(new Intent(tag)).resume();
        ShadowActivity.IntentForResult credentials = shadowOf(controller.get()).getNextStartedActivityForResult();
        assertEquals(CredentialStorage.class.getName(), credentials.intent.getComponent().getClassName());
        assertEquals(9, credentials.requestCode);
        assertEquals(0, keyStore.size());
    }

    @Test
    public void authenticationDashboardRecordsTheChoiceAndOpensIt() {
        AuthenticationDashboard chooser = Robolectric.buildActivity(AuthenticationDashboard.class).setup().get();
        // The chooser hides the settings button. Each choice sets its enable flag in settings and
        // passes its type as a boolean extra.
        assertEquals(View.GONE, chooser.findViewById(R.id.topbar_settings).getVisibility());
        opens(chooser, R.id.authdash_hpac, HPAC.class);
        chooser.findViewById(R.id.authdash_enterprise).performClick();
        assertTrue(next(chooser).getBooleanExtra("ENTERPRISE", false));
        assertTrue(settings.isButtonEnableEnterprise());
        assertEquals(View.VISIBLE, chooser.findViewById(R.id.authdash_title_ppl).getVisibility());
        chooser.findViewById(R.id.authdash_ppl).performClick();
        assertTrue(next(chooser).getBooleanExtra("PPL", false));
        assertTrue(settings.isButtonEnablePPL());
    }

    @Test
    public void authenticationDashboardClosesOnlyOnceAnAccountIsActivated() {
        ActivityController<AuthenticationDashboard> controller = Robolectric.buildActivity(AuthenticationDashboard.class).setup();
        AuthenticationDashboard chooser = controller.get();
        // A second chooser, destroyed before any broadcast, must not be finished by them.
        AuthenticationDashboard gone = Robolectric.buildActivity(AuthenticationDashboard.class).setup().pause().stop().destroy().get();
        // Back is ignored while no account is activated.
        chooser.onBackPressed();
        assertFalse(chooser.isFinishing());
        View ppl = chooser.findViewById(R.id.authdash_ppl);
        // PPL is hidden so that the policy-update SUCCESS broadcast can be seen to show it again.
        // An authentication FAIL leaves the chooser open, and SUCCESS finishes it.
        ppl.setVisibility(View.GONE);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(chooser);
        broadcasts.sendBroadcast(new Intent("com.hp.eprint.ppl.client.GOOD_ONUPDATEPOLICY").putExtra("STATUS", "SUCCESS"));
        broadcasts.sendBroadcast(new Intent("com.hp.eprint.ppl.client.AUTENTICATION_MUTE").putExtra("STATUS", "FAIL"));
        idle();
        assertEquals(View.VISIBLE, ppl.getVisibility());
        assertFalse(chooser.isFinishing());
        broadcasts.sendBroadcast(new Intent("com.hp.eprint.ppl.client.AUTENTICATION_MUTE").putExtra("STATUS", "SUCCESS"));
        idle();
        assertTrue(chooser.isFinishing());
        assertFalse(gone.isFinishing());

        // A chooser that resumes after an account is activated finishes by itself.
        ActivityController<AuthenticationDashboard> later = Robolectric.buildActivity(AuthenticationDashboard.class).setup();
        authenticate();
        later.pause().resume();
        assertTrue(later.get().isFinishing());
    }

    @Test
    public void credentialStorageGivesTheLaunchingIntentBack() {
        // The "from" extra shows whether the launch intent's extras come back in the result
        // intent.
        Intent launch = new Intent(RuntimeEnvironment.getApplication(), CredentialStorage.class).putExtra("from", "nfc");
        CredentialStorage prompt = Robolectric.buildActivity(CredentialStorage.class, launch).setup().get();
        // OK starts a setup activity with request code 8. Its result, even RESULT_CANCELED, makes
        // the prompt return RESULT_OK.
        prompt.findViewById(R.id.ok_button).performClick();
        ShadowActivity.IntentForResult setUp = shadowOf(prompt).getNextStartedActivityForResult();
        assertEquals(8, setUp.requestCode);
        shadowOf(prompt).receiveResult(setUp.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Activity.RESULT_OK, shadowOf(prompt).getResultCode());
        assertEquals("nfc", shadowOf(prompt).getResultIntent().getStringExtra("from"));

        // Cancel, back, and a result for an unrelated request code (5) each end the prompt with
        // RESULT_CANCELED while still handing back the launch extras.
        for (int way = 0; way < 3; way++) {
            prompt = Robolectric.buildActivity(CredentialStorage.class, launch).setup().get();
            if (way == 0) {
                prompt.findViewById(R.id.cancel_button).performClick();
            } else if (way == 1) {
                prompt.onBackPressed();
            } else {
                prompt.onActivityResult(5, Activity.RESULT_OK, null);
            }
            assertTrue(prompt.isFinishing());
            assertEquals(Activity.RESULT_CANCELED, shadowOf(prompt).getResultCode());
            assertEquals("nfc", shadowOf(prompt).getResultIntent().getStringExtra("from"));
        }
    }
}
