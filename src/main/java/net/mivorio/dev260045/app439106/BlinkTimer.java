/*
 * Repeats a task on the main thread every half second between start() and stop(). The tick
 * runnable runs the task and then posts itself again, and stop() removes whichever tick is
 * pending.
 */
package net.mivorio.dev260045.app439106;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every half second while started, e.g. to make a text blink.
 */
public class BlinkTimer {

    private static final long INTERVAL_MILLIS = 500;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // Reposting after the task means each gap is the interval plus the task's own run
            // time.
            handler.postDelayed(this, INTERVAL_MILLIS);
        }
    };

    public BlinkTimer(Runnable task) {
        this.task = task;
    }

    /**
     * The first run comes half a second after start. Starting a running timer changes nothing.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.postDelayed(tick, INTERVAL_MILLIS);
        }
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
