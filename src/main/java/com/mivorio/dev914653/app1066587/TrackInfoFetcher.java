/*
 * Non-instantiable holder of TrackLoadListener, which receives a read page with its outcome code
 * and, separately, the resulting TrackInfo.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Holds the listener of a track-info fetch.
 */
public final class TrackInfoFetcher {

    private TrackInfoFetcher() {
    }

    public interface TrackLoadListener {

        /** The page that was read and the outcome's code. */
        void onLoadStatus(String html, int code);

        void onTrackInfoLoaded(TrackInfo info);
    }
}
