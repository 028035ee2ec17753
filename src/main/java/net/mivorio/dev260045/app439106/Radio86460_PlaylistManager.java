/*
 * Runs playlist load, expand, save and cancel requests on the IntentService worker thread, one
 * intent at a time, and reports each outcome to in-app receivers through LocalBroadcastManager.
 * Each step records a PlaylistStatus both in a volatile field and in private SharedPreferences, so
 * the static helpers isLoading, isBusy and isExpanding can check progress without a service
 * instance. The playlist being worked on lives in a static field shared across requests: LOAD sets
 * it from a saved file, EXPAND rebuilds it from string-array resources and may save it, and SAVE
 * writes it out. Cancellation arrives through onStartCommand on the main thread, which flags the
 * running loader or builder so the worker sees it once its current step returns.
 */
package net.mivorio.dev260045.app439106;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import net.mivorio.dev260045.app439106.Playlist.PlaylistBuilder;
import net.mivorio.dev260045.app439106.Playlist.PlaylistLoader;
import net.mivorio.dev260045.app439106.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An IntentService subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio86460_PlaylistManager extends IntentService {
        
        /**
         * Carries PlaylistStatus.name() in error and not-loaded broadcasts, so receivers can tell
         * why a request ended.
         */
        public static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";
    public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
    
    public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * 24*60*60*1000 = 86,400,000 ms; a LOAD intent without a max-age extra gets this value,
     * widened to long by getLongExtra.
     */
    public static final int DEFAULT_MAX_AGE_MILLISECS = 24*60*60*1000;//1 day = old stale
    
    public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Built from getActionPrefix(); onHandleIntent and onStartCommand match intents against these
     * by equals().
     */
    private static final String ACTION_LOAD = getActionPrefix()+"action.LOAD";
    private static final String ACTION_EXPAND = getActionPrefix()+"action.EXPAND";
    private static final String ACTION_SAVE = getActionPrefix()+"action.SAVE";
    private static final String ACTION_CANCEL = getActionPrefix()+"action.CANCEL";
      
    /**
     * Every broadcast is sent with CATEGORY_DEFAULT through the local manager, so only receivers
     * in this process see them.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix()+"broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix()+"broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix()+"broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix()+"broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_ERROR = getActionPrefix()+"broadcast.ERROR";
    
        /**
         * Preferences file and key that hold the name of the last PlaylistStatus set by setStatus.
         */
        protected static final String PREFS_NAME = "net.mivorio.dev260045.app439106.Radio86460.PlaylistManager";
    protected static final String KEY_STATUS = "STATUS";
 
        /**
         * Static, so it outlives each service instance; LOAD and EXPAND replace it, while EXPAND
         * and SAVE read it.
         */
        private static Playlist currentPlaylist;
        
        /**
         * Volatile mirror of the last setStatus call; broadcastError and the not-loaded broadcast
         * read it.
         */
        private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
        
        /**
         * Set by a CANCEL request on the main thread and read by the worker; nothing shown clears
         * it, so it holds for the rest of this instance's life.
         */
        private volatile boolean cancelled;
        
        private volatile PlaylistBuilder expander;
        
        private volatile PlaylistLoader loader;
        
        private LocalBroadcastManager broadcastManager;

    public Radio86460_PlaylistManager() {
        super("Radio86460_PlaylistManager");
    }
    
        /**
         * Passes a max age of 0, which loadPlaylist treats as no staleness limit, so any saved
         * file that loads counts as FRESH.
         */
        static Intent createLoadIntent(Context context, String filename){
                Intent intent = new Intent(ACTION_LOAD,null,context,Radio86460_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS,0L);
                return intent;
        }

        public static String getActionPrefix(){
                return "net.mivorio.dev260045.app439106.Radio86460.PlaylistManager.";
        }
        
        /**
         * Returns a playlist only when the file loads and its age is accepted, otherwise null with
         * the reason in status; a cancelled or failed loader leaves the caller's LOADING status
         * unchanged.
         */
        private Playlist loadPlaylist(String filename, long maxAgeMillisecs){
        Playlist playlist = null;
    // The loader is kept in a field so onDestroy and onStartCommand can mark it cancelled while
    // load() runs on the worker thread.
    if(null != (loader = new PlaylistLoader())){
                try{   // try to reload previous saved result from file
                            // Taken before load() so time spent reading the file doesn't add to
                            // the measured age.
                            long now = System.currentTimeMillis();
                            loader.load(this, filename);

                            if((loader.isCancelled())||(loader.isFailed())){
                            }else{
                            
                                // check that results are not stale
                                long ageMillisecs = now - loader.timestamp;
                                // && binds tighter than ||, so maxAge <= 0 accepts any age;
                                // otherwise age must be 0..maxAge. With the default 86,400,000, a
                                // file saved 90,000,000 ms ago is STALE, and a timestamp in the
                                // future (negative age) is also STALE.
                                if((maxAgeMillisecs <= 0) || (ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)){
                                    playlist = loader.getPlaylist(this);
                                    setStatus(PlaylistStatus.FRESH);
                                    // AudioService hears of the playlist here, before
                                    // onHandleIntent replaces currentPlaylist and broadcasts.
                                    AudioService.onPlaylistLoaded(playlist);
                                }else{
                                    setStatus(PlaylistStatus.STALE);
                                }
                            }
                }catch(FileNotFoundException fnfe){
                            setStatus(PlaylistStatus.NOT_FOUND);
                }catch(IOException ioe){
                            ioe.printStackTrace();
                            setStatus(PlaylistStatus.ERROR_LOADING);
                }
    }
    return playlist;
  }
        
            /**
             * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException if
             * the stored string isn't a PlaylistStatus constant name.
             */
            static PlaylistStatus getStoredStatus(ContextWrapper context){
                    PlaylistStatus status = PlaylistStatus.UNKNOWN;
                    SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
                    if((null != prefs)&&(prefs.contains(KEY_STATUS))){
                                status = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
                    }
                    return status;
        }
        
        private void broadcastPlaylistSaved(String filename){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_PLAYLIST_SAVED);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_FILENAME, filename);
            broadcastManager.sendBroadcast(intent);     
        }
        
        /**
         * Reads the status field, so callers set the status first; a null filename or playlist id
         * is left out of the intent.
         */
        private void broadcastError(String filename,String playlistId){
            Intent intent = new Intent();
            intent.setAction(BROADCAST_ERROR);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra(EXTRA_STATUS, status.name());
            if(null != filename){
                    intent.putExtra(EXTRA_FILENAME, filename);
            }
            if(null != playlistId){
                    intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
            }
            broadcastManager.sendBroadcast(intent);     
        }
        
        /**
         * commit() writes synchronously, so once it returns a static reader such as isBusy sees
         * the new value.
         */
        private void storeStatus(String key,PlaylistStatus status){
                SharedPreferences prefs = getSharedPreferences(PREFS_NAME,Context.MODE_PRIVATE);
        if(null != prefs){
                            SharedPreferences.Editor editor = prefs.edit();
                            if(null != editor){
                                editor.putString(key, status.name());
                                editor.commit();
                            }
        }               
        }
        
        /**
         * Updates the in-memory copy first, then persists it for the static query helpers.
         */
        private void setStatus(PlaylistStatus status){
                this.status = status;
                storeStatus(KEY_STATUS,status);
        }
        
        static void setCurrentPlaylist(Playlist playlist){
                currentPlaylist = playlist;
        }
        
        static Playlist getCurrentPlaylist(){
                return currentPlaylist;
        }
        
        /**
         * Null playlist, null or empty filename, or an IOException all end in ERROR_SAVING plus an
         * error broadcast. The loader field is replaced by one wrapping the playlist, and
         * onDestroy leaves it unflagged while status is SAVING.
         */
        private void savePlaylist(Playlist playlist, String filename){
        boolean saved = false;
            
            if((null != playlist) && (null != filename) &&(!"".equals(filename))){
                setStatus(PlaylistStatus.SAVING);
                      
                loader = new PlaylistLoader(playlist);
                if(null != loader){
                        try{
                                loader.save(this, filename);
                                saved = true;
                                setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                        }catch(IOException ioe){
                                ioe.printStackTrace();
                                saved = false;
                        }
                }
            }
        if(!saved){
                setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
        }
        }
        
    static boolean isExpanding(ContextWrapper context){
        PlaylistStatus storedStatus = getStoredStatus(context);
        return (PlaylistStatus.EXPANDING == storedStatus);
    }
        
    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper context){
        PlaylistStatus storedStatus = getStoredStatus(context);
        return ((PlaylistStatus.LOADING == storedStatus)||(PlaylistStatus.EXPANDING == storedStatus));
    }
        
    /**
     * LOADING alone does not count as busy; only SAVING and EXPANDING do.
     */
    static boolean isBusy(ContextWrapper context){
        PlaylistStatus storedStatus = getStoredStatus(context);
        return ((PlaylistStatus.SAVING == storedStatus)||(PlaylistStatus.EXPANDING == storedStatus));
    }
    
    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
            // While a save is running its loader is not flagged; otherwise only a pending or
            // running loader is marked CANCELLED.
            if(PlaylistStatus.SAVING != status){
                    if(null != loader){
                            if((loader.isPending())||(loader.isRunning())){
                                    loader.state = LoaderState.CANCELLED;
                            }
                    }
            }
        if((null != expander) &&((expander.isPending())||(expander.isRunning()))){
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                            // Stored before any checks so static callers see LOADING for the whole
                            // request.
                            setStatus(PlaylistStatus.LOADING);
            
                            String filename = intent.getStringExtra(EXTRA_FILENAME);
                            // Callers of createLoadIntent pass 0 here; other LOAD intents without
                            // the extra fall back to one day.
                            long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
                Playlist playlist = null;
                if((null != filename)&&(!"".equals(filename))){
                                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                }else{
                                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                                    return;
                }
                
                // Checked after loading because a CANCEL can arrive mid-load and set the flag or
                // cancel the loader or builder from the main thread.
                if(cancelled ||
                    ((null != loader)&&(loader.isCancelled()))||
                        ((null != expander)&&(expander.isCancelled()))){//invalidated while loading
                                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                                    return;
                }
                
                boolean isPlayable = (null != playlist);
                if(isPlayable){
                    if(null != playlist){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast so a receiver calling getCurrentPlaylist
                        // gets the new playlist.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }else{
                    // EXTRA_STATUS gives the reason, such as STALE, NOT_FOUND or ERROR_LOADING, or
                    // LOADING when the loader failed without throwing.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);                        
                }
            } else if (ACTION_EXPAND.equals(action)) {
                            setStatus(PlaylistStatus.EXPANDING);
            
                // Works on the shared current playlist; if none is set nothing is built and the
                // request ends in ERROR_EXPANDING.
                Playlist toExpand = currentPlaylist;
                Playlist expanded = null;
                String playlistId = null;
                int filesResID = 0;
                int titlesResID = 0;
                int descriptionsResID = 0;
                int trackTypesResID = 0;
                String filename = null;
                boolean saveAfterExpanding = false;

                if(null != toExpand){
                    playlistId = toExpand.id;
                    filesResID = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    titlesResID = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    descriptionsResID = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    trackTypesResID = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // A missing filename gives null, which passes the empty-string test, so saving
                    // then ends in ERROR_SAVING inside savePlaylist.
                    saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                    if(cancelled){
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                                broadcastError(null, toExpand.id);
                        return;
                    }else{
                                    Resources resources = null;
                        if((null != toExpand)&&(null != (resources = getResources()))){
                                            expander = new PlaylistBuilder(toExpand.id, toExpand.title);
                                            if(null != expander){
                                                    // Each of the four IDs must name a string array;
                                                    // getStringArray throws Resources.NotFoundException
                                                    // for 0 or an unknown ID.
                                                    String files[] = resources.getStringArray(filesResID);
                                                    String titles[] = resources.getStringArray(titlesResID);
                                                    String descriptions[] = resources.getStringArray(descriptionsResID);
                                                    String trackTypes[] = resources.getStringArray(trackTypesResID);
                                            // Copies the source playlist's metadata into the
                                            // builder so the expanded playlist keeps it.
                                            expander.androidId = toExpand.androidId;
                                            expander.picture = toExpand.picture;
                                            expander.description = toExpand.description;
                                                    expanded = expander.setItems(files,titles,descriptions,trackTypes).build();
                                            }
                                    }
                    }
                }
                // A CANCEL during build() cancels the builder; this check drops the result instead
                // of publishing it.
                if((null != toExpand)&&(null != expander)&&(expander.isCancelled())){ // invalidated while expanding
                                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                    return;
                }

                boolean isExpanded = (null != expanded);
                if(isExpanded){
                                    setStatus(PlaylistStatus.EXPANDED);
                    AudioService.onPlaylistExpanded(toExpand);
                    if(null != expanded){
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist changes before the expanded broadcast, and any save runs
                        // after it, so the saved broadcast follows the expanded one.
                        currentPlaylist = expanded;
                                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                    if(saveAfterExpanding){
                    savePlaylist(expanded,filename);
                    }
                }else{
                                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                            // Saves whatever currentPlaylist holds; if it is null, savePlaylist
                            // reports ERROR_SAVING.
                            setStatus(PlaylistStatus.SAVING);
                            final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand()
            }
        }
    }
    
        /**
         * Runs on the main thread before super queues the intent, so a CANCEL takes effect while
         * the worker is still handling an earlier request; the queued CANCEL then reaches
         * onHandleIntent, which does nothing with it.
         */
        @Override
        public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((ACTION_CANCEL.equals(action))){
                cancelled = true;
                if(null != loader){//loader != null
                        loader.state = LoaderState.CANCELLED;
                    }
                if(null != expander){
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels the builder again if it
                // is still pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
        }

}
