/*
 * A six-step setup wizard checks whether the three Termux apps are installed, whether storage and
 * microphone permissions are granted, whether scripts are deployed and whether the local server
 * answers its health check, and gives each step a button. Missing apps are downloaded from F-Droid
 * on a worker thread and handed to the system installer. The environment step copies bundled
 * assets to shared storage, then asks Termux's RunCommandService to run a bash script whose output
 * goes to deploy.log, which a polling loop reads back. refreshAll recomputes every label and the
 * progress bar on create, on resume and after permission results, while network checks run on
 * background threads and post results through runOnUiThread. The "env_deployed" preference in
 * "app_prefs" links deployment, the server check and the progress count; finishing stores
 * "welcome_done" and opens MainActivity.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class WelcomeActivity extends Activity {

    /**
     * Shared-storage root used by both the Java side and the Termux shell script; when
     * Ports.isUser() is true, the setup files go under a separate folder.
     */
    private static String sdDir() { return Ports.isUser() ? "/sdcard/ai-tasker-user" : "/sdcard/ai-tasker"; }
    /**
     * Relative to the Termux home: the deploy script puts "~/" in front, so config templates land
     * in ~/.config/ai-tasker-user or ~/.config/ai-tasker.
     */
    private static String cfgDir() { return Ports.isUser() ? ".config/ai-tasker-user" : ".config/ai-tasker"; }
    /**
     * One label per wizard step; any of them may be null if the layout lacks the id, and
     * updateStatus skips null labels.
     */
    private TextView statusTermux, statusApi, statusBoot, statusPermissions, statusEnv, statusServer;
    private ProgressBar progressBar;
    private TextView stepCounter;

    /**
     * The log panel is made visible only when appendLog writes its first line.
     */
    private View logBox;
    private ScrollView logScroll;
    private TextView logText;

    /**
     * Converts density-independent pixels to pixels, truncating the fraction; for example, 8dp at
     * density 2.75 gives 22 pixels.
     */
    private int dp(float v) {
        return (int)(v * getResources().getDisplayMetrics().density);
    }

    /**
     * Callers on any thread can use this: on the main looper the toast is shown directly, and
     * otherwise it is reposted to the UI thread.
     */
    private void toast(final String s) {
        if (android.os.Looper.myLooper() == android.os.Looper.getMainLooper()) {
            ToastHelper.info(this, s);
        } else {
            runOnUiThread(new Runnable() { public void run(){ ToastHelper.info(WelcomeActivity.this, s); }});
        }
    }

    @Override
    protected void onCreate(Bundle sis) {
        // The theme has to be set before super.onCreate and setContentView so the inflated views
        // pick it up; any stored value other than "light", including the default "system", selects
        // the dark theme.
        SharedPreferences prefs = getSharedPreferences("app_prefs", MODE_PRIVATE);
        if ("light".equals(prefs.getString("theme", "system"))) setTheme(R.style.AppTheme_Light);
        else setTheme(R.style.AppTheme_Dark);
        super.onCreate(sis);
        setContentView(R.layout.activity_welcome);

        // Speech is optional: any Throwable from init or from the greeting is swallowed, so the
        // wizard still opens.
        try { Speak.init(this); } catch (Throwable ignore) {}
        try { Speak.say(this, "welcome"); } catch (Throwable ignore) {}

        statusTermux = findViewById(R.id.step_termux_status);
        statusApi = findViewById(R.id.step_api_status);
        statusBoot = findViewById(R.id.step_boot_status);
        statusPermissions = findViewById(R.id.step_permissions_status);
        statusEnv = findViewById(R.id.step_env_status);
        statusServer = findViewById(R.id.step_server_status);
        progressBar = findViewById(R.id.wizard_progress);
        stepCounter = findViewById(R.id.wizard_step_counter);

        logBox = findViewById(R.id.wizard_log_box);
        logText = findViewById(R.id.wizard_log_text);
        logScroll = findViewById(R.id.wizard_log_scroll);

        // ensureInstallPermission may open a settings screen right away; refreshAll fills every
        // status now, and onResume repeats it when the user comes back.
        setupButtons();
        ensureInstallPermission();
        refreshAll();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-checking on every return to the foreground picks up installs and permission changes
        // made in other apps without a manual refresh.
        refreshAll();
    }

    /**
     * From API 26 on, installing APKs needs the per-app unknown-sources grant, so when it is
     * missing this opens that settings page for this package. Below API 26 the method does
     * nothing, and a failure to open the page is ignored.
     */
    private void ensureInstallPermission() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            try {
                if (!getPackageManager().canRequestPackageInstalls()) {
                    android.content.Intent i = new android.content.Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
                    i.setData(android.net.Uri.parse("package:" + getPackageName()));
                    startActivity(i);
                }
            } catch (Exception ignore) {}
        }
    }

    /**
     * Each listener is attached only if its button exists in the layout. If Termux is already
     * installed its button launches it; the API and Boot buttons only show a toast in that case.
     * Otherwise all three download from F-Droid. Finish and Skip both go through finishWizard, so
     * skipping also marks the wizard as done.
     */
    private void setupButtons() {
        Button btnTermux = findViewById(R.id.btn_termux);
        Button btnApi = findViewById(R.id.btn_api);
        Button btnBoot = findViewById(R.id.btn_boot);
        Button btnPerms = findViewById(R.id.btn_permissions);
        Button btnEnv = findViewById(R.id.btn_env);
        Button btnServer = findViewById(R.id.btn_server);
        Button btnFinish = findViewById(R.id.btn_finish);
        Button btnSkip = findViewById(R.id.btn_skip);

        if (btnTermux != null) btnTermux.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (isInstalled("com.termux")) { launchTermux(); }
                else { Speak.say(WelcomeActivity.this, "step_termux"); installFromFdroid("com.termux", "Termux"); }
            }
        });
        if (btnApi != null) btnApi.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (isInstalled("com.termux.api")) { toast("Termux:API уже установлен"); }
                else { Speak.say(WelcomeActivity.this, "step_api"); installFromFdroid("com.termux.api", "Termux:API"); }
            }
        });
        if (btnBoot != null) btnBoot.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) {
                if (isInstalled("com.termux.boot")) { toast("Termux:Boot уже установлен"); }
                else { installFromFdroid("com.termux.boot", "Termux:Boot"); }
            }
        });
        if (btnPerms != null) btnPerms.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { Speak.say(WelcomeActivity.this, "step_perms"); requestPermissions(); }
        });
        if (btnEnv != null) btnEnv.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { Speak.say(WelcomeActivity.this, "step_env"); deployEnvironment(); }
        });
        if (btnServer != null) btnServer.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { Speak.say(WelcomeActivity.this, "step_server"); startServerAndCheck(); }
        });
        if (btnFinish != null) btnFinish.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { finishWizard(); }
        });
        if (btnSkip != null) btnSkip.setOnClickListener(new android.view.View.OnClickListener() {
            public void onClick(android.view.View v) { finishWizard(); }
        });
    }

    // --- Progress tracking ----------------------------------------------

    private static final int TOTAL_STEPS = 6;

    /**
     * The package checks, permission checks and preference read run on the calling thread, and
     * only the blocking health check runs on a new thread. The counting happens back on the UI
     * thread, so the views are touched only there.
     */
    private void updateProgress() {
        boolean termux = isInstalled("com.termux");
        boolean api = isInstalled("com.termux.api");
        boolean boot = isInstalled("com.termux.boot");
        boolean perms = hasAllFilesAccess() && hasAudioAccess();
        boolean env = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE).getBoolean("env_deployed", false);
        new Thread(new Runnable() { public void run() {
            final boolean server = isServerAlive();
            runOnUiThread(new Runnable() { public void run() {
                int done = 0;
                if (termux) done++;
                if (api) done++;
                if (boot) done++;
                if (perms) done++;
                if (env) done++;
                if (server) done++;

                // Example: 4 of 6 steps done gives 4 * 100.0 / 6 = 66.67, truncated to 66. The
                // counter then reads "step 5 of 6", which is one more than the done count rather
                // than the first unfinished step.
                int percent = (int)(done * 100.0 / TOTAL_STEPS);
                if (progressBar != null) progressBar.setProgress(percent);
                if (stepCounter != null) {
                    if (done == TOTAL_STEPS) stepCounter.setText("✅  Готово! Все " + TOTAL_STEPS + " шагов пройдены");
                    else stepCounter.setText("Шаг " + (done + 1) + " из " + TOTAL_STEPS);
                }
            }});
        }}).start();
    }

    /**
     * This call blocks, so it runs on the progress thread. Any connection error, timeout or
     * non-200 status counts as not alive, and the one-second timeouts keep that thread short.
     */
    private boolean isServerAlive() {
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Ports.serverUrl("/health")).openConnection();
            conn.setConnectTimeout(1000);
            conn.setReadTimeout(1000);
            int code = conn.getResponseCode();
            conn.disconnect();
            return code == 200;
        } catch (Exception e) { return false; }
    }

    // --- Log ------------------------------------------------------------

    private void appendLog(final String line) {
        // Worker threads can call this because the view work is posted to the UI thread; if the
        // layout has no log text view, lines are dropped.
        if (logText == null) return;
        runOnUiThread(new Runnable() { public void run() {
            if (logBox != null) logBox.setVisibility(android.view.View.VISIBLE);
            logText.append(line + "\n");
            // The scroll is posted so it runs after the appended text is laid out; scrolling at
            // once could stop short of the new line.
            if (logScroll != null) logScroll.post(new Runnable() { public void run() { logScroll.fullScroll(android.view.View.FOCUS_DOWN); }});
        }});
    }

    // --- Refresh ---------------------------------------------------------

    private void refreshAll() {
        // The package checks and the env flag are read synchronously. The server label is filled
        // in later by checkServerStatus's thread, and updateProgress runs its own health check, so
        // each refresh sends two probes.
        updateStatus(statusTermux, isInstalled("com.termux"), "X Termux", "V Termux");
        updateStatus(statusApi, isInstalled("com.termux.api"), "X Termux:API", "V Termux:API");
        updateStatus(statusBoot, isInstalled("com.termux.boot"), "X Termux:Boot", "V Termux:Boot");
        // The env status comes only from this preference, which is set by a successful deploy or
        // by a passing server check.
        boolean env = getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE).getBoolean("env_deployed", false);
        updateStatus(statusEnv, env, "X Окружение", "V Окружение");
        checkServerStatus();
        // The permissions step counts as done only when all-files access (always true below API
        // 30) and microphone permission are both held.
        boolean perms = hasAllFilesAccess() && hasAudioAccess();
        updateStatus(statusPermissions, perms, "X Разрешения", "V Разрешения");
        updateProgress();
    }

    /**
     * A null label is skipped, so a layout without a given status view does not crash the refresh.
     */
    private void updateStatus(TextView tv, boolean ok, String off, String on) {
        if (tv == null) return;
        tv.setText(ok ? on : off);
        tv.setTextColor(ok ? 0xFF4CAF50 : 0xFFE5484D);
    }

    // --- Install from F-Droid -------------------------------------------

    private void installFromFdroid(final String pkg, final String title) {
        // The dialog cannot be cancelled, so it stays up until the worker thread dismisses it on
        // success or on failure.
        final ProgressDialog pd = new ProgressDialog(this);
        pd.setTitle("Загрузка " + title);
        pd.setMessage("Скачиваю APK с F-Droid...");
        pd.setCancelable(false);
        pd.show();

        new Thread(new Runnable() {
            public void run() {
                try {
                    // Two requests: the F-Droid package API first returns the suggested version
                    // code, which then names the APK in the repo. For example, pkg com.termux with
                    // version code 118 gives the file com.termux_118.apk under the repo path.
                    java.net.URL api = new java.net.URL("https://f-droid.org/api/v1/packages/" + pkg);
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) api.openConnection();
                    conn.setRequestProperty("User-Agent", "TermuxAssistantAI");
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(20000);
                    java.io.BufferedReader br = new java.io.BufferedReader(new java.io.InputStreamReader(conn.getInputStream(), "UTF-8"));
                    StringBuilder json = new StringBuilder();
                    String line;
                    while ((line = br.readLine()) != null) json.append(line);
                    br.close();

                    org.json.JSONObject obj = new org.json.JSONObject(json.toString());
                    // A missing or zero suggestedVersionCode is treated as a failure, so the catch
                    // block offers the manual route.
                    int versionCode = obj.optInt("suggestedVersionCode", 0);
                    if (versionCode == 0) throw new Exception("F-Droid не вернул versionCode");

                    String apkUrl = "https://f-droid.org/repo/" + pkg + "_" + versionCode + ".apk";
                    // App-specific external storage needs no storage permission; the internal
                    // files dir is used when external storage is unavailable.
                    java.io.File dir = getExternalFilesDir(null);
                    if (dir == null) dir = getFilesDir();
                    // Dots become underscores in the local file name: com.termux.api at version 51
                    // is saved as com_termux_api_51.apk.
                    final java.io.File apkFile = new java.io.File(dir, pkg.replace('.', '_') + "_" + versionCode + ".apk");

                    java.net.URL apkUrlObj = new java.net.URL(apkUrl);
                    java.net.HttpURLConnection c = (java.net.HttpURLConnection) apkUrlObj.openConnection();
                    c.setRequestProperty("User-Agent", "TermuxAssistantAI");
                    c.setConnectTimeout(15000);
                    c.setReadTimeout(60000);
                    // try-with-resources closes both streams whether the copy succeeds or fails,
                    // and any error falls through to the failure dialog.
                    try (java.io.InputStream raw = c.getInputStream(); java.io.OutputStream os = new java.io.FileOutputStream(apkFile)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = raw.read(buf)) > 0) os.write(buf, 0, n);
                    }

                    final String path = apkFile.getAbsolutePath();
                    // The dialog is dismissed and the installer is started on the UI thread, since
                    // both touch the UI.
                    runOnUiThread(new Runnable() { public void run() { pd.dismiss(); installApk(path); }});

                } catch (final Exception e) {
                    // Every failure ends up here: network errors, HTTP error statuses
                    // (getInputStream throws on them), bad JSON or a missing version. The dialog
                    // shows the message and offers the package's F-Droid web page instead.
                    runOnUiThread(new Runnable() { public void run() {
                        pd.dismiss();
                        new AlertDialog.Builder(WelcomeActivity.this, R.style.AppDialog)
                            .setTitle("Не удалось скачать")
                            .setMessage(e.getMessage() + "\n\nОткрыть F-Droid вручную?")
                            .setPositiveButton("F-Droid", new android.content.DialogInterface.OnClickListener() {
                                public void onClick(android.content.DialogInterface d, int w) {
                                    try {
                                        startActivity(new android.content.Intent(android.content.Intent.ACTION_VIEW,
                                            android.net.Uri.parse("https://f-droid.org/packages/" + pkg + "/")));
                                    } catch (Exception ignore) {}
                                }})
                            .setNegativeButton("Отмена", null).show();
                    }});
                }
            }
        }).start();
    }

    private void installApk(String path) {
        try {
            android.content.Intent i = new android.content.Intent(android.content.Intent.ACTION_VIEW);
            // The absolute path is encoded as a single segment of a content URI under this app's
            // com.termux.assistant.user.apk authority, and FLAG_GRANT_READ_URI_PERMISSION lets the
            // installer read it. Any failure becomes a toast.
            android.net.Uri apkUri = android.net.Uri.parse("content://com.termux.assistant.user.apk/apk/" + android.net.Uri.encode(path));
            i.setDataAndType(apkUri, "application/vnd.android.package-archive");
            i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK | android.content.Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(i);
        } catch (Exception e) { toast("Не могу открыть установщик: " + e.getMessage()); }
    }

    /**
     * Does nothing if Termux has no launch intent, and launch errors are ignored.
     */
    private void launchTermux() {
        try {
            android.content.Intent i = getPackageManager().getLaunchIntentForPackage("com.termux");
            if (i != null) { i.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK); startActivity(i); }
        } catch (Exception ignore) {}
    }

    // --- Permissions -----------------------------------------------------

    private void requestPermissions() {
        // From API 30 on, all-files access can only be granted on a system settings screen, so the
        // method opens that screen and returns, and the microphone request waits for a later tap.
        // If the screen cannot be opened, the method falls through to the microphone check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && !hasAllFilesAccess()) {
            try {
                android.content.Intent i = new android.content.Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION);
                i.setData(android.net.Uri.parse("package:" + getPackageName()));
                startActivity(i);
                return;
            } catch (Exception ignore) {}
        }
        // Request code 1001 is not checked in the result callback, which refreshes whatever the
        // code is.
        if (!hasAudioAccess()) requestPermissions(new String[]{"android.permission.RECORD_AUDIO"}, 1001);
        else toast("Все разрешения уже выданы");
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] perms, int[] results) {
        super.onRequestPermissionsResult(code, perms, results);
        // Whatever the result covers, every step status and the progress bar are recomputed.
        refreshAll();
    }

    // --- Environment -----------------------------------------------------

    private void deployEnvironment() {
        // The copying, the Termux call and the polling all run on one worker thread; UI updates go
        // through toast and appendLog, which post to the main thread.
        toast("Разворачиваю скрипты...");
        new Thread(new Runnable() {
            public void run() {
                try {
                    // The assets are staged on shared storage so that the Termux shell, running as
                    // a separate app, can copy them from there into its own home.
                    File setupSrc = new File(sdDir() + "/setup");
                    if (!setupSrc.exists()) setupSrc.mkdirs();
                    int core = copyAssetDir("setup/bin-core", new File(setupSrc, "bin-core"));
                    int optional = copyAssetDir("setup/bin-optional", new File(setupSrc, "bin-optional"));
                    int owner = 0;
                    try {
                        // The owner folder is optional: it is copied only when its asset listing
                        // is non-empty, and listing or copy errors leave its count at 0. Config
                        // templates and docs are also best-effort, while a failure in core,
                        // optional or boot aborts to the outer catch.
                        String[] a = getAssets().list("setup/bin-owner");
                        if (a != null && a.length > 0) owner = copyAssetDir("setup/bin-owner", new File(setupSrc, "bin-owner"));
                    } catch (Exception ignore) {}
                    int boot = copyAssetDir("setup/boot", new File(setupSrc, "boot"));
                    int cfg = 0;
                    try { cfg = copyAssetDir("setup/config-templates", new File(setupSrc, "config-templates")); } catch (Exception ignore) {}
                    int docs = 0;
                    try { docs = copyAssetDir("setup/docs", new File(setupSrc, "docs")); } catch (Exception ignore) {}
                    // The total number of copied asset files, used in the log line and in the
                    // success and timeout toasts.
                    int total = core + optional + owner + boot + cfg + docs;

                    // The old log is deleted before starting, so the poll below cannot take a
                    // previous run's result for this one.
                    new File(sdDir() + "/deploy.log").delete();
                    // runInTermux returns false only when startService throws; in that case the
                    // clipboard fallback copies a shorter command and opens Termux so the user can
                    // paste it.
                    boolean ok = runInTermux();
                    if (!ok) {
                        fallbackToTermux();
                        runOnUiThread(new Runnable() { public void run() {
                            toast("Команда скопирована. В Termux: долгий тап → Вставить → Enter");
                        }});
                        return;
                    }

                    appendLog("> Разворачиваю окружение...");
                    appendLog("> Копирую " + total + " файлов");

                    // Wait for deploy.log (up to 90 seconds)
                    String deployLog = null;
                    // shown counts the log lines already examined, so each poll appends only new
                    // lines, and only lines starting with INFO:, ERROR: or OK: reach the visible
                    // log.
                    int shown = 0;
                    // Polls once a second for up to 90 tries and stops early when the script
                    // writes its OK:scripts= summary or any ERROR: line.
                    for (int i = 0; i < 90; i++) {
                        try { Thread.sleep(1000); } catch (Exception ignore) {}
                        deployLog = readDeployLog();
                        if (deployLog != null && !deployLog.isEmpty()) {
                            // Show status lines
                            String[] lns = deployLog.split("\n");
                            for (int k = shown; k < lns.length; k++) {
                                String ln = lns[k];
                                if (ln.startsWith("INFO:") || ln.startsWith("ERROR:") || ln.startsWith("OK:")) {
                                    appendLog(ln);
                                }
                            }
                            // Math.max keeps shown from moving backwards if a later read returns
                            // fewer lines.
                            shown = Math.max(shown, lns.length);
                        }
                        // Stop only when we see final result for install
                        if (deployLog != null && deployLog.contains("OK:scripts=")) break;
                        if (deployLog != null && deployLog.contains("ERROR:")) break;
                        // No final result yet; a timeout is reported without a log
                        deployLog = null;
                    }

                    // Success requires the OK:scripts= marker, and only then is env_deployed
                    // stored, which also feeds the progress count.
                    final boolean success = deployLog != null && deployLog.contains("OK:scripts=");
                    if (success) {
                        getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE).edit().putBoolean("env_deployed", true).apply();
                    }
                    final String log = deployLog;

                    // Outcomes on the UI thread: a success toast; a dialog for the
                    // no_sdcard_access error the script writes when Termux cannot see the setup
                    // folder; the start of any other log; or, after a timeout with no log kept, a
                    // toast with the file count.
                    runOnUiThread(new Runnable() { public void run() {
                        if (success) {
                            toast("Развёрнуто файлов: " + total);
                        } else if (log != null && log.contains("no_sdcard_access")) {
                            new AlertDialog.Builder(WelcomeActivity.this, R.style.AppDialog)
                                .setTitle("Нет доступа Termux к памяти")
                                .setMessage("Открой Termux и выполни:\n\ntermux-setup-storage\n\nПотом нажми «Развернуть окружение» снова.")
                                .setPositiveButton("Открыть Termux", new android.content.DialogInterface.OnClickListener() {
                                    public void onClick(android.content.DialogInterface d, int w) { launchTermux(); }})
                                .setNegativeButton("Позже", null).show();
                        } else if (log != null) {
                            // For example, a 200-character log is shown as its first 80
                            // characters.
                            toast("Результат: " + log.substring(0, Math.min(80, log.length())));
                        } else {
                            toast("Скрипты скопированы (" + total + " файлов)");
                        }
                        // Refreshing after every outcome makes the env status and progress match
                        // the stored flag.
                        refreshAll();
                    }});
                } catch (final Exception e) {
                    runOnUiThread(new Runnable() { public void run() { toast("Ошибка: " + e.getMessage()); }});
                }
            }
        }).start();
    }

    /**
     * Copies each entry of one asset folder flat into destDir, creating the folder if needed, and
     * makes each copy readable and executable for all users so the Termux shell can run it.
     * Returns the number of files copied; a null listing gives 0.
     */
    private int copyAssetDir(String assetPath, File destDir) throws IOException {
        if (!destDir.exists()) destDir.mkdirs();
        String[] files = getAssets().list(assetPath);
        if (files == null) return 0;
        int count = 0;
        for (String fname : files) {
            File out = new File(destDir, fname);
            try (InputStream is = getAssets().open(assetPath + "/" + fname); OutputStream os = new FileOutputStream(out)) {
                byte[] buf = new byte[8192]; int n;
                while ((n = is.read(buf)) > 0) os.write(buf, 0, n);
            }
            // The false argument applies the permission to everyone, not only the owner, which
            // lets the shell of another app execute the file.
            out.setExecutable(true, false);
            out.setReadable(true, false);
            count++;
        }
        return count;
    }

    /**
     * Sends Termux's RUN_COMMAND intent to its RunCommandService with bash -c and the deploy
     * script. It returns true as soon as the service start does not throw, not when the script
     * finishes; the result only comes back through deploy.log, since the whole brace group is
     * redirected into it.
     */
    private boolean runInTermux() {
        try {
            android.content.Intent ci = new android.content.Intent();
            ci.setClassName("com.termux", "com.termux.app.RunCommandService");
            ci.setAction("com.termux.RUN_COMMAND");
            ci.putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/bash");
            // Script steps: write ERROR:no_sdcard_access and stop if the setup folder is not
            // visible; copy the bins, boot scripts and docs into the Termux home; copy config
            // templates with cp -n so existing configs are kept; make the scripts executable;
            // install whichever of python, git, curl and termux-api has its command missing; then
            // write OK:scripts=N with the count of ~/bin entries, or an ERROR line if python3 is
            // still absent.
            String deployCmd = "{ mkdir -p ~/bin ~/.termux/boot ~/.cache ~/.config/ai-tasker 2>/dev/null; "
                + "if [ ! -d " + sdDir() + "/setup ]; then "
                + "  echo 'ERROR:no_sdcard_access'; exit 0; fi; "
                + "cp " + sdDir() + "/setup/bin-core/* ~/bin/ 2>/dev/null; "
                + "cp " + sdDir() + "/setup/bin-optional/* ~/bin/ 2>/dev/null; "
                + "if [ -d " + sdDir() + "/setup/bin-owner ]; then cp " + sdDir() + "/setup/bin-owner/* ~/bin/ 2>/dev/null; fi; "
                + "cp " + sdDir() + "/setup/boot/* ~/.termux/boot/ 2>/dev/null; "
                + "mkdir -p ~/" + cfgDir() + " ~/skills; "
                + "cp -n " + sdDir() + "/setup/config-templates/allowlist.json.example ~/" + cfgDir() + "/allowlist.json 2>/dev/null; "
                + "cp -n " + sdDir() + "/setup/config-templates/vk.json.example ~/" + cfgDir() + "/vk.json 2>/dev/null; "
                + "cp -n " + sdDir() + "/setup/config-templates/telegram.json.example ~/" + cfgDir() + "/telegram.json 2>/dev/null; "
                + "cp " + sdDir() + "/setup/docs/* ~/skills/ 2>/dev/null; "
                + "chmod +x ~/bin/* ~/.termux/boot/* 2>/dev/null; "
                + "NEEDED=''; for pkg in python git curl termux-api; do "
                + "  case $pkg in python) cmd=python3 ;; termux-api) cmd=termux-wake-lock ;; *) cmd=$pkg ;; esac; "
                + "  if ! command -v $cmd >/dev/null 2>&1; then NEEDED=\"$NEEDED $pkg\"; fi; done; "
                + "if [ -n \"$NEEDED\" ]; then "
                + "  echo \"INFO: устанавливаю:$NEEDED\"; "
                + "  pkg install -y $NEEDED > /dev/null 2>&1; fi; "
                + "if command -v python3 >/dev/null 2>&1; then "
                + "  N=$(ls ~/bin 2>/dev/null | wc -l); echo \"OK:scripts=$N\"; "
                + "else echo 'ERROR:python3 install failed'; fi; "
                + "} > " + sdDir() + "/deploy.log 2>&1";
            // -c makes bash run the string as a script, and the working directory is the Termux
            // home.
            ci.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{"-c", deployCmd});
            ci.putExtra("com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home");
            ci.putExtra("com.termux.RUN_COMMAND_BACKGROUND", false);
            startService(ci);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Returns the whole log with each line ending in \n and outer whitespace trimmed, or null if
     * the file is missing or cannot be read; an empty file gives an empty string, which the poll
     * treats the same as no log.
     */
    private String readDeployLog() {
        try {
            File f = new File(sdDir() + "/deploy.log");
            if (!f.exists()) return null;
            BufferedReader r = new BufferedReader(new FileReader(f));
            StringBuilder sb = new StringBuilder(); String ln;
            while ((ln = r.readLine()) != null) sb.append(ln).append("\n");
            r.close();
            return sb.toString().trim();
        } catch (Exception e) { return null; }
    }

    private void fallbackToTermux() {
        try {
            // The copies are chained with && so the command stops at the first failure. Unlike the
            // full script, it skips owner scripts, configs, docs and package installs.
            String cmd = "cp " + sdDir() + "/setup/bin-core/* ~/bin/ && cp " + sdDir() + "/setup/bin-optional/* ~/bin/ && cp " + sdDir() + "/setup/boot/* ~/.termux/boot/ && chmod +x ~/bin/* ~/.termux/boot/*";
            android.content.ClipboardManager cb = (android.content.ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
            cb.setPrimaryClip(android.content.ClipData.newPlainText("cmd", cmd));
        } catch (Exception ignore) {}
        launchTermux();
    }

    // --- Server ----------------------------------------------------------

    private void startServerAndCheck() {
        startServer();
        // The status check runs 3.5 seconds after the start request; a server that takes longer to
        // come up shows as down until the next refresh.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() { public void run() { checkServerStatus(); } }, 3500);
    }

    private void startServer() {
        // Probes /health first with 1.5-second timeouts and, if it answers 200, returns after a
        // toast, so a second server is not started.
        boolean alreadyRunning = false;
        try {
            java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Ports.serverUrl("/health")).openConnection();
            conn.setConnectTimeout(1500); conn.setReadTimeout(1500);
            alreadyRunning = conn.getResponseCode() == 200;
            conn.disconnect();
        } catch (Exception ignore) {}

        if (alreadyRunning) { toast("Сервер уже работает"); return; }

        toast("Запускаю сервер в Termux...");
        try {
            android.content.Intent ci = new android.content.Intent();
            ci.setClassName("com.termux", "com.termux.app.RunCommandService");
            ci.setAction("com.termux.RUN_COMMAND");
            ci.putExtra("com.termux.RUN_COMMAND_PATH", "/data/data/com.termux/files/usr/bin/bash");
            // The script names and the log path follow Ports.isUser(), as the storage folders do.
            String serverScript = Ports.isUser() ? "ai-tasker-server-user" : "ai-tasker-server";
            String watchdogScript = Ports.isUser() ? "ai-server-watchdog-user" : "ai-server-watchdog";
            String logFile = Ports.isUser() ? "~/.cache/ai-tasker-user/server.out" : "~/.cache/ai-tasker-server.out";
            // Both the server and the watchdog are started with nohup and &, so they keep running
            // after the bash -c session ends; server output is appended to the log file, and
            // watchdog output is discarded.
            ci.putExtra("com.termux.RUN_COMMAND_ARGUMENTS", new String[]{"-c", "mkdir -p ~/.cache/ai-tasker-user && cd ~ && nohup ~/bin/" + serverScript + " >> " + logFile + " 2>&1 & nohup ~/bin/" + watchdogScript + " >/dev/null 2>&1 & echo started"});
            ci.putExtra("com.termux.RUN_COMMAND_WORKDIR", "/data/data/com.termux/files/home");
            ci.putExtra("com.termux.RUN_COMMAND_BACKGROUND", false);
            startService(ci);
        } catch (Exception e) { toast("Termux недоступен: " + e.getMessage()); }
    }

    private void checkServerStatus() {
        // The health check runs on a new thread with 3-second timeouts, and the label is then
        // updated on the UI thread.
        new Thread(new Runnable() {
            public void run() {
                boolean alive = false;
                try {
                    java.net.HttpURLConnection conn = (java.net.HttpURLConnection) new java.net.URL(Ports.serverUrl("/health")).openConnection();
                    conn.setConnectTimeout(3000); conn.setReadTimeout(3000);
                    alive = conn.getResponseCode() == 200; conn.disconnect();
                } catch (Exception ignore) {}
                final boolean ok = alive;
                runOnUiThread(new Runnable() { public void run() {
                    updateStatus(statusServer, ok, "X Сервер (нажми Запустить)", "V Сервер " + Ports.server());
                    // A live server also stores env_deployed and turns the env status on, so that
                    // step can count as done even when the deploy poll never saw its marker.
                    if (ok) {
                        getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE).edit().putBoolean("env_deployed", true).apply();
                        updateStatus(statusEnv, true, "X Окружение", "V Окружение");
                    }
                }});
            }
        }).start();
    }

    private boolean isInstalled(String pkg) {
        // Any lookup failure, including NameNotFoundException, counts as not installed.
        try { getPackageManager().getPackageInfo(pkg, 0); return true; }
        catch (Throwable t) { return false; }
    }

    private boolean hasAllFilesAccess() {
        // Below API 30 this permission does not exist, so the check passes; errors count as not
        // granted.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) return true;
        try { return Environment.isExternalStorageManager(); } catch (Throwable t) { return false; }
    }

    private boolean hasAudioAccess() {
        try { return checkSelfPermission(android.Manifest.permission.RECORD_AUDIO)
            == android.content.pm.PackageManager.PERMISSION_GRANTED; }
        catch (Throwable t) { return false; }
    }

    private void finishWizard() {
        try { Speak.say(this, "done"); } catch (Throwable ignore) {}
        // welcome_done is stored before leaving. CLEAR_TOP with NEW_TASK brings MainActivity
        // forward, and finish removes the wizard from the back stack.
        getSharedPreferences("app_prefs", android.content.Context.MODE_PRIVATE).edit().putBoolean("welcome_done", true).apply();
        Intent intent = new Intent(this, MainActivity.class);
        intent.addFlags(android.content.Intent.FLAG_ACTIVITY_CLEAR_TOP | android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent); finish();
    }
}
