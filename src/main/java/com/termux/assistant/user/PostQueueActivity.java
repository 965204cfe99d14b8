/*
 * Keeps a queue of scheduled posts for one network as a JSON array string under key "queue" in the
 * SharedPreferences file named by network(), and publishes due posts to VK or Telegram. The static
 * helpers reload and rewrite the whole array, and add, delete and publishDue are synchronized on
 * the class so their read-modify-write steps don't interleave in the process. Adding a post stores
 * it, sets an alarm for its time and tries an immediate publish. Both the alarm receiver and each
 * screen resume call publishDue on a background thread, and a preference listener redraws the list
 * when the queue changes.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputType;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Очередь отложенных постов одной сети (prefs vk/tg, ключ queue: [{id,text,at,error}]).
 * Наступившие посты публикуются при открытии экрана и по будильнику (AlarmReceiver).
 */
public abstract class PostQueueActivity extends Activity {

    /** "vk" или "tg": имя prefs и сети. */
    protected abstract String network();

    /**
     * Human-readable network label used in the header and in the not-connected message.
     */
    protected abstract String networkName();

    /**
     * Holds one row per queued post; refresh rebuilds it from the stored queue.
     */
    private LinearLayout list;
    private TextView info;

    // ── queue rules ────────────────────────────────────────────────────

    static JSONArray load(Context ctx, String net) {
        // A missing key reads as "[]", and unparsable stored text yields an empty queue instead of
        // an exception.
        try { return new JSONArray(ctx.getSharedPreferences(net, MODE_PRIVATE).getString("queue", "[]")); }
        catch (Exception e) { return new JSONArray(); }
    }

    static void save(Context ctx, String net, JSONArray q) {
        // commit() finishes the write before returning, which matters because publishDue also runs
        // on short-lived threads such as the alarm receiver's.
        ctx.getSharedPreferences(net, MODE_PRIVATE).edit().putString("queue", q.toString()).commit();
    }

    static synchronized JSONObject add(Context ctx, String net, String text, long at) throws Exception {
        JSONArray q = load(ctx, net);
        // System.nanoTime() serves as the post id; delete matches on it and schedule casts it to
        // int as the alarm's request code.
        JSONObject p = new JSONObject().put("id", System.nanoTime()).put("text", text).put("at", at);
        q.put(p);
        save(ctx, net, q);
        return p;
    }

    static synchronized void delete(Context ctx, String net, long id) {
        JSONArray q = load(ctx, net);
        for (int i = 0; i < q.length(); i++) {
            // Removes only the first entry with a matching id; an unknown id leaves the array
            // unchanged, though it is still saved.
            if (q.optJSONObject(i).optLong("id") == id) { q.remove(i); break; }
        }
        save(ctx, net, q);
    }

    /** Публикует наступившие (at ≤ now) посты: успешные уходят из очереди, у неудачных — error. */
    static synchronized void publishDue(Context ctx, String net, long now) {
        // Survivors go into a new array rather than being removed in place, so indexes into q stay
        // valid during the loop.
        JSONArray q = load(ctx, net), left = new JSONArray();
        for (int i = 0; i < q.length(); i++) {
            JSONObject p = q.optJSONObject(i);
            // A post without an at field reads as 0 and is therefore due at once.
            if (p.optLong("at") <= now) {
                String err = publish(ctx, net, p.optString("text"));
                // A successful post is dropped by skipping left.put.
                if (err == null) continue;
                // Failed posts stay queued with their error and, being still due, are tried again
                // on every later call, each attempt overwriting the previous error.
                try { p.put("error", err); } catch (Exception ignored) {}
            }
            left.put(p);
        }
        // Publishing happens while the class lock is held, so add and delete wait until every due
        // post has been tried.
        save(ctx, net, left);
    }

    private static String enc(String s) throws Exception { return URLEncoder.encode(s, "UTF-8"); }

