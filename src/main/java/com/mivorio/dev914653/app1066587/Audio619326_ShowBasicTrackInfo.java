/*
 * Runnable that removes the outer Audio619326's loading dialog and resets its trackInfo fields. It
 * fills the title and description from the AudioItem, sets artist, album, year and shoutcast to
 * empty strings, prepares the fields and shows track info dialog 2.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Fallback that shows dialog 2 with only the track's title and description.
 */
final class Audio619326_ShowBasicTrackInfo implements Runnable {

    final Audio619326 outer;
    final AudioItem track;

    Audio619326_ShowBasicTrackInfo(Audio619326 audio619326, AudioItem audioitem)
    {
        outer = audio619326;
        track = audioitem;
    }

	@Override
	public final void run() {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        Audio619326.resetTrackInfo(outer);
        // Here showTrackInfoViews runs before the fields are assigned.
        Audio619326.showTrackInfoViews(outer);
        outer.trackInfoTitle = track.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = track.description; 
        // Called only after every field is assigned, so it works on this track's values.
        outer.prepareTrackInfo();
        // Set before showDialog(2), so the dialog opens with the flag already true.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
