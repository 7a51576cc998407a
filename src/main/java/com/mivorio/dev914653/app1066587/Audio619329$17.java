package com.mivorio.dev914653.app1066587;

final class Audio619329$17 implements TrackDetailsCallback {
	final Audio619329 this$0;
	final AudioItem val$item;

	Audio619329$17(Audio619329 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackDetails(TrackDetails details) {
		this.this$0.removeDialog(3);
		Audio619329.resetTrackInfo(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		// Null details still show dialog 2, with artist, album and year set to empty strings
		// instead of keeping the previous track's values.
		if (details != null) {
			this.this$0.trackInfoArtist = details.artist;
			this.this$0.trackInfoAlbum = details.album;
			this.this$0.trackInfoYear = details.year;
		} else {
			this.this$0.trackInfoArtist = "";
			this.this$0.trackInfoAlbum = "";
			this.this$0.trackInfoYear = "";
		}
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio619329.prepareTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		Audio619329.showTrackInfoViews(this.this$0);
		this.this$0.showDialog(2);
	}
}
