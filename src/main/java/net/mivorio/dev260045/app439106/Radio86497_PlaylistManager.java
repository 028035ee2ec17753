/*
 * Runs playlist work on the IntentService worker thread, one Intent at a time. LOAD reads a
 * playlist file and checks its age. EXPAND builds a new playlist from four string-array resources
 * plus the current playlist's id, type, title, androidId and description. SAVE writes the current
 * playlist to a file. Each step records a PlaylistStatus both in a volatile field and in a private
 * preferences file, so other components can query progress through the static helpers without a
 * service instance, and results go out as local broadcasts. The static currentPlaylist links the
 * actions: a successful load or expansion replaces it, and EXPAND and SAVE read it, so a load or
 * setCurrentPlaylist must come first.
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

/**
 * Service that loads, expands and saves {@link Playlist} objects in the
 * background.
 * <p>
 * Local broadcast Intents are sent to report the progress and results of
 * these operations.
 */
public class Radio86497_PlaylistManager extends IntentService {
	/**
	 * Prefix for actions and broadcast names; extras use the different EXTRA_PREFIX, so an action
	 * string and an extra key never coincide.
	 */
	private static final String PACKAGE_PREFIX = 
			"net.mivorio.dev260045.app439106.Radio86497.PlaylistManager";

	// Prefix shared by all Intent extras
	private static final String EXTRA_PREFIX =
			"net.mivorio.dev260045.app439106.PlaylistManager";
	
    /**
     * LOAD Intents are built by createLoadIntent; CANCEL is acted on in onStartCommand, and
     * onHandleIntent treats it as a no-op.
     */
    private static final String ACTION_LOAD = PACKAGE_PREFIX+".action.LOAD";
    private static final String ACTION_CANCEL = PACKAGE_PREFIX+".action.CANCEL";

    // These are sent to indicate progress, results and errors
    public static final String BROADCAST_EVENT_ERROR = PACKAGE_PREFIX+".broadcast.ERROR"; 
    /**
     * Error broadcasts always carry EXTRA_STATUS with the status name and, when known, the
     * filename and playlist id.
     */
    public static final String BROADCAST_EVENT_PLAYLIST_LOADED = PACKAGE_PREFIX+".broadcast.PLAYLIST_LOADED"; 
    /**
     * Sent when a load ends without a playlist and was not cancelled; EXTRA_STATUS gives the
     * reason.
     */
    public static final String BROADCAST_EVENT_PLAYLIST_NOT_LOADED = PACKAGE_PREFIX+".broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Names the file to load or save; it is also echoed back in load, save and error broadcasts.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX+".extra.FILENAME";
    
    // Used by PlaylistManager caller to obtain string status of loader
    public static final String EXTRA_STATUS = EXTRA_PREFIX+".extra.STATUS";

    // Used by PlaylistManager caller to associate a PlaylistManager broadcast to a Playlist object
    public static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX+".extra.PLAYLIST_ID";
    /**
     * EXPAND and SAVE are public, unlike LOAD and CANCEL, so callers build those Intents
     * themselves with the extras below.
     */
    public static final String ACTION_SAVE = PACKAGE_PREFIX+".action.SAVE";
    public static final String ACTION_EXPAND = PACKAGE_PREFIX+".action.EXPAND";
    public static final String BROADCAST_EVENT_PLAYLIST_SAVED = PACKAGE_PREFIX+".broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_EVENT_PLAYLIST_EXPANDED = PACKAGE_PREFIX+".broadcast.PLAYLIST_EXPANDED";
    /**
     * Resource ids of string arrays read by EXPAND; each one is passed to Resources.getStringArray
     * and defaults to 0 when missing, so callers must supply a valid id for all four.
     */
    public static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX+".extra.FILES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX+".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX+".extra.TITLES_RES_ID";

    public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX+".extra.DESCRIPTIONS_RES_ID";

    /**
     * With an empty filename no save is tried; with no filename at all the save is tried and ends
     * in ERROR_SAVING.
     */
    public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX+".extra.SAVE_AFTER_EXPANDING";

