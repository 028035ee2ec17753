/*
 * Runs as an AsyncTask. doInBackground fetches and parses the status page off the UI thread, and
 * records why it failed in fields. onPostExecute then reports on the UI thread, reading those
 * fields. The stream uri and the failure code are the only state the two share. Every outcome ends
 * in onStationInfo, with real info or the empty instance.
 */
package net.mivorio.dev260045.app439106;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's station info from the Shoutcast v1 status page of its server, the
 * {@code /7.html} at the server root of the stream URI, whose body is
 * {@code CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE}.
 */
public class StreamInfoTask extends TrackInfoTask<String, StationInfo> {

    /** Receives the result on the UI thread. */
    public interface DownloadListener {
        /**
         * Called before an empty result with the stream URI and why no info could be had: -1 when
         * the status page could not be fetched, -3 when it could not be read.
         */
        void onResult(String html, int statusCode);

        /** Called with the station info, or with {@link StationInfo#empty()}. */
        void onStationInfo(StationInfo stationInfo);
    }

    /**
     * Reported both for a non-200 answer and for any I/O error, including a malformed stream uri.
     */
    private static final int FETCH_FAILED = -1;
    private static final int BAD_PAGE = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final DownloadListener listener;
    /**
     * Written in the background and read in onPostExecute; AsyncTask makes the background writes
     * visible on the UI thread.
     */
    private String streamUri;
    /**
     * Zero until a failure sets it, so zero means the info is real.
     */
    private int failure;

    public StreamInfoTask(DownloadListener listener) {
        this.listener = listener;
    }

    @Override
    protected StationInfo doInBackground(String... uris) {
        // Only the first uri is used; further arguments are ignored.
        streamUri = uris[0];
        String page;
        try {
            URL stream = new URL(streamUri);
            URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) status.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            // Shoutcast servers send the stream itself, not the page, to clients that are not
            // browsers.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    failure = FETCH_FAILED;
                    return StationInfo.empty();
                }
                page = read(connection.getInputStream());
            } finally {
                // Disconnects whether the page was read, refused or failed partway.
                connection.disconnect();
            }
        } catch (IOException e) {
            failure = FETCH_FAILED;
            return StationInfo.empty();
        }
        StationInfo info = parse(page);
        if (info == null) {
            failure = BAD_PAGE;
            return StationInfo.empty();
        }
        return info;
    }

    @Override
    protected void onPostExecute(StationInfo info) {
        // The failure goes out first, so a listener sees why before it gets the empty info.
        if (failure != 0) {
            listener.onResult(streamUri, failure);
        }
        listener.onStationInfo(info);
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
        }
        // Decodes the whole body as UTF-8 after collecting all bytes, so a character split across
        // reads is not broken.
        return out.toString("UTF-8");
    }

    /** The info in a status page, or null when it is not a status page. */
    private static StationInfo parse(String page) {
        // The end tag is searched only after the start tag, so a stray "</body>" earlier on the
        // page is ignored.
        int start = page.indexOf("<body>");
        int end = page.indexOf("</body>", start + 1);
        if (start < 0 || end < 0) {
            return null;
        }
        // The song title comes last and may itself hold commas.
        String[] values = page.substring(start + "<body>".length(), end).split(",", 7);
        // Fewer than seven fields means the page is not a status page. The split limit means there
        // are never more than seven, and the rest of the body stays in the title.
        if (values.length < 7) {
            return null;
        }
        try {
            // Maps the page's order to the constructor's: "<body>3,1,10,100,7,128,Song, Part
            // 2</body>" gives status 1, current 3, unique 7, peak 10, max 100, 128 kbit/s and
            // title "Song, Part 2". The numbers are trimmed; the title is not.
            return new StationInfo(Integer.parseInt(values[1].trim()),
                    Integer.parseInt(values[0].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[2].trim()), Integer.parseInt(values[3].trim()),
                    Integer.parseInt(values[5].trim()), values[6]);
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
