/*
 * Checks UpdateManager's update download under Robolectric, whose DownloadManager only records
 * requests, so the tests play the system. completeDownload writes the served APK where the request
 * asked and marks it successful, and completionBroadcast announces a finished id. Each test
 * follows the app from the progress dialog to the installer intent or the failure dialog. setUp
 * resets StandIn's server and the static downloadId.
 */
package com.brasatec.shequ;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;

import standin.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final String APK_URL = "http://127.0.0.1/update/shequ-1.57.apk";
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;
    private DownloadManager dm;

    @Before
    public void setUp() throws IOException {
        StandIn.server();
        app = RuntimeEnvironment.getApplication();
        dm = (DownloadManager) app.getSystemService(Context.DOWNLOAD_SERVICE);
        // Static and kept across tests, so it is reset before each test starts its own download.
        UpdateManager.downloadId = -1L;
    }

    private static AlertDialog latest() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the 500 ms polls for that long in real time: ProgressUpdater's timeouts read the wall clock. */
    private static void pollFor(long millis) throws InterruptedException {
        // Each pass runs 500 ms of looper time, then sleeps 100 ms; pollFor(8_000) makes about 80
        // passes, so the looper clock runs well ahead of the wall clock.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idleFor(500);
        }
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        idleFor(0);
    }

    private ShadowDownloadManager.ShadowRequest request() {
        // Finds the request by the id UpdateManager stored and wraps it so the test can read its
        // URI and destination or set its status.
        return shadowOf(shadowOf(dm).getRequest(UpdateManager.downloadId));
    }

    private AlertDialog startDownload() {
        new UpdateManager().startDownload(Robolectric.buildActivity(Activity.class).setup().get(), APK_URL, false);
        return latest();
    }

    /** The system's part: the file where the request asked for it, and the record marked done. */
    private byte[] completeDownload() throws IOException {
        byte[] apk = Files.readAllBytes(new File(StandIn.DATA, "www/update/shequ-1.57.apk").toPath());
        File file = new File(request().getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), apk);
        // Marked successful only after the file is written, so a poll that sees success finds the
        // whole file.
        request().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        return apk;
    }

    private void completionBroadcast() {
        completionBroadcast(UpdateManager.downloadId);
    }

    private void completionBroadcast(long id) {
        // The id extra is how the app tells its download from others, as
        // anotherDownloadsCompletionLeavesTheReceiverWaiting checks.
        app.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        idleFor(0);
    }

    private void assertInstallerOpensOnce(byte[] apk) throws IOException {
        Intent installer = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, installer.getAction());
        assertEquals("application/vnd.android.package-archive", installer.getType());
        // The installer's content URI must resolve through the app's content resolver, with a size
        // column equal to the APK's length.
        try (Cursor file = app.getContentResolver().query(installer.getData(), null, null, null, null)) {
            assertTrue(file.moveToFirst());
            assertEquals(apk.length, file.getLong(file.getColumnIndexOrThrow(OpenableColumns.SIZE)));
        }
        // A second completion one second later must start nothing, so the install happens once
        // whichever signal came first.
        idleFor(1000);
        completionBroadcast();
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private void assertFailureOffered(AlertDialog progress) {
        assertFalse(progress.isShowing());
        assertEquals("更新下载失败", shadowOf(latest()).getTitle());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }

    @Test
    public void newerVersionIsOfferedAndItsDownloadOpensTheInstaller() throws IOException {
        // Launches with the shipped zone, whose host offers version 1.57, which the dialog title
        // must name.
        Robolectric.buildActivity(MainActivity.class).setup();
        StandIn.await(() -> latest() != null);
        assertEquals("发现新版本 1.57", shadowOf(latest()).getTitle());
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(APK_URL, request().getUri().toString());
        byte[] apk = completeDownload();
        completionBroadcast();
        assertInstallerOpensOnce(apk);
    }

    @Test
    public void noNewerVersionOrUnreachableHostLetsTheEntryGo() throws IOException {
        File www = tmp.newFolder();
        new File(www, "update").mkdir();
        Files.writeString(new File(www, "update/version.json").toPath(),
                "{\"versionCode\": 17, \"versionName\": \"1.56\", \"apkUrl\": \"" + APK_URL + "\"}");
        // A second server on a port the system picks, which port() reports, serving a version file
        // for 1.56.
        CommunityServer same = new CommunityServer(0, StandIn.ZONE, www).start();
        try {
            // One host served by that server, and one at port 1 that the test treats as
            // unreachable; each launch must still reach an entry.
            for (String host : new String[] {"http://127.0.0.1:" + same.port() + "/home.jpeg", "http://127.0.0.1:1/"}) {
                StandIn.txt(host);
                MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
                StandIn.await(() -> shadowOf(a).getNextStartedActivity() != null);
            }
            // No dialog appeared in either run, although the version file was fetched.
            assertNull(latest());
            assertTrue(same.log.contains("GET /update/version.json -"));
        } finally {
            same.stop();
        }
    }

    @Test
    public void anotherDownloadsCompletionLeavesTheReceiverWaiting() throws IOException {
        startDownload();
        completionBroadcast(UpdateManager.downloadId + 1);
        assertFalse(shadowOf(app).getRegisteredReceivers().isEmpty());
        byte[] apk = completeDownload();
        completionBroadcast();
        assertInstallerOpensOnce(apk);
    }

    @Test
    public void successSeenByThePollInstallsOnce() throws IOException {
        startDownload();
        byte[] apk = completeDownload();
        // No broadcast is sent: the poll 500 ms later sees the success and opens the installer.
        idleFor(500);
        assertInstallerOpensOnce(apk);
    }

    @Test
    public void unknownTotalPollsUntilAStallThenOffersRetryAndBrowser() throws InterruptedException {
        AlertDialog progress = startDownload();
        // A running download without a known total shows "..." and an indeterminate bar.
        request().setStatus(DownloadManager.STATUS_RUNNING);
        idleFor(0);
        assertEquals("...", ((TextView) progress.findViewById(R.id.update_percent)).getText().toString());
        assertTrue(((ProgressBar) progress.findViewById(R.id.update_progress)).isIndeterminate());
        // After about 8 s of wall clock with no progress the dialog still shows; by 10.5 s the
        // stall closes it and failure is offered.
        pollFor(8_000);
        assertTrue(progress.isShowing());
        pollFor(2_500);
        assertFailureOffered(progress);
        AlertDialog failed = latest();
        // The neutral button hands APK_URL to a browser; the positive one retries, making a second
        // request.
        click(failed, DialogInterface.BUTTON_NEUTRAL);
        assertEquals(Uri.parse(APK_URL), shadowOf(app).getNextStartedActivity().getData());
        click(failed, DialogInterface.BUTTON_POSITIVE);
        assertEquals(2, shadowOf(dm).getRequestCount());
    }

    @Test
    public void failedDownloadOrLostRecordOffersRetry() throws InterruptedException {
        AlertDialog progress = startDownload();
        request().setStatus(DownloadManager.STATUS_FAILED);
        idleFor(0);
        assertFailureOffered(progress);
        click(latest(), DialogInterface.BUTTON_POSITIVE);
        AlertDialog again = latest();
        // With the retry's record removed, failure is offered again once 10.5 s of polling pass.
        dm.remove(UpdateManager.downloadId);
        pollFor(10_500);
        assertFailureOffered(again);
    }
}
