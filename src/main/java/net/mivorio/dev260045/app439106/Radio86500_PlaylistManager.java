/*
 * Runs playlist load, expand and save requests one at a time on the worker thread of an
 * IntentService, and reports each outcome as a local broadcast. Every step passes through
 * setStatus, which updates the in-memory status and also writes it to SharedPreferences, so the
 * static isExpanding-style checks can answer without a service instance. A loaded or expanded
 * playlist becomes the static currentPlaylist, which later expand and save requests read. A cancel
 * request is caught in onStartCommand, before it reaches the queue, and it flags the loader and
 * builder that the worker thread is running.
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

public class Radio86500_PlaylistManager extends IntentService {

	/**
	 * Preferences file that holds the persisted status under the key "STATUS", written by
	 * persistStatus and read by readStatus.
	 */
	private static final String PREFSNAME = "net.mivorio.dev260045.app439106.Radio86500.PlaylistManager";

	/**
	 * Volatile because the worker thread assigns these helpers while onStartCommand and onDestroy
	 * read them on the main thread to cancel work in progress.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	private android.support.v4.content.LocalBroadcastManager broadcastManager;

	// Status
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status; setStatus keeps it equal to the persisted value, and
	 * error broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// The playlist
	private static Playlist currentPlaylist;
	
	/**
	 * Public so receivers can build the same action strings the constants below are built from.
	 */
	public static String getActionPrefix() {
		return "net.mivorio.dev260045.app439106.Radio86500.PlaylistManager.";
	}

	// Broadcast Playlist manager actions
	private static final String ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTLOADED =
			getActionPrefix() + "broadcast.PLAYLIST_LOADED";
	
	private static final String ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTSAVED =
			getActionPrefix() + "broadcast.PLAYLIST_SAVED";
	
	private static final String ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTEXPANDED =
			getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";

	private static final String ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTNOTLOADED =
			getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
	
	
	private static final String ACTION_BROADCAST_PLAYLISTMANAGER_ERROR =
			getActionPrefix() + "broadcast.ERROR";
	
	// Load playlist & cancel the current work
	private static final String ACTION_PLAYLISTMANAGER_LOAD
		 = getActionPrefix() + "action.LOAD";
	
	private static final String ACTION_PLAYLISTMANAGER_CANCEL
		 = getActionPrefix() + "action.CANCEL";
	
	// Save playlist
	private static final String ACTION_PLAYLISTMANAGER_SAVE
		 = getActionPrefix() + "action.SAVE";
	
	// Expand (build) playlist
	private static final String ACTION_PLAYLISTMANAGER_EXPAND
		 = getActionPrefix() + "action.EXPAND";

	// Common Extra
	private static final String EXTRA_PLAYLISTMANAGER_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
	
	// Load extras
	private static final String EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// Expand extras
	private static final String EXTRA_PLAYLISTMANAGER_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	// Extra to save after expanding
	private static final String EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	// Extra to set the status in error and not-loaded broadcasts
	private static final String EXTRA_PLAYLISTMANAGER_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

	// Extra to pass the playlist id in broadcasts
	private static final String EXTRA_PLAYLISTMANAGER_PLAYLISTID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
	
	public Radio86500_PlaylistManager() {
		super("Radio86500_PlaylistManager");
	}

	// Intent to load a file
	static Intent createLoadIntent(Context context, String filename){
		// Explicit intent aimed at this service, so it ends up in onHandleIntent's load branch.
		Intent it = new Intent(ACTION_PLAYLISTMANAGER_LOAD,null,context,Radio86500_PlaylistManager.class);
		it.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
		// extra gets the one-day default in onHandleIntent instead.
		it.putExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, (long) 0);
		
		return it;
	}
	
	// Load a playlist
	private Playlist loadPlaylist(String filename, long maxAgeMilli) {
		// Stays null unless the file loads, is not cancelled and passes the age check; the status
		// set here tells the caller which case happened.
		Playlist result = null;

		// Kept in the field, not a local, so a cancel arriving on the main thread can mark this
		// loader.
		playlistLoader = new Playlist.PlaylistLoader();
		
		if(playlistLoader != null) {
			try {
				// Taken before reading, so the time spent reading does not count toward the file's
				// age.
				long currentTime = System.currentTimeMillis();
				
				// Read the playlist file
				playlistLoader.load(this,filename);

				if(!playlistLoader.isCancelled() && !playlistLoader.isFailed()){
					// Example: with the default max age of 86 400 000 ms, a file stamped 90 000
					// 000 ms ago is STALE, while one stamped 1 000 ms ago is FRESH.
					long fileAge = currentTime - playlistLoader.timestamp;
					
					// A negative age, meaning a timestamp later than now, is also treated as stale
					// whenever a max age is set.
					if(maxAgeMilli > 0 && (fileAge < 0 || fileAge > maxAgeMilli)){
						// Loaded playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// Load was successful
						result = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						
						// AudioService learns of the playlist before the caller sends the loaded
						// broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}

			} catch (FileNotFoundException e) {
				// A missing file gets its own status, so receivers can tell it apart from a read
				// error.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
			
		}
		
		return result;
	}
	
	static PlaylistStatus readStatus(ContextWrapper cw){
		// Stays UNKNOWN when nothing has been persisted yet.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences settings;
		settings = cw.getSharedPreferences(PREFSNAME,MODE_PRIVATE);
		if(settings != null){
			
			if(settings.contains("STATUS")){
				String statusName = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
				// The stored string is an enum name written by persistStatus, so valueOf maps it
				// back to the same constant.
				result = PlaylistStatus.valueOf(statusName);
			}
		}

		return result;
	}
	
	private void broadcastPlaylistSaved(String filename){
		Intent it = new Intent();

		it.setAction(ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTSAVED);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		it.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
		
		broadcastManager.sendBroadcast(it);
	}

	private void broadcastError(String filename, String playlistId){
		Intent it = new Intent();

		it.setAction(ACTION_BROADCAST_PLAYLISTMANAGER_ERROR);
		it.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status that setStatus set just before this call, so receivers can tell
		// cancellation from a failure.
		it.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, status.name());
		if(filename != null){
			it.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
		}
		
		if(playlistId != null){
			it.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLISTID, playlistId);
		}
		
		broadcastManager.sendBroadcast(it);
	}

	/**
	 * commit writes synchronously, so a readStatus call made right after setStatus returns sees
	 * the new value.
	 */
	private void persistStatus(String key, PlaylistStatus value){
		SharedPreferences sprefs;
		sprefs = getSharedPreferences(PREFSNAME,MODE_PRIVATE);
		if(sprefs != null){
			SharedPreferences.Editor editor = sprefs.edit();
			if(editor != null){
				editor.putString(key, value.name());
				editor.commit();
			}
		}
		
	}

	// Save the playlist
	private void savePlaylist(Playlist playlist, String filename) {
		// Only a non-null playlist and a non-empty filename get past this check; anything else,
		// and any IOException, falls through to ERROR_SAVING.
		if(playlist != null && filename != null && !"".equals(filename)){

			setStatus(PlaylistStatus.SAVING);
			// Stored in the shared loader field; while the status is SAVING, onDestroy leaves it
			// running.
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null) {
				try {
					playlistLoader.save(this,filename);
					setStatus(PlaylistStatus.SAVED);

					broadcastPlaylistSaved(filename);
					// Returning here skips the error status and error broadcast below.
					return;

				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	
	/**
	 * The field is set before persisting, so a broadcast built right after this call reads the
	 * same status.
	 */
	private void setStatus(PlaylistStatus value) {
		status = value;
		persistStatus("STATUS", value);
	}
	

	static void setCurrentPlaylist(Playlist playlist){
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These checks read the persisted status, not the field, so any component with a Context can
	 * call them.
	 */
	static boolean isExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		if(status == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}

	static boolean isLoadingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		if(status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}


	static boolean isSavingOrExpanding(ContextWrapper cw){
		PlaylistStatus status = readStatus(cw);
		if(status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING) {
			return true;
		}
		
		return false;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		
		// Has to be ready before the first onHandleIntent, since every broadcast helper uses it.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// If any loaders are running, cancel them
		// (unless the current status is "saving")
		if(status != PlaylistStatus.SAVING && playlistLoader != null){
			if(playlistLoader.isRunning() || playlistLoader.isPending()){
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}
		if(playlistExpander !=null){
			if(playlistExpander.isRunning() || playlistExpander.isPending()){
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}


	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService calls this on one worker thread, one intent at a time, in arrival order.
		if(intent != null){
			final String action = intent.getAction();

			// Playlist load action
			if(ACTION_PLAYLISTMANAGER_LOAD.equals(action)){
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
				// Default of 1000*60*60*24 = 86 400 000 ms, one day, used only when the intent
				// lacks the extra.
				final long maxAgeMilli = intent.getLongExtra(EXTRA_PLAYLISTMANAGER_MAX_AGE_MILLISECS, (long)(1000*60*60*24));
			
				if(filename != null && !"".equals(filename)){
					Playlist playlist = loadPlaylist(filename, maxAgeMilli);

					// Action cancelled
					if(cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					
					// Playlist loaded
					else if(playlist != null){
						// Broadcast that the load was successful
						if(playlist != null){
							Intent it = new Intent();

							it.setAction(ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTLOADED);
							
							it.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the current playlist
							currentPlaylist = playlist;
							
							it.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
							it.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLISTID, playlist.id);
							
							broadcastManager.sendBroadcast(it);
						}
					}
					
					// Playlist not loaded
					else {
						Intent it = new Intent();
						
						it.setAction(ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTNOTLOADED);
						
						it.addCategory(Intent.CATEGORY_DEFAULT);
						// Here the status is STALE, NOT_FOUND or ERROR_LOADING from loadPlaylist,
						// or still LOADING if the loader failed without throwing.
						it.putExtra(EXTRA_PLAYLISTMANAGER_STATUS, status.name());
						it.putExtra(EXTRA_PLAYLISTMANAGER_FILENAME, filename);
						
						broadcastManager.sendBroadcast(it);
					}
				}
				// No filename provided
				else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}

			// Playlist Expand action
			else if(ACTION_PLAYLISTMANAGER_EXPAND.equals(action)){
				setStatus(PlaylistStatus.EXPANDING);
				
				// Read once, so this branch works on one playlist even if setCurrentPlaylist is
				// called meanwhile.
				Playlist current = currentPlaylist;
				String playlistId = null;
				
				// Expand the current playlist
				if(current != null){
					playlistId = current.id;
					
					// Each id defaults to 0 when the extra is missing.
					final int files_res_id = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_FILES_RES_ID,0);
					final int titles_res_id = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TITLES_RES_ID,0);
					final int descriptions_res_id = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_DESCRIPTIONS_RES_ID,0);
					final int track_types_res_id = intent.getIntExtra(EXTRA_PLAYLISTMANAGER_TRACK_TYPES_RES_ID,0);
					final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
					boolean saveAfterExpanding = false;
					
					// The save flag is read only when the filename is not the empty string;
					// savePlaylist still checks the filename again.
					if(!"".equals(filename)){
						saveAfterExpanding = intent.getBooleanExtra(EXTRA_PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false);
					}
					
					Playlist playlist = null;
					
					// Action cancelled?
					if(cancelled){
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,current.id);
						return;
					}
					
					// Build a playlist if the current playlist is not null
					else if(current != null) {
						Resources res = getResources();
						if(res != null){
							
							// The builder gets the current playlist's id and title, and the other
							// metadata is copied onto it below, so only the items change.
							playlistExpander = new Playlist.PlaylistBuilder(current.id, current.title);
							
							if(playlistExpander != null){
								final String[] files = res.getStringArray(files_res_id);
								final String[]  titles = res.getStringArray(titles_res_id);
								final String[]  descriptions = res.getStringArray(descriptions_res_id);
								final String[]  track_types = res.getStringArray(track_types_res_id);
								
								playlistExpander.description = current.description;
								playlistExpander.title = current.title;
								playlistExpander.androidId = current.androidId;
								playlistExpander.picture = current.picture;
								playlist = playlistExpander.setItems(files, titles, descriptions, track_types).build();
							}
						}
					}

					// Action cancelled?
					if(playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					}
					
					// Successfully created playlist
					else if(playlist != null){
						setStatus(PlaylistStatus.EXPANDED);
						
						// AudioService receives the playlist as it was before expansion, since
						// currentPlaylist is replaced only below.
						AudioService.onPlaylistExpanded(current);
						
						// Broadcast that the expansion was successful
						if(playlist != null){
							Intent it = new Intent();

							it.setAction(ACTION_BROADCAST_PLAYLISTMANAGER_PLAYLISTEXPANDED);
							
							it.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Set the current playlist
							currentPlaylist = playlist;
							
							it.putExtra(EXTRA_PLAYLISTMANAGER_PLAYLISTID, playlist.id);
							
							broadcastManager.sendBroadcast(it);
						}
						
						// Saving happens after the expanded broadcast, so receivers get that
						// broadcast first and then a saved or error broadcast.
						if(saveAfterExpanding){
							savePlaylist(playlist,filename);
						}
					}
					// Error occured
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
					
				}
				else {
					// With no current playlist there is nothing to expand, so the error carries
					// neither a filename nor an id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			}
			
			// Playlist cancel action (handled in onStartCommand)
			else if(ACTION_PLAYLISTMANAGER_CANCEL.equals(action)){
				
			}
				
			// Playlist save action
			else if(ACTION_PLAYLISTMANAGER_SAVE.equals(action)){
				setStatus(PlaylistStatus.SAVING);
				
				// Saves whatever playlist is current at this point, which may be the one just
				// loaded or expanded.
				Playlist current = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_PLAYLISTMANAGER_FILENAME);
				
				savePlaylist(current,filename);
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread before the intent is queued, so a cancel reaches a load or
		// expand that is still running.
		if(intent != null
				&& ACTION_PLAYLISTMANAGER_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			
			if(playlistLoader != null){
				playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			
			if(playlistExpander != null){
				playlistExpander.cancel();
			}
			
			// Stopping the service also leads to onDestroy, which cancels the helpers once more.
			stopSelf();
		}
		// The cancel intent is still queued by the superclass and later reaches the empty cancel
		// branch.
		return super.onStartCommand(intent, flags, startId);
	}
}
