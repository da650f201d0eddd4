package com.google.android.material.chip;

import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import app.chip.ChipAccessibilityHelper;
import app.chip.ChipContentDrawable;
import app.chip.ChipFontCallback;
import app.chip.ChipOutlineProvider;

/**
 * Stand-in for Material Components' Chip: only the members that app/chip calls, plus setText,
 * setChecked, setCloseIconVisible, setOnCloseIconClickListener and setCloseIconContentDescription.
 * The chip draws through its ChipContentDrawable (its background); its close icon is the square at
 * the right end, as tall as the chip.
 */
public class Chip
        extends CheckBox {
    public static final Rect EMPTY_BOUNDS = new Rect();

    public ChipContentDrawable chipDrawable;
    public View.OnClickListener onCloseIconClickListener;

    /** Handed to a font load of the chip's text: sets the text again once the font arrives. */
    public final ChipFontCallback fontCallback = new ChipFontCallback(0, this);

    private CharSequence closeIconContentDescription;
    private CompoundButton.OnCheckedChangeListener onCheckedChangeListenerInternal;

    public Chip(Context context) {
        super(context);
        chipDrawable = new ChipContentDrawable();
        setBackground(chipDrawable);
        setAccessibilityDelegate(new ChipAccessibilityHelper(this, this));
        setOutlineProvider(new ChipOutlineProvider(this));
    }

    public static Rect getCloseIconBounds(Chip chip) {
        int size = chip.getHeight();
        return new Rect(chip.getWidth() - size, 0, chip.getWidth(), size);
    }

    /** The close icon comes with the drawable; setCloseIconVisible shows or hides it. */
    public boolean hasCloseIcon() {
        return chipDrawable != null;
    }

    public void setCloseIconVisible(boolean visible) {
        chipDrawable.closeIconVisible = visible;
        invalidate();
    }

    public void setOnCloseIconClickListener(View.OnClickListener listener) {
        onCloseIconClickListener = listener;
    }

    public CharSequence getCloseIconContentDescription() {
        return closeIconContentDescription;
    }

    public void setCloseIconContentDescription(CharSequence description) {
        closeIconContentDescription = description;
    }

    /** The listener of the ChipGroup this chip is in; null detaches it. */
    public void setOnCheckedChangeListenerInternal(CompoundButton.OnCheckedChangeListener listener) {
        onCheckedChangeListenerInternal = listener;
    }

    @Override
    public void setChecked(boolean checked) {
        boolean changed = checked != isChecked();
        super.setChecked(checked);
        // Null while CheckBox's constructor runs.
        if (changed && onCheckedChangeListenerInternal != null) {
            onCheckedChangeListenerInternal.onCheckedChanged(this, checked);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A touch on the shown close icon goes to its listener instead of toggling the chip.
        if (onCloseIconClickListener != null && chipDrawable.closeIconVisible
                && getCloseIconBounds(this).contains((int) event.getX(), (int) event.getY())) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                onCloseIconClickListener.onClick(this);
            }
            return true;
        }
        return super.onTouchEvent(event);
    }
}
