/*
 * TrackDetailsCallback for one AudioItem. When details arrive it removes loading dialog 3 and
 * resets the outer Audio619320's track fields. It takes the title and description from the item
 * and artist, album and year from the details. Then it prepares the fields, sets showingTrackInfo,
 * refreshes the views and shows dialog 2.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Fills the outer activity's track fields from the fetched details and shows dialog 2.
 */
final class Audio619320_TrackDetailsListener implements TrackDetailsCallback {

    final Audio619320 outer;
    final AudioItem track;
    Audio619320_TrackDetailsListener(Audio619320 audio619320, AudioItem audioitem)
    {
        outer = audio619320;
        track = audioitem;
    }

	@Override
	public final void onTrackDetails(TrackDetails details) {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        Audio619320.resetTrackInfo(outer);
        // The title always comes from the AudioItem, never from the details.
        outer.trackTitle = track.title;
        // Null details leave artist, album and year as empty strings rather than null.
        if (details != null) {
            outer.trackArtist = details.artist;
            outer.trackAlbum = details.album;
            outer.trackYear = details.year;
        } else {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        // No stream statistics on this path, so the shoutcast text stays empty.
        outer.trackShoutcast = "";
        outer.trackDescription = track.description;
        // All fields must be assigned before prepareTrackInfo runs, and that must happen before
        // showDialog(2).
        outer.prepareTrackInfo();
        // Set before showTrackInfoViews and showDialog(2) so both run with the flag already true.
        outer.showingTrackInfo = true;
        Audio619320.showTrackInfoViews(outer);
        outer.showDialog(2);
	}
}
