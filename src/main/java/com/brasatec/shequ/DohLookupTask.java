/*
 * Wraps one DohQuery.lookupOnce call for a host and server as a Callable, so an executor can run
 * it and return the Record array through a Future.
 */
package com.brasatec.shequ;

import java.util.concurrent.Callable;

import org.xbill.DNS.Record;

public final class DohLookupTask implements Callable<Record[]> {
    public final String host;
    public final String server;

    @Override
    public final Record[] call() {
        return DohQuery.lookupOnce(host, server);
    }

    public DohLookupTask(String host, String server) {
        this.host = host;
        this.server = server;
    }
}
