/*
 * Runs playlist loading, expanding and saving on an IntentService worker thread, one request at a
 * time, reporting each outcome by local broadcast and keeping a status in a field and in private
 * SharedPreferences, which the static helpers read. LOAD reads a file through
 * Playlist.PlaylistLoader, rejects it when too old and makes it the static current playlist;
 * EXPAND rebuilds that playlist from four string-array resources with Playlist.PlaylistBuilder and
 * may save it; SAVE writes it to a file. CANCEL is caught on the main thread in onStartCommand,
 * marking the flag, loader or builder that the worker checks between steps.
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

public class Radio86444_PlaylistManager extends IntentService {
    /**
     * Prefix for the LOAD action built here and for every broadcast action this service sends; the
     * CANCEL, EXPAND and SAVE names compared below spell out the same prefix in full.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.";
    }

    /**
     * Builds a LOAD request with a max age of 0, which loadPlaylist treats as accepting a saved
     * playlist of any age; without that extra, onHandleIntent would apply its one-day default.
     */
    static Intent createLoadIntent (Context ctx, String filename) {
        Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, ctx, Radio86444_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Volatile because the worker thread writes these while onStartCommand and onDestroy read or
     * change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Static, so it outlives a single service instance; EXPAND and SAVE read only this, so each
     * reports an error unless a LOAD or setCurrentPlaylist has set it first.
     */
    private static Playlist currentPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Radio86444_PlaylistManager() {
        super("Radio86444_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect while the worker
     * is still busy with an earlier request; the super call still queues CANCEL, which
     * onHandleIntent then ignores.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * While saving, the loader is left running so a save in progress is not cut off; the builder
     * is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if (loader != null) {
                if (loader.isRunning() || loader.isPending()) {
                    loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus called from another
     * component sees the new value; the enum is stored by its name.
     */
    private void putStatus(String key, PlaylistStatus value) {
        SharedPreferences sharedPreferences = getSharedPreferences("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Counts EXPANDING as loading too; like the other two helpers it reads the persisted status
     * rather than the field, so it needs no reference to the service.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet; stored text is parsed with valueOf, which
     * accepts the enum names putStatus writes.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = context.getSharedPreferences("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager",
                Context.MODE_PRIVATE);
        if (sharedPreferences != null) {
            if (sharedPreferences.contains("STATUS")) {
                result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    /**
     * Called on the worker thread, one intent at a time, after onStartCommand has already seen the
     * same intent.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String file = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
                // With no extra, the max age is 24 * 3600 * 1000 = 86,400,000 ms, one day.
                long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 3600 * 1000);
                if (file != null && !"".equals(file)) {
                    Playlist playlist = loadPlaylist(file, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancelled load reports
                    // CANCELLED_LOADING even if a playlist came back, and the current playlist is
                    // left unchanged.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(file, null);
                    }
                    else if (playlist != null) {
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
                            result.addCategory("android.intent.category.DEFAULT");
                            // The current playlist is replaced before the broadcast so receivers
                            // calling getCurrentPlaylist see the new one.
                            setCurrentPlaylist(playlist);
                            result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", file);
                            result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                        }
                    }
                    else {
                        // Reached for a null playlist without cancellation; the status sent is
                        // whatever loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING,
                        // or still LOADING when the loader ended failed without an exception.
                        final Intent result = new Intent();
                        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
                        result.addCategory("android.intent.category.DEFAULT");
                        result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
                        result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", file);
                        broadcastManager.sendBroadcast(result);
                    }
                } else {
                    // Reached for a null or empty filename, before any loader is created.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(file, null);
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
                // Expansion starts from the current playlist and copies its id, title,
                // description, androidId and picture into the builder, taking the items from
                // resources instead.
                Playlist staticPlaylist = getCurrentPlaylist();
                String playlistId = null;
                if (staticPlaylist != null) {
                    playlistId = staticPlaylist.id;
                    // Each resource id defaults to 0 when its extra is absent, so the caller must
                    // supply all four.
                    int filesResourceId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResourceId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResourceId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResourceId = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String file = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
                    // Saving afterwards needs the flag set and a filename other than the empty
                    // string.
                    boolean saveAfterExpanding = (!"".equals(file)) &&
                            (intent.getBooleanExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    // A cancel that arrived before building stops here, and the error names the
                    // current playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, staticPlaylist.id);
                        return;
                    }
                    else if (staticPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Kept in the field so onStartCommand and onDestroy can cancel it
                            // while setItems or build runs.
                            expander = new Playlist.PlaylistBuilder(staticPlaylist.id, staticPlaylist.title);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = staticPlaylist.description;
                                builder.androidId = staticPlaylist.androidId;
                                builder.picture = staticPlaylist.picture;
                                playlist = builder.setItems(files, titles, descriptions, trackTypes)
                                                  .build();
                            }
                        }
                    }
                    // A cancel that arrives during setItems or build is detected here, and the
                    // partly built playlist is not published.
                    if (expander != null) {
                        if (expander.isCancelled()) {
                            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                            broadcastError(null, playlistId);
                            return;
                        }
                    }
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService is notified before the broadcast and before the expanded
                        // playlist replaces the current one.
                        AudioService.onPlaylistExpanded(staticPlaylist);
                        if (playlist != null) {
                            final Intent result = new Intent();
                            result.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
                            result.addCategory("android.intent.category.DEFAULT");
                            setCurrentPlaylist(playlist);
                            result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            broadcastManager.sendBroadcast(result);
                            if (saveAfterExpanding) {
                                // Saving runs within this same worker call after the broadcast,
                                // moving the status to SAVING and then SAVED or ERROR_SAVING.
                                savePlaylist(playlist, file);
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    // No current playlist, so playlistId is still null and the error broadcast
                    // carries only the status.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
                // Saves whatever playlist is current; with none, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.CANCEL".equals(action)) {
                // handled in onStartCommand, where the intent is processed on the main thread
            }
        }
    }

    /**
     * Writes the playlist through a new PlaylistLoader kept in the loader field; since the status
     * is SAVING meanwhile, onDestroy leaves it running. Only IOException is caught and turned into
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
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

    private void broadcastPlaylistSaved(String filename) {
        Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(result);
    }

    /**
     * The status sent is read from the field at send time, so every caller sets the status first;
     * filename and playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent result = new Intent();
        result.setAction(getActionPrefix() + "broadcast.ERROR");
        result.addCategory("android.intent.category.DEFAULT");
        result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            result.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(result);
    }

    /**
     * Loads a file and returns its playlist, or null when the file is missing, unreadable or too
     * old, or the loader ends cancelled or failed; those last two cases set no status here.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before loading, so age is measured against the moment the load began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // With the one-day default, a timestamp 25 hours old gives age 90,000,000 >
                    // 86,400,000, so the result is STALE and null; a timestamp in the future gives
                    // a negative age and is also STALE.
                    long age = now - loader.timestamp;
                    // a non-positive max age accepts a playlist of any age
                    if ((maxAgeMillisecs > 0) && ((age < 0) || (age > maxAgeMillisecs))) {
                        setStatus(PlaylistStatus.STALE);
                        return playlist;
                    }
                    // The playlist is built from the loader only after the age check passes, so a
                    // stale file never becomes the current playlist.
                    playlist = loader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException notFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
