/*
 * Snaps the floating ball, read from FloatingBallHelper's shared references and params, to the
 * side its centre is nearer to. It does nothing if the parent, ball or params are gone, or if the
 * parent has no width yet. The left side uses -edgeOffset and the right side uses the same maximum
 * margin as dragging; the vertical margin is left untouched.
 */
package com.brasatec.shequ;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * 浮球贴边任务：按浮球中心在父容器中的左右位置，把浮球吸附到左侧或右侧边缘，
 * 位置发生变化时刷新浮球。
 */
public final class EdgeSnapRunnable implements Runnable {
    @Override
    public void run() {
        ViewGroup parent = FloatingBallHelper.groupRef.get();
        View ball = FloatingBallHelper.layoutRef.get();
        FrameLayout.LayoutParams params = FloatingBallHelper.ballParams;
        if (parent == null || ball == null || params == null) return;
        
        int parentWidth = parent.getWidth();
        if (parentWidth <= 0) return;
        
        int centerX = params.leftMargin + FloatingBallHelper.ballDiameter / 2;
        int targetLeftMargin;
        // A centre exactly at the midpoint goes right: with width 1080 and diameter 150,
        // leftMargin 464 (centre 539) snaps left and 465 (centre 540) snaps right.
        if (centerX < parentWidth / 2) {
            targetLeftMargin = -FloatingBallHelper.edgeOffset;
        } else {
            targetLeftMargin = Math.max(0, parentWidth - FloatingBallHelper.ballDiameter + FloatingBallHelper.edgeOffset);
        }
        
        // 只有位置确实发生了水平变化时才刷新，避免无意义刷新
        if (params.leftMargin != targetLeftMargin) {
            params.leftMargin = targetLeftMargin;
            ball.setLayoutParams(params);
            FloatingBallHelper.refreshBall();
        }
    }
}
