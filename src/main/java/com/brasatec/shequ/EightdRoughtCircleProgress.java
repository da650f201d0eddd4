/*
 * Draws an indeterminate spinner. One endless linear animator drives the arc's start angle and
 * another endless decelerating animator drives its length. Both animators are created when the
 * view is attached and cancelled when it is detached. They write the two angle fields through
 * AnimatedRectOrAngleProperty, and each setter invalidates the view so onDraw repaints.
 * AppearingModeAnimatorListener is registered on the sweep animator, and appearing decides whether
 * onDraw treats the sweep value as a growing or a shrinking arc.
 */
package com.brasatec.shequ;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

/**
 * The loading spinner: an arc that rotates while it grows and shrinks in turn.
 */
public class EightdRoughtCircleProgress extends View {
    /**
     * The drawn arc is never shorter than 30 degrees, nor longer than 330.
     */
    private static final float MIN_SWEEP = 30f;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcBounds = new RectF();
    private ObjectAnimator angleAnimator;
    private ObjectAnimator sweepAnimator;
    private float currentGlobalAngle;
    private float currentSweepAngle;
    /**
     * Rotation subtracted from the start angle; it advances in steps as the growing phases begin.
     */
    private float globalAngleOffset;
    private boolean appearing;

    public EightdRoughtCircleProgress(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is 4 dp wide, so at density 2 it is 8 px.
        paint.setStrokeWidth(4 * density);
        paint.setColor(0xFF2F6FDE);
    }

    public float getCurrentGlobalAngle() {
        return currentGlobalAngle;
    }

    public void setCurrentGlobalAngle(float angle) {
        currentGlobalAngle = angle;
        invalidate();
    }

    public float getCurrentSweepAngle() {
        return currentSweepAngle;
    }

    public void setCurrentSweepAngle(float angle) {
        currentSweepAngle = angle;
        invalidate();
    }

    /** Called at each repeat of the sweep: growing and shrinking take turns. */
    public void toggleAppearingMode() {
        appearing = !appearing;
        if (appearing) {
            // Each new growing phase moves the offset 60 degrees forward, wrapping at 360: 0, 60,
            // 120, up to 300, then back to 0.
            globalAngleOffset = (globalAngleOffset + MIN_SWEEP * 2) % 360;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // One full turn every 2 seconds, at constant speed, repeating forever.
        angleAnimator = ObjectAnimator.ofFloat(this, new AnimatedRectOrAngleProperty(this, "angle", 0), 360f);
        angleAnimator.setInterpolator(new LinearInterpolator());
        angleAnimator.setDuration(2000);
        angleAnimator.setRepeatCount(ValueAnimator.INFINITE);
        // Sweep runs from 0 to 300 degrees in 600 ms, fast at first and then slowing down.
        sweepAnimator = ObjectAnimator.ofFloat(this, new AnimatedRectOrAngleProperty(this, "arc", 1), 360f - MIN_SWEEP * 2);
        sweepAnimator.setInterpolator(new DecelerateInterpolator());
        sweepAnimator.setDuration(600);
        sweepAnimator.setRepeatCount(ValueAnimator.INFINITE);
        sweepAnimator.addListener(new AppearingModeAnimatorListener(this));
        angleAnimator.start();
        sweepAnimator.start();
    }

    @Override
    protected void onDetachedFromWindow() {
        // Stops the endless animators with the view; onAttachedToWindow builds new ones on the
        // next attach.
        angleAnimator.cancel();
        sweepAnimator.cancel();
        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Inset by the full stroke width so that the stroke, which is centred on the arc's path,
        // stays inside the view.
        float inset = paint.getStrokeWidth();
        arcBounds.set(inset, inset, getWidth() - inset, getHeight() - inset);
        float start = currentGlobalAngle - globalAngleOffset;
        float sweep = currentSweepAngle;
        // Growing: a sweep value of 150 draws 180 degrees from the start. Shrinking: the start
        // moves forward by the sweep value and the length is 330 minus it, so a value of 0 draws
        // 330 degrees and 300 draws 30.
        if (appearing) {
            sweep += MIN_SWEEP;
        } else {
            start += sweep;
            sweep = 360 - sweep - MIN_SWEEP;
        }
        canvas.drawArc(arcBounds, start, sweep, false, paint);
    }
}
