/*
 * Adapts one android.util.Property to three kinds of animated value, chosen by the mode fixed at
 * construction. Modes 0 and 1 pass Float values straight to the progress object's global-angle and
 * sweep-angle getters and setters. Any other mode treats the animated object as a Drawable and
 * exposes the top-left corner of its bounds as a PointF. In that drawable mode, one Rect allocated
 * in the constructor is reused as scratch space by every get and set call on the instance.
 */
package com.brasatec.shequ;

import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Property;

/**
 * 动画属性：mode 0 读写 {@code EightdRoughtCircleProgress} 的全局角度，
 * mode 1 读写其扫过角度，其余 mode 通过 Rect 读写 Drawable 边界的左上角位置。
 */
public final class AnimatedRectOrAngleProperty extends Property {

    private final int mode;
    /**
     * Holds the progress object in modes 0 and 1, or the reused Rect otherwise; in modes 0 and 1,
     * get and set act on their own object argument, not on this field.
     */
    private final Object target;

    public AnimatedRectOrAngleProperty(EightdRoughtCircleProgress target, String key, int mode) {
        // Float is declared as the value type for every mode, while the drawable mode still
        // returns and accepts PointF values.
        super(Float.class, key);
        this.mode = mode;
        // Modes 0 and 1 act on the animated object; the others keep the drawable's bounds in a Rect.
        this.target = mode == 0 || mode == 1 ? target : new Rect();
    }

    @Override
    public Object get(Object object) {
        switch (mode) {
            case 0:
                return getCurrentGlobalAngle((EightdRoughtCircleProgress) object);
            case 1:
                return getCurrentSweepAngle((EightdRoughtCircleProgress) object);
            default:
                ((Drawable) object).copyBounds((Rect) target);
                Rect rect = (Rect) target;
                return new PointF(rect.left, rect.top);
        }
    }

    private Float getCurrentGlobalAngle(EightdRoughtCircleProgress object) {
        return object.getCurrentGlobalAngle();
    }

    private Float getCurrentSweepAngle(EightdRoughtCircleProgress object) {
        return object.getCurrentSweepAngle();
    }

    @Override
    public void set(Object object, Object value) {
        switch (mode) {
            case 0:
                setCurrentGlobalAngle((EightdRoughtCircleProgress) object, (Float) value);
                break;
            case 1:
                setCurrentSweepAngle((EightdRoughtCircleProgress) object, (Float) value);
                break;
            default:
                Drawable drawable = (Drawable) object;
                PointF point = (PointF) value;
                // Reading the bounds first keeps the width and height, because offsetTo moves only
                // the corner: bounds (10,20,110,70) with point (40.6,5.2) become (41,5,141,55).
                drawable.copyBounds((Rect) target);
                ((Rect) target).offsetTo(Math.round(point.x), Math.round(point.y));
                drawable.setBounds((Rect) target);
                break;
        }
    }

    private void setCurrentGlobalAngle(EightdRoughtCircleProgress object, Float value) {
        object.setCurrentGlobalAngle(value);
    }

    private void setCurrentSweepAngle(EightdRoughtCircleProgress object, Float value) {
        object.setCurrentSweepAngle(value);
    }

}
