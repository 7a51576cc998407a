/*
 * Plain holder of a track's artist, album and year tag strings.
 */
package com.mivorio.dev914653.app1066587;

/**
 * The tags of a track.
 */
public class TrackDetails {

    public String artist;
    public String album;
    public String year;
}
