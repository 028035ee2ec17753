/*
 * Shows one radio station's playlist in a RecyclerView and drives playback through a bound
 * AudioService, with an AudioCacheService for per-track downloads. On creation the playlist is
 * either built straight from resource arrays or requested from Radio86495_PlaylistManager. In the
 * second case it comes back later as local broadcasts, and PlaylistManagerReceiver hands it to the
 * service through applyPlaylistToService. Both services are bound and three broadcast receivers
 * registered in onStart, then all are released in onStop, so every service field can be null
 * outside that window and is checked before use. Around this sit a track-info dialog, ringtone
 * setting behind two permission flows, sharing, and repeat and shuffle modes kept in
 * SharedPreferences. A background CacheSyncTask reconciles cache records with the files on disk.
 */
package net.mivorio.dev260045.app439106;

import android.Manifest;
import android.annotation.TargetApi;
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
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import net.mivorio.dev260045.app439106.Playlist.AdvanceReason;
import net.mivorio.dev260045.app439106.Playlist.ExpandMode;
import net.mivorio.dev260045.app439106.Playlist.RepeatMode;
import net.mivorio.dev260045.app439106.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * The activity itself handles clicks on the player controls, and it receives row clicks and row
 * context-menu requests from AudioListAdapter. Its playlist field and the service's playlist may
 * be the same object or two separate ones, so most mode and state changes are written to both.
 */
