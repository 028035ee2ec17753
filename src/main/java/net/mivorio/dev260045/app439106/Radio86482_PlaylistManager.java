/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step writes a PlaylistStatus both to a
 * volatile field and to private SharedPreferences, so the static isLoading, isExpanding and
 * isSaving checks work from any Context without a running service. A load stores its result in the
 * static currentPlaylist; an expand reads that playlist, rebuilds it from resource string arrays,
 * replaces it and can then save it; a save writes whatever is current. Cancel requests arrive on
 * the main thread through onStartCommand and mark the loader, the expander and the cancelled flag,
 * which the worker checks after each step.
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

public class Radio86482_PlaylistManager extends IntentService {

	/**
	 * Extra keys use EXTRA_PREFIX, which lacks the Radio86482 segment that PREFIX has, so
	 * receivers must use these constants rather than rebuilding the keys.
	 */
	private static final String PREFIX = "net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.";
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.extra.";
	private static final String SP_NAME = "net.mivorio.dev260045.app439106.Radio86482.PlaylistManager";
	private static final String SP_KEY_PLAYLIST_STATUS = "STATUS";

	private static final String ACTION_LOAD = PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = PREFIX + "action.SAVE";
	/**
	 * Acted on in onStartCommand rather than on the worker thread, so a cancel does not wait
	 * behind the running request.
	 */
	static final String ACTION_CANCEL = PREFIX + "action.CANCEL";

	private static final String META_PLAYLIST_BROADCAST_PREFIX = PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = META_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = META_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_EXPANDED = META_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_PLAYLIST_SAVED = META_PLAYLIST_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	/**
	 * Error broadcasts carry the status name, plus the filename or playlist id when one is known.
	 */
	static final String ACTION_ERROR = META_PLAYLIST_BROADCAST_PREFIX + "ERROR";

