/*
 * Mutable record of a stream's status counters and a song title, filled field by field. Because
 * empty() is matched by reference, its shared instance must stay unmodified.
 */
package com.mivorio.dev914653.app1066587;

/**
 * What a live stream's server tells of it (its Shoutcast status page), or the tags of a file.
 * The shared instance of empty() stands for "no info" and is compared by identity.
 */
public class TrackInfo {

    private static final TrackInfo EMPTY = new TrackInfo();

    /** Non-zero when the stream is up. */
    public int status;
    public int currentListeners;
    public int uniqueListeners;
    public int peakListeners;
    public int maxListeners;
    /** In kbps. */
    public int bitrate;
    String songTitle;

    public static TrackInfo empty() {
        return EMPTY;
    }

    /** The song now playing, or the tagged title; empty when there is none. */
    public String getSongTitle() {
        // A null title reads as an empty string, so callers never get null here.
        return songTitle != null ? songTitle : "";
    }
}
