package com.mivorio.dev914653.app1066587;

final class Audio619329$18 implements Runnable {
	final Audio619329 this$0;
	final AudioItem val$item;

	Audio619329$18(Audio619329 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void run() {
		this.this$0.removeDialog(3);
		Audio619329.resetTrackInfo(this.this$0);
		Audio619329.showTrackInfoViews(this.this$0);
		this.this$0.trackInfoTitle = this.val$item.title;
		this.this$0.trackInfoArtist = "";
		this.this$0.trackInfoAlbum = "";
		this.this$0.trackInfoYear = "";
		this.this$0.trackInfoShoutcast = "";
		this.this$0.trackInfoDescription = this.val$item.description;
		Audio619329.prepareTrackInfo(this.this$0);
		this.this$0.showingTrackInfo = true;
		this.this$0.showDialog(2);
	}
}
