/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each step records a PlaylistStatus in the
 * status field and in private shared preferences, so other components can poll progress through
 * readStatus and the is... helpers. A loaded or expanded playlist goes into the static
 * currentPlaylist, which EXPAND and SAVE read, so those actions need a prior load or
 * setCurrentPlaylist call. Cancel intents are caught on the main thread in onStartCommand, which
 * sets the cancelled flag and stops the loader and builder; onHandleIntent checks these after each
 * long step.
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

public class Radio86493_PlaylistManager extends IntentService {
	
	/**
	 * An IntentService must always have a constructor that calls the super constructor. The
	 * string supplied to the super constructor is used to give a name to the IntentService's
	 * background thread.
	 */
	
	public Radio86493_PlaylistManager() {
		super("Radio86493_PlaylistManager");
	}
	
	
	// Internal state
	private volatile Playlist.PlaylistLoader loader;
	/**
	 * Volatile because onStartCommand and onDestroy cancel it on the main thread while
	 * onHandleIntent builds with it on the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set by a cancel intent on the main thread and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager;
	
	// Public state -- use only in ways that preserve consistency
	private static Playlist currentPlaylist;
	/**
	 * The last value passed to setStatus, which the error and not-loaded broadcasts report by enum
	 * name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	
	// Actions
	public static String getActionPrefix() {
		// Also the base of BROADCAST_PREFIX, so action and broadcast names share one prefix.
		return "net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.";
	}
	
	/**
	 * Must stay above the ACTION_ and BROADCAST_ constants built from it, because static fields
	 * are set in textual order.
	 */
	private final static String ACTION_PREFIX = getActionPrefix();
	
	
	private final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	
	// Parameters
	private final static String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.";
	
