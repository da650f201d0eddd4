package view;

import android.view.View;

import java.util.WeakHashMap;

/**
 * View helpers shared by the app's widgets.
 */
public final class ViewSupport {
    /** Per-view tags, held weakly so a view can still be collected. */
    public static final WeakHashMap<View, Object> tags = new WeakHashMap<>();
}
