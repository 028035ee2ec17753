/*
 * Keeps an in-memory map of cached audio items for one named cache file, hands downloads, saves
 * and loads to separate services, and turns their local broadcasts into item state changes and
 * into its own AudioCache broadcasts. Requests come in as start intents through onStartCommand or
 * as direct calls through the bound listener interface. onCreate registers four receivers, and
 * onDestroy removes them. A static table keyed by cache filename holds the maps; startSaver places
 * the map there and sends only the name. The current, loading, saving and pending filenames, the
 * pending-download set with its counter, and two timestamps decide whether to start new work and
 * when to drop the foreground notification.
 */
package net.mivorio.dev260045.app439106;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Receivers registered with LocalBroadcastManager are called on the main thread, so the fields
 * below are changed by those callbacks, by onStartCommand and by calls through the binder.
 */
public class AudioCacheService extends Service implements AudioCacheListener {
    /**
     * Turns the map's report on a deleted file into a DELETED broadcast or an error broadcast. It
     * is attached to every map this service makes current and detached in onDestroy.
     */
    private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
        @Override
        public final void onDeleted(String key, String path, boolean deleted) {
            if(deleted) {
                broadcastDeleted(key, path);
            }
            else {
                // The message holds the file path, and the item key goes in the FILE extra, so
                // receivers can match the error to an item.
                broadcastErrorWithMessage(key, getString(R.string.unable_to_delete_file, path));
            }
        }

    };
    /**
     * Built when the service object is constructed; onCreate builds it again only when it is null
     * or the shared EMPTY map.
     */
    private AudioCacheMap cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    /**
     * Empty until setCurrentFile or switchCache runs. SAVE_CACHE and LOAD_CACHE fall back to it
     * only when it is non-empty.
     */
    private String currentFilename = "";
    /**
     * Name of the file whose load has started and not yet been answered. loadFile uses it to skip
     * a duplicate request; the loader receiver clears it.
     */
    private String loadingFilename;
    /**
     * Name of the file whose save is running. startSaver skips a second save of the same name
     * until the saver receiver clears it.
     */
    private String savingFilename;
    /**
     * A file to load once the running save ends. The saver receiver starts it on SAVED, CANCELLED
     * or ERROR, and loadFile clears it when that name is loaded directly.
     */
    private String pendingFilename = "";
    /**
     * URIs handed to the downloader or reported as downloading. It is null while empty, so each
     * check tests for null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Set on every item status change and after a load; a save is needed while this is later than
     * lastSaveTime.
     */
    private long lastChangeTime;
    /**
     * Set only when the saver confirms the save of the name it was given.
     */
    private long lastSaveTime;

    /**
     * Static, so it outlives any single service instance in the process. Created on first putCache
     * as a ConcurrentHashMap and keyed by cache filename.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Each receiver field is non-null exactly while that receiver is registered; onCreate
     * registers only null ones, and onDestroy unregisters and nulls them.
     */
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;

    /**
     * When set, it gets each status change after the STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheListener.StatusListener listener;

    /**
     * Set in onCreate; every broadcast helper and receiver registration needs it, so none of them
     * may run before onCreate.
     */
    LocalBroadcastManager localBroadcastManager;

    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;
    /**
     * Raised once per request handed to the downloader. Lowered on each finished, cancelled or
     * failed request the service tracked, and clamped at zero; reaching zero saves changes and
     * leaves the foreground.
     */
    private int activeDownloads;
    @Override
    public void onCreate() {
        super.onCreate();
        // Fetched first because the receiver registrations below use it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        // From Android O a notification needs a channel, and startForeground with
        // DEFAULT_CHANNEL_ID needs this channel to exist. Low importance, hidden on the lock
        // screen, and with no badge, lights or vibration, it stays quiet while downloads run.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(DEFAULT_CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Attaching statusListener here makes every state change of the first map broadcast and
        // mark the cache as changed.
        if(cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;
        if(fileDownloaderReceiver == null) {
            // Adding CATEGORY_DEFAULT lets the filter match broadcasts that carry that category; a
            // filter lacking a category the intent has rejects the intent. The same holds for the
            // three filters below.
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("net.mivorio.dev260045.app439106.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("net.mivorio.dev260045.app439106.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }
        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // A fresh registration starts with no save in flight, so the next save of any name
                // goes ahead.
                savingFilename = "";
            }
        }
        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Likewise no load is in flight, so loadFile accepts any name.
                loadingFilename = "";
            }
        }
        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    /**
     * The cache file that every screen makes current; the audio service and the ringtone service
     * look cached files up in it.
     */
    static final String SHARED_CACHE_FILE = "audio_cache.dat";

    /**
     * The path of the uri's file in the shared cache, or null when that cache holds no file for it.
     */
    static String getCachedFile(String uri) {
        // Reads only the static table, so it needs no running service. It returns null until some
        // code has put a map under the shared name.
        final AudioCacheMap sharedCache = getCache(SHARED_CACHE_FILE);
        if(sharedCache == null || !sharedCache.isCached(uri)) {
            return null;
        }
        final String path = sharedCache.getPath(uri);
        // A recorded path whose file is gone from disk also gives null, so a caller never gets a
        // path it cannot open.
        return new File(path).exists() ? path : null;
    }

    /**
     * Size argument given to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START and SET_ITEM only bring the service up; every other action is dispatched below.
        final String action = intent.getAction();

        if(action.equals("net.mivorio.dev260045.app439106.AudioCache.action.START")) {
        }
        else if(action.equals("net.mivorio.dev260045.app439106.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to the current file. If both are empty,
            // startSaver gets an empty name and does nothing.
            String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // With ONLY_IF_CHANGED true, the save runs only while lastChangeTime is later than
            // lastSaveTime. For example, a change at 5000 ms and a save at 4000 ms give a save.
            boolean onlyIfChanged = intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.ONLY_IF_CHANGED", false);
            if(!onlyIfChanged || hasPendingChanges()) {
                saveCache(filename);
            }
        }
        else if(action.equals("net.mivorio.dev260045.app439106.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
            if((filename == null || filename.length() == 0)
                    && (currentFilename != null && currentFilename.length() > 0)) {
                filename = currentFilename;
            }
            // loadFile ignores an empty name and a name already loading.
            loadFile(filename);
        }
        else if(action.equals("net.mivorio.dev260045.app439106.AudioCache.action.SET_ITEM")) {
        }
        else if(action.equals("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD")) {
            // A missing FROM_URI gives null; startDownload then returns false without touching the
            // cache.
            String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.OVERWRITE", false);
            boolean isAutoplay = intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT");
            startDownload(uri, overwrite, isAutoplay, autoplayIntent);
        }
        else if(action.equals("net.mivorio.dev260045.app439106.AudioCache.action.DELETE")) {
            String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
            // The boolean result is dropped; the outcome reaches listeners only through DELETED or
            // ERROR broadcasts.
            delete(uri);
        }

        // START_NOT_STICKY: the system does not recreate the service after killing it just to
        // redeliver these commands.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent intent) {
        super.onTaskRemoved(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, not onBind, when a client binds again.
        return true;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder wrapping this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public void onDestroy() {
        // Receivers go first so no broadcast arrives while the map is being detached.
        if(fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }
        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        // Runs before cache is set to null, and startSaver puts the map in the static table first,
        // so the saver can still find it by name.
        saveCacheIfChanged();
        if(cache != null) {
            // The map may stay reachable through the static table, so its callbacks are cleared
            // and it no longer calls into this service instance.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused: startDownload resets its text and PROGRESS updates set text and
        // progress, so the last values stay on the builder. OnlyAlertOnce keeps repeated updates
        // from alerting again.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), DEFAULT_CHANNEL_ID)
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }
    /**
     * Returns the text after the last '/', or after the last '\\' only when there is no '/'. For
     * example, "/data/a/song.mp3" gives "song.mp3", "C:\\x\\y.ogg" gives "y.ogg", "track" stays
     * "track", and null gives "".
     */
    static String fileName(String path) {
        if(path == null)
            return "";

        int indexStart = path.lastIndexOf('/');
        if(indexStart < 0) {
            indexStart = path.lastIndexOf('\\');
        }
        return indexStart >= 0 ? path.substring(indexStart + 1) : path;
    }


    private void startForegroundNotification(Notification notification) {
        // One fixed id, so each call and each later PROGRESS notify replaces the same
        // notification, not a new one per download.
        final int id = R.id.audio_download_notification;
        // Each call counts one download, and the receivers undo the count when that download ends.
        ++activeDownloads;
        startForeground(id, notification);
    }

    private void saveCache(String filename) {

        // Saves the current in-memory map under the given name, whatever name is current.
        startSaver(filename, cache);
    }

    public static void putCache(String filename, AudioCacheMap cache) {
        // A null or empty name is ignored. A null map removes the entry, and any other map
        // replaces what was stored under that name.
        if(filename == null || filename.length() <= 0) {
        }
        else {
            if (caches == null) {
                caches = new ConcurrentHashMap<>();
            }
            if (caches != null) {
                if (cache != null) {
                    caches.put(filename, cache);
                } else {
                    caches.remove(filename);
                }
            }
        }
    }
    public static AudioCacheMap getCache(String filename) {
        // Gives null for an empty name, and also before any putCache has created the table.
        if(filename == null || filename.length() <= 0) {
            return null;
        }

        return caches != null ? caches.get(filename) : null;
    }

    /**
     * Stores "notfound_" plus the name, for example "notfound_old.dat", in the private
     * "AudioCacheService" preferences. loadAndMerge then skips that name in later runs too, since
     * the flag is never cleared here.
     */
    private static void markNotFound(Context context, String filename) {
        if(filename == null || filename.length() <= 0) {
            return;
        }

        SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putBoolean("notfound_" + filename, true);
                // apply writes in the background, so the flag is visible in memory at once even
                // before it reaches disk.
                editor.apply();
            }
        }
    }
    private void startSaver(String filename, AudioCacheMap cache) {
        // Needs a name and a map; otherwise nothing is started and savingFilename keeps its value.
        if(filename != null && filename.length() > 0 && cache != null) {
            if(filename.equals(savingFilename))
                return;//being saved already

            Intent intent = new Intent(this, AudioCacheSaver.class);
            // The map is stored under the name before the intent goes out, and the intent carries
            // only the name.
            putCache(filename, cache);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
            savingFilename = filename;
            // From Android O this starts the saver as a foreground service, which must then call
            // startForeground soon after it starts.
            ContextCompat.startForegroundService(this, intent);
        }
    }
    /**
     * Starts a plain load of the named file. The LOADED broadcast switches to it only if the name
     * is still current then.
     */
    final void loadFile(String filename) {
        if(filename != null && filename.length() > 0) {
            if(filename.equals(loadingFilename))
                return;//being loaded already

            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(intent);
            // Clearing the pending name here keeps the saver receiver from starting the same load
            // again when the save ends.
            if (filename.equals(pendingFilename)) {
                pendingFilename = "";
            }
        }
    }

    final void broadcastCancelled(String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * The FILE extra is empty, so receivers of this error get no item key.
     */
    final void broadcastError() {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastLoaded(String filename) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastErrorWithMessage(String uri, String message) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE", message);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FILE", uri);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDeleted(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    final void broadcastDownloaded(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * ArraySet keeps one entry per URI, so repeated DOWNLOADING reports add nothing.
     */
    private void addPendingDownload(String uri) {
        if(pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }
    final boolean isPendingDownload(String uri) {
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }
    /**
     * The set is dropped when it empties, which is why isPendingDownload checks for null.
     */
    private void removePendingDownload(String uri) {
        if(pendingDownloads != null) {
            pendingDownloads.remove(uri);
            if(pendingDownloads.size() == 0) {
                pendingDownloads = null;
            }
        }
    }
    /**
     * Makes filename the current file. With no map under that name yet, an empty map becomes
     * current, is stored under the name, and a load is started. When the loader later reports
     * LOADED for the current name, the receiver calls back here with checkPending true and takes
     * whatever map the table then holds.
     */
    private void switchCache(String filename, boolean checkPending) {
        final AudioCacheMap cachedCache = getCache(filename);
        if(cachedCache == null) {
            cache = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cache.statusListener = statusListener;
            putCache(filename, cache);
            loadFile(filename);
        }
        else {
            cachedCache.deleteCallback = deleteCallback;
            cachedCache.statusListener = statusListener;

            // With checkPending, items in the map that was current are merged into the found map,
            // so downloads recorded while the load ran are not lost.
            if(checkPending && cache != null && cachedCache != cache) {
                cachedCache.mergeFrom(cache);
            }
            cache = cachedCache;
        }
        // Set in both branches, even when only a load was started.
        currentFilename = filename;
    }
    private static final String DEFAULT_CHANNEL_ID = "audio_cache";

    /**
     * Attached to every map made current, so each item state change marks the cache as changed and
     * goes out as a STATUS_CHANGE broadcast, key plus state name.
     */
    private AudioCacheListener.StatusListener statusListener = new AudioCacheListener.StatusListener() {
        @Override
        public final void onStatusChanged(String key, CacheItem.CacheState state) {
            lastChangeTime = System.currentTimeMillis();
            final Intent intent = new Intent();
            intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.STATUS", state.name());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.FILE", key);
            localBroadcastManager.sendBroadcast(intent);
            if(listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    /**
     * Switching files first stores the outgoing map under its old name and saves it, then switches
     * without a merge. For example, current "a.dat" and a call with "b.dat" saves "a.dat" and then
     * loads or reuses "b.dat".
     */
    public final void setCurrentFile(String filename) {
        if(filename.length() > 0) {
            if(cache != null) {
                if(filename.equals(currentFilename))
                    return;//nothing to do

                // With no file chosen yet, there is nothing to save; the switch merges any items
                // gathered so far into the new file's map.
                if(currentFilename == null || currentFilename.length() <= 0) {
                    switchCache(filename, true);
                    return;
                }
                putCache(currentFilename, cache);
                saveCache(currentFilename);
            }
            // Also reached when cache is null, so a switch still happens after the map was
            // released.
            switchCache(filename, false);
        }
    }

    @Override
    public final boolean download(String uri) {
        // A plain download: no overwrite and no autoplay.
        return startDownload(uri, false, false, null);
    }

    @Override
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // A URI already pending returns true at once, so a duplicate request neither starts a
        // second download nor counts twice.
        if(isPendingDownload(uri)) {
            return true;
        }

        boolean ok = false;
        if(cache != null && uri != null && uri.length() > 0) {
            // Unless overwrite is set, a recorded file still on disk ends the request: the item
            // becomes READY, ALREADY_IN_CACHE is sent, and autoplay fires now. A recorded path
            // whose file is gone falls through to a new download.
            if(!overwrite && cache.isCached(uri)) {
                final String path = cache.getPath(uri);
                final File file = new File(path);
                if(file.exists()) {
                    cache.setState(uri, CacheItem.CacheState.READY);

                    notifyAlreadyInCache(uri, path);
                    if(autoplay && autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            //ignore
                        }
                    }

                    return true;
                }
            }

            // With no network the result stays false and the item state is left as it was.
            if(NetworkState.isAvailable()) {
                // QUEUED is set first so the status broadcast goes out before any download work.
                // The directory is created before a path inside it is allocated and recorded.
                cache.setState(uri, CacheItem.CacheState.QUEUED);

                File fDirectory = new File(cache.getDirectory());
                fDirectory.mkdirs();
                final String path = cache.allocatePath(uri);
                cache.setPath(uri, path);

                Intent intent = new Intent(this, FileDownloader.class);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", uri);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TO_PATH", cache.getPath(uri));
                intent.putExtra("net.mivorio.dev260045.app439106.extra.ACCEPT_HEADER", "audio/*");//NON-NLS
                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", autoplay);
                // Tags the request with the cache file that was current when it was made. The
                // receiver compares this tag with currentFilename to learn whether the result
                // belongs to the current map.
                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TIMESTAMP", System.currentTimeMillis());
                if(autoplayIntent != null) {
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                intent.putExtra("net.mivorio.dev260045.app439106.extra.OVERWRITE", false);
                ArrayList<String> unacceptable = new ArrayList<>();
                unacceptable.add("text/html");//NON-NLS
                intent.putStringArrayListExtra("net.mivorio.dev260045.app439106.extra.UNACCEPTABLE_MIME_TYPES", unacceptable);
                // Only a download handed to the downloader is counted and shown: nothing ends the
                // notification of a cached or refused request.
                final Notification notification = getNotificationBuilder().setContentText("").build();//NON-NLS
                // The notification starts and the count rises before the downloader is started,
                // and the URI is marked pending after, so the first DOWNLOADING report finds the
                // count already raised.
                startForegroundNotification(notification);
                startService(intent);

                addPendingDownload(uri);

                ok = true;
            }
        }

        return ok;
    }

    private void notifyAlreadyInCache(String uri, String path) {
        final Intent intent = new Intent();
        intent.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.TO_PATH", path);
        localBroadcastManager.sendBroadcast(intent);
    }
    @Override
    public final void cancelDownload(String uri) {
        // Only an item still QUEUED or DOWNLOADING can be cancelled; any other state returns
        // quietly.
        if(cache == null || uri == null || uri.length() <= 0) {
            return;//nothing to do
        }

        CacheItem.CacheState state = cache.getState(uri);
        if(state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING) {
            return;
        }

        // The downloader answers with a CANCELLED broadcast, and that receiver sets the state and
        // lowers the count; nothing changes here.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", uri);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.TIMESTAMP", System.currentTimeMillis());
        intent.putExtra("net.mivorio.dev260045.app439106.extra.AUDIO_CACHE_FILENAME", currentFilename);
        startService(intent);
    }

    @Override
    public final boolean delete(final String uri) {
        // Returns false for no map, an empty URI, or when NetworkState reports no network; also
        // false for a URI the map does not hold as cached.
        if(cache == null || uri == null || uri.length() <= 0 || !NetworkState.isAvailable()) {
            return false;
        }

        if(cache.isCached(uri)) {
            final String path = cache.getPath(uri);
            // A cached item with no path counts as done, and nothing changes.
            if(path == null || path.length() <= 0) {
                return true;//nothing to do
            }

            File file = new File(path);
            // When the file is already gone, the item is marked incomplete and READY without any
            // broadcast.
            if(!file.exists()) {
                cache.setComplete(uri, false);
                cache.setState(uri, CacheItem.CacheState.READY);
                return true;
            }

            // The check runs on the path, and the callback gets whether the file was deleted. Only
            // then does the item change and DELETED or the error go out. The method returns true
            // before that result is known.
            new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                @Override
                public final void onChecked(boolean deleted) {
                    if(deleted) {
                        cache.setComplete(uri, false);
                        cache.setState(uri, CacheItem.CacheState.READY);
                        broadcastDeleted(uri, path);
                    }
                    else {
                        broadcastErrorWithMessage(uri, getString(R.string.unable_to_delete_file, path));
                    }
                }
            }).execute(path);

            return true;
        }

        return false;
    }

    /**
     * These methods pass through to the current map. After onDestroy nulls it, they do nothing or
     * return "", false or CacheItem.empty().
     */
    public final void setProgress(String uri, int progress) {
        if(cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    public final void setProgressAndState(String uri, int progress, CacheItem.CacheState state) {
        if(cache != null) {
            cache.setProgressAndState(uri, progress, state);
        }
    }

    public final void setState(String uri, CacheItem.CacheState state) {
        if(cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setComplete(String uri, boolean complete) {
        if(cache != null) {
            cache.setComplete(uri, complete);
        }
    }

    public final String getDirectory() {
        if(cache != null) {
            return cache.getDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String uri) {
        if(cache != null) {
            return cache.getItem(uri);
        }
        return CacheItem.empty();
    }

    public final boolean contains(String uri) {
        if(cache != null) {
            return cache.contains(uri);
        }
        return false;
    }

    public final boolean isCached(String uri) {
        if(cache != null) {
            return cache.isCached(uri);
        }
        return false;
    }

    public final String getPath(String uri) {
        if(cache != null) {
            return cache.getPath(uri);
        }
        return "";
    }

    public final String getFilename(String uri) {
        if(cache != null) {
            return cache.getFilename(uri);
        }
        return "";
    }

    /**
     * Asks the loader to read another cache file into memory; the LOADED merge branch then folds
     * the current items into it.
     */
    final public void loadAndMerge(String filename) {
        if(filename.length() <= 0) {
            return;
        }

        boolean isNotFound = false;
        if(filename.length() > 0) {
            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                final String key = "notfound_" + filename;
                isNotFound = preferences.getBoolean(key, false);
            }
        }
        // A name flagged as not found, or the current file itself, is never merged.
        if(isNotFound || filename.equals(currentFilename)) {
            return;
        }

        Intent intent = new Intent(this, AudioCacheLoader.class);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
        // MERGE_AND_DELETE marks the request, so every loader receiver branch tells it apart from
        // a plain load.
        intent.putExtra("net.mivorio.dev260045.app439106.extra.MERGE_AND_DELETE", true);
        startService(intent);
    }

    /**
     * Handles downloader reports. A report counts as this service's when it is tagged with the
     * current filename or when the current map holds its URI.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.AUDIO_CACHE_FILENAME");//supplied by AudioCacheService

            final boolean isCurrent = filename != null && filename.equals(currentFilename);

            if("net.mivorio.dev260045.app439106.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
                // A report for a URI the current map lacks, tagged with another file, is left
                // alone.
                if(uri == null || uri.length() <= 0 || !(isCurrent || cache.contains(uri))) {
                    return;//not from this service
                }
                String path = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.TO_PATH");

                cache.setState(uri, CacheItem.CacheState.DOWNLOADING);

                // Marking the URI pending here lets its later completion lower the count, even if
                // startDownload did not mark it.
                addPendingDownload(uri);

                final Intent i = new Intent();
                i.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.DOWNLOADING");
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", uri);
                i.putExtra("net.mivorio.dev260045.app439106.extra.TO_PATH", path);
                localBroadcastManager.sendBroadcast(i);
            }
            if("net.mivorio.dev260045.app439106.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) {
                    return;
                }
                // The completed file is marked complete before its DOWNLOADED state is set, so a
                // listener reacting to that state already sees the item as complete.
                if(isCurrent || cache.contains(uri)) {
                    String path = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.TO_PATH");

                    cache.setComplete(uri, true);
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADED);

                    final boolean isAutoplay = intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                    if(isAutoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT");
                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                                //ignore
                            }
                        }
                    }
                    // Read before removePendingDownload, which would otherwise make
                    // isPendingDownload false for this URI.
                    final boolean canStopForegroundNotification = isCurrent || isPendingDownload(uri);

                    removePendingDownload(uri);

                    broadcastDownloaded(uri, path);

                    if(canStopForegroundNotification) {
                        --activeDownloads;
                        // When the last tracked download ends, any changes are saved and the
                        // foreground notification is removed.
                        if(activeDownloads <= 0) {
                            activeDownloads = 0;

                            saveCacheIfChanged();
                            stopForeground(true);
                        }
                    }
                }
                // A result tagged with another cache file goes to the updater with all of its
                // original extras, plus the file name, key and path. The updater receiver finishes
                // the count and the broadcast.
                if(!isCurrent) {
                    // the download belongs to another cache file: let the updater record it there
                    String path = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.TO_PATH");
                    if(filename != null && filename.length() > 0 && path != null && path.length() > 0) {
                        AudioCacheService service = AudioCacheService.this;
                        Intent i = new Intent("net.mivorio.dev260045.app439106.AudioCacheUpdater.action.SET_DOWNLOADED",
                                null, service.getApplicationContext(), AudioCacheUpdater.class);
                        if(intent != null) {
                            i.putExtras(intent.getExtras());
                        }
                        i.putExtra("net.mivorio.dev260045.app439106.extra.AUDIO_CACHE_FILENAME", filename);
                        i.putExtra("net.mivorio.dev260045.app439106.extra.KEY", uri);
                        i.putExtra("net.mivorio.dev260045.app439106.extra.PATH", path);
                        ContextCompat.startForegroundService(service, i);
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
                if(uri == null || uri.length() <= 0 || !(isCurrent || cache.contains(uri))) {
                    return;//not from this service
                }
                // Byte counts arrive as longs and are cast to int for the progress bar. The text
                // shows only the last path segment, for example "song.mp3" from ".../song.mp3".
                long progress = intent.getLongExtra("net.mivorio.dev260045.app439106.extra.PROGRESS_BYTES", 0L);
                long size = intent.getLongExtra("net.mivorio.dev260045.app439106.extra.TOTAL_BYTES", 0L);
                String path = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.TO_PATH");
                String fileName = path != null ? fileName(path) : "";
                final Notification notification = getNotificationBuilder().setContentText(fileName)
                        .setProgress((int) size, (int) progress, false).build();

                // The same id as the foreground notification, so this updates that notification in
                // place.
                notificationManager.notify(R.id.audio_download_notification, notification);
            }
            else if("net.mivorio.dev260045.app439106.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) {
                    return;
                }
                if(!(isCurrent || cache.contains(uri))) {
                    return;//not from this service
                }
                // The state changes even for an untracked URI; only tracked downloads lower the
                // count.
                cache.setState(uri, CacheItem.CacheState.CANCELLED);

                if(isCurrent || isPendingDownload(uri)) {
                    removePendingDownload(uri);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FROM_URI");
                if(uri == null || uri.length() <= 0) {
                    return;
                }
                if(!(isCurrent || cache.contains(uri))) {
                    return;//not from this service
                }
                cache.setState(uri, CacheItem.CacheState.ERROR);

                // A non-empty message is passed on with the item key. Otherwise the generic error
                // goes out with an empty FILE.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if(errorMessage != null && errorMessage.length() > 0) {
                    final Intent i = new Intent();
                    i.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.ERROR");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE", errorMessage);
                    i.putExtra("net.mivorio.dev260045.app439106.extra.FILE", uri);
                    localBroadcastManager.sendBroadcast(i);
                }
                else {
                    broadcastError();
                }

                if( isCurrent || isPendingDownload(uri) ) {
                    removePendingDownload(uri);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Only answers about savingFilename count; a report for any other name is ignored.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    // Recording the save time makes hasPendingChanges false until the next status
                    // change or load.
                    lastSaveTime = System.currentTimeMillis();
                    final Intent i = new Intent();
                    i.setAction("net.mivorio.dev260045.app439106.AudioCache.broadcast.SAVED");
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    i.putExtra("net.mivorio.dev260045.app439106.extra.FILENAME", filename);
                    localBroadcastManager.sendBroadcast(i);
                    // savingFilename is cleared before the pending load starts, so a later save of
                    // the same name is accepted.
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed save leaves lastSaveTime as it was, so the changes still
                // count as unsaved and a later save tries again.
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                if(filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";

                    if(pendingFilename != null && pendingFilename.length() > 0) {
                        loadFile(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }
    /**
     * Handles the updater's answers for downloads that finished under another cache file.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.KEY");//from downloader via updater
                if(key == null || key.length() <= 0) {
                    return;
                }
                final String path = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.PATH");

                final boolean isAutoplay = intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                if(isAutoplay) {
                    PendingIntent autoplayIntent = intent.getParcelableExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT");
                    if(autoplayIntent != null) {
                        try {
                            autoplayIntent.send();
                        } catch (PendingIntent.CanceledException e) {
                            //ignore
                        }
                    }
                }

                // Only a URI this service still tracks lowers the count; either way DOWNLOADED
                // goes out with the key and path.
                final boolean canStopForegroundNotification = isPendingDownload(key);
                if(canStopForegroundNotification) {
                    removePendingDownload(key);

                    broadcastDownloaded(key, path);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
                else {
                    broadcastDownloaded(key, path);
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                // A cancelled or failed update only settles the count; nothing is broadcast.
                final String key = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.KEY");//from downloader via updater
                if(key == null || key.length() <= 0) {
                    return;
                }

                final boolean canStopForegroundNotification = isPendingDownload(key);
                if(canStopForegroundNotification) {
                    removePendingDownload(key);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.KEY");//from downloader via updater
                if(key == null || key.length() <= 0) {
                    return;
                }

                final boolean canStopForegroundNotification = isPendingDownload(key);
                if( canStopForegroundNotification ) {
                    removePendingDownload(key);

                    --activeDownloads;
                    if(activeDownloads <= 0) {
                        activeDownloads = 0;

                        saveCacheIfChanged();
                        stopForeground(true);
                    }
                }
            }
        }
    }
    /**
     * Handles loader answers for plain loads and for merge requests, told apart by
     * MERGE_AND_DELETE.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                if(filename == null || filename.length() <= 0) {
                    return;
                }
                if(intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.MERGE_AND_DELETE", false)) {
                    boolean loaded = false;
                    // A merge goes on only when the loaded name is not the current one and the
                    // table holds a map under it. Otherwise nothing changes and no LOADED goes
                    // out.
                    if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                        AudioCacheMap mergeCache = getCache(filename);

                        if (mergeCache != null) {
                            mergeCache.deleteCallback = deleteCallback;
                            mergeCache.statusListener = statusListener;

                            // The current items are merged into the loaded map, which then becomes
                            // current under the current name. For example, merging "old.dat" into
                            // current "audio_cache.dat" leaves one map stored under
                            // "audio_cache.dat".
                            if (mergeCache != AudioCacheService.this.cache && AudioCacheService.this.cache != null) {
                                mergeCache.mergeFrom(AudioCacheService.this.cache);
                            }
                            AudioCacheService.this.cache = mergeCache;
                            putCache(currentFilename, AudioCacheService.this.cache);

                            // the merged file is no longer needed
                            File file = getFileStreamPath(filename);
                            // getFileStreamPath resolves the name inside the app's private files
                            // directory, so only that file is passed to the check.
                            String absolutePath = file.getAbsolutePath();
                            if (file.exists()) {
                                FileCheckTask task = new FileCheckTask(new FileCheckTask.FileCheckCallback() {
                                    @Override
                                    public final void onChecked(boolean deleted) {
                                    }
                                });
                                task.execute(absolutePath);
                            }

                            // Flagging the name and removing its table entry keep loadAndMerge
                            // from merging the same file again.
                            markNotFound(AudioCacheService.this, filename);
                            if (caches != null) {
                                caches.remove(filename);
                            }

                            loaded = true;
                        }
                    }
                    if(loaded) {
                        // The merged items count as a change, so the next saveCacheIfChanged
                        // writes them under the current name.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);
                    }
                } else {
                    // A plain load is used only when its name is still current. switchCache with
                    // checkPending takes the loaded map and merges in items added while the load
                    // ran.
                    if (filename.equals(currentFilename)) {
                        switchCache(filename, true);

                        if (filename.equals(pendingFilename)) {
                            pendingFilename = "";
                        }
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(filename);

                        loadingFilename = "";
                    }
                    else if (filename.equals(loadingFilename)) {
                        loadingFilename = "";
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                if(filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                // A missing merge file is flagged so it is never requested again. For a plain
                // load, the empty map made by switchCache stays current.
                if(intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.MERGE_AND_DELETE", false)) {
                    markNotFound(AudioCacheService.this, filename);
                }
                else {
                    if(filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
            else if("net.mivorio.dev260045.app439106.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.FILENAME");
                // Merge failures are ignored and not flagged, so a later loadAndMerge of that name
                // tries again.
                if(!intent.getBooleanExtra("net.mivorio.dev260045.app439106.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Saves the current map under currentFilename only when it changed since the last confirmed
     * save. startSaver does nothing when no file is current.
     */
    private final void saveCacheIfChanged() {
        if(hasPendingChanges()) {
            final long now = System.currentTimeMillis();
            startSaver(currentFilename, cache);
        }
    }

    private boolean hasPendingChanges() {
        // Both times start at zero, so this is false until the first change. For example, a change
        // at 5000 ms and a save at 4000 ms give true, and a SAVED at 6000 ms makes it false again.
        return lastChangeTime > lastSaveTime;
    }
}
