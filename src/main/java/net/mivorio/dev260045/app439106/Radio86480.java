/*
 * Shows a radio station's playlist as a list, drives its playback through a bound AudioService,
 * and keeps the per-track records of a bound AudioCacheService in step with the files on disk and
 * with what is playing. The playlist is either built at once from resource arrays or, when it is
 * expandable, loaded or expanded by a separate playlist manager service. That service reports back
 * by local broadcast, and the receiver then swaps in the new playlist, passes it to the audio
 * service and redraws the list. The audio service broadcasts state, position and now-playing text,
 * which drive the play/pause buttons, the time label and its blink timer. onStart binds both
 * services and registers the receivers, and onStop releases them, so audioService and
 * audioCacheService stay null until their connection callbacks first run. Context menu groups lead
 * to ringtone setting behind the write-settings and storage permission checks, to sharing, to the
 * track info dialogs and to cache actions.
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

import java.io.File;
import java.io.IOException;

import net.mivorio.dev260045.app439106.AudioService.PlaybackState;
import net.mivorio.dev260045.app439106.Playlist.ExpandMode;
import net.mivorio.dev260045.app439106.Playlist.RepeatMode;
import net.mivorio.dev260045.app439106.Playlist.ShuffleMode;

/**
 * Serves as the click listener for the transport and mode buttons, and as the item-click and
 * context-menu listener that AudioListAdapter rows call back into through onItemClick and
 * onCreateItemContextMenu.
 */
