/*
 * Shows a list of radio stations and controls their playback. It binds to AudioService for
 * playback and to AudioCacheService for caching, and exchanges local broadcasts with both and with
 * a playlist manager service. onCreate either builds the playlist from resource arrays or asks the
 * manager to load or expand it. onStart binds both services and registers the receivers, and the
 * audio connection then reconciles the activity's playlist with the service's and runs any
 * autoplay request. onStop saves the playlist, cancels background work, unbinds and unregisters;
 * the context menu, track info dialog and ringtone permission flow share state fields with these
 * callbacks.
 */
package net.mivorio.dev260045.app439106;

import android.Manifest;
import android.app.Activity;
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

/**
 * The activity is its own click listener for the play, pause, stop, previous, next, shuffle and
 * repeat views. It also handles row clicks and context menu creation for the AudioListAdapter that
 * refreshList installs on the recycler view.
 */
public class Radio86424 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    private static boolean firstRun = true;

    //Player type used for the radio in the audio service
    private static final int PLAYER_TYPE_RADIO = 3;

    /**
     * A value of -1 means no station has been chosen yet, so onCreate replaces it with the
     * resolver's default. It is later used only to build the "listening to" fallback text when
     * sharing.
     */
    int stationId = -1;

    /**
     * These two fields carry a ringtone, notification or alarm request across the permission
     * dialog, the system settings screen and the runtime permission callback. The type holds one
     * of the REQUEST_CODE values and the id holds a playlist position, and both return to -1 once
     * the request is applied, denied or cancelled.
     */
    private int pendingPermissionType = -1;
    private int pendingPermissionId = -1;

    /**
     * These request codes are also what pendingPermissionType stores. applyMediaWithPermission
     * maps them to media types: code 1 becomes TYPE_RINGTONE (1), code 2 becomes TYPE_NOTIFICATION
     * (2) and code 3 becomes TYPE_ALARM (4).
     */
    private static final int REQUEST_CODE_RINGTONE_PERMISSION = 1;
    private static final int REQUEST_CODE_NOTIFICATION_PERMISSION = 2;
    private static final int REQUEST_CODE_ALARM_PERMISSION = 3;

    //Ringtone types passed to the SetRingtoneService
    private static final int TYPE_RINGTONE = 1;
    /**
     * These values travel as the RINGTONE_TYPE extra to SetRingtoneService. getMediaTypeLabel
     * accepts only 1, 2 and 4 and throws IllegalArgumentException for any other type.
     */
    private static final int TYPE_NOTIFICATION = 2;
    private static final int TYPE_ALARM = 4;

    /**
     * The PC values are used as menu group ids, and the item id carries the row position. For
     * example, menu.add(PC_SHARE, 5, ...) arrives in onContextItemSelected as group 4 and position
     * 5. The codes must stay distinct, because the group alone selects the action.
     */
    private static final int PC_RINGTONE = 1;
    private static final int PC_NOTIFICATION = 2;
    private static final int PC_ALARM = 3;
    private static final int PC_SHARE = 4;
    private static final int PC_TRACK_INFO = 6;
    private static final int PC_PREFETCH_AND_PLAY = 11;
    private static final int PC_PREFETCH = 12;
    private static final int PC_CANCEL_PREFETCH = 13;
    private static final int PC_PLAY = 14;
    private static final int PC_STREAM = 15;
    private static final int PC_PAUSE = 16;
    private static final int PC_STOP = 17;
    private static final int PC_CLEAR_CACHE = 18;
    private static final int PC_DELETE = 19;

    /**
     * These ids are passed to showDialog and removeDialog, and onCreateDialog and onPrepareDialog
     * switch on them to build and fill the two dialogs.
     */
    private static final int DIALOG_TRACK_INFO = 2;
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    //The playlist
    private Playlist playlist;

    //Views
    private ImageButton playButton;
    /**
     * Only one of play and pause is visible at a time, as set by updatePlayPauseButtons. Each
     * button is looked up lazily, so a null field means it has not been found yet or is absent
     * from the inflated controls.
     */
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * The adapter is always an AudioListAdapter created by refreshList, and several methods cast
     * getAdapter() to that type. Code that runs before refreshList must cope with a null adapter.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The seek bar is looked up only when a Stopped state arrives, and onStop sets it back to
     * null. While it is null, progressUpdater and the position broadcast update only the time
     * text.
     */
    private SeekBar seekBar;
    private TextView timeCurrentView;
    private TextView trackTitleView;
    /**
     * This view is inflated when the track info dialog is first created. onPrepareDialog fills it,
     * and onSaveInstanceState reads the scroll offset from it.
     */
    private View trackInfoView;

    //Current status
    private boolean retainingInstance;
    /**
     * This field is non-null only when onCreateOptionsMenu kept the refresh item. startRefreshing
     * uses it to show progress immediately, or sets refreshInProgress when the menu has not been
     * built yet.
     */
    private MenuItem refreshMenuItem;
    /**
     * This is a deferred request to show refresh progress once the menu item exists. It is saved
     * in the bundle, so a rotation during an expand resumes the indicator.
     */
    private boolean refreshInProgress;

    //The audio service
    private AudioService audioService;
    /**
     * serviceBindRequested stops onStart from calling bindService a second time while a bind is
     * still pending. serviceBound is set only when the connection arrives, and onStop clears both
     * flags together.
     */
    private boolean serviceBound = false;
    private boolean serviceBindRequested = false;
    /**
     * The context menu and onContextItemSelected both check these flags, so ringtone, notification
     * and alarm actions stay hidden and ignored while they are false. Share is enabled by default.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * This flag decides whether the toolbar share action is pinned with its icon or removed from
     * the options menu.
     */
    private boolean shareActionAllowed = true;

    //The audio cache service
    private AudioCacheService audioCacheService;

    /**
     * Set when the cache service connects and cleared on disconnect or in onStop. onStart binds
     * again only while it is false.
     */
    private boolean cacheBound;

    //Item whose track info is being fetched
    AudioItem pendingTrackItem;

    //The track info dialog state
    String trackInfoTitle;
    /**
     * These trackInfo strings are the dialog's model. setTrackInfo fills them, onPrepareDialog
     * copies them into views, and the instance-state bundle carries them so an open dialog
     * reappears unchanged after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * This scroll offset is captured in onSaveInstanceState and reapplied by a posted scrollTo
     * once the description text is shown. showTrackInfo resets it to 0 for each new dialog.
     */
    int trackInfoScrollY;

    //Status of track info dialog
    boolean showingTrackInfo;

    /**
     * isStatusChanged compares a live stream's uri with this value; when they match, the stream
     * info fetch is skipped and an empty StationInfo is shown. The value is saved and restored
     * under the LastBad7Html key.
     */
    volatile String lastBadHtml;

    /**
     * This flag records whether the track arrays describe a playlist that the manager service must
     * load or expand. It decides between the manager path and the in-memory build in onCreate,
     * saving in onStop, and reloading in onRestart.
     */
    private boolean playlistExpandable;

    //Toast Controller
    private Toast toast = null;

    //Controls whether the time view blinks
    private boolean blinkVisible = false;
    /**
     * Each tick shows or hides the time text and then flips the flag. Starting from false, the
     * first tick hides the time, so a paused player blinks. The Playing, Stopped and Preparing
     * states stop the timer and force the view visible.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (timeCurrentView != null) {
                timeCurrentView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    //Used to update seekbar progress
    private final Handler handler = new Handler();
    /**
     * This runnable refreshes the time display once per second. It reposts itself only while the
     * service reports playing, so the loop ends on pause or stop, and updateNowPlaying starts it
     * again.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                //What is the service doing
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    // A position of -1 means the service is between tracks. The bar receives that
                    // -1 and the text reads 0:00.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        //We are in a transition between playing something
                        seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    //Update non-seekbar time view
                    int position = audioService.getPosition();
                    if (position != -1) {
                        setTimeText(TimeFormatter.format(position));
                    } else {
                        //We are in a transition between playing something
                        setTimeText("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // This branch is used when no seek bar is present, so the time text alone
                        // drives the one-second repost.
                        timeCurrentView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    //Used to track the display rotation
    private int lastRotation = -1;

    /**
     * This field is refreshed from PodcastPreferences on every onStart, so a changed preference
     * takes effect the next time the activity becomes visible.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    //An event name for this activity for analytics
    private static String getEventName() {
        // "Radio".toLowerCase() produces "radio", so the result is "radio_event".
        String eventName = "Radio".toLowerCase() + "_event";
        return eventName;
    }

    //Returns the title of the activity - used for analytics
    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86424_activity_title);
    }

    //Returns the type of the activity - used for analytics
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    //Request code used when returning from the WRITE_SETTINGS screen
    private static final int WRITE_SETTINGS_RETURN_CODE = 50;

    //Toolbar color
    private int toolbarSwatchColor;

    //Primary color
    private int primaryColor = -536870913;

    //Accent color
    private int accentColor = -536870913;

    //The toolbar should be enabled
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    //Handle custom window color
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is delegated to the static checker shared by all instances, using the
        // "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Being static, one checker serves every instance of this activity.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    //Show a short toast message, reusing the same toast
    private void showToast(String message) {
        // A single Toast is reused, so rapid taps replace the text instead of queueing several
        // toasts. Null or empty messages show nothing.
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

    //Get the name of the track to display
    private String describeNowPlaying(AudioItem item) {
        // The display name is built from the item's fields. For title "Song", album "A", no artist
        // and year "1999", the result is "Song (A, 1999)"; with only an artist "B" it is "Song
        // (B)". Link items append a space and the uri. An item without a title falls back to its
        // uri. The text is then wrapped in the listening_to string.
        String trackName = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String album = item.album;
                String artist = item.artist;
                String year = item.year;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The parentheses are added only when at least one of album, artist or year is
                // non-empty, so a bare title gets no empty "()".
                if (hasAlbum || hasArtist || hasYear) {
                    trackName = title;
                    trackName += " (";
                    if (hasAlbum) {
                        trackName += album;
                        if (hasArtist) {
                            trackName += ", " + artist;
                        }
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasArtist) {
                        trackName += artist;
                        if (hasYear) {
                            trackName += ", " + year;
                        }
                    } else if (hasYear) {
                        trackName += year;
                    }
                    trackName += ")";
                } else {
                    trackName = title;
                }
                if (item.isLink()) {
                    if (trackName.length() > 0) {
                        trackName += " ";
                    }
                    trackName += item.uri;
                }
            } else {
                // Without a title, the uri is the only readable name, and an empty uri leaves
                // trackName empty.
                String fileName = item.uri;
                if (fileName != null && fileName.length() > 0) {
                    trackName = item.uri;
                }
            }
        }
        // Even an empty trackName goes through the listening_to format, so the caller receives the
        // formatted resource text.
        return getString(R.string.listening_to, trackName);
    }

    //The connection to the audio service
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The binder is expected to be a ServiceBinder, and the service comes from its
            // reference. The following steps check audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) binder).reference.get();
            serviceBound = true;
            // This runs before the playlist sync below, so the title and time reflect whatever the
            // service already holds.
            updateNowPlaying();
            if (audioService != null && isPlayingThisPlaylist()) {
                AudioService.PlaybackState state = audioService.getState();
                if (state == AudioService.PlaybackState.Paused) {
                    // A service that is already paused on this playlist starts the blinking time
                    // display straight after binding.
                    if (blinkHelper != null) {
                        blinkHelper.start();
                    }
                }
            }
            //Does the service have an existing playlist to sync up with?
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service already holds an equivalent playlist, the activity adopts
                    // the service's instance. Current index, shuffle and player state are then
                    // shared instead of diverging, and the adapter is switched to that instance.
                    if (playlist.isSameAs(servicePlaylist)) {
                        //Yes, use the service playlist
                        playlist = servicePlaylist;
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setRestoreState(false);

                        //Update the Activity's playlist in the adapter
                        AudioListAdapter adapter = ((AudioListAdapter) recyclerView.getAdapter());
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    //Init the playlist into to service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setRestoreState(false);
                }
                //Did the user request autoplay on launch?
                if (autoPlayTrackIndex >= 0) {
                    //Yes, we were given a track to autoplay
                    playTrackAt(autoPlayTrackIndex);
                    autoPlayTrackIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    //The connection to the audio cache service
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            // The cache service first switches to the audio_cache.dat file and then merges this
            // activity's own cache file into it, before the sync task reads any records.
            audioCacheService = (AudioCacheService) ((ServiceBinder) binder).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86424_cache.dat");

            // Each connection starts a fresh sync task whose owner is set before execute, because
            // doInBackground reads its playlist and services. onStop cancels the task.
            cacheTask = new CacheSyncTask();
            cacheTask.owner = Radio86424.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // pendingLoad is cleared when the cache service disconnects.
            pendingLoad = null;
        }
    };

    private CacheSyncTask cacheTask;

    private CacheLoader pendingLoad;

    /**
     * This method maps a media type to its display label and rejects anything else. For example, 3
     * is not a TYPE constant and throws.
     */
    private String getMediaTypeLabel(int type) {
        int textId;
        switch (type) {
            case TYPE_ALARM:
                textId = R.string.alarm_sound;
                break;
            case TYPE_RINGTONE:
                textId = R.string.ringtone;
                break;
            case TYPE_NOTIFICATION:
                textId = R.string.notification_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(textId);
    }

    private void requestPlaylistLoad(long expiration) {
        // The load is performed by the manager service, and its outcome arrives as a
        // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by PlaylistManagerReceiver.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.LOAD", null, this, Radio86424_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86424_playlist.json");
        // The expiration is passed as a maximum age in milliseconds. onCreate passes 86400000 (24
        // hours) or 0, and onRestart passes 86400000.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", expiration);
        startService(intent);
    }

    /**
     * This index is -1 unless the launching intent named a track. The service connection or
     * refreshList consumes it, whichever finds both the playlist and the service first.
     */
    private int autoPlayTrackIndex = -1;

    private boolean autoPlayPending;

    private boolean needRefreshAction;

    /**
     * The shuffle mode is chosen in priority order: the activity playlist's mode, then the
     * service's mode, then SEQUENTIAL when neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode mode = null;
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
        if (preferences != null) {
            // This reads the row index saved by saveListState, defaulting to 0 on the first run,
            // and scrolls it into view without animation.
            int i = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(i);
            }
        }
    }

    private void saveListState() {
        if (layoutManager != null) {
            // The first fully visible row is saved. NO_POSITION, which occurs for example when a
            // single row is taller than the screen, is stored as 0 so the restore never scrolls to
            // -1.
            int pos = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (pos == RecyclerView.NO_POSITION) {
                pos = 0;
            }

            SharedPreferences preferences = getPreferences(Activity.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", pos);
                    if (playlist != null) {
                        // playerState and currentTrack are written only when a playlist exists.
                        // commit writes synchronously, so the values are on disk before onPause
                        // returns.
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getAppPreferences() {
        // Repeat and shuffle modes live in this named preferences file rather than the activity's
        // private preferences, so other screens that open the same name can read them.
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Activity.MODE_PRIVATE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Get the broadcast event manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // The toolbar title comes from the same string resource that getActivityTitleForAnalytics
        // returns.
        setToolbarTitle(R.string.Radio86424_activity_title);

        //Audio status panel
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.radio_controls);
            // A value of -1 is View.NO_ID, so the inflated controls keep the id from their own
            // layout. If inflation yields nothing, the stub is hidden.
            viewStub.setInflatedId(-1);
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }

        //Controller buttons
        if (playButton == null) {
            // Each button is looked up only if not already set, and a listener is attached only
            // when the view exists in the inflated controls.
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

        //Set up the list
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view is used without a null check, so the audio_main layout must contain
        // R.id.recycler. Fixed size lets adapter updates skip resizing the list itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        //Get station info
        if (stationId == -1) {
            stationId = StationNameResolver.getDefaultStationId(this);
        }

        boolean haveTrackInfoDialogState = false;
        if (savedInstanceState != null) {
            // A chained assignment sets both fields: whether the track info dialog was open also
            // counts as saved dialog state.
            haveTrackInfoDialogState = showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            // A restored pending item means the progress dialog was up when the activity was
            // destroyed, which also counts as dialog state and disables the 24-hour cache age
            // below.
            if (pendingTrackItem != null) {
                haveTrackInfoDialogState = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The last title text is put back into the controls at once, before the service
            // reconnects.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        //Autoplay request from the launching intent
        Intent intent = getIntent();
        // Autoplay is read only on a fresh launch. After a rotation the bundle is non-null, so the
        // same track does not start again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrackIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        //Do we need to expand the playlist?
        if (!Radio86424_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is decided from the type and file arrays. This happens only when the
            // manager is neither loading nor expanding, which avoids starting a second request on
            // top of one in progress.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86424_track_types, R.array.Radio86424_track_files);
            if (playlistExpandable) {
                //The expandable flag is on so try to load the existing playlist
                needRefreshAction = true;
                // Without dialog state, a saved playlist up to 86400000 ms (24 hours) old is
                // accepted. With dialog state the age is 0.
                requestPlaylistLoad(!showingTrackInfo && !haveTrackInfoDialogState ? 86400000L : 0L);
            } else {
                //Not expandable
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Non-expandable lists are built in memory from four parallel resource arrays, and
                // shown immediately by refreshList.
                builder.path = "Radio86424/radio_playlist_0";

                //Build playlist from arrays
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this,
                        R.array.Radio86424_track_files,
                        R.array.Radio86424_track_titles,
                        R.array.Radio86424_track_descriptions,
                        R.array.Radio86424_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getPlaylistMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                // Using the class name as the playlist id ties playlists built here and in
                // expandPlaylist to this activity.
                trackBuilder.id = getClass().getName();
                this.playlist = trackBuilder.build();
                refreshList();
            }
        } else {
            /*
             * Set playlist
             */
            if (savedInstanceState == null) {
                // The manager is already busy, so only a fresh launch recomputes the flags. After
                // recreation the values restored from the bundle are kept.
                needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86424_track_types, R.array.Radio86424_track_files);
            }
            // An expand already in progress shows the refresh indicator, or defers it until the
            // menu is created.
            if (Radio86424_PlaylistManager.isExpanding(this)) {
                startRefreshing();
            }
        }

        //Set the volume controls stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        //Init ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The current display rotation is stored in lastRotation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }
        // Passing -1 makes applyThemeColor derive its colors from the toolbar theme instead of a
        // palette swatch.
        applyThemeColor(-1);
    }

    //Sync up with the audio service
    @Override
    public void onStart() {
        super.onStart();
        // The player type preference is re-read each time the activity becomes visible.
        playbackSource = PodcastPreferences.getPlayerType(this);

        //Bind to the playback service
        if (!serviceBound && !serviceBindRequested) {
            // The flag is set before binding, so a second onStart before the connection arrives
            // does not bind twice. The PLAYER_TYPE extra tells the service which player this
            // binding is for.
            serviceBindRequested = true;
            Intent boundIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            boundIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
            bindService(boundIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
        }

        //Register for audio service broadcast events
        if (audioServiceReceiver == null) {
            // Each receiver is registered only while its field is null. onStop unregisters it and
            // sets the field back to null, so start and stop pairs stay balanced.
            // LocalBroadcastManager delivers only in-process broadcasts.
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

        //Register for broadcast events
        if (setRingtoneReceiver == null) {
            // This receiver listens for the SetRingtoneService result actions.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        //Register for playlist manager broadcast events
        if (playlistManagerReceiver == null) {
            // These five actions cover every outcome of load, save and expand requests sent to the
            // playlist manager.
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }
        // This call only has an effect once the audio service is connected and holds this
        // playlist; before that it does nothing.
        updateNowPlaying();
    }

    //Select a track to play
    @Override
    public void onItemClick(int i) {
        // Negative indexes, such as RecyclerView's NO_POSITION, are ignored.
        if (i >= 0) {
            playTrackAt(i);
            String eventName = getEventName();
            String activityTitle = getActivityTitleForAnalytics();
        }
    }

    //On context item select
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AudioItem currentItem;
        Intent intent;
        // Items added by onCreateItemContextMenu carry the row position as their id. An id of -1
        // marks an item that did not come from this list, so it is passed to the superclass.
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int group = item.getGroupId();
        switch (group) {
            // Only the item is recorded here. showDialog triggers onPrepareDialog, which starts
            // the background task that reads the track info.
            case PC_TRACK_INFO:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        pendingTrackItem = currentItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;

            case PC_RINGTONE:
                if (ringtoneAllowed) {
                    // Writing system settings is checked first. Without that right the settings
                    // screen is requested, and onActivityResult resumes the same action using the
                    // saved pending fields.
                    if (canWriteSettings()) {
                        applyMediaWithPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE_PERMISSION, position);
                    }
                }
                break;

            case PC_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_PERMISSION, position);
                    }
                }
                break;

            case PC_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        applyMediaWithPermission(REQUEST_CODE_ALARM_PERMISSION, position);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_PERMISSION, position);
                    }
                }
                break;

            case PC_SHARE:
                // The share text is the item's described name. It falls back to the station name
                // when the described text is empty.
                if (shareAllowed) {
                    intent = null;
                    if (playlist != null) {
                        currentItem = playlist.getItem(position);
                        if (currentItem != null) {
                            String share = describeNowPlaying(currentItem);
                            if (share.length() == 0) {
                                share = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, share);
                        } else {
                            int msgId = R.string.error_could_not_get_selected_item;
                            Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        int msgId = R.string.error_no_playlist;
                        Toast.makeText(this, msgId, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;

            // Play and stream both hand the position to playTrackAt. The service decides how to
            // play the item.
            case PC_PLAY:
            case PC_STREAM:
                playTrackAt(position);
                getEventName();
                getActivityTitleForAnalytics();
                break;

            case PC_PREFETCH_AND_PLAY:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    // Only downloadable, non-live items can be cached and then played. The track
                    // is played once its download completes, through a PendingIntent that the
                    // cache service fires.
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator. With a
                        // repeated code and an equal intent, the system would return the existing
                        // PendingIntent instead of a new one.
                        int startPlayer = IdGenerator.nextId();

                        //Intent that plays the track once it is cached
                        Playlist intentPlaylist = playlist;
                        String trackTitle = currentItem.title;
                        // The play intent carries everything the service needs to start this track
                        // from a cold state: track index, player type, playlist id, manager prefix
                        // and title. It also carries a nested PendingIntent that reloads the saved
                        // playlist file.
                        Intent startPlayerIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        startPlayerIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                        startPlayerIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                        if (intentPlaylist != null) {
                            startPlayerIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", intentPlaylist.playlistId);
                        }
                        startPlayerIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86424_PlaylistManager.getPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty()) {
                            startPlayerIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
                        }
                        Intent playlistLoadIntent = Radio86424_PlaylistManager.createLoadIntent(this, "Radio86424_playlist.json");
                        startPlayerIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent autoPlayIntent = PendingIntent.getService(this, startPlayer, startPlayerIntent, 0);

                        if (autoPlayIntent != null) {
                            //Start the caching service if it is not running
                            if (audioCacheService != null) {
                                // When bound, the cache service is called directly. Otherwise the
                                // DOWNLOAD action starts it with the same uri and autoplay intent,
                                // so the request is not lost.
                                audioCacheService.startDownload(currentItem.uri, false, true, autoPlayIntent);
                            } else {
                                Intent i = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                                i.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                i.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                startService(i);
                            }
                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            case PC_PREFETCH:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null && currentItem.isDownloadable() && !currentItem.type.isLiveStream()) {
                        // Prefetching without playback follows the same bound-or-start pattern,
                        // with AUTOPLAY set to false.
                        if (audioCacheService == null) {
                            Intent i = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                            i.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.download(currentItem.uri);
                        }
                    }
                }
                break;

            case PC_CANCEL_PREFETCH:
                // A cancel is sent only when the cache service is bound, so without a binding this
                // action does nothing.
                if (playlist != null && audioCacheService != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                break;

            case PC_PAUSE:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track, so a menu opened on another row cannot pause playback.
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setRestoreState(false);
                    intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case PC_STOP:
                if (audioService != null && playlist != null && isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    audioService.setRestoreState(false);
                    intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;

            case PC_CLEAR_CACHE:
                if (audioService != null && playlist != null) {
                    boolean isPlaylist;
                    // When the row is the track currently playing, the player is released before
                    // its cached progress is reset to 0. Otherwise only the progress is reset,
                    // which requires a bound cache service.
                    if (isPlayingThisPlaylist() && playlist.isCurrent(position)) {
                        isPlaylist = true;
                    } else {
                        isPlaylist = false;
                    }
                    if (isPlaylist) {
                        audioService.playerType = PLAYER_TYPE_RADIO;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                        isPlaylist = true;
                    }
                    // Rows are redrawn only when something was reset, so their cache indicators
                    // refresh.
                    if (isPlaylist) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case PC_DELETE:
                if (playlist != null) {
                    currentItem = playlist.getItem(position);
                    if (currentItem != null) {
                        // The cache entry is deleted directly when the service is bound. Otherwise
                        // a DELETE intent starts the service to do it.
                        if (audioCacheService == null) {
                            intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", currentItem.uri);
                            startService(intent);
                        } else {
                            audioCacheService.delete(currentItem.uri);
                        }
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    //Check the storage permission, then set the track as ringtone, alarm sound or notification sound
    private void applyMediaWithPermission(int permissionCode, int position) {
        // The request is recorded before any dialog or system prompt, because the answer arrives
        // later in a callback that only has these fields.
        pendingPermissionType = permissionCode;
        pendingPermissionId = position;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the platform asks for a rationale, the explanation dialog comes first. Its
            // positive button requests the permission with the saved type as the request code,
            // which equals permissionCode here.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                ActivityCompat.requestPermissions(Radio86424.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            }

                            case DialogInterface.BUTTON_NEGATIVE: {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                            }

                            default: {
                                pendingPermissionType = -1;
                                pendingPermissionId = -1;
                                break;
                            }
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                    }
                };
                showPermissionDialog(message, clickListener, cancelListener);
            } else {
                // Otherwise the permission is requested directly, and onRequestPermissionsResult
                // picks up the result using permissionCode.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        permissionCode);
            }
        } else {
            // With storage permission already granted, the request code is translated to a media
            // type and applied at once. Any other code applies nothing but still clears the
            // pending fields.
            switch (permissionCode) {
                case REQUEST_CODE_RINGTONE_PERMISSION:
                    setTrackAsMedia(position, TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_NOTIFICATION_PERMISSION:
                    setTrackAsMedia(position, TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_ALARM_PERMISSION:
                    setTrackAsMedia(position, TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionId = -1;
        }
    }

    //Set the track as ringtone, alarm sound or notification sound
    private void setTrackAsMedia(int id, int type) {
        // Checks run in this order: storage mounted, playlist present, valid index, not a live
        // stream, and telephony for ringtones. Each failure shows a toast naming the media type or
        // error.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(id)) {
                    item = playlist.getItem(id);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String msg = getString(R.string.unable_to_set_live_stream, getMediaTypeLabel(type));
                        Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    // The item, the playlist's folder and the media type are handed to
                    // SetRingtoneService, which reports back through the broadcasts
                    // SetRingtoneReceiver listens for.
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
        } else {
            String msg = getString(R.string.unable_to_set_no_external_storage, getMediaTypeLabel(type));
            Toast.makeText(this, msg, Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // The check passes only when external storage is in the mounted, read-write state.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as telephony present. Only PHONE_TYPE_NONE, such
        // as on a device without a phone radio, reports false and blocks ringtones.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    //Play an item
    private void playTrackAt(int index) {
        //Set the current track
        if (playlist != null) {
            // The current index is set before the playlist is handed to the service, so the
            // service receives it already pointing at the chosen track.
            playlist.setCurrentIndex(index);
        }
        AudioItem item = null;
        // The item is read through the adapter and nothing is sent when it is null. An
        // adapter-less or unbound state therefore leaves only the index change.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            item = (AudioItem) adapter.getItem(index);
        }
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = PLAYER_TYPE_RADIO;
            audioService.setRestoreState(false);
            Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
            startService(startIntent);
            // Clearing the cached view makes updateNowPlaying rewrite the title, since it only
            // sets the title when trackTitleView is null.
            trackTitleView = null;
            // The play intent doubles as the bind intent when the service is not yet bound, so the
            // connection callback refreshes the display instead.
            if (!serviceBound) {
                serviceBindRequested = true;
                bindService(startIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    private void applyThemeColor(int themeColor) {
        // A color of -1 means use the toolbar theme's text color. Any other value, such as a
        // swatch text color, is used as is.
        if (themeColor == -1) {
            int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        } else {
            primaryColor = themeColor;
        }
        accentColor = primaryColor;

        // The accent starts equal to the primary color and is replaced by the theme's secondary
        // text color when a toolbar theme resolves.
        int themeId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeId != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), primaryColor);
        }

        // The play, pause and stop icons are tinted with the primary color, and both text views
        // use it too.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = (TextView) findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(primaryColor);
        }
        imageView = (ImageView) findViewById(R.id.stop);
        if (imageView != null) {
            imageView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundSwatchColor, int textSwatchColor) {

        // A background swatch of -1 leaves the controls background unchanged, but the text swatch
        // is still applied.
        if (backgroundSwatchColor != -1) {
            toolbarSwatchColor = backgroundSwatchColor;
            LinearLayout ll = (LinearLayout) findViewById(R.id.music_controls);
            if (ll != null) {
                ll.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyThemeColor(textSwatchColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    //Save the list position
    @Override
    public void onPause() {
        super.onPause();
        // The scroll row and player state are saved on every pause, so the list reopens where it
        // was left.
        saveListState();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // When returning to the activity, an expandable playlist is refreshed according to the
        // manager's status. EXPANDED triggers a new expand, and SAVED reloads the file with a
        // 24-hour maximum age.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus playlistStatus = Radio86424_PlaylistManager.getStatus(this);
            if (playlistStatus == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (playlistStatus == PlaylistStatus.SAVED) {
                requestPlaylistLoad(86400000L);
            }
        }
    }

    //Save the state of some of the track info and progress state
    private static final String SHOWING_TRACK_INFO_BUNDLE = "ShowingTrackInfo";
    private static final String LAST_BAD7HTML_BUNDLE = "LastBad7Html";
    private static final String GETTING_TRACK_INFO_BUNDLE = "GettingTrackInfo";
    private static final String START_PROGRESS_BUNDLE = "StartProgressWhenActionReady";
    private static final String DIALOG_TRACK_INFO_TITLE = "TrackInfoTitle";
    private static final String DIALOG_TRACK_INFO_ALBUM = "TrackInfoAlbum";
    private static final String DIALOG_TRACK_INFO_ARTIST = "TrackInfoArtist";
    private static final String DIALOG_TRACK_INFO_YEAR = "TrackInfoYear";
    private static final String DIALOG_TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    private static final String DIALOG_TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    private static final String DIALOG_TRACK_INFO_SCROLLY = "TrackInfoScrollY";

    /**
     * Dialog and refresh state are saved here and read back in onCreate under the same keys. The
     * constants above and the inline "NeedRefreshAction", "PlaylistIsExpandable" and "StatusText"
     * keys must stay in step with onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);

        // A non-null pending item means the progress dialog was fetching info, and onCreate uses
        // this to restore it.
        if (pendingTrackItem != null) {
            bundle.putParcelable(GETTING_TRACK_INFO_BUNDLE, pendingTrackItem);
        }

        //Track info dialog state
        bundle.putString(LAST_BAD7HTML_BUNDLE, lastBadHtml);
        bundle.putBoolean(SHOWING_TRACK_INFO_BUNDLE, showingTrackInfo);
        // The scroll offset is read only while the dialog is open. Otherwise the previously stored
        // offset field is left out of the bundle.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                bundle.putInt(DIALOG_TRACK_INFO_SCROLLY, trackInfoScrollY);
            }
        }
        bundle.putString(DIALOG_TRACK_INFO_TITLE, trackInfoTitle);
        bundle.putString(DIALOG_TRACK_INFO_ALBUM, trackInfoAlbum);
        bundle.putString(DIALOG_TRACK_INFO_ARTIST, trackInfoArtist);
        bundle.putString(DIALOG_TRACK_INFO_YEAR, trackInfoYear);
        bundle.putString(DIALOG_TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        bundle.putString(DIALOG_TRACK_INFO_DESCRIPTION, trackInfoDescription);

        //Refresh action state
        bundle.putBoolean(START_PROGRESS_BUNDLE, refreshInProgress);
        // These flags restore the refresh action and expandability without asking the manager
        // again.
        bundle.putBoolean("NeedRefreshAction", needRefreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // This flag marks that a configuration change is retaining the instance; onPause clears
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onStop() {
        super.onStop();

        //If refreshing the list is enabled, save the playlist
        if (playlistExpandable && !Radio86424_PlaylistManager.isSavingOrExpanding(this)) {
            // The playlist is saved only when expandable and when the manager is not already
            // saving or expanding, so two writes to the same file are not queued together.
            savePlaylist();
        }

        // The sync task is cancelled before the cache service is unbound, because its loop reads
        // the owner's service fields.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        //If playback service is bound, unbind it
        if (serviceBound) {
            // Unbinding happens only when bound. Both flags are cleared so the next onStart binds
            // again.
            unbindService(audioServiceConnection);
            serviceBound = false;
            serviceBindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
        }

        //Unregister for broadcast events
        if (audioServiceReceiver != null) {
            // Each receiver field is set back to null so onStart registers a fresh receiver next
            // time.
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        //Unregister for broadcast events
        if (setRingtoneReceiver != null) {
            broadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        //Unregister for broadcast events
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        //Refresh the track name when the activity starts again
        trackTitleView = null;

        // Clearing both views forces fresh lookups after a restart, so updateNowPlaying resets the
        // title.
        seekBar = null;
        stopRefreshing();
    }

    /**
     * This receiver is registered in onStart for the RINGTONE_SET and ERROR actions from
     * SetRingtoneService.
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

    private SetRingtoneReceiver setRingtoneReceiver;

    private PlaylistManagerReceiver playlistManagerReceiver;

    private AudioServiceReceiver audioServiceReceiver;

    //Broadcast event manager
    private LocalBroadcastManager broadcastManager;

    /**
     * This holds the last text put in the title view, even when the view is missing, so it can be
     * saved in the bundle and compared with the no_track text.
     */
    private String statusText;

    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    //Start playback of the current track in the service
                    audioService.setPlaylist(playlist);
                    audioService.playerType = PLAYER_TYPE_RADIO;
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // Play resumes the playlist's current track, or track 0 when there is no
                    // playlist. The service receives the playlist first so the index refers to it.
                    int current = playlist != null ? playlist.getCurrentIndex() : 0;
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", current);
                    intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", PLAYER_TYPE_RADIO);
                    startService(intent);
                    String eventName = getEventName();
                    String activityTitle = getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
            } else if (viewId == R.id.prev) {
                // While the service holds this playlist, previous and next are sent to the
                // service. Otherwise only the local cursor moves and the rows are redrawn, even
                // with playback stopped.
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        // This code moves to previous track even if player is stopped
                        playlist.previous();

                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isPlayingThisPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(intent);
                } else {
                    if (playlist != null) {
                        //The playlist is not playing
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // Shuffle toggles between SEQUENTIAL and SHUFFLE based on getPlaylistMode, and
                // setShuffleMode applies the choice to both playlists.
                if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Repeat cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF. A missing
                // playlist counts as OFF, so the first tap selects ONE_TRACK.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF: {
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    }
                    case ONE_TRACK: {
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    }
                    case ALL_TRACKS: {
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    //Options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // When allowed, the share item is pinned to the toolbar with its icon. Otherwise it is
        // removed from the menu.
        if (shareActionAllowed) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            // The refresh item is kept only for expandable playlists. A refresh that was requested
            // before the menu existed is started now.
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshInProgress) {
                startRefreshing();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean handled = super.onPrepareOptionsMenu(menu);
        return handled;
    }

    //Set the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String prompt) {
        // The repeat mode goes to the service, the local playlist and the shared preferences.
        // Loads and expands reset the local playlist's repeat mode to OFF in
        // PlaylistManagerReceiver.
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    //Set the shuffle mode
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String prompt) {
        // Both the local playlist and the service's playlist are updated, because after a sync
        // they may be separate objects. The mode is then persisted as PLAYLIST_MODE.
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
        }
        SharedPreferences preferences = getAppPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if (prompt != null && prompt.length() > 0) {
            showToast(prompt);
        }
    }

    //Custom track info dialog
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // The framework creates each dialog once and reuses it until removeDialog. The progress
        // dialog is therefore removed after each fetch so the next one is built fresh.
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The info layout is inflated without a parent because the dialog supplies its own
                // container.
                trackInfoView = (LayoutInflater.from(this)).inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Closing the dialog clears the flag, so it is not restored after
                                // recreation.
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

            case DIALOG_GETTING_TRACK_INFO: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the info task and discards the
                        // pending item. The dialog is removed only when a task was running.
                        if (infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }
                });
                break;
            }

            default: {
                dialog = super.onCreateDialog(id);
            }
        }
        return dialog;
    }

    //Status of track info task
    TrackInfoTask infoTask;

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        // The framework calls onPrepareDialog on every showDialog. For track info it fills views
        // from the fields; for the progress dialog it starts the fetch.
        if (id == DIALOG_TRACK_INFO) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (textView != null) {
                    // An empty or null title shows the track_has_no_title text instead.
                    textView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ?
                            trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headerView = trackInfoView.findViewById(R.id.artist_heading);
                View lineView = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                // Each section hides its heading, line and text when its field is empty.
                // setTrackInfo sets artist, album and year to empty strings, so only the title,
                // the trackInfoShoutcast block and the description appear after a fresh fetch.
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.album_heading);
                lineView = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.year_heading);
                lineView = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
                headerView = trackInfoView.findViewById(R.id.description_heading);
                lineView = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (headerView != null) {
                        headerView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoDescription);
                        textView.setVisibility(View.VISIBLE);

                        //Scroll back to same position before config change
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted so it runs after the description has been laid
                            // out. Scrolling earlier would be clamped to the old content height.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (headerView != null) {
                        headerView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == DIALOG_GETTING_TRACK_INFO) {
            // The item is captured here because the callbacks and showTrackInfo clear
            // pendingTrackItem.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // For live streams, a uri that is non-null and differs from lastBadHtml
                    // fetches station info. Otherwise the dialog opens at once with an empty
                    // StationInfo.
                    if (isStatusChanged(item.uri)) {
                        pendingTrackItem = item;
                        StreamInfoTask.DownloadListener callback = new StreamInfoListener(this, item);
                        StreamInfoTask task = new StreamInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, StationInfo.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new TrackInfoLoadCallback(this, item);
                    // Files are read either from the app's assets or through a URL, and both tasks
                    // report to the same callback.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(callback);
                        infoTask = task;
                        try {
                            String fileName = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            // The playlist folder prefixes asset names. For example, folder
                            // "radio" and uri "a.mp3" open "radio/a.mp3", and an empty folder
                            // leaves the name unchanged.
                            if (folder != null && !"".equals(folder)) {
                                fileName = folder + "/" + fileName;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(fileName)});
                        } catch (IOException e) {
                            // When openFd fails, the state is cleared and the dialog removal is
                            // posted. That keeps it out of the onPrepareDialog call still running,
                            // and a toast reports the failure.
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(DIALOG_GETTING_TRACK_INFO);
                                        int msgId = R.string.error_could_not_get_selected_item;
                                        Toast.makeText(Radio86424.this, msgId, Toast.LENGTH_LONG).show();
                                    }
                                });
                            }
                        }
                    } else {
                        UrlInfoTask task = new UrlInfoTask(callback);
                        infoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // Without a pending item there is nothing to fetch, so a runnable is posted to
                // report that the info is unavailable.
                if (handler != null) {
                    handler.post(new UnableToGetInfoRunnable(this));
                }
            }
        }
    }

    //Close the progress dialog and show the track info dialog
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        // Task and item are cleared immediately so a later cancel has nothing to stop.
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            // The UI steps run on the handler in this order: remove the progress dialog, fill the
            // fields, reset the scroll, set the flag, then show the info dialog. The flag must be
            // set first because onPrepareDialog fills views only when showingTrackInfo is true.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_TRACK_INFO);
                    isStatusChanged(item.uri);
                }
            });
        }
    }

    //Fill the track info dialog state from the item and the stream status
    private void setTrackInfo(AudioItem item, StationInfo info) {
        String shoutcast;
        // Station details are added only for a real StationInfo. The comparison with
        // StationInfo.empty() is by reference.
        if (info != null && info != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            // The stream's current title follows the item title after a blank line. For example,
            // "Station" plus title "X" becomes "Station", an empty line, then "X".
            trackInfoTitle = info.getTitle().length() > 0 ? item.title + separator + separator + info.getTitle() : item.title;
            // The block lists five lines: online or offline (any non-zero status counts as
            // online), current and unique listeners, peak listeners, maximum listeners, and
            // bitrate, separated by the platform line separator.
            shoutcast = new StringBuilder()
                    .append(getString(info.status != 0 ? R.string.metadata_status_online
                    : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        // The description always comes from the playlist item, not from the stream.
        trackInfoDescription = item.description;
    }

    private boolean isStatusChanged(String url) {
        // A null url counts as unchanged, so stream info is not fetched.
        return url != null && !url.equals(lastBadHtml);
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before the activity goes away, and the service reference is
        // dropped.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    //Option menu selected
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                // This item only shows a no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.refresh: {
                // The list position is saved before expanding, so the rebuilt list can restore it
                // through refreshList.
                saveListState();
                expandPlaylist();
                String eventName = getEventName();
                String activityTitle = getActivityTitleForAnalytics();
                handled = true;
                break;
            }

            case R.id.repeat_mode_all:
                // Repeat items are handled only when a playlist exists. Otherwise they fall
                // through to the superclass.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;

            case R.id.share: {
                String currentTrack = "";
                // Share text is chosen in priority order: the service's now-playing text (unless
                // it is the no_track placeholder) plus the uri for links, then the local current
                // item, then the station name.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String description = audioService.getNowPlayingText();
                    if (description != null && description.length() > 0 &&
                            !description.equals(getString(R.string.no_track))) {
                        description = getString(R.string.listening_to, description);
                        currentTrack = description;
                    }
                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isLink()) {
                        if (currentTrack.length() > 0) {
                            currentTrack += " ";
                        }
                        description = info.uri;
                        currentTrack += description;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    currentTrack = describeNowPlaying(playlist.getCurrentItem());
                }
                if (currentTrack.length() == 0) {
                    currentTrack = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationId));
                }
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, currentTrack);
                startActivity(shareIntent);
                handled = true;
                break;
            }

            case R.id.shuffle_mode_off:
                // The shuffle items leave handled false, so super.onOptionsItemSelected also runs
                // after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.stop:
                // Stop is reported as handled whether or not the service is bound.
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                handled = true;
                break;

            default:
                break;
        }
        // Unhandled items go to the superclass.
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Every entry is added with its action as the group and the row position as the id, which
        // is the pairing onContextItemSelected decodes.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);

            //Set menu header
            if (item != null) {
                // Track info is offered for every valid item. The cache entries depend on the
                // item's cache record.
                menu.setHeaderTitle(item.title);
                menu.add(PC_TRACK_INFO, position, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, PC_CANCEL_PREFETCH, PC_PREFETCH, PC_PREFETCH_AND_PLAY, PC_DELETE, PC_CLEAR_CACHE);
            } else {
                // A null item still gets a generic header, plus the ringtone, notification, alarm
                // and share entries when allowed.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            //Set ringtone
            if (ringtoneAllowed && hasTelephony()) {
                // Ringtone is offered only on devices with telephony, matching the check in
                // setTrackAsMedia.
                menu.add(PC_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
            }

            //Set notification sound
            if (notificationAllowed) {
                menu.add(PC_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
            }

            //Set alarm
            if (alarmAllowed) {
                menu.add(PC_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            //Share audio
            if (shareAllowed) {
                menu.add(PC_SHARE, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86424_PlaylistManager.class);
        // A template playlist is built like the in-memory one in onCreate and placed in the
        // manager's static shared slot before the service starts. The manager reads the template
        // from that slot rather than from the intent.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86424/radio_playlist_0";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Playlist playlist = builder.build();
        Radio86424_PlaylistManager.setSharedPlaylist(playlist);
        // The manager receives the resource ids of the four parallel arrays and the file to write.
        // SAVE_AFTER_EXPANDING lets the PLAYLIST_EXPANDED handler skip its own save.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86424_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86424_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86424_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86424_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86424_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR_EXPANDING status calls
        // stopRefreshing.
        startRefreshing();
    }

    private void refreshList() {
        // The adapter is created once and fed new playlists afterwards, so the scroll position and
        // listeners survive reloads.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            AudioListAdapter adapter = new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86424);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        // Autoplay needs both the playlist and a connected service. Without them the request waits
        // for the service connection.
        if (playlist == null || audioService == null) {
            return;
        }
        boolean autoPlaying;
        if (autoPlayTrackIndex >= 0) {
            autoPlaying = playlist.isSameAs(audioService.getPlaylist());
            // Operator precedence groups this as isStopped() or (isPaused() and not the same
            // playlist). A stopped service starts the track, and so does a service paused on
            // another playlist, but a service paused on this playlist is left paused.
            if (audioService.isStopped() || audioService.isPaused() && !autoPlaying) {
                playTrackAt(autoPlayTrackIndex);
            }
            autoPlayTrackIndex = -1;
            autoPlayPending = false;
        } else if (autoPlayPending) {
            // A pending autoplay without an index starts track 0 under the same condition.
            autoPlaying = playlist.isSameAs(audioService.getPlaylist());
            if (audioService.isStopped() || audioService.isPaused() && !autoPlaying) {
                playTrackAt(0);
            }
            autoPlayPending = false;
        }
    }

    private boolean isPlayingThisPlaylist() {
        // The check only asks whether the service holds an equivalent playlist, not whether audio
        // is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        boolean canWrite = false;
        // Android M introduced the WRITE_SETTINGS runtime check. Earlier versions grant the right
        // at install time, so the method returns true for them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    private void requestWriteSettingsPermission(int permissionCode, int position) {
        // The request is recorded so onActivityResult can resume it after the user returns from
        // the system settings screen.
        pendingPermissionType = permissionCode;
        pendingPermissionId = position;
        String message = getString(R.string.write_settings_permission_request);
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI opens the settings page for this app directly, and the
                        // result returns with WRITE_SETTINGS_RETURN_CODE.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent, WRITE_SETTINGS_RETURN_CODE);
                        break;
                    }

                    case DialogInterface.BUTTON_NEGATIVE: {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                        break;
                    }

                    default: {
                        pendingPermissionType = -1;
                        pendingPermissionId = -1;
                        break;
                    }
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        };
        showPermissionDialog(message, clickListener, cancelListener);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        // Yes and No share one listener, which tells them apart by the which argument. Back or
        // outside taps go to the cancel listener.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if (requestCode == WRITE_SETTINGS_RETURN_CODE) {
            // The settings screen returns no useful result code, so the right is checked again. If
            // granted, the saved request continues through the storage permission check.
            if (canWriteSettings()) {
                if (pendingPermissionType != -1 && pendingPermissionId != -1) {
                    applyMediaWithPermission(pendingPermissionType, pendingPermissionId);
                }
            } else {
                pendingPermissionType = -1;
                pendingPermissionId = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permission, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE_PERMISSION: {
                // An empty result array, as happens when the request is interrupted, counts as
                // denied.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsMedia(pendingPermissionId, TYPE_RINGTONE);
                }
                break;
            }

            case REQUEST_CODE_NOTIFICATION_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsMedia(pendingPermissionId, TYPE_NOTIFICATION);
                }
                break;

            }

            case REQUEST_CODE_ALARM_PERMISSION: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setTrackAsMedia(pendingPermissionId, TYPE_ALARM);
                }
                break;
            }

            default:
                super.onRequestPermissionsResult(requestCode, permission, grantResults);
        }
        // The pending fields are cleared after every outcome, including unrelated request codes.
        pendingPermissionType = -1;
        pendingPermissionId = -1;
    }

    //Handler for AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts are ignored unless the service holds this playlist, so another screen's
            // playback never changes these controls.
            if (!isPlayingThisPlaylist()) {
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant. Enum.valueOf throws for
                // unknown names and for null.
                AudioService.PlaybackState playbackState = AudioService.PlaybackState.valueOf(state);
                switch (playbackState) {
                    case Stopped:
                        // On Stopped, the bar and time are reset and the blink stops with the time
                        // shown. The title is cleared unless it already shows the no_track text.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        if (statusText != null) {
                            if (!statusText.equals(getString(R.string.no_track))) {
                                setTrackTitle("");
                            }
                        }
                        break;

                    // Playing refreshes the title and time and restarts the progress loop through
                    // updateNowPlaying.
                    case Playing:
                        updateNowPlaying();
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        break;

                    // Paused shows play again and starts the blinking time display.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;

                    // Preparing shows the service's now-playing text and resets time to 0:00, so
                    // the previous track's position is not shown.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        if (blinkHelper != null && timeCurrentView != null) {
                            blinkHelper.stop();
                            timeCurrentView.setVisibility(View.VISIBLE);
                        }
                        //Reset the seekbar in preparing state
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        break;

                    default:
                        break;
                }
                // Rows are redrawn after every state change, so the playing marker follows the
                // service.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position comes from the broadcast rather than from the service.
                if (seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                } else {
                    //Update the time view only
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String trackName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no_track placeholder. Non-empty text while the service is
                // stopped clears a title that is not already that placeholder.
                if (trackName == null || trackName.length() == 0) {
                    trackName = getString(R.string.no_track);
                } else {
                    //Clear the text when the service is stopped
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            trackName = "";
                        }
                    }
                }
                setTrackTitle(trackName);
            } else if (!"net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // This branch runs only for the ERROR action, and a non-null message replaces the
                // title.
                String error = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * This task reconciles each playlist item's cache record with the files on storage and with
     * the service's playback, off the main thread. It returns true when any record changed, so
     * onPostExecute knows to redraw. owner must be set before execute.
     */
    final class CacheSyncTask extends AsyncTask {

        Radio86424 owner;

        @Override
        protected void onCancelled() {

        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean result = false;

            // Without a playlist or a bound cache service there is nothing to reconcile, and the
            // task reports no change.
            if (owner.playlist == null || owner.audioCacheService == null) {
                if (owner.playlist != null) {
                    AudioCacheService audioCacheService = owner.audioCacheService;
                }
                return result;
            }
            boolean networkConnected = NetworkState.isCachingEnabled();
            boolean wifiConnected = NetworkState.isPreCachingEnabled();
            int playlistSize;
            int i;

            if (owner.audioService != null) {
                boolean playlistIsPlaying = owner.playlist.isSameAs(owner.audioService.getPlaylist());
                // When the service is on another playlist, the current item comes from
                // AudioItem.empty() instead of the service.
                AudioItem current = playlistIsPlaying ? owner.audioService.getCurrentItem() : AudioItem.empty();
                playlistSize = owner.playlist.size();
                // The loop checks isCancelled on each item, so onStop's cancel ends it between
                // items.
                for (i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem podcastItem = owner.playlist.getItem(i);
                    if (podcastItem != null) {
                        String itemPath = podcastItem.uri;
                        boolean isCurrent = podcastItem.isSameTrack(current);
                        if (owner.audioCacheService.contains(itemPath)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
                            if (cacheItem.cached) {
                                // A cached flag is dropped when caching is off or the file is gone
                                // from storage. A DOWNLOADED entry becomes NONE in that case, or
                                // is marked cached when the file exists.
                                if (!networkConnected || !owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    // A cached record is marked incomplete when caching is off or
                                    // its file no longer exists on storage.
                                    owner.audioCacheService.setComplete(itemPath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!networkConnected || !owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.NONE);
                                } else {
                                    owner.audioCacheService.setComplete(itemPath, true);
                                }
                                result = true;
                            }
                            CacheItem.CacheState state = cacheItem.state;
                            // Queued downloads are resumed only when pre-caching is on, and only for
                            // downloadable, non-live items.
                            if (wifiConnected && state == CacheItem.CacheState.QUEUED) {
                                // Queued entries are resumed only when pre-caching is on, and only
                                // for downloadable, non-live items.
                                if (podcastItem.isDownloadable() && !podcastItem.type.isLiveStream()) {
                                    owner.audioCacheService.download(podcastItem.uri);
                                }
                            } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                // A record left as PLAYING or STREAMING that is not the service's
                                // current track is set to STOPPED.
                                if (!playlistIsPlaying || !isCurrent) {
                                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // The current track's record mirrors the service: STREAMING or PLAYING
                        // while playing, PAUSED while paused. A stopped service leaves it
                        // unchanged.
                        if (playlistIsPlaying && isCurrent) {
                            if (owner.audioService.isPlaying()) {
                                if (owner.audioService.isStreaming()) {
                                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.STREAMING);
                                } else {
                                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (owner.audioService.isPaused()) {
                                owner.audioCacheService.setState(itemPath, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
            } else {
                // With no audio service bound, only the file checks run, and no playback state is
                // written.
                playlistSize = owner.playlist.size();
                for (i = 0; i < playlistSize && !isCancelled(); i++) {
                    AudioItem podcastItem = owner.playlist.getItem(i);
                    if (podcastItem != null) {
                        String itemPath = podcastItem.uri;
                        if (owner.audioCacheService.contains(itemPath)) {
                            CacheItem cacheItem = owner.audioCacheService.getItem(itemPath);
                            if (cacheItem.cached) {
                                if (!networkConnected || !owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setComplete(itemPath, false);
                                    result = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                if (!networkConnected || !owner.isCachedFileAvailable(cacheItem.fileName)) {
                                    owner.audioCacheService.setState(itemPath, CacheItem.CacheState.NONE);
                                } else {
                                    owner.audioCacheService.setComplete(itemPath, true);
                                }
                                result = true;
                            }
                        }
                    }
                }
            }
            return result;
        }


        /**
         * Updates the user interface based on the synchronization results.
         *
         * @param result Boolean message
         */
        @Override
        protected void onPostExecute(Object result) {
            // Rows are redrawn only when the task was not cancelled, something changed, and the
            // owner still has a list.
            boolean boolResult = ((Boolean) result).booleanValue();
            if (!isCancelled() && boolResult && owner.recyclerView != null) {
                RecyclerView.Adapter adapter = owner.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    //Whether the cached file exists on storage
    private boolean isCachedFileAvailable(String fileName) {
        // The file must have a non-empty name and exist in the cache service's directory, so the
        // check needs a bound cache service.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getDirectory(), fileName).exists();
    }

    //Update time view
    private void setTimeText(String text) {
        // The time view is looked up once and reused until onStop clears it.
        if (timeCurrentView == null) {
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (timeCurrentView != null) {
            timeCurrentView.setText(text);
        }
    }

    private void updatePlayPauseButtons(boolean isPlaying) {
        // Pause is shown only when the service holds this playlist. Playback of another playlist
        // shows play here.
        isPlaying = isPlaying && isPlayingThisPlaylist();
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

    /**
     * This method does nothing unless the service holds this playlist. It then updates the title
     * (only when the title view has been cleared), the time and the buttons, and starts the
     * one-second progress loop while playing.
     */
    private void updateNowPlaying() {
        //Is the service running this playlist?
        if (audioService != null && isPlayingThisPlaylist()) {
            //Yes, what is the service doing
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }

                // A position of -1 means the service is between tracks, so 0:00 is shown.
                int position = audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00");
                }

                //Auto update existing view
                if (audioService.isPlaying() && timeCurrentView != null) {
                    // This post starts the progress loop, which then reposts itself until playback
                    // stops.
                    timeCurrentView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    //Handler for audio cache service
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    private void savePlaylist() {
        // The playlist travels through the manager's static shared slot, which must be set before
        // the service starts reading it.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.action.SAVE", null, this, Radio86424_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86424_playlist.json");
        Radio86424_PlaylistManager.setSharedPlaylist(playlist);
        startService(intent);
    }

    //Match the new playlist's current track and state to the service's playlist, then hand it to the service
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // When the service already holds a playlist, its player state is copied onto the new one,
        // and its current track is carried over if possible. The new playlist is then installed in
        // the service in either case.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // hasSameContent is compared against the old field, and isSameAs against the new
                // list. Index matching only happens when the service holds a different instance of
                // the same playlist.
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // The service's own index is kept when it still points at the service's
                    // current item. Otherwise the item is searched in the new playlist, first as
                    // an item and then by uri. For example, a stale index 3 whose item differs is
                    // replaced by the item's new position, or -1 if absent.
                    int currentIndex = servicePlaylist.getCurrentIndex();
                    if (currentIndex == -1 || !AudioItem.same(servicePlaylist.getItem(currentIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            currentIndex = newPlaylist.indexOf(currentItem);
                            if (currentIndex == -1) {
                                currentIndex = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            currentIndex = -1;
                        }
                    }
                    // An index that is -1 or out of range leaves the new playlist's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(currentIndex)) {
                        newPlaylist.setCurrentIndex(currentIndex);
                    }
                }
                newPlaylist.playerState = audioService.getState();
            }

            //Put playlist into service
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = PLAYER_TYPE_RADIO;
        }
    }

    //Handler for the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean isPlaylist = true;
                // isPlaylist is decided before the playlist is replaced. It is true when the
                // service is bound and either has no playlist or holds one equivalent to the old
                // one; an unbound service makes it false.
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaylist = false;
                }
                // The loaded playlist has its repeat mode reset to OFF and keeps the current
                // shuffle mode.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loadedPlaylist = Radio86424_PlaylistManager.getSharedPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();
                    // After a load, the adopted playlist is saved back through the manager.
                    savePlaylist();

                    // isPlaylist is true only with a bound service, so audioService is non-null
                    // here.
                    if (isPlaylist) {
                        //Put playlist into service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                    // The controls are refreshed, and the blinking display is restarted when the
                    // service is paused on this playlist.
                    updateNowPlaying();
                    if (audioService != null && isPlayingThisPlaylist()) {
                        AudioService.PlaybackState state = audioService.getState();
                        if (state == AudioService.PlaybackState.Paused) {
                            if (blinkHelper != null) {
                                blinkHelper.start();
                            }
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, it is rebuilt by expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Expansion follows the same adoption steps as a load but does not save, because
                // the expand request asked the manager to save afterwards. The indicator stops
                // even when no playlist was produced.
                boolean isPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    isPlaylist = false;
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expandedPlaylist = Radio86424_PlaylistManager.getSharedPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncWithServicePlaylist(playlist);
                    refreshList();

                    if (isPlaylist) {
                        //Put playlist into service
                        audioService.setPlaylist(playlist);
                        audioService.playerType = PLAYER_TYPE_RADIO;
                    }
                }
                stopRefreshing();
            } else if (!"net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app439106.Radio86424.PlaylistManager.broadcast.ERROR".equals(action)) {

                //Check for an error status
                String result = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (result != null) {
                    // The STATUS extra must name a PlaylistStatus constant. Only ERROR_EXPANDING
                    // stops the indicator here.
                    PlaylistStatus status = PlaylistStatus.valueOf(result);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshing();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void startRefreshing() {
        // With the menu item present, its action view is expanded at once. Otherwise
        // refreshInProgress asks onCreateOptionsMenu to start it later.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            refreshInProgress = false;
        } else {
            refreshInProgress = true;
        }
    }

    /**
     * Stopping collapses the action view if present and always clears the deferred request.
     */
    private void stopRefreshing() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshInProgress = false;
    }
}