    // The maximum age of a cached playlist file
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX+".extra.MAX_AGE_MILLISECS";
    // Default maximum age when the load Intent gives none (one day)
    private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
    // Preferences file holding the last known playlist status
    private static final String PREF_FILE = PACKAGE_PREFIX;
    /**
     * Key in PREF_FILE under which setStatus stores the enum name.
     */
    private static final String PREF_PLAYLIST_STATUS = "STATUS";
    
    // Shared with other components through the static accessors
    private static Playlist currentPlaylist;
    
    // Loader...
    private volatile Playlist.PlaylistLoader fileHandler;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and cancel the loader
     * and builder that the worker thread created.
     */
    private volatile Playlist.PlaylistBuilder expander;
    
    // Local broadcast manager for sending broadcast Intents to live receivers
    private LocalBroadcastManager broadcastManager;
   
    /**
     * Mirrors the last status written to preferences; the worker thread writes it and onDestroy
     * reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Set to true when cancelling a loader
    private volatile boolean cancelled;

    /**
     * The name given to IntentService labels its worker thread.
     */
    public Radio86497_PlaylistManager() {
        super("Radio86497_PlaylistManager");
    }

    /**
     * Create an Intent to start a playlist loader.
     */
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit Intent aimed at this service class, so the private ACTION_LOAD reaches only it.
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio86497_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 switches off the staleness check in loadPlaylist, so files loaded through
        // this Intent are used however old; the one-day default applies only when the extra is
        // absent.
        long maxAgeMillis = 0L;
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMillis);
        return intent;
    }
    
	/**
	 * Receivers can match every action and broadcast name of this service by this prefix, since
	 * each of them starts with PACKAGE_PREFIX plus a dot.
	 */
	public static String getActionPrefix() {
		return PACKAGE_PREFIX+".";
	}

    /**
     * Returns the loaded playlist, or null when the file is missing, unreadable or too old, or
     * when the loader was cancelled or failed; every outcome except the last sets a matching
     * status.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        fileHandler = new Playlist.PlaylistLoader();
        if (fileHandler != null) {
            try {
                // Taken before loading, so the time spent loading does not count toward the file's
                // age.
                long now = System.currentTimeMillis();
                fileHandler.load(this, filename);
                // No status is set here: a cancelled load becomes CANCELLED_LOADING in
                // onHandleIntent, while a failed load that is not also cancelled is broadcast as
                // not loaded with the status still LOADING.
                if (fileHandler.isCancelled() || fileHandler.isFailed()) {
                	return playlist;
                }
                long loadTime = fileHandler.timestamp;
                long ageInMillis = now - loadTime;
                // Example: with maxAgeMillis 86400000 and a file stamped 90000000 ms ago, the age
                // exceeds the limit and STALE is set; a stamp in the future gives a negative age
                // and is STALE too.
                if (maxAgeMillis > 0 && (ageInMillis < 0 || ageInMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return playlist; // null - file found but too old
                }
                // Inflate playlist object from loaded file data
                playlist = fileHandler.getPlaylist(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService hears about the playlist here, before onHandleIntent runs its
                // cancel checks, stores it as current and broadcasts it.
                AudioService.onPlaylistLoaded(playlist);
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reads the persisted status, so it works from any component even while the service is not
     * running; returns UNKNOWN when nothing was ever stored.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus retVal = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs =
                contextWrapper.getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(PREF_PLAYLIST_STATUS)) {
        		// The stored string was written from an enum name by setStatus, so valueOf maps it
        		// back.
        		retVal = PlaylistStatus.valueOf(prefs.getString(PREF_PLAYLIST_STATUS, 
        				PlaylistStatus.UNKNOWN.name()));
        	}
        }
        return retVal;
    }

    /**
     * Save broadcasts carry only the filename, not the playlist id.
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EVENT_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);	
	}
    
    private void broadcastError(String filename, String id) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_EVENT_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The status name lets receivers tell which operation failed, for example ERROR_SAVING
        // versus CANCELLED_EXPANDING.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (id != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, id);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Save playlist status in persistent storage
     */
    private void writeStatusPref(String key, PlaylistStatus playlistStatus) {
        SharedPreferences prefs =
                getSharedPreferences(PREF_FILE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, playlistStatus.name());
                // commit writes to disk before returning; this runs on the worker thread for
                // status changes made there.
                editor.commit();
            }
        }
	}

	/**
	 * Lets other components choose the playlist that EXPAND and SAVE act on.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		Radio86497_PlaylistManager.currentPlaylist = playlist;
	}

	/**
	 * Ends either in SAVED with a saved broadcast or in ERROR_SAVING with an error broadcast; a
	 * null playlist, a null or empty filename, or an IOException all take the error path.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
        	setStatus(PlaylistStatus.SAVING);
            // Replaces fileHandler with a loader wrapping the playlist to write; onDestroy leaves
            // it alone while status is SAVING.
            fileHandler = new Playlist.PlaylistLoader(playlist);
            if (fileHandler == null) {
            	return;
            }
            try {
				fileHandler.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// Returning here skips the error reporting below.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Every status change goes through here so the field and the stored preference stay in step.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		writeStatusPref(PREF_PLAYLIST_STATUS, status);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Reads preferences, not the field, so it works without a service instance.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.LOADING ||
            playlistStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus playlistStatus = getStatus(contextWrapper);
		return playlistStatus == PlaylistStatus.SAVING ||
            playlistStatus == PlaylistStatus.EXPANDING;
	}

    /** {@inheritDoc} */
	@Override
    public void onCreate() {
        super.onCreate();
    
        // Set up before any Intent is handled, since every broadcast sent by this service goes
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /** {@inheritDoc} */
    @Override
    public void onDestroy() {
    	// Cancel any pending downloads; a running save is left to finish
    	if (status != PlaylistStatus.SAVING &&
    			fileHandler != null && 
    			(fileHandler.isRunning() || fileHandler.isPending())) {
    		fileHandler.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	// If we are in an expander
        if (expander != null && (expander.isRunning() || expander.isPending())) {
        	expander.cancel();
        }
    	super.onDestroy();
    }

    /**
     * Intent handler method.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may deliver a null Intent, which is skipped.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 
                	DEFAULT_MAX_AGE_MILLISECS);
                // A missing or empty filename is reported as ERROR_LOADING without creating a
                // loader.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                } else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Any of three cancel signals, the service flag, the loader state or the
					// builder state, turns the result into CANCELLED_LOADING even when a playlist
					// was loaded.
					if (!cancelled && (fileHandler == null || !fileHandler.isCancelled())
							&& (expander == null || !expander.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent
										.setAction(BROADCAST_EVENT_PLAYLIST_LOADED);
								broadcastIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// The loaded playlist becomes current only after the cancel
								// checks, so a cancelled load never replaces it.
								Radio86497_PlaylistManager.currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME,
										filename);
								broadcastIntent.putExtra(
										EXTRA_PLAYLIST_ID,
										playlist.id);
								broadcastManager
										.sendBroadcast(broadcastIntent);
							}
						} else {
							// EXTRA_STATUS carries the reason left by loadPlaylist, such as STALE,
							// NOT_FOUND or ERROR_LOADING.
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_EVENT_PLAYLIST_NOT_LOADED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							broadcastIntent.putExtra(EXTRA_STATUS,
									status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME,
									filename);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
            } else if (ACTION_EXPAND.equals(action)) {
				// Expand track metadata resources listed in current playlist
            	// Read in specified array resources to build a new Playlist

            	setStatus(PlaylistStatus.EXPANDING);
            	// Expansion builds a new Playlist rather than changing the current one.
            	Playlist playlist = null;
            	// This local shadows the static field of the same name and keeps the playlist from
            	// before expansion for the rest of this branch.
            	Playlist currentPlaylist = getCurrentPlaylist();
            	if (currentPlaylist == null) {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	} else {
            		 // Get the mapping ids from the call.
            		String playlistId = currentPlaylist.id; 
            		int filesResId = intent.getIntExtra(
            				EXTRA_FILES_RES_ID, 0);
            		int titlesResId = intent.getIntExtra(
            				EXTRA_TITLES_RES_ID, 0);
            		int descriptionsResId = intent.getIntExtra(
            				EXTRA_DESCRIPTIONS_RES_ID, 0);
            		int trackTypesResId = intent.getIntExtra(
            				EXTRA_TRACK_TYPES_RES_ID, 0);
            		String filename = intent.getStringExtra(EXTRA_FILENAME);
            		// A missing filename still sets saveAfterExpanding when the extra is true, and
            		// savePlaylist then reports ERROR_SAVING; only an empty filename turns saving
            		// off.
            		boolean saveAfterExpanding = !"".equals(filename) &&
            				intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					// A cancel received before building ends the branch with CANCELLED_EXPANDING
					// and nothing is built.
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (currentPlaylist != null) {
	            		Resources resources = getResources();
	            		if (resources != null) {
	            			// The builder is stored in the expander field before building, so
	            			// onStartCommand and onDestroy can reach it.
	            			expander = new Playlist.PlaylistBuilder(currentPlaylist.id, 
	            					currentPlaylist.playlistType);
	            			if (expander != null) {
	            				String[] networks = resources
	            						.getStringArray(filesResId);
	            				String[] titles = resources
	            						.getStringArray(titlesResId);
	            				String[] descriptions = resources
	            						.getStringArray(descriptionsResId);
	            				String[] trackTypes = resources
	            						.getStringArray(trackTypesResId);
	            				// Set up Playlist's provenance.
	            				Playlist.PlaylistBuilder builder = expander;
	            				builder.title = currentPlaylist.title;
	            				builder.androidId = currentPlaylist.androidId;
	            				builder.description = currentPlaylist.description;
	            				
	            				// The arrays go in the order files, titles, descriptions, track
	            				// types, each read from the caller's resource id.
	            				playlist = builder
	            					// Pass in the resource arrays
	            					.setItems(networks, titles, descriptions, trackTypes)
	            					.build();
	            			}
	            		}
	            	}
					// A cancelled builder takes priority over a built playlist: status becomes
					// CANCELLED_EXPANDING and nothing is stored.
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// Receives the old playlist through the shadowing local, before the static
						// field is replaced below.
						AudioService.onPlaylistExpanded(currentPlaylist);
						if (playlist != null) {
							Intent broadcastIntent = new Intent();
							broadcastIntent
									.setAction(BROADCAST_EVENT_PLAYLIST_EXPANDED);
							broadcastIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Assigns the static field, not the local, so later SAVE and EXPAND
							// Intents use the expanded playlist.
							Radio86497_PlaylistManager.currentPlaylist = playlist;
							// The new playlist will not have a filename yet,
							// but include the id to correctly associate
							// the broadcast with the original playlist
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							broadcastManager
									.sendBroadcast(broadcastIntent);
						}
						// Runs on the same thread right after the expanded broadcast, so that
						// broadcast always comes before the saved or error one.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current when this Intent is handled, which may be one
            	// that an earlier queued LOAD or EXPAND put there.
            	setStatus(PlaylistStatus.SAVING);
            	// Save current playlist object in persistent storage
            	String filename = intent.getStringExtra(EXTRA_FILENAME);
            	Playlist playlist = getCurrentPlaylist();
            	savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
            	// No op
            }
        }
    }

    /** {@inheritDoc} */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
    {
		// Runs on the main thread as each Intent arrives, before it is queued, so a CANCEL takes
		// effect while an earlier Intent is still being handled.
		if (intent != null && 
				ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	// Cancel any pending download
        	if (fileHandler != null) {
        		fileHandler.state = 
        				Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	// Cancel any pending expansion
            if (expander != null) {
            	expander.cancel();
            }
            // stopSelf without a start id asks the service to stop, which leads to onDestroy and
            // its own cancel checks.
            stopSelf();
		}
        // Every Intent, CANCEL included, is still passed on to be queued; onHandleIntent ignores
        // CANCEL.
        return super.onStartCommand(intent, flags, startId);
    }

}
