/*
 * Runs load, expand and save requests one at a time on the IntentService worker thread, while
 * cancel requests are caught on the main thread in onStartCommand so they can reach a loader or
 * builder that is already working. Each step records its progress in the volatile status field and
 * writes the enum name to a private SharedPreferences file, which the static readStatus and is…
 * helpers read back from any ContextWrapper. A successful load or expansion replaces the static
 * current playlist through broadcastPlaylistEvent, and results go out as LocalBroadcastManager
 * intents carrying filename, playlist id or status extras. An expand or save works on the current
 * playlist, so a load or setCurrentPlaylist call must come first.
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
 * Intent service that loads, expands and saves playlists in the background and reports the results
 * through local broadcasts. {@link #action_CANCEL} is handled in {@link #onStartCommand}.
 */
public class Radio86490_PlaylistManager extends IntentService {

    /**
     * Starts a load; needs a non-empty extra_FILENAME and may carry extra_MAX_AGE_MILLISECS. Its
     * value equals getActionPrefix() + "action.LOAD" written out in full.
     */
    public static final String action_LOAD = "net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.action.LOAD";
    
    /**
     * One day: 1000 × 60 × 60 × 24 = 86,400,000 ms, used only when a load intent has no max-age
     * extra; the product fits in an int, so the int multiplication does not overflow before
     * widening to long.
     */
    private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;
    /**
     * Shared by all service instances and static callers; set by broadcastPlaylistEvent and
     * setCurrentPlaylist, read by expand and save.
     */
    private static Playlist currentPlaylist = null;
    /**
     * Set on the main thread by a cancel request and read on the worker thread, hence volatile.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the status; setStatus also persists it for readStatus.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Kept in fields so onStartCommand and onDestroy, on the main thread, can mark a running
     * loader or builder cancelled.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Assigned in onCreate; every broadcast helper depends on it.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * With max age 0, loadPlaylist skips the staleness check, whereas an intent lacking the extra
     * would get the one-day default.
     */
    static Intent createLoadIntent(Context context, String playlistFilename) {
        // Intent that starts a load in the playlist manager service
        Intent intent = new Intent(action_LOAD, null, context, Radio86490_PlaylistManager.class);
        intent.putExtra(extra_FILENAME, playlistFilename);
        intent.putExtra(extra_MAX_AGE_MILLISECS, 0L); // 0 means no age limit
        return intent;
    }

    /**
     * The name is passed to IntentService, which uses it for its worker thread.
     */
    public Radio86490_PlaylistManager() {
        super("Radio86490_PlaylistManager");
    }

