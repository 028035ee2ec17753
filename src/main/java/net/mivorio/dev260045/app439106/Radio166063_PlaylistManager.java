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
 * Loads, expands and saves playlists in the background,
 * and makes the current playlist available to callers.
 */
public class Radio166063_PlaylistManager extends IntentService {
	
	/**
	 * Static so the playlist outlives each service instance; IntentService stops itself once its
	 * queue empties, and callers read this through getCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	private volatile PlaylistStatus status;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader fileIO;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set from onStartCommand on the main thread and read by onHandleIntent on the worker thread,
	 * hence volatile.
	 */
	private volatile boolean cancelled;

 	public Radio166063_PlaylistManager() {
		super("Radio166063_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}
 	
 	/**
 	 * Creates an Intent to begin loading the given file as a playlist.
 	 * @param context A Context to use in creating the Intent
 	 * @param filename The name of the file containing the playlist definition
 	 * @return An Intent for use by callers of the loading process
 	 */
 	static Intent createLoadIntent(Context context, String filename) {
 	   	Intent playlistIntent= new Intent("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.LOAD", 
 				null, context, Radio166063_PlaylistManager.class);
 	   	playlistIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
 	   	// A max age of 0 accepts the stored playlist whatever its age
   		playlistIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
 		return playlistIntent;
 	}

 	/**
  	 * Gets the prefix of the Intent actions and broadcasts used by this service.
 	 */
 	public static String getActionPrefix() {
 		return "net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.";
 	}

	/**
	 * Performs a playlist load from specified file.
	 * If maxAgeMillisecs is positive and the stored playlist is older than that 
	 * (or dated in the future), the status is set to STALE and no playlist is returned.
	 * @return The Playlist loaded or null if one couldn't be loaded
	 */
 	private Playlist loadPlaylist(String playlistFilename, long maxAgeMillisecs) {
 		Playlist tempPlaylist = null;

 		// Read the playlist file
		fileIO = new Playlist.PlaylistLoader();
		if (fileIO != null){
			try {
				long timeNow = System.currentTimeMillis();
				fileIO.load(this, playlistFilename);
				
				if (!fileIO.isCancelled() && !fileIO.isFailed()){

					// The clock is read before the file, so a slow read does not count toward the
					// age; a negative age means the stored timestamp lies in the future.
					long playlistAge = timeNow - fileIO.timestamp;
	
					// A maxAgeMillisecs of 0 or less skips the age check entirely.
					if ((maxAgeMillisecs > 0) && ((playlistAge < 0) || (playlistAge > maxAgeMillisecs))){
						setStatus(PlaylistStatus.STALE);
						return tempPlaylist;   
					}
	
					tempPlaylist = fileIO.getPlaylist(this);
					setStatus(PlaylistStatus.FRESH);

					// AudioService is told before the PLAYLIST_LOADED broadcast goes out, and
					// before currentPlaylist is set.
					AudioService.onPlaylistLoaded(tempPlaylist);
				}
		        
			} catch (FileNotFoundException fnfe){
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			} 
		}
		return tempPlaylist;
 	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
    }
 	
 	/**
 	 * Gets the status as stored in the preferences, for all caller and the service to access
 	 */
 	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
 		PlaylistStatus status = PlaylistStatus.UNKNOWN;
     	// Status lives in preferences so callers in other components can read it without binding
     	// to the service.
     	SharedPreferences preferences = contextWrapper.getSharedPreferences("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager",Context.MODE_PRIVATE);
     	if (preferences != null) {
           	if (preferences.contains("STATUS")) {
           		// valueOf throws IllegalArgumentException if the stored name matches no
           		// PlaylistStatus constant.
           		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
           	}
     	}
		return status;
 	}

 	/**
 	 * Lets listening callers know that a playlist has been saved.
 	 * @param filename The name of the file the playlist was saved to
 	 */
 	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		broadcastManager.sendBroadcast(intent);
	}

