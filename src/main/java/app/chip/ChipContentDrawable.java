package app.chip;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.text.TextPaint;

import font.FontCallbackTarget;
import font.FontLoadState;

/**
 * The chip's background: a rounded pill, the text it holds back (pendingText) and, when shown, the
 * close icon at its right end. The font callback refreshes it once the text's font has loaded.
 */
public final class ChipContentDrawable
        extends android.graphics.drawable.Drawable
        implements FontCallbackTarget {
    public boolean closeIconVisible;
    public boolean hasPendingText;
    public CharSequence pendingText;

    public final FontLoadState fontLoadState = new FontLoadState(this);
    public final ChipFontCallback fontCallback = new ChipFontCallback(1, fontLoadState);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint textPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private float textWidth;

    public ChipContentDrawable() {
        paint.setColor(0xFFE0E0E0);
    }

    /** Measures pendingText again, for instance after its font has changed. */
    public void updateText() {
        textWidth = pendingText == null ? 0f : textPaint.measureText(pendingText, 0, pendingText.length());
    }

    @Override
    public int getIntrinsicWidth() {
        return (int) Math.ceil(textWidth);
    }

    @Override
    public void getOutline(Outline outline) {
        Rect bounds = getBounds();
        outline.setRoundRect(bounds, bounds.height() / 2f);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect bounds = getBounds();
        float radius = bounds.height() / 2f;
        canvas.drawRoundRect(bounds.left, bounds.top, bounds.right, bounds.bottom, radius, radius, paint);
        if (hasPendingText && pendingText != null) {
            float baseline = bounds.exactCenterY() - (textPaint.descent() + textPaint.ascent()) / 2f;
            canvas.drawText(pendingText, 0, pendingText.length(), bounds.left + radius, baseline, textPaint);
        }
        if (closeIconVisible) {
            // An "x" in the square at the right end, a third of the height from its edges.
            float inset = bounds.height() / 3f;
            float left = bounds.right - bounds.height() + inset;
            float right = bounds.right - inset;
            canvas.drawLine(left, bounds.top + inset, right, bounds.bottom - inset, textPaint);
            canvas.drawLine(left, bounds.bottom - inset, right, bounds.top + inset, textPaint);
        }
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        textPaint.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        textPaint.setColorFilter(colorFilter);
    }

    @Override
    public int getOpacity() {
        return PixelFormat.TRANSLUCENT;
    }
}
