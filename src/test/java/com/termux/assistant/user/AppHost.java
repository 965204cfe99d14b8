/*
 * Drives the app inside one Robolectric test as if it were a device with a console. main reroutes
 * the mapped hosts and then runs Session through JUnitCore, so the Robolectric runner builds the
 * Android sandbox. Host.loop launches the app, then alternates between commands read on a
 * background thread and idle ticks. Each tick pumps the main looper and plays the system's part
 * for activities, services, alarms and web views. print then renumbers the visible views, and
 * commands address views by those numbers; a script run with a callback stays pending until a js
 * command answers it.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start: a terminal host for the app under Robolectric (not a test; surefire does not run it).
 * It launches the manifest's LAUNCHER activity, reads one command a line from standard input and
 * prints the screen after each. It does the device's part: starts the activities and services that
 * the app starts, reports a WebView's loaded URL as finished, runs com.termux.RUN_COMMAND with
 * /bin/bash in a Termux home folder (-Dtermux.home, default target/termux-home), fires due alarms,
 * and with -Dhosts=name=127.0.0.1:port,… sends connections to those hosts to the stand-ins in stubs/.
 *
 * Commands: tap N, long N, type N text, back, wait S, js VALUE, shot FILE.png, quit.
 */
public class AppHost {

    /**
     * Exits with 0 when the session's only test passes and 1 otherwise, after printing each
     * failure's stack trace to standard error.
     */
    public static void main(String[] args) {
        // A JVM accepts its URL handler factory only once, so the routing is installed here,
        // before any connection is opened.
        installHosts(System.getProperty("hosts", ""));
        Result r = new JUnitCore().run(Session.class);
        r.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }

    /** Routes http(s) connections for the mapped host names to 127.0.0.1:port over plain HTTP. */
    static void installHosts(String spec) {
        if (spec.isEmpty()) return;
        final Map<String, String> map = new HashMap<>();
        for (String kv : spec.split(",")) {
            // The limit of 2 keeps any further = inside the value; entries without = are skipped.
            String[] p = kv.split("=", 2);
            if (p.length == 2) map.put(p[0].trim(), p[1].trim());
        }
        // The JDK's own handlers are kept so that the routed URLs below are built with an explicit
        // handler and never come back into this factory.
        final URLStreamHandler http = jdkHandler("http"), https = jdkHandler("https");
        URL.setURLStreamHandlerFactory(protocol -> {
            // Returning null lets the JDK use its default handler for every other protocol.
            if (!protocol.equals("http") && !protocol.equals("https")) return null;
            final URLStreamHandler plain = protocol.equals("http") ? http : https;
            return new URLStreamHandler() {
                @Override protected URLConnection openConnection(URL u) throws IOException {
                    return openConnection(u, null);
                }
                @Override protected URLConnection openConnection(URL u, Proxy proxy) throws IOException {
                    String to = map.get(u.getHost());
                    URL target = to == null ? new URL(null, u.toString(), plain)
                            : new URL(null, "http://" + to + u.getFile(), http);
                    return proxy == null ? target.openConnection() : target.openConnection(proxy);
                }
            };
        });
    }

    private static URLStreamHandler jdkHandler(String protocol) {
        try {
            return (URLStreamHandler) Class.forName("sun.net.www.protocol." + protocol + ".Handler")
                    .getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            // The internal handler class can only be reached when java.base exports its package,
            // which is why the message gives the flag.
            throw new IllegalStateException("start java with --add-exports java.base/sun.net.www.protocol."
                    + protocol + "=ALL-UNNAMED", e);
        }
    }

    /**
     * Native graphics lets shot render real pixels, and the qualifiers fix a 400 by 800 dp screen.
     */
    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    @org.robolectric.annotation.Config(qualifiers = "w400dp-h800dp")
    public static class Session {
        /**
         * The whole interactive session is this one test, so every command runs in the same
         * sandbox and application.
         */
        @Test public void run() throws Exception { new Host().loop(); }
    }

