/*
 * Listens to an animator and flips the appearing mode of the progress object it was built with at
 * each repeat; start, end and cancel do nothing, so the mode never changes on those events.
 */
package com.brasatec.shequ;

import android.animation.Animator;

/**
 * 动画监听器，仅在动画重复时切换 {@code EightdRoughtCircleProgress} 的出现模式。
 */
public final class AppearingModeAnimatorListener implements Animator.AnimatorListener {

    private final EightdRoughtCircleProgress progress;

    public AppearingModeAnimatorListener(EightdRoughtCircleProgress progress) {
        this.progress = progress;
    }

    @Override
    public void onAnimationStart(Animator animation) {
    }

    @Override
    public void onAnimationEnd(Animator animation) {
    }

    @Override
    public void onAnimationCancel(Animator animation) {
    }

    @Override
    public void onAnimationRepeat(Animator animation) {
        progress.toggleAppearingMode();
    }

}
