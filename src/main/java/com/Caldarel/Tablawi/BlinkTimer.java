package com.Caldarel.Tablawi;

import android.os.Handler;

/**
 * Runs a task every intervalMillis on the main thread while running is true. The owner starts it
 * by posting runnable on handler and stops it by removing runnable and clearing running.
 */
public class BlinkTimer {

    public final Handler handler = new Handler();
    public long intervalMillis = 500L;
    public boolean running;
    public final Runnable runnable;

    public BlinkTimer(final Runnable task) {
        runnable = new Runnable() {
            @Override
            public void run() {
                if (running) {
                    task.run();
                    handler.postDelayed(this, intervalMillis);
                }
            }
        };
    }
}
