/*
 * Runnable that ends a track-info request with no result: it removes the outer Audio619320's
 * loading dialog and shows a long toast instead of any track info.
 */
package com.mivorio.dev914653.app1066587;

import android.widget.Toast;

/**
 * Closes loading dialog 3 and shows a long toast saying the track info could not be fetched.
 */
final class Audio619320_ShowTrackInfoFailure implements Runnable {

    final Audio619320 outer;

    Audio619320_ShowTrackInfoFailure(Audio619320 audio619320)
    {
        outer = audio619320;
    }

	@Override
	public final void run() {
        // 3 is the loading dialog
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
