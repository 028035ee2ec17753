/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome through local broadcasts. Every stage change goes through setStatus,
 * which stores it both in a volatile field and in a private SharedPreferences entry under
 * "STATUS". That lets other components check progress with readStatus and the is... helpers
 * without binding to the service. The loaded or expanded playlist lives in a static field that
 * expand and save read, so they only have something to work on after a load, an expand or
 * setCurrentPlaylist has set it. A cancel intent is caught in onStartCommand on the main thread
 * and sets flags that the worker checks after each long step.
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

public class Radio86442_PlaylistManager extends IntentService {

   // Playlist manager actions:
   public static final String ACTION_BROADCAST_LOAD_PLAYLIST = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.LOAD";
   public static final String ACTION_BROADCAST_EXPAND_PLAYLIST = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.EXPAND";
   public static final String ACTION_BROADCAST_SAVE_PLAYLIST = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.SAVE";
   /**
    * This action does its work in onStartCommand, before it is queued, so it can take effect while
    * another request is still running on the worker thread.
    */
   public static final String ACTION_BROADCAST_CANCEL_SAVE_OR_EXPAND = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.action.CANCEL";

   // Extras used in playlist manager intents:
   public static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
   public static final String EXTRA_FILENAME = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
   public static final String EXTRA_SAVE_AFTER_EXPANDING = "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   /**
    * Long value; zero or negative turns off the age check in loadPlaylist, and when the extra is
    * absent onHandleIntent uses one day.
    */
   public static final String EXTRA_MAX_AGE_MILLISECS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
   public static final String EXTRA_FILES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
   public static final String EXTRA_TITLES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
   public static final String EXTRA_DESCRIPTIONS_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   public static final String EXTRA_TRACK_TYPES_RES_ID = "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";

   /**
    * Carries PlaylistStatus.name() on not-loaded and error broadcasts, so receivers can tell which
    * stage ended the request.
    */
   public static final String EXTRA_STATUS = "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

   // playlist manager broadcast actions:
   public static final String BROADCAST_PLAYLIST_LOADED = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_LOADED";
   public static final String BROADCAST_PLAYLIST_NOT_LOADED = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   public static final String BROADCAST_PLAYLIST_EXPANDED = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   public static final String BROADCAST_PLAYLIST_SAVED = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.PLAYLIST_SAVED";
   public static final String BROADCAST_ERROR = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.broadcast.ERROR";

   /**
    * Also names the preferences file that readStatus opens, so writers and readers must keep using
    * this same name.
    */
   public static final String playlistManagerPrefsName = "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager";

   private LocalBroadcastManager broadcastManager;

   /**
    * Written on the main thread and read on the worker thread. Nothing in this class sets it back
    * to false, so it stays true for the rest of this service instance.
    */
   private volatile boolean cancelled;
   /**
    * Kept in fields so that onStartCommand and onDestroy, running on the main thread, can reach
    * the loader or expander the worker is using at that moment.
    */
   private volatile Playlist.PlaylistLoader playlistLoader;
   private volatile Playlist.PlaylistBuilder playlistExpander;

   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * Static, so it outlives the service instance and is shared with callers through
    * getCurrentPlaylist and setCurrentPlaylist.
    */
   private static Playlist currentPlaylist;

   public Radio86442_PlaylistManager() {
      super("Radio86442_PlaylistManager");
   }

