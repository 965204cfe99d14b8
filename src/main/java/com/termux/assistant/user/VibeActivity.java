/*
 * Sends a project task to the local VibeService and then polls it for the reply. run() checks
 * /status, starts the service if that fails, retries /send while the page is still loading, and
 * records the current /hash as a baseline. sent() checks the reply and starts a poll every two
 * seconds, each on a background thread; a new hash with thinking false triggers /read, whose
 * answer is appended to the log. Polling continues until the activity is destroyed.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import org.json.JSONObject;

/**
 * Vibe-режим: отправляет задачу проекта в VibeService (/send), затем каждые ~2 с спрашивает
 * /thinking и /hash и дописывает готовый новый ответ (/read) в лог.
 */
public class VibeActivity extends Activity {
    private final Handler ui = new Handler(Looper.getMainLooper());
    private TextView status, log;
    /**
     * Hash of the last answer already shown; an answer is read only when /hash differs from it.
     */
    private String lastHash;
    private boolean polling;
    /**
     * One Runnable instance, so removeCallbacks can cancel the pending tick.
     */
    private final Runnable poll = this::poll;

    @Override
    protected void onCreate(Bundle b) {
        Ui.applyTheme(this);
        super.onCreate(b);
        setContentView(R.layout.activity_vibe);
        status = findViewById(R.id.vibe_status);
        log = findViewById(R.id.vibe_log);
        findViewById(R.id.vibe_close).setOnClickListener(v -> finish());
        findViewById(R.id.vibe_run).setOnClickListener(v -> run());
    }

    @Override
    protected void onDestroy() {
        // Clearing the flag keeps ticks that are already running from rescheduling.
        polling = false;
        ui.removeCallbacks(poll);
        super.onDestroy();
    }

    /** Поле key из JSON-ответа VibeService ("" при ошибке разбора). */
    static String field(String json, String key) {
        try { return new JSONObject(json).optString(key, ""); } catch (Exception e) { return ""; }
    }

    private void run() {
        String project = ((EditText) findViewById(R.id.vibe_project)).getText().toString().trim();
        String task = ((EditText) findViewById(R.id.vibe_task)).getText().toString().trim();
        if (task.isEmpty()) { ToastHelper.info(this, "Опиши задачу"); return; }
        // JSONObject.quote escapes the combined text; for project "app" and task "fix" it reads
        // "Проект: app", a blank line, then "fix".
        final String body = "{\"text\":" + JSONObject.quote("Проект: " + project + "\n\n" + task) + "}";
        status.setText("⏳ Отправляю…");
        new Thread(() -> {
            try {
                Ports.fetch(Ports.vibeUrl("/status"), null, null);
            } catch (Exception e) {
                // Starting the foreground service is posted to the main thread; the /send retries
                // below give it time to come up.
                ui.post(() -> startForegroundService(new Intent(this, VibeService.class)));
            }
            String resp = null;
            // Только что запущенный сервис отвечает "page not loaded", пока грузится страница чата
            for (int i = 0; i < 20 && (resp == null || "page not loaded".equals(field(resp, "error"))); i++) {
                if (i > 0) try { Thread.sleep(500); } catch (InterruptedException ignored) {}
                try { resp = Ports.fetch(Ports.vibeUrl("/send"), body, "application/json; charset=utf-8"); } catch (Exception ignored) {}
            }
            String hash = "";
            // The hash is taken right after sending so only a reply that changes it counts as new;
            // a failure leaves it empty.
            try { hash = field(Ports.fetch(Ports.vibeUrl("/hash"), null, null), "hash"); } catch (Exception ignored) {}
            final String r = resp, h = hash;
            ui.post(() -> sent(r, h));
        }).start();
    }

    private void sent(String resp, String hash) {
        if (resp == null) { status.setText("Vibe Service не отвечает"); return; }
        String err = field(resp, "error");
        if (!err.isEmpty()) { status.setText(err); return; }
        String sent = field(resp, "sent"), noInput = MainActivity.inputError(sent);
        // A non-null result from inputError is shown as the status, and polling is not started.
        if (noInput != null) { status.setText(noInput); return; }
        status.setText("Отправлено: " + sent + " · жду ответ");
        lastHash = hash;
        polling = true;
        // Any pending tick is removed first so a repeated send does not add a second timer.
        ui.removeCallbacks(poll);
        ui.postDelayed(poll, 2000);
    }

    private void poll() {
        if (!polling) return;
        new Thread(() -> {
            try {
                boolean thinking = "true".equals(field(Ports.fetch(Ports.vibeUrl("/thinking"), null, null), "thinking"));
                String h = field(Ports.fetch(Ports.vibeUrl("/hash"), null, null), "hash");
                String answer = null;
                // The answer is fetched only when the AI is not thinking and the hash is non-empty
                // and new.
                if (!thinking && !h.isEmpty() && !h.equals(lastHash)) {
                    answer = field(Ports.fetch(Ports.vibeUrl("/read"), null, null), "answer");
                    // lastHash advances even if /read gave an empty answer, so that answer is not
                    // fetched again.
                    lastHash = h;
                }
                final String a = answer, st = thinking ? "🤔 ИИ думает…" : "Жду ответ";
                ui.post(() -> {
                    if (a != null) {
                        log.append(a + "\n\n");
                        ((ScrollView) findViewById(R.id.vibe_log_scroll)).fullScroll(ScrollView.FOCUS_DOWN);
                    }
                    status.setText(a != null ? "✅ Ответ получен" : st);
                });
            } catch (Exception e) {
                // A request failure is shown but does not stop polling.
                ui.post(() -> status.setText("Vibe Service не отвечает: " + e.getMessage()));
            }
            // The next tick is scheduled only after this one's requests finish.
            if (polling) ui.postDelayed(poll, 2000);
        }).start();
    }
}
