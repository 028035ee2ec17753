/*
 * Holds three tag strings as final values, with one shared instance meaning the file could not be
 * read.
 */
package net.mivorio.dev260045.app439106;

/**
 * An audio file's tags as read from its metadata; a missing tag is an empty string.
 */
public class TrackInfo {
    /**
     * Empty tags like a file that has none, so only identity tells the two apart.
     */
    private static final TrackInfo EMPTY = new TrackInfo("", "", "");

    public final String artist;
    public final String album;
    public final String year;

    /**
     * Package-private, so only classes of this package build instances.
     */
    TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared instance meaning that the file could not be read; callers compare with it by
     * identity.
     */
    public static TrackInfo empty() {
        return EMPTY;
    }
}
