/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * choosing the work from each Intent's action. Every step records a PlaylistStatus in a volatile
 * field and in private shared preferences. The static helpers such as getStatus and isExpanding
 * read the preference copy, so they work from any Context without a service instance. Results pass
 * through the static sharedPlaylist: a load or expand stores its playlist there before sending a
 * local broadcast, and expand and save read from it, so they have nothing to work on until a load
 * has filled it. Cancel requests are caught in onStartCommand on the main thread, where they set a
 * flag and mark the current loader or builder cancelled so the worker can see it.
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

public class Radio86502_PlaylistManager extends IntentService {

    /**
     * Actions handled by onHandleIntent or onStartCommand; each one starts with the string
     * returned by getActionPrefix.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.CANCEL";

    /**
     * Local broadcast actions sent from the worker thread to report results; they share the same
     * prefix as the actions.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.ERROR";

    /**
     * Intent extra keys; they use a prefix without the Radio86502 segment, so the string from
     * getActionPrefix does not match them.
     */
    private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Private preferences file holding the persisted status under STATUS_KEY.
     */
    private static final String PREFERENCES_NAME = "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager";
    private static final String STATUS_KEY = "STATUS";

    /**
     * 24 h × 60 min × 60 s × 1000 ms = 86,400,000; the maximum file age used when a load intent
     * has no max-age extra.
     */
    private static final long ONE_DAY_MILLISECS = 86400000L;

    /**
     * Written by setStatus on the worker thread and read in onDestroy and the broadcast helpers;
     * volatile so the latest value is visible on other threads.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Held in fields so a cancel arriving on the main thread can reach the object the worker is
     * using; each new load, save or expand replaces them.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    /**
     * Set in onCreate, which runs before any intent is handled, so every broadcast helper can use
     * it.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * Static so one request's result outlives the service instance; load and expand write it,
     * expand and save read it, and other classes use the static getter and setter.
     */
    private static Playlist sharedPlaylist;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays set for the rest
     * of this instance's life.
     */
    private volatile boolean cancelled;

    /**
     * The name is given to the IntentService worker thread.
     */
    public Radio86502_PlaylistManager() {
        super("Radio86502_PlaylistManager");
    }


    /**
     * Creates and initializes an <code>Intent</code> to execute a "load playlist" request.
     *
     * @param c        a context
     * @param filename the name of the playlist file
     * @return the new <code>Intent</code>
     */
    static Intent createLoadIntent(Context c, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, c, Radio86502_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 makes loadPlaylist accept the file however old it is, instead of the
        // one-day default used when the extra is missing.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }


    /**
     * @return the prefix of this service's action and broadcast names
     */
    public static String getActionPrefix() {
        // Matches the start of every ACTION_ and BROADCAST_ name above, so a receiver can test the
        // prefix instead of listing each name.
        return "net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.";
    }


    /**
     * Retrieves the current playlist status. If the status cannot be retrieved from shared
     * preferences, then {@link PlaylistStatus#UNKNOWN UNKNOWN} will be returned.
     *
     * @param context a <code>Context</code> object (such as an <code>IntentService</code>)
     * @return the current playlist loading status
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences =
                context.getSharedPreferences(
                        PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS_KEY)) {
                String statusValue = preferences.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
                // valueOf throws IllegalArgumentException if the stored text is not the name of a
                // PlaylistStatus constant; putStatus only stores name() of a constant.
                status = PlaylistStatus.valueOf(statusValue);
            }
        }
        return status;
    }


    /**
     * commit writes synchronously on the calling thread, so the new status is stored before the
     * worker moves on to its next step.
     */
    private void putStatus(String key, PlaylistStatus statusValue) {
        SharedPreferences preferences =
                getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (preferencesEditor != null) {
                preferencesEditor.putString(key, statusValue.name());
                preferencesEditor.commit();
            }
        }
    }


    /**
     * Returns the playlist only if the load neither failed nor was cancelled and the file is young
     * enough. Otherwise it returns null and sets the status to STALE, NOT_FOUND or ERROR_LOADING,
     * or leaves it unchanged when the loader reports failure or cancellation without throwing.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {

        Playlist playlist = null;

        // Stored in the field before loading starts so a cancel can mark it while load runs.
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load so the file's age is measured from the start of the
                // request.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long fileAge = now - loader.timestamp;
                    // Example: with maxAgeMillis 86,400,000 and a timestamp 3,600,000 ms before
                    // now, fileAge is 3,600,000 and the file is FRESH. A two-day-old timestamp, or
                    // one later than now (negative age), makes it STALE. A maxAgeMillis of 0 or
                    // less skips the age test.
                    if (maxAgeMillis <= 0 || (fileAge >= 0 && fileAge <= maxAgeMillis)) {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told here, before onHandleIntent decides whether to
                        // publish the playlist and broadcast.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException fileNotFound) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException io) {
                io.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Changes the playlist status and writes the new status to shared preferences.
     *
     * @param status one of the valid {@link PlaylistStatus} values
     */
    private void setStatus(PlaylistStatus status) {
        // The field supplies EXTRA_STATUS in broadcasts; the preference copy serves the static
        // getters.
        this.status = status;
        putStatus(STATUS_KEY, status);
    }


