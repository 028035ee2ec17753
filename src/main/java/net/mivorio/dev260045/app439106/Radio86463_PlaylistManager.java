/*
 * An IntentService that loads, expands and saves playlists on its worker thread. It reports each
 * outcome as a local broadcast and records a status both in a volatile field and in private
 * SharedPreferences, which other components poll through readStatus and the is… helpers.
 * onHandleIntent dispatches on the action: LOAD runs loadPlaylist, EXPAND builds a new playlist
 * from string-array resources around the static loadedPlaylist, and SAVE writes loadedPlaylist
 * through savePlaylist. A successful load or expand replaces loadedPlaylist inside its broadcast
 * helper, so EXPAND and SAVE need an earlier load. CANCEL is acted on in onStartCommand, which
 * sets flags that the worker checks after each step.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86463_PlaylistManager extends IntentService {

	public Radio86463_PlaylistManager() {
		super("Radio86463_PlaylistManager");
	}

	/**
	 * Both action and broadcast names derive from this prefix; getActionPrefix exposes it to other
	 * classes.
	 */
	private static final String ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86463.PlaylistManager.";
	public static String getActionPrefix() {return ACTION_PREFIX;}

	// extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.";

	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	/**
	 * Set in onCreate and used by every broadcast helper, so no broadcast can be sent before
	 * onCreate has run.
	 */
	private LocalBroadcastManager broadcaster;

	/**
	 * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
	 * thread; volatile makes the write visible there.
	 */
	private volatile boolean cancelled;

	// Most recently loaded or expanded playlist, shared with other components.
	private static Playlist loadedPlaylist;
	/**
	 * EXPAND reads this playlist as its input and SAVE writes it, so replacing it through
	 * setLoadedPlaylist changes what those actions work on.
	 */
	static Playlist getLoadedPlaylist() {return loadedPlaylist;}
	static void setLoadedPlaylist(Playlist playlist){loadedPlaylist=playlist;}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so intents built here accept a
	 * file of any age. An intent that lacks the extra gets the one-day default in onHandleIntent
	 * instead.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86463_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	private static final String PREF_STATUS = "STATUS";

	/**
	 * Both are volatile because onStartCommand and onDestroy cancel them on the main thread while
	 * the worker uses them. playlistFile also holds the saving loader during savePlaylist.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Returns null in several cases: cancelled or failed loads (status unchanged, still LOADING),
	 * stale files (STALE), missing files (NOT_FOUND) and I/O errors (ERROR_LOADING). On success it
	 * sets FRESH and notifies AudioService before returning the playlist.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {

		Playlist result = null;
		playlistFile = new Playlist.PlaylistLoader();
		if (playlistFile != null) {
			PlaylistStatus errorStatus;
			try {
				// The time is taken before load, so the time spent loading is not added to the
				// file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (playlistFile.isCancelled() || playlistFile.isFailed()) return result;

				// Example: with maxAgeMillis 86400000 (one day) and a timestamp 172800000 ms
				// before now, age exceeds the limit and the result is STALE with null.
				long age = now - playlistFile.timestamp;
				// A max age of 0 or less disables the check; a negative age means timestamp is in
				// the future and is also treated as stale.
				if (maxAgeMillis > 0L && (age < 0L || age > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
					return result;
				}

				result = playlistFile.getPlaylist(this);

				setStatus(PlaylistStatus.FRESH);

				// AudioService is told before onHandleIntent broadcasts and replaces
				// loadedPlaylist.
				AudioService.onPlaylistLoaded(result);
				return result;

			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			// Reached only from the catch blocks, because every path through the try block
			// returns.
			setStatus(errorStatus);
		}
		return result;
	}

	/**
	 * The field feeds the EXTRA_STATUS of broadcasts, and the preference is what readStatus
	 * returns to other components. commit writes synchronously, so a reader sees the new value as
	 * soon as this returns.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_STATUS, status);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// While saving, playlistFile is the saving loader, so it is left untouched then.
		if (status != PlaylistStatus.SAVING) {
			if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {

			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {

				// LOADING is written first so pollers see it during the whole load. A null or
				// empty filename ends at once with ERROR_LOADING and an error broadcast.
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				Playlist playlist = loadPlaylist(filename, maxAgeMillis);

				// Cancellation takes precedence over any result. An expander left over from an
				// earlier EXPAND on this instance also counts if it was cancelled.
				if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())){
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}

				// A null playlist, for example after STALE or NOT_FOUND, produces
				// PLAYLIST_NOT_LOADED, which carries the status name.
				if (playlist != null) {
					broadcastPlaylistLoaded(filename, playlist);
				}
				else {
					broadcastPlaylistNotLoaded(filename);
				}
			} // end ACTION_LOAD
			else if (ACTION_EXPAND.equals(action)) {

				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// The static playlist is read once here; if it is null, the branch ends below with
				// ERROR_EXPANDING.
				Playlist playlistToExpand = loadedPlaylist;
				String expandedPlaylistID;
				int filesResId = 0, titlesResId = 0, descriptionsResId = 0, trackTypesResId = 0;
				String filename = "";
				boolean saveAfterExpanding = false;

				if (playlistToExpand != null) {
					expandedPlaylistID = playlistToExpand.id;
					filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename disables saving after expanding whatever the extra says. A
					// null filename reaches savePlaylist, which then reports ERROR_SAVING.
					saveAfterExpanding = ("".equals(filename) ? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistToExpand.id);
						return;
					}
					else if (playlistToExpand != null) {

						Resources resources = getResources();
						if (resources != null) {
							// The builder keeps the id and title of the loaded playlist, so the
							// expanded playlist carries the same id.
							playlistExpander = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
							if (playlistExpander != null) {

								String[] playlistFiles = resources.getStringArray(filesResId);
								String[] playlistTitles = resources.getStringArray(titlesResId);
								String[] playlistDescriptions = resources.getStringArray(descriptionsResId);
								String[] playlistTrackTypes = resources.getStringArray(trackTypesResId);

								// keep fields from loadedPlaylist that aren't being replaced via the expanding process
								playlistExpander.description = playlistToExpand.description;
								playlistExpander.picture = playlistToExpand.picture;

								// The four arrays are passed in the order files, titles,
								// descriptions, track types.
								Playlist.PlaylistBuilder builder = playlistExpander.setItems(playlistFiles, playlistTitles, playlistDescriptions, playlistTrackTypes);
								playlist = builder.build();

							}
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}

				// Checked before the result, so a cancel during build reports CANCELLED_EXPANDING
				// even if build() produced a playlist.
				if (playlistExpander != null && playlistExpander.isCancelled()){
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistID);
					return;
				}

				if (playlist != null) {

					// On success, AudioService receives the playlist as it was before expansion.
					// broadcastPlaylistExpanded then replaces loadedPlaylist with the new one, and
					// the optional save writes the new one.
					setStatus(PlaylistStatus.EXPANDED);

					AudioService.onPlaylistExpanded(playlistToExpand);

					broadcastPlaylistExpanded(expandedPlaylistID, playlist);

					if (saveAfterExpanding) {
						savePlaylist(playlist, filename);
					}
				}
				else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistID);

				}
			} // end ACTION_EXPAND
			else if (ACTION_SAVE.equals(action)) {

				// Saves whatever loadedPlaylist holds when this intent is handled.
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(loadedPlaylist,filename);

			} // end ACTION_SAVE
			else if (ACTION_CANCEL.equals(action)) {
				// cancelling is handled in onStartCommand
			} // end ACTION_CANCEL
		}
	}

	/**
	 * A null playlist or a null or empty filename skips the save and falls through to ERROR_SAVING
	 * and an error broadcast, as an IOException does. Success sets SAVED and broadcasts
	 * PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {

		if (playlist != null && filename != null && !"".equals(filename)) {

			setStatus(PlaylistStatus.SAVING);

			// Replaces playlistFile, so later cancels in onStartCommand or onDestroy act on this
			// saving loader.
			playlistFile = new Playlist.PlaylistLoader(playlist);
			if (playlistFile == null) return;

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				return;

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	private static final String STATUS_PREF_NAME = "net.mivorio.dev260045.app439106.Radio86463.PlaylistManager";

	private static SharedPreferences getStatusPref(ContextWrapper context) {
		final SharedPreferences prefs = context.getSharedPreferences(STATUS_PREF_NAME, Context.MODE_PRIVATE);
		return prefs;
	}
	/**
	 * Returns UNKNOWN when no status has been written. Otherwise it turns back into a constant the
	 * name that writeStatusPref stored.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences pref = getStatusPref(context);
		if (pref != null) {
			String val = pref.contains(PREF_STATUS) ? pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()) : null;
			if (val != null) {
				result = PlaylistStatus.valueOf(val);
			}
		}
		return result;
	}
	private void writeStatusPref(String key, PlaylistStatus status) {
		SharedPreferences pref = getStatusPref(this);
		if (pref != null) {
			SharedPreferences.Editor editor = pref.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				editor.commit();
			}
		}
	}

	/**
	 * These helpers read the preference rather than the field, so they are static and usable from
	 * any component.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * loadedPlaylist is updated before sending, so receivers that call getLoadedPlaylist see the
	 * new playlist. A null playlist sends nothing.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	private void broadcastPlaylistNotLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistExpanded(String expandedPlaylistID, Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		if (playlist != null) {
			loadedPlaylist = playlist;
			intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			broadcaster.sendBroadcast(intent);
		}
	}

	/**
	 * The status extra is the status set just before the call. The filename and playlist id extras
	 * are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * Starts as UNKNOWN; volatile because onDestroy reads it on the main thread.
	 */
	private volatile  PlaylistStatus status = PlaylistStatus.UNKNOWN;
}
