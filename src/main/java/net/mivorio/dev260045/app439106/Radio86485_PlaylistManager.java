/*
 * Runs playlist requests (load, expand, save) one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus both in a
 * volatile field and in private shared preferences, so the static helpers such as isExpanding can
 * query it from any ContextWrapper without a service instance. A successful load or expand
 * replaces the static currentPlaylist, which later expand and save requests read, so an expand
 * needs an earlier load and a save writes whatever is current. Cancel requests are caught in
 * onStartCommand on the main thread, which sets a flag and cancels the active loader or builder so
 * the worker sees it at its next check.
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

public class Radio86485_PlaylistManager extends IntentService {
    /**
     * Namespaces every action and broadcast name; getPrefix returns it to callers.
     */
    private static String PREFIX = "net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.";

    // extras use a prefix without the "Radio86485." part
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.";

    /**
     * Preferences file holding only the last status, written by persistStatus and read by
     * getStatus.
     */
    private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86485.PlaylistManager";

    private static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    private static final String ACTION_SAVE = PREFIX + "action.SAVE";

    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";

    private static final String PREF_STATUS = "STATUS";

    /**
     * Set only by a cancel request and never cleared here, so from then on every load in this
     * instance reports CANCELLED_LOADING and every expand reports CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;
    /**
     * In-memory copy of the status; the error and not-loaded broadcasts send its name as
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static so it outlives a single service instance; other classes reach it through
     * getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    // also accessed from onStartCommand and onDestroy to cancel running work.
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    public Radio86485_PlaylistManager() {
        super(Radio86485_PlaylistManager.class.getSimpleName());
    }

    /**
     * A max age of 0 turns off the staleness check in loadPlaylist, unlike the 24-hour default
     * used when the extra is absent.
     */
    static Intent createLoadIntent(final Context caller, final String filename) {
        Intent intent = new Intent(Radio86485_PlaylistManager.ACTION_LOAD, null, caller, Radio86485_PlaylistManager.class);
        // file to read
        intent.putExtra(Radio86485_PlaylistManager.EXTRA_FILENAME, filename);
        // 0:don't check
        intent.putExtra(Radio86485_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // allow final save to complete.
        if (status != PlaylistStatus.SAVING && playlistLoader != null) {
            if (playlistLoader.isPending() || playlistLoader.isRunning())
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning())
                playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String filename;
        Playlist oldPlaylist, newPlaylist;

        if (intent != null) {
            action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_FILENAME);
                // With no extra the limit is 1000 × 60 × 60 × 24 = 86,400,000 ms.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24); // 1000ms * 60s * 60m * 24h = 24h

                // A null or empty name fails before any loader exists; the error broadcast carries
                // no filename extra when it is null, and an empty one when it is empty.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Returns a playlist only when it is fresh; when it returns null, the status it
                // left behind is what the not-loaded broadcast reports.
                newPlaylist = loadPlaylist(filename, maxAge);

                // Cancellation is checked first, so a cancelled load never replaces
                // currentPlaylist even if a playlist came back.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (newPlaylist != null) {
                    if (newPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        currentPlaylist = newPlaylist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Covers stale, missing, unreadable and failed loads; receivers tell them
                    // apart by EXTRA_STATUS, for example STALE when the file is older than maxAge.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);

                    broadcaster.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                boolean doSave = false;
                // Expansion starts from the playlist left by an earlier load or expand; with none
                // it ends in ERROR_EXPANDING and an error broadcast with no extras besides the
                // status.
                oldPlaylist = currentPlaylist;
                if (oldPlaylist != null) {
                    String currentPlaylistId = oldPlaylist.id;
                    // The four ids name string-array resources holding parallel lists of files,
                    // titles, descriptions and track types, which setItems combines.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filesName = intent.getStringExtra(EXTRA_FILENAME);
                    // A save afterwards needs both the flag and a name that is not empty;
                    // savePlaylist turns a null name into ERROR_SAVING.
                    doSave = !"".equals(filesName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    newPlaylist = null;
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources r = getResources();
                        if (r != null) {
                            // The builder keeps the old playlist's id and title, and description,
                            // picture and androidId are copied below, so only the items change.
                            playlistExpander = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.title);
                            if (playlistExpander != null) {
                                String[] files = r.getStringArray(filesResId);
                                String[] titles = r.getStringArray(titlesResId);
                                String[] descriptions = r.getStringArray(descriptionsResId);
                                String[] trackTypes = r.getStringArray(trackTypesResId);

                                playlistExpander.description = oldPlaylist.description;
                                playlistExpander.picture = oldPlaylist.picture;
                                playlistExpander.androidId = oldPlaylist.androidId;
                                newPlaylist = playlistExpander
                                        .setItems(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // Checked after build, so a build cancelled from onStartCommand is thrown away
                    // even when it produced a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                        return;
                    }

                    if (newPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService receives the old playlist, and is told before
                        // currentPlaylist is replaced below.
                        AudioService.onPlaylistExpanded(oldPlaylist);

                        if (newPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(broadcastIntent);
                        }

                        // save if requested.
                        if (doSave)
                            savePlaylist(newPlaylist, filesName);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again; while it holds, onDestroy leaves the loader
                // running.
                setStatus(PlaylistStatus.SAVING);

                oldPlaylist = currentPlaylist;
                String filesName = intent.getStringExtra(EXTRA_FILENAME);

                // Saves whatever is current, so a null currentPlaylist or a null or empty filename
                // ends in ERROR_SAVING.
                savePlaylist(oldPlaylist, filesName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // react promptly to "cancel".
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null)
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            if (playlistExpander != null)
                playlistExpander.cancel();
            // Stopping the service leads to onDestroy, which cancels any remaining loader or
            // expander.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Returns right after a successful save; every other path (null playlist, null or empty name,
     * or an IOException) falls through to ERROR_SAVING and an error broadcast with the filename.
     */
    private void savePlaylist(Playlist o, String fn) {
        if (o != null && fn != null && !"".equals(fn)) {
            setStatus(PlaylistStatus.SAVING);

            // Kept in the field so onStartCommand and onDestroy can reach the loader during the
            // save.
            playlistLoader = new Playlist.PlaylistLoader(o);
            if (playlistLoader == null) return;

            try {
                playlistLoader.save(Radio86485_PlaylistManager.this, fn);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fn);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fn, null);
    }

    /**
     * Reads the persisted status, not the field, so it shows the last status any instance wrote,
     * including one that stopped midway.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist result = null;

        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {

            try {
                // The time is taken before loading; age is now minus the loader's timestamp. With
                // maxAge 86,400,000 and a timestamp 90,000,000 ms before now the result is STALE
                // and null; a timestamp after now gives a negative age, also STALE; maxAge 0 skips
                // the check.
                long now = System.currentTimeMillis();
                playlistLoader.load(this, filename);

                // Cancelled or failed loads return null without changing status, which stays
                // LOADING.
                if (playlistLoader.isCancelled() || playlistLoader.isFailed())
                    return null;

                long age = now - playlistLoader.timestamp;
                if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis))
                    setStatus(PlaylistStatus.STALE);
                else {
                    result = playlistLoader.getPlaylist(this);
                    setStatus(PlaylistStatus.FRESH);

                    AudioService.onPlaylistLoaded(result);
                }
            } catch (FileNotFoundException se) {
                // Caught before its superclass IOException, so a missing file gives NOT_FOUND
                // rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ie) {
                ie.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Sends the current status name, adding the filename and playlist id only when they are not
     * null.
     */
    private void broadcastError(String fn, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());

        if (fn != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, fn);

        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);

        broadcaster.sendBroadcast(broadcastIntent);
    }

    /**
     * Gives UNKNOWN until a status has been written; valueOf needs the stored text to be a
     * constant name, which persistStatus writes with value.name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREF_STATUS)) {
                String s = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(s);
            }
        }

        return result;
    }

    private void persistStatus(String key, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();

            if (edit != null) {
                edit.putString(key, value.name());
                // commit writes synchronously, so the status is stored before the next step
                // begins.
                edit.commit();
            }
        }
    }

    /**
     * Every status change goes through here, so the field and the preferences agree.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        persistStatus(PREF_STATUS, newStatus);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

}
