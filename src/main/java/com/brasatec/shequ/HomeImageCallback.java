/*
 * Handles the home image response. Both failure and HTTP status are logged with the milliseconds
 * since startTime. A successful body is decoded to a bitmap, saved as home.jpeg in the external
 * cache directory, and handed to the UI thread through DownloadTask case 5.
 */
package com.brasatec.shequ;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;
import task.DownloadTask;

public final class HomeImageCallback implements Callback {
    public final MainActivity activity;
    public final long startTime;

    public HomeImageCallback(MainActivity activity, long startTime) {
        this.activity = activity;
        this.startTime = startTime;
    }

    @Override
    public final void onFailure(Call call, IOException e) {
        // A failure is only logged, with no retry or UI change here.
        AppLog.logMessage("home_img_fail", e.getClass().getSimpleName() + ":" + e.getMessage() + " " + (System.currentTimeMillis() - startTime) + "ms");
    }

    @Override
    public final void onResponse(Call call, Response response) throws IOException {
        AppLog.logMessage("home_img_http", "code=" + response.code() + " " + (System.currentTimeMillis() - startTime) + "ms");
        // Non-success responses are only logged, and closed.
        if (response.isSuccessful()) {
            InputStream is = response.body().byteStream();
            // Decoding and the file write run on the callback thread, so only the final handoff
            // needs runOnUiThread.
            Bitmap bitmap = BitmapFactory.decodeStream(is);
            is.close();
            File file = new File(activity.getExternalCacheDir(), "home.jpeg");
            SystemUtils.saveBitmapToFile(bitmap, file);
            activity.runOnUiThread(new DownloadTask(5, this, bitmap));
        } else {
            response.close();
        }
    }
}
