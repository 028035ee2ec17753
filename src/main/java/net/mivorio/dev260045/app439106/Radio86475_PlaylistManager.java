/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, one intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action. Loading reads a file through Playlist.PlaylistLoader and checks its age. Expanding
 * rebuilds the static current playlist from four resource string arrays through
 * Playlist.PlaylistBuilder. Saving writes the current playlist back to a file. Every step records
 * a PlaylistStatus both in a field and in private shared preferences, so the static readStatus
 * helpers can answer from other components, and cancellation arrives through onStartCommand on the
 * main thread, which flags the loader and builder the worker is using.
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

public class Radio86475_PlaylistManager extends IntentService {

    /**
     * Actions dispatched by onHandleIntent; CANCEL is also intercepted in onStartCommand before
     * the intent is queued.
     */
    private static final String ACTION_LOAD = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.action.CANCEL";

    /**
     * Results sent on the local broadcaster, each with CATEGORY_DEFAULT; the not-loaded and error
     * broadcasts also carry EXTRA_STATUS with the status name.
     */
    public static final String ACTION_PLAYLIST_LOADED = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.broadcast.ERROR";

    /**
     * Extra keys use a shorter prefix than the action names, so they do not start with
     * getPackagePrefix().
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";
    /**
     * The preferences file outlives the service, so readStatus can report the last status while no
     * job is running.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager";
    private static final String PREFS_STATUS_KEY = "STATUS";
    /**
     * Static, so it survives between service instances; load and expand replace it, expand and
     * save read it, and other classes set it through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
     * them on the main thread; during a save the loader field holds the saving loader.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent; nothing in this class clears it, so it applies to every later load
     * or expand handled by the same instance.
     */
    private volatile boolean cancelled = false;
    /**
     * In-memory copy of the persisted status; broadcastError reads it, so callers set the status
     * before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcaster;

    public Radio86475_PlaylistManager() {
        super("Radio86475_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file whatever its timestamp, replacing the
     * one-day default that onHandleIntent uses when the extra is absent.
     */
    static Intent createLoadIntent(final Context context, final String fileName) {
        final Intent intent = new Intent(ACTION_LOAD,
                null, context, Radio86475_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, fileName);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Action names and the preferences name start with this string; the extra keys do not.
     */
    public static String getPackagePrefix() {
        return "net.mivorio.dev260045.app439106.Radio86475.PlaylistManager.";
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // While saving, the loader field holds the saver, so it is left running; the builder is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader !=null && (playlistLoader.isRunning() || playlistLoader.isPending())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
        if (playlistBuilder !=null && (playlistBuilder.isRunning() || playlistBuilder.isPending())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    private Playlist loadPlaylist(final String fileName, final long maxAge)
    {
        Playlist result = null;

        // A new loader for each call, so a cancel from onStartCommand reaches the load that is in
        // progress.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader !=null) {
            try {
                // Taken before the load, so age is measured from the start of the load rather than
                // its end.
                final long now = System.currentTimeMillis();
                playlistLoader.load(this, fileName);
                // Cancelled or failed loads return null without a status change, leaving the
                // LOADING set by onHandleIntent in place.
                if (!playlistLoader.isCancelled()) {
                    if (!playlistLoader.isFailed()) {
                        // Example: with maxAge 86,400,000 and a file stamped 2 hours earlier, age
                        // is 7,200,000 and accepted; a timestamp later than now gives a negative
                        // age, rejected unless maxAge is 0 or less.
                        final long age = now - playlistLoader.timestamp;
                        // A non-positive max age accepts a playlist of any age
                        if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                            result = playlistLoader.getPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                            // AudioService hears about the playlist before onHandleIntent sends
                            // the loaded broadcast.
                            AudioService.onPlaylistLoaded(result);
                        } else {
                            setStatus(PlaylistStatus.STALE);
                        }
                    }
                }
            } catch (FileNotFoundException fe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Static, so other components can query the status without a running service; a missing key
     * gives UNKNOWN, and valueOf would throw IllegalArgumentException for a stored string that is
     * not a PlaylistStatus name, though saveStatus only writes enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS_KEY)) {
            final String status = prefs.getString(PREFS_STATUS_KEY,
                    PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    private void broadcastPlaylistSaved(final String fileName) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, fileName);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Null arguments are skipped, so receivers see an extra only when its value is known; expand
     * errors pass the playlist id, load and save errors the file name.
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null)
            intent.putExtra(EXTRA_FILENAME, fileName);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcaster.sendBroadcast(intent);
    }

    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so a readStatus call right after setStatus already
                // sees the new value.
                edit.commit();
            }
        }
    }

    /**
     * Lets other classes replace the shared playlist that ACTION_EXPAND and ACTION_SAVE operate
     * on.
     */
    static void setCurrentPlaylist(Playlist currentPlaylist) {
        Radio86475_PlaylistManager.currentPlaylist = currentPlaylist;
    }

    /**
     * A null playlist, a null or empty file name, or an IOException while writing all end in
     * ERROR_SAVING plus an error broadcast; success returns early after SAVED and the saved
     * broadcast.
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader != null) {
                try {
                    playlistLoader.save(this, fileName);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(fileName);
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Each change is persisted at once, and broadcastError reads this field, so the status must be
     * set before broadcasting.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus(PREFS_STATUS_KEY, status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These read the persisted status rather than the field, so they report the last job's state
     * from any context, even with no service instance alive.
     */
    static boolean isExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The default 1000 * 60 * 60 * 24 = 86,400,000 ms, one day, applies only when the
                // intent lacks the extra.
                final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24);
                // A null or empty file name fails at once with ERROR_LOADING, and no load is
                // attempted.
                if (fileName == null || "".equals(fileName)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                } else {
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMilliSecs);
                    // A cancel that arrived during the load wins over its result, even if a
                    // playlist came back.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
                            || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                        return;
                    }
                    if (playlist != null) {
                        if (playlist != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Stored before the broadcast, so receivers calling getCurrentPlaylist
                            // see the new playlist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, fileName);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        return;
                    } else {
                        // Covers stale, missing, failed and errored loads; EXTRA_STATUS tells them
                        // apart, and a failed or cancelled-inside-loader load still reports
                        // LOADING.
                        final Intent broadcast = new Intent();
                        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, fileName);
                        broadcaster.sendBroadcast(broadcast);
                        return;
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist; its id, title and folder seed the rebuilt one.
                final Playlist playlist = currentPlaylist;
                Playlist expanded = null;
                String currentId = null;
                boolean saveAfterExpanding = false;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    currentId = playlist.id;
                    // Each ID must name a string-array resource for getStringArray; absent extras
                    // default to 0.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // A null file name passes this check, so the save is attempted and
                    // savePlaylist then reports ERROR_SAVING.
                    if (!"".equals(fileName))
                        saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // An earlier cancel stops the expansion before any resources are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        if (playlist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                this.playlistBuilder = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                                if (this.playlistBuilder != null) {
                                    final String[] files = res.getStringArray(filesResId);
                                    final String[] titles = res.getStringArray(titlesResId);
                                    final String[] descriptions = res.getStringArray(descriptionsResId);
                                    final String[] trackTypes = res.getStringArray(trackTypesResId);
                                    // Copies the source playlist's folder into the builder's path
                                    // before the items are set.
                                    this.playlistBuilder.path = playlist.folder;
                                    expanded = this.playlistBuilder.setItems(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }
                    // A cancel from onStartCommand during the build is reported as
                    // CANCELLED_EXPANDING instead of using the result.
                    if (this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                    if (expanded != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion;
                        // currentPlaylist switches to the expanded one just below.
                        AudioService.onPlaylistExpanded(playlist);
                        if (expanded != null) {
                            final Intent broadcast = new Intent();
                            broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = expanded;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                            broadcaster.sendBroadcast(broadcast);
                        }
                        // The save runs in this same worker pass, so the status moves EXPANDED,
                        // SAVING, then SAVED or ERROR_SAVING.
                        if (saveAfterExpanding) {
                            savePlaylist(expanded, fileName);
                        }
                        return;
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentId);
                        return;
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set here as well as in savePlaylist so the status reads SAVING even before
                // savePlaylist checks its arguments.
                setStatus(PlaylistStatus.SAVING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand
            }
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
                // stopSelf asks the system to stop the service; the cancel intent is still passed
                // to super, and onHandleIntent does nothing with it.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
