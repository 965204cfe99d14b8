/*
 * Binds a list of TaskItem records to item_task rows, reusing recycled row views. Each row shows
 * status label and color, task text with its mode prefix removed, time, optional duration, a
 * spinner while status is running, and an output preview. The list is kept by reference, so edits
 * to the caller's list show up once the adapter is told to redraw.
 */
package com.termux.assistant.user;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.List;

public class TaskAdapter extends BaseAdapter {
    private final List<TaskItem> data;
    private final Context ctx;

    public TaskAdapter(Context ctx, List<TaskItem> data) {
        this.ctx = ctx; this.data = data;
    }
    @Override public int getCount() { return data.size(); }
    @Override public TaskItem getItem(int i) { return data.get(i); }
    /**
     * Ids are positions, so they do not stay with an item when the list changes.
     */
    @Override public long getItemId(int i) { return i; }

    @Override public View getView(int i, View v, ViewGroup p) {
        // A row is inflated only when no recycled view is given; each optional part sets its
        // visibility on every bind so a reused row never keeps the previous item's state.
        if (v == null) v = LayoutInflater.from(ctx).inflate(R.layout.item_task, p, false);
        TaskItem t = data.get(i);
        TextView status = v.findViewById(R.id.item_status);
        TextView task   = v.findViewById(R.id.item_task);
        TextView time   = v.findViewById(R.id.item_time);
        TextView out    = v.findViewById(R.id.item_output);
        TextView durEl  = v.findViewById(R.id.item_duration);
        ProgressBar pb  = v.findViewById(R.id.item_progress);

        status.setText(t.statusLabel());
        status.setTextColor(t.statusColor());
        task.setText(stripPrefix(t.task));
        time.setText(t.timeLabel());

        // Duration and progress views may be absent from the layout and are skipped then.
        if (durEl != null) {
            String dur = t.durationLabel();
            if (dur.length() > 0) { durEl.setText(dur); durEl.setVisibility(View.VISIBLE); }
            else durEl.setVisibility(View.GONE);
        }

        if (pb != null) pb.setVisibility("running".equals(t.status) ? View.VISIBLE : View.GONE);

        // Output is trimmed and cut to 200 characters plus an ellipsis, e.g. a 350-character log
        // shows its first 200.
        if (t.output != null && t.output.length() > 0) {
            String preview = t.output.trim();
            if (preview.length() > 200) preview = preview.substring(0, 200) + "…";
            out.setText(preview);
            out.setVisibility(View.VISIBLE);
        } else {
            out.setVisibility(View.GONE);
        }
        return v;
    }

    private static String stripPrefix(String task) {
        // Only the first matching prefix is removed and the rest trimmed, e.g. auto: open mail
        // becomes open mail; null gives an empty string and other text is kept untrimmed.
        if (task == null) return "";
        if (task.startsWith("dev:"))         return task.substring(4).trim();
        if (task.startsWith("auto:"))        return task.substring(5).trim();
        if (task.startsWith("copy_exec:"))   return task.substring(10).trim();
        return task;
    }
}
