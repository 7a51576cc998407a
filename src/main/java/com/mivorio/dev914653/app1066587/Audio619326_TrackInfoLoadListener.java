/*
 * Binds a track-info fetch to one AudioItem. A status report with code -1 or -3 keeps its page in
 * the outer activity's lastHtml. A loaded TrackInfo is passed with the bound item to
 * showTrackInfo.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Listener for a track-info fetch bound to one track.
 */
final class Audio619326_TrackInfoLoadListener implements TrackInfoFetcher.TrackLoadListener {

    final Audio619326 outer;
    final AudioItem track;
    Audio619326_TrackInfoLoadListener(Audio619326 audio619326, AudioItem audioitem)
    {
        outer = audio619326;
        track = audioitem;
    }

	@Override
	public final void onLoadStatus(String html, int responseCode) {
        // Only codes -1 and -3 store the HTML; any other code leaves lastHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastHtml = html;
        }
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // The item is the one given at construction, so the result is shown for the track the
        // fetch began with.
        outer.showTrackInfo(track, trackinfo);
	}
}