    /**
     * Returns the playlist only when the loader finished without cancel or failure and the file is
     * within age; otherwise returns null with status STALE, NOT_FOUND, ERROR_LOADING, or still
     * LOADING after a loader cancel or failure. Example: limit 86,400,000 and a file stamped
     * 90,000,000 ms before now gives age 90,000,000 > limit, so STALE. It does not set the current
     * playlist; the caller does that through broadcastPlaylistEvent.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {

        Playlist playlist = null;
        // Stored in the field before loading so a cancel arriving mid-load can reach this loader.
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // Taken before the load, so age is measured from when the load began.
                long now = System.currentTimeMillis();
                playlistLoader.load(Radio86490_PlaylistManager.this, fileName);
                if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
                    long lastModified = playlistLoader.timestamp;
                    long age = now - lastModified;
                    if (maxAgeMillis > 0) {
                        if (age < 0 || age > maxAgeMillis) {
                            // Too old, or modified in the future: treat as stale
                            setStatus(PlaylistStatus.STALE);
                            return null;
                        }
                    }
                    // Not yet too old, or no age limit given
                    playlist = playlistLoader.getPlaylist(Radio86490_PlaylistManager.this);
                    // Set the load status
                    setStatus(PlaylistStatus.FRESH);
                    // Hand the loaded playlist to the audio service
                    AudioService.onPlaylistLoaded(playlist);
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
     * Saves through a loader wrapped around the playlist. Success sets SAVED and broadcasts the
     * filename; a null playlist, a null or empty filename or an IOException all fall through to
     * ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String fileName) {

        if (playlist != null && fileName != null && !"".equals(fileName)) {
            // While status is SAVING, onDestroy leaves the loader's state untouched.
            setStatus(PlaylistStatus.SAVING);
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(Radio86490_PlaylistManager.this, fileName);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(fileName);
                // Skips the error status and broadcast below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }
    
    private void broadcastPlaylistSaved(String fileName) {
        
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_FILENAME, fileName);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The status extra carries the current status name so receivers can tell which failure
     * happened; filename and id are added only when non-null.
     */
    private void broadcastError(String fileName, String playlistId) {

        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(action_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(extra_STATUS, status.name());
        if (fileName != null) {
            broadcastIntent.putExtra(extra_FILENAME, fileName);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Field first, then the preference file; commit writes synchronously, so readStatus in other
     * components sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        
        this.status = status;
        saveStatusPref(pref_STATUS, status);
    }

    private void saveStatusPref(String name, PlaylistStatus status) {

        // This file name must match the one in readStatus.
        SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(name, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. A stored string that is not a
     * PlaylistStatus name makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences("net.mivorio.dev260045.app439106.Radio86490.PlaylistManager", MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(pref_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(pref_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio86490_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * These checks read the persisted status, so they report the last status written, which can
     * come from an earlier service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        
        super.onCreate();
        // onCreate runs before any intent reaches onHandleIntent, so broadcasts always find the
        // manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A pending or running loader is marked CANCELLED so the worker's checks see it, except
        // during a save.
        if (status != PlaylistStatus.SAVING) {
            // Service being destroyed - cancel a load in progress
            if (playlistLoader != null) {
                if (playlistLoader.isPending() || playlistLoader.isRunning()) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                // terminate the expander
                playlistExpander.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        
        // Runs on the main thread before the intent is queued, so a cancel takes effect even while
        // the worker is busy with an earlier intent.
        if (intent != null) {
            String action = intent.getAction();
            if (action_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    // Cancel a playlist load in progress
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    // Cancel a playlist expansion in progress
                    playlistExpander.cancel();
                }
                // Asks the system to stop the service, which leads to onDestroy.
                stopSelf();
            }
        }
        // super queues every intent, cancel included, for onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Dispatches on the action; intents arrive one at a time, so load, expand and save never
     * overlap within this service.
     */
    @Override
    protected void onHandleIntent(Intent intent) {

        Playlist playlist;
        if (intent == null) {
            return;
        }

        String action = intent.getAction();
        if (action_LOAD.equals(action)) {
            // Set before validation so isLoadingOrExpanding reports true for the whole load.
            setStatus(PlaylistStatus.LOADING);
            String fileName = intent.getStringExtra(extra_FILENAME);
            // A missing extra gives the one-day default; 0 or a negative value disables the age
            // check, since loadPlaylist tests for a positive limit.
            long maxAgeMillis = intent.getLongExtra(extra_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
            if (fileName == null || "".equals(fileName)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(fileName, null);
                return;
            }
            playlist = loadPlaylist(fileName, maxAgeMillis);
            // A cancel seen after the load replaces whatever status loadPlaylist set, and the
            // playlist is not made current or broadcast as loaded.
            if ((cancelled
                    || (playlistLoader != null && playlistLoader.isCancelled())
                    || (playlistExpander != null && playlistExpander.isCancelled()))
                    ) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(fileName, null);
                return;
            }
            if (playlist != null) {
                broadcastPlaylistEvent(action_PLAYLIST_LOADED, playlist, fileName);
            } else {
                // NOT_LOADED carries the status, so receivers can tell STALE, NOT_FOUND and
                // ERROR_LOADING apart.
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction(action_PLAYLIST_NOT_LOADED);
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra(extra_STATUS, status.name());
                broadcastIntent.putExtra(extra_FILENAME, fileName);
                broadcastManager.sendBroadcast(broadcastIntent);
            }
        } else if (action_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion works on the static current playlist, so a load must already have set one.
            Playlist playlistToExpand = getCurrentPlaylist();
            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            // Kept for the error broadcasts below.
            String playlistId = playlistToExpand.id;

            // 0 is not a valid resource id, so all four ids must be supplied or getStringArray
            // throws Resources.NotFoundException.
            int filesArrayResId = intent.getIntExtra(extra_FILES_RES_ID, 0);
            int titlesArrayResId = intent.getIntExtra(extra_TITLES_RES_ID, 0);
            int descriptionsArrayResId = intent.getIntExtra(extra_DESCRIPTIONS_RES_ID, 0);
            int trackTypesArrayResId = intent.getIntExtra(extra_TRACK_TYPES_RES_ID, 0);
            String fileName = intent.getStringExtra(extra_FILENAME);
            // A null filename still passes the empty-string test, since "".equals(null) is false;
            // savePlaylist then rejects it and reports ERROR_SAVING.
            boolean saveAfterExpanding = (!"".equals(fileName)
                    && intent.getBooleanExtra(extra_SAVE_AFTER_EXPANDING, false));

            // A cancel received before building ends the expand without touching resources.
            if (cancelled) {
                playlist = null;
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand == null) {
                playlist = null;
            } else {

                Resources res = getResources();
                if (res != null) {
                    // Same id and type as the source playlist; stored in the field so a cancel can
                    // reach it.
                    playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.playlistType);
                    if (playlistExpander != null) {

                        String[] files = res.getStringArray(filesArrayResId);
                        String[] titles = res.getStringArray(titlesArrayResId);
                        String[] descriptions = res.getStringArray(descriptionsArrayResId);
                        String[] trackTypes = res.getStringArray(trackTypesArrayResId);
                        // Copy the original playlist's details to the expanded one
                        playlistExpander.title = playlistToExpand.title;
                        playlistExpander.description = playlistToExpand.description;
                        playlistExpander.picture = playlistToExpand.picture;
                        // The four arrays are passed together to setItems, so they are expected
                        // to line up index by index.
                        playlist = playlistExpander.setItems(files, titles, descriptions, trackTypes).build();
                    } else {
                        playlist = null;
                    }
                } else {
                    playlist = null;
                }
            }
            // A cancel during build overrides a successful result.
            if ((playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService is told about the playlist read from getCurrentPlaylist;
                // broadcastPlaylistEvent then makes the expanded playlist current.
                AudioService.onPlaylistExpanded(playlistToExpand);
                if (playlist != null) {
                    broadcastPlaylistEvent(action_PLAYLIST_EXPANDED, playlist, null);
                }
                // Saving follows the broadcast, so status moves EXPANDED, SAVING, then SAVED or
                // ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, fileName);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }
        } else if (action_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);
            String fileName = intent.getStringExtra(extra_FILENAME);
            // Saves whatever playlist is current when this intent runs; a null one ends in
            // ERROR_SAVING.
            savePlaylist(currentPlaylist, fileName);
        } else if (action_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand
        }
    }

    /**
     * Makes the playlist current before sending, so receivers calling getCurrentPlaylist get this
     * playlist. A null playlist sends nothing.
     */
    private void broadcastPlaylistEvent(String action, Playlist playlist, String fileName) {
        
        if (playlist != null) {
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction(action);
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            Radio86490_PlaylistManager.setCurrentPlaylist(playlist);
            if (fileName != null) {
                broadcastIntent.putExtra(extra_FILENAME, fileName);
            }
            broadcastIntent.putExtra(extra_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(broadcastIntent);
        }
    }
    
    /**
     * Used by the static field initializers below; it returns a literal, so it works during class
     * initialization.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app439106.Radio86490.PlaylistManager.";
    }

    /**
     * Actions sent to this service.
     */
    public static final String action_CANCEL = getActionPrefix() + "action.CANCEL";
    public static final String action_EXPAND = getActionPrefix() + "action.EXPAND";
    public static final String action_SAVE = getActionPrefix() + "action.SAVE";

    /**
     * Actions this service broadcasts.
     */
    public static final String action_ERROR = getActionPrefix() + "broadcast.ERROR";
    public static final String action_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String action_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String action_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String action_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

    /**
     * Maximum age of playlist in milliseconds before it is treated as stale. Long.
     */
    public static final String extra_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Playlist filename for load, save operations
     */
    public static final String extra_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
    /**
     * Playlist's id String
     */
    public static final String extra_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Resource id of String[] containing this app's track files
     */
    public static final String extra_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
    /**
     * Resource id of String[] containing this app's track titles
     */
    public static final String extra_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
    /**
     * Resource id of String[] containing this app's track descriptions
     */
    public static final String extra_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    /**
     * Resource id of String[] containing this app's track track_type strings
     */
    public static final String extra_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * If expanding tracks, save playlist to storage after expansion
     */
    public static final String extra_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * Name of the current PlaylistStatus
     */
    public static final String extra_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

    /**
     * Key in the private preference file, written by saveStatusPref and read by readStatus.
     */
    public static final String pref_STATUS = "STATUS";
}
