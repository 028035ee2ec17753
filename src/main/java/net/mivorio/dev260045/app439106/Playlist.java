/*
 * Holds a station's ordered track list, the current index and the shuffle, repeat and playback
 * settings that decide where next() and previous() move. PlaylistBuilder turns string arrays into
 * items under a volatile state that another thread can set to cancelled. PlaylistLoader writes all
 * fields and items to a private JSON file and rebuilds them through a fresh builder. The builder
 * and the loader share the LoaderState enum, and the loader restores the saved current index
 * directly after build.
 */
package net.mivorio.dev260045.app439106;

import android.content.Context;
import android.content.res.Resources;
import android.provider.Settings;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * <p>A station's list of tracks with the one that is current, how the next track is chosen and
 * the state the audio service is in while playing it.</p>
 * <p>Playlists are made by a {@link PlaylistBuilder} from a station's resource arrays, and kept
 * between runs as JSON by a {@link PlaylistLoader}.</p>
 */
public class Playlist {

    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /**
     * Whether the playlist manager rebuilds the playlist from its resource arrays on its own or
     * only when the user asks for a refresh.
     */
    public enum ExpandMode {
        AUTOMATIC, MANUAL
    }

    /**
     * Why the playlist moves on: the user asked for the next track, or the current one ended.
     */
    public enum AdvanceReason {
        MANUAL, COMPLETED
    }

    private static final String TAG = "Playlist";

    /**
     * One generator shared by all playlists, used only by shuffle in next().
     */
    private static final Random random = new Random();

    public final String id;
    /**
     * The id the playlist managers report in their broadcasts; the same as {@link #id}.
     */
    public final String playlistId;
    public final String playlistType;
    public final String androidId;
    public final String title;
    public final String description;
    public final String picture;
    /**
     * The assets folder that asset items are read from.
     */
    public final String folder;
    /**
     * Final, unlike the shuffle and repeat modes, which can change on a live playlist and are
     * saved with it.
     */
    public final ExpandMode expandMode;
    public ShuffleMode shuffleMode;
    public RepeatMode repeatMode;
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;

    private final List<AudioItem> items;
    /**
     * -1 when there are no items. setCurrentIndex and the loader accept any value, so
     * getCurrentItem goes through isValidIndex.
     */
    private int currentIndex;

    private Playlist(PlaylistBuilder builder) {
        id = builder.id;
        playlistId = builder.id;
        playlistType = builder.playlistType;
        androidId = builder.androidId;
        title = builder.title;
        description = builder.description;
        picture = builder.picture;
        folder = builder.path;
        expandMode = builder.expandMode;
        shuffleMode = builder.shuffleMode;
        repeatMode = builder.repeatMode;
        // Copied into a new list, so later changes to the builder do not reach this playlist.
        items = new ArrayList<>(builder.items);
        // Starts at the first track, or at -1 so getCurrentItem returns null on an empty list.
        currentIndex = items.isEmpty() ? -1 : 0;
    }

    /**
     * A playlist is expandable when it names a downloadable file: such a list is built and kept
     * by the playlist manager, while a list of streams, links and assets is built on the spot.
     */
    public static boolean isExpandable(Context context, int typesRes, int filesRes) {
        Resources res = context.getResources();
        String[] types = res.getStringArray(typesRes);
        String[] files = res.getStringArray(filesRes);
        // Bounded by files, so type entries beyond the last file are ignored and missing ones are
        // read as null through at(); the first FILE found returns true.
        for (int i = 0; i < files.length; ++i) {
            if (AudioItem.Type.fromName(at(types, i)) == AudioItem.Type.FILE) {
                return true;
            }
        }
        return false;
    }

    /**
     * Debug logging is on with {@code adb shell setprop log.tag.Playlist DEBUG}.
     */
    public static boolean isDebugEnabled() {
        return Log.isLoggable(TAG, Log.DEBUG);
    }

