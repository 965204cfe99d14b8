/*
 * Builds one JavaScript expression per chat-page action and hands it to eval, which wraps it in
 * parentheses, or to script, which runs it as given. Both put UniversalJs.JS in front and pass the
 * decoded value to the Cb. reloadPage alone skips JavaScript and answers at once.
 */
package com.termux.assistant.user;

import android.webkit.WebView;

import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Действия VibeService над страницей чата. Каждый вызов — на главном потоке: сначала
 * UniversalJs.JS (ставит window.Termux* один раз на страницу), затем свой вызов (код /js — без обёртки); cb получает
 * раскодированную строку результата. Без WebView — "no_webview".
 */
public final class VibeWebBridge {
    private VibeWebBridge() {}

    public interface Cb { void onResult(String result); }

    /** Результат evaluateJavascript приходит JSON-значением: строка раскрывается, прочее — как текст. */
    static String decode(String json) {
        // A null value becomes the text null rather than a Java null, so callers never need to
        // check for it.
        if (json == null) return "null";
        try {
            // nextValue unescapes a JSON string, so the quoted value "ok" comes back as ok, while
            // true, 42 or null come back as plain text.
            Object v = new JSONTokener(json).nextValue();
            return v instanceof String ? (String) v : String.valueOf(v);
        } catch (Exception e) {
            return json;
        }
    }

    /**
     * The parentheses make the call text parse as an expression, so a leading function literal is
     * not read as a declaration.
     */
    private static void eval(WebView web, String call, final Cb cb) { script(web, "(" + call + ")", cb); }

    /** Скрипт после UniversalJs.JS как есть: результат — значение его последней инструкции. */
    private static void script(WebView web, String script, final Cb cb) {
        if (web == null) { cb.onResult("no_webview"); return; }
        web.evaluateJavascript(UniversalJs.JS + "\n" + script, v -> cb.onResult(decode(v)));
    }

    public static void sendMessage(WebView web, String text, Cb cb) { eval(web, "TermuxSendDirect(" + JSONObject.quote(text) + ")", cb); }
    /**
     * !! turns any return value into a boolean, so the result is always the text true or false;
     * isStopped returns its negation.
     */
    public static void isThinking(WebView web, Cb cb) { eval(web, "String(!!TermuxIsGenerating())", cb); }
    public static void isStopped(WebView web, Cb cb) { eval(web, "String(!TermuxIsGenerating())", cb); }
    public static void readLastAnswer(WebView web, Cb cb) { eval(web, "TermuxReadLast()", cb); }

    public static void lastAnswerHash(WebView web, Cb cb) {
        // A 32-bit string hash: h starts at 5381 and each character gives h*33+code, with |0
        // wrapping it to a signed int. A missing answer hashes like an empty one, to 5381; the
        // text a gives 5381*33+97 = 177670.
        eval(web, "(function(s){var h=5381;for(var i=0;i<s.length;i++){h=((h<<5)+h+s.charCodeAt(i))|0;}return String(h);})(TermuxReadLast()||'')", cb);
    }

    public static void clickCancel(WebView web, Cb cb) {
        // Picks the first button with non-zero size whose aria-label starts with stop or останов,
        // ignoring case.
        eval(web, "(function(){var b=[].slice.call(document.querySelectorAll('button,[role=button]')).filter(function(x){"
                + "var r=x.getBoundingClientRect();return r.width>0&&r.height>0&&/^(stop|останов)/i.test(x.getAttribute('aria-label')||'');})[0];"
                + "if(!b)return 'no_btn';b.click();return 'ok';})()", cb);
    }

    public static void disableDeepThink(WebView web, Cb cb) {
        // The matching button is clicked only when aria-pressed is true or its class contains
        // selected or active, so a repeated call returns already_off instead of toggling it back
        // on.
        eval(web, "(function(){var b=[].slice.call(document.querySelectorAll('button,[role=button]')).filter(function(x){"
                + "return /deepthink|глубок/i.test(x.innerText||'');})[0];"
                + "if(!b||!(b.getAttribute('aria-pressed')==='true'||/selected|active/.test(String(b.className))))return 'already_off';"
                + "b.click();return 'off';})()", cb);
    }

    public static void domProbe(WebView web, Cb cb) { eval(web, "__termuxDiag()", cb); }

    public static void domButtons(WebView web, Cb cb) {
        // The value is a JSON array serialised to a string, so after decode the callback receives
        // the array text, with each label cut to 40 characters.
        eval(web, "JSON.stringify([].slice.call(document.querySelectorAll('button,[role=button]')).filter(function(x){"
                + "var r=x.getBoundingClientRect();return r.width>0&&r.height>0;}).map(function(x){"
                + "return (x.getAttribute('aria-label')||x.innerText||'').trim().slice(0,40);}))", cb);
    }

    public static void reloadPage(WebView web, Cb cb) {
        if (web == null) { cb.onResult("no_webview"); return; }
        web.reload();
        cb.onResult("ok");
    }

    /**
     * Without parentheses, code may hold several statements, and the last one gives the result.
     */
    public static void runJs(WebView web, String code, Cb cb) { script(web, code, cb); }
}