   static Intent createLoadIntent(Context context, String playlistFilename) {
      Intent intent = new Intent(ACTION_BROADCAST_LOAD_PLAYLIST, null, context, Radio86442_PlaylistManager.class);
      intent.putExtra(EXTRA_FILENAME, playlistFilename);
      // Zero makes loadPlaylist skip the age test, so a saved file is returned however old its
      // timestamp is.
      intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L); // always load
      return intent;
   }

   /**
    * Common prefix of every ACTION_ and BROADCAST_ constant above, for receivers that match on the
    * prefix.
    */
   public static String getActionPrefix() {
      return "net.mivorio.dev260045.app439106.Radio86442.PlaylistManager.";
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      if (intent != null) {
         // The loader is stopped by setting its state directly and the expander through cancel().
         // stopSelf then ends the service, and onDestroy repeats the cancellation for anything
         // still pending or running.
         if (ACTION_BROADCAST_CANCEL_SAVE_OR_EXPAND.equals(intent.getAction())) {
            cancelled = true;
            if(playlistLoader != null) {
               playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (playlistExpander != null) {
               playlistExpander.cancel();
            }
            stopSelf();
         }
      }

      // The cancel intent is queued as well, but onHandleIntent does nothing for it.
      return super.onStartCommand(intent, flags, startId);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   @Override
   public void onDestroy() {
      // Cancel a loader or expander that is still at work:
      if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
         playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }

      if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
         playlistExpander.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      if (intent == null) return;

      String action = intent.getAction();
      if (ACTION_BROADCAST_LOAD_PLAYLIST.equals(action)) {
         setStatus(PlaylistStatus.LOADING);
         final String filename = intent.getStringExtra(Radio86442_PlaylistManager.EXTRA_FILENAME);
         // The default is 1000*60*60*24 = 86,400,000 ms, one day; the int product fits and is
         // widened to long.
         final long maxAgeMilliseconds = intent.getLongExtra(Radio86442_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000*60*60*24);
         if (filename != null && !"".equals(filename)) {
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Any of the three cancel signals beats the result, so a playlist that was read is
            // still reported as CANCELLED_LOADING.
            if (!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
               if (playlist != null) {
                  broadcastPlaylistLoaded(playlist, filename);
               } else {
                  // A null result means stale, not found, cancelled or failed; loadPlaylist has
                  // already set the status that this broadcast carries.
                  broadcastPlaylistNotLoaded(filename);
               }
            } else { // cancelled
               setStatus(PlaylistStatus.CANCELLED_LOADING);
               broadcastError(filename, null);
            }
         } else {
            // A missing or empty filename gets no load attempt at all.
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
         }
      } else if (ACTION_BROADCAST_EXPAND_PLAYLIST.equals(action)) {
         setStatus(PlaylistStatus.EXPANDING);
         Playlist playlist = getCurrentPlaylist();

         String playlistId = null;
         Playlist expandedPlaylist = null;

         if (playlist != null) {
            playlistId = playlist.playlistId;

            // Each id defaults to 0 when absent, so callers need to supply all four string-array
            // resources for the expand to work.
            int filesResId = intent.getIntExtra(Radio86442_PlaylistManager.EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(Radio86442_PlaylistManager.EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(Radio86442_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(Radio86442_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0);

            String filename = intent.getStringExtra(Radio86442_PlaylistManager.EXTRA_FILENAME);
            // Saving needs both a non-empty filename and the flag set to true.
            boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(Radio86442_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false));
            if (cancelled) { // bail if cancelled
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlist.playlistId);
               return;
            } else {
               // Create playlist (we know the ID):
               Resources resources;
               // The new builder is stored in playlistExpander before build runs, so a cancel from
               // onStartCommand can reach it during the build.
               if (playlist != null && (resources = getResources()) != null && (playlistExpander = new Playlist.PlaylistBuilder(playlist.playlistId, playlist.title)) != null) {
                  String[] filesRes = resources.getStringArray(filesResId);
                  String[] titlesRes = resources.getStringArray(titlesResId);
                  String[] descriptionsRes = resources.getStringArray(descriptionsResId);
                  String[] trackTypesRes = resources.getStringArray(trackTypesResId);

                  Playlist.PlaylistBuilder builder = playlistExpander;
                  builder.picture = playlist.picture;
                  builder.description = playlist.description;
                  expandedPlaylist = builder
                          .setItems(filesRes, titlesRes, descriptionsRes, trackTypesRes)
                          .build();
               }
            }

            // Cancellation is checked before the null test, so a cancelled build is reported as
            // CANCELLED_EXPANDING even when it returned a playlist.
            if (playlistExpander != null && playlistExpander.isCancelled()) {
               setStatus(PlaylistStatus.CANCELLED_EXPANDING);
               broadcastError(null, playlistId);
            } else if (expandedPlaylist == null) {
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, playlistId);
            } else {
               setStatus(PlaylistStatus.EXPANDED);
               // AudioService gets the playlist as it was before expansion;
               // broadcastPlaylistExpanded then makes the expanded one current.
               AudioService.onPlaylistExpanded(playlist);
               broadcastPlaylistExpanded(expandedPlaylist);

               // The save runs on the same worker thread after the broadcast, so listeners receive
               // EXPANDED before SAVED or an error.
               if (saveAfterExpanding) {
                  // Save the expanded playlist:
                  savePlaylist(expandedPlaylist, filename);
               }
            }
         } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
         }
      } else if (ACTION_BROADCAST_SAVE_PLAYLIST.equals(action)) {
         setStatus(PlaylistStatus.SAVING);

         final String filename = intent.getStringExtra(Radio86442_PlaylistManager.EXTRA_FILENAME);
         // If no playlist is current or the filename is empty, savePlaylist reports ERROR_SAVING.
         savePlaylist(getCurrentPlaylist(), filename);
      } else if (ACTION_BROADCAST_CANCEL_SAVE_OR_EXPAND.equals(action)) {
         // cancelling is handled in onStartCommand.
      }
   }

   private Playlist loadPlaylist(String playlistFilename, long maxAgeMilliseconds) {
      playlistLoader = new Playlist.PlaylistLoader();
      Playlist playlist = null;
      if (playlistLoader != null) {
         try {
            // The time is taken before the load, so time spent reading the file does not count
            // toward the playlist's age.
            final long now = System.currentTimeMillis();
            playlistLoader.load(Radio86442_PlaylistManager.this, playlistFilename);
            if (!playlistLoader.isCancelled() && !playlistLoader.isFailed()) {
               // Check to see if it is too old:
               long age = now - playlistLoader.timestamp;
               // Example: with a max age of 86,400,000 ms and a timestamp 90,000,000 ms before
               // now, the age is over the limit, so the status is STALE and null is returned. A
               // timestamp later than now gives a negative age and is also stale.
               if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
                  setStatus(PlaylistStatus.STALE);
               } else {
                  playlist = playlistLoader.getPlaylist(Radio86442_PlaylistManager.this);
                  setStatus(PlaylistStatus.FRESH);
                  // Only a fresh playlist is passed on to AudioService; stale, cancelled or failed
                  // loads are not.
                  AudioService.onPlaylistLoaded(playlist);
               }
            }
         } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
         } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;
      SharedPreferences prefs = contextWrapper.getSharedPreferences(playlistManagerPrefsName, Context.MODE_PRIVATE);
      if (prefs != null && prefs.contains("STATUS")) {
         // The stored enum name is mapped back with valueOf; without the key the result stays
         // UNKNOWN.
         status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
      return status;
   }

   private void broadcastPlaylistLoaded(Playlist playlist, String filename) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(Radio86442_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         // The static field is set before sending, so a receiver that calls getCurrentPlaylist
         // sees the new playlist.
         currentPlaylist = playlist;
         intent.putExtra(Radio86442_PlaylistManager.EXTRA_FILENAME, filename);
         intent.putExtra(Radio86442_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistNotLoaded(String filename) {
      Intent intent = new Intent();
      intent.setAction(Radio86442_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Radio86442_PlaylistManager.EXTRA_STATUS, status.name());
      intent.putExtra(Radio86442_PlaylistManager.EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastPlaylistExpanded(Playlist playlist) {
      if (playlist != null) {
         Intent intent = new Intent();
         intent.setAction(Radio86442_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
         intent.addCategory(Intent.CATEGORY_DEFAULT);
         currentPlaylist = playlist;
         intent.putExtra(Radio86442_PlaylistManager.EXTRA_PLAYLIST_ID, playlist.playlistId);
         broadcastManager.sendBroadcast(intent);
      }
   }

   private void broadcastPlaylistSaved(String filename) {
      Intent intent = new Intent();
      intent.setAction(Radio86442_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Radio86442_PlaylistManager.EXTRA_FILENAME, filename);
      broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String filename, String playlistId) {
      Intent intent = new Intent();
      intent.setAction(Radio86442_PlaylistManager.BROADCAST_ERROR);
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra(Radio86442_PlaylistManager.EXTRA_STATUS, status.name());
      if (filename != null) {
         intent.putExtra(Radio86442_PlaylistManager.EXTRA_FILENAME, filename);
      }
      if (playlistId != null) {
         intent.putExtra(Radio86442_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId);
      }
      broadcastManager.sendBroadcast(intent);
   }

   private void writeStatusPref(String name, PlaylistStatus newStatus) {
      SharedPreferences prefs = getSharedPreferences(playlistManagerPrefsName, Context.MODE_PRIVATE);
      if (prefs != null) {
         SharedPreferences.Editor editor = prefs.edit();
         if (editor != null) {
            editor.putString(name, newStatus.name());
            // commit writes synchronously on the worker thread, so the status is persisted before
            // the next step runs.
            editor.commit();
         }
      }
   }

   private void setStatus(PlaylistStatus newStatus) {
      status = newStatus;
      writeStatusPref("STATUS", newStatus);
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   static void setCurrentPlaylist(Playlist currentPlaylist) {
      Radio86442_PlaylistManager.currentPlaylist = currentPlaylist;
   }

   /**
    * These helpers read the persisted status rather than the field, so they work from any context
    * without a service instance.
    */
   static boolean isExpanding(ContextWrapper contextWrapper) {
      return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
      PlaylistStatus status = readStatus(contextWrapper);
      return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
   }

   private void savePlaylist(Playlist playlist, String filename) {
      boolean saving = false;
      if (playlist != null && filename != null && !"".equals(filename)) {
         setStatus(PlaylistStatus.SAVING);
         // Reuses the playlistLoader field for writing, which is why onDestroy skips the loader
         // while the status is SAVING.
         playlistLoader = new Playlist.PlaylistLoader(playlist);
         if (playlistLoader == null) return;
         try {
            playlistLoader.save(this, filename);
            saving = true;
            setStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }
      // A null playlist, an empty filename and an IOException all end here as ERROR_SAVING with an
      // error broadcast.
      if (!saving) {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
   }
}
