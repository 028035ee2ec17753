/*
 * Runs playlist work on an IntentService worker thread: loading a playlist file, expanding the
 * loaded playlist with items from string-array resources, and saving it back to a file. Each step
 * is recorded as a PlaylistStatus in a volatile field and in private SharedPreferences, so other
 * components can poll it through the static status helpers. Each outcome goes out as a local
 * broadcast carrying the filename, playlist id or status name. The loaded playlist lives in a
 * static field: LOAD sets it, EXPAND reads and replaces it, and SAVE writes it out. CANCEL takes
 * effect in onStartCommand on the main thread by raising a flag, cancelling the current loader or
 * builder and stopping the service.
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

public class Radio86466_PlaylistManager extends IntentService {
	private static final String ACTION_BASE = "net.mivorio.dev260045.app439106.Radio86466.PlaylistManager";
	private static final String EXTRA_BASE = "net.mivorio.dev260045.app439106.PlaylistManager";
	protected static final String ACTION_LOAD = ACTION_BASE + ".action.LOAD";
	protected static final String ACTION_EXPAND = ACTION_BASE + ".action.EXPAND";
	protected static final String ACTION_CANCEL = ACTION_BASE + ".action.CANCEL";
	protected static final String ACTION_SAVE = ACTION_BASE + ".action.SAVE";
	public static final String BROADCAST_ACTION_PLAYLIST_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = ACTION_BASE + ".broadcast.PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = ACTION_BASE + ".broadcast.PLAYLIST_EXPANDED";
	public static final String BROADCAST_ACTION_PLAYLIST_SAVED = ACTION_BASE + ".broadcast.PLAYLIST_SAVED";
	public static final String BROADCAST_ACTION_ERROR = ACTION_BASE + ".broadcast.ERROR";
	protected static final String EXTRA_FILENAME = EXTRA_BASE + ".extra.FILENAME";
	protected static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + ".extra.MAX_AGE_MILLISECS";
	protected static final String EXTRA_FILES_RES_ID = EXTRA_BASE + ".extra.FILES_RES_ID";
	protected static final String EXTRA_TITLES_RES_ID = EXTRA_BASE + ".extra.TITLES_RES_ID";
	protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_BASE + ".extra.DESCRIPTIONS_RES_ID";
	protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_BASE + ".extra.TRACK_TYPES_RES_ID";
	protected static final String EXTRA_PLAYLIST_ID = EXTRA_BASE + ".extra.PLAYLIST_ID";
	protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_BASE + ".extra.SAVE_AFTER_EXPANDING";
	public static final String EXTRA_STATUS = EXTRA_BASE + ".extra.STATUS";
	private static final String PREFS_NAME = ACTION_BASE;
	private static final String STATUS_KEY = "STATUS";
	/**
	 * Static, so the playlist outlives this service instance and is shared by every instance in
	 * the process; getLoadedPlaylist and setLoadedPlaylist read and write it.
	 */
	private static Playlist loadedPlaylist;
	/**
	 * Set in onStartCommand on the main thread and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Kept in fields so onStartCommand and onDestroy can cancel whichever load, save or expansion
	 * is running.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio86466_PlaylistManager() {
		super("Radio86466_PlaylistManager");
	}

	/**
	 * Every action and broadcast action starts with this prefix, so a receiver can match them all
	 * by it.
	 */
	public static String getActionPrefix() {
		return ACTION_BASE + ".";
	}

	/**
	 * A max age of 0 makes loadPlaylist accept the file however old it is, unlike the one-day
	 * default used when the extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86466_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Counts EXPANDING as loading too, just as isSaving does. The status is read from preferences,
	 * so any component with a ContextWrapper can ask.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Returns UNKNOWN when no status was ever stored; otherwise the stored string is an enum name
	 * written by putStatus.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null && prefs.contains(STATUS_KEY)) {
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	/**
	 * Carries the current status name so a receiver can tell which stage failed; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(Radio86466_PlaylistManager.BROADCAST_ACTION_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio86466_PlaylistManager.EXTRA_STATUS, status.name());
		if (filename != null)
			intent.putExtra(Radio86466_PlaylistManager.EXTRA_FILENAME, filename);
		if (playlistId != null)
			intent.putExtra(Radio86466_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(Radio86466_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(Radio86466_PlaylistManager.EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Returns the playlist only when the load finished, was not cancelled and is fresh enough; in
	 * every other case it returns null and the status tells why. On success AudioService is
	 * notified before onHandleIntent stores the playlist and broadcasts.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				long startTime = System.currentTimeMillis();
				loader.load(this, filename);
				// Only a loader that is neither cancelled nor failed goes on to read the playlist.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// Example: with maxAge 86400000 and a file timestamp two hours before
					// startTime, age is 7200000 and the playlist is accepted as FRESH; a timestamp
					// two days old, or one later than startTime, gives STALE.
					long age = startTime - loader.timestamp;
					if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
						playlist = loader.getPlaylist(this);
						this.setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(playlist);
					} else {
						this.setStatus(PlaylistStatus.STALE);
					}
				}
			} catch (FileNotFoundException e) {
				this.setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				this.setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component sees the new value
	 * once setStatus returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs = this.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise saved stays false and the
	 * method ends in ERROR_SAVING with an error broadcast. The playlist is wrapped in the loader
	 * field, which onDestroy leaves running while the status is SAVING.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		if (playlist != null && filename != null && !"".equals(filename)) {
			this.setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
					this.setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			} else {
				return;
			}
		}
		if (!saved) {
			this.setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * Keeps the in-memory field and the stored copy in step: the field feeds broadcast extras, and
	 * the stored copy feeds the static helpers.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		putStatus(STATUS_KEY, status);
	}

	static void setLoadedPlaylist(Playlist playlist) {
		loadedPlaylist = playlist;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * A running or pending load is cancelled on destroy, but not while saving, so a write in
	 * progress can finish; an expansion still active is cancelled in any case.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && loader != null
				&& (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread, one intent at a time. The load, expand and save branches each set
	 * a starting status first, so the static helpers report progress while work is under way.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		boolean saveAfterExpanding = false;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				this.setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(Radio86466_PlaylistManager.EXTRA_FILENAME);
				// defaults to one day
				final long maxAge = intent.getLongExtra(
						Radio86466_PlaylistManager.EXTRA_MAX_AGE_MILLISECS,
						86400000L);
				Playlist loaded = null;
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the result, so a playlist loaded just before
					// a cancel is dropped rather than stored or broadcast.
					if (cancelled
							|| (loader != null && loader.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						this.setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loaded != null) {
						if (loaded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Radio86466_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Stored before the broadcast goes out, so a receiver calling
							// getLoadedPlaylist gets the new playlist.
							setLoadedPlaylist(loaded);
							broadcastIntent.putExtra(
									Radio86466_PlaylistManager.EXTRA_FILENAME, filename);
							broadcastIntent
									.putExtra(Radio86466_PlaylistManager.EXTRA_PLAYLIST_ID,
											loaded.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						// Status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when
						// the loader reported failure without throwing.
						Intent broadcastIntent = new Intent();
						broadcastIntent
								.setAction(Radio86466_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
						broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
						broadcastIntent.putExtra(Radio86466_PlaylistManager.EXTRA_STATUS,
								status.name());
						broadcastIntent.putExtra(Radio86466_PlaylistManager.EXTRA_FILENAME,
								filename);
						broadcastManager.sendBroadcast(broadcastIntent);
					}
				} else {
					// A missing or empty filename is reported as an error, not as a not-loaded
					// result.
					this.setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				this.setStatus(PlaylistStatus.EXPANDING);
				Playlist expanded = null;
				final Playlist loaded = getLoadedPlaylist();
				if (loaded != null) {
					final String loadedId = loaded.playlistId;
					final int filesResId = intent.getIntExtra(
							Radio86466_PlaylistManager.EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							Radio86466_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(
							Radio86466_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							Radio86466_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent
							.getStringExtra(Radio86466_PlaylistManager.EXTRA_FILENAME);
					// An empty filename turns off saving after expansion whatever the extra says.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent
								.getBooleanExtra(
										Radio86466_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING,
										false);
					}
					// Checked before any resources are read, so a cancel received before this
					// point skips the expansion.
					if (cancelled) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loaded.playlistId);
						return;
					} else if (loaded != null) {
						final Resources res = getResources();
						if (res != null) {
							// The builder keeps the loaded playlist's id and type and copies its
							// title, description and picture; the items come from four parallel
							// string arrays.
							expander = new Playlist.PlaylistBuilder(loaded.playlistId, loaded.playlistType);
							if (expander != null) {
								final String[] files = res.getStringArray(filesResId);
								final String[] titles = res.getStringArray(titlesResId);
								final String[] descriptions = res
										.getStringArray(descriptionsResId);
								final String[] trackTypes = res.getStringArray(trackTypesResId);
								final Playlist.PlaylistBuilder builder = expander;
								builder.title = loaded.title;
								builder.description = loaded.description;
								builder.picture = loaded.picture;
								expanded = builder
										.setItems(files, titles, descriptions, trackTypes)
										.build();
							}
						}
					}
					// A builder cancelled mid-build wins over any result it returned.
					if (expander != null && expander.isCancelled()) {
						this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, loadedId);
					} else if (expanded != null) {
						this.setStatus(PlaylistStatus.EXPANDED);
						// AudioService is told with the playlist as loaded; the static field is
						// replaced by the expanded one only afterwards.
						AudioService.onPlaylistExpanded(loaded);
						if (expanded != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(Radio86466_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							setLoadedPlaylist(expanded);
							broadcastIntent
									.putExtra(Radio86466_PlaylistManager.EXTRA_PLAYLIST_ID,
											expanded.playlistId);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// Saving follows the expanded broadcast, so the status moves on from
						// EXPANDED to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(expanded, filename);
						}
					} else {
						this.setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, loadedId);
					}
				} else {
					// No playlist has been loaded, so there is nothing to expand and no id to
					// report.
					this.setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is currently stored; with none loaded, savePlaylist
				// reports ERROR_SAVING.
				this.setStatus(PlaylistStatus.SAVING);
				Playlist playlist = getLoadedPlaylist();
				final String filename = intent
						.getStringExtra(Radio86466_PlaylistManager.EXTRA_FILENAME);
				savePlaylist(playlist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL can reach work already
	 * running on the worker thread. The cancel intent is still passed on and later reaches
	 * onHandleIntent, where it does nothing; stopSelf leads to onDestroy, which repeats the
	 * cancellation checks.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					// The loader is cancelled by setting its state directly, and the builder
					// through its cancel method.
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				this.stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
