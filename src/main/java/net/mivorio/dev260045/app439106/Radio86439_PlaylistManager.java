/*
 * Runs playlist loading, expansion and saving as queued background work, reports each outcome to
 * in-process receivers through LocalBroadcastManager and keeps the last status in
 * SharedPreferences. Callers start it with an action intent: LOAD reads a saved playlist and
 * accepts it only if it is young enough, EXPAND rebuilds the current playlist from four
 * string-array resources, and SAVE writes the current playlist to a file. The loaded or expanded
 * playlist is kept in a static field, so getCurrentPlaylist sees it after the matching broadcast.
 * A CANCEL intent is acted on in onStartCommand on the main thread, because onHandleIntent runs
 * one intent at a time on a worker thread. Each status change is committed to preferences, so the
 * static getStatus helpers can read it without a reference to the running service.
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

public class Radio86439_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.extra.";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86439.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Static, so it outlives a single service instance; replaced only after a successful load or
     * expand, and read by SAVE and EXPAND.
     */
    private static Playlist currentPlaylist;

    /**
     * In-memory copy of the status; setStatus also persists it, and broadcasts read this copy for
     * their EXTRA_STATUS value.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
     * nothing here resets it to false.
     */
    private volatile boolean cancelled;
    /**
     * Kept in fields so onStartCommand and onDestroy can cancel work in flight; savePlaylist also
     * stores its saver here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    private LocalBroadcastManager broadcastManager;

    public Radio86439_PlaylistManager() {
        super("Radio86439_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age.
     */
    static Intent createLoadIntent(Context context, String fileName) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86439_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null whenever no fresh playlist was read: on cancel, loader failure, stale data,
     * missing file or IO error; the status set along the way tells those cases apart.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMilliSecs) {
        long timeNowMilliSecs;
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader == null) {
            return playlist;
        }
        try {
            timeNowMilliSecs = System.currentTimeMillis();
            loader.load(this, fileName);
            if (loader.isCancelled()) {
                return playlist;
            } else if (loader.isFailed()) {
                return playlist;
            } else {
                // Example: with maxAge 1000 and a timestamp 500 ms before now, age is 500, so the
                // playlist is FRESH; a timestamp in the future gives a negative age and counts as
                // STALE unless maxAge is 0 or less.
                long ageMilliSecs = timeNowMilliSecs - loader.timestamp;
                // A non-positive maximum age accepts a saved playlist of any age
                if (maxAgeMilliSecs <= 0 || (ageMilliSecs >= 0 && ageMilliSecs <= maxAgeMilliSecs)) {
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
        return playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save also runs through the loader field, so it is left alone here and is not marked
        // cancelled while writing.
        if (status != PlaylistStatus.SAVING) {
            Playlist.PlaylistLoader playlistLoader = loader;
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || loader.isRunning()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        Playlist.PlaylistBuilder playlistBuilder = expander;
        if (playlistBuilder != null) {
            if (playlistBuilder.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent does nothing.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String playlistFilename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing or empty file name fails at once with ERROR_LOADING, before any loader
                // is created.
                if (playlistFilename == null || "".equals(playlistFilename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                }
                // The fixed default age applies only when the extra is absent; createLoadIntent
                // always sets 0.
                Playlist loadedPlaylist = loadPlaylist(playlistFilename, intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000));
                // Cancellation is checked before the result, so a playlist read just before a
                // cancel is still dropped and reported as CANCELLED_LOADING.
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else if ((loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(playlistFilename, null);
                    return;
                } else if (loadedPlaylist != null) {
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast is sent, so a receiver that calls
                        // getCurrentPlaylist gets the new playlist.
                        currentPlaylist = loadedPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFilename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        return;
                    }
                    return;
                } else {
                    // The status name lets receivers see why: STALE, NOT_FOUND or ERROR_LOADING.
                    // If the loader failed without an exception, it is still LOADING.
                    Intent broadcastIntent2 = new Intent();
                    broadcastIntent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent2.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent2.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent2.putExtra(EXTRA_FILENAME, playlistFilename);
                    broadcastManager.sendBroadcast(broadcastIntent2);
                    return;
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Read once, so the whole expansion works on one playlist even if
                // setCurrentPlaylist runs meanwhile.
                Playlist source = currentPlaylist;
                if (source != null) {
                    Playlist expandedPlaylist = null;
                    String currentPlaylistId = source.id;
                    // Missing resource ids default to 0.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String playlistFilename2 = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving needs both the flag and a file name that is not empty. A null name
                    // still passes this test, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename2) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, source.id);
                        return;
                    } else if (source != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The builder receives the id and title; description, picture and
                            // androidId are copied onto it before the items are set from the four
                            // arrays.
                            expander = new Playlist.PlaylistBuilder(source.id, source.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);
                                Playlist.PlaylistBuilder playlistBuilder = expander;
                                playlistBuilder.description = source.description;
                                playlistBuilder.picture = source.picture;
                                playlistBuilder.androidId = source.androidId;
                                expandedPlaylist = playlistBuilder.setItems(filenames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel that reached the builder wins over a built result.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(source);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent3 = new Intent();
                            broadcastIntent3.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent3.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast, as in the load path.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent3.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent3);
                        }
                        // The save runs after the expanded broadcast and sends its own SAVED or
                        // error broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename2);
                            return;
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }
                }
                // Reached only when there is no current playlist to expand.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
                return;
            } else if (ACTION_CANCEL.equals(action)) {
                return;
            } else {
                return;
            }
        }
    }

    /**
     * Saves only with a non-null playlist and a non-empty file name. Every other case, including
     * an IOException, ends with ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            // The loader field is replaced by a saver wrapping the playlist, so onStartCommand can
            // still mark it cancelled during a save.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader != null) {
                try {
                    loader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                return;
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Reads the persisted status, so activities can ask without the service instance. It returns
     * UNKNOWN until any status has been stored.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status2 = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs != null && prefs.contains(PREF_STATUS)
                ? PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name())) : status2;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = getStatus(contextWrapper);
        return status2 == PlaylistStatus.LOADING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus status2 = getStatus(contextWrapper);
        // EXPANDING counts here as well as SAVING.
        return status2 == PlaylistStatus.SAVING || status2 == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        this.status = playlistStatus;
        putStatus(PREF_STATUS, playlistStatus);
    }

    /**
     * commit writes synchronously, so a getStatus call right after setStatus returns the new
     * value.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void broadcastPlaylistSaved(String playlistFileName) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must expect
     * either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            Playlist.PlaylistLoader playlistLoader = loader;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            Playlist.PlaylistBuilder playlistBuilder = expander;
            if (playlistBuilder != null) {
                playlistBuilder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }
}
