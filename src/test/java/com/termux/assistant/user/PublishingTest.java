/*
 * Robolectric tests drive the publishing features end to end. Hub actions are delivered to
 * MainActivity and open settings or prompt dialogs, which the helpers fill and confirm. Results
 * are checked in shared preferences, in the JavaScript last evaluated by the chat WebView, or in
 * the requests FakeServer records. The VK and Telegram API hosts are mapped to one local fake port
 * before the tests run, so posting and queue publishing stay on this machine. Queue tests read and
 * rewrite the stored queue through PostQueueActivity's static load and save, and fire scheduled
 * alarms by hand so that due posts publish.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue «Social and blog publishing»: settings, drafts, link → post, queues, blog editors. */
@RunWith(RobolectricTestRunner.class)
public class PublishingTest {
    /**
     * Both fake APIs listen on this one port: apis() serves it and routeApis maps both hosts to
     * it, so only the request path tells VK and Telegram apart.
     */
    static final int API_PORT = 8791;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void routeApis() {
        // The system property works as a guard that lasts for the whole JVM. AppHost.installHosts
        // runs only on the first test, and later tests reuse the same host mapping.
        if (System.getProperty("test.hosts") == null) {
            System.setProperty("test.hosts", "on");
            AppHost.installHosts("api.vk.com=127.0.0.1:" + API_PORT + ",api.telegram.org=127.0.0.1:" + API_PORT);
        }
        // Sets the welcome and onboarding flags in app_prefs before each test, so every activity
        // started below runs with those steps already marked done.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("welcome_done", true).putBoolean("onboarding_done", true).apply();
    }

    /** Fake VK and Telegram: a message containing "bad" is refused the way each API refuses. */
    private static FakeServer apis() throws Exception {
        // The handler gets the path and the body and returns {status, body}. For example, a body
        // containing "bad" sent to wall.post still gets 200 but carries an error object, while the
        // same body on a Telegram path gets 401 with a description.
        return new FakeServer(API_PORT, (p, b) -> {
            boolean bad = b.contains("bad");
            if (p.startsWith("/method/wall.post")) return new Object[]{200, bad
                    ? "{\"error\":{\"error_code\":5,\"error_msg\":\"User authorization failed: invalid access_token (4).\"}}"
                    : "{\"response\":{\"post_id\":7}}"};
            return bad ? new Object[]{401, "{\"ok\":false,\"error_code\":401,\"description\":\"Unauthorized\"}"}
                    : new Object[]{200, "{\"ok\":true,\"result\":{\"message_id\":3}}"};
        });
    }

    /**
     * Depth-first walk that collects every EditText in view order. fill depends on this order
     * matching the order of the dialog's fields.
     */
    private static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    /** Fills the latest dialog's fields in order and presses its positive button. */
    private static void fill(String... values) {
        // Only the most recent dialog is used, so each fill must come right after the action or
        // click that opened its dialog.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        List<EditText> e = edits(d.getWindow().getDecorView(), new ArrayList<>());
        // If there are fewer values than fields, the remaining fields keep their text. If there
        // are more values than fields, e.get throws IndexOutOfBoundsException.
        for (int i = 0; i < values.length; i++) e.get(i).setText(values[i]);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the work queued on the main looper, so whatever the positive button posted has
        // happened before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    /**
     * setup runs create, start and resume, which gives a resumed activity that can receive
     * newIntent.
     */
    private ActivityController<MainActivity> main() { return Robolectric.buildActivity(MainActivity.class).setup(); }

    private static void action(ActivityController<MainActivity> c, String a) {
        // Delivers the hub_action extra through newIntent, which is how these tests trigger each
        // publishing dialog or job.
        c.newIntent(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("hub_action", a));
    }

    @Test
    public void settingsDialogsConnectAndDisconnectAndTheHubFollows() {
        ActivityController<MainActivity> c = main();
        action(c, "vk_settings");
        // The first field is the token and the second is the group id, as the asserts below
        // confirm.
        fill("vk-token", "12345");
        action(c, "tg_settings");
        fill("123:abc", "-100777");
        SharedPreferences vk = app.getSharedPreferences("vk", 0), tg = app.getSharedPreferences("tg", 0);
        assertEquals("vk-token", vk.getString("token", ""));
        assertEquals("12345", vk.getString("group_id", ""));
        assertEquals("-100777", tg.getString("chat_id", ""));
        // A fresh HubActivity is built so that it reads the preferences just saved. Tapping the
        // social section must reveal the entries shown for connected networks.
        Activity hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        AppStartTest.tap(AppStartTest.find(hub, "Авто Соцсети"));
        AppStartTest.find(hub, "Пост ВК");
        AppStartTest.find(hub, "Очередь TG");
        // Reopening VK settings shows the saved token already filled in. Saving an empty token
        // disconnects VK, so the hub offers to connect it again.
        action(c, "vk_settings");
        assertEquals("vk-token", edits(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), new ArrayList<>()).get(0).getText().toString());
        fill("", "12345");
        hub = Robolectric.buildActivity(HubActivity.class).setup().get();
        AppStartTest.tap(AppStartTest.find(hub, "Авто Соцсети"));
        AppStartTest.find(hub, "Подключить ВК");
    }

