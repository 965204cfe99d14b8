/*
 * Shows a blog editor page in a full-height WebView under a title bar and a row of four buttons,
 * and fills the page's title and body fields from a Markdown article. Each fill button fetches
 * ~/.cache/articles/<articleName()>.md by posting a task to a local server on a background thread,
 * and the text comes back on the main thread through ArticleCallback. The first "# " line becomes
 * the title and everything after it becomes the body, and each is written into the page by
 * JavaScript built from the selector hooks. The hooks are protected and can be overridden to point
 * the same flow at another editor page, and the DOM button shows what editable fields the page
 * has.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class HabrActivity extends Activity {

    // Hooks for the other blogs' editors (VcruActivity, DevtoActivity, MediumActivity).
    protected String editorUrl() { return "https://habr.com/ru/write/"; }
    /** ~/.cache/articles/&lt;articleName&gt;.md */
    protected String articleName() { return "habr"; }
    protected String screenTitle() { return "Хабр — публикация"; }
    /**
     * Candidate selectors are tried in order and the first element found wins; the placeholder
     * entry uses the *= attribute-substring match.
     */
    protected String[] titleSelectors() { return new String[]{"textarea.editor-title", "textarea[placeholder*=\"агол\"]", "textarea[name=\"title\"]"}; }
    /**
     * The last entry accepts any contenteditable element, so injectBody must handle both a
     * textarea and a rich-text element.
     */
    protected String[] bodySelectors() { return new String[]{"textarea.editor-body", "textarea[placeholder*=\"екст публикации\"]", "textarea.editor", "[contenteditable=\"true\"]"}; }

    /** document.querySelector(a)||document.querySelector(b)||… */
    private static String firstOf(String[] selectors) {
        StringBuilder sb = new StringBuilder();
        // Each selector goes through JSONObject.quote, so quotes inside it are escaped into a
        // valid JS string literal; for {"a","b"} the result is
        // document.querySelector("a")||document.querySelector("b").
        for (String q : selectors) sb.append(sb.length() > 0 ? "||" : "").append("document.querySelector(").append(JSONObject.quote(q)).append(")");
        return sb.toString();
    }

    /**
     * Resolved once when the class loads; every postTask call goes to this endpoint.
     */
    private static final String SERVER = Ports.serverUrl("/task");
    private WebView web;
    /**
     * Bound to the main looper so that work done off the UI thread can hand results back to code
     * that touches views.
     */
    private Handler ui = new Handler(Looper.getMainLooper());

    /**
     * Converts dp to pixels and truncates, for example dp(14) at density 2.0 gives 28.
     */
    private int dp(float v){ return (int)(v*getResources().getDisplayMetrics().density); }
    /**
     * Resolves an attribute against the activity theme, so it gives theme-dependent values only
     * after the theme has been applied in onCreate.
     */
    private int color(int attr){ TypedValue t=new TypedValue(); getTheme().resolveAttribute(attr,t,true); return t.data; }

    private void toast(String s){ ToastHelper.info(this, s); }

    private JSONObject postTask(String task) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(SERVER).openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setConnectTimeout(5000);
        // A read timeout of up to 60 seconds leaves the server time to run the task before the
        // request fails.
        c.setReadTimeout(60000);
        c.setRequestProperty("Content-Type","application/json; charset=utf-8");
        String body = new JSONObject().put("task", task).toString();
        try (OutputStream os = c.getOutputStream()) {
            os.write(body.getBytes("UTF-8"));
        }
        // On HTTP 400 or above the error stream is read instead, so an error body from the server
        // is still parsed as JSON.
        InputStream is = c.getResponseCode()>=400 ? c.getErrorStream() : c.getInputStream();
        StringBuilder sb=new StringBuilder(); String l;
        try (BufferedReader br = new BufferedReader(new InputStreamReader(is,"UTF-8"))) {
            while((l=br.readLine())!=null) sb.append(l);
        }
        // A body that is not JSON makes this throw, and loadArticle turns that into a failure
        // result.
        return new JSONObject(sb.toString());
    }

    private void loadArticle(final ArticleCallback cb){
        // The network call runs on its own thread because blocking I/O is not allowed on the main
        // thread.
        new Thread(new Runnable(){ public void run(){
            try {
                JSONObject r = postTask("auto:cat ~/.cache/articles/" + articleName() + ".md");
                final String out = r.optString("output","");
                // A missing exit_code defaults to 1, so a reply without one is treated as a
                // failure by the callers.
                final int rc = r.optInt("exit_code",1);
                ui.post(new Runnable(){ public void run(){ cb.onResult(out, rc); } });
            } catch(final Exception e){
                // Exceptions are reported through the same callback with code 1, so callers check
                // only the code.
                ui.post(new Runnable(){ public void run(){ cb.onResult("Ошибка: "+e.getMessage(), 1); } });
            }
        } }).start();
    }

    /**
     * loadArticle always invokes this on the main thread, so implementations may update views and
     * run WebView JavaScript directly.
     */
    interface ArticleCallback { void onResult(String text, int exitCode); }

    @Override protected void onCreate(Bundle b){
        // Runs before super.onCreate and before any color() lookup, because those lookups read the
        // theme.
        Ui.applyTheme(this);
        super.onCreate(b);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(color(R.attr.appBg));

        LinearLayout tb=new LinearLayout(this); tb.setOrientation(LinearLayout.HORIZONTAL);
        tb.setGravity(Gravity.CENTER_VERTICAL); tb.setPadding(dp(14),dp(12),dp(14),dp(12));
        TextView title=new TextView(this); title.setText(screenTitle()); title.setTextSize(18);
        title.setTextColor(color(R.attr.appTextPrimary)); title.setTypeface(Typeface.create("syne",Typeface.BOLD));
        // Zero width with weight 1 lets the title take all free width, which pushes the close
        // button to the right edge.
        title.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        tb.addView(title);
        Button xb=new Button(this); Ui.styleBtn(xb,false); xb.setText("");
        xb.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_x, 0, 0);
        xb.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });
        tb.addView(xb);
        root.addView(tb);

        LinearLayout bar=new LinearLayout(this); bar.setOrientation(LinearLayout.HORIZONTAL);
        bar.setPadding(dp(8),0,dp(8),dp(8));

        Button btTitle=new Button(this); Ui.styleBtn(btTitle,false); btTitle.setText("Заголовок");
        btTitle.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_pencil, 0, 0, 0); btTitle.setCompoundDrawablePadding(dp(6));
        // Each of the four buttons has zero width and weight 1, so the bar is split into equal
        // shares.
        btTitle.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        btTitle.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ fillTitle(); } });
        bar.addView(btTitle);

        Button btBody=new Button(this); Ui.styleBtn(btBody,false); btBody.setText("Тело");
        btBody.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_file_text, 0, 0, 0); btBody.setCompoundDrawablePadding(dp(6));
        btBody.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        btBody.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ fillBody(); } });
        bar.addView(btBody);

        Button btDom=new Button(this); Ui.styleBtn(btDom,false); btDom.setText("DOM");
        btDom.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_search, 0, 0, 0); btDom.setCompoundDrawablePadding(dp(6));
        btDom.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        btDom.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ probeDom(); } });
        bar.addView(btDom);

        Button btRe=new Button(this); Ui.styleBtn(btRe,false); btRe.setText("Перезагрузить");
        btRe.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_refresh, 0, 0, 0); btRe.setCompoundDrawablePadding(dp(6));
        btRe.setLayoutParams(new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1));
        btRe.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ web.reload(); } });
        bar.addView(btRe);

        root.addView(bar);

        web = new WebView(this);
        WebSettings ws=web.getSettings();
        ws.setJavaScriptEnabled(true);
        ws.setDomStorageEnabled(true);
        // Removes the "; wv" token, so the page receives the user agent without the WebView
        // marker.
        ws.setUserAgentString(ws.getUserAgentString().replace("; wv",""));
        CookieManager.getInstance().setAcceptCookie(true);
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        // Setting a WebViewClient keeps navigation inside this WebView instead of handing links to
        // an external browser.
        web.setWebViewClient(new WebViewClient());
        web.setWebChromeClient(new WebChromeClient());
        // Height 0 with weight 1 makes the page take all height left below the two bars.
        web.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        root.addView(web);

        setContentView(root);
        // The editor page starts loading only after the view tree is set, and the fill buttons
        // depend on its fields being present.
        web.loadUrl(editorUrl());
    }

    // ── Заполнить заголовок: JS находит поле по titleSelectors() ──
    private void fillTitle(){
        toast("Загружаю заголовок...");
        loadArticle(new ArticleCallback(){
            public void onResult(String text, int code){
                // Any nonzero code or empty text stops here; on failure the text holds the server
                // output or the error message.
                if(code!=0 || text==null || text.isEmpty()){
                    toast("Не могу загрузить: "+text); return;
                }
                String t = "";
                // A title is taken only from a first line starting with "# " that is followed by a
                // newline; for "# Hello\nText" nl is 7 and t becomes "Hello". A text without a
                // heading, or a single line with no newline, leaves t empty, and the empty string
                // is still injected.
                if(text.startsWith("# ")){
                    int nl = text.indexOf('\n');
                    if(nl>0) t = text.substring(2,nl).trim();
                }
                injectTitle(t);
            }
        });
    }

    // ── Заполнить тело: текст статьи без строки заголовка ──
    private void fillBody(){
        toast("Загружаю тело...");
        loadArticle(new ArticleCallback(){
            public void onResult(String text, int code){
                if(code!=0 || text==null || text.isEmpty()){
                    toast("Не могу загрузить: "+text); return;
                }
                String body = text;
                // For "# Hello\n\nText" nl is 7 and the body becomes "Text" after trim; a text
                // without a heading is passed on whole and untrimmed.
                if(body.startsWith("# ")){
                    int nl = body.indexOf('\n');
                    if(nl>0) body = body.substring(nl+1).trim();
                }
                injectBody(body);
            }
        });
    }

    /**
     * Writes the title into the first field that matches titleSelectors().
     */
    private void injectTitle(String title){
        // Title field: the first of titleSelectors() on the page
        String js = "(function(){"
            + "try{"
            + "var ta=" + firstOf(titleSelectors()) + ";"
            + "if(!ta)return 'ERR:no_title_field';"
            + "if(ta.tagName!=='TEXTAREA'&&ta.tagName!=='INPUT'){ta.focus();document.execCommand('insertText',false,"+JSONObject.quote(title)+");return 'OK:ce:'+ta.innerText.length;}"
            + "var proto=ta.tagName==='TEXTAREA'?HTMLTextAreaElement.prototype:HTMLInputElement.prototype;"
            + "var setter=Object.getOwnPropertyDescriptor(proto,'value').set;"
            + "setter.call(ta,"+JSONObject.quote(title)+");"
            + "ta.dispatchEvent(new Event('input',{bubbles:true}));"
            + "ta.dispatchEvent(new Event('change',{bubbles:true}));"
            + "return 'OK:'+ta.value.length;"
            + "}catch(e){return 'ERR:'+e.message;}"
            + "})()";
        web.evaluateJavascript(js, new ValueCallback<String>(){
            public void onReceiveValue(String val){
                // evaluateJavascript returns the result JSON-encoded, so a string comes back
                // wrapped in quotes; "\"OK:12\"" becomes OK:12 before the prefix check.
                String v = val!=null?val.replace("\"",""):"null";
                if(v.startsWith("OK")) toast("Заголовок вставлен");
                else toast("Title: "+v);
            }
        });
    }

    /**
     * Writes the article body into the first field that matches bodySelectors().
     */
    private void injectBody(String body){
        // Body field: the first of bodySelectors() on the page;
        // textarea gets its value via the native setter, otherwise the text is inserted with execCommand
        String js = "(function(){"
            + "try{"
            + "var ce=" + firstOf(bodySelectors()) + ";"
            + "if(!ce)return 'ERR:no_body_field';"
            + "ce.focus();"
            + "if(ce.tagName==='TEXTAREA'){"
            + "  var setter=Object.getOwnPropertyDescriptor(HTMLTextAreaElement.prototype,'value').set;"
            + "  setter.call(ce,"+JSONObject.quote(body)+");"
            + "  ce.dispatchEvent(new Event('input',{bubbles:true}));"
            + "  return 'OK:ta:'+ce.value.length;"
            + "}"
            // contenteditable path
            + "document.execCommand('insertText',false,"+JSONObject.quote(body)+");"
            + "return 'OK:ce:'+ce.innerText.length;"
            + "}catch(e){return 'ERR:'+e.message;}"
            + "})()";
        web.evaluateJavascript(js, new ValueCallback<String>(){
            public void onReceiveValue(String val){
                String v = val!=null?val.replace("\"",""):"null";
                if(v.startsWith("OK")) toast("Статья вставлена. Проверь и жми «Сохранить» внизу.");
                else toast("Проблема: "+v+" — скопируй текст вручную");
            }
        });
    }

    // Зонд — собрать инфу о полях на странице для диагностики
    private void probeDom(){
        // Collects, for each textarea, its name, id and shortened placeholder and class, plus
        // contenteditable and CodeMirror-style elements and the body HTML length, to help choose
        // selectors.
        String js = "(function(){"
            + "try{"
            + "var out={};"
            + "out.textareas=[];"
            + "document.querySelectorAll('textarea').forEach(function(t){"
            + "  out.textareas.push({n:t.name||'',id:t.id||'',ph:(t.placeholder||'').substring(0,30),cls:(t.className||'').substring(0,40)});"
            + "});"
            + "out.ce=[];document.querySelectorAll('[contenteditable=true]').forEach(function(e){"
            + "  out.ce.push({cls:(e.className||'').substring(0,50),id:e.id||'',role:e.getAttribute('role')||''});"
            + "});"
            + "out.cm=[];document.querySelectorAll('.CodeMirror, .cm-editor, .cm-content').forEach(function(e){"
            + "  out.cm.push({cls:(e.className||'').substring(0,50),tag:e.tagName});"
            + "});"
            + "out.bodyLen=document.body.innerHTML.length;"
            + "return JSON.stringify(out);"
            + "}catch(e){return 'ERR:'+e.message;}"
            + "})()";
        web.evaluateJavascript(js, new ValueCallback<String>(){
            public void onReceiveValue(String val){
                // JSON.stringify gives a string, which evaluateJavascript encodes again, so every
                // backslash and quote is stripped to make it readable; {"n":"title"} is shown as
                // {n:title}, which is no longer valid JSON.
                String v = val!=null?val.replace("\\","").replace("\"",""):"null";
                new AlertDialog.Builder(HabrActivity.this, R.style.AppDialog)
                    .setTitle("DOM Хабра").setMessage(v)
                    .setPositiveButton("OK",null).show();
            }
        });
    }
}
