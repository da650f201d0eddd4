/*
 * File helpers for downloads: saving a bitmap as JPEG, opening the package installer on an APK,
 * and choosing a free file name beside a file that already exists.
 */
package com.brasatec.shequ;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class SystemUtils {
    private static final String TAG = "SystemUtils";
    /**
     * Built from the application id, so it follows the app's package name.
     */
    public static final String FILE_PROVIDER_AUTHORITY = BuildConfig.APPLICATION_ID + ".fileprovider";

    private SystemUtils() {
    }

    /** Writes the bitmap as JPEG; a null bitmap writes nothing. */
    public static void saveBitmapToFile(Bitmap bitmap, File file) {
        if (bitmap == null) {
            return;
        }
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG at quality 90; a write error is logged and the file may be left partly written.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            Log.e(TAG, "saveBitmapToFile " + file, e);
        }
    }

    /** Opens the package installer on the file, through a content URI from Android 7 on. */
    public static void installAPK(Context context, File file) {
        Uri uri = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                ? FileProvider.getUriForFile(context, FILE_PROVIDER_AUTHORITY, file)
                : Uri.fromFile(file);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, "application/vnd.android.package-archive");
        // NEW_TASK lets a non-activity context start the installer; the read grant lets the
        // installer open the content URI.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        context.startActivity(intent);
    }

    /** The path while no file has it, else a free name beside it: name(1).ext, name(2).ext, ... */
    public static String notExistsOrNewFilename(String path) {
        File file = new File(path);
        if (!file.exists()) {
            return path;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        // dot > 0 keeps names such as .nomedia whole as the base; a.tar.gz splits into a.tar and
        // .gz, giving a.tar(1).gz.
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        // Counts up until a free name is found.
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "(" + i + ")" + ext);
            if (!candidate.exists()) {
                return candidate.getPath();
            }
        }
    }
}