	/**
	 * Lets listening caller an unrecoverable error occurred while loading/expanding/saving a playlist
	 * @param filename The playlist filename, or null if not known
	 * @param playlistId The playlist id, or null if not known
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The extra carries whatever status was set last, so callers must call setStatus before
		// broadcastError.
		intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}

 	/**
 	 * Sets the status in the preferences, for all caller and the service to access
 	 */
 	private void storeStatus(String key, PlaylistStatus status) {
		SharedPreferences preferences = getSharedPreferences("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously, so the status is on disk before the next step or
				// broadcast runs.
				editor.commit();
			}
		}
		return;
 	}

 	/**
 	 * Saves the current playlist for caller and service to access
 	 * @param playlist The Playlist to save, or null if it wasn't possible to load or expand a playlist
 	 */
 	static void setCurrentPlaylist(Playlist playlist) {
 		currentPlaylist = playlist;
 	}

 	/**
 	 * Saves the given Playlist to a playlist file
 	 */
 	private void savePlaylist(Playlist playlist, String filename) {
 		if ((playlist != null) && (filename != null) && (!filename.equals(""))) {
 			setStatus(PlaylistStatus.SAVING);
 			fileIO = new Playlist.PlaylistLoader(playlist);
 			if (fileIO != null){
 			 	try {
 	        		fileIO.save(this, filename);
 	    			setStatus(PlaylistStatus.SAVED);
 	    			broadcastPlaylistSaved(filename);
 	    			return;
 	        	} catch (IOException ioe) {
 					ioe.printStackTrace();
 				}
 			}
 		}
		// Reached on a null playlist, an empty filename, or a failed write.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
 	}


 	private void setStatus(PlaylistStatus playlistStatus) {
 		this.status = playlistStatus;
       	storeStatus("STATUS", playlistStatus);
		return;
 	}

 	/**
 	 * Gets the current playlist for caller and service to access
 	 * @return A Playlist object, or null if one isn't available
 	 */
 	static Playlist getCurrentPlaylist() {
 		return currentPlaylist;
 	}

	/**
	 * Determine if the service is expanding a playlist
	 * @return true if playlist is still being expanded
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
 	}

	/**
	 * Determine if the service is loading or expanding a playlist
	 * @return true if a playlist is being loaded or is still being expanded
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
 	}
	
	/**
	 * Determine if the service is saving or expanding a playlist
	 * @return true if a playlist is being saved or is still being expanded
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
 	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish so a partly written file is not left behind.
		if ((status != PlaylistStatus.SAVING) && (fileIO != null) && 
				(fileIO.isRunning() || fileIO.isPending())){
			fileIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
		}
		if ((builder != null) && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
		}
	    super.onDestroy(); 
	}
	
	@Override
 	protected void onHandleIntent(Intent playlistIntent) {
 		if (playlistIntent != null){

 			final String action = playlistIntent.getAction();
        	
 	        if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.LOAD".equals(action)) {
 	        	setStatus(PlaylistStatus.LOADING);
  	        	String filename = playlistIntent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
  	        	// When the extra is absent the default is one day (86400000 ms); createLoadIntent
  	        	// always puts 0, which turns the age check off.
  	        	long maxAgeMillisecs = playlistIntent.getLongExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

 	        	if ((filename != null) && (!filename.equals(""))) {
	        		Playlist aPlaylist = loadPlaylist(filename, maxAgeMillisecs);
	        		// Cancellation takes priority over a loaded playlist; a playlist loaded before
	        		// cancelling is dropped and not made current.
	        		if (cancelled || ((fileIO != null) && fileIO.isCancelled()) || ((builder != null) && builder.isCancelled())) {
	        			setStatus(PlaylistStatus.CANCELLED_LOADING);
	        			broadcastError(filename, null);
	        		} else if (aPlaylist != null){
	        			
	        			// Let listening caller know that we loaded/got the playlist.
	        			if (aPlaylist != null) {
	        				Intent intent = new Intent();
	        				intent.setAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_LOADED");
	        				intent.addCategory(Intent.CATEGORY_DEFAULT);
	        				setCurrentPlaylist(aPlaylist);
	        				intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
	        				intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", aPlaylist.id);
	        				broadcastManager.sendBroadcast(intent);
	        			}
	        		} else {
	        			// No playlist could be loaded
	        			Intent intent = new Intent();
	        			intent.setAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
	        			intent.addCategory(Intent.CATEGORY_DEFAULT);
	        			// STATUS tells callers why nothing was loaded: STALE, NOT_FOUND,
	        			// ERROR_LOADING, or LOADING when the read reported an error without
	        			// throwing.
	        			intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS", status.name());
	        			intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", filename);
	        			broadcastManager.sendBroadcast(intent);
	        		}
	        	}
	        	else {
	        		setStatus(PlaylistStatus.ERROR_LOADING);
	        		broadcastError(filename, null);
	        	}
       		} else if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.EXPAND".equals(action)) {
       			Playlist expandedPlaylist = null;
 	        	setStatus(PlaylistStatus.EXPANDING);
 	        	Playlist aPlaylist = getCurrentPlaylist();
	        	String playlistId = null;
 	        	if (aPlaylist != null) {
 	        		playlistId = aPlaylist.id;
        			// Resource ids default to 0; getStringArray then throws
        			// Resources.NotFoundException, which is not caught here.
        			int filesResId = playlistIntent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", 0);
        			int titlesResId = playlistIntent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", 0);
        			int descriptionsResId = playlistIntent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        			int trackTypesResId = playlistIntent.getIntExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        			String filename = playlistIntent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME");
        			boolean saveAfterExpanding = false;
        			// A null filename passes this test, and savePlaylist then reports
        			// ERROR_SAVING.
        			if (!"".equals(filename)) {
        				saveAfterExpanding = playlistIntent.getBooleanExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
        			}
        			// Cancelling here is checked only once, before the build; after that,
        			// cancellation is seen only through builder.isCancelled.
        			if (cancelled) {
        				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	        			broadcastError(null, aPlaylist.id);
        				return;
	        		} else if (aPlaylist != null){
        				// Build a new playlist
    	    			Resources resources = getResources();
    	    			if (resources != null) {
    	    	        	builder = new Playlist.PlaylistBuilder(aPlaylist.id, aPlaylist.title);
    	    	        	if (builder != null) {
    	    	        		String[] files = resources.getStringArray(filesResId);
    	    	        		String[] titles = resources.getStringArray(titlesResId);
    	    	        		String[] descriptions = resources.getStringArray(descriptionsResId);
    	    	        		String[] trackTypes = resources.getStringArray(trackTypesResId);
    	    	        		builder.description = aPlaylist.description;
    	    	        		builder.picture = aPlaylist.picture;
    	    	        		builder.androidId = aPlaylist.androidId;
    	    	        		expandedPlaylist = builder.setItems(files, titles, descriptions, trackTypes).build();
    	    	        	}
    	    			}
	        		} 
  	        		
  	        		// builder may be left over from an earlier EXPAND, so a past cancel can mark
  	        		// this one as cancelled too.
  	        		if ((builder != null) && (builder.isCancelled())) {
  	        			setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        				broadcastError(null, playlistId);
        			} else if (expandedPlaylist != null) {
  	         	    	setStatus(PlaylistStatus.EXPANDED);
  	        			// AudioService is passed the playlist as it was before expansion, not
  	        			// expandedPlaylist.
  	        			AudioService.onPlaylistExpanded(aPlaylist);
  	        			// Let listening caller know that the playlist was expanded.
  	        			if (expandedPlaylist != null) {
  	        				Intent intent = new Intent();
  	        				intent.setAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
  	        				intent.addCategory(Intent.CATEGORY_DEFAULT);
  	        				setCurrentPlaylist(expandedPlaylist);
  	        				intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
  	        				broadcastManager.sendBroadcast(intent);
  	        			}

  	        			// Saving happens after the EXPANDED broadcast, so listeners may receive
  	        			// PLAYLIST_SAVED or ERROR after it.
  	        			if (saveAfterExpanding) {
  	        				savePlaylist(expandedPlaylist, filename);
  	        			}
  	        			
  	        		} else {
  	    	        	setStatus(PlaylistStatus.ERROR_EXPANDING);
  	    				broadcastError(null, playlistId);
  	    	        }
  	        	} else {
  		        	setStatus(PlaylistStatus.ERROR_EXPANDING);
  					broadcastError(null, null);
  		        }
  	       	} else if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.SAVE".equals(action)) {
 	        	setStatus(PlaylistStatus.SAVING);
 	        	Playlist aPlaylist = getCurrentPlaylist();
 	        	String filename = playlistIntent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME"); 

  	        	savePlaylist(aPlaylist, filename);
 	        	
 	        } else if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.CANCEL".equals(action)) {
  	        	// Cancelling is handled in onStartCommand
 	        }
 		}
	}

	@Override
	public int onStartCommand(Intent playlistIntent, int flags, int startId) {
		// Cancel is handled here on the main thread because onHandleIntent runs queued intents one
		// after another, so it would only see CANCEL after the current work had finished.
		if ((playlistIntent != null) && ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.CANCEL".equals(playlistIntent.getAction()))){  
  			cancelled = true;
  			if (fileIO != null) {
  				fileIO.state = Playlist.PlaylistLoader.LoaderState.CANCELLED; 
  			}
  			if (builder != null) {
  				builder.cancel();
  			}
  			// stopSelf drops intents still queued; the running task stops only when its loader or
  			// builder notices the cancel.
  			stopSelf();
		}
		return super.onStartCommand(playlistIntent, flags, startId);
	}
}