	private final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
	/**
	 * Milliseconds; a value of 0 or less turns off the staleness check in loadPlaylist.
	 */
	private final static String EXTRA_MAX_AGE_IN_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
	private final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
	
	
	// Support for Expanding Playlists: resource IDs of the string arrays
	private final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
	/**
	 * All four resource-ID extras default to 0 when absent, and getStringArray is then called with
	 * 0.
	 */
	private final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
	private final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
	private final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
	
	
	// Parameters sent with broadcasts
	private final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
	/**
	 * Carries a PlaylistStatus name, which readers can turn back with PlaylistStatus.valueOf.
	 */
	private final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
	
	
	// Broadcasts
	private final static String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	
	private final static String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private final static String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private final static String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private final static String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	
	private final static String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	
	// Preferences
	private final static String PREFERENCES_PLAYLIST_MANAGER = "net.mivorio.dev260045.app439106.Radio86493.PlaylistManager";
	private final static String STATUS = "STATUS";
	
	
	// Helper methods
	static Intent createLoadIntent(Context context, String filename) {
		// Explicit component, so the intent reaches only this service.
		Intent intent = new Intent(ACTION_LOAD, null, context, Radio86493_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 means loads started this way are never reported STALE.
		intent.putExtra(EXTRA_MAX_AGE_IN_MILLISECS, 0L);
		return intent;
	}
	
	/**
	 * Loads the file through a new loader and returns the playlist, or null when the load fails,
	 * is cancelled, is stale or throws; only a fresh playlist sets FRESH and is passed to
	 * AudioService.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		loader = new Playlist.PlaylistLoader();
		Playlist.PlaylistLoader currentLoader = loader;
		Playlist playlist = null;
		if (currentLoader != null) {
			PlaylistStatus errorStatus;
			try {
				// Time is taken before the load, so the load's own duration does not count toward
				// the age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A cancelled or failed load returns null without a new status, so status stays
				// LOADING for the caller's checks.
				if (!loader.isCancelled() && !loader.isFailed()) {
					// A positive max age marks playlists older than that (or dated in the future) as stale.
					long age = now - loader.timestamp;
					// Example: maxAge 86400000 and a timestamp two days old give age 172800000,
					// which is over the limit, so the result is STALE and null.
					if (maxAge > 0L && (age < 0L || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
						return playlist;
					}
					playlist = loader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService learns of the playlist before onHandleIntent sends
					// PLAYLIST_LOADED.
					AudioService.onPlaylistLoaded(playlist);
				}
				return playlist;
			} catch (FileNotFoundException e) {
				// A missing file is told apart from other I/O errors so receivers can tell the
				// cases apart through EXTRA_STATUS.
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(errorStatus);
		}
		return playlist;
	}
	
	/**
	 * Null playlist, null filename or empty filename skips the write and goes straight to
	 * ERROR_SAVING with an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			// Replacing the field lets onStartCommand reach the saving loader; onDestroy leaves it
			// alone while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here is what keeps a successful save off the error path below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		// The filename may be null here; broadcastError then leaves the extra out.
		broadcastError(filename, null);
	}
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Reads the status field, so setStatus must be called first for the broadcast to carry the
	 * right reason.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) intent.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);
	}
	

	/**
	 * Field first, then preferences, so the worker and other components see the same value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatus(STATUS, status);
	}
	
	private void writeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so readStatus in another component sees the value
				// once setStatus returns.
				editor.commit();
			}
		}
	}
	
	
	// Public accessors
	static PlaylistStatus readStatus(ContextWrapper context) {
		// UNKNOWN is returned when nothing has been written yet.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_PLAYLIST_MANAGER, MODE_PRIVATE);
		if (preferences != null && preferences.contains(STATUS)) { // And just assume anything in the preferences file is correct.
			String statusName = preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name());
			// valueOf throws IllegalArgumentException for a stored name that matches no constant,
			// so renaming constants affects values already saved.
			status = PlaylistStatus.valueOf(statusName);
		}
		return status;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isExpanding(ContextWrapper context) {
		// These helpers read preferences rather than the field, so they work from any component
		// without an instance of this service.
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	// Public mutators
	static void setCurrentPlaylist(Playlist playlist) {
		// Static and unsynchronized; the worker thread also writes this field after a load or
		// expand.
		currentPlaylist = playlist;
	}
	
	
	/* "IntentService" code */
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Must be set before any intent is handled, since every broadcast goes through it.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// While saving, the loader is not cancelled; a running builder is cancelled either way.
		if (status != PlaylistStatus.SAVING) {
			if ( loader != null && (loader.isPending() || loader.isRunning()) ) {
				// Cancellation is signalled by setting the loader's state directly, which
				// loadPlaylist and onHandleIntent read through isCancelled.
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if (expander != null && (expander.isPending() || expander.isRunning()) ) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		
		String action = intent.getAction();
		if (ACTION_LOAD.equals(action)) {
			PlaylistStatus iLoadStatus;
			
			// LOADING is written before validation so pollers see work has started even if it
			// fails at once.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// The one-day default applies only when the extra is absent; createLoadIntent always
			// puts 0.
			long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_IN_MILLISECS, 86400000L); // one day
			
			if (filename == null || "".equals(filename)) { // Don't continue
				iLoadStatus = PlaylistStatus.ERROR_LOADING;
				setStatus(iLoadStatus);
				broadcastError(filename, null);
				return;
			}
			
			Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
			
			// Checked after the load so that a cancel arriving during it turns any result into
			// CANCELLED_LOADING.
			if ((cancelled == true) || (loader != null && loader.isCancelled())) {
				iLoadStatus = PlaylistStatus.CANCELLED_LOADING;
				setStatus(iLoadStatus);
				broadcastError(filename, null);
				return;
			}
			if ((cancelled == true) || (expander != null && expander.isCancelled())) {
				iLoadStatus = PlaylistStatus.CANCELLED_LOADING;
				setStatus(iLoadStatus);
				broadcastError(filename, null);
				return;
			}
			
			if (loadedPlaylist != null) { // Was able to get the playlist.
				if (loadedPlaylist != null) {
					Intent intentLoadComplete = new Intent();
					intentLoadComplete.setAction(BROADCAST_PLAYLIST_LOADED);
					intentLoadComplete.addCategory(Intent.CATEGORY_DEFAULT);
					
					// Stored so that later EXPAND and SAVE intents work on this playlist.
					currentPlaylist = loadedPlaylist;
					intentLoadComplete.putExtra(EXTRA_FILENAME, filename);
					intentLoadComplete.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
					
					broadcastManager.sendBroadcast(intentLoadComplete);
				}
				return;
			}
			
			// Reached for stale, missing, unreadable or failed loads; EXTRA_STATUS carries which.
			Intent intentLoadError = new Intent();
			intentLoadError.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
			intentLoadError.addCategory(Intent.CATEGORY_DEFAULT);
			
			intentLoadError.putExtra(EXTRA_STATUS, status.name());
			intentLoadError.putExtra(EXTRA_FILENAME, filename);
			
			broadcastManager.sendBroadcast(intentLoadError);
		} else if (ACTION_EXPAND.equals(action)) {
			Playlist fetchedPlaylist;
			Playlist expandedPlaylist;
			
			setStatus(PlaylistStatus.EXPANDING);
			
			fetchedPlaylist = getCurrentPlaylist();
			
			// Expansion needs a current playlist from an earlier load or setCurrentPlaylist.
			if (fetchedPlaylist == null) {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			
			String fetchedPlaylistId = fetchedPlaylist.id;
			
			// Resource IDs of the string arrays used to expand the playlist
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, so it reaches savePlaylist, which then reports
			// ERROR_SAVING.
			boolean saveAfterExpanding = ( !"".equals(filename) &&
										   intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)   );
			
			if (cancelled == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fetchedPlaylist.id);
				expandedPlaylist = null;
				return;
			} else if (fetchedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// The builder keeps the fetched playlist's id and type, and the lines below
					// copy its title, description, androidId and picture, so only the items are
					// new.
					expander = new Playlist.PlaylistBuilder(fetchedPlaylist.id, fetchedPlaylist.playlistType);
					if (expander != null) {
						String[] files = resources.getStringArray(filesResId);
						String[] titles = resources.getStringArray(titlesResId);
						String[] descriptions = resources.getStringArray(descriptionsResId);
						String[] trackTypes = resources.getStringArray(trackTypesResId);
						Playlist.PlaylistBuilder builder = expander;
						builder.title = fetchedPlaylist.title;
						builder.description = fetchedPlaylist.description;
						builder.androidId = fetchedPlaylist.androidId;
						builder.picture = fetchedPlaylist.picture;
						expandedPlaylist = builder.setItems(files, titles, descriptions, trackTypes).build();
					} else {
						expandedPlaylist = null;
					}
				} else {
					expandedPlaylist = null;
				}
			} else {
				expandedPlaylist = null;
			}
			
			// A cancel that arrives while the builder runs is caught here, before any result is
			// published.
			if (expander != null && expander.isCancelled() == true) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, fetchedPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				// AudioService is notified before the EXPANDED broadcast goes out.
				AudioService.onPlaylistExpanded(fetchedPlaylist); 
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, fetchedPlaylistId);
				return;
			}
			
			if (expandedPlaylist != null) {
				Intent intentLoadComplete = new Intent();
				intentLoadComplete.setAction(BROADCAST_PLAYLIST_EXPANDED);
				intentLoadComplete.addCategory(Intent.CATEGORY_DEFAULT);
				
				// Replacing the current playlist means a following SAVE writes the expanded
				// version.
				currentPlaylist = expandedPlaylist;
				intentLoadComplete.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
				
				broadcastManager.sendBroadcast(intentLoadComplete);
			}
			// savePlaylist sets its own statuses, so status goes EXPANDED, then SAVING, then SAVED
			// or ERROR_SAVING.
			if (saveAfterExpanding == true) savePlaylist(expandedPlaylist, filename);
		} else if (ACTION_SAVE.equals(action)) {
			setStatus(PlaylistStatus.SAVING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			Playlist savePlaylist = getCurrentPlaylist();
			// With no current playlist this ends in ERROR_SAVING and an error broadcast.
			savePlaylist(savePlaylist, filename);
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancelling is handled in onStartCommand().
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Cancel requests are handled here so they take effect while another intent is being processed.
		if (intent != null) {
			String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never cleared, so every intent this instance handles afterwards ends
				// as cancelled.
				cancelled = true;
				
				if (loader != null) loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (expander != null) expander.cancel();
				
				// Stopping the service runs onDestroy, which cancels again, and intents still
				// queued are not handled.
				stopSelf();
			}
		}
		
		// The cancel intent is still queued by super, but onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
