/*
 * Wraps one task record from a JSON object, defaulting each missing field to an empty string or
 * zero, and turns its status and timestamps into display labels and colors.
 */
package com.termux.assistant.user;

import org.json.JSONObject;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** Задача из истории сервера задач (GET /history). */
public class TaskItem {
    public final String id, task, status, output;
    public final int exitCode;
    public final long started, finished;

    public TaskItem(JSONObject o) {
        id = o.optString("id", "");
        task = o.optString("task", "");
        status = o.optString("status", "");
        output = o.optString("output", "");
        exitCode = o.optInt("exit_code", 0);
        started = o.optLong("started", 0);
        finished = o.optLong("finished", 0);
    }

    /**
     * Any status other than running or success, including an empty one, is shown as an error with
     * the exit code.
     */
    public String statusLabel() {
        if ("running".equals(status)) return "⏳ Выполняется";
        if ("success".equals(status)) return "✅ Успешно";
        return "❌ Ошибка (код " + exitCode + ")";
    }

    public int statusColor() {
        if ("running".equals(status)) return 0xFFF5A524;
        if ("success".equals(status)) return 0xFF4CAF50;
        return 0xFFE5484D;
    }

    /**
     * started is read as milliseconds since the epoch; 0 or less gives an empty label.
     */
    public String timeLabel() {
        return started > 0 ? new SimpleDateFormat("dd.MM HH:mm:ss", Locale.US).format(new Date(started)) : "";
    }

    /** "" пока задача выполняется; иначе мс, секунды с десятыми или минуты с секундами. */
    public String durationLabel() {
        // Also empty when finished is unset or earlier than started, so a negative duration is
        // never shown.
        if ("running".equals(status) || finished <= 0 || finished < started) return "";
        long ms = finished - started;
        if (ms < 1000) return ms + " мс";
        if (ms < 60000) return String.format(Locale.US, "%.1f с", ms / 1000.0);
        // Example: 125000 ms gives "2 мин 5 с", while 1500 ms takes the seconds branch as "1.5 с".
        return (ms / 60000) + " мин " + (ms % 60000) / 1000 + " с";
    }
}
