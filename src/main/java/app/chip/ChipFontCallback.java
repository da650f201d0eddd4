/*
 * Receives the outcome of an asynchronous font load and refreshes the object it was built with,
 * chosen by kind. Kind 0 holds a Chip. Any other kind holds a FontLoadState whose referenced
 * callback target is treated as a ChipContentDrawable. For other kinds, both success and failure
 * mark the state done and, if the target is still present, rebuild its text and invalidate it. For
 * kind 0, a retrieved font re-applies the chip's text, and a failure does nothing.
 */
package app.chip;

import android.graphics.Typeface;

import com.google.android.material.chip.Chip;

import font.FontCallbackTarget;
import font.FontLoadState;

import util.AnimatorBase;

public final class ChipFontCallback
        extends AnimatorBase {
    public final Object target;
    public final int kind;

    public ChipFontCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onFontRetrievalFailed(int reason) {
        switch (this.kind) {
           case 0:
                break;
           default:
                // Casting here relies on every non-zero kind being built with a FontLoadState as
                // its target.
                FontLoadState fontLoadState = (FontLoadState)this.target;
                fontLoadState.done = true;
                FontCallbackTarget target = fontLoadState.callbackRef.get();
                if (target != null) {
                   ChipContentDrawable chipDrawable = (ChipContentDrawable)target;
                    chipDrawable.updateText();
                    chipDrawable.invalidateSelf();
                }
                return;
        }
    }

    @Override
    public final void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously) {
        switch (this.kind) {
            default: {
                // A font resolved synchronously neither marks the state done nor refreshes it.
                if (fontResolvedSynchronously) return;
                FontLoadState fontLoadState = (FontLoadState) this.target;
                fontLoadState.done = true;
                FontCallbackTarget target = fontLoadState.callbackRef.get();
                if (target == null) return;
                ChipContentDrawable chipDrawable = (ChipContentDrawable) target;
                chipDrawable.updateText();
                chipDrawable.invalidateSelf();
                return;
            }
            // Unlike the other branch, kind 0 refreshes even when the font resolved synchronously.
            case 0: {
                Chip chip = (Chip)target;
                ChipContentDrawable chipDrawable = chip.chipDrawable;
                // Setting the text again, using pending text when the drawable has some, lets the
                // chip redraw it with the new typeface. The layout request follows because the
                // text's measured width can change.
                chip.setText(chipDrawable.hasPendingText ? chipDrawable.pendingText : chip.getText());
                chip.requestLayout();
                chip.invalidate();
                return;
            }
        }
    }
}
