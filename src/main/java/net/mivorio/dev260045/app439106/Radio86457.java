/*
 * Shows a radio playlist as a list, drives playback through a bound AudioService, and keeps the
 * title, time, play/pause buttons and rows in step with the local broadcasts that service sends.
 * The playlist is built on the UI thread from resource arrays when it is not expandable. Otherwise
 * Radio86457_PlaylistManager loads or expands it as a started service, and its results come back
 * as broadcasts handled by PlaylistManagerReceiver. onStart binds AudioService and
 * AudioCacheService and registers the receivers; onStop saves an expandable playlist, cancels the
 * cache sync task, unbinds and unregisters. The context menu offers track info, cache actions and
 * sound setting; track info is fetched by async tasks and shown through managed dialogs. Sound
 * setting keeps requestCode and pendingItemIndex across the permission and settings round trips.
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
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.media.AudioManager;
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
import java.util.HashMap;

/**
 * Activity that is also the click listener for the control buttons and the item-click and
 * context-menu listener for AudioListAdapter, so every row and button action ends up in one of its
 * own methods.
 */
public class Radio86457 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    private static boolean enabledFlag = true;
    /**
     * Shared by all instances; isParentReachable asks it with the "material" key.
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Receives AudioService broadcasts while the activity is started; it is registered in onStart
     * and unregistered in onStop.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Any broadcast is dropped unless the service holds a playlist that isSameAs this
            // screen's one, so playback started from another screen never changes these controls.
            if (!isCurrentPlaylistPlaying()) return;
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                final String strState = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                // Enum.valueOf throws if the STATE extra is missing or does not name a
                // PlaybackState constant, so the service must send the constant's exact name.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(strState);
                switch (newState) {
                    // Preparing shows the new track text and the pause button, and resets progress
                    // to 0:00 before any position broadcast for the new track arrives.
                    case Preparing:
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop nulls seekBar, so it is looked up again here; in a layout without
                        // the view it stays null and each later use is guarded.
                        if (seekBar == null) seekBar = (SeekBar) findViewById(R.id.seekbar);
                        if (seekBar != null) seekBar.setProgress(0);
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // The title is blanked only when it shows something other than the
                        // no_track string, so that message stays visible after a stop.
                        if (statusText != null && !statusText.equals(Radio86457.this.getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing re-reads position and title from the service; syncWithService
                        // also starts the once-a-second progressUpdater chain.
                        syncWithService();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        // Paused makes the time text blink through blinker until another state
                        // stops it.
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws all rows so the adapter can show the new state on the
                // matching row; recyclerView is set in onCreate before any receiver exists.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek position is used both as seek-bar progress and, formatted by
                    // TimeFormatter, as the time text; a missing extra reads as 0 and shows as the
                    // start.
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                } else {
                    final int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // A missing or empty text becomes the no_track string; a real text is blanked
                // instead when the service is stopped and the title already shows something else,
                // so a stopped player does not show an old title.
                if (nowPlayingText == null || nowPlayingText.length() == 0) nowPlayingText = getString(R.string.no_track);
                else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(Radio86457.this.getString(R.string.no_track))) nowPlayingText = "";
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
                // Not currently processing this event
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // The error message replaces the track title; a broadcast without a message leaves
                // the title unchanged.
                final String msg = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (msg != null) setTrackTitle(msg);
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
            final String action = intent.getAction();
            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's results: a loaded or expanded playlist replaces the field and
     * is shared with the service, a missing one starts an expand, and an expand error stops the
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service's playlist with
                // the old one; it is true when the service has no playlist or already holds this
                // screen's, and a service playing another screen's list is left alone.
                boolean syncWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                // A loaded playlist always gets repeat OFF, while the shuffle mode comes from
                // getPlaylistMode, which still reads the previous playlist here, so a toggle made
                // before the load survives it.
                final Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                // The manager hands over its result through a static slot; a null there means
                // nothing usable was produced and the current playlist and view stay as they are.
                Playlist newPlaylist = Radio86457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    // Copies the service's current index and player state into the new playlist
                    // before the rows are drawn, so the playing row is marked right away.
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    // The freshly loaded playlist is written back through the manager's SAVE
                    // action.
                    savePlaylist();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    syncWithService();
                    // A service paused on this playlist restarts the blinking time text, since the
                    // view was just rebuilt.
                    if (audioService != null && isCurrentPlaylistPlaying()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlinking();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With nothing loaded, the playlist is expanded from the resource arrays instead;
                // expandPlaylist also starts the refresh spinner.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as for PLAYLIST_LOADED, but without a save, since the expand
                // request already asks the manager to save afterwards, and without re-reading the
                // service position.
                final boolean syncWithService = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));
                final Playlist.RepeatMode playlistRepeatMode = Playlist.RepeatMode.OFF;
                final Playlist.ShuffleMode playlistShuffleMode = getPlaylistMode();
                Playlist newPlaylist = Radio86457_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = playlistRepeatMode;
                    playlist.shuffleMode = playlistShuffleMode;
                    syncPlaylistWithService(playlist);
                    refreshPlaylistView();
                    if (syncWithService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // Runs whether or not a playlist arrived, so the spinner started by expandPlaylist
                // never stays on.
                stopRefreshAnimation();
            } else if ("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do once the playlist is saved
            } else if ("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusStr = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
                    // ERROR_EXPANDING acts, by stopping the spinner an expand started.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private static String getAnalyticsEventName() {
        // Gives "radio_event".
        return "Radio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86457_activity_title);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The parent activity class names come from the activity_000_classes string array
        // resource.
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

    /**
     * Each context-menu entry uses one of these as its group and the playlist position as its item
     * id, so onContextItemSelected reads the action from the group and the track from the id.
     */
    private static final int MENU_GROUP_SAVE_AS_RINGTONE = 1;
    private static final int MENU_GROUP_SAVE_AS_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SAVE_AS_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_TRACK_INFO = 6;
    private static final int MENU_GROUP_CACHE_AND_PLAY = 11;
    private static final int MENU_GROUP_CACHE_QUEUE_DOWNLOAD = 12;
    private static final int MENU_GROUP_CACHE_STOP_DOWNLOAD = 13;
    private static final int MENU_GROUP_PLAY = 14;
    private static final int MENU_GROUP_RESUME = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_RESET_POSITION = 18;
    private static final int MENU_GROUP_CACHE_DELETE_FILE = 19;

    /**
     * Stays -1 until onCreate picks the default station id; the share texts use it to look up a
     * station name.
     */
    int themeIndex = -1;
    /**
     * Pending sound request (1 ringtone, 2 notification, 3 alarm) and the playlist position it is
     * for, kept across the permission dialog and the system settings screen; -1 in either means
     * nothing is pending.
     */
    private int requestCode = -1, pendingItemIndex = -1;
    /**
     * Read again from PodcastPreferences on each onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;
    private LocalBroadcastManager broadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private Toast toast = null;
    /**
     * ARGB colours with 0xDF alpha used until applyToolbarColor replaces them from the theme or
     * the swatch.
     */
    private int textColor = 0xDFFFFFFF, secondaryColor = 0xDFFFFFFF;
    private int swatchColor;
    /**
     * bindingPending stops onStart from issuing a second bind while one is in flight; onStop
     * resets both flags together after unbinding.
     */
    private boolean audioServiceBound = false, bindingPending = false, cacheServiceBound;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * The ringtone, notification and alarm context entries are added only when their flag is set;
     * sharing is on by default and shareInMenu keeps the share action in the toolbar.
     */
    private boolean canSetRingtone = false, canSetNotificationSound = false, canSetAlarmSound = false, canShare = true, shareInMenu = true;
    private View trackInfoView;
    /**
     * Saved pixel scroll of the track info text, restored when the dialog is shown again after
     * recreation.
     */
    int trackInfoScrollY;
    /**
     * Text of the track info dialog; onPrepareDialog hides each section whose field is null or
     * empty.
     */
    String trackInfoTitle, trackArtist, trackAlbum, trackYear, trackShoutcast, trackDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a fetch interrupted by
     * recreation can start again.
     */
    AudioItem trackBeingFetched;
    TrackInfoTask trackInfoTask;
    /**
     * Written by StationDownloadListener and read on the UI thread; volatile makes that write
     * visible to the reader.
     */
    volatile String lastBadHtml;
    /**
     * All but autoPlayFirst and retainingInstance are saved in onSaveInstanceState and read back
     * in onCreate.
     */
    private boolean playlistExpandable, autoPlayFirst, retainingInstance, startProgressWhenReady, needRefreshAction;
    boolean showingTrackInfo;
    private TextView trackTitleView, timeCurrentView;
    private SeekBar seekBar;
    private ImageButton playButton, pauseButton, stopButton;
    private boolean blinkVisible = false;
    /**
     * Created with the activity on the UI thread, so runnables posted to it touch views and
     * dialogs on that thread.
     */
    private final Handler handler = new Handler();
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private Playlist playlist;
    private CacheSyncTask cacheTask;
    private CacheLoader pendingLoader;
    /**
     * Mirrors the title text and is saved in the instance state, so the title survives rotation.
     */
    private String statusText;
    /**
     * Track position from the launching intent's AutoPlayTrack extra; -1 means no auto-play, and
     * it is reset once used.
     */
    private int autoPlayTrack = -1;
    private int lastRotation = -1;
    /**
     * Null until the options menu keeps the refresh item, or after the item is removed;
     * startRefreshAnimation defers through startProgressWhenReady while it is null.
     */
    private MenuItem refreshItem;

    /**
     * Sets a track as a system sound once WRITE_EXTERNAL_STORAGE is granted; without it the
     * request goes out (after a rationale dialog if needed) and onRequestPermissionsResult
     * finishes the work with the same request code.
     */
    private void setSoundWithPermission(int requestCode, int itemIndex) {
        // Stored first because the dialog callbacks and onRequestPermissionsResult run later and
        // read them from the fields.
        this.requestCode = requestCode;
        this.pendingItemIndex = itemIndex;
        if (ContextCompat.checkSelfPermission(Radio86457.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // The platform returns true here when the user has denied the permission before
            // without blocking further prompts, so an explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Radio86457.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter because this
                                        // runs when the user taps; a cancel or No clears the
                                        // fields instead.
                                        ActivityCompat.requestPermissions(Radio86457.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                Radio86457.this.requestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        Radio86457.this.requestCode = -1;
                                        Radio86457.this.pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                Radio86457.this.requestCode = -1;
                                Radio86457.this.pendingItemIndex = -1;
                            }
                        }
                );
            } else {
                ActivityCompat.requestPermissions(Radio86457.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
            // Ends the call with the request still pending; the permission result handler clears
            // the fields.
            return;
        }

        // Request codes map to sound types 1, 2 and 4: an alarm request arrives as code 3 and
        // becomes setTrackAsSound(itemIndex, 4), the value getSoundTypeName names as the alarm
        // sound.
        switch (requestCode) {
            case 1:
                setTrackAsSound(itemIndex, 1);
                break;
            case 2:
                setTrackAsSound(itemIndex, 2);
                break;
            case 3:
                setTrackAsSound(itemIndex, 4);
                break;
            default:
                break;
        }
        // Cleared only on this direct path; when a permission request was sent,
        // onRequestPermissionsResult clears them.
        this.requestCode = -1;
        this.pendingItemIndex = -1;
    }

    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        // Yes and No share one listener, which tells them apart by the button id it receives; a
        // back-press cancel goes to cancelListener.
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener).setOnCancelListener(cancelListener).create().show();
    }

    private boolean hasTelephony() {
        // With no TelephonyManager the device counts as having telephony; PHONE_TYPE_NONE means no
        // voice radio, which hides and refuses the ringtone option.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (tm != null) return tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
        return true;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // Settings.System.canWrite exists from API 23; on older releases the write-settings
        // permission is granted at install, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    /**
     * Asks the user to open the system write-settings screen for this app with request code 50;
     * onActivityResult checks the grant again and continues into setSoundWithPermission with the
     * stored request.
     */
    private void requestWriteSettingsPermission(final int requestCode, int pendingItemIndex) {
        this.requestCode = requestCode;
        this.pendingItemIndex = pendingItemIndex;

        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                final String action = "android.settings.action.MANAGE_WRITE_SETTINGS";
                                Intent intent = new Intent(action);
                                // The package URI must name this app's package so the settings
                                // screen opens on its own toggle.
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                Radio86457.this.requestCode = -1;
                                Radio86457.this.pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        Radio86457.this.requestCode = -1;
                        Radio86457.this.pendingItemIndex = -1;
                    }
                }
        );
    }

    /**
     * False for a null URI or one equal to the last one whose station fetch failed; for example,
     * with lastBadHtml "x", "x" gives false and "y" gives true, and false makes onPrepareDialog
     * skip the network fetch.
     */
    private boolean differsFromLastBadHtml(String newHtml) {
        if (newHtml != null && !newHtml.equals(lastBadHtml)) return true;
        return false;
    }

    /**
     * Called from StationDownloadListener with the fetched station data; the task fields are
     * cleared at once and the dialog work is posted to the UI-thread handler.
     */
    private void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        trackBeingFetched = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The progress dialog is removed, not just dismissed, so its next showDialog
                    // builds it again and starts a new fetch from onPrepareDialog.
                    removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    // A null result, or the StationInfo.empty() instance compared by reference,
                    // shows only the item title with no station block.
                    if (stationInfo == null || stationInfo == StationInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackShoutcast = "";
                    } else {
                        String lineSeparator = System.getProperty("line.separator");
                        // A non-empty station title is appended after a blank line: item "Jazz"
                        // and station "Live Set" give "Jazz", an empty line, then "Live Set".
                        trackInfoTitle = stationInfo.getTitle().length() > 0
                                ? item.title + lineSeparator + lineSeparator + stationInfo.getTitle()
                                : item.title;
                        // Five lines built from string resources: online when status is non-zero
                        // and offline otherwise, current and unique listeners, peak, maximum and
                        // bitrate.
                        trackShoutcast = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator +
                                getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners) + lineSeparator +
                                getString(R.string.metadata_peak_listeners, stationInfo.peakListeners) + lineSeparator +
                                getString(R.string.metadata_max_listeners, stationInfo.maxListeners) + lineSeparator +
                                getString(R.string.metadata_bitrate, stationInfo.bitrate);
                    }
                    // Stations have no artist, album or year, so these are blanked and
                    // onPrepareDialog hides their sections.
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog runs onPrepareDialog, which fills the views from the fields set
                    // just above, so the fields must be set first.
                    showDialog(AUDIO_TRACK_INFO_DIALOG);
                    differsFromLastBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Publishes a fresh resource-based playlist into the manager's static slot and asks the
     * manager to expand it; the outcome comes back as a PLAYLIST_EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86457_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86457/radio_playlist_10";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        // The id is the activity class name, the same as in onCreate's builder, so both ways of
        // building give the same playlist identity.
        builder.id = getClass().getName();
        // Must be set before startService so the manager finds this playlist when it handles the
        // EXPAND action.
        Radio86457_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86457_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86457_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86457_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86457_track_types);
        // The same file name as loadPlaylist and savePlaylist, so an expanded and saved list is
        // what a later load reads.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86457_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Started here and stopped by the EXPANDED or ERROR_EXPANDING broadcast, or by onStop.
        startRefreshAnimation();
    }

    /**
     * Shows the current playlist, creating the adapter the first time and swapping its playlist
     * afterwards, then restores the scroll and runs any pending auto-play once the service is
     * bound.
     */
    private void refreshPlaylistView() {
        if (recyclerView == null) return;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            adapter = (RecyclerView.Adapter) new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86457);
            recyclerView.setAdapter(adapter);
        } else {
            ((AudioListAdapter) adapter).setPlaylist(playlist);
        }
        // Scrolls to the first row saved by saveListPosition, or row 0 when nothing was saved.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // A notification's AutoPlayTrack wins over autoPlayFirst, and both are cleared after
            // one attempt so a later refresh does not play again.
            if (autoPlayTrack >= 0) {
                // Returning from notification
                final boolean autoSyncWithService = playlist.isSameAs(audioService.getPlaylist());
                // Playback starts only when the service is stopped, or when it is paused on a
                // different playlist, so a paused track of this same playlist is not restarted.
                if (audioService.isStopped() || (audioService.isPaused() && !autoSyncWithService)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayFirst = false; // ignore autoPlayFirst
            } else if (autoPlayFirst) {
                // The first row plays only when the service is stopped or paused on another
                // playlist; a pause on this same playlist is kept rather than restarted.
                final boolean autoSyncWithService = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !autoSyncWithService)) {
                    playTrack(0);
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Private preferences file named after AudioActivity; setRepeatMode and setShuffleMode write
     * its REPEAT_MODE and PLAYLIST_MODE keys.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode shuffleMode = null;
        if (shuffleMode == null) {
            if (playlist != null) shuffleMode = playlist.shuffleMode;
            else if (audioService != null) shuffleMode = audioService.getShuffleMode();
            else shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }
        // With no playlist yet and no bound service, for example early in onCreate, the result is
        // SEQUENTIAL.
        return shuffleMode;
    }

    private void restoreListPosition() {
        // Uses the activity's own preferences, separate from getAudioPreferences.
        final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            final int currentFirst = preferences.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(currentFirst);
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // The platform gives -1 when no row is fully visible, as with an empty list, so 0 is
            // stored instead.
            int currentFirst = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (currentFirst == -1) currentFirst = 0;
            final SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                final SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", currentFirst);
                    if (playlist != null) {
                        // The player state is stored under its enum name, and the current track
                        // index beside it.
                        final String playerState = playlist.playerState.name();
                        editor.putString("playerState", playerState);
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the values are on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Asks the manager to load the saved JSON playlist, passing how old the file may be; the reply
     * is PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. Callers pass one day, or 0 from onCreate when a
     * track info dialog was showing or being fetched.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.action.LOAD", null, this, Radio86457_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86457_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True whenever the service holds a playlist that isSameAs this one, whatever its playback
        // state; false before binding or while no playlist exists.
        return (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist()));
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause shows only when the caller reports playing and the service holds this playlist;
        // every other case shows Play.
        final boolean isSameFile = (isPlaying && isCurrentPlaylistPlaying());
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            if (isSameFile) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            if (isSameFile) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    private void applyToolbarColor(int newColor) {
        // White stands for "use the theme": the text colour is then read from the toolbar theme
        // attribute, and any other colour is used as it is.
        if (newColor == Color.WHITE) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (resId != 0) {
                Context rsrc = ThemeUtils.createThemedContext(this, resId);
                textColor = ThemeUtils.getTextColor(rsrc);
            }
        } else textColor = newColor;
        secondaryColor = textColor;
        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (resId != 0) {
            Context rsrc = ThemeUtils.createThemedContext(this, resId);
            // The secondary colour is derived from the themed context and the chosen text colour;
            // without a toolbar theme it stays equal to the text colour.
            secondaryColor = ThemeUtils.getSecondaryTextColor(rsrc, textColor);
        }
        // Play, pause and stop icons are tinted with SRC_IN, so only their shapes take the colour.
        final ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) playImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) pauseImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        final TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) title.setTextColor(textColor);
        final TextView time = (TextView) findViewById(R.id.time_current);
        if (time != null) time.setTextColor(textColor);
        final ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) stopImage.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) return;
        int id = view.getId();
        // Play gives the service this screen's playlist first, then starts it at the playlist's
        // current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                final int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                // Pause and stop go to the service whatever playlist it holds.
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (id == R.id.prev) {
            // When the service holds this playlist it moves to the previous track itself;
            // otherwise only the local cursor moves and the rows redraw, without starting
            // playback.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    // A MANUAL advance of the local cursor only; nothing plays until the user
                    // starts playback.
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE starting from the effective mode; any other
            // mode counts as shuffle and becomes SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = this.getPlaylistMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_on));
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                setShuffleMode(shuffleMode, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF; with no playlist the mode
            // counts as OFF, so the first tap asks for ONE_TRACK.
            final Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Static and given the activity because CacheSyncTask calls it from its background thread;
     * true only when the cache service is bound, the name is non-empty and the file exists in the
     * cache directory.
     */
    private static boolean isCachedFile(Radio86457 activity, String path) {
        return activity.audioCacheService != null && path != null && path.length() > 0
                && (new File(activity.audioCacheService.getDirectory(), path)).exists();
    }

    /**
     * Copies the service's position and play state into this screen, but only while the service
     * holds this playlist.
     */
    private void syncWithService() {
        boolean playlistPlaying = this.isCurrentPlaylistPlaying();
        if (audioService != null && playlistPlaying) {
            if (audioService.hasCurrentTrack()) {
                // The title is written only when the view reference was cleared, by onStop or
                // playTrack, so a title set by a broadcast is not overwritten later.
                if (trackTitleView == null)
                    setTrackTitle(audioService.getNowPlayingText());
                int currentPosition = audioService.getPosition();
                // A position of -1 means none is known, and 0:00 is shown.
                setTimeText(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                // Starts the one-second progressUpdater chain, which reposts itself while the
                // service keeps playing.
                if (audioService.isPlaying() && timeCurrentView != null)
                    timeCurrentView.postDelayed(progressUpdater, 1000);
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Hands a newly loaded playlist to the service while keeping the service's place in it; a
     * service holding a different playlist is left untouched.
     */
    private void syncPlaylistWithService(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                Playlist.isDebugEnabled();
                // Compares with the playlist field, which the callers have already set to
                // newPlaylist; lists with the same content keep their index and only take the
                // player state.
                if (!serviceList.hasSameContent(playlist)) {
                    if (!serviceList.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's index does not point at its current item, the index is
                    // searched again, first by item and then by URI; for example, a current item
                    // found at position 5 of the new list gives index 5.
                    int index = serviceList.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(serviceList.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1, or one out of range for the new list, leaves the new list's
                    // cursor where it was.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's state is copied so the adapter can mark the playing or paused row.
                newPlaylist.playerState = audioService.getState();
            }
            // Also reached when the service has no playlist, so the new one becomes its playlist.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void stopBlinking() {
        // The time view is made visible again because the blinker may have stopped in its hidden
        // phase.
        if (blinker != null && timeCurrentView != null) {
            blinker.stop();
            timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinker != null) blinker.start();
    }

    private void showToast(String msg) {
        if (msg == null || msg.length() == 0) return;
        // One Toast is reused, so a new message replaces the text of the one on screen instead of
        // queuing behind it.
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
        if (toast == null) return;
        toast.setText(msg);
        toast.show();
    }

    /**
     * Builds share text from the title plus any artist, album and year, then the URI for link
     * items, wrapped in the listening_to string. For example, title "Song", artist "A", no album,
     * year "1999" gives "Song (A, 1999)"; an item without a title uses its URI alone.
     */
    private String describeTrack(AudioItem selectedItem) {
        String trackDescription = "";
        if (selectedItem != null &&
                selectedItem.title != null && selectedItem.title.length() > 0) {
            trackDescription = selectedItem.title;
            String artist = selectedItem.artist, album = selectedItem.album, year = selectedItem.year;
            boolean metaIsAvailable = ((artist != null && artist.length() > 0)
                    || (album != null && album.length() > 0)
                    || (year != null && year.length() > 0));
            if (metaIsAvailable) {
                trackDescription += " (";
                boolean needComma = false;
                if (artist != null && artist.length() > 0) {
                    trackDescription += artist;
                    needComma = true;
                }
                if (album != null && album.length() > 0) {
                    if (needComma) trackDescription += ", ";
                    needComma = true;
                    trackDescription += album;
                }
                if (year != null && year.length() > 0) {
                    if (needComma) trackDescription += ", ";
                    trackDescription += year;
                }
                trackDescription += ")";
            }
            if (selectedItem.isLink()) {
                if (trackDescription.length() > 0) trackDescription += " ";
                trackDescription += selectedItem.uri;
            }
        } else {
            if (selectedItem != null &&
                    selectedItem.uri != null && selectedItem.uri.length() > 0)
                trackDescription = selectedItem.uri;
        }
        trackDescription = Radio86457.this.getString(R.string.listening_to, trackDescription);
        return trackDescription;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int itemId = item.getItemId();
        // An id of -1 carries no playlist position, so the item goes to the base class.
        if (itemId == -1) return super.onContextItemSelected(item);
        switch (item.getGroupId()) {
            case MENU_GROUP_SAVE_AS_RINGTONE:
                if (canSetRingtone) {
                    // Each sound option first needs write-settings access, then storage
                    // permission; without write-settings the user is sent to the settings screen
                    // and the request resumes from onActivityResult.
                    if (canWriteSettings()) {
                        setSoundWithPermission(1, itemId);
                    } else {
                        requestWriteSettingsPermission(1, itemId);
                    }
                }
                break;
            case MENU_GROUP_SAVE_AS_NOTIFICATION_SOUND:
                if (canSetNotificationSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(2, itemId);
                    } else {
                        requestWriteSettingsPermission(2, itemId);
                    }
                }
                break;
            case MENU_GROUP_SAVE_AS_ALARM_SOUND:
                if (canSetAlarmSound) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(3, itemId);
                    } else {
                        requestWriteSettingsPermission(3, itemId);
                    }
                }
                break;
            case MENU_GROUP_PLAY:
            case MENU_GROUP_RESUME:
                // Play and resume both start the track at that position through playTrack.
                playTrack(itemId);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case MENU_GROUP_PAUSE:
                // Pause and stop act only when the service is playing this playlist and the
                // position is its current track, so they cannot stop another screen's audio.
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(itemId)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // Resetting the current track of this playlist releases the player and zeroes its
            // stored progress; for any other row only the stored progress is zeroed, and only
            // while the cache service is bound.
            case MENU_GROUP_RESET_POSITION:
                if (audioService != null && playlist != null) {
                    boolean needRefresh = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(itemId)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                        }
                        needRefresh = true;
                    } else {
                        // Not current playlist but could still be streaming
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(itemId), 0);
                            needRefresh = true;
                        }
                    }
                    if (needRefresh) {
                        // Rows are redrawn only when something was reset.
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                }
                break;
            case MENU_GROUP_CACHE_DELETE_FILE:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        if (audioCacheService != null) {
                            // A bound cache service deletes directly; otherwise the started cache
                            // service gets a DELETE intent with the item's URI.
                            audioCacheService.delete(currentItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_QUEUE_DOWNLOAD:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    // Only downloadable items that are not live streams are queued, and AUTOPLAY
                    // false means the download does not start playback.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(currentItem.uri);
                        } else {
                            Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;
            case MENU_GROUP_CACHE_STOP_DOWNLOAD:
                // Cancelling needs the bound cache service; without it the choice does nothing.
                if (playlist != null && audioCacheService != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;
            case MENU_GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Downloads the track and lets the cache service play it afterwards
                        // through a PendingIntent; fresh ids from IdGenerator keep each
                        // PendingIntent separate, since the platform reuses one whose request code
                        // and intent match.
                        final int requestCode = IdGenerator.nextId();
                        Playlist disposablePlaylist = playlist;
                        String disposableTitle = currentItem.title;
                        Intent disposablePlayIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        disposablePlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", itemId);
                        disposablePlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (disposablePlaylist != null) {
                            disposablePlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", disposablePlaylist.playlistId);
                        }
                        disposablePlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86457_PlaylistManager.getActionPrefix());
                        if (disposableTitle != null && !disposableTitle.isEmpty()) {
                            disposablePlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", disposableTitle);
                        }
                        // Lets the service reload the playlist before playing the downloaded track
                        Intent loadPlaylistIntent = Radio86457_PlaylistManager.createLoadIntent(this, "Radio86457_playlist.json");
                        disposablePlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadPlaylistIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, requestCode, disposablePlayIntent, 0);
                        // A null PendingIntent means the audio service cannot be reached, and the
                        // user gets an error toast instead of a download.
                        if (autoPlayIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(currentItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(intent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case MENU_GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(itemId);
                    if (currentItem != null) {
                        // Only records the item and shows the progress dialog; onPrepareDialog
                        // starts the matching fetch task for it.
                        trackBeingFetched = currentItem;
                        this.showDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
                    }
                }
                break;
            case MENU_GROUP_SHARE: {
                if (canShare) {
                    String trackDescription = "";
                    Intent intent = null;
                    if (playlist != null) {
                        AudioItem selectedItem = playlist.getItem(itemId);
                        if (selectedItem != null) {
                            // describeTrack wraps its text in listening_to; the station name is
                            // used when the result is empty.
                            trackDescription = describeTrack(selectedItem);
                            if (trackDescription.length() == 0) {
                                String stationName = StationNameResolver.getStationName(this, themeIndex);
                                trackDescription = Radio86457.this.getString(R.string.listening_to, stationName);
                            }
                            intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (intent != null) {
                        startActivity(intent);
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
     * Publishes the current playlist in the manager's static slot before starting SAVE, because
     * the manager reads the playlist from that slot and not from the intent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.action.SAVE", null, this, Radio86457_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86457_playlist.json");
        Radio86457_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position >= 0) {
            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    /**
     * Moves the cursor first so the service receives the right index, checks the row through the
     * adapter, and asks the service to play that position. With no service bound, nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null) playlist.setCurrentIndex(position);
        AudioListAdapter audioListAdapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem selectedItem = audioListAdapter != null ? (AudioItem) audioListAdapter.getItem(position) : null;
        // An invalid row returns here, after the cursor has already moved.
        if (selectedItem == null) return;
        if (audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
            startService(intent);
            // Cleared so that syncWithService writes the new track's title again.
            trackTitleView = null;
            if (!audioServiceBound) {
                bindingPending = true;
                // When not yet bound, the same play intent is used to bind; onServiceConnected
                // then syncs the controls.
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                syncWithService();
            }
        }
    }

    /**
     * Managed dialog ids; the nested helpers pass 2 and 3 to showDialog and removeDialog for the
     * same two dialogs.
     */
    private static final int AUDIO_TRACK_INFO_DIALOG = 2;
    private static final int AUDIO_GETTING_TRACK_INFO_DIALOG = 3;

	/**
	 * Builds each managed dialog the first time it is shown; onPrepareDialog runs before every
	 * showing, and removeDialog drops the instance so the next showing builds a new one.
	 */
	@Override
	protected Dialog onCreateDialog(int dialogId) {
		Dialog dialog;
		switch(dialogId) {
		case AUDIO_TRACK_INFO_DIALOG:
            // Kept in a field so onPrepareDialog can fill it and onSaveInstanceState can read its
            // scroll position.
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // OK and back both clear showingTrackInfo, so a recreated activity
                            // does not reopen the dialog.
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
		case AUDIO_GETTING_TRACK_INFO_DIALOG:
			ProgressDialog progressDialog;
			dialog = progressDialog = new ProgressDialog(this);
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			// Cancelling the progress dialog cancels the running fetch with interruption, so its
			// callback does not open the info dialog afterwards.
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						trackBeingFetched = null;
						removeDialog(AUDIO_GETTING_TRACK_INFO_DIALOG);
					}
				}
			});
			break;
		default:
			dialog = super.onCreateDialog(dialogId);
			break;
		}
		
		return dialog;
	}

	@Override
	protected void onPrepareDialog(int dialogId, Dialog dialog) {
		super.onPrepareDialog(dialogId, dialog);
		switch(dialogId) {
		case AUDIO_TRACK_INFO_DIALOG:
			// Nothing is filled unless the dialog is meant to be showing and its view exists.
			if (!showingTrackInfo || trackInfoView == null) break;
			TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
			if (titleText != null)
				titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
			
			// Each of the five sections, artist, album, year, station and description, shows its
			// heading, divider and text only when its field is non-empty, and uses GONE otherwise
			// so no blank space is left.
			View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
			View artistLine = trackInfoView.findViewById(R.id.artist_line);
			TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
			if (trackArtist != null && trackArtist.length() > 0) {
				if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
				if (artistLine != null) artistLine.setVisibility(View.VISIBLE);
				if (artistText != null) {
					artistText.setText(trackArtist); 
					artistText.setVisibility(View.VISIBLE);
				}
			} else {
				if (artistHeading != null) artistHeading.setVisibility(View.GONE);
				if (artistLine != null) artistLine.setVisibility(View.GONE);
				if (artistText != null) artistText.setVisibility(View.GONE);
			}
			
			View albumHeading = trackInfoView.findViewById(R.id.album_heading);
			View albumLine = trackInfoView.findViewById(R.id.album_line);
			TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
			if (trackAlbum != null && trackAlbum.length() > 0) {
				if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
				if (albumLine != null) albumLine.setVisibility(View.VISIBLE);
				if (albumText != null) {
					albumText.setText(trackAlbum); 
					albumText.setVisibility(View.VISIBLE);
				}
			} else {
				if (albumHeading != null) albumHeading.setVisibility(View.GONE);
				if (albumLine != null) albumLine.setVisibility(View.GONE);
				if (albumText != null) albumText.setVisibility(View.GONE);
			}
			
			View yearHeading = trackInfoView.findViewById(R.id.year_heading);
			View yearLine = trackInfoView.findViewById(R.id.year_line);
			TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
			if (trackYear != null && trackYear.length() > 0) {
				if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
				if (yearLine != null) yearLine.setVisibility(View.VISIBLE);
				if (yearText != null) {
					yearText.setText(trackYear); 
					yearText.setVisibility(View.VISIBLE);
				}
			} else {
				if (yearHeading != null) yearHeading.setVisibility(View.GONE);
				if (yearLine != null) yearLine.setVisibility(View.GONE);
				if (yearText != null) yearText.setVisibility(View.GONE);
			}
			
			View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
			View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
			TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
			if (trackShoutcast != null && trackShoutcast.length() > 0) {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);
				if (shoutcastText != null) {
					shoutcastText.setText(trackShoutcast); 
					shoutcastText.setVisibility(View.VISIBLE);
				}
			} else {
				if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
				if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
				if (shoutcastText != null) shoutcastText.setVisibility(View.GONE);
			}
			
			View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
			View descriptionLine = trackInfoView.findViewById(R.id.description_line);
			TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
			if (trackDescription != null && trackDescription.length() > 0) {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);
				if (descriptionText != null) {
					descriptionText.setText(trackDescription); 
					descriptionText.setVisibility(View.VISIBLE);
					// Restore scroll position.
					final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
					if (scrollView != null) {
						// The scroll is posted so it runs after layout, when the restored offset
						// from trackInfoScrollY can take effect.
						scrollView.post(new Runnable() {
						    @Override 
						    public void run() { 
						        scrollView.scrollTo(0, trackInfoScrollY); 
						    } 
						});
					}
				}
			} else {
				if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
				if (descriptionLine != null) descriptionLine.setVisibility(View.GONE);
				if (descriptionText != null) descriptionText.setVisibility(View.GONE);
			}
			
			break;
		// Preparing the progress dialog starts the fetch for the item: live streams use
		// StreamInfoTask unless their URI failed last time, assets use AssetInfoTask, and any
		// other item uses UrlInfoTask.
		case AUDIO_GETTING_TRACK_INFO_DIALOG:
			final AudioItem item = trackBeingFetched;
			if (item != null) {
				if (item.type.isLiveStream()) {
					if (differsFromLastBadHtml(item.uri)) {
						trackBeingFetched = item;
						StreamInfoTask.DownloadListener callback = new StationDownloadListener(this, item);
						StreamInfoTask task;
						trackInfoTask = task = new StreamInfoTask(callback);
						final String htmlUrl = item.uri;
                        task.execute(htmlUrl);
					} else {
						// A stream whose URI failed before skips the network and shows the dialog
						// with the item title alone.
						showTrackInfo(item, StationInfo.empty());
					}
				} else {
					trackBeingFetched = item;
					TrackInfoCallback callback = new TrackInfoLoadedCallback(this, item);
					if (item.isAsset()) {
						AssetInfoTask assetTask = new AssetInfoTask(callback);
						trackInfoTask = assetTask;
						try {
							String uri = item.uri;
							String folder = playlist != null ? playlist.folder : null;
							// The playlist folder, when set, prefixes the asset path: folder
							// "radio" and URI "a.mp3" give "radio/a.mp3".
							String assetPath = folder != null && !"".equals(folder) ? folder + "/" + uri : uri;
							// openFd throws IOException when the asset is missing or cannot be
							// opened as a file descriptor.
							assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetPath)});
						} catch (IOException e) {
							e.printStackTrace();
							trackInfoTask = null;
							trackBeingFetched = null;
							if (handler != null) {
								// On that failure the dialog still opens, with only title and
								// description.
								handler.post(new ShowTrackInfoRunnable(this, item));
							}
						}
						// Leaves the switch so the URL task below is not started for assets.
						break;
					}
					UrlInfoTask task;
					trackInfoTask = task = new UrlInfoTask(callback);
					task.execute(item.uri);
				}
			} else {
				if (handler != null) {
					// With no item to fetch, for example when none was restored, an error toast is
					// posted and no task starts.
					handler.post(new TrackInfoErrorRunnable(this));
				}
			}
			break;
		}
	}

	/**
	 * Polls the service position once a second while it plays and reposts itself on the seek bar
	 * or the time view; the chain ends at the first run where the service is not playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService == null) return;
			int currentPosition;
			if (seekBar != null) {
				currentPosition = audioService.getPosition();
				if (currentPosition != -1) {
					seekBar.setProgress(currentPosition);
					setTimeText(TimeFormatter.format(currentPosition));
				} else {
					// A -1 position is passed to the seek bar as is, while the text shows 0:00.
					seekBar.setProgress(currentPosition);
					setTimeText("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {
				currentPosition = audioService.getPosition();
				if (currentPosition != -1) setTimeText(TimeFormatter.format(currentPosition));
				else setTimeText("0:00");
				
				if (audioService.isPlaying()) {
					timeCurrentView.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
    private void setTrackTitle(String newTitle) {
    	// The text is stored before the view lookup, so it is saved in the instance state even
    	// while no view exists.
    	statusText = newTitle;
        if (trackTitleView == null) trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(newTitle);
    }
	
	private void setTimeText(String newText) {
		if (timeCurrentView == null) timeCurrentView = (TextView)findViewById(R.id.time_current);
		if (timeCurrentView != null) timeCurrentView.setText(newText);
	}
	
    /**
     * Applies the repeat mode to the service and to this playlist and stores its enum name under
     * REPEAT_MODE; a null or empty message shows no toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
    	if (audioService != null) audioService.setRepeatMode(repeatMode);
    	if (playlist != null) playlist.repeatMode = repeatMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }
    
    /**
     * Sets the shuffle mode on both this playlist and the service's playlist object and stores its
     * name under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastMessage) {
    	if (playlist != null) playlist.shuffleMode = shuffleMode;
    	Playlist service = audioService != null ? audioService.getPlaylist() : null;
    	if (service != null) service.shuffleMode = shuffleMode;
		SharedPreferences preferences = getAudioPreferences();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		if (toastMessage != null && toastMessage.length() > 0) showToast(toastMessage);
    }

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            // The binder holds the service through a reference whose get() can return null, which
            // the later null checks allow for.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            audioServiceBound = true;
            syncWithService();
            if (audioService != null && isCurrentPlaylistPlaying()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlinking();
                }
            }
            if (playlist != null && audioService != null) {
                Playlist serviceList = audioService.getPlaylist();
                // A service with no playlist, or an empty one, takes this screen's playlist.
                if (serviceList == null || serviceList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                } else if (playlist.isSameAs(serviceList)) {
                    // The service's playlist holds the current track state
                    playlist = serviceList;
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    // The adapter is pointed at the service's object too, so the rows and the
                    // service read the same cursor.
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(serviceList);
                    }
                }
                // Unlike refreshPlaylistView, auto-play here does not check the service state;
                // both flags are cleared so a later refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    // Returning from notification
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false; // ignore autoPlayFirst
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            audioServiceBound = false;
        }
    };

    /**
     * Once the cache service is bound, selects and merges the cache records and then runs
     * CacheSyncTask to bring them in line with the files and with playback.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheServiceBound = true;
            // The current cache file is set before merging this screen's file into it, and before
            // the sync task reads any records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86457_cache.dat");
            // Kept in a field so onStop can cancel it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio86457.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheServiceBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Runs off the UI thread over this playlist's items, fixing cache records against the files on
     * disk and against the service's current track; it returns whether any record changed so the
     * rows can be redrawn.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86457 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean anyChanges = false;
            if (activity.playlist != null && activity.audioCacheService != null) {
                // When NetworkState.isCachingEnabled is false, every cached record counts as
                // missing its file and is marked incomplete.
                boolean wifi = NetworkState.isCachingEnabled(), mobile = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // For another screen's playlist the comparison item is AudioItem.empty(), so
                    // no row counts as the current one.
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        boolean isCurrent = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            // A cached record whose file is gone is marked incomplete; a
                            // DOWNLOADED record that is not marked cached becomes cached when its
                            // file exists and is reset to NONE when it does not.
                            if (cacheItem.cached) {
                                boolean hasCacheFile = wifi && isCachedFile(activity, cacheItem.fileName);
                                if (!hasCacheFile) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    anyChanges = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = wifi && isCachedFile(activity, cacheItem.fileName);
                                    if (hasCacheFile) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }

                            CacheItem.CacheState state = cacheItem.state;
                            // With isPreCachingEnabled true, QUEUED downloadable non-live items
                            // start downloading; otherwise a PLAYING or STREAMING record that is
                            // not the service's current track becomes STOPPED.
                            if (mobile && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else {
                                if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    if (!samePlaylist || !isCurrent) {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                        anyChanges = true;
                                    }
                                }
                            }
                        }
                        // The service's current track takes STREAMING, PLAYING or PAUSED from the
                        // live player state; a stopped player leaves its record unchanged.
                        if (samePlaylist) {
                            if (isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    newState = CacheItem.CacheState.PLAYING;
                                    if (activity.audioService.isStreaming()) newState = CacheItem.CacheState.STREAMING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                anyChanges = true;
                            }
                        }

                    }
                } else {
                    // With no audio service bound, only the file checks run and no playback states
                    // change.
                    int count = activity.playlist.size();
                    for (int index = 0; index < count; index++) {
                        if (isCancelled()) break;
                        AudioItem item = activity.playlist.getItem(index);
                        if (item == null) continue;
                        String uri = item.uri;
                        if (activity.audioCacheService.contains(uri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                            if (cacheItem.cached) {
                                boolean hasCacheFile = wifi && isCachedFile(activity, cacheItem.fileName);
                                if (!hasCacheFile) {
                                    activity.audioCacheService.setComplete(uri, false);
                                    anyChanges = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean hasCacheFile = wifi && isCachedFile(activity, cacheItem.fileName);
                                    if (hasCacheFile) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    anyChanges = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService cacheService = activity.audioCacheService;
            }

            return anyChanges;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean anyChanges = (Boolean) result;
            // Rows are redrawn only for an uncancelled run that changed something, and only while
            // the list view exists.
            if (!isCancelled() && anyChanges && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so the views looked up below already exist.
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86457_activity_title);

        // Swaps the controls stub for the radio layout; an inflated id of -1 keeps the id declared
        // in that layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View controlsView = stub.inflate();
            if (controlsView == null) stub.setVisibility(View.GONE);
        }

        if (playButton == null) playButton = (ImageButton)findViewById(R.id.play);
        if (playButton != null) playButton.setOnClickListener(this);
        if (pauseButton == null) pauseButton = (ImageButton)findViewById(R.id.pause);
        if (pauseButton != null) pauseButton.setOnClickListener(this);
        if (stopButton == null) stopButton = (ImageButton)findViewById(R.id.stop);
        if (stopButton != null) stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        // A default station id is chosen only when no theme index is set yet.
        if (themeIndex == -1) themeIndex = StationNameResolver.getDefaultStationId(this);

        boolean infoInProgress = false;
        // Restores the track info state; a saved trackBeingFetched means a fetch was interrupted,
        // and managed dialogs that were showing are shown and prepared again by the framework.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackBeingFetched = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackBeingFetched != null) {
                infoInProgress = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) setTrackTitle(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent receivedIntent = this.getIntent();
        // The auto-play extra is read only on a fresh start, so rotating the screen does not start
        // the track again.
        if (receivedIntent != null && savedInstanceState == null) {
            autoPlayTrack = receivedIntent.getIntExtra("AutoPlayTrack", -1);
            receivedIntent.getBooleanExtra("fromNotification", false);
        }

        autoPlayFirst = false;

        // The manager is not loading yet. Expandable playlists are loaded in the background,
        // while fixed ones are built here on the UI thread.
        if (!Radio86457_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86457_track_types, R.array.Radio86457_track_files);
            if (playlistExpandable) {
                // 24 * 3600 * 1000 is 86,400,000 ms, one day, which fits an int; 0 is passed
                // instead when a track info dialog was showing or being fetched.
                final long maxAgeMillis = (!showingTrackInfo && !infoInProgress) ? 24 * 3600 * 1000 : 0; // Max age of 1 day
                // Keeps the refresh action in the options menu for expandable playlists.
                needRefreshAction = true;
                loadPlaylist(maxAgeMillis);
            } else {
                // Playlist can be completely initialized on the UI thread.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86457/radio_playlist_10";
                Playlist.PlaylistBuilder resourceBuilder = builder
                        .fromResources(this, R.array.Radio86457_track_files, R.array.Radio86457_track_titles, R.array.Radio86457_track_descriptions, R.array.Radio86457_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaylistMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // A fixed playlist is ready here and is shown at once; the service receives it in
                // onServiceConnected.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                // On a fresh start the flags are worked out again; after recreation they came from
                // the saved state.
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86457_track_types, R.array.Radio86457_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand still running in the manager gets the spinner back after a recreate.
            if (Radio86457_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The display rotation at creation is stored in lastRotation.
        if (display != null) this.lastRotation = display.getRotation();

        // White selects the theme's toolbar text colour until onToolbarSwatchReady gives a real
        // one.
        applyToolbarColor(Color.WHITE);
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.radio_list_options_menu, menu);
		// When sharing belongs in the toolbar the share item is always shown with the share icon;
		// otherwise it is removed from the menu.
		if (shareInMenu) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
			}
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}
		// The refresh item stays only when needRefreshAction is set, and a spinner requested
		// before the menu existed starts now.
		if (needRefreshAction) {
		    refreshItem = menu.findItem(R.id.refresh);
		    if (startProgressWhenReady) {
		    	startRefreshAnimation();
		    }
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	/**
	 * Expanding the refresh item's action view shows the progress spinner; before the menu exists
	 * the request is only flagged, and onCreateOptionsMenu starts it.
	 */
	private void startRefreshAnimation() {
		boolean pending;
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			pending = false;
		} else {
			pending = true;
		}
		startProgressWhenReady = pending;
	}
		
	private void stopRefreshAnimation() {
		// Clears the pending flag as well, so a menu built later does not start the spinner again.
		if (refreshItem != null) MenuItemCompat.collapseActionView(refreshItem);
		startProgressWhenReady = false;
	}
	
 	@Override
    public void onCreateItemContextMenu(ContextMenu contextMenu, int position) {
		// Invalid positions, or a missing playlist, give no menu at all.
		if (playlist == null || !playlist.isValidIndex(position)) return;
		AudioItem item = playlist.getItem(position);
		if (item != null) {
			contextMenu.setHeaderTitle(item.title);
			// Each entry carries the row position as its item id, which onContextItemSelected
			// reads back.
			contextMenu.add(MENU_GROUP_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
			// The cache actions that onContextItemSelected handles, offered by the item's cache
			// record.
			addCacheMenuItems(contextMenu, position, item, audioCacheService, MENU_GROUP_CACHE_STOP_DOWNLOAD, MENU_GROUP_CACHE_QUEUE_DOWNLOAD, MENU_GROUP_CACHE_AND_PLAY, MENU_GROUP_CACHE_DELETE_FILE, MENU_GROUP_RESET_POSITION);
		} else {
	    	contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
		}
		// The ringtone option also needs telephony, which setTrackAsSound checks again.
		if (canSetRingtone && hasTelephony()) {
			contextMenu.add(MENU_GROUP_SAVE_AS_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
		}
		if (canSetNotificationSound) {
			contextMenu.add(MENU_GROUP_SAVE_AS_NOTIFICATION_SOUND, position, 0, R.string.audio_context_menu_notification_sound);
		}
		if (canSetAlarmSound) {
			contextMenu.add(MENU_GROUP_SAVE_AS_ALARM_SOUND, position, 0, R.string.audio_context_menu_alarm_sound);
		}
		if (canShare) {
			contextMenu.add(MENU_GROUP_SHARE, position, 0, R.string.audio_context_menu_share);
		}
    }
    
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
		// Only a fetch in progress is saved, so onCreate can tell whether one was interrupted.
		if (trackBeingFetched != null) outState.putParcelable("GettingTrackInfo", trackBeingFetched);
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Read from the live dialog view, because the field keeps only the value from the
				// last restore.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackAlbum);
		outState.putString("TrackInfoArtist", trackArtist);
		outState.putString("TrackInfoYear", trackYear);
		outState.putString("TrackInfoShoutcast", trackShoutcast);
		outState.putString("TrackInfoDescription", trackDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
 		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
 		outState.putString("StatusText", statusText);
	}

	/**
	 * Request code 50 is the write-settings screen; once access is granted, the stored sound
	 * request continues into the storage-permission step, and otherwise it is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
		case 50: {
				if (canWriteSettings()) {
                    if (Radio86457.this.requestCode != -1 && pendingItemIndex != -1) {
                        setSoundWithPermission(Radio86457.this.requestCode, pendingItemIndex);
                    }
				} else {
                    Radio86457.this.requestCode = -1;
                    pendingItemIndex = -1;
				}
			}
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

    /**
     * Finishes a storage-permission request with the same code-to-type mapping as
     * setSoundWithPermission, so code 3 gives type 4; an empty result array, from a cancelled
     * prompt, does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 1);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 2);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsSound(pendingItemIndex, 4);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Always clear the request code.
        this.requestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream and, for ringtones, that the device has telephony, showing a toast
     * at the first failure; SetRingtoneService then does the work.
     */
    private void setTrackAsSound(int currentItemIndex, int ringtoneType) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        AudioItem selectedItem = playlist.isValidIndex(currentItemIndex) ? playlist.getItem(currentItemIndex) : null;
        if (selectedItem == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            return;
        }
        if (selectedItem.type.isLiveStream()) {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
            return;
        }
        if (!hasTelephony() && ringtoneType == 1) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }
        Context context = this;
        Intent intent = new Intent(context, SetRingtoneService.class);
        // The item is sent as a parcelable extra with the playlist folder, so the service can find
        // the file the same way as the asset lookup.
        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", selectedItem);
        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
        startService(intent);
    }

    /**
     * Only 1, 2 and 4 are valid; 3 throws IllegalArgumentException, which is why callers turn
     * request code 3 into type 4 first.
     */
    private String getSoundTypeName(int ringtoneType) {
        int typeNameArrayId;
        switch (ringtoneType) {
            case 4:
                typeNameArrayId = R.string.alarm_sound;
                break;
            case 2:
                typeNameArrayId = R.string.notification_sound;
                break;
            case 1:
                typeNameArrayId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return getString(typeNameArrayId);
    }

    @Override
    public void onPause() {
		super.onPause();
		// Saves the list position, so a later refreshPlaylistView scrolls back to it.
		saveListPosition();
		retainingInstance = false;
	}
	
    @Override
    public void onResume() {
    	super.onResume();
    }

    /**
     * On return to an expandable playlist the content ad is reset, then an EXPANDED status makes
     * it expand again and a SAVED status loads the file with a one-day maximum age; any other
     * status changes nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86457_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int toolbarColor) {
        // A white swatch is ignored for the controls background, while the toolbar colour is
        // applied in every case.
        if (backgroundColor != Color.WHITE) {
            swatchColor = backgroundColor;
            LinearLayout controlsLayout = (LinearLayout)findViewById(R.id.music_controls);
            if (controlsLayout != null) controlsLayout.setBackgroundColor(swatchColor);
        }

        applyToolbarColor(toolbarColor);
	}

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Notes that the instance is being kept across a configuration change; onPause clears it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
	public void onStart() {
        super.onStart();
        playbackSource = PodcastPreferences.getPlayerType(this);
        // Binding is skipped while bound or while a bind is pending; the START intent tells the
        // service which player type this screen uses.
        if (!audioServiceBound && !bindingPending) {
            bindingPending = true;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheServiceBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // Each receiver is created and registered only when its field is null, so repeated onStart
        // calls do not register twice; onStop unregisters them and nulls the fields.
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
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86457.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
            }
        }
        // Before the first bind completes audioService is null and this does nothing; after a
        // restart the reference kept from the earlier bind is used until onServiceConnected
        // replaces it.
        syncWithService();
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved before the app may be killed in the background, unless
        // the manager is saving it already.
        if (playlistExpandable && !Radio86457_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // The sync task is cancelled before unbinding, so onPostExecute skips its redraw once
        // cancelled.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

    	if (audioServiceBound) {
    		unbindService(audioServiceConnection);
    		audioServiceBound = false;
    		bindingPending = false;
    	}
    	if (cacheServiceBound) {
    		unbindService(cacheServiceConnection);
    		cacheServiceBound = false;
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
        // View references are dropped so the next use looks them up again.
        if (trackTitleView != null) trackTitleView = null;
    	if (seekBar != null) seekBar = null;
        stopRefreshAnimation();
	}

    @Override
    public void onDestroy() {
        // A running fetch is cancelled so its callback does not reach this destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackBeingFetched = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Each tick flips the time view between visible and invisible; stopBlinking stops it and
     * leaves the view visible.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
		switch (item.getItemId()) {
		// Refresh saves the scroll position and expands the playlist again from the resources.
		case R.id.refresh:
			{
				saveListPosition();
				expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
			}
			break;
		case R.id.share:
			{
				String trackDescription = "";
				// Share uses the service's now-playing text while it has a current track, adding
				// the URI for link items; without one it describes the playlist's current item,
				// and with nothing usable it names the station.
				if (audioService != null && audioService.hasCurrentTrack()) {
					String nowPlayingText = audioService.getNowPlayingText();
					if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(Radio86457.this.getString(R.string.no_track))) 
						trackDescription = Radio86457.this.getString(R.string.listening_to, nowPlayingText);
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isLink()) {
						if (trackDescription.length() > 0) trackDescription += " ";
						trackDescription += currentItem.uri;
					}
				} else {
					if (playlist != null && playlist.getCurrentIndex() != -1) {
						AudioItem currentItem = playlist.getCurrentItem();
						trackDescription = describeTrack(currentItem);
					}
				}
				if (trackDescription.length() == 0) {
					String stationName = StationNameResolver.getStationName(this, themeIndex);
					trackDescription = Radio86457.this.getString(R.string.listening_to, stationName);
				}
				Intent intent = new Intent(android.content.Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(android.content.Intent.EXTRA_TEXT, trackDescription);
				startActivity(intent);
			}
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, Radio86457.this, audioService.getClass());
				startService(intent);
			}
			break;
		case R.id.repeat_mode_off:
			if (playlist != null) setRepeatMode(Playlist.RepeatMode.OFF, null);
			else handled = false;
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
			else handled = false;
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
			else handled = false;
			break;
		// The shuffle items still return false after applying the mode, so the base class also
		// receives them.
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
		case R.id.goto_current_track:
			handled = true;
			// Go to current track only shows the no_current_track toast.
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			break;
		default:
			handled = false;
			break;
        }
		
		return handled || super.onOptionsItemSelected(item);
	}

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
		LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
		AdManager.loadContentAd(this, contentAdLayout);
    }

    /**
     * Receives StreamInfoTask results for one station item: codes -1 and -3 record the reported
     * string as lastBadHtml, and station data opens the track info dialog through showTrackInfo.
     */
    static final class StationDownloadListener implements StreamInfoTask.DownloadListener {

        final Radio86457 radio;
        final AudioItem station;

        StationDownloadListener(Radio86457 radio86457, AudioItem audioitem) {
            radio = radio86457;
            station = audioitem;
        }

        @Override
        public final void onResult(String s, int i) {
            if (i == -3 || i == -1)
                radio.lastBadHtml = s;
        }

        @Override
        public final void onStationInfo(StationInfo stationinfo) {
            radio.showTrackInfo(station, stationinfo);
        }
    }

    /**
     * Opens the track info dialog with only the item's title and description; 3 and 2 are the
     * progress and info dialog ids.
     */
    static final class ShowTrackInfoRunnable implements Runnable {

        final Radio86457 radio;
        final AudioItem station;

        ShowTrackInfoRunnable(Radio86457 radio86457, AudioItem audioitem) {
            radio = radio86457;
            station = audioitem;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackBeingFetched = null;
            radio.trackInfoTitle = station.title;
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
            radio.trackShoutcast = "";
            radio.trackDescription = station.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            radio.showDialog(2);
        }
    }

    /**
     * Fills the track info fields from the fetched artist, album and year, or blanks them when no
     * info came back, then opens the info dialog in place of the progress dialog.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {

        final Radio86457 radio;
        final AudioItem station;

        TrackInfoLoadedCallback(Radio86457 radio86457, AudioItem audioitem) {
            radio = radio86457;
            station = audioitem;
        }

        @Override
        public final void onTrackInfo(TrackInfo trackinfo) {
            radio.removeDialog(3);
            radio.trackInfoTask = null;
            radio.trackBeingFetched = null;
            radio.trackInfoTitle = station.title;
            if (trackinfo != null) {
                radio.trackArtist = trackinfo.artist;
                radio.trackAlbum = trackinfo.album;
                radio.trackYear = trackinfo.year;
            } else {
                radio.trackArtist = "";
                radio.trackAlbum = "";
                radio.trackYear = "";
            }
            radio.trackShoutcast = "";
            radio.trackDescription = station.description;
            radio.trackInfoScrollY = 0;
            radio.showingTrackInfo = true;
            // showDialog prepares the dialog, which fills its views from the fields.
            radio.showDialog(2);
        }
    }

    /**
     * Removes the progress dialog and reports with a toast that no track info could be fetched.
     */
    static final class TrackInfoErrorRunnable implements Runnable {

        final Radio86457 radio;

        TrackInfoErrorRunnable(Radio86457 radio86457) {
            radio = radio86457;
        }

        @Override
        public final void run() {
            radio.removeDialog(3);
            Toast toast = Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG);
            toast.show();
        }
    }
}
