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
 * An {@link android.app.IntentService} subclass for loading, expanding and saving
 * playlists on a background thread.
 * <p />
 * The current status is stored in SharedPreferences so that it can be polled with
 * getStatus(), isLoadingOrExpanding(), isExpanding() and isSavingOrExpanding().
 * Results are reported through local broadcasts.
 * The service can be cancelled by a subsequent call to startService(...) with the
 * {@link #ACTION_CANCEL} action.
 */
public class Radio86498_PlaylistManager extends IntentService {
    /** Action to load a playlist file. */
    public static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    /**
     * Action that prompts the service to expand the loaded playlist with the audio items
     * given by string array resources, and optionally save it to disk.
     */
    public static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    /**
     * Action that prompts the service to save the current playlist to disk.
     */
    public static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    /** Action that prompts the service to cancel any operations for the playlist. */
    public static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    public static final String EXTRA_MAX_AGE_MILLISECS =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final long ONE_DAY_MILLISECS = 24L * 60 * 60 * 1000L;

    /**
     * The broadcast that the load playlist action has succeeded.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    /**
     * The broadcast that the playlist was not loaded for any reason.
     */
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    /**
     * The broadcast that the expand playlist action has succeeded.
     */
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    /**
     * The broadcast that the save playlist action has succeeded.
     */
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() +
            "broadcast.PLAYLIST_SAVED";
    /**
     * The broadcast that an error has occurred or an operation was cancelled while
     * loading, expanding or saving a playlist.
     */
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    /**
     * The intent extra error status of the service.
     */
    public static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

    /**
     * The intent extra parameter used for passing the name of the playlist file.
     */
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";

    /** The intent extra carrying the id of the playlist. */
    public static final String EXTRA_PLAYLIST_ID =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
    /** String array resource ids used when expanding a playlist. */
    public static final String EXTRA_FILES_RES_ID =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /** Whether the expanded playlist should be saved to the given file. */
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /** Name of the shared preferences holding the status. */
    private static final String PREFERENCES_NAME =
            "net.mivorio.dev260045.app439106.Radio86498.PlaylistManager";
    /** Preference key of the stored status. */
    private static final String STATUS = "STATUS";

    /**
     * @return Prefix common to the action and broadcast names of this class.
     */
    public static String getActionPrefix() {
        return "net.mivorio.dev260045.app439106.Radio86498.PlaylistManager.";
    }

    /** Broadcast manager used to send broadcasts. */
    private LocalBroadcastManager broadcastManager;

    /** Current status of service. */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * True if the cancel action has been received. Loading or expanding finishes
     * with a cancelled status.
     */
    private volatile boolean cancelled;
    /** Loader or saver currently in use. It is cancelled when the service is cancelled. */
    private volatile Playlist.PlaylistLoader playlistIo;
    /** The object owning the current expandPlaylist background operation. */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Most recently loaded playlist. If the shared preferences show the service
     * is loading or expanding, this returns the playlist prior to the most recent
     * call to the relevant action.
     */
    private static Playlist loadedPlaylist;

    /*
     * support methods
     */

    /**
     * Loads the named playlist file.
     * @param uri String containing the path to the playlist file.
     * @param maxAgeMillis If the file loads but is older than this it will be
     *                     deemed stale (set it to zero or less to disable
     *                     this check).
     * @return The loaded playlist, or null if it is stale, cancelled or could not
     * be loaded.
     */
    private Playlist loadPlaylist(String uri, long maxAgeMillis) {
        Playlist result = null;
        this.playlistIo = new Playlist.PlaylistLoader();
        if (this.playlistIo != null) {
            try {
                final long start = System.currentTimeMillis();
                playlistIo.load(this, uri);
                // A cancelled or failed open returns null without changing the status, so the
                // caller's broadcast carries whatever status was set before, normally LOADING.
                if (playlistIo.isCancelled() || playlistIo.isFailed()) {
                    result = null;
                } else {
                    final long age = start - playlistIo.timestamp;
                    if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // FRESH is set only after the whole read returns; an IOException here
                        // leaves ERROR_LOADING instead, and AudioService is then never told.
                        result = playlistIo.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(result);
                    }
                }
            }
            catch (final FileNotFoundException fileNotFoundException) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException ioException) {
                ioException.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

    /**
     * Reads the status stored by the service.
     * @param context Context for shared preferences.
     * @return Any previously stored status, or UNKNOWN if none was found.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus value = PlaylistStatus.UNKNOWN;
        final SharedPreferences preferences =
                context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                value = PlaylistStatus.valueOf(
                        preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return value;
    }

    private void broadcastPlaylistSaved(String playlistName) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_PLAYLIST_SAVED);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_FILENAME, playlistName);
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * The status sent is the in-memory one, so setStatus must be called before this for the
     * broadcast to match the stored preference.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        final Intent i = new Intent();
        i.setAction(BROADCAST_ERROR);
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra(EXTRA_STATUS, this.status.name());
        if (playlistFilename != null) {
            i.putExtra(EXTRA_FILENAME, playlistFilename);
        }
        if (playlistId != null) {
            i.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(i);
    }

    /**
     * Stores a status name into the shared preferences for
     * PlaylistManager.
     * @param key Name under which the value will be stored.
     * @param value Status whose name will be stored.
     */
    private void putStatus(String key, PlaylistStatus value) {
        final SharedPreferences preferences =
                this.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously, so a poll by getStatus right after setStatus sees
                // the new value.
                editor.commit();
            }
        }
    }

    static void setLoadedPlaylist(Playlist playlist) {
        loadedPlaylist = playlist;
    }

    /**
     * Saves the given playlist, with the given name (or file URI).
     * @param playlist Audio items for the playlist.
     * @param playlistUri String containing the path to the playlist file.
     */
    private void savePlaylist(Playlist playlist, String playlistUri) {
        if (playlist == null || playlistUri == null || "".equals(playlistUri)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistUri, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // playlistIo is replaced by the saver, so a later cancel acts on the save rather than the
        // earlier load.
        this.playlistIo = new Playlist.PlaylistLoader(playlist);
        if (this.playlistIo == null) {
            return;
        }

        try {
            this.playlistIo.save(this, playlistUri);

            setStatus(PlaylistStatus.SAVED);

            broadcastPlaylistSaved(playlistUri);
        } catch (final IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(playlistUri, null);
        }
    }

    /**
     * Keeps the volatile field and the stored preference in step; all status changes go through
     * here.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(STATUS, status);
    }

    /**
     * @return Most recently loaded playlist. If the shared preferences show the service
     * is loading or expanding, this returns the playlist prior to the most recent
     * call to the relevant action.
     */
    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Convenience function for checking status.
     * @param context Context for shared preferences.
     * @return True if the service is expanding the playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience function for checking status.
     * @param context Context for shared preferences.
     * @return True if the service is in the process of loading the current playlist
     * (including expanding it).
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Convenience function for checking status.
     * @param context Context for shared preferences.
     * @return True if the service is saving the current playlist or expanding it.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    public Radio86498_PlaylistManager() {
        super("Radio86498_PlaylistManager");
    }

    /**
     * Creates a new intent for loading a playlist.
     * @param context Context to use to create the intent.
     * @param playlistUri String containing the path to the playlist file.
     * @return An intent that will cause the service to read and parse the file.
     */
    static Intent createLoadIntent(Context context, String playlistUri) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio86498_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, playlistUri);
        // Zero turns off the staleness check; without this extra the load would use the one-day
        // default.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is left to finish on destroy, while a pending or running load is
        // marked cancelled.
        if (this.status != PlaylistStatus.SAVING &&
                this.playlistIo != null &&
                (this.playlistIo.isPending() || this.playlistIo.isRunning())) {
            playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.playlistExpander != null && (this.playlistExpander.isPending() ||
                this.playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is stored before the filename is checked, so pollers see a load start even
            // when it fails at once.
            setStatus(PlaylistStatus.LOADING);
            final String playlistUri = intent.getStringExtra(EXTRA_FILENAME);
            final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                    ONE_DAY_MILLISECS);
            if (playlistUri == null || "".equals(playlistUri)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(playlistUri, null);
                return;
            }

            final Playlist result =
                    loadPlaylist(playlistUri, maxAgeMillis);
            // Cancellation is checked before the result, so a playlist that finished loading is
            // still dropped if cancel arrived.
            if (this.cancelled ||
                    (this.playlistIo != null && this.playlistIo.isCancelled()) ||
                    (this.playlistExpander != null &&
                            this.playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                broadcastError(playlistUri, null);
            } else if (result != null) {
                if (result != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_LOADED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    // The static playlist is replaced only on success, so failed loads keep the
                    // previous playlist for expand and save.
                    loadedPlaylist = result;
                    i.putExtra(EXTRA_FILENAME, playlistUri);
                    i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    this.broadcastManager.sendBroadcast(i);
                }
            } else {
                final Intent i = new Intent();
                i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                i.addCategory(Intent.CATEGORY_DEFAULT);
                i.putExtra(EXTRA_STATUS, this.status.name());
                i.putExtra(EXTRA_FILENAME, playlistUri);
                this.broadcastManager.sendBroadcast(i);
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);

            // Expansion works on the most recently loaded playlist, so a load must succeed first
            // or this reports ERROR_EXPANDING.
            final Playlist playlistToExpand = loadedPlaylist;

            if (playlistToExpand == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
                return;
            }
            final String playlistId = playlistToExpand.id;
            // A missing resource id extra defaults to 0, which makes getStringArray throw
            // Resources.NotFoundException.
            final int filesResId =
                    intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            final int titlesResId =
                    intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            final int descriptionsResId =
                    intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            final int trackTypesResId =
                    intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

            final String playlistUri = intent.getStringExtra(EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test; savePlaylist then reports ERROR_SAVING.
            saveAfterExpanding =
                    ! "".equals(playlistUri) &&
                    intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            Playlist result = null;
            if (this.cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistToExpand.id);
                return;
            } else if (playlistToExpand != null) {
                final Resources resources = this.getResources();
                if (resources != null) {
                    this.playlistExpander =
                            new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
                    if (this.playlistExpander != null) {
                        final String[] filenames = resources.getStringArray(filesResId);
                        final String[] titles = resources.getStringArray(titlesResId);
                        final String[] descriptions =
                                resources.getStringArray(descriptionsResId);
                        final String[] trackTypes =
                                resources.getStringArray(trackTypesResId);
                        this.playlistExpander.androidId = playlistToExpand.androidId;
                        this.playlistExpander.description = playlistToExpand.description;
                        this.playlistExpander.picture = playlistToExpand.picture;
                        result = playlistExpander.setItems(
                                        filenames, titles, descriptions, trackTypes).build();
                    }
                }
            }

            if (this.playlistExpander != null && this.playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                broadcastError(null, playlistId);
            } else if (result != null) {
                setStatus(PlaylistStatus.EXPANDED);

                // AudioService is given the playlist from before expansion, while the broadcast
                // and loadedPlaylist use the expanded one.
                AudioService.onPlaylistExpanded(playlistToExpand);

                if (result != null) {
                    final Intent i = new Intent();
                    i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    i.addCategory(Intent.CATEGORY_DEFAULT);
                    loadedPlaylist = result;
                    i.putExtra(EXTRA_PLAYLIST_ID, result.id);
                    this.broadcastManager.sendBroadcast(i);
                }
                // Saving runs after the EXPANDED broadcast, so listeners see the expansion even if
                // the save then fails.
                if (saveAfterExpanding) {
                    savePlaylist(result, playlistUri);
                }
            } else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, playlistId);
            }

        } else if (ACTION_SAVE.equals(action)) {
            setStatus(PlaylistStatus.SAVING);

            final String playlistUri = intent.getStringExtra(EXTRA_FILENAME);

            savePlaylist(loadedPlaylist, playlistUri);
        } else if (ACTION_CANCEL.equals(action)) {
            // Cancellation is handled in onStartCommand.
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is acted on here, on the main thread as the intent arrives, not after the
        // queued work ahead of it. The flag is never cleared, so later intents to this instance
        // see it as cancelled.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.playlistIo != null) {
                this.playlistIo.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (this.playlistExpander != null) {
                this.playlistExpander.cancel();
            }

            // Stops the service once queued work is done; onDestroy then cancels any loader or
            // expander still running.
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
