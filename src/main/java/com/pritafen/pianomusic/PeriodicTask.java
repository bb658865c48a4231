/*
 * Repeats a task on the main looper every 500 ms by having the tick repost itself. The running
 * flag and removeCallbacks together end the cycle.
 */
package com.pritafen.pianomusic;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second between start() and stop().
 */
final class PeriodicTask {
    private static final long PERIOD_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (running) {
                task.run();
                // If the task itself calls stop(), this post still happens, but the next tick sees
                // running as false and ends the cycle.
                handler.postDelayed(this, PERIOD_MILLIS);
            }
        }
    };

    PeriodicTask(Runnable task) {
        this.task = task;
    }

    void start() {
        if (!running) {
            running = true;
            // The first run comes one period after start(), not at once. A second start() while
            // running posts nothing.
            handler.postDelayed(tick, PERIOD_MILLIS);
        }
    }

    void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