    /** The device: activity stack, services, windows, web views, Termux. */
    static class Host {
        final Application app = RuntimeEnvironment.getApplication();
        /**
         * The top activity is the last element.
         */
        final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
        /**
         * Running services are keyed by class name, so a second start reaches the same instance.
         */
        final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
        /**
         * The last URL reported to each WebView's clients. Identity maps keep separate entries for
         * views or callbacks that might compare equal.
         */
        final Map<WebView, String> reported = new IdentityHashMap<>();
        /** The last script seen per WebView, to print each script run without a callback once. */
        final Map<WebView, String> ran = new IdentityHashMap<>();
        /**
         * Callbacks that were already given a value, so a shadow still holding one as its last
         * callback does not make it pending again.
         */
        final Map<ValueCallback<String>, Boolean> answered = new IdentityHashMap<>();
        /**
         * Lines for the next print; print clears them.
         */
        final List<String> outside = new ArrayList<>();
        /** Controllers paused and stopped under another activity. */
        final Map<ActivityController<? extends Activity>, Boolean> stopped = new IdentityHashMap<>();
        /**
         * Views in the order the last print numbered them, so number N is at index N-1.
         */
        final List<View> numbered = new ArrayList<>();
        final File termuxHome = new File(System.getProperty("termux.home", "target/termux-home")).getAbsoluteFile();
        android.widget.Toast lastToast;
        String pendingJs;
        /**
         * At most one script waits for an answer, and a newer unanswered callback replaces it.
         */
        ValueCallback<String> pendingCb;
        /**
         * Shared by all services and incremented before each startCommand, so the first start gets
         * 1.
         */
        int startId;

