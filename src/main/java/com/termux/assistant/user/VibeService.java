/*
 * Runs a foreground service that keeps a chat web page open in a nearly transparent overlay
 * WebView and exposes a loopback-only HTTP control server. onCreate sets the WebView data
 * directory suffix, goes foreground, takes a partial wake lock, then posts WebView creation to the
 * main looper and starts the accept loop on its own thread. Each connection gets a new thread that
 * parses one request, hands page work to the main looper through VibeWebBridge and waits up to
 * five seconds for the callback, then writes one JSON reply and closes. The /ask, /answer and
 * /ask-result routes share two static maps keyed by question id, and the last chat URL is kept in
 * a file so a restarted service reopens it.
 */
package com.termux.assistant.user;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Фоновый сервис Vibe: держит невидимый WebView с DeepSeek,
 * принимает команды по локальному HTTP, шлёт уведомления.
 */
public class VibeService extends Service {

    /**
     * Logcat tag; flog also appends every message to LOG_FILE.
     */
    private static final String TAG = "VibeService";
    /**
     * Bound on the server thread and closed in onDestroy; closing it makes the blocked accept
     * throw, which is what ends the accept loop.
     */
    private ServerSocket httpServer;

    /**
     * Fixed at class load from Ports.vibe(); used both for the bind and for the text of the
     * foreground notification.
     */
    private static final int HTTP_PORT = Ports.vibe();
    /**
     * Chosen button per question id. It is static, so entries outlive a single service instance
     * within the process. /answer writes it, /ask-result reads and removes, /ask drops a stale
     * entry, /answer-clear empties it. A concurrent map because each request runs on its own
     * thread.
     */
    private static final java.util.Map<String,String> askAnswers = new java.util.concurrent.ConcurrentHashMap<String,String>();
    /**
     * Expected cmd_sha per question id. /ask stores one only when cmd_sha is non-empty, and
     * /answer removes it once it accepts a choice.
     */
    private static final java.util.Map<String,String> askSha      = new java.util.concurrent.ConcurrentHashMap<String,String>();
    /**
     * Volatile so the accept loop sees the false written by onDestroy; the loop only checks it
     * between accepts.
     */
    private volatile boolean httpRunning = false;
    /**
     * Created and used only on the main thread through posted runnables; null until the posted
     * creation runs, and nulled again in onDestroy.
     */
    private WebView webView;
    /**
     * The same params object is mutated by setDebugVisible and reapplied, switching between the
     * hidden and the visible layout.
     */
    private WindowManager.LayoutParams currentLp;
    private static final String CHANNEL_ID = "vibe_service";
    /**
     * Notification id passed to startForeground for the ongoing status notification.
     */
    private static final int NOTIF_ID = 8801;
    private static final String LOG_FILE = "/sdcard/ai-tasker-user/logs/vibe.log";
    /**
     * Holds a single line, the last URL containing "/a/chat/s/"; read when the WebView is created
     * and by /chaturl, deleted by /chaturl/clear.
     */
    private static final String CHAT_URL_FILE = "/sdcard/ai-tasker-user/vibe-chat-url.txt";
    /**
     * Set true once a finished page URL contains the chat host and never reset to false; /send
     * refuses to run until then and /status reports it.
     */
    private volatile boolean pageLoaded = false;
    private WindowManager windowManager;
    /**
     * Partial wake lock held from onCreate until onDestroy.
     */
    private PowerManager.WakeLock wakeLock;

