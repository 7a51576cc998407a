/*
 * Binds a track-info fetch to one AudioItem. Status reports may keep the returned page in the
 * outer activity's lastBadHtml. A loaded TrackInfo goes, together with the bound item, to
 * showTrackInfoDialog.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Listener for a track-info fetch bound to one track.
 */
final class Audio619320_TrackInfoLoadListener implements TrackInfoFetcher.TrackLoadListener {

    final Audio619320 outer;
    final AudioItem track;
    Audio619320_TrackInfoLoadListener(Audio619320 audio619320, AudioItem audioitem)
    {
        outer = audio619320;
        track = audioitem;
    }

	@Override
	public final void onLoadStatus(String html, int responseCode) {
        // Only codes -1 and -3 store the HTML; any other code leaves lastBadHtml unchanged.
        if (responseCode == -3 || responseCode == -1) {
            outer.lastBadHtml = html;
        }
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackinfo) {
        // The item is the one given at construction, so the dialog shows the track the fetch was
        // started for.
        outer.showTrackInfoDialog(track, trackinfo);
	}
}
