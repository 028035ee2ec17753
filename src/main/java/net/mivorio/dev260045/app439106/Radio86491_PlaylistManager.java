/*
 * Runs playlist loading, expanding and saving as queued intents on the IntentService worker
 * thread, and reports each outcome through local broadcasts. onHandleIntent dispatches by action:
 * load reads a file through Playlist.PlaylistLoader and stores the result in a static current
 * playlist, expand rebuilds that playlist from string-array resources with a PlaylistBuilder, and
 * save writes the current playlist back to a file. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, and the static query methods read the stored
 * copy, so other components can check progress without a service instance. A cancel intent is
 * caught in onStartCommand on the main thread; it sets flags that the worker checks after each
 * load or build, then stops the service.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio86491_PlaylistManager extends IntentService {
    /**
     * Actions and extras use two different prefixes, so receivers must match the exact strings
     * built below; the preferences file name reuses the action prefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86491.PlaylistManager";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager";

    private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    /**
     * Result actions go out through LocalBroadcastManager, so only receivers registered in this
     * process get them.
     */
    private static final String ACTION_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    private static final String ACTION_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

    private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";

    /**
     * Resource ids of four string arrays that expand reads as parallel lists of files, titles,
     * descriptions and track types.
     */
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";

    private static final String PREFERENCES_FILE = ACTION_PREFIX;
    private static final String PREFERENCE_STATUS = "STATUS";

    /**
     * Static so the loaded or expanded playlist outlives each service instance and stays readable
     * through getCurrentPlaylist for as long as the process lives.
     */
    private static Playlist currentPlaylist = null;

    private LocalBroadcastManager localBroadcastManager;

    /**
     * Volatile because the worker thread assigns these, while onStartCommand and onDestroy read
     * them on the main thread to cancel.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by a cancel intent and never reset, so it stays true for the rest of this service
     * instance.
     */
    private volatile boolean cancelled;

    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Radio86491_PlaylistManager() {
        super("Radio86491_PlaylistManager");
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, so an old file still loads.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86491_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Ends with a dot, so callers can test whether an action string belongs to this service.
     */
    public static String getActionPrefix() {
        return ACTION_PREFIX + ".";
    }

    /**
     * Returns null on a missing file, an IO error, a stale file, or when the loader reports
     * cancelled or failed; the reason is left in the status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader == null) {
            return result;
        }
        try {
            // The clock is read before the load, so the time spent loading does not count toward
            // the file's age.
            long now = System.currentTimeMillis();
            playlistLoader.load(this, filename);
            // No status is set on this path, so it stays LOADING; onHandleIntent detects
            // cancellation itself.
            if (playlistLoader.isCancelled() || playlistLoader.isFailed()) {
                return result;
            }
            long timestamp = playlistLoader.timestamp;
            long age = now - timestamp;
            // With the default of 86,400,000 ms (1440 × 60 × 1000, one day), a file stamped 25
            // hours ago is STALE, and so is a file stamped in the future, because its age is
            // negative. A max age of 0 or less skips this check.
            if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
                setStatus(PlaylistStatus.STALE);
                return result;
            }
            result = playlistLoader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told only after the age check passes, and before onHandleIntent
            // sends the loaded broadcast.
            AudioService.onPlaylistLoaded(result);
        } catch (FileNotFoundException e) {
            // FileNotFoundException must be caught before IOException because it is a subclass of
            // it.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return result;
    }

    /**
     * Reads the persisted status rather than the field, so it works from any context; returns
     * UNKNOWN when nothing has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        // Retrieve the playlist status (if there is one) from the shared preferences.
        SharedPreferences preferences = contextWrapper.getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFERENCE_STATUS)) {
            String statusValue = preferences.getString(PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name());
            // A stored string that names no PlaylistStatus constant makes valueOf throw
            // IllegalArgumentException.
            result = PlaylistStatus.valueOf(statusValue);
        }
        return result;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; filename and id are added only when they are not
     * null, so receivers must handle them being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * commit writes synchronously on the calling thread, so the status is stored before the next
     * step or broadcast runs.
     */
    private void saveStatus(String preferenceName, PlaylistStatus statusValue) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILE, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(preferenceName, statusValue.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist, or a null or empty filename, fails here without creating a loader.
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        // SAVING is set before the loader exists, so onDestroy, which checks this status, leaves a
        // save in progress alone.
        setStatus(PlaylistStatus.SAVING);
        playlistLoader = new Playlist.PlaylistLoader(playlist);
        if (playlistLoader == null) {
            return;
        }
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
        } catch (IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
    }

    /**
     * Every status change goes through here, which keeps the field and the stored preference in
     * step.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(PREFERENCE_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the stored status, so the result reflects the last step recorded by any instance,
     * including one that ended mid-step.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.LOADING ||
            status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        if (status == PlaylistStatus.SAVING ||
            status == PlaylistStatus.EXPANDING) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is handled, so this is set before any broadcast method
        // uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel a running or pending load unless a save is in progress; always cancel expanding.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null) {
                if (playlistLoader.isRunning() || playlistLoader.isPending()) {
                    // The loader is cancelled by writing its state directly, the same way
                    // onStartCommand does; the builder has its own cancel method.
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename check, so a missing filename shows as LOADING,
            // then ERROR_LOADING.
            setStatus(PlaylistStatus.LOADING);
            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default of one day applies only when the extra is absent; createLoadIntent
            // always supplies 0.
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1440 * 60 * 1000);
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }
            Playlist playlist = loadPlaylist(filename, maxAgeMillis);
            // Checked after the load returns, so a cancel overrides even a successful result and
            // is reported as CANCELLED_LOADING through the error broadcast.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(filename, null);
                return;
            }
            if (playlist != null) {
                if (playlist != null) {
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(ACTION_LOADED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced before the broadcast, so receivers that call
                    // getCurrentPlaylist see the new one.
                    currentPlaylist = playlist;
                    notificationIntent.putExtra(EXTRA_FILENAME, filename);
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
                    localBroadcastManager.sendBroadcast(notificationIntent);
                }
            } else {
                Intent notificationIntent = new Intent();
                notificationIntent.setAction(ACTION_NOT_LOADED);
                notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // Carries the reason loadPlaylist stored (STALE, NOT_FOUND or ERROR_LOADING), or
                // still LOADING when the loader reported failure without an exception.
                notificationIntent.putExtra(EXTRA_STATUS, status.name());
                notificationIntent.putExtra(EXTRA_FILENAME, filename);
                localBroadcastManager.sendBroadcast(notificationIntent);
            }
            return;
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // This local shadows the static field; the assignment further down uses
            // this.currentPlaylist to reach the static one.
            final Playlist currentPlaylist = getCurrentPlaylist();
            if (currentPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            String playlistId = currentPlaylist.playlistId;
            Playlist expandedPlaylist = null;
            int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename also passes this test, because equals on null is false; the flag is
            // then read, and savePlaylist later reports ERROR_SAVING.
            if (!"".equals(filename)) {
                saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            // Catches only cancels that arrived before this point; a cancel during the build is
            // seen through the builder's cancelled state.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, currentPlaylist.playlistId);
                return;
            } else if (currentPlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    // The builder takes the id, type and folder from the current playlist so the
                    // expanded one keeps its identity and paths.
                    playlistBuilder = new Playlist.PlaylistBuilder(currentPlaylist.playlistId, currentPlaylist.playlistType);
                    if (playlistBuilder != null) {
                        // The four arrays go to setItems together, so index i of each describes
                        // the same track.
                        String[] files = resources.getStringArray(filesResId);
                        String[] titles = resources.getStringArray(titlesResId);
                        String[] descriptions = resources.getStringArray(descriptionsResId);
                        String[] trackTypes = resources.getStringArray(trackTypesResId);
                        playlistBuilder.path = currentPlaylist.folder;
                        expandedPlaylist = playlistBuilder.setItems(files, titles, descriptions, trackTypes).build();
                    }
                }
            }
            // Builder cancellation is checked first, so a cancel during the build wins even when
            // build returned a playlist.
            if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            } else if (expandedPlaylist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService gets the playlist read at the start of this branch; the static
                // field is replaced just below.
                AudioService.onPlaylistExpanded(currentPlaylist);
                if (expandedPlaylist != null) {
                    Intent notificationIntent = new Intent();
                    notificationIntent.setAction(ACTION_EXPANDED);
                    notificationIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    this.currentPlaylist = expandedPlaylist;
                    notificationIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.playlistId);
                    localBroadcastManager.sendBroadcast(notificationIntent);
                }
                // Saving runs on this worker thread after the expanded broadcast, so receivers see
                // that broadcast first and then the saved broadcast or an error.
                if (saveAfterExpanding) {
                    savePlaylist(expandedPlaylist, filename);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets the status again; when there is no current playlist, it ends as
            // ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(getCurrentPlaylist(), filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf leads to onDestroy, which cancels any loader or builder that is still
                // running or pending.
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent does nothing with it.
        return super.onStartCommand(intent, flags, startId);
    }
}
