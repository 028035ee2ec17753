package net.mivorio.dev260045.app439106;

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
import android.widget.AdapterView;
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
 * Acts as the click listener for the control buttons and as the adapter's row-click and
 * context-menu listener, so onClick, onItemClick and onCreateItemContextMenu all receive events
 * from views this activity wires up itself.
 */
public class Radio86493 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  /**
   * Static, so every instance shares it; isParentReachable asks it whether the "material" parent
   * can be reached.
   */
  static private final MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
  static private boolean firstRun = true;

  /**
   * Dialog ids for showDialog. The progress dialog (3) starts a background lookup in
   * onPrepareDialog, and showTrackInfo replaces it with the info dialog (2) once a result arrives.
   */
  final static int DIALOG_TRACK_INFO = 2;
  final static int DIALOG_GETTING_TRACK_INFO = 3;

  /**
   * Holds -1 until onCreate fills it from StationNameResolver.getDefaultStationId. The share
   * actions pass it to getStationName to build their fallback text, so it carries a station id
   * rather than a colour.
   */
  int themeColor = -1;

  private int toolbarColor;
  /**
   * applyThemeColor overwrites both values from the toolbar theme or from the swatch text colour,
   * first in onCreate and again in onToolbarSwatchReady.
   */
  private int toolbarTextColor = 0xDFFFFFFF;
  private int toolbarAccentColor = 0xDFFFFFFF;

  protected RecyclerView recyclerView;
  private MenuItem refreshMenuItem;
  private boolean refreshSpinning;
  /**
   * True while the track info dialog is on screen. It is saved with the instance state so
   * onPrepareDialog refills the dialog after recreation, and both the OK button and cancelling the
   * dialog clear it.
   */
  boolean showingTrackInfo;
  private Playlist playlist;
  private String statusText;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar progressSeekBar;
  private TextView trackTitleView;
  private TextView currentTimeView;

  /**
   * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 when there is none.
   * Whichever of onServiceConnected and refreshPlaylistView first has both a playlist and a
   * service consumes it and resets it to -1, so it takes effect only once.
   */
  private int autoPlayTrack = -1;
  /**
   * When set, the first track is played under the same conditions as autoPlayTrack; every
   * auto-play decision clears it.
   */
  private boolean autoPlayPending;
  private boolean playlistExpandable;
  private int lastRotation = -1;

  private LocalBroadcastManager broadcastManager;
  private AudioServiceReceiver audioServiceReceiver;
  private SetRingtoneReceiver setRingtoneReceiver;
  private PlaylistManagerReceiver playlistManagerReceiver;
  protected LinearLayoutManager layoutManager;
  private Toast toast = null;
  private boolean shareMenuEnabled = true;
  private boolean shareActionEnabled = true;
  private boolean ringtoneMenuEnabled = false;
  private boolean notificationMenuEnabled = false;
  private boolean alarmMenuEnabled = false;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item. It is true only for expandable
   * playlists and is saved with the instance state.
   */
  private boolean needRefreshAction;
  private boolean retainingInstance;

  private final Handler handler = new Handler();

  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoArtist;
  String trackInfoAlbum;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  /**
   * Vertical scroll offset of the info dialog's description. It is saved on recreation and
   * reapplied by onPrepareDialog, and it is reset to 0 whenever new info is shown.
   */
  int trackInfoScrollY;
  /**
   * The item whose info lookup is running. It is parcelled into the saved state so that, after
   * recreation, onPrepareDialog for the restored progress dialog starts the lookup again. It is
   * cleared when the lookup finishes, fails or is cancelled.
   */
  AudioItem pendingTrackItem;
  TrackInfoTask trackInfoTask;
  /**
   * isNewHtml compares stream URIs against this value. A live stream whose URI equals it skips the
   * StreamInfoTask and shows empty station info instead. It is volatile, so a write made on any
   * thread is visible to the UI thread.
   */
  volatile String lastBadHtml;

  /**
   * Request code 1, 2 or 3 (ringtone, notification, alarm) and the playlist row position of a
   * sound request that is waiting on a permission step; -1 means nothing is waiting. Both values
   * survive the trip to the system settings screen and the permission dialogs, and every outcome
   * clears them.
   */
  private int pendingPermissionRequestCode = -1;
  private int pendingRingtoneType = -1;
  /**
   * Refreshed from PodcastPreferences in each onStart.
   */
  private PlayerType playerType = PlayerType.STREAM;

  // Toggles the visibility of the current time while playback is paused.
  private BlinkTimer blinkRunner = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      // The null check covers the time where setTimeText has not yet looked up the time view.
      // Because titleBlinkState starts false, the first tick hides the time and the second shows
      // it again. stopBlinking does not reset the flag, so a later blink resumes from whichever
      // phase it stopped in.
      if (currentTimeView != null) {
        if (titleBlinkState) {
          currentTimeView.setVisibility(View.VISIBLE);
        } else {
          currentTimeView.setVisibility(View.INVISIBLE);
        }
        titleBlinkState = !titleBlinkState;
      }
    }
  });

  /**
   * bindRequested keeps onStart from issuing a second bindService while a bind is still waiting
   * for onServiceConnected. onStop clears both flags together after unbinding.
   */
  private boolean audioServiceBound = false;
  private boolean bindRequested = false;
  private AudioService audioService;
  private ServiceConnection audioServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      // The service instance is read from the binder's reference and may come back null, and every
      // use below checks audioService before touching it.
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      audioService = (AudioService) binder.reference.get();
      audioServiceBound = true;
      // Runs first so the controls reflect a player that is already running this playlist when the
      // activity comes back.
      updatePlaybackUi();
      if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
        // Start blinking if playback is paused.
        startBlinking();
      }
      // Reconciles the two playlists. If the service holds a non-empty playlist that isSameAs this
      // one, the activity adopts the service's instance, so both share one current index and one
      // player state. A non-empty service playlist that is a different one is left alone. If the
      // service has no playlist or an empty one, this activity's playlist is handed to it.
      if (playlist != null && audioService != null) {
        Playlist oldList = audioService.getPlaylist();
        if (oldList != null && oldList.size() != 0) {
          if (playlist.isSameAs(oldList)) {
            playlist = oldList;
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
              adapter.setPlaylist(oldList);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setRestoreState(false);
        }

        // Auto-play waits until this point when the playlist was ready before the service bound.
        // With no track index but autoPlayPending set, track 0 starts instead.
        if (autoPlayTrack >= 0) {
          playTrackAt(autoPlayTrack);
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          playTrackAt(0);
          autoPlayPending = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      audioServiceBound = false;
    }
  };

  private AudioCacheService audioCacheService;
  private boolean cacheBound;
  private ServiceConnection cacheServiceConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName className, IBinder serviceBinder) {
      ServiceBinder binder = (ServiceBinder) serviceBinder;
      // The service's current cache file is set before the Radio86493 cache file is merged in. The
      // sync task starts only after audioCacheService is assigned, because doInBackground reads it
      // through owner.
      audioCacheService = (AudioCacheService) binder.reference.get();
      cacheBound = true;
      audioCacheService.setCurrentFile("audio_cache.dat");
      audioCacheService.loadAndMerge("Radio86493_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      // owner must be set before execute, since doInBackground dereferences it on the worker
      // thread.
      cacheSyncTask.owner = Radio86493.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName arg0) {
      cacheBound = false;
      cacheOperation = null;
    }
  };

  /**
   * Reschedules itself every 1000 ms only while the service reports isPlaying, so it stops by
   * itself on pause or stop, and updatePlaybackUi restarts it. A position of -1 is shown as
   * "0:00". It posts through the seek bar when one has been looked up, and through the time view
   * otherwise.
   */
  private Runnable progressUpdater = new Runnable() {
    @Override
    public void run() {
      int newTime;

      if (audioService != null) {
        if (progressSeekBar != null) {
          newTime = audioService.getPosition();
          if (newTime != -1) {
            progressSeekBar.setProgress(newTime);
            setTimeText(TimeFormatter.format(newTime));
          } else {
            progressSeekBar.setProgress(newTime);
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            progressSeekBar.postDelayed(progressUpdater, 1000);
          }
        } else {
          newTime = audioService.getPosition();
          if (newTime != -1) {
            setTimeText(TimeFormatter.format(newTime));
          } else {
            setTimeText("0:00");
          }
          if (audioService.isPlaying()) {
            currentTimeView.postDelayed(progressUpdater, 1000);
          }
        }
      }
    }
  };

  private boolean titleBlinkState = false;
  private CacheSyncTask cacheSyncTask;
  private CacheLoader cacheOperation;

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Request code 50 comes from the system write-settings screen that
    // requestWriteSettingsPermission opens. resultCode is not consulted; canWriteSettings is
    // checked instead. When it now passes, the parked request continues into
    // setRingtoneWithPermission, which still checks the storage permission; otherwise the parked
    // request is dropped.
    if (requestCode == 50) {
      if (canWriteSettings()) {
        if (pendingPermissionRequestCode != -1 && pendingRingtoneType != -1) {
          setRingtoneWithPermission(pendingPermissionRequestCode, pendingRingtoneType);
        }
      } else {
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  /**
   * Play hands the activity's playlist to the service each time and starts the play action at the
   * playlist's current index, or at 0 when there is no playlist. Prev and next go through the
   * service only when it is running this playlist; otherwise they move the local index and redraw
   * the list, so nothing starts playing.
   */
  @Override
  public void onClick(View view) {
    if (view != null) {
      int id = view.getId();
      if (id == R.id.play) {
        if (audioService != null) {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", (playlist != null ? playlist.getCurrentIndex() : 0));
          intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
          startService(intent);
          getEventName();
          getActivityTitleForAnalytics();
        }
      } else {
        if (id == R.id.pause) {
          if (audioService != null) {
            Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
            startService(intent);
          }
        } else {
          if (id == R.id.stop) {
            if (audioService != null) {
              Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(intent);
            }
          } else {
            if (id == R.id.prev) {
              if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
              } else {
                if (playlist != null) {
                  playlist.previous();
                  RecyclerView.Adapter adapter = recyclerView.getAdapter();
                  if (adapter != null) {
                    adapter.notifyDataSetChanged();
                  }
                } else {
                  Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
              }
            } else {
              if (id == R.id.next) {
                if (isCurrentPlaylistPlaying()) {
                  Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                  startService(intent);
                } else {
                  if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                      adapter.notifyDataSetChanged();
                    }
                  } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                  }
                }
              } else {
                if (id == R.id.indicator_shuffle) {
                  // SEQUENTIAL becomes SHUFFLE and any other mode becomes SEQUENTIAL, with a toast
                  // that names the new state.
                  if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                  } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                  }
                } else {
                  if (id == R.id.indicator_repeat) {
                    // The switch is on the playlist's mode, treated as OFF when there is no
                    // playlist, so the button cycles OFF, ONE_TRACK, ALL_TRACKS.
                    switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                      case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                      }
                      case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                      }
                      case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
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
          }
        }
      }
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio86493_activity_title);
    // The controls stub is inflated before the buttons are looked up, so findViewById can find
    // play, pause and stop inside radio_controls. setInflatedId(-1) (View.NO_ID) leaves the
    // inflated root with the id from its own layout.
    ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
    if (stub != null) {
      int layoutRes = R.layout.radio_controls;
      stub.setLayoutResource(layoutRes);
      stub.setInflatedId(-1);
      View inflated = stub.inflate();
      if (inflated == null) {
        stub.setVisibility(View.GONE);
      }
    }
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
    recyclerView = (RecyclerView) findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true); // improve performance
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // Only an unset value (-1) is replaced by the default station id.
    if (themeColor == -1) {
      themeColor = StationNameResolver.getDefaultStationId(this);
    }
    // Restores the keys written by onSaveInstanceState. A saved status text is reapplied, so the
    // title survives recreation.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      if (statusText != null) {
        setTrackTitle(statusText);
      }
      refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    // The auto-play extra is read only on a fresh launch, so recreating the activity after a
    // rotation does not start the track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    // A track can only start once the playlist is available and the player service is bound.
    autoPlayPending = false;
    // When the manager is idle, an expandable playlist is requested from it and arrives later
    // through PlaylistManagerReceiver, while a plain playlist is built here from the resource
    // arrays and shown at once. When the manager is already busy, this instance waits for its
    // broadcast and shows the refresh spinner during an expansion.
    if (!Radio86493_PlaylistManager.isLoadingOrExpanding(this)) {
      // Start async load of playlist.
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio86493_track_types, R.array.Radio86493_track_files);
      if (playlistExpandable) {
        needRefreshAction = true;
        // Start playlist retrieval, loading first and expanding if needed.
        // The saved playlist expires after 24 hours unless track info is being restored.
        boolean showingInfo = (showingTrackInfo || pendingTrackItem != null);
        // 86400000 ms is 24 × 60 × 60 × 1000, one day. 0 is passed instead while track info is
        // being shown or fetched.
        startPlaylistLoad(showingInfo ? 0L : 86400000L);
      } else {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86493/radio_playlist_19";
        builder = builder.fromResources(this, R.array.Radio86493_track_files, R.array.Radio86493_track_titles, R.array.Radio86493_track_descriptions, R.array.Radio86493_track_types);
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        playlist = builder.build();
        refreshPlaylistView();
      }
    } else {
      // After recreation the restored flags are kept; they are recomputed only on a fresh start.
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio86493_track_types, R.array.Radio86493_track_files);
        needRefreshAction = playlistExpandable;
      }
      if (Radio86493_PlaylistManager.isExpanding(this)) {
        showRefreshAction();
      }
    }
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Set up ad banner
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    // Save the current display rotation.
    Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if (display != null) {
      lastRotation = display.getRotation();
    }
    // -1 selects the text colour from the toolbar theme rather than from a swatch.
    applyThemeColor(-1);
  }

  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case DIALOG_TRACK_INFO: {
        LayoutInflater factory = LayoutInflater.from(this);
        // The inflated view is kept in trackInfoView so onPrepareDialog can fill it on every show,
        // because onCreateDialog runs only once per dialog id until removeDialog is called.
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this)
          .setTitle(R.string.track_info_dialog_title)
          .setView(trackInfoView)
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
              showingTrackInfo = false;
            }
          })
          .setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface di) {
              showingTrackInfo = false;
            }
          });
        dialog = builder.create();
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        ProgressDialog pd = new ProgressDialog(this);
        dialog = pd;
        pd.setMessage(getString(R.string.getting_track_info));
        pd.setIndeterminate(true);
        // Cancelling stops the running lookup and calls removeDialog, so a later request creates a
        // fresh dialog whose onPrepareDialog starts a new lookup. When no task exists, the dialog
        // is simply cancelled.
        pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface di) {
            if (trackInfoTask != null) {
              trackInfoTask.cancel(true);
              trackInfoTask = null;
              pendingTrackItem = null;
              removeDialog(DIALOG_GETTING_TRACK_INFO);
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
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    // With shareActionEnabled the share item is pinned to the toolbar as an icon; otherwise it is
    // removed from the menu.
    if (shareActionEnabled) {
      MenuItem shareActionMenuItem = menu.findItem(R.id.share);
      if (shareActionMenuItem != null) {
        shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareActionMenuItem != null) {
          shareActionMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareActionMenuItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else {
      menu.removeItem(R.id.share);
    }
    // The refresh item is remembered only when a refresh action is needed. If showRefreshAction
    // ran before the menu existed, refreshSpinning asks for the spinner to start now.
    if (needRefreshAction) {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if (refreshSpinning) {
        showRefreshAction();
      }
    } else {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    // Set up ad banner
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  public void onDestroy() {
    // The lookup task is cancelled and its item dropped so no lookup restarts for this instance,
    // and the service reference is cleared.
    if (trackInfoTask != null) {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;
    switch (item.getItemId()) {
      case R.id.refresh: {
        // Refresh stores the list scroll position and then starts a new expansion from the
        // resource arrays.
        saveListState();
        expandPlaylist();
        getEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      }
      case R.id.share: {
        // The share text comes from the service's now-playing text when the service has a current
        // track, skipping empty text and the no_track string; a link item's URI is appended after
        // a space. Without a current service track, the text comes from the playlist's current
        // item. When nothing yields text, the station name is used.
        String text = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String trackName = audioService.getNowPlayingText();
          if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
            text = getString(R.string.listening_to, trackName);
          }
          AudioItem item2 = audioService.getCurrentItem();
          if (item2 != null && item2.isLink()) {
            if (text.length() > 0) {
              text += " ";
            }
            text += item2.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          text = buildNowPlayingText(playlist.getCurrentItem());
        }
        if (text.length() == 0) {
          text = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeColor));
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, text);
        startActivity(intent);
        handled = true;
        break;
      }
      // Only reports that there is no current track.
      case R.id.goto_current_track: {
        handled = true;
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        break;
      }
      // The shuffle items leave handled false, so the superclass also receives them.
      case R.id.shuffle_mode_off: {
        setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        break;
      }
      case R.id.shuffle_mode_on: {
        setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        break;
      }
      // The repeat items act only when there is a playlist; without one, handled stays false and
      // super gets the item.
      case R.id.repeat_mode_off: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.OFF, null);
        }
        break;
      }
      case R.id.repeat_mode_all: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
        }
        break;
      }
      case R.id.repeat_mode_single: {
        if (playlist != null) {
          handled = true;
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
        }
        break;
      }
      case R.id.stop: {
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      }
    }
    return (handled || super.onOptionsItemSelected(item));
  }

  @Override
  public void onPause() {
    super.onPause();
    // Scroll position, player state and current index are stored each time the activity leaves the
    // foreground, so restoreListScroll can return to the same row.
    saveListState();
    retainingInstance = false;
  }

  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    switch (id) {
      case DIALOG_TRACK_INFO: {
        // Each section (artist, album, year, shoutcast, description) shows its heading, divider
        // and text only when its value is non-empty. An empty title shows track_has_no_title
        // instead.
        if (showingTrackInfo && trackInfoView != null) {
          TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
          if (tv != null) {
            if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
              tv.setText(trackInfoTitle);
            } else {
              tv.setText(getString(R.string.track_has_no_title));
            }
          }
          View line = trackInfoView.findViewById(R.id.artist_heading);
          View divider = trackInfoView.findViewById(R.id.artist_line);
          tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
          if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoArtist);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          line = trackInfoView.findViewById(R.id.album_heading);
          divider = trackInfoView.findViewById(R.id.album_line);
          tv = (TextView) trackInfoView.findViewById(R.id.album_text);
          if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoAlbum);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          line = trackInfoView.findViewById(R.id.year_heading);
          divider = trackInfoView.findViewById(R.id.year_line);
          tv = (TextView) trackInfoView.findViewById(R.id.year_text);
          if (trackInfoYear != null && trackInfoYear.length() > 0) {
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoYear);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          line = trackInfoView.findViewById(R.id.shoutcast_heading);
          divider = trackInfoView.findViewById(R.id.shoutcast_line);
          tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
          if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoShoutcast);
              tv.setVisibility(View.VISIBLE);
            }
          } else {
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
          line = trackInfoView.findViewById(R.id.description_heading);
          divider = trackInfoView.findViewById(R.id.description_line);
          tv = (TextView) trackInfoView.findViewById(R.id.description_text);
          if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
            if (line != null) {
              line.setVisibility(View.VISIBLE);
            }
            if (divider != null) {
              divider.setVisibility(View.VISIBLE);
            }
            if (tv != null) {
              tv.setText(trackInfoDescription);
              tv.setVisibility(View.VISIBLE);
              final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
              if (scrollView != null) {
                // The scroll is posted so it runs after the dialog has laid out the description
                // text.
                scrollView.post(new Runnable() {
                  @Override
                  public void run() {
                    scrollView.scrollTo(0, trackInfoScrollY);
                  }
                });
              }
            }
          } else {
            if (line != null) {
              line.setVisibility(View.GONE);
            }
            if (divider != null) {
              divider.setVisibility(View.GONE);
            }
            if (tv != null) {
              tv.setVisibility(View.GONE);
            }
          }
        }
        break;
      }
      case DIALOG_GETTING_TRACK_INFO: {
        // Lookups are routed by item. A live stream with a new URI gets a StreamInfoTask, while a
        // stream whose URI equals lastBadHtml goes straight to showTrackInfo with empty station
        // info. Other items read their tags from the bundled asset or from the URL. trackInfoTask
        // keeps the running task so that cancelling the dialog and onDestroy can stop it.
        if (pendingTrackItem != null) {
          final AudioItem item = pendingTrackItem;
          if (item.type.isLiveStream()) {
            if (isNewHtml(item.uri)) {
              pendingTrackItem = item;
              StreamInfoTask sit = new StreamInfoTask(new Radio86493$15(this, item));
              trackInfoTask = sit;
              sit.execute(item.uri);
            } else {
              showTrackInfo(item, StationInfo.empty());
            }
          } else {
            pendingTrackItem = item;
            TrackInfoCallback listener = new Radio86493$16(this, item);
            if (item.isAsset()) {
              // Read the track info from the bundled asset in the background.
              AssetInfoTask ait = new AssetInfoTask(listener);
              trackInfoTask = ait;
              try {
                String url = item.uri;
                String audioFolder = (playlist != null) ? playlist.folder : null;
                // Folder "audio" with uri "a.mp3" gives "audio/a.mp3". A null or empty folder uses
                // the uri as it stands.
                String assetPath = (audioFolder == null || "".equals(audioFolder)) ? url : audioFolder + "/" + url;
                AssetFileDescriptor afd = getAssets().openFd(assetPath);
                ait.execute(afd);
              } catch (IOException e) {
                // When the asset cannot be opened, the lookup state is cleared and Radio86493$17
                // is posted to the handler for this item rather than run inside onPrepareDialog.
                e.printStackTrace();
                trackInfoTask = null;
                pendingTrackItem = null;
                if (handler != null) {
                  handler.post(new Radio86493$17(this, item));
                }
              }
            } else {
              // Fetch the track info from the URL in the background.
              UrlInfoTask uit = new UrlInfoTask(listener);
              trackInfoTask = uit;
              uit.execute(item.uri);
            }
          }
        } else {
          // With nothing pending (for example after the lookup finished before recreation) the
          // progress dialog is dismissed with a toast.
          if (handler != null) {
            handler.post(new Radio86493$18(this));
          }
        }
        break;
      }
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(final int requestCode, String[] permissions, int[] grantResults) {
    // Codes 1, 2 and 3 match those passed by setRingtoneWithPermission and map to the ringtone,
    // notification and alarm types; the parked row position picks the track. The parked request is
    // cleared after every result, granted or not, including codes passed on to the superclass.
    switch (requestCode) {
      case 1: {
        // WRITE_EXTERNAL_STORAGE
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_RINGTONE);
        }
        break;
      }
      case 2: {
        // WRITE_EXTERNAL_STORAGE
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;
      }
      case 3: {
        // WRITE_EXTERNAL_STORAGE
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setAsSound(pendingRingtoneType, RingtoneManager.TYPE_ALARM);
        }
        break;
      }
      default: {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
      }
    }
    pendingPermissionRequestCode = -1;
    pendingRingtoneType = -1;
  }

  @Override
  protected void onRestart() {
    super.onRestart();
    // Only expandable playlists are refreshed on return. An EXPANDED status from the manager
    // triggers another expansion, which saves; a SAVED status reloads the file with a one-day age
    // limit; any other status leaves the current list.
    if (playlistExpandable) {
      AdManager.resetContentAd();
      // Check playlist manager status
      PlaylistStatus status = Radio86493_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        // Start playlist expansion, which will save the playlist.
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        // Reload the playlist, with a 24 hour expiration on the playlist file.
        startPlaylistLoad(86400000L);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState) {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Set when the framework asks for a non-configuration instance during a configuration change;
    // onPause clears it again.
    retainingInstance = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Save what is needed to rebuild the track info dialogs.
    if (pendingTrackItem != null) {
      // The dialog scroll offset is read from the live view only while the info dialog is showing.
      // Otherwise the key is omitted and onCreate falls back to 0.
      outState.putParcelable("GettingTrackInfo", pendingTrackItem);
    }
    outState.putString("LastBad7Html", lastBadHtml);
    outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if (scrollView != null) {
        trackInfoScrollY = scrollView.getScrollY();
        outState.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    outState.putString("TrackInfoTitle", trackInfoTitle);
    outState.putString("TrackInfoAlbum", trackInfoAlbum);
    outState.putString("TrackInfoArtist", trackInfoArtist);
    outState.putString("TrackInfoYear", trackInfoYear);
    outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
    outState.putString("TrackInfoDescription", trackInfoDescription);
    outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
    outState.putBoolean("NeedRefreshAction", needRefreshAction);
    outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
    outState.putString("StatusText", statusText);
  }

  @Override
  public void onStart() {
    super.onStart();
    // A bind is issued only when the service is neither bound nor already requested. Each receiver
    // is created and registered only when its field is null, matching onStop, which unregisters
    // all three and nulls their fields. updatePlaybackUi does nothing until the service is
    // connected, so onServiceConnected calls it again.
    playerType = PodcastPreferences.getPlayerType(this);
    // Bind to the audio service
    if (!audioServiceBound && !bindRequested) {
      bindRequested = true;
      Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
      intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
    }
    if (audioServiceReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      audioServiceReceiver = new AudioServiceReceiver();
      if (audioServiceReceiver != null) {
        broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
      }
    }
    if (setRingtoneReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
      intentFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      setRingtoneReceiver = new SetRingtoneReceiver();
      if (setRingtoneReceiver != null) {
        broadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
      }
    }
    if (playlistManagerReceiver == null) {
      IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.ERROR");
      intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if (playlistManagerReceiver != null) {
        broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
      }
    }
    // Initialize state of UI according to current service state, if we are currently playing.
    updatePlaybackUi();
  }

  @Override
  public void onStop() {
    super.onStop();
    // The playlist is saved on stop unless the manager reports that it is already saving or
    // expanding.
    if (playlistExpandable && !Radio86493_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistToFile();
    }
    // The sync task is cancelled before the cache service it uses is unbound; its loop checks
    // isCancelled before each item.
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    if (audioServiceBound) {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      bindRequested = false;
    }
    if (cacheBound) {
      unbindService(cacheServiceConnection);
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
    // The title and seek bar references are dropped so they are looked up again. A null
    // trackTitleView also lets updatePlaybackUi refill the title on the next start.
    trackTitleView = null;
    progressSeekBar = null;
    hideRefreshAction();
  }

  @Override
  public void onItemClick(int position) {
    // Negative positions are ignored.
    if (position < 0) { return; }
    playTrackAt(position);
    getEventName();
    getActivityTitleForAnalytics();
  }

  @Override
  protected void onToolbarSwatchReady(int color, int titleTextColor) {
    // -1 means there is no swatch colour, so the controls keep their background and only the text
    // colour is applied.
    if (color != -1) {
      toolbarColor = color;
      LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
      if (layout != null) {
        layout.setBackgroundColor(toolbarColor);
      }
    }
    applyThemeColor(titleTextColor);
  }

  @Override
  protected void onUserLeaveHint() {
  }

  /**
   * A titleTextColor of -1 means the toolbar theme's text colour is used; any other value is used
   * as given. The play, pause and stop icons are tinted and the title and time text recoloured
   * with it. The accent is derived from the same theme as a secondary text colour.
   */
  private void applyThemeColor(int titleTextColor) {
    if (titleTextColor == -1) {
      int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (styleId != 0) {
        toolbarTextColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, styleId));
      }
    } else {
      toolbarTextColor = titleTextColor;
    }
    toolbarAccentColor = toolbarTextColor;
    int styleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (styleId != 0) {
      toolbarAccentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, styleId), toolbarTextColor);
    }
    ImageView icon = (ImageView) findViewById(R.id.play);
    if (icon != null) {
      icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    icon = (ImageView) findViewById(R.id.pause);
    if (icon != null) {
      icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
    TextView tv = (TextView) findViewById(R.id.track_title);
    if (tv != null) {
      tv.setTextColor(toolbarTextColor);
    }
    tv = (TextView) findViewById(R.id.time_current);
    if (tv != null) {
      tv.setTextColor(toolbarTextColor);
    }
    icon = (ImageView) findViewById(R.id.stop);
    if (icon != null) {
      icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio86493_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray() {
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  /**
   * The request is parked first so the rationale dialog and onRequestPermissionsResult can finish
   * it. Without WRITE_EXTERNAL_STORAGE, a rationale dialog appears if the user denied the
   * permission before; otherwise the system request goes out under the same code. With the
   * permission, codes 1, 2 and 3 go straight to setAsSound; for example, group 2 on row 5 calls
   * setAsSound(5, TYPE_NOTIFICATION).
   */
  private void setRingtoneWithPermission(int permissionRequest, int menuItemIndex) {
    pendingPermissionRequestCode = permissionRequest;
    pendingRingtoneType = menuItemIndex;
    if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
      // Check if user has denied this permission in the past
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
        showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE: {
                ActivityCompat.requestPermissions(Radio86493.this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingPermissionRequestCode);
                break;
              }
              case DialogInterface.BUTTON_NEGATIVE: {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
              default: {
                pendingPermissionRequestCode = -1;
                pendingRingtoneType = -1;
                break;
              }
            }
          }
        }, new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingPermissionRequestCode = -1;
            pendingRingtoneType = -1;
          }
        });
      } else {
        ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permissionRequest);
      }
    } else {
      // Permission granted
      switch (permissionRequest) {
        case 1: {
          setAsSound(menuItemIndex, RingtoneManager.TYPE_RINGTONE);
          break;
        }
        case 2: {
          setAsSound(menuItemIndex, RingtoneManager.TYPE_NOTIFICATION);
          break;
        }
        case 3: {
          setAsSound(menuItemIndex, RingtoneManager.TYPE_ALARM);
          break;
        }
        default: {
          break;
        }
      }
      pendingPermissionRequestCode = -1;
      pendingRingtoneType = -1;
    }
  }

  /**
   * The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, which PlaylistManagerReceiver
   * handles. The file name matches the one used by expandPlaylist and savePlaylistToFile.
   */
  private void startPlaylistLoad(long maxAgeMillis) {
    // Execute load intent
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.action.LOAD", null, this, Radio86493_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86493_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
    startService(intent);
  }

  /**
   * One listener serves both buttons and tells them apart by its which argument. Dismissing the
   * dialog goes to the separate cancel listener.
   */
  private void showPermissionDialog(String message, DialogInterface.OnClickListener posAndNegListener, DialogInterface.OnCancelListener cancelListener) {
    android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
    builder.setMessage(message).setPositiveButton(android.R.string.yes, posAndNegListener).setNegativeButton(android.R.string.no, posAndNegListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Clears the lookup state at once, then does the dialog work through handler, which was created
   * with the activity and so runs it on the UI thread whichever thread calls this. With station
   * info, title "News" and stream title "Live" become "News", two line separators, then "Live".
   * The shoutcast text lists online or offline status (non-zero status means online), then current
   * and unique listeners, peak, maximum and bitrate, one per line. Without info, only the item
   * title shows. Artist, album and year are blanked.
   */
  void showTrackInfo(final AudioItem item, final StationInfo info) {
    trackInfoTask = null;
    pendingTrackItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(DIALOG_GETTING_TRACK_INFO);
          if (info == null || info == StationInfo.empty()) {
            trackInfoTitle = item.title;
            trackInfoShoutcast = "";
          } else {
            String nl = System.getProperty("line.separator");
            trackInfoTitle = (info.getTitle().length() > 0) ? item.title + nl + nl + info.getTitle() : item.title;
            trackInfoShoutcast = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl
              + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + nl
              + getString(R.string.metadata_peak_listeners, info.peakListeners) + nl
              + getString(R.string.metadata_max_listeners, info.maxListeners) + nl
              + getString(R.string.metadata_bitrate, info.bitrate);
          }
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(DIALOG_TRACK_INFO);
          isNewHtml(item.uri);
        }
      });
    }
  }

  @Override
  public void onCreateItemContextMenu(ContextMenu contextMenu, int index) {
    // Menu group ids encode the action and item ids carry the row position, so
    // onContextItemSelected can act on the row without tracking which one was long-pressed. Group
    // 6 is track info. The cache ids passed below are 13 for cancel, 12 for download, 11 for
    // download then play, 19 for delete and 18 for reset progress, matching the cases in
    // onContextItemSelected. An invalid index adds nothing.
    if (playlist != null && playlist.isValidIndex(index)) {
      AudioItem item = playlist.getItem(index);
      if (item != null) {
        contextMenu.setHeaderTitle(item.title);
        contextMenu.add(6, index, Menu.NONE, R.string.audio_context_menu_track_info);
        // The cache actions that onContextItemSelected handles, offered by the item's cache
        // record.
        addCacheMenuItems(contextMenu, index, item, audioCacheService, 13, 12, 11, 19, 18);
      } else {
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      // The ringtone item is offered only on devices with phone service, matching the check in
      // setAsSound.
      if (ringtoneMenuEnabled && hasPhoneService()) {
        contextMenu.add(1, index, Menu.NONE, R.string.audio_context_menu_ringtone);
      }
      if (notificationMenuEnabled) {
        contextMenu.add(2, index, Menu.NONE, R.string.audio_context_menu_notification_sound);
      }
      if (alarmMenuEnabled) {
        contextMenu.add(3, index, Menu.NONE, R.string.audio_context_menu_alarm_sound);
      }
      if (shareMenuEnabled) {
        contextMenu.add(4, index, Menu.NONE, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The item id holds the playlist position set in onCreateItemContextMenu.
    int position = item.getItemId();
    // Groups 1 to 3 recheck their enable flag. They go through the storage permission step when
    // system settings are writable, and through the write-settings screen first otherwise. Any
    // recognised group returns true even when nothing could be done; unknown groups go to the
    // superclass.
    if (position != AdapterView.INVALID_POSITION) {
      boolean logEvent = false;
      int groupId = item.getGroupId();
      switch (groupId) {
        case 1: {
          if (!ringtoneMenuEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setRingtoneWithPermission(1, position);
          } else {
            requestWriteSettingsPermission(1, position);
          }
          break;
        }
        case 2: {
          if (!notificationMenuEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setRingtoneWithPermission(2, position);
          } else {
            requestWriteSettingsPermission(2, position);
          }
          break;
        }
        case 3: {
          if (!alarmMenuEnabled) {
            break;
          }
          if (canWriteSettings()) {
            setRingtoneWithPermission(3, position);
          } else {
            requestWriteSettingsPermission(3, position);
          }
          break;
        }
        case 4: {
          if (!shareMenuEnabled) {
            break;
          }
          AudioItem selectedItem = null;
          Intent shareIntent = null;
          if (playlist != null) {
            selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              String text = buildNowPlayingText(selectedItem);
              if (text.length() == 0) {
                text = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeColor));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, text);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
          break;
        }
        case 6: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              pendingTrackItem = selectedItem;
              showDialog(DIALOG_GETTING_TRACK_INFO);
            }
          }
          break;
        }
        case 11: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              // Builds two PendingIntents: one that plays this row once the download finishes, and
              // one wrapping the manager's load intent for the playlist file. Each gets a fresh
              // request code from IdGenerator, because PendingIntent matching ignores extras, so
              // equal codes for the same service component could resolve to one shared intent.
              int requestId = IdGenerator.nextId();
              Playlist queuePlaylist = playlist;
              String title = selectedItem.title;
              // Create Intent to start playing the downloaded audio file
              Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
              playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
              playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
              if (queuePlaylist != null) {
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", queuePlaylist.id);
              }
              playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86493_PlaylistManager.getActionPrefix());
              if (title != null && !title.isEmpty()) {
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
              }
              Intent loadIntent = Radio86493_PlaylistManager.createLoadIntent(this, "Radio86493_playlist.json");
              playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
              PendingIntent pendingIntent = PendingIntent.getService(this, requestId, playIntent, 0);
              if (pendingIntent != null) {
                // With the cache service bound, the download is queued directly. Otherwise an
                // explicit DOWNLOAD intent carries the URI and the autoplay intent to the service.
                if (audioCacheService != null) {
                  // Add item to the cache queue and play it after it downloads
                  audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                } else {
                  // Ask the cache service to queue the download
                  Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
                  serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                  serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                  startService(serviceIntent);
                }
                logEvent = true;
              } else {
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
              }
            }
          }
          break;
        }
        case 12: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
              // Downloads without playing, through the bound service or through a DOWNLOAD intent
              // with autoplay off. Live streams and items that are not downloadable are ignored.
              if (audioCacheService == null) {
                Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
                serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                startService(serviceIntent);
              } else {
                audioCacheService.download(selectedItem.uri);
              }
            }
          }
          break;
        }
        case 13: {
          // Cancelling works only through the bound cache service; with no binding it does
          // nothing.
          if (playlist != null && audioCacheService != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              audioCacheService.cancelDownload(selectedItem.uri);
            }
          }
          break;
        }
        case 14:
        case 15: {
          // Play and Start
          playTrackAt(position);
          logEvent = true;
          break;
        }
        case 16: {
          // Pause the player.
          if (audioService != null && playlist != null) {
            // Pause acts only when the service is running this playlist and this row is its
            // current track; stop below keeps the same rule.
            if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)) {
              audioService.playerType = 3;
              audioService.setRestoreState(false);
              Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;
        }
        case 17: {
          // Stop the player.
          if (audioService != null && playlist != null) {
            if (isCurrentPlaylistPlaying() && playlist.isCurrent(position)) {
              audioService.playerType = 3;
              audioService.setRestoreState(false);
              Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
              startService(serviceIntent);
            }
          }
          break;
        }
        case 18: {
          if (audioService != null && playlist != null) {
            boolean changed = false;
            // The current track's player is released before its saved progress is reset, so
            // playback cannot write the old position back.
            boolean currentTrack = isCurrentPlaylistPlaying() && playlist.isCurrent(position);
            if (currentTrack) {
              audioService.playerType = 3;
              audioService.setRestoreState(false);
              audioService.releasePlayer();
              if (audioCacheService != null) {
                audioCacheService.setProgress(playlist.getItemUri(position), 0);
              }
              changed = true;
            } else if (audioCacheService != null) {
              audioCacheService.setProgress(playlist.getItemUri(position), 0);
              changed = true;
            }
            // If the row is not the current track and no cache service is bound, nothing changes
            // and the list is not redrawn.
            if (changed) {
              // Refresh show stop/play requiring adapter to refresh list item.
              RecyclerView.Adapter adapter = recyclerView.getAdapter();
              if (adapter != null) {
                adapter.notifyDataSetChanged();
              }
            }
          }
          break;
        }
        case 19: {
          if (playlist != null) {
            AudioItem selectedItem = playlist.getItem(position);
            if (selectedItem != null) {
              // Deletion goes to the bound service or, when unbound, to an explicit DELETE intent
              // carrying the URI.
              if (audioCacheService == null) {
                Intent serviceIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
                startService(serviceIntent);
              } else {
                audioCacheService.delete(selectedItem.uri);
              }
            }
          }
          break;
        }
        default: {
          return super.onContextItemSelected(item);
        }
      }
      if (logEvent) {
        getEventName();
        getActivityTitleForAnalytics();
      }
      return true;
    }
    return super.onContextItemSelected(item);
  }

  /**
   * Details follow the title in brackets in artist, album, year order, joined by ", " and skipping
   * empty parts: title "Song" with artist "Band" and year "1999" gives "Song (Band, 1999)". A link
   * item gets a space and its URI appended. With no title, the URI alone is used. The result is
   * always wrapped in the listening_to string, so a null item yields that string around an empty
   * name.
   */
  private String buildNowPlayingText(AudioItem selectedItem) {
    String trackName = "";
    if (selectedItem != null) {
      String name = selectedItem.title;
      if (name != null && name.length() > 0) {
        String artistName = selectedItem.artist;
        String albumName = selectedItem.album;
        String albumId = selectedItem.year;
        boolean hasArtistName = (artistName != null && artistName.length() > 0);
        boolean hasAlbumName = (albumName != null && albumName.length() > 0);
        boolean hasAlbumId = (albumId != null && albumId.length() > 0);
        if (hasArtistName || hasAlbumName || hasAlbumId) {
          name += " (";
          if (hasArtistName) {
            name += artistName;
            if (hasAlbumName) {
              name += ", " + albumName;
              if (hasAlbumId) {
                name += ", " + albumId;
              }
            } else if (hasAlbumId) {
              name += ", " + albumId;
            }
          } else if (hasAlbumName) {
            name += albumName;
            if (hasAlbumId) {
              name += ", " + albumId;
            }
          } else if (hasAlbumId) {
            name += albumId;
          }
          name += ")";
        }
        if (selectedItem.isLink()) {
          if (name.length() > 0) {
            name += " ";
          }
          name += selectedItem.uri;
        }
        trackName = name;
      } else {
        name = selectedItem.uri;
        if (name != null && name.length() > 0) {
          trackName = selectedItem.uri;
        }
      }
    }
    String nl = getString(R.string.listening_to, trackName);
    return nl;
  }

  /**
   * Code 50 ties the system write-settings screen, opened for this app's package, to
   * onActivityResult. That callback resumes the parked request when the permission was granted.
   */
  private void requestWriteSettingsPermission(final int requestCode, final int menuItemPosition) {
    pendingPermissionRequestCode = requestCode;
    pendingRingtoneType = menuItemPosition;
    showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE: {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
            startActivityForResult(intent, 50);
            break;
          }
          case DialogInterface.BUTTON_NEGATIVE: {
            pendingPermissionRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
          default: {
            pendingPermissionRequestCode = -1;
            pendingRingtoneType = -1;
            break;
          }
        }
      }
    }, new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingPermissionRequestCode = -1;
        pendingRingtoneType = -1;
      }
    });
  }

  /**
   * True for any non-null URI other than the one stored in lastBadHtml; null gives false.
   */
  private boolean isNewHtml(final String item) {
    return ((item != null) && !item.equals(lastBadHtml));
  }

  /**
   * False when the cache service is unbound or the name is null or empty; otherwise true only if
   * the file exists inside the service's cache directory.
   */
  private boolean cachedFileExists(String fileName) {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getDirectory(), fileName).exists();
  }

  /**
   * Returns "radio_event": "Radio" lower-cased, then "_event".
   */
  private static String getEventName() {
    String logTag = "Radio";
    return logTag.toLowerCase() + "_" + "event";
  }

  /**
   * Before Android M (API 23) there is no per-app write-settings grant, so the check passes by
   * default.
   */
  private boolean canWriteSettings() {
    boolean writeSettings = true;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      writeSettings = Settings.System.canWrite(this);
    }
    return writeSettings;
  }

  /**
   * Checks run in order: external storage must be mounted, the playlist must exist, the row index
   * must be valid, the item must not be a live stream, and a ringtone also needs phone service.
   * Each failure shows its own toast. An item that passes is sent to SetRingtoneService with the
   * playlist folder and the sound type.
   */
  private void setAsSound(int menuItemPos, int ringtoneType) {
    boolean external = isExternalStorageMounted();
    if (!external) {
      Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
      return;
    }

    if (playlist != null) {
      AudioItem selectedItem;
      if (playlist.isValidIndex(menuItemPos)) {
        selectedItem = playlist.getItem(menuItemPos);
      } else {
        selectedItem = null;
      }
      if (selectedItem != null) {
        boolean live = selectedItem.type.isLiveStream();
        if (!live) {
          if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
            // A ringtone cannot be set on a device without phone service
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", selectedItem);
          intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
          startService(intent);
        } else {
          Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
      } else {
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
      }
    } else {
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
    }
  }

  private static boolean isExternalStorageMounted() {
    final String state = Environment.getExternalStorageState();
    return (Environment.MEDIA_MOUNTED.equals(state));
  }

  /**
   * Only the ringtone, notification and alarm types have names. Any other value throws
   * IllegalArgumentException, so callers must pass one of those three.
   */
  private String getSoundTypeName(int ringtoneType) {
    String name;
    switch (ringtoneType) {
      case RingtoneManager.TYPE_RINGTONE: {
        name = getString(R.string.ringtone);
        break;
      }
      case RingtoneManager.TYPE_NOTIFICATION: {
        name = getString(R.string.notification_sound);
        break;
      }
      case RingtoneManager.TYPE_ALARM: {
        name = getString(R.string.alarm_sound);
        break;
      }
      default: {
        throw new IllegalArgumentException("Invalid type: " + ringtoneType);
      }
    }
    return name;
  }

  /**
   * A device that returns no TelephonyManager is treated as having phone service; only
   * PHONE_TYPE_NONE counts as none.
   */
  private boolean hasPhoneService() {
    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
    return (telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
  }

  /**
   * Places an empty playlist with the same path, id and modes as the one onCreate builds into the
   * manager, to receive the expanded tracks. The local variable hides the field, which stays
   * unchanged until PLAYLIST_EXPANDED arrives. The spinner runs until that broadcast or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist() {
    {
      Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86493_PlaylistManager.class);
      { // Create the playlist that receives the expanded tracks.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86493/radio_playlist_19";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        // Playlist handoff to service.
        Radio86493_PlaylistManager.setCurrentPlaylist(playlist);
      }
      intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86493_track_files);
      intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86493_track_titles);
      intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86493_track_descriptions);
      intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86493_track_types);
      intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86493_playlist.json");
      intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
      startService(intent);
      showRefreshAction();
    }
  }

  /**
   * The playlist is placed in the manager before the SAVE intent is sent, so the manager has it
   * when it handles the action.
   */
  private void savePlaylistToFile() {
    // Hand the playlist to the manager and save it in the background.
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.action.SAVE", null, this, Radio86493_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86493_playlist.json");
    Radio86493_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  /**
   * Creates the adapter on the first call and afterwards only gives it the new playlist. Auto-play
   * then starts only if the service is stopped, or paused on a different playlist, so an active
   * session on this playlist is not restarted. The auto-play request is dropped either way.
   */
  private void refreshPlaylistView() {
    if (recyclerView != null) {
      if (recyclerView.getAdapter() == null) {
        AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86493);
        recyclerView.setAdapter(adapter);
      } else {
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
          adapter.setPlaylist(playlist);
        }
      }
      restoreListScroll();

      if (playlist != null && audioService != null) {
        if (autoPlayTrack >= 0) {
          boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
            // Start the track unless the service is busy with this playlist.
            playTrackAt(autoPlayTrack);
          }
          autoPlayTrack = -1;
          autoPlayPending = false;
        } else if (autoPlayPending) {
          boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
          if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist)) {
            // Start the track unless the service is busy with this playlist.
            playTrackAt(0);
          }
          autoPlayPending = false;
        }
      }
    }
  }

  /**
   * Shared preferences file that keeps the chosen REPEAT_MODE and PLAYLIST_MODE names.
   */
  private SharedPreferences getPlayerPreferences() {
    return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
  }

  /**
   * Reads the row index that saveListState stored in this activity's private preferences, or 0
   * when none was saved.
   */
  private void restoreListScroll() {
    int scrollTo = 0;
    SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
    if (prefs != null) {
      scrollTo = prefs.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(scrollTo);
      }
    }
  }

  /**
   * Keeps the text in statusText so onSaveInstanceState can store it and AudioServiceReceiver can
   * compare against it.
   */
  private void setTrackTitle(String text) {
    statusText = text;
    if (trackTitleView == null) {
      trackTitleView = (TextView) findViewById(R.id.track_title);
    }
    if (trackTitleView != null) {
      trackTitleView.setText(text);
    }
  }

  private void setTimeText(String text) {
    if (currentTimeView == null) {
      currentTimeView = (TextView) findViewById(R.id.time_current);
    }
    if (currentTimeView != null) {
      currentTimeView.setText(text);
    }
  }

  private Playlist.ShuffleMode getShuffleMode() {
    // The mode comes from the playlist, then the service, and is SEQUENTIAL when neither exists.
    Playlist.ShuffleMode shuffleMode = null;
    if (shuffleMode == null) {
      if (playlist != null) {
        shuffleMode = playlist.shuffleMode;
      } else if (audioService != null) {
        shuffleMode = audioService.getShuffleMode();
      } else {
        shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  /**
   * Applies the mode to the service and the playlist, then persists its name with commit, which
   * writes synchronously. The toast appears only for non-empty text, so menu selections pass null
   * to stay silent.
   */
  private void setRepeatMode(Playlist.RepeatMode mode, String toastText) {
    if (audioService != null) {
      audioService.setRepeatMode(mode);
    }
    if (playlist != null) {
      playlist.repeatMode = mode;
    }
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * The playlist field and the service's playlist are updated separately; they can be the same
   * object after onServiceConnected adopts the service's list.
   */
  private void setShuffleMode(Playlist.ShuffleMode mode, String toastText) {
    if (playlist != null) {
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
    SharedPreferences prefs = getPlayerPreferences();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", mode.name());
        editor.commit();
      }
    }
    if (toastText != null && toastText.length() > 0) {
      showToast(toastText);
    }
  }

  /**
   * Stores the first completely visible row, with -1 (no row fully visible) stored as 0. With a
   * playlist, its player state name and current index are stored too.
   */
  private void saveListState() {
    if (layoutManager != null) {
      int top = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (top == -1) {
        top = 0;
      }

      SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
      if (prefs != null) {
        SharedPreferences.Editor editor = prefs.edit();
        if (editor != null) {
          editor.putInt("listIndex", top);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          editor.commit();
        }
      }
    }
  }

  /**
   * The playlist's index moves first so the service starts from it, and the item is read from the
   * adapter; with no matching item or no service, nothing starts. trackTitleView is nulled so the
   * following updatePlaybackUi sets the title from the service. If the service is not bound, the
   * same play intent is reused to bind to it.
   */
  private void playTrackAt(int index) {
    AudioItem newEntry = null;
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }
    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
    if (adapter != null) {
      newEntry = (AudioItem) adapter.getItem(index);
    }
    if (newEntry != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setRestoreState(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
      startService(intent);
      trackTitleView = null; // no longer valid
      if (!audioServiceBound) {
        bindRequested = true;
        bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      } else {
        updatePlaybackUi(); // initializes view references
      }
    }
  }

  /**
   * Hands a newly loaded or expanded playlist to the service while keeping its current track. This
   * applies when the service's playlist differs in content from this activity's: if it is not the
   * same playlist by isSameAs, the handover is skipped. Otherwise the old index is kept if it
   * still points at the service's current item; if not, that item is searched in the new list,
   * first as an item and then by URI. For example, old index 3 at track X while the service plays
   * X keeps 3; if the service plays Y, Y's position in the new list is used, or none if Y is
   * absent.
   */
  private void syncServicePlaylist(Playlist newList) {
    if (audioService != null && newList != null) {
      Playlist oldList = audioService.getPlaylist();
      if (oldList != null) {
        Playlist.isDebugEnabled();
        if (!oldList.hasSameContent(playlist)) {
          if (!oldList.isSameAs(newList)) {
            return;
          }
          int newIndex = oldList.getCurrentIndex();
          if (newIndex == -1 || !AudioItem.same(oldList.getItem(newIndex), audioService.getCurrentItem())) {
            AudioItem currentTrack = audioService.getCurrentItem();
            if (currentTrack != null) {
              newIndex = newList.indexOf(currentTrack);
              if (newIndex == -1) {
                newIndex = newList.indexOfUri(currentTrack.uri);
              }
            } else {
              newIndex = -1;
            }
          }
          if (newList.isValidIndex(newIndex)) {
            newList.setCurrentIndex(newIndex);
          }
        }
        newList.playerState = audioService.getState();
      }
      audioService.setPlaylist(newList);
      audioService.playerType = 3;
    }
  }

  /**
   * True when the service holds a playlist that isSameAs this activity's, whether or not it is
   * playing; false when either playlist is missing.
   */
  private boolean isCurrentPlaylistPlaying() {
    boolean isCurrent = false;
    if (audioService != null && playlist != null) {
      isCurrent = playlist.isSameAs(audioService.getPlaylist());
    }
    return isCurrent;
  }

  /**
   * When the menu has not been built yet, the request is stored in refreshSpinning, and
   * onCreateOptionsMenu starts the spinner once the item exists.
   */
  private void showRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
      refreshSpinning = false;
    } else {
      refreshSpinning = true;
    }
  }

  private void hideRefreshAction() {
    if (refreshMenuItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
    }
    refreshSpinning = false;
  }

  private void startBlinking() {
    if (blinkRunner != null) {
      blinkRunner.start();
    }
  }

  /**
   * Does nothing until the time view has been looked up; otherwise it stops the blinking and
   * leaves the time visible.
   */
  private void stopBlinking() {
    if (blinkRunner != null && currentTimeView != null) {
      blinkRunner.stop();
      currentTimeView.setVisibility(View.VISIBLE);
    }
  }

  private void resetProgress() {
    if (progressSeekBar == null) {
      progressSeekBar = (SeekBar) findViewById(R.id.seekbar);
    }
    if (progressSeekBar != null) {
      progressSeekBar.setProgress(0);
    }
    setTimeText("0:00");
  }

  /**
   * Fills the info dialog fields from the item's own title, artist, album, year and description,
   * with the scroll at the top.
   */
  private void generateTrackInfo(final AudioItem item) {
    trackInfoTitle = item.title;
    trackInfoArtist = item.artist;
    trackInfoAlbum = item.album;
    trackInfoYear = item.year;
    trackInfoDescription = item.description;
    trackInfoScrollY = 0;
    showingTrackInfo = true;
    showDialog(DIALOG_TRACK_INFO);
  }

  /**
   * Acts only while the service is running this playlist. The title is taken from the service only
   * when trackTitleView is null, that is after onStop or playTrackAt cleared it, so text set by
   * broadcasts is not overwritten. The progress updater is scheduled only while playing and only
   * once the time view exists.
   */
  private void updatePlaybackUi() {
    if (audioService != null && isCurrentPlaylistPlaying()) {
      if (audioService.hasCurrentTrack()) {
        if (trackTitleView == null) {
          setTrackTitle(audioService.getNowPlayingText());
        }
        int newTime = audioService.getPosition();
        setTimeText((newTime != -1) ? TimeFormatter.format(newTime) : "0:00");
        if (audioService.isPlaying() && currentTimeView != null) {
          currentTimeView.postDelayed(progressUpdater, 1000);
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of the two buttons is visible: pause while playing this playlist, play
    // otherwise.
    boolean show = (playing && isCurrentPlaylistPlaying());
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (show) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (show) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  public class AudioServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      // All broadcasts are ignored unless the service is running this playlist.
      if (!isCurrentPlaylistPlaying()) {
        return;
      }
      if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
        String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
        // The STATE extra must name a PlaybackState constant, since valueOf throws for any other
        // string, null included.
        switch (AudioService.PlaybackState.valueOf(stateName)) {
          case Playing: {
            updatePlaybackUi();
            updatePlayPauseButtons(true);
            stopBlinking();
            break;
          }
          case Preparing: {
            if (audioService != null) {
              setTrackTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            stopBlinking();
            if (progressSeekBar != null) {
              progressSeekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          }
          case Paused: {
            updatePlayPauseButtons(false);
            startBlinking();
            break;
          }
          case Stopped: {
            resetProgress();
            updatePlayPauseButtons(false);
            stopBlinking();
            // Clear the title unless it already shows the no-track text.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTrackTitle("");
            }
            break;
          }
          default: {
            break;
          }
        }
        // After any state change the list is redrawn so rows can show the new playing state.
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
        if (progressSeekBar != null) {
          int progress = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
          progressSeekBar.setProgress(progress);
          setTimeText(TimeFormatter.format(progress));
        } else {
          int time = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(time));
        }
      } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
        // Empty text shows the no_track string. Non-empty text that arrives while the service is
        // stopped blanks the title unless it already shows no_track; for example, a stopped player
        // announcing "Song" over the title "Old" sets "".
        if (text == null || text.length() == 0) {
          text = getString(R.string.no_track);
        } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
          if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
            text = "";
          }
        }
        setTrackTitle(text);
      } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
        // No action required
      } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
        // An error message replaces the title; a broadcast without one changes nothing.
        String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
        if (text != null) {
          setTrackTitle(text);
        }
      }
    }
  }

  public class AudioCacheServiceReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
        "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
      }
    }
  }

  /**
   * One Toast is created once and reused, so quick successive mode changes replace its message
   * instead of queueing new toasts.
   */
  private void showToast(String text) {

    if (text != null && text.length() > 0) {
      if (toast == null) {
        int duration = Toast.LENGTH_SHORT;
        toast = Toast.makeText(this, "", duration);
      }
      if (toast != null) {
        toast.setText(text);
        toast.show();
      }
    }
  }

  public class PlaylistManagerReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();

      if ("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Playlist was loaded from file.
        boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        // isCurrentPlaylist is computed before the field is replaced, so it compares against the
        // old playlist; it is true when the service has no playlist or holds the same one. The new
        // list gets repeat OFF and the shuffle mode read from the old list before the replacement.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Radio86493_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          // Re-save the playlist to file.
          savePlaylistToFile();
          // Only when the service had no playlist or this same one does it get the new object
          // directly; syncServicePlaylist above may already have handed it over.
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          // Update the UI in case the currently playing track has changed.
          updatePlaybackUi();
          if (audioService != null && isCurrentPlaylistPlaying() && audioService.getState() == AudioService.PlaybackState.Paused) {
            // Start blinking if playback is paused.
            startBlinking();
          }
        }
      } else if ("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // If playlist was not found in a saved state, expand it.
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        // The playlist has been expanded, so populate the list view.
        boolean isCurrentPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist)));
        // Handled the same way as a loaded playlist but without saving again, and the spinner
        // stops whether or not the manager supplied a playlist.
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        Playlist managerPlaylist = Radio86493_PlaylistManager.getCurrentPlaylist();
        if (managerPlaylist != null) {
          playlist = managerPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          syncServicePlaylist(playlist);
          refreshPlaylistView();
          if (isCurrentPlaylist) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        hideRefreshAction();
      } else if ("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app439106.Radio86493.PlaylistManager.broadcast.ERROR".equals(action)) {
        // Only ERROR_EXPANDING stops the spinner. The STATUS extra must name a PlaylistStatus
        // constant for valueOf to succeed.
        String statusName = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
        if (statusName != null) {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch (status) {
            case ERROR_EXPANDING: {
              hideRefreshAction();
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

  /**
   * Runs on a worker thread each time the cache service connects, reading the activity through
   * owner, and walks the playlist until done or cancelled. A record marked cached whose file is
   * missing, or any cached record while caching is disabled, is marked incomplete. A DOWNLOADED
   * record becomes complete if its file exists and NONE otherwise. With the audio service bound,
   * the task also starts QUEUED downloads when pre-caching is enabled, sets PLAYING or STREAMING
   * records of other tracks to STOPPED, and mirrors the player's state onto the current track. It
   * returns whether any record changed.
   */
  final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
    Radio86493 owner;

    @Override
    protected void onCancelled() {
    }

    @Override
    protected Boolean doInBackground(Void... nothing) {
      boolean updated = false;
      if (owner.playlist != null && owner.audioCacheService != null) {
        boolean allowed = NetworkState.isCachingEnabled();
        boolean wifiOnly = NetworkState.isPreCachingEnabled();
        if (owner.audioService != null) {
          boolean currentPlaylist = owner.playlist.isSameAs(owner.audioService.getPlaylist());
          AudioItem currentTrack = currentPlaylist ? owner.audioService.getCurrentItem() : AudioItem.empty();
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem entry = owner.playlist.getItem(i);
            if (entry != null) {
              String url = entry.uri;
              boolean isCurrentItem = entry.isSameTrack(currentTrack);
              if (owner.audioCacheService.contains(url)) {
                CacheItem item = owner.audioCacheService.getItem(url);
                if (item.cached) {
                  boolean validItem = (allowed && owner.cachedFileExists(item.fileName));
                  if (!validItem) {
                    owner.audioCacheService.setComplete(url, false);
                    updated = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validItem = (allowed && owner.cachedFileExists(item.fileName));
                  if (!validItem) {
                    owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  } else {
                    owner.audioCacheService.setComplete(url, true);
                  }
                  updated = true;
                }
                CacheItem.CacheState state = item.state;
                if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                  if (entry.isDownloadable() && !entry.type.isLiveStream()) {
                    owner.audioCacheService.download(entry.uri);
                  }
                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                  if (!currentPlaylist || !isCurrentItem) {
                    // Not the same track.  Stop playback.
                    owner.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                    updated = true;
                  }
                }
              }
              if (currentPlaylist && isCurrentItem) {
                // Mirror the player state on the current item.
                CacheItem.CacheState newState = CacheItem.CacheState.NONE;
                // A playing service gives STREAMING or PLAYING depending on isStreaming, a paused
                // one gives PAUSED, and a stopped player leaves the record as it is.
                if (owner.audioService.isPlaying()) {
                  newState = (owner.audioService.isStreaming()) ? (CacheItem.CacheState.STREAMING) : (CacheItem.CacheState.PLAYING);
                  owner.audioCacheService.setState(url, newState);
                  updated = true;
                } else if (owner.audioService.isPaused()) {
                  newState = CacheItem.CacheState.PAUSED;
                  owner.audioCacheService.setState(url, newState);
                  updated = true;
                }
              }
            }
          }
        } else {
          int size = owner.playlist.size();
          for (int i = 0; i < size && !isCancelled(); ++i) {
            AudioItem entry = owner.playlist.getItem(i);
            if (entry != null) {
              String url = entry.uri;
              if (owner.audioCacheService.contains(url)) {
                CacheItem item = owner.audioCacheService.getItem(url);
                if (item.cached) {
                  boolean validItem = (allowed && owner.cachedFileExists(item.fileName));
                  if (!validItem) {
                    owner.audioCacheService.setComplete(url, false);
                    updated = true;
                  }
                } else if (item.state == CacheItem.CacheState.DOWNLOADED) {
                  boolean validItem = (allowed && owner.cachedFileExists(item.fileName));
                  if (!validItem) {
                    owner.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                  } else {
                    owner.audioCacheService.setComplete(url, true);
                  }
                  updated = true;
                }
              }
            }
          }
        }
      } else if (owner.playlist != null) {
        AudioCacheService service = owner.audioCacheService;
      }
      return updated;
    }

    @Override
    protected void onPostExecute(Boolean updated) {
      // The list is redrawn only after a run that finished without being cancelled and changed
      // something.
      if (!isCancelled() && updated && owner.recyclerView != null) {
        RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
        if (adapter != null) {
          adapter.notifyDataSetChanged();
        }
      }
    }
  }
}
