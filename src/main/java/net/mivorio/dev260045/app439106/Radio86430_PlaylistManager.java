/*
 * Loads, expands and saves the shared playlist on the IntentService worker thread, handling one
 * queued intent at a time. LOAD reads a file, EXPAND rebuilds the current playlist from
 * string-array resources, and SAVE writes it to a file. CANCEL is acted on early in
 * onStartCommand, which flags the service and any in-flight loader or builder. Each outcome is
 * persisted through setStatus to shared preferences, where the static isLoading, isSaving and
 * isExpanding read it, and is announced through LocalBroadcastManager. The static currentPlaylist
 * outlives service instances; EXPAND and SAVE use whatever LOAD, EXPAND or setCurrentPlaylist last
 * stored there.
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

/**
 * <p>Loads, expands and saves Playlist objects in a background thread.
 * Keeps the current Playlist so that activities can share it without reloading it.</p>
 */
public class Radio86430_PlaylistManager extends IntentService {
	
	/**
	 * Returns the prefix that begins every action and broadcast string this service uses.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.";
	}
	
	/**
	 * Creates an intent that loads the given playlist file without an age limit.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// Sets max age to 0, which turns off the staleness check in loadPlaylist. An intent
		// without that extra gets the one-day default read in onHandleIntent instead.
		Intent loadPlaylist = new Intent("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.LOAD", null, context, Radio86430_PlaylistManager.class);
		loadPlaylist.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		loadPlaylist.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0l);
		return loadPlaylist;
	}
		
	/**
	 * Set in onCreate and used for all result broadcasts, which stay inside the app process.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * Static so the playlist survives after the IntentService stops itself once its queue is
	 * empty. Activities read it through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Written from onStartCommand on the main thread and read on the worker thread, which is why
	 * it is volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Mirrors the last value passed to setStatus, and its name is sent in error and not-loaded
	 * broadcasts.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Kept in fields so that onStartCommand and onDestroy can cancel work running on the worker
	 * thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	public Radio86430_PlaylistManager() {
		super("Radio86430_PlaylistManager");
	}
	
	/**
	 * Returns null for a stale playlist, a missing file, an I/O error, or a loader that ends
	 * cancelled or failed. Only the first three set a status here. For example, with a one-day
	 * limit of 86,400,000 ms, a playlist saved two days ago has an age of 172,800,000 ms and
	 * becomes STALE. A timestamp in the future gives a negative age and is also STALE. A limit of
	 * 0 skips the check.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		loader = new Playlist.PlaylistLoader();
		if(loader == null)
			return null;
		try {
			Playlist playlist = null;
			long now = System.currentTimeMillis();
			loader.load(this, filename);
			if(!loader.isCancelled() && !loader.isFailed()) {
				long timestamp = loader.timestamp; // unix time of loaded playlist
				long age = now - timestamp;
				if(maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				playlist = loader.getPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				// AudioService is told before the caller stores the playlist in currentPlaylist
				// and broadcasts.
				AudioService.onPlaylistLoaded(playlist);
			}
			return playlist;
		} catch (FileNotFoundException fnf) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return null;
	}
	
	/**
	 * Reads the persisted status, so any Context can check progress without a service instance.
	 * Returns UNKNOWN when nothing has been saved.
	 */
	static PlaylistStatus readStatus(ContextWrapper ctx) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = ctx.getSharedPreferences("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null && prefs.contains("STATUS")) {
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent done = new Intent();
        done.setAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_SAVED");
		done.addCategory(Intent.CATEGORY_DEFAULT);
        done.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(done);
	}
	
