/*
 * Shows one radio playlist as a list with a play, pause and stop bar, and drives playback through
 * a bound AudioService and per-track download state through a bound AudioCacheService. The
 * playlist is built straight from string-array resources, or, when it can be expanded, is loaded,
 * expanded and saved by a separate playlist manager service that reports back through local
 * broadcasts. onStart binds both services and registers three LocalBroadcastManager receivers, and
 * onStop undoes each of those steps, so service broadcasts reach the screen only while it is
 * started. When the cache service connects, a background CacheSyncTask reconciles each track's
 * cache record with the files on disk and with the player's live state. Long-pressing a row offers
 * track info dialogs, sharing, ringtone-type sounds guarded by write-settings and storage
 * permissions, and cache actions.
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
 * An activity representing a list of items.
 */
public class Radio86497 extends MivorioActivity
    implements View.OnClickListener,
               AudioListAdapter.ItemClickListener,
               AudioListAdapter.ContextMenuListener {

    private static boolean initialized = true;
    /**
     * Last swatch colour other than -1 passed to onToolbarSwatchReady; it is painted onto the
     * music controls bar when that bar is present.
     */
    private int toolbarSwatch;
    /**
     * Replaced on every onStart with the value read from PodcastPreferences, so the STREAM default
     * only holds before the first start.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * -1 means no station chosen yet; onCreate replaces it with the default station id, which is
     * later used to look up the station name for share text and failure toasts.
     */
    int themeIndex = -1;

    /**
     * Mirror of the text last passed to setTrackTitle; it is saved under "StatusText" and compared
     * with the no_track string to decide whether a stopped player should blank the title.
     */
    private String statusText;

    /**
     * The list shown by the adapter; null until a load finishes for expandable playlists, and it
     * can be swapped for the manager's instance or for the service's own instance of the same
     * playlist.
     */
    private Playlist playlist;

    /**
     * Inflated once in onCreateDialog for dialog 2, filled in onPrepareDialog, and read in
     * onSaveInstanceState to capture how far its description is scrolled.
     */
    private View trackInfoView;
    /**
     * True from the moment showTrackInfo opens dialog 2 until OK or cancel closes it;
     * onPrepareDialog only fills the dialog while this is set, and it is saved across recreation.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the info dialog's ScrollView; showTrackInfo resets it to 0 for each new
     * track, and onPrepareDialog scrolls back to it after layout.
     */
    int trackInfoScrollY;
    /**
     * Taken from the binder in audioConnection; null before the first connection and after
     * onDestroy, and most playback actions silently do nothing while it is null.
     */
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    // Booleans to track initialization of the associated Service
    // Set to true on successful bind,
    // and set to false after successful unbind
    private boolean serviceBound = false;
    // Set to true when a bind has been requested, and set to false after unbind
    private boolean serviceBinding = false;
    /**
     * True between a successful cache service connection and onStop's unbind, so onStart binds the
     * cache service at most once per start.
     */
    private boolean cacheBound;
    /**
     * Display rotation read during onCreate; stays -1 if no display could be obtained.
     */
    private int lastRotation = -1;
    /**
     * Non-null exactly while registered: onStart creates and registers it, onStop unregisters it
     * and sets it back to null.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * Track whose info the progress dialog (id 3) is fetching; saved under "GettingTrackInfo" so a
     * recreated activity restarts the fetch, and cleared once the fetch ends or is cancelled.
     */
    AudioItem pendingTrackItem;
    /**
     * The info task currently running for pendingTrackItem, kept so that cancelling the progress
     * dialog or destroying the activity can cancel it.
     */
    TrackInfoTask trackInfoLoader;
    /**
     * Value compared against by hasStatusChanged; volatile because info tasks may touch it off the
     * main thread, and saved under "LastBad7Html".
     */
    volatile String lastBadHtml;

    /**
     * Same lifecycle as audioReceiver: registered in onStart, unregistered and nulled in onStop.
     */
    private SetRingtoneReceiver ringtoneReceiver;
    /**
     * Same lifecycle as audioReceiver; it carries every playlist manager result back into this
     * activity.
     */
    private PlaylistManagerReceiver playlistReceiver;

    // LocalBroadcastManager is used to (un)register our receiver
    // since LocalBroadcastManager is used to send the broadcasts.
    // We can't (and don't need to) use registerReceiver() or
    // unregisterReceiver() here.
    private LocalBroadcastManager broadcastManager;

    /**
     * Looked up in onCreate; several handlers call getAdapter on it without a null check, so it
     * must exist in the layout.
     */
    protected RecyclerView recyclerView;
    /**
     * Used to restore and record the first fully visible row across pauses.
     */
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item whose action view is expanded as a progress indicator; null before the
     * menu is created or when the menu drops the refresh entry.
     */
    private MenuItem refreshMenuItem;
    /**
     * Set when progress should show but the menu does not exist yet; onCreateOptionsMenu starts
     * the progress when it sees this flag, and it is saved across recreation.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether the options menu keeps its refresh entry; true for playlists that the
     * manager expands.
     */
    private boolean needRefresh;
    /**
     * True when the track resources describe a playlist the manager must expand; gates saving in
     * onStop and reloading in onRestart.
     */
    private boolean playlistExpandable;

    /**
     * Started each time the cache service connects and cancelled in onStop, so at most one sync
     * task belongs to a started activity.
     */
    private CacheSyncTask cacheSyncTask;

    private CacheLoader pendingTask;

    // These are the actions that cannot be performed until audio is given setting permission.
    private int pendingRequestCode = -1;
    /**
     * Row position that the pending ringtone-type action applies to; -1 when nothing waits for a
     * permission.
     */
    private int pendingAction = -1;

    /**
     * These four flags gate both the context menu entries and their handlers; as initialised only
     * the share entry is offered.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * When true, the next refreshAdapter or service connection plays track 0; onCreate resets it
     * to false.
     */
    private boolean autoPlayPending;
    /**
     * Set true in onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean configChanging;
    /**
     * Track to play automatically, read from the launch intent's "AutoPlayTrack" extra on a fresh
     * start only; -1 means none, and it is consumed once by refreshAdapter or the service
     * connection.
     */
    private int autoPlayTrack = -1;

    /**
     * One Toast is reused so a new message replaces the text already on screen instead of queuing
     * another toast.
     */
    private Toast toast = null;
    /**
     * Default colour until applyToolbarColor runs in onCreate; afterwards it holds the tint used
     * for the control icons and texts.
     */
    private int toolbarColor = 0xDFFFFFFF;
    /**
     * Derived from toolbarColor in applyToolbarColor, either copied or replaced with the theme's
     * secondary text colour.
     */
    private int toolbarAccent = 0xDFFFFFFF;

    /**
     * Shared by all instances of the activity, so the reachability check keeps its state across
     * activity recreation.
     */
    private static MivorioActivity.ParentChecker sParentChecker = new MivorioActivity.ParentChecker();

    /**
     * True keeps the share item always visible in the action bar with its icon; false removes it
     * from the menu.
     */
    private boolean shareActionVisible = true;

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected void onUserLeaveHint() {
        // Should do nothing
    }

    /**
     * A swatch of -1 leaves the controls bar colour as it was; the accent is always applied, and
     * an accent of -1 makes applyToolbarColor derive the colour from the toolbar theme instead.
     */
    @Override
    protected void onToolbarSwatchReady(int swatch, int accent) {
        if (swatch != -1) {
            toolbarSwatch = swatch;
            LinearLayout player_bar = (LinearLayout) findViewById(R.id.music_controls);

            if (player_bar != null) {
                player_bar.setBackgroundColor(toolbarSwatch);
            }
        }

        applyToolbarColor(accent);
    }

    /**
     * Returns true only for a non-null value that differs from lastBadHtml; for example a null
     * value or one equal to lastBadHtml gives false, which makes onPrepareDialog show empty
     * station info instead of starting a stream fetch.
     */
    private boolean hasStatusChanged(String html) {
        if (html != null && !html.equals(lastBadHtml)) {
            return true;
        }

        return false;
    }

    /**
     * Builds the event name by lower-casing "Radio" and appending "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Background pass that reconciles every cache record of the playlist with the files on disk
     * and with the player's state; doInBackground returns a Boolean saying whether any record
     * changed, and onPostExecute redraws the list only in that case.
     */
    final class CacheSyncTask extends AsyncTask {

        /**
         * Must be assigned before execute; doInBackground reads the activity's playlist and both
         * service references through it on the worker thread.
         */
        Radio86497 radio;

        /**
         * Overridden so a task cancelled from onStop ends quietly; AsyncTask calls onCancelled
         * instead of onPostExecute, so no redraw happens after cancellation.
         */
        @Override
        protected void onCancelled() {}

        /**
         * Walks the playlist once; with an audio service bound it also syncs playing, paused and
         * streaming states, otherwise it only checks downloaded files.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;

            if (radio.playlist != null && radio.audioCacheService != null) {
                // Both settings are read once per run, so every track in this pass is judged
                // against the same caching and pre-caching switches.
                boolean useCache = NetworkState.isCachingEnabled();
                boolean canDownload = NetworkState.isPreCachingEnabled();

                // Check to see that every track marked as downloaded actually exists and all
                // currently playing, paused, or streamed items are marked as such.
                if (radio.audioService != null) {
                    // The player's current item only counts when the service plays this very
                    // playlist; otherwise a placeholder item is used, and the ourPlaylist tests
                    // below keep rows of other lists from being marked.
                    boolean ourPlaylist = radio.playlist.isSameAs(radio.audioService.getPlaylist());
                    AudioItem currentItem = ourPlaylist ? radio.audioService.getCurrentItem() : AudioItem.empty();

                    int count = radio.playlist.size();

                    for (int i = 0; i < count; i++) {
                        // cancel(true) from onStop takes effect here at the next track, so a long
                        // playlist stops promptly and partial results are discarded.
                        if (isCancelled()) {
                            break;
                        }

                        // Null items are skipped entirely, including the current-item check
                        // further down.
                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;
                            boolean selected = item.isSameTrack(currentItem);

                            // Only tracks that already have a cache record get the download
                            // checks; the current-item check at the end of the loop runs even
                            // without a record.
                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cached = radio.audioCacheService.getItem(url);

                                // Check downloads
                                if (cached.cached) {
                                    // A record claiming a complete download is kept only if
                                    // caching is enabled, the record names a file and that file
                                    // exists in the cache directory; with caching disabled every
                                    // such record is marked incomplete.
                                    boolean exists = useCache &&
                                                     radio.audioCacheService != null &&
                                                     cached.fileName != null &&
                                                     cached.fileName.length() > 0 &&
                                                     new File(radio.audioCacheService.getDirectory(), cached.fileName).exists();

                                    if (!exists) {
                                        radio.audioCacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED state without the complete flag is resolved
                                    // both ways: an existing file promotes it to complete, a
                                    // missing one resets it to NONE, and either way the list needs
                                    // redrawing.
                                    boolean exists = useCache &&
                                                     radio.audioCacheService != null &&
                                                     cached.fileName != null &&
                                                     cached.fileName.length() > 0 &&
                                                     new File(radio.audioCacheService.getDirectory(), cached.fileName).exists();

                                    if (exists) {
                                        radio.audioCacheService.setComplete(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }

                                // Start queued downloads when downloading is allowed.
                                CacheItem.CacheState state = cached.state;

                                // Queued downloads start only when pre-caching is allowed and the
                                // track can be downloaded and is not a live stream; otherwise they
                                // stay queued for a later pass.
                                if (canDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        radio.audioCacheService.download(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // Check streams/playing items
                                    if (!ourPlaylist || !selected) {
                                        // A row still marked playing or streaming that is not the
                                        // player's current item of this playlist is set to
                                        // STOPPED, for example after the player moved to another
                                        // station.
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STOPPED);
                                        updated = true;
                                    }
                                }
                            }

                            // The player's current item gets its live state written: STREAMING or
                            // PLAYING while playing, PAUSED while paused; a stopped player leaves
                            // the record as it is.
                            if (ourPlaylist && selected) {
                                // Check current item
                                if (radio.audioService.isPlaying()) {
                                    // Which of the two states is written depends only on whether
                                    // the service reports the track as streamed.
                                    if (radio.audioService.isStreaming()) {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.STREAMING);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.PLAYING);
                                    }

                                    updated = true;
                                } else if (radio.audioService.isPaused()) {
                                    radio.audioCacheService.setState(url, CacheItem.CacheState.PAUSED);
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // No AudioService: only verify the downloaded items.

                    int count = radio.playlist.size();

                    // Same file checks as the bound branch, without any player-state work because
                    // no service is there to ask.
                    for (int i = 0; i < count; i++) {
                        if (isCancelled()) {
                            break;
                        }

                        AudioItem item = radio.playlist.getItem(i);

                        if (item != null) {
                            String url = item.uri;

                            if (radio.audioCacheService.contains(url)) {
                                CacheItem cached = radio.audioCacheService.getItem(url);

                                // Check downloaded items to make sure they still exist.
                                if (cached.cached) {
                                    boolean exists = useCache &&
                                                     radio.audioCacheService != null &&
                                                     cached.fileName != null &&
                                                     cached.fileName.length() > 0 &&
                                                     new File(radio.audioCacheService.getDirectory(), cached.fileName).exists();

                                    if (!exists) {
                                        radio.audioCacheService.setComplete(url, false);
                                        updated = true;
                                    }
                                } else if (cached.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean exists = useCache &&
                                                     radio.audioCacheService != null &&
                                                     cached.fileName != null &&
                                                     cached.fileName.length() > 0 &&
                                                     new File(radio.audioCacheService.getDirectory(), cached.fileName).exists();

                                    if (exists) {
                                        radio.audioCacheService.setComplete(url, true);
                                    } else {
                                        radio.audioCacheService.setState(url, CacheItem.CacheState.NONE);
                                    }

                                    updated = true;
                                }
                            }
                        }
                    }
                }
            } else if (radio.playlist != null) {
                AudioCacheService service = radio.audioCacheService;
            }

            // Autoboxed to Boolean; onPostExecute casts it back, so this method must always return
            // a boolean value.
            return updated;
        }

        /**
         * Runs on the main thread after a finished pass; it still checks isCancelled and the
         * recycler in case the activity stopped meanwhile.
         */
        @Override
        protected void onPostExecute(Object result) {
            boolean updated = (Boolean) result;

            if (!isCancelled() && updated && radio.recyclerView != null) {
                RecyclerView.Adapter adapter = radio.recyclerView.getAdapter();

                if (adapter != null) {
                    // A full redraw is used because any row's cache state may have changed during
                    // the pass.
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Reloads the content ad into the same layout that onCreate filled, after the superclass has
     * done its own delayed work.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);
    }

    /**
     * Delegates to the shared checker with this activity and a fixed key.
     */
    @Override
    protected boolean isParentReachable() {
        return sParentChecker.isReachable(this, "material");
    }

    /**
     * Supplies the class names the superclass compares against, taken from a string array
     * resource.
     */
    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Order matters: the controls stub must be inflated before the buttons are looked up, and the
     * playlist is either built here or requested from the manager before the first onStart binds
     * the audio service.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio86497_activity_title);

        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.radio_controls);
            // With NO_ID the inflated root keeps the id from its own layout instead of taking the
            // stub's id.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();

            // A null inflation result hides the stub so no empty space is reserved for the
            // controls.
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each button may be missing from the inflated layout, so each is looked up and wired to
        // onClick only if found.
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

        // Runs only while themeIndex still holds its -1 default.
        if (themeIndex == -1) themeIndex = StationNameResolver.getDefaultStationId(this);

        // True when the saved state shows the info dialog was open or a fetch was pending; it
        // makes the playlist load below skip the age limit.
        boolean restoringTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            restoringTrackInfo = showingTrackInfo;
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A non-null pending item means the progress dialog was fetching info when the
            // activity was saved, so track info counts as being restored.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");

            if (pendingTrackItem != null) {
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
            // Pushes the restored status straight into the title view so the bar shows it before
            // any service broadcast arrives.
            if (statusText != null) setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            restoringTrackInfo = false;
        }

        Intent intent = this.getIntent();

        // Read only on a fresh launch so a recreated activity does not auto-play the same track
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When the manager is already loading or expanding, no new request is sent; its broadcast
        // will deliver the playlist to the receiver registered in onStart.
        if (!Radio86497_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86497_track_types, R.array.Radio86497_track_files);

            if (playlistExpandable) {
                needRefresh = true;
                // The age limit is 86400000 ms, that is 24 hours, in the normal case; 0 is passed
                // instead when track info is being shown or restored.
                loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
            } else {
                // A playlist that needs no expansion is built synchronously from the four resource
                // arrays and shown at once.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86497/radio_playlist_21";
                builder = builder.fromResources(this,
                        R.array.Radio86497_track_files,
                        R.array.Radio86497_track_titles,
                        R.array.Radio86497_track_descriptions,
                        R.array.Radio86497_track_types);
                builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                // Shuffle comes from getPlaylistMode, while repeat always starts as OFF.
                builder.shuffleMode = getPlaylistMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.id = getClass().getName();
                playlist = builder.build();
                refreshAdapter();
            }
        } else {
            // A recreated activity keeps the flags restored from its bundle; only a fresh start
            // recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86497_track_types, R.array.Radio86497_track_files);
                needRefresh = playlistExpandable;
            }

            // Shows the refresh progress again while the manager is still expanding, or defers it
            // until the menu exists.
            if (Radio86497_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Makes the hardware volume keys control the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdManager.loadContentAd(this, adLayout);

        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();

        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Passing -1 makes applyToolbarColor derive the tint from the toolbar theme attribute.
        applyToolbarColor(-1);
    }

    /**
     * Precedence: the playlist's own shuffle mode, then the service's mode, then SEQUENTIAL; for
     * example with no playlist yet and a bound service the service's mode is returned.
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

    /**
     * Applies the mode to this playlist and to the service's playlist, which may be the same
     * object, then stores the enum name under "PLAYLIST_MODE" with a synchronous commit.
     */
    private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = mode;
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = mode;
        }

        SharedPreferences prefs = getPrefs();

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", mode.name());
                editor.commit();
            }
        }

        // Menu callers pass null, so they change the mode silently; only the indicator button
        // shows a toast.
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * The service is told through setRepeatMode while this playlist's field is set directly; the
     * enum name is stored under "REPEAT_MODE" in the same preferences file.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }

        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        SharedPreferences prefs = getPrefs();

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

    /**
     * Reads "listIndex" from the activity's private preferences, defaulting to row 0 when nothing
     * was stored.
     */
    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) layoutManager.scrollToPosition(index);
        }
    }

    private void saveScrollPosition() {
        saveScrollPosition(layoutManager);
    }

    /**
     * Stores the first completely visible row together with the playlist's player state name and
     * current index; -1, meaning no row is fully visible such as in an empty list, is stored as 0.
     */
    private void saveScrollPosition(LinearLayoutManager layoutManager) {
        if (layoutManager != null) {
            int index;

            index = layoutManager.findFirstCompletelyVisibleItemPosition();

            if (index == -1) index = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt("listIndex", index);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playerState.name());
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
     * True only when the service is bound, a playlist exists and the service plays that same
     * playlist; every playback-state UI update depends on this check.
     */
    private boolean isPlayingThisPlaylist() {
        return audioService != null &&
               playlist != null &&
               playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Creates the adapter once and later only swaps its playlist, then restores scrolling and runs
     * any pending auto-play that needs both a playlist and a bound service.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86497));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        // Scrolling is restored on every refresh, so a reloaded playlist returns to the saved row.
        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                // Auto-play starts only if the service is stopped, or is paused on a different
                // playlist; a pause on this same list is not overridden.
                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // For example with autoPlayTrack 2 and the service paused on this same
                    // playlist, nothing is played, yet the request below is still cleared so it
                    // never fires later.
                    playTrack(autoPlayTrack);
                }

                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if (autoPlayPending) {
                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !samePlaylist)) {
                    // The pending flag plays the first track under the same
                    // stopped-or-paused-elsewhere rule.
                    playTrack(0);
                }

                autoPlayPending = false;
            }
        }
    }

    /**
     * A fixed preferences file shared by the shuffle and repeat settings, separate from the
     * activity's own preferences used for scroll position.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Asks the manager to load the saved playlist file if it is no older than maxAge; the result
     * comes back as PLAYLIST_LOADED, or PLAYLIST_NOT_LOADED, which leads to expandPlaylist.
     */
    private void loadPlaylist(long maxAge) {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.action.LOAD", null, this, Radio86497_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86497_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    /**
     * Hands the manager, through its static setCurrentPlaylist, a playlist built with the same
     * path, modes and id as in onCreate but without the resource arrays, then sends the resource
     * ids for it to expand and save.
     */
    private void expandPlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86497_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86497/radio_playlist_21";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86497_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86497_track_files);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86497_track_titles);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86497_track_descriptions);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86497_track_types);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86497_playlist.json");
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // Progress shows until the receiver sees PLAYLIST_EXPANDED or an ERROR_EXPANDING status.
        showRefreshAction();
    }

    /**
     * The manager saves whatever playlist it holds, so the current one is handed over right before
     * the request is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.action.SAVE", null, this, Radio86497_PlaylistManager.class);
        intent.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86497_playlist.json");
        Radio86497_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Before installing a newly loaded playlist into the service, carries the service's current
     * position over so the playing track stays selected; a service playing a different playlist is
     * left untouched.
     */
    private void setCurrentPlaylistFromManager(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();

            if (servicePlaylist != null) {
                // isDebugEnabled() is called before comparing playlists; its result is not used here.
                Playlist.isDebugEnabled();

                // When the service's playlist already has the same content as the activity's
                // playlist, the index search is skipped and only the player state is copied.
                if (!servicePlaylist.hasSameContent(playlist)) {
                    if (!servicePlaylist.isSameAs(newPlaylist)) {
                        return;
                    }

                    // Example: the service sits at index 4 but its current item differs from the
                    // item at 4, so the new list is searched by item and then by URI; a match at 6
                    // becomes the new current index.
                    int index = servicePlaylist.getCurrentIndex();

                    // Find the service's current item in the new playlist.
                    if (index == -1 || !AudioItem.same(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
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

                    // An index that was not found stays -1 and fails this check, leaving the new
                    // playlist's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }

                // Copying the player state lets the new playlist report the same playing or paused
                // state the service is in.
                newPlaylist.playerState = audioService.getState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Android 6.0 and later require the explicit write-settings grant; earlier versions always
     * allow it.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    /**
     * Records the request, then either asks for storage permission, with a rationale dialog first
     * when the system suggests one, or starts setting the sound at once; codes 1, 2 and 3 mean
     * ringtone, notification and alarm, matching the context menu groups.
     */
    private void requestAndSetRingtone(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingAction = position;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                                     new DialogInterface.OnClickListener() {
                                         @Override
                                         public void onClick(DialogInterface dialog, int which) {
                                             switch (which) {
                                                 case DialogInterface.BUTTON_POSITIVE: {
                                                     // Uses pendingRequestCode as it stands when the
                                                     // button is pressed, so onRequestPermissionsResult
                                                     // receives the same code 1, 2 or 3.
                                                     ActivityCompat.requestPermissions(Radio86497.this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
                                                     break;
                                                 }

                                                 case DialogInterface.BUTTON_NEGATIVE:
                                                 default: {
                                                     pendingRequestCode = -1;
                                                     pendingAction = -1;
                                                     break;
                                                 }
                                             }
                                         }}, new DialogInterface.OnCancelListener() {
                                         @Override
                                         public void onCancel(DialogInterface dialog) {
                                             pendingRequestCode = -1;
                                             pendingAction = -1;
                                         }}
                );
            } else {
                // The outcome arrives in onRequestPermissionsResult, which reads the position back
                // from pendingAction.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
            }
        } else {
            switch (requestCode) {
                case 1: {
                    startSetRingtone(position, RingtoneManager.TYPE_RINGTONE);
                    break;
                }

                case 2: {
                    startSetRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                }

                case 3: {
                    startSetRingtone(position, RingtoneManager.TYPE_ALARM);
                    break;
                }
            }

            // With permission already granted the request is finished here, so nothing is left
            // pending.
            pendingRequestCode = -1;
            pendingAction = -1;
        }
    }

    /**
     * A missing telephony manager counts as having phone service; only a reported phone type of
     * NONE returns false.
     */
    private boolean hasPhoneService() {
        boolean hasIt = false;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

        if (phoneManager == null || phoneManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {
            hasIt = true;
        }

        return hasIt;
    }

    /**
     * External storage must be mounted for the ringtone service to write the sound file.
     */
    private static boolean isStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks run in order: storage mounted, playlist present, valid item, not a live stream, and
     * phone service for the ringtone type; each failure shows its own toast, and success hands
     * item, folder and type to SetRingtoneService.
     */
    private void startSetRingtone(int position, int ringtoneType) {
        if (isStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(position) ? playlist.getItem(position) : null;

                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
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
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Expands the refresh item's action view when the menu exists; otherwise sets
     * startProgressWhenReady so onCreateOptionsMenu shows progress once the menu is built.
     */
    private void showRefreshAction() {
        boolean showProgress = true;

        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
            showProgress = false;
        }

        startProgressWhenReady = showProgress;
    }

    /**
     * Also clears the deferred flag, so a menu created later does not start progress.
     */
    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        startProgressWhenReady = false;
    }

    /**
     * Only acts when the service plays this playlist; it shows the current position, restarts the
     * ticker while playing and sets the play and pause buttons.
     */
    private void updatePlayerState() {
        if (audioService != null && isPlayingThisPlaylist()) {
            if (audioService.hasCurrentTrack()) {
                // The title is pulled from the service only when the cached view is null, which is
                // the case after onStop or playTrack clear it.
                if (trackTitleView == null) setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                // A position of -1 means the service reports none, shown as 0:00.
                setCurrentTime(seekPosition != -1 ? TimeFormatter.format(seekPosition) : "0:00");

                if (audioService.isPlaying() && currentTimeView != null) {
                    // The ticker reposts itself every second for as long as the service keeps
                    // playing.
                    currentTimeView.postDelayed(progressTicker, 1000);
                }
            } else {
                setCurrentTime("0:00");
            }

            updatePlayPauseButtons(audioService.isPlaying());
        }
    }

    /**
     * Turns the manager's load, expand, save and error broadcasts into playlist swaps and
     * refresh-progress changes.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Decided before the playlist field is replaced: false with no service, true when
                // the service has no playlist, else whether the service plays the old playlist;
                // for example a service playing another station gives false, so the new list is
                // not pushed to it.
                boolean usePlayer = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist managerPlaylist = Radio86497_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    // Loaded playlists always start with repeat off and the currently effective
                    // shuffle mode.
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistFromManager(playlist);
                    refreshAdapter();
                    // Written back through the manager right after loading, so the saved file
                    // matches what is shown.
                    savePlaylist();

                    if (usePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updatePlayerState();

                    if (audioService != null && isPlayingThisPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            // A paused player keeps the time steady instead of blinking.
                            if (blinker != null) blinker.stop();
                        }
                    }
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Nothing saved was usable, so the playlist is rebuilt from resources by
                // expansion.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean usePlayer = audioService == null ? false : audioService.getPlaylist() == null ? true : audioService.getPlaylist().isSameAs(playlist);
                Playlist.RepeatMode repeat = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffle = getPlaylistMode();
                Playlist managerPlaylist = Radio86497_PlaylistManager.getCurrentPlaylist();

                if (managerPlaylist != null) {
                    playlist = managerPlaylist;
                    playlist.repeatMode = repeat;
                    playlist.shuffleMode = shuffle;
                    setCurrentPlaylistFromManager(playlist);
                    refreshAdapter();

                    if (usePlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                // Progress ends after every expansion broadcast, whether or not the manager
                // supplied a playlist.
                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // No op.
            } else if ("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");

                if (status != null) {
                    // valueOf throws IllegalArgumentException for a status string that is not a
                    // PlaylistStatus name; only ERROR_EXPANDING changes the UI.
                    switch (PlaylistStatus.valueOf(status)) {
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {}
    }

    /**
     * Reacts to the audio service's broadcasts, but only while that service plays this playlist;
     * broadcasts about any other playlist are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            boolean sameList = isPlayingThisPlaylist();

            if (!sameList) {
                return;
            }

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // The STATE extra must hold a PlaybackState name; a null or unknown name makes
                // valueOf throw.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);

                switch (state) {
                    // While a track prepares, the pause button shows, the time restarts at 0:00
                    // and blinks until playback begins.
                    case Preparing: {
                        if (audioService != null) setTrackTitle(audioService.getNowPlayingText());
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        break;
                    }

                    case Stopped: {
                        // The seek bar reference is cleared in onStop, so it is looked up again
                        // here.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayPauseButtons(false);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        // The title is blanked after a stop unless it already shows the no_track
                        // text.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }

                        break;
                    }

                    case Playing: {
                        // Restarts the once-per-second ticker and refreshes the title from the
                        // service.
                        updatePlayerState();
                        updatePlayPauseButtons(true);

                        if (blinker != null && currentTimeView != null) {
                            blinker.start();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        break;
                    }

                    case Paused: {
                        updatePlayPauseButtons(false);
                        // Stopping the blinker leaves the time at whatever visibility its last
                        // tick set.
                        if (blinker != null) blinker.stop();
                        break;
                    }
                }

                // Update it so the proper control icon will show up for this item.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();

                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A broadcast without a position counts as position 0.
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                } else {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setCurrentTime(TimeFormatter.format(seekPosition));
                }
            } else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");

                // Example: an empty text shows no_track; a non-empty text arriving while the
                // service is stopped is replaced by an empty title, unless the title currently
                // reads no_track.
                if (text == null || text.length() == 0) {
                    text = getString(R.string.no_track);
                } else if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                    if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        text = "";
                    }
                }

                setTrackTitle(text);
            } else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                // Error messages replace the track title; a broadcast without a message changes
                // nothing.
                if (message != null) setTrackTitle(message);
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
     * Maps a RingtoneManager type to its display name; any type other than ringtone, notification
     * or alarm throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int resId;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: {
                resId = R.string.ringtone;
                break;
            }

            case RingtoneManager.TYPE_NOTIFICATION: {
                resId = R.string.notification_sound;
                break;
            }

            case RingtoneManager.TYPE_ALARM: {
                resId = R.string.alarm_sound;
                break;
            }

            default: {
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
            }
        }

        return getString(resId);
    }

    /**
     * Resolves the tint and applies it to the play, pause and stop icons and to the title and time
     * texts; a colour of -1 means the theme's text colour, and when the theme attribute is absent
     * the previous toolbarColor is kept.
     */
    private void applyToolbarColor(int color) {
        if (color == -1) {
            int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

            if (resId != 0) {
                color = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, resId));
                toolbarColor = color;
            }
        } else {
            toolbarColor = color;
        }

        // Starts as a copy of the tint and is replaced by the theme's secondary text colour only
        // when the theme attribute resolves.
        toolbarAccent = toolbarColor;

        int resId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);

        if (resId != 0) {
            toolbarAccent = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, resId), toolbarColor);
        }

        ImageView imageView = (ImageView) findViewById(R.id.play);

        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        imageView = (ImageView) findViewById(R.id.pause);

        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.track_title);

        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        textView = (TextView) findViewById(R.id.time_current);

        if (textView != null) {
            textView.setTextColor(toolbarColor);
        }

        imageView = (ImageView) findViewById(R.id.stop);

        if (imageView != null) {
            imageView.setColorFilter(toolbarColor, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * The view references below are looked up lazily; onStop clears the title and seek bar
     * references so they are fetched again.
     */
    private TextView trackTitleView;
    private TextView currentTimeView;
    private SeekBar seekBar;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    /**
     * Visibility the next blink tick applies; each tick flips it.
     */
    private boolean blinkOn = false;
    /**
     * Each tick toggles the current-time text between visible and invisible; started while
     * preparing, playing or stopped, and stopped on pause.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * The pause button shows only when playback is on and the service plays this playlist; exactly
     * one of the two buttons is visible whenever both exist.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        boolean playing = isPlaying && isPlayingThisPlaylist();
        if (playButton == null) playButton = (ImageButton) findViewById(R.id.play);

        if (playButton != null) {
            if (playing) playButton.setVisibility(View.GONE);
            else playButton.setVisibility(View.VISIBLE);
        }

        if (pauseButton == null) pauseButton = (ImageButton) findViewById(R.id.pause);

        if (pauseButton != null) {
            if (playing) pauseButton.setVisibility(View.VISIBLE);
            else pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Lazily finds the time view; when it is absent from the layout the text is dropped.
     */
    private void setCurrentTime(String currentTime) {
        if (currentTimeView == null) currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null) currentTimeView.setText(currentTime);
    }

    /**
     * Created with the activity on the main thread, so runnables posted from info tasks run on the
     * UI thread.
     */
    private final Handler handler = new Handler();

    /**
     * Records the text in statusText first, so the title survives recreation even when the view is
     * missing.
     */
    private void setTrackTitle(String title) {
        this.statusText = title;
        if (trackTitleView == null) trackTitleView = (TextView) findViewById(R.id.track_title);
        if (trackTitleView != null) trackTitleView.setText(title);
    }

    /**
     * Reads the service position once per run; -1 shows 0:00 and sets progress to -1, which
     * ProgressBar clamps to its minimum; it stops reposting once the service no longer plays.
     */
    private Runnable progressTicker = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        seekBar.setProgress(seekPosition);
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        // Reposted on whichever view exists, the seek bar here and the time view
                        // below.
                        seekBar.postDelayed(progressTicker, 1000); // Update every second.
                    }
                } else {
                    int seekPosition = audioService.getPosition();

                    if (seekPosition != -1) {
                        setCurrentTime(TimeFormatter.format(seekPosition));
                    } else {
                        setCurrentTime("0:00");
                    }

                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressTicker, 1000); // Update every second.
                    }
                }
            }
        }
    };

    /**
     * The binding flags keep onStart from binding twice while a bind is still in flight; receivers
     * are registered before any broadcast can arrive for the new start.
     */
    @Override
    public void onStart() {
        super.onStart();
        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent service = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            service.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            // Binds with a START action and player type 3; BIND_AUTO_CREATE creates the service if
            // it is not running.
            bindService(service, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            // Registered through LocalBroadcastManager because the services send these broadcasts
            // locally.
            if (audioReceiver != null) broadcastManager.registerReceiver(audioReceiver, intentFilter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
        }

        if (playlistReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("net.mivorio.dev260045.app439106.Radio86497.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) broadcastManager.registerReceiver(playlistReceiver, intentFilter);
        }

        // On the first start the service is not yet bound and nothing happens; audioConnection
        // repeats this update once connected.
        updatePlayerState();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * On returning to an expandable playlist, the ad is reset and the manager is asked again: an
     * EXPANDED status re-expands, a SAVED status reloads with a 24 hour age limit, and other
     * statuses do nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resetContentAd();
            PlaylistStatus status = Radio86497_PlaylistManager.getStatus(this);

            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000); // 24hours
            }
        }
    }

    /**
     * Saves the scroll row and player state every time the screen leaves the foreground.
     */
    @Override
    public void onPause() {
        super.onPause();
        saveScrollPosition();
        configChanging = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // Saving is skipped while the manager is already saving or expanding so two writes do not
        // overlap.
        if (playlistExpandable && !Radio86497_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            // Cancelling here stops the sync before the cache service is unbound under it.
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound) {
            unbindService(audioConnection);
            // Both flags reset so the next onStart binds again.
            serviceBound = false;
            serviceBinding = false;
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

        // Dropping these references makes later updates look the views up again.
        trackTitleView = null;

        seekBar = null;
        // Progress is collapsed now; onCreate or onRestart brings it back if the manager is still
        // busy.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // The info task is cancelled before super.onDestroy so its callback does not try to open
        // dialogs on a destroyed activity.
        if (trackInfoLoader != null) {
            trackInfoLoader.cancel(true);
            trackInfoLoader = null;
        }

        pendingTrackItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Codes 1 to 3 continue the ringtone, notification or alarm action for pendingAction when the
     * storage permission was granted; the pending request is cleared in every case, including
     * denial and other codes.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Uses the position saved by requestAndSetRingtone, since the permission
                    // callback carries only the request code.
                    startSetRingtone(pendingAction, RingtoneManager.TYPE_RINGTONE);
                }

                break;
            }

            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingAction, RingtoneManager.TYPE_NOTIFICATION);
                }

                break;
            }

            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startSetRingtone(pendingAction, RingtoneManager.TYPE_ALARM);
                }

                break;
            }

            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
            }
        }

        pendingRequestCode = -1;
        pendingAction = -1;
    }

    /**
     * Every key written here is read back in onCreate; keep the names in step with that method.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        if (pendingTrackItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll offset is captured only while the dialog is open; otherwise the key is absent
        // and onCreate falls back to 0.
        if (showingTrackInfo && trackInfoView != null) {
            View v = trackInfoView.findViewById(R.id.scrollview);

            if (v != null) {
                trackInfoScrollY = v.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Managed dialogs: 2 is the track info dialog and 3 the progress dialog shown while info
     * loads; each is created once and reused by showDialog until removeDialog discards it.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 2 : {
                LayoutInflater factory = LayoutInflater.from(this);
                // Kept in a field because onPrepareDialog and onSaveInstanceState reach the
                // inflated views through it.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);

                dialog = new AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Both closing paths clear the flag so onPrepareDialog stops
                                // refilling the dialog and the next save records it as closed.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create()
                ;

                break;
            }

            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancel the running task explicitly when the dialog is cancelled.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (trackInfoLoader != null) {
                            trackInfoLoader.cancel(true);
                            trackInfoLoader = null;
                            pendingTrackItem = null;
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

    /**
     * Dialog 2 is refilled from the trackInfo fields each time it is shown, hiding heading,
     * divider and text of every empty section; dialog 3 starts the info fetch for
     * pendingTrackItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Without the flag or the inflated view the dialog keeps whatever it showed before.
            if (!showingTrackInfo) return;
            if (trackInfoView == null) return;
            TextView titleView = (TextView) trackInfoView.findViewById(R.id.title_text);

            if (titleView != null) {
                // An empty or null title falls back to a fixed placeholder string.
                titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                if (artistLine != null) artistLine.setVisibility(View.VISIBLE);

                if (artistView != null) {
                    artistView.setText(trackInfoArtist);
                    artistView.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                if (artistLine != null) artistLine.setVisibility(View.GONE);
                if (artistView != null) artistView.setVisibility(View.GONE);
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                if (albumLine != null) albumLine.setVisibility(View.VISIBLE);

                if (albumView != null) {
                    albumView.setText(trackInfoAlbum);
                    albumView.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                if (albumLine != null) albumLine.setVisibility(View.GONE);
                if (albumView != null) albumView.setVisibility(View.GONE);
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                if (yearLine != null) yearLine.setVisibility(View.VISIBLE);

                if (yearView != null) {
                    yearView.setText(trackInfoYear);
                    yearView.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                if (yearLine != null) yearLine.setVisibility(View.GONE);
                if (yearView != null) yearView.setVisibility(View.GONE);
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.VISIBLE);

                if (shoutcastView != null) {
                    shoutcastView.setText(trackInfoShoutcast);
                    shoutcastView.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                if (shoutcastLine != null) shoutcastLine.setVisibility(View.GONE);
                if (shoutcastView != null) shoutcastView.setVisibility(View.GONE);
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                if (descriptionLine != null) descriptionLine.setVisibility(View.VISIBLE);

                if (descriptionView != null) {
                    descriptionView.setText(trackInfoDescription);
                    descriptionView.setVisibility(View.VISIBLE);

                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);

                    if (scrollView != null) {
                        // Posted so the scroll happens after the dialog is laid out; scrolling
                        // earlier would have no content height to scroll in.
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
                if (descriptionView != null) descriptionView.setVisibility(View.GONE);
            }
        } else if (id == 3) {
            // Chooses the fetch by track kind: live streams use a stream info task, assets an
            // asset info task, and anything else a URL info task; each result returns through a
            // callback that ends in showTrackInfo or a failure path.
            AudioItem item = pendingTrackItem;

            if (item != null) {
                if (item.type.isLiveStream()) {
                    // When hasStatusChanged gives false the dialog opens at once with empty
                    // station info instead of starting a fetch.
                    if (!hasStatusChanged(item.uri)) {
                        showTrackInfo(item, StationInfo.empty());
                    } else {
                        pendingTrackItem = item;
                        Radio86497$15 callback = new Radio86497$15(this, item);
                        StreamInfoTask streamInfoTask = new StreamInfoTask(callback);
                        trackInfoLoader = streamInfoTask;
                        final String[] urls = new String[1];
                        urls[0] = item.uri;
                        // The task runs asynchronously, so the progress dialog stays up until its
                        // callback removes it.
                        streamInfoTask.execute(urls);
                    }
                } else {
                    pendingTrackItem = item;
                    TrackInfoCallback callback = new Radio86497$16(this, item);

                    if (item.isAsset()) {
                        AssetInfoTask assetInfoTask = new AssetInfoTask(callback);
                        trackInfoLoader = assetInfoTask;

                        try {
                            String url = item.uri;
                            String folder = playlist != null ? playlist.folder : null;

                            // Asset paths are relative to the playlist's folder; example: folder
                            // "music" and URI "a.mp3" open "music/a.mp3".
                            if (folder != null && !"".equals(folder)) {
                                url = folder + "/" + url;
                            }

                            // openFd throws an IOException for a missing asset or one stored
                            // compressed, which leads to the failure path below.
                            AssetFileDescriptor fd = getAssets().openFd(url);
                            assetInfoTask.execute(fd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoLoader = null;
                            pendingTrackItem = null;

                            if (handler != null) {
                                // Posted rather than run inline so the failure, which removes
                                // dialog 3, runs after this prepare call has finished.
                                handler.post(new TrackInfoFailure(this, item));
                            }
                        }
                    } else {
                        UrlInfoTask urlInfoTask = new UrlInfoTask(callback);
                        trackInfoLoader = urlInfoTask;
                        final String[] urls = new String[1];
                        urls[0] = item.uri;
                        urlInfoTask.execute(urls);
                    }
                }
            } else {
                if (handler != null) {
                    // With no pending item the progress dialog has nothing to load, and a toast
                    // reports that there is no track.
                    handler.post(new NoTrackRunnable(this));
                }
            }
        }
    }

    /**
     * Null or empty messages are ignored, so callers may pass null to change settings silently.
     */
    private void showToast(String message) {
        if (message == null || message.length() <= 0) return;
        if (toast == null) toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

        if (toast != null) {
            toast.setText(message);
            toast.show();
        }
    }

    /**
     * Failure path for a track whose info could not be read: removes the progress dialog, opens
     * the info dialog with the title alone and toasts the title, or the station name when the
     * title is empty.
     */
    static class TrackInfoFailure implements Runnable {
        Radio86497 radio;
        AudioItem item;

        TrackInfoFailure(Radio86497 radio, AudioItem item) {
            this.radio = radio;
            this.item = item;
        }

        @Override
        public void run() {
            radio.removeDialog(3);
            String title = item.title;
            radio.showTrackInfo(item, null);
            String header = StationNameResolver.getStationName(radio, radio.themeIndex);
            String message = radio.getString(R.string.getting_track_info_failed, title != null && title.length() > 0 ? title : header);
            radio.showToast(message);
        }
    }

    /**
     * Posted when the progress dialog was prepared with no pending track.
     */
    static class NoTrackRunnable implements Runnable {
        Radio86497 radio;

        NoTrackRunnable(Radio86497 radio) {
            this.radio = radio;
        }

        @Override
        public void run() {
            radio.showToast(radio.getString(R.string.error_no_track));
        }
    }

    /**
     * Builds share text. Example: title "Song", no artist, album "A", year "1999" gives "Song (A,
     * 1999)"; a link item adds a space and its URI; with no title the URI alone is used; the
     * result is wrapped in the listening_to string.
     */
    private String nowPlayingText(AudioItem item) {
        String text = "";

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
                    title += " (";

                    if (hasAlbum) {
                        title += album;
                        if (hasArtist) title += ", " + artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasArtist) {
                        title += artist;
                        if (hasYear) title += ", " + year;
                    } else if (hasYear) {
                        title += year;
                    }

                    title += ")";
                }

                text = title;
                if (item.isLink()) text += (text.length() > 0 ? " " : "") + item.uri;
            } else {
                String url = item.uri;

                if (url != null && url.length() > 0) {
                    text = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Can be called from info task callbacks; it clears the loader and pending item at once, then
     * posts the dialog work to the main thread.
     */
    void showTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoLoader = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // A null or empty StationInfo shows the track title alone with empty station
                    // text.
                    if (info == null || info == StationInfo.empty()) {
                        trackInfoTitle = item.title;
                        trackInfoShoutcast = "";
                    } else {
                        String EOL = System.getProperty("line.separator");
                        // A station title is added below the track title after a blank line; an
                        // empty station title leaves the track title unchanged.
                        trackInfoTitle = info.getTitle().length() > 0 ? item.title + EOL + EOL + info.getTitle() : item.title;

                        // Any non-zero status counts as online; the listener counts and bitrate
                        // follow on separate lines.
                        trackInfoShoutcast =
                                getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + EOL +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + EOL +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners) + EOL +
                                        getString(R.string.metadata_max_listeners, info.maxListeners) + EOL +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    }

                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A new track's info always opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    hasStatusChanged(item.uri);
                }
            });
        }
    }

    /**
     * Texts shown in the info dialog; they are saved and restored across recreation so a reopened
     * dialog shows the same values.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Menu item ids carry the row position and group ids select the action, so
     * onContextItemSelected recovers both from the chosen item.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            final AudioItem item = playlist.getItem(position);

            if (item != null) {
                /* Dynamically set the title according to the current item */
                String title = item.title;
                menu.setHeaderTitle(title);
                // Group 6 opens the track info flow for this row.
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);

                // The cache actions that onContextItemSelected handles (11 play cached, 12
                // download, 13 cancel, 18 reset, 19 delete), offered by the item's cache record.
                addCacheMenuItems(menu, position, item, audioCacheService, 13, 12, 11, 19, 18);
            } else {
                // A row without an item still receives the ringtone, sound and share entries
                // below.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also requires phone service, since a device without it cannot
            // take a ringtone.
            if (ringtoneAllowed && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }

            if (notificationAllowed) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }

            if (alarmAllowed) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (shareAllowed) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public void onItemClick(int position) {
        if (position < 0) {
            return;
        }

        /* Start playing the selected track. */
        playTrack(position);
        // Return values of these two calls are not kept.
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves this playlist's cursor even without a service; only with a bound service and an
     * adapter item is playback started, via a play intent carrying the track index.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }

        // Assumes the adapter holds AudioListAdapter, as refreshAdapter installs.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter == null ? null : (AudioItem) adapter.getItem(position);

        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            // setRestoreState(false) is called before every start issued from this screen.
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
            startService(intent);

            // Clear so the title is fetched from the service again.
            trackTitleView = null;

            // Starting playback before the bind completes still binds, so audioConnection updates
            // the UI once connected; an existing binding is refreshed directly.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
            } else {
                updatePlayerState();
            }
        }
    }

    /**
     * Handles the control bar and indicator clicks; prev and next go through the service when it
     * plays this playlist, and otherwise only move the local cursor and redraw the rows.
     */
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
                // Plays the playlist's current index, or 0 when there is no playlist.
                int index = playlist != null ? playlist.getCurrentIndex() : 0;
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(intent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingThisPlaylist()) {
                Intent prevIntent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(prevIntent);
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
        } else if (id == R.id.next) {
            if (isPlayingThisPlaylist()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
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
        } else if (id == R.id.indicator_shuffle) {
            Playlist.ShuffleMode mode = getPlaylistMode();

            // Shuffle toggles between SEQUENTIAL and SHUFFLE; any mode other than SEQUENTIAL turns
            // shuffle off.
            if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode mode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;

            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist the cycle
            // starts from OFF.
            switch (mode) {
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
            }
        }
    }

    /**
     * The menu item id is the row position set in onCreateItemContextMenu and the group id is the
     * action; every handled group returns true even when its guards let nothing happen.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        final int position = item.getItemId();

        /* -1 means invalid item and hence we'll break out */
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 1: {
                // The write-settings grant is checked first; requestWriteSettings comes back
                // through onActivityResult, which then runs the storage permission step.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(1, position);
                    } else {
                        requestWriteSettings(1, position);
                    }
                }

                break;
            }

            case 2: {
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(2, position);
                    } else {
                        requestWriteSettings(2, position);
                    }
                }

                break;
            }

            case 3: {
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestAndSetRingtone(3, position);
                    } else {
                        requestWriteSettings(3, position);
                    }
                }

                break;
            }

            case 4: {
                if (shareAllowed) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(position);

                        if (audioItem != null) {
                            String message = nowPlayingText(audioItem);

                            if (message.length() == 0) {
                                // Falls back to the station name when the built text is empty.
                                message = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex));
                            }

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, message);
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

            case 6: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        // The item is stored before showDialog so onPrepareDialog for dialog 3 can
                        // start its fetch.
                        pendingTrackItem = audioItem;
                        showDialog(3);
                    }
                }

                break;
            }

            // Group 11 downloads a track and plays it when the download completes: a play intent
            // for the service is wrapped in a PendingIntent that the cache service fires at the
            // end.
            case 11: {
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Two separate ids from IdGenerator are used as PendingIntent request
                        // codes, so the play and load intents do not replace each other.
                        int notificationId = IdGenerator.nextId();
                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (thisPlaylist != null) intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", thisPlaylist.playlistId);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86497_PlaylistManager.getActionPrefix());
                        if (title != null && !title.isEmpty()) intent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", title);
                        Intent autoIntent = Radio86497_PlaylistManager.createLoadIntent(this, "Radio86497_playlist.json");
                        PendingIntent autoAction = PendingIntent.getService(this, IdGenerator.nextId(), autoIntent, 0);
                        // The service receives a pending intent that loads the saved playlist
                        // file, paired with the manager's action prefix.
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", autoAction);
                        PendingIntent pendingIntent = PendingIntent.getService(this, notificationId, intent, 0);

                        if (pendingIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(audioItem.uri, false, true, pendingIntent);
                            } else {
                                // Without a bound cache service the same download request, with
                                // autoplay and the pending intent, goes through a started-service
                                // intent.
                                Intent cacheItemIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheItemIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                                cacheItemIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                cacheItemIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheItemIntent);
                            }

                            getAnalyticsEvent();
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
                    AudioItem audioItem = playlist.getItem(position);

                    // Only downloadable non-live items are downloaded; a missing cache binding
                    // falls back to a started-service intent with autoplay off.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.download(audioItem.uri);
                        } else {
                            Intent cacheItemIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                            cacheItemIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(cacheItemIntent);
                        }
                    }
                }

                break;
            }

            case 13: {
                // Cancelling requires a bound cache service; otherwise the request is dropped.
                if (playlist != null && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }

                break;
            }

            case 14:
            case 15: // Play the selected track
            {
                playTrack(position);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            }

            case 16: { // Pause if the selected item is playing.
                boolean samePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                // Pause and stop act only on the row that is the current track of the playlist the
                // service is playing.
                boolean validIndex = samePlaylist && playlist.isCurrent(position);

                if (audioService != null && playlist != null && samePlaylist && validIndex) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            case 17: { // Stop the selected track if it is playing.
                boolean samePlaylist = audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
                boolean validIndex = samePlaylist && playlist.isCurrent(position);

                if (audioService != null && playlist != null && samePlaylist && validIndex) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }

                break;
            }

            // Group 18 resets a track's saved progress to 0; when that track is the one playing,
            // the player is also released first.
            case 18: {
                if (audioService == null || playlist == null) {
                    break;
                }

                boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
                boolean validIndex = samePlaylist && playlist.isCurrent(position);
                boolean retained = false;

                // The first two conditions were already checked above, so only the playlist match
                // and current row decide the branch.
                if (audioService != null && playlist != null && samePlaylist && validIndex) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    audioService.releasePlayer();

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    }

                    retained = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getItemUri(position), 0);
                    retained = true;
                }

                // Rows are redrawn only when a progress reset was actually sent.
                if (retained) {
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }

                break;
            }

            // Deletes through the bound cache service or, when not bound, through a DELETE intent
            // to the same service.
            case 19: { // Delete the cached file
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(position);

                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(audioItem.uri);
                        } else {
                            Intent cacheItemIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheItemIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", audioItem.uri);
                            startService(cacheItemIntent);
                        }
                    }
                }

                break;
            }

            default: {
                return super.onContextItemSelected(item);
            }
        }

        return true;
    }

    /**
     * Inflates the menu, keeps or removes the share action, and keeps the refresh item only when
     * needRefresh is set, starting any progress deferred by showRefreshAction.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        if (needRefresh) {
            // Stored so showRefreshAction and hideRefreshAction can expand or collapse its action
            // view later.
            refreshMenuItem = menu.findItem(R.id.refresh);

            // Show the refresh spinner if that's required because the playlist was being loaded.
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            // With no refresh item, refreshMenuItem is null and later progress requests are only
            // remembered.
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Menu items that set handled stop here; the shuffle items, and repeat items chosen without a
     * playlist, also reach the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        int itemId = item.getItemId();

        if (itemId == R.id.goto_current_track) {
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveScrollPosition();
            expandPlaylist();
            getAnalyticsEvent();
            getActivityTitleForAnalytics();
            handled = true;
        } else if (itemId == R.id.share) {
            String playingMessage = "";

            // Share text prefers the service's now-playing text, skipping the no_track text, plus
            // the URI of a link item; without a current track it uses the playlist's current item,
            // and the station name as a last resort.
            if (audioService != null && audioService.hasCurrentTrack()) {
                String statusText = audioService.getNowPlayingText();

                if (statusText != null && statusText.length() > 0 && !statusText.equals(getString(R.string.no_track))) {
                    playingMessage = getString(R.string.listening_to, statusText);
                }

                AudioItem currentItem = audioService.getCurrentItem();

                if (currentItem != null && currentItem.isLink()) {
                    if (playingMessage.length() > 0) playingMessage += " ";
                    playingMessage += currentItem.uri;
                }
            } else {
                if (playlist != null && playlist.getCurrentIndex() != -1) {
                    AudioItem currentItem = playlist.getCurrentItem();
                    playingMessage = nowPlayingText(currentItem);
                }
            }

            if (playingMessage.length() == 0) {
                playingMessage = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeIndex));
            }

            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, playingMessage);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }

            handled = true;
        } else if (itemId == R.id.shuffle_mode_on) {
            setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
        } else if (itemId == R.id.shuffle_mode_off) {
            setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Opens the system screen that grants this package permission to write settings;
     * onActivityResult picks up the stored request under code 50.
     */
    private void requestWriteSettings(final int requestCode, final int position) {
        pendingRequestCode = requestCode;
        pendingAction = position;

        showPermissionDialog(getString(R.string.write_settings_permission_request),
                             new DialogInterface.OnClickListener() {
                                 @Override
                                 public void onClick(DialogInterface dialog, int which) {
                                     switch (which) {
                                         case DialogInterface.BUTTON_POSITIVE: {
                                             Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                             intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                                             startActivityForResult(intent, 50);
                                             break;
                                         }

                                         case DialogInterface.BUTTON_NEGATIVE:
                                         default: {
                                             pendingRequestCode = -1;
                                             pendingAction = -1;
                                             break;
                                         }
                                     }
                                 }}, new DialogInterface.OnCancelListener() {
                                 @Override
                                 public void onCancel(DialogInterface dialog) {
                                     pendingRequestCode = -1;
                                     pendingAction = -1;
                                 }}
        );
    }

    /**
     * The same click listener serves both buttons and tells them apart by the which argument.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener clickListener,
                                      DialogInterface.OnCancelListener cancelListener) {
        AlertDialog alertDialog = new AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(getString(android.R.string.ok), clickListener)
                .setNegativeButton(getString(android.R.string.cancel), clickListener)
                .setOnCancelListener(cancelListener)
                .create();

        alertDialog.show();
    }

    /**
     * After the settings screen returns, a granted permission reruns requestAndSetRingtone with
     * the saved code and position, which may still ask for storage; a refusal clears the pending
     * request.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            // The write settings permission.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingAction != -1) {
                    requestAndSetRingtone(pendingRequestCode, pendingAction);
                }
            } else {
                pendingRequestCode = -1;
                pendingAction = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86497_activity_title);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Takes the service from the binder's reference, then reconciles playlists: an empty service
     * list receives ours, while the same playlist makes the activity adopt the service's instance
     * so both share one state; pending auto-play runs afterwards.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;
            // Runs before the playlist reconciliation, so it reflects the service's playlist as it
            // was when the connection arrived.
            updatePlayerState();

            if (audioService != null && isPlayingThisPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    if (blinker != null) blinker.stop();
                }
            }

            if (playlist != null && audioService != null) {
                Playlist newList = audioService.getPlaylist();

                if (newList == null || newList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                } else if (playlist.isSameAs(newList)) {
                    // Use the service's instance of the same playlist.
                    playlist = newList;
                    // The adapter is switched to the service's instance too, so rows show the
                    // state the service updates.
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();

                    if (adapter != null) {
                        adapter.setPlaylist(newList);
                    }
                }

                // Unlike refreshAdapter, auto-play here starts the track without checking whether
                // the service is stopped or paused.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy.
        @Override
        public void onServiceDisconnected(ComponentName className) {
            serviceBound = false;
        }
    };

    /**
     * On connection the cache service is pointed at its shared cache file and merged with this
     * activity's cache file, then a new CacheSyncTask reconciles the records with disk and player.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder.reference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86497_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.radio = Radio86497.this;
            // Started only after both cache files are set up, so the sync reads merged records.
            cacheSyncTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;

            if (pendingTask != null) {
                pendingTask = null;
            }
        }
    };
}
