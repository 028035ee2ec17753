/*
 * Hosts a radio-station screen that shows a playlist in a RecyclerView and drives playback by
 * binding to AudioService and sending it play, pause, stop, next and previous intents. onStart
 * binds AudioService and AudioCacheService and registers local receivers for player, ringtone and
 * playlist-manager broadcasts; onStop saves the playlist, cancels cache work, unbinds and
 * unregisters them, so the two calls must stay paired. When the track list is expandable, the
 * playlist comes from Radio166063_PlaylistManager through LOAD, EXPAND and SAVE intents whose
 * answering broadcasts replace the playlist field and pass it to the service. Per-track context
 * menus fetch track or station info into managed dialogs, set the track as ringtone, notification
 * or alarm sound after permission checks, share it, and control its cache entry. Each time the
 * cache service connects, CacheSyncTask reconciles every track's cache record with file
 * availability and the player's state on a background thread.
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

public class Radio166063 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener
{
    //region Member variables
    private static boolean firstRun = true;
    /**
     * One checker is shared by every instance of this screen; isParentReachable asks it with the
     * key "material".
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();
    /**
     * Set by onToolbarSwatchReady only when it receives a real colour (not -1), and painted behind
     * the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, even when no title view exists yet. It is saved as
     * "StatusText" so the title survives recreation, and the Stopped state compares it with the
     * no_track string to decide whether to blank the title.
     */
    private String statusText;
    /**
     * Taken from ServiceBinder.reference when the audio service connects, so it can be null if
     * that reference has nothing. onDestroy clears it; handlers check it for null before building
     * intents from its actions.
     */
    private AudioService audioService;
    /**
     * Created and registered in onStart and unregistered and set to null in onStop, so non-null
     * means "currently registered".
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * True from the cache service's connection until it disconnects or onStop unbinds it; onStart
     * binds again only while this is false.
     */
    private boolean cacheBound;
    /**
     * Live cache service reference used by the context menu cache actions and by CacheSyncTask.
     * When it is null, those actions fall back to sending intents to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart and onStop use it to register and unregister the three
     * receivers.
     */
    private LocalBroadcastManager broadcastManager;
    /**
     * A new task starts every time the cache service connects, and onStop cancels it so it does
     * not keep working after the screen stops.
     */
    private CacheSyncTask cacheTask;
    /**
     * Inflated once by onCreateDialog for dialog 2. onPrepareDialog fills it on every show, and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info text. It is saved in onSaveInstanceState, reapplied
     * after layout by onPrepareDialog, and reset to 0 whenever new info is shown.
     */
    int trackInfoScrollY;
    /**
     * Values shown by the track info dialog. They are saved and restored with the instance state,
     * and showTrackInfo always resets artist, album and year to empty strings.
     */
    String trackTitle, trackAlbum, trackArtist, trackYear, trackShoutcast, trackDescription;
    /** Item whose track info is being fetched */
    AudioItem pendingItem;
    /** Needed to cancel getting info when the user cancels the progress dialog */
    TrackInfoTask trackInfoTask;
    /**
     * Saved and restored under the key "LastBad7Html". A live stream whose URI equals this value
     * skips the network request and shows empty station info instead.
     */
    volatile String lastBadHtml;
    /**
     * True when the resource arrays describe a list that must be expanded. In that case the
     * playlist comes from the playlist manager, the Refresh action is offered, and onStop asks the
     * manager to save the list.
     */
    private boolean playlistExpandable;
    /**
     * When set, refreshPlaylistView or the service connection plays track 0 once both a playlist
     * and the service exist. It is cleared after use.
     */
    private boolean autoPlayPending;
    /**
     * True between onRetainCustomNonConfigurationInstance and the next onPause.
     */
    private boolean retainingInstance;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The Refresh menu item, whose action view is expanded while a refresh runs. It is null before
     * the menu exists or when the menu removed that action.
     */
    private MenuItem refreshItem;
    /**
     * Records that a refresh animation was requested before refreshItem existed, so
     * onCreateOptionsMenu can start it later. It is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the Refresh action. It is set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean refreshActionNeeded;
    /**
     * True while the track info dialog is open. Either of its buttons clears it, and onCreate
     * reloads the playlist with zero tolerance when it is restored as true.
     */
    boolean showingTrackInfo;

    /** Currently shown playlist */
    private Playlist playlist;
    /**
     * Cleared when the cache service disconnects.
     */
    private CacheLoader cacheHelper;

    /**
     * Controls below are looked up lazily on first use. seekBar and trackTitleView are nulled in
     * onStop so they are found again later.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    private ImageButton playButton, pauseButton, stopButton;

    /**
     * -1 until onCreate resolves the default station. The id names the station in share text when
     * there is no track text.
     */
    int stationId = -1;
    /**
     * Pending ringtone request kept across the system settings screen and the permission dialog.
     * The type is 1 (ringtone), 2 (notification) or 3 (alarm), following the context menu groups;
     * -1 in either field means nothing is pending.
     */
    private int pendingPermissionType = -1;
    private int pendingTrackIndex = -1;
    /**
     * Read from PodcastPreferences in onStart; the intents sent in this class pass the literal 3
     * as player type.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * One Toast reused by showToast, which changes its text and shows it again.
     */
    private Toast toast = null;
    private int primaryColor = DEFAULT_THEME_COLOR;
    private int secondaryColor = DEFAULT_THEME_COLOR;
    /**
     * serviceBound is true between onServiceConnected and onStop. bindRequested blocks a second
     * bindService call while a bind is already pending; onStop clears both.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * Ringtone, notification and alarm entries are off by default and sharing is on. Each flag
     * gates both the context menu entry and its handler.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * shareEnabled gates the per-track Share entry; shareActionEnabled decides whether the toolbar
     * Share action is kept.
     */
    private boolean shareEnabled = true;
    private boolean shareActionEnabled = true;
    /**
     * Phase of the blinking time display; titleBlinker flips it on each tick.
     */
    private boolean titleBlinkOn = false;
    /**
     * Created with the activity, so posted runnables run on the thread that built the activity,
     * which is the main thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation captured at the end of onCreate.
     */
    private int rotation = -1;
    /**
     * Track to play automatically once the playlist and the service are ready.
     */
    private int autoPlayTrack = -1;

    /**
     * Callbacks for binding to the audio service, passed to bindService()
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        // Runs when the bind from onStart or playTrack completes. It stores the service, refreshes
        // the controls, reconciles playlists and then performs any pending autoplay.
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries a reference to the service; its get() result can be null, and the
            // checks below allow for that.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            // Shows the current track and time at once if the service is already playing this
            // playlist.
            refreshPlaybackUi();

            // A paused track makes the time display blink, matching the Paused broadcast handler.
            if (audioService != null && isPlayingThisPlaylist()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Reconciles the two playlists only when both a local playlist and a service exist.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // The player already has a playlist. If it is ours, use the player's copy.
                    if (playlist.isSameAs(servicePlaylist)) {
                        // Adopting the service's instance means current-track changes made by the
                        // service are seen directly by this screen and its adapter.
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    // The service holds no tracks, so this screen's playlist becomes the service's
                    // playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }

                // A specific track from the launching intent wins over the generic pending flag.
                // For example, AutoPlayTrack 4 plays index 4 and clears both, and the return skips
                // the track-0 case.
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

        // Only the flag is reset here; the audioService reference stays until onDestroy clears it.
        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * Callbacks for binding to the audio cache service
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // Stores the cache service and marks it bound so onStart does not bind it again.
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The current cache file is chosen before the per-screen cache file is merged into it.
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio166063_cache.dat");

            // Starts a fresh reconciliation each time the service connects; the task reads the
            // activity through the field set on the next line, which must be set before execute.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio166063.this;
            cacheTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName arg0) {
            // Clears the bound flag and cacheHelper; audioCacheService itself is left as it was.
            cacheBound = false;
            cacheHelper = null;
        }
    };

    /**
     * Each tick shows or hides the time view and flips titleBlinkOn, so two ticks make one blink
     * cycle. Ticks do nothing until the time view has been looked up.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override public final void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkOn ? View.VISIBLE : View.INVISIBLE);
                titleBlinkOn = !titleBlinkOn;
            }
        }
    });

    /**
     * Updates the seek bar and time text from the service position and reposts itself every second
     * only while the service is playing, so it stops by itself on pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getPosition();
                    // A position of -1 means the service has none, and the text then reads 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        // In this branch the seek bar receives -1 as its progress and the text
                        // shows 0:00.
                        seekBar.setProgress(pos);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run every second.
                        seekBar.postDelayed(progressUpdater, ONE_SECOND_INTERVAL);
                    }
                } else {
                    // Without a seek bar only the time text is updated, and the repost is made
                    // through the time view instead.
                    int pos = audioService.getPosition();
                    if (pos != -1) {
                        setCurrentTime(TimeFormatter.format(pos));
                    } else {
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        // Re-run every second.
                        currentTimeView.postDelayed(progressUpdater, ONE_SECOND_INTERVAL);
                    }
                }
            }
        }
    };
    //endregion

    /**
     * Show metadata to the user.
     * @param item The item whose info is shown
     * @param info The station data we received, or the empty info
     */
    private void showTrackInfo(final AudioItem item, final StationInfo info) {
        // Clears the fetch state at once, because this runs from the info tasks' callbacks. The
        // dialog work is posted to the handler so it runs on the main thread whichever thread the
        // callback used.
        trackInfoTask = null;
        pendingItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override public final void run() {
                    // Removes the "getting info" progress dialog before the result dialog is
                    // shown.
                    removeDialog(3);

                    String md;
                    // With no station info, or the shared empty value, only the item's own title
                    // is shown and the station section stays hidden.
                    if (info == null || info == StationInfo.empty()) {
                        trackTitle = item.title;
                        md = "";
                    } else {
                        final String newline = System.getProperty("line.separator");
                        // For example, item title "Jazz FM" and stream title "Song" become "Jazz
                        // FM", a blank line, then "Song".
                        if (info.getTitle().length() > 0) {
                            trackTitle = item.title + newline + newline + info.getTitle();
                        } else {
                            trackTitle = item.title;
                        }
                        // Status 0 means offline and anything else online. The lines that follow
                        // give current and unique listeners, peak, maximum and bitrate, formatted
                        // from string resources.
                        md = getString(info.status != 0
                                ? R.string.metadata_status_online
                                : R.string.metadata_status_offline)
                                + newline
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                + newline
                                + getString(R.string.metadata_peak_listeners, info.peakListeners)
                                + newline
                                + getString(R.string.metadata_max_listeners, info.maxListeners)
                                + newline
                                + getString(R.string.metadata_bitrate, info.bitrate)
                        ;
                    }
                    // The filled fields are what onPrepareDialog copies into the views. An empty
                    // md string hides the station section there.
                    trackShoutcast = md;
                    trackArtist = "";
                    trackAlbum = "";
                    trackYear = "";
                    trackDescription = item.description;
                    // New info always starts at the top of the description.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) triggers onPrepareDialog case 2, which fills the dialog from
                    // the fields set above.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * True only for a non-null string that differs from lastBadHtml. A null URI therefore yields
     * false, and the caller shows empty station info.
     */
    private boolean isNewBadHtml(final String html) {
        return html != null && !html.equals(lastBadHtml);
    }

    /**
     * Checks that the named file exists in the cache service directory. It returns false when the
     * service is unset or the name is null or empty, and it is called from CacheSyncTask's
     * background thread.
     */
    private boolean isCacheFileAvailable(String path) {
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getDirectory(), path).exists();
    }

    /**
     * Show a toast message to the user
     * @param message The message to show
     */
    private void showToast(String message) {
        // Null or empty messages are ignored. The first call creates the Toast with empty text,
        // and later calls reuse it with new text.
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

    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener,
            DialogInterface.OnCancelListener cancelListener) {
        // Yes and No both use the same click listener, which tells them apart by its which
        // argument; dismissing the dialog by Back calls the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener).setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Yields "radio_event".
     */
    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Repeat mode applied to every playlist received from the playlist manager, replacing the
     * repeat mode that list carried.
     */
    private static Playlist.RepeatMode getDefaultRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private static final int DEFAULT_THEME_COLOR = 0xDFFFFFFF;

    //region Major UI
    @Override protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Applies the given foreground color to the player controls. If it is -1, the color is
     * derived from the toolbar theme. A secondary color is also calculated.
     * @param primaryColor The preferred foreground text color, or -1
     */
    private void applyThemeColor(int primaryColor) {
        // -1 means "use the toolbar theme's text colour". If the theme attribute is missing,
        // this.primaryColor keeps its previous value, which is DEFAULT_THEME_COLOR on the first
        // call.
        if (primaryColor == -1) {
            int tbt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (tbt != 0) {
                primaryColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, tbt));
                this.primaryColor = primaryColor;
            }
        } else {
            this.primaryColor = primaryColor;
        }
        // The secondary colour starts equal to the primary colour and is replaced by the theme's
        // secondary text colour when a toolbar theme exists.
        secondaryColor = this.primaryColor;
        int ntbt = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (ntbt != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, ntbt), this.primaryColor);
        }

        // SRC_IN replaces each icon's colour with the chosen colour while keeping the icon's own
        // alpha shape.
        ImageView im = (ImageView) findViewById(R.id.play);
        if (im != null) {
            im.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        im = (ImageView) findViewById(R.id.pause);
        if (im != null) {
            im.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView tv = (TextView) findViewById(R.id.track_title);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        tv = (TextView) findViewById(R.id.time_current);
        if (tv != null) {
            tv.setTextColor(this.primaryColor);
        }
        im = (ImageView) findViewById(R.id.stop);
        if (im != null) {
            im.setColorFilter(this.primaryColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Called by the system when the activity is first created.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The base class sets the content view, so the view lookups below depend on this call
        // coming first.
        super.onCreate(savedInstanceState);

        // Taken here because onStart, which registers receivers through it, always runs after
        // onCreate.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio166063_activity_title);

        // The stub is replaced by the radio controls layout. Setting NO_ID makes the inflated view
        // keep the id from its own layout rather than one taken from the stub.
        final ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        // Each button is looked up only if not already known, and every button sends its clicks to
        // onClick in this class.
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        if (stopButton == null) stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null) {
            stopButton.setOnClickListener(this);
        }

        // Set up the RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that its own size does not change when the adapter contents
        // change, so row changes need no full relayout.
        recyclerView.setHasFixedSize(true);

        // Use a linear layout manager
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Resolved only while still unset, so an id set earlier is kept.
        if (stationId == -1) {
            stationId = StationNameResolver.getDefaultStationId(this);
        }

        // Restore state
        boolean gotInfo = false;
        // Restores dialog state, status text and the refresh and expandability flags saved by
        // onSaveInstanceState.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending item means a track info fetch was in progress when the activity was
            // destroyed; it also forces a fresh playlist load below.
            if (pendingItem != null) {
                gotInfo = true;
            }
            trackTitle = savedInstanceState.getString("TrackInfoTitle");
            trackAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackArtist = savedInstanceState.getString("TrackInfoArtist");
            trackYear = savedInstanceState.getString("TrackInfoYear");
            trackShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // Puts the last status text back into the title view straight away, before any
            // broadcast arrives.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            refreshActionNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Note if we need to autoplay
        Intent si = getIntent();
        // Autoplay extras are read only on a fresh launch, so a recreation after rotation does not
        // start the track again.
        if (si != null && savedInstanceState == null) {
            autoPlayTrack = si.getIntExtra("AutoPlayTrack", -1);
            si.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Build up the playlist
        if (! Radio166063_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandability is judged from the track types and files arrays.
            playlistExpandable = Playlist.isExpandable(this
                    , R.array.Radio166063_track_types
                    , R.array.Radio166063_track_files);
            if (playlistExpandable) {
                refreshActionNeeded = true;        // Enable the Refresh action
                // Reload immediately when restoring track info; otherwise accept a copy up to 24 hours old.
                loadPlaylist(showingTrackInfo || gotInfo ? 0 : TWENTY_FOUR_HOURS);
            } else {
                // Set the playlist directly
                Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
                bldr.path = "Radio166063/radio_playlist_7";
                Playlist.PlaylistBuilder resBldr = bldr.fromResources(this
                        , R.array.Radio166063_track_files
                        , R.array.Radio166063_track_titles
                        , R.array.Radio166063_track_descriptions
                        , R.array.Radio166063_track_types);
                resBldr.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resBldr.shuffleMode = getPlaylistMode();
                resBldr.repeatMode = Playlist.RepeatMode.OFF;
                resBldr.id = getClass().getName();
                playlist = resBldr.build();
                // Attaches the new playlist to the list and handles any pending autoplay once the
                // service is bound.
                refreshPlaylistView();
            }
        } else {
            // The playlist manager is already working on the playlist.
            if (savedInstanceState == null) {
                refreshActionNeeded = playlistExpandable = Playlist.isExpandable(this
                        , R.array.Radio166063_track_types
                        , R.array.Radio166063_track_files);
            }
            // Resumes the refresh spinner for an expansion already running; it is replayed from
            // onCreateOptionsMenu if the menu does not exist yet.
            if (Radio166063_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // Set up volume control keys
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Set up ads
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Remember the display rotation
        Display disp = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        // The rotation is recorded only when the window manager returns a display.
        if (disp != null) {
            rotation = disp.getRotation();
        }

        // -1 asks applyThemeColor to derive the control colour from the toolbar theme.
        applyThemeColor(-1);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // Fills the info dialog from the track fields. Artist, album, year, station status and
            // description each show their heading, divider and text when non-empty and hide all
            // three otherwise.
            case 2:     // Info
                if (showingTrackInfo && trackInfoView != null) {
                    TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (tv != null) {
                        // An empty or missing title shows the track_has_no_title string instead.
                        tv.setText(
                                (trackTitle != null && trackTitle.length() > 0)
                                        ? trackTitle
                                        : getString(R.string.track_has_no_title));
                    }
                    View heading = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackArtist != null && trackArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackArtist);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackAlbum != null && trackAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackAlbum);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackYear != null && trackYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackYear);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackShoutcast != null && trackShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackShoutcast);
                            tv.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    tv = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackDescription != null && trackDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (tv != null) {
                            tv.setText(trackDescription);
                            tv.setVisibility(View.VISIBLE);

                            // Restore the saved scroll position.
                            final ScrollView scrollView = (ScrollView)
                                    trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // Scrolling is posted so it runs after the dialog has laid out its
                                // text; scrolling earlier would have no content height to move
                                // within.
                                scrollView.post(new Runnable() {
                                    @Override public final void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (tv != null) {
                            tv.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            // Starts the background fetch that the progress dialog waits for. Each path ends by
            // showing dialog 2 through showTrackInfo or by removing this dialog with a toast.
            case 3:     // Getting info
                // Kept in a final local so the callbacks below refer to this item even if
                // pendingItem changes meanwhile.
                final AudioItem item = pendingItem;
                if (item != null) {
                    // Live streams fetch station info from the stream URI unless that URI equals
                    // lastBadHtml.
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            pendingItem = item;
                            StreamInfoTask.DownloadListener o = new StreamInfoTask.DownloadListener() {
                                @Override public void onStationInfo(final StationInfo stationInfo) {
                                    trackInfoTask = null;
                                    showTrackInfo(item, stationInfo);
                                }

                                // Any raw result instead of parsed station info counts as failure:
                                // the state is cleared and the main thread dismisses the dialog
                                // and shows a toast.
                                @Override public void onResult(String html, int statusCode) {
                                    // Unable to get data
                                    trackInfoTask = null;
                                    pendingItem = null;
                                    if (handler != null) {
                                        handler.post(new Runnable() {
                                            @Override public void run() {
                                                dismissDialog(3);
                                                String s = getString(R.string.unable_to_get_station_info);
                                                showToast(s);
                                            }
                                        });
                                    }
                                }
                            };
                            StreamInfoTask streamTask = new StreamInfoTask(o);
                            // Kept in trackInfoTask so cancelling the progress dialog or
                            // destroying the activity can cancel the download.
                            trackInfoTask = streamTask;
                            streamTask.execute(new String[]{item.uri});
                            // Returning here avoids reaching the failure toast at the end of this
                            // case.
                            return;
                        }
                        // A repeat of lastBadHtml (or a null URI) skips the network and shows the
                        // item with empty station info.
                        showTrackInfo(item, StationInfo.empty());
                        return;
                    }
                    pendingItem = item;
                    TrackInfoCallback o = new TrackInfoCallback() {
                        @Override public void onTrackInfo(final TrackInfo metadata) {
                            // Any result other than the shared empty TrackInfo counts as success,
                            // and the dialog shows the item's own title and description.
                            if (metadata != TrackInfo.empty()) {
                                showTrackInfo(item, StationInfo.empty());
                                return;
                            }
                            // Unable to get data (the empty result)
                            trackInfoTask = null;
                            pendingItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                        }
                    };
                    // Asset tracks are opened from the app's assets. With folder "audio" and URI
                    // "song.mp3" the path is "audio/song.mp3"; with a null or empty folder it is
                    // just "song.mp3".
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(o);
                        trackInfoTask = assetTask;
                        try {
                            String asset = item.uri;
                            String folder = playlist != null ? playlist.folder : null;
                            String path = folder != null && ! "".equals(folder) ? folder + "/" + asset : asset;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingItem = null;
                            // Unable to open the asset.
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override public void run() {
                                        removeDialog(3);
                                        showToast(getString(R.string.unable_to_get_track_info));
                                    }
                                });
                            }
                            return;
                        }
                    }
                    // Anything that is neither a live stream nor an asset is read from its URI.
                    UrlInfoTask urlTask = new UrlInfoTask(o);
                    trackInfoTask = urlTask;
                    urlTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item (for example after the fetch was cancelled) the progress
                // dialog is removed with a failure toast.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override public void run() {
                            removeDialog(3);
                            showToast(getString(R.string.unable_to_get_track_info));
                        }
                    });
                }
                break;
            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch(id) {
            // The info view is inflated once and kept in trackInfoView so later shows and
            // onSaveInstanceState can reach its child views.
            case 2:     // Track info
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            // Closing with OK or Back clears showingTrackInfo so saved state does
                            // not record the dialog as open.
                            @Override public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();

            case 3:	// Getting track info
                // Indeterminate, because the background tasks report no progress.
                final ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(
                        getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    // Cancelling interrupts the running fetch and clears it. Removing the dialog
                    // means the next showDialog(3) creates a fresh one.
                    @Override public final void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingItem = null;
                            removeDialog(3);
                        }
                    }
                });
                return progressDialog;

            default:	// Unknown dialog ID. Pass to base class.
                // Other ids go to the base class.
                return super.onCreateDialog(id);
        }
    }

    /** Create the options menu */
    @Override public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.radio_list_options_menu, menu);
        // When the share action is enabled it stays in the toolbar with the share icon; otherwise
        // it is removed from the menu.
        if (shareActionEnabled) {
            final MenuItem share = menu.findItem(R.id.share);
            if (share != null) {
                share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (share != null) {
                    share.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    share.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // The refresh item is kept only when needed, and a spinner requested before the menu
        // existed is started now through startRefreshAnimation.
        if (refreshActionNeeded) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            // Remove the Refresh action
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    @Override public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the share text for one item, for example title "Song", artist "Ann", album "Best",
     * year "1999" gives "Song (Ann, Best, 1999)". Link items append their URI, and an item without
     * a title uses its URI alone.
     */
    private String buildListeningText(AudioItem item) {
        String title = "";
        if (item != null) {
            if (item.title != null && item.title.length() > 0) {
                String text = item.title;
                boolean haveA = item.artist != null && item.artist.length() > 0;
                boolean haveG = item.album != null && item.album.length() > 0;
                boolean haveY = item.year != null && item.year.length() > 0;
                // The brackets appear only when at least one of artist, album or year is present,
                // and commas separate only the parts that exist.
                if (haveA || haveG || haveY) {
                    text += " (";
                    if (haveA) {
                        text += item.artist;
                        if (haveG) {
                            text += ", " + item.album;
                        }
                        if (haveY) {
                            text += ", " + item.year;
                        }
                    } else if (haveG) {
                        text += item.album;
                        if (haveY) {
                            text += ", " + item.year;
                        }
                    } else if (haveY) {
                        text += item.year;
                    }
                    text += ")";
                }
                if (item.isLink()) {
                    title = (text.length() > 0 ? text + " " : text) + item.uri;
                } else {
                    title = text;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                title = item.uri;
            }
        }
        // The result is always wrapped in the listening_to string resource.
        return getString(R.string.listening_to, title);
    }

    @Override protected boolean isDetailActivity() {
        return false;
    }

    @Override protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio166063_activity_title);
    }

    @Override protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override protected boolean isParentReachable() {
        // Parent navigation is available only when the shared checker allows it for "material".
        return parentChecker.isReachable(this, "material");
    }

    @Override protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Called when the user taps the Back key.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the content ad into the same container used in onCreate.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }
    //endregion

    //region Context menu
    @Override public final void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Builds the per-row menu. The group id chooses the action and the item id carries the
        // track index, which onContextItemSelected reads back.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem item = playlist.getItem(index);
            if (item != null) {
                // The track info entry and the cache entries are offered only when the index
                // yields an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, index, item, audioCacheService, 13, 12, 11, 19, 18);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry also requires telephony; notification and alarm entries depend
            // only on their flags.
            if (ringtoneEnabled && hasTelephony()) {
                menu.add(1, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE counts as
     * absent.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * If a context menu item is selected, we process it here.
     * @param item Selected context menu item.
     * @return True if the selection was handled, false otherwise.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index stored by onCreateItemContextMenu; -1 marks an item not
        // created there, which goes to the base class.
        int index = item.getItemId();

        if (index == -1) {
            return super.onContextItemSelected(item);
        }
        Intent i;
        switch (item.getGroupId()) {
            // Ringtone, notification and alarm first need permission to write system settings.
            // Without it the user is asked, and the choice is kept in the pending fields for
            // onActivityResult.
            case 1:     // Ringtone
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(1, index);
                    } else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                break;
            case 2:     // Notification sound
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(2, index);
                    } else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                break;
            case 3:     // Alarm sound
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(3, index);
                    } else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                break;
            // Shares text built from the selected track, or from the station name when that text
            // is empty, through an ACTION_SEND chooser.
            case 4:     // Share
                if (shareEnabled) {
                    i = null;
                    if (playlist != null) {
                        AudioItem selected = playlist.getItem(index);
                        if (selected != null) {
                            String title = buildListeningText(selected);
                            if (title.length() == 0) {
                                title = getString(
                                        R.string.listening_to
                                        , StationNameResolver.getStationName(this, stationId));
                            }

                            i = new Intent(Intent.ACTION_SEND);
                            i.setType("text/plain");
                            i.putExtra(Intent.EXTRA_TEXT, title);
                        } else {
                            Toast.makeText(this
                                    , R.string.error_could_not_get_selected_item
                                    , Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this
                                , R.string.error_no_playlist
                                , Toast.LENGTH_LONG).show();
                    }
                    if (i != null) {
                        startActivity(i);
                    }
                }
                break;
            // Only records the item and shows the progress dialog; onPrepareDialog case 3 starts
            // the fetch.
            case 6:     // Track info
                if (playlist != null) {
                    AudioItem selected = playlist.getItem(index);
                    if (selected != null) {
                        pendingItem = selected;
                        showDialog(3);
                    }
                }
                break;
            // Downloads a non-live, downloadable track and plays it when done. The play request is
            // wrapped in a PendingIntent and handed to the cache service.
            case 11:    // Download to cache, then play
                if (playlist != null) {
                    AudioItem selectedItem = playlist.getItem(index);
                    if (selectedItem != null && selectedItem.isDownloadable() && !selectedItem.type.isLiveStream()) {
                        // Separate request codes from IdGenerator keep this PendingIntent and the
                        // nested load PendingIntent distinct from earlier ones, because
                        // PendingIntents with equal intents and request codes are shared.
                        int requestCode = IdGenerator.nextId();
                        Playlist thisPlaylist = playlist;
                        String title = selectedItem.title;
                        Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY"
                                , null, this, AudioService.class);
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", thisPlaylist.id);
                        }
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX"
                                , Radio166063_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) {
                            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                        }
                        // The nested load intent lets the player reload this screen's saved
                        // playlist file when it handles the play request.
                        Intent loadIntent = Radio166063_PlaylistManager.createLoadIntent(this
                                , "Radio166063_playlist.json");
                        playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT"
                                , PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent pi = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if (pi != null) {
                            // With a bound cache service the download starts directly; otherwise
                            // the same request goes to AudioCacheService as a DOWNLOAD intent with
                            // the autoplay extras.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(selectedItem.uri, false, true, pi);
                            } else {
                                i = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null
                                        , getApplicationContext(), AudioCacheService.class);
                                i.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem.uri);
                                i.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                i.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pi);
                                startService(i);
                            }
                            getAnalyticsEventName(); getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this
                                    , R.string.error_unable_to_start_audio_service
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Same eligibility as download-and-play, but without autoplay; either the bound
            // service or a DOWNLOAD intent with AUTOPLAY false is used.
            case 12:    // Download to cache only - do not play
                if (playlist != null) {
                    final AudioItem selectedItem2 = playlist.getItem(index);
                    if (selectedItem2 != null && selectedItem2.isDownloadable() && !selectedItem2.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            i = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null
                                    , getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem2.uri);
                            i.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(i);
                        } else {
                            audioCacheService.download(selectedItem2.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound cache service; without it this entry does nothing.
            case 13:    // Cancel download
                if (playlist != null && audioCacheService != null) {
                    AudioItem selectedItem3 = playlist.getItem(index);
                    if (selectedItem3 != null) {
                        audioCacheService.cancelDownload(selectedItem3.uri);
                    }
                }
                break;
            case 14:    // Play from cache
            case 15:    // Play from original
                playTrack(index);
                getAnalyticsEventName(); getActivityTitleForAnalytics();
                break;
            // Pause and Stop act only when the service is playing this playlist and the chosen row
            // is its current track.
            case 16:    // Pause
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    i = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            case 17:    // Stop
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist())
                        && playlist.isCurrent(index)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    i = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(i);
                }
                break;
            // Resets the track's cache progress to 0. If it is the track being played, the player
            // is released first; the rows are redrawn when anything changed.
            case 18:    // Lower cache priority
                if (audioService != null && playlist != null) {
                    boolean anyChanged = false;
                    if (playlist.isSameAs(audioService.getPlaylist())
                            && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        anyChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        anyChanged = true;
                    }
                    if (anyChanged) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19:    // Remove from cache
                if (playlist != null) {
                    AudioItem selectedItem4 = playlist.getItem(index);
                    if (selectedItem4 != null) {
                        if (audioCacheService == null) {
                            i = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null
                                    , getApplicationContext(), AudioCacheService.class);
                            i.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", selectedItem4.uri);
                            startService(i);
                        } else {
                            audioCacheService.delete(selectedItem4.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        // Every known group counts as handled, even when its feature flag made it do nothing.
        return true;
    }
    //endregion

    //region Action bar
    /** Processes option item selections */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean result;

        switch (item.getItemId()) {
            // Shows a "no current track" toast.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                result = true;
                break;
            case R.id.refresh:      // Refresh
                // The list position is saved before the refresh so it can be restored when the
                // expanded playlist arrives.
                saveListPosition();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                result = true;
                break;
            // Repeat choices need a playlist; without one the item is not handled and goes to the
            // base class.
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    result = true;
                } else {
                    result = false;
                }
                break;
            // Prefers the service's now-playing text unless it equals the no_track string, adds
            // the URI for link items, falls back to the local current item, and finally to the
            // station name.
            case R.id.share:
                String title = "";
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String current = audioService.getNowPlayingText();
                    if (current != null && current.length() > 0 && !current.equals(getString(R.string.no_track))) {
                        title = getString(R.string.listening_to, current);
                    }
                    final AudioItem item2 = audioService.getCurrentItem();
                    if (item2 != null && item2.isLink()) {
                        if (title.length() > 0) {
                            title += " ";
                        }
                        title += item2.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    title = buildListeningText(playlist.getCurrentItem());
                }
                if (title.length() == 0) {
                    title = getString(R.string.listening_to
                            , StationNameResolver.getStationName(this, stationId));
                }

                Intent i = new Intent(Intent.ACTION_SEND);
                i.setType("text/plain");
                i.putExtra(Intent.EXTRA_TEXT, title);
                startActivity(i);
                result = true;
                break;
            // Shuffle items return false, so the base class also receives them after the mode is
            // changed.
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                result = false;
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                result = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                result = true;
                break;
            default:
                result = false;
                break;
        }
        // Items not handled here, or handled with false, go to the base class.
        return result || super.onOptionsItemSelected(item);
    }
    //endregion

    //region Shuffle and repeat
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        // The mode is written to both this screen's playlist and the service's, because they can
        // be different objects.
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
        SharedPreferences prefs = getAudioPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                // Stored by enum name with commit, which writes synchronously before returning.
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Repeat mode goes to the service through setRepeatMode and to the local playlist directly,
     * then is stored by name like the shuffle mode.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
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
    //endregion

    //region Ringtone, Notification, Alarm
    @Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Called on return from the write-settings screen. If permission was granted, the pending
        // ringtone request is carried on; otherwise it is dropped.
        switch (requestCode) {
            case REQUEST_CODE_ANDROID_WRITE_PERMISSION:
                if (canWriteSettings()) {
                    if (pendingPermissionType != -1 && pendingTrackIndex != -1) {
                        setRingtoneWithPermission(pendingPermissionType, pendingTrackIndex);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    private boolean canWriteSettings() {
        // Before Android M there is no write-settings permission to check, so true is returned.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M
                ? true		// Can't test before M
                : Settings.System.canWrite(this);
    }

    private void requestWriteSettingsPermission(final int type, final int trackIndex) {
        // Saved before the dialog so the choice survives the trip to the settings screen.
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // Opens the system write-settings page for this app's package; its result
                        // arrives in onActivityResult with request code 50.
                        final Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent
                                , REQUEST_CODE_ANDROID_WRITE_PERMISSION);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                        break;
                }
            }
        };
        final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override public final void onCancel(DialogInterface dialog) {
                pendingPermissionType = -1;
                pendingTrackIndex = -1;
            }
        };
        showConfirmDialog(getString(R.string.write_settings_permission_request
                ), clickListener, cancelListener);
    }

    /**
     * After write-settings permission, storage write permission is also needed. The ringtone type
     * (1 to 3) is used as the permission request code so onRequestPermissionsResult can map the
     * answer back to a sound type.
     */
    private void setRingtoneWithPermission(final int type, final int trackIndex) {
        pendingPermissionType = type;
        pendingTrackIndex = trackIndex;
        // When storage permission is missing, the user is asked, after an explanation if the
        // system says one is due.
        if (android.support.v4.content.ContextCompat.checkSelfPermission(this
                , Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED
        ) {
            // We don't have permission to write, but have we been asked before?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this
                    , Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Explain why we need permission and then give the user a second chance.
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    @Override public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // We need permission to save a file in external storage
                                ActivityCompat.requestPermissions(Radio166063.this
                                        , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
                                        , pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                };
                final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override public final void onCancel(DialogInterface dialog) {
                        pendingPermissionType = -1;
                        pendingTrackIndex = -1;
                    }
                };
                showConfirmDialog(getString(R.string.file_save_permission_request
                        ), clickListener, cancelListener);
            } else {
                // Haven't asked yet. Just do it.
                ActivityCompat.requestPermissions(this
                        , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }
                        , type);
            }
        } else {
            // Both permissions held: maps type 1, 2, 3 to ringtone, notification and alarm and
            // clears the pending request.
            switch (type) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }
            pendingPermissionType = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Finishes a storage permission request using the stored track index. The type comes from the
     * request code, and the pending fields are cleared whatever the outcome.
     */
    @Override public void onRequestPermissionsResult(int requestCode, String[] permissions
            , int[] grantResults) {
        switch (requestCode) {
            case 1:
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingPermissionType = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Only the three RingtoneManager types are accepted; any other value throws
     * IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:         resId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION:     resId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM:            resId = R.string.alarm_sound; break;
            default:                                    throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
        }
        return getString(resId);
    }

    /**
     * Asks SetRingtoneService to set the selected track as a ringtone, notification or alarm
     * sound. Displays appropriate error messages if that is not possible.
     * @param ringtoneType One of the RingtoneManager types.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        // Checks in order: external storage mounted, a playlist, a valid item, not a live stream,
        // and telephony for the ringtone type. Each failure shows its own toast, and only full
        // success starts SetRingtoneService.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream
                                , getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this
                                , message
                                , Toast.LENGTH_LONG).show();
                    } else {
                        // Notification and alarm sounds are allowed without telephony; only the
                        // ringtone type needs it.
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            // The service receives the item, the playlist folder and the ringtone
                            // type; its result comes back through SetRingtoneReceiver.
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER"
                                    , playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this
                                    , R.string.unable_to_set_ringtone_on_wifi
                                    , Toast.LENGTH_LONG).show();
                        }
                    }
                } else {
                    Toast.makeText(this
                            , R.string.error_could_not_get_selected_item
                            , Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this
                    , getString(R.string.unable_to_set_no_external_storage
                            , getRingtoneTypeName(ringtoneType))
                    , Toast.LENGTH_LONG).show();
        }
    }

    private static boolean isExternalStorageMounted() {
        // True only for the MEDIA_MOUNTED state; read-only and removed states count as not
        // mounted.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
    //endregion

    //region Playlist
    private void startRefreshAnimation() {
        // With the menu item present, its action view is expanded at once and nothing is left
        // pending; otherwise the request is kept for onCreateOptionsMenu.
        boolean proceed;
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
            proceed = false;
        } else {
            proceed = true;
        }
        startProgressWhenReady = proceed;
    }

    private void stopRefreshAnimation() {
        // Collapses the spinner if shown and drops any deferred start.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
        }
        startProgressWhenReady = false;
    }

    /** Asks the playlist manager to load the saved playlist. */
    private void loadPlaylist(final long changeTolerance) {
        // The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; the latter makes the
        // receiver expand the list instead.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.LOAD", null
                , this
                , Radio166063_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio166063_playlist.json");
        // Maximum accepted age, in milliseconds, of the saved playlist file; 0 forces a reload.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", changeTolerance);
        startService(intent);
    }

    /** Asks the playlist manager to build the playlist. */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.EXPAND", null
                , getApplicationContext()
                , Radio166063_PlaylistManager.class);

        // An empty template with this screen's path, modes and id is given to the manager through
        // setCurrentPlaylist before the EXPAND intent is sent.
        Playlist.PlaylistBuilder bldr = new Playlist.PlaylistBuilder(this);
        bldr.path = "Radio166063/radio_playlist_7";
        bldr.expandMode = Playlist.ExpandMode.AUTOMATIC;
        bldr.shuffleMode = getPlaylistMode();
        bldr.repeatMode = Playlist.RepeatMode.OFF;
        bldr.id = getClass().getName();
        Radio166063_PlaylistManager.setCurrentPlaylist(bldr.build());

        // The manager receives the resource ids of the four parallel arrays rather than their
        // contents.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio166063_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio166063_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio166063_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio166063_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio166063_playlist.json");
        // Asks the manager to save the expanded list to the same JSON file that loadPlaylist
        // reads.
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Make our refresh item spin around, if present.
        startRefreshAnimation();
    }

    /** Asks the playlist manager to save the playlist. */
    private void savePlaylist() {
        // The playlist is passed to the manager through setCurrentPlaylist, not through the
        // intent.
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.action.SAVE", null
                , this
                , Radio166063_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio166063_playlist.json");
        Radio166063_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /** Hands the given playlist to the audio service, keeping the service's current track if it is the same list. */
    private void syncServicePlaylist(Playlist newPlaylist) {
        // If the service has no playlist, newPlaylist is handed over directly. If it has one with
        // other content and another identity, nothing is handed over.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service already holds a list with these items, no index mapping is
                // needed; only the playback state is copied below.
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Keeps the service's index when its item still matches the service's current
                    // item; otherwise the current item is searched in the new list by item, then
                    // by URI. For example, current item X at position 5 of the new list gives
                    // index 5.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // A -1 or out-of-range result leaves the new list's own current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // Copies the player's state so the rows show the playing or paused track
                // correctly.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Prefers the local playlist's mode, then the service's, and falls back to SEQUENTIAL when
     * neither exists.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode d = null;
        if (d == null) {
            if (playlist != null) {
                d = playlist.shuffleMode;
            } else if (audioService != null) {
                d = audioService.getShuffleMode();
            } else {
                d = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return d;
    }

    private boolean isPlayingThisPlaylist() {
        // True only when both exist and the service's playlist is the same as this screen's;
        // receivers and buttons use it to tell whether the player is working on this list.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once with this activity as its click and context menu listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this
                    , this
                    , this
                    , playlist
                    , R.layout.audio_list_row_radio166063));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        // Scrolls to the row position saved in preferences, 0 by default.
        restoreListPosition();

        if (playlist != null && audioService != null) {
            // Autoplay starts only when the service is stopped or paused on another playlist, so
            // it does not interrupt this list's own playback. autoPlayTrack is cleared either way.
            if (autoPlayTrack >= 0) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                boolean playingThisPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && ! playingThisPlaylist)) {
                    playTrack(0);
                }
            } else {
                // Nothing to do.
                return;
            }
            autoPlayPending = false;
        }
    }
    //endregion

    //region Preferences
    private SharedPreferences getAudioPreferences() {
        // Shared by audio screens through one file name, unlike the list position, which is stored
        // in this activity's own preferences.
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
    }

    private void restoreListPosition() {
        final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int listIndex = prefs.getInt(PREF_LIST_POSITION, 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveListPosition() {
        if (layoutManager != null) {
            // Stores the first fully visible row; NO_POSITION, as with an empty list, is stored as
            // 0.
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }
            final SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt(PREF_LIST_POSITION, listIndex);
                    // The playlist's player state and current index are also stored, under
                    // playerState and currentTrack.
                    if (playlist != null) {
                        editor.putString(PREF_STARTUP_STATE, playlist.playerState.name());
                        editor.putInt(PREF_CURRENT_TRACK, playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }
    //endregion

    //region Player UI
    private void startBlinking() {
        if (titleBlinker != null) {
            titleBlinker.start();
        }
    }

    private void stopBlinking() {
        // Stopping also forces the time view visible, because the last tick may have left it
        // hidden.
        if (titleBlinker != null && currentTimeView != null) {
            titleBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            // Zeroes the seek bar and shows 0:00.
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    private void updatePlayPauseButtons(boolean isEnabled) {
        // Play and pause are exclusive: pause shows only when enabled and the service holds this
        // playlist; otherwise play shows.
        boolean isActiveFile = isEnabled && isPlayingThisPlaylist();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isActiveFile) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isActiveFile) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is updated even when no title view exists, so it is saved and restored
        // correctly.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    private void refreshPlaybackUi() {
        // Acts only while the service holds this playlist. It sets the title only when
        // trackTitleView was reset by playTrack or onStop, shows the position, and starts
        // progressUpdater while playing.
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int currentPosition = audioService.getPosition();
                setCurrentTime(currentPosition != -1 ? TimeFormatter.format(currentPosition) : "0:00");
                if (audioService.isPlaying() && currentTimeView != null) {
                    // Start the progress updater
                    currentTimeView.postDelayed(progressUpdater, ONE_SECOND_INTERVAL);
                }
            } else {
                setCurrentTime("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }
    //endregion

    //region AudioListAdapter calls
    /**
     * Click handler for all rows.
     * @param index Selected index.
     */
    @Override public final void onItemClick(int index) {
        // Negative positions, such as a row no longer bound, are ignored.
        if (index < 0) return;

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Starts playing a single track.
     * @param index The track to play
     */
    private void playTrack(final int index) {
        // Marks the chosen track as current, then hands the whole playlist to the service and asks
        // it to play that index.
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        final AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        // The item comes from the adapter; without an adapter item or a service nothing is sent.
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(index) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
            startService(playIntent);
            // Forces refreshPlaybackUi to fetch the new now-playing text.
            trackTitleView = null;
            // If not yet bound, binding with the play intent is requested and the UI refresh is
            // left to onServiceConnected.
            if (! serviceBound) {
                bindRequested = true;
                bindService(playIntent, audioConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            refreshPlaybackUi();
        }
    }
    //endregion

    //region Primary methods
    @Override
    public void onStart() {
        super.onStart();

        // The preference is read on every start.
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds only if neither bound nor already binding; the START intent also carries player
        // type 3.
        if (! serviceBound && ! bindRequested) {
            bindRequested = true;
            final Intent initAndStart = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            initAndStart.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(initAndStart, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Register for broadcasts from AudioService
        if (audioServiceReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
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
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                broadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            final IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Updates the controls at once when the service was already bound.
        refreshPlaybackUi();
    }

    @Override protected void onRestart() {
        super.onRestart();

        // Only expandable lists need a refresh on restart. An EXPANDED status triggers a new
        // expansion; a SAVED status reloads the saved file with 24-hour tolerance.
        if (playlistExpandable) {
            AdManager.resetContentAd();
            final PlaylistStatus plStat = Radio166063_PlaylistManager.readStatus(this);
            if (plStat == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (plStat == PlaylistStatus.SAVED) {
                loadPlaylist(TWENTY_FOUR_HOURS);
            }
        }
    }

    @Override public void onResume() {
        super.onResume();
    }

    @Override protected void onToolbarSwatchReady(int color, int titleTextColor) {
        // -1 means no swatch colour; the text colour is applied in any case, and -1 there means
        // the theme colour.
        if (color != -1) {
            toolbarColor = color;
            LinearLayout secondHolder = (LinearLayout) findViewById(R.id.music_controls);
            if (secondHolder != null) {
                secondHolder.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColor(titleTextColor);
    }

    @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // The pending item is saved only while a fetch runs; its presence makes onCreate reload
        // the playlist at once.
        if (pendingItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while the dialog shows;
        // otherwise the stored value is saved unchanged.
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedInstanceState.putString("TrackInfoTitle", trackTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackArtist);
        savedInstanceState.putString("TrackInfoYear", trackYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", refreshActionNeeded);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override public void onPause() {
        super.onPause();

        // Save the position in the list
        saveListPosition();
        retainingInstance = false;
    }

    @Override public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override public void onStop() {
        super.onStop();

        // The playlist is not saved while the manager is saving or expanding, so that work does not
        // read back or overwrite this older state.
        if (playlistExpandable && !Radio166063_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        // Cache reconciliation stops with the screen; the next cache connection starts a new task.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbinds only what is bound, and clears bindRequested so onStart binds again.
        if (serviceBound) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }

        // Unregistering and nulling each receiver lets onStart register a new one.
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

        // Views are looked up again after restart.
        trackTitleView = null;
        seekBar = null;

        stopRefreshAnimation();
    }

    @Override public void onDestroy() {
        // Stops any track info download before the activity goes away, and drops the service
        // reference.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override protected void onUserLeaveHint() {
    }

    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        final int id = view.getId();
        // Plays the playlist's current index, or 0 when there is no playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                final Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(playIntent);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                final Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                final Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            // Previous and next go to the service when it holds this list; otherwise only the
            // local cursor moves and the rows are redrawn.
            if (isPlayingThisPlaylist()) {
                final Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                final Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this
                        , R.string.error_no_playlist
                        , Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // A tap toggles between sequential and shuffle.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE
                        , getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL
                        , getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Taps cycle OFF to ONE_TRACK to ALL_TRACKS and back to OFF. Without a playlist the
            // mode is read as OFF, so the first tap gives ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS
                            , getString(R.string.repeating_all_songs));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK
                            , getString(R.string.repeating_current_song));
                    break;
                default:
                    break;
            }
        }
    }
    //endregion

    //region SetRingtoneReceiver
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Receives the results of SetRingtoneService.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
    //endregion

    //region PlaylistManagerReceiver
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the playlist manager's answers to LOAD, EXPAND and SAVE requests, and its
         * errors.
         */
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // The decision is made before the field is replaced: the service is updated when
                // it has no playlist or holds the old local one.
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                // Shuffle mode is read before replacement, so the previous list's (or service's)
                // mode carries over, while repeat always becomes OFF.
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist loaded = Radio166063_PlaylistManager.getCurrentPlaylist();
                if (loaded != null) {
                    playlist = loaded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // Syncs the service's current track into the new list first, then refreshes
                    // the rows and saves the merged list.
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    savePlaylist();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    refreshPlaybackUi();
                    // A paused track of this list makes the time display blink, as in
                    // onServiceConnected.
                    if (audioService != null && isPlayingThisPlaylist()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
                return;
            }
            if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist is available, so the list is built from resources instead.
                expandPlaylist();
                return;
            }
            // Same handover as the LOADED case but without saving, because the manager was asked
            // to save after expanding; the spinner is stopped whether or not a list came back.
            if ("net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean updateService = true;
                if (audioService == null
                        || audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist)) {
                    updateService = false;
                }
                Playlist.RepeatMode repeatMode = getDefaultRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist expanded = Radio166063_PlaylistManager.getCurrentPlaylist();
                if (expanded != null) {
                    playlist = expanded;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    if (updateService) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                stopRefreshAnimation();
                return;
            }
            // Only ERROR broadcasts reach the switch; PLAYLIST_SAVED needs no action.
            if (!"net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "net.mivorio.dev260045.app439106.Radio166063.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The STATUS extra must hold a PlaylistStatus name, because valueOf throws for
                    // any other string; only ERROR_EXPANDING stops the spinner.
                    switch (PlaylistStatus.valueOf(status)) {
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
    //endregion

    //region AudioCacheServiceReceiver
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    //endregion

    //region AudioServiceReceiver
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            // Broadcasts about another screen's playlist are ignored.
            if (! isPlayingThisPlaylist()) {
                // This broadcast is not for our playlist. Ignore it.
                return;
            }
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                final String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; valueOf throws for a missing or
                // unknown one.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the new title, shows the pause button and resets progress to
                    // 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // Stopping blanks the title unless it already reads no_track.
                        if (statusText != null && ! statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows play and starts blinking the time; Playing restarts the updater
                    // and stops blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so playing and paused markers follow the
                // service.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // Position in the same units TimeFormatter formats; a missing extra reads as
                    // 0.
                    final int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(currentPosition);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                } else {
                    final int currentPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(currentPosition));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text while stopped is blanked, unless the
                // title already reads no_track.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null
                            && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null
                            && ! statusText.equals(getString(R.string.no_track)))
                    {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // Error messages replace the title; a null message leaves it unchanged.
                final String error = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
        }
    }
    //endregion

    //region Cache synchronisation
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        /**
         * Must be set before execute; doInBackground reads the playlist and both services through
         * it from a background thread.
         */
        Radio166063 activity;

        @Override protected void onCancelled() {
        }

        /**
         * Compares every track's cache record with the files on disk and the player's state, and
         * returns whether any record changed so onPostExecute can redraw the list.
         */
        @Override protected Boolean doInBackground(Void... params) {
            boolean needNotification = false;

            Playlist aPlaylist = activity.playlist;
            if (aPlaylist != null && activity.audioCacheService != null) {
                // Records are confirmed only when caching is enabled and the file exists;
                // otherwise they are unpinned or released.
                final boolean hasNet = NetworkState.isCachingEnabled();
                final boolean autoDownload = NetworkState.isPreCachingEnabled();

                if (activity.audioService != null) {
                    final boolean matches = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    // Without a match, the empty item stands in as the current item, so no track
                    // counts as current.
                    final AudioItem currentItem = matches
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        // Checked on each track so cancellation in onStop ends the loop early.
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            final boolean isCurrentItem = item.isSameTrack(currentItem);
                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A complete record whose file is missing, or with caching off, is
                                // marked incomplete.
                                if (cacheItem.cached) {
                                    // Unpin it if the file is no longer available
                                    if (!(hasNet && activity.isCacheFileAvailable(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        needNotification = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (hasNet && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // Release the cache entry
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    needNotification = true;
                                }
                                final CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloadable, non-live tracks start downloading when
                                // pre-caching is enabled.
                                if (autoDownload && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && ! item.type.isLiveStream()) {
                                        activity.audioCacheService.download(item.uri);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING
                                        || cacheState == CacheItem.CacheState.STREAMING)
                                        && (! matches || ! isCurrentItem)) {
                                    // Not the current track any more, so it is stopped
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    needNotification = true;
                                }
                            }
                            // The current item takes the player's state
                            if (matches && isCurrentItem) {
                                CacheItem.CacheState newState;
                                // Playing maps to STREAMING or PLAYING by stream type and paused
                                // to PAUSED; in any other state the record is left as it is.
                                if (activity.audioService.isPlaying()) {
                                    newState = activity.audioService.isStreaming()
                                            ? CacheItem.CacheState.STREAMING
                                            : CacheItem.CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    newState = CacheItem.CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                needNotification = true;
                            }
                        }
                    }
                } else {
                    // Without the audio service only completion is reconciled: complete records
                    // with a file and non-DOWNLOADED records are skipped.
                    final int numTracks = activity.playlist.size();
                    for (int i = 0; i < numTracks; ++i) {
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            final String uri = item.uri;
                            if (activity.audioCacheService.isCached(uri)) {
                                final CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (hasNet && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (hasNet && activity.isCacheFileAvailable(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    } else {
                                        // Release the cache entry
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                needNotification = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return needNotification;
        }

        @Override protected void onPostExecute(Boolean result) {
            // Redraws only when something changed, the task was not cancelled, and the list still
            // exists.
            if (!isCancelled() && result && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    //endregion

    //region Constants
    private static final int REQUEST_CODE_ANDROID_WRITE_PERMISSION = 50;
    /**
     * 86,400,000 ms; the product fits in an int before being widened to long.
     */
    private static final long TWENTY_FOUR_HOURS = 1000 * 60 * 60 * 24;
    /**
     * Interval of progressUpdater and of its first post, in milliseconds.
     */
    private static final long ONE_SECOND_INTERVAL = 1000;
    /**
     * Keys in this activity's own preferences for the list position, the player state name and the
     * current track index.
     */
    private static final String PREF_LIST_POSITION = "listIndex";
    private static final String PREF_STARTUP_STATE = "playerState";
    private static final String PREF_CURRENT_TRACK = "currentTrack";
    //endregion
}
