/*
 * Runnable that closes the outer Audio619320's loading dialog. It blanks artist, album, year and
 * shoutcast, takes the title and description from the AudioItem, and then shows the track info
 * dialog.
 */
package com.mivorio.dev914653.app1066587;

/**
 * Fallback that shows dialog 2 with the title and description only.
 */
final class Audio619320_ShowBasicTrackInfo implements Runnable {

    final Audio619320 outer;
    final AudioItem track;

    Audio619320_ShowBasicTrackInfo(Audio619320 audio619320, AudioItem audioitem)
    {
        outer = audio619320;
        track = audioitem;
    }

	@Override
	public final void run() {
        // 3 is the loading dialog, 2 the track info dialog
        outer.removeDialog(3);
        Audio619320.resetTrackInfo(outer);
        // Here showTrackInfoViews runs before the fields are assigned.
        Audio619320.showTrackInfoViews(outer);
        outer.trackTitle = track.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = track.description; 
        // Runs only after every field is assigned, so it sees this track's title and the blanks.
        outer.prepareTrackInfo();
        // Set before showDialog(2), so the dialog opens with the flag already true.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
	}
}
