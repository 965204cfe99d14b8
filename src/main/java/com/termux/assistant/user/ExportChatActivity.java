/*
 * Screen that takes a public chat link, asks a local task server to run export-chat on it, and
 * lists the Markdown files that result. onCreate builds the whole view tree in code, and
 * refreshList fills listBox from the chats folder, newest first, again on every resume. The export
 * button leads to startExport and then runTask, which runs postTask on a worker thread. runTask
 * hands the output and exit code back to the main thread through the ui Handler, where the button
 * is re-enabled and, on success, the list is reloaded. Tapping a saved file opens it and its share
 * icon sends it, both through the same content URI form.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FilenameFilter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

/**
 * Экспорт публичного чата chat.deepseek.com в Markdown через серверную задачу
 * export-chat и список сохранённых чатов.
 */
public class ExportChatActivity extends Activity {

    /**
     * Endpoint that every export request is POSTed to; it is built once, when the class loads.
     */
    private static final String SERVER = Ports.serverUrl("/task");

    /**
     * Primary folder for exported .md files; chatsDir uses FALLBACK_DIR only when this path is not
     * an existing directory, while openChatsFolder always points at this one.
     */
    private static final String CHATS_DIR      = "/sdcard/ai-tasker-user/chats";
    private static final String FALLBACK_DIR   = "/data/data/com.termux/files/home/.cache/chats";

    /**
     * Receives a task's output and exit code; runTask always calls it on the main thread, so
     * implementations may touch views directly.
     */
    interface TaskCallback { void onResult(String output, int exitCode); }
    /**
     * Bound to the main looper so that worker threads can post results back to the UI.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());

    private EditText urlInput;
    private Button exportBtn;
    private TextView statusView;
    private LinearLayout listBox;

    /**
     * Converts dp to pixels and truncates the result: at density 2.75, dp(14) = (int)38.5 = 38.
     */
    private int dp(float v){ return (int)(v * getResources().getDisplayMetrics().density); }
    /**
     * Reads a colour attribute from the current theme, so it gives the intended value only after
     * setTheme has run in onCreate.
     */
    private int color(int attr){ TypedValue tv=new TypedValue(); getTheme().resolveAttribute(attr,tv,true); return tv.data; }
    private void toast(String m){ ToastHelper.info(this, m); }

    private TextView label(String text, int sp, boolean bold){
        TextView t=new TextView(this); t.setText(text); t.setTextSize(sp);
        t.setTextColor(color(R.attr.appTextPrimary));
        if(bold) t.setTypeface(android.graphics.Typeface.create("syne",Typeface.BOLD));
        return t;
    }

