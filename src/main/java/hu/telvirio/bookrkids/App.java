/*
 * The Application keeps a static instance and builds Core, Translations and Settings in onCreate;
 * the sync state, version checker and image URLs exist from construction. start registers a
 * connectivity receiver and runs sync. sync loads the core asset on a worker thread and reports
 * through EventBus's default bus and the volatile syncing and syncProgress fields.
 */
package hu.telvirio.bookrkids;

import android.app.Application;
import android.content.IntentFilter;
import android.net.ConnectivityManager;

import com.google.firebase.FirebaseApp;

import java.io.InputStream;

import hu.renvilio.bookrcore2.Core;
import hu.renvilio.bookrcore2.ImageUrls;
import hu.renvilio.bookrcore2.Settings;
import hu.renvilio.bookrcore2.SyncState;
import hu.renvilio.bookrcore2.Translations;
import hu.renvilio.bookrcore2.VersionChecker;
import hu.renvilio.bookrcore2.common.logging.Logger;
import hu.telvirio.bookrkids.events.SyncStatusEvent;
import network.ConnectivityReceiver;

import org.greenrobot.eventbus.EventBus;

public class App extends Application {
    public static App instance;

    private Core core;
    private Translations translations;
    private Settings settings;
    private final SyncState syncState = new SyncState();
    private final VersionChecker versionChecker = new VersionChecker();
    private final ImageUrls imageUrls = new ImageUrls();
    private boolean started;
    private volatile boolean syncing;
    private volatile float syncProgress;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set first so App.instance is usable by anything reached later in onCreate.
        instance = this;
        // What Firebase's init provider does in the merged manifest; a second call changes nothing.
        FirebaseApp.initializeApp(this);
        core = new Core(this);
        translations = new Translations(core);
        settings = new Settings(this);
    }

    /** Listens for connectivity changes, then loads the core. */
    public void start() {
        registerReceiver(new ConnectivityReceiver(), new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        sync();
    }

    /**
     * Loads the core on a worker thread, posting its progress; a failure sets the sync state's error.
     */
    public void sync() {
        // Set on the calling thread before the worker starts, so isSyncing is true as soon as sync
        // returns.
        syncing = true;
        syncProgress = 0;
        new Thread(() -> {
            try (InputStream in = getAssets().open(Core.databaseAsset)) {
                // Progress callbacks run on the sync thread: with 3 books, events carry 0.25, 0.5,
                // 0.75 and 1.0.
                core.load(in, () -> {
                    syncProgress = core.getLoadProgress();
                    getEventRegistry().post(new SyncStatusEvent(true, syncProgress));
                });
            } catch (Exception ex) {
                Logger.getInstance().log("App", "sync failed: " + ex);
                syncState.setError(String.valueOf(ex));
            }
            // Reached after success or a caught failure alike, so both paths post
            // SyncStatusEvent(false, 1).
            syncing = false;
            getEventRegistry().post(new SyncStatusEvent(false, 1));
        }, "sync").start();
    }

    public boolean isSyncing() {
        return syncing;
    }

    public float getSyncProgress() {
        return syncProgress;
    }

    public void onBookOpened() {
        Logger.getInstance().log("App", "book opened");
    }

    public Core getCore() {
        return core;
    }

    public SyncState getSyncState() {
        return syncState;
    }

    public boolean isStarted() {
        return started;
    }

    public void setStarted(boolean started) {
        this.started = started;
    }

    public EventBus getEventRegistry() {
        // EventBus.getDefault() is one process-wide bus, so every call returns the same registry.
        return EventBus.getDefault();
    }

    public VersionChecker getVersionChecker() {
        return versionChecker;
    }

    public ImageUrls getImageUrls() {
        return imageUrls;
    }

    public Translations getTranslations() {
        return translations;
    }

    public Settings getSettings() {
        return settings;
    }
}