    /** Логирование: Log + файл */
    private void flog(String m) {
        // Logcat gets the message first, so it is still recorded when the file append fails; every
        // file error is swallowed.
        Log.i(TAG, m);
        try {
            File d = new File("/sdcard/ai-tasker-user/logs");
            // Checked on each call, so the log directory is recreated if it was removed while the
            // service runs.
            if (!d.exists()) d.mkdirs();
            // Append mode; the file is opened and closed per message, each line prefixed with a
            // millisecond timestamp formatted in the US locale.
            FileWriter fw = new FileWriter(LOG_FILE, true);
            fw.write(new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date()) + " " + m + "\n");
            fw.close();
        } catch (Throwable ignored) {}
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; all control goes through the HTTP server.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Отдельный каталог данных WebView для этого сервиса
        try {
            // setDataDirectorySuffix exists from API 28 and must run before any WebView is created
            // in the process, which is why it is the first step in onCreate; the suffix depends on
            // Ports.isUser().
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                android.webkit.WebView.setDataDirectorySuffix(Ports.isUser() ? "vibe-user" : "vibe");
            }
        } catch (Throwable e) { flog("setDataDirectorySuffix err: " + e); }
        flog("onCreate");

        // A service started in the foreground must call startForeground promptly, so it comes
        // before the wake lock and WebView setup.
        startForeground(NOTIF_ID, buildNotification());

        // WakeLock — держим CPU активным
        try {
            PowerManager pm = (PowerManager) getSystemService(POWER_SERVICE);
            if (pm != null) {
                wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VibeService::wake");
                // Not reference counted, so the single release in onDestroy frees it regardless of
                // how many acquires happened.
                wakeLock.setReferenceCounted(false);
                // Acquired with no timeout, so the CPU stays awake until onDestroy releases it.
                wakeLock.acquire();
                flog("wakeLock acquired");
            }
        } catch (Throwable e) {
            flog("wakeLock fail: " + e);
        }

        // Only posts the creation to the main looper and returns at once. Runnables posted later
        // to the same looper run after it, so bridge calls from HTTP handlers run after the
        // creation attempt has finished.
        createWebView();
        // The server starts right away, so requests can arrive before the page has loaded; /send
        // checks pageLoaded for that reason.
        startHttpServer();
    }

    private Notification buildNotification() {
        // On API 26+ a builder with a channel id needs that channel registered, so the
        // minimum-importance channel is created before building.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    CHANNEL_ID, "Vibe Service", NotificationManager.IMPORTANCE_MIN);
            NotificationManager nm = getSystemService(NotificationManager.class);
            if (nm != null) nm.createNotificationChannel(channel);
        }
        Notification.Builder b;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            b = new Notification.Builder(this, CHANNEL_ID);
        } else {
            // Pre-26 devices have no channels and use the channel-less builder.
            b = new Notification.Builder(this);
        }
        b.setContentTitle("Vibe работает");
        b.setContentText("HTTP 127.0.0.1:" + HTTP_PORT);
        b.setSmallIcon(android.R.drawable.ic_menu_compass);
        // Ongoing, so the user cannot swipe the foreground notification away.
        b.setOngoing(true);
        return b.build();
    }

    private void createWebView() {
        // WebView must be created and used on the UI thread, so everything here runs in a runnable
        // on the main looper; any failure is only logged, which can leave webView null or
        // unattached.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    webView = new WebView(VibeService.this);
                    // JavaScript and DOM storage are enabled for the loaded page and for the
                    // script work done through VibeWebBridge on this view.
                    webView.getSettings().setJavaScriptEnabled(true);
                    webView.getSettings().setDomStorageEnabled(true);
                    // A fixed mobile user agent string is sent with every request made by this
                    // view.
                    webView.getSettings().setUserAgentString(
                            "Mozilla/5.0 (Linux; Android 14; RMX3630) AppleWebKit/537.36 " +
                            "(KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36");

                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onPageFinished(WebView view, String url) {
                            // Every finished load is logged and passed to saveChatUrl; only URLs
                            // containing the chat host mark the page as loaded.
                            flog("onPageFinished: " + url);
                            if (url != null && url.contains("chat.deepseek.com")) {
                                pageLoaded = true;
                            }
                            saveChatUrl(url);
                        }

                        @Override
                        public void doUpdateVisitedHistory(WebView view, String url, boolean isReload) {
                            saveChatUrl(url);
                        }
                    });

                    // Невидимый WebView: полноразмерное окно с alpha ~0
                    windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
                    // TYPE_APPLICATION_OVERLAY is required from API 26; older releases use
                    // TYPE_PHONE. Both need the overlay permission to be granted.
                    int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                            : WindowManager.LayoutParams.TYPE_PHONE;

                    // A 1200x2400 window that is neither touchable nor focusable, so touches and
                    // key input pass to whatever is underneath; the translucent format lets the
                    // alpha take effect.
                    WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                            1200, 2400, type,
                            WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                            WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE |
                            WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                            PixelFormat.TRANSLUCENT);
                    lp.gravity = Gravity.TOP | Gravity.START;
                    lp.x = 0;
                    lp.y = 0;
                    // Near-zero alpha makes the window practically invisible while it stays
                    // attached at full size.
                    lp.alpha = 0.01f;
                    // Kept so setDebugVisible can change and reapply the layout later.
                    currentLp = lp;
                    // addView throws when the overlay window cannot be added; the outer catch logs
                    // it and the rest of the setup, including the page load, is skipped.
                    windowManager.addView(webView, lp);
                    flog("WebView added to WindowManager");

                    // Загружаем последний чат если есть, иначе дефолт
                    String loadUrl = "https://chat.deepseek.com/";
                    try {
                        File urlFile = new File(CHAT_URL_FILE);
                        if (urlFile.exists() && urlFile.length() > 0) {
                            BufferedReader br = new BufferedReader(new FileReader(urlFile));
                            String saved = br.readLine();
                            br.close();
                            // Only the first line is read, and it is accepted only with the same
                            // "/a/chat/s/" filter that saveChatUrl applies when writing.
                            if (saved != null && saved.contains("/a/chat/s/")) {
                                loadUrl = saved;
                                flog("restoring chat url: " + loadUrl);
                            }
                        }
                    } catch (Exception e) { flog("restore err: " + e); }
                    // loadUrl is asynchronous; pageLoaded flips later in onPageFinished.
                    webView.loadUrl(loadUrl);
                    flog("loadUrl sent: " + loadUrl);
                } catch (Throwable e) {
                    flog("createWebView failed: " + e);
                }
            }
        });
    }

    /** Показать/скрыть WebView для отладки */
    private void setDebugVisible(final boolean visible) {
        // Posted to the main looper because window and view changes must happen there; it does
        // nothing when creation has not finished or failed.
        new Handler(getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                try {
                    if (currentLp == null || windowManager == null || webView == null) return;
                    if (visible) {
                        // Visible mode: offset 30,200, 1020x2000, fully opaque, and the flags drop
                        // NOT_TOUCHABLE and NOT_FOCUSABLE so the page can be used directly.
                        currentLp.x = 30;
                        currentLp.y = 200;
                        currentLp.width = 1020;
                        currentLp.height = 2000;
                        currentLp.alpha = 1.0f;
                        currentLp.flags = WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN |
                                          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL;
                        // Called inside the same main-thread runnable, so the close button's
                        // addView also happens on the main thread.
                        showCloseButton();
                    } else {
                        // The close button is removed first, before the WebView window shrinks
                        // back to hidden mode.
                        hideCloseButton();
                        currentLp.x = 0;
                        currentLp.y = 0;
                        // Hidden mode: back to the top-left corner at 1080x2400 with near-zero
                        // alpha.
                        currentLp.width = 1080;
                        currentLp.height = 2400;
                        currentLp.alpha = 0.01f;
                        // Restores the non-touchable, non-focusable flags so input goes to the
                        // apps underneath again.
                        currentLp.flags = WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                                          WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                                          WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;
                    }
                    // Reapplies the mutated params; it throws if the view is not attached, and
                    // that error is logged.
                    windowManager.updateViewLayout(webView, currentLp);
                    flog("debug visible=" + visible);
                } catch (Throwable e) {
                    flog("debug err: " + e);
                }
            }
        });
    }

    /** Кнопка закрыть debug — overlay поверх WebView */
    private TextView debugCloseBtn;
    private WindowManager.LayoutParams debugCloseLp;

    private void showCloseButton() {
        try {
            // The guard stops a second close button from being added when debug mode is turned on
            // twice.
            if (debugCloseBtn != null) return;
            debugCloseBtn = new TextView(this);
            debugCloseBtn.setText("✕ Закрыть");
            debugCloseBtn.setTextSize(14);
            debugCloseBtn.setTextColor(Color.WHITE);
            debugCloseBtn.setPadding(30, 20, 30, 20);

            // Rounded rectangle background with a white 4px outline and a semi-transparent fill.
            GradientDrawable bg = new GradientDrawable();
            bg.setShape(GradientDrawable.RECTANGLE);
            bg.setCornerRadius(40);
            bg.setColor(0xCCDC2626);
            bg.setStroke(4, Color.WHITE);
            debugCloseBtn.setBackground(bg);
            debugCloseBtn.setClickable(true);

            // A tap switches debug mode off, which also removes this button through
            // hideCloseButton.
            debugCloseBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setDebugVisible(false);
                }
            });

            int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                    ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                    : WindowManager.LayoutParams.TYPE_PHONE;

            // Wrap-content window without NOT_TOUCHABLE, so it receives taps while still leaving
            // key focus elsewhere.
            debugCloseLp = new WindowManager.LayoutParams(
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    WindowManager.LayoutParams.WRAP_CONTENT,
                    type,
                    WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL |
                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                    PixelFormat.TRANSLUCENT);
            // With END gravity, x is measured from the right edge, so the button sits 20px from
            // the right and 80px from the top.
            debugCloseLp.gravity = Gravity.TOP | Gravity.END;
            debugCloseLp.x = 20;
            debugCloseLp.y = 80;
            windowManager.addView(debugCloseBtn, debugCloseLp);
            flog("close button added");
        } catch (Throwable e) {
            flog("close btn err: " + e);
        }
    }

    /**
     * Removal errors are swallowed and both fields are always cleared, so the next show builds a
     * fresh button; with no button it only resets the fields.
     */
    private void hideCloseButton() {
        try {
            if (debugCloseBtn != null && windowManager != null) {
                windowManager.removeView(debugCloseBtn);
            }
        } catch (Throwable ignored) {}
        debugCloseBtn = null;
        debugCloseLp = null;
    }

    /** Сохранить URL чата */
    private void saveChatUrl(String url) {
        // Called from the WebViewClient callbacks on the main thread; null URLs and anything that
        // is not a chat URL are ignored.
        if (url == null) return;
        if (!url.contains("/a/chat/s/")) return; // только URL чата
        try {
            String old = "";
            File f = new File(CHAT_URL_FILE);
            // old becomes null when the file is empty; url.equals(null) is false, so the URL is
            // written in that case.
            if (f.exists()) { BufferedReader r = new BufferedReader(new FileReader(f)); old = r.readLine(); r.close(); }
            // Writes only when the URL differs from the stored one, so repeated callbacks for the
            // same chat do not rewrite the file; the writer truncates, keeping a single line.
            if (!url.equals(old)) {
                FileWriter w = new FileWriter(CHAT_URL_FILE);
                w.write(url);
                w.close();
                flog("saved chat url: " + url);
            }
        } catch (Exception e) { flog("saveChatUrl err: " + e); }
    }

    /** Показать нативное уведомление */
    private void showNotify(final String title, final String text) {
        try {
            // Registering an existing channel id again leaves its importance unchanged, so calling
            // this each time only creates the high-importance channel once.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationChannel ch = new NotificationChannel(
                        "vibe_notify_high", "Vibe (важное)", NotificationManager.IMPORTANCE_HIGH);
                ch.enableVibration(true);
                NotificationManager nmCh = getSystemService(NotificationManager.class);
                if (nmCh != null) nmCh.createNotificationChannel(ch);
            }
            Notification.Builder b;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                b = new Notification.Builder(this, "vibe_notify_high");
            } else {
                b = new Notification.Builder(this);
            }
            // Если это вопрос — ведём в VibeActivity (окно), иначе в MainActivity
            boolean isAskNotify = title != null && title.contains("вмешательств");
            Intent tapIntent;
            if (isAskNotify) {
                tapIntent = new Intent(this, VibeActivity.class);
            } else {
                tapIntent = new Intent(this, MainActivity.class);
            }
            // NEW_TASK is required when an activity is started from a service context.
            tapIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // API 31+ requires an explicit mutability flag. With fixed request code 2 and
            // UPDATE_CURRENT, pending intents for the same target activity are reused and updated
            // rather than stacked.
            int flags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
            PendingIntent pi = PendingIntent.getActivity(this, 2, tapIntent, flags);

            // Action button "Открыть Vibe" — пользователь тапает прямо в шторке
            if (isAskNotify) {
                b.addAction(android.R.drawable.ic_menu_send, "Открыть Vibe", pi);
            }

            b.setSmallIcon(android.R.drawable.ic_dialog_info);
            // BigText — полный текст в развёрнутом уведомлении
            b.setContentTitle(title);
            b.setContentText(text);
            b.setStyle(new Notification.BigTextStyle().bigText(text));
            b.setContentIntent(pi);
            b.setAutoCancel(true);
            // On API 26+ sound, vibration and lights come from the channel settings; these
            // defaults and the priority below apply to older releases.
            b.setDefaults(Notification.DEFAULT_ALL); // звук, вибрация, индикатор
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) b.setPriority(Notification.PRIORITY_HIGH);

            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            // The id is the low 16 bits of the current time, so separate calls usually add new
            // notifications instead of replacing one; two calls exactly 65536 ms apart get the
            // same id, and the second replaces the first.
            if (nm != null) nm.notify((int) (System.currentTimeMillis() & 0xFFFF), b.build());
            flog("notify shown: " + title);
        } catch (Throwable e) {
            flog("notify err: " + e);
        }
    }

    /** Установка APK через стандартный Android installer (без root, после подтверждения юзера) */

