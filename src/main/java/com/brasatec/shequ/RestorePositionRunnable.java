/*
 * Places the floating ball using the position saved under the prefs keys x and y, but always snaps
 * it to the left or right edge instead of restoring the exact x. It reads the container size at
 * run time, so the container must already be laid out. A missing y falls back to 55% of the
 * height, and a missing x falls back to the right edge.
 */
package com.brasatec.shequ;

import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 恢复浮球位置任务。
 * <p>
 * 将浮球按持久化坐标（或默认位置）还原到父容器中，并贴边到左侧/右侧边缘、
 * 把纵向位置限制在可视范围内；随后通过 {@link FloatingBallHelper#refreshBall()} 刷新浮球。
 */
public final class RestorePositionRunnable implements Runnable {
    private final ViewGroup container;
    private final SharedPreferences prefs;
    private final int buttonSizePx;
    private final FrameLayout.LayoutParams params;
    private final int edgeOffset;
    private final FrameLayout view;

    public RestorePositionRunnable(ViewGroup container,
                                   SharedPreferences prefs,
                                   int buttonSizePx,
                                   FrameLayout.LayoutParams params,
                                   int edgeOffset,
                                   FrameLayout view) {
        this.container = container;
        this.prefs = prefs;
        this.buttonSizePx = buttonSizePx;
        this.params = params;
        this.edgeOffset = edgeOffset;
        this.view = view;
    }

    @Override
    public void run() {
        int width = container.getWidth();
        int height = container.getHeight();

        // -1000000 marks a missing x, because a saved margin such as -edgeOffset is negative, so
        // an ordinary negative value cannot serve as the marker.
        int storedX = prefs.getInt("x", -1000000);
        int storedY = prefs.getInt("y", -1);
        if (storedY < 0) storedY = (int) (height * 0.55);

        boolean hasStoredPosition = storedX != -1000000;
        // With no saved x, the centre is taken as the full width, which always lands on the right
        // half.
        int estimatedCenterX = hasStoredPosition ? storedX + buttonSizePx / 2 : width;

        // For example, width 1080, size 150 and stored x -30 give centre 45, which is below 540,
        // so leftMargin becomes -edgeOffset.
        if (estimatedCenterX < width / 2) {
            params.leftMargin = -edgeOffset;
        } else {
            int maxVisibleEdge = Math.max(0, width - buttonSizePx + edgeOffset);
            params.leftMargin = maxVisibleEdge;
        }

        int maxTopMargin = Math.max(0, height - buttonSizePx);
        // storedY cannot be negative here, so this just clamps into 0 to height - size; for
        // example, 2000 in a 1920-high container with size 150 becomes 1770.
        params.topMargin = storedY < 0 ? 0 : (storedY > maxTopMargin ? maxTopMargin : storedY);
        view.setLayoutParams(params);
        FloatingBallHelper.refreshBall();
    }
}
