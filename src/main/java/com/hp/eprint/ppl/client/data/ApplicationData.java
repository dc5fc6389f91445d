/*
 * Holds application-wide state as a process singleton: getInstance returns the object saved when
 * the Application is constructed. It owns the settings, with their list of ServerInfo records,
 * which screens change in place and then save through persist. It also keeps an in-memory map of
 * files-to-print contexts by id. checkSync records a sync time and wakes threads waiting on
 * lockObject. Subclasses supply the network manager, the cache and retrieveClasses.
 */
package com.hp.eprint.ppl.client.data;

import android.app.Application;
import android.os.Build;

import com.hp.eprint.ppl.client.R;
import com.hp.eprint.ppl.client.core.networking.AbstractNetworkManager;
import com.hp.eprint.ppl.client.core.persistence.PersistenceManager;
import com.hp.eprint.ppl.client.data.application.ApplicationInfo;
import com.hp.eprint.ppl.client.data.application.ApplicationSettings;
import com.hp.eprint.ppl.client.data.application.PrintableDataContext;
import com.hp.eprint.ppl.client.data.application.ServerInfo;
import com.hp.eprint.ppl.client.data.directory.DirectoryList;
import com.hp.eprint.ppl.client.data.job.JobList;
import com.hp.eprint.ppl.client.data.service.ServiceList;
import com.hp.eprint.ppl.client.operations.envelope.ItemList;
import com.hp.eprint.ppl.client.util.Cache;
import com.hp.eprint.ppl.client.util.Constants;

import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.SocketFactory;
import javax.net.ssl.SSLSocketFactory;

/**
 * The running application: its settings, its lists and its persistence.
 */
public abstract class ApplicationData extends Application {

    public enum PersistenceType {
        SETTINGS
    }

    /**
     * Null until the Application object has been constructed.
     */
    private static ApplicationData instance;

    /**
     * The monitor that guards synced and wakes its waiters.
     */
    protected final Object lockObject = new Object();
    protected ApplicationSettings applicationSettings;
    protected DirectoryList directoryList;
    protected ServiceList serviceList;
    protected JobList jobList;
    protected ItemList itemList;
    protected Cache cache;
    protected boolean initialized;
    protected boolean synced;
    /**
     * A concurrent map so contexts can be added and read from different threads. The contexts are
     * kept in memory only and are not persisted.
     */
    private final Map<Integer, PrintableDataContext> printableDataContexts = new ConcurrentHashMap<Integer, PrintableDataContext>();

    /**
     * The identifiers, the network manager and the socket factories belong to the sync protocol,
     * which the sources do not hold.
     */
    public ApplicationData(String applicationId, String logTag, String emailLogTag, AbstractNetworkManager networkManager,
            SocketFactory socketFactory, SSLSocketFactory sslSocketFactory, SSLSocketFactory insecureSslSocketFactory) {
        // The constructor's parameters are not stored by this class.
        instance = this;
    }

    public static ApplicationData getInstance() {
        return instance;
    }

    public abstract AbstractNetworkManager getNetworkManager();

    public abstract Cache createCache(String cacheDir);

    public abstract void retrieveClasses();

    @Override
    public void onCreate() {
        super.onCreate();
        // The cache is rooted in the application's cache directory.
        cache = createCache(getCacheDir().getAbsolutePath());
    }

    public ApplicationSettings getApplicationSettings() {
        return applicationSettings;
    }

    public String getOSVersion() {
        return Build.VERSION.RELEASE;
    }

    protected void setInitialized(boolean initialized) {
        this.initialized = initialized;
    }

    /**
     * SETTINGS is the only type, and it writes the whole settings object.
     */
    public void persist(PersistenceType type) {
        if (type == PersistenceType.SETTINGS) {
            new PersistenceManager(this).persistData(ApplicationSettings.class, applicationSettings);
        }
    }

    public ApplicationSettings createBaseAppSettings(String versionName) {
        ApplicationSettings settings = new ApplicationSettings(versionName, getOSVersion());
        // New settings start with a single PPL server whose URL comes from a resource. It has no
        // token, so isAuthenticatedAny stays false until it is activated.
        ServerInfo ppl = new ServerInfo();
        ppl.setType("PPL");
        ppl.setBaseURL(getString(R.string.ppl_base_url));
        settings.add(ppl);
        return settings;
    }

    /**
     * Records the sync once the terms of use are accepted, then releases whoever waits on it.
     */
    public void checkSync() {
        // The sync time is recorded only once the terms are accepted. The synced flag is set, and
        // waiters released, either way.
        if (applicationSettings.isTermsOfUserAccepted()) {
            applicationSettings.setLastSync(new Date().getTime());
            persist(PersistenceType.SETTINGS);
        }
        // Setting the flag under the same lock as notifyAll means a waiter that checks synced
        // while holding the lock cannot miss the wake-up.
        synchronized (lockObject) {
            synced = true;
            lockObject.notifyAll();
        }
    }

    public ServerInfo getServerInfoByType(String type) {
        for (ServerInfo serverInfo : applicationSettings.getServerInfos()) {
            // The comparison ignores case and calls a method on type, so type must be non-null. If
            // several records share a type, the first in the list is returned.
            if (type.equalsIgnoreCase(serverInfo.getType())) {
                return serverInfo;
            }
        }
        return null;
    }

    public boolean isAuthenticatedAny() {
        for (ServerInfo serverInfo : applicationSettings.getServerInfos()) {
            // The same test as the already-activated case in AbstractAuthentication: a non-empty
            // token and activation status 1.
            if (serverInfo.getToken() != null && serverInfo.getToken().length() > 0
                    && serverInfo.getActivationStatus() == 1) {
                return true;
            }
        }
        return false;
    }

    public Constants.ApplicationMarketName getCurrentApplicationMarketName() {
        // valueOf needs the resource string to match a constant's name exactly; any other text
        // throws IllegalArgumentException.
        return Constants.ApplicationMarketName.valueOf(getString(R.string.application_market_name));
    }

    public ApplicationInfo getmApplicationInfo() {
        return new ApplicationInfo(getPackageName());
    }

    /**
     * A new, empty context of files to print, kept under a new id.
     */
    public PrintableDataContext createPrintableDataContext() {
        // The id is the map size plus one, so with two contexts the new one gets id 3. No context
        // is removed here, so ids run 1, 2, 3 and so on.
        PrintableDataContext context = new PrintableDataContext(printableDataContexts.size() + 1);
        printableDataContexts.put(context.getId(), context);
        return context;
    }

    public PrintableDataContext getPrintableDataContext(int id) {
        // Returns null for an id that was never created.
        return printableDataContexts.get(id);
    }
}
