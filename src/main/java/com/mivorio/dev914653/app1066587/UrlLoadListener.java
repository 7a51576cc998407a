/*
 * Single-method callback that receives the TrackInfo read from a live stream.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Told, on the main thread, what FetchTask read of a live stream.
 */
public interface UrlLoadListener {

    void onTrackInfoLoaded(TrackInfo info);
}