	static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set on the main thread by a cancel intent; the worker reads it after loading and before
	 * expanding.
	 */
	private volatile boolean cancelled;
	/**
	 * Held in fields so that cancel and onDestroy can reach the operation in progress;
	 * savePlaylist also reuses the loader field.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Static so the playlist outlives the service instance, which stops once its queue is empty,
	 * and so callers can share it through the static getter and setter.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager broadcaster;

	public Radio86482_PlaylistManager() {
		super("Radio86482_PlaylistManager");
	}

	/**
	 * A max age of 0 makes loadPlaylist accept a stored playlist of any age.
	 */
	static Intent createLoadIntent(final Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86482_PlaylistManager.class);
		intent.putExtra(Radio86482_PlaylistManager.EXTRA_FILENAME, filename);
		intent.putExtra(Radio86482_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	public static String getPrefix() {
		return PREFIX;
	}

	/*
	 * Playlist Expansion...
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return Radio86482_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING;
	}

	static void setCurrentPlaylist(final Playlist playlist) {
		Radio86482_PlaylistManager.currentPlaylist = playlist;
	}

	/*
	 * Playlist Save...
	 */

	static boolean isSaving(final ContextWrapper context) {
		final PlaylistStatus status = Radio86482_PlaylistManager.readStatus(context);
		// EXPANDING also counts as saving, because an expand can end with a save in the same
		// request.
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	/*
	 *  Loading Playlists...
	 */

	static boolean isLoading(final ContextWrapper context) {
		final PlaylistStatus status = readStatus(context);
		// EXPANDING also counts as loading here.
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/*
	 * Status reading/writing...
	 */
	static PlaylistStatus readStatus(final ContextWrapper cw) {
		// Stays UNKNOWN when nothing has been stored yet; stored values come only from setStatus,
		// so valueOf receives an enum name.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (sp != null) {
			if (sp.contains(SP_KEY_PLAYLIST_STATUS)) {
				status = PlaylistStatus.valueOf(sp.getString(SP_KEY_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}

	/*
	 * Service-related
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Attempts to cancel the partial work done by any loaders or expanders. It
	 * doesn't save anything to disk.
	 */
	@Override
	public void onDestroy() {
		// The loader is left alone during SAVING, because savePlaylist reuses this field for the
		// write in progress.
		if ((status != PlaylistStatus.SAVING) && (loader != null)) {
			if (loader.isPending() || loader.isRunning()) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if ((expander != null) && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before super queues the intent, so the flags are set while
		// an earlier request is still working; onHandleIntent then ignores the queued cancel.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * The "meat and potatoes" of this IntentService class - this method is
	 * called inside a background thread and we only finish it when all work
	 * (loading the playlist, expanding it, saving it) has been completed.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// Status is written before validation, so isLoading reports true at once.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra the limit is one day (86400000 ms); createLoadIntent always
				// passes 0.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

				// Cancellation is checked first, so a playlist that finished loading just before
				// the cancel is discarded.
				if (cancelled || ((loader != null) && loader.isCancelled()) || ((expander != null) && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (playlist == null) {
					Intent messageIntent = new Intent();
					messageIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
					messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
					messageIntent.putExtra(Radio86482_PlaylistManager.EXTRA_STATUS, this.status.name());
					messageIntent.putExtra(Radio86482_PlaylistManager.EXTRA_FILENAME, filename);
					broadcaster.sendBroadcast(messageIntent);
				} else {
					if (playlist != null) {
						Intent messageIntent = new Intent();
						messageIntent.setAction(ACTION_PLAYLIST_LOADED);
						messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// currentPlaylist is replaced before the broadcast, so receivers that call
						// getCurrentPlaylist see the new one.
						Radio86482_PlaylistManager.setCurrentPlaylist(playlist);
						messageIntent.putExtra(Radio86482_PlaylistManager.EXTRA_FILENAME, filename);
						messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						broadcaster.sendBroadcast(messageIntent);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				String[] files;
				String[] titles;
				String[] descriptions;
				String[] trackTypes;
				final Playlist currentPlaylist = Radio86482_PlaylistManager.getCurrentPlaylist();
				if (currentPlaylist != null) {
					String currentPlaylistId = currentPlaylist.id;
					final Resources res = getResources();
					Playlist playlist = null;
					// All four resource ids are needed; each defaults to 0 when missing.
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A save needs the flag and a filename other than empty; a null filename
					// passes this test, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
						return;
					} else if ((currentPlaylist != null) && (res != null)) {
						// The builder keeps the current id and title, and the next lines copy
						// description, androidId and picture, so only the items change.
						expander = new Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.title);
						if (expander != null) {
							files = res.getStringArray(filesResId);
							titles = res.getStringArray(titlesResId);
							descriptions = res.getStringArray(descriptionsResId);
							trackTypes = res.getStringArray(trackTypesResId);
							final Playlist.PlaylistBuilder builder = expander;
							builder.description = currentPlaylist.description;
							builder.androidId = currentPlaylist.androidId;
							builder.picture = currentPlaylist.picture;
							playlist = builder.setItems(files, titles, descriptions, trackTypes).build();
						}
					}

					// A cancel during the build takes priority over any playlist that was
					// produced.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService is notified before the broadcast and before currentPlaylist
						// is replaced.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent messageIntent = new Intent();
							messageIntent.setAction(ACTION_PLAYLIST_EXPANDED);
							messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio86482_PlaylistManager.setCurrentPlaylist(playlist);
							messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcaster.sendBroadcast(messageIntent);
						}
						// The save runs within this same request, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else { // Error expanding...
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, currentPlaylistId);
					}
				} else { // No current playlist was found
					// An expand requires a current playlist from an earlier load or from
					// setCurrentPlaylist.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// Saves whatever playlist is current; savePlaylist rejects null.
				savePlaylist(Radio86482_PlaylistManager.getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled by onStartCommand()
			}
		}
	}

	/*
	 * Convenience broadcasting methods
	 */
	private void broadcastError(final String filename, final String playlistId) {
		// This reads the status field, so callers must call setStatus before they call this
		// method.
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_ERROR);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			messageIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcaster.sendBroadcast(messageIntent);
	}

	private void broadcastPlaylistSaved(final String filename) {
		Intent messageIntent = new Intent();
		messageIntent.setAction(ACTION_PLAYLIST_SAVED);
		messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
		messageIntent.putExtra(Radio86482_PlaylistManager.EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(messageIntent);
	}

	/*
	 * Status management
	 */
	private void setStatus(final PlaylistStatus status) {
		// Field and preference are updated together, so the in-process state and the static
		// readers stay in step.
		this.status = status;
		writeStatusPref(SP_KEY_PLAYLIST_STATUS, status);
	}

	private void writeStatusPref(final String key, final PlaylistStatus status) {
		SharedPreferences sp = getSharedPreferences(SP_NAME, MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor ed = sp.edit();
			if (ed != null) {
				ed.putString(key, status.name());
				// commit writes synchronously, which is acceptable here because setStatus runs on
				// the worker thread, apart from the main-thread callers.
				ed.commit();
			}
		}
	}

	/*
	 * Load/Save and convenience methods
	 */

	private Playlist loadPlaylist(final String filename, final long maxAgeInMilliseconds) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader == null) return null;
		try {
			// now is taken before load, so the age counts from the start of the load.
			final long now = System.currentTimeMillis();
			loader.load(this, filename);
			if (loader.isCancelled() || loader.isFailed()) {
				playlist = null;
			} else {
				// Example: a timestamp 1000 ms before now with a limit of 86400000 gives age 1000,
				// which is fresh; a timestamp later than now gives a negative age, which is stale.
				final long age = now - loader.timestamp;
				// A limit of zero or less turns off the age check.
				if (maxAgeInMilliseconds <= 0) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else if (age >= 0 && age <= maxAgeInMilliseconds) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					AudioService.onPlaylistLoaded(playlist);
				} else {
					playlist = null;
					setStatus(PlaylistStatus.STALE);
				}
			}
		} catch (FileNotFoundException fnfe) {
			// FileNotFoundException is caught before its parent IOException, so a missing file
			// gives NOT_FOUND rather than ERROR_LOADING.
			playlist = null;
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			playlist = null;
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	private void savePlaylist(final Playlist playlist, final String filename) {
		// Sends an error broadcast with ERROR_SAVING and returns without touching the loader.
		if ((playlist == null) || (filename == null) || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		// The loader wraps the playlist so it can be saved; because status is SAVING, onDestroy
		// will not cancel this loader.
		loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) return;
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
