/*
 * Acts as a timed fallback for entering the community. Unless the shared flag is already set, it
 * sets the flag and enters with the first candidate, so probe callbacks that later check the flag
 * with compareAndSet will not enter again.
 */
package com.brasatec.shequ;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class ForceEnterTask implements Runnable {
    public final MainActivity activity;
    public final AtomicBoolean finished;
    public final long startTime;
    public final List<String> candidates;

    @Override
    public final void run() {
        if (!finished.get()) {
            // When the activity is finishing, the flag is left unset and nothing happens.
            if (!activity.isFinishing()) {
                finished.set(true);
                AppLog.logMessage("probe_fallback", "15s force enter " + (System.currentTimeMillis() - startTime) + "ms");
                // The candidate list must be non-empty, otherwise get(0) throws.
                activity.enterCommunity(candidates.get(0), "fallback15s");
            }
        }
    }

    public ForceEnterTask(MainActivity activity, AtomicBoolean finished, long startTime, ArrayList<String> candidates) {
        this.activity = activity;
        this.finished = finished;
        this.startTime = startTime;
        this.candidates = candidates;
    }
}
