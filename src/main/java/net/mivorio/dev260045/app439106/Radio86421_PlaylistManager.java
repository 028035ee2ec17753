/*
 * Handles playlist work on the IntentService worker thread: loading a playlist from a file,
 * expanding the loaded playlist with tracks from string-array resources, and saving it to a file.
 * Each step records its progress through setStatus, which keeps the status in a volatile field and
 * also commits it to shared preferences, so the static helpers such as isLoading can read it from
 * any component. Results go out as local broadcasts whose actions start with the action prefix.
 * The current playlist lives in a static field shared across service instances. Cancel requests
 * are handled in onStartCommand on the main thread, where they flag the active loader and
 * expander.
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
 *
 */
public class Radio86421_PlaylistManager extends IntentService {

    /**
     * Every incoming action and every outgoing broadcast action is this prefix plus a suffix, so
     * receivers can filter with getActionPrefix.
     */
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86421.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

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
     * Name of the preferences file that stores the persisted status under the key "STATUS".
     */
    private static final String PREF_NAME = "net.mivorio.dev260045.app439106.Radio86421.PlaylistManager";

    /**
     * These fields are volatile because onStartCommand and onDestroy run on the main thread while
     * onHandleIntent runs on the worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a cancel request in onStartCommand, and read by the load and expand branches.
     */
    private volatile boolean cancelled;

    /**
     * The field is static so the playlist outlives this service instance, which stops once its
     * queue is empty; other components read it through getLoadedPlaylist.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio86421_PlaylistManager() {
        super("Radio86421_PlaylistManager");
    }

    /**
     * The max age is set to 0, which loadPlaylist treats as "any age is acceptable". The one-day
     * default in onHandleIntent applies only when the extra is absent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD);
        intent.setClass(context, Radio86421_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
        return intent;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Returns the playlist only when the load neither fails nor is cancelled and the file is fresh
     * enough; otherwise it returns null. When the loader reports cancelled or failed, no status is
     * set here, so the status stays LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist newPlaylist = null;
        // The loader is kept in a field so that onStartCommand or onDestroy can mark it cancelled
        // while load is still running.
        loader = new Playlist.PlaylistLoader();

        try {
            if (loader != null) {
                // The time is taken before the load, so the age is measured from the start of this
                // request and not from when reading finished.
                long currentTime = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMillisecs = currentTime - loader.timestamp;

                    // For example, with a one-day max age of 86400000 and a timestamp 90000000 ms
                    // old, the file counts as stale. A negative age (a timestamp later than now)
                    // is also stale unless maxAge is 0 or less, which accepts any age.
                    if ((maxAgeMillisecs <= 0) || ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs))) {
                        newPlaylist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // The audio service is told about the new playlist before onHandleIntent
                        // sends the loaded broadcast.
                        AudioService.onPlaylistLoaded(newPlaylist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            }
        } catch (FileNotFoundException e) {
            // FileNotFoundException is a subclass of IOException, so it must be caught first to
            // report NOT_FOUND rather than ERROR_LOADING.
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException e1) {
            e1.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }

        return newPlaylist;
    }

    /**
     * Static and context-based so callers can query the persisted status without a service
     * instance. It returns UNKNOWN when no status has ever been written. The stored string always
     * comes from saveStatus via name(), so valueOf maps it back to the same constant.
     */
    static PlaylistStatus loadStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if ((prefs != null) && prefs.contains("STATUS")) {
            status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * The current status name tells receivers which failure happened. The filename and playlist id
     * are attached only when they are non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PREFIX + "broadcast.ERROR");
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