private void installApk(String path) {
    // Runs on the HTTP client thread; an empty or missing path is only logged and the method
    // returns.
    try {
        if (path == null || path.isEmpty()) {
            flog("install: empty path");
            return;
        }
        File f = new File(path);
        if (!f.exists()) {
            flog("install: not found: " + path);
            return;
        }
        // RuStore-сборка: только ручная установка через файловый менеджер
        if (BuildTarget.isRuStore(this)) {
            flog("install: rustore build, manual install only");
            // The toast is posted to the main looper because a toast needs a looper thread to
            // show; this branch never opens the installer.
            new Handler(getMainLooper()).post(new Runnable() { public void run() {
                android.widget.Toast.makeText(VibeService.this,
                    "APK готов: " + path + "\n\nОткрой файл через файловый менеджер, чтобы установить.",
                    android.widget.Toast.LENGTH_LONG).show();
            }});
            return;
        }

        // На Android 8+ нужно разрешение REQUEST_INSTALL_PACKAGES
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Without the install permission, the per-app settings screen is opened and the method
            // returns; the install has to be requested again once the permission is granted.
            if (!getPackageManager().canRequestPackageInstalls()) {
                flog("install: no permission, opening settings");
                Intent s = new Intent(android.provider.Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:" + getPackageName()));
                s.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(s);
                return;
            }
        }

        // content:// URI через провайдер приложения; установщику выдаётся право на чтение
        Uri apkUri = Uri.parse("content://com.termux.assistant.user.apk/apk/" + java.net.URLEncoder.encode(path, "UTF-8"));
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setDataAndType(apkUri, "application/vnd.android.package-archive");
        // The read grant lets the installer open the content URI; NEW_TASK is needed because the
        // activity is started from a service.
        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivity(i);
        flog("install: opened installer for " + path);
    } catch (Throwable e) {
        flog("install err: " + e);
    }
}


    /** Запустить локальный HTTP сервер для управления */
