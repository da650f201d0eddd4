/*
 * Shows or hides a TextView when run: any positive shouldShow makes it VISIBLE, and zero or
 * negative makes it GONE, which also frees its layout space.
 */
package com.brasatec.shequ;

import android.view.View;
import android.widget.TextView;

public final class VisibilityRunnable implements Runnable {
    private final TextView textView;
    private final int shouldShow;

    public VisibilityRunnable(TextView textView, int shouldShow) {
        this.textView = textView;
        this.shouldShow = shouldShow;
    }

    @Override public void run() {
        int vis = (shouldShow > 0) ? View.VISIBLE : View.GONE;
        textView.setVisibility(vis);
    }
}
