/*
 * Reads the tags in the background and passes them to the callback on the UI thread; a source that
 * cannot be opened or read yields the empty instance.
 */
package net.mivorio.dev260045.app439106;

import android.media.MediaMetadataRetriever;

import java.util.HashMap;

/**
 * Reads the tags of the audio file at the given URI, local or on a server.
 */
public class UrlInfoTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public UrlInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The overload with a header map also takes network uris; the map is empty, so no
            // extra headers are sent.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTrackInfo(retriever);
        } catch (RuntimeException e) {
            // An unreachable or unreadable file.
            return TrackInfo.empty();
        } finally {
            // Runs after either return, so the retriever is always released.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs only when the task was not cancelled.
        callback.onTrackInfo(info);
    }
}
