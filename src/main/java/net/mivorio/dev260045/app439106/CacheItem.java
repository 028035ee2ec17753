/*
 * Holds the mutable cache record for one audio URI, made empty through empty() or copied field by
 * field.
 */
package net.mivorio.dev260045.app439106;

import java.io.Serializable;

/**
 * The cache record of one audio URI: whether its file is cached, its download or playback state,
 * the saved playback progress and the name of its file in the cache directory.
 */
public class CacheItem implements Serializable {
    /**
     * Fixes the serialized form's version, so stored records keep reading after compatible edits
     * to the class.
     */
    private static final long serialVersionUID = 1L;

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
    }

    public String fileName = "";
    public boolean cached;
    public CacheState state = CacheState.NONE;
    public int progress;

    CacheItem() {
    }

    /**
     * The four fields are a String, a boolean, an enum and an int, so the copy shares nothing
     * changeable with the original.
     */
    CacheItem(CacheItem other) {
        fileName = other.fileName;
        cached = other.cached;
        state = other.state;
        progress = other.progress;
    }

    /**
     * A record for a URI the cache does not hold: not cached, state NONE, no file.
     */
    public static CacheItem empty() {
        return new CacheItem();
    }
}
