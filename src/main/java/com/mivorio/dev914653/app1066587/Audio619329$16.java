package com.mivorio.dev914653.app1066587;

final class Audio619329$16 implements TrackInfoFetcher.TrackLoadListener {
	final Audio619329 this$0;
	final AudioItem val$item;

	Audio619329$16(Audio619329 audio, AudioItem item) {
		this.this$0 = audio;
		this.val$item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo trackInfo) {
		Audio619329.showTrackInfoDialog(this.this$0, this.val$item, trackInfo);
	}

	@Override
	public final void onLoadStatus(String html, int errorCode) {
		switch (errorCode) {
		default:
			break;
		// Only codes -3 and -1 keep the returned html in lastHtml. Every other error code is
		// ignored.
		case -3:
		case -1:
			this.this$0.lastHtml = html;
			break;
		}
	}
}
