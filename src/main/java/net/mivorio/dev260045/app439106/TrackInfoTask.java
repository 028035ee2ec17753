/*
 * Shared helpers for the info tasks. They read three tags from a retriever and turn missing ones
 * into empty strings, so callers never see null tags.
 */
package net.mivorio.dev260045.app439106;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * A lookup of a playlist item's info in the background, which the screen keeps while its progress
 * dialog shows and cancels with {@code cancel(true)}; a cancelled task reports nothing.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Reads artist, album and year from a retriever whose data source is set. */
    static TrackInfo readTrackInfo(MediaMetadataRetriever retriever) {
        // Each tag is read independently; any of them may come back empty.
        return new TrackInfo(
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
                tag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * Some platform versions declare that release throws IOException, so the failure is printed
     * and not passed on.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static String tag(MediaMetadataRetriever retriever, int key) {
        String value = retriever.extractMetadata(key);
        // A tag the file lacks comes back null from the retriever and is stored as "".
        return value != null ? value : "";
    }
}