    /**
     * Rounded, bordered vertical container with a 12dp top margin; used both for the export
     * section and for each file row.
     */
    private LinearLayout card(){
        LinearLayout c=new LinearLayout(this); c.setOrientation(LinearLayout.VERTICAL);
        int p=dp(14); c.setPadding(p,p,p,p);
        GradientDrawable bg=new GradientDrawable(); bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(12)); bg.setColor(color(R.attr.appBgCard));
        bg.setStroke(dp(1), color(R.attr.appDivider)); c.setBackground(bg);
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.topMargin=dp(12); c.setLayoutParams(lp); return c;
    }

    /**
     * Starts from Ui.styleBtn and then replaces the background with an accent-stroked rounded
     * rectangle, so any background that helper set is overridden.
     */
    private Button primaryButton(String text){
        Button b=new Button(this); Ui.styleBtn(b,false); b.setText(text);
        b.setAllCaps(false);
        b.setTextColor(color(R.attr.appTextPrimary));
        b.setTextSize(15); b.setTypeface(android.graphics.Typeface.create("syne",android.graphics.Typeface.BOLD));
        GradientDrawable bg=new GradientDrawable(); bg.setShape(GradientDrawable.RECTANGLE);
        bg.setCornerRadius(dp(10)); bg.setColor(color(R.attr.appBgCard));
        bg.setStroke(dp(2), color(R.attr.appAccent));
        b.setBackground(bg); b.setPadding(dp(16),dp(12),dp(16),dp(12));
        return b;
    }

    @Override
    protected void onCreate(Bundle b){
        // Only an explicit "light" preference gives the light theme; the default "system" and any
        // other value give the dark theme.
        boolean dark="light".equals(getSharedPreferences("app_prefs", Context.MODE_PRIVATE).getString("theme","system"))==false;
        // The theme must be set before super.onCreate and before any color() call, because every
        // colour below is resolved from it.
        setTheme(dark ? R.style.AppTheme_Dark : R.style.AppTheme_Light);
        super.onCreate(b);

        ScrollView scroll=new ScrollView(this);
        scroll.setBackgroundColor(color(R.attr.appBg));
        // Lets the content stretch to the full screen height when it is shorter than the viewport.
        scroll.setFillViewport(true);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(16),dp(20),dp(16),dp(28)); scroll.addView(root);

        // ── Header: back + title ────────────────────────────────────────
        LinearLayout header=new LinearLayout(this);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        ImageView back=new ImageView(this);
        int bSz=dp(28); back.setLayoutParams(new LinearLayout.LayoutParams(bSz,bSz));
        back.setImageResource(R.drawable.ic_arrow_left);
        back.setColorFilter(color(R.attr.appTextPrimary));
        back.setClickable(true); back.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ finish(); } });
        header.addView(back);
        TextView title=label("Експорт чата",22,true);
        LinearLayout.LayoutParams tlp=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
        tlp.leftMargin=dp(12); title.setLayoutParams(tlp);
        header.addView(title);
        root.addView(header);

        TextView sub=label("DeepSeek → Markdown → папка чатов",13,false);
        sub.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams sgp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
        sgp.topMargin=dp(6); sgp.bottomMargin=dp(4); sub.setLayoutParams(sgp);
        root.addView(sub);

        // ── Card: URL input + export ────────────────────────────────────
        LinearLayout sec=card();
        sec.addView(label("Ссылка на публичный чат",14,true));
        TextView hint=label("chat.deepseek.com/share/...",12,false);
        hint.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams hl=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); hl.topMargin=dp(4); hint.setLayoutParams(hl); sec.addView(hint);
        urlInput=new EditText(this); urlInput.setHint("https://chat.deepseek.com/share/XXXXXXXX");
        urlInput.setTextColor(color(R.attr.appTextPrimary)); urlInput.setHintTextColor(color(R.attr.appTextSecondary));
        urlInput.setTextSize(14); urlInput.setSingleLine(false); urlInput.setMaxLines(3);
        urlInput.setInputType(android.text.InputType.TYPE_CLASS_TEXT|android.text.InputType.TYPE_TEXT_VARIATION_URI);
        LinearLayout.LayoutParams ulp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); ulp.topMargin=dp(8);
        urlInput.setLayoutParams(ulp); sec.addView(urlInput);

        exportBtn=primaryButton("Экспортировать"); LinearLayout.LayoutParams bb=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); bb.topMargin=dp(12);
        exportBtn.setLayoutParams(bb);
        exportBtn.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ startExport(); } });
        sec.addView(exportBtn);

        // Starts empty; startExport writes progress and the final result here.
        statusView=label("",13,false); statusView.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams slp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); slp.topMargin=dp(10); statusView.setLayoutParams(slp);
        sec.addView(statusView);
        root.addView(sec);

        // ── Button: open folder ─────────────────────────────────────────
        Button go=primaryButton("Открыть папку чатов"); LinearLayout.LayoutParams goLp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); goLp.topMargin=dp(12);
        go.setLayoutParams(goLp);
        go.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openChatsFolder(); } });
        root.addView(go);

        // ── Section: список сохранённых файлов ─────────────────────────
        TextView section=label("Сохранённые чаты",16,true);
        LinearLayout.LayoutParams sp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); sp.topMargin=dp(22); sp.bottomMargin=dp(4); section.setLayoutParams(sp);
        root.addView(section);

        // Filled and cleared by refreshList; holds either file tiles or a single empty-state view.
        listBox=new LinearLayout(this); listBox.setOrientation(LinearLayout.VERTICAL);
        root.addView(listBox);

        setContentView(scroll);
        // Fills the list immediately; onResume also refreshes right after onCreate, so on first
        // start the list is built twice.
        refreshList();
    }

    /**
     * Refreshing on resume picks up files that were added or removed while the screen was in the
     * background, for example by a finished export.
     */
    @Override protected void onResume(){ super.onResume(); refreshList(); }

    // ── Список файлов ───────────────────────────────────────────────────

    private File chatsDir(){
        File d = new File(CHATS_DIR);
        // The fallback is returned without checking that it exists; refreshList handles a missing
        // directory with the empty state.
        return (d.exists() && d.isDirectory()) ? d : new File(FALLBACK_DIR);
    }

    private void refreshList(){
        // Clears old rows first so that repeated refreshes don't stack duplicates.
        listBox.removeAllViews();
        File dir = chatsDir();
        if (dir==null || !dir.exists()){
            listBox.addView(Ui.emptyState(this, R.drawable.ic_chat, "Пока нет сохранённых чатов"));
            return;
        }
        // Only names ending in .md are shown; listFiles returns null on an I/O error, and the next
        // check treats that like an empty folder.
        File[] files = dir.listFiles(new FilenameFilter(){ public boolean accept(File d, String n){ return n.endsWith(".md"); } });
        if (files==null || files.length==0){
            listBox.addView(Ui.emptyState(this, R.drawable.ic_chat, "Пока нет сохранённых чатов"));
            return;
        }
        // Sorts by modification time in descending order, so the newest export is at the top.
        java.util.Arrays.sort(files, new java.util.Comparator<File>(){
            public int compare(File a, File b){ return Long.compare(b.lastModified(), a.lastModified()); }
        });
        for (final File f : files){
            listBox.addView(fileTile(f));
        }
    }

    private LinearLayout fileTile(final File f){
        LinearLayout row=card();
        row.setOrientation(LinearLayout.HORIZONTAL); row.setGravity(Gravity.CENTER_VERTICAL);
        ImageView icon=new ImageView(this); int s=dp(22); icon.setLayoutParams(new LinearLayout.LayoutParams(s,s));
        icon.setImageResource(R.drawable.ic_file_text); icon.setColorFilter(color(R.attr.appAccent));
        row.addView(icon);
        LinearLayout t=new LinearLayout(this); t.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tl=new LinearLayout.LayoutParams(0,LinearLayout.LayoutParams.WRAP_CONTENT,1);
        tl.leftMargin=dp(12); t.setLayoutParams(tl);
        t.addView(label(f.getName(),14,true));
        // Integer division rounds down: 1500 bytes shows as 1 КБ, and anything under 1024 bytes
        // shows as 0 КБ.
        long kb=f.length()/1024;
        // The time is formatted in the device's default time zone; Locale.US only fixes how the
        // digits are formatted.
        TextView meta=label(new java.text.SimpleDateFormat("dd.MM.yyyy HH:mm", java.util.Locale.US).format(new java.util.Date(f.lastModified()))+"  ·  "+kb+" КБ",12,false);
        meta.setTextColor(color(R.attr.appTextSecondary));
        LinearLayout.LayoutParams ml=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT); ml.topMargin=dp(2); meta.setLayoutParams(ml); t.addView(meta);
        row.addView(t);
        ImageView share=new ImageView(this); share.setLayoutParams(new LinearLayout.LayoutParams(s,s));
        share.setImageResource(R.drawable.ic_share); share.setColorFilter(color(R.attr.appTextSecondary));
        // The share icon consumes its own click, so tapping it shares the file without also
        // opening it.
        share.setClickable(true); share.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ shareFile(f); } });
        row.addView(share);
        // Tapping anywhere else on the row opens the file.
        row.setClickable(true); row.setOnClickListener(new View.OnClickListener(){ public void onClick(View v){ openFile(f); } });
        return row;
    }

    // ── Экспорт ─────────────────────────────────────────────────────────

    private void startExport(){
        String u = urlInput.getText().toString().trim();
        if (u.isEmpty()){ toast("Вставь ссылку"); return; }
        if (!u.startsWith("http")) u = "https://" + u;
        final String urlValue = shellEscape(u);
        // Stays disabled until the callback runs, which blocks a second export while one is in
        // flight; every path through runTask calls back, so the button is always re-enabled.
        exportBtn.setEnabled(false);
        statusView.setText("⏳ Запускаю Chromium и экспорт...");
        // The URL is wrapped in double quotes so the shell passes it as one argument.
        runTask("auto:$HOME/bin/export-chat \"" + urlValue + "\"", new TaskCallback(){
            public void onResult(String output, int rc){
                exportBtn.setEnabled(true);
                // Only exit code 0 counts as success, and only then is the list reloaded to show
                // the new file.
                if (rc==0){ statusView.setText("✅ Готово"); toast("Чат экспортирован"); refreshList(); }
                else { statusView.setText("❌ Ошибка (rc=" + rc + ")"); toast("Не удалось экспортировать"); }
            }
        });
    }

    /** экранирование для подстановки внутрь двойных кавычек shell-команды */
    static String shellEscape(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$").replace("`", "\\`");
    }

    // ── HTTP / threading ────────────────────────────────────────────────

    static JSONObject postTask(String task) throws Exception {
        // Blocking network call that must run off the main thread, which runTask ensures.
        URL url = new URL(SERVER);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // Allows 5 s to connect but up to 300 s to read, since the response arrives only after the
        // export command has finished.
        conn.setConnectTimeout(5000);
        conn.setReadTimeout(300000);
        conn.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        JSONObject req = new JSONObject();
        req.put("task", task);
        // The body is {"task": task}, encoded as UTF-8 to match the declared charset.
        try (OutputStream os = conn.getOutputStream()) {
            os.write(req.toString().getBytes("UTF-8"));
        }
        int code = conn.getResponseCode();
        // Statuses of 400 and above are read from the error stream so the server's JSON body is
        // still parsed; a body that is not valid JSON makes the parse below throw.
        InputStream is = code >= 400 ? conn.getErrorStream() : conn.getInputStream();
        // Lines are joined without separators; JSON parsing still works because newlines between
        // tokens are only whitespace.
        StringBuilder sb = new StringBuilder(); String line;
        try (BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"))) {
            while ((line = r.readLine()) != null) sb.append(line);
        }
        return new JSONObject(sb.toString());
    }

    /**
     * Starts a new thread for each call; both success and failure are delivered to cb on the main
     * thread through ui.
     */
    private void runTask(final String task, final TaskCallback cb){
        new Thread(new Runnable(){
            public void run(){
                try {
                    JSONObject resp = postTask(task);
                    final String out = resp.optString("output", "");
                    // A missing exit_code counts as failure (1), as does any exception below.
                    final int rc = resp.optInt("exit_code", 1);
                    ui.post(new Runnable(){ public void run(){ cb.onResult(out, rc); } });
                } catch (final Exception e){
                    // Network, HTTP and JSON errors all become exit code 1, with the exception
                    // message as the output.
                    ui.post(new Runnable(){ public void run(){ cb.onResult("Ошибка: " + e.getMessage(), 1); } });
                }
            }
        }).start();
    }

    // ── Открытие/шаринг ────────────────────────────────────────────────

    private void openChatsFolder(){
        try {
            Intent i = new Intent(Intent.ACTION_VIEW);
            // The folder path is URL-encoded into one segment of the content URI; openFile and
            // shareFile build file URIs the same way.
            String f = URLEncoder.encode(CHATS_DIR, "UTF-8");
            i.setDataAndType(Uri.parse("content://com.termux.assistant.user.apk/apk/" + f),
                             "resource/folder");
            startActivity(i);
        } catch (Exception e){
            // If no activity handles the intent or the encoding fails, the path is shown instead
            // so the user can find the folder manually.
            toast("Папка: " + CHATS_DIR);
        }
    }

    private void openFile(File f){
        try {
            Uri uri = Uri.parse("content://com.termux.assistant.user.apk/apk/"
                    + URLEncoder.encode(f.getAbsolutePath(), "UTF-8"));
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setDataAndType(uri, "text/markdown");
            // Grants the receiving app read access to this URI for this intent.
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e){
            // If nothing can view Markdown, the file is shared instead so the user can still pick
            // an app.
            shareFile(f);
        }
    }

    private void shareFile(File f){
        try {
            Uri uri = Uri.parse("content://com.termux.assistant.user.apk/apk/"
                    + URLEncoder.encode(f.getAbsolutePath(), "UTF-8"));
            Intent i = new Intent(Intent.ACTION_SEND);
            i.setType("text/markdown");
            i.putExtra(Intent.EXTRA_STREAM, uri);
            i.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // The chooser asks for a target app each time; if the launch fails, the error is shown
            // in a toast.
            startActivity(Intent.createChooser(i, "Поделиться чатом"));
        } catch (Exception e){
            toast("Ошибка: " + e.getMessage());
        }
    }
}
