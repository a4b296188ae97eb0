/*
 * Repeats an action on the main thread every 500 ms until stopped; the running flag keeps a second
 * start() from queuing a second chain of ticks.
 */
package com.TalleLor.djmananaoffline;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs an action on the main thread every half second between start() and stop(). start() while
 * running and stop() while stopped change nothing.
 */
class BlinkTimer {
    private static final long INTERVAL_MILLIS = 500;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick;
    private boolean running;

    BlinkTimer(final Runnable action) {
        tick = new Runnable() {
            @Override
            public void run() {
                action.run();
                // Each tick schedules the next one after the action, so the spacing is measured
                // from the end of one run to the start of the next.
                handler.postDelayed(this, INTERVAL_MILLIS);
            }
        };
    }

    void start() {
        if (!running) {
            running = true;
            // The first run comes half a second after start(), not at once.
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