    /** null — опубликовано; иначе текст ошибки API или сети. */
    static String publish(Context ctx, String net, String text) {
        SharedPreferences sp = ctx.getSharedPreferences(net, MODE_PRIVATE);
        // A blank token returns an error before any request is made.
        String token = sp.getString("token", "").trim();
        if (token.isEmpty()) return "нет токена";
        try {
            // Any network other than "vk" goes through the Telegram bot API.
            if ("vk".equals(net)) {
                // owner_id is the stored group_id prefixed with "-", from_group=1 is set, and
                // group id, text and token are URL-encoded as form values.
                JSONObject r = new JSONObject(Ports.fetch("https://api.vk.com/method/wall.post",
                        "owner_id=-" + enc(sp.getString("group_id", "")) + "&from_group=1&message=" + enc(text)
                                + "&access_token=" + enc(token) + "&v=5.199", "application/x-www-form-urlencoded"));
                // VK signals success with a response field; otherwise the error object's error_msg
                // is returned, falling back to the whole JSON.
                if (r.has("response")) return null;
                JSONObject e = r.optJSONObject("error");
                return e != null ? e.optString("error_msg", e.toString()) : r.toString();
            }
            // For Telegram the token goes into the URL path and only chat_id and text go into the
            // form body.
            JSONObject r = new JSONObject(Ports.fetch("https://api.telegram.org/bot" + token + "/sendMessage",
                    "chat_id=" + enc(sp.getString("chat_id", "")) + "&text=" + enc(text), "application/x-www-form-urlencoded"));
            // Telegram's ok flag decides success; a failure returns its description or the raw
            // reply.
            return r.optBoolean("ok") ? null : r.optString("description", r.toString());
        } catch (Exception e) {
            // Fetch and JSON parse exceptions also become an error string, so callers get text
            // back rather than an exception.
            return "сеть: " + e.getMessage();
        }
    }

    /**
     * Sets one RTC_WAKEUP alarm at the post's time; the intent carries only the network, so when
     * it fires every due post of that network is published, not just this one. set() is inexact on
     * current Android, so publishing may come somewhat after at.
     */
    static void schedule(Context ctx, String net, long at, long id) {
        Intent i = new Intent(ctx, AlarmReceiver.class).putExtra("network", net);
        // PendingIntents with an equal request code and intent are the same one;
        // FLAG_UPDATE_CURRENT then replaces its extras.
        PendingIntent pi = PendingIntent.getBroadcast(ctx, (int) id, i,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        ((AlarmManager) ctx.getSystemService(ALARM_SERVICE)).set(AlarmManager.RTC_WAKEUP, at, pi);
    }

    /** Будильник очереди: публикует наступившие посты сети из extra "network". */
    public static class AlarmReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(final Context ctx, Intent intent) {
            final String net = intent.getStringExtra("network");
            // Without a network extra there is nothing to publish, so the broadcast ends at once.
            if (net == null) return;
            // goAsync keeps the broadcast alive while the network calls run on a separate thread;
            // finish releases it afterwards.
            final PendingResult done = goAsync();
            new Thread(() -> {
                // The application context is used because the receiver's context is not meant to
                // outlive onReceive.
                publishDue(ctx.getApplicationContext(), net, System.currentTimeMillis());
                if (done != null) done.finish();
            }).start();
        }
    }

    // ── screen ─────────────────────────────────────────────────────────

    @Override
    protected void onCreate(Bundle b) {
        Ui.applyTheme(this);
        super.onCreate(b);
        LinearLayout root = Ui.screen(this);
        root.addView(Ui.header(this, "Очередь " + networkName()));
        info = new TextView(this);
        info.setText("Отложенная публикация");
        info.setTextColor(Ui.color(this, R.attr.appTextSecondary));
        root.addView(info);
        Button add = new Button(this);
        Ui.styleBtn(add, true);
        add.setText("Добавить");
        add.setOnClickListener(v -> addDialog());
        root.addView(add);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        root.addView(list);
    }

    /** The list follows the queue, also when the alarm publishes while the screen is open. */
    private final SharedPreferences.OnSharedPreferenceChangeListener onQueue = (sp, key) -> { if ("queue".equals(key)) refresh(); };

    @Override
    protected void onResume() {
        super.onResume();
        // SharedPreferences holds listeners weakly, which is why onQueue lives in a field. It is
        // registered before publishing so that a publish finishing in the background redraws the
        // list.
        getSharedPreferences(network(), MODE_PRIVATE).registerOnSharedPreferenceChangeListener(onQueue);
        publishAndRefresh();
    }

