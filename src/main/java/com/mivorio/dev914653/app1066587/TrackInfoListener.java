/*
 * Single-method callback that receives a track's TrackInfo built from its tags.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Told, on the main thread, the tags read of a track, the tagged title as the song title; null
 * when none could be read.
 */
public interface TrackInfoListener {

    void onTrackInfo(TrackInfo info);
}
