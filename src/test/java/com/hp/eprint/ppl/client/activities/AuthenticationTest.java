/*
 * Drives the Authentication activity under Robolectric through its screens, with ActivationServer
 * instances on local ports answering its network calls. The screens are the server entry, the
 * email request and the code entry. Tests identify the shown screen by the flipper's child index:
 * 1 for the server name, 2 for the email and 3 for the code. Results are checked through the
 * shared ApplicationData singleton, the activity's result code and local broadcasts. Background
 * calls are waited on with TestSupport.await, which keeps idling the main looper. Every server is
 * created through server() and stopped after each test. A last test covers the advanced settings
 * screen's fragment and top bar.
 */
package com.hp.eprint.ppl.client.activities;

import static com.hp.eprint.ppl.client.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.hp.epe.security.network.UserSslState;
import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.TestSupport;
import com.hp.eprint.ppl.client.data.ApplicationData;
import com.hp.eprint.ppl.client.data.application.ServerInfo;
import com.hp.eprint.ppl.client.fragments.HPACAdvancedSettingsFileListFragment;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import standin.ActivationServer;

@RunWith(RobolectricTestRunner.class)
public class AuthenticationTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * Shared application state that the activity writes and the assertions read, such as server
     * infos and the SSL choice.
     */
    private final ApplicationData data = ApplicationData.getInstance();
    /**
     * Servers opened by this test, stopped in stopServers so their ports are released.
     */
    private final List<ActivationServer> servers = new ArrayList<ActivationServer>();

    @After
    public void stopServers() {
        servers.forEach(ActivationServer::stop);
    }

    /**
     * Port 0 lets the system pick a free port, read back with getPort. The PARTNER and link tests
     * pass 8089 because no port is typed into the activity there. With https, a fresh keytool key
     * store for localhost makes the server present a self-signed certificate.
     */
    private ActivationServer server(int port, boolean https) throws Exception {
        ActivationServer server = new ActivationServer(port,
                https ? TestSupport.sslContext(TestSupport.keyStore(tmp.getRoot(), "localhost")) : null);
        servers.add(server);
        return server;
    }

    /**
     * setup() runs create, start and resume, so views and click handlers are ready on return.
     */
    private static ActivityController<Authentication> start(Intent intent) {
        return Robolectric.buildActivity(Authentication.class, intent).setup();
    }

    /**
     * The account type is sent as a boolean extra, for example "ENTERPRISE" set to true, and that
     * extra picks the first screen.
     */
    private ActivityController<Authentication> start(String type) {
        return start(new Intent(app, Authentication.class).putExtra(type, true));
    }

    /**
     * Starts the activity with a VIEW intent carrying the URI, the way a tapped activation link
     * arrives.
     */
    private static Authentication link(String uri) {
        return start(new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).get();
    }

    private static int screen(Authentication screen) {
        return screen.flipper.getDisplayedChild();
    }

    /**
     * The text is set before the click so that the button's handler reads the new value.
     */
    private static void submit(Activity screen, int field, String text, int button) {
        ((EditText) screen.findViewById(field)).setText(text);
        screen.findViewById(button).performClick();
    }

    /** Waits for the dialog with this message and presses one of its buttons. */
    private void answer(int message, int button) throws Exception {
        // The condition requires the dialog to exist, to be showing and to carry exactly this
        // message. Without the message check, an earlier dialog that is still the latest would
        // match.
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing()
                && app.getString(message).equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
        ShadowAlertDialog.getLatestAlertDialog().getButton(button).performClick();
        // Idling runs whatever the button posted before the caller goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Walks the email and code steps. An empty email gives a dialog, and a real email moves to
     * screen 3. A wrong code gives a dialog and leaves the activity open. The server's real code
     * then finishes the activity with RESULT_OK.
     */
    private void activate(Authentication screen, ActivationServer server, String email) throws Exception {
        submit(screen, R.id.authentication_requestactivation_email, "", R.id.authentication_requestactivation_submit);
        answer(R.string.authentication_empty_email, AlertDialog.BUTTON_POSITIVE);
        submit(screen, R.id.authentication_requestactivation_email, email, R.id.authentication_requestactivation_submit);
        await(() -> screen(screen) == 3);
        submit(screen, R.id.authentication_activate_code, "wrong", R.id.authentication_activate_submit);
        answer(R.string.authentication_invalid_code, AlertDialog.BUTTON_POSITIVE);
        assertFalse(screen.isFinishing());

        // The receiver is registered only now, so the list captures just the broadcasts caused by
        // the correct code. The exact-list check then proves there is one SUCCESS and nothing
        // else.
        List<String> statuses = new ArrayList<String>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getStringExtra("STATUS"));
            }
        }, new IntentFilter("com.hp.eprint.ppl.client.AUTENTICATION_MUTE"));
        submit(screen, R.id.authentication_activate_code, server.codeFor(email), R.id.authentication_activate_submit);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(List.of("SUCCESS"), statuses);
        assertTrue(data.isAuthenticatedAny());
    }

    @Test
    public void enterpriseServerIsCheckedThenActivated() throws Exception {
        ActivationServer server = server(0, false);
        Authentication screen = start("ENTERPRISE").get();
        assertEquals(1, screen(screen));
        // A single space counts as an empty server name.
        submit(screen, R.id.settings_edservername, " ", R.id.authentication_addenterprise_submit);
        answer(R.string.authentication_empty_server, AlertDialog.BUTTON_POSITIVE);
        int closed;
        // Binding port 0 and closing the socket at once yields a port nothing listens on, so the
        // check fails with a connection error and the screen stays at 1.
        try (java.net.ServerSocket socket = new java.net.ServerSocket(0)) {
            closed = socket.getLocalPort();
        }
        submit(screen, R.id.settings_edservername, "localhost:" + closed, R.id.authentication_addenterprise_submit);
        answer(R.string.authentication_connection_error, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, screen(screen));

        submit(screen, R.id.settings_edservername, "localhost:" + server.getPort(), R.id.authentication_addenterprise_submit);
        await(() -> screen(screen) == 2);
        ServerInfo enterprise = data.getServerInfoByType("ENTERPRISE");
        // For a plain HTTP server, the stored base URL gets the http scheme plus the typed host
        // and port.
        assertEquals("http://localhost:" + server.getPort(), enterprise.getBaseURL());
        activate(screen, server, "ann@example.com");
        assertEquals("ann@example.com", enterprise.getUserEmail());
        assertEquals(1, enterprise.getActivationStatus());
    }

    @Test
    public void enterpriseScreenGoesOnAfterRecreationOnEachStep() throws Exception {
        ActivationServer server = server(0, false);
        ActivityController<Authentication> controller = start("ENTERPRISE");
        // Each recreate swaps in a new activity instance, so controller.get() is fetched again
        // before every step. This checks that the flow continues from the reached screen.
        controller.recreate();
        submit(controller.get(), R.id.settings_edservername, "localhost:" + server.getPort(), R.id.authentication_addenterprise_submit);
        await(() -> screen(controller.get()) == 2);
        controller.recreate();
        submit(controller.get(), R.id.authentication_requestactivation_email, "gil@example.com", R.id.authentication_requestactivation_submit);
        await(() -> screen(controller.get()) == 3);
        controller.recreate();
        Authentication screen = controller.get();
        submit(screen, R.id.authentication_activate_code, server.codeFor("gil@example.com"), R.id.authentication_activate_submit);
        await(screen::isFinishing);
        ServerInfo enterprise = data.getServerInfoByType("ENTERPRISE");
        assertEquals(1, enterprise.getActivationStatus());
        assertTrue(data.isAuthenticatedAny());
    }

    @Test
    public void selfSignedServerIsAskedAboutThenUsedThroughTheTrustAllClient() throws Exception {
        ActivationServer server = server(0, true);
        Authentication screen = start("ENTERPRISE").get();
        submit(screen, R.id.settings_edservername, "localhost:" + server.getPort(), R.id.authentication_addenterprise_submit);
        // The negative button records user_denied_prompt and keeps the server screen. Submitting
        // again asks again, and the positive button records user_allowed_always and stores an
        // https base URL.
        answer(R.string.authentication_untrusted_server, AlertDialog.BUTTON_NEGATIVE);
        assertEquals(UserSslState.user_denied_prompt, data.getApplicationSettings().getEnterpriseSSLState());
        assertEquals(1, screen(screen));
        screen.findViewById(R.id.authentication_addenterprise_submit).performClick();
        answer(R.string.authentication_untrusted_server, AlertDialog.BUTTON_POSITIVE);
        assertEquals(UserSslState.user_allowed_always, data.getApplicationSettings().getEnterpriseSSLState());
        assertEquals("https://localhost:" + server.getPort(), data.getServerInfoByType("ENTERPRISE").getBaseURL());
        activate(screen, server, "cy@example.com");
    }

    @Test
    public void publicPrintServiceActivatesAgainstItsBaseUrl() throws Exception {
        Authentication screen = start("PARTNER").get();
        // A PARTNER start skips the server screen and opens at the email screen.
        assertEquals(2, screen(screen));
        activate(screen, server(8089, false), "dee@example.com");
    }

    @Test
    public void activationLinkActivatesOnceAndRejectsWhatItCannotUse() throws Exception {
        ActivationServer server = server(8089, false);
        // Asking the server for an activation over plain HTTP makes it hold a code for that email,
        // which the link then carries with dir=ppl.
        new URL("http://localhost:8089/gd/activation?email=eve%40example.com").openStream().close();
        String uri = "printclient://authentication?dir=ppl&code=" + server.codeFor("eve@example.com");
        Authentication screen = link(uri);
        await(screen::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(1, data.getServerInfoByType("PPL").getActivationStatus());

        // Opening the same link again does not finish the activity and shows the already-activated
        // toast.
        assertFalse(link(uri).isFinishing());
        assertEquals(app.getString(R.string.authentication_usertag_alreadyactivated), ShadowToast.getTextOfLatestToast());

        // An unknown dir, and likewise a missing code, gives the generic error dialog. For the
        // unknown dir, confirming it finishes the activity with RESULT_CANCELED.
        screen = link("printclient://authentication?dir=elsewhere&code=1");
        answer(R.string.authentication_genericerror, AlertDialog.BUTTON_POSITIVE);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        link("printclient://authentication?dir=ppl");
        answer(R.string.authentication_genericerror, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void recreatedScreenKeepsItsPlaceAndLinksChangeServerOrCancel() {
        ActivityController<Authentication> controller = start("PPL");
        // Change server resets the SSL choice to none and shows screen 1, and that screen survives
        // recreation.
        data.getApplicationSettings().setEnterpriseSSLState(UserSslState.user_allowed_always);
        controller.get().authentication_change_server.performClick();
        assertEquals(UserSslState.none, data.getApplicationSettings().getEnterpriseSSLState());
        controller.recreate();
        assertEquals(1, screen(controller.get()));
        controller.get().authentication_settings_cancel.performClick();
        assertTrue(controller.get().isFinishing());
    }

    @Test
    public void activatedEnterpriseLocksItsFieldsAndCloses() {
        // With an activated enterprise entry already stored, starting ENTERPRISE disables the
        // email and server fields and finishes at once with RESULT_OK.
        ServerInfo enterprise = new ServerInfo();
        enterprise.setType("ENTERPRISE");
        enterprise.setBaseURL("http://localhost:1");
        enterprise.setUserEmail("fay@example.com");
        enterprise.setToken("token");
        enterprise.setActivationStatus(1);
        data.getApplicationSettings().add(enterprise);
        Authentication screen = start("ENTERPRISE").get();
        assertFalse(screen.ed_email.isEnabled());
        assertFalse(screen.ed_servername.isEnabled());
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
    }

    @Test
    public void advancedSettingsHostsTheFileListUnderItsTopBar() {
        // Recreating the screen must still leave one file list fragment in the container, not a
        // second one added on top.
        HPACAdvancedSettings settings = Robolectric.buildActivity(HPACAdvancedSettings.class).setup().recreate().get();
        assertTrue(settings.getSupportFragmentManager().findFragmentById(R.id.hpac_advanced_settings_container)
                instanceof HPACAdvancedSettingsFileListFragment);
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
        // Home is shown and settings hidden in the top bar, and home finishes the activity.
        View home = settings.findViewById(R.id.topbar_home);
        assertEquals(View.VISIBLE, home.getVisibility());
        assertEquals(View.GONE, settings.findViewById(R.id.topbar_settings).getVisibility());
        home.performClick();
        assertTrue(settings.isFinishing());
    }
}
