/*
 * Robolectric tests for the chat export screen and the article-writing screen, both of which send
 * shell tasks to a local FakeServer and use its output. Export builds a quoted command from the
 * pasted link, shows success or the exit code, and lists the saved .md chat files with the newest
 * first. The article screen fetches a file through a task and injects its first line as the title
 * and the remaining lines as the body, through JavaScript evaluated in its web view. Chat files
 * created by a test are tracked and deleted after it, so later listings do not see them.
 */
package com.termux.assistant.user;

import android.app.Activity;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Issue «The Termux side»: export's command and list, Habr's title and body. */
@RunWith(RobolectricTestRunner.class)
public class ExportAndHabrTest {
    /**
     * Every file chat() creates; clean() deletes them after each test.
     */
    private final List<File> made = new ArrayList<>();

    @After public void clean() { for (File f : made) f.delete(); }

    /**
     * Creates an empty file in the shared chats folder and sets the modification time that the
     * export list sorts by. If the file already exists it is kept and only its time is reset.
     */
    private File chat(String name, long mtime) throws Exception {
        File f = new File("/sdcard/ai-tasker-user/chats", name);
        f.getParentFile().mkdirs();
        f.createNewFile();
        f.setLastModified(mtime);
        made.add(f);
        return f;
    }

    private static List<TextView> texts(Activity a) { return AppStartTest.texts(a.getWindow().getDecorView(), new ArrayList<>()); }

    /**
     * Names of all shown texts ending in .md, in layout order, which is the order of the export
     * list.
     */
    private static List<String> chatNames(Activity a) {
        List<String> out = new ArrayList<>();
        for (TextView t : texts(a)) if (t.getText().toString().endsWith(".md")) out.add(t.getText().toString());
        return out;
    }

    @Test
    public void exportSendsQuotedCommandAndListsNewFileFirst() throws Exception {
        // An hour-old file, so the file created during the request is newer and must be listed
        // before it.
        chat("old-test.md", System.currentTimeMillis() - 3600_000);
        // The handler creates the new chat file while answering, as the export command would, then
        // reports exit code 0.
        try (FakeServer s = new FakeServer(Ports.server(), (p, b) -> {
            try { chat("new-test.md", System.currentTimeMillis()); } catch (Exception e) { throw new RuntimeException(e); }
            return new Object[]{200, "{\"output\":\"ok\",\"exit_code\":0}"};
        })) {
            Activity a = Robolectric.buildActivity(ExportChatActivity.class).setup().get();
            EditText url = null;
            for (TextView t : texts(a)) if (t instanceof EditText) url = (EditText) t;
            url.setText("chat.deepseek.com/share/a\"b$c");
            AppStartTest.find(a, "Экспортировать").performClick();
            // The task runs on a worker, so the looper is idled until the done status appears.
            FakeServer.until(() -> !texts(a).isEmpty() && hasText(a, "✅ Готово"));
            String task = s.lastTask();
            assertEquals("auto:$HOME/bin/export-chat \"https://chat.deepseek.com/share/a\\\"b\\$c\"", task);
            List<String> names = chatNames(a);
            assertEquals("new-test.md", names.get(0));
            assertTrue(names.indexOf("old-test.md") > 0);
        }
    }

    @Test
    public void exportFailureShowsTheError() throws Exception {
        // Every task is answered with exit code 1 and an error text.
        try (FakeServer s = FakeServer.tasks("export-chat: cannot load", 1)) {
            Activity a = Robolectric.buildActivity(ExportChatActivity.class).setup().get();
            // With the link field empty, export is refused with a toast before any request is
            // sent.
            AppStartTest.find(a, "Экспортировать").performClick();
            assertEquals("Вставь ссылку", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            for (TextView t : texts(a)) if (t instanceof EditText) t.setText("https://example.org/x");
            AppStartTest.find(a, "Экспортировать").performClick();
            // On failure the status line shows the exit code the server returned.
            FakeServer.until(() -> hasText(a, "❌ Ошибка (rc=1)"));
        }
    }

    static boolean hasText(Activity a, String text) {
        for (TextView t : texts(a)) if (t.getText().toString().equals(text)) return true;
        return false;
    }

    /**
     * Returns the first WebView found depth first; the article screen is expected to hold exactly
     * one.
     */
    private static WebView web(Activity a) {
        List<WebView> found = new ArrayList<>();
        find(a.getWindow().getDecorView(), found);
        return found.get(0);
    }

    private static void find(android.view.View v, List<WebView> out) {
        if (v instanceof WebView) out.add((WebView) v);
        if (v instanceof android.view.ViewGroup) for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) find(((android.view.ViewGroup) v).getChildAt(i), out);
    }

    @Test
    public void habrTitleAndBodySplitTheArticleAtItsFirstLine() throws Exception {
        // The output's first line, without its leading "# ", is the title, and every later line
        // belongs to the body.
        try (FakeServer s = FakeServer.tasks("# Мой заголовок\nТело статьи\nещё строка", 0)) {
            Activity a = Robolectric.buildActivity(HabrActivity.class).setup().get();
            WebView w = web(a);
            assertEquals("https://habr.com/ru/write/", shadowOf(w).getLastLoadedUrl());
            android.widget.TextView title = AppStartTest.find(a, "Заголовок");
            // The title button's left icon must be at most 24 dp wide, converted to pixels with
            // the display density.
            assertTrue(title.getCompoundDrawables()[0].getIntrinsicWidth() <= 24 * a.getResources().getDisplayMetrics().density);
            title.performClick();
            // The article file is fetched through the server off the main thread, so the script
            // appears only after the looper is idled.
            FakeServer.until(() -> shadowOf(w).getLastEvaluatedJavascript() != null);
            String js = shadowOf(w).getLastEvaluatedJavascript();
            assertTrue(js.contains(JSONObject.quote("Мой заголовок")));
            // The title script fills a textarea with class editor-title and must not carry any
            // body text; the file is read with cat from the articles cache.
            assertTrue(js.contains("textarea.editor-title"));
            assertFalse(js.contains("Тело"));
            assertEquals("auto:cat ~/.cache/articles/habr.md", s.lastTask());

            AppStartTest.find(a, "Тело").performClick();
            // The body is lines two onward joined by newlines, without the heading line.
            FakeServer.until(() -> shadowOf(w).getLastEvaluatedJavascript().contains("Тело статьи"));
            js = shadowOf(w).getLastEvaluatedJavascript();
            assertTrue(js.contains(JSONObject.quote("Тело статьи\nещё строка")));
            assertFalse(js.contains("Мой заголовок"));
            // Feeding the script's callback an OK result makes the screen toast that the article
            // was inserted.
            shadowOf(w).getLastEvaluatedJavascriptCallback().onReceiveValue("\"OK:ta:22\"");
            assertEquals("Статья вставлена. Проверь и жми «Сохранить» внизу.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        }
    }
}
