/*
 * Listens to a ChipGroup's child add and remove events and wires chips into the group's
 * checked-state tracking. Every event is then passed on to previousListener, if one is installed.
 * On add, a chip gets a generated id if it has none, and the group checks it if it is already
 * checked. The group's tracker then becomes its internal checked-change listener. On remove, that
 * listener is cleared, so a detached chip stops reporting.
 */
package app.chip;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import view.ViewIdGenerator;

public final class ChipGroupHierarchyListener
        implements ViewGroup.OnHierarchyChangeListener {
    public ViewGroup.OnHierarchyChangeListener previousListener;

    public final ChipGroup group;

    public ChipGroupHierarchyListener(ChipGroup chipGroup) {
        this.group = chipGroup;
    }

    @Override
    public final void onChildViewAdded(View parent, View child) {
        ChipGroup chipGroup = this.group;
        // Only direct Chip children of this group are wired in. Other views and events from nested
        // parents fall through to forwarding.
        if (parent == chipGroup && child instanceof Chip) {
            // A chip without an id gets a generated one first, because check() and the
            // checked-state tracker refer to chips by id.
            if (child.getId() == View.NO_ID) {
                child.setId(ViewIdGenerator.generateViewId());
            }
            if (((Chip)child).isChecked()) {
                ((ChipGroup)parent).check(((Chip)child).getId());
            }
            ((Chip)child).setOnCheckedChangeListenerInternal(chipGroup.checkedStateTracker);
        }
        // Forwarding runs for every child, chip or not, after this group's own handling.
        ViewGroup.OnHierarchyChangeListener listener = this.previousListener;
        if (listener != null) {
            listener.onChildViewAdded(parent, child);
        }
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        ChipGroup chipGroup = this.group;
        if (parent == chipGroup && child instanceof Chip) {
            ((Chip)child).setOnCheckedChangeListenerInternal(null);
        }
        ViewGroup.OnHierarchyChangeListener listener = this.previousListener;
        if (listener != null) {
            listener.onChildViewRemoved(parent, child);
        }
    }
}
