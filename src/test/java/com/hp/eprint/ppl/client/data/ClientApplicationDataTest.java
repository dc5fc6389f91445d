/*
 * Drives the start-up of ClientApplicationData, the application Robolectric creates for these
 * tests. A first start builds and saves default settings and starts two services. A later start
 * reloads the saved settings and stores the current version. checkSync saves a last-sync time only
 * once the terms are accepted. isAuthenticatedAny needs both a token and activation status 1.
 */
package com.hp.eprint.ppl.client.data;

import static com.hp.eprint.ppl.client.TestSupport.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.hp.eprint.ppl.client.core.persistence.PersistenceManager;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.data.application.ServerInfo;
import com.hp.eprint.ppl.client.services.EmailService;
import com.hp.eprint.ppl.client.services.JobProcessorService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClientApplicationDataTest {

    /**
     * Robolectric has run onCreate on this application before each test begins, so start-up work
     * may still be in progress.
     */
    private final ClientApplicationData app = (ClientApplicationData) RuntimeEnvironment.getApplication();

    /**
     * Reads the settings from storage through a new PersistenceManager, so assertions see what was
     * persisted rather than the in-memory copy.
     */
    private ApplicationSettings saved() {
        return new PersistenceManager(app).retrieveData(ApplicationSettings.class);
    }

    @Test
    public void firstStartMakesAndSavesTheBaseSettingsThenStartsTheServices() throws Exception {
        // Start-up completes asynchronously, so the test waits until synced turns true before
        // checking anything.
        await(() -> app.synced);
        assertTrue(app.initialized);
        assertEquals("1.0.0", saved().getApplicationVersion());
        assertEquals("http://localhost:8089/gd", saved().getServerInfos().get(0).getBaseURL());
        assertEquals(-1, app.getServerInfoByType("ppl").getActivationStatus());
        assertTrue(app.getApplicationSettings().getUserAgent().contains("1.0.0"));
        assertNotNull(app.directoryList);
        assertNotNull(app.serviceList);
        assertNotNull(app.jobList);
        assertNotNull(app.itemList);
        // The order is checked: the job processor is started first, then the email service.
        assertEquals(JobProcessorService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        assertEquals(EmailService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void laterStartReadsTheSavedSettingsAndTakesTheNewVersion() throws Exception {
        ServerInfo enterprise = new ServerInfo();
        enterprise.setType("ENTERPRISE");
        app.getApplicationSettings().add(enterprise);
        app.getApplicationSettings().replaceApplicationVersion("0.9");
        app.persist(ApplicationData.PersistenceType.SETTINGS);

        // Clearing the in-memory settings and calling onCreate again makes start-up load the file
        // saved just above.
        app.applicationSettings = null;
        app.onCreate();
        await(() -> app.synced);
        // Lookup by type ignores case in these tests: ENTERPRISE is found as Enterprise, and the
        // default entry as both ppl and PPL.
        assertNotNull(app.getServerInfoByType("Enterprise"));
        assertEquals("1.0.0", app.getApplicationSettings().getApplicationVersion());
        // Two entries in storage: the default server info plus the added ENTERPRISE one.
        assertEquals(2, saved().getServerInfos().size());
        assertEquals("1.0.0", saved().getApplicationVersion());
    }

    @Test
    public void syncIsRecordedOnlyOnceTheTermsAreAccepted() {
        app.synced = false;
        app.checkSync();
        assertTrue(app.synced);
        // With terms not accepted, synced is still set, but lastSync stays 0 in storage.
        assertEquals(0, saved().getLastSync());

        app.getApplicationSettings().setTermsOfUserAccepted(true);
        app.checkSync();
        assertTrue(saved().getLastSync() > 0);
    }

    @Test
    public void authenticatedNeedsATokenAndStatusOne() {
        assertNull(app.getServerInfoByType("ENTERPRISE"));
        ServerInfo ppl = app.getServerInfoByType("PPL");
        // Status 1 without a token, a token with status 0, and neither all give false; only a
        // token together with status 1 gives true.
        assertFalse(app.isAuthenticatedAny());
        ppl.setActivationStatus(1);
        assertFalse(app.isAuthenticatedAny());
        ppl.setToken("t");
        assertTrue(app.isAuthenticatedAny());
        ppl.setActivationStatus(0);
        assertFalse(app.isAuthenticatedAny());
    }
}
