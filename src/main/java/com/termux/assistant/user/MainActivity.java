/*
 * Hosts the chat site in a WebView and controls it through JavaScript functions that
 * EngineAdapters injects after every page load. Buttons reach those functions through js, which
 * targets the active view: either the chat view or a page that SiteBrowser hands over with
 * siteSwitch. Auto mode polls every two seconds; once the reply has stopped changing, it collects
 * the bash blocks, runs each as a server task in order and sends the combined output back to the
 * chat. Other features arrive as a hub_action intent extra that handleAction dispatches, and
 * server calls run on worker threads that report back through ui.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.json.JSONObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Главный экран: сайт чата в ds_webview с JS-движком EngineAdapters, кнопки чата, авто-режим
 * (bash-блоки ответа выполняются в Termux, вывод уходит обратно в чат) и действия хаба (hub_action).
 */
public class MainActivity extends Activity {

    /**
     * Reloaded into the chat view at start. The open_engine action also keeps a URL in this view
     * when it contains this host.
     */
    static final String CHAT_URL = "https://chat.deepseek.com/";
    /**
     * Injected by thinkingJs. It hides elements by a fixed class and by class names containing
     * "thinking" or "reasoning".
     */
    private static final String HIDE_THINKING_CSS =
            ".ds-think-content,[class*=\"thinking\"],[class*=\"reasoning\"]{display:none!important}";
    /**
     * Pairs of a menu label and the text to insert. Some texts end mid-sentence so that the user
     * finishes the request in the input field.
     */
    static final String[][] PROMPTS = {
            {"Объясни код", "Объясни, что делает этот код, по шагам:\n"},
            {"Найди ошибку", "Найди ошибку в этом коде и предложи исправление:\n"},
            {"Команда Termux", "Дай bash-команду для Termux, которая "},
            {"Скрипт", "Напиши bash-скрипт для Termux, который "},
            {"Кратко", "Перескажи кратко, по пунктам:\n"},
    };

    private final Handler ui = new Handler(Looper.getMainLooper());
    private LockableWebView chat;
    /**
     * js, the keyboard toggle and the status pill follow this view. It starts as chat and is
     * changed only by siteSwitch.
     */
    private LockableWebView active;
    private TextView status;
    private SiteBrowser site;
    private SpeechInputHelper speech;
    private SharedPreferences prefs;
    private String theme;

    /**
     * While true, autoTick reschedules itself every 2000 ms.
     */
    boolean auto;
    /**
     * Stays true from the moment a new set of commands is taken until autoRun has finished or
     * given up. Polls made meanwhile do nothing.
     */
    private boolean autoBusy;
    /**
     * Hash of the last reply whose commands were taken. A reply with the same hash is not run a
     * second time.
     */
    String lastBashHash = "";
    /**
     * A single Runnable instance, so that removeCallbacks in stopAuto can cancel the tick that is
     * pending.
     */
    private final Runnable autoTick = this::autoPoll;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        // The theme has to be applied before super.onCreate and setContentView to affect this
        // window. The returned name is kept for themeChanged.
        theme = Ui.applyTheme(this);
        super.onCreate(savedInstanceState);
        // The first launch goes to WelcomeActivity and returns early, leaving site and speech
        // null. onDestroy handles that: stopAuto returns early and the other two are null-checked.
        if (!prefs.getBoolean("welcome_done", false)) {
            startActivity(new Intent(this, WelcomeActivity.class));
            finish();
            return;
        }
        setContentView(R.layout.activity_main);
        status = findViewById(R.id.ds_status);
        final ProgressBar progress = findViewById(R.id.ds_progress);
        chat = findViewById(R.id.ds_webview);
        active = chat;
        site = new SiteBrowser(this);

