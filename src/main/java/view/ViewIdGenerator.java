package view;

import android.view.View;

/**
 * Ids for views created in code.
 */
public final class ViewIdGenerator {
    public static int generateViewId() {
        return View.generateViewId();
    }
}
