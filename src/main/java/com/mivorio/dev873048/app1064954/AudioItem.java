package com.mivorio.dev873048.app1064954;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/**
 * One track of a playlist: an asset file (relative to the playlist's folder), a remote file, a
 * live stream, or, before expansion, a remote list of such tracks.
 */
public class AudioItem implements Parcelable {

    /**
     * What a track's uri points at. The words of a page's track types array name these, in lower
     * case: "asset", "file", "stream" and "list".
     */
    public enum TrackType {
        ASSET, FILE, STREAM, LIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /**
         * @return the type a track type word names; an unknown word gives FILE for an http(s) uri
         * and ASSET otherwise
         */
        static TrackType fromWord(String word, String uri) {
            if (word != null) {
                try {
                    return valueOf(word.trim().toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    // decided by the uri below
                }
            }
            return isRemote(uri) ? FILE : ASSET;
        }
    }

    private static final AudioItem NONE = new AudioItem(null, null, null, TrackType.FILE);

    public String title;
    public String artist;
    public String album;
    public String year;
    /** The asset file name, relative to the playlist's folder, or the URL. */
    public String uri;
    public String description;
    public TrackType type;

    public AudioItem(String uri, String title, String description, TrackType type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return a sentinel that is the same as no real item */
    public static AudioItem none() {
        return NONE;
    }

    /** @return true when both are null or both are the same track */
    public static boolean same(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        return a.sameAs(b);
    }

    /** @return true when other is the same track: same uri and title; never for none() */
    public boolean sameAs(AudioItem other) {
        if (other == null || other == NONE || this == NONE) {
            return false;
        }
        return equal(uri, other.uri) && equal(title, other.title);
    }

    /** @return true when the uri is a web address that can be shared */
    public boolean hasShareableUri() {
        return isRemote(uri);
    }

    /** @return true for a remote file, which the cache can download; a live stream is not one */
    public boolean isDownloadable() {
        return type == TrackType.FILE && isRemote(uri);
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    static boolean isRemote(String uri) {
        if (uri == null) {
            return false;
        }
        String lower = uri.toLowerCase(Locale.ROOT);
        return lower.startsWith("http://") || lower.startsWith("https://");
    }

    static boolean equal(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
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
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(),
                    TrackType.valueOf(in.readString()));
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
