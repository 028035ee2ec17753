/*
 * Checks behaviour that varies between station screens, each opened the way a user opens it: from
 * HomeActivity's list, through the activity start that list records, with the audio and cache
 * services made bindable through Host. Each test loops over the screens that share a rule and
 * calls open for each one, which first closes the previous screen and its services so every
 * station starts from the same state. Playback runs on ShadowMediaPlayer with fixed media info and
 * tags come from ShadowMediaMetadataRetriever; outcomes are read from the latest toast, the latest
 * dialog or the next started activity. The playlist rows are the live stream, Track 1 and Track 2,
 * so row indexes 0 to 2 name them.
 */
package net.mivorio.dev260045.app439106;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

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

import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import server.StationServer;

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The rules that station screens handle otherwise than Radio86430 (StationScreenTest), each tried
 * on every screen that has it, opened from the home screen as the app opens it.
 */
@RunWith(RobolectricTestRunner.class)
public class StationRulesTest {
    /**
     * The live address appears in shared text; the two track addresses key the metadata the tests
     * register. Nothing serves them unless a test starts StationServer on port 8000.
     */
    private static final String LIVE = "http://localhost:8000/stream";
    private static final String TRACK1 = "http://localhost:8000/files/track1.mp3";
    private static final String TRACK2 = "http://localhost:8000/files/track2.mp3";

    /**
     * Replaced on every open, so services bound for one station do not carry into the next.
     */
    private Host host = new Host();
    private ActivityController<? extends Activity> controller;
    private Activity screen;
    /**
     * Set only by a test that starts the server; tearDown stops it.
     */
    private StationServer station;

    @Before
    public void setUp() {
        // Every data source reports a duration of 10000 ms and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
    }

    @After
    public void tearDown() {
        // Closes the last screen and its services first, then the server if one was started.
        close();
        if (station != null) {
            station.stop();
        }
    }

    /** Opens the station from the home screen and runs the app until its list shows the playlist. */
    private void open(Class<? extends Activity> station) throws Exception {
        close();
        host = new Host();
        // Puts null under the shared cache file, so no cache left by the previous station is used.
        AudioCacheService.putCache(AudioCacheService.SHARED_CACHE_FILE, null);
        // The audio service is registered with its START action so the screen can bind it.
        host.bindable(new Intent("net.mivorio.dev260045.app439106.audio.action.START", null, app(), AudioService.class));
        host.bindable(new Intent(app(), AudioCacheService.class));
        // Toast and dialog shadows are global, so without a reset a station would read the toast
        // or dialog of the one before.
        ShadowToast.reset();
        ShadowDialog.reset();
        Activity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
        ListView stations = (ListView) home.findViewById(R.id.station_list);
        // The row index is the class name's position in activity_000_classes; the home list is
        // expected to follow that array's order.
        int at = Arrays.asList(app().getResources().getStringArray(R.array.activity_000_classes)).indexOf(station.getName());
        stations.performItemClick(stations.getChildAt(at), at, at);
        // Robolectric lists the start twice, as started and as started for a result.
        shadowOf(home).getNextStartedActivityForResult();
        // Builds the station with the exact intent the home screen started.
        controller = Robolectric.buildActivity(station, shadowOf(home).getNextStartedActivity()).setup();
        screen = controller.get();
        // Three rows mean the playlist has loaded.
        host.until(() -> list().getChildCount() == 3);
    }

    private void close() {
        if (controller != null) {
            // Runs the lifecycle down to destroy before host.stopAll ends the services.
            controller.pause().stop().destroy();
            controller = null;
        }
        host.stopAll();
    }

    private RecyclerView list() {
        return (RecyclerView) screen.findViewById(R.id.recycler);
    }

    private void idle(int millis) {
        // Advances the main looper clock, then lets the host run whatever became due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
        host.run();
    }

