/*
 * Runs playlist work in the background as an IntentService: it loads a playlist from a file,
 * expands the current playlist with items from string-array resources, saves it, and answers
 * cancel requests. onHandleIntent takes LOAD, EXPAND and SAVE intents one at a time on the worker
 * thread and reports each result through local broadcasts. The loaded or expanded playlist goes
 * into a static field that later EXPAND and SAVE requests use as their input. Each status change
 * is written to SharedPreferences, so the static isXxx helpers can read progress from any
 * ContextWrapper. onStartCommand sees CANCEL before it is queued and flags the running loader or
 * expander through volatile fields.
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

public class Radio86446_PlaylistManager extends IntentService
{
  /**
   * Action and extra names are built from prefixes; note EXTRA_PREFIX lacks the "Radio86446."
   * part, so receivers must use these exact keys.
   */
  private static final String ACTION_PREFIX = "net.mivorio.dev260045.app439106.Radio86446.PlaylistManager.";
  private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
  private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
  private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
  private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
  private static final String BC_ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
  private static final String BC_ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
  private static final String BC_ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
  private static final String BC_ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
  private static final String BC_ACTION_ERROR = ACTION_PREFIX + "broadcast.ERROR";
  private static final String EXTRA_PREFIX = "net.mivorio.dev260045.app439106.PlaylistManager.extra.";
  private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
  private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
  private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
  private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
  private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
  private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
  private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
  private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
  private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
  private static final String PREF_KEY_STATUS = "STATUS";
  /**
   * Static so the playlist outlives this service instance; LOAD and EXPAND replace it, while
   * EXPAND and SAVE read it as input.
   */
  private static Playlist currentPlaylist;
  /**
   * Volatile fields are written on the worker thread and read from onStartCommand and onDestroy on
   * the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistLoader loader;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private LocalBroadcastManager broadcastManager;

  public Radio86446_PlaylistManager()
  {
    super("Radio86446_PlaylistManager");
  }

  static Intent buildLoadIntent(Context context, String filename)
  {
    // A max age of 0 makes loadPlaylist accept the file whatever its timestamp, unlike the 24-hour
    // default onHandleIntent uses when the extra is absent.
    Intent intent = new Intent(ACTION_LOAD, null, context, Radio86446_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  public static String getActionPrefix()
  {
    return ACTION_PREFIX;
  }

  /**
   * Returns null when loading is cancelled or fails, when the file is missing or unreadable, or
   * when it is older than maxAgeMillis; only the fresh case publishes the playlist to
   * AudioService.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist playlist = null;
    this.loader = new Playlist.PlaylistLoader();
    if (this.loader != null)
    {
      try
      {
        long atStart = System.currentTimeMillis();
        this.loader.load(this, filename);
        // A cancelled or failed loader leaves the status as the caller set it (LOADING);
        // onHandleIntent then decides between a cancel and a not-loaded broadcast.
        if (this.loader.isCancelled() || this.loader.isFailed())
        {
          playlist = null;
        }
        else
        {
          // Age is measured from the start of the load, so time spent reading does not count, e.g.
          // a timestamp 1000 ms before start gives age 1000, fresh under the 86400000 default.
          long age = atStart - this.loader.timestamp;
          // A non-positive max disables the check; a negative age (timestamp after the load began)
          // is treated as stale.
          if ((maxAgeMillis <= 0L) || ((age >= 0L) && (age <= maxAgeMillis)))
          {
            playlist = this.loader.getPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          }
          else
          {
            setStatus(PlaylistStatus.STALE);
          }
        }
      }
      catch (FileNotFoundException e)
      {
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * The preferences file name is ACTION_PREFIX without its trailing dot, the same name saveStatus
   * writes to; with no stored value the result is UNKNOWN.
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
    if ((prefs != null) && (prefs.contains(PREF_KEY_STATUS)))
    {
      String statusStr = prefs.getString(PREF_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // Enum.valueOf throws if the stored string matches no PlaylistStatus constant.
      status = PlaylistStatus.valueOf(statusStr);
    }
    return status;
  }

  private void broadcastPlaylistSaved(String filename)
  {
    Intent intent = new Intent();
    intent.setAction(BC_ACTION_PLAYLIST_SAVED);
    intent.addCategory("android.intent.category.DEFAULT");
    intent.putExtra(EXTRA_FILENAME, filename);
    this.broadcastManager.sendBroadcast(intent);
  }

  private void broadcastError(String filename, String id)
  {
    Intent intent = new Intent();
    intent.setAction(BC_ACTION_ERROR);
    intent.addCategory("android.intent.category.DEFAULT");
    // Carries the status current at send time, so receivers learn which stage failed.
    intent.putExtra(EXTRA_STATUS, this.status.name());
    if (filename != null)
      intent.putExtra(EXTRA_FILENAME, filename);
    if (id != null)
      intent.putExtra(EXTRA_PLAYLIST_ID, id);
    this.broadcastManager.sendBroadcast(intent);
  }

  /**
   * commit writes synchronously, so a static getStatus call made right after sees the new value.
   */
  private void saveStatus(String name, PlaylistStatus status)
  {
    SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX.substring(0, ACTION_PREFIX.length() - 1), 0);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(name, status.name());
        editor.commit();
      }
    }
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  /**
   * Null or empty inputs and IOException all end in ERROR_SAVING plus an error broadcast; only a
   * completed save returns early with SAVED.
   */
  private void savePlaylist(Playlist playlist, String filename)
  {
    if ((playlist != null) && (filename != null) && (!"".equals(filename)))
    {
      setStatus(PlaylistStatus.SAVING);
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        broadcastPlaylistSaved(filename);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the in-memory field and the persisted copy in step; every status change goes through
   * here.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    saveStatus(PREF_KEY_STATUS, this.status);
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper context)
  {
    return getStatus(context) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoadingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper context)
  {
    PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A loader that is saving is left alone so the file write is not cut short; otherwise a
    // pending or running load is marked cancelled.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    // IntentService may deliver a null intent after a restart, so nothing is done.
    if (intent == null)
      return;
    String action = intent.getAction();
    if (ACTION_LOAD.equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String filename = intent.getStringExtra(EXTRA_FILENAME);
      long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
      // An empty or missing filename fails at once with ERROR_LOADING, before any loader is
      // created.
      if ((filename == null) || ("".equals(filename)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(filename, null);
        return;
      }
      Playlist playlist = loadPlaylist(filename, maxAgeMillis);
      // Cancellation is checked first, so a playlist that loaded just before a CANCEL still
      // reports CANCELLED_LOADING and is not published.
      if ((this.cancelled) || ((this.loader != null) && (this.loader.isCancelled())) || ((this.expander != null) && (this.expander.isCancelled())))
      {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(filename, null);
      }
      else if (playlist != null)
      {
        if (playlist != null)
        {
          Intent playlistIntent = new Intent();
          playlistIntent.setAction(BC_ACTION_PLAYLIST_LOADED);
          playlistIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = playlist;
          playlistIntent.putExtra(EXTRA_FILENAME, filename);
          playlistIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          this.broadcastManager.sendBroadcast(playlistIntent);
        }
      }
      else
      {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BC_ACTION_PLAYLIST_NOT_LOADED);
        errorIntent.addCategory("android.intent.category.DEFAULT");
        errorIntent.putExtra(EXTRA_STATUS, this.status.name());
        errorIntent.putExtra(EXTRA_FILENAME, filename);
        this.broadcastManager.sendBroadcast(errorIntent);
      }
    }
    else
    {
      if (ACTION_EXPAND.equals(action))
      {
        setStatus(PlaylistStatus.EXPANDING);
        Playlist basePlaylist = currentPlaylist;
        // Expanding needs a playlist that an earlier LOAD or setCurrentPlaylist left in the static
        // field.
        if (basePlaylist == null)
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
          return;
        }
        String id = basePlaylist.id;
        // A missing resource id arrives as 0, which getStringArray cannot resolve.
        int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Only an empty filename turns saving off here; a null one passes and is left for
        // savePlaylist to reject with an error.
        boolean saveAfter = (!"".equals(filename)) && (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, basePlaylist.id);
          return;
        }
        else if (basePlaylist != null)
        {
          Resources res = getResources();
          if (res != null)
          {
            // The builder keeps the base playlist's id, title, androidId, description and picture;
            // only the items come from the four string arrays.
            this.expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.title);
            if (this.expander != null)
            {
              String[] files = res.getStringArray(filesResId);
              String[] titles = res.getStringArray(titlesResId);
              String[] descriptions = res.getStringArray(descriptionsResId);
              String[] trackTypes = res.getStringArray(trackTypesResId);
              this.expander.androidId = basePlaylist.androidId;
              this.expander.description = basePlaylist.description;
              this.expander.picture = basePlaylist.picture;
              expandedPlaylist = this.expander.setItems(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // The expander may have been cancelled from onStartCommand while build ran, which takes
        // priority over a built result.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, id);
        }
        else if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(basePlaylist);
          if (expandedPlaylist != null)
          {
            Intent playlistIntent = new Intent();
            playlistIntent.setAction(BC_ACTION_PLAYLIST_EXPANDED);
            playlistIntent.addCategory("android.intent.category.DEFAULT");
            // The expanded playlist replaces the base one, so a later SAVE writes the expanded
            // version.
            currentPlaylist = expandedPlaylist;
            playlistIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
            this.broadcastManager.sendBroadcast(playlistIntent);
          }
          // Saving runs on this same worker thread after the expanded broadcast, so receivers see
          // EXPANDED before SAVING.
          if (saveAfter)
            savePlaylist(expandedPlaylist, filename);
        }
        else
        {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, id);
        }
        return;
      }
      if (ACTION_SAVE.equals(action))
      {
        // savePlaylist sets SAVING again itself; a null currentPlaylist or filename ends in
        // ERROR_SAVING.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        savePlaylist(currentPlaylist, filename);
      }
      else
      {
        // cancel requests are handled in onStartCommand
        ACTION_CANCEL.equals(action);
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread before the intent is queued, so it can reach work already in
    // progress on the worker thread through the volatile fields.
    if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction())))
    {
      this.cancelled = true;
      if (this.loader != null)
        this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      if (this.expander != null)
        this.expander.cancel();
      stopSelf();
    }
    // The CANCEL intent is still handed on to the queue, where onHandleIntent ignores it.
    return super.onStartCommand(intent, flags, startId);
  }
}
