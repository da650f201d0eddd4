package com.google.android.material.chip;

import android.content.Context;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import app.chip.ChipGroupHierarchyListener;

/**
 * Stand-in for Material Components' ChipGroup: only the members that app/chip calls, plus
 * getCheckedChipId. Chips are laid out in a row; at most one is checked (single selection).
 */
public class ChipGroup
        extends LinearLayout {
    private int checkedId = View.NO_ID;

    /** Chips in the group report to it; checking one unchecks the chip checked before. */
    public final CompoundButton.OnCheckedChangeListener checkedStateTracker = (button, isChecked) -> {
        if (isChecked) {
            check(button.getId());
        } else if (button.getId() == checkedId) {
            checkedId = View.NO_ID;
        }
    };

    private final ChipGroupHierarchyListener passThrough = new ChipGroupHierarchyListener(this);

    public ChipGroup(Context context) {
        super(context);
        super.setOnHierarchyChangeListener(passThrough);
    }

    /** The listener is kept and called after the group has handled its chips. */
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        passThrough.previousListener = listener;
    }

    /** Checks the chip with this id and unchecks the one checked before; View.NO_ID clears. */
    public void check(int id) {
        int previous = checkedId;
        if (id == previous) {
            return;
        }
        // Set first, so the tracker sees both changes below as already handled.
        checkedId = id;
        setChipChecked(previous, false);
        setChipChecked(id, true);
    }

    public int getCheckedChipId() {
        return checkedId;
    }

    private void setChipChecked(int id, boolean checked) {
        View view = findViewById(id);
        if (view instanceof Chip) {
            ((Chip) view).setChecked(checked);
        }
    }
}
