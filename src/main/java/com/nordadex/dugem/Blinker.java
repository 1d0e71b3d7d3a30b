package com.nordadex.dugem;

import android.os.Handler;
import android.os.Looper;

/**
 * Runs a task on the main thread every interval while running. The owner posts task on handler
 * and sets running; stop() ends it.
 */
public class Blinker {

    public boolean running;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public int interval = 500;
    public final Runnable task;

    public Blinker(final Runnable runnable) {
        task = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    runnable.run();
                    // Reposts the wrapper, not runnable, so stop()'s removeCallbacks(task) can
                    // remove it. The running check ends a run that was already dequeued when
                    // stop() ran.
                    handler.postDelayed(this, interval);
                }
            }
        };
    }

    public void stop() {
        running = false;
        handler.removeCallbacks(task);
    }
}
