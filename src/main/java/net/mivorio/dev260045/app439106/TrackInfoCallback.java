package net.mivorio.dev260045.app439106;

/**
 * Receives on the UI thread the result of a {@link UrlInfoTask} or {@link AssetInfoTask}.
 */
public interface TrackInfoCallback {
    /** Called with the file's tags, or with {@link TrackInfo#empty()} when it could not be read. */
    void onTrackInfo(TrackInfo trackInfo);
}
