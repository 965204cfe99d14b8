/*
 * Sends one shell script to the server as a single task; the script checks each tool in a fixed
 * list and installs the missing ones, and the script's output is shown in a dialog. checkAll
 * blocks on ExportChatActivity.postTask, and only the dialog is posted to the main looper.
 */
package com.termux.assistant.user;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/** Проверяет инструменты в Termux и доустанавливает недостающие одной задачей сервера. */
public final class DependencyChecker {
    private DependencyChecker() {}

    /** команда:пакет pkg */
    static final String SCRIPT =
            "for t in python3:python git:git curl:curl termux-wake-lock:termux-api chromium:chromium adb:android-tools; do"
            + " c=${t%%:*}; p=${t#*:};"
            + " if command -v $c >/dev/null 2>&1; then echo \"✓ $c\";"
            + " else echo \"✗ $c → pkg install -y $p\";"
            + " if pkg install -y $p >/dev/null 2>&1; then echo \"  установлен $p\"; else echo \"  не удалось: $p\"; fi; fi; done;"
            + " if command -v edge-tts >/dev/null 2>&1; then echo '✓ edge-tts';"
            + " else echo '✗ edge-tts → pip install edge-tts';"
            + " if pip install edge-tts >/dev/null 2>&1; then echo '  установлен edge-tts'; else echo '  не удалось: edge-tts'; fi; fi";

    /** Блокирует до ответа сервера: вызывать с рабочего потока. Итог — диалогом на главном потоке. */
    public static void checkAll(final Context ctx) {
        String msg;
        try {
            JSONObject r = ExportChatActivity.postTask("auto:" + SCRIPT);
            msg = "Зависимости:\n" + r.optString("output", "").trim();
        } catch (Exception e) {
            // A network or parse failure replaces the whole report with the exception message.
            msg = "Сервер недоступен: " + e.getMessage();
        }
        final String text = msg;
        new Handler(Looper.getMainLooper()).post(() -> new AlertDialog.Builder(ctx, R.style.AppDialog)
                .setMessage(text).setPositiveButton("OK", null).show());
    }
}
