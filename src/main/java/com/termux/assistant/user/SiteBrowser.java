/*
 * Manages a second WebView that is inserted next to the main ds_webview in the same parent and
 * shown over it, so the main page keeps running while another site is on screen. Input flows from
 * promptUrl or openUrl into go, which turns text into a URL, builds the overlay on first use in
 * ensureView, loads the URL and calls show. show and hide swap visibility only after
 * MainActivity.siteSwitch accepts the switch, and they save and restore the shared status pill
 * text. Page events from the overlay update the pill, progress bar and navigation buttons, inject
 * an engine script and write a diagnostics dump after each load.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.FileWriter;
import java.io.InputStream;

/** Открывает выбранный сайт прямо СВЕРХ нативного
 *  DeepSeek-WebView (тот остаётся живым), с нормализацией ссылок. */
public class SiteBrowser {

    /**
     * Host activity; show, hide, destroy and the page callbacks cast it to MainActivity, so any
     * other Activity fails there with ClassCastException.
     */
    private final Activity act;
    /**
     * Overlay view, null until the first go builds it and again after destroy; most public methods
     * check it for null first.
     */
    private LockableWebView web;
    /**
     * True while the overlay is on screen; set only after siteSwitch accepts the switch.
     */
    private boolean showing;
    /**
     * The ds_webview found in ensureView; made INVISIBLE, not GONE, while the overlay shows, so
     * its layout is kept.
     */
    private View mainView;
    /**
     * Pill text captured when switching into the overlay and put back by hide.
     */
    private CharSequence savedStatus;

    public SiteBrowser(Activity act) { this.act = act; }

    public boolean isVisible() { return showing; }

    /**
     * Converts dp to pixels, rounding to nearest: at density 2.75, 20dp gives 20*2.75+0.5 = 55.5,
     * cast to 55.
     */
    private int dp(float d) { return (int) (d * act.getResources().getDisplayMetrics().density + 0.5f); }

    /**
     * Returns null for null or blank input, otherwise a loadable URL; the rules below are tried in
     * order and the first match wins.
     */
    private String normalize(String raw) {
        String u = raw == null ? "" : raw.trim();
        if (u.isEmpty()) return null;
        if (u.matches("(?i)^[a-z][a-z0-9+.-]*://.*")) return u;
        if (u.startsWith("localhost") || u.matches("^\\d+\\.\\d+\\.\\d+\\.\\d+.*")) return "http://" + u;
        // Text with a space or without a dot becomes a Google search, e.g. "weather today" gives
        // q=weather%20today; a bare word such as claude also lands here.
        if (u.contains(" ") || !u.contains(".")) return "https://www.google.com/search?q=" + Uri.encode(u);
        return "https://" + u;
    }

