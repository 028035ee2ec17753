/*
 * Holds one reading of a server's status page as plain final values. StreamInfoTask builds it, and
 * its shared empty instance signals that no reading was had.
 */
package net.mivorio.dev260045.app439106;

/**
 * A live stream's station info as its Shoutcast server reports it on its status page: whether it
 * is on air, its listener counts, its bitrate and the song it is playing.
 */
public class StationInfo {
    /**
     * All counts zero and an empty title; it is told apart from a real reading only by identity,
     * not by its values.
     */
    private static final StationInfo EMPTY = new StationInfo(0, 0, 0, 0, 0, 0, "");

    /** Non-zero while the stream is on air. */
    public final int status;
    public final int currentListeners;
    public final int uniqueListeners;
    public final int peakListeners;
    public final int maxListeners;
    /** In kbit/s. */
    public final int bitrate;
    private final String title;

    /**
     * Package-private, so only classes of this package build instances.
     */
    StationInfo(int status, int currentListeners, int uniqueListeners, int peakListeners,
                int maxListeners, int bitrate, String title) {
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
        this.title = title;
    }

    /**
     * The shared instance meaning that no info could be had; callers compare with it by identity.
     */
    public static StationInfo empty() {
        // The same object on every call, which is what makes the identity comparison work.
        return EMPTY;
    }

    /** The title of the song being played, empty when unknown. */
    public String getTitle() {
        return title;
    }
}