public class Radio86480 extends MivorioActivity
                        implements View.OnClickListener, AudioListAdapter.ItemClickListener,
                        AudioListAdapter.ContextMenuListener {
    /**
     * Starts at -1 to mean unset. onCreate replaces it with
     * StationNameResolver.getDefaultStationId, and the share paths later pass it to
     * StationNameResolver.getStationName to name the station.
     */
    int themeColor = -1;
    /**
     * These two carry a ringtone request across the asynchronous permission dialogs.
     * permissionRequestCode holds the menu group (1, 2 or 3) and permissionRequestType holds the
     * list position. -1 in either means nothing is pending, and the dialogs and result callbacks
     * reset both to -1 when a flow ends or is declined.
     */
    private int permissionRequestCode = -1;
    private int permissionRequestType = -1;

    /**
     * Handles results from the playlist manager service. LOADED and EXPANDED both take the
     * manager's current playlist, reset repeat to OFF while keeping the shuffle mode, hand the
     * playlist to the audio service and rebuild the list. NOT_LOADED falls back to expanding from
     * resources. An ERROR_EXPANDING status only stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // samePlaylist is computed before playlist is replaced. It is therefore true when
                // the service had no playlist or was already on this activity's old playlist, and
                // only then is the service forced onto the new one below.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // Repeat is reset to OFF on every load. The shuffle mode is read before the swap,
                // so it carries over from the old playlist or the service, or else defaults to
                // SEQUENTIAL.
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                // Reads the playlist the manager service published statically. A null result
                // leaves the current playlist and list untouched.
                Playlist newPlaylist = net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // May carry the service's currently playing track index over into the new
                    // playlist before giving the playlist to the service.
                    syncServicePlaylist(playlist);

                    refreshList();

                    // Saves right after loading so the stored copy holds the modes just applied.
                    // savePlaylist also republishes this instance as the manager's current
                    // playlist.
                    savePlaylist();

                    // syncServicePlaylist can return without handing over the playlist when the
                    // service's old playlist differs from it in both content and identity. This
                    // branch still switches the service over whenever it was idle or on this
                    // activity's playlist before the swap.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    // When the service is paused on this playlist, the time label starts blinking,
                    // the same as the Paused case in AudioServiceReceiver.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist() &&
                            audioService.getState() == PlaybackState.Paused) {
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist was usable, so the playlist is rebuilt from the resource
                // arrays. A later PLAYLIST_EXPANDED broadcast delivers the result.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as PLAYLIST_LOADED, but without savePlaylist, since expandPlaylist
                // already asks the manager to save after expanding. It also skips the now-playing
                // refresh and the blink start.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                RepeatMode repeatMode = RepeatMode.OFF;
                ShuffleMode shuffleMode = getShuffleMode();
                Playlist newPlaylist = net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);

                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops whether or not a playlist arrived, which ends the refresh that
                // expandPlaylist started.
                stopRefreshSpinner();
            } else if ("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra holds the name of a PlaylistStatus constant. Enum.valueOf
                // throws IllegalArgumentException for a name that matches no constant.
                String statusName = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    // Only ERROR_EXPANDING needs handling, so that a failed refresh leaves no
                    // spinner running. Other statuses fall through without effect.
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshSpinner();
                            break;
                        default:
                    }
                }
            }
        }
    };

    /**
     * Registered in onStart for the two SetRingtoneService result actions. Neither branch changes
     * any state.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    };

    /**
     * Mirrors the audio service's broadcasts onto the transport controls. Each broadcast is
     * ignored unless the service is playing this activity's playlist, so playback of another
     * station leaves this screen as it is.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // isPlayingThisPlaylist is also false while audioService is null, so broadcasts that
            // arrive before the connection completes are dropped. updateNowPlaying in
            // onServiceConnected catches up afterwards.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                // The sender must put the name of a PlaybackState constant in the state extra.
                // Enum.valueOf throws for a null or unknown name. The player type extra is read
                // but its value is not kept.
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                PlaybackState state = PlaybackState.valueOf(stateName);
                switch (state) {
                    // Stopped resets the seek bar and time to zero, shows the play button, stops
                    // the blink with the label left visible, and clears the title unless it is
                    // unset or already the no-track text.
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before use.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");

                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                // Stopping the blink timer can leave the label in its invisible
                                // phase, so it is forced visible afterwards. The same pair appears
                                // in the Preparing and Playing cases.
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }

                        // A null title or the no-track text is left in place. Any other title,
                        // which would be the last track's text, is replaced by an empty string.
                        if (statusText == null ||
                                statusText.equals(getString(R.string.no_track))) {
                        } else {
                            setTrackTitle("");
                        }
                        break;
                    // Preparing shows the service's now-playing text and the pause button before
                    // audio starts, and resets the position display to zero.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    // Playing hands off to updateNowPlaying for the time and the one-second
                    // progress updater. That method sets the title only while trackTitleView has
                    // not been looked up yet.
                    case Playing:
                            updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkTimer != null) {
                            if (currentTimeView != null) {
                                blinkTimer.stop();
                                currentTimeView.setVisibility(View.VISIBLE);
                            }
                        }
                        break;
                    // Paused swaps back to the play button and starts the blink timer, which
                    // toggles the time label on each tick.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkTimer != null) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                    }

                // Row visuals depend on playback state, so every state change redraws the whole
                // list. recyclerView is set in onCreate, before any receiver is registered.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra, 0 when missing, feeds both the seek bar and the
                // formatted time. Without a seek bar, only the time label is updated.
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // A missing or empty text becomes the no-track string, which is always shown.
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    // Suppose the service is stopped and the label holds some title other than the
                    // no-track text. The new text is then replaced by an empty string. If the
                    // label is unset or shows the no-track text, the incoming text is shown as it
                    // is.
                    if (audioService != null) {
                        PlaybackState trackState = audioService.getState();
                        if (trackState == PlaybackState.Stopped) {
                            if (statusText == null ||
                                    statusText.equals(getString(R.string.no_track))) {
                            } else {
                                // Don't display now-playing text when stopped
                                nowPlayingText = "";
                            }
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // An error message from the service replaces the track title. A null message
                // leaves the title unchanged.
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Background pass that reconciles every cache record of the playlist with the files on disk
     * and with the current playback state. It returns Boolean true when any record changed, so
     * that onPostExecute redraws the list. The activity field must be set before execute(), as the
     * cache connection does, because all state is read through it. The cache service and the
     * playlist are read and written from the worker thread.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86480 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;
            // With no playlist, or before the cache service is bound, nothing is touched and false
            // is returned.
            if (activity.playlist != null && activity.audioCacheService != null) {
                // Both flags are read once per pass. streamAllowed decides whether a cached file
                // may count as playable, and downloadAllowed whether queued items may start
                // downloading.
                boolean streamAllowed = NetworkState.isCachingEnabled();
                boolean downloadAllowed = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    // The service's current item is used only when the service plays this
                    // playlist. Otherwise AudioItem.empty() is used for the isCurrent comparison.
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int size = activity.playlist.size();
                    // isCancelled is checked on each step, so cancel(true) from onStop ends the
                    // pass between items.
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.contains(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            // A record already marked cached is downgraded when its file is gone
                            // or caching is turned off. Example: fileName is set but the file was
                            // deleted, so cachePlayable is false, setComplete(uri, false) runs and
                            // changed becomes true.
                            if (cacheItem.cached) {
                                boolean cachePlayable = streamAllowed &&
                                        activity.cacheFileExists(cacheItem.fileName);
                                if (!cachePlayable) {
                                    activity.audioCacheService.setComplete(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // A finished download that is not yet marked complete becomes
                                // complete if its file is playable, or is reset to NONE if not.
                                // Either way the list must redraw, so changed is set in both
                                // branches.
                                boolean cachePlayable = streamAllowed &&
                                        activity.cacheFileExists(cacheItem.fileName);
                                if (cachePlayable) {
                                    activity.audioCacheService.setComplete(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;
                            // Queued items start downloading only when pre-caching is allowed, the
                            // item is downloadable and it is not a live stream.
                            if (downloadAllowed && cacheState == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(fromUri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING ||
                                    cacheState == CacheItem.CacheState.STREAMING) &&
                                    (!samePlaylist || !isCurrent)) {
                                // A record still marked PLAYING or STREAMING is set to STOPPED
                                // when its track is not the service's current track of this
                                // playlist. This clears play markers that linger after playback
                                // moved on.
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // The current track of this playlist then gets the live state: STREAMING
                        // or PLAYING while playing, PAUSED while paused. A stopped service leaves
                        // the record alone. This step runs even when the item has no cache record
                        // yet.
                        if (samePlaylist && isCurrent) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState newCacheState;
                                if (activity.audioService.isStreaming()) {
                                    newCacheState = CacheItem.CacheState.STREAMING;
                                } else {
                                    newCacheState = CacheItem.CacheState.PLAYING;
                                }
                                activity.audioCacheService.setState(fromUri, newCacheState);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(fromUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service, only the file checks run. Queued downloads and
                    // play markers are left as they are.
                    int size = activity.playlist.size();
                    for (int j = 0; j < size && !isCancelled(); j++) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null) {
                            continue;
                        }
                        String fromUri = item.uri;
                        if (activity.audioCacheService.contains(fromUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(fromUri);
                            if (cacheItem.cached) {
                                boolean cachePlayable = streamAllowed &&
                                        activity.cacheFileExists(cacheItem.fileName);
                                if (!cachePlayable) {
                                    activity.audioCacheService.setComplete(fromUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean cachePlayable = streamAllowed &&
                                        activity.cacheFileExists(cacheItem.fileName);
                                if (cachePlayable) {
                                    activity.audioCacheService.setComplete(fromUri, true);
                                } else {
                                    activity.audioCacheService.setState(fromUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // Boxed, because the raw AsyncTask type returns Object.
            return Boolean.valueOf(changed);
        }

        @Override
        protected void onPostExecute(Object result) {
            // Runs on the UI thread. A cancelled task or a pass with no changes skips the redraw.
            Boolean changed = (Boolean)result;
            if (!isCancelled() && changed) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    };

    /**
     * The playlist shown in the list. It is replaced whenever the playlist manager reports a load
     * or an expansion. On connect, the service's instance is adopted when the two are the same
     * playlist.
     */
    private Playlist playlist;
    /**
     * Refreshed from PodcastPreferences in each onStart. Calls to the service in this class set
     * player type 3 directly rather than using this field.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private Toast toast = null;
    /**
     * Text and icon colours used until applyToolbarColors computes colours from the toolbar theme
     * or the swatch.
     */
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    private AudioService audioService;
    /**
     * serviceBound is set by the connection callback, and bindRequested as soon as bindService is
     * called. onStart therefore does not bind twice while a connection is still pending. onStop
     * clears both after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Connection to the audio service. On connect it syncs the displayed state, shares or hands
     * over the playlist, and consumes any pending autoplay request.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // audioService is taken from the binder's reference, and later code still checks it
            // for null before each use.
            ServiceBinder serviceBinder = (ServiceBinder) binder;
            audioService = (AudioService)serviceBinder.reference.get();
            serviceBound = true;

            updateNowPlaying();

            if (audioService != null && isPlayingThisPlaylist() &&
                    audioService.getState() == PlaybackState.Paused) {
                if (blinkTimer != null) {
                    blinkTimer.start();
                }
            }

            // If the service holds a non-empty playlist that is the same as this activity's, the
            // activity adopts the service's instance so that both share the current index and
            // state, and points the adapter at it. If the service has no playlist or an empty one,
            // this activity's playlist is handed over. A different non-empty playlist keeps
            // playing untouched.
            if (playlist != null && audioService != null) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if (currentPlaylist != null && currentPlaylist.size() != 0) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }
                // A track index from the launch intent is played once and cleared. Otherwise
                // autoPlayPending plays track 0. Both are consumed here, so a later refreshList
                // does not start them again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                    }
                else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                    }
                }
            }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only serviceBound is cleared here. audioService and bindRequested keep their values.
            serviceBound = false;
        }
    };

    /**
     * cacheBound guards binding in onStart and unbinding in onStop. audioCacheService is null
     * until the cache connection first completes.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private CacheLoader pendingCache;
    /**
     * Connection to the cache service. Once bound, the service loads this station's cache records
     * and a CacheSyncTask reconciles them.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder audioServiceBinder = (ServiceBinder)binder;
            audioCacheService = (AudioCacheService)audioServiceBinder.reference.get();
            cacheBound = true;

            // setCurrentFile and loadAndMerge both run before the sync task is created, so the
            // task works on records that already include the merged station file.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86480_cache.dat");

            cacheTask = new CacheSyncTask();
            // The task reads everything through this field, so it must be assigned before execute.
            cacheTask.activity = Radio86480.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and pendingCache. audioCacheService keeps its reference.
            cacheBound = false;
            pendingCache = null;
        }
    };
    /**
     * onStop cancels and drops it, and each cache service connection creates a new one.
     */
    private CacheSyncTask cacheTask;

    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Text for the track info dialog (id 2), kept in fields so that onPrepareDialog can fill the
     * view and onSaveInstanceState can carry it across recreation. trackInfoItem is the item whose
     * info the progress dialog (id 3) is fetching, and it is non-null while a fetch is pending.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    AudioItem trackInfoItem;
    private View trackInfoView;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against an item's uri by differsFromLastHtml. For a live stream with an equal uri,
     * the stream info fetch is skipped and empty station info is shown. Saved and restored with
     * the instance state.
     */
    volatile String lastBadHtml;

    /**
     * Switches for the context menu entries: ringtone, notification and alarm are off, and sharing
     * is on. onContextItemSelected checks the same flags again before acting.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean shareOptionAllowed = true;


    /**
     * Created while the activity is constructed on the main thread, so runnables posted to it run
     * on the UI thread and may touch views.
     */
    private final Handler handler = new Handler();

    /**
     * playlistExpandable decides whether onStop saves and onRestart reloads the playlist.
     * autoPlayPending asks for track 0 to play once the service and playlist are ready.
     * retainingConfig is set during a configuration change and cleared on pause.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retainingConfig;

    /**
     * The last text passed to setTrackTitle. It is kept even when the label view is missing, saved
     * across recreation, and compared with the no-track string by the stopped-state logic.
     */
    private String statusText;

    /**
     * Looks up the time label the first time it is needed and caches it. If the layout has no such
     * view, the call does nothing.
     */
    private void setCurrentTime(String timeString) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeString);
        }
    }

    private boolean canWriteSettings() {
        // Before API 23 the write-settings permission is granted at install time, so only newer
        // versions consult Settings.System.canWrite.
        if (Build.VERSION.SDK_INT >= 23) {
            if (!Settings.System.canWrite(this)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Stores the pending group and position, then asks the user before opening the system's
     * write-settings screen. The outcome returns to onActivityResult under request code 50.
     */
    private void requestWriteSettingsPermission(
            final int requestCode,
            final int requestType) {
        permissionRequestCode = requestCode;
        permissionRequestType = requestType;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
            new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int button) {
                    switch (button) {
                        case DialogInterface.BUTTON_POSITIVE:
                            Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                            // The package URI opens the settings page for this app instead of the
                            // general list.
                            intent.setData(Uri.parse("package:" + "net.mivorio.dev260045.app439106"));
                            startActivityForResult(intent, 50);
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                        default:
                            // Failed to confirm
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                            break;
                    }
                }
            },
            new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    permissionRequestCode = -1;
                    permissionRequestType = -1;
                }
            });
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode,
                                    final Intent data) {
        // Request code 50 is the write-settings screen. If the permission is now granted and a
        // request is still pending, the ringtone flow resumes with the storage permission check.
        // Otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permissionRequestCode != -1 && permissionRequestType != -1) {
                    setRingtoneWithPermission(permissionRequestCode, permissionRequestType);
                }
            } else {
                permissionRequestCode = -1;
                permissionRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Request codes 1, 2 and 3 are the menu groups, which were passed as request codes to
     * requestPermissions. They map to ringtone, notification and alarm, and permissionRequestType
     * holds the list position. Example: group 2 on row 5 requests code 2, and a grant calls
     * setRingtone(5, TYPE_NOTIFICATION). The pending state is cleared for every code afterwards,
     * whether granted or not.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                // An empty results array, as returned when the request is interrupted, counts as a
                // denial.
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtone(permissionRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
        }
        permissionRequestCode = -1;
        permissionRequestType = -1;
    }

    /**
     * Second step of the ringtone flow, after write-settings: checks the permission to write
     * external storage. If it is granted, the call goes straight to setRingtone with the matching
     * RingtoneManager type. Otherwise it either shows a rationale dialog, when the system says one
     * is due, or requests the permission at once, and onRequestPermissionsResult finishes the job.
     * The pending state is stored first because both of those branches finish later.
     */
    private void setRingtoneWithPermission(int type, int position) {
        permissionRequestCode = type;
        permissionRequestType = position;
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                    PackageManager.PERMISSION_GRANTED) {

            if (ActivityCompat
                    .shouldShowRequestPermissionRationale(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int button) {
                            switch (button) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    ActivityCompat.requestPermissions(Radio86480.this,
                                            new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, permissionRequestCode);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    // Failed to confirm
                                    permissionRequestCode = -1;
                                    permissionRequestType = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            permissionRequestCode = -1;
                            permissionRequestType = -1;
                        }
                    });
            } else {
                ActivityCompat
                        .requestPermissions(this,
                                new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                type);
            }
        } else {
            // Groups outside 1 to 3 match no case and do nothing, but the pending state is still
            // cleared below.
            switch (type) {
                case 1:
                    setRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
            }
            permissionRequestCode = -1;
            permissionRequestType = -1;
        }
    }

    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the maximum age. The outcome comes back to PlaylistManagerReceiver as PLAYLIST_LOADED or
     * PLAYLIST_NOT_LOADED.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.action.LOAD", null, Radio86480.this,
                net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86480_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Both buttons share confirmListener, which tells them apart by its button argument. The
     * cancel listener covers a back press or a touch outside the dialog.
     */
    private void showConfirmDialog(
            String text,
            DialogInterface.OnClickListener confirmListener,
            DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(text)
                .setPositiveButton(android.R.string.yes, confirmListener)
                .setNegativeButton(android.R.string.no, confirmListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Called with the fetched info. It clears the pending fetch, then, on the UI thread, closes
     * the progress dialog (id 3) and fills the info fields. Without station info the title is the
     * item title alone. With it, the station title follows after a blank line and a status block
     * lists online state, listeners and bitrate. showDialog(2) then runs onPrepareDialog, which
     * copies these fields into the view.
     */
    void showTrackInfo(
            final AudioItem item,
            final StationInfo info) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // An info object identical to the shared empty instance is treated like null.
                    // The comparison is by reference.
                    if (info == null || info == StationInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");

                        if (info.getTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A non-zero info.status picks the online string. Each formatted line is
                        // joined with the platform line separator.
                        trackInfoShoutcast =
                            getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) +
                                    lineSeparator +
                                getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    // Cleared so that onPrepareDialog hides the artist, album and year sections
                    // for this dialog.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    // The description comes from the item itself, and the scroll resets to the top
                    // for freshly fetched info.
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);

                    differsFromLastHtml(item.uri);
                };
            });
        }
    }

    /**
     * Applies the mode to this activity's playlist and to the service's playlist, which may be the
     * same object. It then stores the mode name under PLAYLIST_MODE_KEY with a synchronous commit
     * and shows the toast when text is given.
     */
    private void setShuffleMode(ShuffleMode shuffleMode, String toastText) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist currentPlaylist = null;
        if (audioService != null) {
            currentPlaylist = audioService.getPlaylist();
        }
        if (currentPlaylist != null) {
            currentPlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MODE_KEY, shuffleMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * Repeat goes through the service's setRepeatMode and then onto this activity's playlist, and
     * is stored under REPEAT_MODE_KEY. Loads, expansions and resource builds still start with
     * repeat OFF.
     */
    private void setRepeatMode(RepeatMode repeatMode, String toastText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(REPEAT_MODE_KEY, repeatMode.name());
                editor.commit();
            }
        }
        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True for any non-null uri other than lastBadHtml. A null uri never counts as different, so a
     * null uri leads to no fetch.
     */
    private boolean differsFromLastHtml(String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Looks for the cache file inside the cache service's directory. It returns false when the
     * service is unbound or the name is null or empty, and the sync pass then treats the record as
     * unplayable.
     */
    private boolean cacheFileExists(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    /**
     * Hands newPlaylist to the service while keeping the playing track selected. When the
     * service's old playlist differs in content from this activity's playlist, the handover
     * happens only if both are the same playlist, and then the current index is carried over. The
     * new playlist also takes the service's playback state. With no old playlist, it is handed
     * over as it is.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();
                // Compares against the playlist field. Both callers assign newPlaylist to playlist
                // first, so here the two refer to the same object.
                if (!oldPlaylist.hasSameContent(playlist)) {
                    if (!oldPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int currentTrackIndex = oldPlaylist.getCurrentIndex();
                    // If the old index is -1 or no longer points at the playing item, the index is
                    // found again in the new playlist. Example: the service plays item X, which
                    // sits at index 7 of the new playlist. indexOf finds 7, or indexOfUri finds it
                    // through X's uri, and 7 becomes current. Only an index that passes
                    // isValidIndex is applied.
                    if (currentTrackIndex == -1
                            || !AudioItem.same(oldPlaylist.getItem(currentTrackIndex),
                                    audioService.getCurrentItem())) {
                        // Update playlist track index for currently-
                        // playing track
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentTrackIndex = newPlaylist.indexOf(currentItem);
                            if (currentTrackIndex == -1) {
                                currentTrackIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentTrackIndex = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(currentTrackIndex)) {
                        newPlaylist.setCurrentIndex(currentTrackIndex);
                    }
                }
                // Copies the service's playback state into the new playlist, so saved state and
                // rows reflect it.
                newPlaylist.playerState = audioService.getState();
            }
            // Player type 3 is set after each handover, as at every other setPlaylist call in this
            // class.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Track index from the launch intent's AUTO_PLAY_TRACK_KEY extra, or -1 for none. It is
     * consumed once, by either the service connection or refreshList.
     */
    private int autoPlayTrack = -1;
    /**
     * Builds the controls and the list, restores dialog and status state, then picks where the
     * playlist comes from. If no manager job is running, an expandable playlist is loaded and any
     * other one is built from resource arrays at once. If a job is running, only the refresh state
     * is restored and the job's broadcast delivers the playlist.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio86480_activity_title);

        // The controls stub is filled with radio_controls. setInflatedId(View.NO_ID) keeps the
        // inflated root's own id from the layout, and a failed inflate hides the stub.
        ViewStub controls = (ViewStub)findViewById(R.id.music_controls);
        if (controls != null) {
            controls.setLayoutResource(R.layout.radio_controls);
            controls.setInflatedId(View.NO_ID);
            View inflatedTree = controls.inflate();
            if (inflatedTree == null) {
                controls.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up once here. updatePlayPauseButtons repeats the lookup for any
        // that are missing.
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

        // setHasFixedSize tells RecyclerView that adapter changes do not resize it, which saves
        // layout passes on the frequent notifyDataSetChanged calls.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = StationNameResolver.getDefaultStationId(this);
        }

        boolean hasTrackInfo = false;
        // On recreation, the track info text, status text and refresh flags are restored. A saved
        // trackInfoItem means a fetch was in progress.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean(TRACK_INFO_VISIBLE_KEY);

            lastBadHtml = savedInstanceState.getString(LAST_BAD7_HTML_KEY);

            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
            if (trackInfoItem != null) {
                hasTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLLY_KEY, 0);

            statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
            if (statusText != null) {
                // Puts the title back right away, so the label is not blank while the service
                // reconnects.
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
            playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_EXPANDABLE_KEY);
        }

        Intent intent = getIntent();
        // Launch extras are read only on a fresh start, so recreating the activity does not start
        // autoplay again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra(AUTO_PLAY_TRACK_KEY, -1);
            intent.getBooleanExtra(FROM_NOTIFICATION_KEY, false);
        }
        autoPlayPending = false;

        // The manager's running state decides the path. A running load or expansion already has
        // its broadcast on the way.
        if (!net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio86480_track_types,
                            R.array.Radio86480_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAgeMillis;
                // A visible or pending track info dialog forces a max age of 0. Otherwise a saved
                // playlist up to 24 * 60 * 60 * 1000 = 86,400,000 ms, or one day, old is accepted.
                if (showingTrackInfo || hasTrackInfo) {
                    maxAgeMillis = 0;
                } else {
                    maxAgeMillis = 24 * 60 * 60 * 1000;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                // Not expandable, so the playlist is built now from the four resource arrays, with
                // the same path, expand mode, repeat OFF and class-name id that expandPlaylist
                // uses.
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.path = "Radio86480/radio_playlist_30";
                Playlist.PlaylistBuilder tracksBuilder = playlistBuilder.fromResources(this,
                                R.array.Radio86480_track_files,
                                R.array.Radio86480_track_titles,
                                R.array.Radio86480_track_descriptions,
                                R.array.Radio86480_track_types);
                tracksBuilder.expandMode = ExpandMode.AUTOMATIC;
                tracksBuilder.shuffleMode = getShuffleMode();
                tracksBuilder.repeatMode = RepeatMode.OFF;
                tracksBuilder.id = getClass().getName();
                playlist = tracksBuilder.build();
                refreshList();
            }
        } else {
            // A manager job is already running. On a fresh start the expandable flags are
            // recomputed; on recreation the restored values stand. The spinner resumes only if the
            // job is an expansion.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio86480_track_types,
                                R.array.Radio86480_track_files);
                needRefreshAction = playlistExpandable;
             }
            if (net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.isExpanding(this)) {
                startRefreshSpinner();
            }
        }

        // The hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);

        Display display = ((WindowManager)
                getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 tells applyToolbarColors to take its colours from the toolbar theme.
        applyToolbarColors(-1);
    }

    private int lastRotation = -1;

    /**
     * A swatch other than -1 becomes the background of the controls. The title colour then tints
     * the icons and text, and -1 there falls back to the theme colour.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int titleColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controls = (LinearLayout)findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(this.swatchColor);
            }
        }
        applyToolbarColors(titleColor);
    }

    private int swatchColor;
    private void applyToolbarColors(int fallbackColor) {
        // Color the controls with the given color, or with one
        // taken from the toolbar theme when the given color is -1.
        if (fallbackColor == -1) {
            // Use a color computed from the toolbar theme
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
            }
        } else {
            primaryColor = fallbackColor;
        }

        // The secondary colour starts as the primary colour, and the toolbar theme can adjust it.
        secondaryColor = primaryColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            secondaryColor =
                ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), primaryColor);
        }

        // Icons are tinted with PorterDuff SRC_IN, which keeps each icon's shape and fills it with
        // primaryColor.
        ImageView play = (ImageView)findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        ImageView pause = (ImageView)findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }

        TextView titleView = (TextView)findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(primaryColor);
        }
        TextView currentView = (TextView)findViewById(R.id.time_current);
        if (currentView != null) {
            currentView.setTextColor(primaryColor);
        }

        ImageView stop = (ImageView)findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(primaryColor,
                    android.graphics.PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Handles the transport, navigation and mode buttons. Pause and stop only send intents to the
     * service and do nothing while it is unbound.
     */
    @Override
    public void onClick(View tappedView) {
        if (tappedView == null) {
            return;
        }
        int itemId = tappedView.getId();
        if (itemId == R.id.play) {
            if (audioService != null) {
                // Play hands this activity's playlist to the service before starting it, so the
                // service plays this station even if it held another playlist.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // Starts at the playlist's current index, or at 0 when there is no playlist.
                serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX",
                        playlist != null ? playlist.getCurrentIndex() : 0);
                serviceIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(serviceIntent);
                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (itemId == R.id.pause) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getPauseAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
        } else if (itemId == R.id.prev) {
            // Prev and next go through the service only when it plays this playlist. Otherwise
            // they move this playlist's selection and redraw the list without starting playback.
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent serviceIntent = new Intent(
                        audioService.getNextAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
        } else if (itemId == R.id.indicator_shuffle) {
            // SEQUENTIAL switches to SHUFFLE. Any other mode switches to SEQUENTIAL.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (itemId == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF. With no playlist it counts
            // as OFF, so a press selects ONE_TRACK.
            RepeatMode mode = playlist != null ? playlist.repeatMode : RepeatMode.OFF;
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Share is forced onto the toolbar when it is allowed and removed when it is not. The refresh
     * item is kept only when needRefreshAction is set and is stored for the spinner. A spin
     * requested before the menu existed starts here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareOptionAllowed) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshSpinner();
            }

        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean handled = false;
        // Refresh saves the scroll row first, because the list is rebuilt when the expanded
        // playlist arrives.
        if (itemId == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track,
                    Toast.LENGTH_LONG).show();
            handled = true;
       } else if (itemId == R.id.shuffle_mode_off) {
            // The shuffle menu entries leave handled false, so the superclass also receives them.
            setShuffleMode(ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.share) {
            // The share text comes from the playlist's selected item when the service has no
            // current track. Otherwise it comes from the service's now-playing text, with a link
            // item's uri appended. If nothing was found, it names the station.
            String nowPlayingText = "";
            if (audioService == null || !audioService.hasCurrentTrack()) {
                if (playlist != null) {
                    int trackIndex = playlist.getCurrentIndex();
                    if (trackIndex != -1) {
                        AudioItem item2 = playlist.getCurrentItem();
                        nowPlayingText =
                                getNowPlayingText(item2);
                    }
                }
            } else {
                String trackTitle = audioService.getNowPlayingText();
                if (trackTitle != null && trackTitle.length() > 0) {
                    // The service's no-track placeholder is never shared as a title.
                    if (!trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                }

                // Example: text "Live" and a link item with uri U give listening_to("Live")
                // followed by a space and U.
                AudioItem item2 = audioService.getCurrentItem();
                if (item2 != null && item2.isLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += item2.uri;
                }
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to,
                        StationNameResolver.getStationName(this, themeColor));
            }

            Intent sendIntent = new Intent();
            sendIntent.setAction(Intent.ACTION_SEND);
            sendIntent.setType("text/plain");
            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(sendIntent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent serviceIntent = new Intent(
                        audioService.getStopAction(), null, this, audioService.getClass());
                startService(serviceIntent);
            }
            handled = true;
        }
        if (handled) {
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the scroll row and the playlist's state and index on every pause. retainingConfig
        // is reset here and set again by onRetainCustomNonConfigurationInstance.
        saveScrollPosition();
        retainingConfig = false;
    }

    /**
     * Runs before each showing of a managed dialog. Dialog 2 copies the stored track info strings
     * into the view and hides every section whose value is empty. Dialog 3 is the progress dialog
     * and starts the matching fetch: stream info for live streams, asset info for bundled files,
     * and URL info for the rest.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2: {
                // trackInfoView exists only once onCreateDialog(2) has inflated it.
                if (showingTrackInfo && trackInfoView != null) {
                    TextView text = (TextView)
                        trackInfoView.findViewById(R.id.title_text);

                    if (text != null) {
                        text.setText(
                            trackInfoTitle != null &&
                                    trackInfoTitle.length() > 0 ?
                                trackInfoTitle :
                                getString(R.string.track_has_no_title));
                    }
                    // Each optional section follows the same pattern: heading, divider line and
                    // text are shown together when the value is non-empty and hidden together
                    // otherwise.
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View divider = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    divider = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    divider = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    divider = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    divider = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The saved offset is applied in a post, so the ScrollView has laid
                            // out its new text before it scrolls.
                            final ScrollView scrollView =
                                    (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (divider != null) {
                            divider.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                // With no item, the else branch posts a Radio86480$18 runnable instead of starting
                // a fetch.
                if (trackInfoItem != null) {
                    if (trackInfoItem.type.isLiveStream()) {
                        // A live stream whose uri equals lastBadHtml gets empty station info
                        // without a network fetch.
                        if (differsFromLastHtml(trackInfoItem.uri)) {
                            final AudioItem item = trackInfoItem;
                            // The task is kept in trackInfoTask so that cancelling the progress
                            // dialog can stop it.
                            StreamInfoTask streamTask = new StreamInfoTask(
                                    new Radio86480$15(this, item));
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{trackInfoItem.uri});
                        } else {
                            showTrackInfo(trackInfoItem, StationInfo.empty());
                        }
                    } else {
                        final AudioItem item = trackInfoItem;
                        TrackInfoCallback listener = new Radio86480$16(this, item);


                        if (trackInfoItem.isAsset()) {
                            AssetInfoTask assetTask = new AssetInfoTask(listener);
                            trackInfoTask = assetTask;
                            try {
                                String path = trackInfoItem.uri;
                                // Bundled assets are opened inside the playlist's folder when it
                                // has one. Example: folder "radio" and uri "a.mp3" open
                                // "radio/a.mp3".
                                String cacheFolder = playlist != null ? playlist.folder : null;
                                if (cacheFolder != null && !"".equals(cacheFolder)) {
                                    path = cacheFolder + "/" + path;
                                }
                                AssetFileDescriptor afd =
                                        getAssets().openFd(path);
                                assetTask.execute(new AssetFileDescriptor[] { afd });
                            } catch (IOException e) {
                                // When the asset cannot be opened, the pending fetch is dropped,
                                // and a posted runnable closes the progress dialog and shows a
                                // toast that names the track.
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);
                                            showToast(getString(R.string.error_unable_to_get_track_info,
                                                    item.title));
                                        };
                                    });
                                }
                            }
                        } else {
                            UrlInfoTask urlTask = new UrlInfoTask(listener);
                            trackInfoTask = urlTask;
                            urlTask.execute(new String[] { trackInfoItem.uri });
                        }
                    }
                } else {
                    if (handler != null) {
                        handler.post(new Radio86480$18(this));
                    }
                }
                break;
            }
        }
    }

    /**
     * Creates each managed dialog once. Later shows reuse it until removeDialog is called. Dialog
     * 2 inflates the track info layout into trackInfoView and clears showingTrackInfo on OK or
     * cancel. Dialog 3 is an indeterminate progress dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                            .setTitle(R.string.track_info_dialog_title)
                            .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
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
            case 3: {
                dialog = new ProgressDialog(this);
                ((ProgressDialog)dialog).setMessage(
                        getString(R.string.getting_track_info));
                ((ProgressDialog)dialog).setIndeterminate(true);
                ((ProgressDialog)dialog).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // Cancelling stops the running fetch and removes the dialog, so
                                // the next request builds a fresh one.
                                if (trackInfoTask != null) {
                                    trackInfoTask.cancel(true);
                                    trackInfoTask = null;
                                    trackInfoItem = null;
                                    removeDialog(3);
                                }
                            }
                        });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
        }

        return dialog;
    }

    /**
     * Polls the service position once a second while the service plays and updates the seek bar
     * and time label. It stops rescheduling once playback stops. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        seekBar.setProgress(currentPosition);
                        setCurrentTime("0:00");
                    }
                    // The runnable reschedules itself on whichever view exists: the seek bar or
                    // the time label.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    int currentPosition = audioService.getPosition();
                    if (currentPosition != -1) {
                        setCurrentTime(TimeFormatter.format(currentPosition));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000);
                    }

                }
            }
        }
    };

    /**
     * Each tick flips the time label between visible and invisible, which makes it blink while
     * paused. Callers stop the timer and force the label visible when leaving the paused state.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(
                        blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }

        }
    });
    private boolean blinkVisible = false;

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Binds the audio service with player type 3 and binds the cache service. It also registers
     * the three local receivers, each guarded so that a repeated call adds nothing twice. onStop
     * undoes all of it.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while the first connection is still pending.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;

            Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START",
                    null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter =
                    new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            audioServiceFilter
                    .addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter
                    .addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            // The filter includes CATEGORY_DEFAULT. Broadcasts with no categories, or only that
            // one, match it.
            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
            }
        }

        // Refreshes the controls if the service is already connected. Otherwise the connection
        // callback does it.
        updateNowPlaying();
    }

    /**
     * Cancels any running track info fetch with interruption and drops the item and the service
     * reference before the activity goes away.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * refreshItem is the menu's refresh entry. It is null until the menu is built, or when refresh
     * is not offered. startProgressWhenReady records a spin request made before the entry existed.
     * needRefreshAction says whether the menu keeps the entry.
     */
    private MenuItem refreshItem;
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;
    /**
     * Expands the refresh item's action view to show the spinner. If there is no menu yet, it sets
     * startProgressWhenReady so that onCreateOptionsMenu starts the spinner.
     */
    private void startRefreshSpinner() {
        startProgressWhenReady = false;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Collapses the spinner if the menu exists and always cancels any deferred start.
     */
    private void stopRefreshSpinner() {
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * Updates the controls from the service, but only when the service plays this playlist. The
     * progress updater is scheduled only while playing and only once the time label has been
     * found.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is set only while trackTitleView has not been looked up. playTrack and
                // onStop clear that cache to force a title refresh.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                int currentPosition = audioService.getPosition();
                if (currentPosition != -1) {
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    setCurrentTime("0:00");
                }
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * False without a service or a playlist. Otherwise Playlist.isSameAs decides what counts as
     * the same playlist.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Coming back from a stop with an expandable playlist: if the manager's last status is
     * EXPANDED, it expands again; if SAVED, it reloads with a one-day limit. Other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Saves dialog and status state for onCreate. The scroll offset is read from the live view
     * only while the dialog shows. Otherwise no offset is written, and onCreate's default of 0
     * applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
        }

        outState.putString(LAST_BAD7_HTML_KEY, lastBadHtml);

        outState.putBoolean(TRACK_INFO_VISIBLE_KEY, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLLY_KEY, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);

        // The refresh flags let a recreated activity rebuild the refresh item and resume the
        // spinner.
        outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
        outState.putBoolean(PLAYLIST_EXPANDABLE_KEY, playlistExpandable);
        outState.putString(STATUS_TEXT_KEY, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
     * cache pass, unbinds both services and unregisters every receiver. Nothing updates this
     * screen while it is hidden.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // After unbinding, both flags are cleared, so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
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
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The cached views are dropped, so they are looked up again when the activity returns.
        trackTitleView = null;
        seekBar = null;

        stopRefreshSpinner();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * The item id is the list position and the group id picks the action, matching the groups
     * added in onCreateItemContextMenu: 1 to 3 ringtone types, 4 share, 6 track info, 11 to 13 and
     * 18 to 19 cache actions, and 14 to 17 playback. An id of -1 or an unknown group goes to the
     * superclass.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        switch (groupId) {
            // Each ringtone group first checks that the app may write system settings, then moves
            // on to the storage permission check.
            case 1: {
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        requestWriteSettingsPermission(1, position);
                    }
                }
                break;
            }
            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        requestWriteSettingsPermission(2, position);
                    }
                }
                break;
            }
            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        requestWriteSettingsPermission(3, position);
                    }
                }
                break;
            }
            // Shares the chosen row's text. A missing item or playlist shows a toast and sends
            // nothing.
            case 4: {
                if (shareAllowed) {
                    Intent sendIntent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(position);
                        if (selectedItem != null) {
                            String nowPlayingText = getNowPlayingText(selectedItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to,
                                        StationNameResolver.getStationName(this, themeColor));
                            }

                            sendIntent = new Intent();
                            sendIntent.setAction(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, nowPlayingText);
                        } else {
                            Toast.makeText(this,
                                    getString(R.string.error_could_not_get_selected_item),
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this,
                                getString(R.string.error_no_playlist),
                                Toast.LENGTH_LONG).show();
                    }
                    if (sendIntent != null) {
                        startActivity(sendIntent);
                    }
                }
                break;
            }
            // Stores the item and shows the progress dialog. onPrepareDialog then starts the fetch
            // for it.
            case 6: {
                if (playlist != null) {
                    AudioItem trackInfoItem = playlist.getItem(position);
                    if (trackInfoItem != null) {
                        this.trackInfoItem = trackInfoItem;
                        showDialog(3);
                    }
                }
                break;
            }
            // Download, then play. A PendingIntent to the audio service carries the track index,
            // playlist id, manager prefix and a nested PendingIntent that reloads the saved
            // playlist, and the cache download receives it. Live streams and non-downloadable
            // items are ignored.
            case 11: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            // Each of the two PendingIntents gets its own request code from
                            // IdGenerator.
                            int requestId = IdGenerator.nextId();
                            Playlist currentPlaylist = playlist;
                            String trackTitle = selectedItem.title;

                            // Start playing as soon as possible after downloading finishes
                            Intent autoPlayIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                            if (currentPlaylist != null) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID",
                                        currentPlaylist.id);
                            }
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
                                    net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.getActionPrefix());

                            if (trackTitle != null && !trackTitle.isEmpty()) {
                                autoPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
                            }
                            Intent loadIntent =
                                    net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.createLoadIntent(
                                            this,
                                            "Radio86480_playlist.json");
                            autoPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.nextId(), loadIntent, 0));
                            PendingIntent pendingIntent =
                                PendingIntent.getService(this, requestId, autoPlayIntent, 0);
                            if (pendingIntent != null) {
                                // Without a bound cache service, the same request goes out as a
                                // DOWNLOAD intent with the autoplay flag and the PendingIntent as
                                // extras.
                                if (audioCacheService != null) {
                                    audioCacheService.startDownload(selectedItem.uri, false, true, pendingIntent);
                                } else {
                                    Intent cacheIntent =
                                            new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
                                            selectedItem.uri);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
                break;
            }
            // Download only, without autoplay. It uses the bound service call or a DOWNLOAD
            // intent, as in group 11.
            case 12: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                            if (audioCacheService != null) {
                                audioCacheService.download(selectedItem.uri);
                            } else {
                                Intent cacheIntent =
                                        new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
                                        selectedItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                }
                break;
            }
            // Cancel works only through the bound cache service. While the service is unbound
            // nothing happens.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        audioCacheService.cancelDownload(selectedItem.uri);
                    }
                }
                break;
            }
            // Groups 14 and 15 both play the chosen row at once.
            case 14:
            case 15: {
                playTrack(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            }
            // Pause and stop apply only when the chosen row is the current track of the playlist
            // the service is playing.
            case 16: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getPauseAction(), null, Radio86480.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            case 17: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            Intent serviceIntent = new Intent(
                                    audioService.getStopAction(), null, Radio86480.this, audioService.getClass());
                            startService(serviceIntent);
                        }
                    }
                }
                break;
            }
            // Resets the row's saved playback progress to 0. If the row is the playing track, the
            // player is released first. The list redraws when anything changed.
            case 18: {
                if (audioService != null) {
                    if (playlist != null) {
                        boolean cacheChanged = false;
                        boolean isPlaying = playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position);
                        if (isPlaying) {
                            audioService.playerType = 3;
                            audioService.setRestoreState(false);
                            audioService.releasePlayer();
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                            }
                            cacheChanged = true;
                        } else {
                            if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(position), 0);
                                cacheChanged = true;
                            }
                        }
                        // In the playing branch, cacheChanged is true even without a cache
                        // service, because releasing the player already changed the row.
                        if (cacheChanged) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (null != adapter) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                }
                break;
            }
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is unbound.
            case 19: {
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(position);
                    if (selectedItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(selectedItem.uri);
                        } else {
                            Intent cacheIntent =
                                    new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null,
                                            getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
                                    selectedItem.uri);
                            startService(cacheIntent);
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

    /**
     * Builds a row's menu with group ids that match onContextItemSelected and the row position as
     * the item id. Nothing is added for an invalid position.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int itemId) {
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem selectedItem = playlist.getItem(itemId);
            if (selectedItem != null) {
                menu.setHeaderTitle(selectedItem.title);
                // Track info and the cache entries appear only when the row has an item.
                menu.add(6, itemId, 0,
                            R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, itemId, selectedItem, audioCacheService, 13, 12, 11, 19, 18);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires the device to have telephony.
            if (ringtoneAllowed) {
                if (isPhone()) {
                    menu.add(1, itemId, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(2, itemId, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(3, itemId, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, itemId, 0,
                    R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentReachability.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86480_activity_title);
    }

    /**
     * Evaluates to "radio_event".
     */
    private static String getEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static ParentChecker parentReachability =
            new ParentChecker();

    /**
     * Reloads the content ad into the same layout that onCreate used.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }

    /**
     * Negative ids, such as RecyclerView.NO_POSITION, are ignored. Any other row plays at once.
     */
    @Override
    public final void onItemClick(int itemId) {
        if (itemId < 0) {
            return;
        }
        playTrack(itemId);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * statusText is updated even when the label cannot be found, so the text still reaches
     * onSaveInstanceState.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Selects the row in the playlist. If the adapter has an item there and the service exists, it
     * hands the playlist to the service and starts playback at that index.
     */
    private void playTrack(int group) {
        if (playlist != null) {
            playlist.setCurrentIndex(group);
        }
        AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
        AudioItem selectedItem =
            adapter != null ? (AudioItem)adapter.getItem(group) : null;
        if (selectedItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent startIntent = new Intent(
                    audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", group);
            startService(startIntent);
            // Cleared so that updateNowPlaying, here or after the reconnect, sets the title again.
            trackTitleView = null;
            // If the connection was lost, the start intent is also used to bind again. Otherwise
            // the controls refresh right away.
            if (!serviceBound) {
                bindRequested = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    /**
     * Exactly one of play and pause is visible. Pause shows only when this playlist is playing, so
     * another station's playback shows play here.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean showPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE :
                    View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE :
                    View.GONE);
        }
    }

    /**
     * Last check before handing the item to SetRingtoneService: storage must be mounted, the
     * position valid and the item not a live stream. Each failure shows a toast that names the
     * sound type.
     */
    private void setRingtone(final int group, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                final AudioItem selectedItem =
                    playlist.isValidIndex(group) ? playlist.getItem(group) : null;

                if (selectedItem != null) {
                    if (selectedItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(ringtoneType)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        // A ringtone also requires telephony, as in the menu.
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", selectedItem);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this,
                        R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(ringtoneType)),
                    Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Accepts only the ringtone, notification and alarm types. Any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resId = 0;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " +
                        String.valueOf(ringtoneType));
        }
        return getString(resId);
    }

    /**
     * A missing TelephonyManager counts as a phone. Otherwise any phone type except NONE does.
     */
    private boolean isPhone() {
        TelephonyManager tm = (TelephonyManager)getSystemService(
                Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }
 
    /**
     * Asks the playlist manager service to write the playlist to Radio86480_playlist.json.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.action.SAVE", null, Radio86480.this,
                net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME",
                "Radio86480_playlist.json");

        // Published as the manager's current playlist before the service is started, so it is in
        // place when the SAVE intent is handled.
        net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Publishes a new playlist from a builder with only this station's path, modes and id set. It
     * then asks the manager to expand the track resource arrays into it and save afterwards. The
     * result comes back as PLAYLIST_EXPANDED, and the refresh spinner runs until then.
     */
    private void expandPlaylist() {
        final Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86480.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.path = "Radio86480/radio_playlist_30";
        playlistBuilder.expandMode = ExpandMode.AUTOMATIC;
        playlistBuilder.shuffleMode = getShuffleMode();
        playlistBuilder.repeatMode = RepeatMode.OFF;
        playlistBuilder.id = getClass().getName();

        net.mivorio.dev260045.app439106.Radio86480_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86480_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86480_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86480_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86480_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86480_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        startRefreshSpinner();
    }
 
    /**
     * Creates the adapter on first use or gives it the current playlist, restores the saved scroll
     * row, then consumes any pending autoplay. Without a service the request waits for
     * onServiceConnected.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this,
                    this, this, playlist, R.layout.audio_list_row_radio86480));
        } else {
            AudioListAdapter adapter = (AudioListAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();

        if (playlist != null) {
            if (audioService != null) {
                // A launch track plays only if the service is stopped, or paused on another
                // playlist. A session that is playing, or paused on this playlist, is left alone.
                if (autoPlayTrack >= 0) {
                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(autoPlayTrack);
                    }
                    // Cleared whether or not the track played, so the request runs at most once.
                    autoPlayTrack = -1;
                } else {
                    // With no launch track, track 0 is considered only when autoPlayPending was
                    // set.
                    if (!autoPlayPending) return;

                    boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                        playTrack(0);
                    }
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Private preferences file that holds the shuffle and repeat mode names.
     */
    private SharedPreferences getAudioPrefs() {
        return getSharedPreferences(
                "net.mivorio.dev260045.app439106.AudioActivity",
                Context.MODE_PRIVATE);
    }

    /**
     * Keys for the mode preferences, the saved instance state and the launch intent extras.
     */
    private static final String REPEAT_MODE_KEY = "REPEAT_MODE";
    private static final String PLAYLIST_MODE_KEY = "PLAYLIST_MODE";
    private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
    private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
    private static final String PLAYLIST_EXPANDABLE_KEY = "PlaylistIsExpandable";

    private static final String AUTO_PLAY_TRACK_KEY = "AutoPlayTrack";
    private static final String FROM_NOTIFICATION_KEY = "fromNotification";

    private static final String STATUS_TEXT_KEY = "StatusText";

    private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
    private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
    private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
    private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
    private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
    private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";

    private static final String TRACK_INFO_SCROLLY_KEY = "TrackInfoScrollY";
    private static final String TRACK_INFO_VISIBLE_KEY = "ShowingTrackInfo";
    private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
    private static final String LAST_BAD7_HTML_KEY = "LastBad7Html";

    /**
     * True while the track info dialog is showing. Its OK and cancel listeners clear it, and it is
     * saved across recreation.
     */
    boolean showingTrackInfo;

    /**
     * Scrolls to the row saved by saveScrollPosition, or to row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Stores the first fully visible row, the playlist's player state name and its current index,
     * with a synchronous commit.
     */
    private void saveScrollPosition() {
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row gives -1, which is stored as 0.
            if (listIndex == -1) {
                listIndex = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);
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
     * Takes the mode from this activity's playlist, then from the service, and otherwise uses
     * SEQUENTIAL. The stored preference is not read here.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Reuses a single Toast, so a new message replaces the one on screen instead of waiting behind
     * it.
     */
    private void showToast(String text) {
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Builds "title (album, artist, year)" from the parts that are present, adds the uri for link
     * items, or uses the uri alone when there is no title, and wraps the result in the
     * listening_to string. Example: title "Song", artist "Band" and year "1999" give "Song (Band,
     * 1999)". A null item still yields listening_to with empty text.
     */
    private String getNowPlayingText(AudioItem currentItem) {
        String text = "";
        if (currentItem != null) {
            String title = currentItem.title;
            if (title != null && title.length() > 0) {
                String album = currentItem.album;
                String artist = currentItem.artist;
                String year = currentItem.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasAlbum || hasArtist || hasYear) {
                    text = title + " (";
                    if (hasAlbum) {
                        text += album;
                        if (hasArtist) {
                            text += ", " + artist;
                        }
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasArtist) {
                        text += artist;
                        if (hasYear) {
                            text += ", " + year;
                        }
                    } else if (hasYear) {
                        text += year;
                    }
                    text += ")";
                } else {
                    text = title;
                }
                // Link items get their uri after a space, so the shared text carries the address.
                if (currentItem.isLink()) {
                    if (text.length() > 0) {
                        text += " ";
                    }
                    text += currentItem.uri;
                }
            } else {
                // An item without a title falls back to its uri, and to empty text if that is
                // missing too.
                String url = currentItem.uri;
                if (url != null && url.length() > 0) {
                    text = currentItem.uri;
                }
            }
        }
        String listeningToText = getString(R.string.listening_to, text);
        return listeningToText;
    }
}
