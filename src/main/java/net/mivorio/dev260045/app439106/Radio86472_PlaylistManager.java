/*
 * Runs playlist work on the IntentService worker thread: load intents read a playlist file through
 * Playlist.PlaylistLoader and check its age, expand intents rebuild the shared current playlist
 * from four string-array resources with Playlist.PlaylistBuilder, and save intents write the
 * current playlist to a file. Each step records a PlaylistStatus in the status field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can read it
 * from any ContextWrapper. Results go out as local broadcasts on the PLAYLIST_LOADED,
 * PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED and ERROR actions. Cancel intents are
 * handled in onStartCommand on the main thread, so they take effect while an earlier intent is
 * still being handled.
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
 * <p/>
 */
public class Radio86472_PlaylistManager extends IntentService {
    /**
     * Prefix for both the request actions and the broadcast actions; getActionPrefix returns it.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    /**
     * Preferences file and key under which setStatus persists the status as an enum name.
     */
    private static final String PREFERENCES_FILENAME = "net.mivorio.dev260045.app439106.Radio86472.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static, so it outlives each service instance: load and expand replace it, save and expand
     * read it, and other classes can set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read and
     * cancel them on the main thread.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile boolean cancelled;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;

    public Radio86472_PlaylistManager() {
        super(Radio86472_PlaylistManager.class.getSimpleName());

    }

    /**
     * Builds a load request with a max age of 0, which loadPlaylist treats as no age limit, so any
     * file read without error is accepted.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86472_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the worker thread one intent at a time; the ACTION_CANCEL branch does nothing here
     * because onStartCommand has already acted on it.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra the limit is one day; a value of 0 or less turns the age check
                // off.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, android.text.format.DateUtils.DAY_IN_MILLIS);
                // A null or empty name fails at once with ERROR_LOADING, without touching any
                // file.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation takes priority over whatever loadPlaylist returned, so a
                    // playlist read before the cancel arrived is discarded and reported as
                    // CANCELLED_LOADING.
                    if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (loadedPlaylist == null) {
                        // A null result without a cancel means loadPlaylist left its reason in
                        // status, such as STALE or NOT_FOUND, and that name is sent to receivers.
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    } else {
                        if (loadedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the shared current playlist before the
                            // broadcast goes out, so a receiver calling getCurrentPlaylist sees
                            // it.
                            currentPlaylist = loadedPlaylist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion works on the shared current playlist, set by an earlier load or by
                // setCurrentPlaylist; without one it fails with ERROR_EXPANDING.
                Playlist partialPlaylist = currentPlaylist;
                if (partialPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String currentPlaylistId = partialPlaylist.id;
                // Each resource id defaults to 0 when its extra is missing.
                int filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                // An empty filename turns saving off; otherwise the SAVE_AFTER_EXPANDING extra
                // decides, defaulting to false. A null filename with the flag set still reaches
                // savePlaylist, which then reports ERROR_SAVING.
                boolean saveAfterExpanding = true;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                if ("".equals(filename)) {
                    saveAfterExpanding = false;
                } else {
                    saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }
                Playlist expandedPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, partialPlaylist.id);
                    return;
                } else if (partialPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the partial playlist's id and title and takes its
                        // items from the four arrays; it is stored in expander so a cancel can
                        // reach it while it builds.
                        expander = new Playlist.PlaylistBuilder(partialPlaylist.id, partialPlaylist.title);
                        String[] filesArray = null, titlesArray = null, descriptionsArray = null, trackTypes = null;
                        if (expander != null) {
                            filesArray = res.getStringArray(filesResID);
                            titlesArray = res.getStringArray(titlesResID);
                            descriptionsArray = res.getStringArray(descriptionsResID);
                            trackTypes = res.getStringArray(trackTypesResID);
                            expandedPlaylist = expander
                                    .setItems(filesArray, titlesArray, descriptionsArray, trackTypes)
                                    .build();
                        }
                    }
                }
                // A builder cancelled during the build wins over its result and is reported as
                // CANCELLED_EXPANDING.
                if (expander == null || !expander.isCancelled()) {
                    if (expandedPlaylist == null) {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(partialPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared current playlist before
                            // the broadcast, and the optional save that follows writes this same
                            // object.
                            currentPlaylist = expandedPlaylist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        if (saveAfterExpanding) savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, currentPlaylistId);
                }

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current at this moment; a null playlist or a missing
                // name ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                Playlist playlist = currentPlaylist;
                savePlaylist(playlist, filename);

            }
        }
    }

    /*
    * Maps to ACTION_LOAD
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliSecs) {
        // Returns the playlist only when the loader finishes without cancel or failure and the
        // file is recent enough; every other path returns null, leaving status at STALE, NOT_FOUND
        // or ERROR_LOADING, or at LOADING if the loader was cancelled or failed.
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                long startTime = System.currentTimeMillis();
                loader.load(this, playlistFilename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    // Age runs from the loader's timestamp to the moment loading began. Example: a
                    // timestamp 2 hours before start gives 7,200,000 ms, within the one-day
                    // default of 86,400,000, so FRESH; with a limit of 3,600,000 it is STALE. A
                    // timestamp after start gives a negative age, which is STALE unless the limit
                    // is 0 or less.
                    long age = startTime - loader.timestamp;
                    if (maxAgeMilliSecs <= 0 || age >= 0 && age <= maxAgeMilliSecs) {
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
     * Every status change is written through to preferences so the static getters see it; commit
     * blocks the worker thread until the write completes.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        storeStatus(PREF_STATUS, playlistStatus);
    }

    /**
     * Wraps the playlist in a new loader, replacing the field so onStartCommand can reach it, and
     * writes the file; success broadcasts PLAYLIST_SAVED, while rejected input or an IOException
     * falls through to ERROR_SAVING plus an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Always carries the current status name; the filename and playlist id extras are added only
     * when non-null, so receivers must allow for either being absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onDestroy() {
        // The loader is left alone while status is SAVING; otherwise a pending or running loader
        // is marked cancelled, and a pending or running builder is cancelled, since the worker
        // thread may still be using them.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Expanding counts as loading here, and isSaving counts it as saving too.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    private void storeStatus(String key, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Reads the persisted status and returns UNKNOWN when nothing has been stored yet; storeStatus
     * only ever writes enum names, which valueOf turns back into constants.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set before the loader and builder are flagged, so a load finishing now sees the
                // cancel when onHandleIntent checks afterwards.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels anything still pending or
                // running.
                stopSelf();
            }
        }
        // The cancel intent is still queued by the superclass, and onHandleIntent ignores it when
        // it arrives.
        return super.onStartCommand(intent, flags, startId);
    }
}