    @Test
    public void generateSendsTheTopicToTheChat() {
        ActivityController<MainActivity> c = main();
        WebView chat = c.get().findViewById(R.id.ds_webview);
        action(c, "tg_generate");
        // An empty topic is refused with a toast.
        fill("");
        assertEquals("Укажи тему", ShadowToast.getTextOfLatestToast());
        action(c, "vk_generate");
        fill("осенний марафон");
        // The generate prompt goes out through the chat WebView's TermuxSendDirect call and names
        // both the network and the topic.
        String js = shadowOf(chat).getLastEvaluatedJavascript();
        assertTrue(js, js.startsWith("TermuxSendDirect(") && js.contains("ВКонтакте") && js.contains("осенний марафон"));
    }

    @Test
    public void linkBecomesAPostRequestWithTitleAndDescription() throws Exception {
        ActivityController<MainActivity> c = main();
        WebView chat = c.get().findViewById(R.id.ds_webview);
        // Serves one page with a title and a description meta tag. The post request must carry
        // both of them and the source URL.
        try (FakeServer page = new FakeServer(8792, (p, b) -> new Object[]{200,
                "<html><head><title>Новый релиз</title><meta name=\"description\" content=\"Что нового в 2.0\"></head></html>"})) {
            action(c, "vk_url_parse");
            fill("http://127.0.0.1:8792/news");
            // The page is fetched asynchronously, so the test polls until the chat receives the
            // TermuxSendDirect call.
            FakeServer.until(() -> String.valueOf(shadowOf(chat).getLastEvaluatedJavascript()).startsWith("TermuxSendDirect"));
            String js = shadowOf(chat).getLastEvaluatedJavascript();
            assertTrue(js, js.contains("Новый релиз") && js.contains("Что нового в 2.0") && js.contains("127.0.0.1:8792"));
        }
        // The try block has closed the server, so the same port now refuses connections and the
        // failure shows up as a toast.
        action(c, "vk_url_parse");
        fill("http://127.0.0.1:8792/gone");
        FakeServer.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Не удалось загрузить страницу"));
    }

    /**
     * Reads the stored queue for net ("vk" or "tg") as a JSON array of post objects.
     */
    private static JSONArray queue(Context ctx, String net) { return PostQueueActivity.load(ctx, net); }

    @Test
    public void queueScreenPublishesAPostAddedForNowAndKeepsALaterOne() throws Exception {
        // Without VK credentials the queue screen shows a hint to connect VK first.
        Activity none = Robolectric.buildActivity(VkQueueActivity.class).setup().get();
        AppStartTest.find(none, "Сначала подключи ВК в Центре управления");
        app.getSharedPreferences("vk", 0).edit().putString("token", "t").putString("group_id", "42").apply();
        try (FakeServer s = apis()) {
            ActivityController<VkQueueActivity> c = Robolectric.buildActivity(VkQueueActivity.class).setup();
            AppStartTest.find(c.get(), "Добавить").performClick();
            // The second field is a delay. A delay of 0 publishes at once, so exactly one
            // wall.post is sent and the queue ends empty.
            fill("Привет, мир", "0");
            FakeServer.until(() -> s.requests.size() == 1 && queue(app, "vk").length() == 0);
            String req = URLDecoder.decode(s.last(), "UTF-8");
            // group_id 42 becomes owner_id=-42 with from_group=1, and the request carries the
            // stored token and the API version.
            assertTrue(req, req.startsWith("/method/wall.post owner_id=-42&from_group=1&message=Привет, мир&access_token=t&v=5.199"));

            AppStartTest.find(c.get(), "Добавить").performClick();
            // A delay of 30 keeps the post in the queue and schedules an alarm for its at time. No
            // request is sent yet, as the count below shows.
            fill("Позже", "30");
            assertEquals(1, queue(app, "vk").length());
            ShadowAlarmManager am = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
            long at = queue(app, "vk").getJSONObject(0).getLong("at");
            // Picks the alarm whose trigger time equals the post's at field.
            ShadowAlarmManager.ScheduledAlarm alarm = am.getScheduledAlarms().stream().filter(a -> a.getTriggerAtMs() == at).findFirst().get();
            assertEquals(1, s.requests.size());
            JSONArray q = queue(app, "vk");
            // Moves at into the past so the post counts as due when the alarm is fired by hand,
            // although the alarm itself was set for later.
            q.getJSONObject(0).put("at", System.currentTimeMillis() - 1);
            PostQueueActivity.save(app, "vk", q);     // its time has come
            am.fireAlarm(alarm);
            FakeServer.until(() -> s.requests.size() == 2 && queue(app, "vk").length() == 0);
            // After publishing, the screen refreshes and shows the empty-queue text.
            FakeServer.until(() -> ExportAndHabrTest.hasText(c.get(), "Очередь пуста"));
        }
    }