    @Override
    protected void onPause() {
        // Queue changes made while paused are not drawn, but onResume calls refresh again anyway.
        getSharedPreferences(network(), MODE_PRIVATE).unregisterOnSharedPreferenceChangeListener(onQueue);
        super.onPause();
    }

    /**
     * Connected means the stored token is non-blank, the same test publish applies.
     */
    private boolean connected() { return !getSharedPreferences(network(), MODE_PRIVATE).getString("token", "").trim().isEmpty(); }

    private void publishAndRefresh() {
        // The list is drawn first from the stored queue; the background publish then rewrites it
        // and the listener redraws it.
        refresh();
        // Without a token no publish is attempted, so due posts simply stay queued.
        if (!connected()) return;
        final Context app = getApplicationContext();
        // Runs off the main thread because publish makes network calls.
        new Thread(() -> publishDue(app, network(), System.currentTimeMillis())).start();
    }

    private void refresh() {
        list.removeAllViews();
        info.setText(connected() ? "Отложенная публикация" : "Сначала подключи " + networkName() + " в Центре управления");
        JSONArray q = load(this, network());
        // An empty queue shows a placeholder and no rows.
        if (q.length() == 0) { list.addView(Ui.emptyState(this, R.drawable.ic_calendar, "Очередь пуста")); return; }
        SimpleDateFormat f = new SimpleDateFormat("dd.MM HH:mm", Locale.US);
        for (int i = 0; i < q.length(); i++) {
            final JSONObject p = q.optJSONObject(i);
            String text = p.optString("text");
            TextView row = new TextView(this);
            String err = p.optString("error", "");
            // Example: a 100-character text shows its first 80 characters plus an ellipsis, then
            // the time as dd.MM HH:mm, then any stored error on its own line.
            row.setText((text.length() > 80 ? text.substring(0, 80) + "…" : text) + "\n🕒 " + f.format(new Date(p.optLong("at")))
                    + (err.isEmpty() ? "" : "\n❌ " + err));
            // Rows with an error use a fixed error color instead of the theme's primary text
            // color.
            row.setTextColor(err.isEmpty() ? Ui.color(this, R.attr.appTextPrimary) : 0xFFE5484D);
            row.setPadding(0, Ui.dp(this, 10), 0, Ui.dp(this, 10));
            // Tapping a row asks to delete that post by id; deletion only removes it from the
            // queue, and its alarm still fires later and publishes whatever is then due.
            row.setOnClickListener(v -> new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Удалить пост?")
                    .setPositiveButton("Удалить", (d, w) -> { delete(this, network(), p.optLong("id")); refresh(); })
                    .setNegativeButton("Отмена", null).show());
            list.addView(row);
        }
    }

    private void addDialog() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 16, 48, 0);
        final EditText text = new EditText(this);
        text.setHint("Текст поста");
        box.addView(text);
        final EditText delay = new EditText(this);
        delay.setHint("Через сколько минут (0 — сейчас)");
        delay.setInputType(InputType.TYPE_CLASS_NUMBER);
        box.addView(delay);
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Новый пост").setView(box)
                .setPositiveButton("Добавить", (d, w) -> {
                    String t = text.getText().toString().trim();
                    // Blank text is rejected with a toast and nothing is stored.
                    if (t.isEmpty()) { ToastHelper.info(this, "Пустой пост"); return; }
                    long min = 0;
                    // An empty or non-numeric delay falls back to 0, meaning publish now.
                    try { min = Long.parseLong(delay.getText().toString().trim()); } catch (NumberFormatException ignored) {}
                    // Example: a delay of 15 gives at = now + 900000 ms.
                    long at = System.currentTimeMillis() + min * 60000L;
                    try {
                        JSONObject p = add(this, network(), t, at);
                        // The alarm is set after the post is stored so that its id can become the
                        // request code.
                        schedule(this, network(), at, p.optLong("id"));
                    } catch (Exception e) {
                        ToastHelper.info(this, "Ошибка: " + e.getMessage());
                    }
                    // Runs even when add fails. A delay of 0 makes the new post due, so it is
                    // published right away when a token exists.
                    publishAndRefresh();
                })
                .setNegativeButton("Отмена", null).show();
    }
}
