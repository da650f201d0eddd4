package com.brasatec.shequ;

import android.os.Handler;
import android.os.Looper;

/**
 * The type of DownloadService's worker handler field (the service leaves it unset).
 */
public final class ServiceWorkerHandler extends Handler {
    public ServiceWorkerHandler(Looper looper) {
        super(looper);
    }
}