    /**
     * commit writes synchronously, so the new status is on disk before the caller sends any
     * broadcast. A receiver that calls isLoading or isSaving therefore sees the updated value.
     */
    private void saveStatus(String tag, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(tag, status.name());
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename fails with ERROR_SAVING before anything is
     * written. The loader field is replaced by one wrapping the playlist, and because status is
     * SAVING, onDestroy leaves that loader alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((playlist == null) || (filename == null) || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }

        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistLoader(playlist);

        if (loader != null) {
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Every status change goes through this method, so the in-memory value used in broadcasts and
     * the persisted value read by the static helpers stay equal.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        saveStatus("STATUS", status);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static boolean isExpanding(ContextWrapper context) {
        return (loadStatus(context) == PlaylistStatus.EXPANDING);
    }
    /**
     * Expansion counts as loading here and also as saving in isSaving, since an expand request can
     * end with a save.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = loadStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent, which runs only after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // An unfinished load is cancelled on destroy. While status is SAVING the loader is the
        // saving one and is not touched, so a file write in progress is not interrupted.
        if ((status != PlaylistStatus.SAVING) &&
                (loader != null) && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            Playlist newPlaylist;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing, the max age defaults to one day (86400000 ms).
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        86400000);
                if ((filename == null) || "".equals(filename)) {
                    // invalid filename
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    newPlaylist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked after the load returns and takes precedence: even if
                    // loadPlaylist set NOT_FOUND or STALE, the final status becomes
                    // CANCELLED_LOADING.
                    if (cancelled || ((loader != null) && loader.isCancelled()) ||
                            ((expander != null) && expander.isCancelled())) {
                            setStatus(PlaylistStatus.CANCELLED_LOADING);
                            broadcastError(filename, null);
                    } else if (newPlaylist == null) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra(EXTRA_STATUS, status.name());
                        errorIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(errorIntent);
                    } else if (newPlaylist != null) {
                        Intent doneIntent = new Intent();
                        doneIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
                        doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static field is updated before the broadcast, so a receiver that
                        // calls getLoadedPlaylist gets the new playlist.
                        loadedPlaylist = newPlaylist;
                        doneIntent.putExtra(EXTRA_FILENAME, filename);
                        doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(doneIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy, so the whole branch works on one playlist even if the static field
                // is replaced elsewhere.
                Playlist currentPlaylist = loadedPlaylist;
                boolean savePlaylist = false;
                String filename = "";

                if (currentPlaylist != null) {
                    final String currentPlaylistId = currentPlaylist.id;
                    int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A save is requested only when the filename is not empty and the caller set
                    // the save-after-expanding flag.
                    savePlaylist = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources;
                    String[] files;
                    String[] titles;
                    String[] descriptions;
                    String[] trackTypes;
                    newPlaylist = null;

                    // A cancel that arrived before this point returns early, without building.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylist.id);
                        return;
                    } else if ((currentPlaylist != null) && ((resources = getResources()) != null)) {
                        // The builder keeps the current playlist's id, title, description,
                        // picture, androidId and folder. Only the items come from the four
                        // parallel resource arrays.
                        expander = new Playlist.PlaylistBuilder(currentPlaylist.id,
                                currentPlaylist.title);

                        if (expander != null) {
                            files = resources.getStringArray(filesResourceId);
                            titles = resources.getStringArray(titlesResourceId);
                            descriptions = resources.getStringArray(descriptionsResourceId);
                            trackTypes = resources.getStringArray(trackTypesResourceId);

                            expander.description = currentPlaylist.description;
                            expander.picture = currentPlaylist.picture;
                            expander.androidId = currentPlaylist.androidId;
                            expander.path = currentPlaylist.folder;

                            newPlaylist = expander.setItems(files, titles, descriptions, trackTypes).build();
                        }
                    }

                    // A cancel during build is checked before the result, so a cancelled expansion
                    // never replaces the loaded playlist.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // The audio service receives currentPlaylist, the object from before
                            // expansion, not newPlaylist.
                            AudioService.onPlaylistExpanded(currentPlaylist);

                            if (newPlaylist != null) {
                                Intent doneIntent = new Intent();
                                doneIntent.setAction(ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
                                doneIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the static one before the
                                // broadcast, so receivers read the new version.
                                loadedPlaylist = newPlaylist;
                                doneIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                                broadcastManager.sendBroadcast(doneIntent);
                            }

                            if (savePlaylist) {
                                // Saving runs after the expanded broadcast. It sets SAVING and
                                // then SAVED or ERROR_SAVING, so the final persisted status is a
                                // saving status, not EXPANDED.
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, currentPlaylistId);
                        }
                    }
                } else {
                    // Expansion needs a loaded playlist; with none, it fails without a filename or
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever the static field holds. If nothing is loaded, savePlaylist fails
                // with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                savePlaylist(loadedPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent would only reach a cancel after the current work finished. This is why
        // cancellation acts here on the shared loader and expander. stopSelf leads to onDestroy,
        // which checks them again.
        if ((intent != null) &&
                ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }

        // The cancel intent is still queued through super, but its branch in onHandleIntent does
        // nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
