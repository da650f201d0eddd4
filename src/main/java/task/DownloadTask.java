/*
 * A Runnable whose action depends on index; only index 5 acts. It casts target to
 * HomeImageCallback and arg to Bitmap, so run throws ClassCastException if either has another
 * type.
 */
package task;

import android.graphics.Bitmap;

import com.brasatec.shequ.HomeImageCallback;

public final class DownloadTask implements Runnable {
    public final int index;
    public final Object target;
    public final Object arg;

    public DownloadTask(int index, Object target, Object arg) {
        this.index = index;
        this.target = target;
        this.arg = arg;
    }

    @Override
    public final void run() {
        // Index 5 shows the fresh home image on the launch screen.
        if (index == 5) {
            ((HomeImageCallback) target).activity.dynamicImageView.setImageBitmap((Bitmap) arg);
        }
    }
}
