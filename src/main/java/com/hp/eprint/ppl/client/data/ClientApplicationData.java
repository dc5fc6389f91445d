/*
 * Application class that loads the stored settings when the app starts, fixes the app and OS
 * versions in them, and saves them again. It then reads the stored directory, service, job and
 * item lists on a background thread, using defaults for any that are missing. When that work ends,
 * it starts the job and email services, marks itself initialized, and either runs a sync or marks
 * itself synced, waking any threads that wait on lockObject.
 */
package com.hp.eprint.ppl.client.data;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.SSLCertificateSocketFactory;
import android.os.AsyncTask;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.core.networking.AbstractNetworkManager;
import com.hp.eprint.ppl.client.core.networking.NetworkManager;
import com.hp.eprint.ppl.client.core.persistence.PersistenceManager;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.data.directory.Directory;
import com.hp.eprint.ppl.client.data.directory.DirectoryList;
import com.hp.eprint.ppl.client.data.job.JobList;
import com.hp.eprint.ppl.client.data.service.ServiceList;
import com.hp.eprint.ppl.client.operations.envelope.ItemList;
import com.hp.eprint.ppl.client.services.EmailService;
import com.hp.eprint.ppl.client.services.JobProcessorService;
import com.hp.eprint.ppl.client.util.Cache;
import com.hp.eprint.ppl.client.util.ClientCache;
import com.hp.eprint.ppl.client.util.Constants;
import com.hp.eprint.ppl.client.util.ImageLoader;
import com.hp.eprint.ppl.client.util.Log;

import java.io.File;
import java.util.Date;

import javax.net.SocketFactory;

public class ClientApplicationData extends ApplicationData {

    private static final String APPLICATION_ID = "YOUR_APPLICATION_ID";

    private static final String LOG_TAG = "ePrintClient";

    private static final String EMAIL_LOG_TAG = "ePrintClientMail";

    public ClientApplicationData() {
        // Both SSL factories are created with a handshake timeout of 0, which Android treats as no
        // timeout, and with no session cache.
        super(APPLICATION_ID, LOG_TAG, EMAIL_LOG_TAG, new NetworkManager(), SocketFactory.getDefault(),
                SSLCertificateSocketFactory.getDefault(0, null),
                SSLCertificateSocketFactory.getInsecure(0, null));
    }

    @Override
    public AbstractNetworkManager getNetworkManager() {
        // Each call builds a new NetworkManager instead of reusing the one passed to the
        // constructor.
        return new NetworkManager();
    }    

