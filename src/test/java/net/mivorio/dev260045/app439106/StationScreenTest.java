/*
 * Drives the station screen Radio86430 under Robolectric the way a user reaches it: open()
 * resolves the launcher activity from the package manager, taps the first station and builds the
 * activity that tap started. Before each test, setUp clears the static current playlist and the
 * shared cache entry, gives every media source a 10-second length and registers the audio and
 * cache services with the host, and tearDown undoes this. The helpers that act on the screen
 * (click, option, choose, answer, idle) end with host.run(). The tests then read views, menus,
 * dialogs, toasts, broadcasts and the services' own state.
 */
package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.app.ActivityClient;
import android.app.Dialog;
import android.app.IActivityClientController;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import server.StationServer;

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The station screen's jobs, each from the home screen as the app opens the station. */
@RunWith(RobolectricTestRunner.class)
public class StationScreenTest {
    /**
     * Prefix of the playlist manager's broadcast actions; listen() registers MANAGER plus a suffix
     * and records only the suffix.
     */
    private static final String MANAGER = "net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.broadcast.";
    private static final String LIVE = "http://localhost:8000/stream";
    /**
     * File URLs on port 8000, the port the tests' servers bind; the same strings key the cache
     * service's items and the media shadows' data sources.
     */
    private static final String TRACK1 = "http://localhost:8000/files/track1.mp3";
    private static final String TRACK2 = "http://localhost:8000/files/track2.mp3";

    /**
     * JUnit builds a new instance for every test, so each test gets its own host and its own
     * receiver list.
     */
    private final Host host = new Host();
    /**
     * Every receiver that listen() adds, kept so that tearDown can unregister it.
     */
    private final List<BroadcastReceiver> receivers = new ArrayList<>();
    private ActivityController<Radio86430> controller;
    private Radio86430 screen;
    private StationServer station;

