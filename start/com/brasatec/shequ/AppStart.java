/*
 * Runs a 40-second wall-clock loop that advances the main looper and watches for a new showing
 * dialog or a started activity. Each new dialog is printed and saved; answer then presses a button
 * on the update dialog and lets the loop go on, while any other dialog ends it. A started intent
 * with a component is built as DynamicActivity, shown, and ends the loop; one without a component
 * is printed as a system request and also ends it. show prints a line and save renders the decor
 * view to a numbered PNG.
 */
package com.brasatec.shequ;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;

/**
 * The start: brings up the stand-in servers on this machine, launches MainActivity under
 * Robolectric (the app's host here) and runs the main looper until the app settles, printing each
 * screen it reaches and saving a PNG of each in target/start/. Robolectric starts no next screen,
 * binds no service and finishes no system download by itself: this does those host parts. As the
 * user, it answers the update dialog with -Dstart.update=skip (the default) or =update.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppStart {
    private static final File OUT = new File("target/start");
    /**
     * Prefixes each PNG, so the files sort in the order the screens were seen.
     */
    private int shot;

    @Test
    public void start() throws Exception {
        OUT.mkdirs();
        StandIn.server();
        // Bound before launch, so any bind the app makes to DownloadService gets a binder.
        StandIn.bindDownloadService();
        Activity screen = Robolectric.buildActivity(MainActivity.class).setup().get();
        show(screen, "MainActivity");
        Dialog seen = null;
        // If nothing settles in time the loop simply ends, and "settled" is still printed.
        long end = System.nanoTime() + Duration.ofSeconds(40).toNanos();
        while (System.nanoTime() < end) {
            // 100 ms of looper time per 50 ms of sleep, so looper time runs about twice real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
            Dialog dialog = ShadowAlertDialog.getLatestDialog();
            // Compared by reference with the last handled dialog, so each dialog is saved and
            // answered once.
            if (dialog != null && dialog != seen && dialog.isShowing()) {
                seen = dialog;
                show(dialog);
                if (!answer(screen, dialog)) break;
            }
            Intent next = shadowOf(screen).getNextStartedActivity();
            // The installer is started from the application, as UpdateTest checks, so both places
            // are looked at.
            if (next == null) next = shadowOf(screen.getApplication()).getNextStartedActivity();
            if (next == null) continue;
            // No component means an implicit request such as the installer or a browser, which
            // this host does not run.
            if (next.getComponent() == null) {
                System.out.println("[start] system asked: " + next.getAction() + " " + next.getData() + " " + next.getType());
                break;
            }
            // Any explicit intent is built as DynamicActivity with that intent's extras.
            screen = Robolectric.buildActivity(DynamicActivity.class, next).setup().get();
            StandIn.await(() -> FloatingBallHelper.layoutRef.get() != null);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            show(screen, next.getComponent().getShortClassName());
            break;
        }
        System.out.println("[start] settled");
    }

    /** The user's answer to the update dialog; any other dialog is where the app settles. */
    private boolean answer(Activity screen, Dialog dialog) throws Exception {
        // Matched by title prefix; String.valueOf turns a missing title into "null", so such a
        // dialog ends the loop.
        if (!(dialog instanceof AlertDialog) || !String.valueOf(shadowOf((AlertDialog) dialog).getTitle()).startsWith("发现新版本")) {
            return false;
        }
        boolean update = "update".equals(System.getProperty("start.update", "skip"));
        AlertDialog alert = (AlertDialog) dialog;
        System.out.println("[start] user presses: " + alert.getButton(update ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).getText());
        alert.getButton(update ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        if (update) {
            // Runs the click's posted work, so the download request exists before its id is read.
            shadowOf(Looper.getMainLooper()).idle();
            finishSystemDownload(screen);
        }
        return true;
    }

    /** The system download's part: fetches the file where the request says and reports it done. */
    private static void finishSystemDownload(Activity screen) throws Exception {
        DownloadManager dm = (DownloadManager) screen.getSystemService(Context.DOWNLOAD_SERVICE);
        ShadowDownloadManager.ShadowRequest request = shadowOf(shadowOf(dm).getRequest(UpdateManager.downloadId));
        File target = new File(request.getDestination().getPath());
        target.getParentFile().mkdirs();
        // Fetched from the request's URI and written to its destination, replacing any earlier
        // file.
        try (InputStream in = new URL(request.getUri().toString()).openStream()) {
            Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        System.out.println("[start] system download done: " + target.length() + " bytes");
        screen.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, UpdateManager.downloadId));
    }

    private void show(Activity activity, String name) throws Exception {
        StringBuilder line = new StringBuilder("[start] screen " + name);
        if (activity instanceof DynamicActivity) {
            WebView web = ((DynamicActivity) activity).manage.getTopView().getWebView();
            line.append(" url=").append(shadowOf(web).getLastLoadedUrl())
                    .append(FloatingBallHelper.layoutRef.get() != null ? " (floating ball attached)" : "");
        }
        System.out.println(line);
        save(activity.getWindow().getDecorView(), name);
    }

    private void show(Dialog dialog) throws Exception {
        StringBuilder line = new StringBuilder("[start] dialog");
        if (dialog instanceof AlertDialog) {
            AlertDialog alert = (AlertDialog) dialog;
            line.append(" title=\"").append(shadowOf(alert).getTitle()).append("\" message=\"")
                    .append(shadowOf(alert).getMessage()).append("\" buttons=");
            // Only visible buttons are listed, since unset ones stay in the dialog but hidden.
            for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL}) {
                TextView button = alert.getButton(which);
                if (button != null && button.getVisibility() == View.VISIBLE) line.append('[').append(button.getText()).append(']');
            }
        }
        System.out.println(line);
        save(dialog.getWindow().getDecorView(), "dialog");
    }

    private void save(View view, String name) throws Exception {
        // A window not yet laid out has width 0, so it is measured within 320 by 470 px and laid
        // out at that size.
        if (view.getWidth() == 0) {
            view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(470, View.MeasureSpec.AT_MOST));
            view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        }
        // At least 1 by 1, since createBitmap rejects a zero size.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        // For example, 1-MainActivity.png, then 2-dialog.png.
        File file = new File(OUT, (++shot) + "-" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start]   saved " + file);
    }
}
