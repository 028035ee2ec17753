/*
 * Runs playlist work on the IntentService worker thread: loading a stored playlist file, expanding
 * the current playlist from string-array resources, and saving it. Each request updates a status
 * that is held in a volatile field and also written to SharedPreferences under "STATUS", so the
 * static helpers can read it through any ContextWrapper. A load parses the file with
 * Playlist.PlaylistLoader, checks its age, stores the result in the static current playlist, hands
 * it to AudioService and sends a local broadcast. An expand builds a new playlist from that
 * current one, so it needs a successful load first, and it can save the result afterwards. A
 * cancel request is acted on in onStartCommand, because onHandleIntent handles one intent at a
 * time and a queued cancel would only run after the work it targets.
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

public class Radio86480_PlaylistManager extends IntentService {
 
	private static final String ACTION_BASE 
		= "net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.";
    private static final String ACTION_LOAD = ACTION_BASE + "action.LOAD";
    private static final String ACTION_SAVE = ACTION_BASE + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_BASE + "action.CANCEL";
    private static final String ACTION_EXPAND = ACTION_BASE + "action.EXPAND";

    private static final String EXTRA_BASE = "net.mivorio.dev260045.app439106.PlaylistManager.extra.";
    public static final String EXTRA_FILENAME = 
    		EXTRA_BASE + "FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_BASE + "MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = EXTRA_BASE + "STATUS";
    public static final String EXTRA_FILES_RES_ID = 
    		EXTRA_BASE + "FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = 
    		EXTRA_BASE + "TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = 
    		EXTRA_BASE + "TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
    		EXTRA_BASE + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_PLAYLIST_ID =
    		EXTRA_BASE + "PLAYLIST_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
    		EXTRA_BASE + "SAVE_AFTER_EXPANDING";

    private static final String BROADCAST_BASE = 
    		"net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.";
    public static final String BROADCAST_PLAYLIST_LOADED =
    		BROADCAST_BASE + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
    		BROADCAST_BASE + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = 
    		BROADCAST_BASE + "PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED =
    		BROADCAST_BASE + "PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = 
    		BROADCAST_BASE + "ERROR";

    private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86480.PlaylistManager";

    /**
     * Written by onStartCommand on the main thread and read on the worker thread, hence volatile;
     * once set it stays true for the life of this service instance.
     */
    private volatile boolean cancelled;
	

	private LocalBroadcastManager broadcastManager;

	/**
	 * Mirrors the last setStatus call; broadcastError and the not-loaded broadcast copy its name
	 * into EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Replaced on every load and every save; onDestroy and onStartCommand reach the running one
	 * through these fields.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Static, so getCurrentPlaylist and setCurrentPlaylist share one playlist across service
	 * instances and other components.
	 */
	private static Playlist currentPlaylist;

	public Radio86480_PlaylistManager() {
		super("Radio86480_PlaylistManager");
	}

	/**
	 * createLoadIntent
	 * 
	 * @param context
	 * @param filename
	 * @return Intent -- a load request that accepts a cached playlist of any age
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86480_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// loadPlaylist treats any value of zero or below as "no age limit".
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * getActionPrefix
	 * 
	 * @return String -- the prefix shared by the actions and broadcasts of this service
	 */
	public static String getActionPrefix() {
		return ACTION_BASE;
	}

	/* (non-Javadoc)
	 * @see android.app.IntentService#onCreate()
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		
        // Set before any intent is handled, since every broadcast sent from onHandleIntent goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// ask the current loader/expander if there is one, to abort
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null) {
			if (expander.isRunning() || expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}

	 @Override
	protected void onHandleIntent(Intent intent) {
        if (intent == null)
        	return;

 		final String action = intent.getAction();

 		if (ACTION_LOAD.equals(action)) {
 			setStatus(PlaylistStatus.LOADING);
 			final String filename = intent.getStringExtra(EXTRA_FILENAME);
 			// When the extra is absent the limit is one day (24 × 60 × 60 × 1000 ms).
 			final long maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
 			// The error broadcast omits a null filename but carries an empty one.
 			if (filename == null || "".equals(filename)) {
 				setStatus(PlaylistStatus.ERROR_LOADING);
 				broadcastError(filename, null);
 				return;
 			}
 			// loadPlaylist leaves status at FRESH, STALE, NOT_FOUND or ERROR_LOADING and returns
 			// null for anything but a fresh, completed load.
 			Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
 			// If the loader was cancelled or a cancel arrived during loading, any result is
 			// dropped and no LOADED broadcast goes out.
 			if (cancelled || (loader != null && loader.isCancelled()) 
 					|| (expander != null && expander.isCancelled())) {
 				setStatus(PlaylistStatus.CANCELLED_LOADING);
 				broadcastError(filename, null);
 				return;
 			}
 			if (playlist != null) {
 				if (playlist != null) {
	 				Intent newIntent = new Intent();
	 				newIntent.setAction(BROADCAST_PLAYLIST_LOADED);
	 				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 				// The current playlist is replaced before the broadcast goes out, so receivers
	 				// calling getCurrentPlaylist see the new one.
	 				setCurrentPlaylist(playlist);
	 				newIntent.putExtra(EXTRA_FILENAME, filename);
		 			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	 				broadcastManager.sendBroadcast(newIntent);
 				}
 			} else {
 				// send the error broadcast
 				Intent newIntent = new Intent();
 				// Receivers can tell the cause from EXTRA_STATUS; a file two days old against the
 				// one-day default gives STALE.
 				newIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
 				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
 				newIntent.putExtra(EXTRA_STATUS, status.name());
 				newIntent.putExtra(EXTRA_FILENAME, filename);
 				broadcastManager.sendBroadcast(newIntent);
 			}
 		} else if (ACTION_EXPAND.equals(action)) {
 			setStatus(PlaylistStatus.EXPANDING);
 			// Each id must name a string-array resource; Resources.getStringArray throws for an id
 			// that does not.
 			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
 			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
 			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
 			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			// A null filename passes this test because "".equals(null) is false; savePlaylist then
 			// rejects it and reports ERROR_SAVING.
 			boolean save = (!"".equals(filename)
 					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)) ? true : false;
 			String playlistId = null;
 			String[] trackFilenames = null, trackTypes = null, titles = null, descriptions = null;
 			Playlist loadedPlaylist = null, playlist = null;
 			// Expansion always starts from the current playlist; with none set it fails with an
 			// error broadcast carrying neither filename nor id.
 			loadedPlaylist = getCurrentPlaylist();
 			if (loadedPlaylist == null) {
 				setStatus(PlaylistStatus.ERROR_EXPANDING);
 	 			broadcastError(null, null);
 	 			return;
 			}
 			playlistId = loadedPlaylist.playlistId;
 			// load the file, titles and descriptions from the resource_ids (onto the heap)
 			// and then wrap them into a temp Playlist
 			if (cancelled) {
 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	 			broadcastError(null, loadedPlaylist.playlistId);
 				return;
 			} else if (loadedPlaylist != null) {
 				// get the resources and convert them into a temp Playlist
	 			Resources res = getResources();
	 			if (res != null) {
		 	 		// The builder reuses the loaded playlist's id and type, and the next lines
		 	 		// copy its title, description, androidId and picture, so only the items
		 	 		// change.
		 	 		expander = new Playlist.PlaylistBuilder(
		 	 				loadedPlaylist.playlistId, loadedPlaylist.playlistType);
		 	 		if (expander != null) {
			 			trackFilenames = res.getStringArray(filesResId);
			 			titles = res.getStringArray(titlesResId);
			 			descriptions = res.getStringArray(descriptionsResId);
			 			trackTypes = res.getStringArray(trackTypesResId);
			 			expander.title = loadedPlaylist.title;
			 			expander.description = loadedPlaylist.description;
			 			expander.androidId = loadedPlaylist.androidId;
			 			expander.picture = loadedPlaylist.picture;
		 				playlist = expander
		 					.setItems(trackFilenames, titles, descriptions, trackTypes)
		 					.build();
		 	 			}
	 			}
 			}
 			// Catches a cancel from onStartCommand or onDestroy that arrived while build was
 			// running.
 			if (expander != null && expander.isCancelled()) {
 				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
 				broadcastError(null, playlistId);
 				return;
 			}
 			if (playlist != null) {
 				setStatus(PlaylistStatus.EXPANDED);
 				// AudioService receives the playlist as it was before expansion; the expanded one
 				// becomes current just below.
 				AudioService.onPlaylistExpanded(loadedPlaylist);
 				if (playlist != null) {
	 				Intent newIntent = new Intent();
	 				newIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
	 				newIntent.addCategory(Intent.CATEGORY_DEFAULT);
	 				setCurrentPlaylist(playlist);
		 			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.playlistId);
	 				broadcastManager.sendBroadcast(newIntent);
 				}
 				// Saving runs after the EXPANDED broadcast, moving status on to SAVED or
 				// ERROR_SAVING.
 				if (save) {
 					savePlaylist(playlist, filename);
 				}
 			} else {
 				setStatus(PlaylistStatus.ERROR_EXPANDING);
 				broadcastError(null, playlistId);
 			}
 		} else if (ACTION_SAVE.equals(action)) {
 			setStatus(PlaylistStatus.SAVING);
 			String filename = intent.getStringExtra(EXTRA_FILENAME);
 			// save the current playlist under the given filename
 			savePlaylist(getCurrentPlaylist(), filename);
 		} else if (ACTION_CANCEL.equals(action)) {
 			// cancelling is handled in onStartCommand
 		}
	}

	/**
	 * commit writes synchronously, so a readStatus issued right after sees the new value.
	 */
	private void persistStatus(String statusName, PlaylistStatus status) {
        SharedPreferences settings = 
            getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings == null)
        	return;
        SharedPreferences.Editor editor = settings.edit();
        if (editor == null)
        	return;
        editor.putString(statusName, status.name());
        // Commit the edits!
        editor.commit();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread while the worker may still be inside onHandleIntent, which lets
        // the cancel reach the running loader or expander. The intent is still queued by super and
        // onHandleIntent ignores it.
        if (intent != null &&
        		ACTION_CANCEL.equals(intent.getAction())) {
        	cancelled = true;
        	if (loader != null)
        		loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	if (expander != null)
        		expander.cancel();
        	stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
	}
 	private void broadcastPlaylistSaved(String filename) {
 		Intent newIntent = new Intent();
 		newIntent.setAction(BROADCAST_PLAYLIST_SAVED);
 		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		newIntent.putExtra(EXTRA_FILENAME, filename);
 		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * Shared error path for load, expand and save; the status name tells receivers which step
	 * failed.
	 */
	private void broadcastError(String filename, String playlistId) {
 		Intent newIntent = new Intent();
 		newIntent.setAction(BROADCAST_ERROR);
 		newIntent.addCategory(Intent.CATEGORY_DEFAULT);
 		newIntent.putExtra(EXTRA_STATUS, status.name());
 		if (filename != null) 
 			newIntent.putExtra(EXTRA_FILENAME, filename);
 		if (playlistId != null)
 			newIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
 		broadcastManager.sendBroadcast(newIntent);
	}

	/**
	 * getCurrentPlaylist
	 * 
	 * @return Playlist -- the current newest Playlist
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * isExpanding
	 * 
	 * @return boolean true if the Play is expanding, false otherwise
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		// Reads the persisted status rather than the instance field, so it works without a
		// reference to the service.
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING ? true : false;
	}

	/**
	 * isLoadingOrExpanding
	 * 
	 * @return boolean true if the Play is loading or expanding, false otherwise
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING)
				? true : false;
	}

	/**
	 * isSavingOrExpanding
	 * 
	 * @return boolean true if the Play is saving or expanding, false otherwise
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING)
				? true : false;
	}

	/**
	 * loadPlaylist
	 * 
	 * @param filename
	 * @param maxAgeMilliSecs
	 * @return Playlist -- the playlist generated by loading the filename (if OK)
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		Playlist playlist = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// now is taken before loading, so load time does not count toward the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (loader.isCancelled())
					return null;
				if (loader.isFailed())
					return null;
				// Example: with a limit of 3600000 and a timestamp 1000 ms before now, age is 1000
				// and the playlist is FRESH. A timestamp later than now gives a negative age,
				// which is STALE unless the limit is zero or below.
				long age = now - loader.timestamp;
				if (maxAgeMilliSecs <= 0 || (age >= 0 && age <= maxAgeMilliSecs)) {
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// hand the loaded playlist on to the AudioService
					AudioService.onPlaylistLoaded(playlist);
				} else {
					// the stored playlist is older than allowed
					setStatus(PlaylistStatus.STALE);
				}
			} catch (FileNotFoundException fnfe) {
				// A missing file is not an error broadcast here; onHandleIntent reports it as
				// NOT_LOADED with status NOT_FOUND.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	  /**
	   * Reads the same "STATUS" key that setStatus writes; valueOf throws IllegalArgumentException
	   * if the stored string is not a PlaylistStatus constant name.
	   */
	  static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// Restore preferences
        SharedPreferences settings = 
            contextWrapper.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS"))
        	status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	/**
	 * savePlaylist
	 * 
	 * @param internalPlaylist
	 * @param filename
	 */
	private void savePlaylist(Playlist internalPlaylist, String filename) {
		// A null playlist, a null or empty filename, or an IOException all leave saved false and
		// end in ERROR_SAVING.
		boolean saved = false;
		if (internalPlaylist != null 
				&& filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader from the last load; onDestroy checks for SAVING so that this
			// loader is not marked cancelled.
			loader = new Playlist.PlaylistLoader(internalPlaylist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
					saved = true;
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * setCurrentPlaylist
	 * 
	 * @param playlist -- set the current edit buffer to this playlist
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * setStatus
	 * 
	 * @param status
	 */
	private void setStatus(PlaylistStatus status) {
		// Every status change is persisted, so the static is... helpers see each step in turn, for
		// example LOADING then FRESH.
		this.status = status;
		persistStatus("STATUS", status);
	}

}
