package com.brasatec.shequ;

import android.os.Binder;

/**
 * DownloadService's binder: hands the service to DownloadManger.
 */
public final class DownloadBinder extends Binder {
    public final DownloadService service;

    public DownloadBinder(DownloadService service) {
        this.service = service;
    }
}
