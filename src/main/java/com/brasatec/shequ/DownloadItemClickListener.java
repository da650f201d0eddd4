/*
 * One listener class serves five row buttons: index picks the activity action, and the Request
 * comes from the clicked view's tag, so each button needs its Request set as tag before clicks
 * arrive.
 */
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
        switch (index) {
			case 0: {
				owner.activity.confirmDelete((Request) view.getTag());
				break;
			}
			case 1: {
				owner.activity.copyDownloadLink((Request) view.getTag());
				break;
			}
			case 2: {
				owner.activity.installApk((Request) view.getTag());
				break;
			}
			case 3: {
				owner.activity.pauseItem((Request) view.getTag());
				break;
			}
			// Any index from 4 up resumes the item.
			default: {
				owner.activity.resumeItem((Request) view.getTag());
			}
		}

    }
}
