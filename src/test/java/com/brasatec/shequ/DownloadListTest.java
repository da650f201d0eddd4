/*
 * Seeds the "download" Room database with a finished, a running and a paused row, each with that
 * share of game.apk on disk, then binds DownloadService so it loads them and opens
 * DownloadListActivity. `rows` is the service's own list, and the tests read the effects of list
 * clicks off those objects: pause and resume state, deletion, installer starts and toasts. The
 * helpers re-populate list items before reading them, so each check sees the adapter's current
 * data. The size and speed formatters are also checked at their unit boundaries.
 */
package com.brasatec.shequ;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.room.Room;

import com.brasatec.shequ.downloader.DownloadManger;
import com.brasatec.shequ.downloader.Request;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import standin.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class DownloadListTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private CommunityServer server;
    private DownloadService service;
    private DownloadListActivity activity;
    private ListView listView;
    private List<Request> rows;

    /** A row as the service stores it, with the first `have` bytes of game.apk on disk. */
    private Request row(String title, int progress, boolean running, int have) throws Exception {
        Request r = new Request(DownloadTest.APK);
        r.setTitle(title);
        r.setPath(new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), title).getPath());
        r.setProgress(progress);
        r.setRunning(running);
        // 2048 bytes a second is shown as "2 KB/s".
        r.setSpeed(2048);
        // `have` matches the row's percentage of the 120725-byte source: 40% is 48290 and 30%
        // rounds down to 36217.
        r.setTotalBytesRead(have);
        r.setTotalContentLength(DownloadTest.SOURCE.length());
        // The file is cut to `have` bytes, so resuming the paused row must ask the server for the
        // rest from byte 36217.
        Files.write(new File(r.getPath()).toPath(),
                Arrays.copyOf(Files.readAllBytes(DownloadTest.SOURCE.toPath()), have));
        return r;
    }

    @Before
    public void setUp() throws Exception {
        server = StandIn.server();
        // allowMainThreadQueries lets the test insert from its own thread; the database is closed
        // before the service opens the same name.
        AppDatabase db = Room.databaseBuilder(app, AppDatabase.class, "download").allowMainThreadQueries().build();
        db.requestDao().insertAll(row("done.apk", 100, false, 120725), row("run.apk", 40, true, 48290),
                row("paused.apk", 30, false, 36217));
        db.close();
        service = StandIn.bindDownloadService();
        // The service loads the rows in the background, so the test waits until all three are in
        // its list.
        StandIn.await(() -> service.getDownloads().size() == 3);
        rows = service.getDownloads();
        DownloadManger.getInstance().init(app);
        activity = Robolectric.buildActivity(DownloadListActivity.class).setup().get();
        // Lets the list's first delayed refresh run before the views are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        listView = activity.findViewById(R.id.download_list);
    }

    private View item(int i) {
        // populateItems lays the ListView's children out from the adapter again, so each call sees
        // the latest data.
        shadowOf(listView).populateItems();
        return listView.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
    }

    @Test
    public void listShowsDownloadsAndItsButtonsActOnThem() {
        assertEquals(3, listView.getCount());
        assertEquals("下载(3)", text(activity.getWindow().getDecorView(), R.id.dl_count));
        View run = item(1);
        assertEquals("run.apk", text(run, R.id.dl_item_title));
        // 48290 / 1024 = 47.2 and 120725 / 1024 = 117.9, both shown rounded down as KB.
        assertEquals("47 KB / 117 KB", text(run, R.id.dl_item_size));
        assertEquals("2 KB/s", text(run, R.id.dl_item_speed));
        run.findViewById(R.id.dl_item_pause).performClick();
        assertFalse(rows.get(1).getRunning());
        assertEquals("已暂停", rows.get(1).getDescription());
        assertEquals(View.VISIBLE, item(1).findViewById(R.id.dl_item_resume).getVisibility());

        // Resuming the paused row finishes the download through a Range request starting at its
        // 36217 saved bytes, then starts the installer.
        item(2).findViewById(R.id.dl_item_resume).performClick();
        Request paused = rows.get(2);
        StandIn.await(() -> paused.getProgress() == 100 && !paused.getRunning());
        assertTrue(server.log.contains("GET /files/game.apk bytes=36217-"));
        StandIn.await(() -> shadowOf(app).getNextStartedActivity() != null);

        Request done = rows.get(0);
        // Delete asks for confirmation; confirming drops the row from the list, the database and
        // the disk, so the count goes from 3 to 2 and run.apk moves to index 0.
        item(0).findViewById(R.id.dl_item_delete).performClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("下载(2)", text(activity.getWindow().getDecorView(), R.id.dl_count));
        assertEquals("run.apk", text(item(0), R.id.dl_item_title));
        // The service's database is read on a background thread through bg.
        assertNull(DownloadTest.bg(() -> service.getDb().requestDao().findById(done.getId())));
        assertFalse(new File(done.getPath()).exists());

        // Clearing the queue makes the next started activity the one opened by the tip.
        shadowOf(app).clearNextStartedActivities();
        click(R.id.dl_tip);
        Intent faq = shadowOf(activity).getNextStartedActivity();
        assertEquals(WebViewPageActivity.class.getName(), faq.getComponent().getClassName());
        assertEquals("安装常见问题", faq.getStringExtra("title"));
        assertTrue(faq.getStringExtra("html").contains("白名单"));
        WebViewPageActivity page = Robolectric.buildActivity(WebViewPageActivity.class, faq).setup().get();
        page.findViewById(R.id.page_back).performClick();
        assertTrue(page.isFinishing());
    }

    @Test
    public void sizesAndSpeedsSwitchUnitsAtTheirThresholds() {
        // Sizes under 1024 bytes stay in B and a total of 0 shows "?"; 1048575 bytes is 1023.99
        // KB, shown rounded down as 1023 KB; 1572864 bytes shows as 1.5 MB with one decimal.
        assertEquals("1023 B / ?", activity.formatSize(1023, 0));
        assertEquals("1 KB / 1023 KB", activity.formatSize(1024, 1048575));
        assertEquals("0 B / 1.5 MB", activity.formatSize(0, 1572864));
        // Zero speed is shown in KB/s, and 1048576 bytes a second is exactly 1.0 MB/s.
        assertEquals("0 KB/s", activity.formatSpeed(0));
        assertEquals("1023 B/s", activity.formatSpeed(1023));
        assertEquals("1023 KB/s", activity.formatSpeed(1048575));
        assertEquals("1.0 MB/s", activity.formatSpeed(1048576));
    }

    @Test
    public void pauseAllAndStartAllCountOnlyWhatTheyTouch() {
        // Only the paused row is counted, since the finished row and the one already running are
        // left alone.
        click(R.id.dl_btn_start_all);
        assertEquals("已开始 1 个任务", ShadowToast.getTextOfLatestToast());
        StandIn.await(() -> shadowOf(app).peekNextStartedActivity() != null);
        // The paused row has already completed, so the pause counts just the running row, and a
        // second pause finds nothing to pause.
        click(R.id.dl_btn_pause_all);
        assertEquals("已暂停 1 个任务", ShadowToast.getTextOfLatestToast());
        click(R.id.dl_btn_pause_all);
        assertEquals("没有正在下载的任务", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void rowShowsInstallWhenDonePauseWhileRunningElseResume() {
        // Row i lists the expected visibility of its install, pause and resume buttons: finished,
        // running and paused in order.
        int[][] shown = {{View.VISIBLE, View.GONE, View.GONE}, {View.GONE, View.VISIBLE, View.GONE},
                {View.GONE, View.GONE, View.VISIBLE}};
        for (int i = 0; i < 3; i++) {
            View v = item(i);
            assertEquals(shown[i][0], v.findViewById(R.id.dl_item_install).getVisibility());
            assertEquals(shown[i][1], v.findViewById(R.id.dl_item_pause).getVisibility());
            assertEquals(shown[i][2], v.findViewById(R.id.dl_item_resume).getVisibility());
        }
    }

    @Test
    public void installNeedsAnExistingFile() {
        // A request with no path and one whose file is gone each show their own toast and start
        // nothing.
        activity.installApk(new Request(DownloadTest.APK));
        assertEquals("文件路径为空", ShadowToast.getTextOfLatestToast());
        Request missing = new Request(DownloadTest.APK);
        missing.setPath(new File(app.getFilesDir(), "gone.apk").getPath());
        activity.installApk(missing);
        assertEquals("文件不存在", ShadowToast.getTextOfLatestToast());
        item(0).findViewById(R.id.dl_item_install).performClick();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(DownloadTest.APK_MIME, install.getType());
        // Installing the finished row shows no toast, so only the two earlier toasts are counted.
        assertEquals(2, ShadowToast.shownToastCount());
    }
}