        void loop() throws Exception {
            // Frames follow the clock that tick() advances, so endless animations cannot spin an idle.
            org.robolectric.shadows.ShadowChoreographer.setPaused(true);
            // This device lets the app draw over other apps and install APKs (overlays and the
            // installer are part of the jobs).
            org.robolectric.shadows.ShadowSettings.setCanDrawOverlays(true);
            shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
            // The device's player: any file the app plays is taken as a one-second clip.
            org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(ds -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo(1000, 0));
            // ProcessBuilder needs the working folder to exist before a Termux command can start.
            termuxHome.mkdirs();
            Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
            List<ResolveInfo> ri = app.getPackageManager().queryIntentActivities(launch, 0);
            // The first matching launcher activity is started; a manifest without one makes get(0)
            // throw.
            ActivityInfo ai = ri.get(0).activityInfo;
            launch.setClassName(ai.packageName, ai.name).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            start(launch);
            settle(20);
            print();
            final BlockingQueue<String> lines = new LinkedBlockingQueue<>();
            // Reading on its own thread lets the loop keep ticking while no line arrives. At end
            // of input, or on a read error, quit is queued so the session ends.
            Thread reader = new Thread(() -> {
                try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, "UTF-8"))) {
                    for (String l; (l = in.readLine()) != null; ) lines.put(l);
                } catch (Exception ignored) {}
                lines.add("quit");
            });
            reader.setDaemon(true);
            reader.start();
            while (true) {
                // An empty 50 ms poll becomes a tick, so alarms, services and pages keep moving
                // while the console is idle.
                String line = lines.poll(50, TimeUnit.MILLISECONDS);
                if (line == null) { tick(); continue; }
                line = line.trim();
                if (line.isEmpty()) continue;
                System.out.println("> " + line);
                if (line.equals("quit")) break;
                try {
                    command(line);
                } catch (Exception e) {
                    // A failing command is printed after ! and the session goes on.
                    System.out.println("! " + e);
                }
                // Settling first lets the command's effects, such as a newly started activity,
                // show up on the printed screen.
                settle(10);
                print();
            }
            System.out.flush();
        }

        void command(String line) throws Exception {
            // The limit of 3 keeps the spaces inside the text of type N text; a missing number
            // throws, and the loop prints the error.
            String[] p = line.split(" ", 3);
            switch (p[0]) {
                case "tap": tap(view(p[1])); break;
                case "long": longClickable(view(p[1])).performLongClick(); break;
                case "type": ((EditText) view(p[1])).setText(p.length > 2 ? p[2] : ""); break;
                case "back": back(); break;
                case "wait":
                    // Counts wall-clock seconds and allows fractions: wait 1.5 runs about thirty
                    // ticks, 50 ms apart.
                    long end = System.currentTimeMillis() + (long) (Double.parseDouble(p[1]) * 1000);
                    while (System.currentTimeMillis() < end) { tick(); Thread.sleep(50); }
                    break;
                // The value reaches the callback exactly as typed, the way evaluateJavascript
                // delivers JSON, so js "ok" makes VibeWebBridge.decode yield ok.
                case "js": answer(line.substring(3).trim()); break;
                case "shot": shot(new File(line.substring(5).trim())); break;
                default: System.out.println("? tap N | long N | type N text | back | wait S | js VALUE | shot FILE.png | quit");
            }
        }

        View view(String n) {
            int i = Integer.parseInt(n) - 1;
            if (i < 0 || i >= numbered.size()) throw new IllegalArgumentException("no view " + n);
            return numbered.get(i);
        }

        /** A list row goes to its list's item click; anything else to the nearest clickable view. */
        static void tap(View v) {
            // The walk stops at the first clickable ancestor, and an AdapterView row only counts
            // if it is met before one. An item click passes the row's position and id; if the walk
            // reaches the root, clickable picks the target.
            for (View x = v; x.getParent() instanceof View; x = (View) x.getParent()) {
                if (x.isClickable() || x.hasOnClickListeners()) break;
                if (x.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) x.getParent();
                    int pos = list.getPositionForView(x);
                    list.performItemClick(x, pos, list.getItemIdAtPosition(pos));
                    return;
                }
            }
            clickable(v).performClick();
        }

        /**
         * Returns the view itself when no ancestor is clickable, so the click still goes
         * somewhere.
         */
        static View clickable(View v) {
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                if (x.isClickable() || x.hasOnClickListeners()) return x;
            }
            return v;
        }

        static View longClickable(View v) {
            for (View x = v; x != null; x = x.getParent() instanceof View ? (View) x.getParent() : null) {
                if (x.isLongClickable()) return x;
            }
            return v;
        }

        /**
         * A dialog that is showing takes the back press before the top activity does.
         */
        void back() {
            Dialog d = ShadowDialog.getLatestDialog();
            if (d != null && d.isShowing()) { d.onBackPressed(); return; }
            Activity a = top();
            if (a != null) a.onBackPressed();
        }

        /**
         * The callback is marked answered and cleared before it runs. The WebView shadow still
         * reports it as its last callback, and the next scan would otherwise make it pending
         * again.
         */
        void answer(String value) {
            if (pendingCb == null) throw new IllegalStateException("no pending script");
            ValueCallback<String> cb = pendingCb;
            answered.put(cb, true);
            pendingCb = null;
            cb.onReceiveValue(value);
        }

        Activity top() { return stack.isEmpty() ? null : stack.get(stack.size() - 1).get(); }

        // ── the device's part ─────────────────────────────────────────

        void settle(int ticks) throws InterruptedException {
            // The 20 ms sleep between ticks moves the wall clock that alarms and wait are measured
            // against.
            for (int i = 0; i < ticks; i++) { tick(); Thread.sleep(20); }
        }

        /** One step of the device: main looper and clock, started components, pages, alarms. */
        void tick() {
            idle(() -> shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)));
            // The guard caps a chain of activities starting one another at 20 per tick; any still
            // queued are taken on later ticks.
            for (int guard = 0; guard < 20; guard++) {
                Intent i = shadowOf(app).getNextStartedActivity();
                if (i == null) break;
                start(i);
            }
            for (Intent i; (i = shadowOf(app).getNextStartedService()) != null; ) startService(i);
            for (Intent i; (i = shadowOf(app).getNextStoppedService()) != null; ) {
                // Services are found by class name, so a stop for one that is not running does
                // nothing.
                ServiceController<? extends Service> s = i.getComponent() == null ? null : services.remove(i.getComponent().getClassName());
                if (s != null) s.destroy();
            }
            // The key set is copied because matching entries are removed inside the loop.
            for (String cls : new ArrayList<>(services.keySet())) {
                if (shadowOf(services.get(cls).get()).isStoppedBySelf()) services.remove(cls).destroy();
            }
            // Scanning from the top down keeps the remaining indexes valid while finishing
            // activities are removed.
            for (int k = stack.size() - 1; k >= 0; k--) {
                if (stack.get(k).get().isFinishing()) {
                    boolean wasTop = k == stack.size() - 1;
                    ActivityController<? extends Activity> c = stack.remove(k);
                    // An activity missing from stopped was still resumed, so it is paused and
                    // stopped before destroy.
                    if (stopped.remove(c) == null) c.pause().stop();
                    c.destroy();
                    if (wasTop && !stack.isEmpty()) {
                        ActivityController<? extends Activity> below = stack.get(stack.size() - 1);
                        // The activity below comes back through restart, start and resume only
                        // when the removed one was on top.
                        if (stopped.remove(below) != null) below.restart().start().resume();
                    }
                }
            }
            ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            // An alarm fires on the first tick at or after its trigger time by the wall clock. The
            // list is copied so that changes made while one fires leave this loop intact.
            for (ShadowAlarmManager.ScheduledAlarm a : new ArrayList<>(am.getScheduledAlarms())) {
                if (a.getTriggerAtMs() <= System.currentTimeMillis()) am.fireAlarm(a);
            }
            for (View root : roots()) webViews(root);
            // This second idle runs what the started components and web callbacks posted.
            idle(() -> shadowOf(Looper.getMainLooper()).idle());
        }

        void idle(Runnable looper) {
            try {
                looper.run();
            } catch (RuntimeException e) {
                // Robolectric's recreate() asks for window focus before a paused frame attached
                // the new window; the new activity is already resumed and shown by then.
                boolean focus = false;
                for (StackTraceElement el : e.getStackTrace()) focus |= el.getMethodName().equals("windowFocusChanged");
                // Any other runtime failure is printed and the tick goes on.
                if (!focus) System.err.println("! " + e);
            }
        }

        void start(Intent intent) {
            // Intents without a component, or for another package, are only recorded as intent out
            // lines.
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                outside.add(describe(intent));
                return;
            }
            String cls = intent.getComponent().getClassName();
            boolean singleTop = false;
            try {
                // A missing activity entry leaves single-top to the intent flag alone.
                singleTop = app.getPackageManager().getActivityInfo(intent.getComponent(), 0).launchMode == ActivityInfo.LAUNCH_SINGLE_TOP;
            } catch (Exception ignored) {}
            singleTop |= (intent.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0;
            boolean clearTop = (intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0;
            // Only the topmost live instance of the class is considered. With CLEAR_TOP,
            // everything above it finishes; with single-top as well, or with single-top while it
            // is on top, it gets newIntent and nothing new is built. For example, with stack A, B,
            // C and B started with both flags, C finishes and B gets the intent; without
            // SINGLE_TOP, C finishes and a fresh B is pushed.
            for (int k = stack.size() - 1; k >= 0; k--) {
                Activity a = stack.get(k).get();
                if (a.isFinishing() || !a.getClass().getName().equals(cls)) continue;
                if (clearTop) for (int j = stack.size() - 1; j > k; j--) stack.get(j).get().finish();
                if ((clearTop || k == stack.size() - 1) && singleTop) {
                    stack.get(k).newIntent(intent);
                    return;
                }
                break;
            }
            try {
                @SuppressWarnings("unchecked")
                Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(cls);
                ActivityController<? extends Activity> ctl = Robolectric.buildActivity(c, intent);
                ActivityController<? extends Activity> prev = stack.isEmpty() ? null : stack.get(stack.size() - 1);
                // The previous top is paused before the new activity is set up and stopped after
                // it, then marked stopped so tick resumes it when the new top finishes. A
                // finishing or already stopped top is left alone.
                boolean under = prev != null && !prev.get().isFinishing() && !stopped.containsKey(prev);
                if (under) prev.pause();
                stack.add(ctl);
                ctl.setup();
                if (under) { prev.stop(); stopped.put(prev, true); }
            } catch (ClassNotFoundException e) {
                outside.add("no activity " + cls);
            }
        }

        /**
         * Termux's RUN_COMMAND is caught before the own-package check, since it targets another
         * package.
         */
        void startService(Intent intent) {
            if (intent.getComponent() != null && "com.termux".equals(intent.getComponent().getPackageName())
                    && "com.termux.RUN_COMMAND".equals(intent.getAction())) {
                runTermux(intent);
                return;
            }
            if (intent.getComponent() == null || !app.getPackageName().equals(intent.getComponent().getPackageName())) {
                outside.add("service " + describe(intent));
                return;
            }
            String cls = intent.getComponent().getClassName();
            ServiceController<? extends Service> s = services.get(cls);
            try {
                // Each class is created once; later starts deliver their intent to the same
                // instance.
                if (s == null) {
                    @SuppressWarnings("unchecked")
                    Class<? extends Service> c = (Class<? extends Service>) Class.forName(cls);
                    s = Robolectric.buildService(c, intent).create();
                    services.put(cls, s);
                }
                s.withIntent(intent).startCommand(0, ++startId);
            } catch (ClassNotFoundException e) {
                outside.add("no service " + cls);
            }
        }

        /** Termux's RunCommandService: the arguments go to /bin/bash in the Termux home. */
        void runTermux(Intent intent) {
            String[] args = intent.getStringArrayExtra("com.termux.RUN_COMMAND_ARGUMENTS");
            List<String> cmd = new ArrayList<>();
            cmd.add("/bin/bash");
            // The extra's entries follow /bin/bash unchanged, so the first one is the script or a
            // bash option.
            if (args != null) for (String a : args) cmd.add(a);
            // Output and errors are appended to .termux-run.log in the Termux home.
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(termuxHome).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(termuxHome, ".termux-run.log")));
            pb.environment().put("HOME", termuxHome.getPath());
            try {
                // The process is not waited for; only its start is reported.
                pb.start();
                String line = String.join(" ", cmd).replace("\n", " ");
                // Line breaks are flattened and the shown line is cut at 160 characters.
                outside.add("Termux: " + (line.length() > 160 ? line.substring(0, 160) + "…" : line));
            } catch (IOException e) {
                outside.add("Termux failed: " + e.getMessage());
            }
        }

        static String first80(String js) {
            // VibeWebBridge's scripts all begin with the engine script: show what follows it
            if (js.startsWith(UniversalJs.JS) && js.length() > UniversalJs.JS.length()) return "UniversalJs.JS + " + first80(js.substring(UniversalJs.JS.length()));
            // Newlines are shown as \n so the text stays on one line; it is then cut at 80
            // characters.
            js = js.replace("\n", "\\n");
            return js.length() > 80 ? js.substring(0, 80) + "…" : js;
        }

        static String describe(Intent i) {
            // A null action prints as null.
            StringBuilder sb = new StringBuilder(String.valueOf(i.getAction()));
            if (i.getComponent() != null) sb.append(' ').append(i.getComponent().flattenToShortString());
            if (i.getData() != null) sb.append(' ').append(i.getData());
            if (i.getType() != null) sb.append(" (").append(i.getType()).append(')');
            // A wrapped EXTRA_INTENT is described recursively after an arrow.
            Intent inner = i.getParcelableExtra(Intent.EXTRA_INTENT);
            if (inner != null) sb.append(" → ").append(describe(inner));
            Object stream = i.getExtras() == null ? null : i.getExtras().get(Intent.EXTRA_STREAM);
            if (stream != null) sb.append(" stream=").append(stream);
            return sb.toString();
        }

        /** Reports each newly loaded URL as finished once, and notes the newest unanswered script. */
        void webViews(View v) {
            if (v instanceof WebView) {
                WebView w = (WebView) v;
                String url = shadowOf(w).getLastLoadedUrl();
                // A URL already reported to this view is skipped, so each load gets page start,
                // page finish and progress 100 once, straight away.
                if (url != null && !url.equals(reported.get(w))) {
                    reported.put(w, url);
                    if (shadowOf(w).getWebViewClient() != null) {
                        shadowOf(w).getWebViewClient().onPageStarted(w, url, null);
                        shadowOf(w).getWebViewClient().onPageFinished(w, url);
                    }
                    if (shadowOf(w).getWebChromeClient() != null) shadowOf(w).getWebChromeClient().onProgressChanged(w, 100);
                }
                ValueCallback<String> cb = shadowOf(w).getLastEvaluatedJavascriptCallback();
                String js = shadowOf(w).getLastEvaluatedJavascript();
                // The shadow keeps only the last script and callback, so only the newest
                // unanswered callback becomes pending; a callback replaced before it was answered
                // is never called.
                if (cb != null && !answered.containsKey(cb) && cb != pendingCb) { pendingCb = cb; pendingJs = js; }
                else if (cb == null && js != null && js != ran.get(w)) outside.add("js run: " + first80(js));
                // The script is remembered by reference, so a script run without a callback is
                // listed once, until the view's last script changes.
                ran.put(w, js);
            }
            if (v instanceof ViewGroup) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) webViews(g.getChildAt(i));
            }
        }

        /** Root views of every window: activities, dialogs, overlays added by services. */
        List<View> roots() {
            // The windows come from WindowManagerGlobal's private view list, read by reflection
            // and copied so that window changes do not disturb the caller's loop.
            Object global = ReflectionHelpers.callStaticMethod(
                    ReflectionHelpers.loadClass(getClass().getClassLoader(), "android.view.WindowManagerGlobal"), "getInstance");
            List<View> views = ReflectionHelpers.getField(global, "mViews");
            return new ArrayList<>(views);
        }

        // ── the screen ────────────────────────────────────────────────

        void print() {
            // Numbers always refer to the screen printed last.
            numbered.clear();
            Activity a = top();
            StringBuilder sb = new StringBuilder();
            sb.append("== ").append(a == null ? "(no activity)" : a.getClass().getSimpleName()).append(" ==\n");
            List<View> others = new ArrayList<>();
            // The decor views of every activity in the stack are left out of the window list, so
            // activities below the top are not printed at all.
            for (ActivityController<? extends Activity> c : stack) others.add(c.get().getWindow().getDecorView());
            if (a != null) list(a.getWindow().getDecorView(), sb);
            for (View root : roots()) {
                if (others.contains(root) || !root.isShown()) continue;
                Context ctx = root.getContext();
                // A window whose context is a Service, or wraps one, is labelled overlay; any
                // other extra window is labelled dialog.
                String owner = ctx instanceof Service || (ctx instanceof android.content.ContextWrapper
                        && ((android.content.ContextWrapper) ctx).getBaseContext() instanceof Service) ? "overlay" : "dialog";
                sb.append("-- ").append(owner).append(" --\n");
                list(root, sb);
            }
            for (ServiceController<? extends Service> s : services.values()) {
                sb.append("service: ").append(s.get().getClass().getSimpleName()).append('\n');
            }
            for (android.service.notification.StatusBarNotification n : shadowOf((android.app.NotificationManager)
                    app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
                sb.append("notification: ").append(n.getNotification().extras.getCharSequence("android.title"))
                        .append(" — ").append(n.getNotification().extras.getCharSequence("android.text")).append('\n');
            }
            android.widget.Toast toast = ShadowToast.getLatestToast();
            // A toast is shown once, when a new Toast object appears.
            if (toast != null && toast != lastToast) sb.append("toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
            lastToast = toast;
            // js run lines are printed without a prefix; every other entry gets the intent out
            // prefix.
            for (String o : outside) sb.append(o.startsWith("js run: ") ? "" : "intent out: ").append(o).append('\n');
            outside.clear();
            if (pendingCb != null) {
                sb.append("js pending: ").append(first80(pendingJs)).append('\n');
            }
            System.out.print(sb);
            System.out.flush();
        }

        void list(View v, StringBuilder sb) {
            // An invisible or gone view hides its whole subtree.
            if (v.getVisibility() != View.VISIBLE) return;
            String label = null;
            // The order of the tests matters: a CompoundButton is a Button and an EditText is a
            // TextView, so the more specific classes are checked first.
            if (v instanceof CompoundButton) {
                label = "[" + (((CompoundButton) v).isChecked() ? "x" : " ") + "] " + ((TextView) v).getText();
            } else if (v instanceof EditText) {
                EditText e = (EditText) v;
                label = "[edit] " + e.getText() + (e.getHint() != null ? "  (" + e.getHint() + ")" : "");
            } else if (v instanceof android.widget.Button) {
                label = "[button" + (v.isEnabled() ? "" : ", off") + "] " + ((TextView) v).getText();
            } else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                label = ((TextView) v).getText().toString();
            } else if (v instanceof ImageView && v.isClickable()) {
                label = "[icon button]";
            } else if (v instanceof WebView) {
                label = "[web] " + ((WebView) v).getUrl();
            }
            if (label != null) {
                numbered.add(v);
                // Labels that span lines are indented four spaces under their number.
                sb.append(String.format("%3d ", numbered.size())).append(label.replace("\n", "\n    ")).append('\n');
            }
            // An adapter list with no laid-out children has its rows built from the adapter and
            // printed without numbers, so they cannot be tapped.
            if (v instanceof AdapterView && ((AdapterView<?>) v).getChildCount() == 0 && ((AdapterView<?>) v).getAdapter() != null) {
                AdapterView<?> av = (AdapterView<?>) v;
                for (int i = 0; i < av.getAdapter().getCount(); i++) {
                    View item = av.getAdapter().getView(i, null, av);
                    sb.append("    · ").append(text(item)).append('\n');
                }
            }
            // A WebView's children are not listed.
            if (v instanceof ViewGroup && !(v instanceof WebView)) {
                ViewGroup g = (ViewGroup) v;
                for (int i = 0; i < g.getChildCount(); i++) list(g.getChildAt(i), sb);
            }
        }

        /**
         * Joins the texts of all descendant TextViews with spaces.
         */
        static String text(View v) {
            if (v instanceof TextView) return ((TextView) v).getText().toString();
            StringBuilder sb = new StringBuilder();
            if (v instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) sb.append(text(((ViewGroup) v).getChildAt(i))).append(' ');
            }
            return sb.toString().trim();
        }

        void shot(File file) throws IOException {
            Activity a = top();
            if (a == null) throw new IllegalStateException("no activity");
            View root = a.getWindow().getDecorView();
            // Falls back to 480 by 800 when the decor view has not been laid out.
            int w = root.getWidth() > 0 ? root.getWidth() : 480, h = root.getHeight() > 0 ? root.getHeight() : 800;
            Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bmp);
            root.draw(canvas);
            List<View> activities = new ArrayList<>();
            for (ActivityController<? extends Activity> c : stack) activities.add(c.get().getWindow().getDecorView());
            // Dialogs and overlays are drawn over the activity at their screen positions, in
            // window order.
            for (View r : roots()) {
                if (!activities.contains(r) && r.isShown() && r.getWidth() > 0) {
                    int[] at = new int[2];
                    r.getLocationOnScreen(at);
                    canvas.save();
                    canvas.translate(at[0], at[1]);
                    r.draw(canvas);
                    canvas.restore();
                }
            }
            if (file.getParentFile() != null) file.getParentFile().mkdirs();
            try (FileOutputStream out = new FileOutputStream(file)) { bmp.compress(Bitmap.CompressFormat.PNG, 100, out); }
            System.out.println("shot: " + file.getAbsolutePath() + " " + w + "x" + h);
        }
    }
}