    @Override
    public void onCreate() {
        Log.d(Constants.LOG_TAG, "ClientApplicationData:onCreate ");
        super.onCreate();
        PersistenceManager persistenceManager = new PersistenceManager(getApplicationContext());
        String versionName = null;
        try {
            versionName = this.getPackageManager().getPackageInfo(this.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e) {
            Log.e(Constants.LOG_TAG, "ApplicationData::onCreate() - Package name not found", e);
            // If the package lookup fails, "1.0.0" is used as the version, so the comparisons
            // below still have a value.
            versionName = "1.0.0";
        }
        // This is null on first run or when the file cannot be read, in which case base settings
        // are built for the current version.
        applicationSettings = persistenceManager.retrieveData(ApplicationSettings.class);

        if (applicationSettings == null) {
            applicationSettings = ApplicationData.getInstance().createBaseAppSettings(versionName);
        }

        // Keeps the stored version equal to the installed one, so an update is written back when
        // the settings are saved below.
        if (!applicationSettings.getApplicationVersion().equals(versionName)) {
            ApplicationData.getInstance().getApplicationSettings()
                    .replaceApplicationVersion(versionName);
        }
        if (!applicationSettings.getUserAgentOSVersion().equals(ApplicationData.getInstance().getOSVersion())) {
            applicationSettings.replaceUserAgentOSVersion(getOSVersion());
        }
        // Saved on every start, so version fixes and freshly built defaults are stored on disk.
        persist(PersistenceType.SETTINGS);

        Log.d(Constants.LOG_TAG, "ApplicationData:: UserAgent = " + applicationSettings.getUserAgent());
        
        ImageLoader.init(getApplicationContext());

        // Reading the files runs off the main thread in doInBackground. onPostExecute then runs on
        // the main thread, so the services start only after all four lists are set.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                retrieveClasses();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                // Start the background services
                Intent intent = new Intent(ClientApplicationData.this.getApplicationContext(),
                        JobProcessorService.class);
                ClientApplicationData.this.startService(intent);

                Intent serviceIntentEmail = new Intent(ClientApplicationData.this.getApplicationContext(),
                        EmailService.class);
                ClientApplicationData.this.startService(serviceIntentEmail);

                // notifyAll must be called while holding lockObject; it wakes threads that wait
                // for initialization.
                synchronized (lockObject) {
                    setInitialized(true);
                    lockObject.notifyAll();
                }

                boolean runSync = false;
                if (applicationSettings.isTermsOfUserAccepted()) {
                    // Sync runs only if a sync happened before. For example, a last sync two hours
                    // ago gives 7,200,000 / 3,600,000 = 2 hours, which passes the check; a stored
                    // value of 0 skips sync.
                    runSync = applicationSettings.getLastSync() > 0
                            && ((new Date().getTime() - applicationSettings.getLastSync()) / (1000 * 60 * 60)) >= 0;
                }
                else {
                    Log.d(Constants.LOG_TAG, "ApplicationData:Sync - Terms of use not accepted yet - Sync is disabled.");
                }
                Log.d(Constants.LOG_TAG, "ApplicationData:Sync - runSync == " + runSync);
                if (runSync) {
                    // sync info
                    checkSync();
                }
                else {
                    // Marks the data as synced even though no sync ran, so threads waiting on
                    // lockObject are not blocked.
                    synchronized (lockObject) {
                        synced = true;
                        lockObject.notifyAll();
                    }
                }
            }
        }.execute();

    }

    /**
     * Builds the default directory entry with id "0" and type "PPL", and takes its display name
     * from string resources.
     */
    private Directory createPPLPrimaryDir() {
        Directory d = new Directory();
        d.setId("0");
        d.setType("PPL");
        d.setName(getString(R.string.ppl));
        d.setVersion("1.4.413");
        return d;
    }

    /**
     * The default directory list holds only the primary directory, so it is never empty on first
     * run.
     */
    private DirectoryList createBaseDirList() {
        DirectoryList dList = new DirectoryList();
        dList.add(createPPLPrimaryDir());
        return dList;
    }

    private ServiceList createBaseServiceList() {
        return new ServiceList();
    }

    private JobList createBaseJobList() {
        return new JobList();
    }

    private ItemList createBaseItemList() {
        return new ItemList();
    }

    @Override
    public Cache createCache(String cacheDir) {
        return new ClientCache(cacheDir);
    }

    @Override
    public File getCacheDir() {
        File gcd = super.getCacheDir();

        // Creates the cache directory, and any missing parent directories, when the platform's
        // directory does not exist yet.
        if (!gcd.exists()) {
            Log.d(Constants.LOG_TAG, "Cache creating cache dirs");
            gcd.mkdirs();
        }

        return gcd;
    }

    @Override
    public void retrieveClasses() {
        PersistenceManager persistenceManager = new PersistenceManager(getApplicationContext());
        directoryList = persistenceManager.retrieveData(DirectoryList.class);

        if (directoryList == null) {
            directoryList = createBaseDirList();
        }

        serviceList = persistenceManager.retrieveData(ServiceList.class);
        if (serviceList == null) {
            serviceList = createBaseServiceList();
        }

        jobList = persistenceManager.retrieveData(JobList.class);
        if (jobList == null) {
            jobList = createBaseJobList();
        }

        itemList = persistenceManager.retrieveData(ItemList.class);
        if (itemList == null) {
            itemList = createBaseItemList();
        }
    }
}
