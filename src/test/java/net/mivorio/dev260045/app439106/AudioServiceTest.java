/*
 * Drives AudioService with playback intents under Robolectric's MediaPlayer shadow. setUp gives
 * each URI fake media 1000 ms long with no preparation delay, so no audio is fetched. A receiver
 * turns each broadcast into a short string in events. send starts an intent, clears events and
 * runs Host, so events then hold only what that intent caused. idle clears events and advances the
 * main looper's clock, so position updates and track ends happen on demand. setUp also gives the
 * service a two-track playlist titled A and B, and the tests check the exact order of the
 * broadcasts.
 */
package net.mivorio.dev260045.app439106;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String APP = "net.mivorio.dev260045.app439106.";
    private static final String[] URIS = {"http://localhost:8000/files/a.mp3", "http://localhost:8000/files/b.mp3"};

    private final Host host = new Host();
    /** The broadcasts received: each state by name, POSITION n, TRACK, TEXT t and ERROR m. */
    private final List<String> events = new ArrayList<>();
    /**
     * Created through Host.service, not bound, so tests call its methods directly while the
     * intents go through Host.
     */
    private AudioService service;
    private Playlist playlist;

    @Before
    public void setUp() {
        for (String uri : URIS) {
            // Media info is looked up by data source, so the player only knows these two URIs; a
            // later addMediaInfo for the same URI replaces the entry.
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        }
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"STATE_CHANGED", "POSITION_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "TRACK_CHANGED", "ERROR"}) {
            filter.addAction(APP + "broadcast." + name);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips the shared prefix, so the action names below are compared without it.
                String action = intent.getAction().substring((APP + "broadcast.").length());
                if (action.equals("STATE_CHANGED")) {
                    events.add(intent.getStringExtra(APP + "extra.STATE"));
                } else if (action.equals("POSITION_CHANGED")) {
                    // The default of -2 shows up as "POSITION -2" if the extra is missing, which
                    // no test expects.
                    events.add("POSITION " + intent.getIntExtra(APP + "extra.SEEK_POSITION", -2));
                } else if (action.equals("NOW_PLAYING_TEXT_CHANGED")) {
                    events.add("TEXT " + intent.getStringExtra(APP + "extra.NOW_PLAYING_TEXT"));
                } else if (action.equals("ERROR")) {
                    events.add("ERROR " + intent.getStringExtra(APP + "extra.ERROR_MESSAGE"));
                } else {
                    events.add("TRACK");
                }
            }
        }, filter);
        service = host.service(AudioService.class);
        // Each array holds one value per track, in the order of URIS.
        playlist = new Playlist.PlaylistBuilder("list", null)
                .setItems(URIS, new String[]{"A", "B"}, new String[]{"", ""}, new String[]{"file", "link"}).build();
        service.setPlaylist(playlist);
    }

    private void send(String action, int index) {
        Intent intent = new Intent(action, null, Host.app(), AudioService.class);
        // A negative index sends no TRACK_INDEX extra, which the pause, next, previous and stop
        // actions do not need.
        if (index >= 0) {
            intent.putExtra(APP + "extra.TRACK_INDEX", index);
        }
        Host.app().startService(intent);
        // Clearing after startService is enough, since startService only queues the intent and
        // every broadcast comes during host.run.
        events.clear();
        host.run();
    }

    private void idle(int millis) {
        events.clear();
        // idleFor moves the looper's clock forward and runs everything that falls due, such as the
        // position timer and the end of a track.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playsPausesResumesStopsAndSteps() {
        // A 10000 ms track, so one second of play and one second of pause end well before the
        // track does.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[0]), new ShadowMediaPlayer.MediaInfo(10000, 0));
        send(service.getPlayAction(), 0);
        assertEquals("[TEXT A, TRACK, Preparing, Playing, POSITION 0]", events.toString());
        assertTrue(service.isPlaying() && service.isStreaming());
        idle(1000);
        assertEquals("[POSITION 1000]", events.toString());
        send(service.getPauseAction(), -1);
        assertEquals("[Paused]", events.toString());
        assertEquals(AudioService.PlaybackState.Paused, playlist.playerState);
        idle(1000);
        // The position stays at 1000 through a second of pause, and resuming reports that same
        // position.
        assertEquals(1000, service.getPosition());
        send(service.getPlayAction(), 0);
        assertEquals("[Playing, POSITION 1000]", events.toString());

        // Each change of track broadcasts the new text first, then TRACK, then the player states
        // from Preparing to Playing.
        send(service.getNextAction(), -1);
        assertEquals("[TEXT B, TRACK, Preparing, Playing, POSITION 0]", events.toString());
        assertTrue(service.getCurrentItem().isSameTrack(playlist.getItem(1)) && playlist.isCurrent(1));
        send(service.getPreviousAction(), -1);
        assertEquals("A", service.getNowPlayingText());
        send(service.getStopAction(), -1);
        // Stopping clears the now-playing text to empty before Stopped, and without a track the
        // position is -1.
        assertEquals("[TEXT , Stopped]", events.toString());
        assertFalse(service.hasCurrentTrack());
        assertEquals(-1, service.getPosition());
    }

    @Test
    public void endedTrackIsFollowedByRepeatAndShuffleModes() {
        // Starting on B, the last track, with ALL_TRACKS: after its 1000 ms it wraps round to A.
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        send(service.getPlayAction(), 1);
        idle(1000);
        assertTrue(events.contains("TEXT A") && service.isPlaying());
        // ONE_TRACK starts A again when it ends.
        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        idle(1000);
        assertTrue(events.contains("TEXT A") && service.isPlaying());
        // With repeat off, A is followed by B, and B, the last track, ends in Stopped.
        service.setRepeatMode(Playlist.RepeatMode.OFF);
        idle(1000);
        assertTrue(events.contains("TEXT B"));
        idle(1000);
        assertEquals("Stopped", events.get(events.size() - 1));
        assertTrue(service.isStopped());

        // With shuffle on, the test expects the track after B to be A.
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        send(service.getPlayAction(), 1);
        idle(1000);
        assertTrue(events.contains("TEXT A") && service.isPlaying());
    }

    @Test
    public void badIndexAndFailingSourcesEndInError() {
        // Index 5 lies outside the two-track list: playback stops, the text is cleared and "No
        // such track" is reported.
        send(service.getPlayAction(), 5);
        assertEquals("[TEXT , Stopped, ERROR No such track]", events.toString());

        // The shadow throws this when the URI is set as data source, which the service reports as
        // "Error opening A".
        ShadowMediaPlayer.addException(DataSource.toDataSource(URIS[0]), new IOException("refused"));
        send(service.getPlayAction(), 0);
        assertEquals("ERROR Error opening A", events.get(events.size() - 1));

        ShadowMediaPlayer.MediaInfo broken = new ShadowMediaPlayer.MediaInfo(1000, 0);
        // An error with what=1 and extra=0 at 500 ms into playback: a failure during play is
        // reported with the same "Error opening" message as a failure to open.
        broken.scheduleErrorAtOffset(500, 1, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(URIS[1]), broken);
        send(service.getPlayAction(), 1);
        idle(500);
        assertEquals("[TEXT , Stopped, ERROR Error opening B]", events.toString());
    }

    @Test
    public void playRequestForAnotherPlaylistLoadsItFirst() throws Exception {
        Playlist saved = new Playlist.PlaylistBuilder("net.mivorio.dev260045.app439106.Radio86430", null)
                .setItems(URIS, new String[]{"A", "B"}, null, null).build();
        // Saves the playlist under its id through the playlist manager service and waits until the
        // manager reports SAVED.
        Radio86430_PlaylistManager.setCurrentPlaylist(saved);
        Host.app().startService(PlaylistManagerTest.intent("SAVE")
                .putExtra(PlaylistManagerTest.EXTRA + "FILENAME", "Radio86430_playlist.json"));
        host.until(() -> Radio86430_PlaylistManager.readStatus(Host.app()) == PlaylistStatus.SAVED);

        Host.app().startService(playIntent(saved.id, "Radio86430_playlist.json"));
        // The service has no playlist with that id, so it fires the load intent, takes the loaded
        // list and plays index 1, the URI of B.
        host.until(() -> service.isPlaying() && service.getPlaylist().isSameAs(saved));
        assertEquals(URIS[1], service.getCurrentItem().uri);

        events.clear();
        Host.app().startService(playIntent("another", "none.json"));
        // An unknown id whose file cannot be loaded ends in the error "No playlist" instead of
        // playback.
        host.until(() -> events.contains("ERROR No playlist"));
    }

    private Intent playIntent(String playlistId, String filename) {
        Intent load = Radio86430_PlaylistManager.createLoadIntent(Host.app(), filename);
        return new Intent(service.getPlayAction(), null, Host.app(), AudioService.class)
                .putExtra(APP + "extra.TRACK_INDEX", 1)
                .putExtra(APP + "extra.PLAYLIST_ID", playlistId)
                .putExtra(APP + "extra.PLAYLIST_MANAGER_PREFIX", Radio86430_PlaylistManager.getActionPrefix())
                .putExtra(APP + "extra.TITLE", "B")
                .putExtra(APP + "extra.PLAYLIST_LOAD_INTENT",
                        PendingIntent.getService(Host.app(), filename.hashCode(), load, PendingIntent.FLAG_IMMUTABLE));
    }
}
