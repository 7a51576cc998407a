/*
 * Single-method callback through which a track's TrackDetails are delivered.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Told the tags of a track; null when there are none.
 */
public interface TrackDetailsCallback {

    void onTrackDetails(TrackDetails details);
}
