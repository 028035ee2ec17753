/*
 * Holds one immutable track description that can travel between components as a Parcelable. The
 * Type decides how player and cache treat it: only FILE items count as downloadable. isSameTrack
 * compares by uri only, while same compares every field.
 */
package net.mivorio.dev260045.app439106;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist: where it is played from and what is shown for it.
 */
public class AudioItem implements Parcelable {

    /**
     * What the uri of an item points at, named in the resource array {@code _track_types}:
     * "stream" is a live stream, "file" (or "url") a file that can be downloaded, "asset" a file
     * in the app's assets under the playlist folder, "link" a public address that is played and
     * shared as it is.
     */
    public enum Type {
        STREAM, FILE, ASSET, LINK;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * A missing or unknown name is taken as a file.
         */
        static Type fromName(String name) {
            // equalsIgnoreCase on a constant is null-safe, so a null name reaches the FILE
            // fallback; "url" and any other text do too.
            if ("stream".equalsIgnoreCase(name)) {
                return STREAM;
            } else if ("asset".equalsIgnoreCase(name)) {
                return ASSET;
            } else if ("link".equalsIgnoreCase(name)) {
                return LINK;
            }
            return FILE;
        }
    }

    /**
     * Its fields are empty strings rather than null, so reading them from the empty item needs no
     * null checks.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.FILE, "", "", "");

    public final String title;
    public final String description;
    public final String uri;
    public final Type type;
    public final String artist;
    public final String album;
    public final String year;

    public AudioItem(String title, String description, String uri, Type type, String artist,
                     String album, String year) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * The shared item that stands for no track; callers compare it by identity.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isDownloadable() {
        return type == Type.FILE;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    public boolean isLink() {
        return type == Type.LINK;
    }

    /**
     * True when the other item plays the same uri, whatever its other fields say.
     */
    public boolean isSameTrack(AudioItem other) {
        // An item with a null uri never matches, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    /**
     * True when both are null or have equal fields.
     */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        // Unlike isSameTrack, a change of title or any other field makes two items differ, and two
        // null uris count as equal here.
        return a.type == b.type && equal(a.uri, b.uri) && equal(a.title, b.title)
                && equal(a.description, b.description) && equal(a.artist, b.artist)
                && equal(a.album, b.album) && equal(a.year, b.year);
    }

    private static boolean equal(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order (title, description, uri, type, artist, album, year) must match
        // createFromParcel's reads; adding a field means changing both.
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        // The type travels by constant name and is read back with valueOf, so renaming a constant
        // breaks parcels written with the old name.
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the seven reads run in write order.
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    Type.valueOf(in.readString()), in.readString(), in.readString(), in.readString());
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
