/*
 * Loads, expands and saves one playlist on the service's worker thread, reports each outcome as a
 * local broadcast and persists a status to shared preferences. onHandleIntent picks the branch by
 * intent action. A load reads a file through a PlaylistLoader and accepts it only if its saved
 * timestamp is within the requested age. An expand builds a new playlist from string-array
 * resources through a PlaylistBuilder and may then save it, and a save writes the playlist held in
 * the static field. A cancel intent is intercepted in onStartCommand on the main thread, which
 * sets a volatile flag and cancels the current loader or builder so the worker thread sees it.
 * Static queries read the persisted status, so other components can check for work in progress
 * without binding.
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

public class Radio86449_PlaylistManager extends IntentService {

  /**
   * Action strings dispatched by onHandleIntent; ACTION_CANCEL is also intercepted earlier in
   * onStartCommand.
   */
  static final String ACTION_LOAD =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.LOAD";
  static final String ACTION_EXPAND =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.EXPAND";
  static final String ACTION_SAVE =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.SAVE";
  static final String ACTION_CANCEL =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.action.CANCEL";

  /**
   * Sent through LocalBroadcastManager with CATEGORY_DEFAULT; BROADCAST_ERROR and
   * BROADCAST_NOT_LOADED carry the current status name in EXTRA_STATUS.
   */
  static final String BROADCAST_LOADED =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final String BROADCAST_NOT_LOADED =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final String BROADCAST_EXPANDED =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final String BROADCAST_SAVED =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final String BROADCAST_ERROR =
      "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.broadcast.ERROR";

  static final String EXTRA_FILENAME =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME";
  static final String EXTRA_PLAYLIST_ID =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.PLAYLIST_ID";
  /**
   * When this extra is absent, the load branch uses 60*60*1000*24 = 86,400,000 ms; zero or a
   * negative value accepts a saved playlist of any age.
   */
  static final String EXTRA_MAX_AGE_MILLISECS =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final String EXTRA_FILES_RES_ID =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID";
  static final String EXTRA_TITLES_RES_ID =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID";
  static final String EXTRA_DESCRIPTIONS_RES_ID =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final String EXTRA_TRACK_TYPES_RES_ID =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final String EXTRA_SAVE_AFTER_EXPANDING =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  static final String EXTRA_STATUS =
      "net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS";

  /**
   * Static, so it outlives the service instance between intents and is shared through
   * getLoadedPlaylist and setLoadedPlaylist; successful load and expand branches replace it.
   */
  private static Playlist loadedPlaylist;

  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread, and both sides read and write these fields.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader of a load and also of a save, which is why onDestroy checks for SAVING before
   * cancelling it.
   */
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  /**
   * A max age of 0 makes the load accept the saved playlist regardless of its timestamp.
   */
  static Intent createLoadIntent(Context context, String filename) {
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio86449_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Returns null unless the file was read and is fresh enough. Cancelled or failed loads leave the
   * status at LOADING and return null, leaving the caller to tell cancellation apart.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis) {
    Playlist result = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try {
        long millisLoading = System.currentTimeMillis();
        loader.load(this, filename);
        if (!loader.isCancelled() && !loader.isFailed()) {
          // A non-positive max age accepts a saved playlist of any age.
          long distMillisSaved = millisLoading - loader.timestamp;
          if (maxAgeMillis <= 0 || (distMillisSaved >= 0 && distMillisSaved <= maxAgeMillis)) {
            result = loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            // AudioService is told before onHandleIntent stores the result in loadedPlaylist and
            // broadcasts it.
            AudioService.onPlaylistLoaded(result);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * Returns UNKNOWN when nothing has been stored yet; a stored name that matches no PlaylistStatus
   * constant makes valueOf throw IllegalArgumentException.
   */
  static PlaylistStatus getStoredStatus(ContextWrapper c) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs =
        c.getSharedPreferences("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager",
                               Context.MODE_PRIVATE);
    if (prefs != null) {
      if (prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }

  private void broadcastPlaylistSaved(String filename) {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_SAVED);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    broadcast.putExtra(EXTRA_FILENAME, filename);
    broadcastManager.sendBroadcast(broadcast);
  }

  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so the status is persisted before the following broadcast and the
   * static query methods see it.
   */
  private void storeStatus(String key, PlaylistStatus status) {
    SharedPreferences prefs =
        getSharedPreferences("net.mivorio.dev260045.app439106.Radio86449.PlaylistManager",
            Context.MODE_PRIVATE);
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString(key, status.name());
        editor.commit();
      }
    }
  }

  static void setLoadedPlaylist(Playlist playlist) {
    loadedPlaylist = playlist;
  }

  /**
   * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
   * Otherwise the playlist is wrapped in a new loader that replaces the loader field, so while
   * status is SAVING, onDestroy leaves it running.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if (playlist == null || filename == null || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader != null) {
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
    }
  }

  /**
   * Updates both the in-memory status, which broadcastError and the not-loaded broadcast send, and
   * the persisted copy read by the static queries.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    storeStatus("STATUS", status);
  }

  static Playlist getLoadedPlaylist() {
    return loadedPlaylist;
  }

  static boolean isExpanding(ContextWrapper c) {
    PlaylistStatus storedStatus = getStoredStatus(c);
    return storedStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * EXPANDING counts as loading here, and isSaving counts it as saving too.
   */
  static boolean isLoading(ContextWrapper c) {
    PlaylistStatus storedStatus = getStoredStatus(c);
    return storedStatus == PlaylistStatus.LOADING || storedStatus == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving(ContextWrapper c) {
    PlaylistStatus storedStatus = getStoredStatus(c);
    return storedStatus == PlaylistStatus.SAVING || storedStatus == PlaylistStatus.EXPANDING;
  }

  /**
   * Common prefix of the action and broadcast strings; the extra keys use a different prefix.
   */
  public static String getActionPrefix() {
    return "net.mivorio.dev260045.app439106.Radio86449.PlaylistManager.";
  }

  @Override
  public void onCreate() {
    super.onCreate();
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy() {
    // A pending or running load is cancelled on destruction, but not one whose status is SAVING;
    // the builder is cancelled only while pending or running.
    if (status != PlaylistStatus.SAVING &&
        loader != null && (loader.isPending() || loader.isRunning())) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if (expander != null) {
      if (expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }
    super.onDestroy();
  }

  public Radio86449_PlaylistManager() {
    super("Radio86449_PlaylistManager");
  }

  /**
   * Runs on the main thread before the intent is queued, so a cancel reaches the loader and
   * builder while onHandleIntent is still busy. The intent is still passed to super, and the
   * cancelled flag stays set for the rest of this instance's life.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if (loader != null) {
          loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        stopSelf();
      }
    }
    return super.onStartCommand(intent, flags, startId);
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        // The value is in milliseconds; the default product is computed in int and fits, giving
        // 86,400,000.
        final long maxDays = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, (60 * 60 * 1000 * 24));
        // A missing or empty filename fails before any loader is created.
        if (filename == null || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
          return;
        }
        Playlist result = loadPlaylist(filename, maxDays);
        // A cancelled loader ends the load as cancelled here; loadPlaylist only reads when the
        // loader is neither cancelled nor failed.
        if (cancelled || (loader != null && loader.isCancelled())
            || (expander != null && expander.isCancelled())) {
          setStatus(PlaylistStatus.CANCELLED_LOADING);
          broadcastError(filename, null);
        } else if (result != null) {
          if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            loadedPlaylist = result;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcast);
          }
        } else {
          // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING when the loader
          // reported failure.
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_NOT_LOADED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_STATUS, status.name());
          broadcast.putExtra(EXTRA_FILENAME, filename);
          broadcastManager.sendBroadcast(broadcast);
        }
      } else if (ACTION_EXPAND.equals(action)) {
        // Expansion needs a playlist already loaded or set through setLoadedPlaylist.
        setStatus(PlaylistStatus.EXPANDING);
        final Playlist playlist = loadedPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        final String playlistId = playlist.id;
        final Playlist result = expand(intent, playlist);
        // Cancellation is checked before the result, so a cancelled build reports
        // CANCELLED_EXPANDING even if it returned a playlist.
        if (!cancelled && (expander == null || !expander.isCancelled())) {
          if (result != null) {
            setStatus(PlaylistStatus.EXPANDED);
            // AudioService receives the playlist as it was before expansion, while loadedPlaylist
            // below is replaced by the built one.
            AudioService.onPlaylistExpanded(playlist);
            if (result != null) {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              loadedPlaylist = result;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              broadcastManager.sendBroadcast(broadcast);
            }
            // Saving needs both a non-empty filename and the extra set to true; a missing filename
            // passes the emptiness check, and savePlaylist then reports ERROR_SAVING.
            boolean saveAfterExpanding = false;
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            if (!"".equals(filename)) {
              saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }
            if (saveAfterExpanding) {
              savePlaylist(result, filename);
            }
          } else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        } else {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
        }
      } else if (ACTION_SAVE.equals(action)) {
        // savePlaylist sets SAVING again or switches to ERROR_SAVING when loadedPlaylist is null
        // or the filename is missing or empty.
        setStatus(PlaylistStatus.SAVING);
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(loadedPlaylist, filename);
      } else if (ACTION_CANCEL.equals(action)) {
        // Cancellation is handled in onStartCommand.
      }
    }
  }

  /**
   * Builds a new playlist with the same id and type, copies title, description and picture, and
   * fills items from four string arrays whose resource ids come from extras that default to 0.
   */
  private Playlist expand(Intent intent, Playlist playlist) {
    Playlist result = null;
    // A cancel is reported by the caller.
    if (!cancelled && playlist != null) {
      Resources r = getResources();
      if (r != null) {
        // Stored in the field so onStartCommand and onDestroy can cancel the build from the main
        // thread.
        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.playlistType);
        if (expander != null) {
          String[] filenames = r.getStringArray(intent.getIntExtra(EXTRA_FILES_RES_ID, 0));
          String[] titles = r.getStringArray(intent.getIntExtra(EXTRA_TITLES_RES_ID, 0));
          String[] descriptions =
              r.getStringArray(intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0));
          String[] trackTypes =
              r.getStringArray(intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0));
          expander.title = playlist.title;
          expander.description = playlist.description;
          expander.picture = playlist.picture;
          result = expander
              .setItems(filenames, titles, descriptions, trackTypes)
              .build();
        }
      }
    }
    return result;
  }
}
