/*
 * Renders a millisecond playback time as minutes and zero-padded seconds for the player controls.
 */
package com.mivorio.dev914653.app1066587;

import java.util.Locale;

/**
 * Playback times as the controls show them.
 */
public final class TimeFormat {

    private TimeFormat() {
    }

    /** Milliseconds as minutes and seconds, e.g. 75000 gives "1:15". */
    public static String format(int millis) {
        // Negative times clamp to 0 and leftover milliseconds are dropped, so 75999 also gives
        // 1:15.
        int seconds = Math.max(millis, 0) / 1000;
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }
}
