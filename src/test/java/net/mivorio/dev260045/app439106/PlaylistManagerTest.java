/*
 * Drives the playlist manager service through its intents and checks the local broadcasts it
 * sends. A receiver registered before each test records every broadcast's short name in order and
 * keeps the last intent, so run can start a job, wait for the broadcast that ends it and hand back
 * that intent's extras. The current playlist is static state on Radio86430_PlaylistManager, set
 * before jobs that need it and read after them; saved files go to the app's files directory and
 * stay there during a test, so one can be loaded or edited by hand.
 */
package net.mivorio.dev260045.app439106;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Actions and broadcasts use this station-qualified prefix, while extras use EXTRA, which
     * lacks the station name.
     */
    static final String PREFIX = "net.mivorio.dev260045.app439106.Radio86430.PlaylistManager.";
    static final String EXTRA = "net.mivorio.dev260045.app439106.PlaylistManager.extra.";

    private final Host host = new Host();
    private final List<String> received = new ArrayList<>();
    private Intent last;

    @Before
    public void listen() {
        IntentFilter filter = new IntentFilter();
        // Only these five broadcasts are recorded; any other action the manager sends is ignored.
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(PREFIX + "broadcast." + name);
        }
        // The filter carries the default category, so broadcasts that carry it still match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(Host.app()).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Strips PREFIX and "broadcast.", leaving names such as PLAYLIST_SAVED.
                received.add(intent.getAction().substring(PREFIX.length() + "broadcast.".length()));
                last = intent;
            }
        }, filter);
    }

    static Intent intent(String action) {
        // Explicit intent to the manager service with action PREFIX + "action." + name and no
        // data.
        return new Intent(PREFIX + "action." + action, null, Host.app(), Radio86430_PlaylistManager.class);
    }

    /** A playlist as the screen hands it to EXPAND: no tracks yet. */
    static Playlist shell() {
        // Only id and title are set, so the built playlist holds no items until EXPAND fills them
        // from resources.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(Host.app());
        builder.id = "net.mivorio.dev260045.app439106.Radio86430";
        builder.title = "Station";
        return builder.build();
    }

    static Intent expand(String filename) {
        // Points EXPAND at the station's four parallel arrays of files, titles, descriptions and
        // types, and asks it to save the result under filename, so the job ends with
        // PLAYLIST_SAVED.
        return intent("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.Radio86430_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.Radio86430_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.Radio86430_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.Radio86430_track_types)
                .putExtra(EXTRA + "FILENAME", filename)
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
    }

    /** Starts the intent and waits for the broadcast that ends its job. */
    private Intent run(Intent intent, final String broadcast) throws Exception {
        // Cleared first so the wait and later checks see only broadcasts sent after this start.
        received.clear();
        Host.app().startService(intent);
        host.until(() -> received.contains(broadcast));
        return last;
    }

    private PlaylistStatus status() {
        return Radio86430_PlaylistManager.readStatus(Host.app());
    }

    @Test
    public void expandBuildsAndSavesThePlaylistThatLoadBringsBack() throws Exception {
        Radio86430_PlaylistManager.setCurrentPlaylist(shell());
        run(expand("p.json"), "PLAYLIST_SAVED");
        // One job sends both, the expand report before the save.
        assertEquals("[PLAYLIST_EXPANDED, PLAYLIST_SAVED]", received.toString());
        assertEquals(PlaylistStatus.SAVED, status());
        Playlist expanded = Radio86430_PlaylistManager.getCurrentPlaylist();
        // Three items in resource order: a live stream, a downloadable file and a link.
        assertEquals(3, expanded.size());
        assertEquals("Station", expanded.title);
        assertTrue(expanded.getItem(0).type.isLiveStream());
        assertTrue(expanded.getItem(1).isDownloadable());
        assertTrue(expanded.getItem(2).isLink());
        assertEquals("http://localhost:8000/files/track1.mp3", expanded.getItemUri(1));

        // With no current playlist, whatever is current after the load came only from the saved
        // file.
        Radio86430_PlaylistManager.setCurrentPlaylist(null);
        Intent loaded = run(Radio86430_PlaylistManager.createLoadIntent(Host.app(), "p.json"), "PLAYLIST_LOADED");
        assertEquals(expanded.id, loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        // A file saved moments ago loads with status FRESH.
        assertEquals(PlaylistStatus.FRESH, status());
        Playlist playlist = Radio86430_PlaylistManager.getCurrentPlaylist();
        // The loaded copy must be the same playlist with the same items as the one saved.
        assertTrue(playlist.isSameAs(expanded) && playlist.hasSameContent(expanded));
        assertEquals("Station", playlist.title);
    }

    @Test
    public void loadTellsMissingStaleAndBrokenFilesApart() throws Exception {
        // A file that was never written reports NOT_FOUND.
        Intent notLoaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "none.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("NOT_FOUND", notLoaded.getStringExtra(EXTRA + "STATUS"));

        Radio86430_PlaylistManager.setCurrentPlaylist(shell());
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_SAVED");
        File file = new File(Host.app().getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), "UTF-8"));
        // Moves the saved timestamp two days back, 2 × 86,400,000 ms.
        json.put("timestamp", System.currentTimeMillis() - 2 * 86400000L);
        Files.write(file.toPath(), json.toString().getBytes("UTF-8"));
        // Without a max age the manager allows one day.
        notLoaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("STALE", notLoaded.getStringExtra(EXTRA + "STATUS"));
        // The intent from createLoadIntent loads the same two-day-old file that a bare LOAD
        // rejects as stale.
        run(Radio86430_PlaylistManager.createLoadIntent(Host.app(), "old.json"), "PLAYLIST_LOADED");

        // A truncated JSON body reports ERROR_LOADING, told apart from NOT_FOUND and STALE.
        Files.write(file.toPath(), "{\"timestamp\":".getBytes("UTF-8"));
        notLoaded = run(intent("LOAD").putExtra(EXTRA + "FILENAME", "old.json"), "PLAYLIST_NOT_LOADED");
        assertEquals("ERROR_LOADING", notLoaded.getStringExtra(EXTRA + "STATUS"));
    }

    @Test
    public void failedAndCancelledJobsReportErrors() throws Exception {
        Radio86430_PlaylistManager.setCurrentPlaylist(null);
        // EXPAND with no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR_EXPANDING", run(expand("p.json"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        Radio86430_PlaylistManager.setCurrentPlaylist(shell());
        // SAVE without a FILENAME extra fails with ERROR_SAVING.
        assertEquals("ERROR_SAVING", run(intent("SAVE"), "ERROR").getStringExtra(EXTRA + "STATUS"));
        // Writes p.json so the load below has a real file to cancel.
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p.json"), "PLAYLIST_SAVED");

        // Not waited on; the load started after it is expected to end as CANCELLED_LOADING, both
        // in its broadcast and in the stored status.
        Host.app().startService(intent("CANCEL"));
        Intent error = run(Radio86430_PlaylistManager.createLoadIntent(Host.app(), "p.json"), "ERROR");
        assertEquals("CANCELLED_LOADING", error.getStringExtra(EXTRA + "STATUS"));
        assertEquals(PlaylistStatus.CANCELLED_LOADING, status());

        // A cancelled expand reports once; the save queued after it tells when it has ended.
        Host.app().startService(intent("CANCEL"));
        // Started without run, so received is cleared only when the SAVE starts; the expected list
        // then shows the expand's ERROR arriving before PLAYLIST_SAVED.
        Host.app().startService(expand("p.json"));
        run(intent("SAVE").putExtra(EXTRA + "FILENAME", "p.json"), "PLAYLIST_SAVED");
        assertEquals("[ERROR, PLAYLIST_SAVED]", received.toString());
    }
}