	/**
	 * Carries the current status name so receivers can tell which failure happened. Filename and
	 * playlist id are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent error = new Intent();
        error.setAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        error.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
        if(filename != null)
        	error.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
        if(playlistId != null)
        	error.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        broadcastManager.sendBroadcast(error);
	}
	
	/**
	 * commit writes synchronously, so the value is already stored when readStatus is next called
	 * from another component.
	 */
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager", Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor edit = prefs.edit();
			if(edit != null) {
				edit.putString(key, status.name());
				edit.commit();
			}
		}
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist, or a null or empty filename, ends with ERROR_SAVING and an error broadcast.
	 * Otherwise the playlist is wrapped in a loader that writes it.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if(playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistLoader(playlist);
		if(loader == null)
			return;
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
	
	/**
	 * Keeps the in-memory field and the stored preference in step; every status change goes
	 * through here.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}
	
	/**
	 * Returns the playlist that was last loaded or expanded.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static boolean isExpanding(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Also reports true while EXPANDING.
	 */
	static boolean isLoading(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.LOADING || (status == PlaylistStatus.EXPANDING)); 
	}
	
	/**
	 * Also reports true while EXPANDING, because an expand can end with a save.
	 */
	static boolean isSaving(ContextWrapper ctx) {
		PlaylistStatus status = readStatus(ctx);
		return (status == PlaylistStatus.SAVING || (status == PlaylistStatus.EXPANDING)); 
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader is left alone while the status is SAVING, so only a load in progress is marked
		// cancelled.
		if(status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if(expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
				// Defaults to one day when the intent omits the extra.
				long maxAgeMillisecs = intent.getLongExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
				// Checked after the load returns, whatever its result, so a cancelled load
				// produces a CANCELLED_LOADING error instead of PLAYLIST_NOT_LOADED.
				if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (playlist != null) {
					if (playlist != null) {
						Intent done = new Intent();
						done.setAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_LOADED");
						done.addCategory(Intent.CATEGORY_DEFAULT);
						// Stored before the broadcast so that receivers calling getCurrentPlaylist
						// see the new playlist.
						currentPlaylist = playlist;
						done.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
						done.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(done);
					}
					return;
				} else {
					Intent done = new Intent();
					done.setAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					done.addCategory(Intent.CATEGORY_DEFAULT);
					// The status is whatever loadPlaylist left, such as STALE or NOT_FOUND.
					done.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
					done.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
					broadcastManager.sendBroadcast(done);
				}
			} else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist playlist = null;
				// EXPAND needs a current playlist; without one it ends with ERROR_EXPANDING.
				final Playlist existingList = currentPlaylist;
				if (existingList == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				final String id = existingList.playlistId;
				// Each resource id defaults to 0 when the intent omits it.
				final int files_res_id = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", 0);
				final int titles_res_id = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", 0);
				final int descriptions_res_id = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				final int tracktypes_res_id = intent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
				// A null filename passes this check; if the save flag is set, savePlaylist then
				// rejects it with ERROR_SAVING.
				final boolean save = !"".equals(filename) && intent.getBooleanExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, existingList.playlistId);
					return;
				} else {
					Resources res = getResources();
					if(res != null) {
						// The builder keeps the existing id and type, and its items come from four
						// parallel string arrays.
						expander = new Playlist.PlaylistBuilder(existingList.playlistId, existingList.playlistType);
						if(expander != null) {
							String[] expandedFiles = res.getStringArray(files_res_id);
							String[] expandedTitles = res.getStringArray(titles_res_id);
							String[] expandedDescriptions = res.getStringArray(descriptions_res_id);
							String[] expandedTracktypes = res.getStringArray(tracktypes_res_id);
							// Copy the properties of the existing playlist into the builder.
							expander.androidId = existingList.androidId;
							expander.description = existingList.description;
							expander.title = existingList.title;
							expander.picture = existingList.picture;
							playlist = expander.setItems(expandedFiles, expandedTitles, expandedDescriptions, expandedTracktypes).build();
						}
					}
				}
				if (expander != null && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
					return;
				} else if (playlist != null) {
					setStatus(PlaylistStatus.EXPANDED);
					// AudioService receives the old list; currentPlaylist is replaced with the
					// expanded one just below.
					AudioService.onPlaylistExpanded(existingList);
					if (playlist != null) {
						Intent done = new Intent();
						done.setAction("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
						done.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						done.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
						broadcastManager.sendBroadcast(done);
					}
					// The save runs after the EXPANDED broadcast, so receivers get
					// PLAYLIST_EXPANDED before PLAYLIST_SAVED or the error.
					if(save) {
						savePlaylist(playlist, filename);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
				return;
			} else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.SAVE".equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// SAVE writes whatever playlist is current at the time the intent is handled.
				final Playlist existingList = currentPlaylist;
				final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
				savePlaylist(existingList, filename);
				return;
			} else if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.CANCEL".equals(action)) {
				// cancelling is handled in onStartCommand
			}
		}
	}
	
	@Override
    public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// onStartCommand runs on the main thread when the intent arrives, before it is queued,
			// so the flags reach work already running on the worker thread. The intent is still
			// passed to super, and onHandleIntent then ignores it.
			if ("net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.action.CANCEL".equals(action)) {
				cancelled = true;
				if(loader != null)
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if(expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
