/*
 * Robolectric tests for the main chat screen. They cover the engine script and status pill on page
 * load, a separate site browser for other engines, clipboard and auto-mode commands sent to a
 * local FakeServer, and the hub's actions: prompts, context saving, hiding the reasoning, the
 * tutorial, the theme rebuild, the update check and ADB. Each test starts from a set-up controller
 * with the wizard flags stored, and delivers hub actions through onNewIntent with a hub_action
 * extra. The page's side is played by reading the last evaluated JavaScript and answering its
 * callback. Server calls run on worker threads, so results are awaited with FakeServer.until or by
 * idling the main looper.
 */
package com.termux.assistant.user;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue «Main chat screen»: the chat's buttons, auto mode and the hub's actions. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Kept so action() can deliver new intents to the running activity, and so get() reaches the
     * new instance after a recreate.
     */
    private ActivityController<MainActivity> ctl;
    private MainActivity main;
    /**
     * The chat WebView. Its shadow records the loaded URLs and the last evaluated script together
     * with its callback.
     */
    private WebView chat;

    @Before
    public void open() {
        // Both flags are set, so setup keeps the chat screen open instead of redirecting to the
        // wizard or starting the tour.
        app.getSharedPreferences("app_prefs", 0).edit().putBoolean("welcome_done", true).putBoolean("onboarding_done", true).apply();
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        main = ctl.get();
        chat = main.findViewById(R.id.ds_webview);
    }

    private ShadowWebView web() { return shadowOf(chat); }

    private String js() { return web().getLastEvaluatedJavascript(); }

    /** Answers the pending script with a JSON value. */
    private void answer(String json) { web().getLastEvaluatedJavascriptCallback().onReceiveValue(json); }

    /**
     * Delivers a hub command the way the hub sends it: as a new intent to the running activity.
     */
    private void action(String a) { ctl.newIntent(new Intent(app, MainActivity.class).putExtra("hub_action", a)); }

    /**
     * Text of the status pill, which names the engine or site on screen.
     */
    private String pill() { return ((TextView) main.findViewById(R.id.ds_status)).getText().toString(); }

    private void click(int id) { main.findViewById(id).performClick(); }

    @Test
    public void chatPageGetsTheEngineScriptAndThePill() {
        // Simulates the chat page finishing its load; the screen must inject exactly the script
        // EngineAdapters returns for that URL.
        web().getWebViewClient().onPageFinished(chat, "https://chat.deepseek.com/a/chat/s/1");
        assertEquals(EngineAdapters.jsFor("https://chat.deepseek.com/a/chat/s/1"), js());
        assertEquals("DeepSeek", pill());
        // The user agent must not contain the WebView marker "; wv", and JavaScript must be
        // enabled.
        assertFalse(chat.getSettings().getUserAgentString().contains("; wv"));
        assertTrue(chat.getSettings().getJavaScriptEnabled());
    }

    @Test
    public void otherEngineOpensInSiteBrowserAndBackReturnsToTheChat() {
        // A URL on another host opens in the site browser. The pill names that host, a close
        // button appears, and the chat view is hidden but keeps its layout (INVISIBLE, not GONE).
        action("open_engine:https://claude.ai/new");
        assertEquals("Сайт · claude.ai", pill());
        assertEquals(View.VISIBLE, main.findViewById(R.id.btn_site_close).getVisibility());
        assertEquals(View.INVISIBLE, chat.getVisibility());
        // The site browser's WebView is read by reflection from the private fields site and web.
        WebView site = ReflectionHelpers.getField(ReflectionHelpers.getField(main, "site"), "web");
        shadowOf(site).getWebViewClient().onPageFinished(site, "https://claude.ai/new");
        // Answering the page's diagnostic script with a JSON string makes the screen write
        // site-diag.json into the files directory.
        shadowOf(site).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote("{\"title\":\"Claude\"}"));
        assertTrue(new File(app.getFilesDir(), "site-diag.json").exists());
        // Back closes the site browser and shows the chat again, with the navigation back button
        // gone.
        main.onBackPressed();
        assertEquals(View.VISIBLE, chat.getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.btn_nav_back).getVisibility());
        // A URL on the chat's own host loads in the chat view rather than the site browser.
        action("open_engine:https://chat.deepseek.com/a/chat/s/9");
        assertEquals("https://chat.deepseek.com/a/chat/s/9", web().getLastLoadedUrl());
    }

    @Test
    public void clipboardCommandRunsInTermuxAndOutputGoesToTheInput() throws Exception {
        // With an empty clipboard no request is sent and only a toast appears.
        click(R.id.btn_ds_from_clip);
        assertEquals("Буфер обмена пуст", ShadowToast.getTextOfLatestToast());
        ((ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("c", "echo hi"));
        try (FakeServer s = FakeServer.tasks("hi\n", 0)) {
            click(R.id.btn_ds_from_clip);
            // The clipboard text is sent as a copy_exec: task. The reply is formatted as "$
            // command", then the output, then "[exit code]", and is inserted into the input rather
            // than sent.
            FakeServer.until(() -> js() != null && js().startsWith("TermuxInsertText"));
            assertEquals("copy_exec:echo hi", s.lastTask());
            assertEquals("TermuxInsertText(" + JSONObject.quote("$ echo hi\nhi\n[exit 0]") + ")", js());
        }
        // Once the server is closed, the same click ends in a toast that starts with the
        // unreachable-server message.
        click(R.id.btn_ds_from_clip);
        FakeServer.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Сервер недоступен"));
    }

    @Test
    public void chatButtonsLockKeyboardClearAndCopy() {
        // The keyboard lock makes the WebView stop reporting itself as a text editor.
        click(R.id.btn_ds_kbd);
        assertTrue(((LockableWebView) chat).isKeyboardLocked());
        assertFalse(chat.onCheckIsTextEditor());
        click(R.id.btn_ds_clear);
        assertEquals("TermuxClearInput()", js());
        // Copy asks the page for the last answer. A non-empty JSON string goes to the clipboard;
        // an empty one produces a toast instead.
        click(R.id.btn_top_copy);
        answer("\"ответ ИИ\"");
        ClipboardManager cm = (ClipboardManager) app.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("ответ ИИ", cm.getPrimaryClip().getItemAt(0).getText().toString());
        click(R.id.btn_top_copy);
        answer("\"\"");
        assertEquals("Нечего копировать", ShadowToast.getTextOfLatestToast());
        // The test environment has no speech recognizer, so the voice button only toasts.
        click(R.id.btn_voice_float);
        assertEquals("Распознавание речи недоступно на устройстве", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Idles two seconds so the auto-mode timer fires, checks that it asked the page for the last
     * bash block's hash, and answers "not generating" with hash h.
     */
    private void poll(String h) {
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        assertTrue(js().contains("__termuxLastBashHash()"));
        answer(JSONObject.quote("{\"g\":false,\"ms\":5000,\"h\":\"" + h + "\"}"));
    }

    @Test
    public void autoModeRunsEachNewBashBlockAndSendsTheOutput() throws Exception {
        try (FakeServer s = FakeServer.tasks("out", 0)) {
            // Turning auto mode on starts the timed polling that poll() answers.
            click(R.id.btn_ds_auto);
            assertTrue(main.auto);
            poll("42");
            // A hash not seen before makes the screen request all bash blocks.
            assertEquals("TermuxCopyAllBash()", js());
            // Blocks come back separated by @@CMD@@ lines and each runs as its own auto: task, two
            // requests here. The outputs, joined by a blank line, are sent straight to the chat.
            answer(JSONObject.quote("echo hi\n@@CMD@@\npwd"));
            FakeServer.until(() -> js().startsWith("TermuxSendDirect"));
            assertEquals(2, s.requests.size());
            assertEquals("auto:pwd", s.lastTask());
            assertEquals("TermuxSendDirect(" + JSONObject.quote("$ echo hi\nout\n[exit 0]\n\n$ pwd\nout\n[exit 0]") + ")", js());

            poll("42");                       // the same block again: skipped
            assertTrue(js().contains("__termuxLastBashHash()"));
            // A new hash whose blocks answer starts with "no_pre:" runs nothing and falls back to
            // polling, so the request count stays at 2.
            poll("43");
            answer(JSONObject.quote("no_pre: нет bash-блоков"));
            ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
            assertTrue(js().contains("__termuxLastBashHash()"));
            assertEquals(2, s.requests.size());

            // siteSwitch(null, false) returns false and leaves auto mode on; siteSwitch(null,
            // true) returns true and turns it off.
            assertFalse(main.siteSwitch(null, false));
            assertTrue(main.auto);
            assertTrue(main.siteSwitch(null, true));
            assertFalse(main.auto);
        }
    }

    @Test
    public void autoModeWaitsWhileTheAnswerIsGenerating() {
        click(R.id.btn_ds_auto);
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // While the page reports g as true, no blocks are fetched and the next poll simply
        // follows.
        answer(JSONObject.quote("{\"g\":true,\"ms\":5000,\"h\":\"7\"}"));
        assertTrue(js().contains("__termuxLastBashHash()"));
        ShadowLooper.idleMainLooper(2, java.util.concurrent.TimeUnit.SECONDS);
        // With g false but the same hash 7 as before, the screen polls again instead of fetching
        // blocks.
        answer(JSONObject.quote("{\"g\":false,\"ms\":500,\"h\":\"7\"}"));
        assertTrue(js().contains("__termuxLastBashHash()"));
        click(R.id.btn_ds_auto);
        assertFalse(main.auto);
    }

    @Test
    public void promptTemplateGoesIntoTheInput() {
        // Opens a list with one item per PROMPTS row; choosing item 1 inserts the second element
        // of that row.
        action("prompts");
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(MainActivity.PROMPTS.length, shadowOf(d).getItems().length);
        shadowOf(d).clickOnItem(1);
        assertEquals("TermuxInsertText(" + JSONObject.quote(MainActivity.PROMPTS[1][1]) + ")", js());
    }

    @Test
    public void saveContextWritesThePageUnderItsUrl() throws Exception {
        action("save_context");
        // Empty page text gives a toast and writes no file.
        answer("\"\"");
        assertEquals("Страница пуста — нечего сохранять", ShadowToast.getTextOfLatestToast());
        action("save_context");
        assertEquals("document.body.innerText", js());
        // The text goes to a new file under the context folder, whose path the toast shows. The
        // file holds a heading with the page URL, a blank line, then the text followed by a
        // newline.
        answer(JSONObject.quote("строка 1\nстрока 2"));
        String toast = ShadowToast.getTextOfLatestToast();
        assertTrue(toast, toast.startsWith("Сохранено: /sdcard/ai-tasker-user/context/context-"));
        File f = new File(toast.substring("Сохранено: ".length()));
        assertEquals("# Контекст: https://chat.deepseek.com/\n\nстрока 1\nстрока 2\n",
                new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8"));
        f.delete();
    }

    @Test
    public void hideThinkingTogglesTheStyle() {
        // The toggle stores hide_thinking and injects a style that hides the reasoning. While the
        // flag is on, each page load reapplies thinkingJs(true); toggling again injects
        // thinkingJs(false) and toasts.
        action("hide_thinking");
        assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("hide_thinking", false));
        assertTrue(js().contains("termux-hide-thinking") && js().contains("display:none"));
        web().getWebViewClient().onPageFinished(chat, "https://chat.deepseek.com/");
        assertEquals(MainActivity.thinkingJs(true), js());
        action("hide_thinking");
        assertEquals(MainActivity.thinkingJs(false), js());
        assertEquals("Рассуждения показаны", ShadowToast.getTextOfLatestToast());
    }

    private static List<TextView> texts(View v) { return AppStartTest.texts(v, new ArrayList<>()); }

    /**
     * Returns null instead of failing, so a test can assert that a button is gone.
     */
    private TextView button(String text) {
        for (TextView t : texts(main.getWindow().getDecorView())) if (t.getText().toString().equals(text)) return t;
        return null;
    }

    @Test
    public void tutorialWalksFiveStepsAndEndsInTheHub() {
        action("tutorial");
        // Steps 1 to 4 show "n/5" plus a name and advance with the next button; step 5 ends with a
        // button that opens the hub.
        for (int i = 1; i <= 4; i++) {
            assertTrue(button(i + "/5  " + new String[]{"Меню", "Чат", "Авто-режим", "Из буфера"}[i - 1]) != null);
            button("Далее ▸").performClick();
        }
        assertTrue(button("5/5  Голос") != null);
        button("Открыть Меню ▸").performClick();
        assertNull(button("Открыть Меню ▸"));
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertEquals(HubActivity.class.getName(), hub.getComponent().getClassName());
        // When the tutorial is started from the hub's action, the hub is opened without the
        // onboarding extra.
        assertFalse(hub.getBooleanExtra("onboarding", false));
    }

    @Test
    public void hubThemeChoiceRebuildsTheChatAndItsDialogFollowsTheTheme() {
        int lightCard = Ui.color(main, R.attr.appBgCard);
        // The theme is stored as dark before the settings action. The screen recreates itself, so
        // ctl.get() returns a new activity whose card color differs from the light one.
        app.getSharedPreferences("app_prefs", 0).edit().putString("theme", "dark").apply();
        action("vk_settings");
        ShadowLooper.idleMainLooper();
        MainActivity again = ctl.get();
        assertTrue(again != main && lightCard != Ui.color(again, R.attr.appBgCard));
        // The settings dialog is built on a context themed from the app attributes, so its
        // colorBackground and textColorPrimary resolve to appBgCard and appTextPrimary.
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Настройки: ВКонтакте", shadowOf(d).getTitle().toString());
        android.util.TypedValue v = new android.util.TypedValue();
        d.getContext().getTheme().resolveAttribute(android.R.attr.colorBackground, v, true);
        assertEquals(Ui.color(again, R.attr.appBgCard), v.data);
        d.getContext().getTheme().resolveAttribute(android.R.attr.textColorPrimary, v, true);
        assertEquals(Ui.color(again, R.attr.appTextPrimary), v.data);
    }

    @Test
    public void firstStartAfterTheWizardRunsTheTourThenOnboardingEnds() {
        // Without onboarding_done, the first start runs the tour. Skipping it opens the hub with
        // onboarding=true, and the hub's onboarding_continue action then stores onboarding_done.
        app.getSharedPreferences("app_prefs", 0).edit().remove("onboarding_done").apply();
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        main = c.get();
        assertTrue(button("1/5  Меню") != null);
        button("Пропустить").performClick();
        Intent hub = shadowOf(app).getNextStartedActivity();
        assertTrue(hub.getBooleanExtra("onboarding", false));
        c.newIntent(new Intent(app, MainActivity.class).putExtra("hub_action", "onboarding_continue"));
        assertTrue(app.getSharedPreferences("app_prefs", 0).getBoolean("onboarding_done", false));
    }

    @Test
    public void updateCheckNotifiesAndOffersTheNewVersion() throws Exception {
        // When the server reports version 1.0, the screen toasts that the latest version is
        // installed.
        try (FakeServer s = new FakeServer(Ports.server(), (p, b) -> new Object[]{200, "{\"version\":\"1.0\"}"})) {
            action("check_updates");
            FakeServer.until(() -> "Установлена последняя версия".equals(ShadowToast.getTextOfLatestToast()));
        }
        // For version 2.0 with an APK path, the screen requests /update with an empty body
        // (recorded as "/update "). It then shows a dialog, posts one notification and records 2.0
        // so UpdateNotifier does not show it again.
        try (FakeServer s = new FakeServer(Ports.server(), (p, b) ->
                new Object[]{200, "{\"version\":\"2.0\",\"url\":\"/sdcard/app-2.0.apk\",\"required\":false}"})) {
            action("check_updates");
            FakeServer.until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
            assertEquals("/update ", s.last());
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals("Доступна версия 2.0", shadowOf(d).getTitle().toString());
            NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
            assertEquals(1, shadowOf(nm).getAllNotifications().size());
            assertFalse(UpdateNotifier.shouldShow(app, "2.0"));
            // Install opens the APK through the provider with the path encoded after /apk/, so
            // /sdcard/app-2.0.apk becomes %2Fsdcard%2Fapp-2.0.apk.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            Intent install = shadowOf(app).getNextStartedActivity();
            assertEquals("content://com.termux.assistant.user.apk/apk/%2Fsdcard%2Fapp-2.0.apk", install.getData().toString());
        }
    }

    /**
     * Collects every EditText under v depth first, whether shown or not.
     */
    private static List<EditText> edits(View v, List<EditText> out) {
        if (v instanceof EditText) out.add((EditText) v);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) edits(((ViewGroup) v).getChildAt(i), out);
        return out;
    }

    @Test
    public void adbConnectPairsOrConnectsAndShowsTheOutput() throws Exception {
        try (FakeServer s = FakeServer.tasks("connected to 10.0.0.5:5555", 0)) {
            action("adb_connect");
            AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
            // Confirming the form with empty fields gives a toast and sends no request.
            d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals("Укажи IP:порт", ShadowToast.getTextOfLatestToast());
            action("adb_connect");
            AlertDialog form = ShadowAlertDialog.getLatestAlertDialog();
            List<EditText> e = edits(form.getWindow().getDecorView(), new ArrayList<>());
            // The first field is the address and the second the pairing code; with a code present,
            // the task is "adb pair" followed by both.
            e.get(0).setText("10.0.0.5:5555");
            e.get(1).setText("123456");
            form.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            // Waits for the pair request and for the result dialog that replaces the form.
            FakeServer.until(() -> s.requests.size() == 1 && ShadowAlertDialog.getLatestAlertDialog() != form);
            assertEquals("auto:adb pair 10.0.0.5:5555 123456", s.lastTask());
            // adb_perms sends a single task that grants RECORD_AUDIO to the app's package and adds
            // it to the device-idle whitelist.
            action("adb_perms");
            FakeServer.until(() -> s.requests.size() == 2);
            assertTrue(s.lastTask().contains("adb shell pm grant com.termux.assistant.user android.permission.RECORD_AUDIO"));
            assertTrue(s.lastTask().contains("dumpsys deviceidle whitelist +com.termux.assistant.user"));
        }
    }
}
