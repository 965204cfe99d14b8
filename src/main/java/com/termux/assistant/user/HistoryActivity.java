/*
 * Shows the server's task history, reloading it through GET /history on a background thread each
 * time the screen resumes. Deleting everything, deleting one task and rerunning one all go through
 * call, which POSTs JSON and then reloads, so the list reflects the server after each action.
 * items is shared with the adapter and changes only on the main thread, inside show.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/** История задач сервера (GET /history): повтор, копирование, удаление. */
public class HistoryActivity extends Activity {
    /**
     * This is the list handed to TaskAdapter. It must change only through show, which also calls
     * notifyDataSetChanged.
     */
    private final List<TaskItem> items = new ArrayList<>();
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TaskAdapter adapter;
    private TextView empty, count;

    @Override
    protected void onCreate(Bundle b) {
        Ui.applyTheme(this);
        super.onCreate(b);
        setContentView(R.layout.activity_history);
        empty = findViewById(R.id.history_empty);
        count = findViewById(R.id.count_label);
        ListView list = findViewById(R.id.list_history);
        adapter = new TaskAdapter(this, items);
        list.setAdapter(adapter);
        // pos indexes items directly, because the adapter wraps this same list.
        list.setOnItemClickListener((p, v, pos, id) -> showTask(items.get(pos)));
        findViewById(R.id.btn_delete_all).setOnClickListener(v ->
                new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Удалить всю историю?")
                        .setPositiveButton("Удалить", (d, w) -> call("/history/clear", "{}"))
                        .setNegativeButton("Отмена", null).show());
    }

    /**
     * Loading in onResume also covers the first display, since onResume follows onCreate.
     */
    @Override protected void onResume() { super.onResume(); load(); }

    void load() {
        new Thread(() -> {
            try {
                // A reply without a "tasks" array counts as an empty history. Network and JSON
                // errors go to the catch block.
                JSONArray a = new JSONObject(Ports.fetch(Ports.serverUrl("/history"), null, null)).optJSONArray("tasks");
                List<TaskItem> got = new ArrayList<>();
                // getJSONObject throws on an entry that is not an object, so one bad entry fails
                // the whole load and shows the error text instead.
                for (int i = 0; a != null && i < a.length(); i++) got.add(new TaskItem(a.getJSONObject(i)));
                // got is a new list, so the worker thread never touches items itself.
                ui.post(() -> show(got, "Задач пока нет"));
            } catch (Exception e) {
                // On failure the list is emptied and the error is shown in the empty-state label.
                ui.post(() -> show(new ArrayList<>(), "Сервер задач недоступен: " + e.getMessage()));
            }
        }).start();
    }

    private void show(List<TaskItem> got, String emptyText) {
        items.clear();
        items.addAll(got);
        adapter.notifyDataSetChanged();
        // The counter is refreshed on failure too, and then reads 0.
        count.setText(items.size() + " задач");
        empty.setText(emptyText);
        empty.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /** POST path с телом body, затем перезагрузка списка. */
    private void call(final String path, final String body) {
        new Thread(() -> {
            try { Ports.fetch(Ports.serverUrl(path), body, "application/json; charset=utf-8"); }
            catch (Exception e) { ui.post(() -> ToastHelper.info(this, "Сервер недоступен: " + e.getMessage())); }
            // The reload runs after both success and failure. After a failure the toast and a
            // refreshed, possibly error-filled list both appear.
            load();
        }).start();
    }

    private void showTask(final TaskItem t) {
        View v = getLayoutInflater().inflate(R.layout.dialog_task, null);
        ((TextView) v.findViewById(R.id.dlg_task)).setText(t.task);
        TextView st = v.findViewById(R.id.dlg_status_text);
        st.setText(t.statusLabel() + "  ·  " + t.timeLabel());
        st.setTextColor(t.statusColor());
        ((TextView) v.findViewById(R.id.dlg_duration)).setText(t.durationLabel());
        ((TextView) v.findViewById(R.id.dlg_output)).setText(t.output);
        final AlertDialog d = new AlertDialog.Builder(this, R.style.AppDialog).setView(v)
                .setNegativeButton("Закрыть", null).show();
        v.findViewById(R.id.dlg_copy).setOnClickListener(x -> {
            ((ClipboardManager) getSystemService(CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("output", t.output));
            ToastHelper.info(this, "Вывод скопирован");
        });
        v.findViewById(R.id.dlg_retry).setOnClickListener(x -> {
            d.dismiss();
            ToastHelper.info(this, "Запускаю снова…");
            // A retry POSTs a new /task with the same text and does not reuse the old entry. The
            // dialog is dismissed first, so the new task appears after the reload.
            call("/task", quoteTask(t.task));
        });
        v.findViewById(R.id.dlg_delete).setOnClickListener(x -> {
            d.dismiss();
            call("/history/delete", quoteId(t.id));
        });
    }

    /**
     * JSONObject.quote escapes quotes, backslashes and control characters, so the task say "hi"
     * becomes {"task":"say \"hi\""}.
     */
    private static String quoteTask(String task) { return "{\"task\":" + JSONObject.quote(task) + "}"; }
    private static String quoteId(String id) { return "{\"id\":" + JSONObject.quote(id) + "}"; }
}
