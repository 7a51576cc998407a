/*
 * Repeats a given Runnable on the main looper: start schedules a tick that reposts itself, and
 * stop removes it.
 */
package com.mivorio.dev914653.app1066587;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs its blink step on the main thread every half second from start until stop.
 */
public class ProgressBlinker {
    static final long INTERVAL_MS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;

    public ProgressBlinker(final Runnable blink) {
        tick = new Runnable() {
            @Override
            public void run() {
                blink.run();
                // Reposts itself after each blink, so the first blink comes half a second after
                // start and then every half second.
                handler.postDelayed(this, INTERVAL_MS);
            }
        };
    }

    public void start() {
        // Removing first keeps a second start from running two chains at once, and it restarts the
        // half-second wait.
        handler.removeCallbacks(tick);
        handler.postDelayed(tick, INTERVAL_MS);
    }

    public void stop() {
        handler.removeCallbacks(tick);
    }
}
