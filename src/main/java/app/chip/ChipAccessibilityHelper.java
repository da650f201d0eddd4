package app.chip;

import android.graphics.Rect;
import android.text.TextUtils;
import android.view.accessibility.AccessibilityNodeInfo;

import com.google.android.material.chip.Chip;
import com.brasatec.shequ.R;

import accessibility.AccessibilityNodeWrapper;
import accessibility.NodeAction;

import widget.ExploreByTouchBase;

import java.util.ArrayList;

public final class ChipAccessibilityHelper
        extends ExploreByTouchBase {
    public final Chip chip;

    public ChipAccessibilityHelper(Chip chip, Chip chip2) {
        super(chip2);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViews(ArrayList arrayList) {
        // Id 0, the chip body, is always listed. Id 1, the close icon, is listed only when the
        // chip has a close icon, its drawable exists and shows it, and a close-icon click listener
        // is set.
        int n = 0;
        arrayList.add(0);
        Rect rect = Chip.EMPTY_BOUNDS;
        Chip chip = this.chip;
        ChipContentDrawable chipDrawable;
        if (!(!chip.hasCloseIcon() || (chipDrawable = chip.chipDrawable) == null || !chipDrawable.closeIconVisible)) {
            n = 1;
        }
        if (n != 0 && this.chip.onCloseIconClickListener != null) {
            arrayList.add(1);
        }
    }

    @Override
    public final void onPopulateNodeForVirtualView(int n, AccessibilityNodeWrapper accessibilityNodeWrapper) {
        AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeWrapper.info;
        if (n == 1) {
            Chip chip = this.chip;
            CharSequence description = chip.getCloseIconContentDescription();
            if (description != null) {
                accessibilityNodeInfo.setContentDescription(description);
            } else {
                description = chip.getText();
                // With no explicit description, the chip text fills the string argument. Empty or
                // null text passes "", and trim drops the whitespace around it.
                accessibilityNodeInfo.setContentDescription(chip.getContext().getString(R.string.mtrl_chip_close_icon_content_description, TextUtils.isEmpty(description) ? "" : description).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.getCloseIconBounds(chip));
            accessibilityNodeWrapper.addAction(NodeAction.ACTION_CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
        } else {
            // Every other id, including 0, gets an empty description and empty bounds.
            accessibilityNodeInfo.setContentDescription((CharSequence)"");
            accessibilityNodeInfo.setBoundsInParent(Chip.EMPTY_BOUNDS);
        }
    }
}
