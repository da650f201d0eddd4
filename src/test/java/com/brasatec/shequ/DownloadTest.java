/*
 * Runs downloads end to end: a DynamicActivity's WebView download listener hands a URL to
 * DownloadService, which fetches it from the local server into the external Downloads folder,
 * saves the row in Room and opens the installer when the file is complete. `bg` runs database
 * reads off the main thread, and `download` starts one transfer and waits until its saved row is
 * no longer running. The tests cover the install intent, Range resumes, failed transfers, rows
 * surviving a new service binding, the name chosen when a file already exists, and deletion.
 */
package com.brasatec.shequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;
import android.os.Environment;


import com.brasatec.shequ.downloader.DownloadManger;
import com.brasatec.shequ.downloader.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import standin.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
    /**
     * The server serves this from SOURCE, so a finished file can be compared with SOURCE byte for
     * byte.
     */
    static final String APK = "http://127.0.0.1/files/game.apk";
    static final String APK_MIME = "application/vnd.android.package-archive";
    static final File SOURCE = new File(StandIn.DATA, "www/files/game.apk");
    private final Application app = RuntimeEnvironment.getApplication();
    private CommunityServer server;
    private DownloadService service;
    private DynamicActivity activity;

    /**
     * Runs the job on a new thread and blocks until it ends; any failure, including one thrown by
     * the job, becomes an AssertionError that carries the cause.
     */
    static <T> T bg(Callable<T> job) {
        FutureTask<T> task = new FutureTask<>(job);
        new Thread(task).start();
        try {
            return task.get();
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        service = StandIn.bindDownloadService();
        // The service opens its database in the background, so setUp waits until it is open.
        StandIn.await(() -> service.getDb() != null && service.getDb().isOpen());
        activity = Robolectric.buildActivity(DynamicActivity.class,
                new Intent(app, DynamicActivity.class).putExtra("url", "http://127.0.0.1")).setup().get();
    }

    /**
     * Reads the saved copy of the row by id, which is null once the row is deleted.
     */
    private Request row(Request r) {
        return bg(() -> service.getDb().requestDao().findById(r.getId()));
    }

    /** Starts a download as the WebView does and waits until its row is saved as ended. */
    private Request download(String url) {
        // The new row is appended after the n rows already present, so it ends up at index n.
        int n = service.getDownloads().size();
        shadowOf(activity.manage.getTopView().getWebView()).getDownloadListener()
                .onDownloadStart(url, "UA", null, APK_MIME, 0);
        StandIn.await(() -> service.getDownloads().size() > n);
        Request r = service.getDownloads().get(n);
        // The saved row is checked, not the in-memory one, so the ended state has reached the
        // database when this returns.
        StandIn.await(() -> !row(r).getRunning());
        return r;
    }

    @Test
    public void linkInCommunityDownloadsApkAndOpensInstaller() throws Exception {
        Request r = download(APK);
        assertEquals(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk").getPath(),
                r.getPath());
        // Files.mismatch returns -1 only when the two files are identical.
        assertEquals(-1, Files.mismatch(new File(r.getPath()).toPath(), SOURCE.toPath()));
        Request saved = row(r);
        assertEquals(100, saved.getProgress());
        assertEquals("game.apk", saved.getTitle());
        // The referer is the address of the page the WebView had loaded.
        assertEquals("http://127.0.0.1", saved.getReferer());
        StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(APK_MIME, install.getType());
        // The installer receives a FileProvider content URI rather than a file path.
        assertEquals("content://com.brasatec.shequ.fileprovider/downloads/Download/game.apk",
                install.getData().toString());
    }

    /** Resumes a paused download (its first bytes on disk, their count in its row) to a whole file. */
    private void resumePaused(byte[] head) throws Exception {
        // Builds the row as a paused download would be stored, inserts it into both the database
        // and the service's list, then resumes it by id.
        Request r = new Request(APK);
        r.setPath(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk").getPath());
        r.setTotalBytesRead(head.length);
        r.setTotalContentLength(SOURCE.length());
        r.setContext(service);
        Files.write(new File(r.getPath()).toPath(), head);
        bg(() -> {
            service.getDb().requestDao().insertAll(r);
            return null;
        });
        service.getDownloads().add(r);
        DownloadManger.getInstance().resume(r.getId());
        // The installer starts only when the download has completed, and the file must then equal
        // the source.
        StandIn.await(() -> shadowOf(app).getNextStartedActivity() != null);
        assertEquals(-1, Files.mismatch(new File(r.getPath()).toPath(), SOURCE.toPath()));
    }

    @Test
    public void resumeAsksForTheRestAndStartsOverWhenRangeIsIgnored() throws Exception {
        // With a real 50000-byte head the server is asked for bytes 50000 onward.
        resumePaused(Arrays.copyOf(Files.readAllBytes(SOURCE.toPath()), 50_000));
        assertTrue(server.log.contains("GET /files/game.apk bytes=50000-"));
        server.ignoreRange = true;
        // The zero head only matches the source if the whole file is rewritten when the server
        // sends it from the start instead of the requested range.
        resumePaused(new byte[50_000]);
    }

    @Test
    public void errorCodeMarksRowFailedAndRowsComeBackAfterRestart() throws IOException {
        // The server answers missing.apk with an error, so the row is marked failed and its file
        // is removed.
        Request r = download("http://127.0.0.1/files/missing.apk");
        assertEquals("下载失败", row(r).getDescription());
        assertFalse(new File(r.getPath()).exists());
        try (ServerSocket cut = new ServerSocket(0)) { // the connection breaks after the first bytes
            new Thread(() -> {
                try (Socket c = cut.accept()) {
                    // Promises 100000 bytes but sends three before the socket closes.
                    c.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\nAPK".getBytes());
                } catch (IOException ignored) {
                }
            }).start();
            Request broken = download("http://127.0.0.1:" + cut.getLocalPort() + "/files/cut.apk");
            assertEquals("下载失败", row(broken).getDescription());
        }

        // A new binding gives a service that reloads rows from the database, and the failed row
        // comes back with the same id, path and state.
        DownloadService restarted = StandIn.bindDownloadService();
        StandIn.await(() -> restarted.getDb() != null && !restarted.getDownloads().isEmpty());
        Request back = restarted.getDownloads().get(0);
        assertEquals(r.getId(), back.getId());
        assertEquals(r.getPath(), back.getPath());
        assertEquals("下载失败", back.getDescription());
        assertFalse(back.getRunning());
    }

    @Test
    public void destroyedServiceSavesNoMoreRows() throws Exception {
        Request r = download("http://127.0.0.1/files/missing.apk");
        // After onDestroy is called directly, the change made to the in-memory row must never
        // reach the database.
        service.onDestroy();
        r.setDescription("after destroy");
        Thread.sleep(1500); // the service saves its rows every second
        assertEquals("下载失败", row(r).getDescription());
    }

    @Test
    public void takenNameGetsNewOneAndDeleteRemovesOnlyItsOwn() {
        Request first = download(APK);
        // The second download of the same URL finds game.apk taken and is saved as game(1).apk.
        Request second = download(APK);
        assertTrue(second.getPath().endsWith("/game(1).apk"));
        // One installer start is taken from the queue for each of the two downloads.
        for (int i = 0; i < 2; i++) {
            StandIn.await(() -> shadowOf(app).getNextStartedActivity() != null);
        }
        ShadowNotificationManager notifications = shadowOf(app.getSystemService(NotificationManager.class));
        assertNotNull(notifications.getNotification(second.getIdNumber()));

        // Deleting the second download removes its list entry, database row, notification and
        // file, and leaves the first file in place.
        DownloadManger.getInstance().deleteDownload(second.getId());
        assertEquals(1, service.getDownloads().size());
        assertEquals(first.getId(), service.getDownloads().get(0).getId());
        assertNull(row(second));
        assertNull(notifications.getNotification(second.getIdNumber()));
        assertFalse(new File(second.getPath()).exists());
        assertTrue(new File(first.getPath()).exists());
    }
}
