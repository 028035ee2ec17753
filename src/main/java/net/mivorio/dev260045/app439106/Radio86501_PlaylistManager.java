/*
 * Runs playlist work one intent at a time on the IntentService worker thread: loading a playlist
 * file, expanding the current playlist from string-array resources, and saving it. Each step
 * records a PlaylistStatus both in a volatile field and in private shared preferences, so other
 * components can poll it through readStatus and the isLoading, isExpanding and isSaving helpers.
 * Each outcome is announced with a local broadcast. The static currentPlaylist hands the playlist
 * from one step to the next: a successful load or expand sets it, and later expand or save intents
 * read it. A cancel intent is caught in onStartCommand on the main thread, before it is queued,
 * and flags the loader and builder that the worker is using.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio86501_PlaylistManager extends IntentService {
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.action.CANCEL";

    /**
     * Maximum accepted age of the stored playlist. A value of 0 or less turns the age check off,
     * and a missing extra means one day (86,400,000 ms).
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, each with CATEGORY_DEFAULT;
     * EXTRA_FILENAME, EXTRA_PLAYLIST_ID and EXTRA_STATUS carry the details.
     */
    public static final String PLAYLIST_LOADED_BROADCAST = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED_BROADCAST = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String PLAYLIST_EXPANDED_BROADCAST = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String PLAYLIST_SAVED_BROADCAST = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ERROR_BROADCAST = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.broadcast.ERROR";

    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Preference file and key under which setStatus persists the status name, so readStatus works
     * from any ContextWrapper even with no service instance alive.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    /**
     * Written on the main thread by onStartCommand and onDestroy and read on the worker thread,
     * hence volatile.
     */
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Static, so it outlives each service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Set in onCreate; every broadcast helper depends on it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;

    //-----------------
    // Constructor
    //-----------------
    public Radio86501_PlaylistManager() {
        super("Radio86501_PlaylistManager");
    }

    /**
     * Cuts ACTION_LOAD just after "PlaylistManager.", giving
     * "net.mivorio.dev260045.app439106.Radio86501.PlaylistManager.", a prefix shared by the four
     * actions and the five broadcast actions but not by the extras.
     */
    public static String getActionPrefix() {
        return ACTION_LOAD.substring(0, ACTION_LOAD.indexOf("PlaylistManager.") + "PlaylistManager.".length());
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86501_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the stored playlist however old it is.
        long maxAgeMillisecs = 0L;
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillisecs);
        return intent;
    }

    /**
     * The field feeds this instance's broadcasts, and the preferences feed readStatus.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS, status);
    }

    private void saveStatus(String prefsStatus, PlaylistStatus status) {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(prefsStatus, status.name());
                // commit writes synchronously, so the new status is stored before the caller goes
                // on to broadcast.
                editor.commit();
            }
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is 24 h, so a playlist stamped 25 h before the load
                // began is reported STALE.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // Checked only after loading finishes: a cancel that arrived meanwhile
                    // discards even a loaded playlist and is reported as an error with
                    // CANCELLED_LOADING.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }
                    if (playlist != null) {
                        broadcastPlaylistLoaded(filename, playlist);
                    } else {
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    Playlist expanded = null;
                    // Id reported in the error broadcasts below.
                    String pendingId = playlist.id;
                    // Each resource id defaults to 0 and is passed straight to getStringArray, so
                    // all four must be supplied as string-array ids.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes this test; if the extra is true, savePlaylist then
                    // rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel the
                            // build from the main thread.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.playlistType);
                            if (builder != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // Fields that the resources do not supply are copied from the
                                // current playlist.
                                builder.androidId = playlist.androidId;
                                builder.picture = playlist.picture;
                                builder.description = playlist.description;
                                expanded = builder.setItems(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that arrives during the build wins over a built result.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, pendingId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before receivers get
                        // PLAYLIST_EXPANDED_BROADCAST.
                        AudioService.onPlaylistExpanded(playlist);
                        broadcastPlaylistExpanded(expanded);
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, pendingId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a null or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // Runs on the main thread as each intent arrives, so a cancel takes effect while the
            // worker is still inside a load or build. The cancel intent is still queued by super
            // and then ignored by onHandleIntent.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Set before sending, so receivers that call getCurrentPlaylist see the new playlist.
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_SAVED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistNotLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastPlaylistExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(PLAYLIST_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Either id may be null; a null value is left out of the intent rather than put in as null.
     */
    private void broadcastError(String filename, String pendingId) {
        Intent intent = new Intent();
        intent.setAction(ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (pendingId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, pendingId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREFS_STATUS)) {
            // Stored names come from status.name(), so valueOf maps them back; a name that is not
            // a PlaylistStatus constant makes valueOf throw IllegalArgumentException.
            status = PlaylistStatus.valueOf(preferences.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns null unless the loader finished uncancelled and unfailed and the age check passed.
     * The age is the load start time minus loader.timestamp: start 10,000 and timestamp 4,000 give
     * age 6,000, accepted under any limit of 6,000 or more. A timestamp after start gives a
     * negative age, which is reported STALE unless the limit is 0 or less.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        if (loader != null) {
            try {
                long start = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = start - loader.timestamp;
                    if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Replaces the loader field with one wrapping the playlist, so a cancel acts on the save.
     * Every path other than a successful save falls through to the ERROR_SAVING broadcast: a null
     * playlist, a null or empty filename, or an IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * These helpers read the persisted status, so they report the last stored value even when no
     * service is running. isLoading and isSaving also count EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onDestroy() {
        // While saving, the loader is left alone so the write is not marked cancelled. Otherwise a
        // pending or running loader is cancelled, and a pending or running builder is cancelled in
        // every case.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null) {
            if (builder.isPending() || builder.isRunning()) {
                builder.cancel();
            }
        }
        super.onDestroy();
    }
}
