/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * keeps the result in the static sharedPlaylist and reports each outcome through local broadcasts.
 * Every status change goes through setStatus, which also writes it to SharedPreferences, so the
 * static is* helpers can read it from other components without a service instance. Cancel requests
 * are caught in onStartCommand on the main thread, before they reach the queue, and stop the
 * current loader or builder while the worker is busy. Expand and save act on sharedPlaylist, so a
 * successful load or a setSharedPlaylist call has to come first.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86433_PlaylistManager extends IntentService {
    /**
     * Static, so it outlives one service instance and is visible to the static accessors; only a
     * successful load or expand replaces it.
     */
    private static Playlist sharedPlaylist;

    /**
     * Volatile because the worker thread writes it while onDestroy and onStartCommand read it on
     * the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Holds the loader of either the latest load or the latest save, since savePlaylist reuses
     * this field.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder builder;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by a cancel request and read by the worker.
     */
    private volatile boolean cancelled;

    public Radio86433_PlaylistManager() {
        super("Radio86433_PlaylistManager");
    }

    /**
     * A max age of 0 turns the age check in loadPlaylist off, so any file read without error is
     * accepted whatever its timestamp.
     */
    static Intent createLoadIntent(Context context, String path) {
        Intent serviceIntent = new Intent(ACTION_LOAD, null, context, Radio86433_PlaylistManager.class);
        serviceIntent.putExtra(EXTRA_FILENAME, path);
        serviceIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return serviceIntent;
    }

    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app439106.Radio86433.PlaylistManager.";
    }

    private static final String ACTION_PREFIX = getActionPrefix();
    /**
     * The same preferences file is written by putStatus and read by readStatus.
     */
    private static final String PLAYLIST_PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86433.PlaylistManager";
    // extras use a prefix without the "Radio86433" part
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String PREF_STATUS = "STATUS";
    private static final long DEFAULT_MAX_AGE_MILLISECS = DateUtils.DAY_IN_MILLIS;  // 24 hours in MS

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so broadcastManager is set before any
        // broadcast method uses it.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // stop anything that might be in process (whether or not an explicit broadcast to cancel the action has been received)
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            // The SAVING check leaves a running save alone, because during a save this field holds
            // the saving loader.
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (builder != null && (builder.isPending() || builder.isRunning())) {
            builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // onHandleIntent runs on the worker thread, and only one intent is handled at a time.
        if (intent != null) {
            Playlist playlist;
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before the path is checked, so isLoadingOrExpanding reports
                // true at once.
                setStatus(PlaylistStatus.LOADING);
                String path = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is missing the default is one day; createLoadIntent always passes
                // 0.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);

                if (path == null || "".equals(path)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(path, null);
                } else {
                    // Returns a playlist only when loadPlaylist sets FRESH; otherwise status is
                    // STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if the loader failed or
                    // was cancelled without throwing.
                    playlist = loadPlaylist(path, maxAgeMilliseconds);
                    // Cancellation is checked after loading, so a cancel during the load wins even
                    // if a playlist came back.
                    if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(path, null);
                    } else if (playlist != null) {
                        // send notification : loaded
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast so receivers calling getSharedPlaylist
                            // already see the new playlist.
                            sharedPlaylist = playlist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, path);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // send notification : not loaded
                        Intent err = new Intent();
                        err.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        err.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status name lets receivers tell why nothing was loaded, for example
                        // STALE versus NOT_FOUND.
                        err.putExtra(EXTRA_STATUS, status.name());
                        err.putExtra(EXTRA_FILENAME, path);
                        broadcastManager.sendBroadcast(err);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                playlist = sharedPlaylist;
                if (playlist != null) {
                    final String id = playlist.id;
                    Playlist newPlaylist = null;
                    // Missing ids default to 0, so callers must supply all four resource ids for
                    // getStringArray to find arrays.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null filename still passes here and
                    // then makes savePlaylist report ERROR_SAVING.
                    final boolean saveAfter = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                        return;
                    } else if (playlist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // Kept in a field so onStartCommand and onDestroy can cancel the build
                            // while it runs.
                            builder = new Playlist.PlaylistBuilder(playlist.id, playlist.playlistType);
                            if (builder != null) {
                                String[] fileList = res.getStringArray(filesResId);
                                String[] titleList = res.getStringArray(titlesResId);
                                String[] descriptionList = res.getStringArray(descriptionsResId);
                                String[] trackTypeList = res.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the folder and title of the one it
                                // came from.
                                builder.path = playlist.folder;
                                builder.title = playlist.title;
                                newPlaylist = builder.setItems(fileList, titleList, descriptionList, trackTypeList).build();
                            }
                        }
                    }
                    // A cancel during the build is reported even if build returned a playlist.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, id);
                    } else if (newPlaylist != null) {
                        // playlist was expanded; notify the AudioService with the playlist it was expanded from
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (newPlaylist != null) {
                            // send notification : expanded
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the shared one; the broadcast carries
                            // only its id.
                            sharedPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving runs after the EXPANDED broadcast, so status then moves from
                        // EXPANDED to SAVING and SAVED or ERROR_SAVING.
                        if (saveAfter) {
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // With no shared playlist there is neither a filename nor an id to report.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // save the current shared playlist
                setStatus(PlaylistStatus.SAVING);
                // A null shared playlist or a missing filename ends in ERROR_SAVING and an error
                // broadcast.
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as soon as the intent arrives, unlike onHandleIntent, which
        // waits for earlier work to finish.
        if (intent != null) {
            final String action = intent.getAction();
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
        // The cancel intent still goes to super and is queued, where onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

	private Playlist loadPlaylist(String path, long maxAgeMilliSeconds) {
		Playlist playlist = null;

		// A new loader per call replaces the field, so a cancel always reaches the current load.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // The time is taken before loading, so the age is measured from the request and
                // not from when reading ended.
                long now = System.currentTimeMillis();
				loader.load(this, path);
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long ageMilliSeconds = now - loader.timestamp;
                    // A negative age, where timestamp is in the future, counts as stale. Example:
                    // with a max of 86400000, a file loaded 90000000 ms ago is STALE and null is
                    // returned.
                    if (maxAgeMilliSeconds <= 0 || ((ageMilliSeconds >= 0) && (ageMilliSeconds <= maxAgeMilliSeconds))) {
                        // Example: with a max of 86400000, a file loaded 3600000 ms ago has an age
                        // within range and is accepted as FRESH.
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException filenotfounde) {
                setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
			}
        }

		return playlist;
	}

    /**
     * Reads the persisted status, UNKNOWN if none has been written; valueOf throws
     * IllegalArgumentException for a stored name that is not a constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            playlistStatus = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return playlistStatus;
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status is always included; filename and id are added only when not null.
     */
    private void broadcastError(String filename, String id) {
        Intent errorBroadcast = new Intent();
        errorBroadcast.setAction(BROADCAST_ERROR);
        errorBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
        errorBroadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            errorBroadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            errorBroadcast.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(errorBroadcast);
    }

    /**
     * commit writes synchronously, so a readStatus call sees the new value as soon as setStatus
     * returns.
     */
    private void putStatus(String k, PlaylistStatus playlistStatus) {
        SharedPreferences preferences = getSharedPreferences(PLAYLIST_PREFS_NAME, MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(k, playlistStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Lets other code supply the playlist that a later expand or save will use.
     */
    static void setSharedPlaylist(Playlist p) {
        sharedPlaylist = p;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {
            setStatus(PlaylistStatus.SAVING);
            // The loader wraps the playlist to save, replacing whatever loader the field held.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                } catch (IOException ex) {
                    ex.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
    }

    /**
     * Every status change goes through here so the field and the persisted value stay the same.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        putStatus(PREF_STATUS, playlistStatus);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Like the two helpers below, this uses the last persisted status, not whether the service is
     * running.
     */
    static boolean isExpanding(ContextWrapper ctx) {
        return readStatus(ctx) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistStatus status = readStatus(ctx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
}
