/*
 * Keeps the download records of one cache file in a size-limited, insertion-ordered map, with
 * every record access under the map's own lock. The set methods create a record on first use,
 * which can evict the oldest record and delete its file. Each set method then reports the record's
 * state to the status listener while still holding the lock. The loader, saver and updater
 * serialize the whole object, so only the records and maxSize are kept.
 */
package net.mivorio.dev260045.app439106;

import android.webkit.URLUtil;

import java.io.File;
import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache records of one cache file, keyed by audio URI, oldest first. It holds at most
 * maxSize records: adding one more drops the oldest and deletes its file, which is reported to
 * the delete callback. Every change is reported to the status listener. The listeners are not
 * saved with the map.
 */
public class AudioCacheMap implements Serializable {
    /**
     * A fixed serialVersionUID keeps saved cache files readable after compatible changes to the
     * class; a mismatch would make readObject throw.
     */
    private static final long serialVersionUID = 1L;

    /**
     * Told whether the file of a dropped record could be deleted.
     */
    public interface DeleteCallback {
        void onDeleted(String key, String path, boolean deleted);
    }

    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Being transient, both listeners are null in a map read back from a file until a caller sets
     * them again.
     */
    public transient AudioCacheListener.StatusListener statusListener;
    public transient DeleteCallback deleteCallback;

    private final int maxSize;
    /**
     * Insertion order makes the first entry the oldest; re-putting an existing key does not move
     * it.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /**
     * The folder the audio files are downloaded to: "audio" in the temporary directory, which
     * Android sets to the app's cache directory.
     */
    public String getDirectory() {
        return new File(System.getProperty("java.io.tmpdir"), "audio").getAbsolutePath();
    }

    public synchronized boolean contains(String key) {
        return items.containsKey(key);
    }

    /**
     * A copy of the record, or an empty record when there is none.
     */
    public synchronized CacheItem getItem(String key) {
        final CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized boolean isCached(String key) {
        final CacheItem item = items.get(key);
        return item != null && item.cached;
    }

    public synchronized CacheItem.CacheState getState(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.CacheState.NONE;
    }

    public synchronized String getFilename(String key) {
        final CacheItem item = items.get(key);
        return item != null ? item.fileName : "";
    }

    /**
     * The full path of the record's file, or "" when it has none.
     */
    public synchronized String getPath(String key) {
        final String fileName = getFilename(key);
        return fileName.length() > 0 ? new File(getDirectory(), fileName).getAbsolutePath() : "";
    }

    /**
     * A path for the key's file: the one it has, or a new file name guessed from the URI that no
     * other record and no existing file uses, e.g. "song.mp3", then "1_song.mp3".
     */
    public synchronized String allocatePath(String key) {
        if(getFilename(key).length() > 0) {
            return getPath(key);
        }
        // Only a name is derived here and nothing is recorded, so the name counts as used only
        // after setPath stores it or the file exists on disk.
        final String guessed = URLUtil.guessFileName(key, null, null);
        String fileName = guessed;
        for(int n = 1; isUsed(fileName); ++n) {
            fileName = n + "_" + guessed;
        }
        return new File(getDirectory(), fileName).getAbsolutePath();
    }

    private boolean isUsed(String fileName) {
        for(CacheItem item : items.values()) {
            if(fileName.equals(item.fileName)) {
                return true;
            }
        }
        return new File(getDirectory(), fileName).exists();
    }

    public synchronized void setPath(String key, String path) {
        // Only the last path segment is kept, so the file is always looked up in getDirectory();
        // e.g. "/x/audio/a.mp3" is stored as "a.mp3".
        item(key).fileName = new File(path).getName();
        changed(key);
    }

    public synchronized void setComplete(String key, boolean complete) {
        item(key).cached = complete;
        changed(key);
    }

    public synchronized void setState(String key, CacheItem.CacheState state) {
        item(key).state = state;
        changed(key);
    }

    public synchronized void setProgress(String key, int progress) {
        item(key).progress = progress;
        changed(key);
    }

    public synchronized void setProgressAndState(String key, int progress, CacheItem.CacheState state) {
        final CacheItem item = item(key);
        item.progress = progress;
        item.state = state;
        changed(key);
    }

    /**
     * Copies every record of other into this map, replacing the records of the same keys.
     */
    public synchronized void mergeFrom(AudioCacheMap other) {
        synchronized(other) {
            for(Map.Entry<String, CacheItem> entry : other.items.entrySet()) {
                // Removing first puts the merged record at the newest end, since put alone would
                // leave an existing key in its old position; the add can then evict this map's
                // oldest records.
                items.remove(entry.getKey());
                add(entry.getKey(), new CacheItem(entry.getValue()));
            }
        }
    }

    /**
     * Creating a record goes through add, so a set call on a new key can evict the oldest record.
     */
    private CacheItem item(String key) {
        CacheItem item = items.get(key);
        if(item == null) {
            item = new CacheItem();
            add(key, item);
        }
        return item;
    }

    private void add(String key, CacheItem item) {
        items.put(key, item);
        final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
        // With maxSize 3 and records A, B, C, adding D drops only A. The new key itself is
        // skipped, so a maxSize of 0 or 1 still keeps the newest record.
        while(items.size() > maxSize && iterator.hasNext()) {
            final Map.Entry<String, CacheItem> eldest = iterator.next();
            if(eldest.getKey().equals(key)) {
                continue;
            }
            iterator.remove();
            final String fileName = eldest.getValue().fileName;
            if(fileName.length() > 0) {
                final File file = new File(getDirectory(), fileName);
                // A file that is already gone counts as deleted; records without a file name are
                // dropped without a callback.
                final boolean deleted = !file.exists() || file.delete();
                if(deleteCallback != null) {
                    deleteCallback.onDeleted(eldest.getKey(), file.getAbsolutePath(), deleted);
                }
            }
        }
    }

    private void changed(String key) {
        if(statusListener != null) {
            // The lookup cannot be null: the key was just written and add never drops it.
            statusListener.onStatusChanged(key, items.get(key).state);
        }
    }
}