private void startHttpServer() {
        // The flag is set before the thread starts, so the loop's first check sees true.
        httpRunning = true;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Backlog 4, bound to the loopback address, so only processes on the device
                    // can connect.
                    httpServer = new ServerSocket(HTTP_PORT, 4, InetAddress.getByName("127.0.0.1"));
                    flog("HTTP server listening on 127.0.0.1:" + HTTP_PORT);
                    while (httpRunning) {
                        // accept blocks until a client connects; each connection gets its own new
                        // thread with no pool and no limit on how many run at once.
                        final Socket cli = httpServer.accept();
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                handleClient(cli);
                            }
                        }).start();
                    }
                } catch (Throwable e) {
                    // Reached when the bind fails, for example when the port is already in use,
                    // and when onDestroy closes the socket under a blocked accept.
                    flog("HTTP server error: " + e);
                }
            }
        }).start();
    }

    /**
     * Простой GET/POST HTTP — первая строка "GET /path HTTP/1.1", Content-Length и тело запроса
     */
    private void handleClient(Socket socket) {
        try {
            java.io.InputStream in = socket.getInputStream();
            // Читаем до \r\n\r\n (заголовки полностью)
            java.io.ByteArrayOutputStream hdrBuf = new java.io.ByteArrayOutputStream();
            // The last three bytes before b form a sliding window used to spot the CRLFCRLF
            // sequence.
            int b, prev=0, prev2=0, prev3=0;
            while ((b = in.read()) != -1) {
                hdrBuf.write(b);
                // Проверяем конец заголовков: \r\n\r\n
                if (prev3=='\r' && prev2=='\n' && prev=='\r' && b=='\n') break;
                // Stops reading after 16384 header bytes and parses whatever was collected.
                if (hdrBuf.size() > 16384) break;
                prev3=prev2; prev2=prev; prev=b;
            }
            String headers = new String(hdrBuf.toByteArray(), "UTF-8");
            String line = headers.split("\r\n", 2)[0];
            // An empty request line, such as from a client that connected and closed, closes the
            // socket with no reply.
            if (line == null || line.isEmpty()) { socket.close(); return; }

            // Парсим Content-Length для POST
            int contentLen = 0;
            for (String hl : headers.split("\r\n")) {
                // Case-insensitive match; substring(15) skips the 15 characters of
                // "content-length:". An unparsable value leaves the length unchanged, and if the
                // header appears more than once, the last valid value wins.
                if (hl.toLowerCase().startsWith("content-length:")) {
                    try { contentLen = Integer.parseInt(hl.substring(15).trim()); } catch (Throwable ignored) {}
                }
            }
            String postBody = "";
            if (contentLen > 0) {
                // The loop stops early at end of stream, so off can be less than contentLen, and
                // only the bytes received are decoded.
                byte[] bodyB = new byte[contentLen];
                int off = 0, rd;
                while (off < contentLen && (rd = in.read(bodyB, off, contentLen - off)) > 0) off += rd;
                postBody = new String(bodyB, 0, off, "UTF-8");
            }

            // The request target is the second space-separated token; a request line without one
            // throws here and the connection is closed without a reply.
            String path = line.split(" ")[1];
            // Отделим GET-параметры
            String query = "";
            int qIdx = path.indexOf('?');
            // Splits at the first '?': "/js?code=1%2B1" gives path "/js" and query "code=1%2B1".
            if (qIdx >= 0) { query = path.substring(qIdx + 1); path = path.substring(0, qIdx); }
            // Logs the method, the path and at most the first 80 characters of the body.
            flog("HTTP " + line.split(" ")[0] + " " + path + " body=" + postBody.substring(0, Math.min(80, postBody.length())));

            String resp;
            if ("/js".equals(path)) {
                int ci = query.indexOf("code=");
                // Takes everything after the first "code=" as the code, including any later
                // &-pairs, then URL-decodes it; "code=1%2B1" becomes "1+1", while a raw '+' would
                // decode to a space.
                String code = ci >= 0 ? java.net.URLDecoder.decode(query.substring(ci+5), "UTF-8") : "";
                // Result slot, completion flag and monitor shared with the bridge callback, which
                // runs on the main thread and notifies the waiting client thread.
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                final Handler h = new Handler(getMainLooper());
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        VibeWebBridge.runJs(webView, code, new VibeWebBridge.Cb() {
                            @Override public void onResult(String result) {
                                synchronized(lock){ out[0]=result; done[0]=true; lock.notifyAll(); }
                            }
                        });
                    }
                });
                synchronized(lock){
                    // Waits at most 5000 ms in 200 ms slices and ignores interrupts; on timeout
                    // out[0] stays null, esc turns it into "", and the reply is {"js":""}.
                    long deadline = System.currentTimeMillis()+5000;
                    while(!done[0] && System.currentTimeMillis()<deadline){
                        try{lock.wait(200);}catch(InterruptedException e){}
                    }
                }
                resp = "{\"js\":\"" + esc(out[0]) + "\"}";
            } else if ("/chaturl".equals(path)) {
                // GET chaturl → вернуть сохранённый URL чата
                try {
                    File f = new File(CHAT_URL_FILE);
                    String url = "";
                    // Returns the first line of the saved file, or an empty string when the file
                    // is missing or empty.
                    if (f.exists()) { BufferedReader br = new BufferedReader(new FileReader(f)); url = br.readLine(); br.close(); }
                    resp = "{\"chaturl\":\"" + esc(url == null ? "" : url) + "\"}";
                } catch (Exception e) { resp = "{\"err\":\"" + esc(String.valueOf(e)) + "\"}"; }
            } else if ("/chaturl/clear".equals(path)) {
                // The result of delete is ignored; the reply says cleared even when no file
                // existed.
                try { new File(CHAT_URL_FILE).delete(); } catch (Exception e) {}
                resp = "{\"cleared\":true}";
            } else if ("/reload".equals(path)) {
                // Принудительная перезагрузка страницы в WebView
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                // Same post-and-wait pattern as /js, including the 5000 ms limit; the bridge
                // result is returned under the "reload" key.
                new Handler(getMainLooper()).post(new Runnable() { public void run() {
                    VibeWebBridge.reloadPage(webView, new VibeWebBridge.Cb() {
                        @Override public void onResult(String r) { synchronized(lock){ out[0]=r; done[0]=true; lock.notifyAll(); } }
                    });
                }});
                synchronized(lock){ long d=System.currentTimeMillis()+5000; while(!done[0]&&System.currentTimeMillis()<d){ try{lock.wait(200);}catch(InterruptedException e){} } }
                resp = "{\"reload\":\"" + esc(out[0]) + "\"}";
            } else if ("/cancel".equals(path)) {
                // Нажать кнопку отмены в DOM
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                // Same post-and-wait pattern; the result is returned under "cancel".
                new Handler(getMainLooper()).post(new Runnable() { public void run() {
                    VibeWebBridge.clickCancel(webView, new VibeWebBridge.Cb() {
                        @Override public void onResult(String r) { synchronized(lock){ out[0]=r; done[0]=true; lock.notifyAll(); } }
                    });
                }});
                synchronized(lock){ long d=System.currentTimeMillis()+5000; while(!done[0]&&System.currentTimeMillis()<d){ try{lock.wait(200);}catch(InterruptedException e){} } }
                resp = "{\"cancel\":\"" + esc(out[0]) + "\"}";
            } else if ("/deepthink/off".equals(path)) {
                // Выключить DeepThink
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                // Same post-and-wait pattern; the result is returned under "deepthink".
                new Handler(getMainLooper()).post(new Runnable() { public void run() {
                    VibeWebBridge.disableDeepThink(webView, new VibeWebBridge.Cb() {
                        @Override public void onResult(String r) { synchronized(lock){ out[0]=r; done[0]=true; lock.notifyAll(); } }
                    });
                }});
                synchronized(lock){ long d=System.currentTimeMillis()+5000; while(!done[0]&&System.currentTimeMillis()<d){ try{lock.wait(200);}catch(InterruptedException e){} } }
                resp = "{\"deepthink\":\"" + esc(out[0]) + "\"}";
            } else if ("/domprobe".equals(path)) {
                // Диагностика DOM
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                // Same post-and-wait pattern; the result is returned under "dom".
                new Handler(getMainLooper()).post(new Runnable() { public void run() {
                    VibeWebBridge.domProbe(webView, new VibeWebBridge.Cb() {
                        @Override public void onResult(String r) { synchronized(lock){ out[0]=r; done[0]=true; lock.notifyAll(); } }
                    });
                }});
                synchronized(lock){ long d=System.currentTimeMillis()+5000; while(!done[0]&&System.currentTimeMillis()<d){ try{lock.wait(200);}catch(InterruptedException e){} } }
                resp = "{\"dom\":\"" + esc(out[0]) + "\"}";
            } else if ("/dombtns".equals(path)) {
                // Список кнопок в DOM
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                // Same post-and-wait pattern; the result is returned under "btns".
                new Handler(getMainLooper()).post(new Runnable() { public void run() {
                    VibeWebBridge.domButtons(webView, new VibeWebBridge.Cb() {
                        @Override public void onResult(String r) { synchronized(lock){ out[0]=r; done[0]=true; lock.notifyAll(); } }
                    });
                }});
                synchronized(lock){ long d=System.currentTimeMillis()+5000; while(!done[0]&&System.currentTimeMillis()<d){ try{lock.wait(200);}catch(InterruptedException e){} } }
                resp = "{\"btns\":\"" + esc(out[0]) + "\"}";
            } else if ("/stopped".equals(path)) {
                // Проверить, остановлен ли ответ на странице
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                // Same post-and-wait pattern; the result is returned under "stopped".
                new Handler(getMainLooper()).post(new Runnable() { public void run() {
                    VibeWebBridge.isStopped(webView, new VibeWebBridge.Cb() {
                        @Override public void onResult(String r) { synchronized(lock){ out[0]=r; done[0]=true; lock.notifyAll(); } }
                    });
                }});
                synchronized(lock){ long d=System.currentTimeMillis()+5000; while(!done[0]&&System.currentTimeMillis()<d){ try{lock.wait(200);}catch(InterruptedException e){} } }
                resp = "{\"stopped\":\"" + esc(out[0]) + "\"}";
            } else if ("/install-apk".equals(path)) {
                // POST с JSON {"path":"/sdcard/.../Vibe.apk"} → открыть стандартный Android installer
                // Юзер сам нажимает "Установить" на системном экране (без root)
                String apkPath = "";
                try {
                    // The "path" field of a JSON body is tried first; invalid JSON is ignored
                    // here.
                    org.json.JSONObject jo = new org.json.JSONObject(postBody);
                    apkPath = jo.optString("path", "");
                } catch (Throwable ignored) {}
                // Fallback: тело приходит как чистая строка пути
                if (apkPath == null || apkPath.isEmpty()) {
                    // Fallback when no JSON path was found: a JSON body may carry "path" or "apk",
                    // and a bare body counts only if it starts with '/'. For example, the body
                    // "/sdcard/x.apk" fails JSON parsing and is then taken as the path.
                    String raw = postBody.trim();
                    if (raw.startsWith("{")) {
                        try { org.json.JSONObject j2 = new org.json.JSONObject(raw);
                              raw = j2.optString("path", j2.optString("apk", raw)); } catch(Throwable ig){}
                    }
                    if (raw.startsWith("/")) apkPath = raw;
                }
                flog("install-apk: body=" + postBody + " path=" + apkPath);
                // The reply is always ok; whether the installer actually opened is recorded only
                // in the log.
                installApk(apkPath);
                resp = "{\"install\":\"ok\"}";
            } else if ("/notify".equals(path)) {
                // POST с JSON {"title":"...", "text":"..."} → нативное уведомление
                String t = "Vibe", tx = "";
                try {
                    org.json.JSONObject jo = new org.json.JSONObject(postBody);
                    t = jo.optString("title", "Vibe");
                    tx = jo.optString("text", "");
                } catch (Throwable ignored) {}
                showNotify(t, tx);
                resp = "{\"notify\":\"ok\"}";
            } else if ("/ask".equals(path)) {
                // POST {"id":"...","title":"...","text":"...","buttons":[...],"timeout_ms":60000,"cmd_sha":"..."}
                String id = "", title = "Вопрос AI", text = "", btns = "[]", cmdSha = "";
                long timeoutMs = 60000;
                try {
                    org.json.JSONObject jo = new org.json.JSONObject(postBody);
                    id     = jo.optString("id", "");
                    title  = jo.optString("title", "Вопрос AI");
                    text   = jo.optString("text", "");
                    org.json.JSONArray ba = jo.optJSONArray("buttons");
                    if (ba != null) btns = ba.toString();
                    timeoutMs = jo.optLong("timeout_ms", 60000);
                    cmdSha = jo.optString("cmd_sha", "");
                } catch (Throwable e) { flog("ask parse err: " + e); }
                // An id is required. Any earlier answer for this id is dropped first, so
                // /ask-result cannot return a choice from a previous showing.
                if (!id.isEmpty()) {
                    askAnswers.remove(id);
                    // The expected sha is stored only when one is given; without it, any later
                    // /answer for this id is accepted without a sha check.
                    if (!cmdSha.isEmpty()) askSha.put(id, cmdSha);
                    AskOverlay.show(this, id, title, text, btns, timeoutMs, cmdSha.isEmpty() ? null : cmdSha);
                    resp = "{\"ask\":\"shown\",\"id\":\"" + esc(id) + "\"}";
                } else {
                    resp = "{\"ask\":\"error\",\"reason\":\"no id\"}";
                }
            } else if ("/answer".equals(path)) {
                // GET /answer?id=...&choice=...&sha=... — ответ привязан к cmd_sha
                String id = "", choice = "", ansSha = "";
                try {
                    // Splits the query into pairs, skipping pairs without '=' and URL-decoding
                    // keys and values; for duplicate keys the last one wins.
                    String[] parts = query.split("&");
                    for (String p : parts) {
                        int e = p.indexOf('=');
                        if (e < 0) continue;
                        String k = java.net.URLDecoder.decode(p.substring(0, e), "UTF-8");
                        String v = java.net.URLDecoder.decode(p.substring(e + 1), "UTF-8");
                        if ("id".equals(k)) id = v;
                        else if ("choice".equals(k)) choice = v;
                        else if ("sha".equals(k)) ansSha = v;
                    }
                } catch (Throwable e) { flog("answer parse err: " + e); }
                String storedSha = askSha.get(id);
                // When a sha is stored, the sha parameter must match it exactly. For stored "abc"
                // and no sha parameter, "" differs from "abc", so the choice is rejected and the
                // stored sha is kept for a correct retry.
                if (storedSha != null && !storedSha.equals(ansSha)) {
                    flog("answer REJECTED: sha mismatch id=" + id);
                    resp = "{\"answer\":\"error\",\"reason\":\"sha-mismatch\"}";
                } else if (!id.isEmpty() && !choice.isEmpty()) {
                    askAnswers.put(id, choice);
                    askSha.remove(id);
                    resp = "{\"answer\":\"ok\",\"id\":\"" + esc(id) + "\",\"choice\":\"" + esc(choice) + "\"}";
                } else {
                    resp = "{\"answer\":\"error\"}";
                }
            } else if ("/ask-result".equals(path)) {
                // GET /ask-result?id=... — опрос результата
                String id = "";
                try {
                    for (String p : query.split("&")) {
                        int e = p.indexOf('=');
                        if (e>=0) { String k=java.net.URLDecoder.decode(p.substring(0,e),"UTF-8"); String v=java.net.URLDecoder.decode(p.substring(e+1),"UTF-8"); if("id".equals(k)) id=v; }
                    }
                } catch (Throwable ignored) {}
                // One-shot read: a present choice is returned and removed, so the next poll gets
                // {"choice":null} again; an empty id always yields null.
                String choice = id.isEmpty() ? null : askAnswers.get(id);
                if (choice == null) { resp = "{\"choice\":null}"; }
                else { resp = "{\"choice\":\"" + esc(choice) + "\"}"; askAnswers.remove(id); }
            } else if ("/answer-clear".equals(path)) {
                // Clears stored answers only; expected sha values in askSha stay.
                askAnswers.clear();
                resp = "{\"cleared\":\"ok\"}";
            } else if ("/debug/on".equals(path)) {
                // Returns at once; the layout change is applied later on the main thread.
                setDebugVisible(true);
                resp = "{\"debug\":\"on\"}";
            } else if ("/debug/off".equals(path)) {
                setDebugVisible(false);
                resp = "{\"debug\":\"off\"}";
            } else if ("/status".equals(path)) {
                // Reports the volatile flag as a bare JSON boolean.
                resp = "{\"loaded\":" + pageLoaded + "}";
            } else if ("/send".equals(path)) {
                // POST {"text":"..."} → отправить промпт
                String text = "";
                try {
                    org.json.JSONObject jo = new org.json.JSONObject(postBody);
                    text = jo.optString("text", "");
                } catch (Throwable ignored) {}
                final String finalT = text;
                // Empty text is rejected before the page check; sending also needs a finished load
                // of the chat host.
                if (finalT.isEmpty()) {
                    resp = "{\"error\":\"empty text\"}";
                } else if (!pageLoaded) {
                    resp = "{\"error\":\"page not loaded\"}";
                } else {
                    final String[] out = new String[1];
                    final Object lock = new Object();
                    final boolean[] done = new boolean[1];
                    final Handler h = new Handler(getMainLooper());
                    // Same post-and-wait pattern with a 5000 ms limit; a timeout yields an empty
                    // "sent" value.
                    h.post(new Runnable() {
                        @Override
                        public void run() {
                            VibeWebBridge.sendMessage(webView, finalT, new VibeWebBridge.Cb() {
                                @Override public void onResult(String result) {
                                    synchronized(lock) { out[0] = result; done[0] = true; lock.notifyAll(); }
                                }
                            });
                        }
                    });
                    synchronized(lock) {
                        long deadline = System.currentTimeMillis() + 5000;
                        while (!done[0] && System.currentTimeMillis() < deadline) {
                            try { lock.wait(200); } catch (InterruptedException ignored) {}
                        }
                    }
                    resp = "{\"sent\":\"" + esc(out[0]) + "\"}";
                }
            } else if ("/thinking".equals(path)) {
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                final Handler h = new Handler(getMainLooper());
                // Same post-and-wait pattern; the result is returned under "thinking".
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        VibeWebBridge.isThinking(webView, new VibeWebBridge.Cb() {
                            @Override public void onResult(String result) {
                                synchronized(lock) { out[0] = result; done[0] = true; lock.notifyAll(); }
                            }
                        });
                    }
                });
                synchronized(lock) {
                    long deadline = System.currentTimeMillis() + 5000;
                    while (!done[0] && System.currentTimeMillis() < deadline) {
                        try { lock.wait(200); } catch (InterruptedException ignored) {}
                    }
                }
                resp = "{\"thinking\":\"" + esc(out[0]) + "\"}";
            } else if ("/read".equals(path)) {
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                final Handler h = new Handler(getMainLooper());
                // Same post-and-wait pattern; the result is returned under "answer".
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        VibeWebBridge.readLastAnswer(webView, new VibeWebBridge.Cb() {
                            @Override public void onResult(String result) {
                                synchronized(lock) { out[0] = result; done[0] = true; lock.notifyAll(); }
                            }
                        });
                    }
                });
                synchronized(lock) {
                    long deadline = System.currentTimeMillis() + 5000;
                    while (!done[0] && System.currentTimeMillis() < deadline) {
                        try { lock.wait(200); } catch (InterruptedException ignored) {}
                    }
                }
                resp = "{\"answer\":\"" + esc(out[0]) + "\"}";
            } else if ("/hash".equals(path)) {
                final String[] out = new String[1];
                final Object lock = new Object();
                final boolean[] done = new boolean[1];
                final Handler h = new Handler(getMainLooper());
                // Same post-and-wait pattern; the result is returned under "hash".
                h.post(new Runnable() {
                    @Override
                    public void run() {
                        VibeWebBridge.lastAnswerHash(webView, new VibeWebBridge.Cb() {
                            @Override public void onResult(String result) {
                                synchronized(lock) { out[0] = result; done[0] = true; lock.notifyAll(); }
                            }
                        });
                    }
                });
                synchronized(lock) {
                    long deadline = System.currentTimeMillis() + 5000;
                    while (!done[0] && System.currentTimeMillis() < deadline) {
                        try { lock.wait(200); } catch (InterruptedException ignored) {}
                    }
                }
                resp = "{\"hash\":\"" + esc(out[0]) + "\"}";
            } else {
                // Unknown paths still get status 200, with the error in the JSON body.
                resp = "{\"error\":\"unknown path\"}";
            }

            // Content-Length counts UTF-8 bytes, not chars, since a Cyrillic letter such as "я"
            // takes 2 bytes.
            String out = "HTTP/1.1 200 OK\r\n" +
                    "Content-Type: application/json; charset=utf-8\r\n" +
                    "Content-Length: " + resp.getBytes("UTF-8").length + "\r\n\r\n" + resp;
            java.io.OutputStream o = socket.getOutputStream();
            o.write(out.getBytes("UTF-8"));
            o.flush();
            socket.close();
        } catch (Throwable e) {
            flog("handleClient error: " + e);
            try { socket.close(); } catch (Throwable ig) {}
        }
    }

    /**
     * Escapes text for the hand-built JSON replies. Quotes and backslashes get a backslash,
     * newline, CR and tab become \n, \r and \t, other control chars below 0x20 become spaces, and
     * null becomes "". For example, a"b plus a newline becomes a\"b\n; non-ASCII chars pass
     * through unchanged.
     */
    private String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"' || c == '\\') sb.append('\\').append(c);
            else if (c == '\n') sb.append("\\n");
            else if (c == '\r') sb.append("\\r");
            else if (c == '\t') sb.append("\\t");
            else if (c < 0x20) sb.append(' ');
            else sb.append(c);
        }
        return sb.toString();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        flog("onStartCommand");
        // START_STICKY asks the system to recreate the service after it is killed, delivering a
        // null intent, which this method never reads.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        flog("onDestroy");
        // Teardown order: stop the loop flag, close the server socket to unblock accept, release
        // the wake lock, remove the close button, then detach and destroy the WebView.
        httpRunning = false;
        try { if (httpServer != null) httpServer.close(); } catch (Throwable t) {}
        try { if (wakeLock != null && wakeLock.isHeld()) wakeLock.release(); } catch (Throwable t) {}
        hideCloseButton();
        try {
            if (webView != null && windowManager != null) {
                // The view is removed from the window before destroy; errors are ignored and
                // webView is nulled either way.
                windowManager.removeView(webView);
                webView.destroy();
            }
        } catch (Throwable t) { /* ignore */ }
        webView = null;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Задача убрана из "Последних" — перезапускаем сервис через AlarmManager
        flog("onTaskRemoved — попытка перезапуска");
        try {
            // Schedules a one-shot start of this service about one second later through
            // AlarmManager. RTC does not wake the device, so the start can be delivered late if
            // the device is asleep.
            Intent restart = new Intent(getApplicationContext(), VibeService.class);
            android.app.PendingIntent pi = android.app.PendingIntent.getService(this, 1, restart,
                android.app.PendingIntent.FLAG_ONE_SHOT | android.app.PendingIntent.FLAG_IMMUTABLE);
            android.app.AlarmManager am = (android.app.AlarmManager) getSystemService(Context.ALARM_SERVICE);
            if (am != null) am.set(android.app.AlarmManager.RTC, System.currentTimeMillis() + 1000, pi);
        } catch (Throwable e) {
            flog("restart fail: " + e);
        }
        // The super call comes after the restart has been scheduled.
        super.onTaskRemoved(rootIntent);
    }
}