    private static String at(String[] values, int i) {
        // A null array or an index past its end gives null instead of throwing, so the resource
        // arrays may differ in length.
        return values != null && i < values.length ? values[i] : null;
    }

    public int size() {
        return items.size();
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /**
     * Returns null for an index outside the list.
     */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public String getItemUri(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.uri : null;
    }

    /**
     * -1 when the list is empty.
     */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /**
     * No range check: a value outside the list makes getCurrentItem return null and is saved as it
     * is.
     */
    public void setCurrentIndex(int index) {
        currentIndex = index;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isCurrent(int index) {
        return index == currentIndex;
    }

    /**
     * Moves to the next track and returns its index, or -1 when there is none. When a track ends
     * it is played again under ONE_TRACK, and the end of the list stops playback unless repeating
     * ALL_TRACKS; the user's next wraps around. SHUFFLE picks another track at random.
     */
    public int next(AdvanceReason reason) {
        int count = items.size();
        if (count == 0) {
            return -1;
        }
        int index;
        // ONE_TRACK repeats only on COMPLETED; a MANUAL next under ONE_TRACK moves on as usual.
        if (reason == AdvanceReason.COMPLETED && repeatMode == RepeatMode.ONE_TRACK && isValidIndex(currentIndex)) {
            index = currentIndex;
        } else if (shuffleMode == ShuffleMode.SHUFFLE && count > 1) {
            if (isValidIndex(currentIndex)) {
                // Picks among the other count-1 tracks, skipping the current one. With 5 tracks
                // and current 2, nextInt(4) gives 0 to 3, and 2 or 3 shift to 3 or 4, so the
                // result is 0, 1, 3 or 4, each equally likely.
                index = random.nextInt(count - 1);
                if (index >= currentIndex) {
                    index++;
                }
            } else {
                // With no valid current track, any track may come.
                index = random.nextInt(count);
            }
        } else if (currentIndex + 1 < count) {
            index = currentIndex + 1;
        } else if (reason == AdvanceReason.MANUAL || repeatMode == RepeatMode.ALL_TRACKS) {
            index = 0;
        } else {
            return -1;
        }
        currentIndex = index;
        return index;
    }

    /**
     * Moves to the track before the current one, from the first to the last, and returns its
     * index; -1 for an empty list.
     */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }
        // Any index at or below 0, including -1, goes to the last track.
        currentIndex = currentIndex > 0 ? currentIndex - 1 : items.size() - 1;
        return currentIndex;
    }

    /**
     * True when the other playlist has the same id, which is how a screen recognises its
     * playlist in the audio service.
     */
    public boolean isSameAs(Playlist other) {
        // Ids alone decide: two playlists with null ids never match, and different items under one
        // id still do.
        return other != null && id != null && id.equals(other.id);
    }

