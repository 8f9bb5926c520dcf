/*
 * Holds one playlist track's kind, location and text, and passes it between components as a
 * Parcelable. TrackType maps the track_types codes to kinds, and the kind decides whether uri is
 * an asset path or a web address, as isAsset, hasUrl and isDownloadable test. areSame compares
 * tracks by kind, uri and title only.
 */
package com.fennodex.lagulawasindonesia;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One track of a playlist: a file bundled in the app's assets, a remote file, or a live stream.
 */
public class AudioItem implements Parcelable {
    /** Kind of track, named in a screen's track_types array. */
    public enum TrackType {
        FILE("file"), URL("url"), STREAM("stream");

        /**
         * Lower-case text matched against track_types entries; it differs from the constant's
         * name, which is what the parcel stores.
         */
        final String code;

        TrackType(String code) {
            this.code = code;
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The kind a track_types entry names; an unknown entry is a bundled file. */
        static TrackType fromCode(String code) {
            for (TrackType type : values()) {
                // The match ignores case, so "URL" and "url" both give URL; a null or unknown code
                // such as "mp3" gives FILE.
                if (type.code.equalsIgnoreCase(code)) return type;
            }
            return FILE;
        }
    }

    /**
     * One shared instance, so a change to its public fields is seen by every caller of empty().
     */
    private static final AudioItem EMPTY = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String description;
    public String artist;
    public String album;
    public String year;
    /** Asset path within the playlist's folder, or the URL of a remote file or stream. */
    public String uri;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == TrackType.FILE;
    }

    /** Whether the track has a web location to share. */
    public boolean hasUrl() {
        // True for URL and STREAM tracks with a non-empty uri.
        return !isAsset() && !TextUtils.isEmpty(uri);
    }

    /** Whether the track is a remote file that can be downloaded to the cache. */
    public boolean isDownloadable() {
        return type == TrackType.URL && !TextUtils.isEmpty(uri);
    }

    /** Same track: same kind, location and title. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        if (a == b) return true;
        if (a == null || b == null) return false;
        // Description, artist, album and year are ignored, so two entries that differ only there
        // count as the same track.
        return a.type == b.type && TextUtils.equals(a.uri, b.uri) && TextUtils.equals(a.title, b.title);
    }

    public boolean isSameAs(AudioItem other) {
        return areSame(this, other);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The write order here must match the read order in createFromParcel; the type goes in by
        // its constant name.
        out.writeString(uri);
        out.writeString(title);
        out.writeString(description);
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three strings fill uri, title
            // and description in the order written, and valueOf reads the constant name.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), TrackType.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
