/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * chosen by the intent action in onHandleIntent. Each step records a PlaylistStatus in a volatile
 * field and also in private SharedPreferences under the key STATUS, so the static is* helpers can
 * check progress from any Context without reaching the service. Outcomes go out as local
 * broadcasts that carry the filename, the playlist id or the failing status. A loaded or expanded
 * playlist replaces the static currentPlaylist, which later expand and save requests read. Cancel
 * intents are handled in onStartCommand on the main thread by setting flags that the worker
 * checks.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86457_PlaylistManager extends IntentService
{
    private static final String PREFIX = "net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.";
    private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.";
    private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86457.PlaylistManager";

    /**
     * These are sent through LocalBroadcastManager, so only receivers registered in this process
     * get them.
     */
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";

    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * Kept private, so other classes build load requests through createLoadIntent.
     */
    private static final String ACTION_LOAD = PREFIX + "action.LOAD";
    static final String ACTION_SAVE = PREFIX + "action.SAVE";
    static final String ACTION_EXPAND = PREFIX + "action.EXPAND";

    /**
     * Cancels the current async task
     */
    public static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

    /**
     * Extras use EXTRA_PREFIX, which differs from the PREFIX used for actions.
     */
    public static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";

    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Static so it outlives each service instance, since an IntentService stops once its queue is
     * empty. It is replaced only after a successful load or expand.
     */
    private static Playlist currentPlaylist = null;

    /**
     * Written on the main thread by onStartCommand and onDestroy and on the worker thread by
     * onHandleIntent, so these fields are volatile.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder builder;
    private volatile boolean cancelled;

    /**
     * Returns the playlist only when the file loads, is not cancelled or failed, and is young
     * enough. Otherwise it returns null and sets a status that onHandleIntent passes on in its
     * NOT_LOADED broadcast.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
    {
        loader = new Playlist.PlaylistLoader();
        Playlist playlist = null;

        if (loader != null) {
            try {
                // The clock is read before the load starts, so the time spent loading does not
                // count toward the age.
                final long now = System.currentTimeMillis();
                loader.load(this, filename);
                // A cancelled or failed load returns null and leaves the status the caller set,
                // normally LOADING.
                if (!loader.isCancelled() && !loader.isFailed()) {
                    long age = now - loader.timestamp;
                    // With maxAge 86400000 (one day) and a timestamp two days old, age is
                    // 172800000 and the result is STALE with no playlist. A negative age (a
                    // timestamp in the future) is also stale. A maxAge of 0 skips the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.getPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist before onHandleIntent broadcasts
                        // ACTION_PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException and is caught first, so a
                // missing file reports NOT_FOUND rather than ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the status that setStatus persisted, so any Context in the app can check it. Returns
     * UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus(ContextWrapper cw) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences sharedPref;
        sharedPref = cw.getSharedPreferences(
                Radio86457_PlaylistManager.PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            if (sharedPref.contains("STATUS")) {
                String statusValue = sharedPref.getString("STATUS", PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(statusValue);
            }
        }

        return status;
    }

    /**
     * A max age of 0 turns off the staleness check, so these loads accept a file of any age.
     * Leaving the extra out would apply the one-day default instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Radio86457_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    public static String getActionPrefix() {
        return PREFIX;
    }

    private void broadcastSaved(String filename) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * The current status name is added so receivers can tell which step failed. Filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(ACTION_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null)
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		this.broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * commit() writes synchronously, so a readStatus call made after setStatus returns sees the
     * new value.
     */
    private void saveStatus(String key, PlaylistStatus status) {
        final SharedPreferences sharedPref;
        sharedPref = this.getSharedPreferences(
                PREFS_NAME,
                Context.MODE_PRIVATE);
        if (sharedPref != null) {
            final SharedPreferences.Editor editor;
            editor = sharedPref.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    static void setCurrentPlaylist(Playlist playlist) {
        Radio86457_PlaylistManager.currentPlaylist = playlist;
    }

    /**
     * On success this sets SAVED and broadcasts ACTION_PLAYLIST_SAVED. A null playlist, a null or
     * empty filename, or an IOException ends in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        boolean fresh = false;
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                // fresh becomes true only after save returns without throwing.
                fresh = true;
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
        if (!fresh) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the in-memory field first, then the persisted copy that the static helpers read.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatus("STATUS", status);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static boolean isExpanding(ContextWrapper cw) {
        return Radio86457_PlaylistManager.readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Like the other static checks, this reads the persisted status rather than a live service
     * field, so it works when no instance is running.
     */
    static boolean isLoadingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Radio86457_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.LOADING
                || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper cw) {
        PlaylistStatus status = Radio86457_PlaylistManager.readStatus(cw);
        return status == PlaylistStatus.SAVING
                || status == PlaylistStatus.EXPANDING;
    }

    public Radio86457_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Radio86457_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any onHandleIntent call, so the broadcast manager is ready for
        // every broadcast.
        this.broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A running or pending loader is marked cancelled unless the status is SAVING. During a
        // save, the loader is left running.
        if (this.status != PlaylistStatus.SAVING &&
                this.loader != null &&
                (this.loader.isRunning() || this.loader.isPending())) {
            this.loader.state =
                    Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (this.builder != null &&
                (this.builder.isRunning() || this.builder.isPending())) {
            this.builder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted before any work, so isLoadingOrExpanding returns true for
                // the whole load.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Catches a cancel from onStartCommand, or a loader or builder marked cancelled,
                // even when a playlist was produced. The cancel is reported as CANCELLED_LOADING
                // instead of a result.
                if (this.cancelled
                        || (this.loader != null && this.loader.isCancelled())
                        || (this.builder != null && this.builder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast is sent, so
                        // receivers reading getCurrentPlaylist see the new one.
                        Radio86457_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    final Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells receivers why nothing loaded, such as STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING when the loader reported failure without
                    // throwing.
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = null;
				String playlistIdParam = null;
				// Expanding works on the current playlist, so with none set it fails at once with
				// ERROR_EXPANDING.
				if (Radio86457_PlaylistManager.currentPlaylist != null) {
					playlistIdParam = Radio86457_PlaylistManager.currentPlaylist.id;
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdParam);
                	return;
				}
				// Each extra is an array resource id. A missing extra gives 0.
				final int playFilesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				final String desiredFilename = intent.getStringExtra(
                        Radio86457_PlaylistManager.EXTRA_FILENAME);
				// A null filename passes this test when the save flag is set, and savePlaylist
				// then reports ERROR_SAVING.
				final boolean saveAfter = !"".equals(desiredFilename)
                        && intent.getBooleanExtra(
                        Radio86457_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
                        false);
				// A cancel that came in before building starts stops the expand here, before any
				// resources are read.
				if (this.cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, Radio86457_PlaylistManager.currentPlaylist.id);
					return;
				} else {
					if (Radio86457_PlaylistManager.currentPlaylist != null) {
                        final Resources res = this.getResources();
                        if (res != null) {
                            this.builder = new Playlist.PlaylistBuilder(
                                    Radio86457_PlaylistManager.currentPlaylist.id,
                                    Radio86457_PlaylistManager.currentPlaylist.title);
                            if (this.builder != null) {
                                final String[] playFiles = res.getStringArray(playFilesResId);
                                final String[] titles = res.getStringArray(titlesResId);
                                final String[] descriptions = res.getStringArray(descriptionsResId);
                                final String[] trackTypes = res.getStringArray(trackTypesResId);
                                // settings are the same as the current playlist
                                this.builder.shuffleMode = Radio86457_PlaylistManager.currentPlaylist.shuffleMode;
                                this.builder.repeatMode = Radio86457_PlaylistManager.currentPlaylist.repeatMode;
                                playlist = this.builder.setItems(
                                        playFiles, titles, descriptions, trackTypes).build();
                            }
						}
					}
				}
				// Checked after building, so a cancel that arrived during setItems reports
				// CANCELLED_EXPANDING rather than a result.
				if (this.builder != null && this.builder.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistIdParam);
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
                    // AudioService receives the playlist as it was before expansion, because
                    // currentPlaylist is replaced only afterward.
                    AudioService.onPlaylistExpanded(Radio86457_PlaylistManager.currentPlaylist);
                    if (playlist != null) {
                        final Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        Radio86457_PlaylistManager.currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers see the expansion
                    // even if the save then fails.
                    if (saveAfter) {
                        this.savePlaylist(playlist, desiredFilename);
                    }
                } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistIdParam);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently shared, from a load, an expand or
				// setCurrentPlaylist.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = Radio86457_PlaylistManager.getCurrentPlaylist();
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				this.savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
				;
			}
		}

    }

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// onStartCommand runs on the main thread while the worker may be busy, so setting
			// these flags reaches work already in progress instead of waiting behind it in the
			// queue.
			if (ACTION_CANCEL.equals(intent.getAction())) {
				this.cancelled = true;
				if (this.loader != null) {
					this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (this.builder != null) {
					this.builder.cancel();
				}
				// Stopping the service also leads to onDestroy, which cancels any loader or
				// builder still running.
				this.stopSelf();
			}
		}
		// super still queues the intent, so a CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand(intent, flags, startId);
	}

}
