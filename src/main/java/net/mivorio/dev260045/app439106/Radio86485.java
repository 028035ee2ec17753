/*
 * Shows a radio station playlist in a RecyclerView, drives playback through a bound AudioService
 * and tracks cache state through a bound AudioCacheService. onStart binds both services and
 * registers three local broadcast receivers, and onStop undoes all of it, so service references
 * can be null between those points and call sites check them. The playlist is either built
 * straight from string-array resources or, when expandable, loaded, expanded and saved by
 * Radio86485_PlaylistManager, whose broadcasts swap the new Playlist in and push it to the player.
 * Buttons, the options menu and the row context menu turn choices into service intents. Track info
 * is fetched by a background task behind a progress dialog, then shown in a details dialog whose
 * fields survive recreation through the saved instance state.
 */
package net.mivorio.dev260045.app439106;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles its own control buttons plus the row clicks and context-menu requests of
 * AudioListAdapter, so one instance is passed to the adapter in three roles.
 */
public class Radio86485 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
  // Context menu groups
  private static final int CONTEXT_RINGTONE = 1;
  /**
   * Group ids pick the action in onContextItemSelected. For the three sound groups the same value
   * is also the storage-permission request code and the pendingMediaType value, so
   * onRequestPermissionsResult and checkPermissionThenSetSound switch on the same numbers.
   */
  private static final int CONTEXT_NOTIFICATION = 2;
  private static final int CONTEXT_ALARM = 3;
  private static final int CONTEXT_SHARE = 4;
  private static final int CONTEXT_TRACK_INFO = 6;
  /**
   * The five cache groups handed to addCacheMenuItems are offered per row by that helper, while
   * all cache groups, including the play, pause and stop ones, are handled in
   * onContextItemSelected.
   */
  private static final int CONTEXT_STREAM_AAF = 11;
  private static final int CONTEXT_DOWNLOAD_STREAM_AAF = 12;
  private static final int CONTEXT_DELETE_STREAM_AAF_FILE = 13;
  private static final int CONTEXT_PLAY_DOWNLOADED_AAF = 14;
  private static final int CONTEXT_PLAY_STREAMED_AAF = 15;
  private static final int CONTEXT_PAUSE_TRACK_CONTROLS_AAF = 16;
  private static final int CONTEXT_STOP_TRACK_CONTROLS_AAF = 17;
  private static final int CONTEXT_STOP_AND_RESET_AAF = 18;
  private static final int CONTEXT_UNCACHE = 19;

  /**
   * Request code for the system write-settings screen; onActivityResult matches it to resume a
   * sound assignment that was waiting for that permission.
   */
  private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

  private static boolean autoRefreshEnabled = true;
  /**
   * Shared by all instances; isParentReachable asks it about the "material" parent for this
   * activity.
   */
  private static MivorioActivity.ParentChecker parentChecker =
      new MivorioActivity.ParentChecker();

  /**
   * -1 means no station chosen yet; onCreate then takes the default station id, which the share
   * actions use to name the station when no track text is available.
   */
  int sourceId = -1;

  /**
   * Remember which sound type and which row a permission request is for, because the answer
   * arrives later in a callback; -1 in both means nothing is pending, and each completion or
   * denial path resets them.
   */
  private int pendingMediaType = -1;
  private int pendingTrackIndex = -1;

  /**
   * Refreshed from PodcastPreferences on every onStart.
   */
  private PlayerType playerMode = PlayerType.STREAM;
  /**
   * Reused by showToast, so a new message sets the text of this one toast and shows it instead of
   * building another.
   */
  private Toast toast = null;
  /**
   * Tint for the control icons and the title and time texts, overwritten by applyToolbarTheme.
   */
  private int themeColor = -536870913;
  /**
   * Background color for the music controls, taken from the toolbar swatch callback when it is not
   * -1.
   */
  private int swatchColor;
  private int themeAccentColor = -536870913;

  /**
   * Set by playerConnection once the binder arrives; bindRequested covers the gap before that, so
   * a second onStart does not issue another bind while the first is still pending. onStop clears
   * both after unbinding.
   */
  private boolean serviceBound = false;
  private boolean cacheBound;
  private boolean bindRequested = false;

  /**
   * These flags gate both the context-menu entries and their handlers, so with the defaults only
   * sharing is offered for a row.
   */
  private boolean ringtoneAllowed = false;
  private boolean notificationAllowed = false;
  private boolean alarmAllowed = false;
  private boolean shareAllowed = true;
  /**
   * Decides in onCreateOptionsMenu whether the share action is pinned to the toolbar or removed.
   */
  private boolean shareActionEnabled = true;

  // PlaylistManager
  private boolean playlistIsExpandable;
  /**
   * When true, track 0 is played as soon as both the service and the playlist are available;
   * updateAdapter and the service connection clear it after acting on it.
   */
  private boolean autoPlayPending;
  /**
   * Set when the activity is retained across a configuration change and cleared again in onPause.
   */
  private boolean configChanging;
  protected RecyclerView recyclerView;
  private Playlist playlist;
  /**
   * The refresh menu item, or null before the menu exists or when the menu has no refresh action;
   * startRefreshProgress and stopRefreshProgress drive its action view.
   */
  private MenuItem refreshItem;
  /**
   * Records that refresh progress was asked for before refreshItem existed, so onCreateOptionsMenu
   * starts it once the item is inflated; it is also saved across recreation.
   */
  private boolean progressWhenReady;
  /**
   * Whether the options menu keeps its refresh action; onCreate sets it only for expandable
   * playlists.
   */
  private boolean needRefreshAction;
  /**
   * True while the details dialog (id 2) should be visible; saved and restored so the dialog comes
   * back after recreation and cleared by its OK and cancel handlers.
   */
  boolean showingTrackInfo;
  /**
   * Track index from the launching intent's "AutoPlayTrack" extra, -1 for none; whichever of
   * updateAdapter or the service connection first sees both service and playlist consumes it.
   */
  private int autoPlayTrack = -1;
  /**
   * Display rotation captured in onCreate.
   */
  private int lastRotation = -1;

  private LocalBroadcastManager broadcastManager;
  private SetRingtoneReceiver setRingtoneReceiver;
  private AudioServiceReceiver audioServiceReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  protected LinearLayoutManager layoutManager;
  /**
   * Created on the thread that builds the activity, so runnables posted from background task
   * callbacks touch dialogs and views on that thread.
   */
  private final Handler handler = new Handler();
  private AudioService audioService;
  private AudioCacheService audioCacheService;
  /**
   * Dropped when the cache service disconnects.
   */
  private CacheLoader pendingCacheLoad;
  /**
   * Started each time the cache service connects and cancelled in onStop so the background walk
   * does not outlive the bindings it reads.
   */
  private CacheSyncTask cacheSyncTask;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private TextView trackTitleView;
  private TextView currentTimeView;
  private SeekBar progressBar;

  // Dialogs and AsyncTasks
  private View trackInfoView;
  /**
   * The item whose info is being fetched; it is parcelled into the saved state so the progress
   * dialog can restart the fetch after recreation.
   */
  AudioItem gettingTrackInfoItem;
  /**
   * The running info fetch, cancelled when its progress dialog is cancelled or the activity is
   * destroyed.
   */
  TrackInfoTask trackInfoTask;

  // Trackinfo dialog
  int trackInfoScrollY;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;

  /**
   * Compared by isNewBadHtml to decide whether a live stream's info is fetched again; volatile so
   * a write from another thread is seen by the UI thread.
   */
  volatile String lastBadHtml;
  /**
   * Last text passed to setTrackTitle, even when no title view existed; saved so the title
   * survives recreation.
   */
  private String statusText;

  /**
   * Visibility for the next blink tick; each tick applies it to the time view and flips it.
   */
  private boolean blinkVisible = false;
  /**
   * Blinks the elapsed-time text while playback is paused; startBlinking and stopBlinking drive it
   * and stopBlinking forces the view back to visible.
   */
  private BlinkTimer progressBlinker = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (currentTimeView != null) {
        currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  // -------------------------------------------------------------------------
  // The main activity lifecycle
  // -------------------------------------------------------------------------

  @Override
  protected boolean isDetailActivity() {
    // The radio list is the top-level screen, not a detail screen.
    return false;
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio86485_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    // Parent activity class names come from a resource array rather than from code.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isParentReachable() {
    // Uses the shared static checker so reachability is judged the same way for every instance.
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The base class must run first, because it presumably calls the setContentView override;
    // every findViewById below depends on that layout.
    super.onCreate(savedInstanceState);

    // The same local broadcast manager registers and unregisters the three receivers in onStart
    // and onStop.
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio86485_activity_title);

    // Hook up the buttons
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    // The controls stub is filled with radio_controls; with NO_ID the inflated root keeps the id
    // from its own layout instead of taking one from the stub, and the stub is hidden if nothing
    // was inflated.
    if (stub != null) {
      stub.setLayoutResource(R.layout.radio_controls);
      stub.setInflatedId(View.NO_ID);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }

    // Buttons are looked up once and cached; updatePlayPauseButtons repeats the lookup for any
    // that is still null.
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      playButton.setOnClickListener(this);
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      pauseButton.setOnClickListener(this);
    }

    if (stopButton == null) {
      stopButton = (ImageButton) findViewById(R.id.stop);
    }
    if (stopButton != null) {
      stopButton.setOnClickListener(this);
    }

    // RecyclerView and layout manager
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    // Rows do not change the RecyclerView's own size, which lets it skip full relayouts when the
    // adapter changes.
    recyclerView.setHasFixedSize(true);
    // use a linear layout manager
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    // A station id set before onCreate is kept; only the -1 default is replaced.
    if (sourceId == -1) {
      sourceId = StationNameResolver.getDefaultStationId(this);
    }

    // True when the details dialog was showing or a fetch was in progress before recreation; it
    // changes the playlist load below to pass 0 instead of 24 hours as the maximum age.
    boolean restoringTrackInfo;
    if (savedInstanceState != null) {
      restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      showingTrackInfo = restoringTrackInfo;
      // The key must match the one written in onSaveInstanceState.
      lastBadHtml = savedInstanceState.getString("LastBad7Html");

      // A non-null parcelled item means a fetch was interrupted, so it counts as restoring track
      // info even if the details dialog itself was not showing.
      gettingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (gettingTrackInfoItem != null) {
        restoringTrackInfo = true;
      }

      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

      statusText = savedInstanceState.getString("StatusText");
      // The title is pushed back into the view only when text was saved; the view is still found
      // lazily by setTrackTitle.
      if (statusText != null) {
        setTrackTitle(statusText);
      }

      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    else {
      restoringTrackInfo = false;
    }

    Intent intent = getIntent();
    // Read only on first creation, so rotating the screen does not replay the auto-play request.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }

    autoPlayPending = false;

    // Three cases: the manager is idle and the list is expandable, so the saved list is loaded;
    // idle and not expandable, so the list is built from resources here; or the manager is busy,
    // so the playlist stays null until its broadcast arrives.
    if (!Radio86485_PlaylistManager.isLoadingOrExpanding(this)) {
      playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86485_track_types, R.array.Radio86485_track_files);
      if (playlistIsExpandable) {
        needRefreshAction = true;
        // 86400000 ms is 24 hours; a fresh start passes that age limit, while a restart with a
        // visible dialog or an interrupted fetch passes 0.
        long maxAge = (!showingTrackInfo && !restoringTrackInfo) ? 86400000L : 0L;
        loadPlaylist(maxAge);
      }
      else {
        // Same path, modes and id that expandPlaylist uses, so a list built here and one expanded
        // later keep the same identity settings.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86485/radio_playlist_17";
        builder = builder.fromResources(this, R.array.Radio86485_track_files, R.array.Radio86485_track_titles,
                R.array.Radio86485_track_descriptions, R.array.Radio86485_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlayMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The class name serves as the playlist id, which playback intents carry as PLAYLIST_ID.
        builder.id = getClass().getName();
        playlist = builder.build();
        updateAdapter();
      }
    }
    else {
      // On first creation while the manager is busy, the flags are computed here; after recreation
      // the restored values are kept.
      if (savedInstanceState == null) {
        playlistIsExpandable = Playlist.isExpandable(this, R.array.Radio86485_track_types, R.array.Radio86485_track_files);
        needRefreshAction = playlistIsExpandable;
      }
      // Only an expansion restarts the refresh spinner; a load in progress shows none.
      if (Radio86485_PlaylistManager.isExpanding(this)) {
        startRefreshProgress();
      }
    }
    // Set the volume control
    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    LinearLayout adLayout0 = (LinearLayout) findViewById(R.id.contentAdLayout);
    AdManager.loadContentAd(this, adLayout0);

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    Display display = wm.getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }

    // -1 makes applyToolbarTheme derive the tint from the toolbar_theme attribute until a swatch
    // arrives.
    applyToolbarTheme(-1);
  }

  @Override
  protected void onToolbarSwatchReady(int color, int theme_accent) {
    // -1 means no swatch color; the controls background is left as it is and only the theme is
    // reapplied.
    if (color != -1) {
      swatchColor = color;

      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(swatchColor);
      }
    }

    applyToolbarTheme(theme_accent);
  }

  /**
   * With theme_accent -1 the tint is the text color of a context themed by the toolbar_theme
   * attribute; if that attribute is absent themeColor keeps its previous value. The accent is the
   * theme's secondary text color, falling back to themeColor, and the tint is applied to play,
   * pause, stop and both texts.
   */
  private void applyToolbarTheme(int theme_accent) {
    int swatch = 0;
    if (theme_accent == -1) {
      swatch = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (swatch != 0) {
        theme_accent = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, swatch));
        themeColor = theme_accent;
      }
    }
    else {
      themeColor = theme_accent;
    }

    themeAccentColor = themeColor;
    // The attribute is looked up again because the first lookup only runs on the -1 path.
    swatch = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (swatch != 0) {
      themeAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, swatch), themeColor);
    }

    ImageView playButton0 = (ImageView) findViewById(R.id.play);
    if (playButton0 != null) {
      playButton0.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    ImageView pauseButton0 = (ImageView) findViewById(R.id.pause);
    if (pauseButton0 != null) {
      pauseButton0.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackText = (TextView) findViewById(R.id.track_title);
    if (trackText != null) {
      trackText.setTextColor(themeColor);
    }

    TextView timeText = (TextView) findViewById(R.id.time_current);
    if (timeText != null) {
      timeText.setTextColor(themeColor);
    }

    ImageView stopButton0 = (ImageView) findViewById(R.id.stop);
    if (stopButton0 != null) {
      stopButton0.setColorFilter(themeColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  public void onStart() {
    super.onStart();

    // Player type is reread on each start, so a preference change while stopped takes effect on
    // return.
    playerMode = PodcastPreferences.getPlayerType(this);

    if (!serviceBound) {
      if (!bindRequested) {
        bindRequested = true;
        // BIND_AUTO_CREATE creates the service if it is not running; the START action and
        // PLAYER_TYPE extra travel with the bind intent.
        Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
        serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
        bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
      }
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
    }

    // Each receiver is registered only when its field is null; onStop unregisters it and nulls the
    // field, so each start/stop pair registers it exactly once.
    if (audioServiceReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, filter);
      }
    }

    if (setRingtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, filter);
      }
    }

    if (playlistManagerReceiver == null) {
      // The playlist manager's broadcasts drive all asynchronous playlist changes: load, failed
      // load, save, expand and error.
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, filter);
      }
    }

    // Update UI
    updateNowPlayingUi();
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Only expandable playlists are resynced on return from the stopped state.
    if (playlistIsExpandable) {
      AdManager.resetContentAd();

      // EXPANDED triggers a fresh expansion; SAVED reloads the saved file with a 24-hour age
      // limit.
      PlaylistStatus status = Radio86485_PlaylistManager.getStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        loadPlaylist(86400000L);
      }
    }
  }

  @Override
  public void onPause() {
    super.onPause();

    // Saving on pause means the scroll position is stored before any stop or recreation.
    saveListPosition();
    configChanging = false;
  }

  @Override
  public void onStop() {
    super.onStop();

    if (playlistIsExpandable) {
      // A save is not started while the manager is already saving or expanding, so two writes of
      // the playlist file do not overlap.
      boolean saveList = !Radio86485_PlaylistManager.isSavingOrExpanding(this);
      if (saveList) {
        savePlaylist();
      }
    }

    // Cancelled before unbinding because the task reads audioService and audioCacheService through
    // the activity.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }

    // bindRequested is cleared together with serviceBound, so the next onStart binds again.
    if (serviceBound) {
      unbindService(playerConnection);
      serviceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }

    if (audioServiceReceiver != null) {
      broadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }

    if (setRingtoneReceiver != null) {
      broadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }

    if (playlistManagerReceiver != null) {
      broadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }

    // Dropping the cached views forces fresh lookups; in particular updateNowPlayingUi only
    // rewrites the title while trackTitleView is null, so the title is refreshed on the next
    // start.
    trackTitleView = null;
    progressBar = null;

    stopRefreshProgress();
  }

  @Override
  public void onDestroy() {
    // The fetch is cancelled and its item forgotten so no callback reaches a destroyed activity.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    gettingTrackInfoItem = null;

    audioService = null;

    super.onDestroy();
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {

    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);

    // Share is pinned to the toolbar when enabled and removed otherwise.
    if (shareActionEnabled) {
      MenuItem share = menu.findItem(R.id.share);
      if (share != null) {
        share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (share != null) {
          share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          share.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    }
    else {
      menu.removeItem(R.id.share);
    }

    // The refresh item is kept only when needRefreshAction is set; if progress was requested
    // before the menu existed it starts now that refreshItem is set.
    if (needRefreshAction) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startRefreshProgress();
      }
    }
    else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }

    // Delegates to the base class's three-argument overload with the already inflated menu.
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    Playlist.RepeatMode repeatMode;
    Playlist.ShuffleMode shuffleMode;

    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.goto_current_track: {
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      }
      // The scroll position is saved before expanding, so updateAdapter can restore it when the
      // expanded list arrives.
      case R.id.refresh: {
        saveListPosition();

        expandPlaylist();
        getAnalyticsEventName();
        getActivityTitleForAnalytics();

        handled = true;
        break;
      }
      // Repeat items count as handled only when a playlist exists; otherwise they fall through to
      // the base class.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          repeatMode =  Playlist.RepeatMode.OFF;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          repeatMode =  Playlist.RepeatMode.ONE_TRACK;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          repeatMode =  Playlist.RepeatMode.ALL_TRACKS;
          setRepeatMode(repeatMode, null);
          handled = true;
        }
        break;
      }
      // Shuffle changes are applied but leave handled false, so the base class also sees the item.
      case R.id.shuffle_mode_off: {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        setPlayMode(shuffleMode, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        setPlayMode(shuffleMode, null);
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
      case R.id.share: {
        String shareText = "";

        // Share text is built from the service's now-playing text and, for link items, the item's
        // URI; otherwise from the selected playlist item; and if still empty it names the station.
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 &&
              !trackName.equals(getString(R.string.no_track))) {
            shareText = getString(R.string.listening_to, trackName);
          }

          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isLink()) {
            if (shareText.length() > 0) {
              shareText += " ";
            }
            shareText += currentItem.uri;
          }
        }
        else if (playlist != null && playlist.getCurrentIndex() != -1) {
          shareText = buildTrackDescription(playlist.getCurrentItem());
        }

        if (shareText.length() == 0) {
          shareText = getString(R.string.listening_to, StationNameResolver.getStationName(this, sourceId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        startActivity(shareIntent);

        handled = true;
        break;
      }
    }

    // Items not handled here go to the base class.
    return handled || super.onOptionsItemSelected(item);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  @Override
  public final void onItemClick(int index) {
    // Negative indices such as -1 are ignored.
    if (index < 0) {
      return;
    }
    playTrack(index);
    getAnalyticsEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  public final void onCreateItemContextMenu(ContextMenu menu, int index) {
    // The row index is stored as the menu item id and the action as the group id, so
    // onContextItemSelected can read both back.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(CONTEXT_TRACK_INFO, index, 0, R.string.audio_context_menu_track_info);
        // The cache actions that onContextItemSelected handles, offered by the item's cache
        // record.
        addCacheMenuItems(menu, index, item, audioCacheService, CONTEXT_DELETE_STREAM_AAF_FILE, CONTEXT_DOWNLOAD_STREAM_AAF, CONTEXT_STREAM_AAF, CONTEXT_UNCACHE, CONTEXT_STOP_AND_RESET_AAF);
      }
      else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // Ringtone is offered only when allowed and the device reports telephony.
      if (ringtoneAllowed && hasTelephony()) {
        menu.add(CONTEXT_RINGTONE, index, 0, R.string.audio_context_menu_ringtone);
      }
      if (notificationAllowed) {
        menu.add(CONTEXT_NOTIFICATION, index, 0, R.string.audio_context_menu_notification_sound);
      }
      if (alarmAllowed) {
        menu.add(CONTEXT_ALARM, index, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (shareAllowed) {
        menu.add(CONTEXT_SHARE, index, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }

    switch (view.getId()) {
      case R.id.play: {
        // The service gets this screen's playlist before every play press; with no playlist the
        // track index falls back to 0.
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null,
              this, audioService.getClass());
          int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
          intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
          intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
          startService(intent);

          getAnalyticsEventName();
          getActivityTitleForAnalytics();
        }
        break;
      }
      case R.id.pause: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getPauseAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        break;
      }
      case R.id.prev: {
        // When the service is playing this playlist the step is sent to it; otherwise only the
        // local cursor moves and the list is redrawn to show the new current row.
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getPreviousAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.next: {
        if (isPlaylistActive()) {
          Intent intent = new Intent(audioService.getNextAction(), null,
              this, audioService.getClass());
          startService(intent);
        }
        else if (playlist != null) {
          playlist.next(Playlist.AdvanceReason.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if (adapter != null) {
            adapter.notifyDataSetChanged();
          }
        }
        else {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        break;
      }
      case R.id.indicator_shuffle: {
        // Toggles between sequential and shuffle and shows a toast naming the new state.
        Playlist.ShuffleMode mode = getPlayMode();
        if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
          setPlayMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
        }
        else {
          setPlayMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        }
        break;
      }
      case R.id.indicator_repeat: {
        // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the state counts
        // as OFF, so the first press turns on single-track repeat.
        Playlist.RepeatMode state = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch (state) {
          case OFF:
            state = Playlist.RepeatMode.ONE_TRACK;
            setRepeatMode(state, getString(R.string.repeating_current_song));
            break;

          case ONE_TRACK:
            state = Playlist.RepeatMode.ALL_TRACKS;
            setRepeatMode(state, getString(R.string.repeating_all_songs));
            break;

          case ALL_TRACKS:
            state = Playlist.RepeatMode.OFF;
            setRepeatMode(state, getString(R.string.repeat_is_off));
            break;
        }
        break;
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The row index was stored as the menu item id; -1 means the item did not come from this
    // context menu.
    int rowIndex = item.getItemId();
    if (rowIndex == -1) {
      return super.onContextItemSelected(item);
    }

    switch (item.getGroupId()) {
      case CONTEXT_TRACK_INFO: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(rowIndex);
          if (item1 != null) {
            // The item is stored first because showing dialog 3 runs onPrepareDialog, which reads
            // gettingTrackInfoItem to start the fetch.
            gettingTrackInfoItem = item1;
            showDialog(3);
          }
        }
        break;
      }
      case CONTEXT_RINGTONE: {
        if (ringtoneAllowed) {
          // From Android M on, system settings must be writable before a sound can be assigned;
          // without it the user is first sent to the settings screen, and onActivityResult resumes
          // the request.
          if (canWriteSettings()) {
            checkPermissionThenSetSound(CONTEXT_RINGTONE, rowIndex);
          }
          else {
            requestWriteSettingsPermission(CONTEXT_RINGTONE, rowIndex);
          }
        }
        break;
      }
      case CONTEXT_NOTIFICATION: {
        if (notificationAllowed) {
          if (canWriteSettings()) {
            checkPermissionThenSetSound(CONTEXT_NOTIFICATION, rowIndex);
          }
          else {
            requestWriteSettingsPermission(CONTEXT_NOTIFICATION, rowIndex);
          }
        }
        break;
      }
      case CONTEXT_ALARM: {
        if (alarmAllowed) {
          if (canWriteSettings()) {
            checkPermissionThenSetSound(CONTEXT_ALARM, rowIndex);
          }
          else {
            requestWriteSettingsPermission(CONTEXT_ALARM, rowIndex);
          }
        }
        break;
      }
      case CONTEXT_SHARE: {
        if (shareAllowed) {
          String shareText = "";
          Intent intent = null;

          if (playlist != null) {
            AudioItem item1 = playlist.getItem(rowIndex);
            if (item1 != null) {
              shareText = buildTrackDescription(item1);
              // An empty description falls back to naming the station.
              if (shareText.length() == 0) {
                shareText = getString(R.string.listening_to, StationNameResolver.getStationName(this, sourceId));
              }
              intent = new Intent(Intent.ACTION_SEND);
              intent.setType("text/plain");
              intent.putExtra(Intent.EXTRA_TEXT, shareText);
            }
            else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          }
          else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }

          if (intent != null) {
            startActivity(intent);
          }
        }
        break;
      }
      case CONTEXT_STREAM_AAF: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(rowIndex);
          // Live streams and non-downloadable items are skipped.
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The pending intent starts playback once the track has been cached
            int autoPlayReq = IdGenerator.nextId();
            Playlist pl = playlist;
            String trackTitle = audioItem.title;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", rowIndex);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            if (pl != null) {
              intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", pl.id);
            }
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86485_PlaylistManager.getPrefix());
            if (trackTitle != null && !trackTitle.isEmpty()) {
              intent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
            }
            // A second PendingIntent lets the player reload the saved playlist file when it starts
            // from the cache callback.
            Intent loadIntent = Radio86485_PlaylistManager.createLoadIntent(this, "Radio86485_playlist.json");
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));

            PendingIntent autoPlayIntent0 = PendingIntent.getService(this, autoPlayReq, intent, 0);
            if (autoPlayIntent0 != null) {
              // A bound cache service is called directly; otherwise the same URI, autoplay flag
              // and PendingIntent go to it as a DOWNLOAD intent.
              if (audioCacheService != null) {
                audioCacheService.startDownload(audioItem.uri, false, true, autoPlayIntent0);
              }
              else {
                Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                    getApplicationContext(), AudioCacheService.class);
                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", autoPlayIntent0);
                startService(cacheIntent);
              }
              getAnalyticsEventName();
              getActivityTitleForAnalytics();
            }
            else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                  Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case CONTEXT_DOWNLOAD_STREAM_AAF: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(rowIndex);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // Without a binding the download is requested through a started service with autoplay
            // off.
            if (audioCacheService == null) {
              Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
              intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
              startService(intent);
            }
            else {
              audioCacheService.download(audioItem.uri);
            }
          }
        }
        break;
      }
      case CONTEXT_DELETE_STREAM_AAF_FILE: {
        // Deleting a partial or running download here is done with cancelDownload and needs a
        // bound cache service.
        if (playlist != null && audioCacheService != null) {
          AudioItem item1 = playlist.getItem(rowIndex);
          if (item1 != null) {
            audioCacheService.cancelDownload(item1.uri);
          }
        }
        break;
      }
      case CONTEXT_PLAY_DOWNLOADED_AAF:
      case CONTEXT_PLAY_STREAMED_AAF: {
        playTrack(rowIndex);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
        break;
      }
      case CONTEXT_PAUSE_TRACK_CONTROLS_AAF: {
        if (audioService != null && playlist != null) {
          // Pause applies only when the service holds this playlist and the row is its current
          // track.
          boolean canPlay = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowIndex));
          if (canPlay) {
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPauseAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case CONTEXT_STOP_TRACK_CONTROLS_AAF: {
        if (audioService != null && playlist != null) {
          boolean canPlay = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowIndex));
          if (canPlay) {
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getStopAction(), null,
                this, audioService.getClass());
            startService(intent);
          }
        }
        break;
      }
      case CONTEXT_STOP_AND_RESET_AAF: {
        if (audioService != null && playlist != null) {
          boolean changed = false;
          // For the current track the player is released and its saved progress reset to 0; for
          // any other row only the saved progress is reset, and the list is redrawn when either
          // happened.
          boolean canPlay = (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(rowIndex));
          if (canPlay) {
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            audioService.releasePlayer();
            if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(rowIndex), 0);
            }
            changed = true;
          }
          else if (audioCacheService != null) {
            audioCacheService.setProgress(playlist.getItemUri(rowIndex), 0);
            changed = true;
          }

          if (changed) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
              adapter.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case CONTEXT_UNCACHE: {
        if (playlist != null) {
          AudioItem item1 = playlist.getItem(rowIndex);
          if (item1 != null) {
            // Without a binding the cache entry is removed through a DELETE intent; otherwise the
            // bound service deletes it directly.
            if (audioCacheService == null) {
              Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null,
                  getApplicationContext(), AudioCacheService.class);
              intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
              startService(intent);
            }
            else {
              audioCacheService.delete(item1.uri);
            }
          }
        }
        break;
      }
      default: {
        return super.onContextItemSelected(item);
      }
    }

    // Every group handled above consumes the selection.
    return true;
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog;

    switch (id) {
      // Id 2 is the details dialog; its view is kept in trackInfoView so onPrepareDialog can fill
      // the sections each time it is shown.
      case 2: {
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int whichButton) {
                // OK and cancel both clear showingTrackInfo, so the dialog is not shown again
                // after recreation.
                showingTrackInfo = false;
              }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
              @Override
              public void onCancel(DialogInterface dialog) {
                showingTrackInfo = false;
              }
            })
            .create();
        break;
      }
      // Id 3 is an indeterminate progress dialog shown while track info is fetched.
      case 3: {
        ProgressDialog loadingDialog;

        loadingDialog = new ProgressDialog(this);
        dialog = loadingDialog;

        loadingDialog.setMessage(getString(R.string.getting_track_info));
        loadingDialog.setIndeterminate(true);
        loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialogInterface) {
            // Cancelling stops the fetch and removes the dialog, so the next showDialog(3) creates
            // it again and onPrepareDialog starts a new fetch.
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              gettingTrackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      }
      default: {
        dialog = super.onCreateDialog(id);
        break;
      }
    }

    return dialog;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2: {
        // Each section, made of heading, line and text, is shown only when its string is non-empty
        // and hidden with GONE otherwise; the title alone falls back to a placeholder string.
        if (showingTrackInfo && trackInfoView != null) {
          TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (textView != null) {
            String text = "";
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              text = trackInfoTitle;
            }
            else {
              text = getString(R.string.track_has_no_title);
            }
            textView.setText(text);
          }

          // Artist
          View headingView = trackInfoView.findViewById(R.id.artist_heading);
          View lineView = trackInfoView.findViewById(R.id.artist_line);
          TextView artistTextView = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (artistTextView != null) {
              artistTextView.setText(trackInfoArtist);
              artistTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (artistTextView != null) {
              artistTextView.setVisibility(View.GONE);
            }
          }

          // Album
          headingView = trackInfoView.findViewById(R.id.album_heading);
          lineView = trackInfoView.findViewById(R.id.album_line);
          TextView albumTextView = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (albumTextView != null) {
              albumTextView.setText(trackInfoAlbum);
              albumTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (albumTextView != null) {
              albumTextView.setVisibility(View.GONE);
            }
          }

          // Year
          headingView = trackInfoView.findViewById(R.id.year_heading);
          lineView = trackInfoView.findViewById(R.id.year_line);
          TextView yearTextView = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (headingView != null) {
              headingView.setVisibility(View.VISIBLE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.VISIBLE);
            }
            if (yearTextView != null) {
              yearTextView.setText(trackInfoYear);
              yearTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null) {
              headingView.setVisibility(View.GONE);
            }
            if (lineView != null) {
              lineView.setVisibility(View.GONE);
            }
            if (yearTextView != null) {
              yearTextView.setVisibility(View.GONE);
            }
          }

          // Shoutcast
          headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
          lineView = trackInfoView.findViewById(R.id.shoutcast_line);
          TextView shoutcastTextView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (shoutcastTextView != null) {
              shoutcastTextView.setText(trackInfoShoutcast);
              shoutcastTextView.setVisibility(View.VISIBLE);
            }
          }
          else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (shoutcastTextView != null)
              shoutcastTextView.setVisibility(View.GONE);
          }

          // Description
          headingView = trackInfoView.findViewById(R.id.description_heading);
          lineView = trackInfoView.findViewById(R.id.description_line);
          TextView descriptionTextView = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (headingView != null)
              headingView.setVisibility(View.VISIBLE);
            if (lineView != null)
              lineView.setVisibility(View.VISIBLE);
            if (descriptionTextView != null) {
              descriptionTextView.setText(trackInfoDescription);
              descriptionTextView.setVisibility(View.VISIBLE);
              // The scroll is posted because the description was just set and the ScrollView has
              // not laid it out, so an immediate scrollTo could be clamped.
              final ScrollView scrollview = ((ScrollView) trackInfoView.findViewById(R.id.scrollview));
              if (scrollview != null) {
                scrollview.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollview.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          }
          else {
            if (headingView != null)
              headingView.setVisibility(View.GONE);
            if (lineView != null)
              lineView.setVisibility(View.GONE);
            if (descriptionTextView != null)
              descriptionTextView.setVisibility(View.GONE);
          }
        }
        break;
      }
      case 3: {
          // Runs each time the progress dialog is shown; it picks a fetch by item kind and stores
          // the task so cancelling the dialog can stop it.
          final AudioItem requestedItem = gettingTrackInfoItem;
          if (requestedItem != null) {
            if (requestedItem.type.isLiveStream()) {
              // A live stream is fetched only when its URL differs from lastBadHtml; otherwise the
              // details dialog opens at once with empty station info.
              if (isNewBadHtml(requestedItem.uri)) {
                gettingTrackInfoItem = requestedItem;
                StreamInfoTask.DownloadListener listener = new Radio86485$15(this, requestedItem);

                StreamInfoTask task = new StreamInfoTask(listener);
                trackInfoTask = task;
                task.execute(new String[]{requestedItem.uri});
                return;
              }
              showTrackInfo(requestedItem, StationInfo.empty());
              return;
            }

            gettingTrackInfoItem = requestedItem;
            TrackInfoCallback listener = new Radio86485$16(this, requestedItem);

            // Asset items are opened inside the playlist folder: folder "radio" and URI "a.mp3"
            // give "radio/a.mp3", while a null or empty folder uses the URI alone.
            if (requestedItem.isAsset()) {
              AssetInfoTask task = new AssetInfoTask(listener);
              trackInfoTask = task;
              try {
                String path = requestedItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                String filename = folder != null && !"".equals(folder) ? folder + "/" + path : path;
                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                return;
              }
              catch (IOException e) {
                // If the asset cannot be opened, the fetch state is cleared and a runnable built
                // from this activity and the item is posted.
                e.printStackTrace();

                trackInfoTask = null;
                gettingTrackInfoItem = null;

                if (handler != null) {
                  handler.post(new Radio86485$17(this, requestedItem));
                }
                return;
              }
            }

            // Anything that is neither a live stream nor an asset is fetched by URL.
            UrlInfoTask task = new UrlInfoTask(listener);
            trackInfoTask = task;
            task.execute(new String[]{requestedItem.uri});
          }
          else {
            // The item is gone, e.g. after the process was restarted
            if (handler != null) {
              // With no item a runnable built from this activity is posted instead of starting a
              // fetch.
              handler.post(new Radio86485$18(this));
            }
          }
        break;
      }
    }
  }

  private void showToast(String message) {
    // Null or empty messages show nothing.
    if (message != null && message.length() > 0) {
      if (toast == null) {
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      }
      if (toast != null) {
        toast.setText(message);
        toast.show();
      }
    }
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();

    LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
    // Reloads the content ad into the same layout used in onCreate.
    AdManager.loadContentAd(this, adLayout);
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration change before the base class returns its retained object.
    configChanging = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);

    // Written only during a fetch; onCreate treats its presence as an interrupted fetch.
    if (gettingTrackInfoItem != null) {
      savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
    }
    savedInstanceState.putString("LastBad7Html", lastBadHtml);
    savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    // The scroll offset is read from the live dialog only while it is showing; otherwise no offset
    // is written and onCreate defaults it to 0.
    if (showingTrackInfo && trackInfoView != null) {
      View view = trackInfoView.findViewById(R.id.scrollview);
      if (view != null) {
        trackInfoScrollY = view.getScrollY();
        savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
    savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
    savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
    savedInstanceState.putString("TrackInfoYear", trackInfoYear);
    savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

    savedInstanceState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
    savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);

    savedInstanceState.putString("StatusText", statusText);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode,
      String permissions[], int[] grantResults) {
    // The request code is the media type that checkPermissionThenSetSound passed, and it chooses
    // which kind of sound to assign.
    switch (requestCode) {
      case CONTEXT_RINGTONE: {
        // If request is cancelled, the result arrays are empty.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          // Permission was granted. Set the ringtone
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case CONTEXT_NOTIFICATION: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case CONTEXT_ALARM: {
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }

    // The pending request is cleared whatever the outcome, including codes passed to the base
    // class.
    pendingMediaType = -1;
    pendingTrackIndex = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // On return from the settings screen the check is repeated; if writing is now allowed the
    // storage check continues for the stored row, otherwise the pending request is dropped.
    if (requestCode == REQUEST_CODE_WRITE_SETTINGS) {
      if (canWriteSettings()) {
        if (pendingMediaType != -1 && pendingTrackIndex != -1) {
          checkPermissionThenSetSound(pendingMediaType, pendingTrackIndex);
        }
      }
      else {
        pendingMediaType = -1;
        pendingTrackIndex = -1;
      }
    }

    super.onActivityResult(requestCode, resultCode, data);
  }

  // -------------------------------------------------------------------------
  // Broadcast receivers
  // -------------------------------------------------------------------------

  public class AudioServiceReceiver extends BroadcastReceiver {
    /**
     * Broadcasts are ignored unless the service is playing this screen's playlist, so playback of
     * another list does not change this screen.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlaylistActive()) {
        return;
      }

      if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
        String stateStr = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
        // The STATE extra must hold a PlaybackState constant name; Enum.valueOf throws for any
        // other text, including null.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
        switch (state) {
          // Preparing resets the bar and clock to zero and shows the pause button before any
          // position arrives.
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (progressBar != null) {
              progressBar.setProgress(0);
            }
            setCurrentTimeText("0:00");
            break;
          }
          // On stop the title is blanked unless it already shows the no-track text.
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          case Playing: {
            updateNowPlayingUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          // Paused shows the play button and blinks the elapsed time.
          case Paused:
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          default:
            break;
        }
        // Every state change redraws the rows so their playback indicators follow the service.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
      else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
        // The clock is updated whether or not a seek bar exists.
        if (progressBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
          progressBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        }
        else {
          // No seek bar, but keep showing the clock
          int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
          setCurrentTimeText(TimeFormatter.format(position));
        }
      }
      else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String title = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
        // Non-empty text is blanked while the service is stopped and a real title is shown; null
        // or empty text becomes the no-track string.
        if (title != null && title.length() != 0) {
          if (audioService != null &&
              audioService.getState() == AudioService.PlaybackState.Stopped &&
              statusText != null && !statusText.equals(getString(R.string.no_track))) {
            title = "";
          }
        }
        else {
          title = getString(R.string.no_track);
        }
        setTrackTitle(title);
      }
      else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
        // Error messages replace the track title.
        String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
        if (message != null) {
          setTrackTitle(message);
        }
      }
    } // onReceive
  } // class AudioServiceReceiver

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
      }
    } // onReceive
  } // class SetRingtoneReceiver

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Checked against the old playlist before the swap: the new list is pushed to the service
        // only if the service has none or already holds the list being replaced.
        boolean setServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          setServicePlaylist = false;
        }
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playMode = getPlayMode();
        // The loaded playlist takes repeat OFF and the shuffle mode read before the swap.
        Playlist pl = Radio86485_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playMode;
          // Syncing first carries the service's current track and state into the new list before
          // the adapter redraws it and the list is saved.
          syncServicePlaylist(playlist);
          updateAdapter();
          savePlaylist();

          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }

          updateNowPlayingUi();

          // A paused player restarts the blink, since the swapped list may belong to the paused
          // service.
          if (audioService != null && isPlaylistActive()
              && audioService.getState() == AudioService.PlaybackState.Paused) {
            startBlinking();
          }
        }
      }
      else if ("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // When no saved list could be loaded, the list is rebuilt from resources by expanding.
        expandPlaylist();
      }
      else if ("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean setServicePlaylist = true;
        if (audioService == null
            || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
          setServicePlaylist = false;
        }

        // Same swap as for a loaded list, except nothing is saved here; the expand intent already
        // asks the manager to save.
        Playlist.RepeatMode repeatMode = getRepeatMode();
        Playlist.ShuffleMode playMode = getPlayMode();
        Playlist pl = Radio86485_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = playMode;
          syncServicePlaylist(playlist);
          updateAdapter();
          if (setServicePlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when no playlist came back, so the spinner always stops after an expansion
        // broadcast.
        stopRefreshProgress();
      }
      else if ("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      }
      else if ("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.broadcast.ERROR".equals(action)) {
        // The status extra uses the shared PlaylistManager key, and only ERROR_EXPANDING stops the
        // spinner.
        String statusStr = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING: {
              stopRefreshProgress();
              break;
            }
            default: {
              break;
            }
          }
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  // -------------------------------------------------------------------------
  // Workers
  // -------------------------------------------------------------------------

  private void syncServicePlaylist(Playlist thisPlaylist) {
    // If the service holds a list with the same identity but other content, this list's cursor is
    // moved to the track the service is playing before the list replaces the service's; a list of
    // another identity returns without installing anything. A service without a playlist simply
    // receives this one.
    if (audioService != null && thisPlaylist != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isDebugEnabled();
        if (!servicePlaylist.hasSameContent(playlist)) {
          if (!servicePlaylist.isSameAs(thisPlaylist)) {
            return;
          }
          // The service list's index is kept if it still points at the playing item; otherwise the
          // item is searched by equality, then by URI. Example: service index -1 and the playing
          // item at position 6 in the new list leads to setCurrentIndex(6).
          int playTrackIndex = servicePlaylist.getCurrentIndex();
          if (playTrackIndex == -1 || !AudioItem.same(servicePlaylist.getItem(playTrackIndex),
              audioService.getCurrentItem())) {
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
              playTrackIndex = thisPlaylist.indexOf(item);
              if (playTrackIndex == -1) {
                playTrackIndex = thisPlaylist.indexOfUri(item.uri);
              }
            }
            else {
              playTrackIndex = -1;
            }
          }
          if (thisPlaylist.isValidIndex(playTrackIndex)) {
            thisPlaylist.setCurrentIndex(playTrackIndex);
          }
        }
        // The player state is copied so rows show the service's play or pause state.
        thisPlaylist.playerState = audioService.getState();
      }
      audioService.setPlaylist(thisPlaylist);
      audioService.playerType = 3;
    }
  }

  private void updateNowPlayingUi() {
    // Does nothing unless the service is playing this playlist.
    if ((audioService != null) && isPlaylistActive()) {
      if (audioService.hasCurrentTrack()) {
        // The title is rewritten only while trackTitleView is null, which holds after onStop or
        // playTrack cleared it.
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }

        int position = audioService.getPosition();
        // A position of -1 means no position is known and shows "0:00".
        setCurrentTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          // Starts the one-second progressUpdater chain while playing.
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      } else {
        setCurrentTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updateAdapter() {
    if (recyclerView == null) {
      return;
    }

    // The adapter is created once; later calls hand it the new playlist, and the saved scroll
    // position is reapplied either way.
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter audioListAdapter = new AudioListAdapter(
          this,
          this,
          this,
          playlist,
          R.layout.audio_list_row_radio86485);
      recyclerView.setAdapter(audioListAdapter);
    }
    else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }

    restoreListPosition();

    if (playlist != null) {
      if (audioService != null) {
        // An auto-play index plays only if the service is stopped, or paused on a different list;
        // it is consumed either way, so a paused service on the same list keeps its place. With no
        // service nothing is consumed and the connection callback handles it.
        if (autoPlayTrack >= 0) {
          boolean sameList = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(autoPlayTrack);
          }
          autoPlayTrack = -1;
        } else if (autoPlayPending) {
          boolean sameList = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !sameList)) {
            playTrack(0);
          }
        } else {
          // Neither auto-play request is pending, so the flag reset below is skipped.
          return;
        }
        autoPlayPending = false;
      }
    }
  }

  private SharedPreferences getAudioPreferences() {
    // One preferences file holds the shuffle and repeat choices for the audio screens.
    return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
  }

  private void restoreListPosition() {
    // The activity-private preferences hold the scroll position, defaulting to the top (0).
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }

    int position = prefs.getInt("listIndex", 0);
    if (layoutManager != null) {
      layoutManager.scrollToPosition(position);
    }
  }

  private void saveListPosition() {
    if (layoutManager == null) {
      return;
    }

    int index;
    // The first fully visible row is stored; NO_POSITION, for instance on an empty list, stores 0.
    index = layoutManager.findFirstCompletelyVisibleItemPosition();
    if (index == RecyclerView.NO_POSITION) {
      index = 0;
    }

    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if (prefs == null) {
      return;
    }

    SharedPreferences.Editor editor = prefs.edit();
    if (editor == null) {
      return;
    }

    editor.putInt("listIndex", index);
    if (playlist != null) {
      // The player state name and current index are stored next to the scroll position.
      editor.putString("playerState", playlist.playerState.name());
      editor.putInt("currentTrack", playlist.getCurrentIndex());
    }

    // commit writes synchronously before pause or refresh continues.
    editor.commit();
  }

  private Playlist.ShuffleMode getPlayMode() {
    // The mode comes from this playlist, then from the service, and is SEQUENTIAL when neither
    // exists.
    Playlist.ShuffleMode mode = null;

    if (mode == null) {
      if (playlist != null) {
        mode = playlist.shuffleMode;
      }
      else if (audioService != null) {
        mode = audioService.getShuffleMode();
      }
      else {
        mode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return mode;
  }

  private static Playlist.RepeatMode getRepeatMode() {
    // Always OFF, so loaded and expanded lists start without repeat.
    return Playlist.RepeatMode.OFF;
  }

  private void setPlayMode(Playlist.ShuffleMode mode, String message) {
    if (playlist != null) {
      // The mode is applied to both this list and the service's list, then stored as
      // PLAYLIST_MODE; mode must not be null because its name is written.
      playlist.shuffleMode = mode;
    }
    Playlist servicePlaylist;
    if (audioService != null) {
      servicePlaylist = audioService.getPlaylist();
    } else {
      servicePlaylist = null;
    }
    if (servicePlaylist != null) {
      servicePlaylist.shuffleMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setRepeatMode(Playlist.RepeatMode mode, String message) {
    if (audioService != null) {
      // The service is told through its own setter, while this list's field is set directly, then
      // stored as REPEAT_MODE.
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getAudioPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (message != null && message.length() > 0) {
      showToast(message);
    }
  }

  private void setCurrentTimeText(String timeText) {
    // The view is looked up lazily so this works before or after onStop cleared the cached views.
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(timeText);
    }
  }

  private void setTrackTitle(String title) {
    // The text is recorded even when no view exists, so it can be saved and restored later.
    statusText = title;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(title);
    }
  }

  private void resetProgress() {
    if (progressBar == null) {
      // Finds the seek bar if onStop cleared it; with no seek bar only the clock is reset.
      progressBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (progressBar != null) {
      progressBar.setProgress(0);
    }
    setCurrentTimeText("0:00");
  }

  private void startBlinking() {
    if (progressBlinker != null) {
      progressBlinker.start();
    }
  }

  private void stopBlinking() {
    // Nothing happens until the time view is known; stopping also leaves the view visible,
    // whatever the last blink tick left.
    if (progressBlinker != null && currentTimeView != null) {
      progressBlinker.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void playTrack(int index) {
    if (playlist != null) {
      // The cursor moves even when no item or service is available to play.
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    // The item is read through the adapter, so a missing adapter or invalid index plays nothing.
    AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setRestoreState(false);

      Intent intent = new Intent(audioService.getPlayAction(), null,
          this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
      startService(intent);

      // Cleared so updateNowPlayingUi rewrites the title for the new track.
      trackTitleView = null;

      // If not bound yet, the same intent is used to bind; the UI update then comes from
      // playerConnection.
      if (!serviceBound) {
        bindRequested = true;
        bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        return;
      }
      updateNowPlayingUi();
    }
  }

  private void updatePlayPauseButtons(boolean isPlaying) {
    // The pause button is shown only when playback belongs to this playlist.
    isPlaying = isPlaying && isPlaylistActive();

    // Update the play/pause buttons
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlaying) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }

    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlaying) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  private boolean isNewBadHtml(String url) {
    // A null URL counts as not new.
    return url != null && !url.equals(lastBadHtml);
  }

  private boolean isCachedFilePresent(String fileName) {
    // A file counts as present only with a bound cache service and a non-empty name inside its
    // directory.
    return audioCacheService != null && fileName != null && fileName.length() > 0
        && new File(audioCacheService.getDirectory(), fileName).exists();
  }

  private void loadPlaylist(long maxAgeMilliseconds) {
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.action.LOAD",
        null, this, Radio86485_PlaylistManager.class);
    // The load intent carries only the file name and the maximum age.
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86485_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliseconds);
    startService(intent);
  }

  private void savePlaylist() {
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.action.SAVE",
        null, this, Radio86485_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86485_playlist.json");
    // The playlist reaches the manager through its static setter, because the SAVE intent carries
    // only the file name.
    Radio86485_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  private void expandPlaylist() {
    // The playlist manager expands the playlist and broadcasts the result
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86485.PlaylistManager.action.EXPAND",
        null, getApplicationContext(), Radio86485_PlaylistManager.class);

    // The manager receives a freshly built list with the same path, modes and id as onCreate, plus
    // the resource ids from which to expand it.
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.path = "Radio86485/radio_playlist_17";
    builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
    builder.shuffleMode = getPlayMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.id = getClass().getName();
    Radio86485_PlaylistManager.setCurrentPlaylist(builder.build());

    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86485_track_files);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86485_track_titles);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86485_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86485_track_types);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86485_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

    startService(intent);

    // The spinner starts right after the request; the EXPANDED or ERROR_EXPANDING broadcast stops
    // it.
    startRefreshProgress();
  }

  private void startRefreshProgress() {
    boolean progress = true;

    // With the menu item present its action view expands now; without it, progressWhenReady defers
    // that to onCreateOptionsMenu.
    if (refreshItem != null) {
      MenuItemCompat.expandActionView(refreshItem);
      progress = false;
    }

    progressWhenReady = progress;
  }

  private void stopRefreshProgress() {
    if (refreshItem != null) {
      MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  /**
   * Class for interacting with the main interface of the service.
   */
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      // The service instance comes from the binder's reference field.
      audioService = (AudioService) ((ServiceBinder) service).reference.get();
      serviceBound = true;

      updateNowPlayingUi();

      if (audioService != null && isPlaylistActive()
          && audioService.getState() == AudioService.PlaybackState.Paused) {
        startBlinking();
      }

      if (playlist != null && audioService != null) {
        Playlist otherPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty list of the same identity, this screen adopts
        // that object so both share one cursor and state; if its list has another identity this
        // screen keeps its own.
        if (otherPlaylist != null && otherPlaylist.size() != 0) {
          // Service already loaded with a playlist
          if (playlist.isSameAs(otherPlaylist)) {
            playlist = otherPlaylist;
            audioService.playerType = 3;
            audioService.setRestoreState(false);

            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(otherPlaylist);
            }
          }
        }
        else {
          // Service has no playlist
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setRestoreState(false);
        }

        // The auto-play index takes priority over playing track 0, and both requests are cleared
        // once one plays.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
          return;
        }
        if (autoPlayPending) {
          playTrack(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      // Only the flag changes; audioService keeps its last value until onDestroy.
      serviceBound = false;
    }
  };

  private ServiceConnection cacheConnection = new ServiceConnection() {

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
      cacheBound = true;

      // The cache service is pointed at the shared cache file and this screen's cache file is
      // merged in before the sync task reads cache records.
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio86485_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.activity = Radio86485.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheBound = false;
      pendingCacheLoad = null;
    }
  };

  /**
   * Reconciles every playlist row's cache record with files on disk and with playback state off
   * the UI thread, then redraws the list if anything changed.
   */
  final class CacheSyncTask extends AsyncTask {
    Radio86485 activity;

    @Override
    protected Object doInBackground(Object[] voids) {
      boolean needUpdate = false;

      if (activity.playlist != null &&
          activity.audioCacheService != null) {
        // Both NetworkState flags are read once per run; wifiOn decides whether cached files are
        // accepted and cellularOn whether queued items start downloading.
        boolean wifiOn = NetworkState.isCachingEnabled();
        boolean cellularOn = NetworkState.isPreCachingEnabled();

        if (activity.audioService != null) {
          boolean thisListPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
          // When another list is playing, a placeholder item is used and thisListPlaying stays
          // false, so no row is marked as current.
          AudioItem currentItem = thisListPlaying ? activity.audioService.getCurrentItem() : AudioItem.empty();

          int count = activity.playlist.size();
          // The loop stops early once cancelled.
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;
              boolean isSameAudioItem = item.isSameTrack(currentItem);

              if (activity.audioCacheService.contains(uri)) {
                // Check if a streamed or downloaded file still exists
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                // A record marked cached but without its file, or read while wifiOn is false, is
                // marked incomplete; a DOWNLOADED record becomes complete if its file exists and
                // NONE otherwise.
                if (cacheItem.cached) {
                  if (!(wifiOn && activity.isCachedFilePresent(cacheItem.fileName))) {
                    activity.audioCacheService.setComplete(uri, false);
                    needUpdate = true;
                  }
                }
                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                  if (wifiOn && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, true);
                  }
                  else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                  needUpdate = true;
                }

                CacheItem.CacheState state = cacheItem.state;
                // Queued rows start downloading when cellularOn is set; a row still shown as
                // PLAYING or STREAMING that is not the current track is reset to STOPPED.
                if (cellularOn && state == CacheItem.CacheState.QUEUED) {
                  if (item.isDownloadable() && !item.type.isLiveStream()) {
                    activity.audioCacheService.download(item.uri);
                  }
                }
                else if ((state == CacheItem.CacheState.PLAYING ||
                    state == CacheItem.CacheState.STREAMING) &&
                    (!thisListPlaying || !isSameAudioItem)) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                  needUpdate = true;
                }
              }

              // The current track's record follows the player: STREAMING or PLAYING while playing,
              // PAUSED while paused.
              if (thisListPlaying && isSameAudioItem) {
                if (activity.audioService.isPlaying()) {
                  if (activity.audioService.isStreaming()) {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STREAMING);
                  } else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.PLAYING);
                  }
                  needUpdate = true;
                } else if (activity.audioService.isPaused()) {
                  activity.audioCacheService.setState(uri, CacheItem.CacheState.PAUSED);
                  needUpdate = true;
                }
              }
            }
          }
        }
        else {
          // Without a player only the file checks run; continue skips rows whose records need no
          // change, so needUpdate stays false for them.
          int count = activity.playlist.size();
          for (int i = 0; i < count && !isCancelled(); i++) {
            AudioItem item = activity.playlist.getItem(i);
            if (item != null) {
              String uri = item.uri;

              if (activity.audioCacheService.contains(uri)) {
                // Check if a streamed or downloaded file still exists
                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                if (cacheItem.cached) {
                  if (wifiOn && activity.isCachedFilePresent(cacheItem.fileName)) {
                    continue;
                  }
                  activity.audioCacheService.setComplete(uri, false);
                }
                else {
                  if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                    continue;
                  }
                  if (wifiOn && activity.isCachedFilePresent(cacheItem.fileName)) {
                    activity.audioCacheService.setComplete(uri, true);
                  }
                  else {
                    activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                  }
                }
                needUpdate = true;
              }
            }
          }
        }
      }
      else if (activity.playlist != null) {
        AudioCacheService service = activity.audioCacheService;
      }

      return needUpdate;
    }

    @Override
    protected void onPostExecute(Object needsUpdate) {
      Boolean needsUpdate0 = (Boolean) needsUpdate;
      // The redraw is skipped when the task was cancelled.
      if (!isCancelled() && needsUpdate0 && activity.recyclerView != null) {
        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (progressBar != null) {
        int position = audioService.getPosition();
        if (position != -1) {
          progressBar.setProgress(position);
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          progressBar.setProgress(position);
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          progressBar.postDelayed(progressUpdater, 1000L);
        }
      } else {
        int position = audioService.getPosition();
        if (position != -1) {
          setCurrentTimeText(TimeFormatter.format(position));
        } else {
          setCurrentTimeText("0:00");
        }

        if (audioService.isPlaying()) {
          currentTimeView.postDelayed(progressUpdater, 1000L);
        }
      }
    } // run
  };

  void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
    // Clearing the task fields first means a later cancel of the progress dialog finds no task to
    // stop.
    trackInfoTask = null;
    gettingTrackInfoItem = null;

    if (handler != null) {
      // Posted to the handler because fetch callbacks may arrive off the UI thread; the progress
      // dialog is removed before the details dialog opens.
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);
          setShoutcastTrackInfo(item, stationInfo);
          trackInfoScrollY = 0;

          showingTrackInfo = true;
          showDialog(2);

          isNewBadHtml(item.uri);
        }
      });
    }
  }

  private void setShoutcastTrackInfo(AudioItem item, StationInfo stationInfo) {
    String shoutcast;
    // StationInfo.empty() is compared by reference, so only that exact object counts as no station
    // info.
    if (stationInfo != null && stationInfo != StationInfo.empty()) {
      // Title is a combination of station name and current song
      String newline = System.getProperty("line.separator");
      // With a station title the dialog title is the item title, a blank line and the station
      // title, e.g. "Station A", newline, newline, "Song B"; otherwise it is the item title alone.
      trackInfoTitle = stationInfo.getTitle().length() > 0 ?
          item.title + newline + newline + stationInfo.getTitle() : item.title;

      // The Shoutcast section lists status, current and unique listeners, peak, max and bitrate on
      // separate lines.
      shoutcast = getString(stationInfo.status != 0 ? R.string.metadata_status_online :
          R.string.metadata_status_offline);
      shoutcast += newline;
      shoutcast += getString(R.string.metadata_current_listeners,
          Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners));
      shoutcast += newline;
      shoutcast += getString(R.string.metadata_peak_listeners,
          Integer.valueOf(stationInfo.peakListeners));
      shoutcast += newline;
      shoutcast += getString(R.string.metadata_max_listeners,
          Integer.valueOf(stationInfo.maxListeners));
      shoutcast += newline;
      shoutcast += getString(R.string.metadata_bitrate,
          Integer.valueOf(stationInfo.bitrate));
    } else {
      trackInfoTitle = item.title;
      shoutcast = "";
    }

    trackInfoShoutcast = shoutcast;
    // Artist, album and year are cleared, so onPrepareDialog hides those sections for station
    // info.
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  private boolean isPlaylistActive() {
    // True only when the service holds a list that isSameAs reports as this one.
    return (audioService != null &&
        playlist != null &&
        playlist.isSameAs(audioService.getPlaylist()));
  }

  // -------------------------------------------------------------------------
  // Getter/Setter
  // -------------------------------------------------------------------------

  private static String getAnalyticsEventName() {
    // Lowercases "Radio", giving "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  private static boolean isExternalStorageMounted() {
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }

  private boolean hasTelephony() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private boolean canWriteSettings() {
    // Below Android M writing system settings needs no runtime grant.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
  }

  /**
   * Combines title, album, artist and year, e.g. title "T", artist "A", year "1999" and no album
   * give "T (A, 1999)", appends the URI for link items, falls back to the URI alone when there is
   * no title, and wraps the result in the listening_to string.
   */
  private String buildTrackDescription(AudioItem item) {
    // Build a description from the title, album, artist and year
    String play = "";

    if (item != null) {
      String title = item.title;
      String album = item.album;
      String artist = item.artist;
      String year = item.year;
      boolean hasTitle = false;
      boolean hasAlbum = false;
      boolean hasArtist = false;
      boolean hasYear = false;
      if (title != null && title.length() > 0)
        hasTitle = true;
      if (album != null && album.length() > 0)
        hasAlbum = true;
      if (artist != null && artist.length() > 0)
        hasArtist = true;
      if (year != null && year.length() > 0)
        hasYear = true;

      if (hasTitle) {
        play = title;

        if (hasAlbum || hasArtist || hasYear) {
          play += " (";
          if (hasAlbum) {
            play += album;
            if (hasArtist) {
              play += ", " + artist;
            }
            if (hasYear) {
              play += ", " + year;
            }
          }
          else if (hasArtist) {
            play += artist;
            if (hasYear) {
              play += ", " + year;
            }
          }
          else if (hasYear) {
            play += year;
          }
          play += ")";
        }

        if (item.isLink()) {
          play = (play.length() > 0 ? play + " " : play) + item.uri;
        }
      } else if (item.uri != null && item.uri.length() > 0) {
        play = item.uri;
      }
    }

    return getString(R.string.listening_to, play);
  }

  private void checkPermissionThenSetSound(int type, int trackIndex) {
    // The type and row are stored first so the permission callback can finish the job.
    pendingMediaType = type;
    pendingTrackIndex = trackIndex;

    if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
        PackageManager.PERMISSION_GRANTED) {
      // When a rationale is due, the dialog asks first and requests the permission with
      // pendingMediaType as request code; a refusal or cancel clears the pending request.
      if (ActivityCompat.shouldShowRequestPermissionRationale(this,
          Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        showRationaleDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Radio86485.this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    pendingMediaType);
                break;
              }
              default: {
                // Request was denied
                pendingMediaType = -1;
                pendingTrackIndex = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            // Request was denied
            pendingMediaType = -1;
            pendingTrackIndex = -1;
          }
        });
        return;
      }
      // The type doubles as the request code, which onRequestPermissionsResult switches on.
      ActivityCompat.requestPermissions(this,
          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
          type);
      return;
    }

    // Permission is granted: set the sound
    switch (type) {
      case CONTEXT_RINGTONE: {
        setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
        break;
      }
      case CONTEXT_NOTIFICATION: {
        setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
        break;
      }
      case CONTEXT_ALARM: {
        setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
        break;
      }
    }
    pendingMediaType = -1;
    pendingTrackIndex = -1;
  }

  private void setAsSound(int trackIndex, int type) {
  // Assignments need mounted external storage, a playlist, a valid row and a non-live item; a
  // ringtone also needs telephony, while notification and alarm sounds do not. Each failed check
  // shows its own toast.
  if (isExternalStorageMounted()) {
    if (playlist != null) {
      AudioItem item = null;
      if (playlist.isValidIndex(trackIndex)) {
        item = playlist.getItem(trackIndex);
      }
      if (item != null) {
        if (!item.type.isLiveStream()) {
          if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
            // The item, the playlist folder and the RingtoneManager type go to SetRingtoneService,
            // which reports back through the ringtone broadcasts.
            Intent intent = new Intent(this, SetRingtoneService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
            startService(intent);
          }
          else {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
          }
        }
        else {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
        }
      }
      else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    }
    else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }
  else {
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
  }
}

  private String getSoundTypeName(int type) {
    int stringId = -1;
    // Accepts only the three RingtoneManager types used here and throws for any other value.
    switch (type) {
      case RingtoneManager.TYPE_RINGTONE: {
        stringId = R.string.ringtone;
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        stringId = R.string.notification_sound;
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        stringId = R.string.alarm_sound;
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    }

    return getString(stringId);
  }

  private void requestWriteSettingsPermission(int type, int trackIndex) {
    // Stored before the dialog so onActivityResult can resume the request after the settings
    // screen.
    pendingMediaType = type;
    pendingTrackIndex = trackIndex;

    showRationaleDialog(getString(R.string.write_settings_permission_request),
        new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            // The user grants the permission in the system settings and comes back to onActivityResult
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            // The package URI opens the write-settings page for this app.
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
            startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
            break;
          }
          default: {
            // Request was denied
            pendingMediaType = -1;
            pendingTrackIndex = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        // Request was denied
        pendingMediaType = -1;
        pendingTrackIndex = -1;
      }
    });
  }

  private void showRationaleDialog(String message,
      DialogInterface.OnClickListener okListener,
      DialogInterface.OnCancelListener cancelListener) {
    // The same listener serves yes and no; it tells them apart by the which argument, so only
    // BUTTON_POSITIVE proceeds.
    new AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.yes, okListener)
      .setNegativeButton(android.R.string.no, okListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }
}