    /**
     * True when the other playlist has the same items in the same order.
     */
    public boolean hasSameContent(Playlist other) {
        // Order matters: the same items in another order are not the same content.
        if (other == null || other.items.size() != items.size()) {
            return false;
        }
        for (int i = 0; i < items.size(); ++i) {
            if (!AudioItem.same(items.get(i), other.items.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * The index of the first item equal to the given one, or -1.
     */
    public int indexOf(AudioItem item) {
        for (int i = 0; i < items.size(); ++i) {
            if (AudioItem.same(items.get(i), item)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The index of the first item with the given uri, or -1.
     */
    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); ++i) {
            // A null uri argument never matches, since equals(null) is false.
            if (items.get(i).uri != null && items.get(i).uri.equals(uri)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Makes a playlist from a station's resource arrays: the track files, titles, descriptions
     * and types, one entry per track. A builder can be cancelled from another thread while it
     * runs; it then builds nothing.
     */
    public static class PlaylistBuilder {
        /**
         * Becomes the playlist's folder field.
         */
        public String path;
        public ExpandMode expandMode = ExpandMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String id;
        public String androidId;
        public String title;
        public String description;
        public String picture;

        private final String playlistType;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * Volatile so that a cancel written by another thread is seen by the loop in setItems and
         * by build.
         */
        private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;

        /**
         * A builder for a playlist made on this device, which it records in {@link #androidId}.
         */
        public PlaylistBuilder(Context context) {
            // No id or type; the device's ANDROID_ID is recorded instead.
            this(null, null);
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }

        public PlaylistBuilder(String id, String playlistType) {
            this.id = id;
            this.playlistType = playlistType;
        }

        public PlaylistBuilder fromResources(Context context, int filesRes, int titlesRes,
                                             int descriptionsRes, int typesRes) {
            Resources res = context.getResources();
            // Each array is fetched whole; titles, descriptions and types may be shorter than
            // files, as setItems allows.
            return setItems(res.getStringArray(filesRes), res.getStringArray(titlesRes),
                    res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
        }

        /**
         * Replaces the items with one per file; a missing title or description is left empty
         * and a missing type is a file.
         */
        public PlaylistBuilder setItems(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Once cancelled, the builder stays cancelled: setItems does nothing and build returns
            // null.
            if (isCancelled()) {
                return this;
            }
            state = PlaylistLoader.LoaderState.RUNNING;
            // Clearing first makes a second call replace the items rather than append to them.
            items.clear();
            // The cancel check inside the loop stops a long list early; the partial list is never
            // built, because build sees the same state.
            for (int i = 0; i < files.length && !isCancelled(); ++i) {
                String title = at(titles, i);
                String description = at(descriptions, i);
                // Artist, album and year are always empty for items made from resources.
                items.add(new AudioItem(title != null ? title : "", description != null ? description : "",
                        files[i], AudioItem.Type.fromName(at(types, i)), "", "", ""));
            }
            return this;
        }

        /**
         * Returns null when the builder was cancelled.
         */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            // FINISHED is set again on a second build, which makes another playlist from the same
            // items.
            state = PlaylistLoader.LoaderState.FINISHED;
            return new Playlist(this);
        }

        public void cancel() {
            // Can be called from any thread at any time; a cancel after build returned does not
            // affect the playlist already made.
            state = PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoaderState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoaderState.RUNNING;
        }
    }

    /**
     * Saves a playlist as JSON to a file in the app's files folder, and loads it back together
     * with the time it was saved. Another thread cancels a load by setting {@link #state} to
     * CANCELLED.
     */
    public static class PlaylistLoader {
        public enum LoaderState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so that the read loop in load sees a change made by another thread on its next
         * chunk.
         */
        public volatile LoaderState state = LoaderState.PENDING;
        /**
         * When the loaded playlist was saved, in milliseconds since 1970.
         */
        public long timestamp;
        /**
         * Null after the default constructor until a load finishes; save needs it set.
         */
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the playlist saved in the file. A missing file throws FileNotFoundException, a
         * file that cannot be read or parsed an IOException; both leave the loader FAILED.
         */
        public void load(Context context, String filename) throws IOException {
            // A load cancelled before it starts leaves the state CANCELLED and reads nothing.
            if (isCancelled()) {
                return;
            }
            state = LoaderState.RUNNING;
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                FileInputStream in = context.openFileInput(filename);
                try {
                    byte[] buffer = new byte[8192];
                    int n;
                    // The cancel check runs after each chunk of up to 8192 bytes. A cancel stops
                    // reading and returns, leaving the state CANCELLED and the playlist field as
                    // it was.
                    while ((n = in.read(buffer)) != -1 && !isCancelled()) {
                        bytes.write(buffer, 0, n);
                    }
                } finally {
                    in.close();
                }
                if (isCancelled()) {
                    return;
                }
                // The whole file is read before parsing, so a truncated file fails in the JSON
                // parser rather than giving a partial list.
                JSONObject json = new JSONObject(bytes.toString("UTF-8"));
                // Optional fields fall back to null; a field saved as null was left out by put and
                // so comes back null here.
                PlaylistBuilder builder = new PlaylistBuilder(json.optString("id", null), json.optString("playlistType", null));
                builder.path = json.optString("folder", null);
                builder.androidId = json.optString("androidId", null);
                builder.title = json.optString("title", null);
                builder.description = json.optString("description", null);
                builder.picture = json.optString("picture", null);
                // Required: a missing key throws JSONException and an unknown name makes valueOf
                // throw IllegalArgumentException, and both become an IOException below.
                builder.expandMode = ExpandMode.valueOf(json.getString("expandMode"));
                builder.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
                builder.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
                JSONArray items = json.getJSONArray("items");
                for (int i = 0; i < items.length(); ++i) {
                    JSONObject item = items.getJSONObject(i);
                    builder.items.add(new AudioItem(item.optString("title", null), item.optString("description", null),
                            item.optString("uri", null), AudioItem.Type.valueOf(item.getString("type")),
                            item.optString("artist", null), item.optString("album", null), item.optString("year", null)));
                }
                // The builder is local and never cancelled, so build returns a playlist here.
                playlist = builder.build();
                // Set after build because the constructor always starts at 0 or -1; the saved
                // value is restored unchecked.
                playlist.currentIndex = json.getInt("currentIndex");
                timestamp = json.getLong("timestamp");
                state = LoaderState.FINISHED;
            } catch (JSONException | IllegalArgumentException e) {
                state = LoaderState.FAILED;
                throw new IOException(filename + " holds no playlist", e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * Writes the playlist to the file, stamped with the time now. A save is not cancelled.
         */
        public void save(Context context, String filename) throws IOException {
            state = LoaderState.RUNNING;
            try {
                // Stamped before the write, so a failed save still leaves the new time in
                // timestamp.
                timestamp = System.currentTimeMillis();
                JSONObject json = new JSONObject();
                json.put("timestamp", timestamp);
                json.put("id", playlist.id);
                json.put("playlistType", playlist.playlistType);
                json.put("folder", playlist.folder);
                json.put("androidId", playlist.androidId);
                json.put("title", playlist.title);
                json.put("description", playlist.description);
                json.put("picture", playlist.picture);
                json.put("expandMode", playlist.expandMode.name());
                json.put("shuffleMode", playlist.shuffleMode.name());
                json.put("repeatMode", playlist.repeatMode.name());
                // Saved so that a reload resumes at the same track.
                json.put("currentIndex", playlist.currentIndex);
                JSONArray items = new JSONArray();
                for (AudioItem audioItem : playlist.items) {
                    JSONObject item = new JSONObject();
                    item.put("title", audioItem.title);
                    item.put("description", audioItem.description);
                    item.put("uri", audioItem.uri);
                    item.put("type", audioItem.type.name());
                    item.put("artist", audioItem.artist);
                    item.put("album", audioItem.album);
                    item.put("year", audioItem.year);
                    items.put(item);
                }
                json.put("items", items);
                // MODE_PRIVATE replaces any earlier file of that name and keeps it to this app.
                FileOutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE);
                try {
                    // Written as UTF-8 to match the decoding in load.
                    out.write(json.toString().getBytes("UTF-8"));
                } finally {
                    out.close();
                }
                state = LoaderState.FINISHED;
            } catch (JSONException e) {
                state = LoaderState.FAILED;
                // Reported as an IOException so that callers catch one exception type, with the
                // state FAILED.
                throw new IOException(e);
            } catch (IOException e) {
                state = LoaderState.FAILED;
                throw e;
            }
        }

        /**
         * The playlist that was loaded or given to save; the context is not needed for one read
         * from JSON.
         */
        public Playlist getPlaylist(Context context) {
            // Returns the same object each time, so changes made through it reach what a later
            // save writes.
            return playlist;
        }

        public boolean isCancelled() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isPending() {
            return state == LoaderState.PENDING;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }
    }
}
