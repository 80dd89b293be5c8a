/*
 * A plain data holder with public fields. The constructor sets only uri, title, description and
 * source, and the other fields are filled in later. matches and areSame compare uri and title;
 * equals is not overridden. The parcel writes the fields in a fixed order, and CREATOR reads them
 * back in that same order, with the source written as its enum name.
 */
package com.pelvemex.JWEs;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode or track of a playlist. Parcelable, so it travels in intents and saved state.
 */
public class AudioItem implements Parcelable {
    /**
     * What kind of entry an item is. The track-types resource arrays hold these names (any case).
     * PODCAST marks a feed that the playlist manager expands into its episodes.
     */
    public enum Source {
        REMOTE, LIVE_STREAM, ASSET, LOCAL, PODCAST;

        public boolean isLiveStream() { return this == LIVE_STREAM; }

        // An empty or unknown type is a remote file.
        static Source fromType(String type) {
            // Example: " podcast " is trimmed and matches PODCAST. null is treated as an empty
            // string, so it falls through to REMOTE.
            for (Source s : values()) {
                if (s.name().equalsIgnoreCase(type == null ? "" : type.trim())) {
                    return s;
                }
            }
            return REMOTE;
        }
    }

    /**
     * One shared instance, so callers can test for it with ==, as AudioService does.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Source.REMOTE);

    public String uri;
    public String title;
    public String description;
    /** The date as the feed gives it (RFC-822); DateParser reads it. */
    public String date;
    public String artist;
    public String album;
    /** Length in seconds, 0 when unknown. */
    public int duration;
    public Source source;

    public AudioItem(String uri, String title, String description, Source source) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.source = source;
    }

    /** A sentinel that matches no item of a playlist. */
    static AudioItem empty() { return EMPTY; }

    static boolean areSame(AudioItem a, AudioItem b) {
        // Two nulls count as the same, but a null and a non-null never do.
        return (a == b) || ((a != null) && a.matches(b));
    }

    public boolean matches(AudioItem other) {
        // TextUtils.equals treats two null strings as equal, and date, artist, duration and source
        // are ignored.
        return (other != null) && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    /** Played over the network: a file or a live stream. */
    public boolean isRemote() { return (source == Source.REMOTE) || (source == Source.LIVE_STREAM); }

    /** A file on the device. */
    public boolean isLocal() { return source == Source.LOCAL; }

    /** A file in the app's assets, relative to the playlist's folder. */
    public boolean isAsset() { return source == Source.ASSET; }

    /** A remote file that can be downloaded into the cache (a live stream cannot). */
    public boolean isDownloadable() { return source == Source.REMOTE; }

    @Override
    public int describeContents() { return 0; }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(date);
        out.writeString(artist);
        out.writeString(album);
        out.writeInt(duration);
        // Needs a non-null source, and the reader expects the exact enum name back.
        out.writeString(source.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // source stays null only until the last value is read, and the reads must follow
            // writeToParcel's order exactly.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.date = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.duration = in.readInt();
            // Unlike fromType, valueOf is exact and throws on an unknown name.
            item.source = Source.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) { return new AudioItem[size]; }
    };
}
