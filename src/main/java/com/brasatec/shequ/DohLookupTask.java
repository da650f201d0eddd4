package com.brasatec.shequ;

import java.util.concurrent.Callable;

public final class DohLookupTask implements Callable {
    public final String host;
    public final String server;

    @Override
    public final Object call() {
        // The raw Callable type makes the lookup result come back as Object.
        return DohQuery.lookupOnce(host, server);
    }

    public DohLookupTask(String host, String server) {
        this.host = host;
        this.server = server;
    }
}