    /**
     * Prefills the field with the overlay's current URL; the neutral button depends on state: back
     * to the main page while showing, back to the site if an overlay exists but is hidden, and
     * none before any overlay exists.
     */
    public void promptUrl() {
        final EditText et = new EditText(act);
        et.setSingleLine(true);
        et.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_VARIATION_URI);
        et.setImeOptions(EditorInfo.IME_ACTION_GO);
        et.setHint("claude.ai");
        et.setSelectAllOnFocus(true);
        if (web != null && web.getUrl() != null) et.setText(web.getUrl());
        FrameLayout pad = new FrameLayout(act);
        pad.setPadding(dp(20), dp(8), dp(20), 0);
        pad.addView(et);
        AlertDialog.Builder b = new AlertDialog.Builder(act)
            .setTitle("Открыть сайт вместо DeepSeek")
            .setView(pad)
            .setPositiveButton("Открыть", new DialogInterface.OnClickListener() {
                // The raw text goes to go, which does the normalizing, so blank input does
                // nothing.
                @Override public void onClick(DialogInterface d, int w) { go(et.getText().toString()); } })
            .setNegativeButton("Отмена", null);
        if (showing) {
            b.setNeutralButton("← DeepSeek", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { hide(); } });
        } else if (web != null) {
            b.setNeutralButton("К сайту", new DialogInterface.OnClickListener() {
                @Override public void onClick(DialogInterface d, int w) { show(); } });
        }
        // The dialog is created before the editor listener is attached because that listener
        // dismisses it.
        final AlertDialog dlg = b.create();
        et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override public boolean onEditorAction(TextView v, int id, KeyEvent e) {
                // Any editor action, including the keyboard Go key, opens the URL and closes the
                // dialog; returning true consumes the action.
                go(et.getText().toString()); dlg.dismiss(); return true; } });
        dlg.show();
    }

    /**
     * Programmatic entry with the same path as the dialog, including the :diag command.
     */
    public void openUrl(String url) { go(url); }

    private void go(String raw) {
        // :diag — копирует диагностику текущей страницы в буфер обмена.
        if (raw != null && raw.trim().equals(":diag")) { diag(); return; }
        // Normalizing comes before ensureView, so blank input never creates the overlay.
        String url = normalize(raw);
        if (url == null) return;
        ensureView();
        // Loading starts before show; if getUrl has no host yet, pillFor falls back to its loading
        // label.
        web.loadUrl(url);
        show();
    }

    private TextView statusView() {
        // May return null if the current layout has no ds_status, so every caller checks.
        return act.findViewById(R.id.ds_status);
    }

    /** показать текст в плашке статуса DeepSeek. */
    private void setPill(CharSequence t) {
        TextView status = statusView();
        // Cancels any running alpha animation and forces full opacity so the new text is not left
        // faded.
        if (status != null) { status.animate().cancel(); status.setAlpha(1f); status.setText(t); }
    }

    private String pillFor(String url) {
        String h = url == null ? null : Uri.parse(url).getHost();
        return "Сайт · " + (h == null ? "загрузка" : h);
    }

    public void show() {
        // The switch block runs once per transition; the pill is refreshed on every call, so
        // calling show again only updates the label.
        if (web == null) return;
        if (!showing) {
            TextView status = statusView();
            if (status != null) savedStatus = status.getText(); // запомнить плашку DeepSeek

            // If MainActivity refuses, nothing changes and showing stays false, though savedStatus
            // has already been overwritten.
            if (!((MainActivity) act).siteSwitch(web, false)) return;
            // The overlay was added after mainView in the same parent, so it draws over the
            // invisible main view.
            mainView.setVisibility(View.INVISIBLE);
            web.setVisibility(View.VISIBLE);
            showing = true;
            ((MainActivity) act).toggleBrowserBar(true);
        }
        setPill(pillFor(web.getUrl()));
    }

    public void hide() {
        // Mirror of show: a refused switch leaves visibility, flag and bar untouched.
        if (!showing) return;
        if (!((MainActivity) act).siteSwitch(null, false)) return;
        web.setVisibility(View.GONE);
        mainView.setVisibility(View.VISIBLE);
        showing = false;
        ((MainActivity) act).toggleBrowserBar(false);
        if (savedStatus != null) setPill(savedStatus); // вернуть плашку DeepSeek
    }

    /**
     * These helpers do nothing before the overlay exists.
     */
    public boolean canGoBack() { return web != null && web.canGoBack(); }
    public boolean canGoForward() { return web != null && web.canGoForward(); }
    public void goBack() { if (web != null && web.canGoBack()) web.goBack(); }
    public void goForward() { if (web != null && web.canGoForward()) web.goForward(); }
    public void reload() { if (web != null) web.reload(); }

    /** вернуть true, если кнопка «назад» обработана сайтом/оверлеем. */
    public boolean handleBack() {
        // Back walks the overlay's history first and hides it only when none is left; while hidden
        // it returns false so the caller handles back.
        if (!showing) return false;
        if (web.canGoBack()) web.goBack();
        else hide();
        return true;
    }

    public void destroy() {
        ((MainActivity) act).siteSwitch(null, true);
        // Runs whether or not a switch is accepted: siteSwitch is called with true as second
        // argument and its result ignored, then the overlay is detached, destroyed and nulled so
        // the next go builds a new one.
        showing = false;
        if (mainView != null) mainView.setVisibility(View.VISIBLE);
        if (web != null) {
            ViewGroup p = (ViewGroup) web.getParent();
            if (p != null) p.removeView(web);
            web.destroy();
            web = null;
        }
    }

    /** Дамп диагностики из открытой сейчас страницы.
     *  Запускает site-diag.js из assets внутри сайтовой WebView
     *  и записывает результат в личную папку приложения (files/site-diag.json). */
    private void dumpDiag(final String pageUrl) {
        // Skipped once the overlay is gone; the asset is read whole into memory in 4 KB chunks and
        // decoded as UTF-8.
        if (web == null) return;
        try {
            InputStream is = act.getAssets().open("site-diag.js");
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) bos.write(buf, 0, n);
            is.close();
            String js = bos.toString("UTF-8");
            // evaluateJavascript возвращает JSON-строку — снять кавычки и частично раскрыть экранирование.
            web.evaluateJavascript(js,
                new ValueCallback<String>() {
                    @Override public void onReceiveValue(String value) {
                        String cleaned = value;
                        // Needs at least two characters for a quote pair; a non-string result with
                        // no quotes is kept as is and written as-is.
                        if (cleaned != null && cleaned.length() >= 2) {
                            int i = cleaned.indexOf('"'), j = cleaned.lastIndexOf('"');
                            if (i >= 0 && j > i) cleaned = cleaned.substring(i + 1, j);
                        }
                        // A null result still overwrites the file, with empty text.
                        if (cleaned == null) cleaned = "";
                        // Only these four escapes are undone, e.g. a\nb becomes a, newline, b;
                        // other escapes stay as written.
                        cleaned = cleaned.replace("\\u003c", "<").replace("\\u003e", ">")
                            .replace("\\n", "\n").replace("\\\"", "\"");
                        try {
                        // append is false, so each finished load replaces the previous dump; write
                        // errors are swallowed.
                        FileWriter fw = new FileWriter(new java.io.File(act.getFilesDir(), "site-diag.json"), false);
                        fw.write(cleaned); fw.close();
                    } catch (Exception e) {}
                    }
                });
        } catch (Exception e) {}
    }

    private void ensureView() {
        // Builds the overlay only once; it is inserted at the index right after ds_webview at full
        // size and starts GONE until show.
        if (web != null) return;
        mainView = act.findViewById(R.id.ds_webview);
        ViewGroup parent = (ViewGroup) mainView.getParent();
        web = new LockableWebView(act);
        web.setBackgroundColor(0xFF121212);
        web.setVisibility(View.GONE);
        parent.addView(web, parent.indexOfChild(mainView) + 1,
            new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebSettings s = web.getSettings();
        // JavaScript must be on for the evaluateJavascript calls in onPageFinished, dumpDiag and
        // diag; pinch zoom works without the on-screen buttons.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(true);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        // убрать маркер WebView из User-Agent
        String ua = s.getUserAgentString().replace("; wv", "");
        s.setUserAgentString(ua);
        // Lets cross-site content on pages in this view set and send cookies.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);

        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest req) {
                String u = req.getUrl().toString();
                // http and https stay in the overlay (false lets the WebView load them); any other
                // scheme is handed to the system and the navigation is cancelled even when no app
                // can open it.
                if (u.startsWith("http://") || u.startsWith("https://")) return false;
                try { act.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(u))); }
                catch (Throwable ignored) {}
                return true;
            }
            @Override public void onPageStarted(WebView view, String url, Bitmap f) {
                // The pill is touched only while the overlay is visible, so background loads do
                // not overwrite the main page's status.
                if (showing) setPill(pillFor(url));
            }
            @Override public void onPageFinished(WebView view, String url) {
                // Order on each finished load: inject the per-URL adapter script, refresh the pill
                // and MainActivity nav buttons, then dump diagnostics.
                view.evaluateJavascript(EngineAdapters.jsFor(url), null);
                if (showing) setPill(pillFor(url));
                ((MainActivity) act).updateNavBtns();
                // автодамп диагностики в личную папку приложения при каждой загрузке страницы
                dumpDiag(url);
            }
        });
        web.setWebChromeClient(new WebChromeClient() {
            @Override public void onProgressChanged(WebView view, int p) {
                ProgressBar bar = act.findViewById(R.id.ds_progress);
                // The shared ds_progress bar is driven only while showing and hidden once progress
                // reaches 100.
                if (bar != null && showing) { bar.setProgress(p); bar.setVisibility(p < 100 ? View.VISIBLE : View.GONE); }
            }
        });
    }

    private void diag() {
        if (web == null) return;
        // Calls the page's __termuxDiag hook if one is defined, else evaluates to the string
        // no_diag; unlike dumpDiag, the JSON-encoded value goes to the clipboard unchanged.
        String js = "window.__termuxDiag?window.__termuxDiag():'no_diag'";
        web.evaluateJavascript(js, new ValueCallback<String>() {
            @Override public void onReceiveValue(String value) {
                ClipboardManager cb =
                    (ClipboardManager) act.getSystemService(Context.CLIPBOARD_SERVICE);
                cb.setPrimaryClip(ClipData.newPlainText("diag", String.valueOf(value)));
                Toast.makeText(act, "Диагностика скопирована в буфер", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
