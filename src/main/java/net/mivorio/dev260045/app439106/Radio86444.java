/*
 * Shows a list of radio stations, drives an audio playback service through intents, and keeps the
 * list, the now-playing bar and per-item cache states in step with that service and an audio cache
 * service. onStart binds both services and registers three local broadcast receivers, and onStop
 * undoes all of it. When the playback service connects, the activity's playlist is matched against
 * the service's and any pending autoplay runs. Loading, expanding and saving the playlist go
 * through a separate playlist manager service, whose results come back as broadcasts to
 * PlaylistManagerReceiver. Playback changes come back to AudioServiceReceiver, which updates the
 * title, time, seek bar and play/pause buttons. The context menu adds track info (fetched by
 * background tasks into a dialog), sharing, sounds gated by permissions, and cache actions, while
 * CacheSyncTask checks cache records against files on disk.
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

public class Radio86444 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {


    private static boolean sEnabled = true;
    /**
     * One checker shared by every instance of this activity; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Yields "radio_event": "Radio" lower-cased is "radio", then the suffix is appended.
     */
    private static String getEventName() {
        return ("Radio").toLowerCase() + "_event";
    }

    /**
     * Name of the preferences file that setShuffleMode and setRepeatMode write to. The list
     * position and saved player state go to the activity's own getPreferences file instead.
     */
    private static final String AUDIO_PREFERENCES_NAME = "net.mivorio.dev260045.app439106.AudioActivity";
    private static final String KEY_PLAYLIST_PREF = "PLAYLIST_MODE";
    private static final String KEY_REPEAT_MODE = "REPEAT_MODE";
    /**
     * Keys in the activity's own preferences, written by saveListPosition; only KEY_LIST_INDEX is
     * read back, by restoreListPosition.
     */
    private static final String KEY_LIST_INDEX = "listIndex";
    private static final String KEY_SAVED_PLAYER_STATE = "playerState";
    private static final String KEY_SAVED_CURRENT_TRACK = "currentTrack";
    /**
     * Bundle keys for the track-info dialog and the status line, written in onSaveInstanceState
     * and read back in onCreate.
     */
    private static final String KEY_SHOWING_TRACK_INFO = "ShowingTrackInfo";
    private static final String KEY_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String KEY_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String KEY_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String KEY_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String KEY_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String KEY_TRACK_INFO_DESC = "TrackInfoDescription";
    private static final String KEY_TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    private static final String KEY_STATUS_TEXT = "StatusText";

    /**
     * Bundle keys for the playlist and refresh-animation flags, so a recreated activity knows
     * whether the refresh action and its spinner are still needed.
     */
    private static final String KEY_PLAYLIST_EXPANDABLE = "PlaylistIsExpandable";
    private static final String KEY_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
    private static final String KEY_NEED_REFRESH_ACTION = "NeedRefreshAction";

    /**
     * Bundle keys for the item whose info was being fetched and for the last string compared in
     * hasNewBadHtml.
     */
    private static final String KEY_GETTING_TRACK_INFO = "GettingTrackInfo";
    private static final String KEY_LAST_BAD7_HTML = "LastBad7Html";
    /**
     * Ids for showDialog, which onCreateDialog and onPrepareDialog switch on: 2 is the info
     * dialog, 3 the progress dialog shown while info is fetched.
     */
    private static final int TRACK_INFO_DIALOG_ID = 2;
    private static final int GETTING_TRACK_INFO_DIALOG_ID = 3;

    /**
     * Each value serves as the context-menu group id, the runtime-permission request code and the
     * pending request type, so one number goes from the menu through the permission callbacks to
     * setRingtoneFromItem: 1 ringtone, 2 notification, 3 alarm.
     */
    private static final int READ_STORAGE_REQUEST_RINGTONE = 1;
    private static final int READ_STORAGE_REQUEST_NOTIFICATION_SOUND = 2;
    private static final int READ_STORAGE_REQUEST_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen, matched in onActivityResult.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Written into audioService.playerType and sent as the PLAYER_TYPE extra each time this
     * activity hands a playlist or play request to the service.
     */
    private static final int PLAYER_TYPE_STREAM = 3;

    /**
     * Toolbar swatch color last applied to the controls bar by onToolbarSwatchReady; it keeps its
     * old value when -1 arrives.
     */
    private int swatchColor;
    private String statusText;

    /**
     * Set from the binder in onServiceConnected and cleared in onDestroy; nearly every playback
     * path checks it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True while cacheConnection is bound; guards bindService in onStart and unbindService in
     * onStop.
     */
    private boolean cacheBound;
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Running cache reconciliation, started when the cache service connects and cancelled in
     * onStop.
     */
    private CacheSyncTask syncTask;
    /**
     * Inflated body of the track-info dialog, kept so that onPrepareDialog and onSaveInstanceState
     * can reach its fields and scroll view.
     */
    private View trackInfoView;

    /**
     * Track-info dialog contents, filled by fillStreamTrackInfo, saved and restored through the
     * bundle, and shown by onPrepareDialog; trackInfoScrollY keeps the dialog's scroll offset
     * across recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; onPrepareDialog reads it to pick the fetch task, and it is
     * cleared once the result arrives or the fetch is cancelled.
     */
    AudioItem pendingTrackItem;
    TrackInfoTask trackInfoTask;
    /**
     * Compared against a stream URI by hasNewBadHtml; it is restored from the bundle in onCreate.
     */
    volatile String lastBadHtml;

    /**
     * True when the station list comes from the playlist manager rather than straight from
     * resources; it decides the loading path in onCreate, the reload in onRestart and the save in
     * onStop.
     */
    private boolean playlistExpandable;
    private boolean playFirstPending;
    private boolean retainedForConfigChange;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    private MenuItem refreshMenuItem;
    /**
     * Set when the refresh spinner was asked for before the options menu existed;
     * onCreateOptionsMenu starts the spinner once the refresh item is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the refresh action stays in the options menu; it is true for expandable playlists.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    private CacheLoader cacheRequest;

    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * -1 until onCreate fills it from StationNameResolver; the share actions then use it to name a
     * station when no track text is available.
     */
    int defaultSwatch = -1;

    /**
     * A permission flow in progress: the request type (1 to 3) and the list position it applies
     * to. Both are -1 when nothing is pending, and every outcome path resets them.
     */
    private int pendingPermissionRequest = -1;
    private int pendingPermissionType = -1;

    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    private Toast toast = null;
    /**
     * Both start at 0xdfffffff and are replaced by applyThemeColor once the toolbar theme or
     * swatch yields a color.
     */
    private int themeColor = 0xdfffffff;
    private int accentColor = 0xdfffffff;

    /**
     * serviceBound is set on connect; serviceBinding is set when bindService is called, so onStart
     * does not bind a second time while a connection is still pending.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    /**
     * With the values set here the context menu offers sharing but not the ringtone, notification
     * or alarm entries, and onContextItemSelected checks the same flags again.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;

    private boolean shareMenuAllowed = true;
    /**
     * Phase of the pause blink: the blinker shows the time when this is true, hides it when false,
     * then flips it.
     */
    private boolean timeBlinkVisible = false;

    /**
     * Created when the activity is constructed, on the main thread, so runnables posted here touch
     * views on the UI thread.
     */
    private final Handler uiHandler = new Handler();

    /**
     * Display rotation recorded in onCreate.
     */
    private int lastRotation = -1;

    /**
     * Index of a track to start as soon as both playlist and service are ready, taken from the
     * launching intent's "AutoPlayTrack" extra; -1 means none. onServiceConnected or refreshList
     * uses it up, whichever runs with both ready first.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The service object is read through the binder's reference field; the checks below
            // still allow for it being null.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            updateNowPlayingUi();
            // A paused track on this list resumes the blinking time display after reconnection, as
            // the Paused broadcast would have done.
            if ((audioService != null) && isPlayingThisPlaylist()
                    && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                startTimeBlink();
            }
            // Matches the two playlists. If the service holds a non-empty list that isSameAs this
            // one, the activity adopts the service's instance so both share one current index and
            // state. If the service holds nothing or an empty list, this list is handed to it. A
            // different non-empty list in the service is left playing.
            if ((playlist != null) && (audioService != null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                if ((currentPlaylist != null) && (currentPlaylist.size() != 0)) {
                    if (playlist.isSameAs(currentPlaylist)) {
                        playlist = currentPlaylist;
                        audioService.playerType = PLAYER_TYPE_STREAM;
                        audioService.setRestoreState(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(currentPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    audioService.setRestoreState(false);
                }
                // An explicit autoplay index wins over playFirstPending; returning here means the
                // first track is not also started.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    playFirstPending = false;
                    return;
                }
                if (playFirstPending) {
                    playTrack(0);
                    playFirstPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag changes; audioService keeps its last reference until onDestroy clears
            // it.
            serviceBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The cache service's working file is set and the stored cache file is merged into it
            // before the sync task runs, so the task sees the merged records.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86444_cache.dat");

            // The task reads the playlist, services and views through this back-reference rather
            // than through an outer-class reference.
            syncTask = new CacheSyncTask();
            syncTask.activity = Radio86444.this;
            syncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // Dropping the request keeps a later step from using a loader tied to the lost
            // connection.
            cacheRequest = null;
        }
    };

    // Toggles the current time text on and off while playback is paused.
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                // Each tick shows or hides the time and then flips the phase, so the text
                // alternates once per tick.
                if (timeBlinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Refreshes the seek bar and time text, then reposts itself one second later for as long as
     * the service reports playing, so the loop ends by itself on pause or stop. A position of -1
     * means none is known and shows "0:00". The seek bar branch posts on the seek bar and returns;
     * otherwise it posts on the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000L);
                    }
                    return;
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    currentTimeView.postDelayed(this, 1000L);
                }
            }
        }
    };

    /**
     * Builds the "listening to" text for an item. With a title, artist, album and year are
     * appended in parentheses, comma-separated and skipping empty ones: title "Jazz", artist "A",
     * no album, year "1999" gives "Jazz (A, 1999)". A live stream then gets a space and its URI
     * appended. With no title the URI alone is used, unbracketed, and a null item gives the format
     * with an empty argument.
     */
    private String buildNowPlayingText(AudioItem item) {
        if (item != null) {
            String trackName = "";
            String title = item.title;
            if ((title == null) || (title.length() <= 0)) {
                String filename = item.uri;
                if ((filename != null) && (filename.length() > 0)) {
                    trackName = item.uri;
                }
            } else {
                trackName = title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = ((artist != null) && (artist.length() > 0));
                boolean hasAlbum = ((album != null) && (album.length() > 0));
                boolean hasYear = ((year != null) && (year.length() > 0));
                if (hasArtist || hasAlbum || hasYear) {
                    trackName += " (";
                    if (hasArtist) {
                        trackName += artist;
                        if (hasAlbum) {
                            trackName += ", " + album;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        trackName += album;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                }
                // Only the titled branch reaches item.type; the untitled branch already shows the
                // URI.
                if (item.type.isLiveStream()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }

            }
            return getString(R.string.listening_to, trackName);
        }
        return getString(R.string.listening_to, "");
    }

    /**
     * Second step of setting a sound, run once write-settings access is held. The request type and
     * position are recorded first, so the permission callbacks can find them after the system
     * dialog returns. Without external-storage write permission it either explains first (when
     * Android says a rationale is due) or asks directly. With the permission it sets the sound now
     * and clears the pending state.
     */
    private void setSoundAfterPermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The stored request type is the request code, so
                                        // onRequestPermissionsResult can tell which sound type was
                                        // asked for.
                                        ActivityCompat.requestPermissions(Radio86444.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingPermissionRequest);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        // A refusal in the rationale dialog drops the pending
                                        // request, so a later write-settings result cannot resume
                                        // it.
                                        pendingPermissionRequest = -1;
                                        pendingPermissionType = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                pendingPermissionRequest = -1;
                                pendingPermissionType = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestType);
            }
        } else { // Permission is granted for Write External Storage - try setting the ringtone
            switch (requestType) {
                case READ_STORAGE_REQUEST_RINGTONE:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                case READ_STORAGE_REQUEST_NOTIFICATION_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case READ_STORAGE_REQUEST_ALARM_SOUND:
                    setRingtoneFromItem(position, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionRequest = -1;
            pendingPermissionType = -1;
        }
    }

    /**
     * Below API 23 write-settings access comes with installation, so this is true; from 23 on it
     * is the user's per-app grant from Settings.System.canWrite.
     */
    private boolean canWriteSettings() {
        boolean permissionGranted = true;
        if (Build.VERSION.SDK_INT >= 23) {
            permissionGranted = Settings.System.canWrite(this);
        }
        return permissionGranted;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case READ_STORAGE_REQUEST_RINGTONE: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case READ_STORAGE_REQUEST_NOTIFICATION_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case READ_STORAGE_REQUEST_ALARM_SOUND: {
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtoneFromItem(pendingPermissionType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionType = -1;

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if ((pendingPermissionRequest != -1) && (pendingPermissionType != -1)) {
                        setSoundAfterPermission(pendingPermissionRequest, pendingPermissionType);
                    }
                } else {
                    pendingPermissionRequest = -1;
                    pendingPermissionType = -1;
                }
                break;
        }
        // Every request code, including WRITE_SETTINGS_REQUEST, is passed on to the superclass
        // too.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument; back
     * or outside taps go to the cancel listener instead.
     */
    private void showPermissionDialog(String prompt,
                                      DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(prompt)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener)
                .create().show();
    }

    /**
     * Checks run in this order: storage mounted, playlist present, position valid, item found, not
     * a live stream, and for ringtones a phone present. Each failure shows its own toast. On
     * success SetRingtoneService is started with the item, the playlist folder and the
     * RingtoneManager type; its results come back as the broadcasts SetRingtoneReceiver listens
     * for.
     */
    private void setRingtoneFromItem(int position, int ringtoneType) {
        if (isExternalStorageMounted()) {
            AudioItem item = null;
            if (playlist != null) {
                if (playlist.isValidIndex(position)) {
                    item = playlist.getItem(position);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                                getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }


    private static boolean isExternalStorageMounted() {
        // "mounted" is the value of Environment.MEDIA_MOUNTED, so read-only or missing storage
        // counts as not mounted.
        return ("mounted".equals(Environment.getExternalStorageState()));
    }

    /**
     * Maps a RingtoneManager type to its display name for toasts; any other value throws
     * IllegalArgumentException. Callers in this class pass only the three types handled here.
     */
    private String getRingtoneTypeName(int type) {
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
    }

    /**
     * A device counts as phone-less only when TelephonyManager reports PHONE_TYPE_NONE; a missing
     * TelephonyManager is treated as having a phone.
     */
    private boolean hasPhone() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return ((telephonyManager == null) ||
                (telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE));
    }

    /**
     * Collapsing the refresh action view ends the spinner. Clearing the deferred flag keeps a
     * later onCreateOptionsMenu from starting it again.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        startProgressWhenReady = false;
    }

    /**
     * One Toast is reused, so a quick run of shuffle or repeat messages replaces the text on
     * screen instead of queueing a toast each. Null or empty messages are ignored.
     */
    private void showToast(String message) {
        if ((message != null) && (message.length() > 0)) {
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
     * True when the string is non-null and differs from lastBadHtml; a null lastBadHtml makes any
     * non-null string count as new. For live streams, true starts a stream-info fetch and false
     * shows empty station info at once.
     */
    private boolean hasNewBadHtml(String html) {
        if ((html != null) &&
                (!html.equals(lastBadHtml))) {
            return true;
        }
        return false;
    }

    /**
     * The cache record holds a file name relative to the cache service's directory; an unbound
     * service or an empty name counts as no file.
     */
    private boolean hasCachedFile(String path) {
        return (audioCacheService != null) && (path != null) && (path.length() > 0)
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    private void startTimeBlink() {
        if (blinker != null) {
            blinker.start();
        }
    }

    /**
     * Stopping also forces the time visible, so a stop that lands in a hidden phase does not leave
     * the time blank.
     */
    private void stopTimeBlink() {
        if ((blinker != null) && (currentTimeView != null)) {
            blinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * The seek bar is looked up again when onStop has dropped the cached reference.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }


    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86444_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                // 1000 × 60 × 60 × 24 = 86,400,000 ms, which fits in an int before widening to
                // long.
                final long MAX_AGE = (1000 * 60 * 60 * 24); // 1 day
                loadPlaylist(MAX_AGE);
            }
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause clears
        // the mark.
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Shows pause only when the service is playing and playing this activity's list, otherwise
     * play; with isPlaying true but another list in the service, play shows. The buttons are
     * looked up lazily, as onCreate may have found none.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean isVisible = (isPlaying && isPlayingThisPlaylist());
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isVisible) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isVisible) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * False without a bound service; otherwise true when this list isSameAs the service's list.
     */
    private boolean isPlayingThisPlaylist() {
        if (audioService != null) {
            return (playlist != null && playlist.isSameAs(audioService.getPlaylist()));
        }
        return false;
    }

    /**
     * A themeColor of -1 means take the text color of the toolbar theme; if that theme attribute
     * is missing, the previous themeColor stays. The accent becomes the theme's secondary text
     * color when the attribute exists. The play, pause and stop icons are tinted and the title and
     * time text colored with themeColor.
     */
    private void applyThemeColor(int themeColor) {
        if (themeColor == -1) {
            int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                themeColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeAttr));
                this.themeColor = themeColor;
            }
        } else {
            this.themeColor = themeColor;
        }
        accentColor = this.themeColor;
        int themeAttr = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeAttr != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeAttr), this.themeColor);
        }

        ImageView imgPlay = (ImageView) findViewById(R.id.play);
        if (imgPlay != null) {
            imgPlay.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView imgPause = (ImageView) findViewById(R.id.pause);
        if (imgPause != null) {
            imgPause.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null) {
            titleView.setTextColor(this.themeColor);
        }
        TextView timeView = (TextView) findViewById(R.id.time_current);
        if (timeView != null) {
            timeView.setTextColor(this.themeColor);
        }
        ImageView imgStop = (ImageView) findViewById(R.id.stop);
        if (imgStop != null) {
            imgStop.setColorFilter(this.themeColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int accentColor) {
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColor(accentColor);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the scroll position on every pause, so the list reopens where it was left.
        saveListPosition();
        retainedForConfigChange = false;
    }

    @Override
    public void onDestroy() {
        // Cancelling the info fetch and dropping the pending item keeps a late result from showing
        // a dialog for an activity that is gone.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrackItem != null) {
            outState.putParcelable(KEY_GETTING_TRACK_INFO, pendingTrackItem);
        }
        outState.putString(KEY_LAST_BAD7_HTML, lastBadHtml);

        outState.putBoolean(KEY_SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                // The scroll offset is read from the live view at save time, because the field is
                // only refreshed here and reset to 0 when the dialog opens.
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(KEY_TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }

        outState.putString(KEY_TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(KEY_TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(KEY_TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(KEY_TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(KEY_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(KEY_TRACK_INFO_DESC, trackInfoDescription);

        outState.putBoolean(KEY_START_PROGRESS_WHEN_READY, startProgressWhenReady);
        outState.putBoolean(KEY_NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(KEY_PLAYLIST_EXPANDABLE, playlistExpandable);

        outState.putString(KEY_STATUS_TEXT, statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * The playlist's mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaybackMode() {
        Playlist.ShuffleMode shuffle = null;
        if (shuffle == null) {
            if (playlist != null) {
                shuffle = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffle = audioService.getShuffleMode();
            } else {
                shuffle = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffle;
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences(AUDIO_PREFERENCES_NAME, Context.MODE_PRIVATE);
    }

    /**
     * Acts only when the service plays this list. With a current track it shows the position and,
     * while playing, starts the one-second progress loop; without one it shows "0:00". The title
     * is fetched only when no title view is cached; playTrack clears that cache so the new track's
     * text is loaded. The buttons are updated last.
     */
    private void updateNowPlayingUi() {
        if ((audioService != null) && isPlayingThisPlaylist()) {
            boolean isValidTrack = audioService.hasCurrentTrack();
            if (isValidTrack) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                if (position != -1) {
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    setCurrentTimeText("0:00");
                }
                if (audioService.isPlaying()) {
                    if (currentTimeView != null) {
                        final long WAIT_MSECS = 1000;
                        currentTimeView.postDelayed(progressUpdater, WAIT_MSECS);
                    }
                }
            } else {
                setCurrentTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Creates the adapter on first call and later only swaps its playlist, keeping scroll state.
     * The saved scroll position is reapplied, then a pending autoplay index or play-first request
     * is tried; see the comment below for when it starts.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        int listResID = R.layout.audio_list_row_radio86444;
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, listResID));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                // A pending play request starts only when the service is stopped, or paused on a
                // different list; a paused service on the same list is not taken over. Either way
                // the request is used up.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (playFirstPending) {
                boolean isSameList = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameList)) {
                    playTrack(0);
                }
            } else { return; }
            playFirstPending = false;
        }
    }

    /**
     * The time view is found lazily, since the controls come from an inflated stub and onStop does
     * not keep it.
     */
    private void setCurrentTimeText(String timeStr) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeStr);
        }
    }

    /**
     * The text is also kept in statusText, which goes into the bundle and is used in Stopped
     * handling to tell a blank title from the "no track" text.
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
     * Makes position the playlist's current index, then reads the item through the adapter and
     * does nothing if none is there. With a service it hands over the playlist and sends a play
     * intent carrying the index. If the service is not yet bound it binds with the same intent;
     * otherwise it refreshes the now-playing bar.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(position);
        }
        if (item != null) {
            // Signal the "player" that it needs to start playing our new station.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = PLAYER_TYPE_STREAM;
                audioService.setRestoreState(false);

                Intent onPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                startService(onPlayIntent);
                // Forces updateNowPlayingUi to load the new track's title rather than keep the old
                // text.
                trackTitleView = null;

                if (!serviceBound) {
                    serviceBinding = true;
                    bindService(onPlayIntent, audioConnection, Context.BIND_AUTO_CREATE);
                } else {
                    updateNowPlayingUi();
                }
            }
        }
    }

    // Takes over the incoming playlist's current track from the playlist the service is playing.
    private void syncServicePlaylist(Playlist incoming) {
        // Runs only with both a service and an incoming list, and acts on the service's list only
        // when it has one.
        if ((audioService != null) && (incoming != null)) {
            Playlist currentPlaylist = audioService.getPlaylist();
            if (currentPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's list differs in content from the activity's list but isSameAs
                // the incoming one, the service's current track is carried over. A service list of
                // other content and identity returns at once and keeps its list.
                if (!currentPlaylist.hasSameContent(playlist)) {
                    if (!currentPlaylist.isSameAs(incoming)) {
                        return;
                    }
                    int currentIndex = currentPlaylist.getCurrentIndex();
                    // The service's stored index is trusted only if the item there is the one
                    // actually playing; otherwise the playing item is looked up in the incoming
                    // list, first as an item and then by URI. Example: index 4 holds a different
                    // item, so a match at index 2 by URI becomes the incoming current index.
                    if ((currentIndex == -1) ||
                            !AudioItem.same(currentPlaylist.getItem(currentIndex),
                                    audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = incoming.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = incoming.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index of -1, or one past the incoming list's end, leaves the incoming
                    // current index unchanged.
                    if (incoming.isValidIndex(currentIndex)) {
                        incoming.setCurrentIndex(currentIndex);
                    }
                }
                // The incoming list takes the service's live state, so later saves record whether
                // it was playing or paused.
                incoming.playerState = audioService.getState();
            }
            audioService.setPlaylist(incoming);
            audioService.playerType = PLAYER_TYPE_STREAM;
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this,
                    AudioService.class);
            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            audioFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            setRingtoneFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }

        updateNowPlayingUi();

    }

    /**
     * Registered in onStart for the set-ringtone service's RINGTONE_SET and ERROR broadcasts.
     */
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
     * Follows the playlist manager. LOADED and EXPANDED adopt the manager's current list, while
     * NOT_LOADED starts an expansion from resources. ERROR with ERROR_EXPANDING stops the refresh
     * spinner. Only LOADED saves the adopted list again, and only EXPANDED ends the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the field is replaced, so it compares the service's list with
                // the old one; a service with no list also counts as a match.
                boolean isPlayingSamePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                // The adopted list takes repeat OFF and the current shuffle mode, as read from the
                // old list or the service.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist p = Radio86444_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Hands the service's current track to the new list before the adapter shows
                    // it, so the playing row stays marked.
                    syncServicePlaylist(playlist);
                    refreshList();
                    savePlaylist();
                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                    updateNowPlayingUi();
                    // A paused track on this list restarts the blinking time display after the
                    // list is replaced.
                    if ((audioService != null) && isPlayingThisPlaylist()
                            && (audioService.getState() == AudioService.PlaybackState.Paused)) {
                        startTimeBlink();
                    }
                }

            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

                boolean isPlayingSamePlaylist = ((audioService != null) &&
                        ((audioService.getPlaylist() == null) ||
                                audioService.getPlaylist().isSameAs(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaybackMode();
                Playlist p = Radio86444_PlaylistManager.getCurrentPlaylist();
                if (p != null) {
                    playlist = p;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshList();
                    if (isPlayingSamePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_STREAM;
                    }
                }
                stopRefreshAnimation();

            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusStr = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    // valueOf throws IllegalArgumentException for a status name that
                    // PlaylistStatus lacks.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusStr);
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


    /**
     * Ignores every broadcast unless the service is playing this activity's list, so another
     * list's playback does not touch this screen.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlayingSamePlaylist = isPlayingThisPlaylist();
            if (!isPlayingSamePlaylist) {
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String stateStr = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateStr);
                switch (state) {
                    // A new track is starting: its title is shown, the pause button appears,
                    // blinking ends and the progress resets to zero.
                    case Preparing: // (playback has been requested)
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopTimeBlink();
                        // On stop the title is blanked, except when it already reads "no track".
                        if (statusText != null && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateNowPlayingUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    default:
                        break;
                }
                // After any state change the list is redrawn so row indicators match the new
                // state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                // The broadcast position updates the seek bar when one is cached; either way the
                // time text shows the formatted value, 0 if the extra is missing.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormatter.format(position));
                } else {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String msg = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // Empty or missing text becomes the "no track" string. Non-empty text is replaced
                // by a blank while the service is stopped and the title is not already "no track",
                // so a stopped player shows no stale title.
                if ((msg == null) || (msg.length() == 0)) {
                    msg = getString(R.string.no_track);
                } else
                if (audioService != null) {
                    AudioService.PlaybackState state = audioService.getState();
                    if  ((state == AudioService.PlaybackState.Stopped) &&
                            (statusText != null) && (!statusText.equals(getString(R.string.no_track)))) {
                        msg = "";
                    }
                }
                setTrackTitle(msg);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // Error text from the service goes in the title line; a broadcast without a
                // message leaves it unchanged.
                String msg = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (msg != null) {
                    setTrackTitle(msg);
                }
            }
        }

    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }

    }

    @Override
    public void onClick(View v) {
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_STREAM;
                    Intent onPlayIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    int index = 0;
                    if (playlist != null) {
                        // Starts at the list's current index, 0 without a playlist.
                        index = playlist.getCurrentIndex();
                    }
                    onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
                    onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                    startService(onPlayIntent);

                    getEventName();
                    getActivityTitleForAnalytics();

                }
            } else if (id == R.id.pause) {
                if (audioService != null) {
                    final String END_ACTION = audioService.getPauseAction();
                    Intent onPauseIntent = new Intent(END_ACTION, null, this, audioService.getClass());
                    startService(onPauseIntent);
                }
            } else if (id == R.id.stop) {
                if (audioService != null) {
                    final String END_ACTION = audioService.getStopAction();
                    Intent onPlayIntent = new Intent(END_ACTION, null, this, audioService.getClass());
                    startService(onPlayIntent);
                }
            } else if (id == R.id.prev) {
                if (isPlayingThisPlaylist()) {
                    final String END_ACTION = audioService.getPreviousAction();
                    Intent onPlayIntent = new Intent(END_ACTION, null, this, audioService.getClass());
                    startService(onPlayIntent);
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    final String END_ACTION = audioService.getNextAction();
                    Intent onPlayIntent = new Intent(END_ACTION, null, this, audioService.getClass());
                    startService(onPlayIntent);
                } else if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (id == R.id.indicator_shuffle) {
                if (getPlaybackMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                            getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                            getString(R.string.audio_shuffle_is_off));
                }
            } else if (id == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onStop() {
        // Saves an expandable list unless the manager is mid-save or mid-expansion, cancels the
        // sync task, unbinds both services, and unregisters and nulls each receiver so onStart
        // recreates it. Cached title and seek bar views are dropped, so they are looked up again
        // after restart.
        super.onStop();
        if (playlistExpandable) {
            if (!Radio86444_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }
        if (syncTask != null) {
            syncTask.cancel(true);
            syncTask = null;
        }
        // Both binding flags are cleared so the next onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }


    /**
     * The manager gets the list through its static setCurrentPlaylist before the service starts,
     * as the intent carries only the file name.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.SAVE", null, this,
                Radio86444_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86444_playlist.json");
        Radio86444_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved list file if it is no older than maxAgeMillis. The
     * outcome comes back as LOADED or NOT_LOADED, and NOT_LOADED leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.LOAD", null, this,
                Radio86444_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86444_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    private void expandPlaylist() {
        // Registers an empty playlist shell with the path, modes and id, then asks the manager to
        // fill it from four resource arrays of files, titles, descriptions and types, and to save
        // it afterwards. The refresh spinner runs until EXPANDED or an expansion error arrives.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86444.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86444_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86444/radio_playlist_8";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaybackMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist p = builder.build();
        Radio86444_PlaylistManager.setCurrentPlaylist(p);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86444_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86444_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86444_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86444_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86444_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared checker with the key "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86444_activity_title);
    }

    @Override
    protected void setContentView() {
        // Uses the shared audio layout; onCreate inflates the station controls into its stub.
        setContentView(R.layout.audio_main);
    }


    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86444_activity_title);

        // The stub is filled with the station controls. With NO_ID as the inflated id, the
        // inflated root keeps the id from its own layout.
        ViewStub musicControlSection = (ViewStub) findViewById(R.id.music_controls);
        if (musicControlSection != null) {
            musicControlSection.setLayoutResource(R.layout.radio_controls);
            musicControlSection.setInflatedId(View.NO_ID);
            View inflatedView = musicControlSection.inflate();
            if (inflatedView == null) {
                musicControlSection.setVisibility(View.GONE);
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
        recyclerView.setHasFixedSize(true);

        // use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (defaultSwatch == -1) {
            defaultSwatch = StationNameResolver.getDefaultStationId(this);
        }

        boolean hasTrackInfoState;
        // A pending fetch item counts as track-info state even when the dialog was not showing.
        // This moves the load age to zero below.
        if (savedInstanceState != null) {
            hasTrackInfoState = savedInstanceState.getBoolean(KEY_SHOWING_TRACK_INFO);
            showingTrackInfo = hasTrackInfoState;
            lastBadHtml = savedInstanceState.getString(KEY_LAST_BAD7_HTML);
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable(KEY_GETTING_TRACK_INFO);
            if (pendingTrackItem != null) {
                hasTrackInfoState = true;
            }

            trackInfoTitle = savedInstanceState.getString(KEY_TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(KEY_TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(KEY_TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(KEY_TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(KEY_TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(KEY_TRACK_INFO_DESC);
            trackInfoScrollY = savedInstanceState.getInt(KEY_TRACK_INFO_SCROLL_Y, 0);

            statusText = savedInstanceState.getString(KEY_STATUS_TEXT);
            if (statusText != null) {
                // Restores the title line from the saved text, before any service broadcast
                // arrives.
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean(KEY_START_PROGRESS_WHEN_READY);
            needRefreshAction = savedInstanceState.getBoolean(KEY_NEED_REFRESH_ACTION);
            playlistExpandable = savedInstanceState.getBoolean(KEY_PLAYLIST_EXPANDABLE);
        } else {
            hasTrackInfoState = false;
        }

        Intent intent = getIntent();
        // The autoplay index is read only on a fresh launch, so a recreated activity does not
        // start the track again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        playFirstPending = false;
        // When the manager is already loading (for example after a rotation) nothing new starts
        // and the broadcast receiver adopts the result. Otherwise an expandable list is loaded,
        // with a one-day age limit, or 0 when track-info state exists. A fixed list is built
        // straight from the resource arrays and shown at once.
        boolean loadingFromService = Radio86444_PlaylistManager.isLoading(this);
        if (!loadingFromService) {
            int playlistResource = R.array.Radio86444_track_files;
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86444_track_types,
                    playlistResource);
            if (playlistExpandable) {
                needRefreshAction = true;
                long maxAge = (!showingTrackInfo && !hasTrackInfoState) ?
                        (1000 * 60 * 60 * 24) : 0; // 1 day
                loadPlaylist(maxAge);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86444/radio_playlist_8";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio86444_track_files,
                        R.array.Radio86444_track_titles, R.array.Radio86444_track_descriptions,
                        R.array.Radio86444_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getPlaybackMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshList();
            }
        } else {
            // Already loading.  Next step handled by broadcast receiver.
            if (savedInstanceState == null) {
                int playlistResource = R.array.Radio86444_track_files;
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86444_track_types,
                        playlistResource);
                // On a fresh launch during a load, the refresh action appears only for an
                // expandable list; after recreation the saved flag is kept.
                needRefreshAction = playlistExpandable;

            }
            // An expansion still running from before recreation restarts the spinner, or defers it
            // until the menu exists.
            if (Radio86444_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        // Hardware volume keys adjust the music stream on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this,
                (LinearLayout) findViewById(R.id.contentAdLayout));

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 takes the theme color from the toolbar theme until a swatch arrives.
        applyThemeColor(-1);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        if (shareMenuAllowed) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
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
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean itemHandled = false;
        int id = item.getItemId();
        if (id == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            itemHandled = true;
        } else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                itemHandled = true;
            }
        } else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                itemHandled = true;
            }
        } else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                itemHandled = true;
            }
        } else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (id == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (id == R.id.share) {
            String trackName = "";
            // With a current track in the service, the share text is its now-playing text (unless
            // empty or "no track"), plus the URI for a live stream.
            if ((audioService != null) && audioService.hasCurrentTrack()) {
                String msg = audioService.getNowPlayingText();
                if ((msg != null) && (msg.length() > 0) && (!msg.equals(getString(R.string.no_track)))) {
                    trackName = getString(R.string.listening_to, msg);
                }
                AudioItem item1 = audioService.getCurrentItem();
                if (item1 != null) {
                    if (item1.type.isLiveStream()) {
                        if (trackName.length() > 0) {
                            trackName += " ";
                        }
                        trackName += item1.uri;
                    }
                }
            } else {
                // Without a service track, the list's current item supplies the text through
                // buildNowPlayingText.
                if ((playlist != null) && (playlist.getCurrentIndex() != -1)) {
                    AudioItem item1 = playlist.getCurrentItem();
                    trackName = buildNowPlayingText(item1);
                }

            }
            // With no other text, the share names the default station resolved from defaultSwatch.
            if (trackName.length() == 0) {
                trackName = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultSwatch));
            }
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, trackName);
            startActivity(intent);
            itemHandled = true;
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
            itemHandled = true;
        } else if (id == R.id.refresh) {
            // The scroll position is saved before re-expanding, so refreshList can return to it
            // once the new list arrives.
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();

            itemHandled = true;
        }
        return itemHandled || super.onOptionsItemSelected(item);
    }

    /**
     * Records the first fully visible row, or 0 when none is, plus the list's player state and
     * current index. commit writes synchronously, so the values are on disk before the call
     * returns.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int listPosition = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listPosition == -1) {
                listPosition = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(KEY_LIST_INDEX, listPosition);
                    if (playlist != null) {
                        editor.putString(KEY_SAVED_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(KEY_SAVED_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Scrolls to the saved row, or row 0 if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listPosition = prefs.getInt(KEY_LIST_INDEX, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listPosition);
            }
        }
    }

    /**
     * With the refresh item present the spinner starts now; otherwise the flag defers it to
     * onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean startDeferred = true;
        if (refreshMenuItem != null) {
            startDeferred = false;
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        }
        startProgressWhenReady = startDeferred;
    }

    /**
     * The mode is set on this list and on the service's list, which can be the same object, then
     * stored under KEY_PLAYLIST_PREF. A non-empty message is shown as a toast.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist p = null;
        if (audioService != null) {
            p = audioService.getPlaylist();
        }
        if (p != null) {
            p.shuffleMode = shuffleMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_PLAYLIST_PREF, shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The service is told through its own setter, the list field is set, and the mode is stored
     * under KEY_REPEAT_MODE. Menu items pass null, so they change the mode without a toast.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(KEY_REPEAT_MODE, repeatMode.name());
                editor.commit();
            }
        }

        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dlg = null;
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dlg = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                ProgressDialog progDialog = new ProgressDialog(this);
                dlg = progDialog;
                progDialog.setMessage(getString(R.string.getting_track_info));
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            // Removing the progress dialog makes the next showDialog create a
                            // fresh one, which runs the fetch in onPrepareDialog again.
                            removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                        }
                    }
                });
                break;
            default:
                dlg = super.onCreateDialog(id);
                break;
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG_ID:
                if (showingTrackInfo && (trackInfoView != null)) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String title = getString(R.string.track_has_no_title);
                        if ((trackInfoTitle != null) && (trackInfoTitle.length() > 0)) {
                            title = trackInfoTitle;
                        }
                        titleText.setText(title);
                    }
                    View headerLayout = trackInfoView.findViewById(R.id.artist_heading);
                    View lineLayout = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if (artistText != null) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (artistText != null) {
                            artistText.setVisibility(View.GONE);
                        }
                    }
                    headerLayout = trackInfoView.findViewById(R.id.album_heading);
                    lineLayout = trackInfoView.findViewById(R.id.album_line);
                    TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if (albumText != null) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (albumText != null) {
                            albumText.setVisibility(View.GONE);
                        }
                    }
                    headerLayout = trackInfoView.findViewById(R.id.year_heading);
                    lineLayout = trackInfoView.findViewById(R.id.year_line);
                    TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if (yearText != null) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (yearText != null) {
                            yearText.setVisibility(View.GONE);
                        }
                    }
                    headerLayout = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineLayout = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (shoutcastText != null) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }
                    headerLayout = trackInfoView.findViewById(R.id.description_heading);
                    lineLayout = trackInfoView.findViewById(R.id.description_line);
                    TextView descText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.VISIBLE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.VISIBLE);
                        }
                        if (descText != null) {
                            descText.setText(trackInfoDescription);
                            descText.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted runnable so it runs after
                            // layout, once the new text gives the scroll view its height.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headerLayout != null) {
                            headerLayout.setVisibility(View.GONE);
                        }
                        if (lineLayout != null) {
                            lineLayout.setVisibility(View.GONE);
                        }
                        if (descText != null) {
                            descText.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            case GETTING_TRACK_INFO_DIALOG_ID:
                // A live stream whose URI is new to hasNewBadHtml gets a StreamInfoTask; otherwise
                // it shows empty station info at once. Other items use AssetInfoTask for bundled
                // assets and UrlInfoTask for the rest. Each started task is kept in trackInfoTask
                // so cancel and onDestroy can stop it.
                final AudioItem item = pendingTrackItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (hasNewBadHtml(item.uri)) {
                            pendingTrackItem = item;
                            StreamInfoTask task = new StreamInfoTask(
                                    new Radio86444$15(this, item));
                            trackInfoTask = task;
                            task.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, StationInfo.empty());
                        return;
                    }
                    pendingTrackItem = item;
                    TrackInfoCallback listener = new Radio86444$16(this, item);
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String urlFile = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The asset path is the playlist folder plus the URI: folder "music"
                            // and URI "a.mp3" give "music/a.mp3"; a null or empty folder leaves
                            // "a.mp3".
                            String path = ((folder != null) && !"".equals(folder)) ? folder + "/" + urlFile : urlFile;
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException ioe) {
                            // When the asset cannot be opened, the fetch state is cleared and the
                            // follow-up runs through the UI handler.
                            ioe.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Radio86444$17(this, item));
                            }
                            return;
                        }
                    }
                    UrlInfoTask task = new UrlInfoTask(listener);
                    trackInfoTask = task;
                    task.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item, a follow-up is posted to the UI handler.
                if (uiHandler != null) {
                    uiHandler.post(new Radio86444$18(this));
                }
                break;
        }
    }

    /**
     * Called with a fetch result. The fetch state is cleared at once, and the dialog swap runs on
     * the UI handler: progress dialog removed, fields filled, scroll reset to the top, info dialog
     * shown.
     */
    void showTrackInfo(final AudioItem item, final StationInfo stationInfo) {
        trackInfoTask = null;
        pendingTrackItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    fillStreamTrackInfo(item, stationInfo);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG_ID);
                    hasNewBadHtml(item.uri);
                }

            });
        }
    }

    /**
     * With real station info the title becomes the item title, two line separators and the station
     * title when that title is non-empty. The station text lists status, current and unique
     * listeners, peak, maximum and bitrate on separate lines. Without info only the item title is
     * used. Artist, album and year are blanked, and the description comes from the item.
     */
    private void fillStreamTrackInfo(AudioItem item, StationInfo stationInfo) {
        String infoText;
        // empty() is compared by reference, so only that exact placeholder counts as no info.
        if ((stationInfo != null) && (stationInfo != StationInfo.empty())) {
            String sep = System.getProperty("line.separator");
            trackInfoTitle = (stationInfo.getTitle().length() > 0) ? item.title + sep + sep + stationInfo.getTitle() :
                    item.title;
            // Any non-zero status reads as online, 0 as offline.
            String status = getString(
                    stationInfo.status != 0 ? R.string.metadata_status_online :
                            R.string.metadata_status_offline);
            infoText = status + sep +
                    getString(R.string.metadata_current_listeners,
                            Integer.valueOf(stationInfo.currentListeners), Integer.valueOf(stationInfo.uniqueListeners)) + sep +
                    getString(R.string.metadata_peak_listeners, Integer.valueOf(stationInfo.peakListeners)) + sep +
                    getString(R.string.metadata_max_listeners, Integer.valueOf(stationInfo.maxListeners)) + sep +
                    getString(R.string.metadata_bitrate, Integer.valueOf(stationInfo.bitrate));
        } else {
            trackInfoTitle = item.title;
            infoText = "";
        }
        trackInfoShoutcast = infoText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indexes, such as a row no longer bound to a position, are ignored.
        if (index < 0) {
            return;
        }
        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, 13, 12, 11, 19, 18);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneAllowed) {
                if (hasPhone()) {
                    menu.add(READ_STORAGE_REQUEST_RINGTONE, position, 0,
                            R.string.audio_context_menu_ringtone);
                }
            }
            if (notificationAllowed) {
                menu.add(READ_STORAGE_REQUEST_NOTIFICATION_SOUND, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (alarmAllowed) {
                menu.add(READ_STORAGE_REQUEST_ALARM_SOUND, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }


    }

    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        AudioItem item;
        int id = menuItem.getItemId();
        if (id != -1) {
            int group = menuItem.getGroupId();
            if (group == 6) {
                // The item goes in pendingTrackItem, so the progress dialog's prepare step knows
                // what to fetch.
                if (playlist != null) {
                    item = playlist.getItem(id);
                    if (item != null) {
                        pendingTrackItem = item;
                        showDialog(GETTING_TRACK_INFO_DIALOG_ID);
                    }
                }
            } else {
                switch (group) {
                    // A sound entry first needs write-settings access, then storage permission.
                    // Without the first, the system screen is opened and the flow resumes in
                    // onActivityResult.
                    case READ_STORAGE_REQUEST_RINGTONE:
                        if (ringtoneAllowed) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(READ_STORAGE_REQUEST_RINGTONE, id);
                            } else {
                                requestWriteSettingsPermission(READ_STORAGE_REQUEST_RINGTONE, id);
                            }
                        }
                        break;
                    case READ_STORAGE_REQUEST_NOTIFICATION_SOUND:
                        if (notificationAllowed) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(READ_STORAGE_REQUEST_NOTIFICATION_SOUND,
                                        id);
                            } else {
                                requestWriteSettingsPermission(
                                        READ_STORAGE_REQUEST_NOTIFICATION_SOUND, id);
                            }
                        }
                        break;
                    case READ_STORAGE_REQUEST_ALARM_SOUND:
                        if (alarmAllowed) {
                            if (canWriteSettings()) {
                                setSoundAfterPermission(READ_STORAGE_REQUEST_ALARM_SOUND, id);
                            } else {
                                requestWriteSettingsPermission(READ_STORAGE_REQUEST_ALARM_SOUND,
                                        id);
                            }
                        }
                        break;
                    case 4:
                        // Shares one row's text, falling back to the default station name; a
                        // missing playlist or item shows a toast instead.
                        if (shareAllowed) {
                            int errorToast = -1;
                            Intent shareIntent = null;
                            if (playlist != null) {
                                AudioItem item1 = playlist.getItem(id);
                                if (item1 != null) {
                                    String trackName = buildNowPlayingText(item1);
                                    if (trackName.length() == 0) {
                                        trackName = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultSwatch));
                                    }
                                    shareIntent = new Intent(Intent.ACTION_SEND);
                                    shareIntent.setType("text/plain");
                                    shareIntent.putExtra(Intent.EXTRA_TEXT, trackName);
                                } else {
                                    errorToast = R.string.error_could_not_get_selected_item;
                                }
                            } else {
                                errorToast = R.string.error_no_playlist;
                            }
                            if (shareIntent != null) {
                                startActivity(shareIntent);
                            } else if (errorToast != -1) {
                                Toast.makeText(this, errorToast, Toast.LENGTH_LONG).show();
                            }

                        }
                        break;
                    // Downloads a non-live item and plays it when done. A PLAY intent carries the
                    // index, player type, playlist id, manager prefix, title and a pending intent
                    // to reload the saved list. It is wrapped in a PendingIntent and given to the
                    // bound cache service, or, unbound, sent in a DOWNLOAD intent with autoplay
                    // on.
                    case 11: {
                        if (playlist != null) {
                            item = playlist.getItem(id);
                            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                // A fresh request code for each PendingIntent keeps Android from
                                // treating intents that differ only in extras as the same one.
                                final int uid = IdGenerator.nextId();
                                Playlist p = playlist;
                                String trackName = item.title;
                                Intent onPlayIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY",
                                        null, this, AudioService.class);
                                onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", id);
                                onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", PLAYER_TYPE_STREAM);
                                if (p != null) {
                                    onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", p.playlistId);
                                }
                                String prefix = Radio86444_PlaylistManager.getActionPrefix();
                                onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", prefix);
                                if ((trackName != null) && (!trackName.isEmpty())) {
                                    onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackName);
                                }
                                Intent loadIntent = Radio86444_PlaylistManager.createLoadIntent(this, "Radio86444_playlist.json");
                                PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(),
                                        loadIntent, 0);
                                onPlayIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                        loadPendingIntent);
                                final PendingIntent pendingPlayIntent = PendingIntent.getService(
                                        this, uid, onPlayIntent, 0);
                                if (pendingPlayIntent != null) {
                                    if (audioCacheService != null) {
                                        boolean alertOnStateChanged = true;
                                        String streamName = item.uri;
                                        audioCacheService.startDownload(streamName, false,
                                                alertOnStateChanged, pendingPlayIntent);
                                    } else {
                                        Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                                null, getApplicationContext(),
                                                AudioCacheService.class);
                                        String streamName = item.uri;
                                        intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", streamName);
                                        intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                        intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT",
                                                pendingPlayIntent);
                                        startService(intent);
                                    }
                                    getEventName();
                                    getActivityTitleForAnalytics();
                                } else {
                                    Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                            Toast.LENGTH_LONG).show();
                                }
                            }
                        }
                        break;
                    }
                    // Download without autoplay, directly or through a DOWNLOAD intent when the
                    // cache service is not bound.
                    case 12: {
                        if (playlist != null) {
                            item = playlist.getItem(id);
                            if ((item != null) && item.isDownloadable() && !item.type.isLiveStream()) {
                                if (audioCacheService != null) {
                                    audioCacheService.download(item.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item.uri);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                                    startService(intent);
                                }

                            }
                        }
                        break;
                    }
                    // Cancelling needs the bound cache service; with no binding nothing happens.
                    case 13: {
                        if ((playlist != null) && (audioCacheService != null)) {
                            item = playlist.getItem(id);
                            if (item != null) {
                                audioCacheService.cancelDownload(item.uri);
                            }
                        }
                        break;
                    }
                    case 14:
                    case 15: {
                        playTrack(id);
                        getEventName();
                        getActivityTitleForAnalytics();
                        break;
                    }
                    // Pause and stop (16 and 17) act only when the row is the current track of the
                    // list the service is playing.
                    case 16: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setRestoreState(false);
                            final String END_ACTION = audioService.getPauseAction();
                            Intent intent = new Intent(END_ACTION, null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    case 17: {
                        if ((audioService != null) && (playlist != null) &&
                                playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                            audioService.playerType = PLAYER_TYPE_STREAM;
                            audioService.setRestoreState(false);
                            final String END_ACTION = audioService.getStopAction();
                            Intent intent = new Intent(END_ACTION, null, this, audioService.getClass());
                            startService(intent);
                        }
                        break;
                    }
                    // Resets cached playback progress to zero. If the row is the current track on
                    // the service's list, the player is released first. The list is redrawn
                    // whenever progress was reset.
                    case 18: {
                        if ((audioService != null) && (playlist != null)) {
                            boolean changeCacheInfo = false;
                            if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(id)) {
                                audioService.playerType = PLAYER_TYPE_STREAM;
                                audioService.setRestoreState(false);
                                audioService.releasePlayer();
                                if (audioCacheService != null) {
                                    audioCacheService.setProgress(playlist.getItemUri(id), 0);
                                }
                                changeCacheInfo = true;
                            } else if (audioCacheService != null) {
                                audioCacheService.setProgress(playlist.getItemUri(id), 0);
                                changeCacheInfo = true;
                            }
                            if (changeCacheInfo) {
                                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                                if (adapter != null) {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        }
                        break;
                    }
                    // Deletes the cached file, directly or through a DELETE intent when the cache
                    // service is not bound.
                    case 19: {
                        if (playlist != null) {
                            item = playlist.getItem(id);
                            if (item != null) {
                                if (audioCacheService != null) {
                                    audioCacheService.delete(item.uri);
                                } else {
                                    Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                                    intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item.uri);
                                    startService(intent);
                                }
                            }
                        }
                        break;
                    }
                    default:
                        return super.onContextItemSelected(menuItem);
                }

            }
        } else {
            return super.onContextItemSelected(menuItem);
        }

        return true;
    }

    /**
     * Stores the request type and position, then asks to open the system write-settings screen for
     * this package. A refusal or cancel clears the pending pair; a visit returns through
     * onActivityResult with WRITE_SETTINGS_REQUEST.
     */
    private void requestWriteSettingsPermission(int requestType, int position) {
        pendingPermissionRequest = requestType;
        pendingPermissionType = position;
        String label = getString(R.string.write_settings_permission_request);
        showPermissionDialog(label, new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;
                    }
                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                    }
                    default:
                        pendingPermissionRequest = -1;
                        pendingPermissionType = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingPermissionRequest = -1;
                pendingPermissionType = -1;
            }
        });

    }

    // Brings the cache states of the playlist's items in line with the files on disk and the player.
    final class CacheSyncTask extends AsyncTask {
        /**
         * Set by cacheConnection before execute; the task reads playlist, services and views
         * through it.
         */
        Radio86444 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageReady = NetworkState.isCachingEnabled();
                boolean downloadAllowed = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    boolean isSameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // When the service plays another list, comparing with AudioItem.empty() leaves
                    // no item marked as current.
                    AudioItem currentItem = isSameList ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    // Each pass checks isCancelled, so onStop's cancel ends the loop at the next
                    // item.
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            boolean isCurrent = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (!(storageReady && activity.hasCachedFile(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState status = cacheItem.state;
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                        && (!isSameList || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isSameList && isCurrent) {
                                CacheItem.CacheState newStatus;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newStatus = CacheItem.CacheState.STREAMING;
                                    } else {
                                        newStatus = CacheItem.CacheState.PLAYING;
                                    }
                                } else {
                                    // A current item that is neither playing nor paused keeps its
                                    // record as is.
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newStatus = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newStatus);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // Without a playback service only file reconciliation runs; no play state is
                    // set.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String uri = item.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReady && activity.hasCachedFile(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            // The boolean is boxed into the task's Object result, which onPostExecute unboxes.
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

}
