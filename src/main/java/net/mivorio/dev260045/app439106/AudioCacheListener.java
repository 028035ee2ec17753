/*
 * Declares the operations the audio cache offers its clients, downloading, cancelling and deleting
 * by URI, plus a nested listener that AudioCacheMap calls with each record's new state.
 */
package net.mivorio.dev260045.app439106;

import android.app.PendingIntent;

/**
 * What the audio cache does for its clients: download, cancel and delete cached files.
 */
public interface AudioCacheListener {
    /**
     * Told about every change of a record's state.
     */
    interface StatusListener {
        void onStatusChanged(String key, CacheItem.CacheState state);
    }

    boolean download(String uri);

    boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);

    void cancelDownload(String uri);

    boolean delete(String uri);
}
