/*
 * Runs playback for one playlist at a time with a fresh MediaPlayer per track, driven by start
 * intents and by bound screens. Play requests for another playlist are parked in restoreState,
 * pendingPlaylistId and pendingIndex. They wait until a playlist manager hands the loaded playlist
 * over through the static entry points, which post to the main-thread handler. Preparation is
 * asynchronous: play(int) sets Preparing and onPrepared starts playback and the once-a-second
 * position updates. Every failure goes through fail, which stops playback before the ERROR
 * broadcast.
 */
package net.mivorio.dev260045.app439106;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * <p>Plays the tracks of a playlist with Android's MediaPlayer. Screens bind to it to hand it
 * their playlist and read its state, and start it with the play, pause, stop, previous and next
 * actions.</p>
 * <p>Every change is sent as a local broadcast: STATE_CHANGED, POSITION_CHANGED (every second
 * while playing), NOW_PLAYING_TEXT_CHANGED, TRACK_CHANGED and ERROR.</p>
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    public enum PlaybackState {
        Preparing, Playing, Paused, Stopped
    }

    private static final String ACTION_PLAY = "net.mivorio.dev260045.app439106.audio.action.PLAY";
    private static final String ACTION_PAUSE = "net.mivorio.dev260045.app439106.audio.action.PAUSE";
    private static final String ACTION_STOP = "net.mivorio.dev260045.app439106.audio.action.STOP";
    private static final String ACTION_PREVIOUS = "net.mivorio.dev260045.app439106.audio.action.PREVIOUS";
    private static final String ACTION_NEXT = "net.mivorio.dev260045.app439106.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "net.mivorio.dev260045.app439106.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "net.mivorio.dev260045.app439106.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "net.mivorio.dev260045.app439106.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "net.mivorio.dev260045.app439106.extra.PLAYLIST_MANAGER_PREFIX";
    private static final String EXTRA_TITLE = "net.mivorio.dev260045.app439106.extra.TITLE";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "net.mivorio.dev260045.app439106.extra.PLAYLIST_LOAD_INTENT";

    /**
     * The running service, which the playlist managers' threads hand their playlists to.
     */
    private static volatile AudioService instance;

    /**
     * The player type the clients last gave; it is sent with every state change.
     */
    public int playerType;

    /**
     * Bound to the main looper, so position updates and handed-over playlists run on the same
     * thread as the service's lifecycle and start commands.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
    private LocalBroadcastManager broadcastManager;
    private MediaPlayer player;
    private Playlist playlist;
    private AudioItem currentItem;
    private PlaybackState state = PlaybackState.Stopped;
    private String nowPlayingText = "";
    private boolean streaming;

    /**
     * Set while a play request waits for its playlist to be loaded; a client clears it so that
     * the service does not start that track later on its own.
     */
    private boolean restoreState;
    /**
     * The playlist id and index of the waiting request; they count only while restoreState is
     * true.
     */
    private String pendingPlaylistId;
    private int pendingIndex;
    private BroadcastReceiver managerReceiver;

    /**
     * Reposts itself every 1000 ms and stops on its own once the state is no longer Playing. Pause
     * and closePlayer also remove it, so a later post does not start a second chain.
     */
    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (state == PlaybackState.Playing) {
                Intent intent = new Intent("net.mivorio.dev260045.app439106.broadcast.POSITION_CHANGED");
                intent.putExtra("net.mivorio.dev260045.app439106.extra.SEEK_POSITION", getPosition());
                broadcast(intent);
                handler.postDelayed(this, 1000);
            }
        }
    };

    /**
     * Called on a playlist manager's thread with a playlist it has loaded.
     */
    static void onPlaylistLoaded(Playlist playlist) {
        playlistReady(playlist);
    }

    /**
     * Called on a playlist manager's thread with the playlist it has just expanded, as it was
     * before expanding.
     */
    static void onPlaylistExpanded(Playlist playlist) {
        playlistReady(playlist);
    }

    private static void playlistReady(final Playlist playlist) {
        final AudioService service = instance;
        // With no running service or no playlist the hand-over is dropped.
        if (service != null && playlist != null) {
            service.handler.post(new Runnable() {
                @Override
                public void run() {
                    service.playWaitingTrack(playlist);
                }
            });
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        instance = this;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // A start intent without the extra keeps the last player type.
            playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
            String action = intent.getAction();
            if (ACTION_PLAY.equals(action)) {
                play(intent);
            } else if (ACTION_PAUSE.equals(action)) {
                // A pause while preparing or already paused is ignored.
                if (state == PlaybackState.Playing) {
                    handler.removeCallbacks(positionUpdater);
                    player.pause();
                    setState(PlaybackState.Paused);
                }
            } else if (ACTION_STOP.equals(action)) {
                releasePlayer();
                // stopSelf ends the service only once no screen is bound to it.
                stopSelf();
            } else if (ACTION_PREVIOUS.equals(action)) {
                // With no playlist, -1 is passed and play(int) fails with the no-playlist error.
                play(playlist != null ? playlist.previous() : -1);
            } else if (ACTION_NEXT.equals(action)) {
                play(playlist != null ? playlist.next(Playlist.AdvanceReason.MANUAL) : -1);
            }
        }
        // START_NOT_STICKY: if the system kills the service, it is not restarted to redeliver a
        // command.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        // Drops the position updater and any handed-over playlist still queued on the handler.
        handler.removeCallbacksAndMessages(null);
        if (player != null) {
            player.release();
            player = null;
        }
        stopWaiting();
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    /**
     * Plays the track at the intent's index, resuming it if it is the paused track. A request
     * for a playlist the service does not hold, as sent when a download finishes, waits for the
     * playlist manager to load that playlist.
     */
    private void play(Intent intent) {
        // Without an index extra the playlist's current index is used, or -1 when there is no
        // playlist.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist != null ? playlist.getCurrentIndex() : -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
            waitForPlaylist(intent, playlistId, index);
        } else if (state == PlaybackState.Paused && playlist != null && currentItem.isSameTrack(playlist.getItem(index))) {
            playlist.setCurrentIndex(index);
            player.start();
            setState(PlaybackState.Playing);
            handler.post(positionUpdater);
        } else {
            play(index);
        }
    }

    private void waitForPlaylist(Intent intent, String playlistId, int index) {
        // A newer request replaces a waiting one, dropping its receiver first so two receivers are
        // never registered.
        stopWaiting();
        pendingPlaylistId = playlistId;
        pendingIndex = index;
        restoreState = true;
        String title = intent.getStringExtra(EXTRA_TITLE);
        if (title != null) {
            setNowPlayingText(title);
        }
        String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
        // Without a prefix no receiver is registered, and a playlist that never loads leaves the
        // request waiting.
        if (prefix != null) {
            // The manager reports a playlist it could not load; the request then ends in ERROR.
            managerReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Once a client has cleared restoreState, a load failure no longer turns into
                    // an error.
                    if (restoreState) {
                        stopWaiting();
                        fail(getString(R.string.error_no_playlist));
                    }
                }
            };
            IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastManager.registerReceiver(managerReceiver, filter);
        }
        // Without a load intent the request waits for a playlist manager to report a playlist
        // through onPlaylistLoaded or onPlaylistExpanded.
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        if (loadIntent != null) {
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled load intent ends the wait at once with the no-playlist error.
                stopWaiting();
                fail(getString(R.string.error_no_playlist));
            }
        }
    }

    /**
     * Plays the waiting request's track once its playlist arrives, if the playlist holds it.
     */
    private void playWaitingTrack(Playlist loaded) {
        // A playlist with another id, or one too short for the index, leaves the request waiting
        // unchanged.
        if (restoreState && pendingPlaylistId != null && pendingPlaylistId.equals(loaded.id)
                && loaded.isValidIndex(pendingIndex)) {
            int index = pendingIndex;
            stopWaiting();
            // The loaded playlist replaces the held one before play(index), which reads its item
            // from it.
            playlist = loaded;
            play(index);
        }
    }

    private void stopWaiting() {
        restoreState = false;
        pendingPlaylistId = null;
        if (managerReceiver != null) {
            broadcastManager.unregisterReceiver(managerReceiver);
            managerReceiver = null;
        }
    }

    /**
     * Starts the track at the index from the beginning; without a playlist or such a track the
     * service stops with an ERROR broadcast.
     */
    private void play(int index) {
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(playlist == null ? R.string.error_no_playlist : R.string.error_no_track));
            return;
        }
        // Releasing the old player here, rather than through releasePlayer, avoids a Stopped
        // broadcast between two tracks.
        closePlayer();
        // The current index is set before preparing, so a list row can show Preparing as playing
        // at once.
        playlist.setCurrentIndex(index);
        currentItem = item;
        // An item without a title shows its uri; e.g. an empty title with uri "a.mp3" shows
        // "a.mp3".
        setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);
        broadcast(new Intent("net.mivorio.dev260045.app439106.broadcast.TRACK_CHANGED"));
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        try {
            setDataSource(player, item);
            // Preparing is set only once the data source is accepted; onPrepared then moves to
            // Playing.
            setState(PlaybackState.Preparing);
            player.prepareAsync();
        } catch (IOException e) {
            fail(getString(R.string.error_error_opening_track, item.title));
        }
    }

    /**
     * Points the player at the item: a file that the shared cache holds is played from there, an
     * asset is read from the app's assets under the playlist folder, anything else is played from
     * its uri over the network.
     */
    private void setDataSource(MediaPlayer player, AudioItem item) throws IOException {
        // The cache is asked first, so any item with a downloaded file plays locally, whatever its
        // type.
        String cachedFile = AudioCacheService.getCachedFile(item.uri);
        if (cachedFile != null) {
            player.setDataSource(cachedFile);
            streaming = false;
        } else if (item.isAsset()) {
            String path = item.uri;
            if (playlist.folder != null && !"".equals(playlist.folder)) {
                // E.g. folder "music" and uri "a.mp3" give the asset path "music/a.mp3"; an empty
                // or null folder leaves the uri as it is.
                path = playlist.folder + "/" + path;
            }
            AssetFileDescriptor fd = getAssets().openFd(path);
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
            // The descriptor can be closed right away because MediaPlayer no longer needs it once
            // setDataSource returns.
            fd.close();
            streaming = false;
        } else {
            player.setDataSource(item.uri);
            streaming = true;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mp.start();
        setState(PlaybackState.Playing);
        handler.post(positionUpdater);
    }

    /**
     * Moves on by the playlist's repeat and shuffle modes, or stops at the end of the list.
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        handler.removeCallbacks(positionUpdater);
        // -1 from next, or a missing playlist, releases the player and broadcasts Stopped.
        int next = playlist != null ? playlist.next(Playlist.AdvanceReason.COMPLETED) : -1;
        if (next == -1) {
            releasePlayer();
        } else {
            play(next);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail(getString(R.string.error_error_opening_track, currentItem != null ? currentItem.title : ""));
        // Returning true marks the error handled, so MediaPlayer does not call onCompletion
        // afterwards and the playlist does not advance.
        return true;
    }

    private void fail(String message) {
        // Releasing first means receivers see Stopped and an empty now-playing text before the
        // ERROR broadcast.
        releasePlayer();
        Intent intent = new Intent("net.mivorio.dev260045.app439106.broadcast.ERROR");
        intent.putExtra("net.mivorio.dev260045.app439106.extra.ERROR_MESSAGE", message);
        broadcast(intent);
    }

    private void closePlayer() {
        handler.removeCallbacks(positionUpdater);
        if (player != null) {
            player.release();
            player = null;
        }
    }

    /**
     * Stops and releases the player, leaving no current track.
     */
    public void releasePlayer() {
        closePlayer();
        currentItem = null;
        streaming = false;
        setNowPlayingText("");
        setState(PlaybackState.Stopped);
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // The playlist keeps a copy of the state because AudioListAdapter reads playerState
            // from it to mark the current row.
            playlist.playerState = newState;
        }
        Intent intent = new Intent("net.mivorio.dev260045.app439106.broadcast.STATE_CHANGED");
        intent.putExtra("net.mivorio.dev260045.app439106.extra.STATE", newState.name());
        intent.putExtra("net.mivorio.dev260045.app439106.extra.PLAYER_TYPE", playerType);
        broadcast(intent);
    }

    private void setNowPlayingText(String text) {
        nowPlayingText = text;
        Intent intent = new Intent("net.mivorio.dev260045.app439106.broadcast.NOW_PLAYING_TEXT_CHANGED");
        intent.putExtra("net.mivorio.dev260045.app439106.extra.NOW_PLAYING_TEXT", text);
        broadcast(intent);
    }

    private void broadcast(Intent intent) {
        // Every broadcast carries CATEGORY_DEFAULT, so a receiver's filter must list that
        // category, as the one built in waitForPlaylist does.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.sendBroadcast(intent);
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPreviousAction() {
        return ACTION_PREVIOUS;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Swapping the playlist leaves the current player and item alone; previous, next and later
     * plays use the new list.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    public PlaybackState getState() {
        return state;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    /**
     * True while a track is playing or being prepared to play.
     */
    public boolean isPlaying() {
        return state == PlaybackState.Playing || state == PlaybackState.Preparing;
    }

    /**
     * True when the current track comes over the network rather than from a local file.
     */
    public boolean isStreaming() {
        return streaming;
    }

    public boolean hasCurrentTrack() {
        return currentItem != null;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /**
     * The position in the current track in milliseconds, or -1 while there is none to read.
     */
    public int getPosition() {
        // The position is read only in prepared states; during Preparing or Stopped the result is
        // -1.
        if (player != null && (state == PlaybackState.Playing || state == PlaybackState.Paused)) {
            return player.getCurrentPosition();
        }
        return -1;
    }

    /**
     * The title of the current track, or an empty text when nothing is playing.
     */
    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        // Without a playlist the mode is dropped.
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
    }

    /**
     * A client passes false when it takes over playback, so that a play request still waiting
     * for its playlist is dropped.
     */
    public void setRestoreState(boolean restore) {
        restoreState = restore;
    }
}
