/*
 * Shows a radio station's playlist in a RecyclerView and controls playback through a bound
 * AudioService and download caching through a bound AudioCacheService. onCreate either asks the
 * Radio86472_PlaylistManager service to load the saved list, or builds it at once from resource
 * arrays. The manager's broadcasts are handled by PlaylistManagerReceiver, which installs the
 * list, reconciles it with the playback service's list and redraws the adapter. onStart binds both
 * services and registers three local receivers, and onStop saves the list and undoes all of that,
 * so everything between them sees live services. Playback broadcasts drive the title, elapsed
 * time, seek bar, play and pause buttons and the blinking shown while paused. Row context menus
 * fetch track info through background tasks and managed dialogs, set ringtones after permission
 * steps, share text, and start, cancel or delete cached downloads.
 */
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
 * Acts as the click listener for the control buttons and as the adapter's row click and row
 * context-menu listener, so every user action on the list or the controls arrives at a method of
 * this class.
 */
public class Radio86472 extends MivorioActivity
        implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so an open or
     * half-fetched track info dialog survives recreation, for example after a rotation.
     */
    private static final String BUNDLE_SHOWING_TRACK_INFO = "ShowingTrackInfo";

    /**
     * Keys for the six text fields shown in the track info dialog; onPrepareDialog reads the
     * matching fields each time the dialog is shown.
     */
    private static final String BUNDLE_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String BUNDLE_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String BUNDLE_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String BUNDLE_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String BUNDLE_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String BUNDLE_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";

    /**
     * Scroll offset of the dialog's ScrollView. It is saved only while the dialog is showing and
     * reapplied after the description text is laid out.
     */
    private static final String BUNDLE_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String BUNDLE_START_PROGRESS_WHEN_REFRESH_ACTION_READY = "StartProgressWhenActionReady";
    /**
     * Keys for the refresh action flags and the expandable flag; restoring them keeps the Refresh
     * menu item and its progress state consistent after recreation.
     */
    private static final String BUNDLE_NEED_REFRESH_ACTION = "NeedRefreshAction";
    private static final String BUNDLE_LAST_BAD_HTML = "LastBad7Html";
    private static final String BUNDLE_GETTING_TRACKINFO = "GettingTrackInfo";
    private static final String BUNDLE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    private static final String BUNDLE_STATUS_TEXT = "StatusText";

    /**
     * Ids for managed dialogs. Showing the waiting dialog is what starts a fetch, because
     * onPrepareDialog launches the task; the result later shows DIALOG_TRACK_INFO.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_WAITING_FOR_TRACK_INFO = 3;

    // Context menu groups
    private static final int GROUP_SET_RINGTONE = 1;
    /**
     * Context menu group ids. Each menu entry uses the playlist position as its item id and one of
     * these groups as the action, and onContextItemSelected switches on the group.
     */
    private static final int GROUP_SET_NOTIFICATION = 2;
    private static final int GROUP_SET_ALARM = 3;
    private static final int GROUP_SHARE = 4;
    private static final int GROUP_TRACK_INFO = 6;
    private static final int GROUP_CACHE_AND_PLAY = 11;
    private static final int GROUP_DOWNLOAD_ITEM = 12;
    private static final int GROUP_CANCEL_DOWNLOAD = 13;
    private static final int GROUP_STREAM_ITEM = 14;
    private static final int GROUP_PLAY_ITEM = 15;
    private static final int GROUP_PAUSE_ITEM = 16;
    private static final int GROUP_STOP_ITEM = 17;
    private static final int GROUP_RESET_ITEM = 18;
    private static final int GROUP_DELETE_ITEM = 19;
    /**
     * Sentinel for a station index not yet resolved; onCreate replaces it with the default station
     * id.
     */
    private static final int STATION_UNDEFINED = -1;
    /**
     * Request codes used both for the runtime storage permission request and in
     * pendingRequestCode; onRequestPermissionsResult and setRingtoneWithPermission map each back
     * to a RingtoneManager type.
     */
    private static final int AUDIO_PERMISSION_REQUEST_SET_RINGTONE = 1;
    private static final int AUDIO_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int AUDIO_PERMISSION_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult resumes the pending
     * ringtone action only for this code.
     */
    private static final int WRITE_SETTINGS_PERMISSION_REQUEST_CODE = 50;
    /**
     * Cache file names given to AudioCacheService as soon as it connects, before the cache task
     * runs.
     */
    private static final String FILENAME_AUDIO_CACHE = "audio_cache.dat";
    private static final String FILENAME_STREAM_CACHE = "Radio86472_cache.dat";
    /**
     * Playlist file name passed to the manager for LOAD, SAVE and EXPAND, and to the reload intent
     * built for cache-and-play.
     */
    private static final String FILENAME_PLAYLIST = "Radio86472_playlist.json";
    /**
     * Shared preferences file holding the shuffle and repeat modes. It is separate from the
     * activity's own getPreferences file, which keeps the list position and player state.
     */
    private static final String AUDIO_PREFS_NAME = "net.mivorio.dev260045.app439106.AudioActivity";
    private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
    private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's private preferences, written by saveListState and read by
     * restoreScrollPosition.
     */
    private static final String PREF_LIST_INDEX = "listIndex";
    private static final String PREF_PLAYER_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";

    /**
     * Content view of the track info dialog, inflated in onCreateDialog; onPrepareDialog fills it
     * and onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched. It is saved in the bundle, and onPrepareDialog reads it to
     * choose and start the fetch task; null means no fetch is pending.
     */
    AudioItem pendingItem;
    /**
     * The running fetch task, kept so that cancelling the waiting dialog or destroying the
     * activity can cancel it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Compared by hasNewTrackHtml: a live stream whose uri equals this value gets no new station
     * lookup. Declared volatile, so a write from any thread is visible to main-thread reads.
     */
    volatile String lastBadHtml;
    /**
     * True while the track info dialog is meant to be visible; cleared by its OK button or by
     * cancelling, and saved across recreation.
     */
    boolean showingTrackInfo;
    private LocalBroadcastManager broadcastManager;
    private PlaylistManagerReceiver playlistReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Carry a ringtone request across the confirmation dialog, the permission prompt and the
     * settings screen. -1 in either means nothing is pending.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * The list shown by the adapter. It may be replaced by the playback service's own object when
     * both describe the same playlist, so the service and this screen then share one instance.
     */
    private Playlist playlist;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioService audioService;
    /**
     * serviceBound follows the connection callbacks; bindRequested stops onStart from calling
     * bindService a second time while a bind is still outstanding. onStop resets both after
     * unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    private ServiceConnection playbackConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service object, so calls below go straight to
            // the service in this process.
            Radio86472.this.audioService = (AudioService) ((ServiceBinder) service).reference.get();
            Radio86472.this.serviceBound = true;

            // Refreshes controls first, then reconciles playlists; a paused service playing this
            // list starts the blinking time display.
            Radio86472.this.updatePlaybackUi();
            if ((Radio86472.this.audioService != null) &&
                    Radio86472.this.isPlayingThisPlaylist() &&
                    (Radio86472.this.audioService.getState() == AudioService.PlaybackState.Paused)) {
                Radio86472.this.startBlinking();
            }
            if ((Radio86472.this.playlist != null) &&
                    (Radio86472.this.audioService != null)) {
                Playlist newPlaylist = Radio86472.this.audioService.getPlaylist();
                // A service with no playlist or an empty one is given this activity's list in the
                // else branch below.
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    // The service's playlist replaces this one only when both are the same
                    // playlist. The adopted object then carries the service's current index and
                    // playback state. When they differ, the activity keeps its own list and
                    // leaves the service's playlist alone.
                    if (Radio86472.this.playlist.isSameAs(newPlaylist)) {
                        Radio86472.this.playlist = newPlaylist;
                        // Each place that hands a playlist to the service also sets playerType to
                        // 3 and, in most places, turns restore state off; keep these together when
                        // changing either.
                        Radio86472.this.audioService.playerType = 3;
                        Radio86472.this.audioService.setRestoreState(false);
                        final AudioListAdapter adapter = (AudioListAdapter)
                                Radio86472.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    Radio86472.this.audioService.setPlaylist(Radio86472.this.playlist);
                    Radio86472.this.audioService.playerType = 3;
                    Radio86472.this.audioService.setRestoreState(false);
                }
                // A track index from the launching intent is played once the service exists, then
                // cleared so a later reconnect does not start it again. autoPlayPending alone
                // starts track 0.
                if (Radio86472.this.autoPlayTrack >= 0) {
                    Radio86472.this.playTrack(Radio86472.this.autoPlayTrack);
                    Radio86472.this.autoPlayTrack = -1;
                    Radio86472.this.autoPlayPending = false;
                } else if (Radio86472.this.autoPlayPending) {
                    Radio86472.this.playTrack(0);
                    Radio86472.this.autoPlayPending = false;
                }
            }

        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Only the flag is cleared; audioService keeps its last reference until onDestroy.
            Radio86472.this.serviceBound = false;
        }
    };
    /**
     * Background pass that reconciles cache records with the list; started when the cache service
     * connects and cancelled in onStop.
     */
    private Radio86472.PlaylistCacheTask cacheTask;
    /**
     * Station whose name is used in share text when nothing better is known.
     */
    int stationIndex = STATION_UNDEFINED;
    private CacheLoader pendingLoader;
    /**
     * On connect, points the cache service at its files, then starts PlaylistCacheTask, so the
     * task runs only once the service is bound.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            Radio86472.this.audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            Radio86472.this.cacheBound = true;
            // Both file calls come before the task starts, so the task reads records for the files
            // named here.
            Radio86472.this.audioCacheService.setCurrentFile(Radio86472.FILENAME_AUDIO_CACHE);
            Radio86472.this.audioCacheService.loadAndMerge(Radio86472.FILENAME_STREAM_CACHE);

            Radio86472.this.cacheTask = new PlaylistCacheTask();
            // The task keeps its own reference to this activity and reads its playlist and both
            // services from the background thread.
            Radio86472.this.cacheTask.activity = Radio86472.this;
            Radio86472.this.cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            Radio86472.this.cacheBound = false;
            // Loses the loader along with the connection so nothing holds a stale reference.
            Radio86472.this.pendingLoader = null;
        }
    };
    private AudioCacheService audioCacheService;
    private boolean cacheBound;
    /**
     * True when the resource list has entries the manager can expand. It selects loading versus
     * building in onCreate, controls saving in onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;
    private boolean autoPlayPending;
    private boolean retaining;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    // Blinks the elapsed time while playback is paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // The view may not be looked up yet, in which case the run does nothing and blinkState
            // stays put.
            if (Radio86472.this.currentTimeView != null) {
                if (Radio86472.this.blinkState) {
                    Radio86472.this.currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    Radio86472.this.currentTimeView.setVisibility(View.INVISIBLE);
                }
                Radio86472.this.blinkState = !Radio86472.this.blinkState;
            }
        }
    });
    /**
     * If showRefreshAction runs before the menu exists, refreshPending remembers it and
     * onCreateOptionsMenu expands the item once it is created.
     */
    private MenuItem refreshMenuItem;
    private boolean refreshPending;
    /**
     * Whether the Refresh item stays in the options menu; removed otherwise.
     */
    private boolean refreshNeeded;
    /**
     * One Toast is reused so a new message replaces the text of the one on screen instead of
     * queueing another.
     */
    private Toast toast = null;
    /**
     * Both colours are recomputed by applyToolbarColor, which onCreate calls with -1 to take them
     * from the toolbar theme.
     */
    private int foregroundColor = -536870913;
    private int accentColor = -536870913;
    /**
     * Reads the service position, shows it on the seek bar and time text, and reposts itself 1000
     * ms later only while the service reports playing, so the loop ends by itself on pause or
     * stop. A position of -1 shows 0:00.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio86472.this.audioService != null) {
                if (Radio86472.this.seekBar != null) {
                    int position = Radio86472.this.audioService.getPosition();
                    if (position != -1) {
                        Radio86472.this.seekBar.setProgress(position);
                        Radio86472.this.setTimeText(TimeFormatter.format(position));
                    } else {
                        Radio86472.this.seekBar.setProgress(position);
                        Radio86472.this.setTimeText("0:00");
                    }
                    if (Radio86472.this.audioService.isPlaying()) {
                        // Posting through the view runs the next update on the UI thread that owns
                        // the seek bar.
                        Radio86472.this.seekBar.postDelayed(Radio86472.this.progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the time text is updated, with the same repost rule.
                int position = Radio86472.this.audioService.getPosition();
                if (position != -1) {
                    Radio86472.this.setTimeText(TimeFormatter.format(position));
                } else {
                    Radio86472.this.setTimeText("0:00");
                }
                if (Radio86472.this.audioService.isPlaying()) {
                    Radio86472.this.currentTimeView.postDelayed(Radio86472.this.progressUpdater, 1000L);
                }
            }
        }
    };
    /**
     * Last text put in the title view; saved across recreation and compared against the no_track
     * string to decide whether the title should be cleared.
     */
    private String statusText;
    /**
     * Read from PodcastPreferences in each onStart.
     */
    private PlayerType playerMode = PlayerType.STREAM;
    /**
     * Gate both which context menu entries are added and whether a chosen entry is acted on; each
     * of these is private and assigned only here.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Keeps the Share item pinned to the toolbar with its own icon instead of removing it.
     */
    private boolean shareInMenu = true;
    /**
     * Track index from the launching intent's AutoPlayTrack extra; -1 means nothing to auto-play.
     */
    private int autoPlayTrack = -1;
    private boolean blinkState = false;
    private int toolbarColor;

    /**
     * Created on the thread that builds the activity, so posted runnables run on the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation recorded at creation.
     */
    private int lastRotation = -1;

    private static boolean initialized = true;

    /**
     * Shared by every instance of this screen to answer isParentReachable.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Builds share text as title, then artist, album and year in parentheses, then the uri for
     * links. Example: title Song, artist empty, album Hits, year 1999 gives Song (Hits, 1999). An
     * untitled item uses its uri; a null item gives an empty name.
     */
    private String nowPlayingText(AudioItem trackItem) {
        String nowPlayingText = "";
        if (trackItem != null) {
            if ((trackItem.title != null) && (trackItem.title.length() > 0)) {
                String title = trackItem.title;
                String artist = trackItem.artist;
                String album = trackItem.album;
                String year = trackItem.year;

                boolean haveArtist = (artist != null) && (artist.length() > 0);
                boolean haveAlbum = (album != null) && (album.length() > 0);
                boolean haveYear = (year != null) && (year.length() > 0);

                // Parentheses appear only when at least one of the three extra fields is
                // non-empty, and commas only between fields present.
                if (haveArtist || haveAlbum || haveYear) {
                    title += " (";

                    if (haveArtist) {
                        title += artist;
                        if (haveAlbum) {
                            title += ", " + album;
                        }
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveAlbum) {
                        title += album;
                        if (haveYear) {
                            title += ", " + year;
                        }
                    } else if (haveYear) {
                        title += year;
                    }
                    title += ")";
                }
                // Link items append their uri after a space so the shared text carries the
                // address.
                if (trackItem.isLink()) {
                    if (title.length() > 0) {
                        title += ' ';
                    }

                    title += trackItem.uri;
                }
                nowPlayingText = title;
            } else if ((trackItem.uri != null) &&
                    (trackItem.uri.length() > 0)) {
                nowPlayingText = trackItem.uri;
            }
        }
        // The result is always wrapped in the listening_to format, even when the name part is
        // empty.
        return getString(R.string.listening_to, nowPlayingText);
    }

    /**
     * Records the request, then either asks for the storage permission or acts at once. With the
     * permission missing, the rationale dialog or system prompt follows and the answer arrives in
     * onRequestPermissionsResult under the same request code; with it granted, setRingtone runs
     * now and pending state is cleared.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            // True when the user declined before, so a yes/no explanation is shown first.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showConfirmDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case Dialog.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode, which holds the
                                        // value passed in unless another request replaced it while
                                        // the dialog was open.
                                        ActivityCompat.requestPermissions(Radio86472.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case Dialog.BUTTON_NEGATIVE:
                                    default:
                                        // Declining or cancelling clears pending state so no later
                                        // result acts on it.
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Maps each request code to its RingtoneManager type; any other code does nothing.
            switch (requestCode) {
                case AUDIO_PERMISSION_REQUEST_SET_RINGTONE:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case AUDIO_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case AUDIO_PERMISSION_REQUEST_SET_ALARM_SOUND:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Sends a LOAD request to the manager service with the file name and the oldest acceptable
     * age. PlaylistManagerReceiver handles the PLAYLIST_LOADED and PLAYLIST_NOT_LOADED broadcasts
     * for this. 86400000 ms is 24 hours; 0 is passed while track info is involved.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent playlistIntent = new Intent(
                "net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.action.LOAD",
                null, this, /* package context, destination class */
                Radio86472_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        playlistIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(playlistIntent);
    }

    /**
     * The same listener serves both Yes and No, and tells them apart by the button id; the cancel
     * listener covers back and outside taps.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.no, listener);
        builder.setOnCancelListener(cancelListener);

        builder.create().show();
    }

    /**
     * Clears the task and pending item first so a recreation afterwards does not restart the
     * fetch. The UI work is posted because onPrepareDialog can call this while the waiting dialog
     * is still being prepared.
     */
    void showTrackInfo(AudioItem pendingItem, StationInfo callerInfo) {
        this.trackInfoTask = null;
        this.pendingItem = null;

        if (handler != null) {
            final StationInfo preliminaryInfo = callerInfo;
            final AudioItem item = pendingItem;

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removes the waiting dialog, fills the fields, starts the description at the
                    // top and shows the result dialog, in that order so onPrepareDialog finds the
                    // new text.
                    removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    fillTrackInfo(item, preliminaryInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    hasNewTrackHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the dialog fields from the item and optional station info. With station info the title
     * becomes item title, two line breaks, station title, and the station block lists status,
     * listeners, peak, maximum and bitrate, one per line. Artist, album and year are always
     * emptied, so their sections stay hidden.
     */
    private void fillTrackInfo(AudioItem item, StationInfo stationInfo) {
        String info;
        // StationInfo.empty() marks a failed lookup. In that case only the item title is shown, and
        // the station block stays empty and hidden.
        if ((stationInfo != null) && (stationInfo != StationInfo.empty())) {
            String eol = System.getProperty("line.separator");

            if (stationInfo.getTitle().length() > 0) {
                trackInfoTitle = item.title + eol + eol + stationInfo.getTitle();
            } else {
                trackInfoTitle = item.title;
            }

            final StringBuilder builder = new StringBuilder();

            // A non-zero status reads as online, zero as offline.
            builder.append(getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
            builder.append(eol);
            builder.append(getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_peak_listeners, stationInfo.peakListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_max_listeners, stationInfo.maxListeners));
            builder.append(eol);
            builder.append(getString(R.string.metadata_bitrate, stationInfo.bitrate));

            info = builder.toString();
        } else {
            trackInfoTitle = item.title;
            info = "";
        }

        trackInfoShoutcast = info;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * The pause button is shown only when playback is running and the service holds this playlist;
     * otherwise play is shown. Exactly one of the two is visible, and each button is looked up on
     * first use.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        final boolean isShowingPause = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isShowingPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isShowingPause) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False for a null uri or one equal to lastBadHtml, which makes onPrepareDialog skip the
     * network lookup and show empty station info.
     */
    private boolean hasNewTrackHtml(String html) {
        return ((html != null) && !html.equals(lastBadHtml));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and the file exists inside
     * the service's directory.
     */
    private boolean cachedFileExists(String fileName) {
        return (audioCacheService != null) &&
                (fileName != null) &&
                (fileName.length() > 0) &&
                new File(audioCacheService.getDirectory(), fileName).exists();
    }

    /**
     * Creates the adapter on first call or gives it the new list, then restores the saved scroll
     * row. A pending auto-play starts only if the service is stopped, or paused on a different
     * playlist, so ongoing playback is never replaced; the request is cleared either way.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86472));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        boolean isCurrentPlaylist;
        if (playlist != null && audioService != null) {
            // Example: autoPlayTrack 2 while the service is playing another list leaves that
            // playback alone and drops the request.
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() ||
                        (audioService.isPaused() && !isCurrentPlaylist)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    /**
     * Ignores null or empty messages; the single Toast is created on first use with empty text,
     * then reused.
     */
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

    /**
     * Hands the new list to the service while keeping its current track. If the service lists the
     * same tracks, only the state is copied. If the tracks differ and the lists are the same
     * playlist, the current index is found in the new list. A different service playlist with
     * different tracks makes the method return without changing the service.
     */
    private void syncServicePlaylist(Playlist newPlaylist) {
        if ((audioService != null) && (newPlaylist != null)) {
            final Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // The index only needs to be carried over when the service's tracks differ from
                // this list's. When they are the same, the service's own index already
                // applies.
                if (!currentPlaylist.hasSameContent(playlist)) {
                    // A different service playlist is left untouched. The service
                    // keeps playing its own list and is not switched to the new one.
                    if (!currentPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // When the service's index no longer points at its current item, the item is
                    // searched in the new list by equality, then by uri. Example: current item X
                    // moved from index 3 to 5 gives index 5.
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    if ((currentIndex == -1) ||
                            !AudioItem.same(currentPlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentTrack = audioService.getCurrentItem();
                        if (currentTrack != null) {
                            currentIndex = newPlaylist.indexOf(currentTrack);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentTrack.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index not found or out of range leaves the new list's own index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                // The new list takes the service's playback state before being installed, so rows
                // show the right state.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Applies the mode to this list and to the service's list, which can be different objects,
     * then saves the mode name with a synchronous commit and shows the message if given.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = ((audioService != null) ? audioService.getPlaylist() : null);
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_PLAYLIST_MODE, mode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes through the service's setter, then onto this list, then into the
     * preferences file, with the same optional message.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        SharedPreferences prefs = getPlayerPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Looks up the time view on first use; a missing view leaves the text unchanged.
     */
    private void setTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    /**
     * True whenever the service holds a playlist that isSameAs this one, whatever the playback
     * state; callers check playing or paused separately.
     */
    private boolean isPlayingThisPlaylist() {
        return ((audioService != null) &&
                (playlist != null) &&
                playlist.isSameAs(audioService.getPlaylist()));
    }

    /**
     * A colour of -1 means taking the text colour from the toolbar theme; if no theme resource is
     * found, the foreground keeps its previous value. The accent is the theme's secondary text
     * colour. Icons are tinted with SRC_IN, which replaces their colour and keeps their alpha.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeResId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeResId));
                foregroundColor = color;
            }
        } else {
            foregroundColor = color;
        }

        accentColor = foregroundColor;

        int themeResId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeResId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeResId), foregroundColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(foregroundColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(foregroundColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks, in order, mounted external storage, a valid row, a non-live item and, for ringtones
     * only, a phone; each failure shows a toast and stops. On success SetRingtoneService is
     * started with the item, folder and type, and its RINGTONE_SET and ERROR broadcasts go to
     * SetRingtoneReceiver.
     */
    private void setRingtone(int trackIndex, int type) {
        if (!isExternalStorageMounted()) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)),
                    Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = null;
        if (playlist != null) {
            if (playlist.isValidIndex(trackIndex)) {
                item = playlist.getItem(trackIndex);
            }
            if (item != null) {
                if (item.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                    getRingtoneTypeName(type)),
                            Toast.LENGTH_LONG).show();
                    return;
                }
                // Notification and alarm sounds are allowed without telephony, ringtones are not.
                if (!isPhoneAvailable() && (type == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    return;
                }
                Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                setRingtoneIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                setRingtoneIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                setRingtoneIntent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);

                startService(setRingtoneIntent);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the text even when the view is missing, so it is still saved in the bundle.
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

    private void startBlinking() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Restores visibility so the time is not left hidden mid-blink; does nothing before the time
     * view has been looked up.
     */
    private void stopBlinking() {
        if (blinker != null && currentTimeView != null) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Looks up the seek bar on first use, puts it at 0 and shows 0:00.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    /**
     * A swatch of -1 leaves the controls' background alone, while the text colour is applied in
     * every case.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarColor(textColor);
    }

    /**
     * Order matters: controls are inflated and wired, the list view is set up, the station is
     * resolved, saved state is restored, the launch extra is read, and only then is the playlist
     * source chosen, because that choice reads the restored track info flags.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86472_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // -1 is View.NO_ID, so the inflated root keeps the id from its own layout instead of
            // receiving a new one.
            stub.setInflatedId(-1);
            if (stub.inflate() == null) {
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
        // Row contents never change the RecyclerView's own size, which lets it skip relayout on
        // adapter updates.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only when still undefined, so an index set before onCreate is kept.
        if (stationIndex == STATION_UNDEFINED) {
            stationIndex = StationNameResolver.getDefaultStationId(this);
        }

        boolean trackInfoPending = false;

        if (savedInstanceState != null) {
            trackInfoPending = savedInstanceState.getBoolean(BUNDLE_SHOWING_TRACK_INFO);
            showingTrackInfo = trackInfoPending;
            lastBadHtml = savedInstanceState.getString(BUNDLE_LAST_BAD_HTML);

            // A saved pending item means a fetch was interrupted; it marks track info as pending
            // so onCreate demands a fresh playlist.
            pendingItem = (AudioItem) savedInstanceState.getParcelable(BUNDLE_GETTING_TRACKINFO);
            if (pendingItem != null) {
                trackInfoPending = true;
            }

            trackInfoTitle = savedInstanceState.getString(BUNDLE_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(BUNDLE_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(BUNDLE_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(BUNDLE_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(BUNDLE_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(BUNDLE_TRACK_INFO_DESCRIPTION);

            trackInfoScrollY = savedInstanceState.getInt(BUNDLE_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(BUNDLE_STATUS_TEXT);
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            refreshPending = savedInstanceState.getBoolean(BUNDLE_START_PROGRESS_WHEN_REFRESH_ACTION_READY);
            refreshNeeded = savedInstanceState.getBoolean(BUNDLE_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE);
        }
        Intent startingIntent = getIntent();
        // Extras are read only on a fresh start, so recreation does not auto-play again.
        if (startingIntent != null && savedInstanceState == null) {
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // When the manager is already loading the playlist, nothing is loaded here. The list
        // is filled by the manager's broadcasts.
        if (!Radio86472_PlaylistManager.isLoading(this)) {
            // Playlist is not being loaded - load it, or create it.

            // Is the playlist in assets expandable?
            playlistExpandable =
                    Playlist.isExpandable(this,
                            R.array.Radio86472_track_types,
                            R.array.Radio86472_track_files);

            if (playlistExpandable) {
                // The playlist can be refreshed, so the Refresh action is needed.
                refreshNeeded = true;

                // Load the saved playlist; if track info is being shown or
                // fetched, accept no saved copy at all.
                long playlistTooOldMS = 86400000L;
                if (showingTrackInfo || trackInfoPending) {
                    playlistTooOldMS = 0;
                }
                loadPlaylist(playlistTooOldMS);
            } else {
                // Playlist contains only non-expandable entries, so build it
                // directly from the resources.

                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // expandPlaylist builds with the same path, id and modes, so a list built here and
                // one from the manager describe the playlist alike.
                builder.path = "Radio86472/radio_playlist_26";
                builder = builder.fromResources(this,
                        R.array.Radio86472_track_files,
                        R.array.Radio86472_track_titles,
                        R.array.Radio86472_track_descriptions,
                        R.array.Radio86472_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = this.getClass().getName();
                playlist = builder.build();

                // No broadcast will follow for a list built here, so the adapter is filled at
                // once.
                refreshPlaylistAdapter();
            }
        } else {
            // After recreation the flags come from the bundle; on a fresh start they are
            // recomputed while the manager's load is still running.
            if (savedInstanceState == null) {
                playlistExpandable =
                        Playlist.isExpandable(this,
                                R.array.Radio86472_track_types,
                                R.array.Radio86472_track_files);
                refreshNeeded = playlistExpandable;
            }
            // An expansion already under way shows refresh progress, deferred through
            // refreshPending when the menu does not exist yet.
            if (Radio86472_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // -1 takes the initial colours from the toolbar theme until a swatch arrives.
        applyToolbarColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86472_activity_title);
    }

    /**
     * Yields radio_event.
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Pins Share to the toolbar when shareInMenu is set, else removes it. Refresh stays only when
     * refreshNeeded, and a progress request that came before the menu existed is applied here.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareInMenu) {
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
        if (refreshNeeded) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshPending) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;

            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Share builds text from the service's current track, else from this list's current item, else
     * from the station name. Refresh saves the scroll row and starts an expansion. Shuffle items
     * return false after acting, so the superclass also receives them; repeat items count as
     * handled only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean wasConsumed = true;

        switch (item.getItemId()) {
            case R.id.share:
                String nowPlayingText = "";
                if ((audioService != null) && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    // Service text equal to no_track is treated as no text. Example: text Song
                    // gives the listening_to wrapping of Song, followed by a space and the uri
                    // when the item is a link.
                    if ((trackTitle != null) && (trackTitle.length() > 0) && !trackTitle.equals(getString(R.string.no_track))) {
                        nowPlayingText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem trackItem = audioService.getCurrentItem();
                    if (trackItem != null && trackItem.isLink()) {
                        if (nowPlayingText.length() > 0) {
                            nowPlayingText += ' ';
                        }
                        nowPlayingText += trackItem.uri;
                    }
                } else if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    nowPlayingText = nowPlayingText(playlist.getCurrentItem());
                }
                // Text still empty falls back to the station name wrapped the same way.
                if (nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationIndex));
                }
                Intent shareIntent = new Intent("android.intent.action.SEND");
                shareIntent.setType("text/plain");
                shareIntent.putExtra("android.intent.extra.TEXT", nowPlayingText);
                startActivity(shareIntent);
                break;

            case R.id.refresh:
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;

            case R.id.goto_current_track:
                wasConsumed = true;

                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                wasConsumed = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                wasConsumed = false;
                break;
            case R.id.repeat_mode_single:
                wasConsumed = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    wasConsumed = true;
                }
                break;
            case R.id.repeat_mode_off:
                wasConsumed = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    wasConsumed = true;
                }
                break;
            case R.id.repeat_mode_all:
                wasConsumed = false;

                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    wasConsumed = true;
                }
                break;
            case R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                wasConsumed = true;
                break;
            default:
                wasConsumed = false;
                break;

        }
        return wasConsumed ? true : super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Back from the write-settings screen: granted resumes the pending request, which then
        // goes on to the storage permission check; refused clears it.
        if (requestCode == WRITE_SETTINGS_PERMISSION_REQUEST_CODE) {
            if (canWriteSettings()) {
                // Permission was granted. Go on to save the file.
                if ((pendingRequestCode != -1) && (pendingTrackIndex != -1)) {
                    setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The granted branch uses pendingTrackIndex saved before the prompt; in every case,
        // including codes passed to the superclass, pending state is cleared afterwards.
        switch (requestCode) {
            case AUDIO_PERMISSION_REQUEST_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case AUDIO_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case AUDIO_PERMISSION_REQUEST_SET_ALARM_SOUND:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Before Android 6 there is no write-settings check, so writing counts as allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A missing TelephonyManager counts as having a phone; only PHONE_TYPE_NONE reports none.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);

        return ((tm == null) ||
                (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Asks first, then opens the system write-settings screen for this package; the answer returns
     * to onActivityResult under request code 50. Declining or cancelling clears the pending
     * request.
     */
    private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showConfirmDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case Dialog.BUTTON_POSITIVE:
                                Intent permissionIntent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                Uri uri = Uri.parse("package:net.mivorio.dev260045.app439106");
                                permissionIntent.setData(uri);
                                startActivityForResult(permissionIntent, WRITE_SETTINGS_PERMISSION_REQUEST_CODE);
                                break;
                            case Dialog.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Name of the sound type for error toasts; any type other than ringtone, alarm or notification
     * throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        String name;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                name = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_ALARM:
                name = getString(R.string.alarm_sound);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                name = getString(R.string.notification_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }
        return name;
    }

    /**
     * Managed dialogs are created once per id and reused until removeDialog. The info dialog
     * stores its inflated view in trackInfoView; OK and cancel clear showingTrackInfo. The waiting
     * dialog is an indeterminate spinner whose cancel stops a running task.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        final AlertDialog.Builder builder;
        switch (id) {
            case DIALOG_TRACK_INFO:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title).setView(trackInfoView);
                builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showingTrackInfo = false;
                    }
                });
                builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        showingTrackInfo = false;
                    }
                });
                dialog = builder.create();
                break;

            case DIALOG_WAITING_FOR_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel removes the dialog only when a task exists, so the next show of
                        // this id builds a fresh dialog.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(DIALOG_WAITING_FOR_TRACK_INFO);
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

    /**
     * Runs before every show. For the info dialog each of five sections is hidden, with heading
     * and divider, when its text is empty. For the waiting dialog it starts the fetch, so each
     * show of that dialog launches a new task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case DIALOG_TRACK_INFO:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView trackText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (trackText != null) {
                        String titleText = trackInfoTitle;
                        // A null or empty title shows the track_has_no_title string instead.
                        if ((titleText == null) || (titleText.length() == 0)) {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        trackText.setText(titleText);
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist == null) || (trackInfoArtist.length() == 0)) {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    } else {
                        if (artistHeading != null) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (artistLine != null) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    }
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumLine = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum == null) || (trackInfoAlbum.length() == 0)) {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    } else {
                        if (albumHeading != null) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (albumLine != null) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    }
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearLine = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear == null) || (trackInfoYear.length() == 0)) {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    } else {
                        if (yearHeading != null) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (yearLine != null) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    }
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast == null) || (trackInfoShoutcast.length() == 0)) {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    } else {
                        if (shoutcastHeading != null) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastLine != null) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    }
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription == null) || (trackInfoDescription.length() == 0)) {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    } else {
                        if (descriptionHeading != null) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionLine != null) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (descriptionText != null) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);

                            ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                final ScrollView scrollView1 = scrollView;
                                // Scrolling is posted so it runs after the new description has
                                // been laid out; it is applied only when a description is shown.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView1.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                }
                break;

            case DIALOG_WAITING_FOR_TRACK_INFO:
                final AudioItem item = pendingItem;

                // The pending item can be gone after a recreation or a cancel. The dialog is then
                // removed in a post, with an error toast, because it cannot be dismissed while it
                // is being prepared.
                if (item == null) {
                    if (handler != null) {
                        handler.post(new Radio86472ErrorRunnable(this));
                    }
                    return;
                }

                // Live streams get station info from StreamInfoTask unless the uri equals the last
                // bad one, in which case empty station info is shown straight away.
                if (item.type.isLiveStream()) {
                    if (hasNewTrackHtml(item.uri)) {
                        pendingItem = item;

                        StreamInfoTask.DownloadListener stationInfoListener = new Radio86472DownloadListener(this, item);

                        StreamInfoTask streamInfoTask = new StreamInfoTask(stationInfoListener);
                        trackInfoTask = streamInfoTask;

                        streamInfoTask.execute(item.uri);
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    pendingItem = item;

                    TrackInfoCallback pageInfoListener = new Radio86472TrackInfoCallback(this, item);

                    // Bundled assets are read from the playlist folder. Example: folder radio and
                    // uri a.mp3 open radio/a.mp3. If opening fails, the task and pending item are
                    // cleared and a runnable is posted instead.
                    if (item.isAsset()) {

                        AssetInfoTask assetInfoTask = new AssetInfoTask(pageInfoListener);
                        trackInfoTask = assetInfoTask;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + '/' + fileName;
                            }
                            assetInfoTask.execute(getAssets().openFd(fileName));
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {

                                handler.post(new Radio86472TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is looked up by its uri with UrlInfoTask.
                        UrlInfoTask urlInfoTask = new UrlInfoTask(pageInfoListener);
                        trackInfoTask = urlInfoTask;

                        urlInfoTask.execute(item.uri);
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }
        final int vID = v.getId();
        // Play gives the service this list, replacing whatever it held, and asks it to play this
        // list's current index, or 0 with no list.
        if (vID == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent playIntent = new Intent(
                        audioService.getPlayAction(),
                        null, this,
                        audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX",
                        (playlist != null) ?
                                playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (vID == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (vID == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(),
                        null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (vID == R.id.prev) {
            // When the service holds this playlist, previous and next go to the service; otherwise
            // only this list's index moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(),
                        null, this, audioService.getClass());
                startService(prevIntent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vID == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(),
                        null, this, audioService.getClass());
                startService(nextIntent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (vID == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle starting from the current mode, and shows
            // which one is now on.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (vID == R.id.indicator_repeat) {
            // The repeat mode cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF,
            // starting from the playlist's mode.
            switch (playlist != null ? playlist.repeatMode : getRepeatMode()) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        // Negative positions, such as a row no longer bound to data, are ignored.
        if (position >= 0) {

            playTrack(position);
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // An invalid position leaves the menu empty. Every entry uses the position as its item id,
        // which onContextItemSelected reads back as the playlist index.
        if ((playlist != null) && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(GROUP_TRACK_INFO,
                        position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, GROUP_CANCEL_DOWNLOAD, GROUP_DOWNLOAD_ITEM, GROUP_CACHE_AND_PLAY, GROUP_DELETE_ITEM, GROUP_RESET_ITEM);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtone is offered only with telephony, matching the check in setRingtone.
            if (ringtoneAllowed && isPhoneAvailable()) {
                menu.add(GROUP_SET_RINGTONE,
                        position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationAllowed) {
                menu.add(GROUP_SET_NOTIFICATION,
                        position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(GROUP_SET_ALARM,
                        position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(GROUP_SHARE,
                        position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // An id of -1 is not one of these rows and goes to the superclass.
        int playlistIndex = item.getItemId();
        if (playlistIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case GROUP_TRACK_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        // Setting pendingItem before showDialog is required: onPrepareDialog reads
                        // it to start the fetch.
                        pendingItem = audioItem;
                        showDialog(DIALOG_WAITING_FOR_TRACK_INFO);
                    }
                }
                break;
            case GROUP_SET_RINGTONE:
                if (ringtoneAllowed) {
                    // Write-settings access is secured first; setRingtoneWithPermission then
                    // checks the storage permission.
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(
                                AUDIO_PERMISSION_REQUEST_SET_RINGTONE, playlistIndex);
                    } else {
                        // need Android 6 permission to save the file
                        requestWriteSettingsPermission(
                                AUDIO_PERMISSION_REQUEST_SET_RINGTONE, playlistIndex);
                    }
                }
                break;
            case GROUP_SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(AUDIO_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                playlistIndex);
                    } else {
                        requestWriteSettingsPermission(AUDIO_PERMISSION_REQUEST_SET_NOTIFICATION_SOUND,
                                playlistIndex);
                    }
                }
                break;
            case GROUP_SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(AUDIO_PERMISSION_REQUEST_SET_ALARM_SOUND,
                                playlistIndex);
                    } else {
                        requestWriteSettingsPermission(AUDIO_PERMISSION_REQUEST_SET_ALARM_SOUND,
                                playlistIndex);
                    }
                }
                break;
            case GROUP_SHARE:
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(playlistIndex);
                        if (audioItem != null) {
                            String shareText = nowPlayingText(audioItem);
                            // nowPlayingText wraps its result in listening_to, so the station-name
                            // fallback applies only if that format yields empty text.
                            if (shareText.length() == 0) {
                                shareText = getString(R.string.listening_to,
                                        StationNameResolver.getStationName(this, stationIndex));
                            }
                            shareIntent = new Intent("android.intent.action.SEND");
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra("android.intent.extra.TEXT", shareText);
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
            case GROUP_CACHE_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    // Only downloadable, non-live items can be cached. A PLAY intent for
                    // AudioService is built with the index, player type, playlist id, manager
                    // prefix, title and a pending reload request for the playlist, then wrapped in
                    // a PendingIntent for the cache service to send when the download completes.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // A fresh request code keeps this PendingIntent from matching, and so
                        // replacing, one made for another row.
                        final int requestCode = IdGenerator.nextId();

                        Playlist servicePlaylist = playlist;

                        final String title = audioItem.title;

                        final Intent playIntent = new Intent(
                                "net.mivorio.dev260045.app439106.audio.action.PLAY",
                                null, this, /* package context, destination class */
                                AudioService.class);

                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlistIndex);
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);

                        if (servicePlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID",
                                    servicePlaylist.id);
                        }

                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX",
                                Radio86472_PlaylistManager.getActionPrefix());

                        if ((title != null) && (!title.isEmpty())) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                        }

                        Intent retrievalIntent = Radio86472_PlaylistManager.createLoadIntent(this, FILENAME_PLAYLIST);

                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), retrievalIntent, 0));

                        PendingIntent autoPlayIntent = PendingIntent.getService(
                                this, requestCode, playIntent, 0);

                        if (autoPlayIntent != null) {
                            // The bound service gets the request directly; otherwise a DOWNLOAD
                            // intent with AUTOPLAY true starts the service with the same
                            // PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri,
                                        false,
                                        true,
                                        autoPlayIntent);
                            } else {
                                final Intent downloadIntent = new Intent(
                                        "net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);

                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", autoPlayIntent);

                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
                                    .show();
                        }
                    }
                }
                break;
            case GROUP_DOWNLOAD_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Downloads without auto-play go through an intent when the cache service
                        // is not bound, or through the service itself when it is.
                        if (audioCacheService == null) {
                            final Intent downloadIntent = new Intent(
                                    "net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);

                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                            downloadIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);

                            startService(downloadIntent);
                        } else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            case GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service; without it the selection is consumed and
                // nothing happens.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case GROUP_STREAM_ITEM:
            case GROUP_PLAY_ITEM:
                playTrack(playlistIndex);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                break;
            case GROUP_PAUSE_ITEM:
                // Pause and stop act only when the row is the current track of this playlist
                // inside the service.
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);

                    Intent pauseIntent = new Intent(audioService.getPauseAction(),
                            null, this, audioService.getClass());
                    startService(pauseIntent);
                }
                break;
            case GROUP_STOP_ITEM:
                if (audioService != null && playlist != null &&
                        playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(playlistIndex)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);

                    Intent stopIntent = new Intent(audioService.getStopAction(),
                            null, this, audioService.getClass());
                    startService(stopIntent);
                }
                break;
            case GROUP_RESET_ITEM:
                // For the service's current row, the player is released and saved progress set to
                // 0; for any other row only the progress is reset, and only with the cache service
                // bound. Rows are redrawn only when something changed.
                if (audioService != null && playlist != null) {
                    boolean changed = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) &&
                            playlist.isCurrent(playlistIndex)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);

                        audioService.releasePlayer();

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
                        }
                        changed = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(playlistIndex), 0);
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
            case GROUP_DELETE_ITEM:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(playlistIndex);
                    if (audioItem != null) {
                        // Deletion goes through a DELETE intent when the cache service is not
                        // bound, or directly when it is.
                        if (audioCacheService == null) {
                            final Intent deleteIntent = new Intent(
                                    "net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
                                    null, getApplicationContext(),
                                    AudioCacheService.class);
                            deleteIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI",
                                    audioItem.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retaining = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * The visible list row is saved on every pause so restoreScrollPosition can return to it.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveListState();
        retaining = false;
    }

    /**
     * Saves the first fully visible row, or 0 when none is fully visible, together with this
     * list's player state and current index, using a synchronous commit.
     */
    private void saveListState() {
        if (layoutManager == null) {
            return;
        }

        int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();

        if (listIndex == -1) {
            listIndex = 0;
        }
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putInt(PREF_LIST_INDEX, listIndex);
                if (playlist != null) {
                    editor.putString(PREF_PLAYER_STATE, playlist.playerState.name());
                    editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                }
                editor.commit();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * The pending item is written only when present, and the dialog scroll offset only while the
     * dialog is showing; the other fields are always written.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable(BUNDLE_GETTING_TRACKINFO, pendingItem);
        }
        bundle.putString(BUNDLE_LAST_BAD_HTML, lastBadHtml);
        bundle.putBoolean(BUNDLE_SHOWING_TRACK_INFO, showingTrackInfo);

        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(BUNDLE_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        bundle.putString(BUNDLE_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(BUNDLE_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(BUNDLE_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(BUNDLE_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(BUNDLE_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(BUNDLE_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        bundle.putBoolean(BUNDLE_START_PROGRESS_WHEN_REFRESH_ACTION_READY, refreshPending);
        bundle.putBoolean(BUNDLE_NEED_REFRESH_ACTION, refreshNeeded);
        bundle.putBoolean(BUNDLE_PLAYLIST_IS_EXPANDABLE, playlistExpandable);

        bundle.putString(BUNDLE_STATUS_TEXT, statusText);
    }

    /**
     * Binds the playback service with a START intent and the cache service, then registers the
     * three local receivers. Each receiver is registered only when its field is null, and onStop
     * nulls them, so registrations and unregistrations pair up.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerMode = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            final Intent playbackIntent = new Intent(
                    "net.mivorio.dev260045.app439106.audio.action.START",
                    null, this, AudioService.class);
            playbackIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(playbackIntent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {

            final IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");

            filter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            filter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");

            // Only in-app broadcasts through LocalBroadcastManager reach these receivers.
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (ringtoneReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();

            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }
        if (playlistReceiver == null) {
            final IntentFilter filter = new IntentFilter(
                    "net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistReceiver = new PlaylistManagerReceiver();

            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }
        // audioService survives unbinding in onStop, so the UI can refresh before the new
        // connection arrives.
        updatePlaybackUi();
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable playlist is written out before the activity stops, unless the manager
        // is already saving. A playlist built straight from resources is never saved.
        if (playlistExpandable &&
                !Radio86472_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        // The cache task is cancelled before unbinding, and its loop checks isCancelled between
        // rows.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }
        if (serviceBound) {
            unbindService(playbackConnection);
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
        // Cleared so the next setTrackTitle or seek update looks the views up again;
        // updatePlaybackUi rewrites the title only while trackTitleView is null.
        trackTitleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Stops a running fetch and drops the pending item so nothing shows a dialog on a
        // destroyed activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * The list is handed to the manager through a static setter before startService, so it is in
     * place when the SAVE intent is delivered.
     */
    private void savePlaylist() {
        Intent playlistIntent = new Intent(
                "net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.action.SAVE",
                null, this, /* package context, destination class */
                Radio86472_PlaylistManager.class);
        playlistIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        Radio86472_PlaylistManager.setCurrentPlaylist(playlist);
        startService(playlistIntent);
    }

    /**
     * Collapses the refresh action view and forgets any deferred request.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshPending = false;
    }

    /**
     * Expands the refresh action view now, or records the request for onCreateOptionsMenu when the
     * menu item does not exist yet.
     */
    private void showRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            refreshPending = false;
        } else {
            refreshPending = true;
        }
    }

    /**
     * Acts only when the service holds this playlist. It shows the position, or 0:00 without a
     * current track, starts the progress loop while playing and sets the play and pause buttons.
     */
    private void updatePlaybackUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is refreshed only while trackTitleView is null, which holds after
                // onStop and after playTrack clears it.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                final int currentPos = audioService.getPosition();
                setTimeText((currentPos != -1) ?
                        TimeFormatter.format(currentPos) : "0:00");
                if (audioService.isPlaying() && (currentTimeView != null)) {
                    currentTimeView.postDelayed(progressUpdater, 1000);
                }
            } else {
                setTimeText("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Installs a list built with this screen's path, id and modes as the manager's current list
     * and sends the resource array ids to expand, asking for a save afterwards. Refresh progress
     * shows until PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
     */
    private void expandPlaylist() {
        final Intent expandIntent = new Intent(
                "net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.action.EXPAND",
                null,
                getApplicationContext(), /* package context */
                Radio86472_PlaylistManager.class); /* destination class */

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86472/radio_playlist_26";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();

        Radio86472_PlaylistManager.setCurrentPlaylist(playlist);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86472_track_files);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86472_track_titles);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86472_track_descriptions);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86472_track_types);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", FILENAME_PLAYLIST);
        expandIntent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        showRefreshAction();
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists are refreshed: last status EXPANDED expands again, SAVED reloads
        // with the 24 hour limit, and any other status does nothing.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus lastFetchStatus = Radio86472_PlaylistManager.getStatus(this);
            if (lastFetchStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (lastFetchStatus == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    private SharedPreferences getPlayerPrefs() {
        return getSharedPreferences(AUDIO_PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Takes this list's mode, else the service's, else SEQUENTIAL; the saved preference is not
     * read here.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else {
                mode = ((audioService != null) ?
                        audioService.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL);
            }
        }
        return mode;
    }

    /**
     * Always OFF, so each list installed by PlaylistManagerReceiver starts with repeat off.
     */
    private Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Scrolls to the row saved by saveListState, or row 0 when none was saved.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);

        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Sets this list's index first, then looks the item up through the adapter. Playback starts
     * only with both the item and the service present; otherwise only the index changes. Without a
     * binding the play intent is also used to bind, and onServiceConnected then refreshes the UI.
     */
    private void playTrack(int trackIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(trackIndex);
        }

        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        final AudioItem trackItem = (adapter != null) ?
                (AudioItem) adapter.getItem(trackIndex) : null;

        if ((trackItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);

            Intent playIntent = new Intent(
                    audioService.getPlayAction(),
                    /* class loader */null,
                    this,
                    audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
            startService(playIntent);

            // Forces updatePlaybackUi to rewrite the title for the new track.
            trackTitleView = null;

            if (!serviceBound) {
                bindRequested = true;
                bindService(playIntent, playbackConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlaybackUi();
            }
        }
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Every broadcast is ignored unless the service holds this playlist.
            if (!isPlayingThisPlaylist()) {
                return;
            }

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // Preparing already shows the pause button and zeroes the time; Stopped resets the
                // seek bar and clears the title unless it shows no_track; Playing refreshes
                // everything; Paused starts blinking. Rows are redrawn after every state change.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updatePlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The seek bar, when looked up, follows the broadcast position; the time text
                    // always does.
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    final int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // Empty text shows no_track. Non-empty text is replaced by an empty title when the
                // service is stopped and the title is not no_track, matching what Stopped does.
                if ((nowPlayingText == null) || (nowPlayingText.length() == 0)) {
                    nowPlayingText = getString(R.string.no_track);
                } else if ((audioService != null)
                        && (audioService.getState() == AudioService.PlaybackState.Stopped)
                        && (statusText != null) &&
                        !statusText.equals(getString(R.string.no_track))) {
                    nowPlayingText = "";
                }
                setTrackTitle(nowPlayingText);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // Error messages replace the track title; a missing message leaves it as is.
                String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Handles manager results. LOADED adopts the manager's list, applies repeat OFF and the
     * shuffle mode read from the list shown before, reconciles with the service, redraws, saves,
     * and re-installs it in the service when allowed. NOT_LOADED starts an expansion. EXPANDED
     * does the same as LOADED without saving and hides progress.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean useServicePlaylist = false;
            Playlist newPlaylist = null;

            String action = intent.getAction();

            if ("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // This is computed before the playlist field is replaced, so it compares against
                // the old list. It is true when the service has no playlist, or when its playlist
                // is the same playlist as the list shown before the load.
                useServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Read before playlist is replaced, so the shuffle mode comes from the list shown
                // before the load.
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio86472_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    savePlaylist();

                    // Install again when the service had no list or the previous one, so the
                    // service holds this exact object after syncServicePlaylist.
                    if (useServicePlaylist) { // Target was null or the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updatePlaybackUi();

                    if ((audioService != null) &&
                            isPlayingThisPlaylist() &&
                            (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startBlinking();
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                useServicePlaylist = ((audioService != null) && ((audioService.getPlaylist() == null) ||
                        audioService.getPlaylist().isSameAs(playlist)));

                final Playlist.RepeatMode repeatMode = getRepeatMode();
                final Playlist.ShuffleMode shuffleMode = getPlaylistMode();

                newPlaylist = Radio86472_PlaylistManager.getCurrentPlaylist();

                if (newPlaylist != null) {
                    playlist = newPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    if (useServicePlaylist) { // Target was null or the same playlist
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.Radio86472.PlaylistManager.broadcast.ERROR".equals(action)) {
                String message = null;
                final PlaylistStatus status;

                message = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (message != null) {
                    // The status string is turned into a PlaylistStatus; only ERROR_EXPANDING has
                    // an effect here, hiding refresh progress.
                    status = PlaylistStatus.valueOf(message);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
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

    /**
     * Background pass that brings cache records in line with files on disk and with the service's
     * playback. It returns a Boolean telling whether any record changed, and onPostExecute redraws
     * the rows on the main thread when it did.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Radio86472 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;

            // Without a list or a bound cache service there is nothing to check, and false means
            // no redraw.
            if (activity.playlist == null) {
                return false;
            }

            if (activity.audioCacheService == null) {
                return false;
            }
            // The first flag gates whether cached files count as present; the second gates
            // starting queued downloads.
            final boolean wifiAvailable = NetworkState.isCachingEnabled();
            final boolean wifiPreferred = NetworkState.isPreCachingEnabled();

            if (activity.audioService != null) {
                boolean isCurrentPlaylist =
                        activity.playlist.isSameAs(activity.audioService.getPlaylist());
                // When the service plays another list, activeItem is the empty item, so no row
                // counts as the current track.
                final AudioItem activeItem =
                        isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                CacheItem.CacheState cacheState;

                for (int i = 0, size = activity.playlist.size();
                     (i < size) && !isCancelled();
                     ++i) {

                    final AudioItem item =
                            activity.playlist.getItem(i);
                    if (item != null) {
                        final String itemURI = item.uri;

                        final boolean isCurrentTrack = item.isSameTrack(activeItem);
                        if (activity.audioCacheService.contains(itemURI)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getItem(itemURI);
                            // A permanent entry is demoted when its file is gone. It is also
                            // demoted when caching is off, because hasPermanentCache
                            // requires both conditions.
                            if (cacheItem.cached) {
                                boolean hasPermanentCache = wifiAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);

                                if (!hasPermanentCache) {
                                    activity.audioCacheService.setComplete(itemURI, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean hasCachedItem = wifiAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);

                                if (hasCachedItem) {
                                    activity.audioCacheService.setComplete(itemURI, true);
                                } else {
                                    activity.audioCacheService.setState(itemURI, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            cacheState = cacheItem.state;
                            // Queued downloads start only when pre-caching is on, and never for
                            // live streams or local items.
                            if (wifiPreferred && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((cacheState == CacheItem.CacheState.PLAYING) ||
                                    (cacheState == CacheItem.CacheState.STREAMING)) {
                                if (!isCurrentPlaylist || !isCurrentTrack) {
                                    activity.audioCacheService.setState(itemURI,
                                            CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current track's record mirrors the service: streaming while playing
                        // gives STREAMING, other playback PLAYING, pause PAUSED; any other state
                        // leaves it unchanged and not counted as a change.
                        if (isCurrentPlaylist && isCurrentTrack) {
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.audioCacheService.setState(
                                            itemURI,
                                            CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.audioCacheService.setState(
                                            itemURI,
                                            CacheItem.CacheState.PLAYING);
                                }
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setState(
                                        itemURI,
                                        CacheItem.CacheState.PAUSED);
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            } else {
                for (int i = 0, size = activity.playlist.size();
                     (i < size) && !isCancelled();
                     ++i) {
                    AudioItem item = activity.playlist.getItem(i);
                    if (item != null) {
                        String itemURI = item.uri;
                        if (activity.audioCacheService.contains(itemURI)) {
                            final CacheItem cacheItem =
                                    activity.audioCacheService.getItem(itemURI);
                            if (cacheItem.cached) {
                                boolean hasPermanentCache = wifiAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);

                                if (!hasPermanentCache) {
                                    activity.audioCacheService.setComplete(itemURI, false);
                                } else {
                                    // A permanent entry whose file still exists needs no change,
                                    // so the loop goes on without marking one.
                                    continue;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {

                                boolean hasCachedItem = wifiAvailable &&
                                        activity.cachedFileExists(cacheItem.fileName);

                                if (hasCachedItem) {
                                    activity.audioCacheService.setComplete(itemURI, true);
                                } else {
                                    activity.audioCacheService.setState(itemURI, CacheItem.CacheState.NONE);
                                }
                            } else {
                                continue;
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onPostExecute(Object result) {
            // Redraws only when the task was not cancelled, something changed and the list view
            // still exists.
            Boolean changedObj = (Boolean) result;
            if ((isCancelled() == false) && changedObj.booleanValue() &&
                    (activity.recyclerView != null)) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
