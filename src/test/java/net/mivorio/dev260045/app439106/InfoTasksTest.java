/*
 * Exercises three background info tasks under Robolectric: StreamInfoTask against a running
 * StationServer and against hosts that fail, and UrlInfoTask and AssetInfoTask against metadata
 * registered on Robolectric's shadow retriever. Every task runs asynchronously, so each test
 * starts its tasks and then blocks in host.until until a listener or callback has recorded a
 * result. The events list is shared by all fetches in one test and records, in order, each raw
 * onResult report followed by whether the delivered station info was the shared empty instance, so
 * one assertion can check a whole failure sequence.
 */
package net.mivorio.dev260045.app439106;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import server.StationServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class InfoTasksTest {
    /**
     * Used here only through until, which keeps the app's work going until the given condition
     * holds.
     */
    private final Host host = new Host();
    /**
     * Never cleared, so it holds the callbacks of every fetch in a test, in the order they
     * arrived.
     */
    private final List<String> events = new ArrayList<>();
    /**
     * Written by onStationInfo and read by the waits and by assertions after a fetch.
     */
    private StationInfo station;

    /**
     * Runs one StreamInfoTask and returns the info it delivers. onResult logs the reported text
     * with its status code; onStationInfo logs "empty" when handed the StationInfo.empty()
     * instance, compared by identity, and "info" for anything else. The wait ends only when
     * station is non-null, so every outcome, failures included, must reach onStationInfo with a
     * non-null value or the test hangs.
     */
    private StationInfo fetch(String uri) throws Exception {
        // Reset first so the wait cannot end on the previous fetch's result.
        station = null;
        new StreamInfoTask(new StreamInfoTask.DownloadListener() {
            @Override
            public void onResult(String html, int statusCode) {
                events.add(html + " " + statusCode);
            }

            @Override
            public void onStationInfo(StationInfo info) {
                events.add(info == StationInfo.empty() ? "empty" : "info");
                station = info;
            }
        }).execute(uri);
        host.until(() -> station != null);
        return station;
    }

    /** Connects a listener to the stream; the server counts it before it sends. */
    private static HttpURLConnection listen(String uri) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.getInputStream().read();
        // The connection is left open; the caller must disconnect it before the server stops
        // counting it.
        return connection;
    }

    @Test
    public void streamInfoCountsTheStationsListeners() throws Exception {
        StationServer server = StationServer.start(0);
        try {
            String uri = "http://localhost:" + server.port() + "/stream";
            HttpURLConnection first = listen(uri);
            HttpURLConnection second = listen(uri);
            // Both listeners connect from the same local address, which is why the test expects
            // two current but only one unique listener.
            StationInfo info = fetch(uri);
            assertEquals(2, info.currentListeners);
            assertEquals(1, info.uniqueListeners);
            assertEquals(2, info.peakListeners);
            assertEquals(StationServer.MAX_LISTENERS, info.maxListeners);
            assertEquals(1, info.status);
            assertEquals(128, info.bitrate);
            assertTrue(info.getTitle(), info.getTitle().startsWith("The Stand-ins - Silence, Part "));

            second.disconnect();
            // The server may not notice the dropped connection at once, so fetch is repeated
            // inside the wait until the count falls to one; each call overwrites station.
            host.until(() -> fetch(uri).currentListeners == 1);
            // The peak keeps its earlier value after a listener leaves.
            assertEquals(2, station.peakListeners);
            // Any fetch in that loop that failed would have logged "empty".
            assertTrue(!events.contains("empty"));
            first.disconnect();
        } finally {
            server.stop();
        }
    }

    @Test
    public void streamInfoFailuresReportTheUriThenEmptyInfo() throws Exception {
        StationServer down = StationServer.start(0);
        // Starting on port 0 and stopping at once yields a port with nothing listening, so the
        // fetch cannot connect.
        down.stop();
        String downUri = "http://localhost:" + down.port() + "/stream";
        // assertSame, because a failure is expected to hand back the one shared empty instance.
        assertSame(StationInfo.empty(), fetch(downUri));

        // A plain JDK HTTP server on a free loopback port; its only handler answers /7.html with a
        // 200 and a small HTML page.
        HttpServer bad = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        bad.createContext("/7.html", exchange -> {
            byte[] page = "<html><body>Server Full</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        bad.start();
        try {
            // No handler matches this stream path itself; the test expects the fetch to fail with
            // code -3.
            String badUri = "http://localhost:" + bad.getAddress().getPort() + "/;stream.mp3";
            assertSame(StationInfo.empty(), fetch(badUri));
            // Each failure reports the requested address with its code before its empty info, and
            // the two fetches appear in call order.
            assertEquals(Arrays.asList(downUri + " -1", "empty", badUri + " -3", "empty"), events);
        } finally {
            bad.stop(0);
        }
    }

    @Test
    public void trackInfoComesFromTheFilesMetadata() throws Exception {
        String uri = "http://localhost:8000/files/track1.mp3";
        // Metadata is keyed by data source: this URL gets artist and album, the descriptor below
        // only a year, and the missing URL throws when it is set.
        DataSource source = DataSource.toDataSource(uri, new HashMap<String, String>());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Stand-ins");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Quiet Hours");
        File file = File.createTempFile("track", ".mp3");
        file.deleteOnExit();
        // Offset 0 and length 10 must match the DataSource registered next, or the shadow finds no
        // metadata for this descriptor.
        AssetFileDescriptor fd = new AssetFileDescriptor(
                ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, 10);
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(fd.getFileDescriptor(), 0, 10),
                MediaMetadataRetriever.METADATA_KEY_YEAR, "2001");
        String missing = "http://localhost:8000/files/missing.mp3";
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(missing, new HashMap<String, String>()),
                new IllegalArgumentException());

        final List<TrackInfo> results = new ArrayList<>();
        // One callback for all three tasks; the assertions index results by start order, so they
        // rely on the tasks finishing in that order.
        TrackInfoCallback callback = results::add;
        new UrlInfoTask(callback).execute(uri);
        new AssetInfoTask(callback).execute(fd);
        new UrlInfoTask(callback).execute(missing);
        host.until(() -> results.size() == 3);

        // Keys with no registered value are expected as empty strings, not null.
        assertEquals(Arrays.asList("The Stand-ins", "Quiet Hours", ""),
                Arrays.asList(results.get(0).artist, results.get(0).album, results.get(0).year));
        assertEquals(Arrays.asList("", "", "2001"),
                Arrays.asList(results.get(1).artist, results.get(1).album, results.get(1).year));
        // A retriever that throws yields the shared TrackInfo.empty() instance.
        assertSame(TrackInfo.empty(), results.get(2));
    }
}
