/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each result as a local broadcast. Each step's status is written to
 * SharedPreferences, so the static query methods can read it from any component without a live
 * service. The most recent loaded or expanded playlist is kept in a static field: expand reads its
 * source from there, and a plain save writes it out. Cancel requests are caught in onStartCommand
 * on the main thread, which sets a flag and cancels whichever loader or builder is in progress.
 */
package net.mivorio.dev260045.app439106;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio86495_PlaylistManager extends IntentService {
	/**
	 * Holds the loader for the current load or save. It is volatile because onStartCommand and
	 * onDestroy cancel it from the main thread while the worker thread is using it.
	 */
	private volatile Playlist.PlaylistLoader playlistFile;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent, and nothing here clears it, so it stays true for the rest of
	 * this service instance's life.
	 */
	private volatile boolean cancelled;
	private static final String STATUS = "STATUS";
	/**
	 * In-memory copy of the status, read by onDestroy and put into error broadcasts; other
	 * components see only the persisted copy.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static, so it outlives any single service instance; it is replaced after each successful
	 * load or expand, before the matching broadcast goes out.
	 */
	private static Playlist currentPlaylist;

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads the persisted status rather than a running instance's field, so this works even when
	 * the service is not alive.
	 */
	static boolean isExpanding(ContextWrapper cw) {
		return readStatus(cw) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.LOADING || ps == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper cw) {
		final PlaylistStatus ps = readStatus(cw);
		return ps == PlaylistStatus.SAVING|| ps == PlaylistStatus.EXPANDING;
	}

	private static final String
		SHARED_PREF_KEY = "net.mivorio.dev260045.app439106.Radio86495.PlaylistManager",
		ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.",
		ACTION_LOAD = ACTION_PREFIX + "action.LOAD",
		ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND",
		ACTION_SAVE = ACTION_PREFIX + "action.SAVE",
		ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL",
		BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED",
		BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED",
		BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED",
		BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED",
		BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR",
		EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.",
		EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME",
		EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS",
		EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS",
		EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID",
		EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID",
		EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID",
		EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID",
		EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID",
		EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

	public Radio86495_PlaylistManager() {
		super("Radio86495_PlaylistManager");
	}

	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	/**
	 * Returns UNKNOWN when no status has been stored; otherwise the stored name must match a
	 * PlaylistStatus constant for valueOf to succeed.
	 */
	static PlaylistStatus readStatus(ContextWrapper cw) {
		final PlaylistStatus ret = PlaylistStatus.UNKNOWN;
		SharedPreferences sp = cw.getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

		return ((sp != null) && sp.contains(STATUS)) ?
		       PlaylistStatus.valueOf(sp.getString(STATUS, ret.name())) :
		       ret;
	}

	/**
	 * commit() writes synchronously, so the new status is stored before any broadcast that follows
	 * it.
	 */
	private void storeStatus(String key, PlaylistStatus value) {
		SharedPreferences sp = getSharedPreferences(SHARED_PREF_KEY, Context.MODE_PRIVATE);

		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();

			if (editor != null) {
				editor.putString(key, value.name());
				editor.commit();
			}
		}
	}

	/**
	 * Routing every status change through here keeps the field and the persisted copy in step.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		storeStatus(STATUS, value);
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent load = new Intent(
			ACTION_LOAD,
			null,
			context,
			Radio86495_PlaylistManager.class
		);

		load.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist checks age only when maxAge > 0, so passing 0 turns the staleness test off.
		load.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // force loading from local file even if stale
		return load;
	}

	/**
	 * Returns a playlist only if the loader finished without cancel or failure and the file is
	 * young enough; otherwise it returns null with status STALE, NOT_FOUND or ERROR_LOADING, or
	 * leaves the caller's LOADING status unchanged on cancel or failure.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist ret = null;
		playlistFile = new Playlist.PlaylistLoader();

		if (playlistFile != null) {

			try {
				// The time is taken before loading, so the time spent loading does not count
				// toward the file's age.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);

				if (playlistFile.isCancelled() || playlistFile.isFailed()) {
					;
				} else {
					final long
						fileAge = (now - playlistFile.timestamp),
						maxAge = maxAgeMillisecs;

					// Example: with maxAge of one day (86,400,000 ms) and a file stamped two days
					// ago, fileAge is 172,800,000 and exceeds maxAge, so the status becomes STALE
					// and the method returns null. A negative age, meaning the stamp is in the
					// future, is also treated as stale.
					if ((maxAge > 0) && ((fileAge < 0) || (fileAge > maxAge))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						ret = playlistFile.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(ret);
					}
				}

			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return ret;
	}

	private void broadcastSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {

		// If we're shutting down before a save has finished, leave the loader running until it completes

		if (status == PlaylistStatus.SAVING) {
			// don't cancel; allow to complete
		} else

		if (playlistFile != null) {

			// Only a pending or running loader is marked cancelled; a finished loader keeps its
			// state.
			if (playlistFile.isPending() || playlistFile.isRunning()) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;     // cancel
			}
		}

		// The builder is cancelled even while a save is in progress, because the save exemption
		// above covers only the loader.
		if (expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();     // cancel
			}
		}

		super.onDestroy();
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist, or a null or empty filename, skips all I/O and falls through to
		// ERROR_SAVING plus an error broadcast.
		if ((playlist != null) && (filename != null) && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onDestroy and cancel reach the loader doing the save.
			playlistFile = new Playlist.PlaylistLoader(playlist);

			if (playlistFile != null) {

				try {
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastSaved(filename);
					// Returning here skips the error path; an IOException instead falls through to
					// ERROR_SAVING.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	private void broadcastError(String filename, String playlistID) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The status carries the reason for the error, so setStatus must be called before this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistID != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		broadcastManager.sendBroadcast(intent);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String action = null;

		if (intent != null) {
			action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Defaults to one day when the extra is absent; createLoadIntent passes 0 to skip
				// the age check.
				long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, AlarmManager.INTERVAL_DAY);

				if ((filename == null) || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);

				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

					// Cancellation is checked only after the load returns. A builder cancelled
					// during an earlier expand in this same instance also counts here.
					if (cancelled || ((playlistFile != null) && playlistFile.isCancelled()) || ((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);

					} else if (playlist != null) {

						// Broadcast the playlist to anyone who might be interested

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// Set before sending, so receivers that call getCurrentPlaylist get
							// the new playlist.
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						Intent intent2 = new Intent();
						intent2.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						intent2.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here tells receivers why loading failed: STALE, NOT_FOUND,
						// ERROR_LOADING, or LOADING when the loader failed.
						intent2.putExtra(EXTRA_STATUS, status.name());
						intent2.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(intent2);
					}
				}

			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				// Copied into a local, so a concurrent setCurrentPlaylist cannot swap the source
				// partway through the expand.
				Playlist source = currentPlaylist;

				if (source != null) {
					String playlistId = (source != null) ? source.id : null;
					// The caller must supply all four array IDs. A missing extra yields 0, and
					// getStringArray then throws Resources.NotFoundException, which is not caught
					// here.
					int
						filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0),
						titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0),
						descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0),
						trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test; savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, source.id);
						return;
					} else

					if (source != null) {
						Resources res = getResources();
						if (res != null) {
							// The built playlist keeps the source's id, title, description,
							// picture and androidId, but its items come from the resource arrays.
							expander = new Playlist.PlaylistBuilder(source.id, source.title);

							if (expander != null) {
								String files[] = res.getStringArray(filesResId),
								       titles[] = res.getStringArray(titlesResId),
								       descriptions[] = res.getStringArray(descriptionsResId),
								       trackTypes[] = res.getStringArray(trackTypesResId);

								expander.description = source.description;
								expander.picture = source.picture;
								expander.androidId = source.androidId;

								playlist = expander.setItems(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);

					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// AudioService receives the source playlist before currentPlaylist is
						// replaced by the expanded one.
						AudioService.onPlaylistExpanded(source);

						// Broadcast the expanded playlist to anyone who might be interested

						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}

						// The save runs in this same worker call, so the status moves from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}

			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// If no playlist has been loaded or expanded yet, savePlaylist gets null and
				// reports ERROR_SAVING.
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));

			} else if (ACTION_CANCEL.equals(action)) {
				// handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// onStartCommand runs on the main thread as each intent arrives, whereas onHandleIntent
		// works through a queue, so a cancel reaches the work in progress instead of waiting
		// behind it.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;     // cancel
			}

			if (expander != null) {
				expander.cancel();     // cancel
			}
			stopSelf();
		}

		// super still queues the cancel intent, and onHandleIntent takes no action on it.
		return super.onStartCommand(intent, flags, startId);
	}
}
