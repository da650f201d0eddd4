package util;

import android.content.Context;
import android.graphics.Typeface;
import android.widget.Toast;

/**
 * Font-load callback base (a font may arrive later, or fail), and the app's toast helper.
 */
public abstract class AnimatorBase {
    public abstract void onFontRetrieved(Typeface typeface, boolean fontResolvedSynchronously);

    public abstract void onFontRetrievalFailed(int reason);

    public static void showToast(Context context, String text) {
        Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
    }
}
