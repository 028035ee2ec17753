/*
 * An Android screen that lists a radio playlist in a RecyclerView and drives playback by sending
 * intents to a bound AudioService. It keeps per-track download state in step through a bound
 * AudioCacheService. The playlist is either built directly from resource arrays or loaded and
 * expanded by the Radio86502_PlaylistManager service, which hands the result back through a static
 * shared playlist plus a local broadcast. onCreate builds the list or starts the load, onStart
 * binds both services and registers three local receivers, and onStop saves, cancels the cache
 * sync, unbinds and unregisters. Ringtone actions pass through a chain of write-settings and
 * storage-permission requests, with pendingPermRequest and pendingPermGroup carrying the choice
 * across each step.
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

/**
 * The adapter calls back into this activity: onItemClick when a row is tapped and
 * onCreateItemContextMenu when a row is long-pressed, while play, pause and stop buttons route
 * through onClick.
 */
public class Radio86502 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * These request codes also select the sound type: 1 maps to ringtone, 2 to notification and 3
     * to alarm, both in requestRingtonePermission when storage access is already granted and in
     * onRequestPermissionsResult when it arrives later.
     */
    private static final int MY_PERMISSION_REQUEST_WRITE = 1;
    private static final int MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND = 2;
    private static final int MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND = 3;
    /**
     * Request code for the system write-settings screen; onActivityResult watches for it to resume
     * the pending ringtone request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Dialog ids passed to showDialog; onCreateDialog builds each dialog once and onPrepareDialog
     * fills or starts work for it every time it is shown.
     */
    private static final int TRACK_INFO_DIALOG = 2;
    private static final int TRACK_PROGRESS_DIALOG = 3;

    // Context menu groups
    private static final int CONTEXT_MENU_TYPE_RINGTONE = 1;
    /**
     * Each context menu entry carries its action as the group id and the track index as the item
     * id, so onContextItemSelected switches on the group and reads the row from the id.
     */
    private static final int CONTEXT_MENU_TYPE_NOTIFICATION_SOUND = 2;
    private static final int CONTEXT_MENU_TYPE_ALARM_SOUND = 3;
    private static final int CONTEXT_MENU_TYPE_SHARE_SOUND = 4;
    private static final int CONTEXT_MENU_TYPE_TRACK_INFO = 6;
    private static final int CONTEXT_MENU_TYPE_CACHE_ADD = 11;
    private static final int CONTEXT_MENU_TYPE_CACHE_DOWNLOAD = 12;
    private static final int CONTEXT_MENU_TYPE_CACHE_ABORT = 13;
    private static final int CONTEXT_MENU_TYPE_PLAY = 14;
    private static final int CONTEXT_MENU_TYPE_CACHE_PLAY = 15;
    private static final int CONTEXT_MENU_TYPE_PAUSE = 16;
    private static final int CONTEXT_MENU_TYPE_STOP = 17;
    private static final int CONTEXT_MENU_TYPE_CACHE = 18;
    private static final int CONTEXT_MENU_TYPE_CACHE_DELETE = 19;

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, sent as the maximum age when the saved playlist is
     * loaded in onCreate or onRestart.
     */
    private static final long ONE_DAY_WORTH_OF_MILLISECONDS = 86400000L;

    /**
     * Key handed to parentChecker.isReachable when deciding whether up navigation is offered.
     */
    private static final String MATERIAL_DESIGN_PLAYLIST = "material";
    /**
     * Preference keys written by saveScrollPosition; only the list index is read back, by
     * restoreScrollPosition.
     */
    private static final String INTENT_EXTRA_LIST_INDEX = "listIndex";
    private static final String INTENT_EXTRA_CURRENT_TRACK = "currentTrack";
    private static final String INTENT_EXTRA_PLAYER_STATE = "playerState";

    /**
     * The single playlist file name used by the load, save and expand requests and by the load
     * PendingIntent built for cache-then-play.
     */
    private static final String PLAYLIST_FILENAME = "Radio86502_playlist.json";

    private static boolean firstLaunch = true;

    /**
     * Builds "radio_event" by lower-casing the literal on each call.
     */
    private static String getAnalyticsEvent() {
        return "Radio".toLowerCase() + "_event";
    }

    /**
     * Determines whether the parent activity is reachable by way of "up" navigation.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    /**
     * -1 means no station has been chosen yet; onCreate then takes the default from
     * StationNameResolver, and the share actions use it for their fallback text.
     */
    int stationIndex = -1;

    /**
     * Request code and track index held across the permission dialog, the settings screen and the
     * permission callback; -1 in either means nothing is pending, and every deny, cancel or
     * completed path resets both.
     */
    private int pendingPermRequest = -1;
    private int pendingPermGroup = -1;

    /**
     * Refreshed from PodcastPreferences on every onStart.
     */
    private PlayerType streamType = PlayerType.STREAM;

    /**
     * One Toast is reused by showToast, so a new message replaces the text of the one on screen
     * instead of queuing another.
     */
    private Toast toast = null;
    /**
     * ARGB colours for the control bar; applyToolbarTheme overwrites both from the theme or the
     * palette swatch.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;
    private int toolbarColor;
    /**
     * bindRequested stops onStart from binding a second time while a bind is still connecting;
     * onStop clears both flags after unbinding, so the next onStart binds again.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context menu entries and their handlers; with these initial values
     * only the share entry is added.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    /**
     * Set when the activity is retained across a configuration change and cleared again in
     * onPause.
     */
    private boolean retainedInstance;
    /**
     * When false, onCreateOptionsMenu removes the share item instead of pinning it to the toolbar.
     */
    private boolean shareActionVisible = true;
    /**
     * Next visibility for the elapsed-time view; the blink runnable applies it and then flips it,
     * so the view alternates on each tick.
     */
    private boolean titleVisible = false;
    /**
     * Created when the activity is built, so it posts to the main thread; task callbacks use it to
     * touch dialogs and toasts.
     */
    private final Handler handler = new Handler();

    /**
     * If showRefreshAction runs before the menu exists, progressWhenReady stays true and
     * onCreateOptionsMenu expands the refresh action as soon as it finds the item.
     */
    private MenuItem refreshMenuItem;
    private boolean progressWhenReady;

    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;

    /**
     * Set from the binder on connect; the cache actions call it directly when non-null and
     * otherwise fall back to starting AudioCacheService with an intent.
     */
    private AudioCacheService audioCacheService;

    /**
     * On connect it records the service, points it at its cache file, merges this screen's records
     * in, and only then starts CacheSyncTask, so the sync works on the merged data.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder localBinder) {
            ServiceBinder serviceBinder = (ServiceBinder) localBinder;
            audioCacheService = (AudioCacheService) serviceBinder.reference.get();
            cacheBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.loadAndMerge("Radio86502_cache.dat");

            // A fresh task is made for each connection and kept in cacheTask, so onStop can cancel
            // it.
            cacheTask = new CacheSyncTask();
            cacheTask.activity = Radio86502.this;
            cacheTask.execute();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            // A lost cache connection also drops any queued cache loader.
            pendingTask = null;
        }
    };
    private AudioService audioService;
    private boolean needRefresh;
    /**
     * On connect it shows the service's current state, then decides whose playlist wins and
     * handles any pending autoplay.
     */
    private ServiceConnection audioServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Get the AudioService instance from the binder
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.reference.get();
            serviceBound = true;

            // Runs first so the title, time and buttons match what the service is already doing
            // before the playlists are compared.
            updateNowPlaying();

            // A service paused on this playlist restarts the blinking time display, the same cue
            // the Paused broadcast gives.
            if (audioService != null && isCurrentPlaylistPlaying()
                    && audioService.getState() == AudioService.PlaybackState.Paused)
                startBlinking();

            // There are three cases. If the service has no tracks, it takes ours. If it holds the
            // same playlist, we adopt its instance so both share one current index and the adapter
            // shows it. If it holds a different playlist, the service is left alone.
            if (playlist != null && audioService != null) {
                Playlist svcPlaylist = audioService.getPlaylist();
                if (svcPlaylist == null || svcPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(isCachingEnabled());
                } else if (playlist.isSameAs(svcPlaylist)) {
                    playlist = svcPlaylist;
                    audioService.playerType = 3;
                    audioService.setRestoreState(isCachingEnabled());

                    AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.setPlaylist(svcPlaylist);
                }

                // An explicit track from the launch intent wins over the generic pending flag,
                // which plays track 0; both are cleared so a later reconnect does not start
                // playback again.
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

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    private LocalBroadcastManager broadcastManager;

    /**
     * Passed to setRestoreState; with this constant it is always false.
     */
    private static boolean isCachingEnabled() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86502_activity_title);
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
        return parentChecker.isReachable(this, MATERIAL_DESIGN_PLAYLIST);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Pins share to the toolbar with its icon or removes it, and keeps the refresh item only for
     * playlists that can be refreshed.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);

        if (shareActionVisible) {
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

        // needRefresh is true only for expandable playlists; keeping the item lets
        // show/hideRefreshAction spin it while the playlist manager works.
        if (needRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (progressWhenReady)
                showRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public void onDelayedAdLoad() {
        // Fills the content ad slot once the base class signals that deferred ads may load.
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    protected void onUserLeaveHint() {

    }

    @Override
    public void onPause() {
        super.onPause();
        // The first fully visible row is stored so restoreScrollPosition lands on the same row
        // when the list is rebuilt.
        saveScrollPosition();

        retainedInstance = false;
    }

    /**
     * -1 means the palette found no vibrant colour, and the control bar keeps its previous
     * background; a textColor of -1 makes applyToolbarTheme read the colour from the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int vibrantColor, int textColor) {
        if (vibrantColor != -1) {
            toolbarColor = vibrantColor;

            LinearLayout toolbarView = (LinearLayout) findViewById(R.id.music_controls);
            if (toolbarView != null)
                toolbarView.setBackgroundColor(toolbarColor);
        }

        applyToolbarTheme(textColor);
    }

    /**
     * Off the main thread, it checks each playlist entry's cache record against the files on disk
     * and against the service's playback state. It returns a Boolean saying whether any record
     * changed, and onPostExecute then redraws the list. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86502 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] arg) {
            // Set whenever a record is rewritten, so an untouched cache does not cause a list
            // redraw.
            boolean changed = false;

            if (activity.playlist != null && activity.audioCacheService != null) {
                // When isConnected is false every file-existence check below yields false, so
                // cached records are marked incomplete and downloaded ones are reset.
                boolean isConnected = NetworkState.isCachingEnabled();
                boolean useWifi = NetworkState.isPreCachingEnabled();

                if (activity.audioService != null) {
                    // currentItem is the empty item when the service plays another list, so
                    // matchItem stays false for every row.
                    boolean sameList = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem currentItem = sameList ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    int maxIndex = activity.playlist.size();
                    // isCancelled is checked on each pass, so cancelling from onStop ends a long
                    // scan early.
                    for (int ix = 0; ix < maxIndex && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String itemUri = item.uri;
                            boolean matchItem = item.isSameTrack(currentItem);

                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                // A record flagged as cached whose file name is empty or whose
                                // file is gone is marked incomplete.
                                if (cacheItem.cached) {
                                    boolean isCached = (isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                            ? new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()
                                            : false;
                                    if (!isCached) {
                                        activity.audioCacheService.setComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    // DOWNLOADED but not yet flagged cached: an existing file
                                    // completes it, and a missing file resets it to NONE. Either
                                    // way the record changed.
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = (isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0)
                                                ? new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()
                                                : false;
                                        if (isCached)
                                            activity.audioCacheService.setComplete(itemUri, true);
                                        else
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued entries start downloading only when pre-caching is on and
                                // the item is a downloadable non-live track.
                                if (useWifi && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream())
                                        activity.audioCacheService.download(item.uri);
                                } else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
                                    if (!sameList || !matchItem) {
                                        activity.audioCacheService.setState(itemUri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }

                            // The service's current track takes its state from the player: playing
                            // gives STREAMING or PLAYING by stream type, paused gives PAUSED, and
                            // otherwise the record is left alone.
                            if (sameList && matchItem) {
                                CacheItem.CacheState state = activity.audioService.isPlaying()
                                        ? (activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING)
                                        : activity.audioService.isPaused() ? CacheItem.CacheState.PAUSED
                                        : null;
                                if (state != null) {
                                    activity.audioCacheService.setState(itemUri, state);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the file checks run; no queued downloads
                    // start and no playback states are touched.
                    int maxIndex = activity.playlist.size();
                    for (int ix = 0; ix < maxIndex && !isCancelled(); ix++) {
                        AudioItem item = activity.playlist.getItem(ix);
                        if (item != null) {
                            String itemUri = item.uri;
                            if (activity.audioCacheService.contains(itemUri)) {
                                CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                                if (cacheItem.cached) {
                                    boolean isCached = isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                            ? new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()
                                            : false;
                                    if (!isCached) {
                                        activity.audioCacheService.setComplete(itemUri, false);
                                        changed = true;
                                    }
                                } else {
                                    if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                        boolean isCached = isConnected && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
                                                ? new File(activity.audioCacheService.getDirectory(), cacheItem.fileName).exists()
                                                : false;
                                        if (isCached)
                                            activity.audioCacheService.setComplete(itemUri, true);
                                        else
                                            activity.audioCacheService.setState(itemUri, CacheItem.CacheState.NONE);
                                        changed = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // doInBackground always returns a Boolean, so the unboxing cannot meet null.
            boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }
    }

    private CacheSyncTask cacheTask;

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Registered in onStart for the ringtone-set and ringtone-error actions and removed in onStop.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies: a loaded or expanded playlist replaces ours, a
     * failed load triggers an expansion, and an expansion error stops the refresh spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the playlist field is replaced, so it compares the service's
                // list with the old one; a service with no playlist counts as the same, and no
                // service counts as different.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // Both modes are read before the swap. Shuffle comes from the old playlist and
                // repeat is always OFF; both are then stamped onto the shared playlist.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist shared = Radio86502_PlaylistManager.getSharedPlaylist();
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // migratePlaylist copies the service's current position into the new list
                    // before the adapter is rebuilt, and savePlaylist then writes it back through
                    // the manager.
                    migratePlaylist(playlist);
                    refreshList();
                    savePlaylist();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }

                    updateNowPlaying();

                    if (audioService != null && isCurrentPlaylistPlaying()
                            && audioService.getState() == AudioService.PlaybackState.Paused)
                        startBlinking();
                }
            } else if ("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No saved playlist could be used, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same swap as for a loaded playlist, but without the save (the expand request
                // already asks the manager to save) and without the now-playing refresh; the
                // spinner is always stopped.
                boolean samePlaylist = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getPlaylistMode();
                Playlist shared = Radio86502_PlaylistManager.getSharedPlaylist();
                if (shared != null) {
                    playlist = shared;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    migratePlaylist(playlist);
                    refreshList();

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }

                hideRefreshAction();
            } else if ("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // The status extra must name a PlaylistStatus constant, since valueOf throws
                    // on any other string; only ERROR_EXPANDING stops the spinner.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Broadcasts about any other playlist are ignored, so this screen never shows another
            // list's state.
            if (!isCurrentPlaylistPlaying())
                return;

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);
                // The STATE extra must name a PlaybackState constant; Enum.valueOf throws on null
                // or an unknown name.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    // Preparing shows the pause button, stops blinking and rewinds the progress
                    // display to 0:00.
                    case Preparing:
                        if (audioService != null)
                            setTrackTitle(audioService.getNowPlayingText());
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null)
                            seekBar.setProgress(0);
                        setTimeText("0:00");
                        break;
                    // Stopped clears the title unless it already reads the no-track text.
                    case Stopped:
                        resetProgress();
                        updatePlayButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(R.string.no_track)))
                            setTrackTitle("");
                        break;
                    case Playing:
                        updateNowPlaying();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        updatePlayButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                // Every state change redraws the list so the row indicators follow the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
                return;
            }

            // The seek bar is updated only when it has been looked up; the time text is updated
            // either way.
            if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setTimeText(TimeFormatter.format(seekPosition));
                    return;
                }
                int seekPosition = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                setTimeText(TimeFormatter.format(seekPosition));
                return;
            }

            if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String text = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // A stopped player blanks a real title instead of showing stale text; an empty or
                // missing title falls back to the no-track string.
                if (text != null && text.length() != 0) {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track)))
                        text = "";
                } else {
                    text = getString(R.string.no_track);
                }
                setTrackTitle(text);
                return;
            }

            // TRACK_CHANGED falls through with no effect; only ERROR replaces the title, and only
            // when a message is present.
            if (!"net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(action)
                    && "net.mivorio.dev260045.app439106.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (errorMessage != null)
                    setTrackTitle(errorMessage);
            }
        }
    }

    private boolean cacheBound;

    /**
     * Snapshot of the track info dialog contents. onSaveInstanceState saves it, onCreate restores
     * it, and onPrepareDialog renders it.
     */
    int trackInfoScrollY;

    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * True while the info dialog is meant to be on screen; its OK and cancel handlers clear it.
     */
    boolean showingTrackInfo;

    /**
     * The item whose details are being fetched; it is parcelled into the saved state so a
     * recreated activity can resume the progress dialog.
     */
    AudioItem pendingTrackInfoItem;

    private View trackInfoView;
    /**
     * The running info fetch. It is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared when its result arrives.
     */
    TrackInfoTask trackInfoTask;

    /**
     * isNewStatus compares a stream URI with this value; it is saved and restored with the
     * instance state.
     */
    volatile String lastBadHtml;

    private Playlist playlist;
    private String statusText;
    /**
     * Polls the player position once a second and reschedules itself only while playing, so
     * pausing or stopping ends the loop. A position of -1 shows 0:00.
     */
    private Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1) {
                        String timeFormatted = TimeFormatter.format(seekPosition);
                        seekBar.setProgress(seekPosition);
                        setTimeText(timeFormatted);
                    } else {
                        seekBar.setProgress(seekPosition);
                        setTimeText("0:00");
                    }

                    if (audioService.isPlaying())
                        seekBar.postDelayed(progressRunnable, 1000);
                } else {
                    int seekPosition = audioService.getPosition();
                    if (seekPosition != -1)
                        setTimeText(TimeFormatter.format(seekPosition));
                    else
                        setTimeText("0:00");

                    if (audioService.isPlaying())
                        currentTimeView.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };
    /**
     * Each tick flips the elapsed-time view between visible and invisible, giving the paused
     * indicator.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleVisible ? View.VISIBLE : View.INVISIBLE);
                titleVisible = !titleVisible;
            }
        }
    });

    private boolean playlistExpandable;
    /**
     * When true, the next chance to autoplay starts track 0; onCreate always sets it false.
     */
    private boolean autoPlayPending;

    private CacheLoader pendingTask;
    /**
     * Track index from the launch intent's AutoPlayTrack extra; -1 means no autoplay was
     * requested.
     */
    private int autoPlayTrack = -1;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView titleView;

    /**
     * Returns our playlist's shuffle mode, else the service's, else SEQUENTIAL.
     */
    private Playlist.ShuffleMode getPlaylistMode() {
        Playlist.ShuffleMode value = null;
        if (value == null) {
            if (playlist != null)
                value = playlist.shuffleMode;
            else if (audioService != null)
                value = audioService.getShuffleMode();
            else
                value = Playlist.ShuffleMode.SEQUENTIAL;
        }
        return value;
    }

    /**
     * Passing false always shows play and hides pause. Passing true shows pause only when the
     * service holds this playlist, for example Preparing shows pause and Paused shows play.
     */
    private void updatePlayButtons(boolean refreshToggle) {
        boolean isCurrentPlaylistPlaying = refreshToggle && isCurrentPlaylistPlaying();
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setVisibility(isCurrentPlaylistPlaying ? View.GONE : View.VISIBLE);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setVisibility(isCurrentPlaylistPlaying ? View.VISIBLE : View.GONE);
    }

    private void setTrackTitle(String text) {
        // statusText is stored even when the view is missing, so the title survives into
        // onSaveInstanceState.
        statusText = text;
        if (titleView == null)
            titleView = (TextView) findViewById(R.id.track_title);
        if (titleView != null)
            titleView.setText(text);
    }

    private void setTimeText(String text) {
        if (currentTimeView == null)
            currentTimeView = (TextView) findViewById(R.id.time_current);
        if (currentTimeView != null)
            currentTimeView.setText(text);
    }

    private void stopBlinking() {
        // Visibility is restored after stopping, so the time cannot stay hidden if blinking stops
        // on an invisible tick.
        if (blinkHelper != null && currentTimeView != null) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    private void startBlinking() {
        if (blinkHelper != null)
            blinkHelper.start();
    }

    private void resetProgress() {
        if (seekBar == null)
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null)
            seekBar.setProgress(0);
        setTimeText("0:00");
    }

    /**
     * A textColor of -1 means the colour comes from the toolbar theme attribute; if that attribute
     * resolves to 0, primaryColor keeps its earlier value. Play, pause and stop icons are tinted
     * with the primary colour, and the title and time text use it too.
     */
    private void applyToolbarTheme(int textColor) {
        if (textColor == -1) {
            int themeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (themeID != 0) {
                Context themeContext = ThemeUtils.createThemedContext(this, themeID);
                textColor = ThemeUtils.getTextColor(themeContext);
                primaryColor = textColor;
            }
        } else {
            primaryColor = textColor;
        }
        secondaryColor = primaryColor;

        // The secondary colour is derived from the theme using the primary colour; with no theme
        // it equals the primary colour.
        int themeID = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (themeID != 0) {
            Context themeContext = ThemeUtils.createThemedContext(this, themeID);
            secondaryColor = ThemeUtils.getSecondaryTextColor(themeContext, primaryColor);
        }

        ImageView icon = (ImageView) findViewById(R.id.play);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        icon = (ImageView) findViewById(R.id.pause);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);

        TextView text = (TextView) findViewById(R.id.track_title);
        if (text != null)
            text.setTextColor(primaryColor);

        text = (TextView) findViewById(R.id.time_current);
        if (text != null)
            text.setTextColor(primaryColor);

        icon = (ImageView) findViewById(R.id.stop);
        if (icon != null)
            icon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indices from the adapter are ignored.
        if (index < 0)
            return;

        playTrack(index);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Joins the title with any non-empty artist, album and year in parentheses, appends the URI
     * for link items, and wraps the result in the listening_to string. Example: title "Song",
     * artist "A", year "1999" gives "Song (A, 1999)". An item with no title falls back to its URI,
     * and a null item gives the empty string.
     */
    private String buildNowPlayingText(AudioItem item) {
        String text = "";
        if (item != null) {
            String title = item.title;
            if (title != null && title.length() > 0) {
                text = title;
                String data1 = item.artist;
                String data2 = item.album;
                String data3 = item.year;
                boolean hasData1 = data1 != null && data1.length() > 0;
                boolean hasData2 = data2 != null && data2.length() > 0;
                boolean hasData3 = data3 != null && data3.length() > 0;

                boolean hasTrackData = hasData1 || hasData2 || hasData3;
                if (hasTrackData) {
                    text += " ";

                    text += "(";

                    if (hasData1) {
                        text += data1;
                        if (hasData2) {
                            text += ", ";
                            text += data2;
                        }
                        if (hasData3) {
                            text += ", ";
                            text += data3;
                        }
                    } else if (hasData2) {
                        text += data2;
                        if (hasData3) {
                            text += ", ";
                            text += data3;
                        }
                    } else if (hasData3) {
                        text += data3;
                    }
                    text += ")";
                }

                if (item.isLink()) {
                    if (text.length() > 0)
                        text += " ";
                    text += item.uri;
                }
            } else if (item.uri != null && item.uri.length() > 0) {
                text = item.uri;
            }
        }

        return getString(R.string.listening_to, text);
    }

    /**
     * Write-settings access became a separate grant on API 23; below that it is always allowed.
     */
    private boolean canWriteSettings() {
        boolean result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * The request is stored first, so that after the user returns from the system settings screen
     * onActivityResult can pick it up again. Declining or dismissing the dialog clears it.
     */
    private void requestWriteSettingsPermission(final int requestCode, final int trackIndex) {
        pendingPermRequest = requestCode;
        pendingPermGroup = trackIndex;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package: URI opens the settings page for this app rather than the
                        // general list.
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);

                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermRequest = -1;
                        pendingPermGroup = -1;
                        break;
                }
            }
        };

        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingPermRequest = -1;
                pendingPermGroup = -1;
            }
        };

        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, listener, cancelListener);
    }

    /**
     * Ensures storage access before setting a sound. When access is already granted it calls
     * setAsRingtone at once, with the type chosen by the request code. Otherwise it asks, with an
     * explanation dialog first when Android suggests one, and onRequestPermissionsResult finishes
     * the job.
     */
    private void requestRingtonePermission(final int requestCode, final int trackIndex) {
        pendingPermRequest = requestCode;
        pendingPermGroup = trackIndex;

        if (android.support.v4.content.ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user; after the user
                // sees the explanation, try again to request the permission.

                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Reads the stored request code; it holds the same value as
                                // requestCode, set on entry.
                                ActivityCompat.requestPermissions(Radio86502.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermRequest);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermRequest = -1;
                                pendingPermGroup = -1;
                                break;
                        }
                    }
                };

                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingPermRequest = -1;
                        pendingPermGroup = -1;
                    }
                };

                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message, listener, cancelListener);
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // Permission has already been granted
            switch (requestCode) {
                case MY_PERMISSION_REQUEST_WRITE:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            // The direct path has finished, so nothing is left pending.
            pendingPermRequest = -1;
            pendingPermGroup = -1;
        }
    }

    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
        // Both buttons share one listener, which tells them apart by the which argument.
        android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
        builder.setMessage(message)
                .setPositiveButton(android.R.string.yes, listener)
                .setNegativeButton(android.R.string.no, listener)
                .setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Maps the request code back to a sound type and takes the track index from pendingPermGroup.
     * Pending state is cleared on every outcome, including codes passed to the base class.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            case MY_PERMISSION_REQUEST_WRITE:
            case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
            case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                // An empty result array, which is what an interrupted request returns, is treated
                // as a denial.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    int ringtoneType;
                    switch (requestCode) {
                        case MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND:
                            ringtoneType = RingtoneManager.TYPE_ALARM;
                            break;
                        case MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND:
                            ringtoneType = RingtoneManager.TYPE_NOTIFICATION;
                            break;
                        default:
                            ringtoneType = RingtoneManager.TYPE_RINGTONE;
                            break;
                    }

                    setAsRingtone(pendingPermGroup, ringtoneType);
                }

                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingPermRequest = -1;
        pendingPermGroup = -1;
    }

    private boolean isNewStatus(final String newStatus) {
        // A null URI, or one equal to lastBadHtml, counts as not new.
        return newStatus != null && !newStatus.equals(lastBadHtml);
    }

    /**
     * Builds the info dialog for an item from optional station data. The work is posted to the
     * main handler because the task callbacks may arrive from another thread. The progress dialog
     * closes and the info dialog opens in one step.
     */
    void loadTrackInfo(final AudioItem item, final StationInfo info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Dismiss the progress dialog
                    removeDialog(TRACK_PROGRESS_DIALOG);

                    String shoutcast = "";
                    // StationInfo.empty() is compared by identity; for that sentinel only the item
                    // title is shown and the station section stays empty.
                    if (info != null && info != StationInfo.empty()) {
                        String newLine = System.getProperty("line.separator");
                        String title = info.getTitle();
                        // A non-empty station title is placed under the item title after a blank
                        // line, for example "News" + newline + newline + "Morning show".
                        if (title.length() > 0)
                            title = item.title + newLine + newLine + title;
                        else
                            title = item.title;
                        trackInfoTitle = title;

                        // A non-zero status selects the online text; listener counts and bitrate
                        // follow, one per line.
                        shoutcast =
                                (info.status != 0
                                        ? getString(R.string.metadata_status_online)
                                        : getString(R.string.metadata_status_offline))
                                        + newLine +
                                        getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                                        + newLine +
                                        getString(R.string.metadata_peak_listeners, info.peakListeners)
                                        + newLine +
                                        getString(R.string.metadata_max_listeners, info.maxListeners)
                                        + newLine +
                                        getString(R.string.metadata_bitrate, info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                    }

                    trackInfoShoutcast = shoutcast;
                    // Artist, album and year are emptied so onPrepareDialog hides those rows for
                    // station info.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(TRACK_INFO_DIALOG);

                    isNewStatus(item.uri);
                }
            });
        }
    }

    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int trackIndex) {
        // An invalid index leaves the menu empty.
        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
                menu.setHeaderTitle(item.title);

                menu.add(CONTEXT_MENU_TYPE_TRACK_INFO, trackIndex, 0, R.string.audio_context_menu_track_info);
                // The cache actions that onContextItemSelected handles, offered by the item's
                // cache record.
                addCacheMenuItems(menu, trackIndex, item, audioCacheService, CONTEXT_MENU_TYPE_CACHE_ABORT, CONTEXT_MENU_TYPE_CACHE_DOWNLOAD, CONTEXT_MENU_TYPE_CACHE_ADD, CONTEXT_MENU_TYPE_CACHE_DELETE, CONTEXT_MENU_TYPE_CACHE);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry also needs a phone radio, which matches the check in
            // setAsRingtone.
            if (ringtoneAllowed && hasTelephony())
                menu.add(CONTEXT_MENU_TYPE_RINGTONE, trackIndex, 0, R.string.audio_context_menu_ringtone);
            if (notificationAllowed)
                menu.add(CONTEXT_MENU_TYPE_NOTIFICATION_SOUND, trackIndex, 0, R.string.audio_context_menu_notification_sound);
            if (alarmAllowed)
                menu.add(CONTEXT_MENU_TYPE_ALARM_SOUND, trackIndex, 0, R.string.audio_context_menu_alarm_sound);
            if (shareAllowed)
                menu.add(CONTEXT_MENU_TYPE_SHARE_SOUND, trackIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The track index travels as the item id; -1 marks an item that did not come from a row.
        int trackIndex = item.getItemId();

        if (trackIndex == -1)
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            // If the app may not yet write system settings, it asks for that first and
            // onActivityResult carries on. Otherwise it goes straight to the storage permission
            // step.
            case CONTEXT_MENU_TYPE_ALARM_SOUND:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_ALARM_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_NOTIFICATION_SOUND:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSIONS_REQUEST_SET_NOTIFICATION_SOUND, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_RINGTONE:
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        requestRingtonePermission(MY_PERMISSION_REQUEST_WRITE, trackIndex);
                    } else {
                        requestWriteSettingsPermission(MY_PERMISSION_REQUEST_WRITE, trackIndex);
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_SHARE_SOUND:
                if (shareAllowed) {
                    Intent intent = null;
                    String text;
                    int msgID = 0;

                    // Missing playlist and missing item each get their own error toast; only a
                    // found item produces a share intent.
                    if (playlist != null) {
                        AudioItem podcast = playlist.getItem(trackIndex);
                        if (podcast != null) {
                            text = buildNowPlayingText(podcast);

                            if (text.length() == 0)
                                text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationIndex));

                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        } else {
                            msgID = R.string.error_could_not_get_selected_item;
                        }
                    } else {
                        msgID = R.string.error_no_playlist;
                    }

                    if (intent != null) {
                        startActivity(intent);
                    } else if (msgID != 0) {
                        Toast.makeText(this, msgID, Toast.LENGTH_LONG).show();
                    }
                }
                break;
            case CONTEXT_MENU_TYPE_TRACK_INFO: {
                AudioItem svcItem = null;
                if (playlist != null) {
                    svcItem = playlist.getItem(trackIndex);
                }
                // Only the item is recorded here; onPrepareDialog for the progress dialog starts
                // the fetch.
                if (svcItem != null) {
                    pendingTrackInfoItem = svcItem;
                    showDialog(TRACK_PROGRESS_DIALOG);
                }
            }
            break;
            case CONTEXT_MENU_TYPE_CACHE_ADD: {
                if (playlist != null) {
                    AudioItem svcItem = playlist.getItem(trackIndex);
                    // Live streams and items that cannot be downloaded are skipped without
                    // feedback.
                    if (svcItem != null && svcItem.isDownloadable() && !svcItem.type.isLiveStream()) {
                        // Download the item, then play it
                        int queueRequestID = IdGenerator.nextId();
                        Playlist svcPlaylist = playlist;
                        String svcTrackTitle = svcItem.title;

                        Intent intent = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (svcPlaylist != null) {
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", svcPlaylist.id);
                        }
                        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86502_PlaylistManager.getActionPrefix());

                        if (svcTrackTitle != null && !svcTrackTitle.isEmpty())
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", svcTrackTitle);
                        {
                            Intent loadIntent = Radio86502_PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME);
                            // Each PendingIntent gets a fresh request code from IdGenerator. With
                            // flags 0, an equal intent under a reused code would return the
                            // existing PendingIntent, because extras are not compared.
                            PendingIntent loadPendingIntent = PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0);
                            intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
                        }
                        int queueRequestCode = queueRequestID;
                        PendingIntent pendingIntent = PendingIntent.getService(this, queueRequestCode, intent, 0);
                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise
                            // AudioCacheService is started with the download action and autoplay
                            // extras carrying the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.startDownload(svcItem.uri, false, true, pendingIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", svcItem.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_TYPE_CACHE_DOWNLOAD: {
                if (playlist != null) {
                    AudioItem svcItem = playlist.getItem(trackIndex);
                    if (svcItem != null && svcItem.isDownloadable() && !svcItem.type.isLiveStream()) {
                        // Download without autoplay, through the bound service when possible and
                        // otherwise by starting it.
                        if (audioCacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", svcItem.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            audioCacheService.download(svcItem.uri);
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_TYPE_CACHE_DELETE: {
                if (playlist != null) {
                    AudioItem svcItem = playlist.getItem(trackIndex);
                    if (svcItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.delete(svcItem.uri);
                        } else {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", svcItem.uri);
                            startService(cacheIntent);
                        }
                    }
                }
            }
            break;
            case CONTEXT_MENU_TYPE_CACHE_ABORT: {
                if (playlist != null) {
                    // Aborting needs the bound service; when it is not bound nothing happens.
                    if (audioCacheService != null) {
                        AudioItem svcItem = playlist.getItem(trackIndex);
                        if (svcItem != null)
                            audioCacheService.cancelDownload(svcItem.uri);
                    }
                }
            }
            break;
            case CONTEXT_MENU_TYPE_CACHE_PLAY:
            case CONTEXT_MENU_TYPE_PLAY: {
                playTrack(trackIndex);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            break;
            case CONTEXT_MENU_TYPE_PAUSE: {
                if (audioService != null && playlist != null) {
                    // Pause and stop act only when the row is the current track of the playlist
                    // the service is playing.
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean hasTrack = isCurrentPlaylist && playlist.isCurrent(trackIndex);
                    if (hasTrack) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        Intent serviceIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_TYPE_STOP: {
                if (audioService != null && playlist != null) {
                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean hasTrack = isCurrentPlaylist && playlist.isCurrent(trackIndex);
                    if (hasTrack) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }
            }
            break;
            case CONTEXT_MENU_TYPE_CACHE: {
                if (audioService != null && playlist != null) {
                    boolean addToCache = false;

                    boolean isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                    boolean hasTrack = isCurrentPlaylist && playlist.isCurrent(trackIndex);
                    // For the track now playing the player is released before its cache progress
                    // is reset to 0. Any other row only needs the cache service. Without the cache
                    // service a non-current row is left unchanged.
                    if (hasTrack) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (audioCacheService != null)
                            audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        addToCache = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getItemUri(trackIndex), 0);
                        addToCache = true;
                    }

                    if (addToCache) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null)
                            adapter.notifyDataSetChanged();
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            // The toast is made once and then reused.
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
     * Applies the mode to our playlist and to the service's copy, then saves its name under
     * PLAYLIST_MODE. The save uses commit, which writes synchronously.
     */
    private void setPlaybackMode(Playlist.ShuffleMode value, String message) {
        if (playlist != null)
            playlist.shuffleMode = value;
        if (audioService != null) {
            Playlist svcPlaylist = audioService.getPlaylist();
            if (svcPlaylist != null)
                svcPlaylist.shuffleMode = value;
        }

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("PLAYLIST_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Same pattern as setPlaybackMode for repeat: service, our playlist, then REPEAT_MODE in the
     * shared preferences.
     */
    private void setRepeatMode(Playlist.RepeatMode value, String message) {
        if (audioService != null)
            audioService.setRepeatMode(value);

        if (playlist != null)
            playlist.repeatMode = value;

        SharedPreferences prefs = getPreferences3();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString("REPEAT_MODE", value.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Radio86502_activity_title);

        // NO_ID leaves the inflated controls root with the id from its own layout.
        ViewStub controlsStub = (ViewStub) findViewById(R.id.music_controls);
        if (controlsStub != null) {
            controlsStub.setLayoutResource(R.layout.radio_controls);
            controlsStub.setInflatedId(View.NO_ID);
            View controls = controlsStub.inflate();
            if (controls == null)
                controlsStub.setVisibility(View.GONE);
        }

        // Play, pause and stop are wired to onClick here.
        if (playButton == null)
            playButton = (ImageButton) findViewById(R.id.play);
        if (playButton != null)
            playButton.setOnClickListener(this);

        if (pauseButton == null)
            pauseButton = (ImageButton) findViewById(R.id.pause);
        if (pauseButton != null)
            pauseButton.setOnClickListener(this);

        if (stopButton == null)
            stopButton = (ImageButton) findViewById(R.id.stop);
        if (stopButton != null)
            stopButton.setOnClickListener(this);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Tells the RecyclerView that adapter changes never change its own size, so it can skip
        // relayout on updates.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (stationIndex == -1)
            stationIndex = StationNameResolver.getDefaultStationId(this);

        boolean isAutoShowTrackInfo = false;

        // Restores the dialog, title and refresh state; a pending info item means the progress
        // dialog must reappear.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            isAutoShowTrackInfo = showingTrackInfo;

            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null)
                isAutoShowTrackInfo = true;

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);

            progressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();

        // Autoplay is read only on a fresh launch, so rotating the screen does not start playback
        // again.
        if (intent != null && savedInstanceState == null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // There are three paths. If the manager is already loading or expanding, the screen waits
        // for its broadcast. A non-expandable list is built at once from the resource arrays. An
        // expandable one is loaded from the saved file.
        boolean isLoading = Radio86502_PlaylistManager.isLoadingOrExpanding(this);
        if (!isLoading) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86502_track_types, R.array.Radio86502_track_files);

            if (!playlistExpandable) {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.path = "Radio86502/radio_playlist_22";

                Playlist.PlaylistBuilder builderWithTracks = builder.fromResources(this, R.array.Radio86502_track_files, R.array.Radio86502_track_titles, R.array.Radio86502_track_descriptions, R.array.Radio86502_track_types);

                builderWithTracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
                builderWithTracks.shuffleMode = getPlaylistMode();
                builderWithTracks.repeatMode = Playlist.RepeatMode.OFF;
                builderWithTracks.id = getClass().getName();
                Playlist value = builderWithTracks.build();
                playlist = value;

                refreshList();
            } else {
                // Load the saved playlist
                needRefresh = true;
                // A max age of 0 is used when the info dialog is being restored, and otherwise one
                // day (86,400,000 ms).
                long maxAgeMillis = showingTrackInfo || isAutoShowTrackInfo
                        ? 0L
                        : ONE_DAY_WORTH_OF_MILLISECONDS;
                startLoadPlaylist(maxAgeMillis);
            }
        } else {
            // After a rotation these flags come from the bundle; only on a fresh start are they
            // derived while the manager is busy.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Radio86502_track_types, R.array.Radio86502_track_files);
                needRefresh = playlistExpandable;
            }

            if (Radio86502_PlaylistManager.isExpanding(this))
                showRefreshAction();
        }

        // Makes the volume keys adjust music volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Check display orientation
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // Applies theme colours now; a later palette swatch may replace them.
        applyToolbarTheme(-1);
    }

    private void startLoadPlaylist(long maxAgeMillis) {
        // Asks the playlist manager to load the saved file if it is no older than maxAgeMillis;
        // the reply comes back as a PlaylistManagerReceiver broadcast.
        Intent intentLoad = new Intent("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.LOAD", null, this, Radio86502_PlaylistManager.class);
        intentLoad.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intentLoad.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intentLoad);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case TRACK_INFO_DIALOG:
                // The view is kept so onPrepareDialog can fill it and onSaveInstanceState can read
                // its scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = (new android.support.v7.app.AlertDialog.Builder(this))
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
            case TRACK_PROGRESS_DIALOG: {

                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;

                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog also cancels the running fetch and forgets the
                // item, so no info dialog appears later.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(TRACK_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being retained for a configuration change.
        retainedInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onDestroy() {
        // A fetch still running when the activity is destroyed is cancelled so its callback does
        // not act on this instance.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }

        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs on every showDialog. The info dialog's rows (heading, divider, text) are shown only
        // for non-empty values. The progress dialog starts the matching info fetch.
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case TRACK_INFO_DIALOG:
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (titleText != null) {
                        String titleText2 = this.trackInfoTitle;
                        if (titleText2 == null || titleText2.length() <= 0)
                            titleText2 = getString(R.string.track_has_no_title);
                        titleText.setText(titleText2);
                    }

                    // Artist, album, year, station and description each follow the same rule:
                    // visible with text when non-empty, otherwise all three views are GONE.
                    View header = trackInfoView.findViewById(R.id.artist_heading);
                    View line = trackInfoView.findViewById(R.id.artist_line);
                    String data = this.trackInfoArtist;
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (data != null && data.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(data);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.album_heading);
                    line = trackInfoView.findViewById(R.id.album_line);
                    data = this.trackInfoAlbum;
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (data != null && data.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(data);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.year_heading);
                    line = trackInfoView.findViewById(R.id.year_line);
                    data = this.trackInfoYear;
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (data != null && data.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(data);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.shoutcast_heading);
                    line = trackInfoView.findViewById(R.id.shoutcast_line);
                    data = this.trackInfoShoutcast;
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (data != null && data.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(data);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }

                    header = trackInfoView.findViewById(R.id.description_heading);
                    line = trackInfoView.findViewById(R.id.description_line);
                    data = this.trackInfoDescription;
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (data != null && data.length() > 0) {
                        if (header != null)
                            header.setVisibility(View.VISIBLE);
                        if (line != null)
                            line.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout; scrolling earlier
                                // would be clamped before the text is measured.
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (header != null)
                            header.setVisibility(View.GONE);
                        if (line != null)
                            line.setVisibility(View.GONE);
                        if (textView != null)
                            textView.setVisibility(View.GONE);
                    }
                }
                break;
            case TRACK_PROGRESS_DIALOG: {
                // A live stream is fetched with StreamInfoTask unless isNewStatus rejects its URI,
                // in which case it is shown with the empty station info. Other items are read as
                // an asset or from a URL.
                final AudioItem pendingTrackInfoItem = this.pendingTrackInfoItem;
                if (pendingTrackInfoItem != null) {
                    if (pendingTrackInfoItem.type.isLiveStream()) { // stream
                        if (isNewStatus(pendingTrackInfoItem.uri)) {
                            this.pendingTrackInfoItem = pendingTrackInfoItem;
                            StreamInfoTask.DownloadListener streamHandler = new Radio86502$15(this, pendingTrackInfoItem);
                            StreamInfoTask streamTask = new StreamInfoTask(streamHandler);
                            trackInfoTask = streamTask;
                            streamTask.execute(pendingTrackInfoItem.uri);
                        } else {
                            loadTrackInfo(pendingTrackInfoItem, StationInfo.empty());
                        }
                    } else { // could be a URL or an asset
                        this.pendingTrackInfoItem = pendingTrackInfoItem;
                        TrackInfoCallback infoHandler = new TrackInfoCallback() {
                            @Override
                            public void onTrackInfo(final TrackInfo info) {
                                trackInfoTask = null;

                                // An unreadable file (the empty result) closes the progress dialog
                                // and shows the no-title message.
                                if (info == TrackInfo.empty()) {
                                    // Clearing the item first stops a recreated activity from
                                    // restarting the fetch.
                                    Radio86502.this.pendingTrackInfoItem = null;

                                    if (Radio86502.this.handler != null) {
                                        Radio86502.this.handler.post(new Runnable() {
                                            @Override
                                            public void run() {
                                                removeDialog(TRACK_PROGRESS_DIALOG);

                                                Toast.makeText(Radio86502.this, R.string.track_has_no_title, Toast.LENGTH_LONG).show();
                                            }
                                        });
                                    }

                                    return;
                                }

                                // A usable result is passed on with the item to Radio86502$16.
                                new Radio86502$16(Radio86502.this, pendingTrackInfoItem).onTrackInfo(info);
                            }
                        };

                        boolean isAsset = pendingTrackInfoItem.isAsset();
                        if (isAsset) {
                            AssetInfoTask assetTask = new AssetInfoTask(infoHandler);
                            trackInfoTask = assetTask;
                            try {
                                String trackUri = pendingTrackInfoItem.uri;
                                // Assets live under the playlist folder when one is set: folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3".
                                String audioFolder = playlist != null ? playlist.folder : null;

                                if (audioFolder != null && !"".equals(audioFolder))
                                    trackUri = audioFolder + "/" + trackUri;

                                AssetFileDescriptor afd = getAssets().openFd(trackUri);
                                assetTask.execute(afd);
                            } catch (IOException ex) {
                                // An asset that cannot be opened closes the dialog with the
                                // no-title toast, the same as an empty result.
                                ex.printStackTrace();
                                trackInfoTask = null;

                                this.pendingTrackInfoItem = null;

                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(TRACK_PROGRESS_DIALOG);

                                            Toast.makeText(Radio86502.this, R.string.track_has_no_title, Toast.LENGTH_LONG).show();
                                        }
                                    });
                                }
                            }
                        } else { // is URL
                            UrlInfoTask urlTask = new UrlInfoTask(infoHandler);
                            trackInfoTask = urlTask;
                            urlTask.execute(pendingTrackInfoItem.uri);
                        }
                    }

                } else {
                    // With no item to look up, the progress dialog closes at once with the
                    // no-title toast.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(TRACK_PROGRESS_DIALOG);

                                Toast.makeText(Radio86502.this, R.string.track_has_no_title, Toast.LENGTH_LONG).show();
                            }
                        });
                    }
                }
                // Ends the progress-dialog case; any other dialog id has already been prepared by
                // the base class.
                break;
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handled items return true. The shuffle items return false, so the base class also sees
        // them through the final expression.
        boolean value;
        int option = item.getItemId();

        switch (option) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                value = true;
                break;
            case R.id.refresh: {
                // Refreshing saves the scroll position first so the rebuilt list returns to the
                // same row.
                saveScrollPosition();
                expandPlaylist();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                value = true;
            }
            break;
            case R.id.repeat_mode_all:
                // Repeat changes report unhandled when there is no playlist yet.
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    value = true;
                } else {
                    value = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    value = true;
                } else {
                    value = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    value = true;
                } else {
                    value = false;
                }
                break;
            case R.id.share: {
                String text = "";
                // Uses the service's now-playing text unless it is empty or the no-track string,
                // and appends the URI for link items. With no service track it uses the playlist's
                // current item, and the final fallback names the station.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String name = audioService.getNowPlayingText();
                    if (name != null && name.length() > 0 && !name.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, name);
                    }

                    AudioItem info = audioService.getCurrentItem();
                    if (info != null && info.isLink()) {
                        if (text.length() > 0)
                            text += " ";
                        text += info.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    text = buildNowPlayingText(playlist.getCurrentItem());
                }

                if (text.length() == 0)
                    text = getString(R.string.listening_to, StationNameResolver.getStationName(this, stationIndex));

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
                value = true;
            }
            break;
            case R.id.shuffle_mode_off:
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                value = false;
                break;
            case R.id.shuffle_mode_on:
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, null);
                value = false;
                break;
            case R.id.stop:
                if (audioService != null) {
                    // Stop goes to the service as an intent; with no service bound the item is
                    // still reported as handled.
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                value = true;
                break;
            default:
                value = false;
                break;
        }

        return value || super.onOptionsItemSelected(item);
    }

    /**
     * Any type other than alarm, notification or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int ringtoneType) {
        int resID;
        switch (ringtoneType) {
            case RingtoneManager.TYPE_ALARM:
                resID = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resID = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                resID = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + String.valueOf(ringtoneType));
        }
        return getString(resID);
    }

    private boolean isCurrentPlaylistPlaying() {
        // True when the service holds this playlist, whether or not it is actually playing.
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    /**
     * Checks, in order, that external storage is mounted, that a playlist exists and the index is
     * valid, that the track is not a live stream, and that a phone radio exists for ringtones. It
     * then hands the item, folder and type to SetRingtoneService. Each failure shows its own
     * toast.
     */
    private void setAsRingtone(int index, int ringtoneType) {
        boolean hasSdCard = isExternalStorageMounted();

        if (hasSdCard) {
            if (playlist != null) {
                AudioItem track = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (track != null) {
                    if (track.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType)), Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || ringtoneType != RingtoneManager.TYPE_RINGTONE) {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            intent.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                            startService(intent);
                        } else {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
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

    private boolean hasTelephony() {
        boolean result;

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // A missing TelephonyManager is treated as having telephony; only PHONE_TYPE_NONE counts
        // as none.
        result = tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return result;
    }

    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    @Override
    public void onClick(View v) {
        if (v == null)
            return;

        int viewID = v.getId();

        if (viewID == R.id.play) {
            if (audioService != null) {
                // Play hands our playlist to the service and starts its current index.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());

                int trackIndex = 0;
                if (playlist != null)
                    trackIndex = playlist.getCurrentIndex();
                intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);

                intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(intent);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (viewID == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewID == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(intent);
            }
        } else if (viewID == R.id.prev) {
            // When the service plays this list, previous and next go to the service; otherwise
            // only the playlist cursor moves and the list redraws.
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewID == R.id.next) {
            if (isCurrentPlaylistPlaying()) {
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            }
        } else if (viewID == R.id.indicator_shuffle) {
            // Toggles between sequential and shuffle and shows a toast naming the new state.
            if (getPlaylistMode() == Playlist.ShuffleMode.SEQUENTIAL)
                setPlaybackMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            else
                setPlaybackMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
        } else if (viewID == R.id.indicator_repeat) {
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
            // A playlist's own repeat mode is used when present, otherwise OFF from getRepeatMode.
            switch (repeatMode) {
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    break;
                default:
                    break;
            }
        }
    }

    private static Playlist.RepeatMode getRepeatMode() {
        // Repeat always starts from OFF when no playlist overrides it.
        return Playlist.RepeatMode.OFF;
    }

    /**
     * Moves the service onto a newly loaded playlist while keeping its place. If the service
     * list's contents differ from ours, the position is carried over only when the service list is
     * the same playlist as the new one. Otherwise the method returns and the service keeps its
     * list.
     */
    private void migratePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist svcPl = audioService.getPlaylist();
            if (svcPl != null) {
                Playlist.isDebugEnabled();
                if (!svcPl.hasSameContent(playlist)) {
                    if (!svcPl.isSameAs(newPlaylist))
                        return;

                    // The service list's index is used if it still points at the playing item.
                    // Otherwise the playing item is looked up in the new list, first by item and
                    // then by URI, and an index not found there leaves the new list's index
                    // unchanged.
                    int ix = svcPl.getCurrentIndex();
                    if (ix == -1 || !AudioItem.same(svcPl.getItem(ix), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            ix = newPlaylist.indexOf(currentItem);
                            if (ix == -1)
                                ix = newPlaylist.indexOfUri(currentItem.uri);
                        } else {
                            ix = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(ix))
                        newPlaylist.setCurrentIndex(ix);
                }

                // The player state is copied over so saveScrollPosition records the right state
                // for the new list.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    /**
     * Marks the row current, then reads the track through the adapter. Without an adapter row or a
     * service, nothing starts. The service gets our playlist and a play intent for the index. A
     * missing binding is requested, otherwise the now-playing display is refreshed.
     */
    private void playTrack(int index) {
        if (playlist != null)
            playlist.setCurrentIndex(index);
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem track = adapter != null ? (AudioItem) adapter.getItem(index) : null;

        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", index);
            startService(intent);

            // Dropping the cached title view makes updateNowPlaying write the new title.
            titleView = null;
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // After the user returns from the settings screen, a granted write permission resumes
            // the stored ringtone request at the storage step; otherwise it is discarded.
            case WRITE_SETTINGS_REQUEST:
                if (canWriteSettings()) {
                    if (pendingPermRequest != -1 && pendingPermGroup != -1)
                        requestRingtonePermission(pendingPermRequest, pendingPermGroup);
                } else {
                    pendingPermRequest = -1;
                    pendingPermGroup = -1;
                }
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable playlists are rechecked on return. EXPANDED triggers a fresh expansion,
        // and SAVED reloads the file with the one-day limit.
        if (playlistExpandable) {
            AdManager.resetContentAd();

            PlaylistStatus status = Radio86502_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                startLoadPlaylist(ONE_DAY_WORTH_OF_MILLISECONDS);
            }
        }
    }

    private void savePlaylist() {
        // The shared playlist is set before the service starts, so the manager has the list to
        // write when it handles the save.
        Intent intentSave = new Intent("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.SAVE", null, this, Radio86502_PlaylistManager.class);
        intentSave.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        Radio86502_PlaylistManager.setSharedPlaylist(playlist);
        startService(intentSave);
    }

    /**
     * Hands the manager an empty playlist with this screen's path, modes and id, plus the resource
     * array ids for the tracks, and asks it to save after expanding. The refresh spinner runs
     * until the EXPANDED or ERROR broadcast.
     */
    private void expandPlaylist() {
        Intent intentExpand = new Intent("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.action.EXPAND", null, getApplicationContext(), Radio86502_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86502/radio_playlist_22";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getPlaylistMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = getClass().getName();
        Radio86502_PlaylistManager.setSharedPlaylist(builder.build());
        intentExpand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86502_track_files);
        intentExpand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86502_track_titles);
        intentExpand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86502_track_descriptions);
        intentExpand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86502_track_types);
        intentExpand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", PLAYLIST_FILENAME);
        intentExpand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intentExpand);

        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null)
            return;

        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        // The adapter is created once; later rebuilds only swap its playlist, so the view keeps
        // its adapter.
        if (adapter == null) {
            adapter = new AudioListAdapter(
                    this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_radio86502);
            recyclerView.setAdapter(adapter);
        } else {
            AudioListAdapter adapter2 = (AudioListAdapter) adapter;
            if (adapter2 != null)
                adapter2.setPlaylist(playlist);
        }

        restoreScrollPosition();

        if (playlist != null && audioService != null) {
            boolean isCurrentPlaylist = false;

            // Autoplay fires only when the service is stopped, or paused on another playlist. The
            // explicit track is always consumed, whereas the pending flag survives if the service
            // is busy with this list. Without a service nothing is consumed.
            if (autoPlayTrack >= 0) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(autoPlayTrack);
                autoPlayTrack = -1;
            } else if (autoPlayPending) {
                isCurrentPlaylist = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrentPlaylist))
                    playTrack(0);
            } else return;

            autoPlayPending = false;
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            // Defaults to row 0 when nothing has been saved.
            int savedIndex = prefs.getInt(INTENT_EXTRA_LIST_INDEX, 0);

            if (layoutManager != null)
                layoutManager.scrollToPosition(savedIndex);
        }
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, for an empty list or one with no fully visible row, is stored as 0.
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;

            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();

                if (editor != null) {
                    editor.putInt(INTENT_EXTRA_LIST_INDEX, index);

                    if (playlist != null) {
                        editor.putString(INTENT_EXTRA_PLAYER_STATE, playlist.playerState.name());
                        editor.putInt(INTENT_EXTRA_CURRENT_TRACK, playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private SharedPreferences getPreferences3() {
        // A named preferences file, separate from the activity-private file that getPreferences
        // uses for the scroll position.
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Display rotation recorded in onCreate; -1 until then.
     */
    private int lastRotation = -1;

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Keys written here must match those read in onCreate. The scroll offset is taken from the
        // live dialog only while it is showing.
        super.onSaveInstanceState(outState);

        if (pendingTrackInfoItem != null)
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);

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

        outState.putBoolean("StartProgressWhenActionReady", progressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The player type preference is reread each time the screen becomes visible.
        streamType = PodcastPreferences.getPlayerType(this);

        // bindRequested prevents a second bind while one is connecting; the START action and
        // player type go with the bind intent.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intentService = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            intentService.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);

            bindService(intentService, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        if (!cacheBound)
            bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

        // Each receiver is registered only when its field is null; onStop unregisters and nulls
        // it, so each start/stop cycle registers exactly once.
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceIntentFilter = new IntentFilter("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED");
            audioServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.broadcast.ERROR");
            audioServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                broadcastManager.registerReceiver(audioServiceReceiver, audioServiceIntentFilter);
        }

        if (setRingtoneReceiver == null) {
            IntentFilter setRingtoneServiceIntentFilter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            setRingtoneServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            setRingtoneServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneServiceIntentFilter);
        }

        if (playlistManagerReceiver == null) {
            IntentFilter playlistServiceIntentFilter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistServiceIntentFilter.addAction("net.mivorio.dev260045.app439106.Radio86502.PlaylistManager.broadcast.ERROR");
            playlistServiceIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistServiceIntentFilter);
        }

        // Reflects the service state immediately when the service was already bound.
        updateNowPlaying();
    }

    private void updateNowPlaying() {
        // Does nothing unless the service holds this playlist. The title is written only when no
        // view is cached, the time is shown, polling starts if playing, and the buttons follow the
        // playing state.
        if (audioService != null && isCurrentPlaylistPlaying()) {
            boolean isPlaying = audioService.hasCurrentTrack();
            if (isPlaying) {
                if (titleView == null)
                    setTrackTitle(audioService.getNowPlayingText());

                int seekPosition = audioService.getPosition();
                String timeFormatted = seekPosition != -1
                        ? TimeFormatter.format(seekPosition)
                        : "0:00";
                setTimeText(timeFormatted);

                if (audioService.isPlaying() && currentTimeView != null)
                    currentTimeView.postDelayed(progressRunnable, 1000);
            } else {
                setTimeText("0:00");
            }

            updatePlayButtons(audioService.isPlaying());
        }
    }

    private void showRefreshAction() {
        // With no menu item yet, the request is remembered in progressWhenReady and replayed by
        // onCreateOptionsMenu.
        boolean update = false;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
        } else {
            update = true;
        }
        progressWhenReady = update;
    }

    private void hideRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        // Also cancels any spin still waiting for the menu.
        progressWhenReady = false;
    }

    @Override
    public void onStop() {
        super.onStop();

        // An expandable playlist is saved on stop unless the manager is already saving or
        // expanding.
        if (playlistExpandable) {
            boolean isSavingOrExpanding = Radio86502_PlaylistManager.isSavingOrExpanding(this);
            if (!isSavingOrExpanding)
                savePlaylist();
        }

        // Cancelling makes the sync loop end at its next isCancelled check and skips
        // onPostExecute.
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound) {
            unbindService(audioServiceConnection);
            serviceBound = false;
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

        // View references are dropped so lazy lookups fetch them again after a restart.
        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
