/*
 * Exposes a chip's body and its close icon to accessibility services as separate virtual views.
 * getVisibleVirtualViews always lists id 0, and lists id 1 only when the close icon is shown and
 * has a click listener. onPopulateNodeForVirtualView then fills each id's node: the icon gets a
 * description, its bounds, a click action and the chip's enabled state.
 */
package app.chip;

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

    public ChipAccessibilityHelper(Chip chip, Chip host) {
        super(host);
        this.chip = chip;
    }

    @Override
    public final void getVisibleVirtualViews(ArrayList virtualViewIds) {
        boolean closeIconShown = false;
        virtualViewIds.add(0);
        ChipContentDrawable chipDrawable;
        // The condition holds only when the chip has a close icon, its drawable exists and that
        // drawable marks the icon visible.
        if (!(!chip.hasCloseIcon() || (chipDrawable = chip.chipDrawable) == null || !chipDrawable.closeIconVisible)) {
            closeIconShown = true;
        }
        if (closeIconShown && this.chip.onCloseIconClickListener != null) {
            virtualViewIds.add(1);
        }
    }

    @Override
    public final void onPopulateNodeForVirtualView(int virtualViewId, AccessibilityNodeWrapper accessibilityNodeWrapper) {
        AccessibilityNodeInfo accessibilityNodeInfo = accessibilityNodeWrapper.info;
        if (virtualViewId == 1) {
            CharSequence description = chip.getCloseIconContentDescription();
            if (description != null) {
                accessibilityNodeInfo.setContentDescription(description);
            } else {
                // With no explicit icon description, the chip's text is put into a string
                // resource. Empty text is replaced by "", and trim() drops the spacing left over.
                description = chip.getText();
                accessibilityNodeInfo.setContentDescription(chip.getContext().getString(R.string.mtrl_chip_close_icon_content_description, TextUtils.isEmpty(description) ? "" : description).trim());
            }
            accessibilityNodeInfo.setBoundsInParent(Chip.getCloseIconBounds(chip));
            accessibilityNodeWrapper.addAction(NodeAction.ACTION_CLICK);
            accessibilityNodeInfo.setEnabled(chip.isEnabled());
        } else {
            // Any id other than 1, here the chip body, gets an empty description and
            // Chip.EMPTY_BOUNDS.
            accessibilityNodeInfo.setContentDescription("");
            accessibilityNodeInfo.setBoundsInParent(Chip.EMPTY_BOUNDS);
        }
    }
}
