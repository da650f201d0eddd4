package com.brasatec.shequ;

import android.view.View;

import com.brasatec.shequ.downloader.Request;

public final class DownloadItemClickListener implements View.OnClickListener {
    public final int index;
    public final DownloadListAdapter owner;

    public DownloadItemClickListener(DownloadListAdapter owner, int index) {
        this.index = index;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        // Each branch reads the Request from the clicked view's tag, so the adapter must set the
        // tag before the click. Actions: 0 delete, 1 copy link, 2 install, 3 pause, others resume.
        switch (index) {
			case 0: {
				Request req = (Request)view.getTag();
				DownloadListActivity activity = owner.activity;
				activity.confirmDelete(req);
				break;
			}
			case 1: {
				Request req = (Request)view.getTag();
				DownloadListActivity activity = owner.activity;
				activity.copyDownloadLink(req);
				break;
			}
			case 2: {
				Request req = (Request)view.getTag();
				DownloadListActivity activity = owner.activity;
				activity.installApk(req);
				break;
			}
			case 3: {
				Request req = (Request)view.getTag();
				DownloadListActivity activity = owner.activity;
				activity.pauseItem(req);
				break;
			}
			default: {
				Request req = (Request)view.getTag();
				DownloadListActivity activity = owner.activity;
				activity.resumeItem(req);
			}
		}

    }
}