    @Before
    public void setUp() {
        // Both calls reset static state, so a playlist or cache entry left by an earlier test in
        // the same process would otherwise carry into this one.
        Radio86430_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.putCache(AudioCacheService.SHARED_CACHE_FILE, null);
        // Every media source prepares at once (delay 0) and lasts 10000 ms, so idling 1000 ms into
        // playback shows 0:01.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Both services are registered before any screen opens, the audio service under its START
        // action.
        host.bindable(new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, app(), AudioService.class));
        host.bindable(new Intent(app(), AudioCacheService.class));
    }

    @After
    public void tearDown() {
        // Receivers go first: theirs call menu() on the screen, which close() is about to destroy.
        for (BroadcastReceiver receiver : receivers) {
            LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        }
        close();
        host.stopAll();
        // Only the tests that read a station status page start a station server.
        if (station != null) {
            station.stop();
        }
    }

    /** Opens the station from the home screen, as the launcher starts the app. */
    private void open() throws Exception {
        // The home activity is found as the launcher would find it, from the MAIN/LAUNCHER filter
        // of this package, not by class name.
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app().getPackageName());
        ResolveInfo launcher = app().getPackageManager().resolveActivity(main, 0);
        Activity home = Robolectric.buildActivity(
                Class.forName(launcher.activityInfo.name).asSubclass(Activity.class), main).setup().get();
        ListView list = (ListView) home.findViewById(R.id.station_list);
        // Position 0 is the first station, the one these tests cover.
        list.performItemClick(list.getChildAt(0), 0, 0);
        // Robolectric lists the start twice, as started and as started for a result.
        shadowOf(home).getNextStartedActivityForResult();
        // The intent that home started goes to the new activity unchanged, and setup() takes it
        // through create, start and resume.
        controller = Robolectric.buildActivity(Radio86430.class, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
    }

    /** Opens the station and runs the app until its list shows the playlist. */
    private void openLoaded() throws Exception {
        open();
        // Three rows are Live, Track 1 and Track 2.
        host.until(() -> list().getChildCount() == 3);
    }

    private void close() {
        if (controller != null) {
            // Nulling the controller makes a second close() do nothing, as when a test closes
            // part-way and tearDown closes again.
            controller.pause().stop().destroy();
            controller = null;
        }
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    /**
     * Joins the text of one view of every row on screen, each followed by ';': with Track 1
     * playing, R.id.row_state gives ";Playing;;" for the three rows.
     */
    private String rows(int id) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < list().getChildCount(); i++) {
            text.append(((TextView) list().getChildAt(i).findViewById(id)).getText()).append(';');
        }
        return text.toString();
    }

    private String text(int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private int visibility(int id) {
        return screen.findViewById(id).getVisibility();
    }

    private void click(int id) {
        screen.findViewById(id).performClick();
        host.run();
    }

    /**
     * Advances the paused main looper's clock by millis, running whatever falls due in that time,
     * then lets the host run.
     */
    private void idle(int millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    private Menu menu() {
        // The options menu lives on the screen's toolbar, so it is read from there.
        return ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu();
    }

    private void option(int id) {
        menu().performIdentifierAction(id, 0);
        host.run();
    }

    /** The item of a row's context menu (long press) with this title, or null. */
    private MenuItem contextItem(int row, int title) {
        // Builds the row's context menu as a long press would, by asking the row to fill a fresh
        // builder; matching is by title text, so an item the screen leaves out gives null, which
        // tests use to check that it is not offered.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int title) {
        // The item goes straight to the activity's handler, as if the user had picked it.
        screen.onContextItemSelected(contextItem(row, title));
        host.run();
    }

    /** The text of a view of the latest dialog, or null while it has none shown. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that is gone or hidden counts as none, and so does a view that is missing or
        // not VISIBLE: a hidden status field on a file row reads as null.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    /**
     * Closes the info dialog with OK. Android prepares a managed dialog whenever it shows it,
     * Robolectric only when it creates it: the closed one is dropped so that the next is prepared.
     */
    private void closeInfo() {
        answer(DialogInterface.BUTTON_POSITIVE);
        screen.removeDialog(2);
    }

    /** Taps a button of the latest dialog. */
    private void answer(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        host.run();
    }

    private String shared() {
        // Each call takes the next started intent, so calls must match the share actions one for
        // one and in order.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    /** Records the broadcasts by the last part of their action, and whether the spinner shows then. */
    private void listen(final List<String> events, String... actions) {
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories only matches a filter holding all of them; adding
        // DEFAULT lets broadcasts carrying it through.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps the part after the last dot, e.g. MANAGER + "PLAYLIST_SAVED" gives
                // "PLAYLIST_SAVED", and adds " spinning" when the refresh item's action view is
                // expanded as the broadcast arrives.
                events.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1)
                        + (menu().findItem(R.id.refresh).isActionViewExpanded() ? " spinning" : ""));
            }
        };
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
        receivers.add(receiver);
    }

    @Test
    public void firstStartExpandsAndSavesThePlaylistAndTheNextStartLoadsIt() throws Exception {
        final List<String> events = new ArrayList<>();
        // listen() comes after open() because its receiver reads the screen's menu; the asserted
        // list shows that the first broadcast still arrives after open() returns.
        open();
        listen(events, MANAGER + "PLAYLIST_LOADED", MANAGER + "PLAYLIST_NOT_LOADED", MANAGER + "PLAYLIST_EXPANDED",
                MANAGER + "PLAYLIST_SAVED");
        host.until(() -> events.contains("PLAYLIST_SAVED"));
        // With no saved file the load fails while the spinner shows, then the playlist is expanded
        // and saved.
        assertEquals("[PLAYLIST_NOT_LOADED spinning, PLAYLIST_EXPANDED, PLAYLIST_SAVED]", events.toString());
        assertEquals("Live;Track 1;Track 2;", rows(R.id.row_title));
        assertTrue(app().getFileStreamPath("Radio86430_playlist.json").exists());

        // The receiver from the first open stays registered; it reads the screen field, which the
        // second open() replaces, so it then sees the new screen's menu.
        close();
        host.run();
        events.clear();
        open();
        host.until(() -> events.contains("PLAYLIST_LOADED") && list().getChildCount() == 3);
        // The second start loads the saved file and does not expand the playlist again.
        assertFalse(events.contains("PLAYLIST_EXPANDED"));
        assertEquals("Live;Track 1;Track 2;", rows(R.id.row_title));
    }

    @Test
    public void tappedRowPlaysAndTheControlsFollowTheService() throws Exception {
        openLoaded();
        AudioService service = host.service(AudioService.class);
        // Row 1 is Track 1; row 0 is Live.
        list().getChildAt(1).performClick();
        host.run();
        assertEquals("Track 1", text(R.id.track_title));
        assertEquals(View.GONE, visibility(R.id.play));
        assertEquals(View.VISIBLE, visibility(R.id.pause));
        assertEquals(";Playing;;", rows(R.id.row_state));
        idle(1000);
        assertEquals("0:01", text(R.id.time_current));

        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, visibility(R.id.play));
        assertEquals(";Paused;;", rows(R.id.row_state));
        // From the paused track, next and prev each move one track, and afterwards the service is
        // playing again.
        click(R.id.next);
        assertEquals("Track 2", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Track 1", text(R.id.track_title));
        assertTrue(service.isPlaying());

        click(R.id.stop);
        assertTrue(service.isStopped());
        // Stop puts the title back to the no-track text and the time back to 0:00.
        assertEquals(screen.getString(R.string.no_track), text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // Play starts the list's current track again. The screen looked its seek bar up on the stop,
        // and from then on it follows the position.
        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        click(R.id.play);
        assertEquals("Track 1", text(R.id.track_title));
        idle(1000);
        assertTrue(seekBar.getProgress() > 0);
        click(R.id.stop);
        assertEquals(0, seekBar.getProgress());
    }

    @Test
    public void shuffleAndRepeatReachTheServicesPlaylist() throws Exception {
        openLoaded();
        // The service's own Playlist is held, so its mode fields are read directly after each tap.
        Playlist playlist = host.service(AudioService.class).getPlaylist();
        assertEquals(3, playlist.size());
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        // Repeat goes round OFF, ONE_TRACK, ALL_TRACKS, OFF, while shuffle flips between SHUFFLE
        // and SEQUENTIAL.
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        // A second tap goes on from the mode the playlist has.
        click(R.id.indicator_shuffle);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        click(R.id.indicator_repeat);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);

        // The menu options set a mode outright, whatever mode the playlist had.
        option(R.id.shuffle_mode_off);
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, playlist.shuffleMode);
        option(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlist.repeatMode);
        option(R.id.shuffle_mode_on);
        assertEquals(Playlist.ShuffleMode.SHUFFLE, playlist.shuffleMode);
        option(R.id.repeat_mode_single);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, playlist.repeatMode);
        option(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, playlist.repeatMode);
    }

    @Test
    public void trackInfoShowsTheStationsStatusOrTheFilesTags() throws Exception {
        // Port 8000 matches the track URLs, and the Live row's status is read from this server's
        // status page.
        station = StationServer.start(8000);
        // Metadata is keyed by the URL with an empty header map; Track 2 gets an exception
        // instead, which the screen turns into a toast.
        DataSource file = DataSource.toDataSource(TRACK1, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
        ShadowMediaMetadataRetriever.addMetadata(file, MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException());
        openLoaded();

        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.shoutcast_text) != null);
        // The song title comes from the status page, which cycles the three files every 15 seconds
        // (5 + 4 + 6), so only its start is fixed.
        assertTrue(dialogText(R.id.title_text).startsWith("Live\n\nThe Stand-ins - Silence, Part "));
        // Nothing has connected to /stream, so the server counts no listeners.
        assertTrue(dialogText(R.id.shoutcast_text).contains("Listeners: 0 (0 unique)"));
        assertTrue(dialogText(R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
        // The station row hides the file tag fields, and the file row below hides the status
        // field.
        assertNull(dialogText(R.id.artist_text));
        closeInfo();

        choose(1, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.artist_text) != null);
        assertEquals("The Stand-ins", dialogText(R.id.artist_text));
        assertEquals("Quiet Hours", dialogText(R.id.album_text));
        assertEquals("2001", dialogText(R.id.year_text));
        assertNull(dialogText(R.id.shoutcast_text));
        assertEquals("The first recorded show", dialogText(R.id.description_text));
        closeInfo();

        choose(2, R.string.audio_context_menu_track_info);
        // This failure reaches the user only as a toast, so the wait is on the toast.
        host.until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("No track info found for Track 2", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sharesTheTrackFromTheMenuAndFromARow() throws Exception {
        openLoaded();
        option(R.id.share);
        // Before any tap the menu shares row 0, the station.
        assertEquals("Listening to Live", shared());
        choose(1, R.string.audio_context_menu_share);
        assertEquals("Listening to Track 1", shared());
        // The sound items are switched off: the row menu does not offer them.
        assertNull(contextItem(1, R.string.audio_context_menu_ringtone));
        assertNull(contextItem(1, R.string.audio_context_menu_notification_sound));
        assertNull(contextItem(1, R.string.audio_context_menu_alarm_sound));
        list().getChildAt(2).performClick();
        host.run();
        option(R.id.share);
        // Once Track 2 has been tapped, the menu's share text also carries the file's URL.
        assertEquals("Listening to Track 2 " + TRACK2, shared());
    }

    @Test
    public void rowMenuDownloadsCancelsPlaysCachedDeletesAndResets() throws Exception {
        final CountDownLatch release = new CountDownLatch(1);
        // Only this server answers on port 8000 in this test, and it holds every file download
        // half-done.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 8000), 0);
        server.createContext("/files/", exchange -> {
            // Declares 2 MiB plus 1000 bytes (2098152), sends the first 2097152 and then waits up
            // to 10 s on the latch, so the cache item stays DOWNLOADING until the latch is
            // released.
            exchange.sendResponseHeaders(200, 2 * 1024 * 1024 + 1000);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[2 * 1024 * 1024]);
                out.flush();
                release.await(10, TimeUnit.SECONDS);
                out.write(new byte[1000]);
            } catch (InterruptedException e) {
                // The handler may only throw IOException, so an interrupt is wrapped in one.
                throw new IOException(e);
            }
        });
        server.start();
        try {
            openLoaded();
            AudioCacheService cache = host.service(AudioCacheService.class);
            AudioService player = host.service(AudioService.class);
            // Delete is offered only for a cached track, and Download only while no download of it
            // runs.
            assertNull(contextItem(1, R.string.audio_context_menu_delete));
            choose(1, R.string.audio_context_menu_download);
            host.until(() -> cache.getItem(TRACK1).state == CacheItem.CacheState.DOWNLOADING);
            assertNull(contextItem(1, R.string.audio_context_menu_download));
            choose(1, R.string.audio_context_menu_cancel_download);
            // The state reads CANCELLED as soon as the cancel has been handled, before the server
            // lets go of the body.
            assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(TRACK1).state);
            release.countDown();
            // The downloader stopped itself for the cancel and ends once its queue is done.
            host.until(() -> !host.isRunning(FileDownloader.class));
            assertTrue(shadowOf(cache).isForegroundStopped());

            choose(1, R.string.audio_context_menu_play_cached);
            host.until(() -> cache.isCached(TRACK1) && player.isPlaying());
            // Not streaming shows that the player took the cached file rather than the URL.
            assertFalse(player.isStreaming());
            assertEquals("Track 1", text(R.id.track_title));

            // The path is read before the delete, while the cache still knows it.
            String path = cache.getPath(TRACK1);
            choose(1, R.string.audio_context_menu_delete);
            host.until(() -> !cache.isCached(TRACK1));
            assertFalse(new File(path).exists());

            // With progress set to 42, reset must bring it back to 0 and also stop the player.
            cache.setProgress(TRACK1, 42);
            choose(1, R.string.audio_context_menu_reset_track);
            assertEquals(0, cache.getItem(TRACK1).progress);
            assertTrue(player.isStopped());
        } finally {
            // Port 8000 is freed even when an assertion fails, since other tests bind it.
            server.stop(0);
        }
    }

    @Test
    public void refreshExpandsAgainWithTheSpinnerAndUpGoesHome() throws Exception {
        openLoaded();
        MenuItem refresh = menu().findItem(R.id.refresh);
        menu().performIdentifierAction(R.id.refresh, 0);
        // The spinner shows as soon as refresh is chosen and is collapsed again once the refresh
        // is done.
        assertTrue(refresh.isActionViewExpanded());
        host.until(() -> !refresh.isActionViewExpanded());
        assertEquals("Live;Track 1;Track 2;", rows(R.id.row_title));

        // Android's part: it takes the screen's request to go up to its parent.
        final List<Intent> up = new ArrayList<>();
        // ActivityClient's controller is static; this proxy records the intent passed to
        // navigateUpTo (its second argument) and answers every other call with null, and the real
        // controller is put back in finally so later tests keep it.
        IActivityClientController system = ActivityClient.setActivityClientController((IActivityClientController) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{IActivityClientController.class},
                (proxy, method, args) -> method.getName().equals("navigateUpTo") ? up.add((Intent) args[1]) : null));
        try {
            shadowOf(screen).clickMenuItem(android.R.id.home);
        } finally {
            ActivityClient.setActivityClientController(system);
        }
        // Up leads to HomeActivity, the screen's parent.
        assertEquals(HomeActivity.class.getName(), up.get(0).getComponent().getClassName());
    }

    @Test
    public void failedPlaybackAndStationInfoAreShownAndABadStationIsNotAskedAgain() throws Exception {
        // Only Track 2's source fails to open, with an IOException.
        ShadowMediaPlayer.addException(DataSource.toDataSource(TRACK2), new IOException("refused"));
        openLoaded();
        list().getChildAt(2).performClick();
        host.run();
        // The failure shows in the track title and leaves the play button showing.
        assertEquals("Error opening Track 2", text(R.id.track_title));
        assertEquals(View.VISIBLE, visibility(R.id.play));

        // No server listens on port 8000 yet, so the status request fails and only the station's
        // title shows.
        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertEquals("Live", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        closeInfo();
        // The server is up now, yet the status field stays hidden: after the failure the screen
        // does not ask this station again.
        station = StationServer.start(8000);
        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertNull(dialogText(R.id.shoutcast_text));
    }
}
