package app.chip;

import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.chip.Chip;
import com.google.android.material.chip.ChipGroup;

import view.ViewIdGenerator;
import view.ViewSupport;

import java.util.WeakHashMap;

/**
 * Chips are handled first, then both events are always forwarded to previousListener, so a
 * listener already on the group keeps working.
 */
public final class ChipGroupHierarchyListener
        implements ViewGroup.OnHierarchyChangeListener {
    public ViewGroup.OnHierarchyChangeListener previousListener;

    public final ChipGroup group;

    public ChipGroupHierarchyListener(ChipGroup chipGroup) {
        this.group = chipGroup;
    }

    @Override
    public final void onChildViewAdded(View view, View view2) {
        ChipGroup chipGroup = this.group;
        if (view == chipGroup && view2 instanceof Chip) {
            // A chip with View.NO_ID (-1) gets a generated id first, because check() and the
            // checked-state tracker refer to chips by id.
            if (view2.getId() == -1) {
                WeakHashMap weakHashMap = ViewSupport.tags;
                view2.setId(ViewIdGenerator.generateViewId());
            }
            view2 = (Chip)view2;
            if (((Chip)view2).isChecked()) {
                ((ChipGroup)view).check(((Chip)view2).getId());
            }
            ((Chip)view2).setOnCheckedChangeListenerInternal(chipGroup.checkedStateTracker);
        }
        ViewGroup.OnHierarchyChangeListener listener = this.previousListener;
        if (listener != null) {
            listener.onChildViewAdded(view, view2);
        }
    }

    @Override
    public final void onChildViewRemoved(View view, View view2) {
        ChipGroup chipGroup = this.group;
        // The group's tracker is detached, so a removed chip no longer reports checked changes to
        // the group.
        if (view == chipGroup && view2 instanceof Chip) {
            ((Chip)view2).setOnCheckedChangeListenerInternal(null);
        }
        ViewGroup.OnHierarchyChangeListener listener = this.previousListener;
        if (listener != null) {
            listener.onChildViewRemoved(view, view2);
        }
    }
}
