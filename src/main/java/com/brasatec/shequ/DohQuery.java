/*
 * Looks up a domain's TXT records over DNS-over-HTTPS, racing one lookup per configured server and
 * keeping the first non-empty answer. getTXTsDomain reads the comma-separated doh.servers setting
 * and submits a DohLookupTask per server to a fixed pool. It then takes results in the order they
 * finish. lookupOnce runs a single query against one server, and getTXTDomain reduces the winning
 * answer to the text of its first record. Failures and empty answers come back as null instead of
 * exceptions.
 */
package com.brasatec.shequ;

import android.content.Context;
import android.util.Log;

import java.time.Duration;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.Future;

import org.xbill.DNS.DClass;
import org.xbill.DNS.DohResolver;
import org.xbill.DNS.Message;
import org.xbill.DNS.Name;
import org.xbill.DNS.Record;
import org.xbill.DNS.Section;
import org.xbill.DNS.Type;

/**
 * TXT lookups over DNS-over-HTTPS (RFC 8484), asking every server of the app's settings at once.
 */
public final class DohQuery {
    private static final String TAG = "DohQuery";
    /**
     * Bounds both the wait for each next finished lookup in getTXTsDomain and each resolver's own
     * request timeout in lookupOnce.
     */
    private static final long LOOKUP_TIMEOUT_MS = 8_000;

    private DohQuery() {
    }

    /** The domain's TXT records from the first server that has any, or null. */
    public static Record[] getTXTsDomain(Context context, String domain) {
        // An absent setting gives the empty string; names are trimmed only at submit, so "a, b"
        // yields servers "a" and "b".
        String[] servers = DomainNames.settings.getProperty("doh.servers", "").split(",");
        // One thread per server, so all lookups run at once instead of queueing behind each other.
        ExecutorService pool = Executors.newFixedThreadPool(servers.length);
        CompletionService<Record[]> lookups = new ExecutorCompletionService<>(pool);
        for (String server : servers) {
            lookups.submit(new DohLookupTask(domain, server.trim()));
        }
        try {
            // Takes at most one result per submitted task, in the order they finish rather than
            // the order they were submitted.
            for (int i = 0; i < servers.length; i++) {
                Future<Record[]> done = lookups.poll(LOOKUP_TIMEOUT_MS, TimeUnit.MILLISECONDS);
                // Nothing finished within the timeout: stop waiting for the remaining lookups and
                // fall through to the null result.
                if (done == null) {
                    break;
                }
                // poll only returns finished tasks, so get does not block; a task that threw
                // surfaces as an ExecutionException and goes to the catch below.
                Record[] records = done.get();
                // An empty or null answer from one server does not end the search; the loop moves
                // on to the next one to finish.
                if (records != null && records.length > 0) {
                    return records;
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "getTXTsDomain " + domain, e);
        } finally {
            // Interrupts lookups still in flight, both after a winner is returned and when the
            // search gives up.
            pool.shutdownNow();
        }
        // Reached after a timeout, after every server answered empty, or after an exception.
        AppLog.logMessage("doh_empty", domain);
        return null;
    }

    /** One DoH query for the host's TXT records; null when the server fails. */
    public static Record[] lookupOnce(String host, String server) {
        try {
            DohResolver resolver = new DohResolver(server);
            resolver.setTimeout(Duration.ofMillis(LOOKUP_TIMEOUT_MS));
            Record question = Record.newRecord(Name.fromString(host, Name.root), Type.TXT, DClass.IN);
            Message response = resolver.send(Message.newQuery(question));
            // Only TXT records from the answer section are kept; an answer with none gives an
            // empty array, not null.
            return response.getSection(Section.ANSWER).stream()
                    .filter(r -> r.getType() == Type.TXT).toArray(Record[]::new);
        } catch (Exception e) {
            // Any failure, such as a bad server URL, a network error or a timeout, is logged with
            // the server's host and path and becomes null.
            AppLog.logMessage("doh_fail", AppLog.describeUrl(server) + " " + e.getClass().getSimpleName() + ":" + e.getMessage());
            return null;
        }
    }

    /** The text of the domain's first TXT record without its quotes, or null. */
    public static String getTXTDomain(Context context, String domain) {
        Record[] records = getTXTsDomain(context, domain);
        if (records == null || records.length == 0) {
            return null;
        }
        String value = records[0].rdataToString().trim();
        // One surrounding pair of quotes is removed, so "\"abc\"" gives abc; the length check
        // leaves a lone quote character as it is instead of cutting it to an invalid range.
        if (value.length() > 1 && value.startsWith("\"") && value.endsWith("\"")) {
            value = value.substring(1, value.length() - 1);
        }
        return value;
    }
}