@SuppressWarnings({"UnusedParameters", "PointlessBooleanExpression", "SimplifiableIfStatement", "PointlessArithmeticExpression"})
public class Radio86495 extends MivorioActivity implements View.OnClickListener,
        AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {

  // -1 means no station has been chosen yet; onCreate replaces it with StationNameResolver's
  // default. The value is only read to build the fallback share text from the station name.
  int stationId = -1;

  private LocalBroadcastManager broadcastManager;
  private AudioService audioService;
  private AudioCacheService cacheService;

  private Playlist playlist;
  private CacheLoader cacheLoader;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;

  private ImageButton playButton;
  private ImageButton pauseButton;
  private ImageButton stopButton;
  private SeekBar seekBar;

  private TextView titleView;
  private String statusText;

  // Holds a ringtone request across the permission dialogs, the system settings screen and the
  // permission callback: pendingType is the context-menu group (1 ringtone, 2 notification, 3
  // alarm) and pendingItemId the playlist index. -1 means nothing is pending, and every path that
  // ends a request resets both to -1.
  private int pendingType = -1;
  private int pendingItemId = -1;

  // True while dialog 2 (track info) is on screen. It is saved across recreation so the dialog can
  // be refilled, and the OK and cancel handlers clear it.
  boolean showingTrackInfo;
  private View trackInfoView;
  // Vertical scroll of the description inside the track-info dialog. onSaveInstanceState captures
  // it and onPrepareDialog reapplies it after layout.
  int trackInfoScrollY;

  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  // The item whose info is being fetched. It is set before showDialog(3), because preparing that
  // dialog starts the fetch, and it is cleared when the result arrives or the fetch is cancelled.
  AudioItem trackInfoItem;

  // The running info fetch. It is cancelled in onDestroy and when the progress dialog is
  // cancelled.
  TrackInfoTask infoTask;
  // Compared with an item's uri by isDifferentFromLastBad. When they match, the live-stream fetch
  // is skipped and empty station info is shown instead. It is volatile, so a write made on another
  // thread is seen by the UI thread.
  volatile String lastBadHtml;

  private PlayerType playerType = PlayerType.STREAM;

  private static boolean enabled = true;

  // The refresh menu item, kept so startProgress and stopProgress can expand and collapse its
  // action view. It is null before the menu exists and when the menu drops the item.
  private MenuItem refreshItem;
  private boolean retaining;
  // Set when startProgress runs before the options menu exists; onCreateOptionsMenu then replays
  // the progress and clears the flag. It is also saved in instance state.
  private boolean progressWhenReady;
  private boolean canSetRingtone = false;
  private boolean canSetNotification = false;
  private boolean canSetAlarm = false;
  private boolean canShare = true;
  private boolean showShare = true;

  // Decides whether onCreateOptionsMenu keeps the refresh item. Both this flag and
  // playlistExpandable survive recreation through the saved bundle.
  private boolean needRefresh;
  private boolean playlistExpandable;

  @Override
  public String[] getParentClassNamesArray() {
    // Reads the list of parent activity class names from a resource array.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean getHandleCustomWindowColor() {
    return false;
  }

  // Static, so one checker is shared by every instance of this activity.
  static private MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

  @Override
  protected boolean isParentReachable() {
    return parentChecker.isReachable(this, "material");
  }

  @Override
  protected String getActivityTitleForAnalytics() {
    return getString(R.string.Radio86495_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics() {
    return "Radio";
  }

  @Override
  protected void setContentView() {
    setContentView(R.layout.audio_main);
  }

  private int controlsColor;

  private Toast toast = null;
  private int toolbarColor = -536870913;
  private int toolbarAccent = -536870913;

  // playerBinding is set when bindService is called and playerBound when the connection arrives.
  // Together they stop onStart from binding a second time while the first bind is still pending,
  // and onStop clears both after unbinding.
  private boolean playerBound = false;
  private boolean playerBinding = false;

  // Runs when the audio service binds. It first refreshes the now-playing display and restarts
  // blinking if the service is paused on this playlist. It then makes activity and service agree
  // on one playlist and finally consumes any pending autoplay request.
  private ServiceConnection playerConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      // The binder wraps a reference to the service. A null result from reference.get() is covered
      // by the audioService null checks that follow.
      audioService = (AudioService) ((ServiceBinder) binder).reference.get();
      playerBound = true;
      updateNowPlaying();

      if (audioService != null && isPlayingCurrentPlaylist()) {
        if (audioService.getState() == AudioService.PlaybackState.Paused) {
          if (blinkTimer != null) {
            blinkTimer.start();
          }
        }
      }
      if (playlist != null && audioService != null) {
        Playlist audioPlaylist = audioService.getPlaylist();
        // If the service already holds a non-empty playlist that isSameAs ours, the activity
        // adopts the service's instance so current index and player state are shared, and the
        // adapter is repointed to it. A non-empty but different service playlist is left alone, so
        // the service keeps playing it.
        if (audioPlaylist != null && audioPlaylist.size() != 0) {
          if (playlist.isSameAs(audioPlaylist)) {
            playlist = audioPlaylist;
            audioService.playerType = 3;
            audioService.setRestoreState(false);

            AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
            if (audioListAdapter != null) {
              audioListAdapter.setPlaylist(audioPlaylist);
            }
          }
        } else {
          audioService.setPlaylist(playlist);
          audioService.playerType = 3;
          audioService.setRestoreState(false);
        }

        // Autoplay requests are consumed exactly once. A requested track index wins over
        // autoPlayFirst, and both are cleared so a later rebind does not start playback again.
        if (autoPlayTrack >= 0) {
          playTrack(autoPlayTrack);
          autoPlayTrack = -1; // consume this
          autoPlayFirst = false;
        } else if (autoPlayFirst) {
          playTrack(0);
          autoPlayFirst = false;
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      playerBound = false;
    }
  };

  private boolean cacheBound;

  private CacheSyncTask cacheSyncTask;

  // Runs when the cache service binds. It selects the shared cache file, merges this activity's
  // own cache file into it, then starts CacheSyncTask to check the records against disk. The task
  // is kept so onStop can cancel it.
  private ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName componentName, IBinder binder) {
      cacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
      cacheBound = true;
      cacheService.setCurrentFile("audio_cache.dat");
      cacheService.loadAndMerge("Radio86495_cache.dat");

      cacheSyncTask = new CacheSyncTask();
      cacheSyncTask.radio = Radio86495.this;
      cacheSyncTask.execute();
    }

    @Override
    public void onServiceDisconnected(ComponentName componentName) {
      // Clearing cacheLoader here stops the activity from using a loader tied to the service that
      // has gone away.
      cacheBound = false;
      cacheLoader = null;
    }
  };

  static private String buildEventName() {
    // Builds the lower-cased event name "radio_event".
    return "Radio".toLowerCase() + "_event";
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onCreate(Bundle savedInstanceState) {
    // The order matters here. Controls are inflated into the ViewStub before the buttons are
    // looked up, the saved state is restored before the playlist source is chosen, and the theme
    // colors are applied last, once every control exists.
    super.onCreate(savedInstanceState);
    broadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Radio86495_activity_title);

    ViewStub playControls = (ViewStub) findViewById(R.id.music_controls);
    if (playControls != null) {
      // Inflates radio_controls in place of the stub. Because the inflated id is set to NO_ID, the
      // inflated root does not take over the stub's id. If inflation yields no view, the stub is
      // hidden.
      playControls.setLayoutResource(R.layout.radio_controls);
      playControls.setInflatedId(View.NO_ID);
      View playControlsView = playControls.inflate();
      if (playControlsView == null) {
        playControls.setVisibility(View.GONE);
      }
    }

    // The buttons may already be cached from an earlier lookup, so findViewById runs only for
    // those that are still null, and a missing button simply gets no listener.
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
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);

    if (stationId == -1) {
      stationId = StationNameResolver.getDefaultStationId(this);
    }

    boolean getInfo = false;

    // getInfo becomes true when the info dialog was showing or an info fetch was still in
    // progress. It forces a maximum playlist age of 0 below.
    if (savedInstanceState != null) {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      getInfo = showingTrackInfo;
      lastBadHtml = savedInstanceState.getString("LastBad7Html");
      trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
      if (trackInfoItem != null) {
        getInfo = true;
      }
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // Restores the status line through the private setTitle, which also records it back into
      // statusText.
      if (statusText != null) {
        setTitle(statusText);
      }
      progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }

    Intent intent = getIntent();
    // The autoplay extra is read only on a fresh start, so a rotation does not start the requested
    // track again.
    if (intent != null && savedInstanceState == null) {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirst = false;
    // While the manager is already loading or expanding, for example after a rotation, no new
    // request is sent. The expandable flag is recomputed only on a fresh start, since a recreated
    // activity has it from the bundle, and the progress indicator is resumed only for an
    // expansion.
    if (Radio86495_PlaylistManager.isLoadingOrExpanding(this)) {
      if (savedInstanceState == null) {
        playlistExpandable = Playlist.isExpandable(this, R.array.Radio86495_track_types, R.array.Radio86495_track_files);
        needRefresh = playlistExpandable;
      }
      if (Radio86495_PlaylistManager.isExpanding(this)) {
        startProgress();
      }
    } else {
      playlistExpandable = Playlist.isExpandable(this, R.array.Radio86495_track_types, R.array.Radio86495_track_files);
      if (playlistExpandable) {
        needRefresh = true;
        // 24 * 60 * 60 * 1000 = 86,400,000 ms, so a cached playlist up to one day old is accepted.
        // When track info must be restored, 0 is passed instead.
        long maxAgeMilliSecs = (showingTrackInfo || getInfo) ? 0 : 24 * 60 * 60 * 1000;
        startPlaylistLoad(maxAgeMilliSecs);
        // the loaded playlist arrives later through PlaylistManagerReceiver
      } else {
        // A non-expandable playlist is built synchronously from resources and shown at once; no
        // broadcast is involved.
        setTracksAndPlayerschedule();
        refreshList();
      }
    }

    setVolumeControlStream(AudioManager.STREAM_MUSIC);

    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

    WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
    // The rotation at creation time is recorded in lastRotation; null displays are skipped.
    Display d = wm.getDefaultDisplay();
    if (d != null) {
      lastRotation = d.getRotation();
    }
    // -1 tells applyThemeColor that no toolbar swatch is known yet, so it takes colors from the
    // toolbar theme.
    applyThemeColor(-1);
  }

  @SuppressWarnings("ConstantConditions")
  private void applyThemeColor(int swatchColor) {
    if (swatchColor == -1) {
      int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
      if (themeAttr != 0) {
        Context appThemeId = ThemeUtils.createThemedContext(this, themeAttr);
        swatchColor = ThemeUtils.getTextColor(appThemeId);
        toolbarColor = swatchColor;
      }
    } else {
      toolbarColor = swatchColor;
    }
    toolbarAccent = toolbarColor;
    int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    if (themeAttr != 0) {
      Context appThemeId = ThemeUtils.createThemedContext(this, themeAttr);
      toolbarAccent = ThemeUtils.getSecondaryTextColor(appThemeId, toolbarColor);
    }
    ImageView playIcon = (ImageView) findViewById(R.id.play);
    if (playIcon != null) {
      playIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
    ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
    if (pauseIcon != null) {
      pauseIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }

    TextView trackTitle = (TextView) findViewById(R.id.track_title);
    if (trackTitle != null) {
      trackTitle.setTextColor(toolbarColor);
    }
    TextView currentTime = (TextView) findViewById(R.id.time_current);
    if (currentTime != null) {
      currentTime.setTextColor(toolbarColor);
    }
    ImageView stopIcon = (ImageView) findViewById(R.id.stop);
    if (stopIcon != null) {
      stopIcon.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
    }
  }

  @Override
  protected void onUserLeaveHint() {
  }

  @Override
  public void onDelayedAdLoad() {
    super.onDelayedAdLoad();
    AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
  }

  @Override
  protected boolean isToolbarEnabled() {
    return true;
  }

  @Override
  protected boolean isDetailActivity() {
    return false;
  }

  // Checks run in this order: storage mounted, a playlist present, a valid index, not a live
  // stream, and for TYPE_RINGTONE a phone radio. Each failure shows a long toast and returns. On
  // success SetRingtoneService gets the item, the playlist folder and the type. typeCode must be a
  // RingtoneManager type, because getRingtoneTypeName throws for any other value.
  private void setRingtone(int id, int typeCode) {
    if (isExternalStorageMounted()) {
      if (playlist != null) {
        AudioItem setRingtoneItem = null;
        if (playlist.isValidIndex(id)) {
          setRingtoneItem = playlist.getItem(id);
        }
        if (setRingtoneItem != null) {
          if (setRingtoneItem.type.isLiveStream()) {
            Toast.makeText(
              this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(typeCode)), Toast.LENGTH_LONG)
              .show();
            return;
          }
          if (!hasCellular() && typeCode == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", setRingtoneItem);
          intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", typeCode);
          startService(intent);
          return;
        } else {
          Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          return;
        }
      } else {
        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        return;
      }
    } else {
      Toast.makeText(
          this,
          getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(typeCode)),
          Toast.LENGTH_LONG)
          .show();
    }
  }

  // hands the given playlist to the audio service, keeping the service on the item it is currently playing
  private void applyPlaylistToService(Playlist pl) {
    // Does nothing unless both the service and the new playlist exist. When the service has no
    // playlist, the new one is handed over directly with no index alignment.
    if (audioService != null && pl != null) {
      Playlist servicePlaylist = audioService.getPlaylist();
      if (servicePlaylist != null) {
        Playlist.isDebugEnabled();
        // The same content needs no realignment. The content test uses the field playlist, which
        // callers here have already set to pl.
        if (!servicePlaylist.hasSameContent(playlist)) {
          // A service playlist that is not the same playlist as pl is a different station or list;
          // it is left playing and pl is not handed over.
          if (!servicePlaylist.isSameAs(pl)) {
            return;
          }
          int index = servicePlaylist.getCurrentIndex();
          // validate index is on the same track
          if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
            AudioItem serviceCurrentItem = audioService.getCurrentItem();
            if (serviceCurrentItem != null) {
              // attempt fast find
              index = pl.indexOf(serviceCurrentItem);
              // attempt slow find
              if (index == -1) {
                index = pl.indexOfUri(serviceCurrentItem.uri);
              }
            } else {
              index = -1;
            }
          }
          if (pl.isValidIndex(index)) {
            pl.setCurrentIndex(index);
          }
        }
        // pl takes over the service's playback state whether or not its index was realigned, so
        // the list can draw the current row's state.
        pl.playerState = audioService.getState();
      }
      audioService.setPlaylist(pl);
      audioService.playerType = 3;
    }
  }

  // Handles Radio86495_PlaylistManager broadcasts. LOADED and EXPANDED both install the manager's
  // current playlist with repeat forced OFF and shuffle carried over, and then sync it to the
  // service. Only LOADED saves the file and refreshes the now-playing display. NOT_LOADED starts
  // an expansion, and an ERROR with ERROR_EXPANDING ends the progress indicator.
  public class PlaylistManagerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
        // Computed before playlist is replaced. The ternary yields false only when the service has
        // a non-null playlist that differs from the current one, so isPlaying is true when the
        // service is bound and holds either no playlist or this one.
        boolean isPlaying = audioService != null &&
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ? false : true);
        RepeatMode repeatMode = RepeatMode.OFF;
        // Read before the assignment below, so the shuffle mode comes from the outgoing playlist,
        // or from the service or SEQUENTIAL when there is none.
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Radio86495_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // keep playing the same item
          applyPlaylistToService(playlist);
          refreshList();
          // The loaded playlist is written back through the manager at once, which makes the
          // manager's current playlist this instance.
          savePlaylistFile();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
          updateNowPlaying();
          if (audioService != null && isPlayingCurrentPlaylist()) {
            if (audioService.getState() == AudioService.PlaybackState.Paused) {
              if (blinkTimer != null) {
                blinkTimer.start();
              }
            }
          }
        }
      } else if ("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
        // No usable saved playlist was found, so a fresh one is built by expansion.
        expandPlaylist();
      } else if ("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
        boolean isPlaying = audioService != null &&
            (audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist) ? false : true);
        RepeatMode repeatMode = RepeatMode.OFF;
        ShuffleMode shuffleMode = getShuffleMode();
        Playlist pl = Radio86495_PlaylistManager.getCurrentPlaylist();
        if (pl != null) {
          playlist = pl;
          playlist.repeatMode = repeatMode;
          playlist.shuffleMode = shuffleMode;
          // Unlike the LOADED branch, no save is sent here, because expandPlaylist already asked
          // the manager to save after expanding.
          applyPlaylistToService(playlist);
          refreshList();
          if (isPlaying) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
          }
        }
        // Runs even when the manager returned no playlist, so the indicator never stays on.
        stopProgress();
      } else if ("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
      } else if ("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.ERROR".equals(action)) {
        String statusStr = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
        if (statusStr != null) {
          // valueOf throws IllegalArgumentException for a name that is not a PlaylistStatus
          // constant.
          PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
          switch (status) {
            case ERROR_EXPANDING:
              stopProgress();
              break;
            default:
              break;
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

  // Keeps the player controls in step with the audio service. Every broadcast is ignored unless
  // the service is playing this activity's playlist, so one station's updates never reach another
  // station's screen.
  public class AudioServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if (!isPlayingCurrentPlaylist()) {
        return;
      }
      if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
        String stateValue = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
        intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
        // valueOf throws if the STATE extra is missing or is not a PlaybackState name.
        AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateValue);
        switch (state) {
          // While preparing, the pause button is shown, blinking stops with the time left visible,
          // and position and time reset to zero.
          case Preparing:
            if (audioService != null) {
              setTitle(audioService.getNowPlayingText());
            }
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeView != null) {
              blinkTimer.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            break;
          case Stopped:
            // onStop nulls seekBar, so it is looked up again before being reset.
            if (seekBar == null) {
              seekBar = (SeekBar) findViewById(R.id.seekbar);
            }
            if (seekBar != null) {
              seekBar.setProgress(0);
            }
            setTimeText("0:00");
            updatePlayPauseButtons(false);
            if (blinkTimer != null && timeView != null) {
              blinkTimer.stop();
              timeView.setVisibility(View.VISIBLE);
            }

            // Clears the title unless it already shows the no-track text, so a stopped player does
            // not keep showing the last track.
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              setTitle("");
            }
            break;
          case Playing:
            updateNowPlaying();
            updatePlayPauseButtons(true);
            if (blinkTimer != null && timeView != null) {
              blinkTimer.stop();
              timeView.setVisibility(View.VISIBLE);
            }
            break;
          case Paused:
            updatePlayPauseButtons(false);
            // Pausing starts the blink timer, which toggles the time view's visibility until
            // another state stops it.
            if (blinkTimer != null) {
              blinkTimer.start();
            }
            break;
          default:
            break;
        }
        // Every state change redraws the list so each row can show its track's play state.
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
        // The position is applied to the seek bar when one exists and always to the time text.
        if (seekBar != null) {
          int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setTimeText(TimeFormatter.format(position));
        } else {
          int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
          setTimeText(TimeFormatter.format(position));
        }
      } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
        String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
        // An empty or missing text becomes the no-track string. A real text is blanked while the
        // service is stopped, unless the status already reads no-track; so a stopped player shows
        // either no-track or nothing.
        if (nowPlayingText == null || nowPlayingText.length() == 0) {
          nowPlayingText = getString(R.string.no_track);
        } else {
          if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
            if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
              nowPlayingText = "";
            }
          }
        }
        setTitle(nowPlayingText);
      } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
      } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
        String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
        if (message != null) {
          setTitle(message);
        }
      }
    }
  }

  public class SetRingtoneReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
      String action = intent.getAction();
      if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
      } else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
      }
    }
  }

  private SetRingtoneReceiver ringtoneReceiver;
  private AudioServiceReceiver audioReceiver;
  private PlaylistManagerReceiver playlistReceiver;

  // Reads the player type preference, binds both services if needed, and registers the three
  // receivers. Every registration is guarded by a null check, so a repeated onStart does not
  // register twice, and onStop nulls the fields again. The now-playing refresh at the end only
  // acts if the service is already connected.
  @Override
  public void onStart() {
    super.onStart();

    playerType = PodcastPreferences.getPlayerType(this);

    if (!playerBound && !playerBinding) {
      playerBinding = true;
      Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
      // 3 is the same player type value that this activity writes into audioService.playerType
      // everywhere.
      intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
      bindService(intent, playerConnection, BIND_AUTO_CREATE);
    }
    if (!cacheBound) {
      bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
    }

    if (audioReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
      filter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      audioReceiver = new AudioServiceReceiver();
      if (audioReceiver != null) {
        broadcastManager.registerReceiver(audioReceiver, filter);
      }
    }

    if (ringtoneReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
      filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      ringtoneReceiver = new SetRingtoneReceiver();
      if (ringtoneReceiver != null) {
        broadcastManager.registerReceiver(ringtoneReceiver, filter);
      }
    }

    if (playlistReceiver == null) {
      IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_LOADED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_SAVED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      filter.addAction("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      playlistReceiver = new PlaylistManagerReceiver();
      if (playlistReceiver != null) {
        broadcastManager.registerReceiver(playlistReceiver, filter);
      }
    }

    updateNowPlaying();
  }

  @Override
  public void onPause() {
    super.onPause();
    // The scroll position and current track are saved on every pause, so leaving the screen keeps
    // the place in the list.
    saveListPosition();
    retaining = false;
  }

  @Override
  public void onDestroy() {
    // Cancelling the info task stops it from posting a dialog to a destroyed activity. The service
    // reference is dropped here as well.
    if (infoTask != null) {
      infoTask.cancel(true);
      infoTask = null;
    }
    trackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  // Dialog 2 shows track info and inflates audio_track_info, kept in trackInfoView so
  // onPrepareDialog can fill it. Both OK and cancel clear showingTrackInfo. Dialog 3 is an
  // indeterminate progress dialog whose cancel also cancels the fetch and removes the dialog, so
  // the next showDialog(3) builds a new one.
  @Override
  protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    switch (id) {
      case 2:
        LayoutInflater factory = LayoutInflater.from(this);
        trackInfoView = factory.inflate(R.layout.audio_track_info, null);
        dialog = new android.support.v7.app.AlertDialog.Builder(this)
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
            public void onCancel(DialogInterface dialog) {
              showingTrackInfo = false;
            }
          })
          .create();
        break;
      case 3:
        ProgressDialog progressDialog = new ProgressDialog(this);
        dialog = progressDialog;
        progressDialog.setMessage(getString(R.string.getting_track_info));
        progressDialog.setIndeterminate(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            if (infoTask != null) {
              infoTask.cancel(true);
              infoTask = null;
              trackInfoItem = null;
              removeDialog(3);
            }
          }
        });
        break;
      default:
        dialog = super.onCreateDialog(id);
        break;
    }
    return dialog;
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);

    switch (id) {
      case 2:
        // A dialog shown again after it was dismissed keeps the contents it had.
        if (!showingTrackInfo) {
          break;
        }

        if (trackInfoView == null) {
          break;
        }

        TextView textView = (TextView)
          trackInfoView.findViewById(R.id.title_text);
        if (textView != null) {
          if (trackInfoTitle == null || trackInfoTitle.length() == 0) {
            textView.setText(getString(R.string.track_has_no_title));
          } else {
            textView.setText(trackInfoTitle);
          }
        }

        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
        if (trackInfoArtist == null || trackInfoArtist.length() == 0) {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.GONE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (artistHeading != null) {
            artistHeading.setVisibility(View.VISIBLE);
          }
          if (artistLine != null) {
            artistLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoArtist);
            textView.setVisibility(View.VISIBLE);
          }
        }

        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        textView = (TextView) trackInfoView.findViewById(R.id.album_text);
        if (trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.GONE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (albumHeading != null) {
            albumHeading.setVisibility(View.VISIBLE);
          }
          if (albumLine != null) {
            albumLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoAlbum);
            textView.setVisibility(View.VISIBLE);
          }
        }

        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        textView = (TextView) trackInfoView.findViewById(R.id.year_text);
        if (trackInfoYear == null || trackInfoYear.length() == 0) {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.GONE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (yearHeading != null) {
            yearHeading.setVisibility(View.VISIBLE);
          }
          if (yearLine != null) {
            yearLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoYear);
            textView.setVisibility(View.VISIBLE);
          }
        }

        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
        if (trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.GONE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (shoutcastHeading != null) {
            shoutcastHeading.setVisibility(View.VISIBLE);
          }
          if (shoutcastLine != null) {
            shoutcastLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoShoutcast);
            textView.setVisibility(View.VISIBLE);
          }
        }

        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        textView = (TextView) trackInfoView.findViewById(R.id.description_text);
        if (trackInfoDescription == null || trackInfoDescription.length() == 0) {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.GONE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.GONE);
          }
          if (textView != null) {
            textView.setVisibility(View.GONE);
          }
        } else {
          if (descriptionHeading != null) {
            descriptionHeading.setVisibility(View.VISIBLE);
          }
          if (descriptionLine != null) {
            descriptionLine.setVisibility(View.VISIBLE);
          }
          if (textView != null) {
            textView.setText(trackInfoDescription);
            textView.setVisibility(View.VISIBLE);

            final ScrollView scrollView = (ScrollView)
              trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
              // The scroll is posted because the ScrollView has not laid out the new text yet, and
              // scrolling before layout would have nothing to scroll.
              scrollView.post(new Runnable() {
                @Override
                public void run() {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        }
        break;
      case 3:
        AudioItem infoItem = trackInfoItem;
        if (infoItem != null) {
          // Live streams fetch station info unless their uri equals lastBadHtml; in that case
          // empty info is shown directly. Assets are read through an AssetFileDescriptor, and any
          // other item through its uri as a URL.
          if (infoItem.type.isLiveStream()) {
            if (isDifferentFromLastBad(infoItem.uri)) {
              trackInfoItem = infoItem;
              Radio86495$15 callback =
                new Radio86495$15(this, infoItem);
              StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
              infoTask = streamInfoTask;
              streamInfoTask.execute(new String[]{infoItem.uri});
            } else {
              StationInfo stationInfo = StationInfo.empty();
              showTrackInfo(infoItem, stationInfo);
            }
          } else {
            trackInfoItem = infoItem;
            Radio86495$16 listener = new Radio86495$16(this, infoItem);
            if (infoItem.isAsset()) {
              AssetInfoTask assetTask = new AssetInfoTask(listener);
              infoTask = assetTask;
              try {
                String fileName = infoItem.uri;
                String folder = playlist != null ? playlist.folder : null;
                // Example: folder "radio" and uri "a.mp3" open "radio/a.mp3". A null or empty
                // folder opens the uri as is.
                if (folder != null && !"".equals(folder)) {
                  fileName = folder + "/" + fileName;
                }
                AssetFileDescriptor assetFd = getAssets().openFd(fileName);
                assetTask.execute(new AssetFileDescriptor[]{assetFd});
              } catch (IOException exc) {
                exc.printStackTrace();
                infoTask = null;
                trackInfoItem = null;
                if (handler != null) {
                  handler.post(
                    new Radio86495$17(this, infoItem));
                }
              }
            } else {
              UrlInfoTask urlTask = new UrlInfoTask(listener);
              infoTask = urlTask;
              urlTask.execute(new String[]{infoItem.uri});
            }
          }
        } else {
          // Dialog 3 shown without an item, for example after recreation, posts Radio86495$18
          // instead of starting a fetch.
          if (handler != null) {
            handler.post(new Radio86495$18(this));
          }
        }
        break;
    }
  }

  @Override
  public void onStop() {
    super.onStop();
    // Saves only when the manager is not already saving or expanding, so a save does not race a
    // running expansion.
    if (playlistExpandable && !Radio86495_PlaylistManager.isSavingOrExpanding(this)) {
      savePlaylistFile();
    }
    if (cacheSyncTask != null) {
      cacheSyncTask.cancel(true);
      cacheSyncTask = null;
    }
    // Every bind and registration made in onStart is undone here, and the flags are reset so the
    // next onStart binds and registers again.
    if (playerBound) {
      unbindService(playerConnection);
      playerBound = false;
      playerBinding = false;
    }
    if (cacheBound) {
      unbindService(cacheConnection);
      cacheBound = false;
    }
    if (audioReceiver != null) {
      broadcastManager.unregisterReceiver(audioReceiver);
      audioReceiver = null;
    }
    if (ringtoneReceiver != null) {
      broadcastManager.unregisterReceiver(ringtoneReceiver);
      ringtoneReceiver = null;
    }
    if (playlistReceiver != null) {
      broadcastManager.unregisterReceiver(playlistReceiver);
      playlistReceiver = null;
    }
    // The cached views are dropped so later code looks them up again. A null titleView also lets
    // updateNowPlaying rewrite the title on return.
    titleView = null;
    seekBar = null;
    stopProgress();
  }

  @Override
  protected void onRestart() {
    // After a restart the manager's status decides the next step: an EXPANDED playlist is expanded
    // again, and a SAVED one is loaded with the one-day maximum age.
    super.onRestart();
    if (playlistExpandable) {
      AdManager.resetContentAd();
      PlaylistStatus status = Radio86495_PlaylistManager.readStatus(this);
      if (status == PlaylistStatus.EXPANDED) {
        expandPlaylist();
      } else if (status == PlaylistStatus.SAVED) {
        startPlaylistLoad(24 * 60 * 60 * 1000);
      }
    }
  }

  @Override
  protected void onRestoreInstanceState(Bundle state) {
    super.onRestoreInstanceState(state);
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance() {
    // Marks a configuration-change retention; onPause clears the flag again.
    retaining = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  @SuppressWarnings("ConstantConditions")
  @Override
  public void onSaveInstanceState(Bundle state) {
    // The keys written here must match the ones onCreate reads. The scroll offset is taken from
    // the live view only while the info dialog shows, and otherwise it is left out, so onCreate
    // falls back to 0.
    super.onSaveInstanceState(state);

    if (trackInfoItem != null) {
      state.putParcelable("GettingTrackInfo", trackInfoItem);
    }
    state.putString("LastBad7Html", lastBadHtml);

    state.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if (showingTrackInfo && trackInfoView != null) {
      View v = trackInfoView.findViewById(R.id.scrollview);
      if (v != null) {
        trackInfoScrollY = v.getScrollY();
        state.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    state.putString("TrackInfoTitle", trackInfoTitle);
    state.putString("TrackInfoAlbum", trackInfoAlbum);
    state.putString("TrackInfoArtist", trackInfoArtist);
    state.putString("TrackInfoYear", trackInfoYear);
    state.putString("TrackInfoShoutcast", trackInfoShoutcast);
    state.putString("TrackInfoDescription", trackInfoDescription);

    state.putBoolean("StartProgressWhenActionReady", progressWhenReady);
    state.putBoolean("NeedRefreshAction", needRefresh);
    state.putBoolean("PlaylistIsExpandable", playlistExpandable);

    state.putString("StatusText", statusText);
  }

  @Override
  protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
    // -1 means no vibrant swatch color, and then the controls keep their background. textColor
    // goes on to applyThemeColor, where -1 again falls back to the theme.
    if (vibrantColor != -1) {
      controlsColor = vibrantColor;
      LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
      if (ll != null) {
        ll.setBackgroundColor(controlsColor);
      }
    }
    applyThemeColor(textColor);
  }

  @Override
  public void onResume() {
    super.onResume();
  }

  // handled decides whether the superclass also sees the item. The shuffle cases set it to false
  // after applying the mode, so the superclass still receives them. The repeat cases count as
  // handled only when a playlist exists.
  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean handled = false;

    switch (item.getItemId()) {
      case R.id.refresh:
        saveListPosition();
        expandPlaylist();
        buildEventName();
        getActivityTitleForAnalytics();
        handled = true;
        break;
      case R.id.goto_current_track:
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        handled = true;
        break;
      case R.id.stop:
        if (audioService != null) {
          Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
          startService(intent);
        }
        handled = true;
        break;
      case R.id.share:
        // The share text is built in three tiers. First the service's current track: its
        // now-playing text wrapped as listening_to, then the uri if the item is a link, for
        // example title T and link uri U give listening_to(T) + " " + U. Otherwise the playlist's
        // current item through describeItem. As a last resort the station name.
        String description = "";
        if (audioService != null && audioService.hasCurrentTrack()) {
          String title = audioService.getNowPlayingText();
          if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
            description = getString(R.string.listening_to, title);
          }
          AudioItem currentItem = audioService.getCurrentItem();
          if (currentItem != null && currentItem.isLink()) {
            if (description.length() > 0) {
              description = description + " ";
            }
            description = description + currentItem.uri;
          }
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
          AudioItem currentItem = playlist.getCurrentItem();
          description = describeItem(currentItem);
        }
        if (description.length() == 0) {
          description = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
        }
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        startActivity(shareIntent);
        handled = true;
        break;
      case R.id.repeat_mode_off:
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.OFF;
          setRepeat(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_single:
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.ONE_TRACK;
          setRepeat(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.repeat_mode_all:
        if (playlist != null) {
          RepeatMode repeatMode = RepeatMode.ALL_TRACKS;
          setRepeat(repeatMode, null);
          handled = true;
        }
        break;
      case R.id.shuffle_mode_off:
        ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        setShuffle(shuffleMode, null);
        handled = false;
        break;
      case R.id.shuffle_mode_on:
        shuffleMode = ShuffleMode.SHUFFLE;
        setShuffle(shuffleMode, null);
        handled = false;
        break;
    }
    return handled || super.onOptionsItemSelected(item);
  }

  // Share is always shown as an action with its icon. The refresh item stays only while
  // needRefresh is set; it is stored for the progress action view, and any deferred progress is
  // replayed now that the item exists.
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.radio_list_options_menu, menu);
    if (showShare) {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null) {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        shareItem.setIcon(R.drawable.ic_share_black_24dp);
      }
    } else {
      menu.removeItem(R.id.share);
    }
    if (needRefresh) {
      refreshItem = menu.findItem(R.id.refresh);
      if (progressWhenReady) {
        startProgress();
      }
    } else {
      refreshItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, false);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) {
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onBackPressed() {
    super.onBackPressed();
  }

  // Every entry uses the row position as its item id and a group id for the action, and
  // onContextItemSelected decodes both. Group 6 is track info and groups 1 to 4 are ringtone,
  // notification, alarm and share. Each of those four appears only when its flag is set, and the
  // ringtone entry also needs a phone radio.
  @Override
  public void onCreateItemContextMenu(ContextMenu menu, int position) {
    if (playlist != null && playlist.isValidIndex(position)) {
      AudioItem item = playlist.getItem(position);
      if (item != null) {
        menu.setHeaderTitle(item.title);
        menu.add(6, position, 0, R.string.audio_context_menu_track_info);
        // The cache actions that onContextItemSelected handles (11 play cached, 12 download,
        // 13 cancel, 18 reset, 19 delete), offered by the item's cache record.
        addCacheMenuItems(menu, position, item, cacheService, 13, 12, 11, 19, 18);
      } else {
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      }
      if (canSetRingtone && hasCellular()) {
        menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
      }
      if (canSetNotification) {
        menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
      }
      if (canSetAlarm) {
        menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
      }
      if (canShare) {
        menu.add(4, position, 0, R.string.audio_context_menu_share);
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    int itemId = item.getItemId();
    // -1 is not a row position, so the item belongs to another menu and goes to the superclass.
    if (itemId == -1) {
      return super.onContextItemSelected(item);
    }
    int groupId = item.getGroupId();
    // Group 6 stores the item and shows the progress dialog, and onPrepareDialog then starts the
    // info fetch.
    if (groupId == 6) {
      if (playlist != null) {
        AudioItem audioItem = playlist.getItem(itemId);
        if (audioItem != null) {
          trackInfoItem = audioItem;
          showDialog(3);
        }
      }
      return true;
    }
    switch (groupId) {
      case 1:
        if (canSetRingtone) {
          // Each ringtone type needs write-settings access first. Without it the request is parked
          // in the pending fields while the user is sent to the system settings screen.
          if (canWriteSettings()) {
            startSetRingtone(1, itemId);
          } else {
            startWriteSettingsRequest(1, itemId);
          }
        }
        break;
      case 2:
        if (canSetNotification) {
          if (canWriteSettings()) {
            startSetRingtone(2, itemId);
          } else {
            startWriteSettingsRequest(2, itemId);
          }
        }
        break;
      case 3:
        if (canSetAlarm) {
          if (canWriteSettings()) {
            startSetRingtone(3, itemId);
          } else {
            startWriteSettingsRequest(3, itemId);
          }
        }
        break;
      case 4: {
        if (canShare) {
          Intent shareIntent = null;
          if (playlist != null) {
            AudioItem audioItem = playlist.getItem(itemId);
            if (audioItem != null) {
              String description = describeItem(audioItem);
              if (description.length() == 0) {
                description = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
              }
              shareIntent = new Intent(Intent.ACTION_SEND);
              shareIntent.setType("text/plain");
              shareIntent.putExtra(Intent.EXTRA_TEXT, description);
            } else {
              Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
          } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          }
          if (shareIntent != null) {
            startActivity(shareIntent);
          }
        }
        break;
      }
      // Downloads a non-live item and plays it when done. The play intent carries the track index,
      // playlist id, manager prefix, title and a PendingIntent that reloads the saved playlist, so
      // the service can play even if this activity is gone.
      case 11: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The two PendingIntents get separate request codes from IdGenerator, so the load
            // intent and the play intent do not replace each other.
            int requestCode = IdGenerator.nextId();
            Playlist currentPlaylist = playlist;
            String title = audioItem.title;
            Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this,
                AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", itemId);
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            if (currentPlaylist != null) {
              playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", currentPlaylist.id);
            }
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
                Radio86495_PlaylistManager.getActionPrefix());
            if (title != null && !title.isEmpty()) {
              playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
            }
            Intent loadIntent = Radio86495_PlaylistManager.createLoadIntent(this, "Radio86495_playlist.json");
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
            PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
            if (playPendingIntent != null) {
              // With the cache service bound the download starts directly; otherwise
              // AudioCacheService is started with a DOWNLOAD intent that carries the same autoplay
              // PendingIntent.
              if (cacheService != null) {
                cacheService.startDownload(audioItem.uri, false, true, playPendingIntent);
              } else {
                Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                    null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", playPendingIntent);
                startService(downloadIntent);
              }
              buildEventName();
              getActivityTitleForAnalytics();
            } else {
              Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
            }
          }
        }
        break;
      }
      case 12: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
            // The same download without autoplay. The service is called directly when bound and
            // started with an intent when not.
            if (cacheService == null) {
              Intent downloadIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                  null, getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
              downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
              startService(downloadIntent);
            } else {
              cacheService.download(audioItem.uri);
            }
          }
        }
        break;
      }
      case 13: {
        if (playlist != null && cacheService != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            cacheService.cancelDownload(audioItem.uri);
          }
        }
        break;
      }
      case 14:
      case 15:
        playTrack(itemId);
        buildEventName();
        getActivityTitleForAnalytics();
        break;
      case 16:
        // Pause and stop act only when the chosen row is the current item of the playlist the
        // service is playing; otherwise nothing happens.
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
          audioService.playerType = 3;
          audioService.setRestoreState(false);
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        }
        break;
      case 17:
        if (audioService != null && playlist != null
            && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
          audioService.playerType = 3;
          audioService.setRestoreState(false);
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        }
        break;
      case 18: {
        // Resets the saved playback progress to 0. If the row is the one now playing from this
        // playlist, the player is released first. Otherwise only the cache record is reset, which
        // needs the cache service. The list is redrawn only when something changed.
        if (audioService != null && playlist != null) {
          boolean changed = false;
          if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            audioService.releasePlayer();
            if (cacheService != null) {
              cacheService.setProgress(playlist.getItemUri(itemId), 0);
            }
            changed = true;
          } else if (cacheService != null) {
            cacheService.setProgress(playlist.getItemUri(itemId), 0);
            changed = true;
          }
          if (changed) {
            RecyclerView.Adapter a = recyclerView.getAdapter();
            if (a != null) {
              a.notifyDataSetChanged();
            }
          }
        }
        break;
      }
      case 19: {
        if (playlist != null) {
          AudioItem audioItem = playlist.getItem(itemId);
          if (audioItem != null) {
            // Deletion, like download, goes through a direct call when the cache service is bound
            // and through a DELETE intent otherwise.
            if (cacheService == null) {
              Intent deleteIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
                  null, getApplicationContext(), AudioCacheService.class);
              deleteIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
              startService(deleteIntent);
            } else {
              cacheService.delete(audioItem.uri);
            }
          }
        }
        break;
      }
      default:
        return super.onContextItemSelected(item);
    }
    return true;
  }

  // Maps the three RingtoneManager types to their labels; any other value throws
  // IllegalArgumentException.
  private String getRingtoneTypeName(int typeCode) {
    int id = 0;
    switch (typeCode) {
      case RingtoneManager.TYPE_RINGTONE:
        id = R.string.ringtone;
        break;
      case RingtoneManager.TYPE_NOTIFICATION:
        id = R.string.notification_sound;
        break;
      case RingtoneManager.TYPE_ALARM:
        id = R.string.alarm_sound;
        break;
      default:
        throw new IllegalArgumentException("Invalid type: " + typeCode);
    }
    String label = getString(id);
    return label;
  }

  // Play hands the playlist to the service and plays its current index, or index 0 with no
  // playlist. Prev and next are forwarded to the service when it plays this playlist; otherwise
  // they only move the playlist's current index and redraw the list. Shuffle toggles, and repeat
  // cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF again, each with a toast.
  @Override
  public void onClick(View view) {
    if (view == null) {
      return;
    }
    int id = view.getId();
    if (id == R.id.play) {
      if (audioService != null) {
        audioService.setPlaylist(playlist);
        audioService.playerType = 3;
        Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
        int index = playlist != null ? playlist.getCurrentIndex() : 0;
        intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
        startService(intent);
        buildEventName();
        getActivityTitleForAnalytics();
      }
    } else if (id == R.id.pause) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.stop) {
      if (audioService != null) {
        Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
        startService(intent);
      }
    } else if (id == R.id.prev) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        playlist.previous();
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    } else if (id == R.id.next) {
      if (isPlayingCurrentPlaylist()) {
        Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
        startService(intent);
      } else {
        if (playlist == null) {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
          return;
        }
        playlist.next(AdvanceReason.MANUAL);
        RecyclerView.Adapter a = recyclerView.getAdapter();
        if (a != null) {
          a.notifyDataSetChanged();
        }
      }
    } else if (id == R.id.indicator_shuffle) {
      if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
        ShuffleMode mode = ShuffleMode.SHUFFLE;
        String message = getString(R.string.audio_shuffle_is_on);
        setShuffle(mode, message);
      } else {
        ShuffleMode mode = ShuffleMode.SEQUENTIAL;
        String message = getString(R.string.audio_shuffle_is_off);
        setShuffle(mode, message);
      }
    } else if (id == R.id.indicator_repeat) {
      RepeatMode repeatMode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
      switch (repeatMode) {
        case OFF:
          repeatMode = RepeatMode.ONE_TRACK;
          setRepeat(repeatMode, getString(R.string.repeating_current_song));
          break;
        case ONE_TRACK:
          repeatMode = RepeatMode.ALL_TRACKS;
          setRepeat(repeatMode, getString(R.string.repeating_all_songs));
          break;
        case ALL_TRACKS:
          repeatMode = RepeatMode.OFF;
          setRepeat(repeatMode, getString(R.string.repeat_is_off));
          break;
        default:
          break;
      }
    }
  }

  // The mode is written to the activity's playlist and to the service's playlist separately, since
  // they may be different objects. It is stored under PLAYLIST_MODE with commit, which writes
  // synchronously. A null or empty toast text shows nothing.
  private void setShuffle(ShuffleMode shuffleMode, String toast) {
    if (playlist != null) {
      playlist.shuffleMode = shuffleMode;
    }
    Playlist pl = null;
    if (audioService != null) {
      pl = audioService.getPlaylist();
    }
    if (pl != null) {
      pl.shuffleMode = shuffleMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("PLAYLIST_MODE", shuffleMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  // The repeat mode goes to the service through setRepeatMode and to the activity's playlist, and
  // is stored under REPEAT_MODE in the same preferences file as the shuffle mode.
  private void setRepeat(RepeatMode repeatMode, String toast) {
    if (audioService != null) {
      audioService.setRepeatMode(repeatMode);
    }
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
    SharedPreferences prefs = getPrefs();
    if (prefs != null) {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null) {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if (toast != null && toast.length() > 0) {
      showToast(toast);
    }
  }

  // One Toast is reused and given new text, so quick toggles replace the message on screen instead
  // of queueing several toasts.
  private void showToast(String message) {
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
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    // Request codes 1 to 3 are the pendingType values passed to requestPermissions, and they map
    // to ringtone, notification and alarm. A granted result sets the sound for pendingItemId. Any
    // other code goes to the superclass, and the pending request is cleared in every case.
    switch (requestCode) {
      case 1:
        if (grantResults.length > 0
            && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemId, RingtoneManager.TYPE_RINGTONE);
        }
        break;

      case 2:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
        }
        break;

      case 3:
        if (grantResults.length > 0
          && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
          setRingtone(pendingItemId, RingtoneManager.TYPE_ALARM);
        }
        break;

      default:
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        break;
    }
    pendingType = -1;
    pendingItemId = -1;
  }

  @TargetApi(android.os.Build.VERSION_CODES.M)
  private boolean canWriteSettings() {
    boolean canWriteSettings = true;
    // Before API 23 there is no write-settings grant to check, so it counts as allowed.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
      canWriteSettings = Settings.System.canWrite(this);
    }
    return canWriteSettings;
  }

  // Parks the request in the pending fields and asks for confirmation. Yes opens the system
  // write-settings screen for this package with request code 50, which onActivityResult handles.
  // No or cancel clear the pending request.
  private void startWriteSettingsRequest(int requestType, final int trackId) {
    this.pendingType = requestType;
    this.pendingItemId = trackId;
    String message = getString(R.string.write_settings_permission_request);
    DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        switch (which) {
          case DialogInterface.BUTTON_POSITIVE:
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
            startActivityForResult(intent, 50);
            break;
          case DialogInterface.BUTTON_NEGATIVE:
          default:
            pendingType = -1;
            pendingItemId = -1;
            break;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public void onCancel(DialogInterface dialog) {
        pendingType = -1;
        pendingItemId = -1;
      }
    };
    showConfirmDialog(message, acceptListener, cancelListener);
  }

  private void showConfirmDialog(String message, DialogInterface.OnClickListener acceptListener, DialogInterface.OnCancelListener cancelListener) {
    // The same listener receives both yes and no and tells them apart by button id.
    new android.support.v7.app.AlertDialog.Builder(this)
      .setMessage(message)
      .setPositiveButton(android.R.string.yes, acceptListener)
      .setNegativeButton(android.R.string.no, acceptListener)
      .setOnCancelListener(cancelListener)
      .create()
      .show();
  }

  // Needs WRITE_EXTERNAL_STORAGE. Without it, either a rationale dialog is shown first or the
  // permission is requested directly, with the type as request code; the request stays pending
  // until onRequestPermissionsResult. With the permission, types 1, 2 and 3 become the three
  // RingtoneManager types, and the pending fields are cleared.
  private void startSetRingtone(int type, int trackId) {
    this.pendingType = type;
    this.pendingItemId = trackId;
    boolean hasWriteStorage =
      ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
        == PackageManager.PERMISSION_GRANTED;

    if (!hasWriteStorage) {
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
        // Provide an additional rationale to the user. This would happen if the user denied the
        // request previously, but didn't mark "Never ask again"
        String message = getString(R.string.file_save_permission_request);
        DialogInterface.OnClickListener acceptListener = new DialogInterface.OnClickListener() {
          @Override
          public void onClick(DialogInterface dialog, int which) {
            switch (which) {
              case DialogInterface.BUTTON_POSITIVE:
                ActivityCompat.requestPermissions(Radio86495.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                  pendingType);
                break;
              case DialogInterface.BUTTON_NEGATIVE:
              default:
                pendingType = -1;
                pendingItemId = -1;
                break;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public void onCancel(DialogInterface dialog) {
            pendingType = -1;
            pendingItemId = -1;
          }
        };
        showConfirmDialog(message, acceptListener, cancelListener);
      } else {
        ActivityCompat.requestPermissions(this,
                                          new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                          type);
      }
      return;
    }
    switch (type) {
      case 1:
        setRingtone(trackId, RingtoneManager.TYPE_RINGTONE);
        break;
      case 2:
        setRingtone(trackId, RingtoneManager.TYPE_NOTIFICATION);
        break;
      case 3:
        setRingtone(trackId, RingtoneManager.TYPE_ALARM);
        break;
      default:
        break;
    }
    pendingType = -1;
    pendingItemId = -1;
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    switch (requestCode) {
      case 50:
        // Code 50 returns from the write-settings screen. If access is now granted and a request
        // is still pending, the ringtone flow restarts, and it may still ask for storage
        // permission. Otherwise the request is dropped.
        if (canWriteSettings()) {
          if (pendingType != -1 && pendingItemId != -1) {
            startSetRingtone(pendingType, pendingItemId);
          }
        } else {
          pendingType = -1;
          pendingItemId = -1;
        }
        break;
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  // With a title, album, artist and year follow in brackets, separated by commas and skipping
  // empty ones: title T, album A and year Y give "T (A, Y)", and title T alone gives "T". A link
  // item then gets its uri appended after a space. Without a title the uri alone is used. The
  // result is always wrapped in the listening_to format.
  private String describeItem(AudioItem item) {
    String description = "";
    if (item != null) {
      String title = item.title;
      if (title != null && title.length() > 0) {
        String album = item.album;
        String artist = item.artist;
        String year = item.year;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasYear = year != null && year.length() > 0;
        if (hasAlbum || hasArtist || hasYear) {
          description = title + " (";
          if (hasAlbum) {
            description = description + album;
            if (hasArtist) {
              description = description + ", " + artist;
            }
            if (hasYear) {
              description = description + ", " + year;
            }
          } else {
            if (hasArtist) {
              description = description + artist;
              if (hasYear) {
                description = description + ", " + year;
              }
            } else {
              if (hasYear) {
                description = description + year;
              }
            }
          }
          description = description + ")";
        } else {
          description = title;
        }
        if (item.isLink()) {
          if (description.length() > 0) {
            description = description + " ";
          }
          description = description + item.uri;
        }
      } else {
        String uri = item.uri;
        if (uri != null && uri.length() > 0) {
          description = item.uri;
        }
      }
    }
    description = getString(R.string.listening_to, description);
    return description;
  }

  private void restoreListPosition() {
    // Reads the activity-private preferences written by saveListPosition; a missing value scrolls
    // to the top row.
    SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
    if (preferences != null) {
      int index = preferences.getInt("listIndex", 0);
      if (layoutManager != null) {
        layoutManager.scrollToPosition(index);
      }
    }
  }

  private void saveListPosition() {
    if (layoutManager != null) {
      // Uses the first fully visible row; NO_POSITION (nothing fully visible) is stored as 0. With
      // a playlist, its player state name and current index are saved in the same commit.
      int index = layoutManager.findFirstCompletelyVisibleItemPosition();
      if (index == RecyclerView.NO_POSITION) {
        index = 0;
      }
      SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
      if (preferences != null) {
        SharedPreferences.Editor editor = preferences.edit();
        if (editor != null) {
          editor.putInt("listIndex", index);
          if (playlist != null) {
            editor.putString("playerState", playlist.playerState.name());
            index = playlist.getCurrentIndex();
            editor.putInt("currentTrack", index);
          }
          editor.commit();
        }
      }
    }
  }

  private SharedPreferences getPrefs() {
    // A named preferences file holding the repeat and shuffle modes, separate from the
    // activity-private preferences used for the list position.
    return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
  }

  private ShuffleMode getShuffleMode() {
    ShuffleMode shuffleMode = null;
    // The mode is taken from the playlist, then from the service, and otherwise is SEQUENTIAL.
    if (shuffleMode == null) {
      if (playlist != null) {
        Playlist.ShuffleMode pmode = playlist.shuffleMode;
        shuffleMode = pmode;
      } else if (audioService != null) {
        Playlist.ShuffleMode pmode = audioService.getShuffleMode();
        shuffleMode = pmode;
      } else {
        shuffleMode = ShuffleMode.SEQUENTIAL;
      }
    }
    return shuffleMode;
  }

  // -1 means no autoplay request. It is set from the launching intent and consumed by refreshList
  // or by the service connection.
  private int autoPlayTrack = -1;

  @Override
  public void onItemClick(int position) {
    // Negative positions come from rows that are no longer in the adapter and are ignored.
    if (position < 0) {
      return;
    }
    playTrack(position);

    buildEventName();
    getActivityTitleForAnalytics();
  }

  // The playlist index is moved first. The item is then read through the adapter, so an index the
  // adapter does not hold starts nothing. Both the item and the service must exist.
  private void playTrack(int index) {
    if (playlist != null) {
      playlist.setCurrentIndex(index);
    }

    AudioListAdapter a = (AudioListAdapter) recyclerView.getAdapter();
    AudioItem item = a != null ? (AudioItem) a.getItem(index) : null;
    if (item != null && audioService != null) {
      audioService.setPlaylist(playlist);
      audioService.playerType = 3;
      audioService.setRestoreState(false);
      Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
      startService(intent);
      // A null titleView makes updateNowPlaying write the new track title. If the service is not
      // bound, the same play intent also binds it, and the connection callback refreshes the
      // display.
      titleView = null;
      if (!playerBound) {
        playerBinding = true;
        bindService(intent, playerConnection, BIND_AUTO_CREATE);
      } else {
        updateNowPlaying();
      }
    }
  }

  // Clears the fetch state and posts to the UI thread, which removes the progress dialog and fills
  // the info fields. For real station info the title gets its description on two new lines, and
  // the station text lists the online status, the current and unique listeners, the peak and
  // maximum listeners, and the bitrate. Artist, album and year are blanked, the scroll resets, and
  // dialog 2 opens.
  void showTrackInfo(final AudioItem item, final StationInfo info) {
    infoTask = null;
    trackInfoItem = null;
    if (handler != null) {
      handler.post(new Runnable() {
        @Override
        public void run() {
          removeDialog(3);

          String s = "";
          if (info != null && info != StationInfo.empty()) {
            String newLine = System.getProperty("line.separator");
            String desc = info.getTitle();
            if (desc.length() > 0) {
              trackInfoTitle = item.title + newLine + newLine + desc;
            } else {
              trackInfoTitle = item.title;
            }
            s = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newLine;
            s = s + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + newLine;
            s = s + getString(R.string.metadata_peak_listeners, info.peakListeners) + newLine;
            s = s + getString(R.string.metadata_max_listeners, info.maxListeners) + newLine;
            s = s + getString(R.string.metadata_bitrate, info.bitrate);
          } else {
            trackInfoTitle = item.title;
          }
          trackInfoShoutcast = s;
          trackInfoArtist = "";
          trackInfoAlbum = "";
          trackInfoYear = "";
          trackInfoDescription = item.description;
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          Radio86495.this.showDialog(2);

          isDifferentFromLastBad(item.uri);
        }
      });
    }
  }

  private boolean isDifferentFromLastBad(String uri) {
    // A null uri counts as not different, so such an item never starts a live-stream fetch.
    return uri != null && !uri.equals(lastBadHtml);
  }

  // Created with the activity on the main thread, so everything posted to it runs on the UI
  // thread.
  private final Handler handler = new Handler();

  private int lastRotation = -1;

  private boolean autoPlayFirst;

  private void setTimeText(String text) {
    if (timeView == null) {
      timeView = (TextView) findViewById(R.id.time_current);
    }
    if (timeView != null) {
      timeView.setText(text);
    }
  }

  private void updatePlayPauseButtons(boolean playing) {
    // Exactly one of play and pause is visible: pause only when the state is playing and the
    // service is playing this playlist.
    boolean isPlayingTrack = playing && isPlayingCurrentPlaylist();
    if (playButton == null) {
      playButton = (ImageButton) findViewById(R.id.play);
    }
    if (playButton != null) {
      if (isPlayingTrack) {
        playButton.setVisibility(View.GONE);
      } else {
        playButton.setVisibility(View.VISIBLE);
      }
    }
    if (pauseButton == null) {
      pauseButton = (ImageButton) findViewById(R.id.pause);
    }
    if (pauseButton != null) {
      if (isPlayingTrack) {
        pauseButton.setVisibility(View.VISIBLE);
      } else {
        pauseButton.setVisibility(View.GONE);
      }
    }
  }

  // Does nothing unless the service is playing this playlist. The title is written only while
  // titleView is null, that is after onStop or playTrack, so a title set by a broadcast is not
  // overwritten. While playing, the progress updater is scheduled one second later.
  private void updateNowPlaying() {
    if (audioService == null) {
      return;
    }
    if (isPlayingCurrentPlaylist()) {
      if (audioService.hasCurrentTrack()) {
        if (titleView == null) {
          setTitle(audioService.getNowPlayingText());
        }
        int pos = audioService.getPosition();
        if (pos != -1) {
          setTimeText(TimeFormatter.format(pos));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          if (timeView != null) {
            timeView.postDelayed(progressUpdater, 1000);
          }
        }
      } else {
        setTimeText("0:00");
      }
      updatePlayPauseButtons(audioService.isPlaying());
    }
  }

  // Reschedules itself every 1000 ms while the service is playing and stops once it is not. With a
  // seek bar it updates the bar and the time text and posts on the bar; without one it updates
  // only the time text and posts on timeView.
  private Runnable progressUpdater = new Runnable() {

    @Override
    public void run() {
      if (audioService == null) {
        return;
      }

      if (seekBar == null) {
        int position = audioService.getPosition();
        if (position != -1) {
          setTimeText(TimeFormatter.format(position));
        } else {
          setTimeText("0:00");
        }
        if (audioService.isPlaying()) {
          timeView.postDelayed(progressUpdater, 1000);
        }
        return;
      }

      int position = audioService.getPosition();
      if (position != -1) {
        seekBar.setProgress(position);
        setTimeText(TimeFormatter.format(position));
      } else {
        seekBar.setProgress(position);
        setTimeText("0:00");
      }
      if (audioService.isPlaying()) {
        seekBar.postDelayed(progressUpdater, 1000);
      }
    }
  };

  private TextView timeView;

  // Each tick flips the time view between visible and invisible. It starts on pause, and the other
  // states stop it and leave the time visible.
  private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
    @Override
    public void run() {
      if (timeView != null) {
        timeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
        blinkVisible = !blinkVisible;
      }
    }
  });

  private boolean blinkVisible = false;

  // Records the text in statusText, which is saved in the bundle and compared against the no-track
  // string, and shows it in the cached title view when one can be found.
  private void setTitle(String title) {
    statusText = title;
    if (titleView == null) {
      titleView = (TextView) findViewById(R.id.track_title);
    }
    if (titleView != null) {
      titleView.setText(title);
    }
  }

  // Builds the playlist from the files, titles, descriptions and types resource arrays, with
  // repeat OFF, the current shuffle mode and the class name as id.
  private void setTracksAndPlayerschedule() {
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = getShuffleMode();
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.path = "Radio86495/radio_playlist_11";
    Playlist.PlaylistBuilder trackBuilder = playlistBuilder.fromResources(this, R.array.Radio86495_track_files,
        R.array.Radio86495_track_titles, R.array.Radio86495_track_descriptions, R.array.Radio86495_track_types);
    trackBuilder.expandMode = ExpandMode.AUTOMATIC;
    trackBuilder.shuffleMode = shuffleMode;
    trackBuilder.repeatMode = repeatMode;
    trackBuilder.id = this.getClass().getName();
    playlist = trackBuilder.build();
  }

  // The adapter is created once and later only given the new playlist, then the saved scroll
  // position is restored. With both playlist and service present, a pending autoplay request is
  // consumed.
  private void refreshList() {
    if (recyclerView == null) {
      return;
    }
    if (recyclerView.getAdapter() == null) {
      AudioListAdapter adapter = new AudioListAdapter(
        this,
        this,
        this,
        playlist,
        R.layout.audio_list_row_radio86495);
      recyclerView.setAdapter(adapter);
    } else {
      AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
      if (adapter != null) {
        adapter.setPlaylist(playlist);
      }
    }
    restoreListPosition();
    if (playlist != null && audioService != null) {
      if (autoPlayTrack >= 0) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        // A requested track starts if the service is stopped, or if it is paused on a
        // different playlist; otherwise the request is dropped.
        if (audioService.isStopped()) {
          playTrack(autoPlayTrack);
        } else if (audioService.isPaused()) {
          if (!isSamePlaylist) {
            playTrack(autoPlayTrack);
          }
        }
        autoPlayTrack = -1;
      } else if (autoPlayFirst) {
        boolean isSamePlaylist = playlist.isSameAs(audioService.getPlaylist());
        if (audioService.isStopped()) {
          playTrack(0);
        } else if (audioService.isPaused()) {
          if (!isSamePlaylist) {
            playTrack(0);
          }
        }
      } else {
        // nothing to autoplay
        return;
      }
      autoPlayFirst = false;
    }
  }

  private void expandPlaylist() {
    // The manager receives a playlist with the same path, modes and id but without the resource
    // arrays, which travel as extras. It expands, saves to the playlist file and answers with
    // PLAYLIST_EXPANDED or an ERROR, and both of those end the progress started here.
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.action.EXPAND", null,
                               getApplicationContext(), Radio86495_PlaylistManager.class);
    RepeatMode repeatMode = RepeatMode.OFF;
    ShuffleMode shuffleMode = getShuffleMode();
    Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
    playlistBuilder.path = "Radio86495/radio_playlist_11";
    playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
    playlistBuilder.shuffleMode = shuffleMode;
    playlistBuilder.repeatMode = repeatMode;
    playlistBuilder.id = this.getClass().getName();
    Playlist pl = playlistBuilder.build();
    Radio86495_PlaylistManager.setCurrentPlaylist(pl);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86495_track_files);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86495_track_titles);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86495_track_descriptions);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86495_track_types);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86495_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(intent);
    startProgress();
  }

  private void startPlaylistLoad(long maxAgeMilliSecs) {
    // The manager answers with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which makes the
    // receiver start an expansion.
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.action.LOAD", null, this,
        Radio86495_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86495_playlist.json");
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMilliSecs);
    startService(intent);
  }

  private void savePlaylistFile() {
    Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86495.PlaylistManager.action.SAVE", null, this,
        Radio86495_PlaylistManager.class);
    intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86495_playlist.json");
    // Set before the service starts, so the manager saves this playlist.
    Radio86495_PlaylistManager.setCurrentPlaylist(playlist);
    startService(intent);
  }

  // Checks each playlist item's cache record against the service's state and the files on disk,
  // off the UI thread, and reports whether anything changed. It reads the activity's fields
  // through radio, which the caller sets before execute. isCancelled is checked on every item, so
  // onStop can stop it partway through.
  final class CacheSyncTask extends AsyncTask<Object, Object, Boolean> {

    Radio86495 radio;

    @Override
    protected Boolean doInBackground(Object... params) {
      boolean changed = false;
      // Example: a record marked cached, with caching on and a fileName whose file exists, is left
      // as is; if the file is gone it becomes incomplete and changed is set.
      if (radio.playlist != null && radio.cacheService != null) {
        // File checks run only with caching on, so with it off every auto-cached file counts as missing.
        boolean isWifi = NetworkState.isCachingEnabled();
        boolean onTheAir = NetworkState.isPreCachingEnabled();
        if (radio.audioService != null) {
          boolean isPlayingThisPlaylist =
              radio.playlist.isSameAs(radio.audioService.getPlaylist());
          // When the service plays another playlist, items are compared with AudioItem.empty()
          // rather than null, so no item counts as current.
          AudioItem currentServiceItem = isPlayingThisPlaylist
              ? radio.audioService.getCurrentItem()
              : AudioItem.empty();
          int n = radio.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            boolean isCurrentItem = item.isSameTrack(currentServiceItem);
            if (radio.cacheService.isCached(uri)) {
              CacheItem cacheItem = radio.cacheService.getItem(uri);
              if (cacheItem.cached) {
                boolean fileValid = false;
                if (isWifi && radio.cacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0) {
                  File file = new File(
                      radio.cacheService.getDirectory(), cacheItem.fileName);
                  fileValid = file.exists();
                }
                if (!fileValid) {
                  radio.cacheService.setComplete(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state
                  == CacheItem.CacheState.DOWNLOADED) {
                boolean fileValid = false;
                if (isWifi && radio.cacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0) {
                  File file = new File(
                      radio.cacheService.getDirectory(), cacheItem.fileName);
                  fileValid = file.exists();
                }
                if (fileValid) {
                  radio.cacheService.setComplete(uri, true);
                } else {
                  radio.cacheService.setState(
                      uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }

              CacheItem.CacheState state = cacheItem.state;
              // Queued downloads resume only with pre-caching on, and never for live streams.
              if (onTheAir && state == CacheItem.CacheState.QUEUED) {
                if (item.isDownloadable() && !item.type.isLiveStream()) {
                  radio.cacheService.download(item.uri);
                }
              } else if (state == CacheItem.CacheState.PLAYING
                  || state == CacheItem.CacheState.STREAMING) {
                // A stale PLAYING or STREAMING record is reset to STOPPED, unless it belongs to
                // the item the service is playing from this playlist.
                if (!isPlayingThisPlaylist || !isCurrentItem) {
                  radio.cacheService.setState(
                      uri, CacheItem.CacheState.STOPPED);
                  changed = true;
                }
              }
            }
            // The current item's record follows the service: STREAMING or PLAYING while playing,
            // PAUSED while paused, whether or not it was cached before.
            if (isPlayingThisPlaylist && isCurrentItem) {
              if (radio.audioService.isPlaying()) {
                if (radio.audioService.isStreaming()) {
                  radio.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                } else {
                  radio.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                }
                changed = true;
              } else if (radio.audioService.isPaused()) {
                radio.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                changed = true;
              }
            }
          }
        } else {
          // Without a bound audio service only the file checks run and no playback states are
          // touched.
          int n = radio.playlist.size();
          for (int i = 0; i < n && !isCancelled(); i++) {
            AudioItem item = radio.playlist.getItem(i);
            if (item == null) {
              continue;
            }
            String uri = item.uri;
            if (radio.cacheService.isCached(uri)) {
              CacheItem cacheItem = radio.cacheService.getItem(uri);
              if (cacheItem.cached) {
                boolean fileValid = false;
                if (isWifi && radio.cacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0) {
                  File file = new File(
                      radio.cacheService.getDirectory(), cacheItem.fileName);
                  fileValid = file.exists();
                }
                if (!fileValid) {
                  radio.cacheService.setComplete(uri, false);
                  changed = true;
                }
              } else if (cacheItem.state
                  == CacheItem.CacheState.DOWNLOADED) {
                boolean fileValid = false;
                if (isWifi && radio.cacheService != null
                    && cacheItem.fileName != null
                    && cacheItem.fileName.length() > 0) {
                  File file = new File(
                      radio.cacheService.getDirectory(), cacheItem.fileName);
                  fileValid = file.exists();
                }
                if (fileValid) {
                  radio.cacheService.setComplete(uri, true);
                } else {
                  radio.cacheService.setState(
                      uri, CacheItem.CacheState.NONE);
                }
                changed = true;
              }
            }
          }
        }
      } else if (radio.playlist != null) {
        AudioCacheService service = radio.cacheService;
      }
      return changed;
    }

    @Override
    protected void onPostExecute(Boolean changed) {
      // A cancelled task never touches the list, and a finished one redraws it only when a record
      // changed.
      if (!isCancelled()) {
        if (changed && radio.recyclerView != null) {
          RecyclerView.Adapter a = radio.recyclerView.getAdapter();
          if (a != null) {
            a.notifyDataSetChanged();
          }
        }
      }
    }

    @Override
    protected void onCancelled() {
    }
  }

  private void startProgress() {
    // Before the menu exists there is no refresh item, so the request is deferred through
    // progressWhenReady.
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
      progressWhenReady = false;
    } else {
      progressWhenReady = true;
    }
  }

  private void stopProgress() {
    if (refreshItem != null) {
      android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
    }
    progressWhenReady = false;
  }

  private boolean isPlayingCurrentPlaylist() {
    // Both sides must be present and the service's playlist must be the same playlist as the
    // activity's.
    if (audioService != null && playlist != null) {
      return playlist.isSameAs(audioService.getPlaylist());
    }
    return false;
  }

  private boolean hasCellular() {
    TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
    // A device with no TelephonyManager counts as having a phone radio, so only phone type NONE
    // counts as none.
    return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
  }

  private static boolean isExternalStorageMounted() {
    // Only MEDIA_MOUNTED counts as mounted; storage mounted read-only does not.
    return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
  }
}
