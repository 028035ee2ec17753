package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService that runs LOAD, EXPAND and SAVE requests one at a time on a worker thread,
 * reporting each outcome through local broadcasts and a status persisted to SharedPreferences.
 */
public class Radio86469_PlaylistManager extends IntentService {

	/** Broadcast itents are sent for all application activities. */
	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	/** Current status of PlaylistManager. */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	// Note - should be volatile since it can either be read/written on UI thread
	// or written on the background thread.

	/**
	 * Current playlist.
	 */
	private static Playlist currentPlaylist; // The single current instance of a Playlist.

	/**
	 * Create the PlaylistLoader instance outside the loop so we can cancel load if necessary.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;

	/**
	 * Create the PlaylistBuilder instance outside the loop so we can cancel building if necessary.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * Set if user cancels building/saving.
	 */
	private volatile boolean cancelled;

	/**
	 * Constructor 
	 */
	public Radio86469_PlaylistManager() {
		super("Radio86469_PlaylistManager");
	}

	/** Preference keys for current status. */
	private static final String KEY_STATUS = "STATUS";

	/** Name of the shared preferences holding the status. */
	private static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86469.PlaylistManager";

	/**
	 * Set current status and save persistently to SharedPreferences.
	 */
	private void setStatus(PlaylistStatus newStatus) {

		// The field is set before persisting, so a broadcast sent right after reads the new status
		// even if the commit is slow.
		status = newStatus;
		saveStatus(KEY_STATUS, newStatus);
	}