        WebSettings s = chat.getSettings();
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        // Removing the "; wv" marker makes the WebView's user agent read like the device's regular
        // browser.
        s.setUserAgentString(s.getUserAgentString().replace("; wv", ""));
        chat.setWebViewClient(new WebViewClient() {
            @Override public void onPageStarted(WebView view, String url, Bitmap f) { setPill(pillFor(url)); }
            @Override public void onPageFinished(WebView view, String url) {
                // Navigation discards the page's script state, so the engine script and, if
                // enabled, the thinking CSS are injected again after every finished load.
                view.evaluateJavascript(EngineAdapters.jsFor(url), null);
                if (prefs.getBoolean("hide_thinking", false)) view.evaluateJavascript(thinkingJs(true), null);
                // While a SiteBrowser page is on screen, the chat's own loads do not overwrite the
                // status pill.
                if (!site.isVisible()) setPill(pillFor(url));
            }
        });
        chat.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                // Progress from the chat view is ignored while a site page is visible.
                if (site.isVisible()) return;
                progress.setProgress(p);
                progress.setVisibility(p < 100 ? View.VISIBLE : View.GONE);
            }
        });
        chat.loadUrl(CHAT_URL);

        findViewById(R.id.btn_menu).setOnClickListener(v -> openHub(false));
        findViewById(R.id.btn_nav_back).setOnClickListener(v -> site.goBack());
        findViewById(R.id.btn_nav_forward).setOnClickListener(v -> site.goForward());
        findViewById(R.id.btn_site_reload).setOnClickListener(v -> site.reload());
        findViewById(R.id.btn_site_close).setOnClickListener(v -> site.hide());
        findViewById(R.id.btn_ds_from_clip).setOnClickListener(v -> runFromClipboard());
        findViewById(R.id.btn_voice_float).setOnClickListener(v -> toggleVoice());
        findViewById(R.id.btn_ds_kbd).setOnClickListener(v -> {
            // The lock is toggled on the active view, so on a site page it affects that page
            // rather than the chat.
            active.setKeyboardLocked(!active.isKeyboardLocked());
            ToastHelper.info(this, active.isKeyboardLocked() ? "Клавиатура скрыта" : "Клавиатура включена");
        });
        findViewById(R.id.btn_ds_clear).setOnClickListener(v -> js("TermuxClearInput()", null));
        findViewById(R.id.btn_top_copy).setOnClickListener(v -> js("TermuxReadLast()", text -> {
            // The empty and "null" checks cover a page that returned no answer.
            if (text.isEmpty() || "null".equals(text)) { ToastHelper.info(this, "Нечего копировать"); return; }
            clip().setPrimaryClip(ClipData.newPlainText("answer", text));
            ToastHelper.info(this, "Ответ скопирован");
        }));
        findViewById(R.id.btn_ds_auto).setOnClickListener(v -> { if (auto) stopAuto(); else startAuto(); });

        if (!prefs.getBoolean("onboarding_done", false)) startTutorial();
        // After recreate, the hub_action saved in onSaveInstanceState is copied back onto the
        // intent, so handleAction can still run it in the new instance.
        if (savedInstanceState != null) getIntent().putExtra("hub_action", savedInstanceState.getString("hub_action"));
        handleAction(getIntent());
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // handleAction removes the extra once it has been read, so only an action that has not yet
        // run survives recreation.
        out.putString("hub_action", getIntent().getStringExtra("hub_action"));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent makes the new hub_action visible to onSaveInstanceState if the recreate below
        // happens.
        setIntent(intent);
        // Тема сменилась в центре управления: действие выполнит новое окно (onSaveInstanceState)
        if (themeChanged()) recreate();
        else handleAction(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Catches a theme change made in another screen while this one was in the background.
        if (themeChanged()) recreate();
    }

    /**
     * Updating theme before returning true means one change triggers a single recreate, not one on
     * every later check.
     */
    private boolean themeChanged() {
        String now = prefs.getString("theme", "system");
        if (now.equals(theme)) return false;
        theme = now;
        return true;
    }

    @Override
    protected void onDestroy() {
        // stopAuto removes the pending tick before the views are torn down. It does nothing if
        // auto mode is off.
        stopAuto();
        if (site != null) site.destroy();
        if (speech != null) speech.destroy();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // Back is offered to SiteBrowser first, then to the chat's history, and only then closes
        // the activity.
        if (site != null && site.handleBack()) return;
        if (chat != null && chat.canGoBack()) { chat.goBack(); return; }
        super.onBackPressed();
    }

    // ── SiteBrowser hooks ──────────────────────────────────────────────

    /** Делает web (null — ds_webview) активным; во время авто-режима — только с force (авто останавливается). */
    public boolean siteSwitch(WebView web, boolean force) {
        // Stopping auto mode before switching keeps polling and command collection from running
        // against the new page.
        if (auto) {
            if (!force) { ToastHelper.info(this, "Сначала останови авто-режим"); return false; }
            stopAuto();
        }
        // A non-null web is cast to LockableWebView, so SiteBrowser must pass views of that type.
        active = web == null ? chat : (LockableWebView) web;
        return true;
    }

    public void toggleBrowserBar(boolean show) {
        int vis = show ? View.VISIBLE : View.GONE;
        for (int id : new int[]{R.id.btn_nav_back, R.id.btn_nav_forward, R.id.btn_site_reload, R.id.btn_site_close}) {
            findViewById(id).setVisibility(vis);
        }
        // The enabled state of back and forward is refreshed each time the bar is shown.
        updateNavBtns();
    }

    public void updateNavBtns() {
        findViewById(R.id.btn_nav_back).setEnabled(site.canGoBack());
        findViewById(R.id.btn_nav_forward).setEnabled(site.canGoForward());
    }

    // ── helpers ────────────────────────────────────────────────────────

    interface Result { void on(String value); }

    /** Выполняет выражение в активной странице; результат раскодирован из JSON. */
    void js(String expr, final Result r) {
        // evaluateJavascript returns a JSON-encoded value, which VibeWebBridge.decode turns into
        // plain text before r sees it. A null r discards the result.
        active.evaluateJavascript(expr, r == null ? null : (ValueCallback<String>) v -> r.on(VibeWebBridge.decode(v)));
    }

    private void setPill(String text) { if (status != null) status.setText(text); }

    private static String pillFor(String url) {
        String h = url == null ? null : Uri.parse(url).getHost();
        if (h == null) return "Загрузка…";
        return h.contains("deepseek") ? "DeepSeek" : h;
    }

    private ClipboardManager clip() { return (ClipboardManager) getSystemService(CLIPBOARD_SERVICE); }

    interface TaskDone { void on(String output, int exitCode, String error); }

    /** POST /task на рабочем потоке; ответ — на главном (error не null, если сервер не ответил). */
    static void runTask(final String task, final TaskDone done) {
        // Each call makes its own main-looper Handler, so it works from static callers too. A
        // missing exit_code counts as 1. On failure the output is empty, the code is 1 and the
        // error is the message text, which reads "null" when the exception has none.
        final Handler ui = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                JSONObject r = ExportChatActivity.postTask(task);
                ui.post(() -> done.on(r.optString("output", ""), r.optInt("exit_code", 1), null));
            } catch (Exception e) {
                ui.post(() -> done.on("", 1, String.valueOf(e.getMessage())));
            }
        }).start();
    }

    private void sendToChat(String text) { js("TermuxSendDirect(" + JSONObject.quote(text) + ")", this::inputResult); }

    private void insertText(String text) { js("TermuxInsertText(" + JSONObject.quote(text) + ")", this::inputResult); }

    /** The engine script answers 'ok', 'no_ta' (no input field) or 'err:…': the message for the last two, else null. */
    static String inputError(String r) {
        // For example, "err:timeout" gives the message, while "ok" gives null.
        return r.equals("no_ta") || r.startsWith("err:") ? "Поле ввода чата не найдено: " + r : null;
    }

    private void inputResult(String r) {
        String e = inputError(r);
        if (e != null) ToastHelper.info(this, e);
    }

    private void showOutput(String title, String output, int code, String error) {
        // The server error takes priority. Otherwise the dialog shows the trimmed output followed
        // by the code, such as "done\n\n[exit 0]".
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle(title)
                .setMessage(error != null ? "Сервер недоступен: " + error : output.trim() + "\n\n[exit " + code + "]")
                .setPositiveButton("OK", null).show();
    }

    private EditText field(LinearLayout box, String hint, String value) {
        EditText e = new EditText(this);
        e.setHint(hint);
        e.setText(value);
        box.addView(e);
        return e;
    }

    private LinearLayout formBox() {
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setPadding(48, 16, 48, 0);
        return box;
    }

    private interface Ask { void on(String value); }

    /**
     * The callback receives trimmed text, which may be empty; every caller checks for that itself.
     */
    private void ask(String title, String hint, final Ask then) {
        LinearLayout box = formBox();
        final EditText e = field(box, hint, "");
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle(title).setView(box)
                .setPositiveButton("OK", (d, w) -> then.on(e.getText().toString().trim()))
                .setNegativeButton("Отмена", null).show();
    }

    private void openHub(boolean onboarding) {
        Intent i = new Intent(this, HubActivity.class);
        if (onboarding) i.putExtra("onboarding", true);
        startActivity(i);
        overridePendingTransition(R.anim.hub_slide_in, R.anim.main_slide_out);
    }

    // ── chat buttons ───────────────────────────────────────────────────

    private void runFromClipboard() {
        ClipData c = clip().getPrimaryClip();
        // Only the first clip item's text is used. A non-text clip gives null, which is treated as
        // an empty clipboard.
        CharSequence t = c != null && c.getItemCount() > 0 ? c.getItemAt(0).getText() : null;
        final String cmd = t == null ? "" : t.toString().trim();
        if (cmd.isEmpty()) { ToastHelper.info(this, "Буфер обмена пуст"); return; }
        setPill("Выполняю из буфера…");
        // The result is inserted into the input field rather than sent, so the user can edit it
        // first. For example, "$ ls\nfile\n[exit 0]".
        runTask("copy_exec:" + cmd, (out, code, err) -> {
            // The pill is reset from the active page before the result is handled, on success and
            // on error alike.
            setPill(pillFor(active.getUrl()));
            if (err != null) { ToastHelper.info(this, "Сервер недоступен: " + err); return; }
            insertText("$ " + cmd + "\n" + out.trim() + "\n[exit " + code + "]");
        });
    }

    private void toggleVoice() {
        // Created on first use and released in onDestroy.
        if (speech == null) speech = new SpeechInputHelper(this);
        // A tap while listening stops the recognizer instead of starting a second one.
        if (speech.isListening()) { speech.stop(); setPill(pillFor(active.getUrl())); return; }
        speech.start(new SpeechInputHelper.Cb() {
            public void onReady() { setPill("Говори…"); }
            public void onPartial(String text) { setPill(text); }
            // An empty final result inserts nothing.
            public void onFinal(String text) { setPill(pillFor(active.getUrl())); if (!text.isEmpty()) insertText(text); }
            public void onError(String msg) { setPill(pillFor(active.getUrl())); ToastHelper.info(MainActivity.this, msg); }
            public void onEnd() {}
        });
    }

    // ── auto mode ──────────────────────────────────────────────────────

    void startAuto() {
        // autoBusy is cleared in case an earlier run stopped partway and left it set.
        auto = true;
        autoBusy = false;
        Speak.say(this, "auto_start");
        setPill("Авто · жду ответ");
        ui.postDelayed(autoTick, 2000);
    }

    void stopAuto() {
        // The guard keeps the spoken stop notice from playing when auto mode was never on, for
        // example from onDestroy.
        if (!auto) return;
        auto = false;
        ui.removeCallbacks(autoTick);
        Speak.say(this, "auto_stopped");
        setPill(pillFor(active.getUrl()));
    }

    private void autoPoll() {
        if (!auto) return;
        // The next tick is scheduled before any checks, so polling keeps going while a batch runs,
        // and ticks that come while busy just skip.
        ui.postDelayed(autoTick, 2000);
        if (autoBusy) return;
        // One script call returns three values under g, ms and h; the check below reads g as the
        // generating flag, ms as milliseconds and h as the hash of the reply's commands.
        js("JSON.stringify({g:!!TermuxIsGenerating(),ms:__termuxMsSinceMutation(),h:__termuxLastBashHash()})", v -> {
            JSONObject o;
            try { o = new JSONObject(v); } catch (Exception e) { return; }
            String h = o.optString("h", "");
            // Commands run only when g is false, ms is at least 2000, and h is non-empty and
            // differs from lastBashHash. A missing g counts as generating and a missing ms as 0,
            // so an incomplete report never triggers a run. For example, with g false, ms 3500, h
            // "abc" and a previous hash of "", the commands run, and the next poll with "abc"
            // stops here.
            if (!auto || autoBusy || o.optBoolean("g", true) || o.optLong("ms", 0) < 2000
                    || h.isEmpty() || h.equals(lastBashHash)) return;
            // The hash is recorded before running, so a batch that fails is not retried for the
            // same reply.
            lastBashHash = h;
            autoBusy = true;
            setPill("Авто · беру команды");
            // autoBusy stays true until autoRun finishes or gives up.
            js("TermuxCopyAllBash()", this::autoRun);
        });
    }

    private void autoRun(String all) {
        // The engine markers "no_pre" and "err:", and empty or "null" results, mean there is
        // nothing to run. Busy is cleared so polling can continue, but the recorded hash still
        // blocks this same reply.
        if (!auto || all.startsWith("no_pre") || all.startsWith("err:") || all.trim().isEmpty() || "null".equals(all)) {
            autoBusy = false;
            if (auto) setPill("Авто · жду ответ");
            return;
        }
        // The commands are separated by the marker, so "a@@CMD@@b" gives two tasks. The pill
        // counts blank pieces too, even though they are skipped below.
        final String[] cmds = all.split("@@CMD@@");
        setPill("Авто · выполняю " + cmds.length);
        // Commands run one after another on this thread, each a blocking postTask, so a slow
        // command delays the ones after it.
        new Thread(() -> {
            StringBuilder sb = new StringBuilder();
            for (String c : cmds) {
                String cmd = c.trim();
                if (cmd.isEmpty()) continue;
                sb.append("$ ").append(cmd).append('\n');
                try {
                    JSONObject r = ExportChatActivity.postTask("auto:" + cmd);
                    // Each block holds "$ command", the trimmed output and "[exit N]". A failed
                    // call records the error and the loop moves on to the next command.
                    sb.append(r.optString("output", "").trim()).append("\n[exit ").append(r.optInt("exit_code", 1)).append("]\n\n");
                } catch (Exception e) {
                    sb.append("Сервер недоступен: ").append(e.getMessage()).append("\n\n");
                }
            }
            // Busy is cleared even if auto mode was stopped meanwhile, but the output is sent only
            // if it is still on.
            ui.post(() -> {
                autoBusy = false;
                if (!auto) return;
                sendToChat(sb.toString().trim());
                setPill("Авто · отправлено, жду ответ");
            });
        }).start();
    }

    // ── hub actions ────────────────────────────────────────────────────

    void handleAction(Intent intent) {
        // The extra is removed after reading, so a resume or a saved state does not run the same
        // action again.
        String a = intent == null ? null : intent.getStringExtra("hub_action");
        if (a == null) return;
        intent.removeExtra("hub_action");
        // URLs on the chat host load into the main view and hide any site page. All other URLs
        // open in SiteBrowser.
        if (a.startsWith("open_engine:")) {
            String url = a.substring("open_engine:".length());
            if (url.contains("chat.deepseek.com")) { site.hide(); chat.loadUrl(url); }
            else site.openUrl(url);
            return;
        }
        switch (a) {
            case "open_site": site.promptUrl(); break;
            case "prompts": showPrompts(); break;
            case "save_context": saveContext(); break;
            case "hide_thinking": toggleHideThinking(); break;
            case "tutorial": startTutorial(); break;
            case "onboarding_continue":
                Speak.say(this, "onboard_final");
                // Setting this flag keeps startTutorial from opening the hub in onboarding mode
                // again.
                prefs.edit().putBoolean("onboarding_done", true).apply();
                ToastHelper.info(this, "Готово! Приятной работы");
                break;
            case "check_updates": checkUpdates(); break;
            case "adb_connect": adbConnect(); break;
            case "adb_perms": adbPerms(); break;
            case "vibe_service_toggle": vibeToggle(); break;
            // The arguments are the prefs file name, the dialog title, the token hint, the key for
            // the id and the id hint.
            case "vk_settings": socialSettings("vk", "ВКонтакте", "Токен сообщества", "group_id", "ID группы (group_id)"); break;
            case "tg_settings": socialSettings("tg", "Telegram", "Токен бота (bot_token)", "chat_id", "chat_id канала или чата"); break;
            case "vk_generate": generatePost("ВКонтакте"); break;
            case "tg_generate": generatePost("Telegram"); break;
            case "vk_url_parse": urlToPost(); break;
            default: break;
        }
    }

    private void showPrompts() {
        String[] names = new String[PROMPTS.length];
        for (int i = 0; i < names.length; i++) names[i] = PROMPTS[i][0];
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Готовые промпты")
                .setItems(names, (d, w) -> insertText(PROMPTS[w][1]))
                .setNegativeButton("Отмена", null).show();
    }

    private void saveContext() {
        // The URL is captured before the asynchronous script call, so the file header names the
        // page that was active when the button was tapped.
        final String url = active.getUrl();
        js("document.body.innerText", text -> {
            if (text.trim().isEmpty() || "null".equals(text)) { ToastHelper.info(this, "Страница пуста — нечего сохранять"); return; }
            File dir = new File("/sdcard/ai-tasker-user/context");
            dir.mkdirs();
            // The file name carries a timestamp to the second, and Locale.US keeps its digits
            // ASCII; two saves within one second write the same file.
            File f = new File(dir, "context-" + new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(new Date()) + ".md");
            try (FileWriter w = new FileWriter(f)) {
                w.write("# Контекст: " + url + "\n\n" + text + "\n");
                ToastHelper.info(this, "Сохранено: " + f.getAbsolutePath());
            } catch (Exception e) {
                ToastHelper.info(this, "Не удалось сохранить: " + e.getMessage());
            }
        });
    }

    /**
     * Builds a self-invoking script that adds or removes one style element with a fixed id. Hiding
     * again only rewrites that element's text, so repeated calls never stack styles. The script
     * returns 'on' or 'off'.
     */
    static String thinkingJs(boolean hide) {
        return "(function(){var s=document.getElementById('termux-hide-thinking');"
                + (hide ? "if(!s){s=document.createElement('style');s.id='termux-hide-thinking';document.head.appendChild(s);}"
                        + "s.textContent=" + JSONObject.quote(HIDE_THINKING_CSS) + ";return 'on';"
                        : "if(s)s.remove();return 'off';")
                + "})()";
    }

    private void toggleHideThinking() {
        // Only the stored flag is flipped here; onPageFinished applies it again on later loads.
        boolean on = !prefs.getBoolean("hide_thinking", false);
        prefs.edit().putBoolean("hide_thinking", on).apply();
        js(thinkingJs(on), null);
        ToastHelper.info(this, on ? "Рассуждения скрыты" : "Рассуждения показаны");
    }

    private void startTutorial() {
        TutorialOverlay t = new TutorialOverlay(this, new String[][]{
                {"btn_menu", "Меню", "Центр управления: соцсети, ИИ-сайты, инструменты и настройки."},
                {"ds_webview", "Чат", "Здесь сайт ИИ. Пиши как обычно — bash-ответы можно выполнить в Termux."},
                {"btn_ds_auto", "Авто-режим", "Команды из ответа выполняются сами, вывод уходит обратно в чат."},
                {"btn_ds_from_clip", "Из буфера", "Выполняет скопированную команду и вставляет вывод в поле ввода."},
                {"btn_voice_float", "Голос", "Диктуй запрос — текст попадёт в поле ввода."},
        });
        final boolean onboarding = !prefs.getBoolean("onboarding_done", false);
        // The onboarding flag is read when the tutorial starts and passed to the hub when it
        // finishes.
        t.setOnFinish(() -> openHub(onboarding));
        t.start();
    }

    private void checkUpdates() {
        new Thread(() -> {
            try {
                JSONObject u = new JSONObject(Ports.fetch(Ports.serverUrl("/update"), null, null));
                ui.post(() -> onUpdate(u));
            } catch (Exception e) {
                ui.post(() -> ToastHelper.info(this, "Сервер недоступен: " + e.getMessage()));
            }
        }).start();
    }

    private void onUpdate(JSONObject u) {
        final String version = u.optString("version", "");
        final String url = u.optString("url", "");
        String installed = "";
        try { installed = getPackageManager().getPackageInfo(getPackageName(), 0).versionName; } catch (Exception ignored) {}
        // The server version and the installed versionName are compared as exact strings. An empty
        // version also counts as up to date.
        if (version.isEmpty() || version.equals(installed)) { ToastHelper.info(this, "Установлена последняя версия"); return; }
        // UpdateNotifier decides whether to post the notification for this version and records it
        // after posting. The dialog below is shown on every check that finds a differing version.
        if (UpdateNotifier.shouldShow(this, version)) {
            UpdateNotifier.notifyUpdate(this, version, url, u.optBoolean("required", false));
            UpdateNotifier.markShown(this, version);
        }
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Доступна версия " + version)
                .setMessage(url)
                .setPositiveButton("Установить", (d, w) -> {
                    try {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        // An absolute path is served through ApkProvider. Uri.encode turns its
                        // slashes into %2F, fileOf decodes them back, and the read grant lets the
                        // installer open the file. Any other URL is opened as it is.
                        if (url.startsWith("/")) {
                            i.setDataAndType(Uri.parse("content://com.termux.assistant.user.apk/apk/" + Uri.encode(url)),
                                    "application/vnd.android.package-archive");
                            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            i.setData(Uri.parse(url));
                        }
                        startActivity(i);
                    } catch (Exception e) {
                        ToastHelper.info(this, "Не могу открыть установщик: " + e.getMessage());
                    }
                })
                .setNegativeButton("Позже", null).show();
    }

    private void adbConnect() {
        LinearLayout box = formBox();
        final EditText addr = field(box, "IP:порт", "");
        final EditText code = field(box, "Код сопряжения (необязательно)", "");
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("ADB по Wi-Fi").setView(box)
                .setPositiveButton("Подключить", (d, w) -> {
                    String a = addr.getText().toString().trim(), c = code.getText().toString().trim();
                    if (a.isEmpty()) { ToastHelper.info(this, "Укажи IP:порт"); return; }
                    // An empty pairing code runs "adb connect" with the address; otherwise "adb
                    // pair" is run with the address and the code.
                    runTask("auto:" + (c.isEmpty() ? "adb connect " + a : "adb pair " + a + " " + c),
                            (out, rc, err) -> showOutput("ADB", out, rc, err));
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void adbPerms() {
        String p = getPackageName();
        // The steps are joined with ';', so the shell runs each later step even if an earlier one
        // fails. The combined output appears in a single dialog.
        String cmd = "adb shell pm grant " + p + " android.permission.RECORD_AUDIO; "
                + "adb shell pm grant " + p + " android.permission.POST_NOTIFICATIONS; "
                + "adb shell appops set " + p + " SYSTEM_ALERT_WINDOW allow; "
                + "adb shell appops set " + p + " REQUEST_INSTALL_PACKAGES allow; "
                + "adb shell appops set " + p + " MANAGE_EXTERNAL_STORAGE allow; "
                + "adb shell dumpsys deviceidle whitelist +" + p;
        runTask("auto:" + cmd, (out, rc, err) -> showOutput("ADB разрешения", out, rc, err));
    }

    private void vibeToggle() {
        new Thread(() -> {
            try {
                // No answer from /status means the service is not running, so it is started in the
                // foreground and nothing else happens on this tap.
                Ports.fetch(Ports.vibeUrl("/status"), null, null);
            } catch (Exception e) {
                ui.post(() -> {
                    startForegroundService(new Intent(this, VibeService.class));
                    ToastHelper.info(this, "Vibe Service запущен");
                });
                return;
            }
            // The stored flag is updated only after the service accepts the change, so a failed
            // toggle leaves it as it was.
            boolean show = !prefs.getBoolean("vibe_debug", false);
            try {
                Ports.fetch(Ports.vibeUrl(show ? "/debug/on" : "/debug/off"), null, null);
                prefs.edit().putBoolean("vibe_debug", show).apply();
                ui.post(() -> ToastHelper.info(this, show ? "WebView показан" : "WebView скрыт"));
            } catch (Exception e) {
                ui.post(() -> ToastHelper.info(this, "Vibe Service не отвечает: " + e.getMessage()));
            }
        }).start();
    }

    private void socialSettings(final String prefsName, String title, String tokenHint, final String idKey, String idHint) {
        // Each network has its own prefs file. The token is always stored under "token", and the
        // id under idKey.
        final SharedPreferences sp = getSharedPreferences(prefsName, MODE_PRIVATE);
        LinearLayout box = formBox();
        final EditText token = field(box, tokenHint, sp.getString("token", ""));
        final EditText id = field(box, idHint, sp.getString(idKey, ""));
        new AlertDialog.Builder(this, R.style.AppDialog).setTitle("Настройки: " + title).setView(box)
                .setPositiveButton("Сохранить", (d, w) -> {
                    String t = token.getText().toString().trim();
                    sp.edit().putString("token", t).putString(idKey, id.getText().toString().trim()).apply();
                    // Saving an empty token is reported as disconnected.
                    ToastHelper.info(this, t.isEmpty() ? title + ": отключено" : title + ": подключено");
                })
                .setNegativeButton("Отмена", null).show();
    }

    private void generatePost(final String network) {
        ask("Пост для " + network + " — тема", "О чём пост?", topic -> {
            if (topic.isEmpty()) { ToastHelper.info(this, "Укажи тему"); return; }
            sendToChat("Напиши пост для " + network + " на тему: " + topic
                    + ". Живой язык, 3–5 абзацев, в конце 3–5 хэштегов.");
        });
    }

    static String pageSummary(String html) {
        // Case-insensitive and dot-all, so a title spanning several lines still matches.
        Matcher t = Pattern.compile("(?is)<title[^>]*>(.*?)</title>").matcher(html);
        // Matches only tags where name comes before content. A description in any other attribute
        // order gives an empty second line.
        Matcher d = Pattern.compile("(?is)<meta[^>]+name=[\"']description[\"'][^>]*content=[\"']([^\"']*)").matcher(html);
        // The "\n" is always present, so split("\n", 2) in urlToPost always yields two elements,
        // even when both parts are empty.
        return (t.find() ? t.group(1).trim() : "") + "\n" + (d.find() ? d.group(1).trim() : "");
    }

    private void urlToPost() {
        ask("Ссылка → пост", "https://…", link -> {
            if (link.isEmpty()) { ToastHelper.info(this, "Вставь ссылку"); return; }
            final String url = link.startsWith("http") ? link : "https://" + link;
            new Thread(() -> {
                try {
                    // The page is fetched on this worker thread, and only the finished prompt is
                    // posted to the main thread to send.
                    String[] s = pageSummary(Ports.fetch(url, null, null)).split("\n", 2);
                    ui.post(() -> sendToChat("Напиши пост для ВКонтакте по материалу.\nЗаголовок: " + s[0]
                            + "\nОписание: " + s[1] + "\nСсылка: " + url));
                } catch (Exception e) {
                    ui.post(() -> ToastHelper.info(this, "Не удалось загрузить страницу: " + e.getMessage()));
                }
            }).start();
        });
    }
}