    /**
     * A null playlist, or a null or empty filename, fails at once with ERROR_SAVING. Otherwise the
     * playlist is wrapped in a new loader and written, then PLAYLIST_SAVED is broadcast, or ERROR
     * if an IOException is thrown.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // A new loader around the playlist replaces any earlier one, so cancel and onDestroy
            // see this save's loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException io) {
                    io.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }


    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }


    /**
     * Reads the status field, so callers must call setStatus first; filename and playlist id are
     * added only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(intent);
    }


    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }


    /**
     * These checks read the persisted status rather than the instance field, so they work from any
     * ContextWrapper even when no service instance exists.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }


    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }


    static void setSharedPlaylist(Playlist playlist) {
        sharedPlaylist = playlist;
    }


    /**
     * Runs on the worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding returns true for the whole
                // load.
                setStatus(PlaylistStatus.LOADING);
                Playlist playlist = null;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra defaults to one day; createLoadIntent always supplies 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, ONE_DAY_MILLISECS);
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillis);

                    // Checks the service flag and both worker objects, because a cancel marks all
                    // of them.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before sending so a receiver that calls getSharedPlaylist
                            // gets this playlist.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Carries the status loadPlaylist left, such as STALE or NOT_FOUND, so
                        // receivers can tell why nothing was loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    // A null or empty filename ends the load with ERROR_LOADING without touching
                    // any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from whatever a previous load or expand left in sharedPlaylist;
                // if there is none, it ends with ERROR_EXPANDING and no playlist id.
                Playlist sourcePlaylist = sharedPlaylist;
                Playlist playlist = null;
                String playlistId = null;
                if (sourcePlaylist != null) {
                    playlistId = sourcePlaylist.id;
                    // Each extra is the id of a string-array resource; 0 is the value when the
                    // extra is missing.
                    int entryFilesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename still passes the empty-string test; savePlaylist then
                    // reports ERROR_SAVING after the expansion.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point stops the expand before anything is
                    // built.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            Resources resources = getResources();
                            if (resources != null) {
                                // The new builder keeps the source id and title; storing it in the
                                // field lets a cancel call builder.cancel while build runs.
                                builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
                                if (builder != null) {
                                    String[] filePaths =
                                            resources.getStringArray(entryFilesResourceId);
                                    String[] entryTitles =
                                            resources.getStringArray(titlesResourceId);
                                    String[] entryDescriptions =
                                            resources.getStringArray(descriptionsResourceId);
                                    String[] entryTrackTypes =
                                            resources.getStringArray(trackTypesResourceId);
                                    // Playlist-level fields are copied from the source so the
                                    // expanded list keeps the same description.
                                    builder.description = sourcePlaylist.description;
                                    // The arrays are passed in the order files, titles,
                                    // descriptions, track types, matching the extras read above.
                                    playlist = builder.setItems(filePaths, entryTitles, entryDescriptions, entryTrackTypes).build();
                                }
                            }
                        }
                    }

                    // A builder cancelled during the build takes precedence over any playlist it
                    // returned.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(sourcePlaylist);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaces the source with the expanded playlist before broadcasting,
                            // so receivers and later SAVE requests use the expanded list.
                            sharedPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers hear of the
                        // expansion before the status changes to SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever sharedPlaylist holds; with no playlist or filename, savePlaylist
                // reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = sharedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }


    /**
     * Handles cancel requests immediately instead of waiting for the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread before the intent is queued, so a cancel takes effect while the
        // worker is still busy with an earlier request.
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loader != null) {
                    // Setting the state directly marks the loader cancelled; loadPlaylist and
                    // onHandleIntent check isCancelled after load returns.
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (builder != null) {
                    builder.cancel();
                }
                stopSelf();
            }
        }
        // Every intent, including a cancel, is still passed on, so a cancel also reaches
        // onHandleIntent later, where no branch matches it.
        return super.onStartCommand(intent, flags, startId);
    }


    @Override
    public void onCreate() {
        super.onCreate();
        // LocalBroadcastManager delivers only to receivers registered in this app process.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }


    @Override
    public void onDestroy() {
        // The loader is left alone while SAVING so teardown does not mark a save in progress as
        // cancelled; a pending or running builder is always cancelled.
        if (this.status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (builder != null && (builder.isRunning() || builder.isPending())) {
            builder.cancel();
        }
        super.onDestroy();
    }
}
