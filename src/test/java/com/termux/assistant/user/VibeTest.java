/*
 * Tests VibeService's local HTTP API, its hidden WebView and the bridge to that WebView. It also
 * tests the VibeActivity screen that drives a chat through the API, and the hub toggle that starts
 * the service and switches the WebView between shown and hidden. Requests to the service are made
 * from other threads while the test keeps polling, because answers such as /send finish only after
 * a WebView callback the test fires itself. The screen tests put a FakeServer on the service's
 * port instead and script its answers per path.
 */
package com.termux.assistant.user;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue «Vibe mode»: VibeService's HTTP API with the bridge and the ask overlay, the Vibe screen, the toggle. */
@RunWith(RobolectricTestRunner.class)
public class VibeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ServiceController<VibeService> svc;

    @After public void stop() { if (svc != null) svc.destroy(); }

    private WebView start() {
        // create starts the service. The test waits until /status answers, then reads the
        // service's webView field by reflection.
        svc = Robolectric.buildService(VibeService.class).create();
        FakeServer.until(() -> { try { Ports.fetch(Ports.vibeUrl("/status"), null, null); return true; } catch (Exception e) { return false; } });
        return ReflectionHelpers.getField(svc.get(), "webView");
    }

    /** A request to VibeService from another thread while the main looper keeps running. */
    private static JSONObject call(String path, String body) throws Exception {
        // The fetch blocks until it gets an answer, so it runs on a pool thread while
        // FakeServer.until polls on the test thread. Checked exceptions are wrapped so the
        // supplier can throw them.
        CompletableFuture<String> f = CompletableFuture.supplyAsync(() -> {
            try { return Ports.fetch(Ports.vibeUrl(path), body, "application/json"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        FakeServer.until(f::isDone);
        return new JSONObject(f.get());
    }

    @Test
    public void sendNeedsALoadedPageThenRunsTheBridgeScript() throws Exception {
        final WebView web = start();
        // Until onPageFinished has run, the service refuses /send with an error.
        assertEquals("page not loaded", call("/send", "{\"text\":\"привет\"}").getString("error"));
        // Calling the client's onPageFinished by hand marks the page as loaded.
        shadowOf(web).getWebViewClient().onPageFinished(web, "https://chat.deepseek.com/");
        assertTrue(call("/status", null).getBoolean("loaded"));
        CompletableFuture<String> f = CompletableFuture.supplyAsync(() -> {
            try { return Ports.fetch(Ports.vibeUrl("/send"), "{\"text\":\"привет\"}", "application/json"); } catch (Exception e) { throw new RuntimeException(e); }
        });
        // The pending /send is answered only after the evaluateJavascript callback fires. The test
        // waits for the callback, feeds it "ok", and only then expects the future to finish.
        FakeServer.until(() -> shadowOf(web).getLastEvaluatedJavascriptCallback() != null);
        String js = shadowOf(web).getLastEvaluatedJavascript();
        assertTrue(js.startsWith(UniversalJs.JS));
        // The script is the shared UniversalJs prefix followed by a TermuxSendDirect call whose
        // text argument is JSON-quoted.
        assertTrue(js.endsWith("(TermuxSendDirect(" + JSONObject.quote("привет") + "))"));
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"ok\"");
        FakeServer.until(f::isDone);
        assertEquals("ok", new JSONObject(f.get()).getString("sent"));
    }

    @Test
    public void bridgeDecodesResultsAndAnswersWithoutAWebView() {
        String[] got = new String[1];
        // With a null WebView the callback gets no_webview at once.
        VibeWebBridge.isThinking(null, r -> got[0] = r);
        assertEquals("no_webview", got[0]);
        WebView web = new WebView(app);
        VibeWebBridge.isStopped(web, r -> got[0] = r);
        // Results arrive JSON-encoded, and the bridge decodes them, so "\"true\"" reaches the
        // callback as true.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("\"true\"");
        assertEquals("true", got[0]);
        VibeWebBridge.domButtons(web, r -> got[0] = r);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("[\"Стоп\"]"));
        assertEquals("[\"Стоп\"]", got[0]);
        // runJs puts UniversalJs.JS and a newline before the given script. A result that is not a
        // string, such as 1, is passed through unchanged.
        VibeWebBridge.runJs(web, "var a=1; a", r -> got[0] = r);
        assertEquals(UniversalJs.JS + "\nvar a=1; a", shadowOf(web).getLastEvaluatedJavascript());
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("1");
        assertEquals("1", got[0]);
    }

    private static Button overlayButton(String text) {
        // Overlay windows are added through WindowManager, so their root views are found in
        // WindowManagerGlobal's private mViews list.
        Object global = ReflectionHelpers.callStaticMethod(android.view.WindowManagerGlobal.class, "getInstance");
        List<View> roots = ReflectionHelpers.getField(global, "mViews");
        for (View r : roots) {
            Button b = findButton(r, text);
            if (b != null) return b;
        }
        return null;
    }

    /**
     * Depth-first search for the first Button whose text matches exactly. Returns null if there is
     * none.
     */
    private static Button findButton(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text)) return (Button) v;
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
            Button b = findButton(((ViewGroup) v).getChildAt(i), text);
            if (b != null) return b;
        }
        return null;
    }

    @Test
    public void askShowsAnOverlayWhoseButtonAnswersOnce() throws Exception {
        start();
        // An ask carries an id, a title, a text, the buttons to show and a cmd_sha. The service
        // answers shown and puts up an overlay with those buttons.
        assertEquals("shown", call("/ask", "{\"id\":\"q1\",\"title\":\"Установить?\",\"text\":\"APK готов\",\"buttons\":[\"Да\",\"Нет\"],\"cmd_sha\":\"abc\"}").getString("ask"));
        FakeServer.until(() -> overlayButton("Да") != null);
        // Before any button is pressed, the choice is null.
        assertTrue(call("/ask-result?id=q1", null).isNull("choice"));
        overlayButton("Да").performClick();
        String[] choice = new String[1];
        // The click is reported back through the HTTP API, so the test polls until a choice
        // appears.
        FakeServer.until(() -> {
            try {
                JSONObject r = call("/ask-result?id=q1", null);
                if (!r.isNull("choice")) choice[0] = r.getString("choice");
            } catch (Exception ignored) {}
            return choice[0] != null;
        });
        assertEquals("Да", choice[0]);
        // The choice is handed out once: a second read returns null again, and the overlay is
        // gone.
        assertTrue(call("/ask-result?id=q1", null).isNull("choice"));
        assertEquals(null, overlayButton("Нет"));
    }

    @Test
    public void anAnswerWithTheWrongShaIsRefused() throws Exception {
        start();
        call("/ask", "{\"id\":\"q2\",\"title\":\"?\",\"text\":\"\",\"buttons\":[\"ok\"],\"cmd_sha\":\"abc\"}");
        // An answer with a different sha, or with no sha at all, is refused with sha-mismatch and
        // records no choice.
        JSONObject r = call("/answer?id=q2&choice=ok&sha=zzz", null);
        assertEquals("sha-mismatch", r.getString("reason"));
        assertEquals("sha-mismatch", call("/answer?id=q2&choice=ok", null).getString("reason"));
        assertTrue(call("/ask-result?id=q2", null).isNull("choice"));
    }

    @Test
    public void hiddenAgainAfterDebugTheWebViewTakesNoTouches() throws Exception {
        WebView web = start();
        // After debug is switched on and off, the WebView is back at alpha 0.01 and carries
        // FLAG_NOT_TOUCHABLE.
        call("/debug/on", null);
        call("/debug/off", null);
        ShadowLooper.idleMainLooper();
        WindowManager.LayoutParams lp = (WindowManager.LayoutParams) web.getLayoutParams();
        assertEquals(0.01f, lp.alpha, 0f);
        assertTrue((lp.flags & WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE) != 0);
    }

    @Test
    public void installOnARuStoreBuildTellsTheUserToInstallByHand() throws Exception {
        // Sets the app's install source to this store package. With it, /install-apk only shows a
        // toast naming the APK path.
        shadowOf(app.getPackageManager()).setInstallSourceInfo(app.getPackageName(), null, "ru.vk.store");
        File apk = new File(app.getCacheDir(), "app.apk");
        apk.createNewFile();
        start();
        call("/install-apk", new JSONObject().put("path", apk.getPath()).toString());
        FakeServer.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("APK готов: " + apk.getPath()));
    }

    @Test
    public void notifyPostsANotification() throws Exception {
        start();
        assertEquals("ok", call("/notify", "{\"title\":\"Сборка\",\"text\":\"APK готов\"}").getString("notify"));
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        boolean found = false;
        // Checks every posted notification for the title, since the test does not know the
        // notification id.
        for (Notification n : shadowOf(nm).getAllNotifications()) found |= "Сборка".equals(n.extras.getString(Notification.EXTRA_TITLE));
        assertTrue(found);
    }

    @Test
    public void vibeScreenWaitsForThePageSendsTheTaskAndLogsTheNewAnswer() throws Exception {
        // The counters sit in one-element arrays so the lambda can change them. The first two
        // /send calls report page not loaded and the third succeeds. /hash returns 1 once and then
        // 2, so the answer counts as new.
        int[] hashes = {0}, sends = {0};
        try (FakeServer s = new FakeServer(Ports.vibe(), (p, b) -> {
            switch (p) {
                case "/send": return new Object[]{200, sends[0]++ < 2 ? "{\"error\":\"page not loaded\"}" : "{\"sent\":\"ok\"}"};
                case "/hash": return new Object[]{200, "{\"hash\":\"" + (hashes[0]++ == 0 ? "1" : "2") + "\"}"};
                case "/thinking": return new Object[]{200, "{\"thinking\":\"false\"}"};
                case "/read": return new Object[]{200, "{\"answer\":\"APK собран\"}"};
                default: return new Object[]{200, "{\"loaded\":true}"};
            }
        })) {
            ActivityController<VibeActivity> c = Robolectric.buildActivity(VibeActivity.class).setup();
            VibeActivity a = c.get();
            a.findViewById(R.id.vibe_run).performClick();
            // An empty task is refused with a toast.
            assertEquals("Опиши задачу", ShadowToast.getTextOfLatestToast());
            ((EditText) a.findViewById(R.id.vibe_project)).setText("Калькулятор");
            ((EditText) a.findViewById(R.id.vibe_task)).setText("Собери APK");
            a.findViewById(R.id.vibe_run).performClick();
            TextView log = a.findViewById(R.id.vibe_log);
            FakeServer.until(() -> {
                // Each poll idles the main looper for half a second, so the screen's delayed
                // retries and checks get to run.
                org.robolectric.shadows.ShadowLooper.idleMainLooper(500, java.util.concurrent.TimeUnit.MILLISECONDS);
                return log.getText().toString().contains("APK собран");
            });
            // The sent text is the project line, a blank line, and then the task. Three /send
            // calls mean the screen retried twice before the page was ready.
            assertTrue(s.requests.contains("/send {\"text\":\"Проект: Калькулятор\\n\\nСобери APK\"}"));
            assertEquals(3, sends[0]);
            c.destroy();
        }
    }

    @Test
    public void vibeScreenReportsAPageWithoutInputAndDoesNotPoll() throws Exception {
        // A no_ta send result makes the screen report that no chat input field was found.
        try (FakeServer s = new FakeServer(Ports.vibe(), (p, b) -> new Object[]{200, p.equals("/send") ? "{\"sent\":\"no_ta\"}" : "{\"hash\":\"1\"}"})) {
            VibeActivity a = Robolectric.buildActivity(VibeActivity.class).setup().get();
            ((EditText) a.findViewById(R.id.vibe_task)).setText("Собери APK");
            a.findViewById(R.id.vibe_run).performClick();
            TextView status = a.findViewById(R.id.vibe_status);
            FakeServer.until(() -> status.getText().toString().equals("Поле ввода чата не найдено: no_ta"));
            // Five seconds of looper time is let pass, and no /thinking request may appear, which
            // shows the screen never started waiting for an answer.
            org.robolectric.shadows.ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.SECONDS);
            for (String r : s.requests) assertTrue(r, !r.startsWith("/thinking"));
        }
    }

    @Test
    public void serviceToggleStartsTheServiceThenShowsAndHidesTheWebView() throws Exception {
        // Sets the same onboarding flags as the other tests, so MainActivity handles the hub
        // action directly.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("welcome_done", true).putBoolean("onboarding_done", true).apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        Intent toggle = new Intent(app, MainActivity.class).putExtra("hub_action", "vibe_service_toggle");
        c.newIntent(new Intent(toggle));
        // Nothing answers on the vibe port yet, and the first toggle starts VibeService.
        FakeServer.until(() -> "Vibe Service запущен".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(VibeService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        // With a fake answering on the service port, later toggles alternate between /debug/on and
        // /debug/off. Each recorded request is the path, a space and an empty body.
        try (FakeServer s = new FakeServer(Ports.vibe(), (p, b) -> new Object[]{200, "{\"loaded\":true}"})) {
            c.newIntent(new Intent(toggle));
            FakeServer.until(() -> "WebView показан".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("/debug/on ", s.last());
            c.newIntent(new Intent(toggle));
            FakeServer.until(() -> "WebView скрыт".equals(ShadowToast.getTextOfLatestToast()));
            assertEquals("/debug/off ", s.last());
        }
    }
}
