/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. onHandleIntent dispatches on the action to
 * loadPlaylist, the inline expand steps or savePlaylist. Each step records its progress with
 * setStatus, which also writes the status name to private preferences so the static helpers can
 * read it from any ContextWrapper. The static sharedPlaylist passes a loaded or expanded playlist
 * to a later expand or save, so those need a prior load or setSharedPlaylist. Cancel intents are
 * acted on in onStartCommand, before they are queued.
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

public class Radio86424_PlaylistManager extends IntentService {

	/**
	 * Preferences file holding the status name under the key "STATUS".
	 */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager";

	private static final String ACTION_LOAD = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.EXPAND";
	private static final String ACTION_CANCEL = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.CANCEL";

	private static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

	private static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.ERROR";

	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;
	/**
	 * Last status set; its name goes into error and not-loaded broadcasts, and setStatus mirrors
	 * it into preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * The running loader and expander are kept in fields so onStartCommand and onDestroy can
	 * cancel them from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static, so it outlives each service instance; set by a successful load, a successful expand
	 * or setSharedPlaylist, and read by expand and save.
	 */
	private static Playlist sharedPlaylist;
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	public Radio86424_PlaylistManager() {
		super("Radio86424_PlaylistManager");
	}

	/**
	 * A max age of 0 turns off the age check in loadPlaylist, so any stored copy is accepted; an
	 * intent without this extra gets the 24-hour default instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {

		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86424_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0l);
		return intent;
	}

	/**
	 * Matches the start of the action and broadcast names, but not of the extra keys.
	 */
	public static String getPrefix() {
		return "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.";
	}

