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

/**
 * Music player
 */
public class Radio86439 extends MivorioActivity
        implements View.OnClickListener,
        AudioListAdapter.ItemClickListener,
        AudioListAdapter.ContextMenuListener {

    /**
     * Holds -1 until onCreate fills it from StationNameResolver.getDefaultStationId; the share
     * handlers pass it to StationNameResolver.getStationName when no track text is available.
     */
    int themeColor = -1;

    /**
     * These three values serve twice: as context-menu group ids in onCreateItemContextMenu and as
     * permission request codes, so onContextItemSelected, setSoundWithPermission and
     * onRequestPermissionsResult all switch on the same numbers.
     */
    private static final int SET_RINGTONE = 1;
    private static final int SET_NOTIFICATION = 2;
    private static final int SET_ALARM = 3;

    /**
     * Filled from the binder in playConnection and set to null in onDestroy; nearly every caller
     * checks it for null first, because user input can arrive before the bind finishes.
     */
    private AudioService audioService;
    /**
     * Each receiver is created and registered in onStart only while its field is null, and onStop
     * unregisters it and sets the field back to null, so every start gets exactly one
     * registration.
     */
    private AudioServiceReceiver audioReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * Local broadcasts stay inside this app's process; all three receivers below go through this
     * manager.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Set from the palette swatch in onToolbarSwatchReady and used there as the background of the
     * controls strip.
     */
    private int toolbarSwatchColor;

    /**
     * A sound-setting request waiting for a permission answer: the action code (SET_RINGTONE,
     * SET_NOTIFICATION or SET_ALARM) and the list position. -1 means nothing is waiting; each path
     * that ends the request, granted or refused, resets both fields.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;

    /**
     * Request code for the system write-settings screen opened by requestWriteSettingsThenSet;
     * onActivityResult matches on it to resume the waiting request.
     */
    private static final int WRITE_SETTINGS_REQUEST = 50;

    /**
     * Started once the cache service connects and cancelled in onStop, so it never outlives the
     * binding it reads from.
     */
    private CacheSyncTask cacheSyncTask;

    // Track info.
    private View trackInfoView;

    // Track info.
    int trackInfoScrollY;
    /**
     * Filled by setStationTrackInfo and read by onPrepareDialog for dialog 2. onSaveInstanceState
     * stores them all, so the detail dialog can be rebuilt with the same text after recreation.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null only while a track-info fetch is running or waiting to start. It is saved under
     * "GettingTrackInfo", and its presence after recreation makes onCreate load the playlist with
     * a max age of 0.
     */
    AudioItem trackInfoItem;

    // Track info task.
    TrackInfoTask trackInfoTask;

    /**
     * hasNewHtml compares a stream URI with this value; a live-stream URI equal to it skips
     * StreamInfoTask and shows the dialog with empty station info. It is saved and restored across
     * recreation.
     */
    volatile String lastBadHtml;

    private static boolean initialSetup = true;

    /**
     * Static, so one checker serves every instance of this activity; isParentReachable delegates
     * to it.
     */
    private static MivorioActivity.ParentChecker parentChecker = new MivorioActivity.ParentChecker();

    private PlayerType playerType = PlayerType.STREAM;

    private Toast toast = null;

    /**
     * Default ARGB tint for the controls until applyThemeColor replaces it with a theme or swatch
     * colour.
     */
    private int primaryColor = 0xdfffffff;
    private int secondaryColor = 0xdfffffff;

    /**
     * bindRequested stops onStart from binding again while an earlier bind is still pending;
     * playTrack binds too when not yet bound. onStop clears both flags after unbinding.
     */
    private boolean serviceBound = false;
    private boolean bindRequested = false;
    /**
     * These flags gate both the context-menu entries in onCreateItemContextMenu and their handling
     * in onContextItemSelected.
     */
    private boolean ringtoneAllowed = false;
    private boolean notificationAllowed = false;
    private boolean alarmAllowed = false;
    private boolean shareAllowed = true;
    private boolean showShareInMenu = true;
    /**
     * Flipped on each tick of titleBlinker; it decides whether the time view is shown or hidden on
     * the next tick.
     */
    private boolean titleBlinkState = false;
    /**
     * Created with the activity on the main thread, so runnables posted to it (dialog removal,
     * toasts) run there even when posted from task callbacks.
     */
    private final Handler handler = new Handler();

    private Playlist playlist;

    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private ImageButton stopButton;
    private SeekBar seekBar;
    private TextView currentTimeView;
    /**
     * Blinks the elapsed-time view while playback is paused: the Paused broadcast and the connect
     * or load paths start it, and Preparing, Playing and Stopped stop it and force the view
     * visible again, so a stop never leaves it hidden.
     */
    private BlinkTimer titleBlinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(titleBlinkState ? View.VISIBLE : View.INVISIBLE);
                titleBlinkState = !titleBlinkState;
            }
        }
    });

    private int lastRotation = -1;

    /**
     * The last text put into the title view; saved and restored across recreation, and compared
     * with the no_track string so a stopped player can clear its title without wiping that
     * placeholder.
     */
    private String statusText;
    /**
     * Track position from the launching intent's "AutoPlayTrack" extra, -1 for none. Whichever of
     * onServiceConnected or refreshPlaylistView first finds both a playlist and the service plays
     * it and resets it to -1.
     */
    private int autoPlayTrack = -1;

    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    // Reposts itself every second while the player is playing, to keep the playing time current.
    private Runnable progressUpdater = new Runnable() {
        // Reads the player's position each pass; -1 means the player has no position, and the text
        // falls back to "0:00".
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int t = audioService.getPosition();
                    if (t != -1) {
                        seekBar.setProgress(t);
                        setTimeText(TimeFormatter.format(t));
                    } else {
                        seekBar.setProgress(t);
                        setTimeText("0:00"); // Just in case the time didn't get reset.
                    }
                    // The loop ends by itself once playback is not running, because it reposts
                    // only while isPlaying is true; updateNowPlaying starts it again on the next
                    // Playing state.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    // The same update for a screen without a seek bar; here the repost is
                    // scheduled on the time view instead.
                    int t = audioService.getPosition();
                    if (t != -1) {
                        setTimeText(TimeFormatter.format(t));
                    } else {
                        setTimeText("0:00"); // Just in case the time didn't get reset.
                    }
                    if (audioService.isPlaying()) {
                        currentTimeView.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * True when the resource arrays describe a list that the playlist manager must expand. It
     * decides whether onStop saves the list file and whether onRestart asks the manager for its
     * status.
     */
    private boolean playlistExpandable;
    /**
     * When true, track 0 is played once both the list and the service are ready; onCreate sets it
     * to false, and each consumer resets it after playing.
     */
    private boolean autoPlayPending;
    /**
     * Set while the activity hands over a retained instance for a configuration change, and
     * cleared again in onPause.
     */
    private boolean retainingInstance;
    /**
     * Refresh menu item used as a progress spinner; null while the menu is not created or the
     * refresh action was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records that a spinner was asked for before the menu existed, so onCreateOptionsMenu starts
     * it once the item appears; it is also saved across recreation.
     */
    private boolean refreshAnimating;
    /**
     * Keeps the refresh item in the options menu; onCreateOptionsMenu removes it when false.
     */
    private boolean needsRefresh;
    /**
     * True while the track-info detail dialog is on screen; its OK and cancel handlers reset it,
     * and onSaveInstanceState uses it to decide whether to save the scroll offset.
     */
    boolean showingTrackInfo;

    private CacheLoader loadTask;

    private ServiceConnection playConnection = new ServiceConnection() {

        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            // The service object comes out of the binder's reference, which may return null; the
            // checks below cover that case.
            audioService = (AudioService) ((ServiceBinder) service).reference.get();
            serviceBound = true;

            // Puts the service's current title, time and button state on screen as soon as the
            // binding exists.
            updateNowPlaying();

            // Resumes blinking the time only when the paused player is playing this screen's list.
            if (audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                if (titleBlinker != null)
                    titleBlinker.start();
            }

            // Take over the service's playlist if it is the same list, otherwise hand ours to the service.
            if (playlist != null && audioService != null) {
                // Three cases: the service holds a non-empty list that isSameAs ours, so we adopt
                // its instance with its current track and point the adapter at it; it holds a
                // different non-empty list, which is left alone; or it holds none or an empty one,
                // so ours is handed over.
                Playlist newPlaylist = audioService.getPlaylist();
                if (newPlaylist != null && newPlaylist.size() != 0) {
                    if (playlist.isSameAs(newPlaylist)) {
                        playlist = newPlaylist;
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(newPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                }
                // Auto-play runs here when the service binds after the list is ready; the explicit
                // track from the intent takes precedence over starting at track 0.
                if (autoPlayTrack >= 0) {
                    // New auto-play track? Play it.
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    // Start playing the first track.
                    playTrack(0);
                    autoPlayPending = false;
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    private AudioCacheService cacheService;
    private boolean cacheBound;

    /**
     * Binds the cache service and starts CacheSyncTask once it connects; onStop cancels the task
     * and unbinds.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name, IBinder service) {
            cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
            cacheBound = true;
            // The record file is chosen before the activity's own file is merged into it, so
            // CacheSyncTask, started next, sees the merged records.
            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.loadAndMerge("Radio86439_cache.dat");

            cacheSyncTask = new CacheSyncTask();
            cacheSyncTask.activity = Radio86439.this;
            cacheSyncTask.execute();
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A lost connection also drops the loader, so nothing keeps using the dead service.
            loadTask = null;
        }
    };

    /**
     * Saves the list position (of the top list item) and the playlist state.
     */
    private void saveListPosition() {
        // Writes to this activity's private preferences; the first fully visible row is stored,
        // and NO_POSITION (nothing fully visible) becomes 0.
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == RecyclerView.NO_POSITION)
                index = 0;
            SharedPreferences p = getPreferences(MODE_PRIVATE);
            if (p != null) {
                SharedPreferences.Editor editor = p.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        // Player state and current index are stored next to the scroll index under
                        // "playerState" and "currentTrack".
                        editor.putString("playerState", playlist.playerState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously, so the position is on disk before onPause
                    // returns.
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads back the "listIndex" written by saveListPosition, 0 when none was saved, and scrolls
     * there; refreshPlaylistView calls it after each adapter update.
     */
    private void restoreListPosition() {
        SharedPreferences p = getPreferences(MODE_PRIVATE);
        if (p != null) {
            int position = p.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Asks the playlist manager to load the saved list file, accepting a copy no older than
     * maxAgeMillis. The reply comes as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast; the
     * second makes PlaylistManagerReceiver start a full expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent load = new Intent("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.action.LOAD", null, this,
                Radio86439_PlaylistManager.class);
        // The same file name is used by savePlaylistFile and startPlaylistExpansion, so load, save
        // and expand all act on one file.
        load.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86439_playlist.json");
        load.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(load);
    }

    @Override
    public void onClick(View v) {
        // Dispatches the control buttons and the shuffle and repeat indicators by view id; views
        // with other ids fall through without effect.
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {

                // Make sure service has playlist before starting.
                audioService.setPlaylist(playlist);
                audioService.playerType = 3;

                // The play intent carries the playlist's current index, or 0 when there is no
                // playlist, so playback resumes at the highlighted row.
                Intent start = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                start.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", trackIndex);
                start.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                startService(start);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            // Pause and stop are sent as intents even though the service is bound, so the service
            // handles them through its normal start path.
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            // When the service plays our list, it moves the track; otherwise only the local cursor
            // moves, and the rows are redrawn so the highlight follows without starting playback.
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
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
            if (isPlaylistActive()) {
                startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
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
            // Shuffle toggles between two states: SEQUENTIAL turns into SHUFFLE, and any other
            // mode turns into SEQUENTIAL.
            Playlist.ShuffleMode shuffleMode = getShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF; with no playlist
            // getRepeatMode yields OFF, so the first tap selects ONE_TRACK.
            Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : getRepeatMode();
            if (repeatMode == Playlist.RepeatMode.OFF) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
            } else if (repeatMode == Playlist.RepeatMode.ONE_TRACK) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
            } else if (repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
                setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
            }
        }
    }

    /**
     * True only when the service exists and holds a list that isSameAs ours; the receivers and
     * updateNowPlaying use it so a different list's playback never changes this screen.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.radio_list_options_menu, menu);
        // The share item stays in the menu as an always-visible action with its own icon; when
        // sharing is hidden it is removed.
        if (showShareInMenu) {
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

        // The refresh item is kept only while the list can be refreshed; a spinner requested
        // before the menu existed starts here.
        if (needsRefresh) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (refreshAnimating) {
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
        // Stays false for the shuffle menu items, so those items also reach the superclass
        // handler.
        boolean processed = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                processed = true;
                break;

            // This item only shows a toast; it does not scroll the list.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                processed = true;
                break;

            // Stores the scroll position first, so the list can return to it once the expanded
            // list is shown.
            case R.id.refresh:
            {
                saveListPosition();
                startPlaylistExpansion();

                getAnalyticsEvent();
                getActivityTitleForAnalytics();

                processed = true;
                break;
            }

            case R.id.shuffle_mode_on:
                setPlaylistMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;

            case R.id.shuffle_mode_off:
                setPlaylistMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;

            case R.id.share:
            {
                // Share text in order of preference: the service's now-playing text plus the
                // item's link, then the local current item's details, then the station name.
                String listeningText = "";
                // The service's title is skipped when it is empty or equal to the no_track
                // placeholder, so the placeholder is never shared.
                if (audioService != null && audioService.hasCurrentTrack()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (trackTitle != null && trackTitle.length() > 0 && !trackTitle.equals(getString(R.string.no_track)))
                        listeningText = getString(R.string.listening_to, trackTitle);
                    AudioItem nowPlaying = audioService.getCurrentItem();
                    if (nowPlaying != null && nowPlaying.isLink()) {
                        if (listeningText.length() > 0)
                            listeningText += " ";
                        listeningText += nowPlaying.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != RecyclerView.NO_POSITION) {
                    // Used when nothing is playing but a row is selected; buildListeningText adds
                    // artist, album, year and link.
                    AudioItem item1 = playlist.getCurrentItem();
                    listeningText = buildListeningText(item1);
                }
                // An empty text falls back to the station name resolved from themeColor.
                if (listeningText.length() == 0)
                    listeningText = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeColor));
                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
                startActivity(shareIntent);

                processed = true;
                break;
            }
        }
        return processed || super.onOptionsItemSelected(item);
    }

    /**
     * Builds "title (artist, album, year) link" from whichever parts are non-empty and wraps it in
     * the listening_to string. For title "Song", artist "Band" and year "1999" it yields "Song
     * (Band, 1999)"; with only a title and link URI it yields "Song" plus the URI.
     */
    private String buildListeningText(AudioItem item1) {
        String listeningText = "";
        if (item1 != null) {
            // An item without a title contributes only its URI; an item with neither passes an
            // empty string to the format.
            if (item1.title != null && item1.title.length() > 0) {
                listeningText = item1.title;
                // The bracket is added only when at least one of artist, album or year is
                // non-empty, so a bare title never ends in "()".
                if ((item1.artist != null && item1.artist.length() > 0)
                        || (item1.album != null && item1.album.length() > 0)
                        || (item1.year != null && item1.year.length() > 0)) {
                    listeningText += " (";
                    if (item1.artist != null && item1.artist.length() > 0) {
                        listeningText += item1.artist;
                        if (item1.album != null && item1.album.length() > 0)
                            listeningText += ", " + item1.album;
                        if (item1.year != null && item1.year.length() > 0)
                            listeningText += ", " + item1.year;
                    } else if (item1.album != null && item1.album.length() > 0) {
                        listeningText += item1.album;
                        if (item1.year != null && item1.year.length() > 0)
                            listeningText += ", " + item1.year;
                    } else if (item1.year != null && item1.year.length() > 0) {
                        listeningText += item1.year;
                    }
                    listeningText += ")";
                }

                // Links get their URI appended after the details, separated by one space.
                if (item1.isLink()) {
                    if (listeningText.length() > 0)
                        listeningText += " ";
                    listeningText += item1.uri;
                }
            } else if (item1.uri != null && item1.uri.length() > 0) {
                // No title? Just include link.
                listeningText = item1.uri;
            }
        }

        listeningText = getString(R.string.listening_to, listeningText);
        return listeningText;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Returns from the system write-settings screen. If writing is still not allowed, the
        // waiting request is dropped; otherwise it continues with the storage permission step.
        if (requestCode == WRITE_SETTINGS_REQUEST) {
            if (!canWriteSettings()) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            } else {
                // Both pending fields must be set, since a cancelled dialog may have cleared them
                // before the screen returned.
                if (pendingRequestCode != -1 && pendingTrackIndex != -1)
                    setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public boolean onContextItemSelected(final MenuItem item) {
        // onCreateItemContextMenu puts the list position in the item id and the action in the
        // group id; an id of -1 marks an item from elsewhere.
        int position = item.getItemId();
        if (position == -1)
            // Was not a context menu item? Handle like normal.
            return super.onContextItemSelected(item);

        switch (item.getGroupId()) {
            case SET_RINGTONE:
                // Each sound action needs write-settings access first; when it is missing, the
                // request waits for the settings screen and resumes in onActivityResult.
                if (ringtoneAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_RINGTONE, position);
                    } else {
                        requestWriteSettingsThenSet(SET_RINGTONE, position);
                    }
                }
                break;
            case SET_NOTIFICATION:
                if (notificationAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_NOTIFICATION, position);
                    } else {
                        requestWriteSettingsThenSet(SET_NOTIFICATION, position);
                    }
                }
                break;
            case SET_ALARM:
                if (alarmAllowed) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(SET_ALARM, position);
                    } else {
                        requestWriteSettingsThenSet(SET_ALARM, position);
                    }
                }
                break;
            // Shares a chosen row rather than the current track; a missing item or playlist shows
            // a toast instead of opening the chooser.
            case 4: // Share.
                if (shareAllowed) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem item1 = playlist.getItem(position);
                        if (item1 != null) {
                            String listeningText = buildListeningText(item1);
                            if (listeningText.length() == 0)
                                listeningText = getString(R.string.listening_to, StationNameResolver.getStationName(this, themeColor));

                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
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
            // Remembers the item, and showDialog(3) runs onPrepareDialog, which starts the
            // matching info task.
            case 6: // Track info.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        trackInfoItem = item1;
                        showDialog(3); // Just runs async task to load track info.
                    }
                }
                break;
            // Downloads the item and plays it afterwards. The play command is wrapped in a
            // PendingIntent that the cache service fires when the download ends; only downloadable
            // items that are not live streams qualify.
            case 11: // Cache and play.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        boolean cacheLaterFromStream = false;
                        // Each PendingIntent gets a fresh request code from IdGenerator, because
                        // Android returns an existing PendingIntent for an equal intent with the
                        // same code instead of making a new one.
                        int assignedCode = IdGenerator.nextId();
                        Playlist playlist1 = playlist;
                        String trackTitle = item1.title;
                        Intent play = new Intent("net.mivorio.dev260045.app439106.audio.action.PLAY", null, this, AudioService.class);
                        play.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
                        play.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
                        if (playlist1 != null)
                            play.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_ID", playlist1.id);
                        play.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX", Radio86439_PlaylistManager.getActionPrefix());
                        if (trackTitle != null && !trackTitle.isEmpty())
                            play.putExtra("net.mivorio.dev260045.app439106.extra.TITLE", trackTitle);
                        // A nested PendingIntent lets the player reload this activity's playlist
                        // file when it starts from the finished download.
                        Intent playlistLoadIntent = Radio86439_PlaylistManager.createLoadIntent(this, "Radio86439_playlist.json");
                        play.putExtra("net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));
                        PendingIntent resultIntent = PendingIntent.getService(this, assignedCode, play, 0);
                        if (resultIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD
                            // intent carries the same URI, the auto-play flag and the play
                            // PendingIntent.
                            if (cacheService != null) {
                                cacheService.startDownload(item1.uri, cacheLaterFromStream, true, resultIntent);
                            } else {
                                Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", true);
                                cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY_INTENT", resultIntent);
                                startService(cacheIntent);
                            }

                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // A plain download with auto-play off; as with cache-and-play, live streams and
            // non-downloadable items are ignored.
            case 12: // Download.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null && item1.isDownloadable() && !item1.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.AUTOPLAY", false);
                            startService(cacheIntent);
                        } else {
                            cacheService.download(item1.uri);
                        }
                    }
                }
                break;
            // Cancelling needs the bound service; without it the choice does nothing.
            case 13: // Cancel download.
                if (playlist != null && cacheService != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null)
                        cacheService.cancelDownload(item1.uri);
                }
                break;
            // Group ids 14 and 15 both play the chosen row.
            case 14:
            case 15: // Play.
                playTrack(position);

                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause and stop act only on the row that is current in the list the service is
            // playing; for other rows they do nothing.
            case 16: // Pause.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            case 17: // Stop.
                if (audioService != null && playlist != null
                        && playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                    audioService.playerType = 3;
                    audioService.setRestoreState(false);
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            // On the current row of the active list the player is released as well as the cache
            // progress reset; on other rows only the progress is reset. The rows are redrawn only
            // when something changed.
            case 18: // Stop caching.
                if (audioService != null && playlist != null) {
                    boolean result = false;
                    if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrent(position)) {
                        audioService.playerType = 3;
                        audioService.setRestoreState(false);
                        audioService.releasePlayer();
                        if (cacheService != null) {
                            cacheService.setProgress(playlist.getItemUri(position), 0);
                        }
                        result = true;
                    } else if (cacheService != null) {
                        cacheService.setProgress(playlist.getItemUri(position), 0);
                        result = true;
                    }
                    if (result) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached file through the bound service, or through a DELETE intent when
            // the service is not bound.
            case 19: // Delete download.
                if (playlist != null) {
                    AudioItem item1 = playlist.getItem(position);
                    if (item1 != null) {
                        if (cacheService == null) {
                            Intent cacheIntent = new Intent("net.mivorio.dev260045.app439106.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            cacheIntent.putExtra("net.mivorio.dev260045.app439106.extra.FROM_URI", item1.uri);
                            startService(cacheIntent);
                        } else {
                            cacheService.delete(item1.uri);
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
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Positions that the playlist rejects produce an empty menu.
        if (playlist == null || !playlist.isValidIndex(position))
            return;

        AudioItem item = playlist.getItem(position);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            // Each entry uses the action as group id and the position as item id, the pairing
            // onContextItemSelected decodes.
            menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            // The cache actions that onContextItemSelected handles, offered by the item's cache
            // record.
            addCacheMenuItems(menu, position, item, cacheService, 13, 12, 11, 19, 18);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        // The ringtone entry also needs telephony; notification and alarm entries need only their
        // flag.
        if (ringtoneAllowed && hasTelephony()) {
            menu.add(SET_RINGTONE, position, 0, R.string.audio_context_menu_ringtone);
        }
        if (notificationAllowed) {
            menu.add(SET_NOTIFICATION, position, 0, R.string.audio_context_menu_notification_sound);
        }
        if (alarmAllowed) {
            menu.add(SET_ALARM, position, 0, R.string.audio_context_menu_alarm_sound);
        }
        if (shareAllowed) {
            menu.add(4, position, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    public final void onItemClick(int position) {
        // Negative positions from the adapter are ignored.
        if (position < 0)
            return;

        playTrack(position);

        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Moves the local cursor first, so the row highlight is right even when the service is not yet
     * bound and nothing plays.
     */
    private void playTrack(int position) {
        if (playlist != null)
            playlist.setCurrentIndex(position);
        // The item is read through the adapter; without an adapter or service no intent is sent.
        AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(position) : null;
        if (item != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 3;
            audioService.setRestoreState(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("net.mivorio.dev260045.app439106.extra.TRACK_INDEX", position);
            startService(intent);
            // Clearing the view reference makes updateNowPlaying read the title from the service
            // again, since it only sets the title when this reference is null.
            trackTitleView = null; // Going to update it.
            // An unbound screen binds with the same play intent; onServiceConnected then refreshes
            // the screen, and a bound one refreshes at once.
            if (!serviceBound) {
                bindRequested = true;
                bindService(intent, playConnection, 1);
            } else {
                updateNowPlaying();
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Radio86439_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Radio";
    }

    /**
     * Lower-cases the type name and appends "_event", giving "radio_event".
     */
    private static String getAnalyticsEvent() {

        return "Radio".toLowerCase() + "_event";
    }

    private void setPlayingState(boolean playing) {
        // Only toggle the play/pause buttons if the currently-playing list is the active one.
        playing = playing && isPlaylistActive();
        // Exactly one of play and pause is visible: pause while playing our list, play otherwise.
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (playing) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (playing) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // The receivers registered in onStart use this manager, so it must exist before the first
        // onStart.
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Radio86439_activity_title);

        // Replaces the controls stub with the radio_controls layout; -1 leaves the inflated root
        // with the id from its own layout, and a failed inflate hides the stub.
        ViewStub musicControls = (ViewStub) findViewById(R.id.music_controls);
        if (musicControls != null) {
            musicControls.setLayoutResource(R.layout.radio_controls);
            musicControls.setInflatedId(-1);
            View inflated = musicControls.inflate();
            if (inflated == null) {
                musicControls.setVisibility(View.GONE);
            }
        }

        // Button lookups are cached in their fields; setPlayingState and applyThemeColor find the
        // same views later.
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
        // Rows are stacked vertically; saveListPosition and restoreListPosition read and move this
        // manager's scroll position.
        recyclerView.setLayoutManager(layoutManager);

        // Only the -1 default is replaced, so a value set earlier is kept.
        if (themeColor == -1) {
            themeColor = StationNameResolver.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;
        if (savedInstanceState != null) {
            // Restore your Activity state here.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // The keys read here must match the ones written in onSaveInstanceState exactly,
            // including "LastBad7Html".
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            // A saved item means a track-info fetch was running when the activity was destroyed;
            // gettingTrackInfo records that for the load below.
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");

            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The saved title is put back on screen at once, before the service binds.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null)
                setTrackTitle(statusText);
            // The spinner request and refresh flags are restored before the menu is built, so
            // onCreateOptionsMenu sees them.
            refreshAnimating = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null && savedInstanceState == null) {
            // Auto-play is read only on first creation, not after recreation, so a rotation does
            // not restart the chosen track.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // Don't load the file while the playlist manager is still loading it.
        if (!Radio86439_PlaylistManager.isLoading(this)) {
            // Decided from the track type and file arrays; expandable lists come from the playlist
            // manager, others are built here.
            playlistExpandable = Playlist.isExpandable(this, R.array.Radio86439_track_types, R.array.Radio86439_track_files);
            if (playlistExpandable) {
                // Flag that we need the playlist loaded.
                needsRefresh = true;
                // The max age is 0 when track info was showing or being fetched, otherwise
                // 86400000 ms (24 hours).
                loadPlaylist(showingTrackInfo || gettingTrackInfo ? 0L : 86400000L);
            } else {
                // Read static playlist.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The static list uses the same path, expand mode and repeat mode as
                // startPlaylistExpansion, and its id is the class name, so both routes produce
                // lists with one identity.
                builder.path = "Radio86439/radio_playlist_2";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Radio86439_track_files, R.array.Radio86439_track_titles, R.array.Radio86439_track_descriptions, R.array.Radio86439_track_types);
                resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.id = getClass().getName();
                // The list is ready at once, so the view is filled here and may auto-play if the
                // service is already bound.
                playlist = resourceBuilder.build();
                refreshPlaylistView();
            }
        } else {
            // While the manager is still working, the flags are recomputed only on a fresh start,
            // since a restored state already holds them; an expansion in progress shows the
            // spinner.
            if (savedInstanceState == null)
                needsRefresh = playlistExpandable = Playlist.isExpandable(this, R.array.Radio86439_track_types, R.array.Radio86439_track_files);
            if (Radio86439_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The hardware volume keys then change the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Load any available ads.
        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // The display's current rotation is stored once at creation.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null)
            lastRotation = display.getRotation();

        // -1 makes applyThemeColor take its colours from the toolbar theme until a palette swatch
        // arrives.
        applyThemeColor(-1);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    /**
     * Create track info dialog.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog 2 shows the track details; dialog 3 is the indeterminate progress dialog shown
        // while they load.
        Dialog dialog;
        switch (id) {
            case 2:
                LayoutInflater inflater = LayoutInflater.from(this);
                // The inflated view is kept so onPrepareDialog can fill it and onSaveInstanceState
                // can read its scroll position.
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.support.v7.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Both closing paths reset the flag, so a closed dialog is not
                                // reopened after recreation.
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
                ProgressDialog progressDialog;
                dialog = progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling the progress dialog stops the running task and clears the item so it
                // is not saved as an ongoing fetch; removeDialog discards the managed dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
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

    /**
     * Fill in track info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case 2:
                // Each section below follows one rule: heading, divider line and text are all
                // shown when the text is non-empty and all hidden otherwise.
                if (showingTrackInfo && trackInfoView != null) {
                    // Title.
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    // An empty or missing title is replaced by the track_has_no_title string
                    // rather than hidden.
                    if (textView != null) {
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0)
                            textView.setText(trackInfoTitle);
                        else
                            textView.setText(getString(R.string.track_has_no_title));
                    }

                    // Artist.
                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistHeadingLine = trackInfoView.findViewById(R.id.artist_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistHeading != null) artistHeading.setVisibility(View.VISIBLE);
                        if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistHeading != null) artistHeading.setVisibility(View.GONE);
                        if (artistHeadingLine != null) artistHeadingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Album.
                    View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    View albumHeadingLine = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumHeading != null) albumHeading.setVisibility(View.VISIBLE);
                        if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumHeading != null) albumHeading.setVisibility(View.GONE);
                        if (albumHeadingLine != null) albumHeadingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Year.
                    View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    View yearHeadingLine = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearHeading != null) yearHeading.setVisibility(View.VISIBLE);
                        if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearHeading != null) yearHeading.setVisibility(View.GONE);
                        if (yearHeadingLine != null) yearHeadingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Shoutcast.
                    View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastHeadingLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.VISIBLE);
                        if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastHeading != null) shoutcastHeading.setVisibility(View.GONE);
                        if (shoutcastHeadingLine != null) shoutcastHeadingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }

                    // Description.
                    View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionHeadingLine = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.VISIBLE);
                        if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.VISIBLE);
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            // The scroll is posted so it runs after layout; trackInfoScrollY is 0
                            // for fresh info and the saved offset after recreation.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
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
                        if (descriptionHeading != null) descriptionHeading.setVisibility(View.GONE);
                        if (descriptionHeadingLine != null) descriptionHeadingLine.setVisibility(View.GONE);
                        if (textView != null) textView.setVisibility(View.GONE);
                    }
                }
                break;

            case 3:
                // Preparing the progress dialog starts the fetch; without an item the dialog is
                // removed and a toast explains why.
                if (trackInfoItem != null) {
                    final AudioItem item = trackInfoItem;
                    // Live streams get station info from StreamInfoTask, unless the URI equals
                    // lastBadHtml; then the details show at once with empty station info.
                    if (item.type.isLiveStream()) {
                        if (hasNewHtml(item.uri)) {
                            trackInfoItem = item;
                            StreamInfoTask streamInfoTask = new StreamInfoTask(new Radio86439$15(this, item));
                            trackInfoTask = streamInfoTask;
                            streamInfoTask.execute(item.uri);
                        } else {
                            // No new task needed; show the track info directly.
                            showTrackInfo(item, StationInfo.empty());
                        }
                    } else {
                        trackInfoItem = item;
                        // Asset and URL items share one callback built from this activity and the
                        // item; only the task that reads the data differs.
                        TrackInfoCallback infoHandler = new Radio86439$16(this, item);
                        if (item.isAsset()) {
                            AssetInfoTask assetInfoTask = new AssetInfoTask(infoHandler);
                            trackInfoTask = assetInfoTask;
                            try {
                                // Prefix the playlist's asset folder if there is one.
                                String soundId = item.uri;
                                // Assets live under the playlist's folder when one is set: folder
                                // "radio" and URI "a.mp3" open "radio/a.mp3".
                                String assetFolder = playlist != null ? playlist.folder : null;
                                if (assetFolder != null && !"".equals(assetFolder)) {
                                    soundId = assetFolder + "/" + soundId;
                                }
                                AssetFileDescriptor fd = getAssets().openFd(soundId);
                                assetInfoTask.execute(fd);
                            } catch (IOException e) {
                                e.printStackTrace();
                                trackInfoTask = null;
                                trackInfoItem = null;
                                if (handler != null) {
                                    handler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            removeDialog(3);

                                            showToast(getString(R.string.could_not_load_asset, item.uri));
                                        }
                                    });
                                }
                            }
                        } else {
                            // Any other item is read from its URI by UrlInfoTask.
                            UrlInfoTask urlInfoTask = new UrlInfoTask(infoHandler);
                            trackInfoTask = urlInfoTask;
                            urlInfoTask.execute(item.uri);
                        }
                    }
                } else {
                    // Posted to the handler rather than run directly, so the dialog is removed
                    // outside its own prepare call.
                    if (handler != null) {
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                removeDialog(3);

                                showToast(getString(R.string.could_not_get_track_info));
                            }
                        });
                    }
                }
                break;
        }
    }

    /**
     * One Toast is reused, so a new message replaces the visible one instead of queueing behind
     * it; empty or null messages are dropped.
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
     * Called by the info task callbacks. The fetch state is cleared at once, and the dialog swap
     * is posted to the main thread, where the progress dialog is replaced by the filled detail
     * dialog.
     */
    void showTrackInfo(final AudioItem trackItem, final StationInfo info) {
        // Remove the progress dialog from screen.
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    // The fields are filled before showDialog(2), because onPrepareDialog reads
                    // them during that call.
                    setStationTrackInfo(trackItem, info);
                    // A fresh result starts scrolled to the top; only a restored dialog reuses a
                    // saved offset.
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);

                    hasNewHtml(trackItem.uri);
                }
            });
        }
    }

    private void setStationTrackInfo(AudioItem trackItem, StationInfo info) {
        String shoutcastText;
        // Real station info adds its title under the track title, separated by a blank line, and a
        // five-line block: status, current and unique listeners, peak, max and bitrate.
        if (info != null && info != StationInfo.empty()) {
            String sep = System.getProperty("line.separator");
            if (info.getTitle().length() > 0) {
                trackInfoTitle = trackItem.title + sep + sep + info.getTitle();
            } else {
                trackInfoTitle = trackItem.title;
            }

            // A status of 0 reads as offline; any other value reads as online.
            shoutcastText = getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)
                    + sep
                    + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners)
                    + sep + getString(R.string.metadata_peak_listeners, info.peakListeners)
                    + sep + getString(R.string.metadata_max_listeners, info.maxListeners)
                    + sep + getString(R.string.metadata_bitrate, info.bitrate);
        } else {
            // Without station info the shoutcast text is empty, so onPrepareDialog hides that
            // section.
            trackInfoTitle = trackItem.title;
            // No station info. Probably some other stream.
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are cleared, so their sections are hidden for stream info; the
        // description comes from the item.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = trackItem.description;
    }

    /**
     * False for a null URI or one equal to lastBadHtml; true otherwise.
     */
    private boolean hasNewHtml(String url) {
        return url != null && !url.equals(lastBadHtml);
    }

    /**
     * Returns OFF in every case; PlaylistManagerReceiver applies it to each newly loaded or
     * expanded list, and onClick uses it when there is no playlist.
     */
    private static Playlist.RepeatMode getRepeatMode() {
        return Playlist.RepeatMode.OFF;
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // The playlist's or the service's mode, and SEQUENTIAL when neither exists.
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
     * A preference file separate from getPreferences, which saveListPosition uses; shuffle and
     * repeat modes are written here.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("net.mivorio.dev260045.app439106.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Applies the shuffle mode to the local list and to the service's list, which may be the same
     * object, stores it under "PLAYLIST_MODE", and shows the message only when it is non-empty, so
     * menu calls passing null are silent.
     */
    private void setPlaylistMode(Playlist.ShuffleMode mode, String message) {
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

    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        // Repeat goes through the service's setter, unlike shuffle, which writes the service
        // list's field directly; the mode is stored under "REPEAT_MODE".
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

    /**
     * Looks up the time view on first use and caches it; screens without the view only lose the
     * text.
     */
    private void setTimeText(String s) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(s);
        }
    }

    private void setTrackTitle(String title) {
        // The text is recorded even when no title view exists, so onSaveInstanceState still has
        // it.
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    /**
     * Refreshes title, time, progress loop and buttons only when the service plays this screen's
     * list.
     */
    private void updateNowPlaying() {
        if (audioService != null && isPlaylistActive()) {
            if (audioService.hasCurrentTrack()) {
                // The title is read from the service only when the view reference was cleared, as
                // playTrack and onStop do.
                if (trackTitleView == null) {
                    setTrackTitle(audioService.getNowPlayingText());
                }
                int position = audioService.getPosition();

                if (position != -1) {
                    setTimeText(TimeFormatter.format(position));
                } else {
                    setTimeText("0:00"); // Just in case the time didn't get reset.
                }
                // Starts the one-second progress loop while playing; the loop stops itself once
                // playback stops.
                if (audioService.isPlaying() && currentTimeView != null) {
                    currentTimeView.postDelayed(progressUpdater, 1000L);
                }
            } else {
                setTimeText("0:00"); // Just in case the time didn't get reset.
            }
            // setPlayingState checks isPlaylistActive again, so the buttons show playing only for
            // our list.
            setPlayingState(audioService.isPlaying());
        }
    }

    @Override
    protected void onToolbarSwatchReady(int paletteSwatch, int swatchColor) {

        // -1 means no swatch was found; the controls background is then left as it is.
        if (paletteSwatch != -1) {
            toolbarSwatchColor = paletteSwatch;

            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(toolbarSwatchColor);
            }
        }

        // The swatch text colour, or -1, decides the control tint in applyThemeColor.
        applyThemeColor(swatchColor);
    }

    private void applyThemeColor(int swatchColor) {
        // -1 takes the text colour of the toolbar theme; when that theme attribute resolves to 0,
        // primaryColor keeps its previous value.
        if (swatchColor == -1) {
            int titleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (titleId != 0) {
                swatchColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, titleId));
                primaryColor = swatchColor;
            }
        }
        else {
            primaryColor = swatchColor;
        }
        // The secondary colour starts equal to the primary one and is replaced only when the
        // toolbar theme resolves.
        secondaryColor = primaryColor;
        int secondaryTitleId = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (secondaryTitleId != 0) {
            secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, secondaryTitleId), primaryColor);
        }

        ImageView playImage = (ImageView) findViewById(R.id.play);
        if (playImage != null) {
            // SRC_IN keeps each icon's shape and replaces its colours with the tint.
            playImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseImage = (ImageView) findViewById(R.id.pause);
        if (pauseImage != null) {
            pauseImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(primaryColor);
        }

        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(primaryColor);
        }

        ImageView stopImage = (ImageView) findViewById(R.id.stop);
        if (stopImage != null) {
            stopImage.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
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
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that the activity is being recreated for a configuration change; onPause resets
        // it.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The reachability check uses the shared static checker with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // The candidate parent activities come from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        // Save UI state changes to the savedInstanceState
        super.onSaveInstanceState(savedInstanceState);
        // The item is saved only while a fetch is running, so after recreation onCreate knows a
        // fetch was in progress.
        if (trackInfoItem != null) {
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        savedInstanceState.putString("LastBad7Html", lastBadHtml);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The scroll offset is read from the live dialog view only while it is shown; otherwise
        // the last stored value stays.
        if (showingTrackInfo) {
            if (trackInfoView != null) {
                View scrollView = trackInfoView.findViewById(R.id.scrollview);
                if (scrollView != null) {
                    trackInfoScrollY = scrollView.getScrollY();
                    savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
                }
            }
        }
        // All detail fields are saved even when no dialog shows, so the next detail dialog can be
        // rebuilt without a new fetch.
        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);

        // Spinner and refresh state go under the same keys that onCreate reads back.
        savedInstanceState.putBoolean("StartProgressWhenActionReady", refreshAnimating);
        savedInstanceState.putBoolean("NeedRefreshAction", needsRefresh);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {

        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Each pause stores the scroll position and the playlist's state, so a return to this
        // screen can restore them.
        saveListPosition();

        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Only expandable lists check with the manager when the activity comes back into view.
        if (playlistExpandable) {
            AdManager.resetContentAd();

            // EXPANDED starts a fresh expansion and SAVED reloads the file with a 24-hour max age;
            // any other status leaves the list as it is.
            PlaylistStatus status = Radio86439_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                startPlaylistExpansion();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onStart() {
        super.onStart();
        // Get the current player type set in Preferences.
        playerType = PodcastPreferences.getPlayerType(this);
        // The START intent binds the player without asking it to play; the flag stops a second
        // bind until onStop clears it.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent playIntent = new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, this, AudioService.class);
            playIntent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 3);
            bindService(playIntent, playConnection, 1);
        }
        // BIND_AUTO_CREATE creates the cache service if it is not running yet.
        if (!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }

        // The player receiver listens for state, title, position, track and error broadcasts and
        // is registered only once per start.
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

        // The ringtone receiver listens for the RINGTONE_SET and ERROR results that follow a
        // SetRingtoneService request.
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET");
            filter.addAction("net.mivorio.dev260045.app439106.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Five playlist-manager results are covered: loaded, not loaded, saved, expanded and
        // error.
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Refreshes the screen from a service that is already bound; when the bind is new,
        // onServiceConnected does it instead.
        updateNowPlaying();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Only save if the playlist manager is not already saving.
        if (playlistExpandable && !Radio86439_PlaylistManager.isSaving(this)) {
            // Sends the list to the manager to write to its file, so a later load can reuse it.
            savePlaylistFile();
        }

        // Cancelling before unbinding stops the task's loop from reaching the cache service after
        // the binding ends.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Resetting bindRequested lets the next onStart bind again.
        if (serviceBound) {
            unbindService(playConnection);
            serviceBound = false;
            bindRequested = false;
        }
        if (cacheBound) {
            unbindService(cacheConnection);
            cacheBound = false;
        }
        // Receivers are unregistered and their fields set to null so onStart registers fresh ones.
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
        // May or may not need to be rebuilt.
        trackTitleView = null;
        seekBar = null;
        // Collapses the spinner and clears the pending flag, so nothing waits for the menu while
        // stopped.
        stopRefreshAnimation();
    }

    @Override
    public void onDestroy() {
        // A running track-info task is cancelled so its callback does not post to a destroyed
        // activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        super.onDestroy();
    }

    /**
     * Saves the list through the manager under the file name that loadPlaylist reads.
     */
    private void savePlaylistFile() {
        Intent save = new Intent("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.action.SAVE", null, this,
                Radio86439_PlaylistManager.class);
        save.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86439_playlist.json");

        // Set reference to the playlist to save.
        Radio86439_PlaylistManager.setCurrentPlaylist(playlist);
        // The list is handed over through the manager's static field before the service starts, so
        // the service reads this list rather than an older one.
        startService(save);
    }

    private void refreshPlaylistView() {

        // Called before the view exists, it does nothing.
        if (recyclerView == null) {
            return;
        }

        // The first call creates the adapter with this activity as click and context-menu
        // listener; later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new AudioListAdapter(this, this, this, playlist, R.layout.audio_list_row_radio86439));
        } else {
            AudioListAdapter adapter = (AudioListAdapter) recyclerView.getAdapter();
            if (adapter != null)
                adapter.setPlaylist(playlist);
        }

        // The scroll position is restored after the adapter change, so the stored row is found in
        // the new data.
        restoreListPosition();
        if (playlist != null && audioService != null) {
            // Auto-play starts the requested track only when the player is stopped, or paused on
            // another list; an active track is never interrupted. The request is dropped either
            // way.
            if (autoPlayTrack >= 0) {
                boolean listValid = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listValid)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // Without an explicit track the list plays track 0 only when autoPlayPending is
                // set.
                if (!autoPlayPending) {
                    return;
                }
                boolean listValid = playlist.isSameAs(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !listValid)) {
                    playTrack(0);
                }
            }
            // Both auto-play requests end here once the list and service were both present.
            autoPlayPending = false;
        }
    }

    /**
     * Hands the new playlist to the service, keeping the service's current track if both lists are the same.
     */
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            // With no list on the service, the new list is handed over without touching its
            // current index.
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // The comparison is against the playlist field, which the callers have already set
                // to newPlaylist. When contents differ and the service's list is a different list,
                // the method returns without giving anything to the service.
                if (!audioPlaylist.hasSameContent(playlist)) {
                    if (!audioPlaylist.isSameAs(newPlaylist)) {
                        return;
                    }
                    // Same list, new content: the service list's current index is kept when it
                    // still points at the service's current item.
                    int audioListCurIndex = audioPlaylist.getCurrentIndex();
                    // Otherwise the current item is looked up in the new list, by item first and
                    // by URI second. Example: the item was at 4 and is now at 6, so the new list's
                    // current index becomes 6.
                    if (audioListCurIndex == RecyclerView.NO_POSITION ||
                            !AudioItem.same(audioPlaylist.getItem(audioListCurIndex), audioService.getCurrentItem())) {
                        // Use current track.
                        AudioItem audioItem = audioService.getCurrentItem();
                        if (audioItem != null) {
                            audioListCurIndex = newPlaylist.indexOf(audioItem);
                            if (audioListCurIndex == -1) {
                                audioListCurIndex = newPlaylist.indexOfUri(audioItem.uri);
                            }
                        } else {
                            audioListCurIndex = -1;
                        }
                    }
                    // An index the new list rejects leaves its current index unchanged.
                    if (newPlaylist.isValidIndex(audioListCurIndex)) {
                        newPlaylist.setCurrentIndex(audioListCurIndex);
                    }
                }
                // The new list takes over the player's state, so the screen shows the same playing
                // or paused status.
                newPlaylist.playerState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 3;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The request codes are the SET_* action ids sent by setSoundWithPermission; a grant goes
        // on with the waiting position, and a refusal only clears it.
        switch (requestCode) {
            case SET_RINGTONE:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                } // else Permission denied!
                break;
            case SET_NOTIFICATION:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                } // else Permission denied!
                break;
            case SET_ALARM:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsSound(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                } // else Permission denied!
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // The waiting request is cleared after every answer, including codes passed to the
        // superclass.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Maps a RingtoneManager type to its display name; any other type throws
     * IllegalArgumentException.
     */
    private String getSoundTypeName(int type) {
        int resourceId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE: resourceId = R.string.ringtone; break;
            case RingtoneManager.TYPE_NOTIFICATION: resourceId = R.string.notification_sound; break;
            case RingtoneManager.TYPE_ALARM: resourceId = R.string.alarm_sound; break;
            default: throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(resourceId);
    }

    /**
     * True only when the external storage state is MEDIA_MOUNTED; read-only or missing storage
     * counts as not mounted.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    private boolean canWriteSettings() {
        // From API 23 writing system settings needs a separate user grant; earlier versions report
        // true.
        if (Build.VERSION.SDK_INT >= 23) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing telephony manager counts as having telephony; only PHONE_TYPE_NONE counts as
        // none.
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Asks the manager to rebuild the list from the resource arrays and save it afterwards. The
     * answer arrives as PLAYLIST_EXPANDED or ERROR, and both stop the spinner started here.
     */
    private void startPlaylistExpansion() {

        // Set playlist parameters.
        Intent expand = new Intent("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Radio86439_PlaylistManager.class);
        // The empty list handed to the manager carries the same path, modes and id as the static
        // list built in onCreate; the shuffle mode is taken from the current list.
        Playlist.PlaylistBuilder builder;
        builder = new Playlist.PlaylistBuilder(this);
        builder.path = "Radio86439/radio_playlist_2";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        Playlist.ShuffleMode shuffleMode = getShuffleMode();
        builder.shuffleMode = shuffleMode;
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.id = this.getClass().getName();
        Radio86439_PlaylistManager.setCurrentPlaylist(builder.build());

        // Add file & title resource references.
        expand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILES_RES_ID", R.array.Radio86439_track_files);
        // Resource ids are sent rather than array contents; the manager reads the arrays itself.
        expand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TITLES_RES_ID", R.array.Radio86439_track_titles);
        expand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Radio86439_track_descriptions);
        expand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Radio86439_track_types);

        expand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.FILENAME", "Radio86439_playlist.json");
        // The manager saves the expanded list itself, which is why the PLAYLIST_EXPANDED handler
        // does not call savePlaylistFile.
        expand.putExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expand);

        startRefreshAnimation();
    }

    /**
     * The refresh item's expanded action view serves as the spinner; without the item only the
     * pending flag is set for onCreateOptionsMenu.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
            pending = false;
        } else {
            // Start it once the menu item exists.
            pending = true;
        }
        // True means the spinner is wanted but not yet shown; once the item exists and expands,
        // the flag drops to false.
        refreshAnimating = pending;
    }

    /**
     * Collapses the spinner when the item exists and always clears the pending flag.
     */
    private void stopRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
        }
        refreshAnimating = false;
    }

    /**
     * Stores the request first, because the permission answer arrives later in
     * onRequestPermissionsResult or through the rationale dialog's buttons.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {

        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        // When storage permission is missing, a rationale dialog appears first if the system asks
        // for one; otherwise the permission is requested at once.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {

            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {

                // Yes requests the permission with the stored code; No, any other button or
                // cancelling clears the waiting request.
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Radio86439.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });

            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            // With permission already granted the sound is set at once and the waiting request
            // cleared; unknown codes do nothing.
            switch (requestCode) {
                case SET_RINGTONE:
                    setAsSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case SET_NOTIFICATION:
                    setAsSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case SET_ALARM:
                    setAsSound(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * Stores the request and offers to open the system write-settings screen for this package;
     * onActivityResult resumes the request when the screen returns.
     */
    private void requestWriteSettingsThenSet(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The system's manage-write-settings screen; the package URI opens the
                        // page for this app.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:net.mivorio.dev260045.app439106"));
                        startActivityForResult(intent, WRITE_SETTINGS_REQUEST);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        // Any answer other than Yes drops the waiting request.
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingRequestCode = -1;
                pendingTrackIndex = -1;
            }
        });
    }

    /**
     * Both buttons share one listener, which tells them apart by its which argument; dismissing
     * the dialog calls the cancel listener instead.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener buttonListener, DialogInterface.OnCancelListener cancelEvent) {
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.yes, buttonListener)
                .setNegativeButton(android.R.string.no, buttonListener)
                .setOnCancelListener(cancelEvent)
                .create()
                .show();
    }

    /**
     * Checks in order: storage mounted, playlist present, valid index, not a live stream, and
     * telephony when the type is a ringtone; each failure shows its own toast.
     */
    private void setAsSound(int index, int type) {
        // Need external storage for saving sound files.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem item = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        // Cannot set live stream.
                        String typeName = getSoundTypeName(type);
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream, typeName),
                                Toast.LENGTH_LONG).show();
                    } else {
                        if (hasTelephony() || type != RingtoneManager.TYPE_RINGTONE) {
                            // SetRingtoneService receives the item, the playlist folder for asset
                            // paths and the RingtoneManager type; it reports back by broadcast to
                            // SetRingtoneReceiver.
                            Intent save = new Intent(this, SetRingtoneService.class);
                            save.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_ITEM", item);
                            save.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                            save.putExtra("net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(save);
                        } else {
                            // Cannot set a ringtone on a device without telephony.
                            Toast.makeText(this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG).show();
                        }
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
            String typeName = getSoundTypeName(type);
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage, typeName),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Reconciles cache records with the playlist off the main thread and returns whether any
     * record changed; onPostExecute then redraws the rows. The activity field must be set before
     * execute.
     */
    final class CacheSyncTask extends AsyncTask {
        Radio86439 activity;

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean result = false;
            // Both the playlist and the bound cache service must exist; otherwise the result is
            // false and nothing is changed.
            if (activity.playlist != null && activity.cacheService != null) {
                // The first flag decides whether cached files are kept, the second whether queued
                // downloads are started.
                boolean onWiFi = NetworkState.isCachingEnabled();
                boolean downloadQueued = NetworkState.isPreCachingEnabled();
                if (activity.audioService != null) {
                    // Play-state mirroring below applies only when the service plays this
                    // activity's list; otherwise the now-playing item is an AudioItem.empty
                    // placeholder.
                    boolean playlistPlaying = activity.playlist.isSameAs(activity.audioService.getPlaylist());
                    AudioItem nowPlayingItem = playlistPlaying
                            ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int cnt = activity.playlist.size();
                    // The loop checks isCancelled on each item, so onStop's cancel stops it
                    // between items.
                    for (int j = 0; j < cnt && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        boolean nowPlayingThis = item.isSameTrack(nowPlayingItem);
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            // A record marked cached stays complete only when the first flag is on
                            // and its file exists in the cache directory; otherwise it is marked
                            // incomplete.
                            if (cacheItem.cached) {
                                boolean download = onWiFi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                download = download && new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists();
                                if (!download) {
                                    activity.cacheService.setComplete(uri, false);
                                    result = true;
                                }
                            } else {
                                // Complete downloads only--not ones currently being downloaded.
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A finished download not yet marked cached becomes complete
                                    // when its file exists and the first flag is on; otherwise its
                                    // state goes back to NONE.
                                    boolean download = onWiFi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    download = download && new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists();
                                    if (download) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }

                            CacheItem.CacheState cacheState = cacheItem.state;

                            // Queued records start downloading only when the second flag is on and
                            // the item can be downloaded.
                            if (downloadQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                // Streams cannot be downloaded.
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.cacheService.download(item.uri);
                                }
                            }
                            else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING)) {
                                // Non-current item still in a play state? Set it to stopped.
                                boolean stop = !playlistPlaying || !nowPlayingThis;
                                // A playing or streaming record that is not the current track of
                                // the active list is marked STOPPED.
                                if (stop) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STOPPED);
                                    result = true;
                                }
                            }
                        }
                        // Mirror the player state on the current track.
                        if (playlistPlaying && nowPlayingThis) {
                            // The current track's record follows the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged otherwise.
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    activity.cacheService.setState(uri, CacheItem.CacheState.PLAYING);
                                }
                                result = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.cacheService.setState(uri, CacheItem.CacheState.PAUSED);
                                result = true;
                            }
                        }
                    }
                }
                else {
                    // Without the player service the same file checks run, but no play states are
                    // touched.
                    int cnt = activity.playlist.size();
                    for (int j = 0; j < cnt && !isCancelled(); ++j) {
                        AudioItem item = activity.playlist.getItem(j);
                        if (item == null)
                            continue;

                        String uri = item.uri;
                        if (activity.cacheService.contains(uri)) {
                            CacheItem cacheItem = activity.cacheService.getItem(uri);
                            boolean downloadsAllowed = cacheItem.cached;
                            if (downloadsAllowed) {
                                boolean download = onWiFi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                download = download && new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists();
                                if (!download) {
                                    activity.cacheService.setComplete(uri, false);
                                    result = true;
                                }
                            } else {
                                if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean download = onWiFi && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0;
                                    download = download && new File(activity.cacheService.getDirectory(), cacheItem.fileName).exists();
                                    if (download) {
                                        activity.cacheService.setComplete(uri, true);
                                    } else {
                                        activity.cacheService.setState(uri, CacheItem.CacheState.NONE);
                                    }
                                    result = true;
                                }
                            }
                        }
                    }
                }
            }
            else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }
            return result;
        }

        @Override
        protected final void onPostExecute(Object object) {
            // The result comes back as a Boolean; rows are redrawn only when something changed and
            // the task was not cancelled.
            boolean update = (Boolean) object;
            if (!isCancelled() && update) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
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

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String receivedAction = intent.getAction();
            if (!"net.mivorio.dev260045.app439106.SetRingtoneService.RINGTONE_SET".equals(receivedAction)) {
                "net.mivorio.dev260045.app439106.SetRingtoneService.ERROR".equals(receivedAction);
            }
        }

    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Dispatches the playlist manager's broadcasts by action; PLAYLIST_SAVED needs no
            // work.
            String receivedAction = intent.getAction();
            if ("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(receivedAction)) {
                // Computed before the list is replaced: true when the service has no list or plays
                // one that isSameAs the current one, which decides whether the service gets the
                // new list below.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                // The modes are captured from the old list before the swap, so the user's shuffle
                // choice survives a reload; repeat goes back to OFF.
                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio86439_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    // Merging first keeps the service's current track on the new list before the
                    // view and the file are refreshed.
                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();
                    // A loaded list is written back through the manager straight away.
                    savePlaylistFile();
                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                    updateNowPlaying();
                    // After a load onto a paused player of this list, the time starts blinking
                    // again.
                    boolean isPaused = audioService != null && isPlaylistActive() && audioService.getState() == AudioService.PlaybackState.Paused;
                    if (isPaused) {
                        if (titleBlinker != null)
                            titleBlinker.start();
                    }
                }
            }
            else if ("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(receivedAction)) {
                // Nothing was loaded, so the list is rebuilt from the resource arrays instead.
                startPlaylistExpansion();

            }
            else if ("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(receivedAction)) {
                // The expanded list is handled like a loaded one, but it is not saved here because
                // the manager saves it after expanding.
                boolean playing = audioService != null
                        && (audioService.getPlaylist() == null || audioService.getPlaylist().isSameAs(playlist));

                Playlist.RepeatMode savedRepeatMode = getRepeatMode();
                Playlist.ShuffleMode savedShuffleMode = getShuffleMode();

                Playlist currentPlaylist = Radio86439_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    playlist = currentPlaylist;
                    playlist.repeatMode = savedRepeatMode;
                    playlist.shuffleMode = savedShuffleMode;

                    mergeServicePlaylist(playlist);

                    refreshPlaylistView();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 3;
                    }
                }
                // The spinner stops even when the manager returns no list.
                stopRefreshAnimation();
            }
            else if ("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(receivedAction)) {
            }
            else if ("net.mivorio.dev260045.app439106.Radio86439.PlaylistManager.broadcast.ERROR".equals(receivedAction)) {
                // The status extra holds a PlaylistStatus name; only ERROR_EXPANDING gets a
                // reaction, stopping the spinner.
                String status = intent.getStringExtra("net.mivorio.dev260045.app439106.PlaylistManager.extra.STATUS");
                if (status != null) {
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

                    switch (playlistStatus) {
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

    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Mirrors player broadcasts into the title, time, seek bar, buttons and rows.
            String receivedAction = intent.getAction();
            if (!isPlaylistActive())
                // Do not change title or playback state of audio service which is not from our active list.
                return;

            if ("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED".equals(receivedAction)) {
                String stateName = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.STATE");
                intent.getIntExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", 0);

                // The state extra holds a PlaybackState name and is turned back into the enum
                // here.
                switch (AudioService.PlaybackState.valueOf(stateName)) {
                    // Preparing shows the new title and the pause button, stops blinking and
                    // resets the time to 0:00 before playback starts.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingState(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }

                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setTimeText("0:00");
                        break;
                    case Playing:
                        // updateNowPlaying restarts the one-second progress loop for the newly
                        // playing track.
                        updateNowPlaying();
                        setPlayingState(true);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        break;
                    case Stopped:

                        // On Stopped the seek bar is looked up again, because onStop clears the
                        // field.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setTimeText("0:00");
                        setPlayingState(false);

                        if (titleBlinker != null && currentTimeView != null) {
                            titleBlinker.stop();
                            currentTimeView.setVisibility(View.VISIBLE);
                        }
                        // The title is cleared on stop unless it shows the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Paused:

                        // A pause shows the play button and starts blinking the time.
                        setPlayingState(false);

                        if (titleBlinker != null) {
                            titleBlinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // After any state change the rows are redrawn, so each row's state indicator
                // follows the player.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED".equals(receivedAction)) {
                if (seekBar != null) {
                    // SEEK_POSITION carries the position in milliseconds, 0 when missing; it goes
                    // to the seek bar and the time text.
                    int millis = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(millis);
                    setTimeText(TimeFormatter.format(millis));
                } else {
                    final int millis = intent.getIntExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", 0);
                    setTimeText(TimeFormatter.format(millis));
                }
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(receivedAction)) {
                // Current title changed.
                String title = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT");
                // An empty title becomes the no_track placeholder; a real title is blanked while
                // the player is stopped and the screen shows other text, so a stopped player keeps
                // a blank title.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped
                            && statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED".equals(receivedAction)) {
            }
            else if ("net.mivorio.dev260045.app439106.broadcast.ERROR".equals(receivedAction)) {
                // Error messages from the player are shown in the title view; a missing message
                // leaves the title unchanged.
                final String message = intent.getStringExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

}
