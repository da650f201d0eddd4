/*
 * Binds each Request of the download list to a row of item_download, reusing convertView rows when
 * the list offers them. Icon loading and size and speed formatting are handed to
 * DownloadListActivity. Each row button is tagged with its Request and given a
 * DownloadItemClickListener that carries the button's index in BUTTONS, so the listener gets both
 * the item and which button it was. Progress and running state decide which one of install, pause
 * and resume shows.
 */
package com.brasatec.shequ;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brasatec.shequ.downloader.Request;

import java.util.List;

/**
 * The download list's rows: icon, title, progress, size, speed, status and the row's buttons.
 */
public final class DownloadListAdapter extends BaseAdapter {
    /**
     * Supplies the icon and formatting helpers, and is reached by the click listeners through this
     * adapter.
     */
    public final DownloadListActivity activity;
    private final Context context;
    /**
     * Read by index on every getCount and getView call, so the rows always reflect the list's
     * current contents.
     */
    private final List<Request> data;

    /**
     * Each button's position here is the index passed to its DownloadItemClickListener; reordering
     * changes the number a button reports.
     */
    private static final int[] BUTTONS = {R.id.dl_item_delete, R.id.dl_item_copy, R.id.dl_item_install,
            R.id.dl_item_pause, R.id.dl_item_resume};

    public DownloadListAdapter(DownloadListActivity activity, Context context, List<Request> data) {
        this.activity = activity;
        this.context = context;
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift when items are inserted or removed.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row keeps its old views and text, which is why every field below is set again
        // on each bind.
        View row = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(R.layout.item_download, parent, false);
        Request request = data.get(position);
        activity.loadApkIcon(row.findViewById(R.id.dl_item_icon), request);
        ((TextView) row.findViewById(R.id.dl_item_title)).setText(request.getTitle());
        ((ProgressBar) row.findViewById(R.id.dl_item_progress)).setProgress(request.getProgress());
        ((TextView) row.findViewById(R.id.dl_item_size))
                .setText(activity.formatSize(request.getTotalBytesRead(), request.getTotalContentLength()));
        ((TextView) row.findViewById(R.id.dl_item_speed))
                .setText(request.getRunning() ? activity.formatSpeed(request.getSpeed()) : "");
        ((TextView) row.findViewById(R.id.dl_item_status)).setText(request.getDescription());

        // Progress runs from 0 to 100; at 100 or above the request counts as finished even if it
        // still reports running.
        boolean done = request.getProgress() >= 100;
        // Finished wins over running, so exactly one of the three states applies: done shows
        // install, running shows pause, and anything else shows resume.
        boolean running = request.getRunning() && !done;
        for (int i = 0; i < BUTTONS.length; i++) {
            View button = row.findViewById(BUTTONS[i]);
            // The tag and a fresh listener are set on every bind; a recycled row would otherwise
            // act on the request it showed before.
            button.setTag(request);
            button.setOnClickListener(new DownloadItemClickListener(this, i));
        }
        row.findViewById(R.id.dl_item_install).setVisibility(done ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.dl_item_pause).setVisibility(running ? View.VISIBLE : View.GONE);
        row.findViewById(R.id.dl_item_resume).setVisibility(!done && !running ? View.VISIBLE : View.GONE);
        return row;
    }
}
