/*
 * Runs the audio cache service against a local HTTP server under Robolectric and checks its
 * broadcasts, notifications, files and saved records. The server sends audio bodies of SIZE bytes
 * and answers 404 for "/missing" paths. For "/slow" paths it holds back the tail until the release
 * latch opens, so a test can observe a download halfway through. Each local broadcast with one of
 * the registered actions is appended to received, and got filters that list by action, so tests
 * wait with host.until on counts of those lists. setUp must run before url is called, because the
 * port is only known once the server has started.
 */
package net.mivorio.dev260045.app439106;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static net.mivorio.dev260045.app439106.Host.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The audio cache jobs, run through AudioCacheService and the services it starts. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Shared prefix for the service's action and extra names, so each name is the prefix plus a
     * short suffix.
     */
    private static final String P = "net.mivorio.dev260045.app439106.";
    private static final String CACHE = P + "AudioCache.broadcast.";
    private static final String DOWNLOADER = P + "FileDownloader.broadcast.";
    /** Two parts: a full 2 MiB download buffer, then the rest, held back for "/slow" files. */
    private static final int FIRST = 2 * 1024 * 1024, SIZE = FIRST + 1000;

    private final Host host = new Host();
    /**
     * Every matching broadcast, in arrival order; tests take a count before acting and compare
     * against it afterwards.
     */
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    /**
     * Counts every request the server handles, 404s included; a count of 1 after a second request
     * proves the cached file was not fetched again.
     */
    private final AtomicInteger hits = new AtomicInteger();
    /**
     * Opens the held-back tail of "/slow" responses; tests count it down when they want the
     * download to finish, and tearDown does so too.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private HttpServer server;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system pick a free port, which url reads back from the running server.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            hits.incrementAndGet();
            String path = exchange.getRequestURI().getPath();
            // A body length of -1 sends the 404 with no body, which the service reports as "404
            // Not Found".
            if (path.startsWith("/missing")) {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The declared length is what the service shows as the notification's progress
            // maximum, so the test expects SIZE there.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                // The flush sends the first part at once, so the client has exactly FIRST bytes
                // while a "/slow" response waits; the progress check relies on this.
                out.write(new byte[FIRST]);
                out.flush();
                if (path.startsWith("/slow")) {
                    // The wait times out after 10 seconds, after which the tail is sent even if
                    // nobody released it.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(new byte[SIZE - FIRST]);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        });
        // A cached pool gives each request its own thread, so a "/slow" response blocked on the
        // latch does not hold up other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();

        IntentFilter filter = new IntentFilter();
        // Six cache actions from the service, plus three actions sent by the downloader it starts.
        for (String action : new String[] {"DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "ERROR", "SAVED"}) {
            filter.addAction(CACHE + action);
        }
        filter.addAction(DOWNLOADER + "ERROR"); filter.addAction(DOWNLOADER + "DOWNLOADED"); filter.addAction(DOWNLOADER + "CANCELLED");
        // Without this category in the filter, broadcasts that carry the default category would
        // not match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
    }

    @After
    public void tearDown() {
        // The broadcast manager outlives the test's application: nothing may stay registered.
        LocalBroadcastManager.getInstance(app()).unregisterReceiver(receiver);
        // Services are stopped before the latch opens, and the latch opens before the server
        // stops, so no handler thread is still waiting on it.
        host.stopAll();
        release.countDown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    /**
     * Returns the matches in arrival order, so index 0 is the first broadcast of that action.
     */
    private List<Intent> got(String action) {
        List<Intent> intents = new ArrayList<>();
        for (Intent intent : received) {
            if (intent.getAction().equals(action)) {
                intents.add(intent);
            }
        }
        return intents;
    }

    /** Asks the cache service for a download with a DOWNLOAD intent, as the screen does unbound. */
    private void startDownload(String uri, PendingIntent autoplayIntent) {
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri);
        if (autoplayIntent != null) {
            intent.putExtra(P + "extra.AUTOPLAY", true).putExtra(P + "extra.AUTOPLAY_INTENT", autoplayIntent);
        }
        app().startService(intent);
        host.run();
    }

    private void downloadAndWait(String uri) throws Exception {
        // Counting before the start lets this wait for one more DOWNLOADED, even when earlier
        // downloads already broadcast.
        int downloaded = got(CACHE + "DOWNLOADED").size();
        startDownload(uri, null);
        host.until(() -> got(CACHE + "DOWNLOADED").size() > downloaded);
    }

    @Test
    public void downloadShowsProgressAndIsNotStartedTwice() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        String uri = url("/slow/track.mp3");
        startDownload(uri, null);
        NotificationManager manager = app().getSystemService(NotificationManager.class);
        host.until(() -> shadowOf(manager).getNotification(R.id.audio_download_notification)
                .extras.getInt("android.progress") == FIRST);
        assertEquals(SIZE, shadowOf(manager).getNotification(R.id.audio_download_notification).extras.getInt("android.progressMax"));
        assertEquals(CacheItem.CacheState.DOWNLOADING, service.getItem(uri).state);

        // The URI is already DOWNLOADING here, so this call returns true without a second request.
        assertTrue(service.download(uri));
        assertNull(shadowOf(app()).peekNextStartedService());

        release.countDown();
        host.until(() -> got(CACHE + "DOWNLOADED").size() == 1);
        String path = service.getPath(uri);
        assertEquals(path, got(CACHE + "DOWNLOADING").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(path, got(CACHE + "DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertEquals(SIZE, new File(path).length());
        assertTrue(service.getItem(uri).cached);
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        assertEquals(1, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(manager).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void autoplayIntentIsSentOnceTheFileIsThere() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        String uri = url("/track.mp3");
        PendingIntent play = PendingIntent.getActivity(app(), 1, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        startDownload(uri, play);
        host.until(() -> got(CACHE + "DOWNLOADED").size() == 1);
        assertEquals("play", shadowOf(app()).getNextStartedActivity().getAction());

        // Already cached: nothing is downloaded, the track plays, and no download notification stays.
        PendingIntent again = PendingIntent.getActivity(app(), 2, new Intent("again"), PendingIntent.FLAG_IMMUTABLE);
        assertTrue(service.startDownload(uri, false, true, again));
        host.run();
        assertEquals(1, got(CACHE + "ALREADY_IN_CACHE").size());
        assertEquals("again", shadowOf(app()).getNextStartedActivity().getAction());
        assertEquals(1, hits.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void cancelledDownloadLeavesNoFile() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        String uri = url("/slow/track.mp3");
        startDownload(uri, null);
        host.until(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        String path = service.getPath(uri);

        service.cancelDownload(uri);
        host.run();
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Another track is queued behind the cancelled one in the same downloader, then a request
        // without a target path, which marks when the downloader has handled all before it.
        String other = url("/other.mp3");
        startDownload(other, null);
        release.countDown();
        // No target path is given, so the downloader answers with "Invalid parameters"; because
        // requests are handled in order, that error means the earlier ones are done.
        app().startService(new Intent(app(), FileDownloader.class).putExtra(P + "extra.FROM_URI", "end"));
        host.until(() -> got(DOWNLOADER + "ERROR").size() > 0);
        // Exactly one downloader error shows that the cancelled download did not end in an error
        // of its own.
        assertEquals(1, got(DOWNLOADER + "ERROR").size());
        assertEquals("Invalid parameters", got(DOWNLOADER + "ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.CANCELLED, service.getItem(uri).state);
        assertFalse(service.isCached(uri));
        assertFalse(new File(path).exists());
        assertEquals(1, got(CACHE + "DOWNLOADED").size());
        assertTrue(service.isCached(other));
    }

    @Test
    public void deleteRemovesTheFileAndAGoneFileIsNoLongerCached() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        String uri = url("/track.mp3");
        downloadAndWait(uri);
        String path = service.getPath(uri);

        app().startService(new Intent(P + "AudioCache.action.DELETE", null, app(), AudioCacheService.class)
                .putExtra(P + "extra.FROM_URI", uri));
        host.until(() -> got(CACHE + "DELETED").size() == 1);
        assertEquals(path, got(CACHE + "DELETED").get(0).getStringExtra(P + "extra.TO_PATH"));
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);

        downloadAndWait(uri);
        assertTrue(service.isCached(uri));
        // The file is removed behind the service's back, so the following delete finds no file and
        // sends no second DELETED.
        assertTrue(new File(path).delete());
        assertTrue(service.delete(uri));
        assertFalse(service.isCached(uri));
        assertEquals(1, got(CACHE + "DELETED").size());

        // A full cache drops its oldest record and that record's file.
        downloadAndWait(uri);
        // Adding defaultCacheSize new records overflows the cache, so the oldest one, uri, is
        // evicted; that eviction is the second DELETED.
        for (int i = 0; i < AudioCacheService.defaultCacheSize(); ++i) {
            service.setState("other" + i, CacheItem.CacheState.QUEUED);
        }
        host.run();
        assertFalse(service.contains(uri));
        assertFalse(new File(path).exists());
        assertEquals(2, got(CACHE + "DELETED").size());
    }

    @Test
    public void harmlessMistakesEndInAnError() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        assertFalse(service.download(""));
        assertNull(shadowOf(service).getLastForegroundNotification());

        String uri = url("/missing.mp3");
        startDownload(uri, null);
        host.until(() -> got(CACHE + "ERROR").size() == 1);
        assertEquals("404 Not Found", got(CACHE + "ERROR").get(0).getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
        assertFalse(new File(service.getPath(uri)).exists());
        assertTrue(shadowOf(service).isForegroundStopped());

        app().startService(new Intent(app(), FileDownloader.class).putExtra(P + "extra.FROM_URI", "")
                .putExtra(P + "extra.TO_PATH", new File(app().getCacheDir(), "empty.mp3").getPath()));
        // The 404 above also produced a downloader error, so this request's error is the second
        // one, at index 1.
        host.until(() -> got(DOWNLOADER + "ERROR").size() == 2);
        // "no protocol: " is the MalformedURLException message that java.net.URL gives for an
        // empty address.
        assertEquals("no protocol: ", got(DOWNLOADER + "ERROR").get(1).getStringExtra(P + "extra.ERROR_MESSAGE"));
    }

    @Test
    public void cacheRecordsSurviveARestart() throws Exception {
        AudioCacheService service = host.bind(AudioCacheService.class);
        service.setCurrentFile("audio_cache.dat");
        host.run();
        String track = url("/slow/track.mp3");
        startDownload(track, null);
        host.until(() -> service.getItem(track).state == CacheItem.CacheState.DOWNLOADING);

        // The screen switches to its playlist file while the download runs: the finished download
        // is recorded by the updater in the file it was started for.
        service.setCurrentFile("Radio86430_cache.dat");
        String other = url("/other.mp3");
        // The progress value is stored only in the current file's records, so reading back 42
        // shows that this file was saved and merged.
        service.setProgress(other, 42);
        release.countDown();
        host.until(() -> got(CACHE + "DOWNLOADED").size() == 1);
        // SAVED broadcasts may name either file, so the wait looks for the one naming the playlist
        // file.
        app().startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app(), AudioCacheService.class));
        host.until(() -> got(CACHE + "SAVED").stream()
                .anyMatch(i -> "Radio86430_cache.dat".equals(i.getStringExtra(P + "extra.FILENAME"))));
        String path = got(CACHE + "DOWNLOADED").get(0).getStringExtra(P + "extra.TO_PATH");

        // A new process: no service and no maps in memory.
        host.stopAll();
        AudioCacheService.putCache("audio_cache.dat", null);
        AudioCacheService.putCache("Radio86430_cache.dat", null);
        AudioCacheService restarted = host.bind(AudioCacheService.class);
        restarted.setCurrentFile("audio_cache.dat");
        restarted.loadAndMerge("Radio86430_cache.dat");
        host.until(() -> restarted.isCached(track) && restarted.contains(other));
        assertEquals(path, restarted.getPath(track));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItem(track).state);
        assertEquals(42, restarted.getItem(other).progress);
        // Once its records have been merged, the playlist file is removed from storage.
        host.until(() -> !app().getFileStreamPath("Radio86430_cache.dat").exists());
    }
}
