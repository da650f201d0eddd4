/*
 * Drives MainActivity's launch under Robolectric against StandIn's server and zone, checking the
 * home image, the update and net-error dialogs, the choice among TXT candidates and the hand-over
 * to DynamicActivity. setUp takes the shared server with its zone reset, clears the static homeURL
 * and collects uncaught exceptions from every thread. tearDown puts back the handler and the
 * doh.servers setting, then fails if anything was collected. The helpers either wait in real time
 * through StandIn.await, which keeps the main looper running, or jump the looper clock with
 * idleFor.
 */
package com.brasatec.shequ;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import standin.CommunityServer;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {
    /**
     * Read once when the class loads, so tearDown can restore the setting that
     * lookupGetsRecordsPastAFailingServer overwrites.
     */
    private static final String SERVERS = DomainNames.settings.getProperty("doh.servers");
    private final List<Throwable> crashes = new CopyOnWriteArrayList<>();
    private final Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
    private CommunityServer server;
    private Context app;

    @Before
    public void setUp() throws IOException {
        server = StandIn.server();
        app = RuntimeEnvironment.getApplication();
        // Static, so it would keep an earlier launch's value and the check that it equals the
        // entry URL would prove nothing.
        MainActivity.homeURL = null;
        // On Android an exception escaping any thread closes the app.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
    }

    @After
    public void tearDown() {
        Thread.setDefaultUncaughtExceptionHandler(handler);
        DomainNames.settings.setProperty("doh.servers", SERVERS);
        assertEquals(List.of(), crashes);
    }

    private static MainActivity launch() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private static String entry(MainActivity a) {
        // Waits with peek, which leaves the intent in place, then takes it; the target must be
        // DynamicActivity, and its "url" extra is the chosen entry.
        StandIn.await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals(DynamicActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("url");
    }

    private static AlertDialog dialogAfter(AlertDialog previous) {
        // Compared by reference, so a retry's new dialog is told apart from the previous one; with
        // null, any showing dialog counts.
        StandIn.await(() -> ShadowAlertDialog.getLatestAlertDialog() != previous
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idleFor(int seconds) {
        // Moves the paused main looper's clock ahead and runs every task due in that span at once;
        // idleFor(12) runs a task posted 12 s ahead.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    @Test
    public void launchShowsFreshHomeImageAndEntersOnceUpdateSkipped() {
        File cached = new File(app.getExternalCacheDir(), "home.jpeg");
        cached.delete();
        MainActivity a = launch();
        AlertDialog update = dialogAfter(null);
        StandIn.await(() -> a.dynamicImageView.getDrawable() != null
                && ShadowLog.getLogsForTag("AppLog").stream().anyMatch(log -> log.msg.startsWith("probe_ok")));
        // Twelve seconds of looper time, the fallback delay in noAnswerEntersFirstCandidate's
        // name, pass with no entry while the update dialog is open.
        idleFor(12);
        assertNull(shadowOf(a).peekNextStartedActivity());
        click(update, DialogInterface.BUTTON_NEGATIVE);
        assertEquals("http://127.0.0.1", entry(a));
        assertEquals("http://127.0.0.1", MainActivity.homeURL);
        assertTrue(a.isFinishing());
        // The cache file, deleted at the start, now decodes as an image 64 pixels wide, so this
        // launch saved the download.
        assertEquals(64, BitmapFactory.decodeFile(cached.getPath()).getWidth());
    }

    @Test
    public void noUsableRecordShowsNetErrorDialogWhoseRetryLooksUpAgain() throws IOException {
        StandIn.txt("not a url");
        MainActivity a = launch();
        AlertDialog first = dialogAfter(null);
        assertEquals("无法连接到服务器\n请更换网络后重试", shadowOf(first).getMessage().toString());
        // Emptied before the retry, so the second lookup finds no TXT record and shows a new
        // dialog; the server reads the zone file on each query, so every edit applies at the next
        // lookup.
        StandIn.txt();
        click(first, DialogInterface.BUTTON_POSITIVE);
        AlertDialog second = dialogAfter(first);
        StandIn.txt("http://127.0.0.1/home.jpeg");
        click(second, DialogInterface.BUTTON_POSITIVE);
        assertEquals("http://127.0.0.1", entry(a));
    }

    @Test
    public void blockedNetworkShowsDialogAtOnceWhoseExitClosesTheApp() {
        // With no active network, the dialog is already showing when setup() returns, and its
        // negative button finishes the activity.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        MainActivity a = launch();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.isFinishing());
    }

    @Test
    public void firstAnswerWinsAndAllFailingEntersFirstCandidate() throws IOException {
        // StandIn's server listens only on the loopback address at port 80, so only the third
        // candidate can answer it, and "junk" is not a URL; the entry is that answering host, not
        // the first listed.
        StandIn.txt("http://127.0.0.2/a", "junk", "http://127.0.0.1/home.jpeg", "http://127.0.0.1:8080/page2.html");
        assertEquals("http://127.0.0.1", entry(launch()));
        // Exactly one HEAD of the root reached the server, with no Range header, shown by the
        // dash.
        assertEquals("[HEAD / -]", server.log.stream().filter(line -> line.startsWith("HEAD ")).toList().toString());
        // Now nothing answers, so the entry falls back to the first usable candidate, skipping
        // "junk".
        StandIn.txt("junk", "http://127.0.0.3/b", "http://127.0.0.2/a");
        assertEquals("http://127.0.0.3", entry(launch()));
    }

    @Test
    public void noAnswerEntersFirstCandidateAfter15sThenFallback12s() throws IOException {
        List<Socket> held = new CopyOnWriteArrayList<>();
        try (ServerSocket silent = new ServerSocket(80, 50, InetAddress.getByName("127.0.0.2"))) {
            new Thread(() -> {
                try {
                    while (true) held.add(silent.accept());
                } catch (IOException closed) {
                }
            }).start();
            StandIn.txt("http://127.0.0.2/home.jpeg");
            MainActivity a = launch();
            StandIn.await(() -> held.size() == 3);
            idleFor(15);
            // After 15 s of looper time nothing has started; after 12 s more the entry is that
            // silent host.
            assertNull(shadowOf(a).peekNextStartedActivity());
            idleFor(12);
            assertEquals("http://127.0.0.2", entry(a));
        } finally {
            for (Socket socket : held) socket.close();
        }
    }

    @Test
    public void lookupGetsRecordsPastAFailingServer() {
        // Port 1 is not StandIn's server, yet the lookup still gets the record from the second
        // server in the list.
        DomainNames.settings.setProperty("doh.servers", "http://127.0.0.1:1/dns-query,http://127.0.0.1/dns-query");
        assertEquals("http://127.0.0.1/home.jpeg", DohQuery.getTXTDomain(app, "shequ.test"));
    }
}