	/**
	 * Save the provided status associated with a provided key to shared preferences.
	 * @param key Key to be read to retrieve status.
	 * @param newStatus New status to be saved.
	 */
	private void saveStatus(String key, PlaylistStatus newStatus) {

		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();

			if(editor != null) {
				editor.putString(key, newStatus.name());

				// commit() writes synchronously, so a readStatus() from another component after
				// this returns sees the new value.
				editor.commit();
			}
		}
	}

	/**
	 * Read current status from persistent storage. 
	 * @return PlaylistManager status.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {

		// With no stored key the result stays UNKNOWN; a stored name that matches no constant
		// makes valueOf throw IllegalArgumentException.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

		if((prefs != null) && prefs.contains(KEY_STATUS)) {
			String statusAsString = prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name());

			result = PlaylistStatus.valueOf(statusAsString);
		}

		return result;
	}

	/**
	 * Create a PlaylistManager.LOAD intent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Radio86469_PlaylistManager.class);

		loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);

		// An age of 0 turns the age check in loadPlaylist off, so a file loaded through this
		// intent is never reported STALE.
		loadIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

		return loadIntent;
	}

	/**
	 * These constants depend on getActionPrefix(), e.g. ACTION_LOAD is the prefix followed by
	 * "action.LOAD".
	 */
	final static String ACTION_LOAD = getActionPrefix() + "action.LOAD";

	final static String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";

	final static String ACTION_SAVE = getActionPrefix() + "action.SAVE";

	final static String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

	/**
	 * Return the action prefix, IOW everything up to "action.XX".
	 */
	public static String getActionPrefix() {

		return "net.mivorio.dev260045.app439106." + "Radio86469." + "PlaylistManager.";
	}

	/**
	 * Load playlist from a file and return it.
	 * @param filename Where playlist is stored.
	 * @param maxAgeMillisecs Maximum allowable age for playlist to be read from file.
	 * @return A Playlist object or <b>null</b>.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {

		Playlist result = null;

		// Always create a new loader for each file.
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null) {
			try {
				// The time is taken before loading, so the age is measured from the request, not
				// from the end of a slow read.
				long now = System.currentTimeMillis();

				playlistLoader.load(this, filename);

				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {

					long lastModified = playlistLoader.timestamp;
					long age = now - lastModified;

					// A zero or negative maximum disables the check; otherwise a file dated in the
					// future or older than the limit is rejected as STALE and never read.
					if(maxAgeMillisecs > 0) {
						
						if((age < 0L) || (age > maxAgeMillisecs)) {
						// Playlist file was last modified sometime in the future, or is older than allowed.
						result = null;
						setStatus(PlaylistStatus.STALE);

						return result;
					}
					}

					result = playlistLoader.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					// AudioService is told before onHandleIntent broadcasts PLAYLIST_LOADED or
					// stores the current playlist.
					AudioService.onPlaylistLoaded(result);
				}
			} catch (FileNotFoundException e) {
				// A missing file gets its own NOT_FOUND status, distinct from other I/O errors.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * Save a playlist to a file.
	 * @param playlist Playlist to be saved.
	 * @param filename Where the playlist will be stored.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean errorEncountered = false;

		// A null playlist, a null filename or an empty filename skips the write and is reported as
		// ERROR_SAVING.
		final boolean isOK = (playlist != null) && (filename != null)
				&& (filename.equals("") == false);
		if(isOK) {
			setStatus(PlaylistStatus.SAVING);

			try {
				// Assigning the shared loader field lets onStartCommand cancel this save, though
				// onDestroy leaves it alone while status is SAVING.
				playlistLoader = new Playlist.PlaylistLoader(playlist);

				if(playlistLoader != null) {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
			} catch (IOException e) {
				e.printStackTrace();
				errorEncountered = true;
			}
		} else {
			errorEncountered = true;
		}

		if(errorEncountered) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		/** Broadcast itents are sent for all application activities. */
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}

	/**
	 * If service is being destroyed for any reason other than a SAVE operation,
	 * cancel any currently active loader/builder.
	 */
	@Override
	public void onDestroy()
	{
		// A running save is not cancelled here so the file write can finish; the expander is
		// always cancelled.
		if((status != PlaylistStatus.SAVING) && (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader.isRunning())) {
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}

		if((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
	
		if(intent != null) {

			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action)) {
				// LOADING is set before validating the filename so readers see work in progress;
				// it is overwritten with the outcome in every branch.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
				// When the extra is absent the limit defaults to 86400000 ms, i.e. 24 hours.
				long maxAgeMillisecs = intent.getLongExtra(
						"net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);

				Playlist loadedPlaylist = null;

				if((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					// Load a provided playlist.
					loadedPlaylist = loadPlaylist(filename, maxAgeMillisecs);

					// Whether the user cancelled the load operation.
					boolean cancelled = this.cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
							|| ((playlistExpander != null) && playlistExpander.isCancelled());

					// Cancellation also counts the service-wide flag and the expander, so a CANCEL
					// during any earlier step suppresses load broadcasts.
					if(cancelled == false) {
						// Send any notifications for a loaded playlist...
						if(loadedPlaylist != null) {

							if(loadedPlaylist != null) {
								// Broadcast that a playlist has been loaded...
								Intent loadedIntent = new Intent();

								loadedIntent.setAction("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_LOADED");
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

								// The static current playlist is set before broadcasting, so
								// receivers reading getCurrentPlaylist() get this one.
								setCurrentPlaylist(loadedPlaylist);
								loadedIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);

								loadedIntent.putExtra(
										"net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID",
										loadedPlaylist.id);

								broadcastManager.sendBroadcast(loadedIntent);
								// End broadcast PLAYLIST_LOADED
							}
						} else { // loadedPlaylist == null
							// Broadcast that a playlist has not been loaded...
							Intent notLoadedIntent = new Intent();

							notLoadedIntent.setAction("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);

							// status here is whatever loadPlaylist left, e.g. STALE or NOT_FOUND,
							// telling receivers why nothing loaded.
							notLoadedIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
							notLoadedIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);

							broadcastManager.sendBroadcast(notLoadedIntent);
							// End send PLAYLIST_NOT_LOADED
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist unexpandedPlaylist = getCurrentPlaylist();
				String playlistId = null;

				if(unexpandedPlaylist != null) {
					playlistId = unexpandedPlaylist.id;
					// Resource IDs default to 0; getStringArray(0) throws
					// Resources.NotFoundException, so all four extras must be supplied.
					final int filesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", 0);

					final int titlesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", 0);

					final int descriptionsResId = intent.getIntExtra(
							"net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

					final int trackTypesResId = intent.getIntExtra(
							"net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

					final String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");

					// Saving requires a non-empty filename; a null filename still passes here and
					// is then rejected by savePlaylist.
					final boolean saveAfterExpanding = ("".equals(filename) == false)
							&& intent.getBooleanExtra(
									"net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					Playlist expandedPlaylist = null;

					// The cancelled flag is never reset, so after one CANCEL every later EXPAND on
					// this instance is refused.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, unexpandedPlaylist.id);
						return;
					} else {
						if((unexpandedPlaylist != null)) {
							Resources resources = getResources();

							if(resources != null) {
								// Provide all input data needed to create a Playlist.
								playlistExpander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id,
										unexpandedPlaylist.title);

								if(playlistExpander != null) {
									String[] fileNames = resources.getStringArray(filesResId);

									String[] titles = resources.getStringArray(titlesResId);

									String[] descriptions = resources.getStringArray(descriptionsResId);

									String[] trackTypes = resources.getStringArray(trackTypesResId);

									// Build a Playlist.
									playlistExpander.title = unexpandedPlaylist.title;

									playlistExpander.androidId = unexpandedPlaylist.androidId;

									expandedPlaylist = playlistExpander
											.setItems(fileNames, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// Bail out if the user cancelled the build.
					if((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if(expandedPlaylist != null) {
						// Show user that building the playlist succeeded...
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the unexpanded playlist before it is replaced as
						// the current playlist.
						AudioService.onPlaylistExpanded(unexpandedPlaylist);

						// Did the builder return a non-null Playlist?
						if(expandedPlaylist != null) {
							// Broadcast that a playlist has been expanded...
							Intent expandedIntent = new Intent();
	
							expandedIntent.setAction("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
	
							setCurrentPlaylist(expandedPlaylist);
	
							expandedIntent.putExtra(
									"net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID",
									expandedPlaylist.id);
	
							// Send PLAYLIST_EXPANDED.
							broadcastManager.sendBroadcast(expandedIntent);
							// End broadcasting PLAYLIST_EXPANDED
						}
						
						// Saving runs only after the expanded playlist has become current and
						// PLAYLIST_EXPANDED has been sent.
						if(saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else { // unexpandedPlaylist == null
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_SAVE.equals(action)) {
				// Show the user that we're saving...
				setStatus(PlaylistStatus.SAVING);

				// This saves whatever playlist is current; if none has been loaded, savePlaylist
				// reports ERROR_SAVING.
				String filename = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");

				savePlaylist(getCurrentPlaylist(), filename);
			} else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand().
			}
		}
	}

	/**
	 * A CANCEL request is handled immediately instead of being queued behind the running work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// This runs on the main thread as soon as the intent arrives, so it can flag the worker
		// mid-task; the intent is still queued and later ignored by onHandleIntent.
		if((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;

			if(playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if(playlistExpander != null) {
				playlistExpander.cancel();
			}

			// stopSelf() leads to onDestroy, which cancels the loader and expander once more.
			stopSelf();
		}

		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Static, so the current playlist is shared across service instances and outlives this one.
	 */
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	/**
	 * Create a new Broadcast Intent and send a Playlist Saved notification.
	 */
	private void broadcastPlaylistSaved(String fileName)
	{
		Intent savedIntent = new Intent();

		savedIntent.setAction("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.PLAYLIST_SAVED");
		savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

		savedIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", fileName);

		broadcastManager.sendBroadcast(savedIntent);
	}

	/**
	 * Create a new Broadcast Intent and send an Error notification, attaching
	 * a filename and/or Playlist ID if either is provided. Either or both can be
	 * null, or both can non-null.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();

		errorIntent.setAction("net.mivorio.dev260045.app439106.Radio86469.PlaylistManager.broadcast.ERROR");
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);

		// The status sent is the one set just before the call, letting receivers tell load,
		// expand, save and cancel errors apart.
		errorIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());

		if(filename != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		}

		if(playlistId != null) {
			errorIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}

		broadcastManager.sendBroadcast(errorIntent);
	}

	/**
	 * Check a context wrapper's PlaylistManager status to see whether it is expanding.
	 * @param context ContextWrapper on whose behalf PlaylistManager is running. Should be an Activity or an Application.
	 * @return A boolean flag indicating that the status is EXPANDING.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		// Reads the persisted value, so it works from any component without a reference to the
		// service.
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Check a context wrapper's PlaylistManager status to see whether it is loading or expanding.
	 * @param context ContextWrapper on whose behalf PlaylistManager is running. Should be an Activity or an Application.
	 * @return A boolean flag indicating that the status is either LOADING or EXPANDING.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Check a context wrapper's PlaylistManager status to see whether it is saving or expanding.
	 * @param context ContextWrapper on whose behalf PlaylistManager is running. Should be an Activity or an Application.
	 * @return A boolean flag indicating that the status is either SAVING or EXPANDING.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		final PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING);
	}
}
