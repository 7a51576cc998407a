/*
 * TrackDetailsCallback bound to one AudioItem. On a result it removes loading dialog 3 and resets
 * the outer Audio619326's trackInfo fields. The title and description come from the item; artist,
 * album and year come from the details. It then prepares the fields, sets showingTrackInfo,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Fills the outer activity's track fields from the fetched details and then shows dialog 2.
 */
final class Audio619326_TrackDetailsListener implements TrackDetailsCallback {

    final Audio619326 outer;
    final AudioItem track;
    Audio619326_TrackDetailsListener(Audio619326 audio619326, AudioItem audioitem)
    {
        outer = audio619326;
        track = audioitem;
    }

	@Override
	public final void onTrackDetails(TrackDetails details) {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        Audio619326.resetTrackInfo(outer);
        // The title always comes from the AudioItem, never from the details.
        outer.trackInfoTitle = track.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (details != null) {
            outer.trackInfoArtist = details.artist;
            outer.trackInfoAlbum = details.album;
            outer.trackInfoYear = details.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        // This path has no stream statistics, so the shoutcast text stays empty.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description;
        // All fields must be assigned before prepareTrackInfo runs, and that must happen before
        // showDialog(2).
        outer.prepareTrackInfo();
        // Set before showTrackInfoViews and showDialog(2) so both run with the flag already true.
        outer.showingTrackInfo = true;
        Audio619326.showTrackInfoViews(outer);
        outer.showDialog(2);
	}
}
