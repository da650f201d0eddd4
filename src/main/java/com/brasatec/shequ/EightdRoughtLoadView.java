/*
 * Keeps at most one loading dialog, in static fields. showLoading updates the percent text when
 * the dialog already showing belongs to the same activity. Otherwise it closes any other dialog
 * and builds a new one that cannot be cancelled, with a transparent window, holding an
 * EightdRoughtCircleProgress and a percent TextView. stopLoading dismisses it and clears both
 * fields.
 */
package com.brasatec.shequ;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * The loading overlay over the community screen: one at a time, a spinner and the load's percent.
 */
public final class EightdRoughtLoadView {
    /**
     * Static, so a single overlay is shared by every caller; stopLoading clears it.
     */
    private static Dialog dialog;
    private static TextView percentView;

    private EightdRoughtLoadView() {
    }

    /** Shows the overlay over the context's screen, or updates the one that shows. */
    public static void showLoading(Context context, String percentText) {
        // Reused only when it is still showing for this same activity; a percent text of "42" then
        // reads 42%.
        if (dialog != null && dialog.isShowing() && dialog.getOwnerActivity() == context) {
            percentView.setText(percentText + "%");
            return;
        }
        // A dialog owned by another activity, or one no longer showing, is closed first.
        stopLoading();
        // A dialog needs an activity window; for any other context, or for a finishing activity,
        // nothing is shown, and the old dialog is already closed.
        if (!(context instanceof Activity) || ((Activity) context).isFinishing()) {
            return;
        }
        float density = context.getResources().getDisplayMetrics().density;
        // The spinner is 48 dp square, for example 144 px at density 3, and the padding is half of
        // that.
        int size = (int) (48 * density);
        LinearLayout box = new LinearLayout(context);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setGravity(Gravity.CENTER);
        box.setPadding(size / 2, size / 2, size / 2, size / 2);
        GradientDrawable background = new GradientDrawable();
        background.setColor(0xE6FFFFFF);
        background.setCornerRadius(8 * density);
        box.setBackground(background);
        box.addView(new EightdRoughtCircleProgress(context), new LinearLayout.LayoutParams(size, size));
        percentView = new TextView(context);
        percentView.setTextColor(0xFF333333);
        percentView.setText(percentText + "%");
        box.addView(percentView);

        dialog = new Dialog(context);
        dialog.setOwnerActivity((Activity) context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(box);
        dialog.setCancelable(false);
        Window window = dialog.getWindow();
        if (window != null) {
            // Transparent window so only the rounded box shows, not the default dialog frame.
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        dialog.show();
    }

    /** Closes the overlay, if one shows. */
    public static void stopLoading() {
        if (dialog != null) {
            try {
                // Dismissing can throw once the owner's window is gone; the error is ignored so
                // the fields are still cleared.
                dialog.dismiss();
            } catch (Exception ignored) {
            }
        }
        dialog = null;
        percentView = null;
    }
}
