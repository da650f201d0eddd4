/*
 * Handles one probe among several sent at once to candidate URLs, all of which share the pending
 * counter and the done flag. The first probe to get any HTTP response wins the flag and enters
 * with its own URL. If every probe fails, the last failure enters with the first candidate
 * instead.
 */
package com.brasatec.shequ;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public final class ProbeCallback implements Callback {
    public final MainActivity activity;
    public final String url;
    public final long startTime;
    public final AtomicInteger pending;
    public final AtomicBoolean done;
    public final List<String> candidates;

    @Override
    public final void onFailure(Call call, IOException e) {
        AppLog.logMessage("probe_fail", AppLog.describeUrl(this.url) + " " + e.getClass().getSimpleName() + ":" + e.getMessage() + " " + (System.currentTimeMillis() - this.startTime) + "ms");
        // Reaching zero marks the last outstanding probe, and compareAndSet lets only one path
        // enter. For example, with three probes, two failures leave pending at 1, so nothing
        // happens yet.
        if (this.pending.decrementAndGet() <= 0 && this.done.compareAndSet(false, true)) {
            if (!this.activity.isFinishing()) {
                AppLog.logMessage("probe_all_fail", "force enter " + AppLog.describeUrl(url));
                this.activity.enterCommunity(this.candidates.get(0), "allfail");
            }
        }
    }

    @Override
    public final void onResponse(Call call, Response response) {
        int code = response.code();
        long elapsed = System.currentTimeMillis() - this.startTime;
        // Any status code counts as reachable, 404 or 500 included; only the code is kept, and the
        // body is closed at once.
        response.close();
        AppLog.logMessage("probe_http", AppLog.describeUrl(this.url) + " code=" + code + " " + elapsed + "ms");
        if (this.done.compareAndSet(false, true)) {
            if (!this.activity.isFinishing()) {
                this.activity.enterCommunity(this.url, "head" + code + "/" + elapsed + "ms");
            }
        }
        // The counter drops after the entry attempt, so a later failure that brings it to zero
        // finds done already set and does nothing.
        this.pending.decrementAndGet();
    }

    public ProbeCallback(MainActivity activity, String url, long startTime, AtomicInteger pending, AtomicBoolean done, ArrayList<String> candidates) {
        this.activity = activity;
        this.url = url;
        this.startTime = startTime;
        this.pending = pending;
        this.done = done;
        this.candidates = candidates;
    }
}