    @Test
    public void queueRulesOnlyDuePostsGoFailuresStayDeleteRemovesOne() throws Exception {
        app.getSharedPreferences("tg", 0).edit().putString("token", "123:abc").putString("chat_id", "-1").apply();
        long now = System.currentTimeMillis();
        try (FakeServer s = apis()) {
            // Three posts are added: one past due, one an hour ahead, and one past due whose text
            // contains "bad", so the fake Telegram API answers it with 401.
            JSONObject due = PostQueueActivity.add(app, "tg", "сейчас", now - 1000);
            JSONObject later = PostQueueActivity.add(app, "tg", "через час", now + 3600_000);
            JSONObject bad = PostQueueActivity.add(app, "tg", "bad post", now - 500);
            // Only the two due posts are sent. The successful one is removed, the failed one stays
            // with the API's description stored under error, and the later one is untouched.
            PostQueueActivity.publishDue(app, "tg", now);
            assertEquals(2, s.requests.size());
            assertTrue(URLDecoder.decode(s.requests.get(0), "UTF-8").startsWith("/bot123:abc/sendMessage chat_id=-1&text=сейчас"));
            JSONArray q = queue(app, "tg");
            assertEquals(2, q.length());
            // The remaining queue holds the later post first and the failed post second.
            assertEquals(later.getLong("id"), q.getJSONObject(0).getLong("id"));
            assertFalse(q.getJSONObject(0).has("error"));
            assertEquals("Unauthorized", q.getJSONObject(1).getString("error"));

            PostQueueActivity.delete(app, "tg", bad.getLong("id"));
            q = queue(app, "tg");
            assertEquals(1, q.length());
            assertEquals("через час", q.getJSONObject(0).getString("text"));
            // Separate adds receive distinct ids, which delete relies on to remove just one post.
            assertTrue(due.getLong("id") != later.getLong("id"));

            Activity screen = Robolectric.buildActivity(TgQueueActivity.class).setup().get();
            FakeServer.until(() -> ExportAndHabrTest.hasText(screen, "Очередь TG"));
            // Tapping the row of the later post opens a confirmation dialog. Its positive button
            // deletes that post and leaves the queue empty.
            AppStartTest.tap(AppStartTest.texts(screen.getWindow().getDecorView(), new ArrayList<>()).stream()
                    .filter(t -> t.getText().toString().startsWith("через час")).findFirst().get());
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(0, queue(app, "tg").length());
        }
    }

    @Test
    public void blogScreensOpenTheirEditorsAndLoadTheirArticles() throws Exception {
        // Each row gives the screen class, the editor URL its WebView must load first, and the
        // article name used in the shell task.
        Object[][] blogs = {{VcruActivity.class, "https://vc.ru/writing", "vcru"},
                {DevtoActivity.class, "https://dev.to/new", "devto"}, {MediumActivity.class, "https://medium.com/new-story", "medium"}};
        // FakeServer.tasks answers every task with this output and exit code. The markdown has a
        // heading line followed by the body "Текст".
        try (FakeServer s = FakeServer.tasks("# Заголовок\nТекст", 0)) {
            for (Object[] b : blogs) {
                @SuppressWarnings("unchecked")
                Activity a = Robolectric.buildActivity((Class<? extends Activity>) b[0]).setup().get();
                List<WebView> webs = new ArrayList<>();
                collect(a.getWindow().getDecorView(), webs);
                WebView w = webs.get(0);
                assertEquals(b[1], shadowOf(w).getLastLoadedUrl());
                // The body button runs a cat task for that screen's article, then injects the text
                // into the editor as a JSON-quoted string.
                AppStartTest.find(a, "Тело").performClick();
                FakeServer.until(() -> shadowOf(w).getLastEvaluatedJavascript() != null);
                assertEquals("auto:cat ~/.cache/articles/" + b[2] + ".md", s.lastTask());
                assertTrue(shadowOf(w).getLastEvaluatedJavascript().contains(JSONObject.quote("Текст")));
            }
        }
    }

    /**
     * Depth-first collection of WebViews. The test takes the first one found as the editor.
     */
    private static void collect(View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
    }
}
