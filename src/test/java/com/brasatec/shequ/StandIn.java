package com.brasatec.shequ;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import androidx.core.content.FileProvider;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.CommunityServer;

/**
 * Test helpers: the stand-in servers on this machine's port 80 (where the app's settings point),
 * with a zone file of the test's own, and a wait that keeps the main looper running.
 */
final class StandIn {
    static final File DATA = new File("stubs/server/data");
    static final File ZONE = new File("target/test-zone.txt");
    private static CommunityServer server;

    private StandIn() {
    }

    /** The stand-in, started once for the whole run, its zone reset to the shipped one. */
    static synchronized CommunityServer server() throws IOException {
        Files.copy(new File(DATA, "zone.txt").toPath(), ZONE.toPath(), StandardCopyOption.REPLACE_EXISTING);
        if (server == null) {
            server = new CommunityServer(80, ZONE, new File(DATA, "www")).start();
        }
        // FileProvider keeps the roots it first saw; Robolectric gives each test new directories.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
        server.ignoreRange = false;
        server.log.clear();
        return server;
    }

    /** Replaces the zone's TXT records. */
    static void txt(String... values) throws IOException {
        StringBuilder zone = new StringBuilder("$ORIGIN shequ.test.\n$TTL 60\n"
                + "@ IN SOA ns.shequ.test. admin.shequ.test. 1 3600 600 86400 60\n");
        for (String value : values) {
            zone.append("@ IN TXT \"").append(value).append("\"\n");
        }
        Files.writeString(ZONE.toPath(), zone);
    }

    /**
     * The host's part of binding the app's own service, which Robolectric does not do by itself:
     * builds DownloadService and hands its binder to every bind.
     */
    static DownloadService bindDownloadService() {
        DownloadService service = Robolectric.setupService(DownloadService.class);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindService(
                new ComponentName(RuntimeEnvironment.getApplication(), DownloadService.class),
                service.onBind(new Intent()));
        return service;
    }

    /** Runs the main looper until the condition holds, for at most ten seconds of real time. */
    static void await(BooleanSupplier condition) {
        long end = System.nanoTime() + 10_000_000_000L;
        while (!condition.getAsBoolean()) {
            if (System.nanoTime() > end) {
                throw new AssertionError("condition not met in time");
            }
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