	/**
	 * Rejects a null playlist or a null or empty filename with ERROR_SAVING and an error
	 * broadcast; otherwise ends as SAVED with a saved broadcast, or as ERROR_SAVING on
	 * IOException.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);

		// Kept in the loader field; onDestroy leaves the loader alone while status is SAVING, so a
		// save in progress can finish.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
		try {
			loader.save(this, filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVED);
		broadcastPlaylistSaved(filename);
	}

	/**
	 * Returns null on cancel, loader failure, staleness, a missing file or an IOException; only a
	 * fresh playlist is returned, and it is also passed to AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return playlist;
		try {
			// The time is taken before loading, so the time spent loading is not counted in the
			// file's age.
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			// No status is set here, so it stays LOADING; onHandleIntent then checks the loader to
			// tell a cancel from a failure.
			if (loader.isCancelled() || loader.isFailed()) return playlist;
			long lastModified = loader.timestamp;
			long ageMillisecs = now - lastModified;
			// With the 24-hour default of 86,400,000 ms, a file written 25 hours ago is 90,000,000
			// ms old and is STALE; a timestamp later than now gives a negative age and is STALE
			// too.
			if (maxAgeMillisecs > 0l && (ageMillisecs < 0l || ageMillisecs > maxAgeMillisecs)) {
				setStatus(PlaylistStatus.STALE);
				return playlist;
			}
			playlist = loader.getPlaylist(this);
			setStatus(PlaylistStatus.FRESH);

			AudioService.onPlaylistLoaded(playlist);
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
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Cancels a pending or running load unless a save is under way, and cancels any pending or
	 * running expand.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING) {
			if (loader != null && (loader.isPending() || loader.isRunning())) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the worker thread for each queued intent in turn, so the shared fields are changed
	 * by one request at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				setStatus(PlaylistStatus.LOADING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 3,600,000 ms is 24 hours.
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600000l);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Catches a cancel that arrived during the load; it is reported as
				// CANCELLED_LOADING even if a playlist was read, and sharedPlaylist is left
				// unchanged.
				if (cancelled
				|| (loader != null && loader.isCancelled())
				|| (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				if (playlist != null) {
					if (playlist != null) {
						Intent filenameIntent = createBroadcastIntent(BROADCAST_PLAYLIST_LOADED);
						// Set before the broadcast, so a receiver calling getSharedPlaylist gets
						// the new playlist.
						sharedPlaylist = playlist;
						filenameIntent.putExtra(EXTRA_FILENAME, filename);
						filenameIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(filenameIntent);
					}
				}
				else {
					Intent notLoadedIntent = createBroadcastIntent(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(notLoadedIntent);
				}

			} else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);

				// Expand works only on the shared playlist; without one it reports ERROR_EXPANDING
				// with neither a filename nor an id.
				Playlist playlistToExpand = sharedPlaylist;
				if (playlistToExpand == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				final String playlistId = playlistToExpand.id;

				// Each extra must hold a string-array resource id; absent extras become 0.
				final int fileResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				final int titleResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				final int descriptionResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				final int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test and is then rejected in savePlaylist with
				// ERROR_SAVING.
				final boolean save = !"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

				Playlist playlist = null;

				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistToExpand.id);
					return;
				}
				else if (playlistToExpand != null) {
					final Resources res = getResources();
					if (res != null) {
						// The builder starts from the source's id and title; description,
						// androidId and picture are copied onto it before building.
						expander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
						if (expander != null) {
							String[] files = res.getStringArray(fileResId);
							String[] titles = res.getStringArray(titleResId);
							String[] descriptions = res.getStringArray(descriptionResId);
							String[] types = res.getStringArray(trackTypeResId);

							// Copy the metadata of the playlist to expand
							expander.description = playlistToExpand.description;
							expander.androidId = playlistToExpand.androidId;
							expander.picture = playlistToExpand.picture;

							playlist = expander
									.setItems(files, titles, descriptions, types)
									.build();
						}
					}
				}

				// A cancel during the build takes precedence over its result.
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

				if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService is told about the source playlist, while the broadcast and
					// sharedPlaylist use the built one.
					AudioService.onPlaylistExpanded(playlistToExpand);
					if (playlist != null) {
						Intent expandedIntent = createBroadcastIntent(BROADCAST_PLAYLIST_EXPANDED);
						// The expanded playlist replaces the one it was built from as the shared playlist, so a
						// later ACTION_SAVE writes the expanded one.
						sharedPlaylist = playlist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					// Saving comes after the expanded broadcast, so receivers get EXPANDED before
					// SAVED or an error.
					if (save) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, playlistId);
					return;
				}

			} else if (ACTION_SAVE.equals(action)) {

				setStatus(PlaylistStatus.SAVING);

				final String filename = intent.getStringExtra(EXTRA_FILENAME);

				// Saves whatever sharedPlaylist holds; with none, savePlaylist reports
				// ERROR_SAVING.
				savePlaylist(sharedPlaylist, filename);

			} else if (ACTION_CANCEL.equals(action)) {

				// Cancellation is handled in onStartCommand

			}
		}
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches a
	 * load or expand already in progress; the cancel intent is still passed on and later reaches
	 * onHandleIntent, where it does nothing.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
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
	 * Has no target component; the LocalBroadcastManager delivers it only to receivers in this
	 * process that match the action and the default category.
	 */
	private Intent createBroadcastIntent(String action) {
		Intent intent = new Intent();
		intent.setAction(action);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent savedIntent = createBroadcastIntent(BROADCAST_PLAYLIST_SAVED);
		savedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Always carries the status name; the filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = createBroadcastIntent(BROADCAST_ERROR);
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * commit writes synchronously, so a getStatus call made right after this returns sees the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(String key, PlaylistStatus status) {
		
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return;
		SharedPreferences.Editor editor = settings.edit();
		if (editor == null) return;
		
		editor.putString(key, status.name());
		editor.commit();
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
	 * name that is not a PlaylistStatus.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper) {

		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings = contextWrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings == null) return status;
		if (settings.contains("STATUS")) {
			String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}

	static void setSharedPlaylist(Playlist playlist) {
		sharedPlaylist = playlist;
	}

	static Playlist getSharedPlaylist() {
		return sharedPlaylist;
	}

	/**
	 * These read the stored status, which outlives the service, so they report the last recorded
	 * step, not whether the service is running.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

}
