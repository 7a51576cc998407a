/*
 * Holds one playlist track as a Parcelable value: its display text, its uri, optional tags, and a
 * TrackType that decides how the uri is opened, downloaded or shared. Tracks are compared by uri,
 * title and type only, and empty() gives one shared placeholder item. Writing to and reading from
 * a parcel use the same field order, and the type travels as its enum name.
 */
package com.mivorio.dev914653.app1066587;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. The uri of an asset track is relative to its playlist's folder; every
 * other track has a full URL.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track a screen's types array names, by their lower-case name.
     */
    public enum TrackType {
        ASSET, REMOTE, STREAM, PODCAST;

        /**
         * Trims and upper-cases in the root locale, so " stream " gives STREAM; a name that
         * matches no constant makes valueOf throw IllegalArgumentException.
         */
        static TrackType parse(String name) {
            return valueOf(name.trim().toUpperCase(java.util.Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    private static final AudioItem EMPTY = new AudioItem("", "", "", TrackType.REMOTE);

    public String title;
    public String description;
    public String uri;
    public String album;
    public String artist;
    public String year;
    public TrackType type;

    public AudioItem(String title, String description, String uri, TrackType type) {
        this.title = title;
        this.description = description;
        this.uri = uri;
        this.type = type;
    }

    /**
     * The shared item that stands for "no item"; it matches no playlist track.
     */
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * False whenever first is null, even when second is null too.
     */
    public static boolean areSame(AudioItem first, AudioItem second) {
        return first != null && first.isSameAs(second);
    }

    public boolean isSameAs(AudioItem other) {
        // Description, album, artist and year are ignored, so two copies of a track with different
        // tags still match.
        return other != null && equal(uri, other.uri) && equal(title, other.title) && type == other.type;
    }

    public boolean isDownloadable() {
        return type == TrackType.REMOTE;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    public boolean hasShareableUri() {
        return type == TrackType.REMOTE || type == TrackType.STREAM;
    }

    static boolean equal(String first, String second) {
        // Two null strings count as equal.
        return first == null ? second == null : first.equals(second);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeString(title);
        out.writeString(description);
        out.writeString(uri);
        out.writeString(album);
        out.writeString(artist);
        out.writeString(year);
        // Written last, to match createFromParcel, which reads the fields back in this same order.
        out.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates arguments left to right, so the first three reads fill title,
            // description and uri in the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), null);
            item.album = in.readString();
            item.artist = in.readString();
            item.year = in.readString();
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
