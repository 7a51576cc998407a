package com.mivorio.dev914653.app1066587;

import android.widget.Toast;

final class Audio619329$19 implements Runnable {
	final Audio619329 this$0;

	Audio619329$19(Audio619329 audio) {
		this.this$0 = audio;
	}

	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast instead of the track info dialog.
		this.this$0.removeDialog(3);
		Toast.makeText(this.this$0, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
