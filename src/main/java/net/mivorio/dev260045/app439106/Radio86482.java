/*
 * Shows a radio station's tracks in a list with play, pause and stop controls, and drives playback
 * through a bound AudioService while a bound AudioCacheService keeps per-track cache records.
 * onCreate either builds the playlist straight from resource arrays or asks
 * Radio86482_PlaylistManager to load or expand a saved one. PlaylistManagerReceiver then installs
 * that result, lines it up with the service's playlist and refreshes the adapter. onStart binds
 * both services and registers three local broadcast receivers; onStop undoes all of this, so UI
 * updates arrive only while the activity is started. Context-menu groups route to playback, cache,
 * share, system-sound and track-info handlers, and the track-info handler uses dialog 3 while
 * fetching and dialog 2 to show the result.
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

// Radio: Radio86482

public class Radio86482 extends MivorioActivity implements View.OnClickListener, AudioListAdapter.ItemClickListener, AudioListAdapter.ContextMenuListener {
    
    /**
     * Resource id passed to StationNameResolver when share text falls back to the station name. -1
     * means not resolved yet; onCreate fills it with the default station id the first time it
     * runs.
     */
    int defaultNameRes = -1;
    
    private static boolean firstRun = true;

    /**
     * Shared by every instance because it is static; isParentReachable asks it about the
     * "material" parent.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * Set only when onToolbarSwatchReady receives a colour other than -1, and then painted as the
     * background of the music controls layout.
     */
    private int swatchColor;
    
    // Context menu options
    private boolean ringtoneEnabled = false;
    /**
     * Together with ringtoneEnabled above, these flags decide which system-sound and share entries
     * onCreateItemContextMenu adds. onContextItemSelected checks each flag again before acting.
     * With these defaults only the share entry (group 4) is offered, and the ringtone entry would
     * also need telephony.
     */
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    private boolean shareEnabled = true;
    /**
     * When true the toolbar share item is forced to show as an action; when false
     * onCreateOptionsMenu removes it from the menu.
     */
    private boolean showShareAction = true;

    /**
     * Display rotation captured at the end of onCreate; stays -1 when no default display is
     * returned.
     */
    private int lastRotation = -1;

    /**
     * True when the resource arrays describe a playlist that Radio86482_PlaylistManager must
     * expand. It decides whether onStop saves the playlist and whether onRestart reloads or
     * re-expands it, and it is carried across recreation in the saved state.
     */
    private boolean playlistExpandable;
    
    /**
     * Re-read from PodcastPreferences in every onStart.
     */
    private PlayerType playbackSource = PlayerType.STREAM;

    // Track to auto-play once both the playlist and the service are ready
    private boolean autoPlayPending;
    /**
     * Index from the "AutoPlayTrack" extra, read only on a fresh start, or -1. Whichever of
     * onServiceConnected and refreshList first runs with both a playlist and a service consumes it
     * and resets it to -1, so the request starts at most one track.
     */
    private int autoPlayTrack = -1;

    /**
     * Used to save and restore the first fully visible row through the activity's private
     * preferences.
     */
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;

    /**
     * permRequestCode holds the sound kind (1 ringtone, 2 notification, 3 alarm) and
     * permRequestType holds the playlist index while a settings or storage permission prompt is
     * outstanding. Both are -1 when nothing is pending, and each permission path resets them once
     * it finishes.
     */
    private int permRequestCode = -1;
    private int permRequestType = -1;
    
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; saved as "NeedRefreshAction".
     */
    private boolean refreshNeeded;
    /**
     * Null until a menu containing the refresh item has been created; startRefreshAnimation and
     * stopRefreshAnimation act on it.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a refresh animation that was requested before the refresh menu item existed.
     * onCreateOptionsMenu starts the animation once the item is available, and the flag is saved
     * across recreation.
     */
    private boolean progressStartPending;
    /**
     * True from onRetainCustomNonConfigurationInstance until the next onPause.
     */
    private boolean retainingConfig;

    /**
     * One reused toast, so a new message from showToast replaces the text on screen instead of
     * queuing another toast behind it.
     */
    private Toast toast = null;
    
    // Text colors
    private int textColor = -536870913;
    /**
     * Both colours are overwritten by applyThemeColors, which onCreate calls, before any control
     * is tinted.
     */
    private int accentColor = -536870913;

    // Playlist
    private Playlist playlist;
    
    // Service broadcast receiver
    private AudioServiceReceiver audioReceiver;
    /**
     * Taken from the binder in onServiceConnected and may be null. It is kept after a disconnect
     * and cleared only in onDestroy, so most callers check isPlaylistActive or test for null
     * first.
     */
    private AudioService audioService;
    /**
     * Set by the connection callback and cleared in onStop or onServiceDisconnected; playTrack
     * binds again when it is false.
     */
    private boolean serviceBound = false;
    // Set to true after the service has been bound, or has started binding,
    // and remains true until the service has been unbound
    private boolean bindPending = false;

    // Ringtone broadcast receiver
    private SetRingtoneReceiver ringtoneReceiver;

    // Playlist broadcast receiver
    private PlaylistManagerReceiver playlistReceiver;
    
    // Audio cache service
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection; onStart binds the cache service whenever this is still false.
     */
    private boolean cacheBound;
    /**
     * Only cleared when the cache service disconnects.
     */
    private CacheLoader pendingLoader;
    
    // Controls
    private TextView timeView;
    /**
     * titleView is cleared in onStop and after playTrack. setTrackTitle looks it up again when it
     * is null, and updateNowPlayingUi treats a null titleView as the cue to set the title from the
     * service.
     */
    private TextView titleView;
    /**
     * Cleared in onStop; resetProgress looks it up again, while progressUpdater and the position
     * broadcast only touch it when it is non-null.
     */
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private LocalBroadcastManager broadcastManager;

    // Track info dialog
    int trackInfoScrollY;
    /**
     * The trackInfo fields hold the text that onPrepareDialog puts into dialog 2.
     * onSaveInstanceState writes them and onCreate reads them back, so an open dialog keeps its
     * content across recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    private View trackInfoView;
    /**
     * True while dialog 2 should be visible; the dialog's OK button and cancel listener set it
     * back to false.
     */
    boolean trackInfoShowing;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched while dialog 3 is up. Saved as "GettingTrackInfo" only when
     * non-null, and cleared when the fetch ends, fails or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it.
     */
    TrackInfoTask infoTask;
    /**
     * Holds the first argument that TrackInfoDownloadListener.onResult receives with code -1 or
     * -3. For a live stream whose URI equals this value, dialog 3 skips StreamInfoTask and shows
     * empty station info.
     */
    volatile String lastBadHtml;

    /**
     * Started on each cache-service connection and cancelled in onStop.
     */
    private CacheSyncTask cacheTask;
    
    private boolean blinkOn = false;
    /**
     * Created with the activity, so Runnables posted to it run on the thread that built the
     * activity.
     */
    private final Handler handler = new Handler();

    // Music stuff
    private String statusText;
    
    /**
     * Each tick alternates the time view between visible and invisible, which makes the elapsed
     * time blink while playback is paused. stopBlinking stops the timer and forces the view back
     * to visible.
     */
    private BlinkTimer blinkController = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            // timeView is looked up lazily by setTimeText and may still be null here.
            if (Radio86482.this.timeView != null) {
                timeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Shows the service position once and reposts itself every 1000 ms while the service reports
     * isPlaying, so the loop ends on its own when playback stops. It posts through the seek bar
     * when there is one, otherwise through the time view.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (Radio86482.this.audioService != null) {
                if (seekBar != null) {
                    int position = Radio86482.this.audioService.getPosition();
                    // A position of -1 means the service has no position, so the time resets to
                    // 0:00.
                    if (position != -1) {
                        Radio86482.this.seekBar.setProgress(position);
                        setTimeText(TimeFormatter.format(position));
                    }
                    else {
                        Radio86482.this.seekBar.setProgress(position);
                        setTimeText("0:00");
                    }
                    if (Radio86482.this.audioService.isPlaying()) {
                        Radio86482.this.seekBar.postDelayed(progressUpdater, 1000L);
                    }
                    return;
                }
                // Without a seek bar only the elapsed time is updated.
                hasTimeView();
                int position = Radio86482.this.audioService.getPosition();
                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    setTimeText("0:00");
                }
                if (Radio86482.this.audioService.isPlaying()) {
                    // setTimeText just above looks up timeView when it is null, so the repost uses
                    // the view that was just written to.
                    Radio86482.this.timeView.postDelayed(progressUpdater, 1000L);
                }
            }
        }
    };
    
    /**
     * Runs each time the player service binds. It refreshes the now-playing UI, lines the two
     * playlists up, and then serves any pending auto-play request.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;
            hasTimeView();
            updateNowPlayingUi();
            
            // The service may already be paused when the activity binds, so blinking starts here
            // and not only on a Paused broadcast.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }

            // Keep the activity's playlist and the service's playlist in step
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    // When the service holds a non-empty playlist with the same identity, the
                    // activity adopts the service's instance so both share one current index and
                    // state. When the service's playlist is empty or null, the activity's playlist
                    // is handed over instead. A non-empty playlist with another identity is left
                    // alone.
                    if (playlist.isSameAs(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(isCacheEnabled());
                        isCacheEnabled();
                        AudioListAdapter adapter = (AudioListAdapter) Radio86482.this.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(isCacheEnabled());
                }
                isCacheEnabled();
                // An explicit index wins over the pending flag. For example, an AutoPlayTrack
                // extra of 4 plays track 4 and clears both markers, while autoPlayPending alone
                // plays track 0.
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
        
        // Only the flag changes; audioService keeps its reference until onDestroy clears it.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * After binding, the cache service switches to "audio_cache.dat", then merges the saved
     * "Radio86482_cache.dat" records, and only then does CacheSyncTask check those records against
     * files and playback.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86482_cache.dat");
            isCacheEnabled();

            // A fresh task is created for every connection. Its activity field must be set before
            // execute, because doInBackground reads everything through it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio86482.this;
            cacheTask.execute();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            pendingLoader = null;
            isCacheEnabled();
        }
    };

    @Override
    public void onCreate(Bundle savedState) {
        super.onCreate(savedState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        
        setToolbarTitle(R.string.Radio86482_activity_title);

        // Inflate and set up the player controls
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            // Inflates the radio controls into the stub. An inflated id of -1 (View.NO_ID) leaves
            // the inflated view with the id from its own layout.
            stub.setLayoutResource(R.layout.radio_controls);
            stub.setInflatedId(-1);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // The buttons are looked up only when the fields are still null, and this activity becomes
        // their click listener so onClick can tell them apart by id.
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

        boolean showingTrackInfo = false;
        boolean gettingTrackInfo = false;
        
        // Resolves the station once per instance; -1 is the unset marker.
        if (defaultNameRes == -1) {
            defaultNameRes = StationNameResolver.getDefaultStationId(this);
        }
        
        // Restores what onSaveInstanceState wrote. The keys must match that method exactly, and
        // missing booleans or ints come back as false or 0.
        if (savedState != null) {
            showingTrackInfo = savedState.getBoolean("ShowingTrackInfo");
            trackInfoShowing = showingTrackInfo;
            lastBadHtml = savedState.getString("LastBad7Html");
            pendingTrackItem = (AudioItem) savedState.getParcelable("GettingTrackInfo");
            gettingTrackInfo = (pendingTrackItem != null);
            trackInfoTitle = savedState.getString("TrackInfoTitle");
            trackInfoAlbum = savedState.getString("TrackInfoAlbum");
            trackInfoArtist = savedState.getString("TrackInfoArtist");
            trackInfoYear = savedState.getString("TrackInfoYear");
            trackInfoShoutcast = savedState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedState.getString("TrackInfoDescription");
            trackInfoScrollY = savedState.getInt("TrackInfoScrollY", 0);
            statusText = savedState.getString("StatusText");
            // The restored status text goes back into the title view at once, and setTrackTitle
            // stores it again.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Restore these for the refresh menu item
            progressStartPending = savedState.getBoolean("StartProgressWhenActionReady");
            refreshNeeded = savedState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedState.getBoolean("PlaylistIsExpandable");
        }
        
        Intent startIntent = getIntent();
        // The intent is read only on a fresh start, so recreation after rotation does not replay
        // the auto-play request.
        if (startIntent != null && savedState == null) {
            autoPlayTrack = startIntent.getIntExtra("AutoPlayTrack", -1);
            startIntent.getBooleanExtra("fromNotification", false);
        }

        // Cleared on every create; only the explicit autoPlayTrack index comes from the intent.
        autoPlayPending = false;

        // When the manager is already loading, no second load starts here and
        // PlaylistManagerReceiver installs the result when it arrives. Only a fresh start
        // recomputes the expandable flags. If the manager is expanding, the refresh animation is
        // requested, and it stays pending until the menu exists.
        if (Radio86482_PlaylistManager.isLoading(this)) {
            if (savedState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86482_track_types, R.array.Radio86482_track_files);
                refreshNeeded = playlistExpandable;
            }
            if (Radio86482_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }
        else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86482_track_types, R.array.Radio86482_track_files);
            if (playlistExpandable) {
                long freshness;
                // One day is 1000 × 60 × 60 × 24 = 86,400,000 ms, which still fits in an int. When
                // track info is showing or being fetched, 0 is passed as the maximum age instead.
                if (!(showingTrackInfo || gettingTrackInfo)) {
                    freshness = (1000 * 60 * 60 * 24 * 1); // One day
                }
                else {
                    freshness = 0;
                }
                // Keeps the refresh action in the menu, since this playlist can be expanded again
                // by hand.
                refreshNeeded = true; // Set so that the refresh action appears
                loadPlaylist(freshness);
            }
            else {
                // A playlist that needs no expanding is built directly from the four resource
                // arrays, with repeat off and the current shuffle mode. Its id is the class name,
                // and refreshList then creates the adapter for it.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86482/radio_playlist_27";
                Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Radio86482_track_files, R.array.Radio86482_track_titles, R.array.Radio86482_track_descriptions, R.array.Radio86482_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
                trackBuilder.id = getClass().getName();
                playlist = trackBuilder.build();
                refreshList();
            }
        }

        // Set volume controls to media volume
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
        
        Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // -1 makes applyThemeColors derive the text colour from the toolbar theme.
        applyThemeColors(-1);
    }

    @Override
    public void onStart() {
        super.onStart();
        
        playbackSource = PodcastPreferences.getPlayerType(this);
        
        // bindPending blocks a second bind while the first connection is still on its way; onStop
        // clears it. The bind intent carries the START action and player type 3, the same player
        // type used throughout this class.
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent startIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, Radio86482.this, AudioService.class);
            startIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(startIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Guarded only by cacheBound, which the connection callback sets.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        
        // Each receiver is registered only when its field is null. onStop unregisters it and nulls
        // the field, so every start registers exactly one instance.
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
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Brings the controls up to date with a service that may already be bound from before.
        updateNowPlayingUi();
    }
    
    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // The list position is written on every pause, so restoreScrollPosition can put the list
        // back later.
        saveScrollPosition();
        retainingConfig = false;
    }
    
    @Override
    protected void onRestart() {
        // On returning from the stopped state, an expandable playlist follows the manager's
        // status. EXPANDED triggers a new expansion, and SAVED triggers a reload allowed to be up
        // to one day old (86,400,000 ms).
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86482_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            }
            else if (status == PlaylistStatus.SAVED) {
                long freshness = (1000 * 60 * 60 * 24 * 1); // One day
                loadPlaylist(freshness);
            }
        }

    }

    @Override
    public void onStop() {
        super.onStop();

        // Save the playlist when going into the background
        boolean needSave = playlistExpandable && !Radio86482_PlaylistManager.isSaving(this);
        if (needSave) {
            savePlaylist();
        }

        // Cancelled before the cache service is unbound, so the task's loop stops at its next
        // isCancelled check.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // bindPending is cleared together with serviceBound so the next onStart binds again.
        if (serviceBound) {
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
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

        // Cleared so the views are looked up again after the activity restarts.
        titleView = null;
        seekBar = null;
        
        stopRefreshAnimation();
    }
    
    @Override
    public void onDestroy() {
        // Cancels any running track-info fetch and drops the item and service references before
        // the activity goes away.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }
    
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainCustomNonConfigurationInstance();
    }
    
    @Override
    public void onSaveInstanceState(Bundle savedState) {
        super.onSaveInstanceState(savedState);
        // "GettingTrackInfo" is written only when a fetch is under way, so after a restore a null
        // item means no fetch was in progress.
        if (pendingTrackItem != null) {
            savedState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        savedState.putString("LastBad7Html", lastBadHtml);
        savedState.putBoolean("ShowingTrackInfo", trackInfoShowing);
        // The scroll offset is read from the live dialog view only while it is showing; otherwise
        // the last stored value is written.
        if (trackInfoShowing && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        savedState.putString("TrackInfoTitle", trackInfoTitle);
        savedState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedState.putString("TrackInfoArtist", trackInfoArtist);
        savedState.putString("TrackInfoYear", trackInfoYear);
        savedState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedState.putString("TrackInfoDescription", trackInfoDescription);
        savedState.putBoolean("StartProgressWhenActionReady", progressStartPending);
        savedState.putBoolean("NeedRefreshAction", refreshNeeded);
        savedState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
    }
    
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }
    
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86482_activity_title);
    }
    
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
    
    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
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
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }
    
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
        // -1 means no swatch colour, so the controls keep their background; the text colour is
        // applied in either case.
        if (swatchColor != -1) {
            this.swatchColor = swatchColor;
            // Color the controls with the swatch color
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.swatchColor);
            }
        }
        applyThemeColors(textColor);
    }
    
    @Override
    protected void onUserLeaveHint() {
        
    }
    
    // Advertisements

    @Override
    public void onDelayedAdLoad() {
        // Reloads the content ad into the same layout that onCreate used.
        super.onDelayedAdLoad();
        LinearLayout layout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, layout);
    }
    
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }
        
        int viewId = view.getId();
        
        // Hands the activity's playlist to the service, then starts the play action at the
        // playlist's current index, or 0 when there is no playlist.
        if (viewId == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, Radio86482.this, audioService.getClass());
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
        }
        else if (viewId == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, Radio86482.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio86482.this, audioService.getClass());
                startService(intent);
            }
        }
        else if (viewId == R.id.prev) {
            // When the service is playing this playlist, the previous-track action goes to the
            // service. Otherwise only the local index moves and the list is redrawn; with no
            // playlist at all, an error toast is shown.
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, Radio86482.this, audioService.getClass());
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
        }
        else if (viewId == R.id.next) {
            if (isPlaylistActive()) {
                Intent intent = new Intent(audioService.getNextAction(), null, Radio86482.this, audioService.getClass());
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
        }
        else if (viewId == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (viewId == R.id.indicator_repeat) {
            // Cycles OFF → ONE_TRACK → ALL_TRACKS → OFF. With no playlist the mode counts as OFF,
            // so the first tap selects ONE_TRACK.
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
            switch (mode) {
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
                    // Do nothing
                    break;
            }
        }
    }

    @Override
    public void onItemClick(int index) {
        // Negative adapter positions are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);

        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        // The share item is kept and forced to show as an action with its icon, or removed
        // entirely when showShareAction is false.
        if (showShareAction) {
            MenuItem actionShareAppMenuItem = menu.findItem(R.id.share);
            if (actionShareAppMenuItem != null) {
                actionShareAppMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (actionShareAppMenuItem != null) {
                    actionShareAppMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    actionShareAppMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        // The refresh item is stored so the animation can be started and stopped later. An
        // animation requested before the menu existed is started now.
        if (refreshNeeded) {
            // Save the menu item so we can start and stop the animation later
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressStartPending) {
                startRefreshAnimation();
            }
        }
        else {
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
        int id = item.getItemId();
        boolean handled = false;

        if (id == R.id.share) {
            // Share text comes from the service when it has a current track: a "listening to" line
            // built from its text (skipped when that text equals the no-track string), followed by
            // the URI for link items. Without a current track the local current item is used, and
            // an empty result falls back to the station name.
            String nowPlayingText = "";
            if (audioService != null && audioService.hasCurrentTrack()) {
                String title = audioService.getNowPlayingText();
                if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                    nowPlayingText = getString(R.string.listening_to, title);
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null && audioItem.isLink()) {
                    if (nowPlayingText.length() > 0) {
                        nowPlayingText += " ";
                    }
                    nowPlayingText += audioItem.uri;
                }
            }
            else if (playlist != null && playlist.getCurrentIndex() != -1) {
                nowPlayingText = getNowPlayingText(playlist.getCurrentItem());
            }
            if (nowPlayingText.length() == 0) {
                nowPlayingText = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultNameRes));
            }
            Intent share = new Intent(android.content.Intent.ACTION_SEND);
            share.setType("text/plain");
            share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
            startActivity(share);
            handled = true;
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, Radio86482.this, audioService.getClass());
                startService(intent);
            }
            handled = true;
        }
        else if (id == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEventName();
            getActivityTitleForAnalytics();
            handled = true;
        }
        else if (id == R.id.shuffle_mode_on) {
            // These shuffle branches leave handled false, so the item is also passed to the
            // superclass.
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        }
        else if (id == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        }
        else if (id == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        }
        else if (id == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }
        else if (id == R.id.goto_current_track) {
            // Always answers with the no-current-track toast.
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        }
        
        return handled || super.onOptionsItemSelected(item);
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int index) {
        // Each entry uses the playlist index as its item id and a group number for its action;
        // onContextItemSelected depends on that pairing. Group 6 asks for track info, and the
        // cache entries use groups 13, 12, 11, 19 and 18.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, index, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, index, audioItem, audioCacheService, 13, 12, 11, 19, 18);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Ringtones are only offered on devices with telephony
            boolean hasTelephony = hasTelephony();

            int groupId;
            // Groups 1–3 set a system sound and group 4 shares the item; each is added only when
            // its flag allows, and the ringtone entry also needs telephony.
            if (ringtoneEnabled && hasTelephony) {
                groupId = 1;
                menu.add(groupId, index, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                groupId = 2;
                menu.add(groupId, index, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                groupId = 3;
                menu.add(groupId, index, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                groupId = 4;
                menu.add(groupId, index, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id carries the playlist index; -1 is left to the superclass.
        int index = item.getItemId();
        boolean consumed = false;
        if (index == -1) {
            // Index is -1 so let the parent implementation handle it.
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        switch (groupId) {
            // Groups 1–3 need the system write-settings permission (API 23 and up) before the
            // storage permission is checked. When it is missing, the user is sent to the settings
            // screen and the choice continues in onActivityResult.
            case 1: {
                if (ringtoneEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(1, index);
                    }
                    else {
                        requestWriteSettingsPermission(1, index);
                    }
                }
                consumed = true;
                break;
            }
            case 2: {
                if (notificationEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(2, index);
                    }
                    else {
                        requestWriteSettingsPermission(2, index);
                    }
                }
                consumed = true;
                break;
            }
            case 3: {
                if (alarmEnabled) {
                    if (canWriteSettings()) {
                        handleSoundPermission(3, index);
                    }
                    else {
                        requestWriteSettingsPermission(3, index);
                    }
                }
                consumed = true;
                break;
            }
            // Shares the chosen item's text, falling back to the station name when the text is
            // empty; a missing item or playlist only shows a toast.
            case 4: {
                Intent share = null;
                if (shareEnabled) {
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            String nowPlayingText = getNowPlayingText(audioItem);
                            if (nowPlayingText.length() == 0) {
                                nowPlayingText = getString(R.string.listening_to, StationNameResolver.getStationName(this, defaultNameRes));
                            }
                            share = new Intent(android.content.Intent.ACTION_SEND);
                            share.setType("text/plain");
                            share.putExtra(android.content.Intent.EXTRA_TEXT, nowPlayingText);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }

                    if (share != null) {
                        startActivity(share);
                    }

                }
                consumed = true;
                break;
            }
            // Groups 14 and 15 both play the chosen track.
            case 14:
            case 15: {
                playTrack(index);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                consumed = true;
                break;
            }
            // Pauses only when this playlist is the one the service holds and the chosen item is
            // its current item; any other item is left alone.
            case 16: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        Intent intent = new Intent(audioService.getPauseAction(), null, Radio86482.this, audioService.getClass());
                        startService(intent);
                    }
                }
                consumed = true;
                break;
            }
            // Stops on the same condition as the pause entry: same playlist and current item.
            case 17: {
                if (audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist())) {
                    if (playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        Intent intent = new Intent(audioService.getStopAction(), null, Radio86482.this, audioService.getClass());
                        startService(intent);
                    }
                }
                consumed = true;
                break;
            }
            // Resets the stored progress of the item to 0 and redraws the list when anything
            // changed.
            case 18: {
                boolean changed = false;
                if (audioService != null && playlist != null) {
                    // For the playlist the service is playing, the player is reset before the
                    // progress is reset. For another playlist, only the progress is reset.
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(index)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        }
                        changed = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(index), 0);
                        changed = true;
                    }
                    if (changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                consumed = true;
                break;
            }
            // Download-and-play, for downloadable items that are not live streams. A PLAY intent
            // for this index and playlist is wrapped in a PendingIntent with a fresh request code
            // from IdGenerator. That keeps it from matching an earlier PendingIntent for the same
            // service, which the platform would otherwise reuse.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist requestPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (requestPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", requestPlaylist.playlistId);
                        }
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86482_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                        }
                        // A second PendingIntent asks the manager to load
                        // "Radio86482_playlist.json"; it travels inside the play intent as the
                        // playlist load intent.
                        Intent loadIntent = Radio86482_PlaylistManager.createLoadIntent(this, "Radio86482_playlist.json");
                        PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, intent, 0);
                        if (pendingIntent != null) {
                            // With the cache service bound, the download starts directly and the
                            // play PendingIntent is passed along. Otherwise the cache service is
                            // started with a DOWNLOAD intent that has AUTOPLAY set.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            }
                            else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                // When the download is complete this intent starts the playback
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                consumed = true;
                break;
            }
            // Download only, with AUTOPLAY false; the same item checks as the download-and-play
            // entry apply.
            case 12: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        }
                        else {
                            audioCacheService.download(audioItem.uri);
                        }
                    }
                }
                consumed = true;
                break;
            }
            // Deletes the item's cached copy, either through the bound cache service or with a
            // DELETE intent when it is not bound.
            case 19: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService == null) {
                            Intent intent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            audioCacheService.delete(audioItem.uri);
                        }
                    }
                }
                consumed = true;
                break;
            }
            // The item is stored before showDialog(3); onPrepareDialog reads pendingTrackItem to
            // choose and start the fetch.
            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }
                consumed = true;
                break;
            }
            // Cancelling needs the bound cache service; without it the entry only consumes the
            // click.
            case 13: {
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                consumed = true;
                break;
            }
        }

        return consumed || super.onContextItemSelected(item);
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 50 is the request code that requestWriteSettingsPermission uses for the system settings
        // screen. If writing is now allowed, the stored kind and index continue into
        // handleSoundPermission; otherwise the pending request is dropped.
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (permRequestCode != -1 && permRequestType != -1) {
                    handleSoundPermission(permRequestCode, permRequestType);
                }
            }
            else {
                permRequestCode = -1;
                permRequestType = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // The request code here is the sound kind (1–3) passed by handleSoundPermission, and
        // permRequestType still holds the playlist index. Both fields are reset afterwards
        // whatever the outcome.
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permRequestType, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permRequestType, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSystemSound(permRequestType, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
        }
        permRequestCode = -1;
        permRequestType = -1;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2: {
                LayoutInflater factory = LayoutInflater.from(Radio86482.this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll offset.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(Radio86482.this)
                                .setTitle(R.string.track_info_dialog_title)
                                .setView(trackInfoView)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        Radio86482.this.trackInfoShowing = false;
                                    }
                                })
                                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                                    @Override
                                    public void onCancel(DialogInterface dialog) {
                                        Radio86482.this.trackInfoShowing = false;
                                    }
                                })
                                .create();
                break;
            }
            case 3: {
                // Indeterminate progress dialog shown while track info loads. Cancelling it
                // cancels the task and removes the dialog, so the next showDialog(3) builds a
                // fresh one.
                ProgressDialog pleaseWait = new ProgressDialog(this);
                dialog = pleaseWait;
                pleaseWait.setMessage(getString(R.string.getting_track_info));
                pleaseWait.setIndeterminate(true);
                pleaseWait.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (Radio86482.this.infoTask != null) {
                            infoTask.cancel(true);
                            infoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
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

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog, so each showing refills the views from the current fields.
        super.onPrepareDialog(id, dialog);

        switch (id) {
            case 2: {
                if (trackInfoShowing && trackInfoView != null) {
                    TextView text;
                    View heading;
                    View line;
                    final ScrollView scrollView;
                    text = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (text != null) {
                        // An empty or null title shows the track_has_no_title string.
                        text.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                    }

                    heading = trackInfoView.findViewById(R.id.artist_heading);
                    line = trackInfoView.findViewById(R.id.artist_line);
                    text = (TextView) trackInfoView.findViewById(R.id.artist_text);

                    // Each section (artist, album, year, status, description) shows its heading,
                    // divider and text only when its value is non-empty, and hides all three
                    // otherwise.
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoArtist);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    text = (TextView) trackInfoView.findViewById(R.id.album_text);

                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoAlbum);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    text = (TextView) trackInfoView.findViewById(R.id.year_text);

                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoYear);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    text = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoShoutcast);
                            text.setVisibility(View.VISIBLE);
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }

                    heading = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    text = (TextView) trackInfoView.findViewById(R.id.description_text);

                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (heading != null) {
                            heading.setVisibility(View.VISIBLE);
                        }
                        if (line != null) {
                            line.setVisibility(View.VISIBLE);
                        }
                        if (text != null) {
                            text.setText(trackInfoDescription);
                            text.setVisibility(View.VISIBLE);
                            // The scroll offset is applied in a posted Runnable so it runs after
                            // the dialog has been laid out. It is applied only when a description
                            // is shown.
                            scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    }
                    else {
                        if (heading != null) {
                            heading.setVisibility(View.GONE);
                        }
                        if (line != null) {
                            line.setVisibility(View.GONE);
                        }
                        if (text != null) {
                            text.setVisibility(View.GONE);
                        }
                    }
                }
                break;
            }
            case 3: {
                final AudioItem audioItem = pendingTrackItem;
                if (audioItem != null) {
                    // For a live stream, StreamInfoTask fetches station info unless hasNewBadHtml
                    // rejects the URI; in that case the dialog opens at once with empty station
                    // info.
                    if (audioItem.type.isLiveStream()) {
                        if (hasNewBadHtml(audioItem.uri)) {
                            pendingTrackItem = audioItem;
                            TrackInfoDownloadListener receiver = new TrackInfoDownloadListener(this, audioItem);
                            StreamInfoTask streamTask = new StreamInfoTask(receiver);
                            infoTask = streamTask;
                            streamTask.execute(new String[]{audioItem.uri});
                        }
                        else {
                            showTrackInfoDialog(audioItem, StationInfo.empty());
                        }
                        break;
                    }
                    pendingTrackItem = audioItem;
                    TrackInfoCallback trackReceiver = new TrackInfoCallback() {
                        @Override
                        public void onTrackInfo(final TrackInfo result) {
                            // A file that was read fills and shows the info dialog. On failure,
                            // the progress dialog is removed and the failure reported.
                            if (result != TrackInfo.empty()) {
                                new TrackInfoLoadedCallback(Radio86482.this, audioItem).onTrackInfo(result);
                                return;
                            }
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoErrorTask(Radio86482.this));
                            }
                        }
                    };
                    // Assets are opened under the playlist folder. For example, folder "music" and
                    // URI "a.mp3" open "music/a.mp3", while a null or empty folder opens "a.mp3"
                    // as it is.
                    if (audioItem.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(trackReceiver);
                        infoTask = assetTask;
                        try {
                            String uri = audioItem.uri;
                            String audioFolder = playlist != null ? playlist.folder : null;
                            String path = audioFolder != null && !"".equals(audioFolder) ? audioFolder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoFallbackTask(this, audioItem));
                            }
                        }
                        break;
                    }
                    // Any item that is neither a live stream nor an asset is read through
                    // UrlInfoTask with its URI.
                    UrlInfoTask urlTask = new UrlInfoTask(trackReceiver);
                    infoTask = urlTask;
                    urlTask.execute(new String[]{audioItem.uri});
                }
                else {
                    // Without a pending item there is nothing to fetch, so the error task is
                    // posted.
                    if (handler != null) {
                        handler.post(new TrackInfoErrorTask(this));
                    }
                }
            }
        }
    }

    /**
     * True for a non-null URI that differs from lastBadHtml. With lastBadHtml = "x", "x" gives
     * false and "y" gives true.
     */
    private boolean hasNewBadHtml(String uri) {
        return uri != null && !uri.equals(lastBadHtml);
    }

    /**
     * Builds a title followed by the non-empty parts among artist, album and year in brackets. For
     * example, title "Song" with album "Live" and year "1999" gives "Song (Live, 1999)", and a
     * year alone gives "Song (1999)". Link items add a space and the URI, and an item without a
     * title uses its URI.
     */
    private String getNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                if (hasArtist || hasAlbum || hasYear) {
                    String details = title + " (";
                    if (hasArtist) {
                        details = details + artist;
                        if (hasAlbum) {
                            details = details + ", " + album;
                        }
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            details = details + year;
                        }
                    }
                    else {
                        details = details + album;
                        if (hasYear) {
                            details = details + ", " + year;
                        }
                    }
                    title = details + ")";
                }
                text = item.isLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
            }
            else {
                String uri = item.uri;
                if (uri != null && uri.length() > 0) {
                    text = item.uri;
                }
            }
        }
        return getString(R.string.listening_to, text);
    }

    private void handleSoundPermission(int requestCode, int index) {
        // Kind and index are stored first so the rationale dialog and onRequestPermissionsResult
        // can pick up the request later.
        permRequestCode = requestCode;
        permRequestType = index;
        // Without storage permission, the rationale dialog is shown when the platform asks for it;
        // otherwise permission is requested directly, with the sound kind as the request code.
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Radio86482.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, permRequestCode);
                                        return;
                                    default:
                                        permRequestCode = -1;
                                        permRequestType = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                permRequestCode = -1;
                                permRequestType = -1;
                            }
                        });
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, requestCode);
            return;
        }
        // Permission is already granted, so the sound is set now and the pending request is
        // cleared.
        switch (requestCode) {
            case 1:
                setSystemSound(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setSystemSound(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setSystemSound(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        permRequestCode = -1;
        permRequestType = -1;
    }

    /**
     * maxAge is in milliseconds and reaches the manager as MAX_AGE_MILLISECS; the result comes
     * back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.action.LOAD", null, this,
                Radio86482_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86482_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same listener serves yes and no, so the listener checks for BUTTON_POSITIVE itself.
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.yes, clickListener)
                .setNegativeButton(android.R.string.no, clickListener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The fetch state is cleared at once, while the UI steps are posted to the handler. That
     * posted step removes the progress dialog, fills the fields, resets the scroll offset and
     * shows dialog 2.
     */
    private void showTrackInfoDialog(final AudioItem audioItem, final StationInfo stationInfo) {
        infoTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);
                    setStationTrackInfo(audioItem, stationInfo);
                    trackInfoScrollY = 0;
                    trackInfoShowing = true;
                    showDialog(2);
                    hasNewBadHtml(audioItem.uri);
                }
            });
        }
    }

    /**
     * Applies the mode to the local playlist and to the service's playlist, and stores its enum
     * name under PLAYLIST_MODE. A null or empty message skips the toast, which is how the menu
     * items call it.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        }
        else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Like setShuffleMode, but the service gets the mode through setRepeatMode and the name is
     * stored under REPEAT_MODE.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    private void setStationTrackInfo(AudioItem item, StationInfo stationInfo) {
        String shoutcast;
        // For real station info, the station's title goes after a blank line. For example,
        // "Station A" and "Now" become "Station A", an empty line, then "Now". The status block
        // lists online or offline (status != 0 means online), current and unique listeners, peak,
        // maximum and bitrate, one per line.
        if (stationInfo != null && stationInfo != StationInfo.empty()) {
            String separator = System.getProperty("line.separator");
            trackInfoTitle = stationInfo.getTitle().length() > 0
                    ? item.title + separator + separator + stationInfo.getTitle() : item.title;
            shoutcast = getString(stationInfo.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + separator
                    + getString(R.string.metadata_current_listeners, stationInfo.currentListeners, stationInfo.uniqueListeners)
                    + separator
                    + getString(R.string.metadata_peak_listeners, stationInfo.peakListeners)
                    + separator
                    + getString(R.string.metadata_max_listeners, stationInfo.maxListeners)
                    + separator
                    + getString(R.string.metadata_bitrate, stationInfo.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        // Artist, album and year are emptied so dialog 2 hides those sections for a station.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    private void updatePlayPauseButtons(boolean playing) {
        // The pause button shows only while the service plays this playlist; otherwise the play
        // button shows. Exactly one of the two is visible whenever both are found.
        boolean showPause = playing && isPlaylistActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    private boolean cachedFileExists(String key) {
        // Looks for the cached file by name in the cache service's directory; a null or empty
        // name, or an unbound service, gives false.
        return audioCacheService != null && key != null && key.length() > 0 && new File(audioCacheService.getDirectory(), key).exists();
    }

    private void requestWriteSettingsPermission(int requestCode, int index) {
        permRequestCode = requestCode;
        permRequestType = index;
        // The yes button opens the system write-settings screen for this package with request code
        // 50, and onActivityResult picks up the answer. No or cancel clears the pending request.
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE: {
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                startActivityForResult(intent, 50);
                                return;
                            }
                            default:
                                permRequestCode = -1;
                                permRequestType = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        permRequestCode = -1;
                        permRequestType = -1;
                    }
                });
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is created once and then only its text changes.
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    // Gives the new playlist the service's current position and state before handing it to the service
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service playlist has the same identity as the new list but different
                // content, the new list takes the service's position. The service index is used
                // when it still points at the service's current item; otherwise the item is
                // searched by identity, then by URI. For example, a current item found at 5 sets
                // index 5. A different identity returns without handing the list over.
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's player state before it replaces the service's
                // playlist.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    private void applyThemeColors(int color) {
        // -1 means the text colour comes from the toolbar theme. If that theme attribute is
        // missing, the previous textColor stays in place.
        if (color == -1) {
            int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeRes != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, themeRes));
                textColor = color;
            }
        }
        else {
            textColor = color;
        }
        accentColor = textColor;
        // The accent starts as the text colour and is replaced by the theme's secondary text
        // colour when the theme is available.
        int themeRes = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeRes != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeRes), textColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            // SRC_IN keeps each icon's shape and replaces its colour with the text colour.
            play.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(textColor);
        }
        TextView timeCurrent = (TextView) findViewById(R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(textColor);
        }
        ImageView stop = (ImageView) findViewById(R.id.stop);
        if (stop != null) {
            stop.setColorFilter(textColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony for ringtones. Each failure shows its own toast. Only a track that passes all of
     * them goes to SetRingtoneService with its folder and sound type.
     */
    private void setSystemSound(int index, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item;
                if (playlist.isValidIndex(index)) {
                    item = playlist.getItem(index);
                }
                else {
                    item = null;
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
    }

    /**
     * Looks up the time view on first use; nothing happens when the layout has none.
     */
    private void setTimeText(String text) {
        if (timeView == null) {
            timeView = (TextView) findViewById(R.id.time_current);
        }
        if (timeView != null) {
            timeView.setText(text);
        }
    }

    /**
     * The index is set even when nothing can play. Playback starts only when the adapter has an
     * item at that index and the service exists. titleView is cleared so updateNowPlayingUi
     * rewrites the title. When not bound, the same intent is used to bind, and onServiceConnected
     * updates the UI later.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        if ((adapter != null ? adapter.getItem(index) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateNowPlayingUi();
        }
    }

    /**
     * The text is also kept in statusText so it survives recreation.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Maps alarm, ringtone and notification types to their names; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int nameRes;
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameRes = R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameRes = R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: ".concat(String.valueOf(type)));
            }
        }
        else {
            nameRes = R.string.alarm_sound;
        }
        return getString(nameRes);
    }

    private static String getAnalyticsEventName() {
        return "Radio".toLowerCase() + "_event";
    }

    private static Playlist.RepeatMode getRepeatModeForLoad() {
        return Playlist.RepeatMode.OFF;
    }

    private static boolean hasSeekBar() {
        return false;
    }

    private static boolean hasTimeView() {
        return true;
    }

    private static boolean hasTitleView() {
        return true;
    }

    /**
     * Returns false, so every setRestoreState(isCacheEnabled()) call in this class passes false.
     */
    private static boolean isCacheEnabled() {
        return false;
    }

    /**
     * The bare playlist is registered with the manager before the EXPAND intent is sent, together
     * with the four resource array ids. SAVE_AFTER_EXPANDING lets the manager store the result
     * itself, and the animation runs until a PLAYLIST_EXPANDED or expansion error broadcast.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86482_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86482/radio_playlist_27";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86482_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID",
                R.array.Radio86482_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Radio86482_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Radio86482_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Radio86482_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86482_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        // The adapter is created once; later calls only swap in the current playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86482));
        }
        else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreScrollPosition();
        if (playlist != null && audioService != null) {
            // An auto-play request starts playback only when the service is stopped, or paused on
            // a different playlist (isStopped() || (isPaused() && !active)). Either way the
            // request is cleared, so a rejected request is dropped.
            if (autoPlayTrack >= 0) {
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                if (!autoPlayPending) {
                    return;
                }
                boolean active = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !active) {
                    playTrack(0);
                }
            }
            autoPlayPending = false;
        }
    }

    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Prefers the local playlist's mode, then the service's, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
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

    private void restoreScrollPosition() {
        // Reads the row stored under "listIndex" in the activity's private preferences, with 0 as
        // the default.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // -1 (no fully visible row) is stored as 0. The playlist's player state name and
            // current index are written along with it.
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * Forces the time view back to visible, so a blink phase cannot leave it hidden.
     */
    private void stopBlinking() {
        if (blinkController != null && timeView != null) {
            blinkController.stop();
            timeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * True only when the service's playlist has the same identity as the activity's; receivers and
     * controls use it to ignore other playlists.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    private boolean canWriteSettings() {
        // Before API 23 no runtime grant exists for writing settings, so this counts as allowed.
        return Build.VERSION.SDK_INT >= 23 ? Settings.System.canWrite(this) : true;
    }

    private void resetProgress() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setTimeText("0:00");
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private void startRefreshAnimation() {
        boolean pending;
        // Expands the refresh item's action view when the menu exists; otherwise it records the
        // request for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        }
        else {
            pending = true;
        }
        progressStartPending = pending;
    }

    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        progressStartPending = false;
    }

    private void startBlinking() {
        if (blinkController != null) {
            blinkController.start();
        }
    }

    private void updateNowPlayingUi() {
        // Acts only when the service is playing this playlist. The title is set only when
        // titleView is null, the time is shown, and progressUpdater is scheduled while playing.
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                if (titleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();
                setTimeText(position != -1 ? TimeFormatter.format(position) : "0:00");
                if (audioService.isPlaying() && timeView != null) {
                    timeView.postDelayed(progressUpdater, 1000L);
                }
            }
            else {
                setTimeText("0:00");
            }
            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.action.SAVE", null, this,
                Radio86482_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86482_playlist.json");
        // The playlist is passed through the manager's static holder, and the SAVE intent carries
        // only the file name.
        Radio86482_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Broadcasts from a service that is on another playlist are ignored.
            if (isPlaylistActive() == false) {
                return;
            }
            
            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws for null
                // or unknown names.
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
                        resetProgress();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title, unless it already shows the no-track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        hasSeekBar();
                        hasTimeView();
                        updateNowPlayingUi();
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
                // Every state change redraws the list so the rows can show the new state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if(seekBar != null) {
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setTimeText(TimeFormatter.format(position));
                }
                else {
                    hasTimeView();
                    int position = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(position));
                }
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                hasTitleView();
                String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // Empty text becomes the no-track string. While the service is stopped, other text
                // is replaced by an empty title unless the title already shows the no-track text.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                }
                else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }
                setTrackTitle(text);
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
                // Nothing to update
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                // A non-null error message replaces the track title.
                String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (text != null) {
                    setTrackTitle(text);
                }
            }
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            isCacheEnabled();
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            // Computed before the playlist is replaced. It is true when the service has no
            // playlist, or holds one with the same identity as the outgoing local playlist.
            boolean refreshActive = Radio86482.this.audioService != null && (Radio86482.this.audioService.getPlaylist() == null || Radio86482.this.audioService.getPlaylist().isSameAs(Radio86482.this.playlist));
            if ("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                // Read before this.playlist is replaced, so the outgoing playlist's shuffle mode
                // carries over; repeat always becomes OFF.
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio86482_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio86482.this.playlist = playlist;
                    Radio86482.this.playlist.repeatMode = repeatMode;
                    Radio86482.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio86482.this.playlist);
                    refreshList();
                    // A loaded playlist is saved again at once through the manager.
                    savePlaylist();
                    if (refreshActive) {
                        Radio86482.this.audioService.setPlaylist(Radio86482.this.playlist);
                        Radio86482.this.audioService.playerType = 3;
                    }
                    hasSeekBar();
                    hasTimeView();
                    updateNowPlayingUi();

                    if (Radio86482.this.audioService != null && isPlaylistActive()
                            && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                    isCacheEnabled();
                }
            }
            else if ("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist can be loaded, the playlist is expanded from the resource
                // arrays.
                expandPlaylist();
            }
            else if ("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like a load, but without saving, because expandPlaylist asked the
                // manager to save after expanding. The animation stops even when no playlist came
                // back.
                Playlist.RepeatMode repeatMode = getRepeatModeForLoad();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist playlist = Radio86482_PlaylistManager.getCurrentPlaylist();
                if (playlist != null) {
                    Radio86482.this.playlist = playlist;
                    Radio86482.this.playlist.repeatMode = repeatMode;
                    Radio86482.this.playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(Radio86482.this.playlist);
                    refreshList();
                    if (refreshActive) {
                        Radio86482.this.audioService.setPlaylist(Radio86482.this.playlist);
                        Radio86482.this.audioService.playerType = 3;
                    }
                    isCacheEnabled();
                }
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // Nothing to do
            }
            else if ("net.mivorio.dev260045.app439106.Radio86482.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusValue = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (statusValue != null) {
                    // STATUS must name a PlaylistStatus constant; only ERROR_EXPANDING stops the
                    // refresh animation.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusValue);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            // Do nothing
                            break;
                    }
                }

            }
        }
    }

    // Brings the cache states of the playlist's tracks in line with the files and the player
    final class CacheSyncTask extends AsyncTask {
        /**
         * Owning activity, set before execute; the task reads the playlist and both services
         * through it.
         */
        Radio86482 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist list = activity.playlist;
            boolean changed = false;
            if (list != null && activity.audioCacheService != null) {
                boolean storageAvailable = NetworkState.isCachingEnabled();
                boolean canDownload = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    // When this playlist is not the service's, AudioItem.empty() stands in for the
                    // current item during the comparisons.
                    boolean active = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = active ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            boolean isCurrent = track.isSameTrack(currentItem);
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                // A record marked cached whose file is missing, or whose storage
                                // is unavailable, is marked incomplete. A DOWNLOADED record not
                                // yet marked cached becomes complete when its file exists and NONE
                                // otherwise.
                                if (cacheItem.cached) {
                                    if (!(storageAvailable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setComplete(uri, false);
                                        changed = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // QUEUED downloadable non-stream tracks are downloaded when
                                // pre-caching is allowed. A record left in PLAYING or STREAMING
                                // for a track that is not the service's current one becomes
                                // STOPPED.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (track.isDownloadable() && !track.type.isLiveStream()) {
                                        activity.audioCacheService.download(track.uri);
                                    }
                                }
                                else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!active || !isCurrent)) {
                                    activity.audioCacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            // The current track's record follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged in any other
                            // state.
                            if (active && isCurrent) {
                                CacheItem.CacheState newState;
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        newState = CacheItem.CacheState.STREAMING;
                                    }
                                    else {
                                        newState = CacheItem.CacheState.PLAYING;
                                    }
                                }
                                else {
                                    if (!activity.audioService.isPaused()) {
                                        continue;
                                    }
                                    newState = CacheItem.CacheState.PAUSED;
                                }
                                activity.audioCacheService.setState(uri, newState);
                                changed = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service, only the cached and DOWNLOADED records are
                    // checked against the files.
                    int count = activity.playlist.size();
                    changed = false;
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem track = activity.playlist.getItem(i);
                        if (track != null) {
                            String uri = track.uri;
                            if (activity.audioCacheService.contains(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(uri);
                                if (cacheItem.cached) {
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setComplete(uri, false);
                                }
                                else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageAvailable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setComplete(uri, true);
                                    }
                                    else {
                                        activity.audioCacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {}

        @Override
        protected final void onPostExecute(Object result) {
            // The list is redrawn only when the task was not cancelled, something changed and the
            // list still exists.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Static, with the activity held in a field. Station info opens the dialog through
     * showTrackInfoDialog, and result codes -1 and -3 record the first argument in lastBadHtml.
     */
    static final class TrackInfoDownloadListener implements StreamInfoTask.DownloadListener {
        final Radio86482 outer;
        final AudioItem item;

        TrackInfoDownloadListener(Radio86482 r, AudioItem i) {
            outer = r; item = i;
        }

        @Override
        public final void onStationInfo(StationInfo track) {
            outer.showTrackInfoDialog(item, track);
        }

        @Override
        public final void onResult(String HTML, int oneTWO) {
            if (oneTWO == -3
                || oneTWO == -1) {
                outer.lastBadHtml = HTML;
            }
        }
    }

    /**
     * Static success callback for asset and URL lookups. It fills every dialog 2 field from the
     * item and the track info, then shows dialog 2.
     */
    static final class TrackInfoLoadedCallback implements TrackInfoCallback {
        final Radio86482 outer;
        final AudioItem item;

        TrackInfoLoadedCallback(Radio86482 r, AudioItem i) {
            outer = r; item = i;
        }

        @Override
        public final void onTrackInfo(TrackInfo track) {
            // Closes dialog 3 before dialog 2 is filled and shown; every shown field is set below so
            // nothing from an earlier track remains.
            outer.removeDialog(3);
            outer.infoTask = null;
            outer.pendingTrackItem = null;
            outer.trackInfoTitle = item.title;
            // A null track leaves artist, album and year empty, so their sections stay hidden.
            if (track != null) {
                outer.trackInfoArtist = track.artist;
                outer.trackInfoAlbum = track.album;
                outer.trackInfoYear = track.year;
            } else {
                outer.trackInfoArtist = "";
                outer.trackInfoAlbum = "";
                outer.trackInfoYear = "";
            }
            outer.trackInfoShoutcast = "";
            outer.trackInfoDescription = item.description;
            outer.trackInfoShowing = true;
            outer.trackInfoScrollY = 0;
            outer.showDialog(2);
        }
    }
}