    /** The item of a row's context menu (long press) with this title, or null. */
    private MenuItem contextItem(int row, int title) {
        // Building the context menu directly takes the place of a long press on that row.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list().getChildAt(row).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by displayed title, so the string resource decides which item is found.
            if (menu.getItem(i).getTitle().toString().equals(screen.getString(title))) {
                return menu.getItem(i);
            }
        }
        return null;
    }

    private void choose(int row, int title) {
        // If the row has no such entry, the null item is passed on as is.
        screen.onContextItemSelected(contextItem(row, title));
        host.run();
    }

    /** Closes the info dialog with OK and drops it, so that the next one is prepared (see StationScreenTest). */
    private void closeInfo() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        screen.removeDialog(2);
    }

    /** The text of a view of the latest dialog, or null while it has none shown. */
    private String dialogText(int id) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dismissed dialog counts as none and a hidden view reads as null, so a missing field
        // and a missing dialog look the same.
        View view = dialog != null && dialog.isShowing() ? dialog.findViewById(id) : null;
        return view != null && view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    private String shared() {
        // Consumes the next started activity, so each call reads a new share intent.
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    private int timeVisibility() {
        return screen.findViewById(R.id.time_current).getVisibility();
    }

    /** Where Radio86430 reports that no info was found, these show the file's own title and description. */
    @Test
    public void aFileWhoseTagsCannotBeReadShowsItsTitleAndDescriptionWithoutAnError() throws Exception {
        // Reading Track 2's tags throws; the other addresses have no tags registered.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException());
        for (Class<? extends Activity> station : Arrays.<Class<? extends Activity>>asList(
                Radio86424.class, Radio86433.class, Radio86436.class, Radio86439.class, Radio86442.class,
                Radio86444.class, Radio86449.class, Radio86457.class, Radio86460.class, Radio86463.class,
                Radio86469.class, Radio86472.class, Radio86475.class, Radio86480.class, Radio86485.class,
                Radio86490.class, Radio86493.class, Radio86495.class, Radio86497.class, Radio86498.class,
                Radio86501.class)) {
            open(station);
            // Row 2 is Track 2.
            choose(2, R.string.audio_context_menu_track_info);
            host.until(() -> dialogText(R.id.title_text) != null);
            String name = station.getSimpleName();
            // The screen's name is the assertion message, so a failure names the station.
            assertEquals(name, "Track 2", dialogText(R.id.title_text));
            assertEquals(name, "The second recorded show, shared by its address", dialogText(R.id.description_text));
            assertNull(name, dialogText(R.id.artist_text));
            // These screens must show no toast at all.
            assertNull(name, ShadowToast.getTextOfLatestToast());
        }
    }

    /** These report a file whose tags cannot be read with a message of their own, and show no dialog. */
    @Test
    public void aFileWhoseTagsCannotBeReadIsReportedWithAToast() throws Exception {
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(TRACK2, new HashMap<String, String>()),
                new IllegalArgumentException());
        // Keeps the screens in insertion order, each mapped to the toast text it is expected to
        // show.
        Map<Class<? extends Activity>, String> messages = new LinkedHashMap<>();
        messages.put(Radio86482.class, "Unable to get track info");
        messages.put(Radio86500.class, "Error getting track info");
        messages.put(Radio86502.class, "This track has no title");
        messages.put(Radio166063.class, "Unable to get track info");
        for (Map.Entry<Class<? extends Activity>, String> entry : messages.entrySet()) {
            open(entry.getKey());
            choose(2, R.string.audio_context_menu_track_info);
            // Toasts were reset in open, so this wait ends only on this screen's toast.
            host.until(() -> ShadowToast.getTextOfLatestToast() != null);
            assertEquals(entry.getKey().getSimpleName(), entry.getValue(), ShadowToast.getTextOfLatestToast());
            assertNull(entry.getKey().getSimpleName(), dialogText(R.id.title_text));
        }
    }

    /** Radio86430 blinks the time while paused; these blink it while playing and hold it on pause. */
    @Test
    public void theTimeBlinksWhilePlayingAndHoldsStillOnPause() throws Exception {
        for (Class<? extends Activity> station : Arrays.<Class<? extends Activity>>asList(Radio86442.class, Radio86497.class)) {
            open(station);
            // Row 1 is Track 1, which the media shadow prepares with its fixed 10000 ms duration.
            list().getChildAt(1).performClick();
            host.run();
            // At 500 ms into playback the time is hidden and at 1000 ms shown again, so it flips
            // every half second while playing.
            idle(500);
            assertEquals(station.getSimpleName(), View.INVISIBLE, timeVisibility());
            idle(500);
            assertEquals(station.getSimpleName(), View.VISIBLE, timeVisibility());

            screen.findViewById(R.id.pause).performClick();
            host.run();
            // The visibility at the moment of pause must then stay unchanged for the next full
            // second.
            int paused = timeVisibility();
            idle(500);
            assertEquals(station.getSimpleName(), paused, timeVisibility());
            idle(500);
            assertEquals(station.getSimpleName(), paused, timeVisibility());
        }
    }

    /** Radio86430 adds the address of a link when sharing; these add that of a live stream instead. */
    @Test
    public void sharingAddsTheAddressOfALiveStreamButNotOfALink() throws Exception {
        for (Class<? extends Activity> station : Arrays.<Class<? extends Activity>>asList(Radio86444.class, Radio86469.class)) {
            open(station);
            ((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().performIdentifierAction(R.id.share, 0);
            // The live row is current right after opening, so toolbar share names it and adds its
            // address.
            assertEquals(station.getSimpleName(), "Listening to Live " + LIVE, shared());
            choose(2, R.string.audio_context_menu_share);
            // Track 2 is a link here and is shared without an address.
            assertEquals(station.getSimpleName(), "Listening to Track 2", shared());
        }
    }

    @Test
    public void radio86498SharesATracksArtistBeforeItsAlbum() throws Exception {
        // Template for one saved item: title, path under localhost:8000, type, artist and album,
        // with empty description and year.
        String track = "{\"title\":\"%s\",\"description\":\"\",\"uri\":\"http://localhost:8000/%s\",\"type\":\"%s\","
                + "\"artist\":\"%s\",\"album\":\"%s\",\"year\":\"\"}";
        // Stamped with the current time; only Track 1 carries artist and album.
        String saved = "{\"timestamp\":" + System.currentTimeMillis() + ",\"id\":\"" + Radio86498.class.getName() + "\","
                + "\"folder\":\"Radio86498/radio_playlist_13\",\"expandMode\":\"AUTOMATIC\",\"shuffleMode\":\"SEQUENTIAL\","
                + "\"repeatMode\":\"OFF\",\"currentIndex\":0,\"items\":["
                + String.format(track, "Live", "stream", "STREAM", "", "") + ","
                + String.format(track, "Track 1", "files/track1.mp3", "FILE", "The Stand-ins", "Quiet Hours") + ","
                + String.format(track, "Track 2", "files/track2.mp3", "LINK", "", "") + "]}";
        // Written under this name before the screen opens, for the station's manager to load.
        try (FileOutputStream out = app().openFileOutput("Radio86498_playlist.json", 0)) {
            out.write(saved.getBytes("UTF-8"));
        }
        // Drops any playlist already loaded so the screen reads this file.
        Radio86498_PlaylistManager.setLoadedPlaylist(null);
        open(Radio86498.class);
        choose(1, R.string.audio_context_menu_share);
        // Artist and then album follow the title in parentheses.
        assertEquals("Listening to Track 1 (The Stand-ins, Quiet Hours)", shared());
    }

    @Test
    public void radio86501DoesNotOfferShare() throws Exception {
        open(Radio86501.class);
        // Share is missing from both the toolbar menu and the row's context menu.
        assertNull(((Toolbar) screen.findViewById(R.id.action_bar)).getMenu().findItem(R.id.share));
        assertNull(contextItem(1, R.string.audio_context_menu_share));
    }

    @Test
    public void radio166063ShowsAFilesTitleAndDescriptionButNotItsTags() throws Exception {
        // Track 1 gets an artist tag, which this screen is expected not to show.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(TRACK1, new HashMap<String, String>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        open(Radio166063.class);
        choose(1, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        assertEquals("Track 1", dialogText(R.id.title_text));
        assertEquals("The first recorded show", dialogText(R.id.description_text));
        assertNull(dialogText(R.id.artist_text));
    }

    /** Radio86430 does not ask a station whose info failed again; Radio166063 reports the failure and asks again. */
    @Test
    public void radio166063ReportsAFailedStationAndAsksItAgain() throws Exception {
        open(Radio166063.class);
        // Row 0 is the live stream; no server has been started yet, so the info request fails.
        choose(0, R.string.audio_context_menu_track_info);
        host.until(() -> dialogText(R.id.title_text) != null);
        // The failure is reported by toast, yet the dialog still opens with the stream's own
        // title.
        assertEquals("Unable to get station info", ShadowToast.getTextOfLatestToast());
        assertEquals("Live", dialogText(R.id.title_text));
        assertNull(dialogText(R.id.shoutcast_text));
        // The dialog must be closed and removed so the next request builds a new one.
        closeInfo();
        // Port 8000 matches the addresses in the playlist.
        station = StationServer.start(8000);
        choose(0, R.string.audio_context_menu_track_info);
        // Asking again once the server is up fills the shoutcast field.
        host.until(() -> dialogText(R.id.shoutcast_text) != null);
        assertNotNull(dialogText(R.id.title_text));
    }
}
